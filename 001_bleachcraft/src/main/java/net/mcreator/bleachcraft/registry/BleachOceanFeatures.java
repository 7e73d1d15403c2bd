/*
 * Holds two private registers, one for block entity types and one for worldgen features. It queues
 * the vent block entity and seven feature types on them. register(bus) attaches both and must run
 * before the registry events fire, or none of the holders here can bind. The vent entity's
 * supplier calls BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get(), so that block must already be
 * registered when block entity types are built.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.block.HydrothermalVentBlockEntity;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoLandformFeature;
import net.mcreator.bleachcraft.worldgen.silbern.SilbernIceLandformFeature;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernGroundSnowFeature;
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

/** World-generation features and the hydrothermal vent block entity. */
public final class BleachOceanFeatures {
	/**
	 * Separate from BleachFlora's block entity register in the same namespace; two registers may
	 * share a registry and namespace as long as their ids differ.
	 */
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "bleachcraft");
	private static final DeferredRegister<Feature<?>> FEATURES =
			DeferredRegister.create(Registries.FEATURE, "bleachcraft");

	/**
	 * The vent block is the only valid block for this entity type; the supplier runs once, during
	 * registration.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydrothermalVentBlockEntity>> VENT_ENTITY =
			BLOCK_ENTITIES.register("erupting_hydrothermal_vent", () -> new BlockEntityType<>(
					HydrothermalVentBlockEntity::new, BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get()));

	/**
	 * Each feature is built once through its constructor when the registry fires and gets the id
	 * "bleachcraft:<name>", e.g. "bleachcraft:hydrothermal_vent_field".
	 */
	public static final DeferredHolder<Feature<?>, HydrothermalVentFeature> VENT_FIELD =
			FEATURES.register("hydrothermal_vent_field", HydrothermalVentFeature::new);

	public static final DeferredHolder<Feature<?>, HadalOutcropFeature> HADAL_OUTCROP =
			FEATURES.register("hadal_outcrop", HadalOutcropFeature::new);

	public static final DeferredHolder<Feature<?>, BioluminescentSeabedFeature> BIOLUMINESCENT_SEABED =
			FEATURES.register("bioluminescent_seabed", BioluminescentSeabedFeature::new);
	public static final DeferredHolder<Feature<?>, JadePillarFeature> JADE_PILLAR =
			FEATURES.register("jade_pillar", JadePillarFeature::new);
	public static final DeferredHolder<Feature<?>, SilbernIceLandformFeature> SILBERN_ICE_LANDFORMS =
			FEATURES.register("silbern_ice_landforms", SilbernIceLandformFeature::new);
	public static final DeferredHolder<Feature<?>, SilbernGroundSnowFeature> SILBERN_GROUND_SNOW =
			FEATURES.register("silbern_ground_snow", SilbernGroundSnowFeature::new);
	/** Landform feature for Hueco Mundo. */
	public static final DeferredHolder<Feature<?>, HuecoLandformFeature> HUECO_LANDFORMS =
			FEATURES.register("hueco_mundo_landforms", HuecoLandformFeature::new);

	private BleachOceanFeatures() {
	}

	/**
	 * Both registers need attaching; an unbound holder throws on get.
	 */
	public static void register(IEventBus bus) {
		BLOCK_ENTITIES.register(bus);
		FEATURES.register(bus);
	}
}
