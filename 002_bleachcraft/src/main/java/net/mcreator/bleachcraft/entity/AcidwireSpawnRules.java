/*
 * Decides whether an AcidwireEntity may spawn naturally at a block position in the overworld or
 * HUECO_MUNDO. canSpawnNaturally returns false at the first failed check. It tests the rule gate
 * from populationEnabled, the dimension and the config free zone, then terrain, biome, time and
 * space around a rotation-proof clearance box. Last come a local head count and the shared
 * capacity in ProceduralHollowSpawner.
 */
package net.mcreator.bleachcraft.entity;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AcidwireSpawnRules {
	/**
	 * The tag matching the current dimension must contain the biome at the spawn position.
	 */
	public static final TagKey<Biome> OVERWORLD_HABITAT = habitat("acidwire_overworld");
	public static final TagKey<Biome> HUECO_HABITAT = habitat("acidwire_hueco");

	private AcidwireSpawnRules() {
	}

	private static TagKey<Biome> habitat(String name) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hollow/" + name));
	}

	public static boolean usesNaturalRules(EntitySpawnReason reason) {
		return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
	}

	public static boolean populationEnabled(ServerLevel level) {
		// SPAWN_MOBS, SPAWN_MONSTERS and a peaceful-difficulty flag are combined by
		// AcidwireSpawnPolicy; FishboneSpawnRules reuses this gate.
		return AcidwireSpawnPolicy.naturalPopulationEnabled(level.getGameRules().get(GameRules.SPAWN_MOBS),
				level.getGameRules().get(GameRules.SPAWN_MONSTERS), level.getDifficulty() == Difficulty.PEACEFUL);
	}

	public static boolean canSpawnNaturally(ServerLevel level, BlockPos pos) {
		if (!populationEnabled(level))
			return false;
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		if (!overworld && !hueco)
			return false;
		if (BleachServerConfig.hollowFreeZone(level.dimension(), pos.getX(), pos.getY(), pos.getZ()))
			return false;
		Vec3 origin = Vec3.atBottomCenterOf(pos);
		AABB pose = AcidwirePose.spawnClearance(origin, 0.0F);
		// Widens the yaw-0 pose box into a square whose half-width is the distance from the origin
		// to its farthest corner, so it holds the footprint at any rotation about the origin; e.g.
		// reaches of 1.5 in x and 2.0 in z give radius sqrt(2.25 + 4) = 2.5.
		double x = Math.max(Math.abs(pose.minX - origin.x), Math.abs(pose.maxX - origin.x));
		double z = Math.max(Math.abs(pose.minZ - origin.z), Math.abs(pose.maxZ - origin.z));
		double radius = Math.sqrt(x * x + z * z);
		AABB clearance = new AABB(origin.x - radius, pose.minY, origin.z - radius, origin.x + radius, pose.maxY,
				origin.z + radius);
		if (!HuecoSpawnPlacement.footprintLoaded(level, clearance))
			return false;
		// Rejects positions below the column's top motion-blocking block; only the overworld also
		// requires night.
		if (!level.getBiome(pos).is(overworld ? OVERWORLD_HABITAT : HUECO_HABITAT)
				|| !level.canSeeSky(pos)
				|| pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
				|| (overworld && !AcidwireSpawnPolicy.overworldNight(level.getOverworldClockTime())))
			return false;
		if (!level.getWorldBorder().isWithinBounds(clearance) || !HuecoSpawnPlacement.floor(level, pos)
				|| !HuecoSpawnPlacement.dryBodyClear(level, clearance) || !level.noCollision(clearance))
			return false;
		// Counts living Acidwires within a 128-block sphere: the inflated cube narrows the query
		// and the squared-distance filter (16384) trims its corners.
		int nearby = level
				.getEntitiesOfClass(AcidwireEntity.class, new AABB(pos).inflate(128.0),
						entity -> entity.isAlive() && entity.distanceToSqr(origin) <= 128.0 * 128.0)
				.size();
		return AcidwireSpawnPolicy.speciesHasRoom(nearby)
				&& ProceduralHollowSpawner.hasSharedOrdinarySpawnCapacity(level, pos);
	}
}
