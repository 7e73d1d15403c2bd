package net.mcreator.bleachcraft.story.academy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.story.quest.StarterHollows;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;

import org.jspecify.annotations.Nullable;

/**
 * The pure rules and data of the Academy arc, free of game code.
 */
public final class AcademyRules {
	// --- flags -------------------------------------------------------------------------------

	/** The Academy arc has started. */
	public static final String STARTED = "academy.started";
	/** The Academy arc is done. */
	public static final String DONE = "academy.done";
	/** The Academy arc was skipped. */
	public static final String SKIPPED = "academy.skipped";
	/** Key of the current Academy scene. */
	public static final String SCENE = "academy.scene";
	/** Prefix of every {@link Scene#flag()}. */
	public static final String SCENE_FLAG = "academy.scene.";
	public static final String SENA_SAVED = "academy.sena_saved";
	public static final String SENA_REACHED = "academy.sena_reached";
	public static final String RETREAT_IN_TIME = "academy.retreat_in_time";
	public static final String CHOICE_OBEY = "academy.choice.obey";
	public static final String CHOICE_TURN_BACK = "academy.choice.turn_back";
	public static final String EXERCISE_HELD = "academy.exercise.held";
	public static final String QUIZ = "academy.quiz.correct";
	public static final String QUIZ_PASSED = "academy.quiz.passed";
	/** Prefix of the per-division leaning keys, see {@link #lean}. */
	public static final String LEAN = "academy.lean.";
	public static final String TOMOE_DIVISION = "academy.tomoe.division";
	public static final String DAICHI_DIVISION = "academy.daichi.division";
	public static final String AFFINITY = "affinity";

	// --- placement ---------------------------------------------------------------------------

	/** Keys of the grounds' origin and its facing; local spots are projected from them. */
	public static final String GROUNDS = "academy.grounds";
	public static final String GROUNDS_YAW = "academy.grounds.yaw";
	public static final String SITE = "academy.site";

	/** How far ahead of the origin the grounds' centre lies, see {@link #groundsCentre}. */
	public static final double GROUNDS_AHEAD = 26;

	// --- onboarding --------------------------------------------------------------------------

	/** A Shinigami outside the tutorial who has not started yet begins the Academy when just
	 * created or still below {@link #GRADUATION_LEVEL}. */
	public static boolean shouldStart(boolean shinigami, boolean inTutorial, boolean alreadyStarted, int level, boolean justCreated) {
		// Being just created starts the Academy at any level; otherwise only levels below
		// GRADUATION_LEVEL do. A started arc, the tutorial or a non-Shinigami never starts it.
		return shinigami && !inTutorial && !alreadyStarted && (justCreated || level < GRADUATION_LEVEL);
	}

	// --- quest ids, in path order ------------------------------------------------------------

	public static final String Q_SOULWEAVER = "academy/soulweaver";
	public static final String Q_LATE = "academy/late";
	public static final String Q_ZANJUTSU = "academy/zanjutsu";
	public static final String Q_KIDO = "academy/kido";
	public static final String Q_HOHO = "academy/hoho";
	public static final String Q_HAKUDA = "academy/hakuda";
	public static final String Q_KONSO = "academy/konso_practice";
	public static final String Q_CHILD = "academy/lost_child";
	public static final String Q_ERRAND = "academy/errand";
	public static final String Q_HUNT = "academy/daichi_hunt";
	public static final String Q_REPORT = "academy/sighting_report";
	public static final String Q_INSPECTION = "academy/inspection";
	public static final String Q_DEMO_KIDO = "academy/demo_kido";
	public static final String Q_DEMO_ZANJUTSU = "academy/demo_zanjutsu";
	public static final String Q_DEMO_HOHO = "academy/demo_hoho";
	public static final String Q_EXERCISE = "academy/field_exercise";
	public static final String Q_RETREAT = "academy/retreat";
	public static final String Q_HOLD = "academy/hold_the_line";
	public static final String Q_AFTERMATH = "academy/aftermath";
	public static final String Q_WRITTEN = "academy/exam_written";
	public static final String Q_PRACTICAL = "academy/exam_practical";
	public static final String Q_GRADUATION = "academy/graduation";

