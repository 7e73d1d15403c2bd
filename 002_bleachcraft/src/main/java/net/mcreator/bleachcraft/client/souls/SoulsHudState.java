package net.mcreator.bleachcraft.client.souls;

/**
 * The client presentation state for the Souls counter, pure and free of game logic. It pops in on a
 * gain, counts the shown total toward the new balance after a short delay, shows the gained delta
 * with a stepped halo, and fades out after a hold with no further gains. Gains close together merge
 * into one delta; total pushes without a gain snap the shown total while visible.
 */
public final class SoulsHudState {
	/** The pop-in span in seconds and the rise, in units, the counter settles from. */
	public static final double POP_IN = 0.24;
	public static final int RISE = 2;
	/** How long the counter holds after the last gain, then its fade-out span. */
	public static final double HOLD = 30.0, FADE_OUT = 0.6;
	/** The delta's count-up span. */
	public static final double GAIN_COUNT = 0.35;
	/** Delay before the total starts counting on a fresh appearance. */
	public static final double TOTAL_DELAY = 0.45;
	/** Delay before the total starts counting on a gain while already visible. */
	public static final double TOTAL_DELAY_AGAIN = 0.15;
	/** The halo's span after a gain, fading in four steps. */
	public static final double HALO = 0.6;
	/** The delta holds this long after the count ends, then fades over GAIN_FADE. */
	public static final double GAIN_HOLD = 2.5, GAIN_FADE = 0.5;
	/** Gains within this many seconds of the previous one add to the same delta. */
	public static final double BURST = 0.75;

  public record View(boolean visible, float alpha, int rise,
			/* the shown total */ long total,
			/* the shown gained delta */ long gained,
			/* the halo's stepped alpha */ float halo,
			/* the delta's stepped alpha */ float gainAlpha) {
	}

	private long known;
	private double shownSince = Double.NEGATIVE_INFINITY, lastGain = Double.NEGATIVE_INFINITY;
	private long totalFrom, totalTo, gainFrom, gainTo;
	private double countStart = Double.NEGATIVE_INFINITY, countFor;

	/** The total's count duration for a change of {@code delta}, growing logarithmically up to 1.4 s. */
	public static double countSeconds(long delta) {
		// Example: delta 0 gives 0.5 s and delta 999 gives 0.5 + 0.15 * 3 = 0.95 s. The 1.4 s cap
		// is reached near a million. Negative deltas count as 0.
		double scaled = 0.5 + 0.15 * Math.log10(Math.max(0, delta) + 1.0);
		return Math.min(1.4, scaled);
	}

	/**
	 * The size in real pixels of one texel for a window height split into {@code texelLines} texels,
	 * at least one pixel.
	 */
	public static int texel(int windowHeight, int texelLines) {
		// Example: a 1080-pixel window with 180 texel lines gives 6 pixels per texel.
		return Math.max(1, Math.round(windowHeight / (float) texelLines));
	}

	/**
	 * The lift in gui units that keeps the counter top {@code gapTexels} texels clear of the chat's
	 * bottom edge; zero when the chat already sits below that line.
	 */
	public static int chatLift(int chatBottomGui, double guiScale, int counterTopReal, int texel,
			int gapTexels) {
		double clear = counterTopReal - (double) gapTexels * texel;
		double bottom = chatBottomGui * guiScale;
		// Example: chat bottom 200 at scale 3 is 600 real pixels. A counter top of 600 with a
		// 2-texel gap of 6 gives clear = 588, so the lift is ceil(12 / 3) = 4.
		return bottom > clear ? (int) Math.ceil((bottom - clear) / guiScale) : 0;
	}

	/** The last pushed total. */
	public long known() {
		return known;
	}

	/** Visible from the appearance through the hold and fade after the last gain. */
	public boolean visibleAt(double now) {
		// Before the first gain both bounds are negative infinity, so the counter is never
		// visible.
		return now >= shownSince && now < lastGain + HOLD + FADE_OUT;
	}

