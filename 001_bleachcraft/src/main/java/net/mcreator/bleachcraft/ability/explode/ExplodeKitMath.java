package net.mcreator.bleachcraft.ability.explode;

import net.minecraft.world.phys.Vec3;

/**
 * Pure math for the Explode kit: the numbers, frames and geometry functions the
 * casts share. Only net.minecraft.world.phys.Vec3 is used, as a plain value type.
 *
 * Coordinate convention of Frame:
 *   world position = feet + right*x + up*y + back*z
 * with look = (-sin yaw, 0, cos yaw) and back = -look. So +Z in a pose offset is
 * BEHIND the caster.
 */
public final class ExplodeKitMath {

    private ExplodeKitMath() {}
    public static final double DEG = Math.PI / 180.0;

    // ── stamina model ───────────────────────────────────────────────
    public static final int AMMO_MAX = 30, AMMO_MAX_VOLLSTANDIG = 65;
    public static final int AMMO_REGEN_INTERVAL = 40, AMMO_RELOAD = 260;
    /** Stamina cap for the current form. */
    public static int ammoMax(boolean vollstandig) { return vollstandig ? AMMO_MAX_VOLLSTANDIG : AMMO_MAX; }

    // ── C — bomb kick ───────────────────────────────────────────────
    public static final int C_COST = 1, C_COOLDOWN = 140, C_LOCK = 20;
    public static final double C_DAMAGE = 36, C_DAMAGE_VOLLSTANDIG = 43.2, C_AOE = 3.0;
    public static final int C_SOFT_CC = 12;
    public static final double C_KNOCKBACK = 0.72;
    public static final double C_BOMB_SPEED = 2.05;
    public static final int C_BOMB_LIFE = 90, C_BOMB_ATTACH = 8;
    public static final double C_BOMB_HOMING = 0.20;
    public static final double C_BOMB_VISUAL = 1.0 / 3.0;
    public static final double C_TARGET_RANGE = 10, C_TARGET_ASSIST = 2.0, C_TARGET_CONE = 0.72;
    public static final String C_CLIP = "explode_kick";
    public static final int C_CLIP_TICKS = 22, C_LEAP_SOUND_TICK = 3;

    /** Foot path of the kick clip, one {x, y, z} frame-local key per step. */
    public static final double[][] KICK_FOOT = {
        {-0.117,0,0},{0.032,0.194,0.561},{-0.04,0.005,0.34},{-0.233,1.024,-0.371},{0.185,1.228,-0.38},
        {0.613,0.942,0.153},{-0.054,0.903,0.616},{-0.596,1.015,-0.091},{-0.125,1.113,-0.553}
    };

    /** Foot position on the kick path, linearly interpolated between keys;
     * the key index is clamped to the path. */
    public static double[] kickFootAt(double tSec) {
        // The key index is clamped to 0..7, so the last segment (keys 7 to 8) is used for any tSec
        // of 7 or more, and negative times use the first segment.
        int i = (int) clamp(Math.floor(tSec), 0, KICK_FOOT.length - 2);
        // u is clamped as well, so times past the last key stay on the final key and times before
        // zero stay on the first key; e.g. tSec 2.5 gives i 2, u 0.5, the midpoint of keys 2 and
        // 3.
        double u = clamp(tSec - i, 0, 1);
        double[] a = KICK_FOOT[i], b = KICK_FOOT[i + 1];
        return new double[]{a[0] + (b[0]-a[0])*u, a[1] + (b[1]-a[1])*u, a[2] + (b[2]-a[2])*u};
    }

    // ── X — frenzy ──────────────────────────────────────────────────
    public static final int X_COST = 8, X_COOLDOWN = 180, X_MISS_COOLDOWN = 120, X_WINDUP = 3;
    public static final int X_DASH_TICKS = 5;
    public static final double X_DASH_DISTANCE = 6.0, X_DASH_LANE = 1.1;
    public static final double X_DASH_DAMAGE = 6.0;
    public static final int X_DASH_HITSTUN = 14;
    public static final int X_FRENZY_SLASHES = 5, X_FRENZY_FIRST = 3, X_FRENZY_EVERY = 4;
    public static final double X_FRENZY_RING = 1.7;
    public static final double X_FRENZY_DAMAGE = 4.0;
    public static final int X_FRENZY_HITSTUN = 10;
    public static final double[][] X_FRENZY_ANGLES = {
        { 70, 0.10,-35}, {-110, 0.45, 40}, {160, 0.00,-80}, {-35, 0.55, 15}, {20, 0.15, 90}
    };
    public static final int X_FLIP_TICKS = 12;
    public static final double X_FLIP_BACK = 6.4, X_FLIP_UP = 3.2;
    public static final int X_FLIP_RELEASE_AT = 6;
    public static final int X_BOMBS = 3;
    public static final double X_BOMB_SPREAD = 40.0, X_BOMB_SPEED = 1.5, X_BOMB_HOMING = 0.45;
    public static final int X_BOMB_ARM = 2;
    public static final double X_BOMB_UP = 0.6;
    public static final int X_BOMB_LIFE = 50;
    public static final double X_BOMB_DAMAGE = 6.0, X_BOMB_AOE = 2.5;
    public static final int X_BOMB_HITSTUN = 10;
    public static final double X_BOMB_VISUAL = 1.0 / 3.0, X_BOMB_AIM_HEIGHT = 0.8;
    public static final int X_MISS_RECOVERY = 8;
    public static final int X_D1 = 8, X_F0 = 29, X_RELEASE = 35;
    public static final int X_LENGTH_HIT = 67;
    public static final int X_LENGTH_MISS = 26;

