/*
 * Holds tile items in one slot and re-cuts that stack to the size chosen with the menu's buttons.
 * A button click sets the synced size and writes it to the chisel or architect's tool held in the
 * opening hand. Any change to the slot's container calls back into the menu, which runs the same
 * cut. The menu stays open only while that hand holds one of those two tools, and whatever is left
 * in the slot goes back to the player on close.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Put tiles in the slot, pick a size, and the stack in the slot is re-cut to
 * that size.
 */
public final class ChiselMenu extends AbstractContainerMenu {
    // Replaced with the registered menu type at registration.
    public static Supplier<MenuType<ChiselMenu>> TYPE = () -> {
        // Calling the constructor before this supplier is replaced throws here.
        throw new IllegalStateException("Chisel menu not registered");
    };

    public static final int SLOT_X = 80;
    public static final int SLOT_Y = 62;

    /**
     * The overridden setChanged routes every change to the slot's container back to this menu's
     * slotsChanged, so the stack is re-cut whenever it is placed or altered.
     */
    private final SimpleContainer tiles = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            ChiselMenu.this.slotsChanged(this);
        }
    };
    private final Player player;
    private final InteractionHand hand;
    // Server-owned, synced to the client through the data slot.
    private final DataSlot size = DataSlot.standalone();

    /**
     * With no hand given, the main hand is assumed.
     */
    public ChiselMenu(int id, Inventory inventory) {
        this(id, inventory, InteractionHand.MAIN_HAND);
    }

    public ChiselMenu(int id, Inventory inventory, InteractionHand hand) {
        super(ChiselMenu.TYPE.get(), id);
        this.player = inventory.player;
        this.hand = hand;
        // Starts from the size stored on the item in the opening hand.
        this.size.set(ChiselItem.size(player.getItemInHand(hand)));

        addSlot(new Slot(tiles, 0, SLOT_X, SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isTile(stack);
            }
        });
        // The player's inventory slots follow the tile slot, so they run from index 1 to the end;
        // quickMoveStack relies on this.
        addStandardInventorySlots(inventory, 8, 104);
        addDataSlot(size);
    }

    public static boolean isTile(ItemStack stack) {
        return stack.getItem() instanceof BlockItem b && b.getBlock() instanceof TileBlock;
    }

    public int size() {
        // A raw value of 0, such as the slot's default before anything is set, reads as 1, which
        // is the same as uncut.
        return Math.max(1, size.get());
    }

    /**
     * A size button (1 to 64). The held chisel or architect's tool stores the
     * size too; the tool is also switched to tile mode.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids outside 1 to 64 are rejected and change nothing.
        if (id < 1 || id > 64) return false;
        size.set(id);
        ItemStack chisel = player.getItemInHand(hand);
        if (chisel.getItem() instanceof ChiselItem) {
            ChiselItem.setSize(chisel, id);
        } else if (chisel.getItem() instanceof ArchitectsToolItem) {
            ArchitectsToolItem.setSize(chisel, id);
            ArchitectsToolItem.setMode(chisel, ArchitectMode.TILES);
        }
        // Re-cut the stack in the slot to the new size.
        cutSlot();
        return true;
    }

    /** Cut the tile stack in the slot to the current size. */
    private void cutSlot() {
        ItemStack pile = tiles.getItem(0);
        // The cut is skipped when the stack already has the current size.
        if (!pile.isEmpty() && isTile(pile) && TileBlock.size(pile) != size()) {
            ChiselItem.cut(pile, size());
            // setItem reports the change, which reaches slotsChanged and so cutSlot again; that
            // second pass only does work if the sizes still differ.
            tiles.setItem(0, pile);
        }
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        cutSlot();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        if (index == 0) {
            // From the tile slot, the stack goes into the player's inventory slots, filled from
            // the end.
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (isTile(stack)) {
            // Only tile items move into the tile slot; any other stack is left where it is.
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Switching the held item away from both tools makes the menu invalid, which closes it.
        Item held = player.getItemInHand(hand).getItem();
        return held instanceof ChiselItem || held instanceof ArchitectsToolItem;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Returns the slot's contents to the player instead of losing them.
        clearContainer(player, tiles);
    }
}