	/** All Academy quests in path order. */
	public static final List<String> QUESTS = List.of(Q_SOULWEAVER, Q_LATE, Q_ZANJUTSU, Q_KIDO, Q_HOHO,
			Q_HAKUDA, Q_KONSO, Q_CHILD, Q_ERRAND, Q_HUNT, Q_REPORT, Q_INSPECTION, Q_DEMO_KIDO,
			Q_DEMO_ZANJUTSU, Q_DEMO_HOHO, Q_EXERCISE, Q_RETREAT, Q_HOLD, Q_AFTERMATH, Q_WRITTEN,
			Q_PRACTICAL, Q_GRADUATION);

	/** Level below which a Shinigami is still sent to the Academy. */
	public static final int GRADUATION_LEVEL = 5;

	/** The exam quiz: five questions, three correct to pass. */
	public static final int QUIZ_QUESTIONS = 5;
	public static final int QUIZ_PASS = 3;

	/** Soul reward per quest. */
	public static final Map<String, Integer> QUEST_SOULS;
	static {
		// Insertion order follows QUESTS. All rewards together come to 3450. Every path drops one
		// 200-soul errand and one 200-soul stand, leaving 3050, so GUARANTEED_QUEST_SOULS has to
		// move with any change here.
		Map<String, Integer> souls = new LinkedHashMap<>();
		souls.put(Q_SOULWEAVER, 0);
		souls.put(Q_LATE, 150);
		souls.put(Q_ZANJUTSU, 175);
		souls.put(Q_KIDO, 175);
		souls.put(Q_HOHO, 175);
		souls.put(Q_HAKUDA, 175);
		souls.put(Q_KONSO, 200);
		souls.put(Q_CHILD, 200);
		souls.put(Q_ERRAND, 200);
		souls.put(Q_HUNT, 200);
		souls.put(Q_REPORT, 200);
		souls.put(Q_INSPECTION, 250);
		souls.put(Q_DEMO_KIDO, 0);
		souls.put(Q_DEMO_ZANJUTSU, 0);
		souls.put(Q_DEMO_HOHO, 0);
		souls.put(Q_EXERCISE, 200);
		souls.put(Q_RETREAT, 200);
		souls.put(Q_HOLD, 200);
		souls.put(Q_AFTERMATH, 200);
		souls.put(Q_WRITTEN, 200);
		souls.put(Q_PRACTICAL, 350);
		souls.put(Q_GRADUATION, 0);
		QUEST_SOULS = Collections.unmodifiableMap(souls);
	}

	/** Sena's bonus, kept outside {@link #GUARANTEED_QUEST_SOULS}. */
	public static final int SENA_BONUS = 150;

	/** Quest souls any path through the Academy earns, see {@link #pathSouls}. */
	public static final int GUARANTEED_QUEST_SOULS = 3050;

	/** Quest souls along one path: the hunt or the report, and the retreat or the hold. */
	public static int pathSouls(boolean hunt, boolean turnBack) {
		// A hunter skips the report, and a turn-back skips the retreat. For example,
		// pathSouls(true, false) leaves out the report and the hold: 3450 - 400 = 3050.
		String skippedErrand = hunt ? Q_REPORT : Q_HUNT;
		String skippedStand = turnBack ? Q_RETREAT : Q_HOLD;
		int total = 0;
		for (Map.Entry<String, Integer> entry : QUEST_SOULS.entrySet()) {
			String id = entry.getKey();
			if (id.equals(skippedErrand) || id.equals(skippedStand)) continue;
			total += entry.getValue();
		}
		return total;
	}

	// --- scenes ------------------------------------------------------------------------------

