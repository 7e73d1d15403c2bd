/*
 * Menu of a map table with no item slots. It syncs only the map id, split into two 16-bit data
 * slots. The table position is used just for the distance check.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a map table.  It carries only which map it shows, synced as the
 * map id split into two 16-bit data slots.
 */
public final class MapTableMenu extends AbstractContainerMenu {
    /**
     * This default supplier throws until it is replaced, so a menu built before that fails.
     */
    public static Supplier<MenuType<MapTableMenu>> TYPE = () -> {
        throw new IllegalStateException("Map table menu not registered");
    };

    private final DataSlot low = DataSlot.standalone();
    private final DataSlot high = DataSlot.standalone();
    private final BlockPos table;

    /** Client constructor. */
    public MapTableMenu(int id, Inventory inventory) {
        // The client starts with id 0 and no table, and receives the real id through the data
        // slots.
        this(id, inventory, 0, BlockPos.ZERO);
    }

    public MapTableMenu(int id, Inventory inventory, int mapId, BlockPos table) {
        super(TYPE.get(), id);
        this.table = table;
        low.set(mapId & 0xFFFF);
        // The unsigned shift keeps the top bits of a negative id; 70000 (0x11170) gives low 0x1170
        // and high 1.
        high.set((mapId >>> 16) & 0xFFFF);
        addDataSlot(low);
        addDataSlot(high);
    }

    public int mapId() {
        // Each half is masked before joining, so a sign-extended slot value cannot corrupt the
        // other half.
        return (low.get() & 0xFFFF) | ((high.get() & 0xFFFF) << 16);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A zero position, which the client menu uses, is always valid; otherwise the player must
        // be within 8 blocks of the table centre (64 is 8 squared).
        return table == BlockPos.ZERO || player.distanceToSqr(
                table.getX() + 0.5, table.getY() + 0.5, table.getZ() + 0.5) < 64;
    }
}
