// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The map codec of one kind in a family dispatched by a type key. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
