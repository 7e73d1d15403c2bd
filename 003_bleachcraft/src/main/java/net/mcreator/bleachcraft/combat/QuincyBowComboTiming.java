package net.mcreator.bleachcraft.combat;

/**
 * Timing for the five-stage Quincy bow combo. Each stage plays a short intro
 * transition, the sped-up combo clip and a short outro transition.
 */
public final class QuincyBowComboTiming {
	public static final int TRANSITION_TICKS = 3;
	public static final int STAGES = 5;
	public static final double SPEED = 1.65;

	private static final int[] CLIPS = {1, 2, 3, 5, 6};
	private static final int[] LENGTHS = {16, 17, 20, 18, 25};
	/** Source tick where the arrow first leaves the bowstring. */
	private static final int[] RELEASES = {5, 5, 8, 5, 12};

	private QuincyBowComboTiming() {}

	/**
	 * floorMod wraps any stage into range, so -1 maps to stage 4.
	 */
	public static String clip(int stage) { return "uryu_bow_combo_" + CLIPS[Math.floorMod(stage, STAGES)]; }

	public static int sourceTicks(int stage) {
		// Clip lengths are scaled by the playback speed; for example, 16 source ticks / 1.65 =
		// 9.7, rounded to 10 game ticks.
		return (int) Math.round(LENGTHS[Math.floorMod(stage, STAGES)] / SPEED);
	}

	/** Clip slot including the short transitions on both sides. */
	public static int durationTicks(int stage) { return sourceTicks(stage) + TRANSITION_TICKS * 2; }

	public static int releaseTick(int stage) {
		// Offset by the intro; for stage 0, 3 + round(5 / 1.65) = 3 + 3 = tick 6.
		return TRANSITION_TICKS + (int) Math.round(RELEASES[Math.floorMod(stage, STAGES)] / SPEED);
	}

	public static int stage(String name) {
		for (int i = 0; i < STAGES; i++) if (clip(i).equals(name)) return i;
		return -1;
	}

	/** A source animation and wall-time inside it, or null outside its slot. */
	public record Frame(String clip, double seconds, int offsetTicks, int durationTicks) {}

	public static Frame sampleClip(String event, double ageTicks) {
		int stage = stage(event);
		// Each slot is intro, then clip, then outro; stage 0 spans 3 + 10 + 3 = 16 ticks.
		if (stage < 0 || ageTicks < 0 || ageTicks >= durationTicks(stage)) return null;
		if (ageTicks < TRANSITION_TICKS) {
			// Seconds assume 20 ticks per second.
			return new Frame(intro(stage), ageTicks / 20.0, 0, TRANSITION_TICKS);
		}
		int start = TRANSITION_TICKS;
		int sourceTicks = sourceTicks(stage);
		int end = start + sourceTicks;
		if (ageTicks < end) {
			// Clamped just below the clip length so that rounding at the clip's end cannot sample
			// past its last frame.
			double ticks = Math.min((ageTicks - start) * SPEED, LENGTHS[Math.floorMod(stage, STAGES)] - 0.001);
			return new Frame(clip(stage), ticks / 20.0, start, sourceTicks);
		}
		return new Frame(outro(stage), (ageTicks - end) / 20.0, end, TRANSITION_TICKS);
	}

	public static String intro(int stage) { return "uryu_bow_ready_to_combo_" + CLIPS[Math.floorMod(stage, STAGES)]; }

	public static String outro(int stage) { return clip(stage) + "_to_ready"; }
}
