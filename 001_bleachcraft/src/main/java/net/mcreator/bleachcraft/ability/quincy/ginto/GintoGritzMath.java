/*
 * Static geometry and timing helpers for Gritz, all stateless. The coffin is twelve-sided, and its
 * radius follows a piecewise-linear height profile stretched to fit a target's box. A ray-box
 * picker chooses the target, and a flight arc runs from the caster's release point to a crack just
 * in front of the target's chest. A timeline in seconds from cast start fixes when the crack
 * lands, when a hit can break the coffin and when everything ends. timeline builds on crackTime
 * and breakWindow, and soundPlan only reads a Timeline.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Coffin geometry and timing for Ginto's Gritz.
 */
public final class GintoGritzMath {
    public static final double PX = 1.0 / 16.0; // 0.0625
    public static final int FACES = 12;
    public static final double SIDE_PX = 6.0;
    /**
     * A regular 12-gon with 6 px sides has inradius 3 / tan(pi/12) ≈ 11.196 px, using half the
     * side, and circumradius 3 / sin(pi/12) ≈ 11.591 px.
     */
    public static final double INRADIUS_PX = GintoKitMath.r4(3.0 / Math.tan(Math.PI / FACES));
    public static final double CIRCUMRADIUS_PX = GintoKitMath.r4(3.0 / Math.sin(Math.PI / FACES));
    // Coffin silhouette: {y px, radius/inradius}.
    public static final double[][] PROFILE = {
        {0.0, 0.88}, {26.0, 1.0}, {30.0, 0.92}, {33.5, 0.66}, {35.5, 0.31}
    };
    /**
     * Matches the last PROFILE row's y; TOP0 and coffinSize's height derive from this value, not
     * from PROFILE.
     */
    public static final double TOP_PX = 35.5;
    public static final double GEM_Y_PX = 21.0;
    public static final double BASE_W = 0.6;
    public static final double BASE_H = 1.8;
    /**
     * Block-unit versions at scale 1: inradius ≈ 11.196 / 16 ≈ 0.6997, height 35.5 / 16 = 2.21875.
     */
    public static final double INRADIUS0 = GintoKitMath.r4(INRADIUS_PX * PX);
    public static final double TOP0 = GintoKitMath.r4(TOP_PX * PX);                          // 2.21875
    // Each axis clamped to [MIN_SCALE, MAX_SCALE]; height/width stretch kept within [ASPECT_MIN, ASPECT_MAX].
    public static final double ASPECT_MIN = 0.6;
    public static final double ASPECT_MAX = 1.6;
    public static final double MIN_SCALE = 0.5;
    public static final double MAX_SCALE = 4.0;

    /**
     * Flight is measured in blocks and seconds. SPEED and MIN_TIME set flight time, the APEX trio
     * sets arc height, CHEST and FRONT_PAD place the crack, and TRAIL_LEN sizes the trail.
     */
    public static final double RANGE = 24.0;
    public static final double INFLATE = 0.5;
    public static final double SPEED = 36.0;
    public static final double MIN_TIME = 0.12;
    public static final double APEX_PER_BLOCK = 0.012;
    public static final double APEX_MIN = 0.04;
    public static final double APEX_MAX = 0.3;
    public static final double CHEST = 0.72;
    public static final double FRONT_PAD = 0.05;
    public static final double TRAIL_LEN = 4.0;
    public static final double TRAIL_WIDTH = 1.6;

    /**
     * GRAB, RELEASE and POINT count from cast start, while timeline adds POUR, POOL, WRAP, FORM,
     * CLAMP and HOLD to the crack time.
     */
    public static final double GRAB = 0.10;
    public static final double WIND = 0.31;
    public static final double RELEASE = 0.41;
    public static final double POINT = 0.68;
    public static final double CAST_LEN = 0.80;
    public static final double SEAL_CLIP_LEN = 0.50;
    public static final double POUR = 0.02;
    public static final double POOL = 0.12;
    public static final double WRAP = 0.12;
    public static final double WRAP_LEN = 0.60;
    public static final double FORM = 0.12;
    public static final double FORM_LEN = 0.70;
    public static final double CLAMP = 0.72;
    public static final double HOLD = 0.82;
    public static final double HOLD_LOOP = 1.6;
    /**
     * Crack + BIND − SPREAD (2.6 s) closes the break window and starts the natural shatter; crack
     * + BIND (3.0 s) is the unbroken burst.
     */
    public static final double BIND = 3.0;
    public static final double SPREAD = 0.40;
    public static final double SHATTER_LEN = 1.6;
    public static final double BREAK_BURST = 0.08;
    public static final double BREAK_LEN = 1.2;
    public static final double GROUND_CRACK_LEN = 1.0;
    public static final double GROUND_FADE_LEN = 1.2;
    public static final double POUR_FADE = 0.3;
    public static final double TAIL = 0.2;
    /**
     * 60 ticks equals BIND's 3.0 s at Minecraft's 20 ticks per second.
     */
    public static final int BIND_TICKS = 60;
    public static final int SLOWNESS_AMPLIFIER = 5;
    /** Minimum damage that breaks the coffin. */
    public static final double BREAK_DAMAGE = 12.0;
    /**
     * Passed as the three offsets to casterPoint along with the caster's feet and yaw.
     */
    public static final double[] RELEASE_POINT = {0.3186, 1.7763, -0.6360};
    public static final double GROUND_REACH = 0.5;
    public static final int KIT_LIQUID = 0xA0CDFF;
    public static final int LIGHT = 0xBEDEFF;
    public static final double SHAKE_RADIUS = 20.0;

