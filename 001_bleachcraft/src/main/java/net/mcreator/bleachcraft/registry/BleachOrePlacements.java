/*
 * Queues one placement modifier type backed by OriginalOreHeightFilter.CODEC on a private
 * register, which register(bus) attaches.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.worldgen.soulsociety.OriginalOreHeightFilter;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom ore placement filters. */
public final class BleachOrePlacements {
	private static final DeferredRegister<PlacementModifierType<?>> TYPES =
			DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "bleachcraft");

	/**
	 * The outer lambda is the registry supplier. The inner lambda implements
	 * PlacementModifierType, whose single method returns the codec, so every call hands back the
	 * same shared CODEC.
	 */
	public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<OriginalOreHeightFilter>>
			ORIGINAL_ORE_HEIGHT = TYPES.register("original_ore_height",
					() -> () -> OriginalOreHeightFilter.CODEC);

	private BleachOrePlacements() {
	}

	public static void register(IEventBus bus) {
		TYPES.register(bus);
	}
}
