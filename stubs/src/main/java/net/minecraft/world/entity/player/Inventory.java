// Stand-in for the host (net.minecraft.world.entity.player): the members the mods call; not the real library.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: 36 slots (0-8 the hotbar) and then the equipment, 36 feet, 37 legs, 38 chest, 39 head
 * and 40 the off hand, which stand in the player's equipment. The selected hotbar slot is the main hand.
 */
public class Inventory implements Container {
    private static final List<EquipmentSlot> EQUIPMENT = List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.OFFHAND);

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Invalid selected slot");
        this.selected = slot;
    }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

    @Override public int getContainerSize() { return items.size() + EQUIPMENT.size(); }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        if (slot < items.size()) return items.get(slot);
        return player.getItemBySlot(EQUIPMENT.get(slot - items.size()));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        if (slot < items.size()) items.set(slot, stack);
        else player.setItemSlot(EQUIPMENT.get(slot - items.size()), stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * Puts the stack onto like stacks, then into the selected hotbar slot if it is empty, then into free slots; what
     * fits is taken from the stack. True if all went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Slots 0 to 35 take a share in order here; the game tries the selected slot and the off
        // hand first.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack there = items.get(i);
            if (!there.isEmpty() && there.isStackable() && ItemStack.isSameItemSameComponents(there, stack)) {
                int n = Math.min(Math.min(there.getMaxStackSize(), getMaxStackSize()) - there.getCount(), stack.getCount());
                if (n > 0) {
                    there.grow(n);
                    stack.shrink(n);
                }
            }
        }
        // The game puts the rest into the first free slot, not the selected one first.
        if (!stack.isEmpty() && items.get(selected).isEmpty()) {
            items.set(selected, stack.copyAndClear());
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copyAndClear());
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Gives the stack back; what doesn't fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true;
        return false;
    }

    /** Removes up to max matching items (all when max is negative, none when it is zero) and returns how many there were. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int max, Container craftSlots) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty() || !predicate.test(stack)) continue;
            int take = max <= 0 ? stack.getCount() : Math.min(max - count, stack.getCount());
            count += take;
            if (max != 0) stack.shrink(take);
            if (max > 0 && count >= max) break;
        }
        return count;
    }

    /**
     * Counts nothing here; the game raises its change counter.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return player.isAlive(); }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    /** Takes over another inventory's items and selected slot (a respawned player keeps them). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        this.selected = other.selected;
    }
}