	/**
	 * Applies one total push. A positive gain starts a count from the shown total to the new one and
	 * shows the delta; a push without a gain snaps the shown total while visible.
	 */
	public void accept(long total, long gained, double now) {
		// Negative totals and gains are treated as 0.
		long t = Math.max(0, total), g = Math.max(0, gained);
		if (g > 0) {
			// A fresh appearance counts up from the total before this gain.
			if (!visibleAt(now)) {
				shownSince = now;
				// The start is clamped at 0 when the gain exceeds the total.
				totalFrom = Math.max(0, t - g);
				gainFrom = 0;
				gainTo = g;
				countStart = now + TOTAL_DELAY;
			} else {
				// Retarget from the currently shown values; gains within BURST add to the delta.
				totalFrom = totalAt(now);
				if (now - lastGain <= BURST) {
					gainFrom = gainedAt(now);
					gainTo = saturatingAdd(gainTo, g);
				} else {
					gainFrom = 0;
					gainTo = g;
				}
				countStart = now + TOTAL_DELAY_AGAIN;
			}
			totalTo = t;
			// A total below the shown value still counts, over the minimum 0.5 s.
			countFor = countSeconds(t - totalFrom);
			lastGain = now;
		} else if (visibleAt(now)) {
			// Pushes without a gain move the shown total immediately.
			totalFrom = t;
			totalTo = t;
			countStart = now;
			countFor = 0;
		}
		known = t;
	}

	public void reset() {
		known = 0;
		shownSince = Double.NEGATIVE_INFINITY;
		lastGain = Double.NEGATIVE_INFINITY;
		gainFrom = gainTo = totalFrom = totalTo = 0;
		countStart = Double.NEGATIVE_INFINITY;
		countFor = 0;
	}

	public View sample(double now) {
		if (!visibleAt(now))
			return new View(false, 0, 0, known, 0, 0, 0);
		double age = now - shownSince, out = now - (lastGain + HOLD);
		// The pop-in rises in three steps: 1/3 at age 0, 2/3 at 0.08 s, full at 0.16 s.
		double alpha = age < POP_IN ? held(age / POP_IN, 3) : 1.0;
		if (out > 0)
			alpha = Math.min(alpha, 1.0 - held(out / FADE_OUT, 4));
		int rise = age < POP_IN ? (int) Math.round(RISE * (1.0 - held(age / POP_IN, 3))) : 0;
		// The halo fades in four steps after each gain.
		double sinceGain = now - lastGain;
		// Example: 1.0 at the gain, 0.75 at 0.15 s, 0.5 at 0.3 s, 0.25 at 0.45 s, then 0.
		double halo = sinceGain < HALO ? 1.0 - Math.floor(clamp01(sinceGain / HALO) * 4) / 4 : 0;
		// The delta fades once the total's count has ended and the hold has passed.
		double gainOut = now - (countStart + countFor + GAIN_HOLD);
		double gainAlpha = gainOut > 0 ? 1.0 - held(gainOut / GAIN_FADE, 4) : 1.0;
		return new View(alpha > 0, (float) alpha, rise, totalAt(now),
				gainAlpha > 0 ? gainedAt(now) : 0, (float) halo, (float) gainAlpha);
	}

	private long totalAt(double now) {
		if (now < countStart)
			return totalFrom;
		// A zero count duration jumps straight to the target.
		double k = countFor <= 0 ? 1.0 : easeOut(clamp01((now - countStart) / countFor));
		return lerp(totalFrom, totalTo, k);
	}

	private long gainedAt(double now) {
		return lerp(gainFrom, gainTo, easeOut(clamp01((now - lastGain) / GAIN_COUNT)));
	}

	private static long lerp(long from, long to, double k) {
		// At k = 1 the target is returned exactly rather than through floating-point rounding.
		return k >= 1.0 ? to : (long) Math.floor(from + (to - from) * k);
	}

	// Saturates at Long.MAX_VALUE instead of wrapping on overflow.
	private static long saturatingAdd(long a, long b) {
		long r = a + b;
		// Overflow happened exactly when the result's sign differs from both operands' signs.
		return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
	}

	private static double clamp01(double t) {
		return t < 0 ? 0 : Math.min(1.0, t);
	}

	private static double easeOut(double t) {
		return 1.0 - Math.pow(1.0 - t, 3);
	}

	/** A stepped ramp: rises in {@code steps} equal steps, already at the first step at t = 0. */
	private static double held(double t, int steps) {
		// Example with 4 steps: t = 0 gives 0.25, t = 0.5 gives 0.75, t = 0.75 and above give 1.
		return Math.min(1.0, Math.floor(clamp01(t) * steps + 1.0) / steps);
	}
}