	/** The Academy's scenes in order, each with its full cast. */
	public enum Scene {
		/**
		 * Declaration order is load-bearing: byCounter indexes it, beastShare compares ordinals,
		 * and the presence filter keeps the anchor in every scene after GATE.
		 */
		GATE(List.of("academy_gatekeeper", "yamamoto", "onabara", "tomoe", "daichi")),
		CLASSES(List.of("onabara", "tomoe", "daichi", "renji", "kira", "hinamori")),
		PATROL(List.of("onabara", "tomoe", "daichi", "isane")),
		INSPECTION(List.of("onabara", "ukitake", "kira", "hinamori", "tomoe", "daichi")),
		BRIEFING(List.of("hisagi", "onabara", "sena", "tomoe", "daichi")),
		EXERCISE(List.of()),
		AFTERMATH(List.of("isane", "hisagi", "onabara", "tomoe", "daichi", "sena")),
		EXAM(List.of("onabara", "tomoe", "daichi", "sena", "jin")),
		GRADUATION(List.of("yamamoto", "onabara", "tomoe", "daichi", "gotei_recruiter")),
		DONE(List.of("gotei_recruiter"));

		private final List<String> cast;

		Scene(List<String> cast) {
			this.cast = cast;
		}

		public String flag() {
			// GATE gives "academy.scene.gate"; byFlag matches only this exact form.
			return SCENE_FLAG + name().toLowerCase(Locale.ROOT);
		}

		public static @Nullable Scene byFlag(@Nullable String flag) {
			// Null or foreign keys return null without scanning.
			if (flag == null || !flag.startsWith(SCENE_FLAG)) return null;
			for (Scene scene : values()) {
				if (scene.flag().equals(flag)) return scene;
			}
			return null;
		}

		/** The scene for a 1-based counter, or null when out of range. */
		public static @Nullable Scene byCounter(int value) {
			// 1-based: 1 gives GATE, 10 gives DONE, 0 and 11 give null.
			return value >= 1 && value <= values().length ? values()[value - 1] : null;
		}
	}

	/** A scene's cast; after the exercise Sena appears only if saved and Jin only if not. */
	public static List<String> cast(Scene scene, boolean senaSaved) {
		List<String> out = new ArrayList<>();
		for (String id : scene.cast) {
			if (scene == Scene.AFTERMATH || scene == Scene.EXAM) {
				// && binds tighter than ||, so Sena is dropped when not saved and Jin when saved.
				// Only AFTERMATH and EXAM are filtered, so BRIEFING always lists Sena.
				if (id.equals("sena") && !senaSaved || id.equals("jin") && senaSaved) continue;
			}
			out.add(id);
		}
		return out;
	}

	// --- the grounds -------------------------------------------------------------------------
	//
	// Local points relative to GROUNDS and GROUNDS_YAW, turned into world points by toWorld.

	public record Offset(int dx, int dz) {}
	public record Spot(double lx, double lz, float yaw) {}

	/** Where each NPC stands on the grounds. */
	public static Spot spot(String npc) {
		// Unknown NPCs land at the local origin facing 180. Sena and Jin share a spot; cast()
		// never lists both in AFTERMATH or EXAM.
		return switch (npc) {
			case "academy_gatekeeper" -> new Spot(-7, -48, 0);
			case "yamamoto" -> new Spot(0, 14, 180);
			case "gotei_recruiter" -> new Spot(-4, 13, 180);
			case "ukitake" -> new Spot(0, 12, 180);
			case "onabara" -> new Spot(-3, 8, 180);
			case "tomoe" -> new Spot(3, 4, 200);
			case "daichi" -> new Spot(6, 4, 160);
			case "kira" -> new Spot(-12, 6, 90);
			case "hinamori" -> new Spot(-16, 16, 120);
			case "renji" -> new Spot(0, 32, 180);
			case "isane" -> new Spot(-8, -6, 90);
			case "hisagi" -> new Spot(-5, -9, 60);
			case "sena", "jin" -> new Spot(8, -6, 270);
			default -> new Spot(0, 0, 180);
		};
	}

