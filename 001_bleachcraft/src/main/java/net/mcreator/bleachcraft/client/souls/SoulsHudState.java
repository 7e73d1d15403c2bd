package net.mcreator.bleachcraft.client.souls;

/** The Souls HUD's timeline as engine-free state. The HUD renderer feeds raw totals and gains in and
 *  reads a sampled {@link View} out. */
public final class SoulsHudState {
    // --- Timeline, in seconds ---
    public static final double POP_IN = 0.24;
    public static final int RISE = 2;                  // HUD px the pop eases through
    public static final double HOLD = 30.0;            // time after the last gain before fading out
    public static final double FADE_OUT = 0.6;
    public static final double GAIN_COUNT = 0.35;
    public static final double TOTAL_DELAY = 0.45;     // gain → number start, first appearance
    public static final double TOTAL_DELAY_AGAIN = 0.15; // gain → number start, while already shown
    public static final double HALO = 0.6;
    public static final double GAIN_HOLD = 2.5;
    public static final double GAIN_FADE = 0.5;

    private long known;

    /** What the renderer draws this frame. Numbers are the displayed, animated values. */
    public record View(boolean visible, float alpha, int rise, long total, long gained,
                       float halo, float gainAlpha) {}

    private double shownSince = Double.NEGATIVE_INFINITY;
    private double lastGain = Double.NEGATIVE_INFINITY;
    private long totalFrom;
    private long totalTo;
    private double countStart = Double.NEGATIVE_INFINITY;
    private double countFor;
    private long gainFrom;
    private long gainTo;

    /** Count-up duration for a delta: grows with log10 of the delta, capped at 1.4 s. */
    public static double countSeconds(long delta) {
        double d = Math.max(0, delta);
        // Zero or negative deltas give 0.5 s; the 1.4 s cap is reached near a delta of 10^6.
        return Math.min(1.4, 0.5 + 0.15 * Math.log10(d + 1));
    }

    /** Raw-pixel size of one texel when the window height spans {@code texelLines} texels; at least 1. */
    public static int texel(int windowHeight, int texelLines) {
        // Rounds to the nearest whole pixel; at least 1 so tiny windows still draw.
        return Math.max(1, Math.round((float) windowHeight / texelLines));
    }

    /** Upward lift, in GUI pixels, that keeps {@code gapTexels} texels between the chat's bottom and
     *  the counter's top. Positive lift only (the counter never moves down). */
    public static int chatLift(int chatBottomGui, double guiScale, int counterTopReal,
                               int texel, int gapTexels) {
        // Compared in raw pixels: the chat bottom is scaled up by guiScale, then the overlap is
        // scaled back and rounded up so the gap is never short.
        double clear = counterTopReal - (double) gapTexels * texel;
        double bottom = chatBottomGui * guiScale;
        return bottom > clear ? (int) Math.ceil((bottom - clear) / guiScale) : 0;
    }

    public long known() {
        return known;
    }

    public boolean visibleAt(double now) {
        // Hidden before shownSince and from lastGain + HOLD + FADE_OUT on; both start at negative
        // infinity, so a fresh state is hidden.
        return now >= shownSince && now < lastGain + HOLD + FADE_OUT;
    }

    /** One server update: the new {@code total} and the {@code gained} part of it. A gain shows the HUD
     *  or joins the running burst; an update without gain while shown snaps the number to the total. */
    public void accept(long total, long gained, double now) {
        long t = Math.max(0, total);
        long g = Math.max(0, gained);
        if (g > 0) {
            if (!visibleAt(now)) {
                shownSince = now;
                // Starts the count from the total before this gain, so the number visibly climbs
                // by g; clamped at 0 if the gain exceeds the total.
                totalFrom = Math.max(0, t - g);
                gainFrom = 0;
                gainTo = g;
                countStart = now + TOTAL_DELAY;
            } else {
                // Continue from the currently displayed values into one accumulating burst.
                totalFrom = totalAt(now);
                gainFrom = gainedAt(now);
                // Gains accumulate across the burst; saturating so a long burst of huge gains pins
                // at Long.MAX_VALUE instead of wrapping negative.
                gainTo = saturatingAdd(gainTo, g);
                countStart = now + TOTAL_DELAY_AGAIN;
            }
            totalTo = t;
            // Duration follows the full distance still to count, e.g. 0 to 1000 gives 0.5 + 0.15 *
            // log10(1001), about 0.95 s.
            countFor = countSeconds(t - totalFrom);
            lastGain = now;
        } else if (visibleAt(now)) {
            // No gain while shown: snap to the total at once (countFor 0 makes totalAt return
            // totalTo from now on).
            totalFrom = t;
            totalTo = t;
            countStart = now;
            countFor = 0;
        }
        // Always recorded, even while hidden, so the hidden View still reports the latest total.
        known = t;
    }