    /** Cast tick of frenzy slash k. */
    public static int frenzyTick(int k) { return X_D1 + X_FRENZY_FIRST + k * X_FRENZY_EVERY; }

    // ── Z — meltdown ────────────────────────────────────────────────
    // 10 orbs, half of them damaging, on a deterministic path: each curls up
    // around the caster, then arcs to its goal point.
    public static final int Z_COST = 12, Z_COOLDOWN = 160;
    public static final double Z_TARGET_RANGE = 24, Z_TARGET_CONE = 0.6, Z_FALLBACK_AHEAD = 12;
    public static final int Z_SPIN_TICKS = 14;
    public static final int Z_RELEASE_FROM = 7, Z_RELEASE_TO = 13; // orbs are released between these ticks
    public static final int Z_BOMBS = 10, Z_DAMAGING = 5;
    public static final double Z_DAMAGE = 5.0, Z_AOE = 2.0;
    public static final int Z_HITSTUN = 6;
    public static final double Z_VISUAL = 1.0 / 3.0;
    public static final int Z_CURL_TICKS = 8;
    public static final double Z_CURL_R0 = 0.8, Z_CURL_R1 = 2.6, Z_CURL_CLIMB = 1.6, Z_CURL_TURN = 300;
    public static final double Z_APEX_MIN = 3.5, Z_APEX_MAX = 6.5;
    public static final int Z_FIRST_HIT = 24, Z_EVERY = 3;
    public static final double Z_COSMETIC_RING_MIN = 1.5, Z_COSMETIC_RING_MAX = 3.2;
    public static final int Z_ROOT_TICKS = 20, Z_LENGTH = 59;
    public static final String Z_CLIP = "explode_meltdown";
    public static final int Z_CLIP_TICKS = 28;
    public static final double Z_CHEST = 1.15;

    /** One meltdown orb: release and arrival ticks, curl start angle, cosmetic
     * landing ring and arc apex. */
    public record Orb(int index, boolean damaging, int release, int arrive,
                      double a0, double cosmeticAngle, double cosmeticRing, double apex) {
        public int curlEnd() { return release + Z_CURL_TICKS; }
    }

    /** Seeded orb set: damaging and cosmetic orbs alternate, releases spread
     * linearly over the release window, damaging arrivals every Z_EVERY ticks
     * from Z_FIRST_HIT with each cosmetic one a tick later. */
    public static Orb[] meltdownOrbs(long seed) {
        Rng r = new Rng(seed);
        Orb[] out = new Orb[Z_BOMBS];
        for (int i = 0; i < Z_BOMBS; i++) {
            boolean damaging = (i % 2 == 0);
            int j = i / 2;                                        // 0..4 within its kind
            // Releases are spread across the release window by orb index; e.g. i 4 gives round(7 +
            // 6*4/9) = round(9.67) = 10, i 0 gives 7, and i 9 gives 13.
            int release = (int) Math.round(Z_RELEASE_FROM + (Z_RELEASE_TO - Z_RELEASE_FROM) * i / (double) (Z_BOMBS - 1));
            // Each orb starts 36 degrees further round, so ten orbs cover the full circle, plus up
            // to 20 degrees of seeded jitter.
            double a0 = (i * 36 + 20 * r.next()) * DEG;           // spread grid + jitter
            // Damaging orbs land at 24, 27, 30, 33, 36 and cosmetic orbs one tick later, at 25
            // through 37, so no two orbs land on the same tick.
            int arrive = damaging ? Z_FIRST_HIT + j * Z_EVERY : Z_FIRST_HIT + 1 + j * Z_EVERY;
            // Each draw advances the generator, so the call order here fixes every orb's values
            // for a given seed; reordering the draws changes every orb for the same seed.
            double ca = (i * 72 + 30 * r.next()) * DEG;
            double cr = Z_COSMETIC_RING_MIN + (Z_COSMETIC_RING_MAX - Z_COSMETIC_RING_MIN) * r.next();
            double apex = Z_APEX_MIN + (Z_APEX_MAX - Z_APEX_MIN) * r.next();
            out[i] = new Orb(i, damaging, release, arrive, a0, ca, cr, apex);
        }
        return out;
    }

