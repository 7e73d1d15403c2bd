/*
 * Decides whether a spider hollow may appear naturally at a position: world, biome and time checks
 * run first, then a footprint test that poses the model at four facings, then floor, crowding and
 * shared spawn capacity checks. The conditions short-circuit in that order.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import net.mcreator.bleachcraft.entity.AcidwireSpawnPolicy;
import net.mcreator.bleachcraft.entity.AcidwireSpawnRules;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.entity.ProceduralHollowSpawner;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiderSpawnRules {
	private SpiderSpawnRules() {
	}

	public static boolean huecoRoll(int roll, int phase) {
		// Accepts only phase 0 with a roll of 22 or 23.
		return phase == 0 && roll >= 22 && roll < 24;
	}

	public static boolean canSpawnNaturally(ServerLevel level, BlockPos pos) {
		boolean overworld = Level.OVERWORLD.equals(level.dimension());
		boolean hueco = BleachDimensions.HUECO_MUNDO.equals(level.dimension());
		// Rejects when population is off, the dimension is neither the Overworld nor Hueco Mundo,
		// the biome lacks that dimension's habitat tag, the sky is hidden, pos is below the
		// motion-blocking surface, or, in the Overworld only, it is not night.
		if (!AcidwireSpawnRules.populationEnabled(level) || !(overworld || hueco)
				|| !level.getBiome(pos).is(overworld
						? AcidwireSpawnRules.OVERWORLD_HABITAT : AcidwireSpawnRules.HUECO_HABITAT)
				|| !level.canSeeSky(pos)
				|| pos.getY() < level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())
				|| overworld && !AcidwireSpawnPolicy.overworldNight(level.getOverworldClockTime())) {
			return false;
		}
		Vec3 origin = Vec3.atBottomCenterOf(pos);
		var pose = SpiderPose.sample("walk", 0);
		// Each visible box of the walk pose at time 0, with nothing severed, is shrunk by 0.01 per
		// side and must be loaded, inside the world border and pass dryBodyClear at yaw 0, 90, 180
		// and 270.
		for (float yaw : new float[]{0, 90, 180, 270}) {
			for (var box : SpiderPose.visibleGeometry(pose, origin, yaw, 0)) {
				var bounds = box.bounds().deflate(0.01);
				if (!HuecoSpawnPlacement.footprintLoaded(level, bounds)
						|| !level.getWorldBorder().isWithinBounds(bounds)
						|| !HuecoSpawnPlacement.dryBodyClear(level, bounds)) {
					return false;
				}
			}
		}
		// The query box reaches 128 blocks around pos, then the squared-distance filter (128 * 128
		// = 16384) keeps living spiders within 128 blocks of origin; any one of them blocks the
		// spawn.
		return HuecoSpawnPlacement.floor(level, pos)
				&& level.getEntitiesOfClass(SpiderHollowEntity.class, new AABB(pos).inflate(128),
						entity -> entity.isAlive() && entity.distanceToSqr(origin) <= 128 * 128).isEmpty()
				&& ProceduralHollowSpawner.hasSharedOrdinarySpawnCapacity(level, pos);
	}
}