    private GintoGritzMath() {}

    /**
     * Thin wrappers so code in this package shares GintoKitMath's r3 and r4.
     */
    static double r3(double v) {
        return GintoKitMath.r3(v);
    }

    static double r4(double v) {
        return GintoKitMath.r4(v);
    }

    /** Piecewise-linear coffin radius (pixels) at height y (pixels). */
    public static double coffinRadius(double y) {
        // Below the first row the first ratio holds: 0.88 × 11.196 ≈ 9.85 px.
        if (y <= PROFILE[0][0]) return INRADIUS_PX * PROFILE[0][1];
        // Rows must be ascending in y, because the first row at or above the query closes the
        // segment. Example: y = 28 lies in 26..30, so t = 0.5, the ratio is 1.0 + (0.92 − 1.0) ×
        // 0.5 = 0.96 and the radius ≈ 10.75 px.
        for (int i = 0; i + 1 < PROFILE.length; i++) {
            if (y <= PROFILE[i + 1][0]) {
                double t = (y - PROFILE[i][0]) / (PROFILE[i + 1][0] - PROFILE[i][0]);
                return INRADIUS_PX * (PROFILE[i][1] + (PROFILE[i + 1][1] - PROFILE[i][1]) * t);
            }
        }
        // Above 35.5 px the last ratio 0.31 holds, ≈ 3.47 px.
        return INRADIUS_PX * PROFILE[PROFILE.length - 1][1];
    }

    /**
     * coffinSize applies sr to every radius and sy to heights.
     */
    public record Scale(double sr, double sy) {}

    /** Scale that stretches the (0.6, 1.8) base size to fit a w by h target. */
    public static Scale coffinScale(double w, double h) {
        // Ratios start from the 0.6 × 1.8 base, and the checks keep sy / sr in [0.6, 1.6] by
        // raising the smaller axis, never lowering one. Example: w 2.4, h 1.8 gives sr 4, sy 1 <
        // 2.4, so sy becomes 2.4. Example: w 0.3, h 3.6 gives sr 0.5, sy 2 > 0.8, so sr becomes
        // 1.25.
        double sr = w / BASE_W;
        double sy = h / BASE_H;
        if (sy < ASPECT_MIN * sr) sy = ASPECT_MIN * sr;
        if (sy > ASPECT_MAX * sr) sr = sy / ASPECT_MAX;
        // Each axis is clamped to [0.5, 4.0] after the ratio adjustment.
        return new Scale(r4(clampScale(sr)), r4(clampScale(sy)));
    }

    private static double clampScale(double v) {
        return Math.min(MAX_SCALE, Math.max(MIN_SCALE, v));
    }

    public record Size(double sr, double sy, double inradius, double footInradius,
                       double circumradius, double height, double gemY) {}

    public static Size coffinSize(double w, double h) {
        Scale s = coffinScale(w, h);
        // footInradius applies the 0.88 bottom ratio, so at sr 1 it is ≈ 0.6158 against an
        // inradius of ≈ 0.6997. gemY at sy 1 is 21 / 16 = 1.3125.
        return new Size(s.sr(), s.sy(), r4(INRADIUS0 * s.sr()),
            r4(coffinRadius(0.0) * PX * s.sr()), r4(CIRCUMRADIUS_PX * PX * s.sr()),
            r4(TOP0 * s.sy()), r4(GEM_Y_PX * PX * s.sy()));
    }

    /** Bearing the coffin is rotated to: caster direction projected to XZ. */
    public static double coffinYaw(Vec3 targetFeet, Vec3 casterFeet) {
        // Uses the vector from target to caster. atan2(−dx, −dz) gives 0 for a caster at −z and
        // −90 for one at +x, and coincident positions give 0.
        double dx = casterFeet.x - targetFeet.x;
        double dz = casterFeet.z - targetFeet.z;
        if (Math.hypot(dx, dz) < 1.0e-9) return 0.0;
        double a = r4(Math.toDegrees(Math.atan2(-dx, -dz)));
        // A caster due +z yields atan2(−0.0, −1) = −180, which is folded to 180, so results lie in
        // (−180, 180].
        return a <= -180.0 ? 180.0 : a;
    }