    /** Curl offset in the caster's frame at progress u in [0, 1]. */
    public static double[] meltdownCurl(Orb orb, double u) {
        // 5.235987755982989 is 300 degrees in radians, so over the curl the orb sweeps 300 degrees
        // past its start angle.
        double a = orb.a0 + 5.235987755982989 * u;       // Z_CURL_TURN in radians
        double r = Z_CURL_R0 + (Z_CURL_R1 - Z_CURL_R0) * u;
        return new double[]{
            Math.sin(a) * r,
            Z_CHEST + Z_CURL_CLIMB * u + 0.15 * Math.sin(u * 7 + orb.index),
            -Math.cos(a) * r
        };
    }

    /** The orb's world position at a fractional tick, null before release:
     * the curl until curlEnd, then a quadratic arc to the goal. */
    public static net.minecraft.world.phys.Vec3 meltdownOrbAt(Orb orb, double tick,
                                                              Frame frame, net.minecraft.world.phys.Vec3 goal) {
        if (tick < orb.release) return null;
        double holdEnd = orb.curlEnd();
        // At tick == curlEnd this gives u = 1, which is the same point as p1 below, so the arc
        // starts where the curl ends.
        if (tick <= holdEnd) return frame.world(meltdownCurl(orb, (tick - orb.release) / (double) Z_CURL_TICKS));
        net.minecraft.world.phys.Vec3 p1 = frame.world(meltdownCurl(orb, 1.0));
        net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(
                (p1.x + goal.x) / 2, frame.feet().y + orb.apex * 2, (p1.z + goal.z) / 2);
        // The divisor is at least 1, so an orb whose arrive is at or before curlEnd snaps to the
        // goal rather than dividing by zero or a negative.
        double u = ExplodeKitMath.clamp((tick - holdEnd) / Math.max(1.0, orb.arrive - holdEnd), 0, 1);
        double v = 1 - u;
        return p1.scale(v * v).add(c.scale(2 * u * v)).add(goal.scale(u * u));
    }

    /** Landing point of a cosmetic orb: on its ring around the target's feet. */
    public static net.minecraft.world.phys.Vec3 meltdownCosmeticGoal(Orb orb, net.minecraft.world.phys.Vec3 targetFeet) {
        return new net.minecraft.world.phys.Vec3(
                targetFeet.x + Math.sin(orb.cosmeticAngle) * orb.cosmeticRing, targetFeet.y + 0.1,
                targetFeet.z - Math.cos(orb.cosmeticAngle) * orb.cosmeticRing);
    }

    // ── G — dash, passes, detonation ────────────────────────────────
    public static final int G_COST = 13, G_COOLDOWN = 220, G_MISS_COOLDOWN = 140;
    public static final int G_READY = 6;
    public static final int G_DASH_TICKS = 5;
    public static final double G_DASH_DISTANCE = 6.0, G_DASH_LANE = 1.1;
    public static final double G_DASH_DAMAGE = 5.0;
    public static final int G_DASH_HITSTUN = 12;
    public static final int G_PASSES = 6, G_PASS_TICKS = 4, G_TURN_TICKS = 1;

    public static final double G_PASS_RING = 6.8;
    public static final double G_PASS_DAMAGE = 3.0, G_PASS_EXPLOSION = 4.0, G_PASS_AOE = 2.5;
    public static final int G_PASS_HITSTUN = 10;
    public static final double[][] G_PASS_ANGLES = {
        {0,+6},{+170,-4},{-165,14},{+176,+2},{-162,+16},{+168,-6}
    };
    public static final double G_SKID = 1.6;
    public static final int G_FINISH_TICKS = 6;
    public static final int G_DETONATION_AT = 3;
    public static final double G_DETONATION_DAMAGE = 8.0;
    public static final double G_DETONATION_AOE = 4.5, G_DETONATION_CRATER_RADIUS = 4.5;
    public static final int G_DETONATION_CRATER_DEPTH = 3;
    public static final int G_MISS_RECOVERY = 8;
    public static final int G_D1 = 11, G_PASSES_END = 41, G_DETONATION = 44;
    public static final int G_LENGTH_HIT = 67, G_LENGTH_MISS = 29;
    public static final float G_IMPACT_FRAME_RADIUS = 24.0f;

