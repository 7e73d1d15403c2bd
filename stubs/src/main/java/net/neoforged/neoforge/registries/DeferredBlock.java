// Stand-in for the host (net.neoforged.neoforge.registries): the members the mods call; not the real library.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** A DeferredHolder for a block. */
public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {
    protected DeferredBlock(ResourceKey<Block> key) {
        super(key);
    }

    public static <B extends Block> DeferredBlock<B> createBlock(ResourceKey<Block> key) {
        return new DeferredBlock<>(key);
    }
}