    /** Entry parameter of a ray into an AABB, or -1 when it misses within maxT. */
    public static double rayBox(Vec3 eye, Vec3 dir, Vec3 min, Vec3 max, double maxT) {
        // Slab test in units of dir's length. Starting t0 at 0 ignores hits behind the eye and
        // returns 0 when the eye is inside the box, while t1 = maxT rejects later entries.
        double t0 = 0.0;
        double t1 = maxT;
        double[] e = {eye.x, eye.y, eye.z};
        double[] d = {dir.x, dir.y, dir.z};
        double[] lo = {min.x, min.y, min.z};
        double[] hi = {max.x, max.y, max.z};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis never crosses its slabs, so it misses unless the eye
            // lies between them.
            if (Math.abs(d[i]) < 1.0e-12) {
                if (e[i] < lo[i] || e[i] > hi[i]) return -1.0;
                continue;
            }
            double a = (lo[i] - e[i]) / d[i];
            double b = (hi[i] - e[i]) / d[i];
            // Orders the two crossings as entry then exit when the component is negative.
            if (a > b) {
                double s = a;
                a = b;
                b = s;
            }
            t0 = Math.max(t0, a);
            t1 = Math.min(t1, b);
            // When the per-axis intervals no longer overlap, the ray passes beside the box.
            if (t0 > t1) return -1.0;
        }
        return t0;
    }

    public record Candidate(String id, Vec3 min, Vec3 max) {}

    /** Nearest candidate whose box, inflated by 0.5, the look ray enters within range; null when none. */
    public static Candidate pickTarget(Vec3 eye, Vec3 look, List<Candidate> candidates, double range) {
        // Normalising makes rayBox's t a distance in blocks.
        Vec3 dir = look.normalize();
        Candidate best = null;
        // A hit candidate wins only if its centre is nearer than range + 1. Ties keep the earlier
        // candidate, and an empty list gives null.
        double bestD = range + 1.0;
        for (Candidate c : candidates) {
            // Pads the box 0.5 on every side, so near misses still count.
            Vec3 min = c.min().subtract(0.5, 0.5, 0.5);
            Vec3 max = c.max().add(0.5, 0.5, 0.5);
            if (rayBox(eye, dir, min, max, range) < 0.0) continue;
            // Ranking is by eye-to-centre distance, not by where the ray enters.
            Vec3 centre = new Vec3((c.min().x + c.max().x) / 2.0,
                c.min().y + (c.max().y - c.min().y) / 2.0, (c.min().z + c.max().z) / 2.0);
            double d = centre.subtract(eye).length();
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    public static Vec3 chestPoint(Vec3 feet, double h) {
        // Example: a 1.8-tall target's chest is 1.296 above its feet.
        return new Vec3(feet.x, feet.y + CHEST * h, feet.z);
    }

    /** Crack origin just outside the target's front, coordinates rounded to 4 dp. */
    public static Vec3 crackPoint(Vec3 feet, double w, double h, Vec3 from) {
        Vec3 c = chestPoint(feet, h);
        // Only the horizontal direction toward from is used, so the crack stays at chest height.
        Vec3 d = new Vec3(from.x - c.x, 0.0, from.z - c.z);
        double n = d.length();
        // If from is straight above or below, the direction is zero and the crack sits at the
        // chest point itself.
        d = n < 1.0e-9 ? Vec3.ZERO : d.scale(1.0 / n);
        // Half the width plus 0.05 puts the crack just outside the box, 0.35 for width 0.6.
        Vec3 p = c.add(d.scale(w / 2.0 + FRONT_PAD));
        return new Vec3(r4(p.x), r4(p.y), r4(p.z));
    }

    public record Flight(double dist, double time, double apex, GintoKitMath.Arc arc,
                         double yaw, double vmax) {}

    /** Flight arc from the launch point to the crack point. */
    public static Flight tubeFlight(Vec3 from, Vec3 to) {
        // Time is dist / 36 with a 0.12 floor: 9 blocks gives 0.25 and 2 blocks gives 0.12. Apex
        // is 0.012 per block within [0.04, 0.3]: 9 blocks gives 0.108 and 30 blocks gives 0.3.
        double dist = to.subtract(from).length();
        double time = r4(Math.max(MIN_TIME, dist / SPEED));
        double apex = r4(Math.min(APEX_MAX, Math.max(APEX_MIN, APEX_PER_BLOCK * dist)));
        GintoKitMath.Arc arc = GintoKitMath.tossArc(from, to, apex, time);
        // The larger of launch and arrival speed, which trailSegment uses to size the trail.
        double vmax = Math.max(arc.v0().length(), arc.velocity(time).length());
        // Uses atan2(−vz, vx): +x gives 0 and +z gives −90, unlike coffinYaw. A purely vertical
        // launch gives 0.
        double yaw = Math.hypot(arc.v0().x, arc.v0().z) < 1.0e-9
            ? 0.0 : Math.toDegrees(Math.atan2(-arc.v0().z, arc.v0().x));
        return new Flight(r4(dist), time, apex, arc, r4(yaw), r4(vmax));
    }

    /** Client trail quad span at flight time t: roughly the last TRAIL_LEN blocks of arc. */
    public static Vec3[] trailSegment(Flight fl, double t) {
        // t is clamped to [0, flight time]. The tail lags by 4 / max(36, vmax) seconds, ≈ 0.111 at
        // SPEED, and is floored at 0, so the trail is shorter just after launch.
        double u = Math.min(fl.time(), Math.max(0.0, t));
        double tail = Math.max(0.0, u - TRAIL_LEN / Math.max(SPEED, fl.vmax()));
        return new Vec3[]{fl.arc().at(tail), fl.arc().at(u)};
    }

    public static Vec3 releasePoint(Vec3 feet, double yawDeg) {
        return GintoKitMath.casterPoint(feet, yawDeg,
            RELEASE_POINT[0], RELEASE_POINT[1], RELEASE_POINT[2]);
    }

    /** Window after the crack lands in which a hit breaks the coffin, ms-rounded. */
    public static double[] breakWindow(double tc) {
        // With tc 0.66 the window is [0.66 + 0.72, 0.66 + 2.6] = [1.38, 3.26].
        return new double[]{r3(tc + CLAMP), r3(tc + BIND - SPREAD)};
    }

    /** Impact damage breaks the coffin iff it is at or above BREAK_DAMAGE. */
    public static boolean breaksCoffin(double damage) {
        // Exactly 12.0 already breaks it.
        return damage >= BREAK_DAMAGE;
    }

    /** Crack landing time: release + flight, ms-rounded. */
    public static double crackTime(double flightTime) {
        // Example: 0.41 + 0.25 = 0.66.
        return r3(RELEASE + flightTime);
    }

    public record Timeline(
        double grab, double release, double point, double crack, double pour, double pool,
        double wrap, double form, double clamp, double hold, double shatterClip,
        double burst, boolean broken, double breakFrom, double breakTo, double end) {}

    /** Cast timeline after the crack lands; breakAt NaN means no break. */
    public static Timeline timeline(double flightTime, double breakAt) {
        double tc = crackTime(flightTime);
        double[] window = breakWindow(tc);
        // The window is half-open, so a break exactly at window[1], or a NaN breakAt, counts as
        // unbroken.
        boolean broken = !Double.isNaN(breakAt) && breakAt >= window[0] && breakAt < window[1];
        // Unbroken with flight 0.25: tc 0.66, burst 3.66, shatterClip 3.26, end max(4.86, 4.86) +
        // 0.2 = 5.06. Broken at 2.0: burst 2.08, shatterClip 2.0, end max(3.2, 3.28) + 0.2 = 3.48.
        double burst = r3(broken ? breakAt + BREAK_BURST : tc + BIND);
        double shatterClip = broken ? r3(breakAt) : r3(tc + BIND - SPREAD);
        double end = r3(Math.max(shatterClip + (broken ? BREAK_LEN : SHATTER_LEN),
            burst + GROUND_FADE_LEN) + TAIL);
        // grab, release and point stay absolute; every later field is offset from tc.
        return new Timeline(GRAB, RELEASE, POINT, tc, r3(tc + POUR), r3(tc + POOL),
            r3(tc + WRAP), r3(tc + FORM), r3(tc + CLAMP), r3(tc + HOLD),
            shatterClip, burst, broken, window[0], window[1], end);
    }

    public record SoundEvent(String sound, boolean kit, double at, double end) {}

    /**
     * Returns eight cues in cast order. kit is true only for draw, toss and crack, hold_loop alone
     * ends (at burst), and the last cue is break or shatter at burst.
     */
    public static List<SoundEvent> soundPlan(Timeline t) {
        List<SoundEvent> s = new ArrayList<>();
        s.add(new SoundEvent("draw", true, t.grab(), Double.NaN));
        s.add(new SoundEvent("cast", false, t.release(), Double.NaN));
        s.add(new SoundEvent("toss", true, t.release(), Double.NaN));
        s.add(new SoundEvent("crack", true, t.crack(), Double.NaN));
        s.add(new SoundEvent("wrap", false, t.wrap(), Double.NaN));
        s.add(new SoundEvent("seal", false, t.clamp(), Double.NaN));
        s.add(new SoundEvent("hold_loop", false, t.hold(), t.burst()));
        s.add(new SoundEvent(t.broken() ? "break" : "shatter", false, t.burst(), Double.NaN));
        return s;
    }
}
