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

import org.jspecify.annotations.Nullable;

public final class AcademyRules {
	// stage flags
	public static final String STARTED = "academy.started";
	public static final String DONE = "academy.done";
	public static final String SKIPPED = "academy.skipped";
	public static final String SCENE = "academy.scene";
	public static final String SCENE_FLAG = "academy.scene.";
	public static final String GROUNDS = "academy.grounds";
	public static final String GROUNDS_YAW = "academy.grounds.yaw";
	public static final String SITE = "academy.site";
	public static final String SENA_SAVED = "academy.sena_saved";
	public static final String SENA_REACHED = "academy.sena_reached";
	public static final String RETREAT_IN_TIME = "academy.retreat_in_time";
	// the exercise choice
	public static final String CHOICE_OBEY = "academy.choice.obey";
	public static final String CHOICE_TURN_BACK = "academy.choice.turn_back";

	public static final String EXERCISE_HELD = "academy.exercise.held";
	public static final String QUIZ = "academy.quiz.correct";
	public static final String QUIZ_PASSED = "academy.quiz.passed";
	// per-division leaning counters, prefix of lean(division)
	public static final String LEAN = "academy.lean.";
	// the divisions the two classmates end up in
	public static final String TOMOE_DIVISION = "academy.tomoe.division";
	public static final String DAICHI_DIVISION = "academy.daichi.division";

	public static final String AFFINITY = "affinity";

	// the quests, in path order
	public static final String
			Q_SOULWEAVER = "academy/soulweaver",
			Q_LATE = "academy/late",
			Q_ZANJUTSU = "academy/zanjutsu",
			Q_KIDO = "academy/kido",
			Q_HOHO = "academy/hoho",
			Q_HAKUDA = "academy/hakuda",
			Q_KONSO = "academy/konso_practice",
			Q_CHILD = "academy/lost_child",
			Q_ERRAND = "academy/errand",
			Q_HUNT = "academy/daichi_hunt",
			Q_REPORT = "academy/sighting_report",
			Q_INSPECTION = "academy/inspection",
			Q_DEMO_KIDO = "academy/demo_kido",
			Q_DEMO_ZANJUTSU = "academy/demo_zanjutsu",
			Q_DEMO_HOHO = "academy/demo_hoho",
			Q_EXERCISE = "academy/field_exercise",
			Q_RETREAT = "academy/retreat",
			Q_HOLD = "academy/hold_the_line",
			Q_AFTERMATH = "academy/aftermath",
			Q_WRITTEN = "academy/exam_written",
			Q_PRACTICAL = "academy/exam_practical",
			Q_GRADUATION = "academy/graduation";

	public static final List<String> QUESTS = List.of(
			Q_SOULWEAVER, Q_LATE, Q_ZANJUTSU, Q_KIDO, Q_HOHO, Q_HAKUDA, Q_KONSO, Q_CHILD,
			Q_ERRAND, Q_HUNT, Q_REPORT, Q_INSPECTION, Q_DEMO_KIDO, Q_DEMO_ZANJUTSU,
			Q_DEMO_HOHO, Q_EXERCISE, Q_RETREAT, Q_HOLD, Q_AFTERMATH, Q_WRITTEN,
			Q_PRACTICAL, Q_GRADUATION);

	/** Players below this level enter the academy; at or above it only a new character does. */
	public static final int GRADUATION_LEVEL = 5;

	/** The written exam: five questions, three to pass. */
	public static final int QUIZ_QUESTIONS = 5;
	public static final int QUIZ_PASS = 3;

	/** Souls paid by each quest, in path order. */
	public static final Map<String, Integer> QUEST_SOULS;

