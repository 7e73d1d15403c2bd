/*
 * Draws the sprites, rings, ribbons and particle bursts for one sword release animation and two
 * standalone effects, each as a function of the current tick, through the shared HozukiMotion and
 * PanteraReishi drawing helpers. register puts release into the animation table and ointment and
 * crestFull into the effect table; each is then called with a B that carries the tick, a cut-off
 * tick, a rig context and output frames. Each phase computes its own age from a fixed start tick
 * and draws only inside its window, with randomness from fixed seeds, and these methods keep no
 * state between calls. Blade positions come from axisAt, which maps rig-local heights onto the
 * live butt-to-tip segment, and body positions come from onBody, which rotates rig-local offsets
 * by the yaw.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukiMotion.B;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukiMotion.Ctx;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukiMotion.Move;

/** Extra moves and effects: the shikai release, the ointment and the full crest. */
final class HozukiMotionExtra {
    /**
     * Y0 and LEN map a rig-local height onto the blade: axisAt puts Y0 at the butt and Y0 + LEN
     * (26) at the tip, so POINT_Y lands exactly on the tip and POMMEL_Y sits about 0.41 of the way
     * up.
     */
    static final double Y0 = -17.0;
    static final double LEN = 43.0;
    static final double GATHER = 5.0;
    /**
     * Key ticks of the release timeline, in order: the clack at 8.4, the swap flash at 9.6, the
     * point running out from 11.2, the wake trails timed off WHEEL_END, and the foot stamp at 30.
     */
    static final double CLACK = 8.4;
    static final double SWAP = 9.6;
    static final double EXTEND = 11.2;
    static final double WHEEL_END = 22.4;
    static final double STAMP = 30.0;
    /**
     * Heights along the blade axis in the units axisAt expects; GRIP_Y is the pivot both wake
     * trails turn away from and the start of every ointment ribbon.
     */
    static final double POMMEL_Y = 0.5;
    static final double KATANA_TIP_Y = 31.0;
    static final double SHEATH_TIP_Y = -20.0;
    static final double GRIP_Y = 5.0;
    static final double COLLAR_Y = 9.5;
    static final double POINT_Y = 26.0;

    private HozukiMotionExtra() {}

    /**
     * Plain Map puts, so registering another move under one of these keys would replace it.
     */
    static void register(Map<String, Move> byAnim, Map<String, Move> byEffect) {
        byAnim.put("hozuki_shikai_release", HozukiMotionExtra::release);
        byEffect.put("hozuki_ointment", HozukiMotionExtra::ointment);
        byEffect.put("hozuki_crest_full", HozukiMotionExtra::crestFull);
    }

    // ===================================================================
    // ── shared helpers ──
    // ===================================================================

    static double[] axisAt(Ctx ctx, double tick, double py) {
        // Finds the point at rig-local height py on the blade as posed at this tick by
        // interpolating between the live butt and tip.
        double[] butt = ctx.butt(tick), tip = ctx.tip(tick);
        // Example: py = GRIP_Y 5 gives (5 + 17) / 43 ≈ 0.51, just past the blade's midpoint;
        // heights below Y0 or above Y0 + LEN give fractions outside 0 to 1.
        double f = (py - Y0) / LEN;
        return PanteraReishi.lerp3(butt, tip, f);
    }

    /** Rig-local offset (x, y, z) → world at a tick, rotated by the yaw only. */
    static double[] onBody(Ctx ctx, double tick, double[] local) {
        // Rotation about the vertical axis, so height is kept; with yaw = π/2 (cos 0, sin 1) a
        // local (x, y, z) becomes (z, y, -x) before the root is added.
        double yaw = ctx.yaw(tick), c = Math.cos(yaw), s = Math.sin(yaw);
        return PanteraReishi.add(ctx.root(tick),
                PanteraReishi.v(local[0] * c + local[2] * s, local[1], -local[0] * s + local[2] * c));
    }

