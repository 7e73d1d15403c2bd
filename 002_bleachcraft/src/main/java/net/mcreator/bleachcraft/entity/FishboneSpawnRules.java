/*
 * Decides whether a FishboneDEntity may spawn naturally, following the same check chain as
 * AcidwireSpawnRules and sharing its population gate and overworld night rule. It differs in its
 * own biome tags and in a clearance box built from idle pose geometry. Its head cap is also
 * different: fewer than 4 Fishbones within 64 blocks.
 */
package net.mcreator.bleachcraft.entity;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FishboneSpawnRules {
	public static final TagKey<Biome> OVERWORLD_HABITAT = habitat("fishbone_overworld");
	public static final TagKey<Biome> HUECO_HABITAT = habitat("fishbone_hueco");

	private FishboneSpawnRules() {
	}

	private static TagKey<Biome> habitat(String name) {
		return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hollow/" + name));
	}

	public static boolean usesNaturalRules(EntitySpawnReason reason) {
		return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
	}

	public static boolean populationEnabled(ServerLevel level) {
		return AcidwireSpawnRules.populationEnabled(level);
	}

	/**
	 * Unions every geometry box of the idle pose sampled at time 0 and yaw 0, then pads x, z and
	 * the top by 0.25 while keeping the bottom at the origin's height; e.g. a union from x-1.0 to
	 * x+1.0 becomes x-1.25 to x+1.25.
	 */
	private static AABB clearance(Vec3 origin) {
		AABB bounds = null;
		for (BawaBox box : FishboneDPose.INSTANCE.allGeometry(FishboneDPose.INSTANCE.sample("idle", 0.0), origin, 0.0F))
			bounds = bounds == null ? box.bounds() : bounds.minmax(box.bounds());
		return new AABB(bounds.minX - 0.25, origin.y, bounds.minZ - 0.25, bounds.maxX + 0.25, bounds.maxY + 0.25,
				bounds.maxZ + 0.25);
	}

	public static boolean canSpawnNaturally(ServerLevel level, BlockPos pos) {
		if (!populationEnabled(level)) return false;
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		if (!overworld && !hueco) return false;
		if (BleachServerConfig.hollowFreeZone(level.dimension(), pos.getX(), pos.getY(), pos.getZ())) return false;
		Vec3 origin = Vec3.atBottomCenterOf(pos);
		AABB pose = clearance(origin);
		// Widens the box for rotation as AcidwireSpawnRules does: the square's half-width is the
		// distance to the padded box's farthest corner.
		double x = Math.max(Math.abs(pose.minX - origin.x), Math.abs(pose.maxX - origin.x));
		double z = Math.max(Math.abs(pose.minZ - origin.z), Math.abs(pose.maxZ - origin.z));
		double radius = Math.sqrt(x * x + z * z);
		AABB clearance = new AABB(origin.x - radius, pose.minY, origin.z - radius,
				origin.x + radius, pose.maxY, origin.z + radius);
		if (!HuecoSpawnPlacement.footprintLoaded(level, clearance)) return false;
		// Rejects positions below the column's top motion-blocking block; only the overworld needs
		// night.
		if (!level.getBiome(pos).is(overworld ? OVERWORLD_HABITAT : HUECO_HABITAT)
				|| !level.canSeeSky(pos)
				|| pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
				|| (overworld && !AcidwireSpawnPolicy.overworldNight(level.getOverworldClockTime()))) return false;
		if (!level.getWorldBorder().isWithinBounds(clearance) || !HuecoSpawnPlacement.floor(level, pos)
				|| !HuecoSpawnPlacement.dryBodyClear(level, clearance)
				|| !level.noCollision(clearance)) return false;
		// Counts living Fishbones within a 64-block sphere (squared 4096); three nearby still
		// allows a spawn, four blocks it.
		int nearby = level.getEntitiesOfClass(FishboneDEntity.class, new AABB(pos).inflate(64.0),
				entity -> entity.isAlive() && entity.distanceToSqr(origin) <= 64.0 * 64.0).size();
		return nearby < 4
				&& ProceduralHollowSpawner.hasSharedOrdinarySpawnCapacity(level, pos);
	}
}
