// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The height of each column of a chunk: one above the highest block that the map's type counts. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinY());
    }

    /** Takes a block set at local x and z into account; returns whether the column's height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int index = (x & 15) + (z & 15) * 16;
        int height = heights[index];
        if (y + 1 < height) {
            return false;
        }
        if (type.isOpaque().test(state)) {
            if (y + 1 > height) {
                heights[index] = y + 1;
                return true;
            }
        } else if (y + 1 == height) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (type.isOpaque().test(chunk.getBlockState(pos.set(x, below, z)))) {
                    heights[index] = below + 1;
                    return true;
                }
            }
            heights[index] = chunk.getMinY();
            return true;
        }
        return false;
    }

    /** What a heightmap counts as filled. */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !(state.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
