package net.mcreator.bleachcraft.daten;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The Daten's motion as one table: every action is a chain of clip steps played in order. A step with zero ticks is a
 * hold that loops until the next action replaces it.
 */
public final class DatenTimeline {
	public static final String DRAW_CLIP = "daten_draw";
	public static final String HOLD_CLOSED_CLIP = "daten_hold_closed";
	public static final String OPEN_CLIP = "daten_open";
	public static final String HOLD_OPEN_CLIP = "daten_hold_open";
	public static final String TURN_CLIP = "daten_turn_page";
	public static final String CLOSE_CLIP = "daten_close";
	public static final String HOLSTER_CLIP = "daten_holster";

	/** Length of each clip in ticks. */
	public static final int DRAW_TICKS = 18;
	public static final int OPEN_TICKS = 12;
	public static final int TURN_TICKS = 11;
	public static final int CLOSE_TICKS = 9;
	public static final int HOLSTER_TICKS = 13;

	private DatenTimeline() {
	}

	public enum Action {
		NONE,
		/** Draw and hold closed. */
		DRAW,
		/** Draw, then open and hold open. */
		DRAW_OPEN,
		OPEN,
		TURN,
		CLOSE,
		/** Close, then holster. */
		PUT_AWAY,
		/** Holster without closing. */
		HOLSTER
	}

	public enum Phase {
		GONE, DRAWING, CLOSED, OPENING, OPEN, TURNING, CLOSING, HOLSTERING;

		/** Whether the book is out at all. */
		public boolean equipped() {
			return this != GONE;
		}

		/** The open book, or one being opened or turned. */
		public boolean open() {
			return this == OPENING || this == OPEN || this == TURNING;
		}

		/** Being holstered. */
		public boolean leaving() {
			return this == HOLSTERING;
		}
	}

	/** One clip of a chain. */
	record Step(String clip, int ticks, Phase phase) {
	}

	public record Frame(String clip, double seconds, boolean looping, Phase phase) {
	}

	private static final Step DRAW_STEP = new Step(DRAW_CLIP, DRAW_TICKS, Phase.DRAWING);
	/**
	 * Zero ticks marks a hold: frame() stops summing there and loops.
	 */
	private static final Step HOLD_CLOSED_STEP = new Step(HOLD_CLOSED_CLIP, 0, Phase.CLOSED);
	private static final Step OPEN_STEP = new Step(OPEN_CLIP, OPEN_TICKS, Phase.OPENING);
	private static final Step HOLD_OPEN_STEP = new Step(HOLD_OPEN_CLIP, 0, Phase.OPEN);
	private static final Step TURN_STEP = new Step(TURN_CLIP, TURN_TICKS, Phase.TURNING);
	private static final Step CLOSE_STEP = new Step(CLOSE_CLIP, CLOSE_TICKS, Phase.CLOSING);
	private static final Step HOLSTER_STEP = new Step(HOLSTER_CLIP, HOLSTER_TICKS, Phase.HOLSTERING);

	/** The steps an action plays, in order. */
	static List<Step> chain(@Nullable Action action) {
		if (action == null)
			return List.of();
		return switch (action) {
			case NONE -> List.of();
			case DRAW -> List.of(DRAW_STEP, HOLD_CLOSED_STEP);
			// Runs 18 draw ticks then 12 open ticks, so it reaches OPEN at tick 30 and holds it.
			case DRAW_OPEN -> List.of(DRAW_STEP, OPEN_STEP, HOLD_OPEN_STEP);
			case OPEN -> List.of(OPEN_STEP, HOLD_OPEN_STEP);
			case TURN -> List.of(TURN_STEP, HOLD_OPEN_STEP);
			case CLOSE -> List.of(CLOSE_STEP, HOLD_CLOSED_STEP);
			// Ends with no hold, so after 9 + 13 = 22 ticks the phase is GONE.
			case PUT_AWAY -> List.of(CLOSE_STEP, HOLSTER_STEP);
			case HOLSTER -> List.of(HOLSTER_STEP);
		};
	}

	/** The frame the book is showing {@code elapsedTicks} into {@code action}, or {@code null} once the timeline has ended and nothing remains drawn. A hold is reported as looping. */
	public static @Nullable Frame frame(@Nullable Action action, double elapsedTicks) {
		// Negative elapsed time, for example from a start ahead of the clock, is clamped to the
		// first frame.
		double t = Math.max(0.0, elapsedTicks);
		for (Step step : chain(action)) {
			if (step.ticks() == 0)
				// A hold never ends.
				return new Frame(step.clip(), t / 20.0, true, step.phase());
			if (t < step.ticks())
				return new Frame(step.clip(), t / 20.0, false, step.phase());
			// Consumes the finished step so the next step's clock starts at zero. For DRAW_OPEN at
			// 25 ticks: 25 - 18 = 7 into the open clip.
			t -= step.ticks();
		}
		// Only reached by chains without a hold, or by NONE and null.
		return null;
	}

	public static Phase phase(@Nullable Action action, double elapsedTicks) {
		Frame frame = frame(action, elapsedTicks);
		return frame == null ? Phase.GONE : frame.phase();
	}
}
