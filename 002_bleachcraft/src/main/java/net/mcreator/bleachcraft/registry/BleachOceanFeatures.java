/*
 * Registers one block entity type and several worldgen Features under the "bleachcraft" namespace
 * through two deferred registers, and exposes a holder for each entry. Holders stay unbound until
 * register(bus) has attached both registers to the mod event bus and the registry events have
 * fired, so their values can only be read after registration.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.block.HydrothermalVentBlockEntity;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoLandformFeature;
import net.mcreator.bleachcraft.worldgen.hueco.ruins.HuecoDecorFeature;
import net.mcreator.bleachcraft.worldgen.soulsociety.BioluminescentSeabedFeature;
import net.mcreator.bleachcraft.worldgen.soulsociety.HadalOutcropFeature;
import net.mcreator.bleachcraft.worldgen.soulsociety.HydrothermalVentFeature;
import net.mcreator.bleachcraft.worldgen.soulsociety.JadePillarFeature;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Worldgen registrations: the hydrothermal vent block entity and the custom terrain and
 * decoration Features.
 */
public final class BleachOceanFeatures {

	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bleachcraft");
	private static final DeferredRegister<Feature<?>> FEATURES =
			DeferredRegister.create(Registries.FEATURE, "bleachcraft");

	/**
	 * The type is built inside the supplier because it reads the vent block's holder, which is
	 * bound only once the block registry has fired; blocks register before block entity types, so
	 * the get() here resolves. Its valid-block set holds only that one block, so this block entity
	 * attaches to nothing else.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydrothermalVentBlockEntity>> VENT_ENTITY =
			BLOCK_ENTITIES.register("erupting_hydrothermal_vent", () -> new BlockEntityType<>(
					HydrothermalVentBlockEntity::new, BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get()));

	/**
	 * Each Feature is supplied by constructor reference, so the instance is created when the
	 * feature registry fires rather than during class loading.
	 */
	public static final DeferredHolder<Feature<?>, HydrothermalVentFeature> VENT_FIELD =
			FEATURES.register("hydrothermal_vent_field", HydrothermalVentFeature::new);

	public static final DeferredHolder<Feature<?>, HadalOutcropFeature> HADAL_OUTCROP =
			FEATURES.register("hadal_outcrop", HadalOutcropFeature::new);

	public static final DeferredHolder<Feature<?>, BioluminescentSeabedFeature> BIOLUMINESCENT_SEABED =
			FEATURES.register("bioluminescent_seabed", BioluminescentSeabedFeature::new);

	public static final DeferredHolder<Feature<?>, JadePillarFeature> JADE_PILLAR =
			FEATURES.register("jade_pillar", JadePillarFeature::new);

	public static final DeferredHolder<Feature<?>, net.mcreator.bleachcraft.worldgen.silbern.SilbernIceLandformFeature> SILBERN_ICE_LANDFORMS =
			FEATURES.register("silbern_ice_landforms", net.mcreator.bleachcraft.worldgen.silbern.SilbernIceLandformFeature::new);

	public static final DeferredHolder<Feature<?>, net.mcreator.bleachcraft.worldgen.silbern.city.SilbernGroundSnowFeature> SILBERN_GROUND_SNOW =
			FEATURES.register("silbern_ground_snow",
					net.mcreator.bleachcraft.worldgen.silbern.city.SilbernGroundSnowFeature::new);


	public static final DeferredHolder<Feature<?>, HuecoLandformFeature> HUECO_LANDFORMS =
			FEATURES.register("hueco_mundo_landforms", HuecoLandformFeature::new);

	public static final DeferredHolder<Feature<?>, HuecoDecorFeature> HUECO_DECOR =
			FEATURES.register("hueco_decor", HuecoDecorFeature::new);

	private BleachOceanFeatures() {}

	/**
	 * Both registers must be attached once, during mod construction; skipping either call leaves
	 * every holder of that register unbound.
	 */
	public static void register(IEventBus bus) {
		BLOCK_ENTITIES.register(bus);
		FEATURES.register(bus);
	}

}
