package net.mcreator.bleachcraft.client.heilig;

/**
 * Body-layer timeline for Pfeil Sturm, modeled on {@link LichtSchildTimeline}:
 * pure time math from tick anchors to a clip and its seconds, with no
 * Minecraft types. Covers the giant arrow (form, flight, impact), the bind
 * (form, hold, break) and the hit clip.
 */
public final class PfeilSturmTimeline {
    public static final double TICKS_PER_SECOND = 20.0;

    /** Cue ticks older than this are clamped. */
    static final long MAX_CUE_AGE_TICKS = 10L;

    public record Clip(String name, double seconds, boolean loop) {
    }

    /**
     * Clip lengths are given in ticks: 20 ticks is 1.0 s, 4 ticks is 0.2 s.
     */
    public static final Clip GIANT_FORM = new Clip("pfeil_sturm_giant_form", 20.0 / TICKS_PER_SECOND, false);
    public static final Clip GIANT_FLIGHT = new Clip("pfeil_sturm_giant_flight", 4.0 / TICKS_PER_SECOND, true);
    public static final Clip GIANT_IMPACT = new Clip("pfeil_sturm_giant_impact", 8.0 / TICKS_PER_SECOND, false);
    public static final Clip BIND_FORM = new Clip("pfeil_sturm_bind_form", 3.0 / TICKS_PER_SECOND, false);
    public static final Clip BIND_HOLD = new Clip("pfeil_sturm_bind_hold", 24.0 / TICKS_PER_SECOND, true);
    public static final Clip BIND_BREAK = new Clip("pfeil_sturm_bind_break", 4.0 / TICKS_PER_SECOND, false);
    public static final Clip HIT = new Clip("pfeil_sturm_hit", 4.0 / TICKS_PER_SECOND, false);

    /** All clips. */
    public static final Clip[] ALL = {GIANT_FORM, GIANT_FLIGHT, GIANT_IMPACT, BIND_FORM, BIND_HOLD, BIND_BREAK, HIT};

    /** Ticks over which a cancelled charge shrinks to nothing. */
    public static final double CHARGE_CANCEL_SHRINK_TICKS = 2.4;

    public static final int CHARGE_SOUND_DELAY_TICKS = 1;

    /** Delay before a missed shot dissolves: the length of the impact clip in ticks. */
    public static final double MISS_DISSOLVE_DELAY_TICKS = GIANT_IMPACT.seconds * TICKS_PER_SECOND;

    /** What to draw this frame: one clip plus its own seconds. */
    public record Sample(Clip clip, double seconds) {
    }

    private PfeilSturmTimeline() {
    }

    /** The giant-arrow form since the charge tick, held at its last frame once
     *  complete. Null before the charge. */
    public static Sample charge(double chargeTick, double now) {
        if (!Double.isFinite(now) || now < chargeTick) {
            return null;
        }
        // Clamped rather than wrapped, so the form holds its last frame until fire.
        double t = Math.min(GIANT_FORM.seconds, (now - chargeTick) / TICKS_PER_SECOND);
        return new Sample(GIANT_FORM, t);
    }

    /** Scale after a charge cancel: shrinks linearly to zero over
     *  {@link #CHARGE_CANCEL_SHRINK_TICKS}; {@code 1} without a cancel or before it. */
    public static double chargeCancelScale(double cancelTick, double now) {
        // A NaN cancel tick means no cancel and full scale; for example 1.2 ticks after a cancel
        // the scale is 0.5.
        if (!Double.isFinite(cancelTick) || now < cancelTick) {
            return 1.0;
        }
        return Math.max(0.0, 1.0 - (now - cancelTick) / CHARGE_CANCEL_SHRINK_TICKS);
    }

    /** The looping flight clip since fire. Null before fire. */
    public static Sample flight(double fireTick, double now) {
        if (!Double.isFinite(now) || now < fireTick) {
            return null;
        }
        return new Sample(GIANT_FLIGHT, ((now - fireTick) / TICKS_PER_SECOND) % GIANT_FLIGHT.seconds);
    }

    /** The tip's travel since fire, capped at the impact distance when it is
     *  known (30 otherwise) and never below the starting width. */
    public static double tipTravel(double fireTick, double now, double impactTravel) {
        final double WIDTH = 3.0, SPEED = 2.5;
        // The tip grows 2.5 blocks per tick from 3: 4 ticks after fire it is at 13.
        double travel = WIDTH + SPEED * Math.max(0.0, now - fireTick);
        double cap = Double.isFinite(impactTravel) ? impactTravel : 30.0;
        // The max keeps a cap below 3 from pulling the tip under its starting width.
        return Math.min(travel, Math.max(WIDTH, cap));
    }

    /**
     * The bind clip at {@code now}: the form, then the looping hold, then the
     * break once {@code breakTick} is reached; {@code null} before the form or
     * after the break has finished.
     */
    public static Sample bind(double formTick, double breakTick, double now) {
        if (!Double.isFinite(now) || !Double.isFinite(formTick) || now < formTick) {
            return null;
        }
        // A break tick that is not finite means no break, so the hold loops indefinitely.
        if (Double.isFinite(breakTick) && now >= breakTick) {
            double t = (now - breakTick) / TICKS_PER_SECOND;
            // The break sample stays non-null through exactly 0.2 s, then the bind disappears.
            return t > BIND_BREAK.seconds ? null : new Sample(BIND_BREAK, t);
        }
        double t = (now - formTick) / TICKS_PER_SECOND;
        if (t < BIND_FORM.seconds) {
            return new Sample(BIND_FORM, t);
        }
        return new Sample(BIND_HOLD, (t - BIND_FORM.seconds) % BIND_HOLD.seconds);
    }

    /**
     * One-shot sample: non-null from birth until the clip's own end.
     */
    public static Sample burst(Clip clip, double birthTick, double now) {
        if (!Double.isFinite(now) || now < birthTick) {
            return null;
        }
        double t = (now - birthTick) / TICKS_PER_SECOND;
        // Non-null including t equal to the clip length, so the last frame is drawn once.
        return t > clip.seconds() ? null : new Sample(clip, t);
    }

    /**
     * Resolves a cue's server tick to a safe birth tick, like
     * {@link LichtSchildTimeline#cueTick}: {@code 0} or less means now; a stamp
     * later than {@code clientNow} is pulled back to it; a stamp older than
     * {@link #MAX_CUE_AGE_TICKS} is clamped to that age.
     */
    public static long cueTick(long serverTick, long clientNow) {
        if (serverTick <= 0L) {
            return clientNow;
        }
        return Math.max(Math.min(serverTick, clientNow), clientNow - MAX_CUE_AGE_TICKS);
    }
}
