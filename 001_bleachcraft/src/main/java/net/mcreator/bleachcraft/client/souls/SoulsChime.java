package net.mcreator.bleachcraft.client.souls;

/**
 * The per-pickup collection chime: pitch climbs one step per pickup in a streak, plus a small
 * symmetric random detune so a fast streak does not repeat one exact pitch.
 *
 * <p>Pure: {@link #collect} takes the timestamp (world ticks) and one random float, so the
 * ratchet is testable without a level or an RNG. Pickups closer together than
 * {@link #MIN_GAP_TICKS} stay silent.
 */
public final class SoulsChime {

    /** Pickups closer than this to the last chime are silent. */
    public static final long MIN_GAP_TICKS = 2;

    /** A pickup within this many world ticks of the last one continues the streak. */
    public static final long STREAK_TICKS = 12;

    /** Pitch added per streak step. */
    public static final float STEP = 0.06f;

    /** The streak caps at this many steps. */
    public static final int MAX_STEPS = 6;

    /** Half-range of the random detune, ± around the step pitch. */
    public static final float SPREAD = 0.03f;

    /** Chime volume; the streak changes the pitch, not the loudness. */
    public static final float VOLUME = 0.4f;

    /**
     * Half of Long.MIN_VALUE keeps now - last from overflowing, and the gap is huge and positive,
     * so the first pickup is neither silent nor a streak step.
     */
    private long last = Long.MIN_VALUE / 2; // far-past sentinel; the first hit sits on step zero
    private int streak;

    /**
     * @param now world ticks now
     * @param random one uniform float in [0,1)
     * @return this pickup's pitch multiplier, or {@code NaN} when it lands inside the minimum
     *     gap and must stay silent
     */
    public float collect(long now, float random) {
        // A negative gap (the clock went back) is treated as a fresh start, not as silence.
        long since = now - last;
        if (since < MIN_GAP_TICKS && since >= 0) {
            return Float.NaN;
        }
        // Worked example: pickups at ticks 0, 5 and 10 give steps 0, 1 and 2; a pickup at tick 30
        // drops back to 0. Seven quick hits in a row still top out at step 6.
        streak = (since <= STREAK_TICKS && since >= 0) ? Math.min(MAX_STEPS, streak + 1) : 0;
        // Silent pickups return before this line, so they neither move last nor extend the streak.
        last = now;
        // Pitch ranges from 0.97 at step 0 to 1.39 at step 6.
        return 1f + STEP * streak + (random * 2f - 1f) * SPREAD;
    }

    public void reset() {
        last = Long.MIN_VALUE / 2;
        streak = 0;
    }
}
