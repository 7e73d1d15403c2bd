/*
 * Decides whether a natural Acidwire spawn may happen on a floor block, and only in the overworld
 * or Hueco Mundo. canSpawnNaturally runs the cheap rule checks first: game rules, difficulty and
 * dimension. It then widens the pose clearance into a box that does not depend on yaw, and tests
 * habitat, open sky, surface height, overworld night, world border, floor, dryness and collisions.
 * Last come the species cap and the shared Hollow capacity. usesNaturalRules tells callers which
 * spawn reasons these checks apply to.
 */
package net.mcreator.bleachcraft.entity;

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

/** Runtime wrapper for natural-only, floor-plus-clearance Acidwire candidates. */
public final class AcidwireSpawnRules {
	public static final TagKey<Biome> OVERWORLD_HABITAT = habitat("acidwire_overworld");
	public static final TagKey<Biome> HUECO_HABITAT = habitat("acidwire_hueco");

	private AcidwireSpawnRules() {
	}

	/**
	 * Builds a biome tag key under the bleachcraft namespace, with hollow/ put in front of the
	 * path.
	 */
	private static TagKey<Biome> habitat(String path) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hollow/" + path));
	}

	public static boolean canSpawnNaturally(ServerLevel level, BlockPos floor) {
		if (!populationEnabled(level))
			return false;
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		if (!overworld && !hueco)
			return false;

		// The yaw-zero pose box grows into a square around the circle through its farthest corner,
		// so the pose turned about the center to any yaw still fits. Half-extents of 1.5 and 2.0
		// give a radius of 2.5 and a 5 by 5 footprint.
		Vec3 center = Vec3.atBottomCenterOf(floor);
		AABB pose = AcidwirePose.spawnClearance(center, 0.0F);
		double dx = Math.max(Math.abs(pose.minX - center.x), Math.abs(pose.maxX - center.x));
		double dz = Math.max(Math.abs(pose.minZ - center.z), Math.abs(pose.maxZ - center.z));
		double radius = Math.sqrt(dx * dx + dz * dz);
		AABB spawnClearance = new AABB(center.x - radius, pose.minY, center.z - radius,
				center.x + radius, pose.maxY, center.z + radius);
		// The floor must be at or above the top of the motion-blocking heightmap. Overworld spawns
		// also need a day time from 13000 to 22999.
		if (!HuecoSpawnPlacement.footprintLoaded(level, spawnClearance)
				|| !level.getBiome(floor).is(overworld ? OVERWORLD_HABITAT : HUECO_HABITAT)
				|| !level.canSeeSky(floor) || floor.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, floor.getX(), floor.getZ())
				|| (overworld && !AcidwireSpawnPolicy.overworldNight(level.getOverworldClockTime())))
			return false;
		AABB clearance = spawnClearance;
		if (!level.getWorldBorder().isWithinBounds(clearance) || !HuecoSpawnPlacement.floor(level, floor)
				|| !HuecoSpawnPlacement.dryBodyClear(level, clearance)
				|| !level.noCollision(clearance))
			return false;
		// Counts living Acidwires within a 128-block sphere of the spawn point. With a cap of one,
		// any such Acidwire blocks the spawn.
		int nearby = level.getEntitiesOfClass(AcidwireEntity.class, new AABB(floor).inflate(AcidwireSpawnPolicy.SPECIES_RADIUS),
				acidwire -> acidwire.isAlive()
						&& acidwire.distanceToSqr(center) <= AcidwireSpawnPolicy.SPECIES_RADIUS * AcidwireSpawnPolicy.SPECIES_RADIUS)
				.size();
		return AcidwireSpawnPolicy.speciesHasRoom(nearby)
				&& ProceduralHollowSpawner.hasSharedOrdinarySpawnCapacity(level, floor);
	}

	public static boolean populationEnabled(ServerLevel level) {
		return AcidwireSpawnPolicy.naturalPopulationEnabled(
				level.getGameRules().get(GameRules.SPAWN_MOBS),
				level.getGameRules().get(GameRules.SPAWN_MONSTERS),
				level.getDifficulty() == Difficulty.PEACEFUL);
	}

	public static boolean usesNaturalRules(EntitySpawnReason reason) {
		return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
	}
}
