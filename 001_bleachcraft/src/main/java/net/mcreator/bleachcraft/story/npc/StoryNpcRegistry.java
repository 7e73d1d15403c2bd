/*
 * Gives every story NPC a spawn egg item and lists those eggs in the mod's creative tab. The
 * static block fills SPAWN_EGGS with holders for the same identifiers that the item registration
 * handler later registers, so each holder resolves to the egg built there. The creative tab
 * handler reads those holders, which only works after item registration has run.
 */
package net.mcreator.bleachcraft.story.npc;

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

/**
 * Spawn eggs for the placed NPCs, one per story NPC.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryNpcRegistry
{
	/** Spawn egg keyed by NPC id. */
	public static final Map<String, DeferredHolder<Item, Item>> SPAWN_EGGS = new LinkedHashMap<>();

	static
	{
		// The map keeps StoryNpcs.all() order, so the eggs appear in the tab in NPC registration
		// order.
		for (StoryNpcDefinition definition : StoryNpcs.all())
			SPAWN_EGGS.put(definition.id(),
					DeferredHolder.create(Registries.ITEM, id(definition.eggId())));
	}

	private StoryNpcRegistry()
	{
	}

	private static Identifier id(String path)
	{
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event)
	{
		event.register(Registries.ITEM, helper -> {
			for (StoryNpcDefinition definition : StoryNpcs.all())
			{
				Identifier id = id(definition.eggId());
				// The properties carry the same key as the registered identifier, and the egg
				// stores the NPC id, not the egg id.
				helper.register(id, new StoryNpcSpawnEggItem(
						new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)), definition.id()));
			}
		});
	}

	@SubscribeEvent
	public static void creativeTab(BuildCreativeModeTabContentsEvent event)
	{
		if (!event.getTabKey().equals(BleachCreativeTabs.BLEACHCRAFT.getKey()))
			return;
		SPAWN_EGGS.values().forEach(egg -> event.accept((ItemLike) egg.get()));
	}
}
