package net.mcreator.bleachcraft.client.heilig;

/**
 * Time model for the Licht Schild body layers.
 *
 * The spell is played as a rise (`licht_schild_form`), a looping
 * `licht_schild_hold`, a block overlay, a slam and a shatter
 * (`licht_schild_dissolve`), all derived from tick anchors:
 *
 *   - the rise starts at the form tick;
 *   - a *block* is an overlay on the advancing timeline, not a replay of the rise;
 *   - a *slam* plays its clip and schedules the shatter after it;
 *   - the shatter runs for its fixed duration, after which the timeline is finished.
 *
 * Cue ticks are clamped so that they are never later than the client's clock
 * and never more than {@link #MAX_CUE_AGE_TICKS} before it.
 *
 * Pure time math, no Minecraft types.
 */
public final class LichtSchildTimeline {
    public static final double TICKS_PER_SECOND = 20.0;
    /**
     * Failsafe for a shield that never gets a dissolve: the rise plus five seconds, 0.45 + 4 + 1 =
     * 5.45 s, which is 109 ticks after the form tick.
     */
    static final double FORM_SAFETY_SECONDS = LichtSchildTimeline.Clip.FORM.seconds + 4.0 + 1.0;
    /**
     * Shatter fallback for a slam with no dissolve: 0.3 + 0.5 = 0.8 s, which is 16 ticks after the
     * slam.
     */
    static final double SLAM_SAFETY_SECONDS = LichtSchildTimeline.Clip.SLAM.seconds + 0.5;
    /** Cue ticks older than this are clamped. */
    static final long MAX_CUE_AGE_TICKS = 40L;

    public enum Clip {
        /** The rise. */
        FORM("licht_schild_form", 0.45, false),
        /** Looping hold while the spell runs. */
        HOLD("licht_schild_hold", 1.6, true),
        /** One block stroke, played as an overlay. */
        BLOCK("licht_schild_block", 0.25, false),
        /** The slam. */
        SLAM("licht_schild_slam", 0.3, false),
        /** The shatter. */
        DISSOLVE("licht_schild_dissolve", 0.5, false);

        public final String animation;
        public final double seconds;
        public final boolean loop;

        Clip(String animation, double seconds, boolean loop) {
            this.animation = animation;
            this.seconds = seconds;
            this.loop = loop;
        }
    }

    /** What the body layer should play this frame: the main clip and its seconds,
     *  plus the block overlay seconds (negative when no block is in progress). */
    public record Sample(Clip main, double mainSeconds, double blockSeconds) {
        /** {@code true} while a block stroke overlays the main clip. */
        public boolean blocking() {
            return blockSeconds >= 0.0;
        }
    }

    private final double formTick;
    /**
     * NaN marks an event that has not happened; slammed() and dissolving() test for it.
     */
    private double blockTick = Double.NaN;
    private double slamTick = Double.NaN;
    private double dissolveTick = Double.NaN;

    private LichtSchildTimeline(double formTick) {
        this.formTick = formTick;
    }

    /**
     * Fresh shield whose rise starts at {@code tick}.
     */
    public static LichtSchildTimeline formed(double tick) {
        return new LichtSchildTimeline(tick);
    }

    /**
     * Shield that is already past its rise at {@code tick}, so it starts in the hold.
     */
    public static LichtSchildTimeline holding(double tick) {
        // Backdates the form tick by the rise length, 0.45 s × 20 = 9 ticks, so sampling at tick
        // begins in the hold at second zero.
        return new LichtSchildTimeline(tick - LichtSchildTimeline.Clip.FORM.seconds * TICKS_PER_SECOND);
    }

    /** The tick the rise started. */
    public double formTick() {
        return formTick;
    }

    public boolean slammed() {
        return !Double.isNaN(slamTick);
    }

    public boolean dissolving() {
        return !Double.isNaN(dissolveTick);
    }

    /**
     * Starts a block stroke on top of the main clip. Ignored once the shield has
     * slammed or is dissolving, or before the form tick.
     */
    public void block(double tick) {
        if (!slammed() && !dissolving() && tick >= formTick) {
            blockTick = tick;
        }
    }

    /**
     * Starts the slam, never before the form tick. One-way; ignored once
     * dissolving.
     */
    public void slam(double tick) {
        if (!slammed() && !dissolving()) {
            // Clamping to the form tick keeps a slam from sampling before the rise, which would
            // return null.
            slamTick = Math.max(tick, formTick);
        }
    }

