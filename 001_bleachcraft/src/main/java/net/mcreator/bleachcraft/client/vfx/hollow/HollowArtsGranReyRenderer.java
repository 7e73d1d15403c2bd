/*
 * Animates a blood-fuelled cero over ticks. Drops are thrown or dripped from the casting palm, fly
 * under gravity, settle, hover, and are pulled into an orb at the fist, which fires a column.
 * `dropAt` is a pure function of drop index and tick, so every frame recomputes every drop with no
 * stored state. `render` then layers the trail, the fist streaks, the drops, the orb, the column,
 * the muzzle rings and a darkening pass. It collects geometry into four point lists and submits
 * them at the end, one list per strip style.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

/**
 * Gran Rey Cero: blood drops are thrown and dripped from the palm, land, hover, and are
 * then drawn into a dark orb at the fist, which finally fires as a column.
 */
public final class HollowArtsGranReyRenderer implements HollowArtsRenderer {

    static final int CUT = 8;
    static final int CHARGE = 12;
    static final int FIRE = 48;            // tick the column fires
    static final int DROPS = 30;           // thrown drops
    static final int DRIPS = 8;            // drops dripping off the palm
    static final double ORB = 0.42;
    static final double REACH = 0.3;
    static final double SIZE = 2.2;
    static final double SPEED = 20.0;      // ticks per second; also the column's speed in blocks/s
    /**
     * Kept at exactly half of `GRAVITY` so that `ballistic` computes y = y0 + vy·t − ½·g·t²; at t
     * = 0.5 s a drop has fallen 5.5 × 0.25 = 1.375 blocks below its launch arc.
     */
    static final double BOOM = 5.5;        // half of GRAVITY
    static final double GRAVITY = 11.0;    // drop fall, blocks/s^2
    static final double GLOOM = 0.8;       // darkening strength while charging
    private static final int AIR = 0, GROUND = 1, HELD = 2, DRAWN = 3;
    /**
     * Per-drop pseudo-random value; the second argument picks an independent channel, so start
     * time, velocity, timing and path bend vary separately for the same drop.
     */
    private static double h(int i, int k) { return HollowCeroXMath.hash(i * 13.7 + k * 3.1); }

    private record Drop(double[] pos, double[] vel, int phase) {}

    // Ballistic flight from the palm; the drop stops dead once it reaches the floor.
    private static double[][] ballistic(double[] palm, double[] v0, double t) {
        double[] p = HollowCeroXMath.adds(palm, v0, t);
        p[1] -= BOOM * t * t;
        double[] vel = v0.clone();
        vel[1] -= GRAVITY * t;
        if (p[1] < 0.03) { p[1] = 0.03; vel = new double[]{0, 0, 0}; }
        return new double[][]{p, vel};
    }