	/** The Seireitei home an NPC keeps during the scenes they visit from there, otherwise null. */
	public static SeireiteiSpots.@Nullable Spot home(@Nullable Scene scene, String npc) {
		if (scene == null) return null;
		// Only these three NPCs, and only in the listed scenes, get a Seireitei home; a null scene
		// always yields null.
		boolean at = switch (npc) {
			case "ukitake" -> scene == Scene.INSPECTION;
			case "hisagi" -> scene == Scene.BRIEFING || scene == Scene.AFTERMATH;
			case "isane" -> scene == Scene.PATROL;
			default -> false;
		};
		return at ? SeireiteiSpots.home(npc) : null;
	}

	public static final Offset VENUE_DUMMY = new Offset(5, 4);
	public static final Offset VENUE_TARGET = new Offset(-2, 4);
	public static final Offset VENUE_DEMO_MARK = new Offset(8, 4);

	public static final List<Spot> DUMMIES = List.of(
			new Spot(-21, -13, 270), new Spot(-21, -9, 270), new Spot(-24, -11, 270));
	public static final List<Spot> KIDO_TARGETS = List.of(new Spot(-21, 4, 90), new Spot(-21, 9, 90));
	/** Hoho drill marks. */
	public static final List<Spot> HOHO = List.of(
			new Spot(22, -8, 0), new Spot(28, 14, 0), new Spot(10, 28, 0), new Spot(-12, 26, 0));

	// The campus's own ranges.
	public static final List<Spot> CAMPUS_HOHO = List.of(
			new Spot(-21, 50, 0), new Spot(-21, 72, 0), new Spot(1, 72, 0), new Spot(1, 50, 0));
	public static final Spot CAMPUS_DEMO_HOHO = new Spot(0, 58, 0);
	public static final Spot CAMPUS_BOUT_RENJI = new Spot(-11, 66, 180);
	public static final Spot CAMPUS_BOUT_PLAYER = new Spot(-11, 54, 0);

	public static Spot hinamoriDistant() {
		return new Spot(-26, 26, 135);
	}

	/** Hoho drill marks, on campus or not. */
	public static List<Spot> hoho(boolean campus) {
		return campus ? CAMPUS_HOHO : HOHO;
	}

	public static Spot demoHoho(boolean campus) {
		return campus ? CAMPUS_DEMO_HOHO : DEMO_HOHO;
	}

	/** Where an NPC stands for a bout: bout partners on campus take the campus bout spot. */
	public static Spot boutSpot(String npc, boolean campus) {
		// Every bout partner on campus shares the one campus bout spot; off campus they keep their
		// usual spot.
		return campus && isBoutPartner(npc) ? CAMPUS_BOUT_RENJI : spot(npc);
	}

	/** Where an NPC is placed: bout partners move to their bout spot during a bout step. */
	public static Spot placeSpot(String npc, boolean campus, boolean boutStep) {
		// Off campus a bout step changes nothing, since boutSpot then falls back to spot.
		return boutStep && isBoutPartner(npc) ? boutSpot(npc, campus) : spot(npc);
	}

	/** NPCs who can be the player's bout partner. */
	public static boolean isBoutPartner(String npc) {
		return "renji".equals(npc) || "daichi".equals(npc) || "sena".equals(npc)
				|| "jin".equals(npc);
	}

	public static final int SHUNPO_FIRST_SECONDS = 12;
	public static final int SHUNPO_SECONDS = 5;
	public static final Spot DISTRICT = new Spot(-42, -30, 0);
	public static final Spot CHILD = new Spot(44, -34, 0);
	public static final Spot HUNT = new Spot(0, -64, 0);
	public static final Spot EXAM_HOLLOW = new Spot(-34, 22, 0);
	public static final Spot DEMO_HOHO = new Spot(0, 40, 0);
	public static final int HUNT_HOLLOWS = 2;
	public static final int DISTRICT_SOULS = 3;
	public static final int REFILL_TICKS = 100;
	public static final double REFILL_AT = 32;

