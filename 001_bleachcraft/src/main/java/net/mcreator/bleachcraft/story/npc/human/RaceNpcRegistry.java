/*
 * Declares a spawn egg item for five NPC archetypes and adds those eggs to the mod's creative tab.
 * A static block builds holder references in enum order, and the item RegisterEvent then creates a
 * RaceNpcSpawnEggItem under each same id. The creative tab handler reads the holders later, once
 * registration has bound them.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachCreativeTabs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Яйца спавна NPC рода: регистрация предметов и вкладка творческого режима. */
@EventBusSubscriber(modid = "bleachcraft")
public final class RaceNpcRegistry {
    /**
     * Map.of forbids duplicate keys and has no set iteration order. It supplies only the ids, and
     * an archetype missing from it gets no egg.
     */
    public static final Map<RaceNpcArchetype, String> EGG_IDS = Map.of(
            RaceNpcArchetype.SHINIGAMI_TRAINEE, "random_shinigami_trainee_spawn_egg",
            RaceNpcArchetype.SHINIGAMI_UNSEATED, "random_shinigami_unseated_spawn_egg",
            RaceNpcArchetype.SHINIGAMI_LIEUTENANT, "random_shinigami_lieutenant_spawn_egg",
            RaceNpcArchetype.PLUS_SOUL, "plus_soul_spawn_egg",
            RaceNpcArchetype.PLUS_CHILD, "plus_child_spawn_egg");

    /**
     * Insertion order is kept, so it follows enum declaration order and sets the eggs' order in
     * the tab.
     */
    public static final Map<RaceNpcArchetype, DeferredHolder<Item, Item>> SPAWN_EGGS = new LinkedHashMap<>();

    static {
        // Looping over the enum instead of over EGG_IDS is what makes the order stable.
        for (RaceNpcArchetype archetype : RaceNpcArchetype.values()) {
            if (EGG_IDS.containsKey(archetype)) {
                SPAWN_EGGS.put(archetype, DeferredHolder.create(Registries.ITEM, id(EGG_IDS.get(archetype))));
            }
        }
    }

    private RaceNpcRegistry() {
    }

    /**
     * The namespace has to match the modid, or the holders would never bind to the registered
     * items.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (RaceNpcArchetype archetype : SPAWN_EGGS.keySet()) {
                // The holder was created from this same id, so registering here is what binds it.
                Identifier id = id(EGG_IDS.get(archetype));
                // The item key in the properties is built from the same id that the item is
                // registered under.
                helper.register(id, new RaceNpcSpawnEggItem(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id)), archetype));
            }
        });
    }

    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Tab events fire for every tab, so the eggs go only into the mod's own tab.
        if (event.getTabKey().equals(BleachCreativeTabs.BLEACHCRAFT.getKey())) {
            // get() is safe at this point because the items were already registered in the earlier
            // RegisterEvent.
            SPAWN_EGGS.values().forEach(egg -> event.accept((ItemLike) egg.get()));
        }
    }
}