    /**
     * Where drop {@code i} is at tick {@code T}, or null before it starts and once it has
     * been reabsorbed into the orb.
     */
    static Drop dropAt(int i, double T, HollowArtsClient.Cast cast, double[] orb) {
        // Indices 0–29 are thrown drops and 30–37 are drips. The loop in `render` and the count in
        // `drawnIn` both depend on this split.
        boolean drip = i >= DROPS;
        // Start tick, staggered per drop; for a hash of 0.5 a thrown drop starts at 8.65 and a
        // drip at 11.5.
        double ts = drip ? 9.5 + 4.0 * h(i, 1) : 8.0 + 1.3 * h(i, 1);
        if (T < ts) return null;
        // Launch point uses the fist at the drop's start tick rather than at T, so a drop keeps
        // its launch point as the fist moves on.
        double[] palm = HollowCeroXMath.adds(cast.fist(ts, true).pos(), HollowCeroXMath.UP, 0.06);

        double[] v0;
        if (drip) {
            v0 = HollowCeroXMath.v((h(i, 2) - 0.5) * 0.3, -0.3 - 0.4 * h(i, 3), (h(i, 4) - 0.5) * 0.3);
        } else {
            // Thrown along the other fist's horizontal rake, lofted and scattered sideways.
            double[] l0 = cast.fist(7.4, false).pos();
            double[] l1 = cast.fist(8.8, false).pos();
            double[] rake = HollowCeroXMath.sub(l1, l0);
            // Only the horizontal part of the other fist's swing sets the throw direction. If that
            // swing barely moves sideways, −x is used so that `norm` gets a nonzero vector.
            rake[1] = 0;
            if (HollowCeroXMath.lenSq(rake) < 1.0e-6) rake = HollowCeroXMath.v(-1, 0, 0);
            rake = HollowCeroXMath.norm(rake);
            double[] side = HollowCeroXMath.norm(HollowCeroXMath.cross(HollowCeroXMath.UP, rake));
            v0 = HollowCeroXMath.adds(HollowCeroXMath.adds(
                    HollowCeroXMath.mul(rake, 1.0 + 2.4 * h(i, 2)),
                    HollowCeroXMath.UP, 0.6 + 1.5 * h(i, 3)),
                    side, (h(i, 4) - 0.5) * 2.2);
        }

        // Capture tick, at least 3 ticks after launch, so every drop flies a little before it is
        // frozen. From here the drop hangs for 3 ticks, then is pulled over 6–10 ticks.
        double tc = Math.max(ts + 3.0, (drip ? 15 : 12.5) + 5.5 * h(i, 5));
        double hang = 3.0, pull = 6.0 + 4.0 * h(i, 6);
        if (T < tc) {
            // Ticks are converted to seconds through `SPEED` (20 ticks per second).
            double[][] b = ballistic(palm, v0, (T - ts) / SPEED);
            // A drop whose velocity was zeroed by the floor clamp is GROUND; otherwise it is still
            // falling.
            return new Drop(b[0], b[1], HollowCeroXMath.lenSq(b[1]) != 0 ? AIR : GROUND);
        }
        // From tc the drop coasts to a stop while rising slightly, then is drawn into the orb.
        double[][] c = ballistic(palm, v0, (tc - ts) / SPEED);
        double dt = Math.min(T - tc, hang) / SPEED;
        double k = 9;
        // Integral of a velocity that decays as e^(−k·t): the drop glides a distance of at most
        // vel/9 and then stops. `dt` is capped at the hang time, so the held position stays fixed
        // once the pull starts.
        double[] held = HollowCeroXMath.adds(c[0], c[1], (1.0 - Math.exp(-k * dt)) / k);
        held[1] += 0.15 * HollowCeroXMath.smooth(0, hang, T - tc);
        if (T < tc + hang) {
            double tr = 0.012 * Math.sin(T * 3.7 + i);
            // Release velocity decays while the drop settles, with a slight tremble.
            return new Drop(HollowCeroXMath.add(held, HollowCeroXMath.v(tr, tr * 0.7, -tr)),
                    HollowCeroXMath.mul(c[1], Math.exp(-k * dt)), HELD);
        }
        // Pull progress from 0 to 1. At 1 the drop has reached the orb and returns null, and
        // `drawnIn` counts that null as absorbed.
        double q = (T - tc - hang) / pull;
        if (q >= 1) return null;
        // Blend of an S-curve and a plain square, with e(0) = 0 and e(1) = 1; at q = 0.5 it gives
        // 0.175 + 0.1625 = 0.3375, so the second half covers most of the distance.
        double e = q * q * (3 - 2 * q) * 0.35 + q * q * 0.65;   // accelerates toward the orb
        double[] to = orb;
        double[] mid = HollowCeroXMath.lerp(held, to, 0.5);
        // Horizontal direction perpendicular to the path. The control point is pushed along it and
        // upward, so each drop curves on its own side. A straight vertical path falls back to the
        // x axis.
        double[] sw = HollowCeroXMath.cross(HollowCeroXMath.sub(to, held), HollowCeroXMath.UP);
        if (HollowCeroXMath.lenSq(sw) < 1.0e-6) sw = HollowCeroXMath.v(1, 0, 0);
        double[] ctrl = HollowCeroXMath.adds(HollowCeroXMath.adds(mid,
                HollowCeroXMath.norm(sw), (h(i, 7) - 0.5) * 1.4), HollowCeroXMath.UP, 0.35 + 0.4 * h(i, 8));
        // Velocity is estimated from a point slightly further along the curve. Near the orb, `p2`
        // is capped at the curve's end, so the estimated speed shrinks as the drop arrives.
        double[] p = bez(held, ctrl, to, e), p2 = bez(held, ctrl, to, Math.min(1.0, e + 0.04));
        return new Drop(p, HollowCeroXMath.mul(HollowCeroXMath.sub(p2, p), 500.0 / Math.max(0.02, pull) * 1.2), DRAWN);
    }

