package net.mcreator.bleachcraft.world.arena;

import java.util.List;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.bonfire.BonfireNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The fixed battle arenas: one per arena-bearing dimension, each stamped from a structure template at a
 * fixed {@link Site}, plus the protection check that keeps arenas, temporary zones and bonfire walls
 * from being broken.
 *
 * <p>Every placement is arithmetic from a fixed {@link Site}; nothing scans the world.</p>
 */
public final class BattleArenaSites {

	/** Half the arena's side, in blocks: the footprint is a {@code 2*HALF} square around the centre. */
	public static final int HALF = 73;
	/** Half the side of the stamped template, in blocks, measured from the centre. */
	public static final int CLEAR = 45;
	public static final int FLAT = 36;
	/** Blocks below the floor that are protected. */
	public static final int PROTECT_BELOW = 16;
	/** Blocks above the floor that are protected. */
	public static final int PROTECT_ABOVE = 40;

	/**
	 * One arena's fixed anchor: its dimension, centre column and floor level. {@code paved} marks a
	 * tiled floor.
	 */
	public record Site(String id, ResourceKey<Level> dimension, int centreX, int centreZ,
	                   int floorY, boolean paved, String settleKey) {

		/** The footprint's low corner at floor level. */
		public BlockPos origin() {
			// For SHINIGAMI this is (242, 77, -708), the low corner of a 146-block square.
			return new BlockPos(centreX - HALF, floorY, centreZ - HALF);
		}

		/** Where the structure template is placed: {@link #CLEAR} off the centre on both axes. */
		public BlockPos templateOrigin() {
			// For SHINIGAMI this is (270, 77, -680), so the 90-wide template sits centred inside
			// the larger footprint.
			return new BlockPos(centreX - CLEAR, floorY, centreZ - CLEAR);
		}

		/** The chunk holding the centre column. */
		public ChunkPos startChunk() {
			// An arithmetic shift rounds toward negative infinity, so centreZ -635 gives chunk
			// -40, not -39.
			return new ChunkPos(centreX >> 4, centreZ >> 4);
		}

		/** The structure template id, under {@code battle_arena/}. */
		public String template() {
			return "bleachcraft:battle_arena/" + id;
		}

		/** Whether {@code pos} lies within this arena's footprint and protected height band. */
		public boolean contains(BlockPos pos) {
			// X and Z are half-open, so the footprint is exactly 146 blocks wide. Y is inclusive
			// at both ends, which gives 57 protected layers (16 below, the floor, and 40 above).
			return pos.getX() >= centreX - HALF && pos.getX() < centreX + HALF
					&& pos.getZ() >= centreZ - HALF && pos.getZ() < centreZ + HALF
					&& pos.getY() >= floorY - PROTECT_BELOW && pos.getY() <= floorY + PROTECT_ABOVE;
		}
	}

	// ---- the arenas -------------------------------------------------------------------------------

	/** Soul Society, a paved yard. */
	public static final Site SHINIGAMI = new Site("shinigami", BleachDimensions.SOUL_SOCIETY,
			315, -635, 77, true, "shinigami@315,-635");
	/** Silbern, left unpaved. */
	public static final Site SILBERN = new Site("silbern", BleachDimensions.SILBERN,
			-112, 1744, 80, false, "silbern");

	public static final List<Site> SITES = List.of(SHINIGAMI, SILBERN);

	private BattleArenaSites() {}

	/** The arena for {@code id}, or null for an unknown id. */
	public static @Nullable Site byId(String id) {
		// Ids are compared exactly, and the first match wins.
		for (Site site : SITES) if (site.id().equals(id)) return site;
		return null;
	}

	/** Whether {@code level} is one of the arena-bearing dimensions. */
	public static boolean hasArena(@Nullable Level level) {
		if (level == null) return false;
		for (Site site : SITES) if (site.dimension().equals(level.dimension())) return true;
		return false;
	}

	// ---- protection -------------------------------------------------------------------------------

	/**
	 * Whether {@code pos} must not be broken: inside a live {@link TemporaryProtection} zone, a
	 * bonfire's protected area, or a fixed arena in this dimension.
	 */
	public static boolean isProtected(@Nullable Level level, BlockPos pos) {
		if (level == null) return false;
		// The three checks are OR-ed together, and the first hit returns. Their order only decides
		// which one answers.
		if (TemporaryProtection.contains(level, pos)) return true;
		if (BonfireNetwork.protects(level, pos)) return true;
		for (Site site : SITES) {
			// The dimension must match because the same coordinates recur in every dimension.
			if (site.dimension().equals(level.dimension()) && site.contains(pos)) return true;
		}
		return false;
	}
}
