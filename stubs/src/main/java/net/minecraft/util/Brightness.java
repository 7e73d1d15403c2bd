// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A fixed block and sky light level (0 to 15 each). */
public record Brightness(int block, int sky) {
    public static final Codec<Brightness> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 15).fieldOf("block").forGetter(Brightness::block),
            Codec.intRange(0, 15).fieldOf("sky").forGetter(Brightness::sky)).apply(i, Brightness::new));
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
}
