// Stand-in for the host (net.minecraft.world.entity.decoration): the members the mods call; not the real library.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame on a wall holding a stack. */
public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() { return item; }
    /**
     * Keeps the stack as given; the game's frame holds a one-item copy and updates clients.
     */
    public void setItem(ItemStack item) { this.item = item; }
}