    /** A wake ribbon following a moving point path[tick] over [t0, t1+tail], its
     *  ribbons turned away from a pivot point. */
    static void pathTrail(B b, PanteraReishi.Frame fr, DoubleFunction<double[]> path,
                          DoubleFunction<double[]> root, double t0, double t1, double w, double life,
                          double tail, double rise) {
        double tick = b.tick;
        // Nothing is drawn once b.after(t0) holds; t1 is clamped to b.cut so the trail stops
        // growing there and begins its tail fade.
        if (b.after(t0)) return;
        t1 = Math.min(t1, b.cut);
        if (tick < t0 || tick > t1 + tail) return;
        // Only the last life ticks of the path are kept: end stops at t1 so the ribbon freezes
        // while it fades, and head never reaches back before t0.
        double end = Math.min(tick, t1), head = Math.max(t0, end - life);
        List<double[]> pts = new ArrayList<>();
        // Samples every 0.2 ticks, so life 2.6 gives up to 14 points; the 1e-6 slack keeps the
        // last sample when the float steps land just past end.
        for (double t = head; t <= end + 1e-6; t += 0.2) pts.add(path.apply(t));
        // Fewer than two samples cannot form a ribbon, and this also keeps n - 1 in the width
        // formula nonzero.
        if (pts.size() < 2) return;
        // vis is 0 up to t1 and reaches 1 at t1 + tail; it goes to blade in the slot where release
        // passes its collapse value.
        double vis = PanteraReishi.smooth(0, 1, (tick - t1) / tail);
        int n = pts.size();
        double[] rt = root.apply(end);
        double[] wv = new double[n];
        double[][] up = new double[n][];
        for (int k = 0; k < n; k++) {
            double ph = PanteraReishi.clamp((k + 0.5) / n, 0, 1);
            // Width is the square root of a sine, small at both ends, times a ramp from 0.3 w at
            // the oldest sample to full w at the newest.
            wv[k] = w * Math.pow(Math.sin(Math.PI * ph), 0.5) * (0.3 + 0.7 * k / (n - 1));
            // Each point is oriented by the unit vector from the pivot, taken at the end tick, to
            // that point, so the ribbon fans away from the pivot.
            up[k] = PanteraReishi.norm(PanteraReishi.sub(pts.get(k), rt));
        }
        HozukiMotion.blade(fr.bands, pts, wv, up, 1.0, vis, rise, 0.35, 0.5, 14, null);
    }

    /** Sparks bursting out sideways in four directions around a line. */
    static void sideSparks(B b, PanteraReishi.Frame fr, double[] hilt, double[] side, double age,
                           int seed, int rate, double speed, double life) {
        // sep and up are two directions at right angles to the line; the four bursts go along
        // +sep, +up, -sep and -up, each seeded separately so their particles differ.
        double[] sep = PanteraReishi.across(side, HozukiMotion.UPV);
        double[] up = PanteraReishi.cross(side, sep);
        double[][] dirs = {sep, up, PanteraReishi.mul(sep, -1), PanteraReishi.mul(up, -1)};
        for (int q = 0; q < 4; q++) {
            final int sd = seed + q;
            HozukiMotion.pburst(b, sd, hilt, dirs[q], rate, age, speed, 0.7,
                    life, 0.3, 0.88, (p, v, f, i) -> {
                        double vm = PanteraReishi.len(v);
                        // Slow particles are skipped; faster ones draw as streaks along their
                        // velocity, longer the faster they move.
                        if (vm > 0.4)
                            PanteraReishi.sprite(fr.sprites, p, Math.max(1, 1.3 * f), 2 + vm * 1.4, 4,
                                    PanteraReishi.norm(v), PanteraReishi.rand(sd, i, 4), 1.0);
                    });
        }
    }

    /** A ring of dust puffs kicked outward at the root. */
    static void dustSkirt(B b, PanteraReishi.Frame fr, double[] root, double age, int seed,
                          int n, double reach, double spread, double life) {
        for (int i = 0; i < n; i++) {
            // Puffs are spaced evenly round a circle with up to 0.4 rad of seeded jitter (n = 6
            // puts them about 60° apart); the 0.12 vertical part tilts each slightly upward.
            double ang = (double) i / n * Math.PI * 2 + PanteraReishi.rand(seed, i, 9) * 0.4;
            double[] dir = PanteraReishi.norm(PanteraReishi.v(Math.cos(ang), 0.12, Math.sin(ang)));
            int ii = i;
            HozukiMotion.pburst(b, seed * 7 + i, PanteraReishi.add(root, PanteraReishi.v(0, 1, 0)), dir,
                    1, age, spread * reach, 0.2, life, -0.02, 0.84,
                    (p, v, f, k) -> {
                        // Radius swells in over f 0 to 0.4 through min(1, f * 2.5), while its size
                        // factor shrinks from 1.2 at f 0 to 0.6 at f 1 on a seeded base of 6 to 10
                        // times reach; puffs of radius 1 or less are not drawn.
                        double r = (6 + PanteraReishi.rand(seed, ii, 7) * 4) * reach * (0.6 + 0.6 * (1 - f))
                                * Math.min(1, f * 2.5);
                        if (r > 1)
                            PanteraReishi.sprite(fr.sprites, p, r, r * 0.75, 8, null,
                                    PanteraReishi.rand(seed, ii, 8), 0.0);
                    });
        }
    }

    static double[] lineOf(Ctx ctx, double t) {
        double[] line = PanteraReishi.sub(ctx.tip(t), ctx.butt(t));
        // Falls back to world up when butt and tip coincide, so the normalize never gets a
        // zero-length vector.
        return PanteraReishi.len(line) > 1e-6 ? PanteraReishi.norm(line) : PanteraReishi.v(0, 1, 0);
    }

    // ===================================================================
    // ── THE RELEASE ──
    // ===================================================================

