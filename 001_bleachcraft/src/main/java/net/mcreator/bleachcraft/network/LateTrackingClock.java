package net.mcreator.bleachcraft.network;

/**
 * Client-side clock for an effect whose {@code startTick} travels in a
 * payload: a late-arriving cue keeps the elapsed time measured from the
 * server's start, not from its own arrival.
 */
public final class LateTrackingClock {

    private LateTrackingClock() {
    }

    /** Ticks elapsed since the start, never negative; 0 without a start. */
    public static long elapsed(long startTick, long clientNow) {
        // A start ahead of the client clock yields 0 rather than a negative count.
        return startTick < 0 ? 0 : Math.max(0L, clientNow - startTick);
    }

    /** True only inside [start, start+duration). A late cue may already be done. */
    public static boolean running(long startTick, long clientNow, long durationTicks) {
        // A zero or negative duration is never running.
        return startTick >= 0
                && durationTicks > 0
                && clientNow >= startTick
                && clientNow - startTick < durationTicks;
    }

    /** Ticks left, 0 if not running. */
    public static long remaining(long startTick, long clientNow, long durationTicks) {
        return running(startTick, clientNow, durationTicks)
                ? durationTicks - (clientNow - startTick)
                : 0;
    }

    /** [0,1] through the run, frame-interpolated. 0 before the start. */
    public static float progress(long startTick, long clientNow, float partialTicks, int ticks) {
        // Start is not checked for -1 here; callers pass a real start.
        float e = (float) (clientNow - startTick) + partialTicks;
        // Written as !(e > 0) so a NaN partial tick also returns 0.
        if (!(e > 0F)) {
            return 0F;
        }
        // Dividing by at least 1 keeps a zero tick count from producing infinity; it then reads 1
        // once started.
        return Math.min(1F, e / Math.max(1, ticks));
    }

    /** True when the first tick lies after the second. */
    public static boolean isLateCue(long clientNow, long completeTick) {
        return clientNow > completeTick;
    }
}
