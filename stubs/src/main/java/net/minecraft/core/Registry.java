// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Values by id and by key: blocks, items, entity types, sounds and the rest. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    /** Adds an entry; its holder is bound to the value. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    default Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.identifier());
    }

    default boolean containsKey(Identifier id) {
        return keySet().contains(id);
    }

    default boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.identifier());
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> key = getResourceKey(value);
        return key.isPresent() ? get(key.get()).<Holder<T>>map(h -> h).orElseGet(() -> Holder.direct(value))
                : Holder.direct(value);
    }

    /** Writes an entry as its id and reads it back by id. */
    default com.mojang.serialization.Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            T value = getValue(id);
            return value != null ? com.mojang.serialization.DataResult.success(value)
                    : com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key().identifier() + ": " + id);
        }, this::getKey);
    }

    default Stream<T> stream() {
        return listElements().map(Holder.Reference::value);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return register(registry, Identifier.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