    static void release(B b) {
        // Each phase below tests its own window, so phases overlap: the clack runs from 8.4 to
        // 16.4 while the swap flash runs from 9 to 12.
        PanteraReishi.Frame fr = b.fr();
        Ctx ctx = b.ctx;
        double tick = b.tick;

        // ── GATHERING: a glow grows at the pommel ──
        if (tick >= GATHER && tick < CLACK + 0.5 && tick <= b.cut) {
            // The gathering window runs from tick 5 to 8.9, half a tick into the clack, and is
            // skipped past b.cut.
            double[] hilt = axisAt(ctx, tick, POMMEL_Y), side = lineOf(ctx, tick);
            // p goes 0 to 1 over ticks 5 to 8.4 and, eased out, grows the pommel glow from size 3
            // to 9.
            double p = PanteraReishi.clamp((tick - GATHER) / (CLACK - GATHER), 0, 1);
            PanteraReishi.sprite(fr.sprites, hilt, 3 + 6 * PanteraReishi.easeOut(p),
                    3 + 6 * PanteraReishi.easeOut(p), 5, null, 0.3, 0.9);
            // streaks drawn in along the blade line toward the pommel, alternating ends
            double[] sep = PanteraReishi.across(side, HozukiMotion.UPV);
            double[] up = PanteraReishi.cross(side, sep);
            for (int q = 0; q < 6; q++) {
                // Six streaks start 0.45 ticks apart, at 5 through 7.25, and all arrive at 8.4, so
                // later streaks make shorter, faster runs.
                double s0 = GATHER + q * 0.45;
                double fp = PanteraReishi.clamp((tick - s0) / (CLACK - s0), 0, 1);
                // A streak is drawn only from its start tick until it reaches the pommel at fp =
                // 1.
                if (tick < s0 || fp >= 1) continue;
                // Odd streaks come from the sheath side and even ones from the point side, each
                // starting 14 units out along the blade line.
                double sgn = (q % 2 != 0) ? -1 : 1;
                double a = PanteraReishi.rand(3101, q, 1) * 2 * Math.PI;
                // A seeded angle around the line at radius 3, shrinking to 0 as the streak
                // arrives.
                double[] w = PanteraReishi.add(PanteraReishi.mul(sep, Math.cos(a) * 3 * (1 - fp)),
                        PanteraReishi.mul(up, Math.sin(a) * 3 * (1 - fp)));
                double[] pw = PanteraReishi.add(PanteraReishi.add(hilt,
                        PanteraReishi.mul(side, sgn * 14 * (1 - PanteraReishi.easeOut(fp)))), w);
                // Length shrinks from 8 to 2, and the sprite centre is pushed out by half the
                // length so its near end leads.
                double L = 6 * (1 - fp) + 2;
                PanteraReishi.sprite(fr.sprites, PanteraReishi.add(pw, PanteraReishi.mul(side, sgn * L / 2)),
                        1.2, L, 11, PanteraReishi.mul(side, sgn), PanteraReishi.rand(3101, q, 3), 0.5);
            }
        }

        // ── THE CLACK: flash, ring, sparks and dust at the pommel ──
        double tClack = CLACK;
        double age = tick - tClack;
        // The clack is anchored at the pose of tick 8.4 and lasts 8 ticks; the ring and dust run
        // on ages delayed by 0.2 and 0.4, so those helpers get negative ages at first.
        if (age >= 0 && age < 8 && !b.after(tClack)) {
            double[] hilt = axisAt(ctx, tClack, POMMEL_Y), side = lineOf(ctx, tClack);
            if (age < 1.5)
                PanteraReishi.sprite(fr.sprites, hilt, 13 - age * 5, 13 - age * 5, 9, null, 0.2, 1.0);
            // The halo, (16 + 4 age)(1 - age / 4), is 16 at the clack and 7 at age 3, where it
            // stops; its variant from floor(age / 1.5) changes once, at age 1.5.
            if (age < 3)
                PanteraReishi.sprite(fr.sprites, hilt, (16 + age * 4) * (1 - age / 4), (16 + age * 4) * (1 - age / 4), 10,
                        null, PanteraReishi.rand(3111, Math.floor(age / 1.5), 2), 0.8);
            sideSparks(b, fr, hilt, side, age, 3113, 2, 5.5, 3);
            HozukiMotion.sonicRing(b, fr, hilt, side, age - 0.2, 2, 15, 3.5, 2, 0.3, 24, 0.85);
            dustSkirt(b, fr, ctx.root(tClack), age - 0.4, 3117, 6, 0.55, 2.4, 9);
        }
        // age2 counts from the swap tick 9.6, and the flash, ribbons and ground ring below all key
        // off it.
        double age2 = tick - SWAP;
        // the flash around the swap: grows in, then bursts and fades
        if (age2 >= -0.6 && age2 < 2.4 && !b.after(9.0)) {
            // The flash sits on the axis at height 5.5, sampled at the tick clamped to 9 to 10, so
            // it follows the blade only during that span.
            double[] hit = axisAt(ctx, Math.max(9, Math.min(tick, 10)), 5.5);
            // Before the swap the size grows from 18 at age2 -0.6 to 30; at the swap it jumps to
            // 34 and eases out to 0 by age2 2.4.
            double s = age2 < 0 ? 30 + 12 * (age2 / 0.6)
                    : 34 * (1 - PanteraReishi.easeOut(PanteraReishi.clamp(age2 / 2.4, 0, 1)));
            if (s > 1)
                PanteraReishi.sprite(fr.sprites, hit, s, s, 9, null, 0.5, 1.0);
            if (age2 >= 0 && age2 < 1.6) {
                // A second sprite contracts from 50 to 6 over 1.6 ticks.
                double sx = 44 * (1 - age2 / 1.6) + 6;
                PanteraReishi.sprite(fr.sprites, hit, sx, sx, 10, null, 0.6, 0.9);
            }
        }
        // two ribbons running out along the axis, one to each end
        if (age2 >= -1.0 && age2 < 2.6 && !b.after(8.6)) {
            // The ribbons span ticks 8.6 to 12.2, both starting at height 0.5 near the pommel.
            double t = tick, butt = 0.5;
            // appear rises 0 to 1 over the first tick of the window; collapse goes 0 to 1 between
            // age2 0.8 and 2.4.
            double appear = PanteraReishi.clamp((age2 + 1) / 1.0, 0, 1);
            double collapse = PanteraReishi.smooth(0, 1, (age2 - 0.8) / 1.6);
            // Each arm holds an end height and a value passed to blade: one reaches up to 29,
            // beyond POINT_Y, and the other down to -20, below Y0.
            for (double[] arm : new double[][]{{29, 0.2}, {-20, 0.7}}) {
                List<double[]> pts = new ArrayList<>(11);
                double[] w = new double[11];
                for (int k = 0; k <= 10; k++) {
                    double f = k / 10.0;
                    pts.add(axisAt(ctx, t, PanteraReishi.lerp(butt, arm[0], f)));
                    // Width tapers by (1 - 0.8 f) toward the far end; at f = 0 the sine term
                    // sin(0.3π) ≈ 0.81 gives 5 × 0.92 ≈ 4.6.
                    w[k] = 5 * (1 - 0.8 * f) * (0.6 + 0.4 * Math.sin(Math.PI * Math.min(1, f * 2 + 0.3)));
                }
                HozukiMotion.blade(fr.bands, pts, w, null, appear, collapse, 0.9, arm[1], 0.6, 14, null);
            }
        }
        // ground ring and dust at the swap
        if (age2 >= 0 && !b.after(SWAP)) {
            // The ground ring and dust are pinned to the root at the swap tick, with the ring
            // lifted 0.4 above it.
            double[] gate = PanteraReishi.add(ctx.root(SWAP), PanteraReishi.v(0, 0.4, 0));
            HozukiMotion.sonicRing(b, fr, gate, HozukiMotion.UPV, age2, 6, 64, 9, 4, 0.45, 56, 0.6);
            dustSkirt(b, fr, ctx.root(SWAP), age2, 3121, 12, 1.0, 3.6, 13);
        }

        // ── EXTEND (t11.2 → 12.4): a bright head runs from the collar to the point ──
        double ageR = tick - EXTEND;
        if (ageR >= 0 && ageR < 1.2 && !b.after(EXTEND)) {
            // The head moves from COLLAR_Y 9.5 to POINT_Y 26 over 1.2 ticks, eased out so it
            // covers most of the distance early.
            double tipY = PanteraReishi.lerp(COLLAR_Y, POINT_Y, PanteraReishi.easeOut(ageR / 1.2));
            double[] nose = axisAt(ctx, tick, tipY);
            PanteraReishi.sprite(fr.sprites, nose, 7, 7, 5, null, 0.4, 1.0);
            // A two-point trail reaching 7 units behind the head but never below the collar,
            // widening from 0.6 at its tail to 2.2 at the head.
            List<double[]> tr = List.of(axisAt(ctx, tick, Math.max(COLLAR_Y, tipY - 7)), nose);
            HozukiMotion.blade(fr.bands, tr, new double[]{0.6, 2.2}, null, 1.0, 0.0, 0.9, 0.5, 0.6, 10, null);
        }
        // a fading glow at the point once it is out
        if (ageR >= 1 && ageR < 3.6 && !b.after(12.2)) {
            // The glow just past the point spans ticks 12.2 to 14.8 and shrinks from 18 to 3.
            double a2 = ageR - 1.0, r = 3 + 15 * (1 - a2 / 2.6);
            PanteraReishi.sprite(fr.sprites, axisAt(ctx, tick, POINT_Y + 0.5),
                    r, r, 5, null, 0.6, 1.0);
        }

        // ── TRAILS: the tip and sheath-end wakes ──
        pathTrail(b, fr, ctx::tip, t -> axisAt(ctx, t, GRIP_Y), EXTEND + 0.6, WHEEL_END + 2.4, 3.6, 2.6, 2.2, 0.5);
        // The tip wake above runs from tick 11.8 to 24.8 and fades over 2.2 more; this sheath-end
        // wake, one unit above SHEATH_TIP_Y, runs from 12.4 to 23.6 and fades over 2.0. Both fan
        // away from the grip.
        pathTrail(b, fr, t -> axisAt(ctx, t, SHEATH_TIP_Y + 1.0), t -> axisAt(ctx, t, GRIP_Y),
                EXTEND + 1.2, WHEEL_END + 1.2, 2.4, 2.2, 2.0, 0.3);

        // ── STAMP (t30): debris and a ground ring at the foot ──
        double ageV = tick - STAMP;
        // No upper age bound, so this runs every tick from 30 on and each piece ends on its own
        // window; the foot is STAMP_FOOT turned by the yaw at tick 30.
        if (ageV >= 0 && !b.after(STAMP)) {
            double[] foot = onBody(ctx, STAMP, STAMP_FOOT);
            HozukiMotion.debris(b, fr, foot, ageV, 3131, 0.6, 5, 5);
            HozukiMotion.sonicRing(b, fr, PanteraReishi.add(foot, PanteraReishi.v(0, 0.3, 0)),
                    HozukiMotion.UPV, ageV, 3, 26, 6, 2.5, 0.6, 36, 0.5);
            if (ageV < 3) {
                // The point glow shrinks from 13 to 2 over 3 ticks.
                double sx = 11 * (1 - ageV / 3) + 2;
                PanteraReishi.sprite(fr.sprites, axisAt(ctx, tick, POINT_Y + 0.5), sx, sx, 5,
                        null, 0.2, 1.0);
            }
            // motes rising from along the blade, one after another
            for (int n = 0; n < 7; n++) {
                // Seven motes start 0.9 ticks apart and live 7 ticks each, so the last ends at age
                // 12.4.
                double fa = ageV - n * 0.9;
                if (fa < 0 || fa > 7) continue;
                // Each mote sits at a seeded height between -13 and the point, offset up to 2
                // units in world x and z, and rises 2.2 units per tick.
                double[] npos = PanteraReishi.add(
                        axisAt(ctx, tick, PanteraReishi.lerp(-13, POINT_Y, PanteraReishi.rand(3133, n, 1))),
                        PanteraReishi.v((PanteraReishi.rand(3133, n, 2) - 0.5) * 4, fa * 2.2,
                                (PanteraReishi.rand(3133, n, 3) - 0.5) * 4));
                double sn = 1.8 * (1 - fa / 7) + 0.6;
                PanteraReishi.sprite(fr.sprites, npos, sn, sn, 9, null,
                        PanteraReishi.rand(3133, n, 4), 0.85);
            }
        }
    }

