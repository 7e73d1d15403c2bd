package net.mcreator.bleachcraft.story.seireitei;

import java.util.Map;

import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// World marks in the Soul Society realm.
public final class SeireiteiSpots {
	/**
	 * 78 also marks "no own height": feet() scans only spots whose y differs from it.
	 */
	public static final int FEET_Y = 78;

	private SeireiteiSpots() {
	}

	/// A resting point in the Soul Society realm.
	/// [y] is the foot level, **78** unless the spot carries its own measure.
	public record Spot(int x, int z, float yaw, int y) {
		public Spot(int x, int z, float yaw) {
			this(x, z, yaw, FEET_Y);
		}

		/// [blocks] to the side of the spot, keeping its yaw and height.
		public Spot beside(int blocks) {
			double rad = Math.toRadians(yaw);
			// Steps against the yaw's cos/sin direction. DIVISIONS[4] (-186, 575, yaw 180)
			// beside(2) gives x = -186 + 2 = -184, z = 575, y 76 kept.
			return new Spot((int) Math.round(x - Math.cos(rad) * blocks), (int) Math.round(z - Math.sin(rad) * blocks),
					yaw, y);
		}

		SilbernSpots.Spot asSilbern() {
			return new SilbernSpots.Spot(x, z, yaw);
		}
	}

	/// The square of each division. Indexed by number, index 0 empty.
	public static final Spot[] DIVISIONS = {
			null,
			new Spot(0, -115, 0.0f, 109),
			new Spot(319, -291, 27.0f),
			new Spot(669, 500, 32.0f, 80),
			new Spot(-186, 575, 180.0f, 76),
			new Spot(-838, 512, 27.0f),
			new Spot(-436, 157, 9.0f),
			new Spot(-316, -557, 59.0f),
			new Spot(-381, 906, 157.0f),
			new Spot(-212, -1136, 119.0f),
			new Spot(255, -922, 188.0f),
			new Spot(1139, -212, 286.0f),
			new Spot(249, 534, 41.0f),
			new Spot(330, 1078, 306.0f),
	};

	/// Isane's post, beside the fourth division's square.
	public static final Spot ISANE = DIVISIONS[4].beside(2);

	// ── The Kido Corps ---------------------------------------------------------------------
	public static final Spot KIDO_CORPS = new Spot(595, -729, 38.0f);

	// ── The Shino Academy --------------------------------------------------------------------
	/// The academy's training yard.
	public static final Spot ACADEMY = new Spot(-416, -879, 270.0f);

	/// The classroom, on the training yard.
	public static final Spot CLASSROOM = ACADEMY;

	/// The target practice dummies.
	public static final Spot TEST_DUMMIES = new Spot(-427, -900, 270.0f);

	// ── The start of adventure --------------------------------------------------------------
	/// Where a fresh death god first wakes.
	public static final Spot FIRST_SPAWN = new Spot(-476, -877, 270.0f);

	/// The drop of a new death — the same spot as the first spawn.
	public static final Spot BONFIRE = FIRST_SPAWN;

	/// The **Shino Academy gatekeeper**'s post.
	public static final Spot GATEKEEPER = new Spot(-464, -886, 270.0f);

	/// Where the hollow of the final Shino Academy exam stands.
	public static final Spot EXAM_HOLLOW = new Spot(-480, -878, 0.0f);

	/// The **candidate's station** for the final exam: 14 blocks due south of the hollow,
	/// facing it.
	public static final Spot EXAM_PLAYER = new Spot(-480, -864, 180.0f);

	// ── The Rukongai -------------------------------------------------------------------------
	public static final Spot RUKONGAI_DISTRICT = new Spot(-60, 1320, 0.0f);

	public static final Spot RUKONGAI_CHILD = new Spot(70, 1330, 0.0f);

	public static final Spot RUKONGAI_HUNT = new Spot(0, 1400, 0.0f);

	/// Where the Rukongai exam is taken.
	public static final Spot RUKONGAI_EXAM = new Spot(-40, 1290, 0.0f);

	/// The squad whose square each named NPC's home stands beside.
	private static final Map<String, Integer> HOME_SQUAD = Map.of(
			"ukitake", 13, "hisagi", 9, "kira", 3, "hinamori", 5, "isane", 4, "renji", 6);

	/// Where [npcId]'s own barracks post is, beside their squad's square. Null for anyone
	/// without one.
	public static @Nullable Spot home(String npcId) {
		Integer squad = HOME_SQUAD.get(npcId);
		// Isane's home is division(4).beside(2), the same spot as ISANE.
		return squad == null ? null : division(squad).beside(2);
	}

	/// The squad [npcId]'s home belongs to; 0 for anyone without one.
	public static int homeSquad(String npcId) {
		return HOME_SQUAD.getOrDefault(npcId, 0);
	}

	public static Spot division(int squad) {
		// Any squad outside 1..13, 0 or 14 say, falls back to the first division.
		return DIVISIONS[squad >= 1 && squad <= 13 ? squad : 1];
	}

	/// A standing place at [spot]. A spot with its own height is scanned upward from it for
	/// two free blocks over solid ground; otherwise, or when none is found, [SilbernSpots]
	/// decides.
	public static @Nullable Vec3 feet(ServerLevel level, Spot spot) {
		// Loads the spot's chunk first, so the block reads below see real terrain.
		level.getChunk(spot.x() >> 4, spot.z() >> 4);
		if (spot.y() != FEET_Y) {
			BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
			// Scans up to at least y 96, or 8 above a higher start: y 109 scans 109..117, y 76
			// scans 76..96.
			for (int y = spot.y(); y <= Math.max(96, spot.y() + 8); y++)
				if (free(level, pos.set(spot.x(), y, spot.z())) && free(level, pos.set(spot.x(), y + 1, spot.z()))
						&& !free(level, pos.set(spot.x(), y - 1, spot.z())))
					return new Vec3(spot.x() + 0.5, y, spot.z() + 0.5);
		}
		return SilbernSpots.feet(level, spot.x(), spot.z());
	}

	private static boolean free(ServerLevel level, BlockPos pos) {
		// Free means no collision shape, so air and grass count, slabs and fences do not.
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	/// Whether [spot] is loaded, as [SilbernSpots] judges it.
	public static boolean loaded(ServerLevel level, Spot spot) {
		return SilbernSpots.loaded(level, spot.asSilbern());
	}
}