    public static final int G_IMPACT_FRAME_TICKS = 3;
    /** Cast tick at which pass k starts. */
    public static int  passStart(int k) { return G_D1 + k * (G_PASS_TICKS + G_TURN_TICKS); }

    // ── R — midnight impacts ────────────────────────────────────────
    public static final int R_COST_PER_RELEASE = 12, R_COOLDOWN = 160, R_RECASTS = 3;
    public static final int R_LIFT = 20;
    public static final double R_LIFT_RISE = 0.42;
    public static final int R_HOVER = 100;
    public static final int R_FIRST_RELEASE_LOCK = 8, R_IFRAMES = 120;
    public static final double R_LIFT_SPEED = 0.58, R_HOVER_SPEED = 0.52, R_VERTICAL = 0.34;
    public static final double R_AIM_RANGE = 24;
    public static final int R_IMPACTS = 12;
    public static final double R_HALF_WIDTH = 13.5, R_DEPTH = 9.0;
    public static final double R_BACK = 2.5, R_JITTER_SIDE = 0.825, R_JITTER_FWD = 0.55;
    public static final int R_DELAY = 4, R_SOUND_AT = 4;
    public static final double R_IMPACT_RADIUS = 6.5, R_DAMAGE = 25.0;
    public static final int R_HARD_CC = 20;
    public static final int R_LIFT_FROM = 5;
    public static final double R_LIFT_TOP = 8.4;
    public static final int R_RELEASE_CLIP_TICKS = 10, R_END_CLIP_TICKS = 12;
    public static final double R_SIZE = 2.0;
    public static final int R_DIG_EVERY = 2;

    // ── crater digging ──────────────────────────────────────────────
    public static final double DIG_C_RADIUS = 3.5;
    public static final int DIG_C_DEPTH = 2;
    public static final double DIG_X_DASH_WIDTH = 1.2;
    public static final int DIG_X_DASH_DEPTH = 1;
    public static final double DIG_X_SLASH_LENGTH = 4.5, DIG_X_SLASH_WIDTH = 1.2;
    public static final int DIG_X_SLASH_DEPTH = 1;
    public static final double DIG_X_BOMB_RADIUS = 2.6;
    public static final int DIG_X_BOMB_DEPTH = 2;
    public static final double DIG_Z_DAMAGING_RADIUS = 2.4;
    public static final int DIG_Z_DAMAGING_DEPTH = 2;
    public static final double DIG_Z_COSMETIC_RADIUS = 1.8;
    public static final int DIG_Z_COSMETIC_DEPTH = 1;
    public static final double DIG_G_DASH_WIDTH = 1.2;
    public static final int DIG_G_DASH_DEPTH = 1;
    public static final double DIG_G_PASS_WIDTH = 1.0;
    public static final int DIG_G_PASS_DEPTH = 1;
    public static final double DIG_G_EXPLOSION_RADIUS = 2.8;
    public static final int DIG_R_DEPTH = 3;
    public static final int DIG_BLOCK_LIMIT = 640;
    public static final float DIG_RESISTANCE = 30.0f;

    /** One R impact: position, size scale in [1, 2] and delay in ticks. */
    public record MidnightImpact(Vec3 pos, double scale, int delay) {
        /**
         * Scale 1 gives 1.2 and scale 2 gives 2.2.
         */
        public double vfxScale() { return (0.6 + 0.5 * (scale - 1.0)) * 2.0; }

        /**
         * For scale in [1, 2] this gives 5.2 to 7.6, so the clamp to [1, 10] only takes effect for
         * scales outside that range.
         */
        public double craterRadius() { return ExplodeKitMath.clamp((2.6 + 1.2 * (scale - 1.0)) * 2.0, 1.0, 10.0); }
    }

