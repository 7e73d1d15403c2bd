/*
 * Keeps a fixed-size list of item stacks for a weapon rack, sized to the largest rack style. Every
 * put or take marks the entity as changed and pushes a block update, so the world saves the change
 * and clients redraw it. Saving writes the whole list under "items", loading fits the saved list
 * back into the slots, and removing the block drops every non-empty stack.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The weapons on a weapon rack, one stack per slot. Changes are saved and sent to the clients, and a
 * broken rack drops what it held.
 */
public final class WeaponRackBlockEntity extends BlockEntity {
    /** Throws until the weapon rack block entity type is registered. */
    public static Supplier<BlockEntityType<WeaponRackBlockEntity>> TYPE = () -> {
        throw new IllegalStateException("Weapon rack not registered");
    };

    /** Enough slots for the largest rack style. */
    public static final int SLOTS = Arrays.stream(WeaponRackBlock.Style.values()).mapToInt(WeaponRackBlock.Style::slots).max().orElse(0);
    /**
     * The optional codec accepts empty stacks, so empty slots are saved in place and slot
     * positions survive a save and load.
     */
    private static final Codec<List<ItemStack>> ITEMS = ItemStack.OPTIONAL_CODEC.listOf();

    /**
     * Every rack gets SLOTS entries, even when its style uses fewer; the extra slots simply stay
     * EMPTY.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public WeaponRackBlockEntity(BlockPos pos, BlockState state) {
        // Fails with the exception in TYPE if the entity is built before registration replaces
        // that supplier.
        super(TYPE.get(), pos, state);
    }

    /** The slots, in the rack style's order; an empty slot holds {@link ItemStack#EMPTY}. */
    public NonNullList<ItemStack> items() {
        return items;
    }

    /** Puts {@code stack} into {@code slot}. */
    public void put(int slot, ItemStack stack) {
        // The slot must lie in 0 to SLOTS-1, or the list throws. The stack is stored as given,
        // with no copy and no size check.
        items.set(slot, stack);
        changed();
    }

    /** Empties {@code slot} and returns what it held. */
    public ItemStack take(int slot) {
        // Returns the stored stack object itself, after its slot is reset to EMPTY.
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        changed();
        return out;
    }

    private void changed() {
        // setChanged marks the entity for saving, and the block update below carries the change to
        // clients.
        setChanged();
        // Flag 2 sends the new contents to the clients.
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Each held stack pops out at the block's position before the entity goes; empty slots are
        // skipped.
        super.preRemoveSideEffects(pos, state);
        if (level != null)
            for (ItemStack stack : items)
                if (!stack.isEmpty())
                    Block.popResource(level, pos, stack);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The whole list is written, empties included, so slot order is kept.
        output.store("items", ITEMS, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing "items" entry reads as an empty list, which leaves every slot empty.
        List<ItemStack> saved = input.read("items", ITEMS).orElse(List.of());
        // A shorter saved list is padded with EMPTY and a longer one is cut to SLOTS. For example,
        // 2 saved stacks with SLOTS of 4 leave slots 2 and 3 empty.
        for (int i = 0; i < items.size(); i++)
            items.set(i, i < saved.size() ? saved.get(i) : ItemStack.EMPTY);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, so clients receive the items after each
        // sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends only the data written by saveAdditional, which is the item list, without the
        // position and type data.
        return saveCustomOnly(registries);
    }
}
