// Stand-in for the host (net.neoforged.neoforge.registries): the members the mods call; not the real library.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** A DeferredHolder for an item. */
public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> {
    protected DeferredItem(ResourceKey<Item> key) {
        super(key);
    }

    public static <I extends Item> DeferredItem<I> createItem(ResourceKey<Item> key) {
        return new DeferredItem<>(key);
    }
}
