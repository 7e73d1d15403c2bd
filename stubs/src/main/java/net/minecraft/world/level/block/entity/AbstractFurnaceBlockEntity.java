// Stand-in for the host (net.minecraft.world.level.block.entity): the members the mods call; not the real library.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace's block entity: its input, fuel and result slots. */
public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    protected final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /**
     * The game also caps the stack and resets cooking when the input changes.
     */
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }
}
