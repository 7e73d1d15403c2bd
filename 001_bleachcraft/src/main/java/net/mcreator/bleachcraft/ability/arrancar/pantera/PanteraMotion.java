/*
 * Builds one frame of visual effects for each of six moves at a given, possibly fractional, tick,
 * working in the caster's body frame in pixels. `build` picks a per-move builder. Each builder
 * makes a fresh Frame and fills its sprites, bands, quads and ghosts through shared helpers such
 * as `impact`, `sonicRing`, `debris`, `rakeTrails` and `tearBlades`. A Ctx supplies the target and
 * the hand poses at any tick, so past hand positions can be sampled to draw trails. The Desgarrón
 * slash geometry is resolved once into a Slash record that both the render and hit code read. Its
 * sampled paths are held in a static cache until `clearCache` is called.
 */
package net.mcreator.bleachcraft.ability.arrancar.pantera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleFunction;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/*
 * Timed effect geometry for the Pantera moves. Everything is built in the
 * caster's body frame, in pixels (16 per block): +x right, +y up, -z forward.
 */
public final class PanteraMotion {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PanteraMotion() {
    }

    /**
     * Pixels per block. `toWorld` divides by it, `toFrame` multiplies by it and `leapHeight`
     * scales its block heights by it.
     */
    public static final double PX = 16.0;

    // ── Moves & targets ──────────────────────────────────────────────────────

    public enum Move {
        /**
         * Each constant pairs a string id, which `byId` matches exactly, with an int length.
         */
        RELEASE("release", 64),
        PIERCE("pierce", 30),
        GARRA("garra", 64),
        STRIKE("strike", 18),
        ROAR("roar", 86),
        DESGARRON("desgarron", 64);

        public final String id;
        public final int length;

        Move(String id, int length) {
            this.id = id;
            this.length = length;
        }

        /**
         * Linear, case-sensitive scan. An unknown id, or null (since `equals(null)` is false),
         * yields null.
         */
        public static Move byId(String id) {
            for (Move m : values()) if (m.id.equals(id)) return m;
            return null;
        }
    }

    /** Fallback target in the caster's body frame when the server supplied none. */
    public static double[] defaultTarget(Move move) {
        // The switch covers every Move. Most offsets are whole blocks scaled by PX (PIERCE is -160
        // pixels, ten blocks ahead). STRIKE's -30 is raw pixels, about 1.9 blocks ahead.
        return switch (move) {
            case RELEASE, ROAR -> PanteraReishi.v(0, 0, 0);
            case PIERCE -> PanteraReishi.v(0, 0, -10 * PX);
            case GARRA -> PanteraReishi.v(0, 0, -20 * PX);
            case STRIKE -> PanteraReishi.v(0, 0, -30);
            case DESGARRON -> PanteraReishi.v(0, 0, -15 * PX);
        };
    }

    /** Smoothstep of {@code x} between {@code e0} and {@code e1}. */
    public static double clampSmooth(double e0, double e1, double x) {
        return PanteraReishi.smooth(e0, e1, x);
    }

    // ── Per-claw targets ─────────────────────────────────────────────────────

    /** One hand in the caster's body frame: tip, wrist and its three axes. */
    public record Claw(double[] tip, double[] wrist, double[] along, double[] side, double[] front) {
    }

    /** What a move needs to know per launch: the target and the hands over time. */
    public interface Ctx {
        /**
         * The aim point in body-frame pixels. Builders add fixed offsets to it, such as +14 in y
         * for a chest height or +22 for a slash height.
         */
        double[] target();

        /**
         * Builders call this with fractional ticks (steps of 0.25 and 0.5) to sample where a hand
         * was, not only where it is now.
         */
        Claw claw(double tick, boolean right);
    }

    // ── Frame conversions ────────────────────────────────────────────────────

