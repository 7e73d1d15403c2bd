// Stand-in for the host (net.minecraft.resources): the members the mods call; not the real library.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/**
 * A registry entry written as its id (when it has one), or in full through the direct codec. An id
 * is read back through the registries a RegistryOps carries.
 */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // Unlike the game, which writes the id only when the ops carry registries and the holder
        // belongs to them, this stub writes the id whenever the holder has a key.
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isPresent()) {
            return Identifier.CODEC.encode(key.get().identifier(), ops, prefix);
        }
        return elementCodec.encode(input.value(), ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<String> id = ops.getStringValue(input);
        if (id.isError()) {
            return elementCodec.decode(ops, input).map(p -> Pair.of(Holder.direct(p.getFirst()), p.getSecond()));
        }
        // With ops that carry no registries, the game decodes the value in full through the
        // element codec; this stub fails instead.
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't read registry entry " + id.getOrThrow() + " without registries");
        }
        Identifier parsed = Identifier.tryParse(id.getOrThrow());
        Optional<? extends HolderLookup.RegistryLookup<E>> lookup = registryOps.lookupProvider().lookup(registryKey);
        if (parsed == null || lookup.isEmpty()) {
            return DataResult.error(() -> "Unknown registry entry " + id.getOrThrow() + " in " + registryKey.identifier());
        }
        return lookup.get().get(ResourceKey.create(registryKey, parsed)).<DataResult<Pair<Holder<E>, T>>>map(
                holder -> DataResult.success(Pair.of(holder, ops.empty())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + parsed));
    }
}
