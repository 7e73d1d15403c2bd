// Stand-in for the host (net.neoforged.neoforge.common.util): the members the mods call; not the real library.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The block at a place as it was when taken, so that it can be put back. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    /**
     * The dimension is dropped and no block entity data is kept, so restore sets only the block
     * state, unlike NeoForge, which also puts back block entity data.
     */
    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), Block.UPDATE_ALL);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getFlags() {
        return flags;
    }

    /** Puts the block back as it was. */
    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }
}
