package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Heizen pure math (no MC runtime beyond {@link Vec3}).
 * The edge is summoned at a caster-relative point (ahead, above) and launched
 * along the summon→impact direction.
 */
public final class GintoHeizenMath {
    private GintoHeizenMath() { }

    // ── Geometry (blocks) ────────────────────────────────────────────────────
    public static final double SECTION      = 1.5;
    public static final double LENGTH       = 4.0;
    public static final double ABOVE        = 4.5;
    public static final double AHEAD        = 2.5;
    public static final double DRAW_BACK    = 0.4;
    public static final double PIERCE       = 2.2;
    public static final double RANGE        = 16.0;
    public static final double TARGET_INFLATE = 0.5;
    public static final double MIN_RANGE    = 3.0;
    public static final double SIDE_STEP    = 0.5;
    public static final double DROP_DEPTH   = 24.0;

    // ── Timing (seconds) ─────────────────────────────────────────────────────
    public static final double STANCE       = 0.12;
    public static final double CROSS        = 0.32;
    public static final double CHANT        = 0.60;
    public static final double RAISE        = 0.72;
    public static final double FINGERS      = 0.85;
    public static final double CHANT_LEN    = 1.00;
    public static final double SUMMON       = 0.85;
    public static final double SUMMON_LEN   = 0.30;
    public static final double ANTICIPATION = 0.12;
    public static final double LAUNCH       = 1.40;
    public static final double LAUNCH_AT    = 0.08;
    public static final double LAUNCH_LEN   = 0.55;
    public static final double SPEED        = 45.0;
    public static final double FLIGHT_MIN   = 0.15;
    public static final double SINK         = 0.08;
    public static final double EMBED        = 0.50;
    public static final double CRUMBLE_LEN  = 0.80;
    public static final double IMPACT_LEN   = 1.40;
    public static final double TAIL         = 0.20;

    // ── Collision / damage / CC ──────────────────────────────────────────────
    public static final double DAMAGE        = 14.0;
    public static final double BLOCK_RADIUS  = 0.85;
    public static final double IMPACT_RADIUS = 1.5;
    public static final double IMPACT_HEIGHT = 2.5;
    public static final int    PIN_TICKS     = 10;

    // ── Knockback shaping ────────────────────────────────────────────────────
    public static final double KNOCK_OUT     = 0.5;
    public static final double KNOCK_UP      = 0.25;

    // ── Beat lengths (seconds) ───────────────────────────────────────────────
    public static final double HOVER_LEN     = 0.6;
    public static final double FLY_LEN       = 0.2;
    public static final double JOLT_LEN      = 0.12;

    // ── Camera / tuning ──────────────────────────────────────────────────────
    public static final double SHAKE_RADIUS  = 24.0;
    public static final double AIM_EXTRA     = 0.3;
    public static final double TRACK_TAU     = 0.12;

    // ── Rounding / vector helpers ────────────────────────────────────────────

    static double r3(double v) { return GintoKitMath.r3(v); }

    static double r4(double v) { return GintoKitMath.r4(v); }

    static Vec3 round4(Vec3 v) { return new Vec3(r4(v.x), r4(v.y), r4(v.z)); }

    static Vec3 round3(Vec3 v) { return new Vec3(r3(v.x), r3(v.y), r3(v.z)); }

    /** Unit vector, or zero for a (near-)zero input. */
    static Vec3 norm(Vec3 v) {
        double n = v.length();
        return n < 1e-9 ? Vec3.ZERO : v.scale(1.0 / n);
    }

    // ── Spatial reduction ────────────────────────────────────────────────────

    /** Which surface a crosshair reduces to. */
    public enum AimKind { ENTITY, BLOCK, DROP, FLOAT }

    /** A raw crosshair → clamped point + its kind. */
    public record Aim(AimKind kind, Vec3 centre, boolean pushed, Vec3 f) { }

