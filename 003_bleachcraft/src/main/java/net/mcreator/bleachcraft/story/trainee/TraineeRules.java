package net.mcreator.bleachcraft.story.trainee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.story.academy.AcademyRules;

import org.jspecify.annotations.Nullable;

/**
 * Pure rules and constants of the Quincy trainee track: flags, quest ids,
 * scene casts, stage positions and the small decisions built on them.
 */
public final class TraineeRules {

    /* -------------------------------------------------------------- flags */

    public static final String STARTED = "quincy_trainee.started";
    /**
     * The flag keys share the "quincy_trainee." prefix with the scene and ledger keys. A new key
     * must not begin with SCENE_FLAG, or byFlag will test it against the scenes.
     */
    public static final String SKIPPED = "quincy_trainee.skipped";
    public static final String DONE = "quincy_trainee.done";
    public static final String GRADUATED = "quincy_trainee.graduated";

    /** The scene currently offered (an {@link Scene} presence flag). */
    public static final String SCENE = "quincy_trainee.scene";
    /** {@code "quincy_trainee.scene.oath"} — per-scene presence flag prefix. */
    public static final String SCENE_FLAG = "quincy_trainee.scene.";

    public static final String GROUNDS = "quincy_trainee.grounds";
    public static final String GROUNDS_YAW = "quincy_trainee.grounds.yaw";
    public static final String CROSSED = "quincy_trainee.crossed";
    /** Prefix for ledger marks: {@code "quincy_trainee.ledger.<id>"}. */
    public static final String LEDGER = "quincy_trainee.ledger.";

    public static final String AFFINITY = "affinity";

    /* ------------------------------------------------- graph nodes (ids) */

    public static final String Q_SOULWEAVER    = "quincy_trainee/soulweaver";
    public static final String Q_SHADOW        = "quincy_trainee/through_the_shadow";
    // The four disciplines.
    public static final String Q_HEILIG_PFEIL  = "quincy_trainee/heilig_pfeil";
    public static final String Q_HIRENKYAKU    = "quincy_trainee/hirenkyaku";
    public static final String Q_BLUT          = "quincy_trainee/blut";
    public static final String Q_GINTO         = "quincy_trainee/ginto";
    /**
     * Order matches the discipline block in QUESTS.
     */
    public static final List<String> DISCIPLINES = List.of(
            Q_HEILIG_PFEIL, Q_HIRENKYAKU, Q_BLUT, Q_GINTO);

    public static final String Q_HUNT      = "quincy_trainee/hunt";
    public static final String Q_SAMPLES   = "quincy_trainee/samples";
    public static final String Q_TRACES    = "quincy_trainee/traces";
    public static final String Q_SOUL      = "quincy_trainee/soul";
    public static final String Q_CHASE     = "quincy_trainee/chase";
    public static final String Q_REPORT    = "quincy_trainee/report";
    /** The four missions. */
    public static final List<String> MISSIONS = List.of(Q_HUNT, Q_SAMPLES, Q_TRACES, Q_SOUL);

    public static final String Q_INSPECTION = "quincy_trainee/inspection";
    public static final String Q_PATROL     = "quincy_trainee/patrol";
    public static final String Q_HIDE       = "quincy_trainee/hide";
    public static final String Q_FIGHT      = "quincy_trainee/fight";
    public static final String Q_DEBRIEF    = "quincy_trainee/debrief";

    public static final String Q_EXAM_WRITTEN   = "quincy_trainee/exam_written";
    public static final String Q_EXAM_PRACTICAL = "quincy_trainee/exam_practical";
    public static final String Q_OATH           = "quincy_trainee/oath";

    /**
     * Same order and the same 20 ids as the QUEST_SOULS keys. A quest added here also needs a soul
     * entry there.
     */
    public static final List<String> QUESTS = List.of(
            Q_SOULWEAVER, Q_SHADOW, Q_HEILIG_PFEIL, Q_HIRENKYAKU, Q_BLUT, Q_GINTO,
            Q_HUNT, Q_SAMPLES, Q_TRACES, Q_SOUL, Q_CHASE, Q_REPORT,
            Q_INSPECTION, Q_PATROL, Q_HIDE, Q_FIGHT, Q_DEBRIEF,
            Q_EXAM_WRITTEN, Q_EXAM_PRACTICAL, Q_OATH);

    /** The Quincy hat item id. */
    public static final String HAT = "quincy_hat";

    /** Below this level a Quincy may still start the track. */
    public static final int OATH_LEVEL = 5;

    /** Souls paid for each quest id, in quest order. */
    public static final Map<String, Integer> QUEST_SOULS;