	public static final Spot SITE_ARRIVAL = new Spot(0, -8, 0);
	public static final Spot SITE_RETREAT = new Spot(0, -42, 0);
	public static final Spot SITE_SENA = new Spot(7, 12, 180);
	/** The site's two Hollows. */
	public static final List<Spot> SITE_HOLLOWS = List.of(new Spot(-4, 20, 180), new Spot(6, 22, 180));

	/** A starter Hollow: a beast with {@link #beastShare} odds, otherwise a demi. */
	public static String starterHollow(@Nullable Scene scene, int index, double roll, double beastRoll) {
		// A beastRoll below the share picks a beast; with a share of 0.0, any non-negative roll
		// gives a demi.
		if (beastRoll < beastShare(scene)) {
			return StarterHollows.pick(StarterHollows.BEAST, index, roll);
		}
		return StarterHollows.pick(StarterHollows.DEMI, index, roll);
	}

	/** How many hunt Hollows still need sending: {@link #HUNT_HOLLOWS} minus the ones already down
	 * and the ones still up, never below 0. */
	public static int huntMissing(int kills, int alive) {
		// Negative counts are treated as 0. One kill and none alive leaves 1; three kills leave 0,
		// never -1.
		return Math.max(0, HUNT_HOLLOWS - Math.max(0, kills) - Math.max(0, alive));
	}

	/** The same rule for the district round: {@link #DISTRICT_SOULS} minus the ones already sent
	 * and the ones still loose, never below 0. */
	public static int districtMissing(int sent, int alive) {
		return Math.max(0, DISTRICT_SOULS - Math.max(0, sent) - Math.max(0, alive));
	}

	/** Share of beasts among starter Hollows: none before the inspection, more from the exam on. */
	public static double beastShare(@Nullable Scene scene) {
		// A null scene or one before INSPECTION gives 0.0. INSPECTION up to EXAM gives 0.2, and
		// EXAM onward gives 0.35.
		if (scene == null || scene.ordinal() < Scene.INSPECTION.ordinal()) {
			return 0.0;
		}
		return scene.ordinal() >= Scene.EXAM.ordinal() ? 0.35 : 0.2;
	}

	/** A local point (lx to the right, lz forward) around a centre facing yaw, in world x/z. */
	public static double[] toWorld(double cx, double cz, float yaw, double lx, double lz) {
		// Forward is (-sin, cos) and right is (-cos, -sin). At yaw 0, the point lx 1, lz 2 lands
		// at (cx - 1, cz + 2); at yaw 90 the same point lands at (cx - 2, cz - 1).
		double rad = Math.toRadians(yaw);
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double rx = -Math.cos(rad);
		double rz = -Math.sin(rad);
		return new double[]{cx + lx * rx + lz * fx, cz + lx * rz + lz * fz};
	}

	public static double[] groundsCentre(double x, double z, float yaw) {
		// The centre lies GROUNDS_AHEAD straight forward: yaw 0 from (0, 0) gives (0, 26).
		return toWorld(x, z, yaw, 0, GROUNDS_AHEAD);
	}

	/** A yaw rounded to the nearest quarter turn. */
	public static float snapYaw(float yaw) {
		// Java's % keeps the sign, so results run from -270 to 270. For example, 350 gives 0, 45
		// gives 90, -135 gives -90 and -315 gives -270.
		return Math.round(yaw / 90.0F) * 90.0F % 360.0F;
	}

	/** Where each NPC stands at the exercise site. */
	public static Spot siteSpot(String npc) {
		// Unknown NPCs stand at the site origin facing 0.
		return switch (npc) {
			case "hisagi" -> new Spot(0, -2, 0);
			case "sena" -> SITE_SENA;
			case "kotaro" -> new Spot(-8, 6, 0);
			case "aya" -> new Spot(-4, 10, 0);
			case "tomoe" -> new Spot(2, -6, 0);
			case "daichi" -> new Spot(-2, -6, 0);
			default -> new Spot(0, 0, 0);
		};
	}

