/*
 * Draws every frame of the dark-sphere charge, the beam shot and its aftermath from one elapsed
 * lab tick, so any tick can be rendered without carried-over animation state. `render` derives all
 * timing, positions and intensities from that tick with hashed per-element seeds. It collects
 * geometry into three strip lists (glow, flame, dark) and one mesh list whose draw orders sit in a
 * parallel list, then submits everything at the end. The only state kept between frames is the
 * per-cast beam length and ground height, resolved once after firing by `line` from a reported hit
 * or a block raytrace.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.minecraft.client.Minecraft;

/**
 * Cero Oscuras: a dark sphere charges ahead of the fist with crackling rays, then a black beam
 * fires along the aim, bursting through the target, striking the ground (crater, flames, rubble,
 * smoke, scorch) and finally dissolving. Timeline in lab ticks: the sphere grows from
 * {@link #RAISE}, the beam fires at {@link #FIRE} and dissolves from {@link #END}.
 */
final class HollowArtsOscurasRenderer implements HollowArtsRenderer {
    /**
     * Ticks per second; turns lab ticks into the seconds used by every speed and duration below.
     */
    private static final double TPS = 20.0;
    /**
     * Full turn in radians, used to spread angles around the beam and the crater.
     */
    private static final double TAU = 6.283185307179586;
    /**
     * Gravity for thrown rubble, in blocks per second squared.
     */
    private static final double G_ACC = 22.0;
    // ── event schedule, lab ticks ───────────────────────────────────────────────
    static final double RAISE = 12.0;
    /**
     * The sphere grows for 65 ticks from RAISE, so it reaches full size at tick 77, eight ticks
     * before this.
     */
    static final double FIRE = 85.0;
    /**
     * Dissolve starts here and runs for DISSOLVE ticks, so every fade-out ends at tick 129.
     */
    static final double END = 111.0;
    // ── sizes, blocks ───────────────────────────────────────────────────────────
    /** Distance ahead of the fist where the sphere sits. */
    static final double FINGER = 0.36;
    /** Sphere radius at full charge. */
    static final double SPHERE = 0.28;
    /** Length range of the charge rays. */
    static final double RAY_MIN = 0.9, RAY_MAX = 2.6;
    /** Beam radius. */
    static final double RADIUS = 1.3;
    /**
     * Passed to the beam tube meshes as parameter 10.
     */
    static final double FLARE = 3.5;
    /** Beam front speed, blocks per second. */
    static final double SPEED = 75.0;
    /** Beam length when nothing stops it. */
    static final double RANGE = 48;
    /** Crater radius at the ground strike. */
    static final double POOL = 3.8;
    /** Dissolve duration, ticks. */
    static final double DISSOLVE = 18.0;
    /** Burn-out time of the ground strike, seconds. */
    static final double DIE = 1.4;
    static final double SMOKE = 2.2;

    // ── counts ──────────────────────────────────────────────────────────────────
    /** Charge ray count. */
    static final int RAYS = 14;

    /** Flame tongues around the crater. */
    static final int FLAMES = 46;
    /** Rubble chunks thrown by the ground strike. */
    static final int RUBBLE = 44;
    /**
     * Local axis of the beam tube mesh, rotated onto the beam forward vector before drawing.
     */
    private static final double[] NEG_Z = {0.0, 0.0, -1.0};
    /**
     * World-up direction, used as the floor normal for ground rings and as the cross-product
     * helper in bolts.
     */
    private static final double[] UP = {0.0, 1.0, 0.0};

    // ── beam line cache, per cast ───────────────────────────────────────────────
    private static final class Line {
        /** Distance from the fire point to where the beam stops; NaN = not measured yet. */
        double length = Double.NaN;
        /** Frame-space Y of the floor under the strike point. */
        double groundY;
        /** Whether the beam ends on a block. */
        boolean ground;
    }

    /**
     * Keyed weakly by cast, so an entry disappears once nothing else holds the cast.
     */
    private final Map<HollowArtsClient.Cast, Line> lines = new WeakHashMap<>();

    HollowArtsOscurasRenderer() {
        // Mesh data is prepared when the renderer is built, before any render call.
        HollowArtsMeshes.init();
    }

    @Override
    public void render(HollowArtsClient.Cast cast, double labTick,
                       HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        double tick = labTick;
        // Seconds since the cast began, used for pulsing and as the mesh time input.
        double T = tick / TPS;
        int I = cast.rgb;
        double[] pal = HollowArtsStrips.palette(I);
        HollowArtsPixelFx pfx = draw.pfx();

        // Fist pose at the current tick; it places the sphere and orients the rays while charging.
        HollowArtsMath.Fist now = cast.fist(tick, true);

        // ── beam axis: from the fist position at fire time toward the target, or straight ahead.
        double[] origin = now.ahead(FINGER);
        // The fist pose at FIRE is evaluated whatever the current tick, so the beam root and axis
        // stay fixed for the whole shot even if the arm keeps moving.
        double[] fireHand = cast.fist(FIRE, true).ahead(FINGER);
        // With no target the aim point is RANGE blocks along frame -Z from the firing hand.
        double[] aim = cast.hasTarget() ? cast.targetInFrame()
                : new double[]{fireHand[0], fireHand[1], fireHand[2] - RANGE};
        double[] axis = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.sub(aim, fireHand));
        // Distance from the hand to the target, used later to time the burst as the beam front
        // passes it.
        double tNode = HollowArtsBalaRenderer.dist(aim, fireHand);

        // ── beam length + grounding, resolved once and cached ───────────────────────
        Line line = tick >= FIRE ? line(cast, frame, fireHand, axis) : null;
        // Before firing, the length defaults to RANGE and no ground strike is assumed.
        double L = line != null ? line.length : RANGE;
        boolean grounded = line != null && line.ground;
        double groundY = line != null ? line.groundY : 0;

