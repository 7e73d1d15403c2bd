package net.mcreator.bleachcraft.client.underbelly;

import net.mcreator.bleachcraft.network.UnderbellyCuePayload;

/** Client-side mirror of the Underbelly rail windows (R sends, X blind spot, C open), driven by the
 * cue payloads. */
public final class UnderbellyRailWindows {
	/**
	 * Rail indices as passed to window().
	 */
	public static final int RAIL_R = 0;
	public static final int RAIL_X = 3;
	public static final int RAIL_C = 4;

	/** Length of the R window in ticks and the number of sends it allows. */
	public static final int R_WINDOW_TICKS = 300;
	public static final int R_SENDS = 3;

	public record Window(double fraction, int uses, int max) {}

	private boolean cOpen;
	/**
	 * Long.MIN_VALUE marks a closed window.
	 */
	private long rStart = Long.MIN_VALUE;
	private int rLeft;
	private final long[] rSeeds = new long[R_SENDS];
	private long xStart = Long.MIN_VALUE;
	private int xTicks;
	private long xSeed;

	public void cue(UnderbellyCuePayload.Move move, UnderbellyCuePayload.Kind kind, int colour, long tick,
			long seed, float value0) {
		switch (kind) {
			case SCAN -> {
				// Colour 2 addresses the R rail; any other colour addresses C.
				if (colour == 2) {
					rStart = tick;
					rLeft = R_SENDS;
				} else {
					cOpen = true;
				}
			}
			case FLY -> {
				// MORPHINE's fly closes the C window; each new LIDOCAINE send uses up one R send.
				if (move == UnderbellyCuePayload.Move.MORPHINE) {
					cOpen = false;
					break;
				}
				// LIDOCAINE flies count only while an R window is open.
				if (move != UnderbellyCuePayload.Move.LIDOCAINE || rStart == Long.MIN_VALUE) break;
				// A repeated seed is not counted again. The send that uses the last remaining
				// count closes the window.
				if (newSend(seed) && --rLeft <= 0) {
					rStart = Long.MIN_VALUE;
				}
			}
			case GRID_OFF -> {
				if (colour == 2) rStart = Long.MIN_VALUE;
				else cOpen = false;
			}
			case DASH -> {
				// a blind spot dash always ends the X window
				if (move == UnderbellyCuePayload.Move.BLIND_SPOT) xStart = Long.MIN_VALUE;
			}
			case DISSIPATE -> {
				// only the dissipation of the blind spot that opened the window ends it
				if (move == UnderbellyCuePayload.Move.BLIND_SPOT && seed == xSeed) {
					xStart = Long.MIN_VALUE;
				}
			}
			case HOVER -> {
				if (move == UnderbellyCuePayload.Move.BLIND_SPOT) {
					xStart = tick;
					// The duration is rounded to ticks with a minimum of 1, so window() never
					// divides by zero.
					xTicks = Math.max(1, Math.round(value0));
					xSeed = seed;
				}
			}
			case CLEAR -> clear();
			default -> {
			}
		}
	}

	/** A repeated seed belongs to a send that has already been counted. */
	private boolean newSend(long seed) {
		// Seeds already used sit in slots 0..sends-1. A new SCAN resets rLeft, so seeds from
		// earlier windows are no longer compared.
		int sends = R_SENDS - rLeft;
		for (int i = 0; i < sends; i++) {
			if (rSeeds[i] == seed) return false;
		}
		if (sends >= 0 && sends < R_SENDS) rSeeds[sends] = seed;
		return true;
	}

	public void clear() {
		cOpen = false;
		rStart = Long.MIN_VALUE;
		xStart = Long.MIN_VALUE;
	}

	/** The active window of the given rail at tick {@code now}, or null; expired windows are closed. */
	public Window window(int railIndex, long now) {
		if (railIndex == RAIL_C && cOpen) {
			// The C window has no time limit and always reports a full fraction.
			return new Window(1, 0, 0);
		}
		if (railIndex == RAIL_R && rStart != Long.MIN_VALUE) {
			// For example, with a start at tick 0 and now at 150, 150 ticks remain, giving a
			// fraction of 0.5.
			long left = rStart + R_WINDOW_TICKS - now;
			if (left > 0L) {
				return new Window(left / (double) R_WINDOW_TICKS, rLeft, R_SENDS);
			}
			// Querying an expired window also closes it.
			rStart = Long.MIN_VALUE;
		}
		if (railIndex == RAIL_X && xStart != Long.MIN_VALUE) {
			long left = xStart + xTicks - now;
			if (left > 0L) {
				return new Window((double) left / xTicks, 0, 0);
			}
			xStart = Long.MIN_VALUE;
		}
		return null;
	}
}