	public static final int CONSTRUCTS = 6;
	public static final double BARRIER_RADIUS = 16;
	public static final int HOLD_SECONDS = 40;
	public static final int RETREAT_SECONDS = 30;

	/** Construct spots on an arc ahead of the site, alternating between two radii. */
	public static Spot construct(int index) {
		// Steps are 28 degrees, starting from -70. Index 0 sits at -70 degrees with radius 10 and
		// index 5 at 70 degrees with radius 12, so the six CONSTRUCTS spread symmetrically. Even
		// indices use radius 10, odd ones 12, and all are shifted 2 forward.
		double angle = Math.toRadians(-70 + index * 28);
		double radius = 10 + index % 2 * 2;
		return new Spot(Math.sin(angle) * radius, Math.cos(angle) * radius + 2, 0);
	}

	/** Turn-back branch: how long to reach Sena. */
	public static final int REACH_SENA_SECONDS = 20;

	public static boolean senaLives(boolean turnBack, boolean reachedSenaInTime, boolean retreatInTime) {
		// Only the chosen branch's timer counts; the other flag is ignored.
		return turnBack ? reachedSenaInTime : retreatInTime;
	}

	// --- the exam quiz -----------------------------------------------------------------------

	public static boolean quizPassed(int correct) {
		// Any count of QUIZ_PASS or more passes; the count is not checked against QUIZ_QUESTIONS.
		return correct >= QUIZ_PASS;
	}

	// --- divisions ---------------------------------------------------------------------------

	/** The leaning key of a division. */
	public static String lean(int division) {
		return LEAN + division;
	}

	/** Up to two divisions with positive weight, heaviest first, ties by lower number. */
	public static List<Integer> topLeanings(ToIntFunction<Integer> weight) {
		List<Integer> divisions = new ArrayList<>();
		// Only divisions 1 to 13 are considered. Zero and negative weights are dropped, so the
		// negation in the sort never sees a value it could overflow on.
		for (int d = 1; d <= 13; d++) {
			if (weight.applyAsInt(d) > 0) divisions.add(d);
		}
		// The weight function is called again while sorting, so it must return the same value each
		// time. Weights of 5 for 11, 5 for 3 and 2 for 4 give [3, 11].
		divisions.sort(Comparator.<Integer>comparingInt(d -> -weight.applyAsInt(d))
				.thenComparingInt(d -> d));
		// The two-element result is a view over the local list.
		return divisions.size() > 2 ? divisions.subList(0, 2) : divisions;
	}

	/** A classmate's division: the player's top leaning when affinity is at least 3 and the
	 * leaning is a real division, otherwise the 3rd for Tomoe and the 11th for anyone else. */
	public static int classmateDivision(String classmate, int affinity, @Nullable Integer playerTopLeaning) {
		int own = "tomoe".equals(classmate) ? 3 : 11;
		// Affinity 3 with a top leaning of 6 gives 6. Affinity 2, a null leaning or 14 fall back
		// to 3 for Tomoe and 11 for anyone else.
		if (affinity < 3 || playerTopLeaning == null || playerTopLeaning < 1 || playerTopLeaning > 13) return own;
		return playerTopLeaning;
	}

	/** English ordinal suffix: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th. */
	public static String ordinal(int n) {
		// Teens of each hundred take "th" (11th, 12th, 112th); otherwise the last digit decides
		// (21st, 102nd).
		String suffix = (n % 100 >= 11 && n % 100 <= 13) ? "th" :
				switch (n % 10) {
					case 1 -> "st";
					case 2 -> "nd";
					case 3 -> "rd";
					default -> "th";
				};
		return n + suffix;
	}

	private AcademyRules() {}
}
