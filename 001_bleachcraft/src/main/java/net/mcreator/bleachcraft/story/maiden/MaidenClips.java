package net.mcreator.bleachcraft.story.maiden;

import java.util.Map;

/**
 * The bonfire clips' names, lengths and holds.
 */
public final class MaidenClips {
	private MaidenClips() {
	}

	public static final String SIT_DOWN = "bonfire_sit_down";
	public static final String SIT_IDLE = "bonfire_sit_idle";
	public static final String STAND_UP = "bonfire_stand_up";
	public static final String KNEEL_DOWN = "bonfire_kneel_down";
	public static final String KNEEL_IDLE = "bonfire_kneel_idle";
	public static final String KNEEL_RISE = "bonfire_kneel_rise";

	/** Clip lengths in ticks. */
	public static final Map<String, Integer> TICKS = Map.of(
			SIT_DOWN, 40,    // 2.00s
			SIT_IDLE, 80,    // 4.00s
			STAND_UP, 32,    // 1.60s
			KNEEL_DOWN, 40,  // 2.00s
			KNEEL_IDLE, 80,  // 4.00s
			KNEEL_RISE, 32); // 1.60s

	/** The idle clips loop. */
	public static boolean loops(String clip) {
		// Only the two idle clips loop; the transitions play once.
		return SIT_IDLE.equals(clip) || KNEEL_IDLE.equals(clip);
	}

	/** The clip to show {@code elapsedTicks} after {@code clip} started: its hold once a held transition has
	 * run its length, otherwise the clip unchanged. */
	public static String catchUp(String clip, long elapsedTicks) {
		String hold = MaidenClips.HOLDS.get(clip);
		// A clip with no hold, or with no entry in TICKS (length 0), is returned unchanged.
		// Example: SIT_DOWN at 40 or more elapsed ticks becomes SIT_IDLE, and at 39 it stays
		// SIT_DOWN.
		if (hold != null && elapsedTicks >= MaidenClips.TICKS.getOrDefault(clip, 0)) {
			return hold;
		}
		return clip;
	}

	/** What a finished transition falls through to. */
	public static final Map<String, String> HOLDS = Map.of(
			SIT_DOWN, SIT_IDLE,
			KNEEL_DOWN, KNEEL_IDLE);
}
