package net.mcreator.bleachcraft.story.arcs;

import java.util.List;

/**
 * The flags course pages leave, for other pages to open on.
 */
public final class StoryArcFlags {
	private StoryArcFlags() {}

	public static final String SOULWEAVER_DONE = "academy.soulweaver.done";

	/** The Quincy Soulweaver beat done-flag. */
	public static final String QUINCY_SOULWEAVER_DONE = "quincy_trainee.soulweaver.done";

	/** Soulweaver pact flags:
	 *  {@code "soulweaver." + familyId + ".pact"} / {@code .offered}. */
	public static final String PACT_PREFIX = "soulweaver.";
	public static final String PACT_SUFFIX = ".pact";
	public static final String OFFERED_SUFFIX = ".offered";

	/** Academy and Quincy trainee course flags. */
	public static final String ACADEMY_GRADUATED = "academy.graduated";
	public static final String ACADEMY_STARTED = "academy.started";
	public static final String ACADEMY_SKIPPED = "academy.skipped";
	public static final String TRAINEE_STARTED = "quincy_trainee.started";
	public static final String TRAINEE_SKIPPED = "quincy_trainee.skipped";
	public static final String TRAINEE_GRADUATED = "quincy_trainee.graduated";

	/** The disappearance arc point counters, one per side. */
	public static final String SHINIGAMI_POINTS = "shinigami_disappearance.points";
	public static final String QUINCY_POINTS = "quincy_disappearance.points";

	/** Set once a side's disappearance arc is complete. */
	public static final String SHINIGAMI_DISAPPEARANCE_COMPLETE =
			"shinigami_disappearance.complete";
	public static final String QUINCY_DISAPPEARANCE_COMPLETE =
			"quincy_disappearance.complete";

	/** The Oasis voice flags, per side. */
	public static final String SHINIGAMI_OASIS_VOICE = "shinigami_oasis.voice";
	public static final String QUINCY_OASIS_VOICE = "quincy_oasis.voice";

	/** The Oasis ally flags, per side. */
	public static final String SHINIGAMI_OASIS_ALLY = "shinigami_oasis.ally";
	public static final String QUINCY_OASIS_ALLY = "quincy_oasis.ally";

	/** The unlock flags. */
	public static final List<String> UNLOCKS = List.of(
			SHINIGAMI_DISAPPEARANCE_COMPLETE,
			QUINCY_DISAPPEARANCE_COMPLETE,
			StoryArcFlags.SHIKAI_NAMED,
			StoryArcFlags.BLOOD_DRUNK);

	/** Prefix for the per-level told flags. */
	public static final String LEVEL_TOLD_PREFIX = "story_arcs.level_told.";

	public static final String SHIKAI_NAMED = "shinigami.shikai.named";

	public static final String BLOOD_DRUNK = "quincy.blood_drunk";

	public static final String BANKAI_SUBJUGATED = "shinigami.bankai.subjugated";

	public static final String VOLLSTANDIG_AWAKENED = "quincy.vollstandig.awakened";

	/** Answers to the lieutenant (Shinigami) and Schutzstaffel (Quincy)
	 *  offers. */
	public static final String LIEUTENANT_ACCEPTED = "shinigami.lieutenant.accepted";
	public static final String LIEUTENANT_DECLINED = "shinigami.lieutenant.declined";
	public static final String SCHUTZSTAFFEL_ACCEPTED = "quincy.schutzstaffel.accepted";
	public static final String SCHUTZSTAFFEL_DECLINED = "quincy.schutzstaffel.declined";

	/** Whether the flag is a Soulweaver pact or offer flag. */
	public static boolean pactOrOffer(String flag) {
		// The length check rules out an empty family id, such as "soulweaver..offered"; a bare
		// "soulweaver..pact" still passes since ".pact" is shorter.
		return flag != null && flag.startsWith(PACT_PREFIX)
				&& (flag.endsWith(PACT_SUFFIX) || flag.endsWith(OFFERED_SUFFIX))
				&& flag.length() > PACT_PREFIX.length() + OFFERED_SUFFIX.length();
	}

	/** A page quest's done-flag, derived from its id. */
	public static String done(String questId) {
		// Throws on a null id; "a/b" becomes "a.b.done".
		return questId.replace('/', '.') + ".done";
	}
}
