// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** Lets mods give their blocks tint sources. */
public abstract class RegisterColorHandlersEvent extends RecordingRegistrationEvent {
    /** Tint sources of blocks, by tint index. */
    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public BlockTintSources(BlockColors blockColors) { this.blockColors = blockColors; }

        public void register(List<BlockTintSource> tints, Block... blocks) {
            blockColors.register(tints, blocks);
            for (Block block : blocks) record("block tint", BuiltInRegistries.BLOCK.getKey(block), tints.size() + " tint source(s)");
        }
    }
}