        List<double[]> glow = new ArrayList<>();
        List<double[]> flame = new ArrayList<>();
        List<double[]> black = new ArrayList<>();
        List<HollowArtsMeshes.Draw> opaque = new ArrayList<>();
        // Draw-order keys kept in step with `opaque`: every mesh added there is followed by
        // exactly one key here.
        List<Double> opaqueOrder = new ArrayList<>();
        double[] sphereHot = HollowArtsBalaRenderer.lerpTint(I, 0.35);
        double[] gTint = HollowArtsBalaRenderer.lerpTint(I, 0.0);
        double[] far = {1.0, 1.0, 1.0, 1.0};
        boolean fired = tick >= FIRE;
        // Seconds since firing; negative while charging.
        double b = (tick - FIRE) / TPS;
        // Seconds after firing at which the ground strike starts burning out (with the term added
        // below).
        double waist = 1.3;
        // Linear 0 to 1 over DISSOLVE ticks after END; for example tick 120 gives 9/18 = 0.5.
        double fade = HollowArtsMath.clamp01((tick - END) / DISSOLVE);
        // Smoothed version of the same 0 to 1 dissolve ramp, used to thin and dim the beam.
        double scale = HollowArtsMath.smooth(END, END + DISSOLVE, tick);

        // 1. the dark sphere — a solid shell + additive corona.
        double[] here = fired ? fireHand : origin;
        // Charge growth from 0 at tick 12 to 1 at tick 77.
        double diaB = HollowArtsMath.smooth(RAISE, RAISE + 65, tick);
        // Over the last three ticks before firing the sphere squashes to 80% of its size.
        double squash = fired ? 1.0 : 1.0 - 0.2 * HollowArtsMath.smooth(82, FIRE, tick);
        // Radius pulses by plus or minus 5% at 9 radians per second.
        double sr = SPHERE * diaB * squash * (0.95 + 0.05 * Math.sin(T * 9.0));
        // After firing the sphere holds a fixed radius of 0.39 and shrinks to nothing over the
        // first 5 ticks of the dissolve.
        if (fired) sr = Math.max(SPHERE, 0.39) * (1.0 - HollowArtsMath.smooth(END, END + 5, tick));
        // Tiny spheres are skipped so no degenerate mesh is drawn.
        if (sr > 0.004) {
            opaque.add(HollowArtsMeshes.draw(draw, 2, 5,
                    HollowArtsMeshes.Blend.SOLID, false,
                    HollowArtsMeshes.compose(here, HollowArtsMeshes.IDENTITY_Q, sr, sr, sr)));
            opaqueOrder.add(8.0);
            // The additive shell is 7% wider so it shows around the solid one.
            double hr = sr * 1.07;   // corona slightly larger than the shell.
            opaque.add(HollowArtsMeshes.draw(draw, 2, 6,
                    HollowArtsMeshes.Blend.ADD, true,
                    HollowArtsMeshes.compose(here, HollowArtsMeshes.IDENTITY_Q, hr, hr, hr))
                    .palette(pal).k(fired ? 1.1 : 0.8 + 0.4 * diaB).time(T)
                    .p(13, 1.0));
            opaqueOrder.add(10.0);
        }

        // soft dark halo around the sphere.
        if (diaB > 0.0) {
            // After firing the halo fades from full to zero within about 0.83 seconds.
            double hc = fired ? Math.max(0.0, 1.0 - b * 1.2) : diaB;
            if (hc > 0.0) {
                // The halo grows with charge and is 50% larger once fired.
                pfx.soft(13, here, (1.4 + 2.2 * diaB) * (fired ? 1.5 : 1.0),
                        new double[]{gTint[0], gTint[1], gTint[2], 0.30 * hc});
            }
        }

        // Forward vector F is the beam axis once fired and the fist axis before; U and W span the
        // cross-section.
        double[][] basis = HollowArtsBalaRenderer.basis(fired ? axis : now.axis());
        double[] F = basis[0], U = basis[1], W = basis[2];

        // 2. charge rays crackling off the sphere, pointing away from the arm, until the snap before firing.
        double rayAct = fired ? 0.0 : 1.0 - HollowArtsMath.smooth(FIRE - 1.5, FIRE, tick);
        double[] back = HollowArtsBalaRenderer.scale(F, -1.0);
        Bolts bolts = new Bolts(glow, black);
        if (rayAct > 0.0 && diaB > 0.0) {
            for (int i = 0; i < RAYS; i++) {
                // Each ray flickers on its own period of 5 to 8 ticks with a hashed phase offset.
                double per = 5.0 + 3.0 * HollowArtsMath.hash(i * 1.7);
                double off = HollowArtsMath.hash(i * 9.1) * per;
                double cyc = (tick + off) / per;
                // The cycle index reseeds direction and length each cycle, so every flicker shows
                // a new ray.
                double n = Math.floor(cyc);
                double ph = cyc - n;
                // A ray grows over the first 30% of its cycle and thins out over the last 30%.
                double up = HollowArtsMath.smooth(0.0, 0.3, ph);
                double dn = 1.0 - HollowArtsMath.smooth(0.7, 1.0, ph);
                if (dn <= 0.0) continue;
                // Direction is drawn at random but kept from pointing back along the arm.
                double[] d = dirOf(i * 31 + n, back, F);
                double Lmax = RAY_MIN + (RAY_MAX - RAY_MIN) * HollowArtsMath.hash(i * 7.3 + n * 0.61);
                double Lr = Lmax * up * diaB * rayAct;
                // The seed changes every whole tick, so the bolt jitter re-rolls once per tick.
                double rs = i * 977 + Math.floor(tick) * 131;
                if (Lr < 0.05) continue;
                // Rays start just inside the sphere surface and fork one level.
                double[] tip = bolts.bolt(HollowArtsBalaRenderer.add(here, HollowArtsBalaRenderer.scale(d, sr * 0.9)),
                        d, Lr, rs, 0.085 * dn * (0.7 + 0.3 * diaB), 1);
                // Fully grown rays get an amber glow at the tip about 60% of the time.
                if (up > 0.9 && HollowArtsMath.hash(rs) < 0.6) {
                    double[] amber = HollowArtsBalaRenderer.lerpTint(I, 0.30);
                    pfx.soft(13, tip, 0.35 + 0.25 * HollowArtsMath.hash(rs + 1),
                            new double[]{amber[0], amber[1], amber[2], 1.3 * dn});
                }
            }
        }