    /**
     * Quadratic Bézier through `a` and `b`, bent toward `c`: (1−x)²a + 2x(1−x)c + x²b.
     */
    private static double[] bez(double[] a, double[] c, double[] b, double x) {
        return HollowCeroXMath.adds(HollowCeroXMath.adds(HollowCeroXMath.mul(a, (1 - x) * (1 - x)), c, 2 * x * (1 - x)), b, x * x);
    }

    /** Fraction of the drops that are absent (from tick 9 on) at tick {@code T}. */
    static double drawnIn(double T, HollowArtsClient.Cast cast, double[] orb) {
        // 38 equals DROPS + DRIPS. Drips that have not started yet also count as absent after tick
        // 9, so the fraction is not only the absorbed drops.
        int n = 0, N = 38;
        // Before tick 9 nothing is counted, so the orb's ribs and rays stay hidden while the first
        // drops are still being thrown.
        for (int i = 0; i < N; i++) if (T >= 9 && dropAt(i, T, cast, orb) == null) n++;
        return (double) n / N;
    }

    /** Strip styles: red glow and haze, dark blood and its highlights. */
    private final HollowArtsStrips.Style glowBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(1.1).max(9000);
    private final HollowArtsStrips.Style hazeBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(2.2).gain(1.2).max(5000);
    private final HollowArtsStrips.Style blood = HollowArtsStrips.Style.dark(0x3A0207).soft(0.45).order(8).max(3000);
    private final HollowArtsStrips.Style bloodHi = HollowArtsStrips.Style.dark(0x9C0C18).soft(1.3).order(9).max(2000);

    /**
     * The Gloom pass used in `render` is registered when the renderer is built.
     */
    public HollowArtsGranReyRenderer() { HollowCeroXPasses.register(); }