	static {
		// LinkedHashMap keeps insertion order, which is the path order promised above. Keep it in
		// step with QUESTS.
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

	public static final int SENA_BONUS = 150;

	/**
	 * @return the souls paid by the quests of one path: the hunt or the sighting report,
	 * and the retreat (turning back) or holding the line.
	 */
	public static int pathSouls(boolean hunt, boolean turnBack) {
		// Each path drops one 200-soul quest from each of the two pairs. The full map sums to
		// 3450, so every path pays 3050.
		int total = 0;
		for (Map.Entry<String, Integer> entry : QUEST_SOULS.entrySet()) {
			String id = entry.getKey();
			if (id.equals(hunt ? Q_REPORT : Q_HUNT)) continue;
			if (id.equals(turnBack ? Q_RETREAT : Q_HOLD)) continue;
			total += entry.getValue();
		}
		return total;
	}

	/** Quest souls on the hunt-and-hold path. */
	public static final int GUARANTEED_QUEST_SOULS = 3050;

	/** How far ahead of the player the grounds materialise. */
	public static final double GROUNDS_AHEAD = 26.0;

	/** Whether a player should be sent into the academy. */
	public static boolean shouldStart(boolean shinigami, boolean inTutorial, boolean alreadyStarted, int level,
			boolean justCreated) {
		// Non-shinigami, players in the tutorial and players already started are never sent, even
		// when just created.
		if (!shinigami || inTutorial || alreadyStarted) return false;
		// A new character enters whatever the level. Otherwise only players below GRADUATION_LEVEL
		// do.
		return justCreated || level < GRADUATION_LEVEL;
	}

	/*
	 * Local layout coordinates (lx to the right, lz ahead), rotated into the world
	 * frame at the grounds' snapped heading.
	 */
	public record Spot(double lx, double lz, float yaw) {}

	public static Spot spot(String npc) {
		return switch (npc) {
			case "academy_gatekeeper" -> new Spot(3, -16, 180);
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
			// Sena and Jin share a spot. cast never gives both in the same scene.
			case "sena", "jin" -> new Spot(8, -6, 270);
			// Unknown names land at the grounds centre facing back toward the player.
			default -> new Spot(0, 0, 180);
		};
	}

	/** Hinamori's position when she stands apart from the others. */
	public static Spot hinamoriDistant() {
		return new Spot(-26, 26, 135);
	}

	// training dummy positions
	public static final List<Spot> DUMMIES = List.of(
			new Spot(14, 4, 270), new Spot(14, 8, 270), new Spot(17, 6, 270));

	public static final List<Spot> KIDO_TARGETS = List.of(
			new Spot(-21, 4, 90), new Spot(-21, 9, 90));

	public static final List<Spot> HOHO = List.of(
			new Spot(22, -8, 0), new Spot(28, 14, 0), new Spot(10, 28, 0), new Spot(-12, 26, 0));

	public static final Spot DISTRICT = new Spot(-42, -30, 0);
	public static final Spot CHILD = new Spot(44, -34, 0);
	public static final Spot HUNT = new Spot(0, -64, 0);
	public static final Spot EXAM_HOLLOW = new Spot(-34, 22, 0);
	public static final Spot DEMO_HOHO = new Spot(0, 40, 0);

	// hollows in the hunt
	public static final int HUNT_HOLLOWS = 2;

	/** The exercise site, in local coordinates. */
	public static final Spot SITE_ARRIVAL = new Spot(0, -8, 0);
	public static final Spot SITE_RETREAT = new Spot(0, -42, 0);
	public static final Spot SITE_SENA = new Spot(7, 12, 180);
	public static final List<Spot> SITE_HOLLOWS =
			List.of(new Spot(-4, 20, 180), new Spot(6, 22, 180));

	public static final int CONSTRUCTS = 6;
	public static final double BARRIER_RADIUS = 16.0;
	/** How long the line must be held. */
	public static final int HOLD_SECONDS = 40;
	/** Time allowed for the retreat. */
	public static final int RETREAT_SECONDS = 30;
	/** Time allowed to reach Sena. */
	public static final int REACH_SENA_SECONDS = 20;

	/** Shunpo time limits: the first attempt, then later ones. */
	public static final int SHUNPO_FIRST_SECONDS = 12;
	public static final int SHUNPO_SECONDS = 5;

	/**
	 * The chance a starter hollow is a beast: none before the inspection, more from the
	 * exam on.
	 */
	public static double beastShare(@Nullable Scene scene) {
		// This relies on declaration order in Scene. Inserting or reordering constants there
		// changes which scenes get beasts.
		if (scene == null || scene.ordinal() < Scene.INSPECTION.ordinal()) return 0.0;
		return scene.ordinal() >= Scene.EXAM.ordinal() ? 0.35 : 0.2;
	}

	/** Picks a starter hollow, a beast when {@code beastRoll} falls under {@link #beastShare}. */
	public static String starterHollow(@Nullable Scene scene, int index, double roll, double beastRoll) {
		if (beastRoll < beastShare(scene)) return StarterHollows.pick(StarterHollows.BEAST, index, roll);
		return StarterHollows.pick(StarterHollows.DEMI, index, roll);
	}

	/** How many hunt hollows still need spawning, given those killed and those alive. */
	public static int huntMissing(int kills, int alive) {
		// Negative counts are treated as zero, so the result stays between 0 and HUNT_HOLLOWS.
		return Math.max(0, HUNT_HOLLOWS - Math.max(0, kills) - Math.max(0, alive));
	}

	/** Rotates a local offset (lx right, lz ahead) around a centre facing {@code yaw} into world x/z. */
	public static double[] toWorld(double cx, double cz, float yaw, double lx, double lz) {
		double rad = Math.toRadians(yaw);
		double fx = -Math.sin(rad);
		double fz = Math.cos(rad);
		double rx = -Math.cos(rad);
		double rz = -Math.sin(rad);
		return new double[]{cx + lx * rx + lz * fx, cz + lx * rz + lz * fz};
	}

	public static double[] groundsCentre(double x, double z, float yaw) {
		return toWorld(x, z, yaw, 0.0, GROUNDS_AHEAD);
	}

	/** Rounds a yaw to the nearest quarter turn. */
	public static float snapYaw(float yaw) {
		// Java's % keeps the sign, so 350 rounds to 360 and wraps to 0, but -100 snaps to -90
		// rather than 270.
		return Math.round(yaw / 90.0F) * 90.0F % 360.0F;
	}

	public static Spot siteSpot(String npc) {
		return switch (npc) {
			case "hisagi" -> new Spot(0, -2, 0);
			case "sena" -> SITE_SENA;
			case "kotaro" -> new Spot(-8, 6, 0);
			case "aya" -> new Spot(-4, 10, 0);
			case "tomoe" -> new Spot(2, -6, 0);
			case "daichi" -> new Spot(-2, -6, 0);
			// Unknown names land at the site origin.
			default -> new Spot(0, 0, 0);
		};
	}

	/** Constructs stand on an arc ahead of the site, alternating between two radii. */
	public static Spot construct(int index) {
		// Index 0 sits at -70 degrees and index 5 at +70, so CONSTRUCTS = 6 spans the arc evenly
		// in 28-degree steps. Other indices continue past the ends.
		double angle = Math.toRadians(-70 + index * 28);
		// Even indices sit at radius 10 and odd ones at 12. The +2 below pushes the whole arc two
		// blocks ahead.
		double radius = 10 + index % 2 * 2;
		return new Spot(Math.sin(angle) * radius, Math.cos(angle) * radius + 2.0, 0);
	}

	/** Which roster actors each scene casts. */
	public enum Scene {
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
			// Locale.ROOT keeps the lowercase flag independent of the default locale, so byFlag
			// matches it everywhere.
			return SCENE_FLAG + name().toLowerCase(Locale.ROOT);
		}

		public static @Nullable Scene byFlag(@Nullable String flag) {
			// A string without the prefix cannot match any flag, so the loop is skipped.
			if (flag == null || !flag.startsWith(SCENE_FLAG)) return null;
			for (Scene scene : values())
				if (scene.flag().equals(flag)) return scene;
			return null;
		}

		/** Counters are 1-based; an out-of-range value is null, not a crash. */
		public static @Nullable Scene byCounter(int ordinalPlusOne) {
			// Counter 1 is GATE. 0, negatives and anything past DONE give null.
			return ordinalPlusOne >= 1 && ordinalPlusOne <= values().length ? values()[ordinalPlusOne - 1] : null;
		}
	}

