/*
 * Decides whether a fishbone hollow may spawn naturally at a block position. The clearance box is
 * built from the creature's idle pose and widened to a square that covers the pose at any yaw.
 * That box then has to pass a chain of world checks. A population cap of fewer than four live
 * fishbones within 64 blocks comes last. Whether population is enabled at all is delegated to the
 * acidwire rules.
 */
package net.mcreator.bleachcraft.entity;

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
    /**
     * Biome tags under the bleachcraft namespace at hollow/<name>; which one applies depends on
     * whether the level is the overworld or Hueco Mundo.
     */
    public static final TagKey<Biome> OVERWORLD_HABITAT = habitat("fishbone_overworld");
    public static final TagKey<Biome> HUECO_HABITAT = habitat("fishbone_hueco");

    private FishboneSpawnRules() {
    }

    private static TagKey<Biome> habitat(String name) {
        return TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "hollow/" + name));
    }

    /**
     * Only natural and chunk-generation spawns go through these rules; spawns for any other reason
     * are not gated here.
     */
    public static boolean usesNaturalRules(EntitySpawnReason reason) {
        return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION;
    }

    public static boolean populationEnabled(ServerLevel level) {
        return AcidwireSpawnRules.populationEnabled(level);
    }

    /**
     * Unions every box of the idle pose sampled at time 0, placed at the origin. It pads 0.25 on
     * each horizontal side and on top, while the bottom stays pinned to the origin height.
     */
    private static AABB clearance(Vec3 origin) {
        AABB bounds = null;
        for (BawaBox box : FishboneDPose.INSTANCE.allGeometry(
             FishboneDPose.INSTANCE.sample("idle", 0.0), origin, 0.0F)) {
            bounds = bounds == null ? box.bounds() : bounds.minmax(box.bounds());
        }
        return new AABB(bounds.minX - 0.25, origin.y, bounds.minZ - 0.25,
                bounds.maxX + 0.25, bounds.maxY + 0.25, bounds.maxZ + 0.25);
    }

    public static boolean canSpawnNaturally(ServerLevel level, BlockPos pos) {
        if (!populationEnabled(level)) {
            return false;
        }
        boolean overworld = Level.OVERWORLD.equals(level.dimension());
        boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
        if (!overworld && !hueco) {
            return false;
        }
        Vec3 origin = Vec3.atBottomCenterOf(pos);
        AABB pose = clearance(origin);
        // Takes the farthest horizontal extent on each axis, then the corner distance as the
        // radius, so the square covers the pose at any rotation; extents of 1.5 and 2.0 give a
        // radius of 2.5.
        double x = Math.max(Math.abs(pose.minX - origin.x), Math.abs(pose.maxX - origin.x));
        double z = Math.max(Math.abs(pose.minZ - origin.z), Math.abs(pose.maxZ - origin.z));
        double radius = Math.sqrt(x * x + z * z);
        AABB clearance = new AABB(origin.x - radius, pose.minY, origin.z - radius,
                origin.x + radius, pose.maxY, origin.z + radius);
        // The conditions short-circuit in order, so the footprint-loaded check runs before the
        // block, border and collision queries over the same box.
        if (!HuecoSpawnPlacement.footprintLoaded(level, clearance)
            || !level.getBiome(pos).is(overworld ? OVERWORLD_HABITAT : HUECO_HABITAT)
            || !level.canSeeSky(pos)
            || pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
            || (overworld && !AcidwireSpawnPolicy.overworldNight(level.getOverworldClockTime()))
            || !level.getWorldBorder().isWithinBounds(clearance)
            || !HuecoSpawnPlacement.floor(level, pos)
            || !HuecoSpawnPlacement.dryBodyClear(level, clearance)
            || !level.noCollision(clearance)) {
            return false;
        }
        // The inflated cube is only a coarse search region; the predicate keeps live fishbones
        // within a true 64-block sphere (4096 = 64 squared) of the spawn origin.
        int nearby = level.getEntitiesOfClass(FishboneDEntity.class,
                new AABB(pos).inflate(64.0), entity -> entity.isAlive()
                    && entity.distanceToSqr(origin) <= 4096.0).size();
        return nearby < 4 && ProceduralHollowSpawner.hasSharedOrdinarySpawnCapacity(level, pos);
    }
}
