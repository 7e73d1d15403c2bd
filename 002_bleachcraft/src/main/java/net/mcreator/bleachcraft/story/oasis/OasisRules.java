package net.mcreator.bleachcraft.story.oasis;

import java.util.List;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.world.arena.summon.ArenaSite;

import org.jspecify.annotations.Nullable;

/**
 * The rules of the two Oasis lines, Shinigami and Quincy: quest ids, flags, hunt types,
 * timings, distances and the lines spoken.
 *
 * <p>Pure rules only, unit-testable without a runtime.
 */
public final class OasisRules {

	/**
	 * Everything that differs between the two lines.
	 *
	 * @param prologue     the arrival quest id
	 * @param hunts        the hunt quest id
	 * @param fraccion     the Fraccion quest id
	 * @param voiceFlag    story flag of the voice
	 * @param allyCounter  story counter of the ally
	 * @param completeFlag story flag set when the line is complete
	 * @param phrase       the voice's phrase
	 */
	public record Line(String id, String prologue, String hunts, String fraccion, String disappearanceDone,
			String voiceFlag, String allyCounter, String completeFlag, String phrase) {

		/** The line's quest ids. */
		public List<String> quests() {
			// Order: prologue, hunts, then fraccion.
			return List.of(prologue, hunts, fraccion);
		}

		/** The done flag of the prologue quest. */
		public String arrivedFlag() {
			// Drops the part up to '/'. "shinigami_oasis/order" gives
			// "shinigami_oasis.order.done". An id without '/' is used whole.
			return id + "." + prologue.substring(prologue.indexOf('/') + 1) + ".done";
		}

		/** Story key for the line's allies. */
		public String alliesKey() {
			// Gives "shinigami_oasis.allies" or "quincy_oasis.allies".
			return id + ".allies";
		}
	}

	/**
	 * huntType compares lines with ==, so callers must pass these constants. An equal copy will
	 * not match.
	 */
	public static final Line SHINIGAMI = new Line(
			"shinigami_oasis", "shinigami_oasis/order", "shinigami_oasis/hunts",
			"shinigami_oasis/fraccion", "shinigami_disappearance.complete",
			"shinigami_oasis.voice", "shinigami_oasis.ally", "shinigami_oasis.complete",
			"Can you hear me yet?");
	public static final Line QUINCY = new Line(
			"quincy_oasis", "quincy_oasis/directive", "quincy_oasis/hunts",
			"quincy_oasis/fraccion", "quincy_disappearance.complete",
			"quincy_oasis.voice", "quincy_oasis.ally", "quincy_oasis.complete",
			"Can you hear me, child?");

	/** Ally counter value: the ally was called. */
	public static final int ALLY_CALLED = 1;
	/** Ally counter value: the player went alone. */
	public static final int ALLY_ALONE = 2;

	/** Flag of the given campfire. */
	public static final String CAMPFIRE_GIVEN = "oasis.campfire.given";

	// --- the voice ---

	/** Delay window of the voice, in server ticks. */
	public static final int VOICE_MIN_TICKS = 1200;
	/**
	 * Inclusive upper bound of voiceDelay.
	 */
	public static final int VOICE_MAX_TICKS = 4800;
	/** Ticks the voice is shown. */
	public static final int VOICE_SHOW_TICKS = 40;
	/** Chance that the voice resolves. */
	public static final double VOICE_RESOLVE_CHANCE = 0.25;

	/** Server ticks between pulses. */
	public static final int PULSE_TICKS = 100;

	// --- the hunts ---

	/** Dune hollows for the first objective. */
	public static final int DUNE_HOLLOWS = 3;
	/** Spiders for the second objective. */
	public static final int SPIDERS = 2;
	/** Fishbones for the third objective. */
	public static final int FISHBONES = 1;
	/** Spawn ring distances. */
	public static final double SPAWN_MIN = 18;
	public static final double SPAWN_MAX = 30;
	/** Stray radius of a hunt hollow. */
	public static final double STRAY = 72;
	/** The Dune mix, one per pick: mindless demi, scorpion, cyclops. */
	public static final List<String> DUNE_TYPES = List.of(
			"bleachcraft:hollow_demi_mindless", "bleachcraft:hollow_scorpion", "bleachcraft:hollow_cyclops");
	public static final String SPIDER = "bleachcraft:hollow_spider";
	public static final String FISHBONE = "bleachcraft:hollow_fishbone_d";
	/** The Shinigami line's last hunt. */
	public static final String GILLIAN = "bleachcraft:hollow_menos";

	// --- the Fraccion and the ally ---

	/** Tag on every hunt hollow. */
	public static final String HUNT_TAG = "bc_oasis_hunt";
	/** Tag on the Fraccion. */
	public static final String FRACCION_TAG = "bc_oasis_fraccion";
	/** Tag on the ally. */
	public static final String ALLY_TAG = "bc_oasis_ally";
	/**
	 * Equal to the profile healths in OasisNpcs; the values are not linked.
	 */
	public static final double FRACCION_HEALTH = 220;
	public static final double ALLY_HEALTH = 120;
	/** Fraccion distance band. */
	public static final double FRACCION_MIN = 10;
	public static final double FRACCION_MAX = 14;
	public static final String FRACCION_STAGE = "fraccion";
	/** Fraccion hits are scaled and capped. */
	public static final float FRACCION_POWER = 0.5f;
	/**
	 * Upper bound of fraccionHit after scaling.
	 */
	public static final float FRACCION_MAX_HIT = 4;
	/** The ally deals a third of the damage. */
	public static final float ALLY_DAMAGE_SCALE = 2f / 6f;
	/** Delays of the ally's line and dissolve. */
	public static final int ALLY_LINE_DELAY = 30;
	public static final int ALLY_DISSOLVE_DELAY = 50;

