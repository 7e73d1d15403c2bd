package net.mcreator.bleachcraft.block.furniture;

import java.util.LinkedHashSet;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * A marker item whose kind, region, label and number are stored in custom data
 * under {@code "tab_marker"}.
 */
public final class TabMarkerItem extends Item {
    private static final String KEY = "tab_marker";
    /**
     * Calling this before registration replaces it throws IllegalStateException, so stack() only
     * works after registration.
     */
    public static Supplier<Item> ITEM = () -> {
        throw new IllegalStateException("Tab marker not registered");
    };

    public record Marker(String kind, String region, String label) {
        /** Every kind except "blank" is drawn. */
        public boolean drawn() {
            return !kind.equals("blank");
        }
    }

    public TabMarkerItem(Properties properties) {
        super(properties);
    }

    /**
     * Build a marker stack carrying {@code kind}, {@code region}, {@code label}
     * and the number {@code n}, with its tooltip hidden.
     */
    public static ItemStack stack(String kind, String region, String label, int n) {
        ItemStack stack = new ItemStack(ITEM.get());
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", kind);
        tag.putString("region", region);
        tag.putString("label", label);
        tag.putInt("n", n);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.put(KEY, tag));
        // The true flag hides the whole tooltip.
        stack.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
        return stack;
    }

    public static @Nullable Marker read(ItemStack stack) {
        // Any other item gives null, not a default marker.
        if (!(stack.getItem() instanceof TabMarkerItem)) return null;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompoundOrEmpty(KEY);
        // Missing fields fall back to defaults: a kind of "blank" means the marker is not drawn.
        // The number "n" is written but never read here.
        return new Marker(tag.getStringOr("kind", "blank"), tag.getStringOr("region", "SHARED"),
                tag.getStringOr("label", ""));
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Markers never stay in an inventory: the stack is emptied on every tick.
        stack.setCount(0);
    }

}
