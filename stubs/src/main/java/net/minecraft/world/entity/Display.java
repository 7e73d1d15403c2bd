// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity that only shows something (an item or a block); its look is the client's. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Shows a stack, read from the saved "item". */
    public static class ItemDisplay extends Display {
        /**
         * A plain field here; Minecraft keeps the stack in synced data, so clients see it change.
         */
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() { return item; }

        public SlotAccess getSlot(int slot) {
            if (slot != 0) return null;
            return new SlotAccess() {
                @Override public ItemStack get() { return item; }
                @Override public boolean set(ItemStack stack) {
                    item = stack;
                    return true;
                }
            };
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            // Only "item" is read here; Minecraft also reads "item_display" and the Display fields
            // such as "transformation".
            item = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            if (!item.isEmpty()) output.store("item", ItemStack.CODEC, item);
        }
    }

    /** Shows a block state, read from the saved "block_state". */
    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { this.blockState = state; }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            blockState = input.read("block_state", BlockState.CODEC).orElse(Blocks.AIR.defaultBlockState());
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            output.store("block_state", BlockState.CODEC, blockState);
        }
    }
}
