// Stand-in for the host (net.minecraft.world.inventory): the members the mods call; not the real library.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu of a player's own inventory: its main part and hotbar. */
public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Only 36 slots here (main part 0-26, hotbar 27-35); the game's menu also has crafting,
        // armour and offhand slots, which shifts every index.
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean fromMain = index < 27;
        if (!moveItemStackTo(stack, fromMain ? 27 : 0, fromMain ? 36 : 27, false)) return ItemStack.EMPTY;
        slot.setChanged();
        return before;
    }
}