    /**
     * Starts the shatter, never before the form tick. One-way.
     */
    public void dissolve(double tick) {
        if (!dissolving()) {
            dissolveTick = Math.max(tick, formTick);
        }
    }

    /** Tick the shatter begins: after the slam clip when slammed, otherwise at the
     *  dissolve tick, falling back to safety timeouts when no dissolve arrived. */
    double dissolveStart() {
        double start = dissolveTick;
        if (slammed()) {
            double slamEnd = slamTick + LichtSchildTimeline.Clip.SLAM.seconds * TICKS_PER_SECOND;
            double fallback = slamTick + SLAM_SAFETY_SECONDS * TICKS_PER_SECOND;
            // A dissolve arriving before the slam clip ends waits for it: a slam at 100 with a
            // dissolve at 102 shatters at tick 106.
            start = Double.isNaN(start) ? fallback : Math.max(start, slamEnd);
        }
        return Double.isNaN(start) ? formTick + FORM_SAFETY_SECONDS * TICKS_PER_SECOND : start;
    }

    /** Tick the spell ends. */
    public double endTick() {
        return dissolveStart() + LichtSchildTimeline.Clip.DISSOLVE.seconds * TICKS_PER_SECOND;
    }

    public boolean finished(double now) {
        // A NaN or infinite clock counts as finished so callers drop the shield instead of
        // sampling garbage.
        return !Double.isFinite(now) || now >= endTick();
    }

    /**
     * Pose at {@code now}: the main clip plus the block overlay seconds, or
     * {@code null} before the form or once finished.
     */
    public LichtSchildTimeline.Sample sample(double now) {
        // The finished check rules out times at or after endTick, so the dissolve branch below
        // always lies inside the shatter clip.
        if (!Double.isFinite(now) || now < formTick || finished(now)) {
            return null;
        }
        double shatterStart = dissolveStart();
        if (now >= shatterStart) {
            return new LichtSchildTimeline.Sample(LichtSchildTimeline.Clip.DISSOLVE,
                    seconds(now - shatterStart, LichtSchildTimeline.Clip.DISSOLVE), -1.0);
        }
        if (slammed() && now >= slamTick) {
            return new LichtSchildTimeline.Sample(LichtSchildTimeline.Clip.SLAM,
                    seconds(now - slamTick, LichtSchildTimeline.Clip.SLAM), -1.0);
        }

        double block = -1.0;
        if (!Double.isNaN(blockTick) && now >= blockTick) {
            double since = (now - blockTick) / TICKS_PER_SECOND;
            // A block overlay lasts 0.25 s, 5 ticks; after that the block seconds return to -1
            // even though blockTick stays set.
            if (since < LichtSchildTimeline.Clip.BLOCK.seconds) {
                block = since;
            }
        }

        double elapsed = (now - formTick) / TICKS_PER_SECOND;
        if (elapsed < LichtSchildTimeline.Clip.FORM.seconds) {
            return new LichtSchildTimeline.Sample(LichtSchildTimeline.Clip.FORM, elapsed, block);
        }
        return new LichtSchildTimeline.Sample(LichtSchildTimeline.Clip.HOLD,
                (elapsed - LichtSchildTimeline.Clip.FORM.seconds) % LichtSchildTimeline.Clip.HOLD.seconds, block);
    }

    private static double seconds(double ticks, LichtSchildTimeline.Clip clip) {
        return Math.clamp(ticks / TICKS_PER_SECOND, 0.0, clip.seconds);
    }

    /**
     * Resolves the server-stamped cue tick to a safe anchor:
     *
     *   - {@code 0} or less -> {@code clientNow};
     *   - a stamp later than {@code clientNow} is pulled back to {@code clientNow};
     *   - a stamp older than {@link #MAX_CUE_AGE_TICKS} is clamped to that age.
     */
    public static long cueTick(long serverTick, long clientNow) {
        if (serverTick <= 0L) {
            return clientNow;
        }
        // With now = 1000, a stamp of 1005 becomes 1000 and one of 900 becomes 960, so late
        // packets animate at most 2 s in the past.
        return Math.max(Math.min(serverTick, clientNow), clientNow - MAX_CUE_AGE_TICKS);
    }
}
