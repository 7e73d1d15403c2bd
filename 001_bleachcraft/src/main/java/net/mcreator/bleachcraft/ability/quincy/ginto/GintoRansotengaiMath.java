package net.mcreator.bleachcraft.ability.quincy.ginto;

import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.control.MovementImpairmentImmunity;

/**
 * Pure functions for Ginto's Ransotengai: the strands' reveal/cinch/fray state,
 * their deterministic per-strand parameters, the control windows (immune /
 * rooted / kneel-stun) and the bracer surface UV mapping.
 */
public final class GintoRansotengaiMath {

    private GintoRansotengaiMath() {}

    // ---------------------------------------------------------------- scale

    /** Player model scale (15/16). */
    public static final double PLAYER_SCALE = 0.9375;
    /** One model pixel in blocks at player scale. */
    public static final double PX = (1.0 / 16.0) * PLAYER_SCALE;

    // ------------------------------------------------------------- threads

    /** Slack hang below the hand. */
    public static final double SLACK = 0.24;
    /** Straight run at the hand before the sag starts. */
    public static final double EMIT = 0.16;
    /** Deploy begins. */
    public static final double DRAW_FROM = 0.2;
    /** Time the deploy takes. */
    public static final double DRAW_LEN = 0.4;
    /**
     * Declared but never read in this file.
     */
    public static final double COIL = 0.3;
    /** Horizontal speed at which motion adds the full {@link #MOTION_BOOST} to the flow. */
    public static final double MOTION_REF = 6.7;
    /** Deploy finished; the cinch starts here. */
    public static final double PULL = 0.62;

    // --------------------------------------------------------------- cinch

    /** Length of the cinch window. */
    public static final double CINCH_LEN = 0.18;
    /** Length of the cast clip. */
    public static final double CAST_LEN = 1.1;

    // --------------------------------------------------------------- roots

    /** The caster stays rooted until this age. */
    public static final double ROOTED_UNTIL = 0.62;

    public static boolean isRooted(double t) {
        // Rooting covers ages 0 up to but not including ROOTED_UNTIL; negative ages are never
        // rooted, so a cast whose clock has not started leaves the caster free.
        return t >= 0.0 && t < ROOTED_UNTIL;
    }

    // ------------------------------------------------------ control windows

    /** Length of the control-immunity window. */
    public static final double BUFF = 10.0;
    /**
     * Equal to BUFF yet read nowhere in this file.
     */
    public static final double END = 10.0;
    /** Kneel (stun) clip after the catch ends. */
    public static final double KNEEL_LEN = 2.5;
    /** Rise clip after the kneel. */
    public static final double RISE_LEN = 0.7;
    /** Tail after the rise before the cast fully ends. */
    public static final double TAIL_LEN = 0.3;
    /** Control source of the kneel stun. */
    public static final String STUN_SOURCE = "quincy_ransotengai_kneel";

    // ------------------------------------------------------ motion-driven

    /** How much horizontal motion speeds up the strand flow. */
    public static final double MOTION_BOOST = 0.5;

    /** One hand. {@code side} is +1 for the right and -1 for the mirrored left. */
    public record Arm(String id, int index, String bone, int side) {}

    public static final Arm RIGHT = new Arm("arm_r", 0, "rightNormal", +1);
    public static final Arm LEFT = new Arm("arm_l", 1, "leftNormal", -1);

    /** Bracer prism in model pixels: depth 4, length 12 down from the top at 24,
     * inner face 4 px from the bone axis, width 4 (3 on slim arms). */
    public static final double ARM_DEPTH = 4.0;
    public static final double ARM_LENGTH = 12.0;
    public static final double ARM_TOP = 24.0;
    public static final double ARM_INNER = 4.0;
    public static final double ARM_WIDTH_MALE = 4.0;
    public static final double ARM_WIDTH_FEMALE = 3.0;

    /** Face tagging for {@link #nearestFace}. */
    public enum Face { BACK, OUTER, FRONT, INNER }

    /**
     * Render state at age {@code t} (seconds).
     *
     * @param reveal 0→1 over the draw window
     * @param cinch  0→1→0 over the cinch window after the pull
     * @param fray   0→1 over {@link #FRAY_LEN} after the end
     */
    public record State(boolean visible, double reveal, double cinch, double fray) {}

    /** Which player animation drives the body and how far in it is. */
    public record Phase(String clip, double time) {}

    /** One strand's per-slot parameters, derived from hashes in {@link #strand}. */
    public record Strand(double turns, double speed, double phase, double period, double gapPhase,
            double lag, double frayLag, double width, double glint, boolean dips) {}

    // -------------------------------------------------------------- round

    static double r3(double v) { return Math.round(v * 1000.0) / 1000.0 + 0.0; }

    /** Round to 4 decimal places. */
    static double r4(double v) { return Math.round(v * 10000.0) / 10000.0 + 0.0; }

