/*
 * Declares eight public DeferredRegisters for custom worldgen types and queues the holders on
 * them. The class has no register method, so callers must attach each register to the event bus.
 * Most entries register a codec so that data files can name a type by id and decode it. The
 * carvers are registered as instances, and the piece types as functions that rebuild saved pieces.
 */
package net.mcreator.bleachcraft.registry;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.worldgen.InnerWorldChunkGenerator;
import net.mcreator.bleachcraft.worldgen.InnerWorldIslandBiomeSource;
import net.mcreator.bleachcraft.worldgen.arena.BattleArenaStructure;
import net.mcreator.bleachcraft.worldgen.arena.FixedArenaPlacement;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoCarvers;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoDensity;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoUnreservedPlacement;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityBiomeSource;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityFlatten;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityPiece;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityPlacement;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityStructure;
import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyRadialFalloff;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityBiomeSource;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityFlatten;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityPiece;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityPlacement;
import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityStructure;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandChunkGenerator;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom world-generation registries. */
public final class BleachWorldgen {
	/**
	 * The registry value is the MapCodec itself; encoding finds the id from the codec an object
	 * reports, so each type must report this exact instance.
	 */
	public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
			DeferredRegister.create(Registries.BIOME_SOURCE, "bleachcraft");
	public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
			DeferredRegister.create(Registries.CHUNK_GENERATOR, "bleachcraft");
	public static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
			DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "bleachcraft");
	public static final DeferredRegister<WorldCarver<?>> CARVERS =
			DeferredRegister.create(Registries.CARVER, "bleachcraft");
	/**
	 * Same registry and namespace as BleachOrePlacements.TYPES; both registers coexist because
	 * their ids differ.
	 */
	public static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
			DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "bleachcraft");

	/**
	 * Outer lambda is the supplier; the inner one is the type, whose single method returns the
	 * shared codec.
	 */
	public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<HuecoUnreservedPlacement>>
			HUECO_UNRESERVED = PLACEMENTS.register("hueco_unreserved", () -> () -> HuecoUnreservedPlacement.CODEC);

	/**
	 * Carvers are stored as instances, built once when the registry fires.
	 */
	public static final DeferredHolder<WorldCarver<?>, HuecoCarvers.Cave> HUECO_CAVE =
			CARVERS.register("hueco_cave", HuecoCarvers.Cave::new);
	public static final DeferredHolder<WorldCarver<?>, HuecoCarvers.Canyon> HUECO_CANYON =
			CARVERS.register("hueco_canyon", HuecoCarvers.Canyon::new);

	/**
	 * Lets a density function JSON with "type": "bleachcraft:hueco_layout" decode through
	 * HuecoDensity.MAP_CODEC.
	 */
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<HuecoDensity>>
			HUECO_LAYOUT = DENSITY_FUNCTION_TYPES.register("hueco_layout", () -> HuecoDensity.MAP_CODEC);

	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SoulSocietyRadialFalloff>>
			SOUL_SOCIETY_RADIAL_FALLOFF = DENSITY_FUNCTION_TYPES.register(
					"soul_society_radial_falloff", () -> SoulSocietyRadialFalloff.MAP_CODEC);

	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<InnerWorldIslandBiomeSource>>
			INNER_WORLD_ISLANDS = BIOME_SOURCES.register("inner_world_islands",
					() -> InnerWorldIslandBiomeSource.CODEC);
	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<InnerWorldChunkGenerator>>
			INNER_WORLD_GENERATOR = CHUNK_GENERATORS.register("inner_world", () -> InnerWorldChunkGenerator.CODEC);
	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<TutorialIslandChunkGenerator>>
			TUTORIAL_ISLAND_GENERATOR = CHUNK_GENERATORS.register(
					"tutorial_island", () -> TutorialIslandChunkGenerator.CODEC);

	/**
	 * Static fields initialize in text order, so each of these registers must be declared above
	 * the holders that call it; moving a holder above its register would make the register call
	 * hit null.
	 */
	public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "bleachcraft");
	public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "bleachcraft");
	public static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENTS =
			DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "bleachcraft");

	public static final DeferredHolder<StructureType<?>, StructureType<SilbernCityStructure>>
			SILBERN_CITY = STRUCTURE_TYPES.register("silbern_city", () -> () -> SilbernCityStructure.CODEC);
	/**
	 * The piece type rebuilds a saved column from its NBT tag alone, ignoring the context; saved
	 * pieces record this id, so renaming it leaves them unreadable.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType>
			SILBERN_CITY_PIECE = STRUCTURE_PIECES.register(
					"silbern_city_column", () -> (context, tag) -> new SilbernCityPiece(tag));
	/**
	 * Custom placement type decoded from structure set data under the id
	 * "bleachcraft:silbern_city_grid".
	 */
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SilbernCityPlacement>>
			SILBERN_CITY_GRID = STRUCTURE_PLACEMENTS.register(
					"silbern_city_grid", () -> () -> SilbernCityPlacement.CODEC);
	/**
	 * Same double-lambda form as the other structure types; the codec decodes the structure's
	 * JSON.
	 */
	public static final DeferredHolder<StructureType<?>, StructureType<BattleArenaStructure>>
			BATTLE_ARENA = STRUCTURE_TYPES.register("battle_arena", () -> () -> BattleArenaStructure.CODEC);
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<FixedArenaPlacement>>
			FIXED_ARENA_SITE = STRUCTURE_PLACEMENTS.register(
					"fixed_arena_site", () -> () -> FixedArenaPlacement.CODEC);
	/**
	 * Biome source and flattening density function used alongside the Silbern city structure
	 * types.
	 */
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<SilbernCityBiomeSource>>
			SILBERN_CITY_BIOMES = BIOME_SOURCES.register(
					"silbern_city_biomes", () -> SilbernCityBiomeSource.CODEC);
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SilbernCityFlatten>>
			SILBERN_CITY_FLATTEN = DENSITY_FUNCTION_TYPES.register(
					"silbern_city_flatten", () -> SilbernCityFlatten.MAP_CODEC);

	/**
	 * The Seireitei city mirrors the Silbern set: a structure type, a column piece rebuilt from
	 * NBT, a grid placement, a biome source and a flattening density function.
	 */
	public static final DeferredHolder<StructureType<?>, StructureType<SeireiteiCityStructure>>
			SEIREITEI_CITY = STRUCTURE_TYPES.register(
					"seireitei_city", () -> () -> SeireiteiCityStructure.CODEC);
	public static final DeferredHolder<StructurePieceType, StructurePieceType>
			SEIREITEI_CITY_PIECE = STRUCTURE_PIECES.register(
					"seireitei_city_column", () -> (context, tag) -> new SeireiteiCityPiece(tag));
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SeireiteiCityPlacement>>
			SEIREITEI_CITY_GRID = STRUCTURE_PLACEMENTS.register(
					"seireitei_city_grid", () -> () -> SeireiteiCityPlacement.CODEC);
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<SeireiteiCityBiomeSource>>
			SEIREITEI_CITY_BIOMES = BIOME_SOURCES.register(
					"seireitei_city_biomes", () -> SeireiteiCityBiomeSource.CODEC);
	/**
	 * Last density function type; like the others, it is only usable once DENSITY_FUNCTION_TYPES
	 * has been attached to the bus.
	 */
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SeireiteiCityFlatten>>
			SEIREITEI_CITY_FLATTEN = DENSITY_FUNCTION_TYPES.register(
					"seireitei_city_flatten", () -> SeireiteiCityFlatten.MAP_CODEC);

	private BleachWorldgen() {
	}
}