	/**
	 * The scene's cast. In the aftermath and the exam, Sena appears only if she was saved
	 * and Jin only if she was not.
	 */
	public static List<String> cast(Scene scene, boolean senaSaved) {
		// A fresh list each call, so callers may change it without touching the enum's cast.
		List<String> out = new ArrayList<>();
		for (String npc : scene.cast) {
			// Sena and Jin are only filtered in these two scenes. Elsewhere the cast is copied as
			// declared.
			if (scene == Scene.AFTERMATH || scene == Scene.EXAM) {
				if (npc.equals("sena") && !senaSaved) continue;
				if (npc.equals("jin") && senaSaved) continue;
			}
			out.add(npc);
		}
		return out;
	}

	/**
	 * The division a classmate joins: Tomoe's own is 3rd, Daichi's 11th; with affinity
	 * of at least 3 they follow the player's top leaning instead.
	 */
	public static int classmateDivision(String npc, int affinity, @Nullable Integer leaning) {
		// A leaning outside 1 to 13 or a null is ignored even with high affinity. Any npc other
		// than "tomoe" falls back to 11.
		if (affinity >= 3 && leaning != null && leaning >= 1 && leaning <= 13) return leaning;
		return "tomoe".equals(npc) ? 3 : 11;
	}

	/** The English ordinal of a number: "1st", "11th", "23rd". */
	public static String ordinal(int n) {
		String s;
		int mod = n % 100;
		// 11, 12 and 13 (and 111, 112, ...) take "th" despite their last digit.
		if (mod >= 11 && mod <= 13) s = "th";
		else s = switch (n % 10) {
			case 1 -> "st";
			case 2 -> "nd";
			case 3 -> "rd";
			default -> "th";
		};
		return n + s;
	}

	/** On the turn-back path Sena lives if reached in time, otherwise if the retreat was in time. */
	public static boolean senaLives(boolean turnedBack, boolean reachedSena, boolean retreatInTime) {
		// Only one of the two timing flags matters on each path.
		return turnedBack ? reachedSena : retreatInTime;
	}

	/** The written exam passes at {@link #QUIZ_PASS} of {@link #QUIZ_QUESTIONS}. */
	public static boolean quizPassed(int correct) {
		return correct >= QUIZ_PASS;
	}

	public static String lean(int division) {
		return LEAN + division;
	}

	/** The player's top two nonzero leanings, ties broken by the lower division. */
	public static List<Integer> topLeanings(ToIntFunction<Integer> count) {
		List<Integer> all = new ArrayList<>();
		for (int d = 1; d <= 13; d++) if (count.applyAsInt(d) > 0) all.add(d);
		// The count function is called again for every comparison. It must return the same value
		// for a division throughout the sort.
		all.sort(Comparator.<Integer>comparingInt(d -> -count.applyAsInt(d)).thenComparingInt(d -> d));
		// Returns an empty list when nothing is positive. With more than two it is a view of the
		// sorted list.
		return all.size() > 2 ? all.subList(0, 2) : all;
	}

	private AcademyRules() {
	}
}
