package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;

import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.across;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.add;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.cross;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.dot;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.len;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.mul;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.norm;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.rand;
import static net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.sub;

/**
 * Shaping helpers for the water effects: turns parametric surfaces, rings,
 * balls, sprites, spray and bands into textured quads.
 *
 * <ul>
 *   <li>SHEETS — any parametric surface P(u,v) becomes a grid of quads whose
 *       face coordinates are real arc lengths, so stretching a sheet stretches
 *       the pattern's extent rather than squeezing it.</li>
 *   <li>BANDS — a strip swept along a curve, re-faced toward the eye on every
 *       call.</li>
 *   <li>SHAPERS — sphere, ball (stretchable cube-sphere), ring (annulus or
 *       arc), sprites, and a deterministic spray cone built on
 *       {@link TiburonMoveMath#rand}.</li>
 * </ul>
 *
 * All positions are world-space absolutes.
 */
public final class TiburonWaterMotion {

    // ── primitive kinds ──────────────────────────────────────────────────
    public static final int BODY = 0;
    public static final int FOAM = 1;
    public static final int DEEP = 2;
    public static final int DROP = 3;
    public static final int BUBBLE = 4;
    public static final int SPRAY = 5;
    public static final int RIPPLE = 6;
    public static final int GLINT = 7;
    public static final int ORB = 8;
    public static final int SPLAT = 9;
    public static final int BLADE = 10;
    public static final int BALL = 11;

    // ── edge masks ───────────────────────────────────────────────────────
    public static final int LEFT = 1, RIGHT = 2, START = 4, END = 8, SIDES = 3, ALL = 15, NONE = 0;

    /** When true, spray flakes keep their full size and carry their life
     *  fraction in {@code k}; otherwise they shrink as they fade. */
    static boolean PARTICLE_LIFE;

    private TiburonWaterMotion() {}

    /**
     * A shaded quad. {@code p} world corners, {@code n} flat normal,
     * {@code f} per-corner face coords, {@code s} the sheet size, {@code sv}
     * optional per-corner sheet sizes, {@code k} per-quad dissolve,
     * {@code nv} optional per-corner normals — null = flat. {@code a} is
     * opacity.
     */
    public record Quad(double[][] p, double[] n, double[][] f, double[] s,
                       double[][] sv, int kind, double cell, double scroll,
                       int edges, double r, double k, double g, double a,
                       double[][] nv) {
        /** Flat-normal convenience (no per-corner normals). */
        public Quad(double[][] p, double[] n, double[][] f, double[] s,
                    double[][] sv, int kind, double cell, double scroll, int edges,
                    double r, double k, double g, double a) {
            this(p, n, f, s, sv, kind, cell, scroll, edges, r, k, g, a, null);
        }

        /** The normal for corner {@code ci} — per-corner when set. */
        public double[] normal(int ci) { return nv != null ? nv[ci] : n; }

        /** The sheet coordinate for corner {@code ci} (s when unset). */
        public double[] sheet(int ci) { return sv != null ? sv[ci] : s; }
    }

    /** A billboarded sprite. {@code axis}=null faces the camera. {@code kind}
     *  5 = SPRAY mirrors the streak on its motion axis. */
    public record Sprite(double[] c, double w, double h, int kind,
                         double[] axis, double r, double g, double a,
                         double cell, double scroll, double k) {}

    /**
     * A band along a curve. {@code out} is the per-point outward hint or
     * null. {@code lift} pushes vertices toward the eye.
     */
    public record Band(double[][] pts, double[] widths, double[][] out,
                       int kind, double cell, double scroll, double r,
                       double k, double g, int edges, double lift) {}

    // ── surfaces ─────────────────────────────────────────────────────────

    /** Parametric sheet: (u,v) in 0..1 → world point. */
    public interface Sheet {
        double[] at(double u, double v);
    }

    /** Per-quad dissolve field over the sheet (u,v) in 0..1. */
    public interface Breaking {
        double at(double u, double v);
    }