    /** Convert a body-frame point (pixels) to a world position (blocks). */
    public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
        // Yaw is in degrees. The forward axis is (-sin, cos) and the right axis is (-cos, -sin) in
        // world x/z, so at yaw 0 forward is +z and right is -x.
        double yaw = Math.toRadians(yawDeg);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // Body -z is forward, hence the negation. At yaw 0 the body point (16, 0, -32) gives r = 1
        // and a = 2, so it lands at origin + (-1, 0, 2) blocks.
        double r = p[0] / PX, u = p[1] / PX, a = -p[2] / PX;
        return new Vec3(origin.x + rx * r + fx * a, origin.y + u, origin.z + rz * r + fz * a);
    }

    /** Where a world position sits in the body frame (inverse of {@link #toWorld}). */
    public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
        // Uses the same axes as `toWorld`. Because they are orthonormal, projecting onto them
        // undoes that conversion.
        double yaw = Math.toRadians(yawDeg);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // Tracing the example from `toWorld`: the offset (-1, 0, 2) projects to 1 on the right
        // axis and 2 on the forward axis, which gives back (16, 0, -32) pixels.
        double dx = w.x - origin.x, dz = w.z - origin.z;
        return new double[] {(dx * rx + dz * rz) * PX, (w.y - origin.y) * PX,
                -(dx * fx + dz * fz) * PX};
    }

    /** Turn a point about the vertical axis by {@code yaw} and move it to {@code at}. */
    public static UnaryOperator<double[]> placed(double[] at, double yaw) {
        // Unlike `toWorld`, yaw here is in radians. At yaw 0 the result is a pure translation by
        // `at`, which is how the pierce places hand effects at the dashing caster.
        double c = Math.cos(yaw), s = Math.sin(yaw);
        // Rotates in the x/z plane and then adds `at`. With yaw π/2, the point (1, 0, 0) moves to
        // `at` + (0, 0, -1).
        return p -> new double[] {at[0] + p[0] * c + p[2] * s, at[1] + p[1],
                at[2] - p[0] * s + p[2] * c};
    }

    /** Shift every point by {@code off}. */
    public static UnaryOperator<double[]> offset(double[] off) {
        // Used to lift hand effects by the current leap height.
        return p -> PanteraReishi.add(p, off);
    }

    /** Turn a direction about the vertical axis by {@code yaw}. */
    public static double[] turned(double yaw, double[] d) {
        // The same x/z rotation as `placed`, without the translation. Every shown caller passes
        // yaw 0.
        double c = Math.cos(yaw), s = Math.sin(yaw);
        return new double[] {d[0] * c + d[2] * s, d[1], -d[0] * s + d[2] * c};
    }

    /**
     * The five fingertips of a claw: spread across the hand by {@code spacing},
     * reaching along it, the outer fingers shorter.
     */
    public static double[][] fingers(Claw claw, UnaryOperator<double[]> xf, double reach, double spacing) {
        // Finger i sits (i-2)·spacing along the claw's front axis. Its reach along the axis is
        // scaled by 1 - 0.18·|i-2|, giving 1, 0.82 and 0.64 for the middle, inner and outer
        // fingers. Index 2 is the middle finger, which other code picks out by `[2]`.
        double[][] out = new double[5][];
        for (int i = 0; i < 5; i++) {
            double acr = (i - 2) * spacing;
            // The offsets are built in the claw's frame, and `xf` is applied last. For example,
            // with reach 2.0 and spacing 2.4 an outer finger ends 4.8 pixels across and 1.28 along
            // from the tip before transforming.
            out[i] = xf.apply(PanteraReishi.add(
                    PanteraReishi.add(claw.tip(), PanteraReishi.mul(claw.front(), acr)),
                    PanteraReishi.mul(claw.along(), reach * (1 - Math.abs(i - 2) * 0.18))));
        }
        return out;
    }

    /**
     * Reiatsu flaming off a hand: a flickering tongue off each finger.
     *
     * @param grow how far the fire has come up (0..1); nothing burns at 0
     */
    public static void clawFlames(PanteraReishi.Frame fr, Claw claw, UnaryOperator<double[]> off,
            double tick, int seed, double grow, double size, double yaw) {
        // A zero or negative ignition adds no sprites at all.
        if (grow <= 0) return;
        double[][] tips = fingers(claw, off, 1.2, 1.5);
        for (int i = 0; i < 5; i++) {
            // Smooth flicker between 0.5 and 1.0, phase-shifted per finger and seed.
            double flick = 0.75 + 0.25 * Math.sin(tick * 2.3 + i * 1.7 + seed);
            // The random part is re-seeded only every second tick (`floor(tick/2)`), so the tongue
            // height jumps every two ticks while `flick` varies smoothly on top.
            double h = (6 + 3 * PanteraReishi.rand(seed, i + Math.floor(tick / 2) * 7, 3)) * grow * size * flick;
            // The flame axis runs along the hand, fanned sideways by 0.12 per finger from the
            // centre, then turned by yaw.
            double[] axis = turned(yaw, PanteraReishi.norm(
                    PanteraReishi.add(claw.along(), PanteraReishi.mul(claw.front(), (i - 2) * 0.12))));
            // The sprite is centred 0.42·h out along the axis, so its base sits near the
            // fingertip. Its width gains a constant 0.6 so a barely grown flame stays visible.
            PanteraReishi.sprite(fr.sprites, PanteraReishi.add(tips[i], PanteraReishi.mul(axis, h * 0.42)),
                    1.6 * size * grow + 0.6, h, 3, axis, PanteraReishi.rand(seed, i, 9 + Math.floor(tick)), 0.8);
        }
    }

    /**
     * Five trails dragged behind the fingertips between {@code t0} and
     * {@code t1}, fading out over {@code fade} ticks afterwards.
     */
    public static void rakeTrails(PanteraReishi.Frame fr, Ctx ctx, boolean right, double tick,
            double t0, double t1, double width, double fade, double g,
            DoubleFunction<UnaryOperator<double[]>> off) {
        // Nothing is drawn before `t0`. Sampling stops at `t1`, and the finished trail keeps
        // drawing only while it fades out over `fade` ticks.
        if (tick < t0) return;
        double head = Math.min(tick, t1);
        if (tick > t1 + fade) return;
        // About four samples per tick, with at least 2 steps. For `t0` = 14.5 and tick 17 that is
        // 10 steps, so 11 points per finger. At tick == `t0`, all three points coincide.
        int steps = (int) Math.max(2, Math.ceil((head - t0) * 4));
        List<List<double[]>> paths = new ArrayList<>();
        for (int i = 0; i < 5; i++) paths.add(new ArrayList<>());
        for (int s = 0; s <= steps; s++) {
            // Each sample evaluates the hand at its own past tick and places it with that tick's
            // transform from `off`. A moving caster therefore leaves the trail where the hand
            // actually was.
            double t = t0 + (head - t0) * (s / (double) steps);
            double[][] tips = fingers(ctx.claw(t, right), off.apply(t), 2.0, 2.4);
            for (int i = 0; i < 5; i++) paths.get(i).add(tips[i]);
        }
        // k stays 0 while the trail is still being drawn, then eases to 1 over `fade` ticks after
        // `t1`.
        double k = tick > t1 ? PanteraReishi.smooth(0, 1, (tick - t1) / fade) : 0;
        for (int i = 0; i < 5; i++) {
            List<double[]> pts = paths.get(i);
            int n = pts.size();
            if (n < 2) continue;
            double[] widths = new double[n];
            for (int j = 0; j < n; j++) {
                // u runs 0 at the oldest sample to 1 at the current tip. Width ramps in over the
                // first third, so it is 0 at u = 0. It then drops linearly from full at u = 0.85
                // to 0.4 at u = 1. The middle finger is 1.15× wider and the others 0.9×.
                double u = j / (double) (n - 1);
                widths[j] = width * (i == 2 ? 1.15 : 0.9)
                        * Math.min(1, u * 3)
                        * (u > 0.85 ? (1 - u) / 0.15 * 0.6 + 0.4 : 1);
            }
            PanteraReishi.Band b = PanteraReishi.band(fr.bands, pts, widths, null);
            b.kind = 1;
            b.k = k;
            b.g = g;
            // The seed for `r` is fixed at 7 per finger, so each finger's band keeps the same
            // random value on every frame and in every move.
            b.r = PanteraReishi.rand(7, i, 1);
            b.edges = 0;
        }
    }

    /**
     * A transform source for moves where the caster stays put: every tick maps to the identity.
     */
    private static final DoubleFunction<UnaryOperator<double[]>> AT_CAST =
            t -> java.util.function.UnaryOperator.identity();

    // ── Tears ────────────────────────────────────────────────────────────────

    /**
     * A sheet swept along {@code pts} between indices {@code i0} and
     * {@code i1}: U runs across its width, V along the path. It can be cupped,
     * twisted along its length, flattened toward the chord and tapered.
     */
    public static void tearPath(PanteraReishi.Frame fr, double[][] pts, double[][] fronts,
            double i0, double i1, double half, UnaryOperator<double[]> xf, double k, double seed,
            double g, double flat, double cup, double twist, double[] lead, boolean taper) {
        // A span under half a sample index draws nothing.
        if (i1 - i0 < 0.5) return;
        // Two rows per path sample, clamped to 4..40. For example, a span of 7.3 samples gives
        // `ceil(14.6)` = 15 rows.
        int nv = (int) Math.max(4, Math.min(40, Math.ceil((i1 - i0) * 2)));
        int last = pts.length - 1;
        // An unshaped sheet is a ruled strip, so 3 columns suffice. Cup, twist, flattening or
        // taper need 8 columns to show the curvature across the width.
        boolean shaped = cup != 0 || twist != 0 || flat != 0 || taper;
        PanteraReishi.SheetLook o = new PanteraReishi.SheetLook();
        o.kind = 13;
        o.h = 1;
        o.k = k;
        o.g = g;
        o.r = seed;
        o.edges = 0;
        PanteraReishi.surface(fr.quads, (u, vv) -> {
            // vv in 0..1 maps to a fractional path index between `i0` and `i1`. The segment start
            // is clamped to `last - 1`, so `fronts[i + 1]` is always in range, and t is the
            // fraction within it.
            double x = PanteraReishi.lerp(i0, i1, vv);
            int i = (int) Math.min(last - 1, Math.max(0, Math.floor(x)));
            double t = PanteraReishi.clamp(x - i, 0, 1);
            // a runs from -1 at one edge to +1 at the other.
            double a = (u - 0.5) * 2;
            // The taper is read only on the shaped branch. Since `taper` alone makes the sheet
            // shaped, an unshaped sheet never narrows.
            double hw = half * (taper ? tearTaper(vv) : 1);
            double[] c = tearCentre(pts, x, flat);
            double[] w0 = PanteraReishi.norm(PanteraReishi.lerp3(fronts[i], fronts[i + 1], t));
            // Unshaped case: offset the centreline along the interpolated facing by up to ±`half`.
            if (!shaped) return xf.apply(PanteraReishi.add(c, PanteraReishi.mul(w0, a * half)));
            // square the facing to the local tangent, then bend the sheet off its normal
            double[] tan = PanteraReishi.norm(PanteraReishi.sub(
                    tearCentre(pts, Math.min(last, x + 0.5), flat),
                    tearCentre(pts, Math.max(0, x - 0.5), flat)));
            // The tangent is a central difference half an index either side, clamped at the path
            // ends. The facing then loses its tangent component (Gram–Schmidt), so width, tangent
            // and normal are mutually perpendicular.
            double[] w = PanteraReishi.norm(PanteraReishi.sub(w0,
                    PanteraReishi.mul(tan, PanteraReishi.dot(w0, tan))));
            double[] n = PanteraReishi.cross(tan, w);               // face normal, turned toward lead
            // Flipping the normal toward `lead` keeps cup and twist bending the same way whatever
            // the order of cross product gave.
            if (lead != null && PanteraReishi.dot(n, lead) < 0) n = PanteraReishi.mul(n, -1);
            // the facing turns by `twist` radians along the tear
            double ang = twist * (vv - 0.5);
            // The twist angle is zero at the middle of the tear and ±twist/2 at its ends.
            double ca = Math.cos(ang), sa = Math.sin(ang);
            // Width and normal are rotated together in their own plane, so they stay
            // perpendicular.
            double[] w2 = PanteraReishi.add(PanteraReishi.mul(w, ca), PanteraReishi.mul(n, sa));
            double[] n2 = PanteraReishi.sub(PanteraReishi.mul(n, ca), PanteraReishi.mul(w, sa));
            // The cup offset is cup·hw·a² along -n2: zero on the centreline and cup·hw at both
            // edges. The edges therefore bend away from the lead side.
            return xf.apply(PanteraReishi.add(PanteraReishi.add(c, PanteraReishi.mul(w2, a * hw)),
                    PanteraReishi.mul(n2, -cup * hw * a * a)));
        }, shaped ? 8 : 3, nv, o);
    }

    /** Light direction the blade quads are toned against. */
    public static final double[] BLADE_LIGHT = PanteraReishi.norm(PanteraReishi.v(0.35, 0.85, 0.4));

    // The pierce's dash window in ticks, and the tick it hits on.
    public static final int PIERCE_FROM = 11;
    /**
     * `pierceAt` eases the dash over the 6 ticks between PIERCE_FROM and PIERCE_TO.
     */
    public static final int PIERCE_TO = 17;
    /**
     * Equal to PIERCE_TO, so the hit falls on the tick the dash comes to rest.
     */
    public static final int PIERCE_HIT = 17;

    /** Per-blade start along the tear, in 0..1: offset from the centre, jittered. */
    public static double bladeStart(int b) {
        // The centre blade starts at about 0 and the outer blades (b = 0 or 4) at 0.14, plus up to
        // 0.05 times a random value. The seed is fixed at 17, so the stagger is identical every
        // frame.
        return Math.abs(b - 2) * 0.07 + 0.05 * PanteraReishi.rand(17, b, 3);
    }

    /** The blade's thickness profile over its 0..1 sweep. */
    public static double bladeProfile(double s) {
        // s is clamped to 0..1. The profile is zero at both ends and peaks where s^0.85 = 0.5,
        // that is near s ≈ 0.44, slightly before the middle.
        return Math.pow(Math.sin(Math.PI * Math.pow(PanteraReishi.clamp(s, 0, 1), 0.85)), 0.9);
    }

    /**
     * Five lens-shaped blades along a tear, fanned across it and tilted apart;
     * each quad is toned lit, mid or shadow against {@link #BLADE_LIGHT}.
     */
    public static void tearBlades(PanteraReishi.Frame fr, double[][] pts, double[][] fronts,
            double i0, double i1, double half, UnaryOperator<double[]> xf, double k, double seed,
            double g, double flat, double cup, double twist, double[] lead) {
        // Same span guard and row count as `tearPath`.
        if (i1 - i0 < 0.5) return;
        int nv = (int) Math.max(4, Math.min(40, Math.ceil((i1 - i0) * 2)));
        int last = pts.length - 1;
        // NU is the number of columns around each half-lens face.
        int NU = 4;
        // `tilt` is the roll in radians per blade away from the centre. `blade` is the blade
        // radius as a fraction of the local half-width. `thick` is the lens thickness as a
        // fraction of its width.
        double tilt = 0.35, blade = 0.1, thick = 0.32;
        for (int b = 0; b < 5; b++) {
            double off = Math.abs(b - 2);
            double pos = (b - 2) * 0.4;              // ±0.8 half-widths at the outer blades
            // Outer blades are rolled ±0.7 radians about the tear's tangent, the inner ones ±0.35,
            // and the centre blade not at all.
            double tb = (b - 2) * tilt;
            double ct = Math.cos(tb), st = Math.sin(tb);
            double v0 = bladeStart(b);
            // centre, width axis, thickness axis and radius of the blade at sweep sb
            DoubleFunction<double[][]> at = sb -> {
                // The blade's sweep sb in 0..1 covers the tear from its own start `v0` to the end.
                // All blades therefore finish together at the tip but start staggered.
                double vv = PanteraReishi.lerp(v0, 1, sb);
                double x = PanteraReishi.lerp(i0, i1, vv);
                int seg = (int) Math.min(last - 1, Math.max(0, Math.floor(x)));
                double t = PanteraReishi.clamp(x - seg, 0, 1);
                double[] c = tearCentre(pts, x, flat);
                double[] w0 = PanteraReishi.norm(PanteraReishi.lerp3(fronts[seg], fronts[seg + 1], t));
                double[] tan = PanteraReishi.norm(PanteraReishi.sub(
                        tearCentre(pts, Math.min(last, x + 0.5), flat),
                        tearCentre(pts, Math.max(0, x - 0.5), flat)));
                double[] w = PanteraReishi.norm(PanteraReishi.sub(w0, PanteraReishi.mul(tan, PanteraReishi.dot(w0, tan))));
                double[] n = PanteraReishi.cross(tan, w);
                if (lead != null && PanteraReishi.dot(n, lead) < 0) n = PanteraReishi.mul(n, -1);
                double ang = twist * (vv - 0.5);
                double ca = Math.cos(ang), sa = Math.sin(ang);
                double[] w2 = PanteraReishi.add(PanteraReishi.mul(w, ca), PanteraReishi.mul(n, sa));
                double[] n2 = PanteraReishi.sub(PanteraReishi.mul(n, ca), PanteraReishi.mul(w, sa));
                // Here the taper is always applied, unlike in `tearPath`.
                double hw = half * tearTaper(vv);
                double[] p = PanteraReishi.add(PanteraReishi.add(c, PanteraReishi.mul(w2, pos * hw)),
                        PanteraReishi.mul(n2, -cup * hw * pos * pos));
                // The radius is hw·0.1, reduced 10% per blade from the centre, plus 0.5 so blades
                // on a thin tear still show, all times the profile. With hw = 16 the centre blade
                // peaks at 2.1 pixels.
                double r = (hw * blade * (1 - off * 0.1) + 0.5) * bladeProfile(sb);
                // The returned width and thickness axes are w2 and n2 rolled by this blade's tilt.
                // The last entry wraps the radius in an array so that one function can return all
                // four values.
                return new double[][] {p,
                        PanteraReishi.add(PanteraReishi.mul(w2, ct), PanteraReishi.mul(n2, st)),
                        PanteraReishi.sub(PanteraReishi.mul(n2, ct), PanteraReishi.mul(w2, st)),
                        {r}};
            };
            for (int face = 0; face < 2; face++) {         // two half-lens faces
                // The two faces bulge to opposite sides of the thickness axis and meet along the
                // rim at θ = 0 and π.
                double sg = face == 1 ? -1 : 1;
                PanteraReishi.SheetLook o = new PanteraReishi.SheetLook();
                o.kind = 13;
                o.h = 1;
                o.k = k;
                o.g = g;
                // Each blade and face gets a slightly different seed, so their random looks
                // differ.
                o.r = seed + b * 0.071 + face * 0.033;
                o.edges = 0;
                o.tone = 1;                                // overwritten per quad below
                // The toning loop below finds these quads as first + j·NU + i. It therefore relies
                // on `surface` appending nv rows of NU quads in that order.
                int first = fr.quads.size();
                // A half ellipse across the blade: r along the width axis and r·thick along the
                // thickness axis as θ goes 0..π.
                PanteraReishi.surface(fr.quads, (u, vv) -> {
                    double[][] f = at.apply(vv);
                    double th = Math.PI * u;
                    double r = f[3][0];
                    return xf.apply(PanteraReishi.add(f[0],
                            PanteraReishi.add(PanteraReishi.mul(f[1], r * Math.cos(th)),
                            PanteraReishi.mul(f[2], sg * r * thick * Math.sin(th)))));
                }, NU, nv, o);
                // tone each quad by its outward normal against the light
                for (int j = 0; j < nv; j++) {
                    // Each quad is toned using the blade frame at its row centre, (j+0.5)/nv.
                    double[][] f = at.apply((j + 0.5) / nv);
                    for (int i = 0; i < NU; i++) {
                        double th = Math.PI * (i + 0.5) / NU;
                        // Dividing the thickness term by `thick` gives the true outward normal of
                        // the flattened ellipse, not just its radial direction.
                        double[] nl = PanteraReishi.norm(PanteraReishi.add(
                                PanteraReishi.mul(f[1], Math.cos(th)),
                                PanteraReishi.mul(f[2], sg * Math.sin(th) / thick)));
                        // The normal is pushed through `xf` as the difference of two transformed
                        // points, so any rotation in `xf` turns it before the dot with the light.
                        // A value above 0.35 gives tone 1, above -0.25 tone 2, and anything else
                        // tone 3.
                        double d = PanteraReishi.dot(PanteraReishi.norm(PanteraReishi.sub(
                                xf.apply(PanteraReishi.add(f[0], nl)), xf.apply(f[0]))), BLADE_LIGHT);
                        // lit / mid / shadow
                        fr.quads.get(first + j * NU + i).tone = d > 0.35 ? 1 : d > -0.25 ? 2 : 3;
                    }
                }
            }
        }
    }

    /** The sheet's width envelope: full at the start, nearly a point at the end. */
    public static double tearTaper(double v) {
        // Full width 1.0 at v = 0 and 0.04 at v = 1. For example, at v = 0.5 the result is 0.04 +
        // 0.96·0.5^1.2 ≈ 0.46.
        return 0.04 + 0.96 * Math.pow(1 - PanteraReishi.clamp(v, 0, 1), 1.2);
    }

    /** The tear's centreline at a 0..last index, blended toward the chord by {@code flat}. */
    private static double[] tearCentre(double[][] pts, double x, double flat) {
        int last = pts.length - 1;
        // The segment start is clamped as in `tearPath`, so x outside 0..last extrapolates nothing
        // beyond the end points.
        int i = (int) Math.min(last - 1, Math.max(0, Math.floor(x)));
        double[] c = PanteraReishi.lerp3(pts[i], pts[i + 1], PanteraReishi.clamp(x - i, 0, 1));
        // The chord point is taken at the same fraction x/last. With `flat` 1 the centreline is
        // the straight chord; with 0.85 it keeps 15% of the path's bend.
        return flat != 0 ? PanteraReishi.lerp3(c,
                PanteraReishi.lerp3(pts[0], pts[last], PanteraReishi.clamp(x / last, 0, 1)), flat) : c;
    }

    // ── Impacts ──────────────────────────────────────────────────────────────

    /** Flash, glow and a burst of sparks at an impact point. */
    public static void impact(PanteraReishi.Frame fr, double[] c, double[] dir, double age,
            int seed, double size, int sparks, double spread) {
        // A negative age draws nothing, which lets callers pass ages staggered before the start.
        if (age < 0) return;
        double s = size;
        // The flash lasts 2 ticks, growing from 10·s to 26·s.
        if (age < 2) PanteraReishi.sprite(fr.sprites, c, (10 + age * 8) * s, (10 + age * 8) * s, 9, null,
                PanteraReishi.rand(seed, 0, 1), 0.8);
        if (age < 5) {
            // The glow shrinks toward zero by age 7 but is dropped at age 5. For example, at age 4
            // it is 40·s·(3/7) ≈ 17·s. Its random value is re-seeded every 2 ticks.
            double r = (20 + age * 5) * s * (1 - age / 7);
            PanteraReishi.sprite(fr.sprites, c, r, r, 10, null, PanteraReishi.rand(seed, Math.floor(age / 2), 2), 0.7);
        }
        // Sparks slower than 0.4 are skipped. The rest are stretched along their velocity to 2 +
        // 1.6·s·speed pixels.
        PanteraReishi.burst(seed, c, dir, sparks, age, 9 * s, spread, 9, 0.35, 0.88, (p, vel, fade, i) -> {
            double sp = PanteraReishi.len(vel);
            if (sp < 0.4) return;
            PanteraReishi.sprite(fr.sprites, p, Math.max(1, 1.6 * s * fade), 2 + sp * 1.6 * s, 4,
                    PanteraReishi.norm(vel), PanteraReishi.rand(seed, i, 4), 1);
        });
    }

    /**
     * Default spread of 1.
     */
    public static void impact(PanteraReishi.Frame fr, double[] c, double[] dir, double age,
            int seed, double size, int sparks) {
        impact(fr, c, dir, age, seed, size, sparks, 1);
    }

    /**
     * A boring blast: flash and rings at the entry point, a streak running
     * {@code depth} along {@code dir} over {@code run} ticks, rings along the
     * bore, an exit blast at its end and dust rising along it.
     */
    public static void boreBlast(PanteraReishi.Frame fr, double[] c, double[] dir, double age,
            int seed, double size, double depth, double run) {
        if (age < 0) return;
        double s = size;
        // Entry debris and the entry impact fly back along -dir, out of the hole.
        double[] back = PanteraReishi.mul(dir, -1);
        if (age < 2.5) PanteraReishi.sprite(fr.sprites, c, (18 + age * 10) * s, (18 + age * 10) * s, 9,
                null, PanteraReishi.rand(seed, 0, 1), 0.7);
        // The glow shrinks from 44·s toward zero at age 7 and is dropped at age 6.
        if (age < 6) PanteraReishi.sprite(fr.sprites, c, 44 * s * (1 - age / 7), 44 * s * (1 - age / 7), 10,
                null, PanteraReishi.rand(seed, Math.floor(age / 2), 2), 0.75);
        // Two entry rings: the second sits 4 pixels back along -dir and starts one tick later.
        sonicRing(fr, c, dir, age, 4 * s, 56 * s, 8, 6 * s,
                PanteraReishi.rand(seed, 0, 3));
        sonicRing(fr, PanteraReishi.add(c, PanteraReishi.mul(back, 4)), dir, age - 1,
                3 * s, 34 * s, 7, 3 * s, PanteraReishi.rand(seed, 0, 4));
        // debris thrown back out of the entry
        boreShards(fr, seed, c, back, 18, age, 8 * s, 1.1, s);
        // Shards use `seed` and rocks use `seed + 7`, so the two bursts scatter differently.
        boreRocks(fr, seed + 7, c, back, 10, age, 6 * s, 0.9, s);
        impact(fr, c, back, age, seed + 3, 0.9 * s, 16, 1.2);
        // the streak racing down the bore, then fading
        if (age < run + 3) {
            double head = PanteraReishi.clamp(age / run, 0, 1) * depth;
            double tail = Math.max(0, head - 40 * s);
            double w = 5 * s * (1 - PanteraReishi.smooth(run, run + 3, age));
            if (w > 0.3) PanteraReishi.sprite(fr.sprites,
                    PanteraReishi.add(c, PanteraReishi.mul(dir, (head + tail) / 2)), w,
                    Math.max(4, head - tail), 11, dir, PanteraReishi.rand(seed, 1, 7), 0.7);
        }
        // rings at each fifth of the depth as the streak passes
        for (int q = 1; q <= 4; q++) {
            // Rings sit at 1/5 to 4/5 of the depth. Each is delayed by run·q/5, so it starts as
            // the streak head passes, and each is 3·s smaller in final radius than the one before.
            double d = depth * q / 5;
            sonicRing(fr, PanteraReishi.add(c, PanteraReishi.mul(dir, d)), dir, age - run * q / 5,
                    3 * s, (26 - q * 3) * s, 6, 3 * s, PanteraReishi.rand(seed, q, 8));
        }
        // exit blast at the end of the bore
        double ea = age - run;
        // The exit effects start when the streak reaches the far end, `run` ticks after entry.
        double[] out = PanteraReishi.add(c, PanteraReishi.mul(dir, depth));
        if (ea >= 0) {
            if (ea < 2) PanteraReishi.sprite(fr.sprites, out, (16 + ea * 10) * s, (16 + ea * 10) * s, 9,
                    null, PanteraReishi.rand(seed, 2, 1), 0.7);
            sonicRing(fr, out, dir, ea, 4 * s, 40 * s, 7, 4 * s, PanteraReishi.rand(seed, 2, 3));
            boreShards(fr, seed + 13, out, dir, 16, ea, 9 * s, 0.7, s);
            boreRocks(fr, seed + 17, out, dir, 8, ea, 7 * s, 0.6, s);
        }
        // dust puffs along the bore
        for (int q = 0; q <= 3; q++) {
            // Puffs sit at 0, 1/3, 2/3 and the full depth, each delayed like the rings. The first
            // blows back out of the entry and the rest rise straight up.
            double[] at = PanteraReishi.add(c, PanteraReishi.mul(dir, depth * q / 3));
            int sd = seed + 31 + q;
            PanteraReishi.burst(sd, at, q == 0 ? back : PanteraReishi.v(0, 1, 0), 3, age - run * q / 3,
                    1.6 * s, 1.4, 26, -0.04, 0.85, (p, vel, fade, i) -> {
                        // Puffs grow as fade drops, but the `min(1, fade·2.5)` factor shrinks them
                        // once fade falls below 0.4. Radii of 1 or less are skipped.
                        double r = (9 + 7 * PanteraReishi.rand(sd, i, 7)) * s
                                * (0.5 + 0.7 * (1 - fade)) * Math.min(1, fade * 2.5);
                        if (r > 1) PanteraReishi.sprite(fr.sprites, p, r, r * 0.85, 8, null,
                                PanteraReishi.rand(sd, i, 8), 0);
                    });
        }
    }

    private static void boreShards(PanteraReishi.Frame fr, int sd, double[] at, double[] d,
            int n, double age, double speed, double spread, double s) {
        PanteraReishi.burst(sd, at, d, n, age, speed, spread, 14, 0.35, 0.88,
                (p, vel, fade, i) -> {
                    // Shard size scales with fade and skips radii of 0.8 or less. Each shard is
                    // stretched 1.4× along its velocity and has its tone set to 0.
                    double r = (3 + 4 * PanteraReishi.rand(sd, i, 4)) * fade * s;
                    if (r > 0.8) {
                        PanteraReishi.Sprite sp = PanteraReishi.sprite(fr.sprites, p, r,
                                r * 1.4, 7, PanteraReishi.norm(vel), PanteraReishi.rand(sd, i, 5), 0.2);
                        sp.tone = 0;
                    }
                });
    }

    private static void boreRocks(PanteraReishi.Frame fr, int sd, double[] at, double[] d,
            int n, double age, double speed, double spread, double s) {
        PanteraReishi.burst(sd, at, d, n, age, speed, spread, 18, 0.45, 0.93,
                (p, vel, fade, i) -> {
                    // Rocks keep between half and all of their base size as fade falls, and are
                    // never skipped.
                    double r = (2.5 + 3 * PanteraReishi.rand(sd, i, 5)) * s * (0.5 + 0.5 * fade);
                    PanteraReishi.sprite(fr.sprites, p, r, r, 12, null, PanteraReishi.rand(sd, i, 6), 0);
                });
    }

    // ── Claw slash ───────────────────────────────────────────────────────────

    /** Five bowed slash marks: cut in, held, then faded. */
    public static void clawSlash(PanteraReishi.Frame fr, double[] c, double[] dir, double[] up,
            double age, double length, double gap, double width, int seed) {
        // A negative age draws nothing.
        if (age < 0) return;
        int n = 5;
        // The mark cuts in over 1.5 ticks (h goes 0→1), holds for 3, then fades over 5. At age 6,
        // k = smooth(0, 1, 0.3). From age 9.5 on, k reaches 1 and nothing is drawn.
        double cut = 1.5, hold = 3, fade = 5;
        double bow = 4;
        double g = 0.6;
        double h = PanteraReishi.clamp(age / cut, 0, 1);
        double k = PanteraReishi.smooth(0, 1, (age - cut - hold) / fade);
        if (k >= 1) return;
        // `up` loses its component along `dir`, so the marks are offset perpendicular to the slash
        // direction.
        double[] side = PanteraReishi.norm(PanteraReishi.sub(up, PanteraReishi.mul(dir, PanteraReishi.dot(up, dir))));
        for (int i = 0; i < n; i++) {
            // The marks sit at -2, -1, 0, 1 and 2 gaps from the centre, with lengths 0.76, 0.88,
            // 1, 0.88 and 0.76.
            double off = (i - (n - 1) / 2.0) * gap;
            double scale = 1 - Math.abs(i - (n - 1) / 2.0) * 0.12;
            List<double[]> pts = new ArrayList<>();
            double[] widths = new double[11];
            for (int s = 0; s <= 10; s++) {
                double u = s / 10.0;
                // There are 11 samples from -L/2 to +L/2 along `dir`. Each is pushed sideways by
                // up to `bow` = 4 pixels at the middle.
                double x = (u - 0.5) * length * scale;
                pts.add(PanteraReishi.add(
                        PanteraReishi.add(c, PanteraReishi.mul(dir, x)),
                        PanteraReishi.mul(side, off + bow * Math.sin(Math.PI * u))));
                // Clamping u to 0.02..0.98 keeps the ends from reaching zero width; they come out
                // at about 0.19 of the full width.
                widths[s] = width * Math.pow(Math.sin(Math.PI * PanteraReishi.clamp(u, 0.02, 0.98)), 0.6);
            }
            PanteraReishi.Band b = PanteraReishi.band(fr.bands, pts, widths, null);
            b.kind = 0;
            b.h = h;
            b.k = k;
            b.g = g;
            b.r = PanteraReishi.rand(seed, i, 1);
            b.edges = 3;
            b.keep = 0.6;
        }
    }

    // ── Debris ───────────────────────────────────────────────────────────────

    /** Rocks thrown up from {@code c} (those below it are skipped) and dust puffs. */
    public static void debris(PanteraReishi.Frame fr, double[] c, double age, int seed,
            double size, int rocks, int puffs) {
        // A negative age draws nothing.
        if (age < 0) return;
        double s = size;
        // Rocks launch upward from 1 pixel above `c`.
        PanteraReishi.burst(seed + 11, PanteraReishi.add(c, PanteraReishi.v(0, 1, 0)),
                PanteraReishi.v(0, 1, 0), rocks, age, 5 * s, 0.9, 16, 0.45, 0.93,
                (p, vel, fade, i) -> {
                    // A rock that has fallen more than half a pixel below `c` is not drawn, so it
                    // vanishes rather than sinking through the ground.
                    if (p[1] < c[1] - 0.5) return;
                    double r = (2.2 + 2.4 * PanteraReishi.rand(seed, i, 5)) * s
                            * (0.5 + 0.5 * fade);
                    PanteraReishi.sprite(fr.sprites, p, r, r, 12, null,
                            PanteraReishi.rand(seed, i, 6), 0);
                });
        // Puffs start 2 pixels above `c`, drift up, shrink with fade and skip radii of 1 or less.
        PanteraReishi.burst(seed + 23, PanteraReishi.add(c, PanteraReishi.v(0, 2, 0)),
                PanteraReishi.v(0, 1, 0), puffs, age, 2.2 * s, 1.3, 14, -0.05, 0.85,
                (p, vel, fade, i) -> {
                    double r = (6 + 5 * PanteraReishi.rand(seed, i, 7)) * s
                            * (0.6 + 0.5 * (1 - fade)) * fade;
                    if (r > 1) PanteraReishi.sprite(fr.sprites, p, r, r * 0.8, 8, null,
                            PanteraReishi.rand(seed, i, 8), 0);
                });
    }

    // ── Sonic ring ───────────────────────────────────────────────────────────

    /** An expanding ring from {@code r0} to {@code r1} over {@code life} ticks. */
    public static void sonicRing(PanteraReishi.Frame fr, double[] c, double[] normal, double age,
            double r0, double r1, double life, double width, double seed, int segments) {
        // Outside 0..life nothing is drawn, so callers can pass staggered or expired ages.
        if (age < 0 || age > life) return;
        double u = age / life;
        // The outer radius eases out from r0 to r1. The band thins to half its width by the end,
        // and its inner radius never drops below 0.5.
        double R = PanteraReishi.lerp(r0, r1, PanteraReishi.easeOut(u));
        double W = width * (1 - 0.5 * u);
        PanteraReishi.ring(fr.quads, c, normal, Math.max(0.5, R - W), R,
                PanteraReishi.smooth(0.35, 1, u), 0.8, seed, segments);
    }

    /**
     * Default of 56 segments.
     */
    public static void sonicRing(PanteraReishi.Frame fr, double[] c, double[] normal, double age,
            double r0, double r1, double life, double width, double seed) {
        sonicRing(fr, c, normal, age, r0, r1, life, width, seed, 56);
    }

    // ── Pierce and leap ──────────────────────────────────────────────────────

    /** The caster's position during the pierce dash; it stops one block short of the target. */
    public static double[] pierceAt(double tick, double[] target) {
        // The dash stops 16 pixels (one block) short of the target's distance along z; a target
        // within 16 pixels gives no movement at all. It moves only along z, whatever the target's
        // x. For example, a target at z = -160 gives a stop of -144.
        double stop = Math.min(0, -(Math.abs(target[2]) - 16.0));
        // u ramps from 0 at PIERCE_FROM to 1 at PIERCE_TO and is clamped outside. The ease
        // 1-(1-u)² is fast early and slows to rest: at tick 14, u = 0.5 and the caster has covered
        // 0.75 of the way.
        double u = PanteraReishi.clamp((tick - PIERCE_FROM) / (PIERCE_TO - PIERCE_FROM), 0, 1);
        return PanteraReishi.v(0, 0, stop * (1 - (1 - u) * (1 - u)));
    }

    /**
     * Leap height in pixels: a simulated jump for the first 12 ticks, held,
     * then falling back to the ground after tick 58.
     */
    public static double leapHeight(double tick) {
        // Heights are in blocks until the final scale by PX. Each step adds the velocity,
        // subtracts 0.08 gravity and keeps 98% after drag.
        double y = 0.0, vy = 0.9;
        // One step runs per whole or partial tick up to 12: tick 2.5 runs three steps (2.5, 1.5,
        // 0.5), and tick 0 or less runs none. After 12 steps the held height is about 4.84 blocks,
        // roughly 77 pixels.
        for (double held = Math.min(tick, 12); held > 0; held--) {
            y += vy;
            vy = (vy - 0.080) * 0.98;
        }
        // From tick 58 the fall restarts from rest at the held height, one step per whole tick. It
        // stops at the ground and is clamped so it never goes below 0.
        if (tick > 58) {
            vy = 0.0;
            for (int t = 58; t < tick; t++) {
                if (y <= 0.0) break;
                vy = (vy - 0.080) * 0.98;
                y = Math.max(0.0, y + vy);
            }
        }
        return y * PX;
    }

    // ── Desgarrón ────────────────────────────────────────────────────────────

    public record Rake(boolean right, double from, double to, int seed) {
    }

    /** The two rakes, in ticks, alternating hands. */
    public static final Rake[] RAKES = {
            new Rake(true, 16.5, 20, 41),   // right hand
            new Rake(false, 24.5, 28, 77),  // left hand
    };

    /**
     * D_SPEED is the slash's flight speed in pixels per tick. The other constants on these lines
     * are shared tuning values.
     */
    public static final double D_GROW = 5.0, D_SPEED = 38.4, D_GAP = 3.0;
    /**
     * D_WINDOW is the length of the initial visible stretch, in ticks of path. `desgarronSlash`
     * converts it to samples by dividing by 0.25.
     */
    public static final double D_HALF = 9.0, D_WINDOW = 2.2, D_SINK = 6.0;
    /**
     * D_FLAT and D_TWIST are scaled by how far the slash has opened. D_CUP is passed to the blades
     * as it stands.
     */
    public static final double D_FLAT = 0.85, D_CUP = 0.55, D_TWIST = 0.6;
    public static final double D_THROUGH = 14.0;
    public static final double D_FAN = 16.0;

    /**
     * Per-volley tuning: start delay after the rake, roll about the flight axis, aim offsets
     * across and up, final scale and seed offset.
     */
    public record Volley(double delay, double roll, double offAcross, double offUp, double grow, int seed) {
    }

    /** A single slash straight at the target. */
    public static final Volley[] VOLLEY = {
            new Volley(0.0, 0.0, 0.0, 0.0, 5.0, 0),
    };

    /** One resolved slash, shared by the render and the hit geometry. */
    public record Slash(double[][] pts, double[][] fronts, double i0, double i1, UnaryOperator<double[]> xf,
            double s, double f, double hit, double[] aim, double k, double[] lead,
            double flat, double twist, double[] at, double[] fly, double halfChord) {
    }

    /**
     * Sampled middle-fingertip points and their facings, already squared to the path.
     */
    private record Path(double[][] pts, double[][] fronts) {
    }

    /** Sampled rake paths, keyed by hand and the current claw set. */
    private static final Map<String, Path> PATHS = new ConcurrentHashMap<>();

    /** Drop the cached rake paths. */
    public static void clearCache() {
        // The cache key holds only the hand and the identity of the current claw set. Paths
        // sampled from the first Ctx are reused for any later Ctx with the same set until this is
        // called.
        PATHS.clear();
    }

    /**
     * Uses the first volley.
     */
    public static Slash desgarronSlash(Ctx ctx, Rake r, double tick) {
        return desgarronSlash(ctx, r, tick, 0);
    }

    /**
     * The slash a rake throws: the sampled finger path, flown from its centroid
     * to the target while growing and turning toward the flight direction.
     * Returns null before the slash exists; {@code k} runs 0→1 as it fades.
     */
    public static Slash desgarronSlash(Ctx ctx, Rake r, double tick, int v) {
        // A `v` outside VOLLEY's bounds throws.
        Volley V = VOLLEY[v];
        // There is no slash until the first path sample after `r.from` exists. Later volleys also
        // wait until their delay after the rake ends.
        if (tick < r.from + 0.25 || (v > 0 && tick < r.to + V.delay)) return null;
        // Samples run every 0.25 tick from `from` to `to` inclusive, the 1e-6 absorbing rounding;
        // the right rake's 16.5..20 gives 15 samples. Each sample is the middle fingertip, lifted
        // by the leap height at that tick.
        Path path = PATHS.computeIfAbsent((r.right ? "right:" : "left:")
                + System.identityHashCode(PanteraClaws.current()), key -> {
            java.util.List<double[]> pts = new java.util.ArrayList<>();
            java.util.List<double[]> fronts = new java.util.ArrayList<>();
            for (double t = r.from; t <= r.to + 1e-6; t += 0.25) {
                Claw c = ctx.claw(t, r.right);
                pts.add(fingers(c, offset(PanteraReishi.v(0, leapHeight(t), 0)),
                        1.5, 3.0)[2]);
                fronts.add(c.front());
            }
            double[][] P = pts.toArray(new double[0][]), F = fronts.toArray(new double[0][]);
            // square each facing to the path and keep it on the same side as its neighbour's
            for (int i = 0; i < P.length; i++) {
                // Central difference, one-sided at the first and last samples.
                double[] tan = PanteraReishi.norm(PanteraReishi.sub(
                        P[Math.min(P.length - 1, i + 1)], P[Math.max(0, i - 1)]));
                double[] w = PanteraReishi.norm(PanteraReishi.sub(F[i],
                        PanteraReishi.mul(tan, PanteraReishi.dot(F[i], tan))));
                if (i > 0 && PanteraReishi.dot(w, F[i - 1]) < 0) w = PanteraReishi.mul(w, -1);
                F[i] = w;
            }
            return new Path(P, F);
        });
        double[][] pts = path.pts;
        int n = pts.length, last = n - 1;
        // The hand stops drawing at `r.to`. i1 counts samples drawn so far and is clamped to
        // 1..last; at tick 18 the right rake gives i1 = 1.5/0.25 = 6.
        double hand = Math.min(tick, r.to);
        double i1 = PanteraReishi.clamp((hand - r.from) / 0.25, 1, last);
        // centroid of the sampled path
        double[] m0 = PanteraReishi.v(0, 0, 0);
        for (double[] p : pts) m0 = PanteraReishi.add(m0, p);
        m0 = PanteraReishi.mul(m0, 1.0 / n);
        double[] T = ctx.target();
        // Ground is the target's height, and the slash flies at a point 14 pixels above it.
        double ground = T[1];
        double[] chest = PanteraReishi.add(T, PanteraReishi.v(0, 14, 0));
        double[] fly0 = PanteraReishi.norm(PanteraReishi.sub(chest, m0));
        // `acr` is horizontal and across the flight, and `up` completes the frame. The volley's
        // offsets move the aim point in that frame.
        double[] acr = PanteraReishi.norm(
                PanteraReishi.cross(fly0, PanteraReishi.v(0, 1, 0)));
        double[] up = PanteraReishi.cross(acr, fly0);
        double[] body = PanteraReishi.add(PanteraReishi.add(chest,
                PanteraReishi.mul(acr, V.offAcross)), PanteraReishi.mul(up, V.offUp));
        // when thrown from above, extend the line toward the ground (at most threefold)
        double drop = m0[1] - body[1];
        double[] aim = drop > 1 ? PanteraReishi.add(m0,
                PanteraReishi.mul(PanteraReishi.sub(body, m0),
                        Math.min(3.0, (m0[1] - ground) / drop))) : body;
        double start = r.to + V.delay;
        // Flight time is distance over D_SPEED, but never under 2 ticks.
        double flight = Math.max(2.0, PanteraReishi.len(PanteraReishi.sub(aim, m0)) / D_SPEED);
        double hit = start + flight;
        double f = PanteraReishi.clamp((tick - start) / flight, 0, 1);
        // The visible window starts 8.8 samples (D_WINDOW/0.25) behind the hand. It widens to the
        // whole path over the first 30% of the flight, and i0 never drops below 0.
        double i0 = Math.max(0, i1 - PanteraReishi.lerp(D_WINDOW / 0.25, last,
                PanteraReishi.smooth(0, 0.3, f)));
        // The size grows from 1 to the volley's scale, faster early because of the 0.75 power.
        double s = PanteraReishi.lerp(1.0, V.grow, Math.pow(f, 0.75));
        double[] at = PanteraReishi.add(m0, PanteraReishi.mul(PanteraReishi.sub(aim, m0), f));
        double[] fly = PanteraReishi.norm(PanteraReishi.sub(aim, m0));
        // the path's own frame: chord, mean facing and their normal (turned toward the flight)
        double[] c0 = PanteraReishi.norm(PanteraReishi.sub(pts[last], pts[0]));
        double[] wm = PanteraReishi.v(0, 0, 0);
        for (double[] w : path.fronts) wm = PanteraReishi.add(wm, w);
        wm = PanteraReishi.norm(wm);
        wm = PanteraReishi.norm(PanteraReishi.sub(wm, PanteraReishi.mul(c0, PanteraReishi.dot(wm, c0))));
        double[] n0 = PanteraReishi.norm(PanteraReishi.cross(c0, wm));
        if (PanteraReishi.dot(n0, fly) < 0) n0 = PanteraReishi.mul(n0, -1);
        // The target frame keeps the chord as close as it can while perpendicular to the flight,
        // then rolls it by the volley's roll about the flight axis.
        double[] c1 = PanteraReishi.turnAbout(PanteraReishi.norm(
                PanteraReishi.sub(c0, PanteraReishi.mul(fly, PanteraReishi.dot(c0, fly)))), fly, V.roll);
        double[] w1 = PanteraReishi.cross(fly, c1);
        // rigidly turn the path's frame toward the flight frame as it flies
        double[][] R = partialTurn(frameTurn(
                new double[][] {c0, PanteraReishi.cross(n0, c0), n0},
                new double[][] {c1, w1, fly}), PanteraReishi.smooth(0, 0.35, f));
        // m0 is reassigned above and so cannot be captured by the lambda, hence these final
        // copies.
        double[] fm0 = m0, fat = at;
        // Points are taken relative to the centroid, rotated, scaled by s and placed at the
        // slash's current position.
        UnaryOperator<double[]> xf = p -> PanteraReishi.add(fat,
                PanteraReishi.mul(applyM(R, PanteraReishi.sub(p, fm0)), s));
        // The fade runs 0→1 over 6 ticks after the hit; the renderer drops the slash once it
        // reaches 1.
        double k = tick > hit ? PanteraReishi.smooth(0, 1, (tick - hit) / 6.0) : 0;
        double open = PanteraReishi.smooth(0, 0.35, f);
        // Half the endpoint-to-endpoint distance, scaled by the current size.
        double halfChord = PanteraReishi.len(PanteraReishi.sub(pts[last], pts[0])) * 0.5 * s;
        return new Slash(pts, path.fronts, i0, i1, xf, s, f, hit, aim, k,
                n0, D_FLAT * open, D_TWIST * open, at, fly, halfChord);
    }

    /** World point on a slash: {@code u} along the path, {@code off} across it. */
    public static double[] slashAt(Slash sl, double u, double off) {
        // u covers the whole sampled path, not just the visible window from i0 to i1.
        int n = sl.pts.length;
        double x = u * (n - 1);
        // The clamp makes u = 1 land on the last segment with t = 1, not past the array.
        int i = (int) Math.min(n - 2, Math.floor(x));
        double t = x - i;
        double[] c = PanteraReishi.lerp3(sl.pts[i], sl.pts[i + 1], t);
        // Because u equals x/last, this blends toward the chord exactly as `tearCentre` does.
        if (sl.flat != 0) c = PanteraReishi.lerp3(c,
                PanteraReishi.lerp3(sl.pts[0], sl.pts[n - 1], u), sl.flat);
        return sl.xf.apply(PanteraReishi.add(c, PanteraReishi.mul(
                PanteraReishi.lerp3(sl.fronts[i], sl.fronts[i + 1], t), off)));
    }

    /** The matrix product M·p. */
    static double[] applyM(double[][] M, double[] p) {
        // M is row-major, and p is treated as a column vector.
        return new double[] {
                M[0][0] * p[0] + M[0][1] * p[1] + M[0][2] * p[2],
                M[1][0] * p[0] + M[1][1] * p[1] + M[1][2] * p[2],
                M[2][0] * p[0] + M[2][1] * p[1] + M[2][2] * p[2]};
    }

    /** The rotation taking the orthonormal frame {@code A} onto frame {@code B}. */
    static double[][] frameTurn(double[][] A, double[][] B) {
        // R = Σ_i b_i ⊗ a_i
        double[][] R = new double[3][3];
        // For an orthonormal A, R·a_j sums b_i(a_i·a_j), which is just b_j. R is a rotation only
        // when both frames are orthonormal and have the same handedness.
        for (int i = 0; i < 3; i++)
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    R[r][c] += B[i][r] * A[i][c];
        return R;
    }

    /** A fraction {@code t} of the rotation {@code R}, about the same axis. */
    static double[][] partialTurn(double[][] R, double t) {
        // The angle of the rotation comes from the trace. It is clamped so rounding cannot push
        // acos out of its domain.
        double tr = R[0][0] + R[1][1] + R[2][2];
        double ang = Math.acos(PanteraReishi.clamp((tr - 1) / 2, -1, 1));
        // Returns the identity for a negligible rotation or a non-positive fraction.
        if (ang < 1e-5 || t <= 0) return new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        // The axis comes from the antisymmetric part of R, which vanishes only for a zero or half
        // turn.
        double[] ax = {R[2][1] - R[1][2], R[0][2] - R[2][0], R[1][0] - R[0][1]};
        if (PanteraReishi.len(ax) < 1e-6) {               // a half turn: read the axis off the diagonal
            int k = 0;
            for (int i = 1; i < 3; i++) if (R[i][i] > R[k][k]) k = i;
            ax = new double[] {R[0][k] + (k == 0 ? 1 : 0), R[1][k] + (k == 1 ? 1 : 0), R[2][k] + (k == 2 ? 1 : 0)};
        }
        ax = PanteraReishi.norm(ax);
        // Rodrigues' rotation formula with the angle scaled by t. A t above 1 would turn past R.
        double a = ang * t, c = Math.cos(a), s = Math.sin(a), C = 1 - c;
        double x = ax[0], y = ax[1], z = ax[2];
        return new double[][] {
                {c + x * x * C, x * y * C - z * s, x * z * C + y * s},
                {y * x * C + z * s, c + y * y * C, y * z * C - x * s},
                {z * x * C - y * s, z * y * C + x * s, c + z * z * C}};
    }

    // ── Garra ────────────────────────────────────────────────────────────────

    /** The ticks the five darts are thrown on, alternating hands. */
    public static final int[] GARRA_SHOTS = {10, 13, 16, 19, 22};

    /** Dart speed (pixels per tick), size, and the bore it leaves. */
    public static final double GARRA_SPEED = 37.6, GARRA_LENGTH = 22.0, GARRA_RADIUS = 4.6,
            GARRA_DEPTH = 112.0, GARRA_RUN = 3.0;
    /**
     * A dart's bore blast is drawn for 32 ticks after its hit.
     */
    public static final double GARRA_BLAST_LIFE = 32.0;

    /** One throw, resolved: launch tick, hand, launch point, aim, direction and timing. */
    public record Dart(int s, boolean right, double[] elbow, double[] aim, double[] dir,
            double flight, double hit) {
    }

    /**
     * Throws 0, 2 and 4 use the right hand and throws 1 and 3 the left. Each launches from a point
     * 6 pixels back along the arm from the wrist and 2.2 to the side.
     */
    public static Dart garraDart(Ctx ctx, int i) {
        int s = GARRA_SHOTS[i];
        boolean right = i % 2 == 0;
        Claw c = ctx.claw(s, right);
        double[] elbow = PanteraReishi.add(
                PanteraReishi.add(c.wrist(), PanteraReishi.mul(c.along(), -6.0)),
                PanteraReishi.mul(c.side(), 2.2));
        // each dart lands at a fixed offset around the target
        double[] aim = PanteraReishi.add(ctx.target(),
                PanteraReishi.v((i % 2 != 0 ? 1 : -1) * (6 + i * 2), 14 + (i % 3) * 4, 0));
        // The aim offsets above alternate sides and climb: x is -6, 8, -10, 12, -14 and y is 14,
        // 18, 22, 14, 18. Flight time is distance over GARRA_SPEED, with no minimum.
        double[] dir = PanteraReishi.norm(PanteraReishi.sub(aim, elbow));
        double flight = PanteraReishi.len(PanteraReishi.sub(aim, elbow)) / GARRA_SPEED;
        // The hit tick is the throw tick plus the flight time.
        return new Dart(s, right, elbow, aim, dir, flight, s + flight);
    }

    // ── Roar ─────────────────────────────────────────────────────────────────

    public static final int[] ROAR_PULSES = {20, 40, 60};
    /**
     * The ground rings reach 96 pixels, six blocks, across.
     */
    public static final double ROAR_RADIUS = 96.0;
    /**
     * Each roar ring lasts 11 ticks and the debris circle expands over the same span.
     */
    public static final double ROAR_LIFE = 11.0;

    // ── Dispatch ─────────────────────────────────────────────────────────────

    public static PanteraReishi.Frame build(Move move, double tick, Ctx ctx) {
        // Every Move is handled. Roar uses no Ctx.
        return switch (move) {
            case RELEASE -> buildRelease(tick, ctx);
            case GARRA -> buildGarra(tick, ctx);
            case PIERCE -> buildPierce(tick, ctx);
            case STRIKE -> buildStrike(tick, ctx);
            case DESGARRON -> buildDesgarron(tick, ctx);
            case ROAR -> buildRoar(tick);
        };
    }

    /** Desgarrón: the caster leaps, both claws burn and the two rakes are thrown. */
    static PanteraReishi.Frame buildDesgarron(double tick, Ctx ctx) {
        // Each hand effect is lifted by the same leap height as the caster.
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        fr.casterAt = PanteraReishi.v(0, leapHeight(tick), 0);
        // The claws ignite between ticks 12.5 and 15 and die out between 32 and 38.
        double ignite = PanteraReishi.smooth(12.5, 15, tick)
                * (1 - PanteraReishi.smooth(32, 38, tick));
        for (boolean right : new boolean[] {true, false}) {
            // the raking hand burns larger around its rake
            boolean hot = false;
            // A hand burns 1.45× larger from 1.5 ticks before its rake until 1 tick after it ends.
            // The right hand is hot from tick 15 until 21.
            for (Rake r : RAKES) {
                if (r.right == right && tick > r.from - 1.5 && tick < r.to + 1) hot = true;
            }
            clawFlames(fr, ctx.claw(tick, right),
                    offset(PanteraReishi.v(0, leapHeight(tick), 0)),
                    tick, right ? 3 : 9, ignite, hot ? 1.45 : 1.0, 0);
        }
        // A negative `cutAt` keeps every rake.
        desgarronTears(fr, tick, ctx, -1);
        // The sky colour is an RGB hex value. The dimming rises over ticks 14–18 and eases off
        // over 34–44.
        fr.sky = 0x1B2F66;
        fr.skyDim = PanteraReishi.smooth(14, 18, tick)
                * (1 - PanteraReishi.smooth(34, 44, tick));
        return fr;
    }

    /** Only the rakes' slashes, leaving out rakes that end after {@code cutAt}. */
    public static PanteraReishi.Frame buildDesgarronCut(double tick, Ctx ctx, double cutAt) {
        // No caster position and no claw flames, only the thrown slashes and the sky.
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        desgarronTears(fr, tick, ctx, cutAt);
        fr.sky = 0x1B2F66;
        fr.skyDim = PanteraReishi.smooth(14, 18, tick)
                * (1 - PanteraReishi.smooth(34, 44, tick));
        return fr;
    }

    /** The rakes' blades, impacts and debris; a negative {@code cutAt} keeps every rake. */
    private static void desgarronTears(PanteraReishi.Frame fr, double tick, Ctx ctx, double cutAt) {
        for (Rake r : RAKES) {
            // With `cutAt` ≥ 0, rakes that end after it are left out: `cutAt` 20 keeps only the
            // right rake and 28 keeps both.
            if (cutAt >= 0 && r.to > cutAt + 0) continue;
            for (int v = 0; v < VOLLEY.length; v++) {
            Slash sl = desgarronSlash(ctx, r, tick, v);
            // Skips a volley that has not started yet or has fully faded.
            if (sl == null || sl.k >= 1) continue;
            int sd = r.seed + VOLLEY[v].seed;
            // Blades use a base half-width of 16 pixels and a seed scaled into hundredths.
            tearBlades(fr, sl.pts, sl.fronts, sl.i0, sl.i1, 16.0, sl.xf,
                    sl.k, (sd) / 100.0, 0.3,
                    sl.flat, D_CUP, sl.twist, sl.lead);
            // on landing: five impacts with debris along the cut, on the target's ground
            double age = tick - sl.hit;
            // Nothing lands before the slash's hit tick.
            if (age >= 0) {
                double grnd = ctx.target()[1] + 0.15;
                for (int j = 0; j <= 4; j++) {
                    // Five points from 15% to 85% along the slash centreline are dropped to just
                    // above the target's ground, keeping their x and z.
                    double[] q = slashAt(sl, 0.15 + 0.7 * j / 4, 0);

                    double[] p = PanteraReishi.v(q[0], grnd, q[2]);
                    // Impacts are staggered 0.5 tick apart along the cut. The middle one is bigger
                    // with 14 sparks, the others smaller with 6.
                    impact(fr, PanteraReishi.add(p, PanteraReishi.v(0, 3, 0)),
                            PanteraReishi.v(0, 1, 0), age - j * 0.5,
                            sd + j * 13, j == 2 ? 0.9 : 0.6, j == 2 ? 14 : 6);
                    debris(fr, p, age - j * 0.5, sd + j * 17,
                            j == 2 ? 1.1 : 1.1, 5, 2);
                }
            }
            }
        }
    }

    /** Pierce: a dash at the target leaving ghosts and streaks, then a slash on it. */
    static PanteraReishi.Frame buildPierce(double tick, Ctx ctx) {
        // Everything is placed relative to the dash position, which moves only along z.
        double[] T = ctx.target();
        double[] at = pierceAt(tick, T);
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        fr.casterAt = at;
        fr.casterYaw = 0.0;
        int L = 10;
        // Pre-dash dust 6 pixels behind the caster (+z is behind), puffs only, for ticks 2–11.
        if (tick >= 2 && tick < 11) debris(fr, PanteraReishi.v(0, 0, 6), tick - 2, 5, 0.6, 0, 3);
        // The hands glow from tick 2, peak by 6 and go out over 10–12, at most 0.7.
        double lit = PanteraReishi.smooth(2, 6, tick) * (1 - PanteraReishi.smooth(10, 12, tick)) * 0.7;
        clawFlames(fr, ctx.claw(tick, true), placed(at, 0), tick, 3, lit, 0.8, 0);
        clawFlames(fr, ctx.claw(tick, false), placed(at, 0), tick, 9, lit, 0.8, 0);
        if (tick >= L) {
            debris(fr, PanteraReishi.v(0, 0, 4), tick - L, 11, 1.0, 7, 3);
            // The launch rings face along z. The second sits where the dash is at tick 12.5,
            // 0.4375 of the way, and starts 2.5 ticks after L.
            sonicRing(fr, PanteraReishi.v(0, 18, -10), PanteraReishi.v(0, 0, 1), tick - L - 0.5, 6, 34,
                    7, 4, 0.6);
            sonicRing(fr, PanteraReishi.add(pierceAt(L + 2.5, T), PanteraReishi.v(0, 18, -12)),
                    PanteraReishi.v(0, 0, 1), tick - L - 2.5, 5, 26, 6, 3, 0.2);
        }
        if (tick >= 11 && tick < 23) {
            // afterimages along the dash, one per tick
            for (int g = 11; g < Math.min(tick, 17.0); g++) {
                // One afterimage per whole tick from 11 up to the current tick (at most 16), each
                // kept for 5 ticks. At tick 15, ghosts 11–14 fade from 0.2 up to 0.8.
                if (tick - g > 5) continue;
                fr.ghosts.add(new PanteraReishi.Ghost(g, pierceAt(g, T), 0.0, 1.0 - (tick - g) / 5.0));
            }
            // speed streaks
            for (int i = 0; i < 9; i++) {
                // Nine streaks are born 0.7 tick apart from tick 11 and live 5 ticks. Each starts
                // 10 pixels behind where the caster was at its birth and drifts back 6 pixels per
                // tick.
                double born = 11 + i * 0.7;
                double age = tick - born;
                if (age < 0 || age > 5) continue;
                double[] a = pierceAt(born, T);
                double[] off = PanteraReishi.v((PanteraReishi.rand(13, i, 1) - 0.5) * 22,
                        6 + PanteraReishi.rand(13, i, 2) * 26, a[2] + 10 + age * 6);
                PanteraReishi.sprite(fr.sprites, off, 1.5, 22 * (1 - age / 6), 11,
                        PanteraReishi.v(0, 0, -1), PanteraReishi.rand(13, i, 3), 0.35);
            }
        }
        double sa = tick - 17;
        // From tick 16, arrival dust is thrown 6 pixels ahead of the stop point, and a ground ring
        // starts at tick 17.
        if (sa >= -1) {
            double[] stop = pierceAt(17, T);
            debris(fr, PanteraReishi.add(stop, PanteraReishi.v(0, 0, -6)), sa + 1, 23, 0.8, 4, 4);
            sonicRing(fr, PanteraReishi.add(stop, PanteraReishi.v(0, 0.5, 0)), PanteraReishi.v(0, 1, 0), sa,
                    4, 26, 5, 3, 0.37);
        }
        // Right-hand trails from tick 14.5 to 17, each sample placed where the caster was at that
        // tick.
        rakeTrails(fr, ctx, true, tick, 14.5, 17, 1.1, 3, 0.3, t -> placed(pierceAt(t, T), 0));
        double hitAge = tick - 17;
        if (hitAge >= 0) {
            // The slash sits 22 pixels above the target and 4 toward the caster along +z, cutting
            // down and to the left.
            double[] c = PanteraReishi.add(T, PanteraReishi.v(0, 22, 4));
            clawSlash(fr, c, PanteraReishi.norm(PanteraReishi.v(-0.75, -0.66, 0)), PanteraReishi.v(0.66, -0.75, 0),
                    hitAge, 40, 4, 2.6, 5);
            impact(fr, c, PanteraReishi.v(0, 0.3, 1), hitAge, 9, 0.8, 12);
        }
        return fr;
    }

    /** Garra: all five darts. */
    static PanteraReishi.Frame buildGarra(double tick, Ctx ctx) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        // Every dart is built each frame, and each decides from its own age whether it draws
        // anything.
        for (int i = 0; i < GARRA_SHOTS.length; i++) garraShot(fr, tick, ctx, i);
        return fr;
    }

    /** A single garra dart on its own frame. */
    public static PanteraReishi.Frame buildGarraShot(double tick, Ctx ctx, int i) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        garraShot(fr, tick, ctx, i);
        return fr;
    }

    /** One dart: launch flash, the crystal in flight with its trail, then the bore blast. */
    private static void garraShot(PanteraReishi.Frame fr, double tick, Ctx ctx, int i) {
        // The dart is recomputed each frame from the Ctx, not stored.
        Dart d = garraDart(ctx, i);
        double age = tick - d.s();
        // Nothing is drawn before the throw tick.
        if (age < 0) return;
        // The launch flash shrinks from 7 to 1 over 3 ticks, with a small ring along the throw.
        if (age < 3) {
            PanteraReishi.sprite(fr.sprites, d.elbow(), 7 - age * 2, 7 - age * 2, 10, null,
                    PanteraReishi.rand(31, i, 1), 0.6);
            sonicRing(fr, d.elbow(), d.dir(), age, 1.5, 9, 3, 1.6, 0.4);
        }
        if (tick < d.hit()) {
            // The extra GARRA_LENGTH puts the crystal's tail at the launch point at age 0.
            double[] tip = PanteraReishi.add(d.elbow(), PanteraReishi.mul(d.dir(), GARRA_SPEED * age + GARRA_LENGTH));
            PanteraReishi.crystal(fr.quads, tip, d.dir(), GARRA_LENGTH, GARRA_RADIUS, 101 + i, 0.35);
            double[] tail = PanteraReishi.add(tip, PanteraReishi.mul(d.dir(), -GARRA_LENGTH));
            PanteraReishi.sprite(fr.sprites, PanteraReishi.add(tail, PanteraReishi.mul(d.dir(), -10)), 3.2, 20, 11,
                    d.dir(), PanteraReishi.rand(33, i, 9), 0.45);
            // three streaks spiralling behind the tail
            for (int k = 0; k < 3; k++) {
                // Streaks sit 120° apart around the flight axis, each dart offset by its index.
                // They lie 4 pixels off-axis and 6, 13 and 20 pixels behind the tail.
                double a = k / 3.0 * Math.PI * 2 + i;
                double[] side = PanteraReishi.norm(PanteraReishi.cross(d.dir(), PanteraReishi.v(0, 1, 0)));
                double[] up = PanteraReishi.cross(side, d.dir());
                double[] back = PanteraReishi.add(PanteraReishi.add(tail, PanteraReishi.mul(d.dir(), -6 - k * 7)),
                        PanteraReishi.add(PanteraReishi.mul(side, Math.cos(a) * 4),
                        PanteraReishi.mul(up, Math.sin(a) * 4)));
                PanteraReishi.sprite(fr.sprites, back, 1.2, 14, 11, d.dir(), PanteraReishi.rand(33, i, k), 0.25);
            }
        }
        double b = tick - d.hit();
        if (b >= 0 && b < GARRA_BLAST_LIFE) {
            double[] c = d.aim();
            boreBlast(fr, c, d.dir(), b, 200 + i * 41, 1, GARRA_DEPTH, GARRA_RUN);
            // When the hit point is below 48 pixels (three blocks), a ground ring and debris are
            // added beneath it at y 0.
            if (c[1] < 48) {
                sonicRing(fr, PanteraReishi.v(c[0], 0.4, c[2]), PanteraReishi.v(0, 1, 0), b, 4, 52, 10, 5,
                        0.5 + i * 0.1);
                debris(fr, PanteraReishi.v(c[0], 0, c[2]), b, 300 + i, 1.1, 7, 3);
            }
        }
    }

    /**
     * Ticks of the first slash, the mirrored slash and the thrust.
     */
    public static final int[] STRIKE_HITS = {2, 5, 8};

    /** Strike: two cross slashes on the target, then a thrust through it. */
    static PanteraReishi.Frame buildStrike(double tick, Ctx ctx) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        double[] T = ctx.target();
        int h1 = STRIKE_HITS[0], h2 = STRIKE_HITS[1], h3 = STRIKE_HITS[2];
        // The caster does not move, so the right-hand trail (ticks 1–3) and the left-hand trail
        // (4–6) use the identity placement.
        rakeTrails(fr, ctx, true, tick, 1, 3, 1.1, 3, 0.3, AT_CAST);
        rakeTrails(fr, ctx, false, tick, 4, 6, 1.1, 3, 0.3, AT_CAST);
        double[] c = PanteraReishi.add(T, PanteraReishi.v(0, 22, 4));
        clawSlash(fr, c, PanteraReishi.norm(PanteraReishi.v(-0.78, -0.62, 0)), PanteraReishi.v(0.62, -0.78, 0),
                tick - h1, 38, 3.2, 2.2, 3);
        impact(fr, c, PanteraReishi.v(0, 0.3, 1), tick - h1, 51, 0.6, 8);
        // The second slash mirrors the first and is nudged 0.5 pixel along z, so the crossing
        // marks do not lie in the same plane.
        clawSlash(fr, PanteraReishi.add(c, PanteraReishi.v(0, 0, 0.5)),
                PanteraReishi.norm(PanteraReishi.v(0.78, -0.62, 0)), PanteraReishi.v(-0.62, -0.78, 0), tick - h2,
                38, 3.2, 2.2, 4);
        impact(fr, c, PanteraReishi.v(0, 0.3, 1), tick - h2, 53, 0.6, 8);
        double ia = tick - h3;
        // The thrust effects last 14 ticks from the third hit.
        if (ia >= 0 && ia < 14) {
            // The middle fingertip at the thrust tick, taken untransformed.
            double[] hand = fingers(ctx.claw(h3, true), UnaryOperator.identity(), 2.0, 0.9)[2];
            // The exit point moves the target by the hand's x and y and sits 6 pixels past the
            // target.
            double[] out = PanteraReishi.add(T, PanteraReishi.v(hand[0], hand[1], -6));
            impact(fr, out, PanteraReishi.v(0, 0.1, -1), ia, 57, 1.0, 16, 0.6);
            sonicRing(fr, PanteraReishi.add(hand, PanteraReishi.v(0, 0, -2)), PanteraReishi.v(0, 0, -1), ia,
                    3, 18, 5, 3, 0.7);
            // streaks flying out behind the target
            for (int i = 0; i < 6; i++) {
                // Six streaks fly forward behind the target, starting 0.4 tick apart and lasting 5
                // ticks each.
                double age = ia - i * 0.4;
                if (age < 0 || age > 5) continue;
                double[] p = PanteraReishi.add(out,
                        PanteraReishi.v((PanteraReishi.rand(59, i, 1) - 0.5) * 10,
                        (PanteraReishi.rand(59, i, 2) - 0.5) * 10, -6 - age * 8));
                PanteraReishi.sprite(fr.sprites, p, 1.4, 16 * (1 - age / 6), 11,
                        PanteraReishi.v(0, 0, -1), PanteraReishi.rand(59, i, 3), 0.5);
            }
        }
        return fr;
    }

    /** Roar: three pulses of rings from the head and the ground, with debris and streaks. */
    static PanteraReishi.Frame buildRoar(double tick) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        double[] head = PanteraReishi.v(0, 28, -2);
        for (int n = 0; n < ROAR_PULSES.length; n++) {
            double age = tick - ROAR_PULSES[n];
            // Each pulse is drawn from 1 tick before to 17 ticks after its start.
            if (age < -1 || age > 17) continue;
            for (int k = 0; k < 3; k++) {
                // Three rings leave the head, each 2 pixels further forward, 1.2 ticks later and
                // one pixel thinner, facing forward and slightly up.
                sonicRing(fr, PanteraReishi.add(head, PanteraReishi.v(0, 2, -4 - k * 2)),
                        PanteraReishi.norm(PanteraReishi.v(0, 0.35, -1)), age - k * 1.2, 3, 70, 9, 4 - k,
                        0.1 + n * 0.2 + k * 0.05, 40);
            }
            double[] ys = {3, 16, 30};
            for (int j = 0; j < 3; j++) {
                // Horizontal rings at heights 3, 16 and 30 pixels, staggered by 0.6 tick.
                sonicRing(fr, PanteraReishi.v(0, ys[j], 0), PanteraReishi.v(0, 1, 0), age - j * 0.6, 6,
                        ROAR_RADIUS, ROAR_LIFE, 6 - j, 0.3 + n * 0.17 + j * 0.07);
            }
            for (int i = 0; i < 12; i++) {
                double a = i / 12.0 * Math.PI * 2 + n;
                // Twelve debris points follow the expanding ring out from 10 to 86.4 pixels, 0.9
                // of ROAR_RADIUS, with the circle turned by n radians per pulse.
                double r = PanteraReishi.lerp(10, 86.4,
                        PanteraReishi.easeOut(PanteraReishi.clamp(age / ROAR_LIFE, 0, 1)));
                debris(fr, PanteraReishi.v(Math.cos(a) * r, 0, Math.sin(a) * r), age - 1, 400 + n * 31 + i,
                        0.55, 1, 1);
            }
        }
        if (tick >= 18 && tick < 64) {
            // streaks flying out from the head, respawned every six ticks
            for (int i = 0; i < 8; i++) {
                // Born times restart every 6 ticks. At tick 31 the batch starts at 30, so streak 0
                // is 1 tick old, streak 1 is 0.25 and streak 2 is not yet born. Seeding the random
                // values by born time gives each batch new directions.
                double born = 18 + i * 0.75 + Math.floor((tick - 18) / 6) * 6;
                double age = tick - born;
                if (age < 0 || age > 5) continue;
                double a = PanteraReishi.rand(61, born * 10 + i, 1) * Math.PI * 2;
                double el = (PanteraReishi.rand(61, born * 10 + i, 2) - 0.2) * 1.2;
                // Directions lean forward (-0.4 in z) and slightly up, and the sprites point back
                // toward the head.
                double[] d = PanteraReishi.norm(PanteraReishi.v(Math.cos(a) * Math.cos(el), Math.sin(el) + 0.2,
                        Math.sin(a) * Math.cos(el) - 0.4));
                PanteraReishi.sprite(fr.sprites, PanteraReishi.add(head, PanteraReishi.mul(d, 10 + age * 7)),
                        1.2, 9 * (1 - age / 6), 11, PanteraReishi.mul(d, -1),
                        PanteraReishi.rand(61, i, 3), 0.4);
            }
        }
        return fr;
    }

    /** The left claw's tip path over ticks 12–17, dropped slightly. */
    private static List<double[]> releaseBlade(Ctx ctx) {
        List<double[]> pts = new ArrayList<>();
        // Samples run every 0.5 tick from 12 to 17 inclusive, the 0.01 absorbing rounding, giving
        // 11 points.
        for (double t = 12; t <= 17.01; t += 0.5) {
            pts.add(PanteraReishi.add(ctx.claw(t, false).tip(), PanteraReishi.v(0, -1.5, 0)));
        }
        return pts;
    }

    /** Release: the blade drawn, the burst with its ring of flames, then the claws igniting. */
    static PanteraReishi.Frame buildRelease(double tick, Ctx ctx) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        if (tick >= 11 && tick < 24) {
            List<double[]> pts = releaseBlade(ctx);
            double upto = PanteraReishi.clamp((tick - 12) / 5, 0, 1);
            // The blade is drawn out over ticks 12–17 and always has at least 2 points. At tick
            // 14.5 that is round(11·0.5) = 6 points. `Math.round` on a double returns a long,
            // hence the cast.
            int n = (int) Math.max(2L, Math.round(pts.size() * upto));
            double fade = 1 - PanteraReishi.smooth(21, 24, tick);
            // The prefix is copied into its own list, so the band does not hold a view of the
            // sampled list.
            List<double[]> part = new ArrayList<>(pts.subList(0, n));
            double[] widths = new double[n];
            // Width wobbles between 0.4 and 1.0 of 2.4, all scaled by the fade over ticks 21–24.
            for (int i = 0; i < n; i++) widths[i] = 2.4 * fade * (0.7 + 0.3 * Math.sin(i + tick));
            PanteraReishi.Band b = PanteraReishi.band(fr.bands, part, widths, null);
            b.kind = 1;
            b.g = 0.9 * fade;
            b.edges = 0;
            rakeTrails(fr, ctx, false, tick, 12, 19, 1, 2, 0.4, AT_CAST);
        }
        double ta = tick - 21;
        // The burst begins at tick 21.
        if (ta >= 0) {
            if (ta < 3) PanteraReishi.sprite(fr.sprites, PanteraReishi.v(0, 20, -3), 26 + ta * 8, 26 + ta * 8, 9,
                    null, 0.3, 0.7);
            // A ground ring out to 140 pixels over 12 ticks, and one at head height starting a
            // tick later.
            sonicRing(fr, PanteraReishi.v(0, 0.5, 0), PanteraReishi.v(0, 1, 0), ta, 8, 140, 12, 8, 0.42);
            sonicRing(fr, PanteraReishi.v(0, 20, 0), PanteraReishi.v(0, 1, 0), ta - 1, 6, 90, 10, 5, 0.61);
            debris(fr, PanteraReishi.v(0, 0, 0), ta, 71, 1.2, 8, 0);
            // Fourteen dust points on a circle spreading 6 pixels per tick from radius 12, with
            // puffs only.
            for (int i = 0; i < 14; i++) {
                double a = i / 14.0 * Math.PI * 2;
                debris(fr, PanteraReishi.v(Math.cos(a) * (12 + ta * 6), 0, Math.sin(a) * (12 + ta * 6)),
                        ta - 1, 500 + i, 0.7, 0, 1);
            }
            // Flames grow over 4 ticks after the burst and die between 13 and 25 ticks after it.
            double grow = PanteraReishi.smooth(0, 4, ta);
            double die = PanteraReishi.smooth(13, 25, ta);
            // a ring of flame tongues that spreads, lifts and dies away
            int tongues = 26;
            // Tongues alternate between radius 9 and 14 with a wobbling angle. As they die, they
            // lift, spread out to 1.6× radius and thin to a quarter width. Heights under 2 are
            // skipped.
            for (int i = 0; i < tongues; i++) {
                double a = (double) i / tongues * Math.PI * 2 + 0.3 * Math.sin(tick * 0.4 + i);
                double ring = i % 2 != 0 ? 9.0 : 14.0;
                double lift = die * 30 * (0.6 + 0.6 * PanteraReishi.rand(81, i, 1));
                double h = (34 + 30 * PanteraReishi.rand(81, i + Math.floor(tick / 2) * 13, 2)) * grow
                        * (1 - die * 0.6);
                if (h < 2) continue;
                double[] base = PanteraReishi.v(Math.cos(a) * ring * (1 + die * 0.6), lift,
                        Math.sin(a) * ring * (1 + die * 0.6));
                double[] axis = PanteraReishi.norm(PanteraReishi.v(Math.cos(a) * 0.15, 1, Math.sin(a) * 0.15));
                PanteraReishi.sprite(fr.sprites, PanteraReishi.add(base, PanteraReishi.mul(axis, h * 0.45)),
                        (8 + 6 * PanteraReishi.rand(81, i, 3)) * (1 - die * 0.75), h, 3, axis,
                        PanteraReishi.rand(81, i, 4 + Math.floor(tick)), 0.55);
            }
            // the central column of flame
            for (int i = 0; i < 6; i++) {
                // Six column sprites circle 4 pixels from the centre, turning 0.2 radian per tick,
                // and vanish fully as `die` reaches 1.
                double h = (60 + 20 * PanteraReishi.rand(83, i + Math.floor(tick / 2) * 7, 1)) * grow
                        * (1 - die);
                if (h < 2) continue;
                double a = i / 6.0 * Math.PI * 2 + tick * 0.2;
                PanteraReishi.sprite(fr.sprites, PanteraReishi.v(Math.cos(a) * 4, h * 0.45, Math.sin(a) * 4),
                        12, h, 3, PanteraReishi.v(0, 1, 0),
                        PanteraReishi.rand(83, i, 2 + Math.floor(tick)), 0.7);
            }
        }
        // The claws ignite over ticks 38–42 and go out over 50–56.
        double ig = PanteraReishi.smooth(38, 42, tick) * (1 - PanteraReishi.smooth(50, 56, tick));
        clawFlames(fr, ctx.claw(tick, true), UnaryOperator.identity(), tick, 3, ig, 1.0, 0);
        clawFlames(fr, ctx.claw(tick, false), UnaryOperator.identity(), tick, 9, ig, 1.0, 0);
        fr.sky = 0x2A4A8A;
        // Dimming rises over ticks 19–24 and eases off over 36–48.
        fr.skyDim = PanteraReishi.smooth(19, 24, tick) * (1 - PanteraReishi.smooth(36, 48, tick));
        return fr;
    }
}