        // 3. THE BEAM.
        if (fired) {
            double[] ROOT = fireHand;
            // The front advances at SPEED, capped at the beam length; for example 0.2 seconds
            // gives 15 blocks.
            double reach = Math.min(L, b * SPEED);
            double s0 = 0.0;
            double s1 = reach;
            // Radius reaches full in 0.12 seconds and thins to 70% during the dissolve.
            double R = RADIUS * HollowArtsMath.smooth(0.0, 0.12, b) * (1.0 - 0.3 * scale);
            if (s1 - s0 > 0.05 && fade < 1.0) {
                // core tube + additive rim.
                double[] dq = HollowArtsMeshes.fromUnitVectors(NEG_Z, F);
                // Pass 0 draws the solid core at order 8, pass 1 the additive rim 7% wider at
                // order 10.
                for (int k = 0; k < 2; k++) {
                    boolean star = k == 1;
                    HollowArtsMeshes.Draw d = HollowArtsMeshes.draw(draw, 4, star ? 4 : 3,
                            star ? HollowArtsMeshes.Blend.ADD : HollowArtsMeshes.Blend.SOLID, star,
                            HollowArtsMeshes.compose(ROOT, dq, 1, 1, 1));
                    // The tube mesh spans the full length L, and parameters 7 and 8 give the
                    // visible span as fractions of it, which reveals the beam as its front
                    // travels.
                    d.palette(pal).time(T).p(4, L).p(5, R).p(6, 0.30 + 0.25 * scale).p(7, s0 / L).p(8, s1 / L)
                            .p(9, star ? 1.07 : 1.0).p(10, FLARE).p(11, fade);
                    if (star) d.k(0.9 * (1.0 - 0.6 * scale));
                    opaque.add(d);
                    opaqueOrder.add(star ? 10.0 : 8.0);
                }
                // 3b. lightning arcing off the beam surface.
                int nT = 40;
                // Forty arcs, each on a cycle of one third of a second, re-placed along the beam
                // every cycle.
                for (int k = 0; k < nT; k++) {
                    double cyc = b * 3.0 + HollowArtsMath.hash(k * 1.3);
                    double ph = cyc % 1.0;
                    double n = Math.floor(cyc);
                    double s = s0 + (s1 - s0) * HollowArtsMath.hash(k * 5.1 + n);
                    double th = HollowArtsMath.hash(k * 2.7 + n * 1.9) * TAU;
                    // Arcs within 0.4 blocks of either end of the visible span are skipped.
                    if (s < s0 + 0.4 || s > s1 - 0.4) continue;
                    double rs = radiusAt(R, s);
                    double[] out = around(U, W, th);
                    double[] base = HollowArtsBalaRenderer.add(at(ROOT, F, s), HollowArtsBalaRenderer.scale(out, rs * 0.92));
                    // Arc length scales with local beam radius, vanishes with the dissolve, and
                    // rises and falls as a sine over the cycle.
                    double Lr = (0.5 + 1.0 * HollowArtsMath.hash(k + n * 3)) * (0.5 + rs / RADIUS * 0.6) * (1.0 - fade)
                            * Math.sin(ph * Math.PI);
                    if (Lr < 0.08) continue;
                    // Arcs lean outward and back toward the root.
                    double[] d = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.scale(out, 0.55),
                            HollowArtsBalaRenderer.scale(F, -0.85)));
                    bolts.bolt(base, d, Lr, k * 389 + n * 53 + Math.floor(tick) * 211,
                            0.100 * (0.5 + rs / RADIUS * 0.6) * Math.sin(ph * Math.PI) + 0.010, 0);
                }
                // 3c. glow streaks running along the beam surface.
                for (int k = 0; k < 26; k++) {
                    // Each streak slides from root to front in 1/2.2 seconds and then wraps
                    // around.
                    double ph = (b * 2.2 + HollowArtsMath.hash(k * 9.1)) % 1.0;
                    double th = HollowArtsMath.hash(k * 4.4) * TAU;
                    double s = s0 + (s1 - s0) * ph;
                    double rs = radiusAt(R, s) * 1.16;
                    double Lr = 3.0 + 4.0 * HollowArtsMath.hash(k);
                    double[] out = around(U, W, th);
                    double[] a = HollowArtsBalaRenderer.add(at(ROOT, F, s), HollowArtsBalaRenderer.scale(out, rs));
                    // The streak tail trails up to 7 blocks behind its head and is clamped at the
                    // root.
                    double sb = Math.max(s0, s - Lr);
                    double[] bb = HollowArtsBalaRenderer.add(at(ROOT, F, sb),
                            HollowArtsBalaRenderer.scale(out, radiusAt(R, sb) * 1.16));
                    // Three polyline points of five values each.
                    double[] ln = new double[15];
                    HollowArtsBalaRenderer.put(ln, 0, bb, 0.020, 0.0);
                    HollowArtsBalaRenderer.put(ln, 1, lerp(a, bb, 0.3), 0.05, 0.85 * (1.0 - scale));
                    HollowArtsBalaRenderer.put(ln, 2, a, 0.015, 1.05 * (1.0 - scale));
                    glow.add(ln);
                }
            }
            // 3d. muzzle bolts spraying out from the fire point.
            if (b < 0.6) {
                for (int i = 0; i < 12; i++) {
                    // Twelve bolts evenly spaced around the axis, each with a little hashed
                    // angular jitter.
                    double th = i / 12.0 * TAU + 0.3 + HollowArtsMath.hash(i * 3.3) * 0.3;
                    double k = 1.0 - HollowArtsMath.smooth(0.15, 0.6, b);
                    double[] out = around(U, W, th);
                    // Each bolt leaves 0.5 to 0.85 radians off the beam axis.
                    double cone = 0.5 + 0.35 * HollowArtsMath.hash(i * 5.1);
                    double[] d = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.scale(F, Math.cos(cone)),
                            HollowArtsBalaRenderer.scale(out, Math.sin(cone))));
                    double Lr = (1.4 + 1.4 * HollowArtsMath.hash(i * 7.7)) * HollowArtsMath.smooth(0.0, 0.08, b) * (0.4 + 0.6 * k);
                    if (Lr < 0.05) continue;
                    bolts.bolt(HollowArtsBalaRenderer.add(ROOT, HollowArtsBalaRenderer.scale(out, 0.30)),
                            d, Lr, i * 613 + Math.floor(tick) * 97, 0.085 * k + 0.010, 1);
                }
            }
            // 3e. ignition flash at the muzzle.
            if (b < 0.35) {
                // The flash ring advances along the beam and widens as it fades over 0.35 seconds.
                pfx.flat(6, at(ROOT, F, 0.6 + b * 4.0), F, 1.1 + 1.5 * Math.sqrt(b / 0.35), b / 0.35 * 6.0, sphereHot);
                pfx.soft(13, ROOT, 4.0 * (1.0 - b / 0.35),
                        new double[]{gTint[0], gTint[1], gTint[2], 0.9 * (1.0 - b / 0.35)});
            }

            // 3f. DISSOLVE: flakes peel off the beam and drift upward, starting at the root.
            if (fade > 0.0) {
                // Seventy sample points along the beam, each shedding two flakes.
                for (int k = 0; k < 70; k++) {
                    double s = (k + 0.5) / 70.0 * L;
                    // Start delay grows with distance from the root: at the root 0.5/1.6 × 0.9 ≈
                    // 0.28 seconds after END, at the far end about 0.59 seconds.
                    double td = (0.5 + 0.55 * s / L) / 1.6 * DISSOLVE / TPS;
                    for (int j = 0; j < 2; j++) {
                        // Per-flake age in seconds, with up to 0.25 seconds of hashed extra delay;
                        // each flake lives 1.6 seconds.
                        double ta = (tick - END) / TPS - td - HollowArtsMath.hash(k * 4.3 + j) * 0.25;
                        if (ta <= 0.0 || ta > 1.6) continue;
                        double fa = 1.0 - HollowArtsMath.smooth(0.5, 1.6, ta);
                        double th = HollowArtsMath.hash(k * 3.7 + j) * TAU;
                        double rs = radiusAt(R, s);
                        double[] out = around(U, W, th);
                        double[] drift = HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.scale(out, 0.6 + 0.8 * HollowArtsMath.hash(k + j)),
                                new double[]{0, 0.9 + 0.6 * HollowArtsMath.hash(k * 2 + j), 0});
                        double[] p = HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(at(ROOT, F, s),
                                HollowArtsBalaRenderer.scale(out, rs * 0.9)), HollowArtsBalaRenderer.scale(drift, ta * 1.4));
                        // Flakes tumble by rotating their facing around the beam as they age.
                        double spin = ta * (3.0 + 4.0 * HollowArtsMath.hash(k * 5 + j)) + th;
                        double[] fd = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.add(around(U, W, spin),
                                new double[]{0, Math.sin(spin) * 0.6, 0}));
                        double Lb = (0.14 + 0.18 * HollowArtsMath.hash(k * 7 + j)) * (1.0 - 0.5 * ta / 1.6);
                        double[] ln = new double[15];
                        HollowArtsBalaRenderer.put(ln, 0, HollowArtsBalaRenderer.add(p, HollowArtsBalaRenderer.scale(fd, -Lb)), 0.020 * fa, fa);
                        HollowArtsBalaRenderer.put(ln, 1, p, 0.11 * fa, fa);
                        HollowArtsBalaRenderer.put(ln, 2, HollowArtsBalaRenderer.add(p, HollowArtsBalaRenderer.scale(fd, Lb)), 0.020 * fa, fa);
                        black.add(ln);
                        // Only the first flake at every second sample gets a hot glow, which
                        // halves the soft sprites.
                        if (j == 0 && k % 2 == 0) {
                            pfx.soft(13, HollowArtsBalaRenderer.add(p, HollowArtsBalaRenderer.scale(fd, Lb * 0.6)),
                                    0.22, new double[]{sphereHot[0], sphereHot[1], sphereHot[2], 1.1 * fa * (1.0 - HollowArtsMath.smooth(0.0, 0.6, ta))});
                        }
                    }
                }
            }

            // 4. impact burst where the beam front passes through the target.
            double tp = tNode / SPEED;
            // The burst shows for 0.8 seconds after the front arrives, only for a target id of
            // zero or more, and only if the target lies before the beam's end.
            if (cast.targetId >= 0 && tNode < L && b >= tp && b < tp + 0.8) {
                double ip = b - tp;
                double rs = radiusAt(R, tNode);
                // Burst centre sits 0.3 blocks past the target along the beam.
                double[] P = at(ROOT, F, tNode + 0.3);
                // spikes fanning forward and outward from the hit.
                for (int i = 0; i < 16; i++) {
                    double th = i / 16.0 * TAU + HollowArtsMath.hash(i) * 0.4;
                    double q = HollowArtsMath.smooth(0.0, 0.25, ip);
                    double fa = 1.0 - HollowArtsMath.smooth(0.3, 0.8, ip);
                    double[] out = around(U, W, th);
                    double Lr = (1.5 + 1.6 * HollowArtsMath.hash(i * 3)) * q;
                    double[] ln = new double[15], lg = new double[15];
                    // Spike points at its root, middle and tip.
                    double[] sqs = {0.0, 0.5, 1.0};
                    for (int k = 0; k < 3; k++) {
                        double sq = sqs[k];
                        double[] p = HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(P, HollowArtsBalaRenderer.scale(out, rs * 1.02 + Lr * sq)),
                                HollowArtsBalaRenderer.scale(F, Lr * sq * 0.9));
                        // Spikes taper from wide at the root to a thin tip and fade out between
                        // 0.3 and 0.8 seconds.
                        double pw = (0.18 * (1.0 - sq) + 0.006) * fa;
                        HollowArtsBalaRenderer.put(ln, k, p, pw, 1.0);
                        HollowArtsBalaRenderer.put(lg, k, p, pw * 2.0 + 0.020 * fa, 0.4 * fa);
                    }
                    black.add(ln);
                    glow.add(lg);
                }
                // The flash ring runs for 0.4 seconds of the burst.
                if (ip < 0.4) pfx.flat(6, P, F, rs * 2.4 + ip * 12.0, ip / 0.4 * 6.0, sphereHot);
            }

            // 5. THE STRIKE — only when the beam ends on a block.
            if (grounded) {
                // The beam end point is dropped onto the measured floor height to give the strike
                // centre G.
                double[] end = at(ROOT, F, L);
                double[] G = {end[0], groundY, end[2]};
                // Seconds since the front reached the end; for example L = 30 gives arrival at 0.4
                // seconds.
                double ip = b - L / SPEED;
                // Burn-out starts 1.84 seconds after firing.
                double eatEnd = waist + 0.18 * 3.0;
                double pd = b - eatEnd;
                // Strike intensity is 0 before the front lands, 1 until burn-out, then fades over
                // 1.4 seconds.
                double live = ip >= 0 ? 1.0 - HollowArtsMath.smooth(0, 1.4, pd) : 0.0;
                // Crater growth from 0 to 1 over 0.35 seconds after landing.
                double growth = HollowArtsMath.smooth(0, 0.35, ip);
                if (ip >= 0) {
                    // white flash.
                    if (ip < 0.3) {
                        // White flash above the crater, shrinking to nothing over 0.3 seconds.
                        pfx.soft(13, HollowArtsBalaRenderer.add(G, new double[]{0, 1.2, 0}),
                                14.0 * (0.5 + ip * 2.0), new double[]{1, 1, 1, 1.6 * (1.0 - ip / 0.3)});
                    }
                    // expanding shockwave rings.
                    if (ip < 0.8) {
                        pfx.flat(6, new double[]{G[0], groundY + 0.07, G[2]}, UP,
                                3.8 * (1.2 + 3.2 * Math.sqrt(ip / 0.8)), ip / 0.8 * 6.0, sphereHot);
                    }
                    // A second tinted ring starts 0.18 seconds after landing and runs until 1
                    // second.
                    if (ip > 0.18 && ip < 1.0) {
                        pfx.flat(4, new double[]{G[0], groundY + 0.08, G[2]}, UP,
                                3.8 * (1.0 + 2.4 * Math.sqrt((ip - 0.18) / 0.82)), (ip - 0.18) / 0.82 * 6.0, gTint, ip * 2.0);
                    }
                    // 5b. the crater pool + its rising edge.
                    if (live > 0.01) {
                        // The pool starts at half size and grows to full, and shrinks slightly as
                        // the strike burns out.
                        double ps = POOL * (0.5 + 0.5 * growth) * (0.85 + 0.15 * live);
                        opaque.add(HollowArtsMeshes.draw(draw, 5, 8,
                                HollowArtsMeshes.Blend.ADD, true,
                                HollowArtsMeshes.compose(new double[]{G[0], groundY + 0.04, G[2]}, HollowArtsMeshes.IDENTITY_Q, ps, ps, ps))
                                .palette(pal).k(live * (1.0 + 0.8 * (1.0 - HollowArtsMath.smooth(0.0, 0.3, ip)))).time(T));
                        opaqueOrder.add(6.0);
                        // The rim grows fast at first because growth is raised to the power 0.7,
                        // and stands taller while the strike is alive.
                        double DR = POOL * 1.05 * (0.4 + 0.6 * Math.pow(growth, 0.7));
                        opaque.add(HollowArtsMeshes.draw(draw, 3, 7,
                                HollowArtsMeshes.Blend.ADD, true,
                                HollowArtsMeshes.compose(new double[]{G[0], groundY, G[2]}, HollowArtsMeshes.IDENTITY_Q, DR, DR * (1.0 + 0.5 * live), DR))
                                .palette(pal).k(0.32 * live).time(T));
                        opaqueOrder.add(10.0);
                    }
                    // 5c. flame tongues licking up around the crater.
                    if (live > 0.01) {
                        for (int j = 0; j < FLAMES; j++) {
                            // Flames spaced evenly around the crater with a small hashed angular
                            // jitter.
                            double th = j / (double) FLAMES * TAU + HollowArtsMath.hash(j * 1.7) * 0.25;
                            // Square root of a uniform hash spreads flame bases evenly over the
                            // crater area, from 30% of the pool radius out.
                            double ring = POOL * (0.30 + 0.70 * Math.sqrt(HollowArtsMath.hash(j * 4.1)));
                            double rate = 1.4 + 0.9 * HollowArtsMath.hash(j * 2.3);
                            // Each flame flickers at its own rate; the cycle index rerolls its
                            // height every cycle.
                            double cyc = ip * rate + HollowArtsMath.hash(j * 9.3);
                            double ph = cyc % 1.0;
                            double n = Math.floor(cyc);
                            // Flames toward the rim are shorter, down to 45% at the edge.
                            double H = (2.2 + 4.8 * HollowArtsMath.hash(j * 5.7 + n * 0.37)) * (1.0 - 0.55 * ring / POOL) * growth * live;
                            if (H < 0.05) continue;
                            double[] out = {Math.cos(th), 0, Math.sin(th)};
                            double[] side = {-Math.sin(th), 0, Math.cos(th)};
                            double[] base = HollowArtsBalaRenderer.add(new double[]{G[0], groundY, G[2]}, HollowArtsBalaRenderer.scale(out, ring));
                            double lh = H * (0.35 + 0.65 * Math.sin(Math.min(1, ph * 1.4) * Math.PI * 0.5));
                            // In the last 35% of a cycle the flame lifts off the ground as it
                            // dies.
                            double lift = Math.max(0, ph - 0.65) * H * 0.9;
                            double Wd = (0.55 + 0.6 * HollowArtsMath.hash(j * 8.1)) * (0.6 + 0.4 * live);
                            // Nine points of five values each.
                            double[] ln = new double[45];
                            for (int q = 0; q <= 8; q++) {
                                double qq = q / 8.0;
                                // A sideways sine wave that grows toward the tip makes the tongue
                                // lick.
                                double lick = Math.sin(qq * 3.2 + ip * 9.0 * rate + j) * 0.35 * qq;
                                double[] p = HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(base, HollowArtsBalaRenderer.scale(side, lick)),
                                        HollowArtsBalaRenderer.scale(out, qq * lh * 0.18)), new double[]{0, lift + qq * lh, 0});
                                // Width narrows toward the tip, and opacity fades upward and again
                                // over the last quarter of the cycle.
                                HollowArtsBalaRenderer.put(ln, q, p, Wd * Math.pow(1.0 - qq, 0.80) + 0.020, (1.0 - 0.72 * qq) * (1.0 - HollowArtsMath.smooth(0.75, 1.0, ph)) * (0.7 + 0.3 * live));
                            }
                            flame.add(ln);
                        }
                    }
                    // 5d. RUBBLE: thrown out, lands, tumbles to rest, then sinks into the ground.
                    if (b < eatEnd + 1.4 + 2.2) {
                        // Fixed light direction converted into frame space for the rubble shading.
                        double[] sun = frameDir(frame, new double[]{40, 80, 25});
                        for (int k = 0; k < RUBBLE; k++) {
                            // Chunks launch staggered by up to 0.15 seconds.
                            double t0 = HollowArtsMath.hash(k * 2.9) * 0.15;
                            double tt = ip - t0;
                            if (tt < 0) continue;
                            double th = HollowArtsMath.hash(k * 1.3) * TAU;
                            double sp = 3.0 + 9.0 * HollowArtsMath.hash(k * 5.5);
                            double up = 6.0 + 10.0 * HollowArtsMath.hash(k * 7.1);
                            double size = 0.12 + 0.30 * HollowArtsMath.hash(k * 3.3);
                            // Launch offset from the strike centre, up to 1.14 blocks.
                            double r0 = 1.14 * HollowArtsMath.hash(k * 6.6);
                            double g = G_ACC;
                            double yy = up * tt - 0.5 * g * tt * tt;
                            double xx = sp * tt;
                            // Landing time of a throw that starts and ends at ground level,
                            // 2·up/g; for example up = 6 gives 12/22 ≈ 0.55 seconds.
                            double tl = (up + Math.sqrt(up * up)) / g;
                            // After landing a chunk stays at its landing distance on the ground.
                            if (tt > tl) {
                                yy = 0;
                                xx = sp * tl;
                            }
                            // Sinking runs from 1.4 to 3.6 seconds after burn-out starts, taking
                            // each chunk down by its own size.
                            double sink = HollowArtsMath.smooth(eatEnd + 1.4, eatEnd + 1.4 + 2.2, b);
                            double[] p = {G[0] + Math.cos(th) * (r0 + xx),
                                    groundY + Math.max(size * 0.5, yy + size * 0.5) - sink * size,
                                    G[2] + Math.sin(th) * (r0 + xx)};
                            // Tumbling stops at landing because the spin uses the flight time
                            // capped there.
                            double ts = Math.min(tt, tl);
                            double[] q = HollowArtsMeshes.fromEuler(ts * 7.0 * HollowArtsMath.hash(k), ts * 5.0 * HollowArtsMath.hash(k * 2), ts * 6.0 * HollowArtsMath.hash(k * 3));
                            opaque.add(HollowArtsMeshes.draw(draw, 0, 10,
                                    HollowArtsMeshes.Blend.SOLID, false,
                                    HollowArtsMeshes.compose(p, q, size, size * 0.7, size * 0.85))
                                    .p(20, sun[0]).p(21, sun[1]).p(22, sun[2]));
                            opaqueOrder.add(0.0);
                        }
                    }
                    // 5e. rising sparks and motes over the crater.
                    if (live > 0.0) {
                        for (int k = 0; k < 40; k++) {
                            // Each spark rises 7 blocks per cycle from a random spot in the pool,
                            // rerolled every cycle.
                            double cyc = ip * 0.9 + HollowArtsMath.hash(k * 3.1);
                            double ph = cyc % 1.0;
                            double n = Math.floor(cyc);
                            double th = HollowArtsMath.hash(k + n * 7) * TAU;
                            double r0 = POOL * Math.sqrt(HollowArtsMath.hash(k * 2 + n));
                            double[] p = {G[0] + Math.cos(th) * r0 + Math.sin(ph * 6 + k) * 0.4, groundY + ph * 7.0,
                                    G[2] + Math.sin(th) * r0 + Math.cos(ph * 5 + k) * 0.4};
                            // Two of every three are upward streaks and the third is a soft mote,
                            // all fading as they rise.
                            if (k % 3 != 0)
                                pfx.streak(p, UP, 0.4, 0.06,
                                        new double[]{sphereHot[0], sphereHot[1], sphereHot[2], 1.3 * (1.0 - ph) * live});
                            else pfx.soft(13, p, 0.40, new double[]{far[0], far[1], far[2], (1.0 - ph) * live});
                        }
                    }
                    // 5f. shared beam impact effect at the strike point.
                    HollowArtsImpacts.beamImpact(pfx, new double[]{G[0], groundY + 0.3, G[2]}, ip, Math.max(0.1, eatEnd - L / SPEED),
                            1.6, new HollowArtsImpacts.Opts()
                                    .tint(sphereHot).sparkTint(far).seed(4242).every(0.20).groundY(groundY));
                }
                // 5g. dark smoke rising once the strike burns out.
                if (pd > -0.4) {
                    for (int k = 0; k < 10; k++) {
                        // Ten puffs released 0.12 seconds apart.
                        double t0 = -0.4 + k * 0.12;
                        double age = pd - t0;
                        double life = 2.0 + 0.6 * HollowArtsMath.hash(k * 2.2);
                        // A negative frame means the puff is not alive at this age, so it is
                        // skipped.
                        double fr = HollowArtsImpacts.smokeFrame(age, life);
                        if (fr < 0) continue;
                        double a = HollowArtsMath.hash(k * 3.7) * TAU;
                        double r0 = 2.09 * Math.sqrt(HollowArtsMath.hash(k * 1.9));
                        // Puffs drift outward slowly and rise 1.6 to 2.2 blocks per second.
                        double[] p = {G[0] + Math.cos(a) * (r0 + age * 0.3), groundY + 0.9 + age * (1.6 + 0.6 * HollowArtsMath.hash(k)),
                                G[2] + Math.sin(a) * (r0 + age * 0.3)};
                        pfx.billboard(3, p, 2.2 + age * 1.4, fr,
                                new double[]{0.07, 0.06, 0.07, 0.0}, HollowArtsMath.hash(k * 9) < 0.5);
                    }
                }
                // 5h. scorch decal — grows, lingers, then fades.
                if (ip > 0.0) {
                    // Scorch fades in between 0.2 and 0.8 seconds after landing and fades out in
                    // step with the rubble sinking.
                    double a = HollowArtsMath.smooth(0.2, 0.8, ip) * (1.0 - HollowArtsMath.smooth(eatEnd + 1.4, eatEnd + 1.4 + 2.2, b));
                    if (a > 0.01) {
                        double ss = POOL * 1.25;
                        opaque.add(HollowArtsMeshes.draw(draw, 5, 9,
                                HollowArtsMeshes.Blend.OVER, false,
                                HollowArtsMeshes.compose(new double[]{G[0], groundY + 0.02, G[2]}, HollowArtsMeshes.IDENTITY_Q, ss, ss, ss)).time(T).p(12, a));
                        opaqueOrder.add(4.0);
                    }
                }
            }
        }

        // All glow strips, including bolt halos and spike glows, go out in one call, capped at
        // 8000.
        draw.strips(HollowArtsStrips.Style.glow(I).soft(1.6).max(8000), glow);
        draw.strips(HollowArtsStrips.Style.glow(I).soft(0.75).gain(1.55).max(6000), flame);
        // Dark strips use order 9, placing them among the mesh orders between the solid cores at 8
        // and the additive layers at 10.
        draw.strips(HollowArtsStrips.Style.dark(0x020103).soft(0.55).order(9.0).max(8000), black);
        // Meshes are submitted with their parallel order keys.
        HollowArtsMeshes.submit(draw, opaque, opaqueOrder);
    }

    /** Jagged lightning bolt: a jittered polyline added to both strip lists, forking up to
     *  {@code forkDepth} levels; returns the tip. */
    private record Bolts(List<double[]> glow, List<double[]> core) {
        /**
         * Each call adds one core polyline and one glow polyline of 15 points; a fork depth of 1
         * adds two more of each.
         */
        double[] bolt(double[] e, double[] dir, double length, double seed, double wid, int forkDepth) {
            int seg = 14;
            // Picks a side vector perpendicular to the direction, using world X when the direction
            // is nearly vertical so the cross product stays well defined.
            double[] s1 = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.cross(dir, Math.abs(dir[1]) < 0.9 ? UP : new double[]{1, 0, 0}));
            double[] s2 = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.cross(dir, s1));
            double[][] pts = new double[seg + 1][];
            double[] ws = new double[seg + 1];
            double[] g = new double[(seg + 1) * 5], glowData = new double[(seg + 1) * 5];
            for (int k = 0; k <= seg; k++) {
                double q = k / (double) seg;
                // Zero jitter at the first point keeps the bolt attached to its start; jitter then
                // grows toward the tip and scales with length.
                double amp = (k == 0 ? 0.0 : 0.09 + 0.16 * q) * length / 3.0;
                double[] p = HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(e, HollowArtsBalaRenderer.scale(dir, length * q)),
                        HollowArtsBalaRenderer.scale(s1, (HollowArtsMath.hash(seed + k * 3.3) - 0.5) * 2.0 * amp)),
                        HollowArtsBalaRenderer.scale(s2, (HollowArtsMath.hash(seed + k * 5.9) - 0.5) * 2.0 * amp));
                pts[k] = p;
                // Width tapers toward the tip but never below 0.006.
                ws[k] = wid * Math.pow(1.0 - q, 0.7) + 0.006;
                HollowArtsBalaRenderer.put(g, k, p, ws[k], 1.0);
                // Glow is 1.7 times wider and its alpha falls along the bolt.
                HollowArtsBalaRenderer.put(glowData, k, p, ws[k] * 1.7 + 0.020, 0.55 * (1.0 - k / 16.0));
            }
            core.add(g);
            glow.add(glowData);
            if (forkDepth > 0) {
                for (int f = 0; f < 2; f++) {
                    // Forks branch from a point between index 4 and 10 of the main bolt.
                    int at = 4 + (int) Math.floor(HollowArtsMath.hash(seed + f * 17) * 7);
                    double[] fp = pts[at];
                    double[] fd = HollowArtsBalaRenderer.norm(HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.add(dir, HollowArtsBalaRenderer.scale(s1, (HollowArtsMath.hash(seed + f * 23) - 0.5) * 1.8)),
                            HollowArtsBalaRenderer.scale(s2, (HollowArtsMath.hash(seed + f * 29) - 0.5) * 1.8)));
                    // Fork seeds are offset from the parent's so they jitter differently; forks
                    // are shorter and thinner.
                    bolt(fp, fd, length * (0.25 + 0.2 * HollowArtsMath.hash(seed + f * 31)), seed + 101 * (f + 1), wid * 0.55, forkDepth - 1);
                }
            }
            // Returns the tip of the main bolt, not of any fork.
            return pts[seg];
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────────
    /** Random unit direction not pointing too far along {@code back}; falls back to {@code F} after six tries. */
    private static double[] dirOf(double n, double[] back, double[] F) {
        // Samples a point uniformly on the unit sphere from a height and an angle, rejecting
        // directions within 60 degrees of back.
        for (int tries = 0; tries < 6; tries++) {
            double y = HollowArtsMath.hash(n * 3.1 + tries) * 2.0 - 1.0;
            double r = Math.sqrt(1.0 - y * y);
            double th = HollowArtsMath.hash(n * 7.7 + tries * 1.3) * TAU;
            double[] d = {Math.cos(th) * r, y, Math.sin(th) * r};
            if (HollowArtsBalaRenderer.dot(d, back) < 0.5) return d;
        }
        // A copy is returned so the caller never shares the basis array.
        return F.clone();
    }

    // Beam radius tapers from 20% at the root to full over the first 3.5 blocks.
    private static double radiusAt(double R, double s) {
        // For example s = 0 gives 0.2 R and any s of 3.5 or more gives the full R.
        return R * (0.2 + 0.8 * HollowArtsMath.smooth(0.0, 3.5, s));
    }

    /**
     * Point at distance s along F from O.
     */
    private static double[] at(double[] O, double[] F, double s) {
        return HollowArtsBalaRenderer.add(O, HollowArtsBalaRenderer.scale(F, s));
    }

    /**
     * Unit vector at angle th in the plane spanned by U and W, given that they are orthonormal.
     */
    private static double[] around(double[] U, double[] W, double th) {
        return HollowArtsBalaRenderer.add(HollowArtsBalaRenderer.scale(U, Math.cos(th)), HollowArtsBalaRenderer.scale(W, Math.sin(th)));
    }

    /**
     * Point a fraction k of the way from a to b.
     */
    private static double[] lerp(double[] a, double[] b, double k) {
        return HollowArtsBalaRenderer.add(a, HollowArtsBalaRenderer.scale(HollowArtsBalaRenderer.sub(b, a), k));
    }

    /**
     * Turns a frame-space direction into a normalized world direction, returned as an array.
     */
    private static double[] frameDir(HollowArtsClient.Frame f, double[] d) {
        net.minecraft.world.phys.Vec3 v = f.dirToWorld(d).normalize();
        return new double[]{v.x, v.y, v.z};
    }

    /** Resolves and caches the beam's length and whether/where it strikes ground: from the latest
     *  hit once one arrives, otherwise from a block raytrace up to {@link #RANGE}. */
    private Line line(HollowArtsClient.Cast cast, HollowArtsClient.Frame frame, double[] hand, double[] axis) {
        // Uses only the most recent hit reported for the cast.
        HollowArtsClient.Hit tHit = cast.hits().isEmpty() ? null : cast.hits().get(cast.hits().size() - 1);
        Line l = lines.get(cast);
        // A hit replaces a raytrace result once; after a hit has been cached, later hits no longer
        // change the line.
        if (tHit != null && (l == null || !cachedFromHit.containsKey(cast))) {
            double[] p = tHit.inFrame(frame);
            // A hit that cannot be placed in the frame falls through to the cache or the raytrace.
            if (p != null) {
                l = new Line();
                // Length is the hit's projection onto the beam axis, clamped to 0.1 to RANGE; a
                // hit behind the hand gives 0.1.
                l.length = Math.max(0.1, Math.min(RANGE, HollowArtsBalaRenderer.dot(HollowArtsBalaRenderer.sub(p, hand), axis)));
                // A hit whose value is 1 marks a block strike.
                l.ground = tHit.value() == 1;
                l.groundY = l.ground ? floorUnder(cast, frame, p, axis) : 0.0;
                lines.put(cast, l);
                cachedFromHit.put(cast, true);
                return l;
            }
        }
        // Any cached line is reused, so the raytrace runs at most once per cast.
        if (l != null) return l;

        l = new Line();
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        net.minecraft.world.phys.Vec3 a = frame.toWorld(hand);
        net.minecraft.world.phys.Vec3 d = frame.dirToWorld(axis);
        net.minecraft.world.phys.Vec3 b = a.add(d.scale(RANGE));
        // With no loaded level the beam counts as hitting nothing and runs to RANGE.
        net.minecraft.world.phys.BlockHitResult h = level == null ? null : level.clip(context(cast, a, b));
        l.ground = h != null && h.getType() != net.minecraft.world.phys.HitResult.Type.MISS;
        // Length is the straight distance from the hand to the block hit.
        l.length = l.ground ? a.distanceTo(h.getLocation()) : RANGE;
        l.groundY = l.ground ? floorUnder(cast, frame, frame.toFrame(h.getLocation()), axis) : 0.0;
        lines.put(cast, l);
        return l;
    }

    /**
     * Marks casts whose cached line came from a hit rather than from the raytrace.
     */
    private final Map<HollowArtsClient.Cast, Boolean> cachedFromHit = new WeakHashMap<>();

    private static double floorUnder(HollowArtsClient.Cast cast, HollowArtsClient.Frame frame, double[] endFrame, double[] axis) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // With no level the end point's own height is used as the floor.
        if (level == null) return endFrame[1];
        net.minecraft.world.phys.Vec3 end = frame.toWorld(endFrame);
        net.minecraft.world.phys.Vec3 d = frame.dirToWorld(axis);
        // Starts a little back along the beam and slightly raised, so the downward ray begins
        // outside the struck block face.
        net.minecraft.world.phys.Vec3 start = end.subtract(d.scale(0.05)).add(0.0, 0.02, 0.0);
        // Looks at most 8 blocks down for the floor.
        net.minecraft.world.phys.BlockHitResult down = level.clip(context(cast, start, start.add(0.0, -8.0, 0.0)));
        if (down.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return endFrame[1];
        // Converts the floor height to frame space by subtracting the frame's feet height.
        return down.getLocation().y - frame.feet().y;
    }

    private static net.minecraft.world.level.ClipContext context(HollowArtsClient.Cast cast, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        net.minecraft.world.entity.Entity caster = cast.caster();
        // Both traces stop at block collision shapes and ignore fluids; the caster's collision
        // context is used when there is one.
        return caster != null
                ? new net.minecraft.world.level.ClipContext(a, b, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster)
                : new net.minecraft.world.level.ClipContext(a, b, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty());
    }
}
