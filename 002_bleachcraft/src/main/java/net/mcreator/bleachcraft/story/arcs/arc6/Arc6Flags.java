/*
 * Holds the string keys and numbers that Arc 6 code shares, so that every class spells them the
 * same way. It covers quest step ids for the parallel shinigami and quincy quest lines with their
 * ordered step lists, entry flags, duel and trial keys with suffixes, stored keys, marker tokens
 * and level floors. Quest step ids use a slash after the quest-line prefix, while per-player state
 * keys use a dot. shinigamiQuest depends on that split.
 */
package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.List;

import net.mcreator.bleachcraft.story.arcs.StoryArcFlags;

/**
 * Story-state keys, marker tokens and level floors used by Arc 6.
 */
public final class Arc6Flags {

	// --------------------------------------------------- Path S: the quest line

	public static final String S_PATROL = "shinigami_tenshintai/patrol";
	public static final String S_MERCHANT = "shinigami_tenshintai/merchant";
	public static final String S_YORUICHI = "shinigami_tenshintai/yoruichi";
	public static final String S_BLADE = "shinigami_tenshintai/blade";
	public static final String S_WELL_DONE = "shinigami_tenshintai/well_done";
	public static final String S_LIEUTENANT = "shinigami_tenshintai/lieutenant";
	public static final String S_LIEUTENANT_AGAIN = "shinigami_tenshintai/lieutenant_again";
	/**
	 * Immutable list of seven steps, in which list position gives step order: patrol is index 0
	 * and lieutenant_again is index 6.
	 */
	public static final List<String> SHINIGAMI_ORDER = List.of(S_PATROL, S_MERCHANT,
			S_YORUICHI, S_BLADE, S_WELL_DONE, S_LIEUTENANT, S_LIEUTENANT_AGAIN);

	// ------------------------------------------------------ Path Q: the quest line

	public static final String Q_PATROL = "quincy_vollstandig/patrol";
	public static final String Q_ORDINARY = "quincy_vollstandig/ordinary_guy";
	public static final String Q_CANDICE = "quincy_vollstandig/candice";
	public static final String Q_SHADOWS = "quincy_vollstandig/shadows";
	public static final String Q_WELL_DONE = "quincy_vollstandig/well_done";
	public static final String Q_SCHUTZSTAFFEL = "quincy_vollstandig/schutzstaffel";
	public static final String Q_SCHUTZSTAFFEL_AGAIN = "quincy_vollstandig/schutzstaffel_again";
	/**
	 * Mirrors SHINIGAMI_ORDER position by position: patrol first, well_done at index 4, and the
	 * repeat step last.
	 */
	public static final List<String> QUINCY_ORDER = List.of(Q_PATROL, Q_ORDINARY,
			Q_CANDICE, Q_SHADOWS, Q_WELL_DONE, Q_SCHUTZSTAFFEL, Q_SCHUTZSTAFFEL_AGAIN);

	// ------------------------------------------------------------ entry flags

	public static final String SHINIGAMI_ENTRY = "shinigami_seat.complete";

	public static final String QUINCY_ENTRY = "quincy_seat.complete";

	/**
	 * Each path has two entry flags: the literal "complete" key above, and this key, which
	 * StoryArcFlags.done derives from a step id of the seat quest line.
	 */
	public static final String SHINIGAMI_ENTRY_ALT =
			StoryArcFlags.done("shinigami_seat/out_on_top");

	public static final String QUINCY_ENTRY_ALT =
			StoryArcFlags.done("quincy_seat/out_on_top");

	// ------------------------------------------------ duel results and tries

	public static final String YORUICHI_PASSED = "shinigami_tenshintai.yoruichi_passed";
	/**
	 * Duel keys use a dot after the prefix, so shinigamiQuest returns false for them even though
	 * they share the "shinigami_tenshintai" prefix.
	 */
	public static final String YORUICHI_TRIES = "shinigami_tenshintai.yoruichi_tries";
	public static final String CANDICE_PASSED = "quincy_vollstandig.candice_passed";
	public static final String CANDICE_TRIES = "quincy_vollstandig.candice_tries";

	// ------------------------------------------------------------ trials

	public static final String BANKAI_TRIAL = "bankai_trial";

	/**
	 * Trial keys are combined with the suffixes below. For example, BANKAI_TRIAL + DAYS gives
	 * "bankai_trial.days", and VOLLSTANDIG_TRIAL + ATTEMPTS gives "vollstandig_trial.attempts".
	 */
	public static final String VOLLSTANDIG_TRIAL = "vollstandig_trial";

	// Key suffixes appended to a trial key.
	public static final String DAYS = ".days";
	public static final String MINUTES = ".minutes";
	public static final String ATTEMPTS = ".attempts";
	/**
	 * Time spent inside is stored under two separate keys, one counted in ticks and one in
	 * milliseconds.
	 */
	public static final String INSIDE_TICKS = ".inside_ticks";
	public static final String INSIDE_MS = ".inside_ms";

	// ------------------------------------------------------------ scenario A

	public static final String S_SCENARIO_A = "shinigami_tenshintai.scenario_a";
	public static final String Q_SCENARIO_A = "quincy_vollstandig.scenario_a";

	public static final String TENSHINTAI_USED = "shinigami_tenshintai.tenshintai_used";
	public static final String POOL_USED = "quincy_vollstandig.pool_used";

	// ------------------------------------------------------ stored keys

	public static final String KEY_SHOP_PRESSURE = "arc6.shop_pressure";
	public static final String KEY_DUEL_PASSED = "arc6.duel_passed";
	public static final String KEY_POUR = "arc6.pour";
	public static final String KEY_TRIAL_WON = "arc6.trial_won";
	public static final String KEY_OFFER_ANSWERED = "arc6.offer_answered";

	// --------------------------------------------------------- marker tokens

	public static final String MARKER_SHOP = "arc6.shop";
	public static final String MARKER_ASKIN = "arc6.askin";
	public static final String MARKER_SHOP_INSIDE = "arc6.shop_inside";
	public static final String MARKER_YORUICHI = "arc6.yoruichi";
	public static final String MARKER_OFFER = "arc6.offer";

	// ---------------------------------------------------------- level floors

	public static final int ENTRY_LEVEL = 40;
	public static final int BANKAI_LEVEL = 50;
	public static final int VOLLSTANDIG_LEVEL = 45;
	public static final int LIEUTENANT_AGAIN_LEVEL = 60;
	public static final int SCHUTZSTAFFEL_LEVEL = 50;
	public static final int SCHUTZSTAFFEL_AGAIN_LEVEL = 55;

	/** Scenario A's duration in tenths of a day. */
	public static final int SCENARIO_A_DAYS_TENTHS = 30;

	/** Whether the quest id belongs to the shinigami quest line. */
	public static boolean shinigamiQuest(String questId) {
		// Null gives false. "shinigami_tenshintai/patrol" matches, but
		// "shinigami_tenshintai.scenario_a" does not, because the prefix check includes the slash.
		return questId != null && questId.startsWith("shinigami_tenshintai/");
	}

	private Arc6Flags() {
	}
}
