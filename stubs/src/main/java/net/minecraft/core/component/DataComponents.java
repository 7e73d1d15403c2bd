// Stand-in for the host (net.minecraft.core.component): the members the mods call; not the real library.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The item data components the mods read and set. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = register("item_name");
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model");
    public static final DataComponentType<ItemLore> LORE = register("lore");
    public static final DataComponentType<Tool> TOOL = register("tool");
    public static final DataComponentType<Weapon> WEAPON = register("weapon");
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable");
    public static final DataComponentType<?> FOOD = register("food");
    public static final DataComponentType<MapId> MAP_ID = register("map_id");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state");
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        // Every type here is built with no codec, so codec() gives null for all of them, unlike
        // the game, where custom_data, custom_name, lore and most others are registered with a
        // persistent codec.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name, DataComponentType.<T>builder().build());
    }
}
