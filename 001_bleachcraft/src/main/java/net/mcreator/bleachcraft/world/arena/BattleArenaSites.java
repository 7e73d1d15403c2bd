/*
 * Holds the fixed list of arenas and the geometry shared with BattleArenaKeeper: a 146 block
 * protected footprint, a 90 block template pad within it and a 72 block flat apron. isProtected
 * decides whether a position is off limits, checking temporary zones first and then every site in
 * the level's dimension. hasArena and byId are plain scans of the same list.
 */
package net.mcreator.bleachcraft.world.arena;

import java.util.List;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Where the battle arenas sit and which part of their dimension is protected.
 *
 * <p>There are two arenas: one in the Soul Society and one in Silbern. Besides them, only the
 * zones held by {@link TemporaryProtection} are protected.</p>
 */
public final class BattleArenaSites {

	private BattleArenaSites() {
	}

	/** Half-width of the protected footprint. */
	public static final int HALF = 73;
	/** Half-width of the cleared pad at the centre, covered by the land template. */
	public static final int CLEAR = 45;
	/** Half-width of the flat apron at floor height. */
	public static final int FLAT = 36;
	/** Blocks below the floor still within the arena. */
	public static final int PROTECT_BELOW = 16;
	/** Blocks above the floor still within the arena. */
	public static final int PROTECT_ABOVE = 40;

	/**
	 * A battle arena: its dimension, centre, floor height and the key its settle is recorded under.
	 */
	public record Site(String id, ResourceKey<Level> dimension, int centreX, int centreZ, int floorY, boolean paved,
			String settleKey) {
		/** The corner of the protected footprint at floor height. */
		public BlockPos origin() {
			return new BlockPos(centreX - HALF, floorY, centreZ - HALF);
		}

		/** The corner the land template is placed from. */
		public BlockPos templateOrigin() {
			// The pad starts at centre - 45 and spans 90 blocks, matching the 90 by 90 grid the
			// keeper builds from this corner.
			return new BlockPos(centreX - CLEAR, floorY, centreZ - CLEAR);
		}

		/** The chunk holding the arena's centre. */
		public ChunkPos startChunk() {
			return new ChunkPos(centreX >> 4, centreZ >> 4);
		}

		/** The structure template that builds this arena's pad. */
		public String template() {
			return "bleachcraft:battle_arena/" + id;
		}

		public boolean contains(BlockPos pos) {
			// Half-open in x and z, so exactly 146 columns each way, but closed in y, giving 57
			// layers from floorY - 16 to floorY + 40.
			return pos.getX() >= centreX - HALF && pos.getX() < centreX + HALF
					&& pos.getZ() >= centreZ - HALF && pos.getZ() < centreZ + HALF
					&& pos.getY() >= floorY - PROTECT_BELOW && pos.getY() <= floorY + PROTECT_ABOVE;
		}
	}

	/** The Soul Society arena. */
	public static final Site SHINIGAMI = new Site("shinigami", BleachDimensions.SOUL_SOCIETY, 315, -635, 77, true,
			"shinigami@315,-635");

	/** The Silbern arena. */
	public static final Site SILBERN = new Site("silbern", BleachDimensions.SILBERN, -112, 1744, 80, false, "silbern");

	/**
	 * The keeper visits the sites in this order on each check.
	 */
	public static final List<Site> SITES = List.of(BattleArenaSites.SHINIGAMI, BattleArenaSites.SILBERN);

	/**
	 * Returns null when no site has that id.
	 */
	public static @Nullable Site byId(String id) {
		for (BattleArenaSites.Site site : BattleArenaSites.SITES) {
			if (site.id().equals(id)) {
				return site;
			}
		}
		return null;
	}

	/** {@code true} when {@code level}'s dimension has an arena. */
	public static boolean hasArena(@Nullable Level level) {
		if (level == null) {
			return false;
		}
		for (BattleArenaSites.Site site : BattleArenaSites.SITES) {
			if (site.dimension().equals(level.dimension())) {
				return true;
			}
		}
		return false;
	}

	/** {@code true} when {@code pos} lies on an arena or in a temporarily protected zone. */
	public static boolean isProtected(@Nullable Level level, BlockPos pos) {
		if (level == null) {
			return false;
		}
		// Temporary zones are matched against the level's dimension inside
		// TemporaryProtection.contains, so a zone elsewhere never counts here.
		if (TemporaryProtection.contains(level, pos)) {
			return true;
		}
		for (BattleArenaSites.Site site : BattleArenaSites.SITES) {
			if (site.dimension().equals(level.dimension()) && site.contains(pos)) {
				return true;
			}
		}
		return false;
	}

}