    /**
     * Named options. Unset keys fall back to the primitive's defaults (see
     * the {@code or} helpers) — so {@code Opts.o()} means "default
     * everything".
     */
    public static final class Opts {
        Integer kind, edges, segments, rows;
        Double cell, scroll, r, g, a, k, a0, span, lift, spin;
        Boolean wrap;
        Breaking kf;
        Double speed, spread, life, gravity, size, drag;   // spray
        double[] axis;
        List<Sprite> sprites;
        Double turn, lean, up;

        public static Opts o() { return new Opts(); }

        Opts copy() {
            Opts c = new Opts();
            c.kind = kind; c.edges = edges; c.segments = segments; c.rows = rows;
            c.cell = cell; c.scroll = scroll; c.r = r; c.g = g; c.a = a; c.k = k;
            c.a0 = a0; c.span = span; c.lift = lift; c.spin = spin; c.wrap = wrap;
            c.kf = kf; c.speed = speed; c.spread = spread; c.life = life;
            c.gravity = gravity; c.size = size; c.drag = drag; c.axis = axis;
            c.sprites = sprites; c.turn = turn; c.lean = lean; c.up = up;
            return c;
        }

        public Opts kind(int x) { kind = x; return this; }
        public Opts edges(int x) { edges = x; return this; }
        public Opts segments(int x) { segments = x; return this; }
        public Opts rows(int x) { rows = x; return this; }
        public Opts cell(double x) { cell = x; return this; }
        public Opts scroll(double x) { scroll = x; return this; }
        public Opts r(double x) { r = x; return this; }
        public Opts g(double x) { g = x; return this; }
        public Opts a(double x) { a = x; return this; }
        public Opts k(double x) { k = x; kf = null; return this; }
        public Opts k(Breaking x) { kf = x; k = null; return this; }
        public Opts a0(double x) { a0 = x; return this; }
        public Opts span(double x) { span = x; return this; }
        public Opts lift(double x) { lift = x; return this; }
        public Opts spin(double x) { spin = x; return this; }
        public Opts wrap(boolean x) { wrap = x; return this; }
        public Opts speed(double x) { speed = x; return this; }
        public Opts spread(double x) { spread = x; return this; }
        public Opts life(double x) { life = x; return this; }
        public Opts gravity(double x) { gravity = x; return this; }
        public Opts size(double x) { size = x; return this; }
        public Opts drag(double x) { drag = x; return this; }
        public Opts axis(double[] x) { axis = x; return this; }
        public Opts sprites(List<Sprite> x) { sprites = x; return this; }
        public Opts turn(double x) { turn = x; return this; }
        public Opts lean(double x) { lean = x; return this; }
        public Opts up(double x) { up = x; return this; }
    }

    private static double or(Double x, double d) { return x != null ? x : d; }

    private static int or(Integer x, int d) { return x != null ? x : d; }

    // ── shared math ──────────────────────────────────────────────────────
    public static double clamp(double x, double lo, double hi) { return Math.max(lo, Math.min(hi, x)); }

