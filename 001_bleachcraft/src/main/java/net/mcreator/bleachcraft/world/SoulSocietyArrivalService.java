/*
 * resolve is the entry point. It gives up outside Soul Society, reuses the position stored in
 * SoulSocietyArrivalData while that still passes safe, and otherwise runs search and stores the
 * result. search tries the city arrival block first, then walks square rings outward from
 * center(). It takes each column's heightmap surface as the feet position and returns the first
 * safe one.
 */
package net.mcreator.bleachcraft.world;

import java.util.Optional;

import net.mcreator.bleachcraft.worldgen.soulsociety.seireitei.SeireiteiCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Where travellers arrive in Soul Society: the Seireitei's arrival point when it is safe, otherwise the
 * nearest safe surface around it. The result is remembered per level and checked again on every call.
 */
public final class SoulSocietyArrivalService {
	/** How far from the centre the surface search reaches, and its step between columns. */
	static final int SEARCH_RADIUS = 64;
	static final int SEARCH_STEP = 4;

	private SoulSocietyArrivalService() {
	}

	/** Search centre: the Seireitei arrival, or the origin when the city is absent. */
	public static BlockPos center() {
		return SeireiteiCityLayout.CITY.present() ? SeireiteiCityLayout.CITY.arrival() : BlockPos.ZERO;
	}

	/** The feet position of a safe arrival, or empty outside Soul Society or when none is found. */
	public static Optional<BlockPos> resolve(ServerLevel level) {
		if (level == null || !BleachDimensions.SOUL_SOCIETY.equals(level.dimension())) {
			return Optional.empty();
		}
		SoulSocietyArrivalData data = SoulSocietyArrivalData.get(level);
		// The stored spot is checked again on each call because the blocks there may have changed
		// since it was found.
		Optional<BlockPos> remembered = data.arrival().filter(feet -> safe(level, feet));
		if (remembered.isPresent()) {
			return remembered;
		}
		Optional<BlockPos> found = search(level, center());
		// The search result is handed over whether it was found or is empty.
		data.remember(found);
		return found;
	}

	private static Optional<BlockPos> search(ServerLevel level, BlockPos center) {
		// The city's own arrival block is tried as it stands before any surface column.
		if (SeireiteiCityLayout.CITY.present() && safe(level, center)) {
			return Optional.of(center.immutable());
		}
		// Ring 0 is the centre column alone and ring 4 the 8 columns around it; out to ring 64
		// that is 33 × 33 = 1089 columns in all.
		for (int ring = 0; ring <= SEARCH_RADIUS; ring += SEARCH_STEP) {
			for (int dx = -ring; dx <= ring; dx += SEARCH_STEP) {
				for (int dz = -ring; dz <= ring; dz += SEARCH_STEP) {
					// Only the ring's edge: the inside was searched by the smaller rings.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}
					// Within a ring, columns go by ascending dx then dz, so when several are safe
					// the one with the smallest x wins.
					BlockPos feet = surface(level, center.getX() + dx, center.getZ() + dz);
					if (safe(level, feet)) {
						return Optional.of(feet);
					}
				}
			}
		}
		return Optional.empty();
	}

	private static BlockPos surface(ServerLevel level, int x, int z) {
		// Loading the chunk first means the heightmap is read from a generated column; x >> 4
		// rounds down, so x = -1 falls in chunk -1.
		level.getChunk(x >> 4, z >> 4);
		return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
	}

	/** A sturdy dry floor that is neither leaves nor magma, with free and dry room for feet and head. */
	static boolean safe(ServerLevel level, BlockPos feet) {
		// Rejects feet at or below the lowest y, and heads at or above the top y, so floor and
		// head lie in range.
		if (feet.getY() <= level.getMinY() || feet.getY() + 1 >= level.getMaxY()) {
			return false;
		}
		level.getChunk(feet.getX() >> 4, feet.getZ() >> 4);
		BlockPos floorPos = feet.below();
		BlockState floor = level.getBlockState(floorPos);
		// A floor must hold up a standing entity on its top face and have no fluid in it.
		if (!floor.isFaceSturdy(level, floorPos, Direction.UP) || !floor.getFluidState().isEmpty()
				|| floor.is(BlockTags.LEAVES) || floor.is(Blocks.MAGMA_BLOCK)) {
			return false;
		}
		for (BlockPos room : new BlockPos[] { feet, feet.above() }) {
			if (!level.getBlockState(room).getCollisionShape(level, room).isEmpty()
					|| !level.getFluidState(room).isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
