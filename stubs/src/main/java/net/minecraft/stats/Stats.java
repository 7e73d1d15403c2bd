// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The game's statistics that the code names. */
public final class Stats {
    public static final StatType<Block> BLOCK_MINED = makeRegistryStatType("mined");
    public static final StatType<Item> ITEM_CRAFTED = makeRegistryStatType("crafted");
    public static final StatType<Item> ITEM_USED = makeRegistryStatType("used");
    public static final StatType<Item> ITEM_BROKEN = makeRegistryStatType("broken");
    public static final StatType<Item> ITEM_PICKED_UP = makeRegistryStatType("picked_up");
    public static final StatType<Item> ITEM_DROPPED = makeRegistryStatType("dropped");
    public static final StatType<EntityType<?>> ENTITY_KILLED = makeRegistryStatType("killed");
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = makeRegistryStatType("killed_by");
    public static final StatType<Identifier> CUSTOM = makeRegistryStatType("custom");
    public static final Identifier DAMAGE_DEALT = makeCustomStat("damage_dealt");
    public static final Identifier TIME_SINCE_REST = makeCustomStat("time_since_rest");
    public static final Identifier SLEEP_IN_BED = makeCustomStat("sleep_in_bed");

    private Stats() {}

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, name, id);
        // Made without a formatter, so these print as plain numbers; the game shows damage_dealt
        // divided by ten and time_since_rest as time.
        CUSTOM.get(id);
        return id;
    }

    private static <T> StatType<T> makeRegistryStatType(String name) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, name, new StatType<T>(Component.translatable("stat_type.minecraft." + name)));
    }
}