    /**
     * Reduce the crosshair + facing to a clamped impact point: entity feet, a
     * block hit (side hits are nudged out along the face normal and dropped to
     * that column's floor), or a far point at range dropped onto the floor.
     * The point is then pushed out along the caster's horizontal facing so it
     * lies at least {@link #MIN_RANGE} ahead.
     *
     * {@code ground} may be {@code null}, in which case no drop is applied.
     */
    public static Aim resolveAim(Vec3 eye, Vec3 look, Vec3 feet,
            Vec3 entityFeet, Vec3 blockPoint, Vec3 blockNormal, Ground ground) {
        // Horizontal facing comes from the look vector flattened to y = 0; looking straight up or
        // down leaves it zero, so 108 falls back to -Z.
        Vec3 fl = norm(look);
        Vec3 nf = norm(new Vec3(fl.x, 0, fl.z));
        Vec3 f = nf.lengthSqr() > 0 ? nf : new Vec3(0, 0, -1);

        AimKind kind;
        Vec3 c;
        if (entityFeet != null) {
            kind = AimKind.ENTITY;
            c = entityFeet;
        } else if (blockPoint != null && blockPoint.subtract(eye).length() <= RANGE + 1e-9) {
            kind = AimKind.BLOCK;
            // Top face: use the hit point as is.
            if (blockNormal != null && blockNormal.y > 0.5) {
                c = blockPoint;
            } else {
                // Side hit: send it out and down to that column's floor.
                Vec3 n = blockNormal == null ? Vec3.ZERO : blockNormal;
                // Half a block out along the face normal puts the point in the open column beside
                // the hit face, so the floor search starts outside the block.
                Vec3 p = blockPoint.add(n.scale(0.5));
                double g = drop(ground, p);
                c = new Vec3(p.x, Double.isNaN(g) ? p.y : g, p.z);
            }
        } else {
            Vec3 e = eye.add(fl.scale(RANGE));
            double g = drop(ground, e);
            // FLOAT means no floor was found within DROP_DEPTH below the far point; the point then
            // stays in the air at eye + 16 blocks along the look.
            kind = Double.isNaN(g) ? AimKind.FLOAT : AimKind.DROP;
            c = new Vec3(e.x, Double.isNaN(g) ? e.y : g, e.z);
        }

        // Distance ahead is measured along the flat facing only; sideways offset does not count.
        // Example: a point 1.2 ahead gets pushed out by 1.8 to reach 3.0.
        double ahead = c.subtract(feet).dot(f);
        boolean pushed = ahead < MIN_RANGE;
        if (pushed) c = c.add(f.scale(MIN_RANGE - ahead));
        return new Aim(kind, round3(c), pushed, round4(f));
    }

    /** Drop the point to the column floor under it; {@code NaN} = none in reach. */
    private static double drop(Ground ground, Vec3 p) {
        if (ground == null) return Double.NaN;
        double g = ground.at(p.x, p.z, p.y);
        // A floor more than DROP_DEPTH (24) below the start point counts as none, so aiming over a
        // deep drop gives FLOAT or keeps the side hit's height.
        return Double.isNaN(g) || p.y - g > DROP_DEPTH ? Double.NaN : g;
    }

    /** Floor height of the column at (x, z) searched from y; {@code NaN} when none. */
    @FunctionalInterface
    public interface Ground {
        double at(double x, double z, double y);
    }