    private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    /** Cubic ease over [e0,e1]. */
    private static double smooth(double e0, double e1, double x) {
        // Returns NaN when e0 equals e1, because the division becomes 0/0.
        double u = clamp01((x - e0) / (e1 - e0));
        // Hermite smoothstep: u=0.5 gives 0.5·0.5·2 = 0.5, and the slope is zero at both ends.
        return u * u * (3.0 - 2.0 * u);
    }

    // ----------------------------------------------------- bracer surface

    /** Surface width of the bracer for the arm size — 4 default, 3 slim. */
    public static double armWidth(boolean slim) { return slim ? ARM_WIDTH_FEMALE : ARM_WIDTH_MALE; }

    /** The bracer's surface perimeter around its four faces. */
    public static double perimeter(boolean slim) { return 2.0 * (armWidth(slim) + ARM_DEPTH); }

    /**
     * Surface arclength of a point on one of the bracer's four faces, walked in a
     * single loop BACK, OUTER, FRONT, INNER; {@code a} spans the face's width and
     * {@code b} its depth, clamped so an off-face point lands on the face.
     */
    public static double surfaceS(Face face, double a, double b, boolean slim) {
        double w = armWidth(slim);
        double d = ARM_DEPTH;
        // The width coordinate runs from 0 to w and the depth coordinate is centred on zero,
        // running from -d/2 to +d/2.
        double ca = Math.min(w, Math.max(0.0, a));
        double cb = Math.min(d / 2.0, Math.max(-d / 2.0, b));
        return switch (face) {
            case BACK -> ca;
            // OUTER runs from +d/2 down to -d/2, so the loop continues in the same direction
            // around the bracer; with w=4 and d=4, b=+2 maps to 4 and b=-2 maps to 8.
            case OUTER -> w + (d / 2.0 - cb);
            // FRONT walks the width backwards, so a=w lands at w+d and a=0 lands at 2w+d; the loop
            // therefore stays continuous from corner to corner.
            case FRONT -> w + d + (w - ca);
            // INNER closes the loop: b=+d/2 reaches 2w+2d, which is the whole perimeter, so u=1
            // coincides with u=0 at the BACK start.
            case INNER -> 2.0 * w + d + (cb + d / 2.0);
        };
    }

    /**
     * The face whose plane lies nearest the point. Strict {@code <} over the {BACK,
     * OUTER, FRONT, INNER} order breaks ties toward the earlier face.
     */
    public static Face nearestFace(Arm arm, double[] p, boolean slim) {
        double w = armWidth(slim);
        double d = ARM_DEPTH;
        // Multiplying by side mirrors the left arm so both hands share one frame; a=0 is the inner
        // face and a=w is the outer face.
        double a = arm.side() * p[0] - ARM_INNER; // a 0..w spans the arm's width
        double b = p[2];
        double[] dist = { Math.abs(b - d / 2.0), Math.abs(a - w),
                Math.abs(b + d / 2.0), Math.abs(a) };
        Face best = Face.BACK;
        // The 1e-9 margin keeps ties within rounding on the earlier face, so an exact corner
        // always resolves to the first face in enum order.
        for (Face f : Face.values()) if (dist[f.ordinal()] < dist[best.ordinal()] - 1e-9) best = f;
        return best;
    }

    /**
     * Normalised (u, v) of a bracer point: u is the surface arclength over the
     * perimeter, v runs down the arm from its top.
     *
     * @param face which face to place it on; {@code null} picks the nearest
     */
    public static double[] armSurfaceUV(Arm arm, double[] p, boolean slim, Face face) {
        Face f = face != null ? face : nearestFace(arm, p, slim);
        double a = arm.side() * p[0] - ARM_INNER;
        double b = p[2];
        // v is 0 at ARM_TOP and 1 at 12 px below it; points outside the bracer height are not
        // clamped, so v can fall outside [0,1].
        return new double[] { surfaceS(f, a, b, slim) / perimeter(slim), (ARM_TOP - p[1]) / ARM_LENGTH };
    }

    /**
     * Which face a cube face along {@code axis} at {@code sign} lies on for this
     * arm; the outer face is the one facing the hand's side. Any axis other than
     * X (0) or Z (2) gives {@code null}.
     */
    public static Face faceOf(Arm arm, int axis, int sign) {
        if (axis == 2) return sign > 0 ? Face.BACK : Face.FRONT;
        // Outer is the face on the hand's own side: on the left arm (side -1), sign -1 is OUTER.
        if (axis == 0) return sign == arm.side() ? Face.OUTER : Face.INNER;
        return null;
    }

    // -------------------------------------------------------- thread state

    /**
     * Render state at age {@code caughtAt}.
     *
     * @param endAt age when the catch resolves; the fray ramp unwinds the
     *        strands from there
     */
    public static State strandState(double caughtAt, double endAt) {
        // strands show from the draw until the fray has run out
        boolean visible = caughtAt >= DRAW_FROM && caughtAt < endAt + FRAY_LEN;

        // Example: at age 0.4, (0.4-0.2)/0.4 gives a reveal of 0.5.
        double reveal = clamp01((caughtAt - DRAW_FROM) / DRAW_LEN);

        // quick snap in, then ease back out over the rest of the cinch window
        double cinch;
        double cc = caughtAt - PULL;
        if (cc < 0) cinch = 0;
        else if (cc < 0.04) cinch = smooth(0, 0.04, cc);
        else cinch = 1 - smooth(0.04, CINCH_LEN, cc);

        // Stays 0 before endAt; at endAt+0.3, fray is 0.5.
        double fray = clamp01((caughtAt - endAt) / FRAY_LEN);

        return new State(visible, r4(reveal), r4(cinch), r4(fray));
    }

