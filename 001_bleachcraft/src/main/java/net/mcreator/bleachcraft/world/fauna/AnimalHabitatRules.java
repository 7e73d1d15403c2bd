/*
 * Decides where the mod's animals may spawn and which colour variant each one gets.
 * Spawn-placement registration attaches canSpawn to each listed animal type. canSpawn finds the
 * animal's definition from the entity's registry path, then applies a fixed chain of checks:
 * dimension, chunk footprint during world generation, biome tags, world border, height and
 * collision. After those it branches into water-depth rules or floor-and-light rules.
 * chooseVariant turns biome and light facts into a VariantHabitat and passes it, with a random
 * roll, to the pure selectVariant.
 */
package net.mcreator.bleachcraft.world.fauna;

import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.mcreator.bleachcraft.registry.BleachAnimals;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.worldgen.soulsociety.MirroredMarineBiomes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

public final class AnimalHabitatRules {
	/**
	 * Every biome tag lives under bleachcraft:fauna/. A biome in the civic_excluded tag blocks
	 * every animal, whatever its own tag says.
	 */
	private static final TagKey<Biome> CIVIC = biomeTag("civic_excluded");
	private static final TagKey<Biome> POLAR = biomeTag("polar_bears");
	private static final TagKey<Biome> DENSE = biomeTag("dense_bears");
	private static final TagKey<Biome> HADAL = biomeTag("hadal_waters");
	/**
	 * The usual ground a land animal must stand on. The polar, winter and perch exceptions in
	 * canSpawn add to this set.
	 */
	private static final TagKey<Block> LAND_FLOOR = TagKey.create(Registries.BLOCK,
			Identifier.fromNamespaceAndPath("bleachcraft", "fauna/land_spawnable_on"));

	private AnimalHabitatRules() {
	}

