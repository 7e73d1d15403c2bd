package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.List;

/** The seat arc's flag and quest keys, one line per side (shinigami and quincy). {@code shinigami_hear} /
 * {@code quincy_hear} completion are the arc's entry gates; each tournament step names a quest under the
 * side's line, and the per-side ledger keys ("line.bracket" … "line.complete") hang off the same line. */
public final class SeatFlags {
	public static final String SHINIGAMI = "shinigami_seat";
	public static final String QUINCY = "quincy_seat";
	public static final String SHINIGAMI_ENTRY = "shinigami_hear.complete";
	public static final String QUINCY_ENTRY = "quincy_hear.complete";
	public static final List<String> STEPS = List.of("notice", "round_1", "round_2", "semi_final", "final", "out_on_top");

	private SeatFlags() {
	}

	public static String line(boolean quincy) {
		return quincy ? QUINCY : SHINIGAMI;
	}

	public static String quest(boolean quincy, String step) {
		return line(quincy) + "/" + step;
	}

	public static String notice(boolean quincy) {
		return quest(quincy, "notice");
	}

	/** The quest for a tournament round — round 0's round_1 … round 3's final. */
	public static String roundQuest(boolean quincy, int round) {
		// The clamp keeps out-of-range rounds on a real quest. Round 0 maps to STEPS index 1
		// (round_1) and round 3 to index 4 (final). Rounds below 0 or above 3 fall back to the
		// first or last of these, so notice and out_on_top are never returned here.
		return quest(quincy, STEPS.get(1 + Math.clamp(round, 0, 3)));
	}

	public static String outOnTop(boolean quincy) {
		return quest(quincy, "out_on_top");
	}

	/** The per-round bout key, numbered 1 to 4. */
	public static String boutKey(boolean quincy, int round) {
		// Rounds count from 0 but bout keys from 1. For example, round 2 gives
		// "shinigami_seat.bout.3", and out-of-range rounds land on bout 1 or 4.
		return line(quincy) + ".bout." + (Math.clamp(round, 0, 3) + 1);
	}

	// The line's ledgers ("line.bracket" … "line.complete"), keyed per side.
	public static String bracket(boolean quincy) {
		// Ledger keys join with "." while quest ids join with "/", so a ledger key never equals a
		// quest id on the same line.
		return line(quincy) + ".bracket";
	}

	public static String round(boolean quincy) {
		return line(quincy) + ".round";
	}

	public static String seen(boolean quincy) {
		return line(quincy) + ".seen";
	}

	public static String retries(boolean quincy) {
		return line(quincy) + ".retries";
	}

	public static String rerollsPending(boolean quincy) {
		return line(quincy) + ".rerolls_pending";
	}

	public static String rerollsGiven(boolean quincy) {
		return line(quincy) + ".rerolls_given";
	}

	public static String complete(boolean quincy) {
		return line(quincy) + ".complete";
	}
}
