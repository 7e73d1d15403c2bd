// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry kept in maps, in registration order; ids are the registration index. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), holder);
        // A value already registered under another key is not rejected; this put just repoints
        // byValue to the new holder, where the game's MappedRegistry throws, and this stub has no
        // frozen state to refuse late registration.
        byValue.put(value, holder);
        byIndex.add(holder);
        return holder;
    }

    /** A tag's members: the entries whose holders are bound to it. */
    private HolderSet.Named<T> members(TagKey<T> tag) {
        List<Holder<T>> members = new ArrayList<>();
        for (Holder.Reference<T> holder : byIndex) {
            if (holder.is(tag)) {
                members.add(holder);
            }
        }
        return new HolderSet.Named<>(tag, members);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byIndex.indexOf(holder);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id).value() : null;
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        HolderSet.Named<T> members = members(tag);
        return members.size() == 0 ? Optional.empty() : Optional.of(members);
    }

    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // Never throws here: a tag with no members gives an empty set, where the game's registry
        // throws for a tag it does not hold.
        return members(tag);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return members(tag);
    }

    @Override
    public Set<Identifier> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byIndex) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        }
        return entries;
    }

    @Override
    public int size() {
        return byIndex.size();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byIndex).stream();
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return byIndex.stream().flatMap(Holder::tags).distinct().map(this::members).toList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