    /** Euler (pitch, yaw, roll in DEGREES) aiming the block along {@code dir}. */
    public static double[] blockEuler(Vec3 dir) {
        Vec3 d = norm(dir);
        return new double[] {
                r4(Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, d.y))))),
                r4(Math.toDegrees(Math.atan2(d.x, d.z))),
                0
        };
    }

    /** Anchor centre: ABOVE up + AHEAD along the facing (caster-relative). */
    public static Vec3 summonCentre(Vec3 feet, Vec3 f) {
        // Example: feet (0,64,0) and facing (0,0,-1) give the centre (0,68.5,-2.5).
        return feet.add(0, ABOVE, 0).add(f.scale(AHEAD));
    }

    // ── Launch trajectory ────────────────────────────────────────────────────

    /** Everything resolved once the edge is anchored, in world space. */
    public record Plan(Vec3 centre, Vec3 dir, double[] euler,
            Vec3 tip0, Vec3 tipBack, Vec3 impact, Vec3 tipEnd,
            double distance, double flight, double impactT, double descentDeg) { }

    public static Plan launchPlan(Vec3 feet, Vec3 f, Vec3 impact) {
        return launchPlan(feet, f, impact, 0);
    }

    /** Resolve the whole launch from the summon → impact vector (caster-relative tip). */
    public static Plan launchPlan(Vec3 feet, Vec3 f, Vec3 impact, double holdSeconds) {
        Vec3 s = summonCentre(feet, f);
        Vec3 dir = norm(impact.subtract(s));
        // The tip starts half the length (2.0) ahead of the centre along the launch direction;
        // DRAW_BACK (0.4) then pulls it back for the windup.
        Vec3 tip0 = s.add(dir.scale(LENGTH / 2));
        Vec3 tipBack = tip0.subtract(dir.scale(DRAW_BACK));
        double dist = impact.subtract(tipBack).length();
        // Flight never goes below FLIGHT_MIN, so short throws still show travel. Example: 9 blocks
        // / 45 gives 0.2 s, while 4.5 blocks gives 0.1, raised to 0.15.
        double flight = r3(Math.max(FLIGHT_MIN, dist / SPEED));
        // The extra delay shifts the launch; the impact follows one flight later.
        double impactT = r3(LAUNCH + holdSeconds + flight);
        return new Plan(
                round4(s), round4(dir), blockEuler(dir),
                round4(tip0), round4(tipBack),
                round4(impact), round4(impact.add(dir.scale(PIERCE))),
                r3(dist), flight, impactT,
                r3(Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -dir.y))))));
    }

    public record Schedule(double summon, double summoned, double anticipate,
            double launchClip, double launch, double impact, double sunk,
            double crumble, double gone, double impactEnd, double casterFree, double end) { }

    public static Schedule schedule(Plan p) {
        return schedule(p, 0);
    }

    public static Schedule schedule(Plan p, double holdSeconds) {
        double impact = p.impactT();
        // Every launch-relative time below moves with holdSeconds, and impactT in the plan must
        // have been built with the same hold, or impact may fall before launch.
        double launch = r3(LAUNCH + holdSeconds);
        return new Schedule(
                SUMMON, r3(SUMMON + SUMMON_LEN),
                r3(launch - ANTICIPATION), r3(launch - LAUNCH_AT), launch,
                impact,
                r3(impact + SINK), r3(impact + EMBED), r3(impact + EMBED + CRUMBLE_LEN),
                r3(impact + IMPACT_LEN),
                r3(launch - LAUNCH_AT + LAUNCH_LEN),
                r3(Math.max(impact + EMBED + CRUMBLE_LEN, impact + IMPACT_LEN) + TAIL));
    }

    // ── Direction smoothing ──────────────────────────────────────────────────

    /** Frame-rate-independent ease toward a fresh aim. {@code current} null → snap. */
    public static Vec3 easeAim(Vec3 current, Vec3 target, double dt) {
        if (current == null) return target;
        // The exponential factor gives the same convergence over a span whatever the frame split:
        // after dt = TRACK_TAU (0.12 s) about 63% of the gap is closed.
        double k = 1 - Math.exp(-dt / TRACK_TAU);
        return current.add(target.subtract(current).scale(k));
    }

    // ── Block transform sampler ──────────────────────────────────────────────

    private static double smooth(double u) { return u * u * (3 - 2 * u); }

    /**
     * The block's world tip at time t along one straight vector; {@code null}
     * before the summon and once it crumbles (vanishes).
     */
    public static Vec3 blockTip(Plan p, Schedule sc, double t) {
        // The block stays at tipEnd until sc.gone(), so it remains drawn through the embed and
        // crumble phases and only then returns null.
        if (t < sc.summon() || t >= sc.gone()) return null;
        if (t < sc.anticipate()) return p.tip0();
        if (t < sc.launch()) {
            // Smoothstep gives an eased draw-back with zero speed at both ends.
            return GintoKitMath.lerp(p.tip0(), p.tipBack(),
                    smooth((t - sc.anticipate()) / (sc.launch() - sc.anticipate())));
        }
        if (t < sc.impact()) {
            // Flight is linear: constant speed from tipBack to impact.
            return GintoKitMath.lerp(p.tipBack(), p.impact(),
                    (t - sc.launch()) / (sc.impact() - sc.launch()));
        }
        if (t < sc.sunk()) {
            double u = (t - sc.impact()) / (sc.sunk() - sc.impact());
            // Ease-out over SINK: the block sinks PIERCE blocks past the impact, fast at first and
            // then settling.
            return GintoKitMath.lerp(p.impact(), p.tipEnd(), 1 - (1 - u) * (1 - u));
        }
        return p.tipEnd();
    }

    // ── Collision and damage ─────────────────────────────────────────────────

    /** How a body met the edge: pierced by the block or caught in the impact area. */
    public enum Hit { NONE, PIERCED, IMPACT }

    /** Shortest distance between two segments. */
    public static double segmentDistance(Vec3 p0, Vec3 p1, Vec3 q0, Vec3 q1) {
        final double eps = 1e-12;
        Vec3 u = p1.subtract(p0);
        Vec3 v = q1.subtract(q0);
        Vec3 w = p0.subtract(q0);
        double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
        double D = a * c - b * b;
        double sc, sN, sD = D, tc, tN, tD = D;
        // Near-parallel segments: s is fixed at p0 and t is solved alone, which avoids dividing by
        // a near-zero determinant.
        if (D < eps) { sN = 0; sD = 1; tN = e; tD = c; }
        else {
            sN = b * e - c * d; tN = a * e - b * d;
            if (sN < 0) { sN = 0; tN = e; tD = c; }
            else if (sN > sD) { sN = sD; tN = e + b; tD = c; }
        }
        // When t clamps to an end of q, s is recomputed against that end point and clamped to [0,
        // 1] through sN/sD.
        if (tN < 0) { tN = 0; sN = Math.max(0, Math.min(a, -d)); sD = a; }
        else if (tN > tD) { tN = tD; sN = Math.max(0, Math.min(a, -d + b)); sD = a; }
        sc = Math.abs(sN) < eps ? 0 : sN / sD;
        tc = Math.abs(tN) < eps ? 0 : tN / tD;
        return w.add(u.scale(sc)).subtract(v.scale(tc)).length();
    }

    /** The victim's vertical segment vs the embedded block, then vs the impact area. */
    public static Hit hitKind(Plan p, Vec3 feet, double width, double height) {
        // The block is tested as its final embedded segment, running LENGTH back from tipEnd, not
        // as its position during flight.
        Vec3 pa = p.tipEnd().subtract(p.dir().scale(LENGTH));
        Vec3 pb = p.tipEnd();
        if (segmentDistance(pa, pb, feet, feet.add(0, height, 0)) <= BLOCK_RADIUS + width / 2) return Hit.PIERCED;
        double dy0 = feet.y - p.impact().y;
        double dy1 = dy0 + height;
        // Horizontal distance; the vertical band is checked separately.
        double h = Math.hypot(feet.x - p.impact().x, feet.z - p.impact().z);
        // The vertical band allows bodies whose top is up to 0.5 below the impact point, and whose
        // feet are below IMPACT_HEIGHT above it.
        if (h <= IMPACT_RADIUS + width / 2 && dy1 > -0.5 && dy0 < IMPACT_HEIGHT) return Hit.IMPACT;
        return Hit.NONE;
    }

    /** The hit's damage: {@link #DAMAGE} on any hit, otherwise zero. */
    public static double impactDamage(Plan p, Vec3 feet, double width, double height) {
        return hitKind(p, feet, width, height) == Hit.NONE ? 0 : DAMAGE;
    }

    /** Shaped knockback: out from the impact point (or along the launch) + up. */
    public static Vec3 knockback(Plan p, Vec3 feet) {
        Vec3 out = new Vec3(feet.x - p.impact().x, 0, feet.z - p.impact().z);
        // A body standing almost on the impact point has no outward direction, so it is pushed
        // along the flat launch direction. A purely vertical launch leaves only the upward push.
        if (out.lengthSqr() < 1e-6) out = new Vec3(p.dir().x, 0, p.dir().z);
        out = norm(out);
        return new Vec3(out.x * KNOCK_OUT, KNOCK_UP, out.z * KNOCK_OUT);
    }

    /** A sound cue and its start time in seconds. */
    public record SoundEvent(String sound, double at) { }

    /** The cast's sound cues in order. */
    public static List<SoundEvent> soundSchedule(Schedule sc) {
        return List.of(
                new SoundEvent("summon", sc.summon()),
                new SoundEvent("launch", sc.launch()),
                new SoundEvent("impact", sc.impact()),
                new SoundEvent("crumble", sc.crumble()));
    }

    /** Seconds the caster stays rooted with no extra delay. */
    public static double rootedUntil() {
        return LAUNCH;
    }

    /** Seconds the caster stays rooted when the launch is delayed by {@code extra}. */
    public static double rootedUntil(double extra) {
        return r3(LAUNCH + extra);
    }
}