	public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
		register(event, BleachAnimals.BEAR.get());
		register(event, BleachAnimals.OWL.get());
		register(event, BleachAnimals.RACCOON.get());
		register(event, BleachAnimals.SKUNK.get());
		register(event, BleachAnimals.ELK.get());
		register(event, BleachAnimals.RED_PANDA.get());
		register(event, BleachAnimals.CAPYBARA.get());
		register(event, BleachAnimals.ANGLER_FISH.get());
		register(event, BleachAnimals.SOUL_KOI.get());
		register(event, BleachAnimals.HAMMERHEAD_SHARK.get());
		register(event, BleachAnimals.GREAT_WHITE_SHARK.get());
		register(event, BleachAnimals.SEA_SQUID.get());
	}

	private static <T extends Animal> void register(RegisterSpawnPlacementsEvent event, EntityType<T> type) {
		AnimalDefinition definition = definition(type);
		// Aquatic animals get IN_WATER placement and the rest get ON_GROUND. REPLACE swaps out any
		// predicate registered earlier for the same type instead of combining with it.
		event.register(type, definition.aquatic() ? SpawnPlacementTypes.IN_WATER : SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, AnimalHabitatRules::canSpawn,
				RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	public static <T extends Animal> boolean canSpawn(EntityType<T> type, ServerLevelAccessor level,
			EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		AnimalDefinition definition = definition(type);
		if (definition == null || !allowsDimension(level.getLevel().dimension()))
			return false;
		// The box is centred on the block, and the tiny deflate keeps faces that only touch
		// neighbouring solid blocks from counting as collisions. For example, a 0.9-wide body at
		// x=10 spans 10.05 to 10.95.
		AABB body = type.getDimensions().makeBoundingBox(pos.getX() + .5, pos.getY(), pos.getZ() + .5).deflate(1.0E-5);
		// During chunk generation the level is a WorldGenRegion, so every block the checks read
		// must lie inside the chunk being generated.
		if (level instanceof WorldGenRegion region
				&& !generationFootprintWithinChunk(definition, pos, body, region.getCenter()))
			return false;
		Holder<Biome> biome = level.getBiome(pos);
		// Besides avoiding civic biomes, the biome must carry the animal's own tag,
		// fauna/<registryId>.
		if (biome.is(CIVIC) || !biome.is(biomeTag(definition.registryId()))
				|| !level.getWorldBorder().isWithinBounds(pos))
			return false;
		// The top of the body must stay strictly below the build limit.
		if (body.minY < level.getMinY() || body.maxY >= level.getMaxY() || !level.noCollision(body))
			return false;
		// Aquatic animals need the right depth band and water in every cell of the body. Angler
		// fish also need raw light of 7 or less.
		if (definition.aquatic())
			return aquaticDepthAllowed(definition, hasDeepOceans(level.getLevel().dimension()), pos.getY(),
					level.getSeaLevel(), level.getMinY()) && entirelyWater(level, body)
					&& (definition != AnimalDefinition.ANGLER_FISH || level.getRawBrightness(pos, 0) <= 7);
		BlockState floor = level.getBlockState(pos.below());
		// A land animal may stand on LAND_FLOOR, and so may a bear on snow or ice in a polar
		// biome, any animal on a snow block in Silbern, or an owl on leaves.
		boolean polarFloor = definition == AnimalDefinition.BEAR && biome.is(POLAR)
				&& (floor.is(Blocks.SNOW_BLOCK) || floor.is(Blocks.ICE) || floor.is(Blocks.PACKED_ICE));
		boolean winterFloor = BleachDimensions.SILBERN.equals(level.getLevel().dimension())
				&& floor.is(Blocks.SNOW_BLOCK);
		boolean perch = definition == AnimalDefinition.OWL && floor.is(BlockTags.LEAVES);
		return (floor.is(LAND_FLOOR) || polarFloor || winterFloor || perch) && floor.getFluidState().isEmpty()
				&& entirelyDry(level, body)
				&& (EntitySpawnReason.ignoresLightRequirements(reason) || level.getRawBrightness(pos, 0) > 8)
				&& (definition != AnimalDefinition.CAPYBARA || hasNearbyWater(level, pos));
	}

	public static boolean allowsDimension(ResourceKey<Level> dimension) {
		return Level.OVERWORLD.equals(dimension) || hasDeepOceans(dimension);
	}

	public static boolean hasDeepOceans(ResourceKey<Level> dimension) {
		return BleachDimensions.SOUL_SOCIETY.equals(dimension) || BleachDimensions.SILBERN.equals(dimension);
	}

	/**
	 * The body's block range is widened by one block on each side so neighbouring reads stay in
	 * bounds. For example, x 10.05 to 10.95 gives 9 to 11, which fits inside the chunk spanning x
	 * 0 to 15.
	 */
	static boolean generationFootprintWithinChunk(AnimalDefinition animal, BlockPos pos, AABB body, ChunkPos center) {
		int minX = Mth.floor(body.minX - 1.0E-7) - 1, maxX = Mth.floor(body.maxX + 1.0E-7) + 1;
		int minZ = Mth.floor(body.minZ - 1.0E-7) - 1, maxZ = Mth.floor(body.maxZ + 1.0E-7) + 1;
		// capybaras also look for water within 3 blocks, so that area must stay inside the chunk too
		if (animal == AnimalDefinition.CAPYBARA) {
			minX = Math.min(minX, pos.getX() - 3);
			maxX = Math.max(maxX, pos.getX() + 3);
			minZ = Math.min(minZ, pos.getZ() - 3);
			maxZ = Math.max(maxZ, pos.getZ() + 3);
		}
		return minX >= center.getMinBlockX() && maxX <= center.getMaxBlockX() && minZ >= center.getMinBlockZ()
				&& maxZ <= center.getMaxBlockZ();
	}

	public static boolean aquaticDepthAllowed(AnimalDefinition animal, boolean deepOceans, int y, int sea, int minY) {
		// No aquatic animal may spawn within 8 blocks of the world bottom.
		if (y < minY + 8)
			return false;
		return switch (animal) {
		// With sea level 63 and minimum height -64, angler fish outside deep-ocean dimensions take
		// y from -48 to 16.
		case ANGLER_FISH ->
			deepOceans ? y >= minY + 16 && y <= Math.min(-65, sea - 96) : y >= minY + 16 && y <= sea - 47;
		case SOUL_KOI -> y >= sea - 48 && y <= sea + 64;
		case HAMMERHEAD_SHARK -> y >= sea - 64 && y <= sea - 3;
		// The lower bound stays at least 8 above the floor. With sea 63 and floor -64, the band is
		// -56 to 59.
		case GREAT_WHITE_SHARK -> y >= Math.max(minY + 8, sea - 192) && y <= sea - 4;
		case SEA_SQUID -> y >= minY + 16 && y <= sea - 5;
		default -> false;
		};
	}

	private static boolean entirelyWater(ServerLevelAccessor level, AABB body) {
		for (BlockPos p : BlockPos.betweenClosed(Mth.floor(body.minX), Mth.floor(body.minY), Mth.floor(body.minZ),
				Mth.floor(body.maxX), Mth.floor(body.maxY), Mth.floor(body.maxZ))) {
			FluidState fluid = level.getFluidState(p);
			// A cell passes only if its water surface reaches the body top, or the full cell
			// height when the body goes higher. Water 0.888 high in cell 60 passes a box top of
			// 60.5 but fails one of 61.2.
			if (!fluid.is(FluidTags.WATER) || p.getY() + fluid.getHeight(level, p) < Math.min(body.maxY, p.getY() + 1.0))
				return false;
		}
		return true;
	}

	private static boolean entirelyDry(ServerLevelAccessor level, AABB body) {
		for (BlockPos p : BlockPos.betweenClosed(Mth.floor(body.minX), Mth.floor(body.minY), Mth.floor(body.minZ),
				Mth.floor(body.maxX), Mth.floor(body.maxY), Mth.floor(body.maxZ)))
			if (!level.getFluidState(p).isEmpty())
				return false;
		return true;
	}

	private static boolean hasNearbyWater(ServerLevelAccessor level, BlockPos pos) {
		// This scans a 7×3×7 cube, reaching three blocks sideways and one block above and below
		// the spawn position.
		for (BlockPos p : BlockPos.betweenClosed(pos.offset(-3, -1, -3), pos.offset(3, 1, 3)))
			if (level.getFluidState(p).is(FluidTags.WATER))
				return true;
		return false;
	}

	/**
	 * Returns null for types outside the bleachcraft namespace or whose path matches no
	 * definition's registryId.
	 */
	private static AnimalDefinition definition(EntityType<?> type) {
		Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
		if (id == null || !"bleachcraft".equals(id.getNamespace()))
			return null;
		for (AnimalDefinition candidate : AnimalDefinition.values())
			if (candidate.registryId().equals(id.getPath()))
				return candidate;
		return null;
	}

	private static TagKey<Biome> biomeTag(String name) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "fauna/" + name));
	}

	public static String chooseVariant(AnimalDefinition definition, ServerLevelAccessor level, BlockPos pos,
			RandomSource random) {
		Holder<Biome> biome = level.getBiome(pos);
		// Cold means a base temperature under 0.25, and low light means raw brightness of 4 or
		// less at the position.
		VariantHabitat habitat = new VariantHabitat(biome.is(POLAR), biome.is(DENSE), biome.is(HADAL),
				MirroredMarineBiomes.is(biome, "deep_ocean"), biome.value().getBaseTemperature() < .25f,
				level.getRawBrightness(pos, 0) <= 4);
		return selectVariant(definition, habitat, random.nextInt(100));
	}

	public record VariantHabitat(boolean polar, boolean dense, boolean hadal, boolean deepAzure, boolean cold,
			boolean lowLight) {
	}

	public static String selectVariant(AnimalDefinition definition, VariantHabitat habitat, int entropy) {
		// floorMod keeps the roll between 0 and 99 even for negative input, so -7 becomes 93.
		int roll = Math.floorMod(entropy, 100);
		return switch (definition) {
		// Polar biomes always give polar bears. Otherwise dense biomes raise the chance of black
		// from 40% to 60%.
		case BEAR -> habitat.polar() ? "polar" : roll < (habitat.dense() ? 60 : 40) ? "black" : "brown";
		case ANGLER_FISH -> roll < 50 ? "black" : roll < 80 ? "green" : "red";
		case SOUL_KOI -> roll < 45 ? "orange" : roll < 75 ? "yellow" : roll < 95 ? "black" : "gold";
		// The first habitat flag that matches wins, in the order deepAzure, hadal, cold, lowLight.
		// For example, roll 62 in a hadal biome gives white.
		case SEA_SQUID -> habitat.deepAzure() ? roll < 75 ? "black" : "white"
				: habitat.hadal() ? roll < 60 ? "black" : roll < 90 ? "white" : "glowing"
						: habitat.cold() ? roll < 30 ? "black" : roll < 90 ? "white" : "glowing"
								: habitat.lowLight() ? roll < 50 ? "black" : roll < 65 ? "white" : "glowing"
										: roll < 55 ? "black" : roll < 85 ? "white" : "glowing";
		default -> "";
		};
	}
}