	/** The kills kept for an objective: at most 3, 2 and 1 for objectives 0, 1 and 2, none for others. */
	public static int keep(int objectiveIndex, int needed) {
		// keep(0, 5) is 3, keep(1, 1) is 1,
		// and negative needs give 0.
		int cap = objectiveIndex == 0 ? DUNE_HOLLOWS : objectiveIndex == 1 ? SPIDERS : objectiveIndex == 2 ? FISHBONES : 0;
		return Math.max(0, Math.min(cap, needed));
	}

	/** The hunt hollow for an objective: a pick from the Dune mix, a spider, a fishbone, or "". */
	public static String huntType(int objectiveIndex, int pick) {
		// floorMod keeps negative picks in range: pick -1 gives the cyclops, and pick 4 the
		// scorpion.
		return objectiveIndex == 0 ? DUNE_TYPES.get(Math.floorMod(pick, DUNE_TYPES.size()))
				: objectiveIndex == 1 ? SPIDER
				: objectiveIndex == 2 ? FISHBONE : "";
	}

	/** Per-line hunt type: the Shinigami line's last objective is the Menos. */
	public static String huntType(Line line, int objectiveIndex, int pick) {
		// On the Shinigami line the Menos replaces the fishbone.
		return line == SHINIGAMI && objectiveIndex == 2 ? GILLIAN : huntType(objectiveIndex, pick);
	}

	/** Arena placement distances and clear margin. */
	public static final int ARENA_MIN_DIST = 46;
	public static final int ARENA_MAX_DIST = 90;
	public static final int ARENA_CLEAR_MARGIN = 8;

	/** Whether the player is inside the arena, 4 blocks within its ring. */
	public static boolean playerInArena(int cx, int cz, int ring, double px, double pz) {
		// A ring of 20 counts as inside within 16.
		return ArenaSite.inside(cx, cz, ring - 4, px, pz);
	}

	/** The compass word for a direction on the x/z plane. */
	public static String compass(double dx, double dz) {
		String[] names = {"east", "south-east", "south", "south-west", "west", "north-west", "north", "north-east"};
		double angle = Math.toDegrees(Math.atan2(dz, dx));
		// Angle 0 is +x (east), and 90° is +z, named south. Adding 22.5 centres each 45° sector,
		// and % 8 folds 337.5–360 back to east. dx 1, dz 1 is 45° → sector 1, "south-east"; a zero
		// vector gives "east".
		int index = (int) Math.floor(((angle % 360.0 + 360.0) % 360.0 + 22.5) / 45.0) % 8;
		return names[index];
	}

	/** Ally distances. */
	public static final double ALLY_RUN_FROM = 6;
	public static final double ALLY_FLASH_FROM = 24;

	/** The Fraccion's distance, within the band by one 0..1 draw. */
	public static double fraccionDistance(double roll) {
		// Rolls outside 0..1 are clamped. A roll of 0.5 gives 12.
		return FRACCION_MIN + Math.clamp(roll, 0, 1) * (FRACCION_MAX - FRACCION_MIN);
	}

	/** A Fraccion hit: scaled down and capped. */
	public static float fraccionHit(float amount) {
		// 6 gives 3, 20 is capped to 4, and negatives give 0.
		return Math.max(0, Math.min(amount * FRACCION_POWER, FRACCION_MAX_HIT));
	}

	/** An ally hit: scaled down. */
	public static float allyHit(float amount) {
		// 9 gives 3; negatives give 0.
		return Math.max(0, amount * ALLY_DAMAGE_SCALE);
	}

	private OasisRules() {
	}

	/** The Line of a race, or null. */
	@Nullable
	public static Line of(FactionIdentity.@Nullable Faction race) {
		// Any other faction, and null, has no line.
		if (race == FactionIdentity.Faction.SHINIGAMI) {
			return SHINIGAMI;
		}
		if (race == FactionIdentity.Faction.QUINCY) {
			return QUINCY;
		}
		return null;
	}

	/** The Line a quest belongs to, or null. */
	@Nullable
	public static Line ofQuest(@Nullable String questId) {
		if (questId == null) {
			return null;
		}
		// Exact quest id match only.
		if (SHINIGAMI.quests().contains(questId)) {
			return SHINIGAMI;
		}
		if (QUINCY.quests().contains(questId)) {
			return QUINCY;
		}
		return null;
	}

	/** The delay (ticks) until the next voice: {@link #VOICE_MIN_TICKS}..{@link #VOICE_MAX_TICKS}, driven by one 0..1 draw. */
	public static int voiceDelay(double roll) {
		// The roll is clamped below 1 so the result never passes the maximum. Roll 0 gives 1200;
		// roll 0.999999 gives 1200 + floor(3600.996) = 4800.
		double r = Math.clamp(roll, 0, 0.999999);
		return VOICE_MIN_TICKS + (int) Math.floor(r * (VOICE_MAX_TICKS - VOICE_MIN_TICKS + 1));
	}

	/** "Good work, {first}." — first name only, or "Good work." without a name. */
	public static String goodWork(@Nullable String playerName) {
		String name = playerName == null ? "" : playerName.trim();
		int space = name.indexOf(' ');
		// Splits only on a space, not on tabs. A blank name falls through to "Good work.".
		String first = space > 0 ? name.substring(0, space) : name;
		return first.isEmpty() ? "Good work." : "Good work, " + first + ".";
	}
}