    /**
     * Flow time: age since the draw plus a boost from the distance travelled
     * since then, scaled by {@link #MOTION_REF}.
     */
    public static double flowTime(double t, double distSinceDraw) {
        // Example: t=1.2 with 3.35 blocks travelled gives 1.0 + 0.5·3.35/6.7 = 1.25.
        return r4(Math.max(0.0, t - DRAW_FROM) + MOTION_BOOST * distSinceDraw / MOTION_REF);
    }

    /** One tick's flow step, boosted by horizontal speed like {@link #flowTime}. */
    public static double flowStep(double dtSeconds, double hSpeed) {
        // At hSpeed = MOTION_REF the step is 1.5× dt; when standing still it equals dt.
        return dtSeconds * (1.0 + MOTION_BOOST * hSpeed / MOTION_REF);
    }

    /** Which player animation drives the body now, and how far in it is: the cast
     * clip first, then kneel and rise after {@code endAt}; {@code null} otherwise. */
    public static Phase playerPhase(double t, double endAt) {
        // The cast clip takes precedence, so if endAt falls before CAST_LEN the kneel clip is held
        // off until the cast clip has finished.
        if (t >= 0.0 && t < CAST_LEN) return new Phase("ginto_ransotengai_cast", t);
        if (t >= endAt && t < endAt + KNEEL_LEN) return new Phase("ginto_ransotengai_kneel", t - endAt);
        if (t >= endAt + KNEEL_LEN && t < endAt + KNEEL_LEN + RISE_LEN) {
            return new Phase("ginto_ransotengai_rise", t - endAt - KNEEL_LEN);
        }
        return null;
    }

    public static boolean isImmune(double t) {
        return t >= 0.0 && t < BUFF;
    }

    public static boolean isStunned(double t, double endAt) {
        // Covers the same interval as the kneel clip in playerPhase, so the stun and the kneel
        // pose begin and end together.
        return t >= endAt && t < endAt + KNEEL_LEN;
    }

    /** True when the immunity window is active and the control would impair movement. */
    public static boolean rejectsControl(double t, CombatControlType type, boolean locksMovement) {
        // Outside the 10 s window every control request is let through, whatever its type.
        return isImmune(t) && MovementImpairmentImmunity.rejects(type, locksMovement);
    }

    /** Age when the whole cast ends: after the kneel, rise and tail. */
    public static double castEnd(double endAt) { return r3(endAt + KNEEL_LEN + RISE_LEN + TAIL_LEN); }

    // ------------------------------------------- per-strand parameters

    public static final double FRAY_LEN = 0.6;

    public static int rtHashU(int x) {
        // Integer multiply overflow is intentional; Java wraps int arithmetic, which keeps the
        // mixing deterministic on every platform.
        x ^= x >>> 16; x *= 0x7feb352d;
        x ^= x >>> 15; x *= 0x846ca68b;
        x ^= x >>> 16; return x;
    }

    /** Deterministic hash in [0, 1] for strand {@code i}, channel {@code k}. */
    public static double rtHash(int i, int k, double seed) {
        // The seed is quantised to steps of 1/977, so seeds that truncate to the same int produce
        // identical strands.
        int h = i * 0x2c9277b5 + k * 0xac564b05 + ((int) (seed * 977.0) + 13) * 0x19660d;
        // Reading the int as unsigned and dividing by 2^32-1 maps it into the closed range [0,1].
        return Integer.toUnsignedLong(rtHashU(h)) / 4294967295.0;
    }

    /** Derives one strand's parameters from eleven hash channels of (i, seed). */
    public static Strand strand(int i, double seed, double crawl, double spread,
            double[] pitch, double[] gapPeriod, double stagger, double width, double dipShare) {
        double[] h = new double[11];
        for (int k = 0; k < h.length; k++) h[k] = rtHash(i, k, seed);
        // h[1] only picks the winding direction, so about half the strands wind opposite to the
        // others.
        return new Strand(
                (pitch[0] + (pitch[1] - pitch[0]) * h[0]) * (h[1] < 0.5 ? -1 : 1),
                crawl * (1.0 - spread + 2.0 * spread * h[2]), // crawl, varied by ±spread
                h[3], // phase
                gapPeriod[0] + (gapPeriod[1] - gapPeriod[0]) * h[4],
                h[5],                       // gap phase
                stagger * h[6],             // lag desync
                h[7],                       // frayLag desync
                width * (0.75 + 0.5 * h[8]), // width, ×0.75-1.25
                h[9],                       // glint phase
                h[10] <= dipShare);         // dips for a dipShare fraction of strands
    }
}