    // ===================================================================
    // ── OINTMENT: ribbons from the grip to each wound ──
    // ===================================================================

    static final double[] STAMP_FOOT = {-3.1, 0.0, -2.8}; // rig-local foot offset for the stamp
    static final double OINTMENT_LENGTH = 60.0;
    /**
     * Ticks at which a ring starts to climb the body in ointment; each climb lasts 8 ticks.
     */
    static final double[] PULSES = {14.0, 32.0, 50.0};
    // rig-local x, y, z of each wound and the tick it blooms
    static final double[][] WOUNDS = {{5.6, 20.5, 2.7, 6.0}, {-4.4, 16.5, 2.7, 9.0}, {2.8, 8.5, 2.4, 12.0},
            {-7.2, 18.5, 0.4, 15.0}};

    static void ointment(B b) {
        PanteraReishi.Frame fr = b.fr();
        Ctx ctx = b.ctx;
        double tick = b.tick;

        double age = tick - 0;
        double[] heart = axisAt(ctx, tick, GRIP_Y);
        // Ages here count from tick 0: the grip flash shrinks from 8 to 3.5 over 1.5 ticks and the
        // glow under it from 11 to 2 over 5.
        if (age >= 0 && age < 1.5)
            PanteraReishi.sprite(fr.sprites, heart, 8 - age * 3, 8 - age * 3, 9, null, 0.3, 1.0);
        if (age >= 0 && age < 5)
            PanteraReishi.sprite(fr.sprites, heart, 9 * (1 - age / 5) + 2, 9 * (1 - age / 5) + 2, 5, null, 0.4, 0.9);
        // The grip ring is oriented along the blade's butt-to-tip direction at this tick.
        HozukiMotion.sonicRing(b, fr, heart, PanteraReishi.norm(PanteraReishi.sub(ctx.tip(tick), ctx.butt(tick))),
                age, 1, 7, 3, 1.3, 0.5, 16, 0.85);

        // one ribbon per wound: grip → wound
        for (int s = 0; s < WOUNDS.length; s++) {
            double[] w = WOUNDS[s];
            double wt = w[3];
            double[] wound = onBody(ctx, tick, PanteraReishi.v(w[0], w[1], w[2]));
            int seed = 3201 + s * 11;
            // Each ribbon starts 3.2 ticks before its wound blooms and lasts 9; the first wound,
            // blooming at 6.0, shows its ribbon from 2.8 to 11.8.
            double a0 = wt - 3.2;

            // the ribbon arcs outward and up from the grip to the wound
            double ageR = tick - a0;
            if (ageR >= 0 && ageR < 9.0 && !b.after(a0)) {
                // The grip end follows the blade until the bloom tick, then stays at the grip's
                // pose from that tick.
                double[] to = axisAt(ctx, Math.min(tick, wt), GRIP_Y);
                double[] mid = PanteraReishi.lerp3(to, wound, 0.5), root = ctx.root(tick);
                // lat points horizontally from the body root out through the midpoint, so the
                // control point c1 bows the ribbon 9 units outward and 5 up.
                double[] lat = PanteraReishi.norm(PanteraReishi.v(mid[0] - root[0], 0, mid[2] - root[2]));
                double[] c1 = PanteraReishi.add(PanteraReishi.add(mid, PanteraReishi.mul(lat, 9)),
                        PanteraReishi.v(0, 5, 0));
                List<double[]> pts = new ArrayList<>(13);
                double[] wv = new double[13];
                for (int k = 0; k <= 12; k++) {
                    double f = k / 12.0;
                    // Quadratic Bézier with weights (1-f)², 2f(1-f) and f², so k = 0 is exactly
                    // the grip and k = 12 exactly the wound.
                    pts.add(PanteraReishi.add(PanteraReishi.add(PanteraReishi.mul(to, (1 - f) * (1 - f)),
                            PanteraReishi.mul(c1, 2 * f * (1 - f))), PanteraReishi.mul(wound, f * f)));
                    // Width is about 1.18 at the grip (sin(0.1π) ≈ 0.31), peaks at 1.8 near f
                    // 0.44, and falls to 0.9 at the wound.
                    wv[k] = 1.8 * (0.5 + 0.5 * Math.sin(Math.PI * PanteraReishi.clamp(f * 0.9 + 0.1, 0, 1)));
                }
                // vis ramps over 3.2 ticks so the ribbon is fully grown exactly at the bloom tick;
                // fade rises between ageR 5.2 and 8.6, inside the 9-tick window.
                double vis = PanteraReishi.clamp(ageR / 3.2, 0, 1);
                double fade = PanteraReishi.smooth(0, 1, (ageR - 5.2) / 3.4);
                HozukiMotion.blade(fr.bands, pts, wv, null, vis, fade, 0.7,
                        PanteraReishi.rand(seed, 0, 3), 0.5, 10, null);
            }
            // the bloom at the wound
            double ageB = tick - wt;
            // Like the stamp this has no upper age bound; each bloom piece below ends on its own.
            if (ageB >= 0 && !b.after(wt)) {
                double[] root = ctx.root(tick);
                // skin is the horizontal direction from the body axis out to the wound, found by
                // raising the root to the wound's height before subtracting.
                double[] skin = PanteraReishi.norm(PanteraReishi.sub(wound,
                        PanteraReishi.add(root, PanteraReishi.v(0, wound[1] - root[1], 0))));
                if (ageB < 2) // the white blink
                    PanteraReishi.sprite(fr.sprites, wound, 7 - ageB * 2.5, 7 - ageB * 2.5, 9, null, 0.4, 1.0);
                // The glow shrinks from 9.5 to 1.5 over 5 ticks.
                if (ageB < 5)
                    PanteraReishi.sprite(fr.sprites, wound, 8 * (1 - ageB / 5) + 1.5, 8 * (1 - ageB / 5) + 1.5, 5,
                            null, PanteraReishi.rand(seed, 1, 4), 0.9);
                // sparks thrown outward from the body
                int bs = seed + 3;
                // Four sparks fly out along skin; only those faster than 0.3 are drawn, as streaks
                // along their velocity.
                PanteraReishi.burst(bs, wound, skin, 4, ageB, 2.6, 1.0, 3.5, 0.15, 0.88, (p, v, f, i) -> {
                    double vm = PanteraReishi.len(v);
                    if (vm > 0.3)
                        PanteraReishi.sprite(fr.sprites, p, 1, 1.4 + vm * 1.2, 4, PanteraReishi.norm(v),
                                PanteraReishi.rand(bs, i, 4), 1.0);
                });
                // wisps drifting up from the wound
                for (int k = 0; k < 3; k++) {
                    // Three wisps start 0.8, 2.4 and 4.0 ticks after the bloom and live 9 each,
                    // drifting out along skin from 1.5 to 4 units, rising 1.6 per tick, swaying
                    // sideways and thinning in both length and opacity.
                    double al = ageB - 0.8 - k * 1.6;
                    double life = 9.0;
                    if (al < 0 || al > life) continue;
                    double fl = al / life;
                    double[] sp = PanteraReishi.add(PanteraReishi.add(wound,
                            PanteraReishi.mul(skin, 1.5 + 2.5 * fl)),
                            PanteraReishi.v(Math.sin(al * 0.9 + k * 2) * 1.2, 1.5 + al * 1.6, 0));
                    double ln = 5.5 * (1 - fl) + 1;
                    PanteraReishi.sprite(fr.sprites, sp, 1.1, ln, 11,
                            PanteraReishi.norm(PanteraReishi.v(Math.sin(al * 0.9 + k * 2) * 0.3, -1, 0)),
                            PanteraReishi.rand(seed + 5, k, 7), 0.25 * (1 - fl));
                }
            }
        }

        // the PULSE: rings lifting up the body at each pulse tick
        for (int p = 0; p < PULSES.length; p++) {
            // Each ring climbs from height 2 to 32 over 8 ticks, eased out, while its outer radius
            // shrinks from 9.5 to 8 with a fixed band of 1.6; the third pulse adds 0.15 to one
            // parameter, and each later pulse adds 0.2 to the next.
            double pa = tick - PULSES[p];
            double pl = 8.0;
            if (pa < 0 || pa > pl || b.after(PULSES[p])) continue;
            double pf = pa / pl;
            double py = 2 + 30 * PanteraReishi.easeOut(pf);
            double[] c = onBody(ctx, tick, PanteraReishi.v(0, py, 0));
            double r = 9.5 - pf * 1.5;
            PanteraReishi.ring(fr.quads, c, HozukiMotion.UPV, r - 1.6, r,
                    PanteraReishi.smooth(0.55, 1, pf), 0.65 + (p == 2 ? 0.15 : 0), 0.3 + p * 0.2, 36);
        }
        // motes spiralling up around the body until tick 60
        for (int k = 0; k < 14; k++) {
            // Fourteen motes start every 2.6 ticks from tick 12 (the last at 45.8) and live 14
            // ticks but all vanish after tick 60; each circles at a seeded radius of 9 to 12,
            // turning 0.08 rad and rising 2.2 units per tick.
            double a0 = 12.0 + k * 2.6, al = tick - a0, life = 14;
            if (al < 0 || al > life || tick > 60 || b.after(a0)) continue;
            double ang = PanteraReishi.rand(3251, k, 1) * 2 * Math.PI + al * 0.08, rad = 9 + PanteraReishi.rand(3251, k, 2) * 3;
            double[] w = onBody(ctx, tick, PanteraReishi.v(Math.cos(ang) * rad,
                    3 + al * 2.2, Math.sin(ang) * rad));
            // Size follows a sine over the life: 0.4 at start and end, 2.0 at mid-life.
            double s = 1.6 * Math.sin(Math.PI * al / life) + 0.4;
            PanteraReishi.sprite(fr.sprites, w, s, s, 9, null, PanteraReishi.rand(3251, k, 3), 0.85);
        }
    }

