/*
 * Declares the deferred registers and holders for the mod's custom world-generation types: biome
 * sources, chunk generators, density function types, carvers, placement modifier types, structure
 * types, structure piece types and structure placement types. Biome source, chunk generator and
 * density function registries store MapCodecs, while the others store type objects whose single
 * method returns a codec. The registers are public and have no register call of their own here, so
 * each one must be passed to the mod event bus before any of its holders resolves. Each city
 * (Silbern, Seireitei, Las Noches) adds a matching set of a structure type, piece type, grid
 * placement, biome source and flatten density function.
 */
package net.mcreator.bleachcraft.registry;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.worldgen.InnerWorldChunkGenerator;
import net.mcreator.bleachcraft.worldgen.InnerWorldIslandBiomeSource;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoCarvers;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoDensity;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoUnreservedPlacement;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityBiomeSource;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityFlatten;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityPiece;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityPlacement;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityStructure;
import net.mcreator.bleachcraft.worldgen.hueco.ruins.HuecoRuinPiece;
import net.mcreator.bleachcraft.worldgen.hueco.ruins.HuecoRuinStructure;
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

/**
 * World-generation registry wiring: biome sources, chunk generators, density functions, carvers,
 * placement modifiers, structure types, structure pieces and structure placements.
 */
public final class BleachWorldgen {

