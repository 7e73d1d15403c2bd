// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states, held once the first non-air block is set. */
public class LevelChunkSection {
    private final java.util.Set<BlockState> palette = new java.util.HashSet<>(java.util.Set.of(Blocks.AIR.defaultBlockState()));
    private BlockState[] states;
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    /** Sets the state at local coordinates and returns the state that stood there. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) {
                return getBlockState(x, y, z);
            }
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        // Unlike Minecraft's section, this one takes no lock and keeps no counts of ticking blocks
        // or fluids.
        int index = index(x, y, z);
        BlockState old = states[index];
        states[index] = state;
        palette.add(state);
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** Whether some state ever set in the section matches (states since replaced may still count). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return palette.stream().anyMatch(predicate);
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }
}
