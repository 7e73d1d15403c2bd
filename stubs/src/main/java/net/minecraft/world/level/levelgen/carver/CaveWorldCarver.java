// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

/** The carver of round caves. */
public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    public CaveWorldCarver(Codec<CaveCarverConfiguration> codec) {
        super(codec);
    }
}