    /** Clears all state back to hidden with nothing known. */
    public void reset() {
        known = 0;
        shownSince = Double.NEGATIVE_INFINITY;
        lastGain = Double.NEGATIVE_INFINITY;
        gainTo = 0;
        gainFrom = 0;
        totalTo = 0;
        totalFrom = 0;
        countStart = Double.NEGATIVE_INFINITY;
        countFor = 0;
    }

    /** Samples the timeline at {@code now} seconds. */
    public View sample(double now) {
        if (!visibleAt(now)) {
            return new View(false, 0, 0, known, 0, 0, 0);
        }
        double age = now - shownSince;
        double out = now - (lastGain + HOLD);
        // Pop-in alpha goes up in three steps (1/3, 2/3, 1) rather than smoothly.
        double alpha = age < POP_IN ? held(age / POP_IN, 3) : 1.0;
        if (out > 0) {
            // Min keeps a fade-out that overlaps the pop-in from brightening the HUD.
            alpha = Math.min(alpha, 1.0 - held(out / FADE_OUT, 4));
        }
        int rise = age < POP_IN ? (int) Math.round(RISE * (1.0 - held(age / POP_IN, 3))) : 0;
        double sinceGain = now - lastGain;
        // Halo drops in quarter steps: 1, 0.75, 0.5, 0.25 over HALO seconds, then 0.
        double halo = sinceGain < HALO ? 1.0 - Math.floor(clamp01(sinceGain / HALO) * 4) / 4 : 0;
        // The gain figure stays until GAIN_HOLD after the total finishes counting, then fades over
        // GAIN_FADE.
        double gainOut = now - (countStart + countFor + GAIN_HOLD);
        double burstAlpha = gainOut > 0 ? 1.0 - held(gainOut / GAIN_FADE, 4) : 1.0;
        // At the last fade instant alpha reaches 0 and the View reports invisible even though
        // visibleAt still holds.
        return new View(alpha > 0, (float) alpha, rise, totalAt(now),
                burstAlpha > 0 ? gainedAt(now) : 0, (float) halo, (float) burstAlpha);
    }

    private long totalAt(double now) {
        // During the TOTAL_DELAY wait the number holds at its starting value.
        if (now < countStart) {
            return totalFrom;
        }
        double k = countFor <= 0 ? 1.0 : easeOut(clamp01((now - countStart) / countFor));
        return lerp(totalFrom, totalTo, k);
    }

    private long gainedAt(double now) {
        return lerp(gainFrom, gainTo, easeOut(clamp01((now - lastGain) / GAIN_COUNT)));
    }

    private static long lerp(long from, long to, double k) {
        // Snaps exactly to the target at k = 1 so floor rounding can't leave it one short.
        return k >= 1.0 ? to : (long) Math.floor(from + (to - from) * k);
    }

    /** Adds, clamping to {@link Long#MAX_VALUE} on overflow. */
    private static long saturatingAdd(long a, long b) {
        long r = a + b;
        // Overflow happened only if r's sign differs from both operands' signs; inputs here are
        // never negative, so only the upper bound is clamped.
        return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
    }

    private static double clamp01(double t) {
        return t < 0 ? 0 : Math.min(1, t);
    }

    private static double easeOut(double t) {
        return 1.0 - Math.pow(1.0 - t, 3);
    }

    private static double held(double t, int steps) {
        // Stepped ramp: floor(t * steps + 1) / steps, so even t = 0 yields 1/steps; e.g. steps 4
        // gives 0.25, 0.5, 0.75, 1.
        return Math.min(1.0, Math.floor(clamp01(t) * steps + 1.0) / steps);
    }
}