    public static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    public static double[] lerp3(double[] a, double[] b, double t) {
        return new double[]{lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t)};
    }

    public static double smooth(double e0, double e1, double x) {
        double t = clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static double easeOut(double x) { return 1 - Math.pow(1 - clamp(x, 0, 1), 3); }

    public static double easeIn(double x) { return Math.pow(clamp(x, 0, 1), 3); }

    /** Rodrigues rotation about a unit axis. */
    public static double[] turnAbout(double[] v, double[] axis, double ang) {
        double c = Math.cos(ang), s = Math.sin(ang);
        return add(add(mul(v, c), mul(cross(axis, v), s)), mul(axis, dot(axis, v) * (1 - c)));
    }

    public static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }

    // ── sheets → quads ───────────────────────────────────────────────────

    /**
     * Build a grid of quads over any parametric surface.
     *
     * {@code f} holds arc lengths along each row and column, with each row
     * rescaled to the mean width of its two bounding rows. {@code s} is
     * {@code [meanRowWidth, maxColumnLength]}. A quad whose dissolve
     * ({@code opts.k(...)}, a number or a {@link Breaking} field sampled at
     * the quad center) is ≥ 1 is skipped. Without explicit edges,
     * {@code opts.wrap(true)} defaults them to START | END, otherwise ALL.
     */
    public static List<Quad> surface(List<Quad> out, Sheet P, int nu, int nv, Opts q) {
        // Samples an (nv+1)×(nu+1) grid of corner points; nu and nv must be at least 1, since u =
        // i/nu and v = j/nv divide by them. Corners are shared by reference between neighbouring
        // quads.
        double[][][] pt = new double[nv + 1][nu + 1][];
        for (int j = 0; j <= nv; j++)
            for (int i = 0; i <= nu; i++)
                pt[j][i] = P.at((double) i / nu, (double) j / nv);

        // running arc lengths along rows and columns
        double[][] fxL = new double[nv + 1][nu + 1];
        // Row arc lengths: fxL[j][i] is the distance walked along row j from u=0 to corner i, so
        // fxL[j][nu] is that row's full width.
        for (int j = 0; j <= nv; j++) {
            double len = 0;
            for (int i = 0; i <= nu; i++) {
                fxL[j][i] = i == 0 ? 0 : (len += len(sub(pt[j][i], pt[j][i - 1])));
            }
        }
        // Column arc lengths: fyL[j][i] is the distance down column i to row j. Columns keep their
        // own lengths and are not rescaled.
        double[][] fyL = new double[nv + 1][nu + 1];
        for (int i = 0; i <= nu; i++) {
            double len = 0;
            for (int j = 0; j <= nv; j++) {
                if (j != 0) len += len(sub(pt[j][i], pt[j - 1][i]));
                fyL[j][i] = len;
            }
        }
        // The longest column sets the sheet height, so on a sphere the meridians, all equal, give
        // half a circumference.
        double totalV = Double.NEGATIVE_INFINITY;
        for (double m : fyL[nv]) totalV = Math.max(totalV, m);

        int kind = or(q.kind, BODY);
        double cell = or(q.cell, 9);
        double scroll = or(q.scroll, 0);
        double r = or(q.r, 0.5), g = or(q.g, 0), a = or(q.a, 1);
        // The literal 12 is START | END and 0xF is ALL; explicit edges always win over the wrap
        // default.
        int edges = q.edges != null ? q.edges : (Boolean.TRUE.equals(q.wrap) ? 12 : 0xF);

        for (int j = 0; j < nv; j++) {
            // A quad row spans two grid rows of possibly different widths; both are mapped to
            // their mean. For example, rows of 10 and 6 give w = 8.
            double w = (fxL[j][nu] + fxL[j + 1][nu]) / 2;   // mean width of the two rows
            for (int i = 0; i < nu; i++) {
                // A Breaking field takes precedence over a plain k and is sampled at the quad
                // centre, e.g. (0.5/nu, 0.5/nv) for the first quad.
                double k = q.kf != null ? q.kf.at((i + 0.5) / nu, (j + 0.5) / nv) : or(q.k, 0);
                if (k >= 1) continue;   // fully dissolved
                double[][] p = {pt[j][i], pt[j][i + 1], pt[j + 1][i + 1], pt[j + 1][i]};
                // The 1e-6 floor keeps a collapsed row, such as a sphere pole of zero width, from
                // dividing by zero; its face x stays 0.
                double s0 = w / Math.max(1e-6, fxL[j][nu]);   // rescale each row to the mean width
                double s1 = w / Math.max(1e-6, fxL[j + 1][nu]);
                double[][] f = {
                        {fxL[j][i] * s0, fyL[j][i]},
                        {fxL[j][i + 1] * s0, fyL[j][i + 1]},
                        {fxL[j + 1][i + 1] * s1, fyL[j + 1][i + 1]},
                        {fxL[j + 1][i] * s1, fyL[j + 1][i]}};
                // The normal comes from the two diagonals, so it stays defined when one edge is
                // degenerate, as at a pole.
                double[] n = norm(cross(sub(p[2], p[0]), sub(p[3], p[1])));
                out.add(new Quad(p, n, f, new double[]{w, totalV}, null, kind,
                        cell, scroll, edges, r, k, g, a, null));
            }
        }
        return out;
    }

    // ── shapers — all route through surface() ────────────────────────────

    /** Full sphere. */
    public static List<Quad> sphere(List<Quad> out, double[] c, double R, Opts q) {
        // Longitude gets twice the segments of latitude (24×12 by default) because it spans 2π
        // against π.
        int seg = or(q.segments, 12);
        double spin = or(q.spin, 0);
        // Defaults go on a copy so the caller's Opts are not changed; wrap defaults to true but
        // edges to NONE, not the wrap default of START | END.
        Opts m = q.copy();
        if (m.wrap == null) m.wrap = true;
        if (m.edges == null) m.edges = 0;
        return surface(out, (u, v) -> {
            double lon = u * Math.PI * 2 + spin;
            // Latitude runs from −π/2 at v=0 to +π/2 at v=1, so the first and last rows collapse
            // to the poles.
            double lat = (v - 0.5) * Math.PI;
            return new double[]{
                    c[0] + R * Math.cos(lat) * Math.cos(lon),
                    c[1] + R * Math.sin(lat),
                    c[2] + R * Math.cos(lat) * Math.sin(lon)};
        }, seg * 2, seg, m);
    }

    /**
     * Stretchable convex BALL (cube-sphere: six patches projected onto the
     * sphere). {@code dir} is the long axis; {@code stretch} scales the
     * radius along it (1 = sphere); {@code spin} turns the side patches
     * about it.
     */
    public static List<Quad> ball(List<Quad> out, double[] c, double R,
                                  double[] dir, double stretch, double spin, Opts q) {
        // Radii of 0.3 or less produce nothing, and nothing is added to out.
        if (R <= 0.3) return out;   // too small to draw
        double[] d0 = norm(dir);
        // sx and sy with d0 form the frame the patches and the stretch are built in; a dir of zero
        // length is not guarded.
        double[] sx = across(d0, v(0, 1, 0));
        double[] sy = cross(sx, d0);
        // Larger balls (R > 8) get a 6×6 grid per patch instead of 4×4, i.e. 216 quads against 96.
        int seg = or(q.segments, R > 8 ? 6 : 4);
        int from = out.size();
        double[][] t = new double[4][];
        // Four side directions 90° apart in the plane across d0, rotated together by spin.
        for (int i = 0; i < 4; i++)
            t[i] = add(mul(sx, Math.cos(spin + i * Math.PI / 2)), mul(sy, Math.sin(spin + i * Math.PI / 2)));
        // Each face is {centre normal, u axis, v axis}; four patches face sideways, one along +d0
        // and one along −d0, with axes swapped so its winding stays outward.
        double[][][] faces = {
                {t[0], t[1], d0}, {t[1], t[2], d0}, {t[2], t[3], d0}, {t[3], t[0], d0},
                {d0, t[0], t[1]}, {mul(d0, -1), t[1], t[0]}};
        // Only these fields are taken from q; wrap, segments-free sheet options and a Breaking
        // field are not passed through, and edges are forced to NONE.
        Opts m = Opts.o().kind(or(q.kind, BALL)).cell(or(q.cell, 5)).edges(NONE)
                .r(or(q.r, 0.31)).scroll(or(q.scroll, 0)).k(or(q.k, 0)).g(or(q.g, 0.55));
        for (double[][] f : faces) {
            final double[] nrm = f[0], tu = f[1], tv = f[2];
            surface(out, (u, w) -> {
                // Equiangular cube mapping: u in 0..1 maps to −45°..45° and tan spreads points
                // evenly in angle, giving quads more even than a plain cube projection.
                double a = (2 * u - 1) * Math.PI / 4, b = (2 * w - 1) * Math.PI / 4;   // equiangular (gnomonic)
                double[] s = norm(add(nrm, add(mul(tu, Math.tan(a)), mul(tv, Math.tan(b)))));
                // Only the d0 component is scaled by stretch, making an ellipsoid; with stretch =
                // 1 this is a sphere of radius R.
                return add(c, add(mul(d0, dot(s, d0) * R * stretch),
                        add(mul(sx, dot(s, sx) * R), mul(sy, dot(s, sy) * R))));
            }, seg, seg, m);
        }
        // per-corner normals of the stretched ellipsoid, and one shared sheet
        // size for all six patches
        double D = 2 * R * Math.max(1, stretch);
        // Only quads this call added are rewritten; from marks where they begin, so earlier
        // contents of out are untouched.
        for (int qi = from; qi < out.size(); qi++) {
            Quad qq = out.get(qi);
            double[][] nv = new double[4][];
            for (int i = 0; i < 4; i++) {
                double[] dd = sub(qq.p()[i], c);
                // Dividing the d0 component by stretch squared gives the ellipsoid's normal direction up
                // to scale, matching the stretched shape better than the flat quad normal.
                nv[i] = norm(add(mul(d0, dot(dd, d0) / (stretch * stretch)),
                        add(mul(sx, dot(dd, sx)), mul(sy, dot(dd, sy)))));
            }
            out.set(qi, new Quad(qq.p(), qq.n(), qq.f(), new double[]{D, D},
                    null, qq.kind(), qq.cell(), qq.scroll(), qq.edges(),
                    qq.r(), qq.k(), qq.g(), qq.a(), nv));
        }
        return out;
    }

    /**
     * Horizontal annulus (or arc with {@code span}) between r0/r1, swept by
     * u. A full circle wraps and defaults its edges to START | END.
     */
    public static List<Quad> ring(List<Quad> out, double[] c, double r0, double r1, Opts q) {
        int seg = or(q.segments, 48);
        double a0 = or(q.a0, 0), span = or(q.span, Math.PI * 2);
        // The ring sits lift above the centre (0.06 by default), presumably to keep it off a
        // surface at c[1].
        double y = c[1] + or(q.lift, 0.06);
        // The 1e-6 tolerance lets a span computed as 2π with rounding error still count as a full
        // circle.
        boolean whole = span >= Math.PI * 2 - 1e-6;
        Opts m = q.copy();
        if (m.wrap == null) m.wrap = whole;
        if (m.edges == null) m.edges = whole ? 12 : 0xF;
        return surface(out, (u, v) -> {
            // v runs from the outer radius r1 at v=0 to the inner r0 at v=1.
            double a = a0 + u * span, r = lerp(r1, r0, v);
            return new double[]{c[0] + r * Math.cos(a), y, c[2] + r * Math.sin(a)};
        }, seg, or(q.rows, 1), m);
    }

    public static List<Sprite> sprite(List<Sprite> out, double[] c, double w, double h, Opts q) {
        out.add(new Sprite(c, w, h, or(q.kind, DROP), q.axis,
                or(q.r, 0.5), or(q.g, 0), or(q.a, 1),
                or(q.cell, 5), or(q.scroll, 0), or(q.k, 0)));
        return out;
    }

    /**
     * Deterministic cone of spray flakes at emitter age {@code age}. Each
     * flake's lifetime, direction and speed derive from the seed and its
     * index; position integrates a geometrically decaying speed plus
     * gravity, so the whole burst is one closed form of age. Every third
     * fast flake becomes a streak along its motion.
     */
    public static List<Sprite> spray(List<Sprite> out, int seed, double[] c,
                                     double[] dir, int n, double age, Opts q) {
        double speed = or(q.speed, 6), spread = or(q.spread, 0.6);
        double life = or(q.life, 12), gravity = or(q.gravity, 0.35);
        double size = or(q.size, 3);
        // A negative age yields no flakes; age 0 puts every flake at the emitter.
        if (age < 0) return out;
        double[] u = across(dir, v(0, 1, 0));
        double[] wv = cross(u, dir);
        for (int i = 0; i < n; i++) {
            // Each flake lives 0.7 to 1.2 times life; with life 12 that is 8.4 to 14.4, and once
            // past it the flake is skipped.
            double lt = life * (0.7 + 0.5 * rand(seed, i, 7));
            if (age > lt) continue;
            double ph = Math.PI * 2 * rand(seed, i, 1);
            // The square root spreads angles evenly over the cone's area instead of bunching them
            // at the axis.
            double cone = spread * Math.sqrt(rand(seed, i, 2));
            double[] d = norm(add(mul(dir, Math.cos(cone)), mul(add(mul(u, Math.cos(ph)), mul(wv, Math.sin(ph))), Math.sin(cone))));
            double vel = speed * (0.6 + 0.6 * rand(seed, i, 3));
            double drag = or(q.drag, 0.9);
            // This sum of vel·drag^t in closed form diverges when drag is exactly 1 (0/0); with
            // drag 0.9 and vel 6 the travel nears 60.
            double lin = vel * (1 - Math.pow(drag, age)) / (1 - drag);   // distance under geometric drag
            double[] pos = add(add(c, mul(d, lin)), v(0, -0.5 * gravity * age * age, 0));
            double[] velAt = add(mul(d, vel * Math.pow(drag, age)), v(0, -gravity * age, 0));
            // Fading starts at 55 % of the lifetime and reaches zero at the end.
            double fade = 1 - smooth(0.55, 1, age / lt);
            double sz = size * (0.6 + 0.8 * rand(seed, i, 4)) * (PARTICLE_LIFE ? 1 : 0.35 + 0.65 * fade);
            // Flakes below 0.6 units are dropped instead of drawn tiny.
            if (sz < 0.6) continue;
            // The 1e-4 floor keeps k non-zero, so a fresh flake still reads as carrying a life
            // fraction.
            double k = PARTICLE_LIFE ? clamp(age / lt, 1e-4, 1) : 0;
            // Only every third flake whose speed still exceeds 1.5 becomes a streak, lengthened by
            // 1.2 per unit speed.
            boolean streak = (i % 3) == 0 && len(velAt) > 1.5;
            if (streak)
                sprite(out, pos, Math.max(1, sz * 0.6), sz + len(velAt) * 1.2,
                        Opts.o().kind(SPRAY).axis(norm(velAt)).r(rand(seed, i, 5)).g(or(q.g, 0.4)).k(k));
            else
                sprite(out, pos, sz, sz * 1.25,
                        Opts.o().kind((i % 5) == 1 ? BUBBLE : DROP)
                                .axis(len(velAt) > 2 ? norm(velAt) : null)
                                .r(rand(seed, i, 5)).g(or(q.g, 0.2)).k(k));
        }
        return out;
    }

    public static List<Band> band(List<Band> out, double[][] pts, double[] widths, double[][] oh, Opts q) {
        // A band needs at least two points to form one segment; shorter input is dropped silently.
        if (pts.length < 2) return out;
        out.add(new Band(pts, widths, oh, or(q.kind, BLADE), or(q.cell, 7),
                or(q.scroll, 0), or(q.r, 0.5), or(q.k, 0),
                or(q.g, 0.6), or(q.edges, 0xF), or(q.lift, 0)));
        return out;
    }

    /**
     * Sweep a strip facing {@code eye} along a band's points. The side axis
     * is tangent × to-eye, flipped to agree with the outward hint when one
     * is given and decisive, otherwise with the previous point's side. Width
     * shrinks where the strip turns edge-on; segments whose both ends are
     * near zero width are skipped.
     */
    public static List<Quad> bandQuads(Band b, double[] eye) {
        List<Quad> out = new ArrayList<>();
        int n = b.pts().length;
        double[][] side = new double[n][];
        double[] face = new double[n];
        double[] prev = null;
        for (int i = 0; i < n; i++) {
            // Central difference for the tangent, falling back to a one-sided difference at the
            // two ends.
            double[] t = norm(sub(b.pts()[Math.min(n - 1, i + 1)], b.pts()[Math.max(0, i - 1)]));
            double[] toEye = norm(sub(eye, b.pts()[i]));
            // The 1.6 gain keeps full width until the tangent is about 39° from the view line (sin
            // ≈ 0.625).
            face[i] = clamp(len(cross(t, toEye)) * 1.6, 0, 1);   // edge-on → narrower
            double[] sd = norm(cross(t, toEye));
            // When the tangent points at the eye the cross product vanishes, so the previous side,
            // or one across the tangent, is used.
            if (len(sd) < 1e-6) sd = prev != null ? prev : across(t, v(0, 1, 0));
            // keep the side consistent: follow the outward hint when it is
            // decisive, otherwise stay on the previous point's side
            double[] o = b.out() != null ? b.out()[i] : null;
            // The hint decides only when it lies more than 0.25 off perpendicular to the side;
            // weaker hints would flip the side randomly.
            if (o != null && Math.abs(dot(sd, o)) > 0.25) {
                if (dot(sd, o) < 0) sd = mul(sd, -1);
            } else if (prev != null && dot(sd, prev) < 0) sd = mul(sd, -1);
            side[i] = sd;
            prev = sd;
        }
        // cumulative arc-length along the band
        double alongL = 0;
        double[] L = new double[n];
        // L[i] is the distance from the first point; alongL ends as the total length.
        for (int i = 1; i < n; i++) L[i] = alongL += len(sub(b.pts()[i], b.pts()[i - 1]));
        for (int i = 0; i + 1 < n; i++) {
            double w0 = b.widths()[i] * face[i];
            double w1 = b.widths()[i + 1] * face[i + 1];
            // Segments narrower than 0.05 at both ends are skipped, leaving gaps where the band
            // turns edge-on.
            if (w0 <= 0.05 && w1 <= 0.05) continue;   // both ends edge-on
            double[] c0 = lift(b, b.pts()[i], eye), c1 = lift(b, b.pts()[i + 1], eye);
            double[] a0 = sub(c0, mul(side[i], w0 / 2)), a1 = add(c0, mul(side[i], w0 / 2));
            // the next column at its own width, so unequal widths make a trapezoid
            double[] b0 = sub(c1, mul(side[i + 1], w1 / 2)), b1 = add(c1, mul(side[i + 1], w1 / 2));
            // face coords: width across, arc length along
            double[][] fq = {{0, L[i]}, {w0, L[i]}, {w1, L[i + 1]}, {0, L[i + 1]}};
            // Diagonal cross product as in surface(), for a trapezoid that may be non-planar.
            double[] nrm = norm(cross(sub(b1, a0), sub(b0, a1)));
            out.add(new Quad(new double[][]{a0, a1, b1, b0}, nrm, fq,
                    new double[]{Math.max(w0, w1), alongL},
                    new double[][]{{w0, alongL}, {w0, alongL}, {w1, alongL}, {w1, alongL}},
                    b.kind(), b.cell(), b.scroll(), b.edges(), b.r(), b.k(), b.g(), 1, null));
        }
        return out;
    }

    private static double[] lift(Band b, double[] p, double[] eye) {
        // A zero lift returns the same array, not a copy.
        if (b.lift() == 0) return p;
        return add(p, mul(norm(sub(eye, p)), b.lift()));
    }

    /**
     * Facing quad for one sprite. {@code axis} turns it into a streak (long
     * edge along the axis); otherwise it faces the eye, oriented by
     * {@code camUp}.
     */
    public static Quad spriteQuad(Sprite s, double[] eye, double[] camUp) {
        double[] toEye = norm(sub(eye, s.c()));
        double[] a, b;
        if (s.axis() != null) {
            a = norm(s.axis());
            b = norm(cross(a, toEye));
            // A streak axis pointing at the eye gives no width direction, so one across the axis
            // is chosen.
            if (len(b) < 1e-6) b = across(a, v(1, 0, 0));
        } else {
            b = norm(cross(camUp, toEye));
            // camUp parallel to the view line falls back to world x.
            if (len(b) < 1e-6) b = v(1, 0, 0);
            a = norm(cross(toEye, b));
        }
        double hw = s.w() / 2, hh = s.h() / 2;
        // SPRAY mirrors its streak along the axis
        double sign = s.kind() == TiburonWaterMotion.SPRAY ? -1 : 1;
        double[] A = mul(a, hh * sign), B = mul(b, hw);
        double[][] p = {sub(sub(s.c(), B), A), add(sub(s.c(), A), B),
                add(add(s.c(), A), B), add(sub(s.c(), B), A)};
        // size rounded to whole units, at least 1
        long wt = Math.max(1, Math.round(s.w()));
        long ht = Math.max(1, Math.round(s.h()));
        return new Quad(p, toEye, new double[][]{{0, 0}, {wt, 0}, {wt, ht}, {0, ht}},
                new double[]{wt, ht}, null, s.kind(), s.cell(), s.scroll(), 0,
                s.r(), s.k(), s.g(), s.a());
    }
}