    @Override
    public void render(HollowArtsClient.Cast cast, double tick, HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        HollowArtsCeros.submit(draw, cast, tick);

        draw.inFrame(frame.feet(), frame.yaw());

        // After firing, the fist is frozen at the `FIRE` pose, so the column's origin and
        // direction stay fixed while the orb follows the live fist.
        HollowArtsMath.Fist f = tick < FIRE ? cast.fist(tick, true) : cast.fist(FIRE, true);
        double[] origin = f.ahead(REACH);
        double[] tgt = HollowArtsCeros.granReyLanding(cast, tick);
        // Without a landing point the column aims 30 blocks along the fist's axis.
        double[] to = tgt != null ? tgt : HollowCeroXMath.adds(origin, f.axis(), 30.0);
        double[] dir = HollowCeroXMath.norm(HollowCeroXMath.sub(to, origin));
        double length = HollowCeroXMath.dist(origin, to);
        double[] orb = cast.fist(tick, true).ahead(REACH);

        List<double[]> glow = new ArrayList<>(), haze = new ArrayList<>(), bl = new ArrayList<>(), bh = new ArrayList<>();
        HollowArtsPixelFx X = draw.pfx();
        // `time` is in seconds and drives the spins and flickers; `T` stays in ticks for the phase
        // windows.
        double T = tick, time = tick / 20;
        double[] cam = draw.eye();
        double[][] B = HollowCeroXMath.basis(dir);
        double[] a = B[0], u = B[1], w = B[2];

        // Glowing trail behind the other fist's sweep, sampled from its real positions.
        if (T > 6 && T < 11) {
            List<HollowArtsMath.Fist> trail = new ArrayList<>();
            List<Double> tq = new ArrayList<>();
            for (int j = 0; j <= 8; j++) {
                // Nine samples covering the 2.2 ticks before min(T, 9.6), skipping those before
                // 6.3. At T = 8, samples j = 0 and j = 1 (5.8 and 6.075) are dropped, and the
                // trail starts at j = 2 (6.35).
                double tj = Math.min(T, 9.6) - (1.0 - j / 8.0) * 2.2;
                if (tj < 6.3) continue;
                trail.add(cast.fist(tj, false)); tq.add(j / 8.0);
            }
            double k = 1.0 - HollowCeroXMath.smooth(9.4, 11.0, T);
            for (int n = 0; n < 3; n++) {   // three parallel strands
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts();
                for (int m = 0; m < trail.size(); m++) {
                    HollowArtsMath.Fist tf = trail.get(m); double q = tq.get(m);
                    double[] fu = HollowCeroXMath.basis(tf.axis())[1];
                    double[] p = HollowCeroXMath.adds(HollowCeroXMath.adds(tf.pos(),
                            tf.axis(), 0.13), fu, (n - 1) * 0.045);
                    // Width and alpha grow with q, so the newest sample is the thickest. `k` fades
                    // the whole trail out between ticks 9.4 and 11.
                    pts.add(p, (0.025 * q + 0.004) * 0.7, 1.1 * q * k * 1.25);
                }
                HollowCeroXMath.line(glow, pts);
            }
        }
        // Blood streaks on the casting fist.
        if (T >= CUT && T < FIRE) {
            HollowArtsMath.Fist rf = cast.fist(T, true);
            double[][] fb = HollowCeroXMath.basis(rf.axis());
            double[] fu = fb[1], fw = fb[2];
            double[] c = HollowCeroXMath.adds(rf.pos(), HollowCeroXMath.UP, 0.05);
            // Streaks fade in over ticks 8–9 and fade out over ticks 20–30.
            double k = HollowCeroXMath.smooth(8, 9, T) * (1 - HollowCeroXMath.smooth(20, 30, T));
            for (int n = 0; n < 3; n++) {
                double[] off = HollowCeroXMath.mul(fw, (n - 1) * 0.05);
                double[] p0 = HollowCeroXMath.adds(HollowCeroXMath.add(c, off), fu, -0.1);
                double[] p1 = HollowCeroXMath.adds(HollowCeroXMath.add(c, off), fu, 0.1);
                HollowCeroXMath.line(bl, new HollowCeroXMath.Pts()
                        .add(p0, 0.02, 0.9 * k).add(HollowCeroXMath.lerp(p0, p1, 0.5), 0.045, 1.0 * k).add(p1, 0.015, 0.8 * k));
            }
        }

        // The drops.
        for (int i = 0; i < DROPS + DRIPS; i++) {
            Drop dr = dropAt(i, T, cast, orb);
            if (dr == null) continue;
            double sz = (i >= DROPS ? 0.03 : 0.028 + 0.03 * HollowCeroXMath.hash(i * 5.1))
                    * (dr.phase == DRAWN ? 0.8 : 1.0);   // a drawn drop thins
            double sp = HollowCeroXMath.len(dr.vel);
            // A drop at rest has no direction, so its streak points straight down.
            double[] dd = sp > 1.0e-4 ? HollowCeroXMath.mul(dr.vel, 1 / sp) : HollowCeroXMath.v(0, -1, 0);
            if (dr.phase == GROUND) {
                // On the floor: a flat splat in a random horizontal direction.
                double[] sd = HollowCeroXMath.norm(HollowCeroXMath.v(HollowCeroXMath.hash(i * 2.2) - 0.5, 0,
                        HollowCeroXMath.hash(i * 3.3) - 0.5));
                HollowCeroXMath.line(bl, new HollowCeroXMath.Pts()
                        .add(HollowCeroXMath.adds(dr.pos, sd, -sz * 1.4), sz * 1.2, 1.0)
                        .add(HollowCeroXMath.adds(dr.pos, sd, sz * 1.4), sz * 1.2, 1.0));
                continue;
            }
            boolean drawn = dr.phase == DRAWN;
            // Streak length grows with speed but is capped (0.35 in flight, 0.9 while drawn). For
            // size 0.03 and speed 5 in flight: 0.036 + 0.15 = 0.186.
            double ln = Math.min(drawn ? 0.9 : 0.35, sz * 1.2 + sp * (drawn ? 0.045 : 0.03));
            double[] tail = HollowCeroXMath.adds(dr.pos, dd, -ln);
            HollowCeroXMath.line(bl, new HollowCeroXMath.Pts()
                    .add(tail, sz * 0.35, 0.8).add(HollowCeroXMath.lerp(tail, dr.pos, 0.75), sz * 1.1, 1.0)
                    .add(HollowCeroXMath.adds(dr.pos, dd, sz * 0.4), sz * 0.5, 1.0));
            double[] hi = HollowCeroXMath.adds(dr.pos, HollowCeroXMath.UP, sz * 0.25);
            HollowCeroXMath.line(bh, new HollowCeroXMath.Pts()
                    .add(HollowCeroXMath.adds(hi, dd, -ln * 0.4), sz * 0.25, 0.5).add(hi, sz * 0.35, 0.8));
            // Only drops being drawn in get a faint glow, which marks the pull toward the orb.
            if (drawn) HollowCeroXMath.line(haze, new HollowCeroXMath.Pts()
                    .add(tail, sz * 2.0, 0.08).add(dr.pos, sz * 3.0, 0.22));
        }

        /* The orb: ribs and jagged rays appear as more of the drops are drawn in, and it
           shrinks away after the column fires. */
        if (T >= 13 && T < FIRE + 4) {
            // Reveal level tied to how many drops are gone. Rib i appears once A ≥ (i + 0.5)/7,
            // and ray i once A ≥ 0.25 + 0.18·i, so more structure shows as the drops arrive.
            double A = HollowCeroXMath.smooth(0, 0.7, drawnIn(T, cast, orb));
            double p = HollowCeroXMath.clamp01((T - CHARGE) / (double) (FIRE - CHARGE));
            double r = ORB * (0.12 + 0.88 * HollowCeroXMath.smooth(0, 0.85, p))
                    * (1 - 0.3 * HollowCeroXMath.smooth(0.7, 1, p))
                    * (T >= FIRE ? 1 - (T - FIRE) / 4.0 : 1);
            double[] toCam = HollowCeroXMath.norm(HollowCeroXMath.sub(cam, orb));
            double spin = time * 2.2;
            // Ribs around the orb's surface.
            for (int i = 0; i < 6; i++) { if (A < (i + 0.5) / 7.0) continue;
                double tilt = (HollowCeroXMath.hash(i * 2.7) - 0.5) * 2.2;
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts();
                for (int j = 0; j <= 14; j++) {
                    double q = j / 14.0;
                    // Each rib spans 2 radians around the axis plane, spins at its own rate, and
                    // wobbles in latitude over time.
                    double ang = spin * (0.8 + 0.3 * HollowCeroXMath.hash(i)) + i * 1.9 + q * 2.0;
                    double lat = tilt + 0.5 * Math.sin(q * 3 + i + time * 1.3);
                    double[] n = HollowCeroXMath.adds(HollowCeroXMath.mul(
                            HollowCeroXMath.around(u, w, ang), Math.cos(lat)), a, Math.sin(lat));
                    // Fade each vertex by how much it faces the camera.
                    double face = HollowCeroXMath.smooth(-0.15, 0.35,
                            HollowCeroXMath.dot(n, toCam));
                    pts.add(HollowCeroXMath.adds(orb, n, r * (1.02 + 0.06 * Math.sin(q * 9 + time * 5))),
                            r * 0.16 * Math.sin(Math.PI * q) + 0.004, 0.95 * face);
                }
                HollowCeroXMath.line(bl, pts);
            }
            // Jagged rays curling out of the orb, re-jittered every 0.06 s.
            double flick = Math.floor(time / 0.06);
            for (int i = 0; i < 4; i++) { if (A < 0.25 + i * 0.18) continue;
                double base = i / 4.0 * (Math.PI * 2) + spin + 0.4;
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts();
                for (int j = 0; j <= 12; j++) {
                    double q = j / 12.0;
                    double d = r * (1 + q * 1.8 * (0.5 + 0.5 * p));
                    double ang = base + q * 1.3;
                    // Jitter grows with q, so each ray stays anchored at the orb surface and only
                    // its outer part flickers.
                    double jag = (HollowCeroXMath.hash(flick * 5 + i * 19 + j) - 0.5) * r * 0.5 * q;
                    pts.add(HollowCeroXMath.adds(HollowCeroXMath.adds(orb,
                            HollowCeroXMath.around(u, w, ang), d + jag), a, 0.2 * q * d + jag),
                            r * (0.06 + 0.26 * (1 - q)) * (0.7 + 0.5 * HollowCeroXMath.hash(i * 3 + j)), 0.95 * (1 - q * 0.5));
                }
                HollowCeroXMath.line(haze, pts.map(2.4, 0.02, 0.55));
                HollowCeroXMath.line(bl, pts);
            }
        }

        // The column: spinning ribbon arcs around the travelling head.
        double age = (T - FIRE) / SPEED, travel = length / SPEED;
        if (age >= 0 && age < travel) {
            // Orientation mapping −z onto the column direction, combined with a spin about −z of 9
            // rad per second of age.
            double[] gq = HollowCeroXMath.fromUnitVectors(HollowCeroXMath.v(0, 0, -1), dir);
            double[] sq = HollowCeroXMath.qmul(gq, HollowCeroXMath.axisAngle(HollowCeroXMath.v(0, 0, -1), age * 9));
            // Size pulses ±12% at 2.5 cycles per second.
            double size = SIZE * (1 + 0.12 * Math.sin(age * 2.5 * (Math.PI * 2)));
            double[] head = HollowCeroXMath.adds(origin, dir, age * SPEED);
            for (int i = 0; i < 5; i++) {
                double a0 = i / 5.0 * (Math.PI * 2) + HollowCeroXMath.hash(i) * 0.6;
                double rr = size * (0.5 + 0.35 * HollowCeroXMath.hash(i * 2.2));
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts();
                for (int j = 0; j <= 10; j++) {
                    double q = j / 10.0;
                    double th = a0 + q * 1.1;
                    // Five arcs of 1.1 rad each, squashed to 0.62 along one axis and set slightly
                    // behind the head.
                    double[] lp = HollowCeroXMath.rotate(sq, HollowCeroXMath.v(Math.cos(th) * rr,
                            Math.sin(th) * rr * 0.62, -0.02 - size * 0.1));
                    pts.add(HollowCeroXMath.add(head, lp), size * 0.07 * Math.sin(Math.PI * q) + 0.01, 0.85);
                }
                HollowCeroXMath.line(bl, pts);
            }
        }
        // Muzzle shock rings.
        if (T >= FIRE && T < FIRE + 12) { double q = (T - FIRE) / 12.0;
            double[] tn = HollowCeroXMath.hotTint(cast.rgb, 0.25);
            X.flat(6, HollowCeroXMath.v(0, 0.07, -0.3), HollowCeroXMath.UP, 2.0 * (0.6 + 4.0 * Math.sqrt(q)), q * 6, tn);
            // The second ring, around the column axis, lasts only the first 6 of the 12 ticks.
            if (q < 0.5) X.flat(6, HollowCeroXMath.adds(origin, a, 0.4 + q), a, 2.0 * (0.6 + 2.6 * Math.sqrt(2 * q)), q * 2 * 6, tn);
        }

        // `land` is the tick the head reaches its target (travel seconds × 20).
        double land = FIRE + travel * 20;
        // Darkening pass around the orb while charging, then around the column head.
        {
            double gk = GLOOM * HollowCeroXMath.smooth(CHARGE, 36, T);
            // The darkening drops to zero for 1.5 ticks at firing, ramps back, then fades over the
            // 8 ticks after the head lands.
            if (T >= FIRE) gk = T < FIRE + 1.5 ? 0
                    : 0.52 * HollowCeroXMath.smooth(FIRE + 1.5, FIRE + 4, T)
                        * (1 - HollowCeroXMath.smooth(land, land + 8, T));
            if (gk > 0.005) {
                // Radius grows from 1.1 to 3.3 between ticks 12 and 48. After firing, the centre
                // follows the head and stops at the column's end.
                double[] lp = orb; double lr = 1.1 + 2.2 * HollowCeroXMath.clamp01((T - CHARGE) / 36.0);
                if (T >= FIRE) { lp = HollowCeroXMath.adds(origin, dir, Math.min(length, age * SPEED));
                    lr = T < land ? 3.5200000000000005 : 7.699999999999999; }
                double[] deep = HollowArtsStrips.palette(cast.rgb);
                draw.pass(new HollowCeroXPasses.Gloom(draw, lp, lr, gk,
                        new double[]{deep[0] * 0.12, deep[1] * 0.12, deep[2] * 0.12}));
            }
        }
        // Strips are submitted last and in this order, after every list has been filled.
        draw.strips(glowBase.rgb(cast.rgb), glow);
        draw.strips(hazeBase.rgb(cast.rgb), haze);
        draw.strips(blood, bl);
        draw.strips(bloodHi, bh);
    }
}
