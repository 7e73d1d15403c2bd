// Stand-in for the host (net.minecraft.client.color.block): the members the mods call; not the real library.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources of each block, by tint index. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(tints));
    }

    /** The source of a tint index of the block, or null when it has none. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> tints = sources.get(state.getBlock());
        return tints == null || tintIndex < 0 || tintIndex >= tints.size() ? null : tints.get(tintIndex);
    }
}