    /** Seeded R impacts laid on a half-ellipse in front of the aim point, with jitter. */
    public static MidnightImpact[] midnightImpacts(long seed, Vec3 aim, Vec3 forward, Vec3 right) {
        Rng r = new Rng(seed);
        MidnightImpact[] out = new MidnightImpact[R_IMPACTS];
        for (int i = 0; i < R_IMPACTS; i++) {
            // i 0 maps to -1 and i 11 to +1, so the end impacts sit at the full half-width.
            double t = i / (double) (R_IMPACTS - 1) * 2.0 - 1.0;   // -1..1 across the width
            double side = t * R_HALF_WIDTH + (r.next() * 2.0 - 1.0) * R_JITTER_SIDE;
            // sqrt(1 - t*t) traces the half-ellipse, so the centre impacts reach R_DEPTH ahead and
            // the ends fall to 0; R_BACK shifts the whole set behind the aim point, e.g. the ends
            // are at -2.5 before jitter.
            double fwd = Math.sqrt(1.0 - t * t) * R_DEPTH - R_BACK + (r.next() * 2.0 - 1.0) * R_JITTER_FWD;
            Vec3 pos = aim.add(right.scale(side)).add(forward.scale(fwd));
            // next() is below 1, so this lies in [1, 2); the clamp only holds the documented
            // range.
            double s = clamp(1.0 + r.next(), 1.0, 2.0);
            // The delays cycle 4, 5, 6, 7, so neighbouring impacts go off a tick apart.
            out[i] = new MidnightImpact(pos, s, R_DELAY + i % 4);
        }
        return out;
    }

    public static double bombCoreRadius(double aoe, double visual) { return (0.85 + aoe * 0.055) * 0.765 * visual * 0.62; }

    public static double bombScale(double aoe, double visual) { return bombCoreRadius(aoe, visual) / 0.5; }

    public static double blastSphere(double aoe) { return Math.max(0.5, aoe * 0.401); }

    /**
     * s is raised to at least 0.5 before scaling, so the result is at least 2.21; the 0.45 floor
     * never applies.
     */
    public static double midnightSphere(double s) { return Math.max(0.45, 2.21 * Math.max(0.5, s)) * 2.0; }

    /** Particle burst: size, particle count and sparkle count. */
    public record Burst(double size, int count, int sparkles) {}

    public static Burst burstOf(double size) {
        // The particle count is never below 5; sparkles stop growing once size reaches 4.8, capped
        // at 24.
        return new Burst(size, Math.max(5, (int) Math.round(size * 4.0)),
                (int) Math.round(6.0 * Math.min(4.0, size / 1.2)));
    }

    /** Screen shake for an impact of radius r and the given damage. */
    public static double[] impactShake(double r, double damage) {
        return new double[]{
            Math.max(6.0, 6.0 + (r - 1.0) * 1.2),
            Math.max(4.0, 4.0 + Math.floor(1.5 * r)),
            ExplodeKitMath.clamp(0.25 + 0.08 * r + 0.012 * damage, 0.24, 1.0)
        };
    }

    /** Caster frame: feet plus horizontal right and back axes. */
    public record Frame(Vec3 feet, Vec3 right, Vec3 back) {
        public static Frame of(Vec3 feet, float yawDeg) {
            double r = Math.toRadians(yawDeg);
            Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
            // Right is back crossed with up, e.g. yaw 0 gives forward +Z and right -X.
            Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
            return new Frame(feet, right, fwd.scale(-1));
        }

        public Vec3 forward() { return back.scale(-1); }

        /** Frame-local {x, y, z} offset to world position. */
        public Vec3 world(double[] p) { return feet.add(right.scale(p[0])).add(0, p[1], 0).add(back.scale(p[2])); }
    }

    /** Mulberry32 generator; values in [0, 1). */
    public static final class Rng {
        private int a;
        /**
         * Only the low 32 bits of the seed are kept, so seeds that differ only above bit 31 give
         * the same sequence.
         */
        public Rng(long seed) { this.a = (int) seed; }
        public double next() {
            a += 0x6D2B79F5;
            int t = a;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            // The mask reads t as unsigned, so the result lies in [0, 1) and is never negative.
            return (((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0);
        }
    }

    public static float yawTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // A vertical or zero offset has no heading, so it returns 0 rather than an atan2 result.
        if (dx * dx + dz * dz < 1.0e-9) return 0f;
        // atan2(-dx, dz) is the inverse of lookFlat, so lookFlat(yawTo(a, b)) points from a toward
        // b horizontally.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Horizontal unit projection; +Z when the vector is vertical or zero. */
    public static Vec3 flat(Vec3 v) { Vec3 f = new Vec3(v.x, 0, v.z); return f.lengthSqr() < 1.0e-12 ? new Vec3(0, 0, 1) : f.normalize(); }

    /** Horizontal look direction for a yaw in degrees. */
    public static Vec3 lookFlat(float yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * The caller must pass a non-vertical forward; a zero horizontal part normalizes to a zero
     * vector.
     */
    public static Vec3 rightOf(Vec3 forward) { return new Vec3(-forward.z, 0, forward.x).normalize(); }

    public static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
