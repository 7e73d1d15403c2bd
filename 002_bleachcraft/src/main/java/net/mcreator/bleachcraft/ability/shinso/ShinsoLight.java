/*
 * Builds the pieces of a Shinso effect frame out of plain double[3] vectors: small vector and
 * scalar helpers, a seeded random that gives the same value for the same inputs on every call, and
 * builders for quads, sprites and bands. Sheets are sampled into quad grids with arc-length face
 * coordinates. Bursts are evaluated in closed form from an age, so any frame can be drawn without
 * stored particle state. Sprites and bands only become quads once an eye position is known,
 * through spriteQuad and bandQuads.
 */
package net.mcreator.bleachcraft.ability.shinso;

import java.util.ArrayList;
import java.util.List;

/**
 * The light kit Shinso's effects are built from ({@link ShinsoMotion}): vector helpers, a
 * deterministic random, and the primitives a frame holds (quads, billboard sprites, eye-facing
 * bands, and bands drawn only as glow). Positions are in the wielder's frame, in pixels (16 per
 * block).
 *
 * <p>A quad carries its look to the shader: {@code kind} picks the pattern, {@code edges} which
 * sides glow (LEFT 1, RIGHT 2, START 4, END 8), {@code tone} the shade, {@code g} the glow,
 * {@code a} the opacity, {@code r} a per-piece random salt, {@code h} the pattern height and
 * {@code k} the dissolve (1 = gone).</p>
 */
public final class ShinsoLight {
    private ShinsoLight() {
    }

    // ── Vectors ──────────────────────────────────────────────────────────────

    public static double[] v(double x, double y, double z) {
        return new double[] {x, y, z};
    }