    static {
        Map<String, Integer> souls = new LinkedHashMap<>();
        souls.put(Q_SOULWEAVER,    0);
        souls.put(Q_SHADOW,        150);
        souls.put(Q_HEILIG_PFEIL,  175);
        souls.put(Q_HIRENKYAKU,    175);
        souls.put(Q_BLUT,          175);
        souls.put(Q_GINTO,         175);
        souls.put(Q_HUNT,          175);
        souls.put(Q_SAMPLES,       175);
        souls.put(Q_TRACES,        175);
        souls.put(Q_SOUL,          175);
        souls.put(Q_CHASE,         200);
        souls.put(Q_REPORT,        200);
        souls.put(Q_INSPECTION,    250);
        souls.put(Q_PATROL,        200);
        souls.put(Q_HIDE,          200);
        souls.put(Q_FIGHT,         200);
        souls.put(Q_DEBRIEF,       200);
        souls.put(Q_EXAM_WRITTEN,  225);
        souls.put(Q_EXAM_PRACTICAL,225);
        souls.put(Q_OATH,          0);
        // LinkedHashMap keeps insertion order, so iteration follows QUESTS. The wrapper rejects
        // writes. The values sum to 3450 souls across the 20 quests, with the first and last
        // paying nothing.
        QUEST_SOULS = Collections.unmodifiableMap(souls);
    }

    public static final double GROUNDS_AHEAD = 18.0;

    public static final float GROUNDS_YAW_DEFAULT = 180f;

    /* ------------------------------------------------------------- spots */

    public static final AcademyRules.Spot ARRIVAL = new AcademyRules.Spot(0, -12, 0);

    public static final AcademyRules.Spot PARADE = new AcademyRules.Spot(0, 0, 0);
    /**
     * All four range targets face 270, while the Blut dummies and Ginto targets face 90 from the
     * opposite side.
     */
    public static final List<AcademyRules.Spot> RANGE_TARGETS = List.of(
            new AcademyRules.Spot(16, 2, 270),
            new AcademyRules.Spot(16, 6, 270),
            new AcademyRules.Spot(19, 4, 270),
            new AcademyRules.Spot(19, 9, 270));
    public static final AcademyRules.Spot VOLLEY_LINE = new AcademyRules.Spot(10, 4, 0);
    public static final AcademyRules.Spot JUDGEMENT_TARGET = new AcademyRules.Spot(0, 6, 180);
    public static final List<AcademyRules.Spot> BLUT_DUMMIES = List.of(
            new AcademyRules.Spot(-18, 2, 90),
            new AcademyRules.Spot(-18, 6, 90));
    public static final AcademyRules.Spot EXAM_HOLLOW = new AcademyRules.Spot(-34, 22, 0);
    public static final List<AcademyRules.Spot> GINTO_TARGETS = List.of(
            new AcademyRules.Spot(-22, 14, 90),
            new AcademyRules.Spot(-22, 18, 90));

    public static final List<AcademyRules.Spot> COURSE = List.of(
            new AcademyRules.Spot(22, -8, 0),
            new AcademyRules.Spot(28, 14, 0),
            new AcademyRules.Spot(10, 28, 0),
            new AcademyRules.Spot(-12, 26, 0));
    /**
     * The first course leg allows 12 seconds, and each later leg 5.
     */
    public static final int COURSE_FIRST_SECONDS = 12;
    public static final int COURSE_SECONDS = 5;

    /* --------------------------------------------------- marks & sites */

    public static final String M_PARADE = "quincy_trainee.parade";
    public static final String M_VOLLEY = "quincy_trainee.volley";
    public static final String LESSON_GINTO = "heizen";

    public static final String SITE = "quincy_trainee.site";
    public static final String AT_SITE = "quincy_trainee.at_site";
    public static final String M_RHEA = "quincy_trainee.rhea";
    public static final String M_SHADOW = "quincy_trainee.shadow";

    public static final AcademyRules.Spot SITE_ARRIVAL = new AcademyRules.Spot(0, -8, 0);
    public static final AcademyRules.Spot SITE_RHEA_POST = new AcademyRules.Spot(7, 12, 180);
    public static final AcademyRules.Spot SITE_SHADOW = new AcademyRules.Spot(0, -42, 0);

