// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import org.apache.commons.lang3.mutable.MutableBoolean;

/** Cuts caves out of generated terrain, block by block. */
public abstract class WorldCarver<C extends CarverConfiguration> {
    private final Codec<C> configurationCodec;

    protected WorldCarver(Codec<C> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    /** Carves one block to air if its settings let it cut that block; returns whether it carved. */
    protected boolean carveBlock(CarvingContext context, C config, ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomes, CarvingMask mask,
            BlockPos.MutableBlockPos pos, BlockPos.MutableBlockPos helper, Aquifer aquifer, MutableBoolean reachedSurface) {
        BlockState state = chunk.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.BEDROCK) || !state.is(config.replaceable)) {
            return false;
        }
        // Always air here, where the game asks the aquifer and lava level for the carved state and
        // sets reachedSurface on grass or mycelium.
        chunk.setBlockState(pos, Blocks.AIR.defaultBlockState());
        return true;
    }
}