    public static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    public static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static double[] mul(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public static double len(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** The unit vector along {@code a}; a zero vector stays zero. */
    public static double[] norm(double[] a) {
        double l = len(a);
        // The 1e-12 cutoff keeps a near-zero vector from being scaled by a huge factor.
        return l < 1e-12 ? v(0, 0, 0) : mul(a, 1 / l);
    }

    /** A unit vector square to {@code d}, in the plane {@code d} shares with {@code hint}. */
    public static double[] across(double[] d, double[] hint) {
        double[] c = cross(d, hint);
        // A hint along d gives no plane, so world x (or z) stands in for it.
        if (len(c) < 1e-9) c = cross(d, Math.abs(d[0]) < 0.9 ? v(1, 0, 0) : v(0, 0, 1));
        return norm(c);
    }

    /** Rodrigues rotation of {@code a} about the unit {@code axis} by {@code angle} radians. */
    public static double[] turnAbout(double[] a, double[] axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return add(add(mul(a, c), mul(cross(axis, a), s)), mul(axis, dot(axis, a) * (1 - c)));
    }

    // ── Scalars ──────────────────────────────────────────────────────────────

    public static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    public static double[] lerp3(double[] a, double[] b, double t) {
        return new double[] {lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t)};
    }

    /** Smoothstep of {@code x} between {@code e0} and {@code e1}. */
    public static double smooth(double e0, double e1, double x) {
        double t = clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static double easeOut(double x) {
        // Cubic ease-out: x = 0.5 gives 1 - 0.5^3 = 0.875, and input is clamped to 0..1 first.
        return 1 - Math.pow(1 - clamp(x, 0, 1), 3);
    }

    /** A repeatable random in [0, 1) for a seed and an index. */
    public static double rand(double seed, double i) {
        return rand(seed, i, 0);
    }

    /** A repeatable random in [0, 1) for a seed, an index and a channel. */
    public static double rand(double seed, double i, double k) {
        double s = Math.sin(seed * 12.9898 + i * 78.233 + k * 37.719) * 43758.5453;
        // Keeping only the fractional part of the scaled sine puts the result in [0, 1); the same
        // seed, index and channel always give the same value.
        return s - Math.floor(s);
    }

    // ── Primitives ───────────────────────────────────────────────────────────

    /** A shaded quad: four corners {@code p}, the normal {@code n}, face coordinates {@code f} per
     *  corner and the sheet size {@code s} (or {@code sv} per corner). */
    public static final class Quad {
        public final double[][] p;
        public final double[] n;
        public final double[][] f;
        public final double[] s;
        /**
         * When set, each corner carries its own sheet size, overriding s; bandQuads uses this so
         * each end of a segment has its own width.
         */
        public double[][] sv;
        public int kind;
        public int edges;
        public int tone;
        public double g;
        /**
         * Opacity and salt default to fully opaque and the middle of the salt range, so builders
         * only set what they change.
         */
        public double a = 1;
        public double r = 0.5;
        public double h;
        public double k;

        public Quad(double[][] p, double[] n, double[][] f, double[] s) {
            this.p = p;
            this.n = n;
            this.f = f;
            this.s = s;
        }

        /** The sheet size at corner {@code corner}. */
        public double[] sheetAt(int corner) {
            return sv != null ? sv[corner] : s;
        }
    }

    /** A billboard of {@code w} by {@code h} at {@code c}; an {@code axis} stretches it along a
     *  line instead of facing the camera. */
    public static final class Sprite {
        public final double[] c;
        public final double w;
        public final double h;
        public int kind;
        public double[] axis;
        public double r;
        public double g;
        public int tone;
        public double k;
        public double a = 1;

        Sprite(double[] c, double w, double h) {
            this.c = c;
            this.w = w;
            this.h = h;
        }
    }

    /** A strip along {@code pts}, {@code widths} wide, turned toward the eye each frame. */
    public static final class Band {
        public final List<double[]> pts;
        public final double[] widths;
        /** Per-point outward hints for the strip's side, or null. */
        public final double[][] outs;
        public int kind;
        /**
         * 15 is LEFT|RIGHT|START|END, so a band glows on all four sides unless told otherwise.
         */
        public int edges = 15;
        public int tone;
        public double h;
        public double k;
        public double g;
        public double r = 0.5;
        public double a = 1;
        /** How much of its width the strip keeps when seen edge-on (0 = none). */
        public double keep;
        /** Within this distance of the eye the strip narrows away (0 = never). */
        public double near;
        /** Pushes the strip toward the eye by this much. */
        public double lift;
        /** When set, the strip lies in the plane with this normal instead of facing the eye. */
        public double[] plane;

        Band(List<double[]> pts, double[] widths, double[][] outs) {
            this.pts = pts;
            this.widths = widths;
            this.outs = outs;
        }
    }

    /** The look a sheet's quads take. */
    private static final class SheetLook {
        public int kind;
        public int edges = 15;
        public int tone;
        public double h;
        public double k;
        public double g;
        public double r = 0.5;
    }

    /** Everything one frame draws; {@code glow} bands are drawn as glow alone. */
    public static final class Frame {
        /**
         * Four independent lists; the renderer decides order, and glow holds bands that add only
         * glow.
         */
        public final List<Quad> quads = new ArrayList<>();
        public final List<Sprite> sprites = new ArrayList<>();
        public final List<Band> bands = new ArrayList<>();
        public final List<Band> glow = new ArrayList<>();

        public boolean isEmpty() {
            return quads.isEmpty() && sprites.isEmpty() && bands.isEmpty() && glow.isEmpty();
        }
    }

    /** A parametric sheet: (u, v) in 0..1 to a point. */
    @FunctionalInterface
    private interface Sheet {
        double[] at(double u, double v);
    }

    /** One particle of a burst: where it is, its velocity, how much of it is left (1 to 0) and
     *  its index. */
    @FunctionalInterface
    public interface Piece {
        void apply(double[] p, double[] vel, double fade, int i);
    }

    // ── Builders ─────────────────────────────────────────────────────────────

    public static Sprite sprite(List<Sprite> out, double[] c, double w, double h, int kind) {
        Sprite sprite = new Sprite(c, w, h);
        sprite.kind = kind;
        out.add(sprite);
        return sprite;
    }

    public static Band band(List<Band> out, List<double[]> pts, double[] widths, double[][] outs, int kind) {
        Band band = new Band(pts, widths, outs);
        band.kind = kind;
        out.add(band);
        return band;
    }

    /** {@code n} widths of {@code w}. */
    public static double[] widths(int n, double w) {
        double[] out = new double[n];
        java.util.Arrays.fill(out, w);
        return out;
    }

    /**
     * A grid of {@code nu} by {@code nv} quads over a sheet, appended row by row (v outer). Face
     * coordinates are arc lengths, each row rescaled to the mean width of its two bounding rows;
     * the sheet size is that width by the longest column.
     */
    private static void surface(List<Quad> out, Sheet sheet, int nu, int nv, SheetLook look) {
        // Samples (nu + 1) × (nv + 1) grid points; the quads are spans between neighbours.
        double[][][] pt = new double[nv + 1][nu + 1][];
        for (int j = 0; j <= nv; j++)
            for (int i = 0; i <= nu; i++)
                pt[j][i] = sheet.at((double) i / nu, (double) j / nv);
        // across[j][i] is the running arc length along row j up to column i, so across[j][nu] is
        // that row's full width.
        double[][] across = new double[nv + 1][nu + 1];
        for (int j = 0; j <= nv; j++)
            for (int i = 1; i <= nu; i++)
                across[j][i] = across[j][i - 1] + len(sub(pt[j][i], pt[j][i - 1]));
        // down[j][i] is the running arc length down column i to row j.
        double[][] down = new double[nv + 1][nu + 1];
        for (int i = 0; i <= nu; i++)
            for (int j = 1; j <= nv; j++)
                down[j][i] = down[j - 1][i] + len(sub(pt[j][i], pt[j - 1][i]));
        double tall = 0;
        // The sheet height is the longest column, so a pattern scaled by it never wraps on any
        // column.
        for (double d : down[nv]) tall = Math.max(tall, d);
        for (int j = 0; j < nv; j++) {
            // Both bounding rows are rescaled to their mean width: rows 4 and 2 wide give w = 3,
            // s0 = 0.75 and s1 = 1.5, so both edges of the row span face x 0..3. The 1e-6 floor
            // keeps a collapsed row, such as a ring's centre, from dividing by zero.
            double w = (across[j][nu] + across[j + 1][nu]) / 2;
            double s0 = w / Math.max(1e-6, across[j][nu]), s1 = w / Math.max(1e-6, across[j + 1][nu]);
            for (int i = 0; i < nu; i++) {
                // Corners run (i, j), (i+1, j), (i+1, j+1), (i, j+1): around the quad in one
                // direction.
                double[][] p = {pt[j][i], pt[j][i + 1], pt[j + 1][i + 1], pt[j + 1][i]};
                double[][] f = {{across[j][i] * s0, down[j][i]}, {across[j][i + 1] * s0, down[j][i + 1]},
                        {across[j + 1][i + 1] * s1, down[j + 1][i + 1]}, {across[j + 1][i] * s1, down[j + 1][i]}};
                // The diagonals give the normal, which stays defined where an edge collapses.
                Quad q = new Quad(p, norm(cross(sub(p[2], p[0]), sub(p[3], p[1]))), f, new double[] {w, tall});
                look(q, look);
                out.add(q);
            }
        }
    }

    private static void look(Quad q, SheetLook look) {
        q.kind = look.kind;
        q.edges = look.edges;
        q.tone = look.tone;
        q.h = look.h;
        q.k = look.k;
        q.g = look.g;
        q.r = look.r;
    }

    /** An annulus around {@code axis} at {@code c} from radius {@code r0} to {@code r1}, dissolved by
     *  {@code k}, glowing {@code g}, in {@code segs} segments of pattern {@code kind}. */
    public static void ring(List<Quad> out, double[] c, double[] axis, double r0, double r1, double k, double g,
            int segs, int kind) {
        double[] n = norm(axis);
        // u and w span the ring's plane; u is built from world up as the hint, and across falls
        // back when the axis is vertical.
        double[] u = across(n, v(0, 1, 0)), w = cross(n, u);
        SheetLook look = new SheetLook();
        look.h = 1;
        look.k = k;
        look.g = g;
        look.kind = kind;
        // 12 is START|END, so only the inner and outer rims glow, not the seams between segments.
        look.edges = 12;
        surface(out, (s, t) -> {
            // s runs once around the full circle; t = 0 is the outer radius r1 and t = 1 the inner
            // r0. With nv = 1 the ring is one band of quads, and at least three segments.
            double ang = s * Math.PI * 2, rr = lerp(r1, r0, t);
            return add(c, add(mul(u, rr * Math.cos(ang)), mul(w, rr * Math.sin(ang))));
        }, Math.max(3, segs), 1, look);
    }

    /**
     * A deterministic cone of {@code n} particles at emitter age {@code age} (ticks): each one's life
     * (0.7 to 1.2 of {@code life}), direction within {@code spread} radians of {@code dir} and speed
     * come from the seed and its index. Speed decays by {@code drag} a tick and {@code fall} pulls
     * it down (negative rises), so the whole burst is one closed form of age.
     */
    public static void burst(int seed, double[] at, double[] dir, int n, double age, double spread, double speed,
            double life, double drag, double fall, Piece piece) {
        // Before the emitter starts, nothing is produced.
        if (age < 0) return;
        double[] d0 = norm(dir);
        double[] u = across(d0, v(0, 1, 0)), w = cross(u, d0);
        for (int i = 0; i < n; i++) {
            // Each particle lives 0.7 to 1.2 times life; once its own life has passed it is
            // skipped, so a burst thins out rather than vanishing at once.
            double lt = life * (0.7 + 0.5 * rand(seed, i, 7));
            if (age > lt) continue;
            double ph = Math.PI * 2 * rand(seed, i, 1);
            // Taking the square root spreads directions evenly over the cone's cross-section
            // instead of bunching them at its axis.
            double cone = spread * Math.sqrt(rand(seed, i, 2));
            double[] d = norm(add(mul(d0, Math.cos(cone)),
                    mul(add(mul(u, Math.cos(ph)), mul(w, Math.sin(ph))), Math.sin(cone))));
            // Speed varies per particle from 0.6 to 1.2 times speed.
            double vel = speed * (0.6 + 0.6 * rand(seed, i, 3));
            double keep = Math.pow(drag, age);
            // Speed drag^age per tick sums to vel·(1 - drag^age)/(1 - drag): drag 0.9, vel 1 and
            // age 2 give 0.19 / 0.1 = 1.9. At drag 1 the series is plain vel·age, handled apart to
            // avoid dividing by zero.
            double travel = Math.abs(1 - drag) < 1e-9 ? vel * age : vel * (1 - keep) / (1 - drag);
            // Fall adds a parabola of 0.5·fall·age² downward; a negative fall lifts the particle.
            double[] p = add(add(at, mul(d, travel)), v(0, -0.5 * fall * age * age, 0));
            double[] velAt = add(mul(d, vel * keep), v(0, -fall * age, 0));
            // The fade stays at 1 until 55% of the particle's life, then smoothsteps to 0 at its
            // end.
            double fade = 1 - smooth(0.55, 1, age / lt);
            piece.apply(p, velAt, fade, i);
        }
    }

    // ── Facing ───────────────────────────────────────────────────────────────

    /** The quad a sprite draws as for an eye at {@code eye} with the camera's up {@code up}. */
    public static Quad spriteQuad(Sprite s, double[] eye, double[] up) {
        double[] toEye = norm(sub(eye, s.c));
        double[] a, b;
        // An axial sprite keeps its height along axis and turns its width toward the eye. When the
        // eye lies on the axis the cross product vanishes, and a side square to the axis is taken
        // instead.
        if (s.axis != null) {
            a = norm(s.axis);
            b = norm(cross(a, toEye));
            if (len(b) < 1e-6) b = across(a, v(1, 0, 0));
        } else {
            // A free billboard takes its side from the camera up and its height square to both the
            // side and the eye line; looking straight along up falls back to world x.
            b = norm(cross(up, toEye));
            if (len(b) < 1e-6) b = v(1, 0, 0);
            a = norm(cross(toEye, b));
        }
        double[] A = mul(a, s.h / 2), B = mul(b, s.w / 2);
        // Corners are centre - B - A, + B - A, + B + A, - B + A, matching the face coordinates on
        // the next line.
        double[][] p = {sub(sub(s.c, B), A), add(sub(s.c, A), B), add(add(s.c, A), B), add(sub(s.c, B), A)};
        Quad q = new Quad(p, toEye, new double[][] {{0, 0}, {s.w, 0}, {s.w, s.h}, {0, s.h}}, new double[] {s.w, s.h});
        q.kind = s.kind;
        // Sprites get no edge glow and full pattern height.
        q.edges = 0;
        q.tone = s.tone;
        q.g = s.g;
        q.a = s.a;
        q.r = s.r;
        q.h = 1;
        q.k = s.k;
        return q;
    }

    /**
     * The quads a band draws as for an eye at {@code eye}, added to {@code out}. The side axis is
     * tangent × to-eye (or tangent × plane), kept on the outward hint's side when one decides,
     * otherwise on the previous point's side. Width narrows where the strip turns edge-on (down to
     * {@code keep}) and near the eye.
     */
    public static void bandQuads(Band b, double[] eye, List<Quad> out) {
        int n = b.pts.size();
        // A band needs at least two points to make a segment.
        if (n < 2) return;
        double[][] side = new double[n][];
        double[] face = new double[n];
        double[] prev = null;
        for (int i = 0; i < n; i++) {
            double[] pt = b.pts.get(i);
            // The tangent is a central difference inside the strip and a one-sided difference at
            // its two ends.
            double[] t = norm(sub(b.pts.get(Math.min(n - 1, i + 1)), b.pts.get(Math.max(0, i - 1))));
            double[] toEye = norm(sub(eye, pt));
            double[] sd;
            if (b.plane != null) {
                sd = norm(cross(t, b.plane));
                face[i] = 1;
            } else {
                sd = norm(cross(t, toEye));
                // The cross of two unit vectors has the sine of their angle as its length; times
                // 1.6 it reaches 1 near 39 degrees. With keep 0.2 and a sine of 0.3 the factor is
                // 0.2 + 0.8·0.48 = 0.584.
                face[i] = b.keep + (1 - b.keep) * clamp(len(cross(t, toEye)) * 1.6, 0, 1);
            }
            // Within near of the eye the width scales by distance over near: near 8 at distance 4
            // halves it.
            if (b.near > 0) face[i] *= clamp(len(sub(eye, pt)) / b.near, 0, 1);
            // Where the side is undefined, because the tangent points at the eye or lies along the
            // plane normal, the previous side is reused, or a side from world up at the first
            // point.
            if (len(sd) < 1e-6) sd = prev != null ? prev : across(t, v(0, 1, 0));
            double[] o = b.outs != null && i < b.outs.length ? b.outs[i] : null;
            // The outward hint decides the side only when it is clearly off the strip's plane
            // (|dot| above 0.25); otherwise the side is kept on the previous point's side so the
            // strip does not twist over.
            if (o != null && Math.abs(dot(sd, o)) > 0.25) {
                if (dot(sd, o) < 0) sd = mul(sd, -1);
            } else if (prev != null && dot(sd, prev) < 0) {
                sd = mul(sd, -1);
            }
            side[i] = sd;
            prev = sd;
        }
        double total = 0;
        double[] along = new double[n];
        // along holds the running length to each point, and total the whole strip's length, for
        // face coordinates down the strip.
        for (int i = 1; i < n; i++) along[i] = total += len(sub(b.pts.get(i), b.pts.get(i - 1)));
        for (int i = 0; i + 1 < n; i++) {
            double w0 = b.widths[i] * face[i], w1 = b.widths[i + 1] * face[i + 1];
            // A segment whose two ends are both at most 0.05 wide is dropped.
            if (w0 <= 0.05 && w1 <= 0.05) continue;
            double[] c0 = lift(b, b.pts.get(i), eye), c1 = lift(b, b.pts.get(i + 1), eye);
            double[] a0 = sub(c0, mul(side[i], w0 / 2)), a1 = add(c0, mul(side[i], w0 / 2));
            double[] b0 = sub(c1, mul(side[i + 1], w1 / 2)), b1 = add(c1, mul(side[i + 1], w1 / 2));
            // The normal comes from the quad's diagonals, like the sheet quads.
            Quad q = new Quad(new double[][] {a0, a1, b1, b0}, norm(cross(sub(b1, a0), sub(b0, a1))),
                    new double[][] {{0, along[i]}, {w0, along[i]}, {w1, along[i + 1]}, {0, along[i + 1]}},
                    new double[] {Math.max(w0, w1), total});
            q.sv = new double[][] {{w0, total}, {w0, total}, {w1, total}, {w1, total}};
            q.kind = b.kind;
            q.edges = b.edges;
            q.tone = b.tone;
            q.h = b.h;
            q.k = b.k;
            q.g = b.g;
            q.r = b.r;
            q.a = b.a;
            out.add(q);
        }
    }

    private static double[] lift(Band b, double[] p, double[] eye) {
        // Lift moves each point toward the eye by a fixed distance, and does nothing at 0.
        return b.lift == 0 ? p : add(p, mul(norm(sub(eye, p)), b.lift));
    }
}