    public static final List<AcademyRules.Spot> SITE_HUGE = List.of(
            new AcademyRules.Spot(-4, 20, 180),
            new AcademyRules.Spot(6, 22, 180));
    public static final AcademyRules.Spot SITE_PATROL_ARRIVAL = new AcademyRules.Spot(0, -14, 0);
    public static final AcademyRules.Spot SITE_HUNT = new AcademyRules.Spot(-18, 24, 0);
    public static final List<AcademyRules.Spot> SITE_SAMPLES = List.of(
            new AcademyRules.Spot(-22, 6, 0),
            new AcademyRules.Spot(-14, 18, 0),
            new AcademyRules.Spot(14, 18, 0),
            new AcademyRules.Spot(22, 8, 0));
    public static final AcademyRules.Spot SITE_SENKAIMON_TRACE = new AcademyRules.Spot(26, 22, 0);
    public static final AcademyRules.Spot SITE_GARGANTA_TRACE = new AcademyRules.Spot(-26, 26, 0);
    public static final AcademyRules.Spot SITE_SOUL = new AcademyRules.Spot(0, 38, 0);
    public static final AcademyRules.Spot SITE_SOUL_FOE = new AcademyRules.Spot(6, 43, 0);
    public static final AcademyRules.Spot SITE_CHASE = new AcademyRules.Spot(-36, 36, 0);

    /** Number of nest hollows, placed by {@link #nest(int)}. */
    public static final int NEST_HOLLOWS = 6;

    /* --------------------------------------------------- timings & radii */

    public static final double BARRIER_RADIUS = 16;
    public static final int REACH_RHEA_SECONDS = 20;
    public static final int SHADOW_SECONDS = 25;

    /* ---------------------------------------------------- owner / tags */

    public static final String TAG_NEST = "bc_trainee_nest";       // objective "nest" (patrol kill)
    public static final String TAG_HUNT = "bc_trainee_hunt";       // objective "hunt"
    public static final String TAG_SOUL_FOE = "bc_trainee_soul_foe"; // objective "foe"
    public static final String TAG_CHASE = "bc_trainee_chase";     // objective "chase"
    public static final String TAG_HUGE = "bc_trainee_huge";
    public static final String TAG_PATROL = "bc_trainee_patrol";   // objective "squad"
    public static final String TAG_LIEUTENANT = "bc_trainee_lieutenant";
    public static final String TAG_EXAM = "bc_trainee_exam";       // objective "hollow" (practical)
    public static final String TAG_PLUS = "bc_trainee_plus";

    public static final String KEY_SAMPLE = "quincy_trainee.sample";
    public static final String KEY_TRACE_SENKAIMON = "quincy_trainee.trace_senkaimon";
    public static final String KEY_TRACE_GARGANTA = "quincy_trainee.trace_garganta";
    public static final String KEY_QUIZ = "quincy_trainee.quiz";
    public static final String KEY_DUEL_EXAM = "quincy_trainee.duel.exam";

    public static final int SAMPLES_NEEDED = 4;
    public static final String RHEA_SAVED = "quincy_trainee.rhea_saved";
    public static final String RHEA_REACHED = "quincy_trainee.rhea_reached";
    public static final String SHADOW_REACHED = "quincy_trainee.shadow_reached";
    public static final String CHOICE_HIDE = "quincy_trainee.choice.hide";
    public static final String CHOICE_FIGHT = "quincy_trainee.choice.fight";
    public static final String LIEUTENANT_KILLED = "quincy_trainee.lieutenant_killed";

    /** Deed keys. */
    public static final String DEED_HID = "deed.trainee_hid";
    public static final String DEED_FOUGHT = "deed.trainee_fought";
    public static final String DEED_SAVED_SOUL = "deed.trainee_saved_soul";
    public static final String DEED_KEPT_ROUTE = "deed.trainee_kept_route";

    public static final String QUIZ_CORRECT = "quincy_trainee.quiz.correct";
    public static final String QUIZ_PASSED = "quincy_trainee.quiz.passed";
    public static final String RHEA_TOLD = "quincy_trainee.rhea_told";
    public static final String PATROL_OVER = "quincy_trainee.patrol.over";
    public static final int PATROL_SIZE = 4;
    public static final String SITE_RUN = "quincy_trainee.site_run";
    /** Kill tag to the quest and objective a tagged kill credits. */
    public static final Map<String, KillStep> OWNER_KILLS = Map.of(
            TAG_NEST, new KillStep(Q_PATROL, "nest"),
            TAG_PATROL, new KillStep(Q_FIGHT, "squad"),
            TAG_HUNT, new KillStep(Q_HUNT, "hunt"),
            TAG_SOUL_FOE, new KillStep(Q_SOUL, "foe"),
            TAG_CHASE, new KillStep(Q_CHASE, "chase"),
            TAG_EXAM, new KillStep(Q_EXAM_PRACTICAL, "hollow"));

