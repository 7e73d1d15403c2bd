// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

/** The carver of canyons. */
public class CanyonWorldCarver extends WorldCarver<CanyonCarverConfiguration> {
    public CanyonWorldCarver(Codec<CanyonCarverConfiguration> codec) {
        super(codec);
    }
}