    // ===================================================================
    // ── THE FULL CREST ──
    // ===================================================================

    static final double CREST_PEAK = 9.0;
    static final double CREST_FULL_LENGTH = 48.0;

    /** Flames climb along an arch over the center, swell toward the peak tick,
     *  then burst with rings, sparks, rising flames and dust. */
    static void crestFull(B b) {
        Ctx ctx = b.ctx;
        double tick = b.tick;
        double[] c0 = ctx.center(tick), top = ctx.centerTop(tick);
        // With either center point missing there is no frame to build, so nothing is drawn this
        // tick; everything else draws into the crest frame except the final dust.
        if (c0 == null || top == null) return;
        PanteraReishi.Frame fr = b.fr(), C = b.out.crest();
        double peak = CREST_PEAK;
        double[] up = PanteraReishi.norm(PanteraReishi.sub(top, c0));
        // camSide is at right angles to up and to world z, and face to both, so the arch spreads
        // along camSide and the outward ring faces along face.
        double[] camSide = PanteraReishi.norm(PanteraReishi.cross(up, PanteraReishi.v(0, 0, 1)));
        double[] face = PanteraReishi.norm(PanteraReishi.cross(camSide, up));

        java.util.function.DoubleFunction<double[]> arc = q -> {
            // q from 0 to 1 maps to x from -1 to 1 on the parabola y = 1 - x²; q = 0.5 gives a
            // point 19 units up the center line, and q = 0 one 22 units to the side and 3 up.
            double x = 2 * q - 1, y = 1 - x * x;
            return PanteraReishi.add(PanteraReishi.add(c0, PanteraReishi.mul(camSide, x * 22)),
                    PanteraReishi.mul(up, 16 * y + 3));
        };

        // flames along the arch light from the center outward, each cycling
        // over its own life
        int N = 18;
        for (int k = 0; k < N; k++) {
            double fq = k / (double) (N - 1);
            // The lighting delay grows with distance from the middle of the arch, up to 5 ticks at
            // either end; with 18 flames none sits exactly at 0.5, so the inner pair light at
            // about 0.29.
            double t0 = Math.abs(fq - 0.5) * 2 * 5.0; // center lights first
            double al = tick - t0;
            if (al < 0) continue;
            // grow eases from 0 to 1 between a flame's lighting and the peak tick; max(1, ...)
            // keeps the divisor at least 1.
            double grow = al < peak - t0 ? PanteraReishi.easeOut(al / Math.max(1, peak - t0)) : 1;
            // flames calm down between the peak and tick 34
            double create = 1 - 0.65 * PanteraReishi.smooth(peak, 34, tick);
            // Each flame loops with a seeded period of 6 to 9 ticks and a seeded phase; gen counts
            // finished loops and reseeds height and variant per loop, so each loop differs.
            double period = 6 + 3 * PanteraReishi.rand(3301, k, 1);
            double age = (al + period * PanteraReishi.rand(3301, k, 2)) % period;
            double gen = Math.floor((al + period * PanteraReishi.rand(3301, k, 2)) / period);
            double flame = (6 + 12 * grow) * create;
            // Height shrinks linearly over each loop while the sprite climbs along up by age ×
            // flame / period, a full flame's length by the loop's end; create cuts flame to 0.35
            // of full by tick 34.
            double h = (4 + flame * 0.55) * (1 - age / period) * (0.7 + 0.3 * PanteraReishi.rand(3303, k + gen, 3));
            if (h > 1)
                PanteraReishi.sprite(C.sprites,
                        PanteraReishi.add(arc.apply(fq), PanteraReishi.mul(up, age * flame / period)),
                        h * 0.6, h, 3, null, PanteraReishi.rand(3305, k + gen, 4), 0.75);
        }
        // the white burst above the center, growing in before the peak
        double ak = tick - peak;
        if (ak >= -2 && ak < 4) {
            // Before the peak the burst grows from 18 at ak -2 to 32; at the peak it jumps to 50
            // and shrinks to 4 by ak 4.
            double s = ak < 0 ? 18 + 14 * (ak + 2) / 2 : 46 * (1 - ak / 4) + 4;
            PanteraReishi.sprite(C.sprites, PanteraReishi.add(c0, PanteraReishi.mul(up, 10)),
                    s, s, 9, null, 0.5, 1.0);
        }
        if (ak >= 0) {
            if (ak < 2.5) {
                // A second burst sprite contracts from 66 to 6 over 2.5 ticks.
                double r = 60 * (1 - ak / 2.5) + 6;
                PanteraReishi.sprite(C.sprites, PanteraReishi.add(c0, PanteraReishi.mul(up, 10)),
                        r, r, 10, null, 0.3, 0.9);
            }
            // a ring facing out from the crest
            HozukiMotion.sonicRing(b, C, PanteraReishi.add(c0, PanteraReishi.mul(up, 6)),
                    face, ak, 12, 62, 8, 4, 0.35, 48, 0.8);
            // and a ground ring just after it
            HozukiMotion.sonicRing(b, C, PanteraReishi.add(ctx.root(tick), PanteraReishi.v(0, 0.4, 0)),
                    HozukiMotion.UPV, ak - 0.6, 8, 52, 10, 3.5, 0.55, 48, 0.6);
            // big flames rising off the arch, drifting sideways
            for (int k = 0; k < 20; k++) {
                // Twenty flames are born at seeded times within 3 ticks of the peak and last 10,
                // rising from seeded arch points between q 0.12 and 0.88 at 5.5 to 8.5 units per
                // tick, drifting up to 3 units sideways, and shrinking from a seeded 9 to 17 until
                // they drop below 1.
                double born = PanteraReishi.rand(3311, k, 1) * 3.0, al = ak - born;
                if (al < 0 || al > 10) continue;
                double fq = 0.12 + 0.76 * PanteraReishi.rand(3311, k, 2);
                double[] sp = PanteraReishi.add(PanteraReishi.add(arc.apply(fq),
                        PanteraReishi.mul(up, al * (5.5 + PanteraReishi.rand(3311, k, 3) * 3))),
                        PanteraReishi.mul(camSide, (PanteraReishi.rand(3311, k, 4) - 0.5) * 6 * al / 10));
                double sn = (9 + PanteraReishi.rand(3311, k, 5) * 8) * (1 - al / 10);
                if (sn > 1)
                    PanteraReishi.sprite(C.sprites, sp, sn * 0.62, sn, 3, null,
                            PanteraReishi.rand(3311, k, 6), 0.9);
            }
            // sparks shooting up from above the center
            PanteraReishi.burst(3321, PanteraReishi.add(c0, PanteraReishi.mul(up, 12)), up, 14, ak, 5.5,
                    1.2, 8, 0.12, 0.9, (p, v, f, i) -> {
                        double vm = PanteraReishi.len(v);
                        if (vm > 0.3)
                            PanteraReishi.sprite(C.sprites, p, 1.3, 2 + vm * 1.5, 4,
                                    PanteraReishi.norm(v), PanteraReishi.rand(3321, i, 4), 1.0);
                    });
            // ── motes drifting up from the arch, staggered, until tick 48 ──
            for (int k = 0; k < 12; k++) {
                // Twelve motes start 2 ticks after the peak and 2.4 ticks apart and live 14 ticks,
                // but all stop after tick 48, so the last, starting at tick 37.4, is cut short.
                double al = ak - 2 - k * 2.4;
                if (al < 0 || al > 14 || tick > 48) continue;
                double fq = PanteraReishi.rand(3331, k, 1);
                double[] origin = PanteraReishi.add(arc.apply(fq),
                        PanteraReishi.add(PanteraReishi.mul(up, 4 + al * 2.6),
                                PanteraReishi.mul(camSide, Math.sin(al * 0.5 + k) * 2)));
                double sn = 1.5 * Math.sin(Math.PI * al / 14) + 0.5;
                PanteraReishi.sprite(C.sprites, origin, sn, sn, 9, null, PanteraReishi.rand(3331, k, 2), 0.9);
            }
            // The dust is pinned to the root at the peak tick and drawn into the main frame, not
            // the crest frame.
            dustSkirt(b, fr, ctx.root(peak), ak, 3341, 10, 0.9, 3.2, 12);
        }
    }

}
