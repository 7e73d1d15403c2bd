package net.mcreator.bleachcraft.client.gillian;

/**
 * Pure timing model for the Gillian Cero effect — no rendering, testable on
 * the JVM.
 *
 * <p>The effect is anchored at two ticks: the charge start and the fire tick
 * ({@code NaN} while not yet fired). Before fire the charge clip plays,
 * clamped to its length; from fire the active clips play for
 * {@link #ACTIVE_S}, then the fade clips for {@link #FADE_S}, after which
 * the layers are hidden.</p>
 */
public final class GillianCeroTimeline {

    /** Minecraft tick rate — seconds = ticks / TPS. */
    public static final double TPS = 20.0;
    /** Allowed difference between cue tick and client clock, in ticks. */
    public static final long CLOCK_TOLERANCE = 20L;

    /** Length of the charge clip. */
    public static final double CHARGE_S = 1.8;
    /** Length of the active phase after fire. */
    public static final double ACTIVE_S = 1.5;
    /** Length of the fade phase. */
    public static final double FADE_S = 0.6;
    /** Loop length of the charge hold clip. */
    public static final double HOLD_LOOP = 0.4;
    /** Length of the beam fire clip. */
    public static final double BEAM_FIRE = 0.5;
    /** Loop length of the beam loop clip. */
    public static final double BEAM_LOOP = 0.6;
    /** Loop length of the swirl clip. */
    public static final double SWIRL_LOOP = 0.45;
    /** Length of the shockwave clip. */
    public static final double SHOCK = 1.0;
    /** Impact sub-clip lengths. */
    public static final double IMPACT_OPEN = 0.25;
    public static final double IMPACT_LOOP = 0.3;
    /** Delay of the impact after fire. */
    public static final double IMPACT_AT = 0.15;

    /**
     * Ticks an unfired charge stays alive past the charge clip's end.
     */
    public static final long LOST_FIRE_GRACE = 10;

    public enum Phase { CHARGE, ACTIVE, FADE, DONE }

    /** One layer's presentation for the tick: a clip and its time, or hidden
     *  ({@code name == null}). */
    public record Clip(String name, double seconds) {
        static final Clip NONE = new Clip(null, 0.0);
        public boolean shown() { return name != null; }
    }

    private GillianCeroTimeline() {}

    /**
     * The cue tick to use on the client: the received tick while it lies
     * within {@link #CLOCK_TOLERANCE} of the client clock, otherwise the
     * client clock.
     */
    public static long cueTick(long cueTick, long clientNow) {
        // A cue more than 20 ticks from the client clock in either direction is replaced by the
        // client clock. Exactly 20 ticks apart still keeps the cue.
        return Math.abs(clientNow - cueTick) > CLOCK_TOLERANCE
                ? clientNow : cueTick;
    }

    /**
     * Seconds since the charge start; negative before it.
     */
    public static double sinceCharge(double chargeTick, double tick) {
        return (tick - chargeTick) / TPS;
    }

    /**
     * Seconds since fire, or -1 while not fired.
     */
    public static double sinceFire(double fireTick, double tick) {
        // -1 is a sentinel for "not fired". Callers that also accept before-fire ticks clamp or
        // range-check tf themselves.
        return Double.isNaN(fireTick) ? -1.0 : (tick - fireTick) / TPS;
    }

    /**
     * Phase at the tick: {@code NaN} fire tick = charging; then active for
     * {@link #ACTIVE_S}, fading for {@link #FADE_S}, done after.
     */
    public static Phase phase(double chargeTick, double fireTick, double tick) {
        // Until fire, the phase stays CHARGE indefinitely. Liveness, not phase, ends an unfired
        // charge.
        if (Double.isNaN(fireTick)) return Phase.CHARGE;
        double tf = sinceFire(fireTick, tick);
        if (tf < ACTIVE_S) return Phase.ACTIVE;
        if (tf < ACTIVE_S + FADE_S) return Phase.FADE;
        return Phase.DONE;
    }

