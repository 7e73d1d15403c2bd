package net.mcreator.bleachcraft.story.academy.site;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A sparse drawing of block states in site-local coordinates, filled by
 * {@link FieldSiteDesigner} and placed into the world by {@link FieldSitePlacer}.
 * Setting air or {@code null} clears a position.
 */
public final class FieldSiteCanvas {
    /**
     * Keys are packed block positions, so one entry holds each position and a later set replaces
     * an earlier one.
     */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /**
     * Starts at 0 and only grows; clearing the highest block never lowers it, so it is an upper
     * bound rather than an exact top.
     */
    private int maxY;

    public void set(int x, int y, int z, BlockState state) {
        if (state == null || state.isAir()) {
            blocks.remove(BlockPos.asLong(x, y, z));
        } else {
            blocks.put(BlockPos.asLong(x, y, z), state);
            if (y > maxY) maxY = y;
        }
    }

    /**
     * Lets later layers add detail without overwriting blocks an earlier layer already placed.
     */
    public void setIfEmpty(int x, int y, int z, BlockState state) {
        if (get(x, y, z) == null) set(x, y, z, state);
    }

    public BlockState get(int x, int y, int z) {
        return blocks.get(BlockPos.asLong(x, y, z));
    }

    public boolean empty(int x, int y, int z) {
        return get(x, y, z) == null;
    }

    public void remove(int x, int y, int z) {
        blocks.remove(BlockPos.asLong(x, y, z));
    }

    /**
     * Read-only view over the live map, so it reflects later edits and cannot be used to bypass
     * set's air and null rule.
     */
    public Map<Long, BlockState> blocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public int maxY() {
        return maxY;
    }

    public int size() {
        return blocks.size();
    }
}
