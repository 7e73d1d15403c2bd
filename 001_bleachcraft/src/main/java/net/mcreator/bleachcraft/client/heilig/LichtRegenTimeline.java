package net.mcreator.bleachcraft.client.heilig;

/** Licht Regen sigil clock. For a given tick it picks the clip and clip time
 *  from the volley, lock and fade ticks; the FIRE clip loops with a 0.2s
 *  cycle. Without a lock or fade tick, defaults relative to the volley apply. */
public final class LichtRegenTimeline {
    public static final double TICKS_PER_SECOND = 20.0;
    public static final double SPIN_SECONDS = 4.8;
    public static final double FADE_FAILSAFE_SECONDS = 2.1;
    /**
     * Ten ticks, half a second at 20 ticks per second.
     */
    static final long MAX_CUE_AGE_TICKS = 5L * 2L;
    public static final String SPIN_ANIMATION = "licht_regen_sigil_spin";
    private final double volleyTick;

    public enum Clip {
        FORM("licht_regen_sigil_form", 0.3, false),
        FIRE("licht_regen_sigil_fire", 0.2, true),
        LOCK("licht_regen_sigil_lock", 0.1, false),
        FADE("licht_regen_sigil_fade", 0.3, false);
        public final String animation;
        public final double seconds;
        public final boolean loop;
        Clip(String animation, double seconds, boolean loop) {
            this.animation = animation; this.seconds = seconds; this.loop = loop;
        }
    }

    /** Clip and times for one tick; {@link #sample} returns null when nothing is shown. */
    public record Sample(Clip clip, double clipSeconds, double spinSeconds) {}

    private double lockTick = Double.NaN;
    private double fadeTick = Double.NaN;

    public LichtRegenTimeline(double volleyTick) { this.volleyTick = volleyTick; }
    public double volleyTick() { return volleyTick; }

    /** Sets the lock tick once, never earlier than the volley tick. Later
     *  calls and non-finite ticks are ignored. */
    public void lock(double tick) {
        if (Double.isNaN(lockTick) && Double.isFinite(tick)) lockTick = Math.max(tick, volleyTick);
    }

    /** Sets the fade tick once, never earlier than the volley tick. Later
     *  calls and non-finite ticks are ignored. */
    public void fade(double tick) {
        if (Double.isNaN(fadeTick) && Double.isFinite(tick)) fadeTick = Math.max(tick, volleyTick);
    }

    public boolean locked(double tick) { return tick >= lockAt(); }
    /**
     * With no lock cue, the lock falls 20 ticks (1 s) after the volley and the fade 42 ticks (2.1
     * s) after it.
     */
    double lockAt() { return Double.isNaN(lockTick) ? volleyTick + 20.0 : lockTick; }
    double fadeAt() { return Double.isNaN(fadeTick) ? volleyTick + 42.0 : fadeTick; }

    public boolean finished(double tick) {
        // FADE lasts 0.3 s, so the sample ends 6 ticks after the fade tick.
        return tick >= fadeAt() + Clip.FADE.seconds * TICKS_PER_SECOND;
    }

    /** Returns {@code null} before the volley, after the fade has finished, and
     *  for a non-finite tick. The spin time runs over the whole visible span. */
    public Sample sample(double tick) {
        if (!Double.isFinite(tick) || tick < volleyTick || finished(tick)) return null;
        // The spin wraps every 4.8 s, which is 96 ticks.
        double spin = ((tick - volleyTick) / TICKS_PER_SECOND) % SPIN_SECONDS;
        double fadeAt = fadeAt();
        // Fade is checked first, so a fade before the lock ends LOCK and FIRE at once.
        if (tick >= fadeAt) {
            return new Sample(Clip.FADE, (tick - fadeAt) / TICKS_PER_SECOND, spin);
        }
        double lockAt = lockAt();
        // LOCK is shown for 0.1 s (2 ticks) from the lock tick; after that FIRE resumes.
        if (tick >= lockAt && tick - lockAt < Clip.LOCK.seconds * TICKS_PER_SECOND) {
            return new Sample(Clip.LOCK, (tick - lockAt) / TICKS_PER_SECOND, spin);
        }
        double elapsedSeconds = (tick - volleyTick) / TICKS_PER_SECOND;
        // FORM runs for the first 0.3 s (6 ticks) but is cut short by an early lock.
        if (tick < lockAt && elapsedSeconds < Clip.FORM.seconds) {
            return new Sample(Clip.FORM, elapsedSeconds, spin);
        }
        // FIRE loops from the lock tick once locked, otherwise from the volley tick.
        double base = tick >= lockAt ? lockAt : volleyTick;
        // Example: 7 ticks after base is 0.35 s, and 0.35 % 0.2 gives 0.15 s into FIRE.
        return new Sample(Clip.FIRE, ((tick - base) / TICKS_PER_SECOND) % Clip.FIRE.seconds, spin);
    }

    /** Maps a server cue tick onto the client clock: never later than the
     *  client tick and never more than MAX_CUE_AGE_TICKS behind it. */
    public static long cueTick(long serverTick, long clientTick) {
        if (serverTick <= 0) return clientTick;                  // no usable server tick
        // Example with client tick 100: server 95 stays 95, server 80 becomes 90, server 120
        // becomes 100.
        return Math.max(Math.min(serverTick, clientTick), clientTick - MAX_CUE_AGE_TICKS);
    }
}