    /** The quest and objective credited by a tagged kill. */
    public record KillStep(String quest, String objective) {}

    /** Correct quiz answers needed to pass. */
    public static final int QUIZ_PASS = 3;

    /**
     * lean() builds its key from whatever string it gets, so only these three spellings match
     * existing progress keys.
     */
    public static final List<String> LEANINGS = List.of("loyal", "ambitious", "protective");

    private TraineeRules() {}

    /**
     * Whether the track should start: a Quincy outside the tutorial who has not
     * started it yet, and who is either freshly created or below {@link #OATH_LEVEL}.
     */
    public static boolean shouldStart(boolean quincy, boolean inTutorial, boolean alreadyStarted,
                                      int level, boolean justCreated) {
        // A fresh character starts the track at any level. An existing one must be below
        // OATH_LEVEL, so level 4 starts and level 5 does not. Quincy, tutorial and already-started
        // checks apply in both cases.
        return quincy && !inTutorial && !alreadyStarted && (justCreated || level < OATH_LEVEL);
    }

    /* ---------------------------------------------------- scene cast */

    /** The track's scenes in order, each with its cast of NPC ids. */
    public enum Scene {
        INDUCTION(List.of("brandt", "quilge", "mila", "tobias")),
        DISCIPLINES(List.of("quilge", "brandt", "mila", "tobias", "candice", "bazz_b", "askin")),
        MISSIONS(List.of("brandt", "rhea", "mila", "tobias")),
        INSPECTION(List.of("quilge", "brandt", "bambietta", "liltotto", "mila", "tobias")),
        BRIEFING(List.of("quilge", "brandt", "rhea", "mila", "tobias", "trainee_soldat_a", "trainee_soldat_b")),
        /**
         * An empty cast means cast() returns an empty list for this scene regardless of the Rhea
         * flags.
         */
        PATROL(List.of()),
        AFTERMATH(List.of("brandt", "quilge", "rhea", "mila", "tobias")),
        EXAM(List.of("quilge", "rhea", "mila", "tobias")),
        OATH(List.of("haschwalth", "quilge", "brandt", "mila", "tobias")),
        DONE(List.of());

        /** NPC ids present in this scene. */
        private final List<String> cast;

        Scene(List<String> cast) {
            this.cast = cast;
        }

        /** This scene's presence flag. */
        public String flag() {
            return SCENE_FLAG + name().toLowerCase(Locale.ROOT);
        }

        public List<String> cast() {
            return cast;
        }

        /** The scene for a presence flag, or null for anything else. */
        public static @Nullable Scene byFlag(@Nullable String flag) {
            // SCENE itself has no trailing dot, so it fails this prefix test and maps to null, as
            // does any unknown suffix.
            if (flag == null || !flag.startsWith(SCENE_FLAG)) return null;
            // A linear scan over ten constants. Each flag is rebuilt per comparison, so a match
            // depends on flag() staying the only way flags are formed.
            for (Scene s : values()) if (s.flag().equals(flag)) return s;
            return null;
        }

        /** The scene at a 1-based counter, or null outside the range. */
        public static @Nullable Scene byCounter(int phase) {
            // Counter 1 is INDUCTION and counter 10 is DONE. Zero, negative values and anything
            // past the last constant return null rather than throwing, so reordering or adding
            // constants shifts every stored counter.
            return phase >= 1 && phase <= values().length ? values()[phase - 1] : null;
        }

        /** The scene's chapter title; empty for scenes without one. */
        public String title() {
            // PATROL, AFTERMATH and DONE fall to the default and get an empty title.
            return switch (this) {
                case INDUCTION -> "Prologue: Through the Shadow";
                case DISCIPLINES -> "Chapter 1: The Four Disciplines";
                case MISSIONS -> "Chapter 2: Hunts in the Living World";
                case INSPECTION -> "Chapter 3: The Inspection";
                case BRIEFING -> "Chapter 4: The Patrol";
                case EXAM -> "Chapter 5: Examination";
                case OATH -> "The Oath: Soldat";
                default -> "";
            };
        }
    }

    /**
     * The scene's cast: Rhea is left out once the patrol is over unless she was
     * saved, and Brandt is added to the exam when she was not.
     */
    public static List<String> cast(Scene scene, boolean rheaSaved, boolean patrolRan) {
        List<String> out = new ArrayList<>();
        // Cast order is kept as declared, and each call builds a new mutable list, so callers may
        // change the result without touching the enum's list.
        for (String c : scene.cast) {
            // Rhea is dropped only when both conditions hold: the patrol has run and she was not
            // saved. Before the patrol she always appears, whatever rheaSaved says.
            if (c.equals("rhea") && patrolRan && !rheaSaved) continue;
            out.add(c);
        }
        // EXAM's own cast has no Brandt, so he is appended last. The contains check keeps him from
        // appearing twice if he is ever added to EXAM's list. This runs whether or not the patrol
        // ran.
        if (scene == Scene.EXAM && !rheaSaved && !out.contains("brandt")) out.add("brandt");
        return out;
    }

