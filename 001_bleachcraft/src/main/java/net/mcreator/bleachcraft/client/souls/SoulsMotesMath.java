package net.mcreator.bleachcraft.client.souls;

/** Pure sizing and animation math for the soul motes, kept free of the engine.
 *
 *  <p>Sizes are log-interpolated over an amount range; satellite counts jump at fixed amounts.
 *  Times are in seconds, {@code age} measured from spawn; motes rest {@link #HOVER_GAP} above ground
 *  found within {@link #GROUND_SEARCH} blocks below. */
public final class SoulsMotesMath {
    // --- Size curves ---
    /** Kill payout sizes: MIN at FROM Souls or less, MAX at TO Souls or more. */
    public static final double KILL_MIN = 0.15, KILL_MAX = 0.6, KILL_FROM = 50, KILL_TO = 10_000;
    /** Remnant sizes: MIN at FROM Souls or less, MAX at TO Souls or more. */
    public static final double REMNANT_MIN = 0.4, REMNANT_MAX = 0.9, REMNANT_FROM = 500, REMNANT_TO = 100_000;

    // --- Rendering ---
    public static final float INNER_SHELL = 1.35F, OUTER_SHELL = 1.9F, INNER_GLOW = 0.6F, OUTER_GLOW = 0.16F;
    public static final int CORE_RGB = 0xB0F8FF;
    public static final int GLOW_RGB = 0x31D4F0;
    public static final int LIGHT_RGB = 0x7CEFFF;
    public static final double COLUMN_HEIGHT = 7.0, COLUMN_BELOW = 1.0;
    public static final double COLUMN_CORE = 0.12, COLUMN_GLOW = 0.55;
    public static final int COLUMN_SEGMENTS = 8;
    public static final double RENDER_DISTANCE = 96;

    // --- Engine tuning ---
    public static final double POP = 0.25, SPIN = 1.4, BOB = 0.06, BOB_PERIOD = 2.2;
    /** Floor anchor: the mote's bottom sits this far above the ground top, searched this far below. */
    public static final double HOVER_GAP = 0.35, GROUND_SEARCH = 4.0;
    /** Sink below the spawn point when no ground is in reach. */
    public static final double NO_GROUND_DROP = 0.5;
    public static final double SETTLE_FROM = 0.15, SETTLE_TO = 1.2, UNSETTLE = 0.3;
    /** Amounts from which 3 and 5 satellites appear. */
    public static final long SATELLITES_FROM = 900, MORE_SATELLITES_FROM = 4000;
    public static final double SATELLITE_SIZE = 0.28;
    public static final int TRAIL = 6;
    public static final double TRAIL_STEP = 0.04;
    public static final double ABSORB_LEN = 0.35, ABSORB_TRIGGER = 2.5, ABSORB_TOWARD_SOURCE = 0.35;

    private SoulsMotesMath() {}

    // --- Size ---
    public static double killSize(long amount) {
        return logSize(amount, KILL_FROM, KILL_TO, KILL_MIN, KILL_MAX);
    }

    public static double remnantSize(long amount) {
        return logSize(amount, REMNANT_FROM, REMNANT_TO, REMNANT_MIN, REMNANT_MAX);
    }

    /** Satellite count for an amount: 0, 3 or 5. */
    public static int satellites(long amount) {
        return amount >= MORE_SATELLITES_FROM ? 5 : amount >= SATELLITES_FROM ? 3 : 0;
    }

    public static float lightRadius(double size) {
        // Radius 3 + 8*size, held to 3..10; e.g. size 0.6 gives 7.8.
        return (float) Math.clamp(3 + 8 * size, 3, 10);
    }

    public static float lightIntensity(double size) {
        return (float) Math.clamp(1.2 + 2 * size, 1.2, 3);
    }

    // --- Engine behaviors ---
    public static double pop(double age) {
        if (age >= POP) {
            return 1;
        }
        double t = clamp01(age / POP);
        // Starts at 0 and overshoots above 1 mid-pop (sin bump) before landing on 1 at POP.
        return 1 + 0.25 * Math.sin(Math.PI * t) - Math.pow(1 - t, 3);
    }

    /** Vertical float offset of amplitude BOB, one cycle per BOB_PERIOD seconds. */
    public static double bob(double age, double phase) {
        return BOB * Math.sin(6.283185307179586 * age / BOB_PERIOD + phase);
    }

    public static double settle(double age) {
        // Ease runs from SETTLE_FROM to SETTLE_TO, so it is 0 for the first 0.15 s and 1 from 1.2
        // s.
        return easeInOut(clamp01((age - SETTLE_FROM) / (SETTLE_TO - SETTLE_FROM)));
    }

    public static double unsettle(double since) {
        return 1 - easeInOut(clamp01(since / UNSETTLE));
    }

    /** Rest height above the ground below the spawn point, never above the spawn point itself. */
    public static double hoverY(double spawnY, double groundTop, double size) {
        // Falls back to a fixed drop when there is no ground (NaN), the ground is above the spawn
        // point, or it lies beyond GROUND_SEARCH.
        if (Double.isNaN(groundTop) || groundTop > spawnY || spawnY - groundTop > GROUND_SEARCH) {
            return spawnY - NO_GROUND_DROP;
        }
        // Centre sits half the size plus HOVER_GAP above ground; min keeps motes from rising above
        // where they spawned.
        return Math.min(spawnY, groundTop + size / 2 + HOVER_GAP);
    }

    public static double trailScale(int i) {
        // Shrinks 0.12 per trail step from 0.8, floored at 0.12 from index 6 on.
        return Math.max(0.12, 0.8 - 0.12 * i);
    }

    /** Grows from 1x to 4x over ABSORB_LEN seconds. */
    public static double absorbScale(double s) {
        return 1 + 3 * easeOut(clamp01(s / ABSORB_LEN));
    }

    public static float absorbGlow(double s) {
        return (float) (1 - clamp01(s / ABSORB_LEN));
    }

    /** Scale while homing: full size at ABSORB_TRIGGER distance and beyond, 0.3 on arrival. */
    public static double homingShrink(double distance) {
        // Linear in distance: halfway to ABSORB_TRIGGER (1.25) gives 0.65.
        return 0.3 + 0.7 * clamp01(distance / ABSORB_TRIGGER);
    }

    public static double remnantShrink(double since) {
        return 1 - clamp01(since / ABSORB_LEN);
    }

    static double logSize(long amount, double from, double to, double min, double max) {
        // Amounts below 1 are treated as 1 so log10 stays finite; amounts at or under FROM give
        // MIN.
        double a = Math.max(1, amount);
        // E.g. a kill of 707 Souls sits halfway between 50 and 10 000 in log terms, giving size
        // 0.375.
        double k = clamp01((Math.log10(a) - Math.log10(from)) / (Math.log10(to) - Math.log10(from)));
        return min + (max - min) * k;
    }

    static double clamp01(double t) {
        return t < 0 ? 0 : Math.min(1, t);
    }

    static double easeOut(double t) {
        return 1 - Math.pow(1 - t, 3);
    }

    static double easeInOut(double t) {
        // Cubic ease-in-out, symmetric around t = 0.5 where both branches give 0.5.
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }
}
