// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Codecs of lists of registry entries: a tag as "#id", or a list of entries. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        Codec<List<Holder<E>>> list = RegistryFileCodec.create(registryKey, elementCodec).listOf();
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) {
                    return DataResult.success(ops.createString("#" + tag.get().location()));
                }
                return list.encode(input.contents(), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> text = ops.getStringValue(input);
                if (text.isSuccess() && text.getOrThrow().startsWith("#")) {
                    Identifier id = Identifier.tryParse(text.getOrThrow().substring(1));
                    if (id == null || !(ops instanceof RegistryOps<T> registryOps)) {
                        return DataResult.error(() -> "Can't read tag " + text.getOrThrow());
                    }
                    // The tag comes from the registry's get(TagKey); with this stub's
                    // MappedRegistry a tag with no members is empty there, so "#id" for such a tag
                    // fails as missing.
                    return registryOps.lookupProvider().lookup(registryKey)
                            .flatMap(lookup -> lookup.get(TagKey.create(registryKey, id)))
                            .<DataResult<Pair<HolderSet<E>, T>>>map(set -> DataResult.success(Pair.of(set, ops.empty())))
                            .orElseGet(() -> DataResult.error(() -> "Missing tag " + id));
                }
                if (text.isSuccess()) {
                    return RegistryFileCodec.create(registryKey, elementCodec).decode(ops, input)
                            .map(p -> Pair.of(HolderSet.direct(List.of(p.getFirst())), p.getSecond()));
                }
                return list.decode(ops, input).map(p -> Pair.of(HolderSet.direct(p.getFirst()), p.getSecond()));
            }
        };
    }
}
