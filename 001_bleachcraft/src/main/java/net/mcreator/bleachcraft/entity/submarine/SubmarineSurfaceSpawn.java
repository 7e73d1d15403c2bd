/*
 * Searches for open water near a player where a submarine can be placed, returning the model
 * origin for it. Columns in a disc of radius 16 are ordered by distance from a point five blocks
 * ahead of the player, and each column is scanned downward for water with no water above it. A
 * surface is accepted only if the hull, posed with the player's yaw, lies in loaded chunks and
 * inside the world border, passes SubmarineCollision.clearRegions, floats over water at four
 * corners and overlaps no entity.
 */
package net.mcreator.bleachcraft.entity.submarine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds a free water surface near the player for placing a submarine. */
public final class SubmarineSurfaceSpawn {
	private SubmarineSurfaceSpawn() {
	}

	public static Optional<Vec3> findSurface(ServerLevel level, ServerPlayer player) {
		// Pitch 0 makes this a horizontal unit vector for the player's facing, so columns ahead of
		// the player are tried first.
		Vec3 center = player.position().add(Vec3.directionFromRotation(0.0f, player.getYRot()).scale(5.0));
		List<BlockPos> columns = new ArrayList<>();
		BlockPos base = player.blockPosition();
		// dx² + dz² ≤ 256 keeps a disc: (16, 0) gives 256 and is kept, (12, 12) gives 288 and is
		// dropped.
		for (int dx = -16; dx <= 16; dx++)
			for (int dz = -16; dz <= 16; dz++)
				if (dx * dx + dz * dz <= 256)
					columns.add(base.offset(dx, 0, dz));
		columns.sort(Comparator.comparingDouble(position -> Vec3.atCenterOf(position).distanceToSqr(center)));

		for (BlockPos column : columns) {
			// Columns in unloaded chunks are skipped; the search never loads chunks.
			if (level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4) == null)
				continue;
			// The scan runs from 12 blocks above to 24 below the player, kept one block inside the
			// level's height limits.
			int highest = Math.min(level.getMaxY() - 1, base.getY() + 12);
			int lowest = Math.max(level.getMinY() + 1, base.getY() - 24);
			for (int y = highest; y >= lowest; y--) {
				BlockPos water = new BlockPos(column.getX(), y, column.getZ());
				if (!level.getFluidState(water).is(FluidTags.WATER)
						|| level.getFluidState(water.above()).is(FluidTags.WATER))
					continue;
				// Fluid height adds the partial fill of the top water block; the origin then sits
				// WATERLINE below that surface.
				double waterSurface = y + level.getFluidState(water).getHeight(level, water);
				Vec3 part = new Vec3(column.getX() + 0.5, waterSurface - SubmarinePose.WATERLINE,
						column.getZ() + 0.5);
				AABB bounds = SubmarinePose.bounds(part, player.getYRot(), 0.0f, 0.0f);
				if (!loaded(level, bounds) || !level.getWorldBorder().isWithinBounds(bounds))
					continue;
				if (!SubmarineCollision.clearRegions(level, null,
						SubmarinePose.regions(part, player.getYRot(), 0.0f, 0.0f)))
					continue;
				boolean floating = true;
				// Four samples, 0.1 inside the corners of the cover and 0.2 below the surface,
				// must all be water.
				for (double sampleX : new double[] {bounds.minX + 0.1, bounds.maxX - 0.1})
					for (double sampleZ : new double[] {bounds.minZ + 0.1, bounds.maxZ - 0.1})
						floating &= level.getFluidState(BlockPos.containing(sampleX, waterSurface - 0.2, sampleZ))
								.is(FluidTags.WATER);
				if (floating && level.getEntities(null, bounds).isEmpty())
					return Optional.of(part);
			}
		}
		return Optional.empty();
	}

	public static boolean loaded(ServerLevel level, AABB bounds) {
		// Coordinates are floored before the cast so -0.5 maps to block -1 and, after the shift by
		// 4, to chunk -1 rather than 0.
		for (int chunkX = (int) Math.floor(bounds.minX) >> 4; chunkX <= (int) Math.floor(bounds.maxX) >> 4; chunkX++)
			for (int chunkZ = (int) Math.floor(bounds.minZ) >> 4; chunkZ <= (int) Math.floor(bounds.maxZ) >> 4; chunkZ++)
				if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
					return false;
		return true;
	}
}