    /** Scene position of an NPC; unknown ids get a default spot. */
    public static AcademyRules.Spot spot(String npc) {
        return switch (npc) {
            case "quilge" -> new AcademyRules.Spot(0, 10, 180);
            case "brandt" -> new AcademyRules.Spot(-3, 8, 180);
            case "mila" -> new AcademyRules.Spot(3, 3, 200);
            case "tobias" -> new AcademyRules.Spot(6, 3, 160);
            case "candice" -> new AcademyRules.Spot(20, -10, 300);
            case "bazz_b" -> new AcademyRules.Spot(-14, 4, 90);
            case "askin" -> new AcademyRules.Spot(-14, 14, 120);
            case "rhea" -> new AcademyRules.Spot(8, -6, 270);
            case "bambietta" -> new AcademyRules.Spot(2, 13, 180);
            case "liltotto" -> new AcademyRules.Spot(5, 13, 200);
            case "haschwalth" -> new AcademyRules.Spot(0, 14, 180);
            case "trainee_soldat_a" -> new AcademyRules.Spot(-6, -4, 90);
            case "trainee_soldat_b" -> new AcademyRules.Spot(-8, -6, 90);
            default -> new AcademyRules.Spot(0, 0, 180);
        };
    }

    /** The mark for a course index; the key counts from 1. */
    public static String courseMark(int index) {
        // Index 0 gives "quincy_trainee.course_1", so the four COURSE spots use marks course_1
        // through course_4.
        return "quincy_trainee.course_" + (index + 1);
    }

    /** Site position of an NPC; unknown ids get the origin. */
    public static AcademyRules.Spot siteSpot(String npc) {
        return switch (npc) {
            case "rhea" -> SITE_RHEA_POST;
            case "mila" -> new AcademyRules.Spot(-3, -5, 0);
            case "tobias" -> new AcademyRules.Spot(3, -5, 0);
            case "trainee_soldat_a" -> new AcademyRules.Spot(-8, 6, 0);
            case "trainee_soldat_b" -> new AcademyRules.Spot(-4, 10, 0);
            case "quilge" -> new AcademyRules.Spot(0, -6, 0);
            default -> new AcademyRules.Spot(0, 0, 0);
        };
    }

    /** Position of a nest hollow: on an arc, every other one slightly farther out. */
    public static AcademyRules.Spot nest(int index) {
        // Angles run from -70 degrees in 28-degree steps, so indices 0 to 5 (NEST_HOLLOWS = 6)
        // span -70 to +70 degrees. Odd indices get radius 12 and even ones radius 10. The +2
        // shifts the whole arc forward. Index 0 gives about (-9.40, 5.42) and index 5 gives about
        // (11.28, 6.10). Indices outside 0..5 keep stepping past the arc rather than failing.
        double ang = Math.toRadians(-70 + index * 28);
        double r = 10 + (index % 2) * 2;
        return new AcademyRules.Spot(Math.sin(ang) * r, Math.cos(ang) * r + 2, 0);
    }

    /** Resume at the site only with a site marker, in the patrol scene or when already at the site. */
    public static boolean resumesAtSite(boolean patrolScene, boolean atSite, boolean hasSiteMarker) {
        // Without the site marker this is always false, even in the patrol scene.
        return hasSiteMarker && (patrolScene || atSite);
    }

    /** Whether Rhea survives: she must be reached, and when hiding the shadow must also be in time. */
    public static boolean rheaLives(boolean fled, boolean rhea, boolean rheaNearBarrier) {
        // When the trainee fled, both conditions must hold. Otherwise reaching her alone is
        // enough, and rheaNearBarrier is ignored.
        return fled ? rhea && rheaNearBarrier : rhea;
    }

    /** Whether enough quiz answers were correct. */
    public static boolean quizPassed(int correct) {
        // Three correct answers pass and two fail. Values above the number of questions are not
        // checked.
        return correct >= QUIZ_PASS;
    }

    /** Leaning progress key. */
    public static String lean(String leaning) {
        // "loyal" gives "quincy_trainee.lean.loyal".
        return "quincy_trainee.lean." + leaning;
    }
}