	/**
	 * These three registers hold codecs rather than instances, so the registered name is the id
	 * that data files use in their "type" field, for example "bleachcraft:inner_world" for a chunk
	 * generator.
	 */
	public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
			DeferredRegister.create(Registries.BIOME_SOURCE, "bleachcraft");
	public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
			DeferredRegister.create(Registries.CHUNK_GENERATOR, "bleachcraft");
	public static final DeferredRegister<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
			DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "bleachcraft");
	public static final DeferredRegister<WorldCarver<?>> CARVERS =
			DeferredRegister.create(Registries.CARVER, "bleachcraft");
	public static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
			DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "bleachcraft");

	/**
	 * The outer lambda is the register's supplier; the inner lambda implements
	 * PlacementModifierType's single codec() method, returning HuecoUnreservedPlacement.CODEC. The
	 * same two-level shape recurs for structure types and structure placement types further down.
	 */
	public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<HuecoUnreservedPlacement>>
			HUECO_UNRESERVED = PLACEMENTS.register("hueco_unreserved", () -> () -> HuecoUnreservedPlacement.CODEC);

	/**
	 * Carvers are registered as instances, created by constructor reference when the carver
	 * registry fires.
	 */
	public static final DeferredHolder<WorldCarver<?>, HuecoCarvers.Cave> HUECO_CAVE =
			CARVERS.register("hueco_cave", HuecoCarvers.Cave::new);
	public static final DeferredHolder<WorldCarver<?>, HuecoCarvers.Canyon> HUECO_CANYON =
			CARVERS.register("hueco_canyon", HuecoCarvers.Canyon::new);

	/**
	 * Registered under "hueco_layout", so noise settings refer to this density function as
	 * "bleachcraft:hueco_layout"; the codec itself lives on HuecoDensity.
	 */
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<HuecoDensity>> HUECO_LAYOUT =
			DENSITY_FUNCTION_TYPES.register("hueco_layout", () -> HuecoDensity.MAP_CODEC);

	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SoulSocietyRadialFalloff>>
			SOUL_SOCIETY_RADIAL_FALLOFF = DENSITY_FUNCTION_TYPES.register(
					"soul_society_radial_falloff", () -> SoulSocietyRadialFalloff.MAP_CODEC);

	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<InnerWorldIslandBiomeSource>>
			INNER_WORLD_ISLANDS = BIOME_SOURCES.register(
					"inner_world_islands", () -> InnerWorldIslandBiomeSource.CODEC);

	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<InnerWorldChunkGenerator>>
			INNER_WORLD_GENERATOR = CHUNK_GENERATORS.register(
					"inner_world", () -> InnerWorldChunkGenerator.CODEC);

	public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<TutorialIslandChunkGenerator>>
			TUTORIAL_ISLAND_GENERATOR = CHUNK_GENERATORS.register(
					"tutorial_island", () -> TutorialIslandChunkGenerator.CODEC);

	/**
	 * These registers are declared ahead of the holders that register into them, because static
	 * fields initialise in textual order and a holder placed before its register would not
	 * compile.
	 */
	public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "bleachcraft");
	public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "bleachcraft");
	public static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENTS =
			DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "bleachcraft");

	public static final DeferredHolder<StructureType<?>, StructureType<SilbernCityStructure>> SILBERN_CITY =
			STRUCTURE_TYPES.register("silbern_city", () -> () -> SilbernCityStructure.CODEC);
	/**
	 * A piece type rebuilds a saved piece from its NBT tag; the context argument is ignored and
	 * only the tag reaches the constructor. The name "silbern_city_column" is stored with each
	 * saved piece, so renaming it would stop pieces already saved in chunk data from loading.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType> SILBERN_CITY_PIECE =
			STRUCTURE_PIECES.register("silbern_city_column",
					() -> (context, tag) -> new SilbernCityPiece(tag));
	/**
	 * The grid placement decides which chunks may start a Silbern city; its behaviour comes
	 * entirely from SilbernCityPlacement.CODEC and the values it decodes.
	 */
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SilbernCityPlacement>>
			SILBERN_CITY_GRID = STRUCTURE_PLACEMENTS.register("silbern_city_grid",
					() -> () -> SilbernCityPlacement.CODEC);


	/**
	 * Fully qualified names are used for these types instead of imports; the registration pattern
	 * is the same as for the city structures.
	 */
	public static final DeferredHolder<StructureType<?>, StructureType<net.mcreator.bleachcraft.worldgen.FlatJigsawStructure>>
			FLAT_JIGSAW = STRUCTURE_TYPES.register("flat_jigsaw", () -> () -> net.mcreator.bleachcraft.worldgen.FlatJigsawStructure.CODEC);

	public static final DeferredHolder<StructureType<?>, StructureType<net.mcreator.bleachcraft.worldgen.arena.BattleArenaStructure>>
			BATTLE_ARENA = STRUCTURE_TYPES.register("battle_arena",
					() -> () -> net.mcreator.bleachcraft.worldgen.arena.BattleArenaStructure.CODEC);

	/**
	 * The arena pairs a structure type with its own placement type, so a structure set must use
	 * "bleachcraft:fixed_arena_site" as its placement to get this placement logic.
	 */
	public static final DeferredHolder<StructurePlacementType<?>,
			StructurePlacementType<net.mcreator.bleachcraft.worldgen.arena.FixedArenaPlacement>>
			FIXED_ARENA_SITE = STRUCTURE_PLACEMENTS.register("fixed_arena_site",
					() -> () -> net.mcreator.bleachcraft.worldgen.arena.FixedArenaPlacement.CODEC);


	/**
	 * The biome source and flatten density function complete the Silbern city set declared above;
	 * the Seireitei and Las Noches blocks below repeat the same five-part set with their own
	 * classes and ids.
	 */
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<SilbernCityBiomeSource>>
			SILBERN_CITY_BIOMES = BIOME_SOURCES.register(
					"silbern_city_biomes", () -> SilbernCityBiomeSource.CODEC);
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SilbernCityFlatten>>
			SILBERN_CITY_FLATTEN = DENSITY_FUNCTION_TYPES.register(
					"silbern_city_flatten", () -> SilbernCityFlatten.MAP_CODEC);

	public static final DeferredHolder<StructureType<?>, StructureType<SeireiteiCityStructure>> SEIREITEI_CITY =
			STRUCTURE_TYPES.register("seireitei_city", () -> () -> SeireiteiCityStructure.CODEC);
	/**
	 * Like the Silbern piece, the saved id "seireitei_city_column" has to stay stable for existing
	 * chunk data to load.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType> SEIREITEI_CITY_PIECE =
			STRUCTURE_PIECES.register("seireitei_city_column",
					() -> (context, tag) -> new SeireiteiCityPiece(tag));
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SeireiteiCityPlacement>>
			SEIREITEI_CITY_GRID = STRUCTURE_PLACEMENTS.register("seireitei_city_grid",
					() -> () -> SeireiteiCityPlacement.CODEC);
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<SeireiteiCityBiomeSource>>
			SEIREITEI_CITY_BIOMES = BIOME_SOURCES.register(
					"seireitei_city_biomes", () -> SeireiteiCityBiomeSource.CODEC);
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<SeireiteiCityFlatten>>
			SEIREITEI_CITY_FLATTEN = DENSITY_FUNCTION_TYPES.register(
					"seireitei_city_flatten", () -> SeireiteiCityFlatten.MAP_CODEC);


	public static final DeferredHolder<StructureType<?>, StructureType<LasNochesCityStructure>>
			LAS_NOCHES_CITY = STRUCTURE_TYPES.register("las_noches_city",
					() -> () -> LasNochesCityStructure.CODEC);
	/**
	 * Same rebuild-from-tag factory as the other city pieces; the context argument is not used.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType>
			LAS_NOCHES_CITY_PIECE = STRUCTURE_PIECES.register("las_noches_city_column",
					() -> (context, tag) -> new LasNochesCityPiece(tag));
	public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<LasNochesCityPlacement>>
			LAS_NOCHES_CITY_GRID = STRUCTURE_PLACEMENTS.register("las_noches_city_grid",
					() -> () -> LasNochesCityPlacement.CODEC);
	public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<LasNochesCityBiomeSource>>
			LAS_NOCHES_CITY_BIOMES = BIOME_SOURCES.register(
					"las_noches_city_biomes", () -> LasNochesCityBiomeSource.CODEC);
	public static final DeferredHolder<MapCodec<? extends DensityFunction>, MapCodec<LasNochesCityFlatten>>
			LAS_NOCHES_CITY_FLATTEN = DENSITY_FUNCTION_TYPES.register(
					"las_noches_city_flatten", () -> LasNochesCityFlatten.MAP_CODEC);

	/**
	 * The ruin structure has only a type and a piece type here; no placement type, biome source or
	 * density function is registered for it in this class.
	 */
	public static final DeferredHolder<StructureType<?>, StructureType<HuecoRuinStructure>> HUECO_RUIN =
			STRUCTURE_TYPES.register("hueco_ruin", () -> () -> HuecoRuinStructure.CODEC);
	/**
	 * The piece id repeats the structure type's "hueco_ruin"; both can coexist because they sit in
	 * different registries.
	 */
	public static final DeferredHolder<StructurePieceType, StructurePieceType> HUECO_RUIN_PIECE =
			STRUCTURE_PIECES.register("hueco_ruin",
					() -> (context, tag) -> new HuecoRuinPiece(tag));

	/**
	 * The class only holds static registration state and is never instantiated.
	 */
	private BleachWorldgen() {}
}