    /**
     * End tick of the effect: fire (or the charge clip's end while unfired)
     * plus the active and fade phases.
     */
    public static double endTick(double chargeTick, double fireTick) {
        // These tick counts mirror the second constants at 20 TPS: 36 = CHARGE_S 1.8 × 20, 30 =
        // ACTIVE_S 1.5 × 20, and 12 = FADE_S 0.6 × 20. Changing a constant without changing these
        // desynchronizes the end tick from the clips.
        double fire = Double.isNaN(fireTick) ? chargeTick + 36.0 : fireTick;
        return fire + 30.0 + 12.0;
    }

    /**
     * Liveness: an unfired charge lives until the charge clip's end plus
     * {@link #LOST_FIRE_GRACE}; a fired one until {@link #endTick} plus two
     * ticks.
     */
    public static boolean alive(double chargeTick, double fireTick, double tick) {
        // 36 + 10 is the charge clip length in ticks plus LOST_FIRE_GRACE. For example, a charge
        // starting at tick 100 dies after tick 146 if never fired.
        if (Double.isNaN(fireTick)) return tick <= chargeTick + 36.0 + 10.0;
        // The comparison is inclusive, with two ticks of slack after the end tick. For example,
        // fire at 200 means the end is 242 and it stays alive through 244.
        return tick <= endTick(chargeTick, fireTick) + 2.0;
    }

    /**
     * Charge clip and time at the tick: charge (clamped to its length) before
     * fire, then the looping hold, then the release.
     */
    public static Clip chargeClip(double chargeTick, double fireTick, double tick) {
        if (Double.isNaN(fireTick)) {
            // The charge clip holds its last frame at 1.8 s and its first frame before the start
            // tick.
            return new Clip("gillian_cero_charge",
                    Math.clamp(sinceCharge(chargeTick, tick), 0.0, CHARGE_S));
        }
        // Ticks before fire are clamped to the first hold frame.
        double tf = Math.max(0.0, sinceFire(fireTick, tick));
        if (tf < ACTIVE_S) return new Clip(
                "gillian_cero_charge_hold", tf % HOLD_LOOP);
        if (tf < ACTIVE_S + FADE_S) return new Clip(
                "gillian_cero_charge_release", tf - ACTIVE_S);
        return Clip.NONE;
    }

    /**
     * Beam clip: fire → loop → fade.
     */
    public static Clip beamClip(double fireTick, double tick) {
        if (Double.isNaN(fireTick)) return Clip.NONE;
        double tf = Math.max(0.0, sinceFire(fireTick, tick));
        if (tf < ACTIVE_S) {
            return tf < BEAM_FIRE
                    ? new Clip("gillian_cero_beam_fire", tf)
                    : new Clip("gillian_cero_beam_loop",
                    (tf - BEAM_FIRE) % BEAM_LOOP);
        }
        if (tf < ACTIVE_S + FADE_S) return new Clip(
                "gillian_cero_beam_fade", tf - ACTIVE_S);
        return Clip.NONE;
    }

    /**
     * Impact clip, hidden until {@link #IMPACT_AT} after fire, then
     * open → loop → fade.
     */
    public static Clip impactClip(double fireTick, double tick) {
        if (Double.isNaN(fireTick)) return Clip.NONE;
        // tf is not clamped here. Ticks before fire are negative and fall under the IMPACT_AT
        // check.
        double tf = sinceFire(fireTick, tick);
        if (tf < IMPACT_AT || tf >= ACTIVE_S + FADE_S) return Clip.NONE;
        if (tf >= ACTIVE_S) return new Clip(
                "gillian_cero_impact_fade", tf - ACTIVE_S);
        // For example, at tf = 0.9, ti = 0.75, which is past the 0.25 open clip, so the loop plays
        // at 0.5 % 0.3 = 0.2.
        double ti = tf - IMPACT_AT;
        return ti < IMPACT_OPEN
                ? new Clip("gillian_cero_impact_open", ti)
                : new Clip("gillian_cero_impact_loop",
                (ti - IMPACT_OPEN) % IMPACT_LOOP);
    }

    /** Shockwave: shown for {@link #SHOCK} seconds from fire. */
    public static Clip shockClip(double fireTick, double tick) {
        if (Double.isNaN(fireTick)) return Clip.NONE;
        double tf = sinceFire(fireTick, tick);
        // The shockwave ends at 1.0 s, before the active phase does, and it has no fade clip.
        return tf >= 0.0 && tf < SHOCK
                ? new Clip("gillian_cero_shockwave", tf)
                : Clip.NONE;
    }
}
