package net.mcreator.bleachcraft.combat;

/**
 * Timing for the Quincy bow combo clips. Authored lengths are 20 FPS ticks.
 * The combo animations all run at playback speed 1.2; runtime lengths are round(length / 1.2).
 * Durations add three transition ticks before and after the action clip.
 * releaseTick values are ticks from the start of the combo timeline.
 */
public final class QuincyBowComboTiming {
	private QuincyBowComboTiming() {
	}

	public static final double SPEED = 1.2D;
	public static final int TRANSITION_TICKS = 3;
	public static final int STAGES = 5;
	private static final int[] CLIPS = {1, 2, 3, 5, 6};
	private static final int[] AUTHORED_TICKS = {16, 17, 20, 18, 25};
	private static final int[] RELEASE_TICKS = {5, 5, 8, 5, 12};

	/** Returns the action clip name for the given stage. */
	public static String clip(int stage) {
		// Stages wrap with floorMod, so stage 5 maps to stage 0 and stage -1 maps to stage 4.
		return "uryu_bow_combo_" + CLIPS[Math.floorMod(stage, STAGES)];
	}

	public static int sourceTicks(int stage) {
		// For example, stage 0 is 16 / 1.2 = 13.33, which rounds to 13 ticks. Stage 4 is 25 / 1.2
		// = 20.83, which rounds to 21.
		return (int) Math.round(AUTHORED_TICKS[Math.floorMod(stage, STAGES)] / SPEED);
	}

	public static int durationTicks(int stage) {
		// Stage 0 totals 13 + 3 + 3 = 19 ticks.
		return sourceTicks(stage) + TRANSITION_TICKS * 2;
	}

	public static int releaseTick(int stage) {
		// Stage 0 releases at 3 + round(5 / 1.2) = 3 + 4 = 7. Stage 4 releases at 3 + round(12 /
		// 1.2) = 3 + 10 = 13.
		return TRANSITION_TICKS + (int) Math.round(RELEASE_TICKS[Math.floorMod(stage, STAGES)] / SPEED);
	}

	public static int stage(String clip) {
		for (int stage = 0; stage < STAGES; stage++) {
			if (clip(stage).equals(clip))
				return stage;
		}
		// Names that are not a combo action clip return -1, which makes sampleClip return null.
		return -1;
	}

	public record Frame(String clip, double seconds, int offsetTicks, int durationTicks) {
	}

	/** Maps one public action clip to a ready/motion/ready mini-timeline. */
	public static Frame sampleClip(String event, double localTicks) {
		int stage = stage(event);
		if (stage < 0 || localTicks < 0.0D || localTicks >= durationTicks(stage))
			return null;
		if (localTicks < TRANSITION_TICKS)
			return new Frame(intro(stage), localTicks / 20.0D, 0, TRANSITION_TICKS);
		int body = sourceTicks(stage);
		int motionEnd = TRANSITION_TICKS + body;
		if (localTicks < motionEnd) {
			double sourceTick = localTicks - TRANSITION_TICKS;
			// Capped just below the authored length, so the sample never lands past the clip's
			// last frame when rounding made the runtime body longer.
			double sourceSeconds = Math.min(sourceTick * SPEED, AUTHORED_TICKS[Math.floorMod(stage, STAGES)] - 0.001D) / 20.0D;
			return new Frame(clip(stage), sourceSeconds, TRANSITION_TICKS, body);
		}
		return new Frame(outro(stage), (localTicks - motionEnd) / 20.0D, motionEnd, TRANSITION_TICKS);
	}

	public static String intro(int stage) {
		return "uryu_bow_ready_to_combo_" + CLIPS[Math.floorMod(stage, STAGES)];
	}

	public static String outro(int stage) {
		return clip(stage) + "_to_ready";
	}
}
