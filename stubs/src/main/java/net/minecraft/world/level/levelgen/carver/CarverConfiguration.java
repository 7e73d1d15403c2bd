// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** What every carver's settings hold: the chance a chunk starts carving, and the blocks it may cut. */
public class CarverConfiguration {
    static final Codec<HolderSet<Block>> REPLACEABLE_CODEC = RegistryCodecs.homogeneousList(Registries.BLOCK, BuiltInRegistries.BLOCK.byNameCodec());
    /**
     * Unlike the game's, no height, y scale, lava level or debug settings sit beside these two.
     */
    public final float probability;
    public final HolderSet<Block> replaceable;

    public CarverConfiguration(float probability, HolderSet<Block> replaceable) {
        this.probability = probability;
        this.replaceable = replaceable;
    }
}
