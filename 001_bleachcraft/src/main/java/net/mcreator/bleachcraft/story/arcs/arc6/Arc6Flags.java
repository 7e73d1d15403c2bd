/*
 * Holds the string keys and numeric thresholds for arc 6. These cover the quest ids of the
 * Shinigami and Quincy tracks, the flags that admit a player, duel and trial keys, transient keys,
 * markers and level gates. SHINIGAMI_ORDER and QUINCY_ORDER list each track's seven quests in
 * sequence. shinigamiQuest tells which track a quest id belongs to by checking its prefix. Nothing
 * here holds state.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.List;

import net.mcreator.bleachcraft.story.arcs.StoryArcFlags;

public final class Arc6Flags {

    /* ---- tracks ---- */
    public static final String
            S_PATROL        = "shinigami_tenshintai/patrol",
            S_MERCHANT      = "shinigami_tenshintai/merchant",
            S_YORUICHI      = "shinigami_tenshintai/yoruichi",
            S_BLADE         = "shinigami_tenshintai/blade",
            S_WELL_DONE     = "shinigami_tenshintai/well_done",
            S_LIEUTENANT    = "shinigami_tenshintai/lieutenant",
            S_LIEUTENANT_AGAIN = "shinigami_tenshintai/lieutenant_again";

    /** Shinigami quests, in order. */
    public static final List<String> SHINIGAMI_ORDER = List.of(
            S_PATROL, S_MERCHANT, S_YORUICHI, S_BLADE,
            S_WELL_DONE, S_LIEUTENANT, S_LIEUTENANT_AGAIN);

    /**
     * Every Quincy id starts with "quincy_vollstandig/", so shinigamiQuest returns false for all
     * of them.
     */
    public static final String
            Q_PATROL     = "quincy_vollstandig/patrol",
            Q_ORDINARY   = "quincy_vollstandig/ordinary_guy",
            Q_CANDICE    = "quincy_vollstandig/candice",
            Q_SHADOWS    = "quincy_vollstandig/shadows",
            Q_WELL_DONE  = "quincy_vollstandig/well_done",
            Q_SCHUTZSTAFFEL = "quincy_vollstandig/schutzstaffel",
            Q_SCHUTZSTAFFEL_AGAIN = "quincy_vollstandig/schutzstaffel_again";

    /**
     * Mirrors SHINIGAMI_ORDER position by position: patrol, a story quest, a duel, a power quest,
     * then well_done and two rank quests.
     */
    public static final List<String> QUINCY_ORDER = List.of(
            Q_PATROL, Q_ORDINARY, Q_CANDICE, Q_SHADOWS,
            Q_WELL_DONE, Q_SCHUTZSTAFFEL, Q_SCHUTZSTAFFEL_AGAIN);

    /* ---- entry flags ---- */

    public static final String
            SHINIGAMI_ENTRY     = "shinigami_seat.complete",
            QUINCY_ENTRY        = "quincy_seat.complete",
            /* The "out on top" variants also admit the player. */
            SHINIGAMI_ENTRY_ALT = StoryArcFlags.done("shinigami_seat/out_on_top"),
            QUINCY_ENTRY_ALT    = StoryArcFlags.done("quincy_seat/out_on_top");

    /* ---- duels and trials ---- */

    public static final String
            YORUICHI_PASSED = "shinigami_tenshintai.yoruichi_passed",
            YORUICHI_TRIES  = "shinigami_tenshintai.yoruichi_tries",
            CANDICE_PASSED  = "quincy_vollstandig.candice_passed",
            CANDICE_TRIES   = "quincy_vollstandig.candice_tries",
            BANKAI_TRIAL    = "bankai_trial";

    /**
     * Trial keys are combined with the suffixes below; for example, VOLLSTANDIG_TRIAL + DAYS gives
     * "vollstandig_trial.days", and BANKAI_TRIAL + ATTEMPTS gives "bankai_trial.attempts".
     */
    public static final String VOLLSTANDIG_TRIAL = "vollstandig_trial";
    /* Suffixes appended to a trial key. */
    public static final String DAYS = ".days", MINUTES = ".minutes";
    public static final String ATTEMPTS = ".attempts";
    public static final String INSIDE_TICKS = ".inside_ticks", INSIDE_MS = ".inside_ms";

    /* ---- Scenario-A deadlines ---- */

    public static final String
            S_SCENARIO_A = "shinigami_tenshintai.scenario_a",
            Q_SCENARIO_A = "quincy_vollstandig.scenario_a";

    /* ---- which pool a player has used ---- */

    public static final String
            TENSHINTAI_USED = "shinigami_tenshintai.tenshintai_used",
            POOL_USED       = "quincy_vollstandig.pool_used";

    /* ---- transient arc-scoped keys ---- */

    public static final String
            KEY_SHOP_PRESSURE = "arc6.shop_pressure",
            KEY_DUEL_PASSED   = "arc6.duel_passed",
            KEY_POUR          = "arc6.pour",
            KEY_TRIAL_WON     = "arc6.trial_won",
            KEY_OFFER_ANSWERED = "arc6.offer_answered";

    /* ---- markers ---- */

    public static final String
            MARKER_SHOP   = "arc6.shop",
            MARKER_ASKIN  = "arc6.askin",
            MARKER_OFFER  = "arc6.offer";


    /* ---- level gates ---- */

    public static final int
            ENTRY_LEVEL            = 40,
            BANKAI_LEVEL           = 50,
            VOLLSTANDIG_LEVEL      = 45,
            LIEUTENANT_AGAIN_LEVEL = 60,
            SCHUTZSTAFFEL_LEVEL    = 50,
            SCHUTZSTAFFEL_AGAIN_LEVEL = 55;

    /** Scenario-A deadline, in tenths of a day. */
    public static final int SCENARIO_A_DAYS_TENTHS = 30;

    private Arc6Flags() {
    }

    public static boolean shinigamiQuest(String questId) {
        // Null returns false. For example, "shinigami_tenshintai/blade" gives true,
        // "quincy_vollstandig/shadows" gives false, and "shinigami_seat.complete" gives false
        // because its prefix uses no slash.
        return questId != null && questId.startsWith("shinigami_tenshintai/");
    }
}
