/*
 * Builds triangle meshes for Giralda's wind effects. The shape factories turn character state into
 * Tube values: a polyline, a radius function of normalised arc length u, and per-vertex style
 * numbers. Mesh.add measures arc length and trims the spine to the grow fraction. It carries one
 * frame along the path and then, for each layer the tube enables, skins a ring tube of vertices
 * plus triangle indices. A Mesh keeps appending across add calls until clear() resets its
 * counters, so a frame's work runs clear() followed by one add per tube.
 */
package net.mcreator.bleachcraft.ability.arrancar.giralda;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Tube geometry for Giralda's wind effects. A {@link Tube} is a polyline
 * (points + radius along arc length u) plus style knobs; {@link Mesh#add}
 * frames it by parallel transport and skins one ring tube per enabled
 * {@link Layer} into a shared vertex/index buffer.
 */
public final class GiraldaWind {

    /* per-vertex float layout (stride 30): pos xyz | arc, around, circ, r | seed, fade, flow, twist | tone
       | N xyz | B xyz | spin, lobes, pitch, gaps | layer id, lanes, front, growing | lash dir xyz + amount */
    public static final int STRIDE = 30;
    /**
     * Float offsets inside each vertex's STRIDE block, in the order Mesh.add writes them; for
     * example, the frame normal of vertex 2 starts at 2*30+12 = 72.
     */
    public static final int POSITION = 0;
    public static final int WIND = 3;
    public static final int LOOK = 7;
    public static final int TONE = 11;
    public static final int FRAME_N = 12;
    public static final int FRAME_B = 15;
    public static final int WHIRL = 18;
    public static final int LAYER = 22;
    public static final int LEAD = 26;           // lash dir xyz + amount
    /**
     * Default vertex budget for Mesh(); add stops before any layer that would push verts past it.
     */
    public static final int MAX_VERTS = 90000;
    public static final int NECK_SAMPLES = 30;

    private GiraldaWind() {}

    /* ══════════════════════════════ the tube ══════════════════════════════ */

    /**
     * A wind: a polyline threaded by a radius curve, plus the style values
     * written into every vertex.
     */
    public static final class Tube {
        private final double[][] pts;
        private final DoubleUnaryOperator radius;
        /**
         * Defaults used by the two-argument constructor and kept by any setter that is not called.
         */
        private double flow = 2.0;
        private double twist = 0.6;
        private double seed = 0.3;
        private double fade = 1.0;
        /**
         * Fraction of the arc length drawn; add clamps it to 0..1 and narrows the front while it
         * is below 1.
         */
        private double grow = 1.0;
        private double tone = 0.0;
        /**
         * Scales the cross-section along the binormal; 1 keeps it round, and 0.5 halves its extent
         * on the B side.
         */
        private double flat = 1.0;
        /**
         * Ring segment count before each layer's sides factor; add never uses fewer than 6.
         */
        private int sides = 16;
        private Whirl whirl;
        private boolean loops;
        /** Bit mask of {@link #LAYERS} indices; -1 = use each layer's default. */
        private int layers = -1;
        /** Reference normal for the start frame; null = auto. */
        private double[] plane;
        /** Sideways push applied to the cross-section. */
        private Lash lash;

        /**
         * Stores the given points array itself rather than a copy, with every style value at its
         * default.
         */
        public Tube(double[][] pts, DoubleUnaryOperator radius) {
            this.pts = pts;
            this.radius = radius;
        }

        /**
         * flat, loops, layers, plane and lash are not set here and keep their defaults.
         */
        public Tube(double[][] pts, DoubleUnaryOperator radius,
                    double flow, double twist, double seed, double fade, double grow,
                    int sides, double tone, Whirl whirl) {
            this(pts, radius);
            this.flow = flow;
            this.twist = twist;
            this.seed = seed;
            this.fade = fade;
            this.grow = grow;
            this.sides = sides;
            this.tone = tone;
            this.whirl = whirl;
        }

        public double[][] pts() {
            return pts;
        }

        public DoubleUnaryOperator radius() {
            return radius;
        }

        public double flow() {
            return flow;
        }

        public double twist() {
            return twist;
        }

        public double seed() {
            return seed;
        }

        public double fade() {
            return fade;
        }

        public double grow() {
            return grow;
        }

        public double tone() {
            return tone;
        }

        public int sides() {
            return sides;
        }

        public Whirl whirl() {
            return whirl;
        }

        public boolean loops() {
            return loops;
        }

        public double[] plane() {
            return plane;
        }

        public double flat() {
            return flat;
        }

        public Lash lash() {
            return lash;
        }

        /**
         * Setters return this so calls chain, as neck() does with .loops(true).lash(lash).
         */
        public Tube flow(double v) {
            flow = v;
            return this;
        }

        public Tube twist(double v) {
            twist = v;
            return this;
        }

        public Tube seed(double v) {
            seed = v;
            return this;
        }

        public Tube fade(double v) {
            fade = v;
            return this;
        }

        public Tube grow(double v) {
            grow = v;
            return this;
        }

        public Tube tone(double v) {
            tone = v;
            return this;
        }

        public Tube sides(int v) {
            sides = v;
            return this;
        }

        public Tube whirl(Whirl v) {
            whirl = v;
            return this;
        }

        public Tube whirl(double lobes, double amp, double pitch, double spin, double gaps) {
            whirl = new Whirl(lobes, amp, pitch, spin, gaps);
            return this;
        }

        public Tube loops(boolean v) {
            loops = v;
            return this;
        }

        public Tube plane(double[] v) {
            plane = v;
            return this;
        }

        public Tube flat(double v) {
            flat = v;
            return this;
        }

        public Tube lash(Lash v) {
            lash = v;
            return this;
        }

        public Tube lash(double[] dir, double k) {
            lash = new Lash(dir, k);
            return this;
        }

        /**
         * Unknown names are skipped. An empty or all-unknown list leaves mask 0, which draws no
         * layer, unlike the default -1. The mask uses list position, not Layer.id: layers("body",
         * "fringe") sets bits 2 and 3, which gives 12.
         */
        public Tube layers(String... names) {
            int m = 0;
            for (String n : names) {
                int i = layerIndex(n);
                if (i >= 0) m |= 1 << i;
            }
            this.layers = m;
            return this;
        }

        /**
         * Returns null for the default mask; the names come back in LAYERS order, whatever order
         * they were set in.
         */
        public String[] layers() {
            if (layers < 0) return null;
            return LAYERS.stream()
                    .filter(L -> (layers & (1 << LAYERS.indexOf(L))) != 0)
                    .map(Layer::name).toArray(String[]::new);
        }

        /**
         * Whether layer #i is drawn: an explicit mask wins; otherwise every
         * layer not marked "only" is drawn, plus "loop" when {@link #loops} is set.
         */
        public boolean uses(int i) {
            // With the default mask and loops false, core, inner, body and fringe are drawn; dash
            // never is, and loop only when loops is set.
            Layer L = LAYERS.get(i);
            return layers >= 0 ? (layers & (1 << i)) != 0
                    : !L.only() || (L.name().equals("loop") && loops);
        }

        /** signed spin of the whirl, 0 without one */
        public double spin() {
            return whirl == null ? 0.0 : whirl.spin();
        }

        /** same style parameters, new points */
        public Tube copy(double[][] pts) {
            // The new tube shares the same radius, whirl, plane and lash objects.
            Tube t = new Tube(pts, radius);
            t.flow = flow;
            t.twist = twist;
            t.seed = seed;
            t.fade = fade;
            t.grow = grow;
            t.tone = tone;
            t.flat = flat;
            t.sides = sides;
            t.whirl = whirl;
            t.loops = loops;
            t.layers = layers;
            t.plane = plane;
            t.lash = lash;
            return t;
        }

        /**
         * Carries local points (x = right, y = up, z = back) to world space
         * around {@code (ox,oy,oz)} for the given yaw; plane and lash
         * directions are rotated the same way.
         */
        public Tube toWorld(double ox, double oy, double oz, float yawDeg) {
            // With yaw 0 the forward vector is (0,0,1) and right is (-1,0,0). Local x = 1
            // therefore lands at ox - 1, and local z = 1 (back) lands at oz - 1. y passes through
            // unchanged.
            double y = Math.toRadians(yawDeg);
            double fx = -Math.sin(y), fz = Math.cos(y);
            double rx = -Math.cos(y), rz = -Math.sin(y);
            double[][] w = new double[pts.length][];
            for (int i = 0; i < pts.length; i++) {
                double[] p = pts[i];
                w[i] = new double[]{ox + rx * p[0] - fx * p[2], oy + p[1], oz + rz * p[0] - fz * p[2]};
            }
            Tube t = copy(w);
            // Directions are rotated without the origin offset. A lash with a null dir is left as
            // the shared object from copy.
            if (plane != null)
                t.plane = new double[]{rx * plane[0] - fx * plane[2], plane[1], rz * plane[0] - fz * plane[2]};
            if (lash != null && lash.dir() != null) {
                double[] d = lash.dir();
                t.lash = new Lash(new double[]{rx * d[0] - fx * d[2], d[1], rz * d[0] - fz * d[2]}, lash.k());
            }
            return t;
        }
    }

    /* ═══════════════════════ shapes ═══════════════════════ */

    /** Neck radius along u: swells from a thin root, with a slight waist in the middle. */
    public static double neckRadius(double u, double scale) {
        // sm is a clamped smoothstep. At u = 0 this gives 0.07*scale. At u = 0.5 the swell is 0.5
        // and the waist factor is 0.88, giving 0.44*scale. At u = 1 the waist factor returns to 1,
        // giving 0.62*scale.
        double swell = 0.07 + 0.43 * sm(u / 0.2) + 0.12 * sm((u - 0.55) / 0.4);
        double waist = 1.0 - 0.12 * Math.sin(Math.PI * clamp01((u - 0.25) / 0.5));
        return swell * waist * scale;
    }

    /** Snaps a pitch so a whole number of climbs fits the 16-unit row span. */
    public static double bodyPitch(double pitch, int row) {
        // The pitch magnitude is floored at 0.05 and its sign is dropped, and at least one climb
        // is kept. For pitch 0.9 and row 5, 16/4.5 + 0.5 floors to 4, so the result is 16/20 =
        // 0.8. add calls this only for a nonzero row.
        double climb = Math.max(1.0, Math.floor(16.0 / (Math.max(0.05, Math.abs(pitch)) * row) + 0.5));
        return 16.0 / (climb * row);
    }

    public static Tube neck(GiraldaBeaks.Beak b) {
        // Same as the two-argument form with the ground at height 0.
        return neck(b, 0.0);
    }

    /** The wind tube along a beak's neck; null while the beak is (nearly) off or incomplete. */
    public static Tube neck(GiraldaBeaks.Beak b, double ground) {
        // The negated comparison also rejects a NaN on() value.
        if (b == null || !(b.on() > 0.02) || b.head() == null || b.root() == null || b.foot() == null) return null;
        double[][] pts = GiraldaBeaks.neckCurve(b, NECK_SAMPLES, ground).pts();
        // Sized down when ave() is true; size() adds up to 0.2 more per unit on top of the 0.85
        // base.
        double scale = (b.ave() ? 0.52 : 0.95) * (0.85 + 0.2 * b.size());
        // A non-ave left beak gets seed 0.137 and any other side gets 0.274, so the two necks
        // differ in their per-vertex noise input.
        double seed = (b.ave() ? b.index() : b.side() == 'L' ? 1 : 2) * 0.137;
        boolean leaving = b.phase() == GiraldaBeaks.Phase.BACK || b.leaving();
        double fade = Math.min(1.0, b.on() * 1.6);
        // A leaving neck keeps full length and only fades. Otherwise it extends with on(): on 0.5
        // gives grow 0.65 and fade 0.8.
        double grow = leaving ? 1.0 : Math.min(1.0, b.on() * 1.3);
        double[][] hist = b.trail();
        double[] lp = hist != null && hist.length > 0 ? hist[hist.length - 1] : null;
        double[] h = b.head();
        // while lashing, push the section along the head's last movement
        Lash lash = b.phase() == GiraldaBeaks.Phase.LASH && lp != null
                ? new Lash(new double[]{h[0] - lp[0], h[1] - lp[1], h[2] - lp[2]},
                Math.min(1.0, Math.max(0.45, b.speed() / 10.0))) : null;
        // Left beaks spin negative. The magnitude rises with speed, and lashing adds 1.2: speed 10
        // while lashing gives 1.5 + 0.6 + 1.2 = 3.3.
        double spin = (b.side() == 'L' ? -1 : 1) * (1.5 + b.speed() * 0.06 + (lash != null ? 1.2 : 0.0));
        return new Tube(pts, u -> neckRadius(u, scale), 3.0, 0.7, seed, fade, grow, b.ave() ? 16 : 22, 0.0,
                new Whirl(3.0, 0.28, 0.9, spin, 0.0)).loops(true).lash(lash);
    }

    /** Adds a vortex under a foot (column down to the ground plus a wide skirt) to {@code out}. */
    public static void footVortex(List<Tube> out, double[] foot, char side, double on, double ground) {
        // The column starts at least 0.2 above the ground even when the foot is lower.
        if (on <= 0.02 || foot == null) return;
        double top = Math.max(0.2, foot[1] - ground);
        double sgn = side == 'L' ? -1.0 : 1.0;
        double seed = side == 'L' ? 0.613 : 0.731;
        double[][] pts = new double[9][];
        // Nine points run from the foot height down to 0.03 above ground, so u = 0 is at the top.
        // The radius widens from 0.08 there to 0.38 at the ground.
        for (int i = 0; i <= 8; i++) {
            double u = i / 8.0;
            pts[i] = new double[]{foot[0], ground + lerp(top, 0.03, u), foot[2]};
        }
        out.add(new Tube(pts, u -> 0.08 + 0.3 * Math.pow(u, 1.3), 3.0, 1.2, seed, on, 1.0, 14, 0.0,
                new Whirl(3.0, 0.16, 1.6, sgn * 1.8, 0.0)));
        double[][] skirt = new double[4][];
        // The skirt is a short, wide ring near the ground, with radius 0.3 to 0.62 scaled by 0.7 +
        // 0.3*on. It draws only the body and fringe layers, with its seed shifted by 0.1 from the
        // column's.
        for (int i = 0; i <= 3; i++) {
            double u = i / 3.0;
            skirt[i] = new double[]{foot[0], ground + lerp(0.3, 0.02, u), foot[2]};
        }
        out.add(new Tube(skirt, u -> (0.3 + 0.32 * u) * (0.7 + 0.3 * on), 1.5, 1.0, seed + 0.1, on, 1.0, 22, 0.0,
                new Whirl(3.0, 0.12, 2.2, sgn * 1.5, 0.0)).layers("body", "fringe"));
    }

    /** The rising tornado at {@code base}; null before it rises or after its burst ends. */
    public static Tube tornado(GiraldaMoves.Tornado tz, double c, double[] base) {
        if (tz == null || base == null) return null;
        // rise is the eased progress between rise0 and rise1; burst is the eased progress over the
        // 0.22 that follows tz.burst().
        double rise = ease((c - tz.rise0()) / (tz.rise1() - tz.rise0()));
        double burst = ease((c - tz.burst()) / 0.22);
        if (rise > 0.01 && burst < 1.0) {
            double H = 3.6 * rise;
            double[][] pts = new double[17][];
            // Seventeen points climb to 3.6*rise high while drifting up to 0.12 off-axis along an
            // angle that turns with c, so the funnel sways over time.
            for (int i = 0; i <= 16; i++) {
                double u = i / 16.0;
                double a = c * 3.0 + u * 2.4;
                pts[i] = new double[]{base[0] + Math.cos(a) * 0.12 * u, base[1] + H * u,
                        base[2] + Math.sin(a) * 0.12 * u};
            }
            double grow = 1.0 + 0.9 * burst;
            // The local grow widens the radius by up to 1.9 as the burst runs, while fade drops to
            // 0. Below u = 0.05 the base is pinched from 0.6 up to 1.0, which meets the unpinched
            // value at u = 0.05.
            return new Tube(pts, u -> (0.55 + 0.75 * u * u) * grow * (u < 0.05 ? 0.6 + 8.0 * u : 1.0), 5.0,
                    1.6, 0.9, 1.0 - burst, 1.0, 28, 0.0, new Whirl(4.0, 0.18, 0.7, 1.4, 0.0));
        }
        return null;
    }

    /** A vertical column from {@code top} down to {@code groundY}; null while off. */
    public static Tube column(char side, double[] top, double groundY, double on) {
        // The negated comparison also rejects a NaN on value.
        if (top == null || !(on > 0.01)) return null;
        double[][] pts = new double[13][];
        for (int i = 0; i <= 12; i++) {
            // Thirteen points run from the top down to groundY; the radius grows from 0.15 at the
            // top to 0.65 at the ground, scaled by 0.6 + 0.4*on.
            double u = i / 12.0;
            pts[i] = new double[]{top[0], groundY + (top[1] - groundY) * (1.0 - u), top[2]};
        }
        boolean left = side == 'L';
        return new Tube(pts, u -> (0.15 + 0.5 * Math.pow(u, 1.6)) * (0.6 + 0.4 * on), 5.0, 1.4,
                left ? 0.31 : 0.47, Math.min(1.0, on * 1.5), 1.0, 20, 0.0,
                new Whirl(3.0, 0.2, 0.9, left ? -1.4 : 1.4, 0.0));
    }

    /**
     * n+1 points of a helix wound around the polyline between u0 and u1,
     * {@code turns} per unit of arc length, at the given radius.
     */
    public static double[][] helixAround(double[][] pts, DoubleUnaryOperator radius, double turns, double phase,
                                         double u0, double u1, int n) {
        // Arc lengths and frames are built the same way as in Mesh.add, but the start frame always
        // comes from perp() and ignores any plane.
        int m = pts.length;
        double[] s = new double[m];
        for (int i = 1; i < m; i++)
            s[i] = s[i - 1] + hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1], pts[i][2] - pts[i - 1][2]);
        double[][] fn = new double[m][], fb = new double[m][];
        double[] T0 = tan(pts, 0), Nf = perp(T0);
        for (int i = 0; i < m; i++) {
            double[] T = tan(pts, i);
            // On the first pass T0 equals T, so this only re-projects the starting normal.
            Nf = transport(Nf, T0, T);
            T0 = T;
            fn[i] = Nf;
            fb[i] = cross(T, Nf);
        }
        double[][] out = new double[n + 1][];
        for (int k = 0; k <= n; k++) {
            double u = u0 + (u1 - u0) * ((double) k / n);
            // u picks a segment by point index, not by arc length. With 5 points, u = 0.5 gives g
            // = 2, i = 2 and f = 0. The min keeps u = 1 on the last segment with f = 1.
            double g = u * (m - 1);
            int i = Math.min(m - 2, (int) Math.floor(g));
            double f = g - i;
            // Each sample uses the frame stored at its segment's start point; frames are not
            // interpolated.
            double[] N = fn[i], B = fb[i];
            // phase is counted in whole turns. The angle advances with the interpolated arc
            // length, so turns = 2 gives two laps per unit of length.
            double a = 2 * Math.PI * (phase + (s[i] + (s[i + 1] - s[i]) * f) * turns);
            double r = radius.applyAsDouble(u);
            double px = pts[i][0] + (pts[i + 1][0] - pts[i][0]) * f;
            double py = pts[i][1] + (pts[i + 1][1] - pts[i][1]) * f;
            double pz = pts[i][2] + (pts[i + 1][2] - pts[i][2]) * f;
            out[k] = new double[]{px + (N[0] * Math.cos(a) + B[0] * Math.sin(a)) * r,
                    py + (N[1] * Math.cos(a) + B[1] * Math.sin(a)) * r,
                    pz + (N[2] * Math.cos(a) + B[2] * Math.sin(a)) * r};
        }
        return out;
    }

    /* ═══════════════════════ vector helpers ═══════════════════════ */

    static double[] tan(double[][] pts, int i) {
        double[] out = new double[3];
        tanInto(pts, i, out);
        return out;
    }

    /** {@link #tan} without the allocation. */
    static void tanInto(double[][] pts, int i, double[] out) {
        // A central difference at interior points and a one-sided one at each end. Coincident
        // neighbours give a zero vector, which nrmInPlace leaves at zero.
        double[] a = pts[Math.max(0, i - 1)], b = pts[Math.min(pts.length - 1, i + 1)];
        out[0] = b[0] - a[0];
        out[1] = b[1] - a[1];
        out[2] = b[2] - a[2];
        nrmInPlace(out);
    }

    static double[] nrm(double[] a) {
        double[] out = {a[0], a[1], a[2]};
        nrmInPlace(out);
        return out;
    }

    static void nrmInPlace(double[] a) {
        double l = hypot(a[0], a[1], a[2]);
        // A zero-length vector stays zero instead of becoming NaN.
        if (l == 0) l = 1;
        a[0] /= l;
        a[1] /= l;
        a[2] /= l;
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static void crossInto(double[] a, double[] b, double[] out) {
        // components computed first so out may alias a or b
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    static double[] perp(double[] t) {
        double[] out = new double[3];
        perpInto(t, out);
        return out;
    }

    static void perpInto(double[] t, double[] out) {
        // The helper axis is up unless t is within about 26 degrees of vertical, where the x axis
        // is used instead. (t × h) × t keeps the part of h that is perpendicular to t; for t =
        // (1,0,0) the result is (0,1,0).
        double[] h = Math.abs(t[1]) < .9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
        double[] c = cross(t, h);
        crossInto(c, t, out);
        nrmInPlace(out);
    }

    static double[] transport(double[] n, double[] t0, double[] t1) {
        double[] out = {n[0], n[1], n[2]};
        transportInPlace(out, t0, t1, new double[3]);
        return out;
    }

    /** {@link #transport} rotating {@code n} in place (tmp is scratch). */
    static void transportInPlace(double[] n, double[] t0, double[] t1, double[] tmp) {
        // tmp receives t0 × t1, so its length s and the dot product c are the sine and cosine of
        // the turn between unit tangents.
        crossInto(t0, t1, tmp);
        double s = hypot(tmp[0], tmp[1], tmp[2]), c = t0[0] * t1[0] + t0[1] * t1[1] + t0[2] * t1[2];
        double ox = n[0], oy = n[1], oz = n[2];
        // Parallel tangents skip the rotation, and only the re-projection below runs.
        if (s > 1e-6) {
            // Rodrigues rotation about t0 × t1
            double kx = tmp[0] / s, ky = tmp[1] / s, kz = tmp[2] / s;
            double knx = ky * n[2] - kz * n[1], kny = kz * n[0] - kx * n[2], knz = kx * n[1] - ky * n[0];
            double kd = kx * n[0] + ky * n[1] + kz * n[2];
            ox = n[0] * c + knx * s + kx * kd * (1 - c);
            oy = n[1] * c + kny * s + ky * kd * (1 - c);
            oz = n[2] * c + knz * s + kz * kd * (1 - c);
        }
        // Removing any leftover tangent component and renormalising keeps n unit-length and
        // perpendicular to t1 as rounding builds up along long paths.
        double d = ox * t1[0] + oy * t1[1] + oz * t1[2];   // re-project into t1's perpendicular
        n[0] = ox - t1[0] * d;
        n[1] = oy - t1[1] * d;
        n[2] = oz - t1[2] * d;
        nrmInPlace(n);
    }

    static double hypot(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    static double ease(double u) {
        return GiraldaMoves.ease(u);
    }

    static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    static double clamp01(double x) {
        return Math.max(0, Math.min(1, x));
    }

    static double sm(double x) {
        double k = clamp01(x);
        // Hermite smoothstep on the clamped input: sm(0.5) = 0.5, and inputs at or beyond the ends
        // give 0 or 1.
        return k * k * (3 - 2 * k);
    }

    static double smooth01(double x) {
        return sm(x);
    }

    /* ═══════════════════════ layers ═══════════════════════ */

    /** One ring tube emitted over a wind's spine; values scale the tube's own. */
    public record Layer(String name, int id, double r, double sides, int step,
                        double lane, double spin, double flow, double pitch, double amp,
                        double burst, int row, boolean only, double[] u) {}

    /** The layer table; {@link Tube#layers} masks index into it. */
    public static final List<Layer> LAYERS = List.of(
            //         name      id  r     sides step lane  spin  flow  pitch amp   burst row only  u
            new Layer("core", 0, .420, .5, 2, 3.0, 1.60, 1.70, .450, .50, .30, 0, false, null),
            new Layer("inner", 5, .680, .7, 2, 3.0, 1.50, 1.20, 1.20, .60, .35, 4, false, null),
            new Layer("body", 1, 1.00, 1.0, 1, 3.0, 1.00, 1.00, 1.00, 1.00, .40, 5, false, null),
            new Layer("fringe", 2, 1.25, .8, 2, 3.0, .700, .800, 1.25, 1.30, .70, 0, false, null),
            new Layer("loop", 3, 1.50, 1.0, 1, 3.0, 2.20, 0.50, 0.60, 0.40, 0.80, 0, true, new double[]{0.24, 0.80}),
            new Layer("dash", 4, 1.00, .6, 1, 4.0, .250, 1.00, .100, 0.00, .30, 0, true, null));

    /** Index of {@link #LAYERS} by name, -1 on no match. */
    static int layerIndex(String name) {
        // Linear scan that returns the first match.
        for (int i = 0; i < LAYERS.size(); i++) if (LAYERS.get(i).name().equals(name)) return i;
        return -1;
    }

    /** A helical ripple on the cross-section: lobe count, depth, pitch along the path, spin and gaps. */
    public record Whirl(double lobes, double amp, double pitch, double spin, double gaps) {}

    /** A sideways push: direction and amount. */
    public record Lash(double[] dir, double k) {}

    public static final class Mesh {
        /**
         * The float, index and back-index buffers are public and are replaced when they grow, so
         * callers must read v, idx and back again after add.
         */
        public final int maxVerts;
        /**
         * Starts with room for 4096 vertices of 30 floats each.
         */
        public float[] v = new float[30 * 4096];
        public int[] idx = new int[24576];
        /**
         * The same triangles as idx, with each layer's block copied in reverse layer order.
         */
        public int[] back = new int[24576];
        /**
         * Used lengths: vertices, idx entries and back entries.
         */
        public int verts, indices, backIndices;
        private int[] spans = new int[64];     // per-layer index spans (start, count), replayed in reverse into back
        private double[] s = new double[64], rc = new double[64 * 3], rsi = new double[64], ru = new double[64],
                rr = new double[64], rn = new double[64 * 3], rb = new double[64 * 3], rl = new double[64 * 3],
                rk = new double[64];                  // per-ring scratch: arc length, centres, radii, frames, lash
        private int[] rows = new int[64 + 2];  // spine rows emitted by the current layer

        // reusable frame scratch, so add() allocates nothing per ring
        private final double[] T0 = new double[3], T = new double[3], Nf = new double[3], tmp = new double[3];
        // trig tables cached by [sides][integer lobes]
        private final double[][][] trigs = new double[129][][];

        public Mesh() {
            this(MAX_VERTS);
        }

        public Mesh(int maxVerts) {
            this.maxVerts = maxVerts;
        }

        public void clear() {
            // Resets the counters only; the buffers, scratch arrays and trig cache are kept for
            // reuse.
            verts = indices = backIndices = 0;
        }

        /**
         * Appends one tube, positions relative to {@code (ox,oy,oz)}. The
         * frame is parallel-transported along the path; {@code time} is
         * snapped to 20 Hz. Returns false when the vertex budget ran out.
         */
        public boolean add(Tube t, double time, double ox, double oy, double oz) {
            double[][] pts = t.pts;
            int n = pts.length;
            double fade = t.fade;
            // Returns true because nothing was drawn and nothing overflowed.
            if (n < 2 || fade <= 0.001) return true;                   // nothing to draw — consumed, not overflow
            int sides = t.sides;
            double grow = Math.max(0, Math.min(1, t.grow));
            Whirl wh = t.whirl;
            // Rounds time to the nearest 0.05: 1.234 gives floor(24.68 + 0.5)/20 = 1.25.
            double tick = Math.floor(time * 20.0 + 0.5) / 20.0;
            rings(n);
            s[0] = 0.0;
            for (int i = 1; i < n; i++) s[i] = s[i - 1] + hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1], pts[i][2] - pts[i - 1][2]);
            // The drawn length is measured against the full length.
            double total = s[n - 1], upto = total * grow;      // only the first grow fraction is drawn
            if (upto < 0.04) return true;
            int last = n - 1;
            // last is the first point whose arc length reaches upto.
            for (int i = 1; i < n; i++) if (s[i] >= upto) {
                last = i;
                break;
            }
            // cut is the fraction into the last segment. For s = [0,1,2] and grow 0.75, upto is
            // 1.5, last is 2 and cut is 0.5, so the front ring sits halfway between points 1 and
            // 2.
            double cut = grow < 1.0 ? (upto - s[last - 1]) / Math.max(1e-6, s[last] - s[last - 1]) : 1.0;
            // tipK is 0.5 at grow 0.9 and reaches 1 at grow 0.8 or below; it is 0 once fully
            // grown.
            double tipK = Math.min(1, (1 - grow) * 5);             // tip narrowing while growing
            // While growing, vertices carry the front's arc length and a growing flag of 1; a full
            // tube gets 10000 and 0.
            double frontS = grow < 0.999 ? upto : 10000.0;
            double growing = grow < 0.999 ? 1.0 : 0.0;
            tanInto(pts, 0, T0);
            // With a plane, the start normal is perpendicular to both plane and tangent; otherwise
            // perp picks one.
            if (t.plane != null) {
                crossInto(t.plane, T0, Nf);
                nrmInPlace(Nf);
            } else {
                perpInto(T0, Nf);
            }
            double meanR = 0;                                      // representative size for the lane count
            double flat = t.flat;
            Lash lash = t.lash;
            // One frame is carried from ring to ring, so every ring must be visited in order even
            // when a layer later skips rows.
            for (int i = 0; i <= last; i++) {
                tanInto(pts, i, T);
                transportInPlace(Nf, T0, T, tmp);
                System.arraycopy(T, 0, T0, 0, 3);                  // T becomes the next ring's transport source
                boolean end = i == last && cut < 1;
                double si = end ? upto : s[i];
                // u divides by the full length, not upto, so the radius profile stays fixed while
                // the tube extends; at grow 0.5 the front sits at u = 0.5.
                double u = si / Math.max(1e-6, total);
                int o = i * 3;
                if (end) for (int q = 0; q < 3; q++) rc[o + q] = pts[i - 1][q] + (pts[i][q] - pts[i - 1][q]) * cut;
                else {
                    rc[o] = pts[i][0];
                    rc[o + 1] = pts[i][1];
                    rc[o + 2] = pts[i][2];
                }
                double R = Math.max(0.005, t.radius.applyAsDouble(u));
                meanR += R;
                double lk = 0;
                rl[o] = rl[o + 1] = rl[o + 2] = 0;
                // The bulge weight fades in along u: smooth01 is 0 up to u = 0.12 and 1 from u =
                // 0.72. It also scales with the raw sideways length, up to 0.3. With k 0.6 at u
                // 0.42 and enough sideways length, lk is 0.3.
                if (lash != null && lash.k() > 0 && lash.dir() != null) {
                    double[] d = lash.dir();                           // lash direction with the tangent part removed
                    double dt = d[0] * T[0] + d[1] * T[1] + d[2] * T[2],
                            lx = d[0] - T[0] * dt, ly = d[1] - T[1] * dt, lz = d[2] - T[2] * dt, m = hypot(lx, ly, lz);
                    if (m > 1e-4) {
                        rl[o] = lx / m;
                        rl[o + 1] = ly / m;
                        rl[o + 2] = lz / m;
                        lk = lash.k() * smooth01((u - 0.12) / 0.60) * Math.min(1, m / 0.30);
                    }
                }
                rsi[i] = si;
                ru[i] = u;
                // Narrows rings within 0.6 arc length of the front by up to 40% times tipK; the
                // front ring itself gets R*(1 - 0.4*tipK).
                rr[i] = R * (1 - tipK * 0.40 * smooth01(1 - (upto - si) / 0.60));
                rn[o] = Nf[0];
                rn[o + 1] = Nf[1];
                rn[o + 2] = Nf[2];
                // b = T × Nf
                rb[o] = T[1] * Nf[2] - T[2] * Nf[1];
                rb[o + 1] = T[2] * Nf[0] - T[0] * Nf[2];
                rb[o + 2] = T[0] * Nf[1] - T[1] * Nf[0];
                rk[i] = lk;
            }
            // The mean radius over the drawn rings sets each layer's lane count.
            meanR /= (last + 1);
            float seed = (float) t.seed, fadeF = (float) fade, flow = (float) t.flow, twist = (float) t.twist, tone = (float) t.tone;
            // A tube without a whirl writes zeros into these four slots.
            float spinF = wh != null ? (float) wh.spin() : 0F, lobesF = wh != null ? (float) wh.lobes() : 0F,
                    pitchF = wh != null ? (float) wh.pitch() : 0F, gapsF = wh != null ? (float) wh.gaps() : 0F;
            boolean fits = true;
            int nSpans = 0;
            // each enabled layer emits its own tube over the shared spine into the same buffers
            for (int li = 0; li < LAYERS.size(); li++) {
                if (!t.uses(li)) continue;
                Layer L = LAYERS.get(li);
                // restrict to the layer's u window, if it has one
                int iA = 0, iB = last;
                double[] Lu = L.u();
                if (Lu != null) {
                    while (iA < last && rsi[iA] < Lu[0] * total) iA++;
                    while (iB > iA && rsi[iB] > Lu[1] * total) iB--;
                }
                int nRows = 0;
                // Every step-th ring is used, plus iB: iA 0, iB 5 and step 2 give rows 0, 2, 4, 5.
                for (int i = iA; i <= iB; i += L.step()) rows[nRows++] = i;
                if (rows[nRows - 1] != iB) rows[nRows++] = iB;
                // Skips a layer whose window holds fewer than two rings.
                if (nRows < 2) continue;
                int sd = Math.max(6, (int) Math.round(sides * L.sides()));
                int base = verts;
                // The budget is checked before writing. Layers already emitted stay, and no later
                // layer is tried.
                if (verts + nRows * (sd + 1) > maxVerts) {
                    fits = false;
                    break;
                }
                ensure(verts + nRows * (sd + 1), indices + (nRows - 1) * sd * 6);
                // For a mean radius of 0.3 on body, 2π*0.3*16/3 ≈ 10.05, which rounds to 10 lanes.
                int lanes = Math.max(3, (int) Math.round(2.0 * Math.PI * meanR * L.r() * 16.0 / L.lane()));
                // The tube widens as it fades: fade 0.5 on fringe gives 1 + 0.5*0.7 = 1.35.
                double burst = 1.0 + (1.0 - fade) * L.burst();
                double amp = wh != null ? wh.amp() * L.amp() : 0, lobes = wh != null ? wh.lobes() : 0,
                        dir = wh != null && wh.spin() < 0 ? -1 : 1;
                // Layers with a row get a pitch snapped by bodyPitch; body with whirl pitch 0.9
                // uses 0.8.
                double pitchL = wh != null ? L.row() != 0 ? bodyPitch(wh.pitch() * L.pitch(), L.row()) : wh.pitch() * L.pitch() : 0,
                        spin = wh != null ? wh.spin() : 0;
                double[] sa = trig(sd, lobes);
                float id = L.id(), lanesF = lanes, frontF = (float) frontS, growingF = (float) growing;
                float[] d = v;
                for (int ri = 0; ri < nRows; ri++) {
                    int i = rows[ri], o = i * 3;
                    double[] Nf = {rn[o], rn[o + 1], rn[o + 2]}, b = {rb[o], rb[o + 1], rb[o + 2]},
                            l = {rl[o], rl[o + 1], rl[o + 2]};
                    double si = rsi[i], u = ru[i], R = rr[i], lk = rk[i];
                    double cx = rc[o], cy = rc[o + 1], cz = rc[o + 2];
                    // windowed layers bulge to r() in the middle of their window
                    double rf = Lu != null ? 1.0 + (L.r() - 1.0) * Math.sin(Math.PI * Math.min(1, Math.max(0, (u - Lu[0]) / (Lu[1] - Lu[0])))) : L.r();
                    double r0 = R * rf * burst;
                    // The lobe phase turns with tick, spin and the layer's spin factor, and slides
                    // along the arc by the pitch. It is then offset by 2.1 rad per layer id.
                    double circ = 2 * Math.PI * r0, ph = 2 * Math.PI * lobes * (tick * spin * L.spin() - si * dir * pitchL) + L.id() * 2.1;
                    double cp = Math.cos(ph), sp = Math.sin(ph);
                    float siF = (float) si, circF = (float) circ, fN0 = (float) Nf[0], fN1 = (float) Nf[1], fN2 = (float) Nf[2],
                            fB0 = (float) b[0], fB1 = (float) b[1], fB2 = (float) b[2], fl0 = (float) l[0], fl1 = (float) l[1],
                            fl2 = (float) l[2], flk = (float) lk;
                    for (int k = 0; k <= sd; k++) {
                        double ca = sa[k * 4], sa2 = sa[k * 4 + 1];
                        double nx = Nf[0] * ca + b[0] * sa2, ny = Nf[1] * ca + b[1] * sa2, nz = Nf[2] * ca + b[2] * sa2;
                        // whirl lobes, plus a bulge on the side facing the lash
                        double r = r0 * (1 + amp * (sa[k * 4 + 2] * cp - sa[k * 4 + 3] * sp)) * (1 + 0.30 * lk * Math.max(0, nx * l[0] + ny * l[1] + nz * l[2]));
                        // Adds (flat - 1) of the sine part along B, so the B extent becomes
                        // flat*sin*r.
                        double fs = (flat - 1) * sa2 * r;
                        int o2 = verts * STRIDE;                             // vertex-major float offset
                        // Subtracting the origin before the float cast keeps precision when world
                        // coordinates are large.
                        d[o2] = (float) (cx + nx * r + b[0] * fs - ox);
                        d[o2 + 1] = (float) (cy + ny * r + b[1] * fs - oy);
                        d[o2 + 2] = (float) (cz + nz * r + b[2] * fs - oz);
                        d[o2 + 3] = siF;
                        // k = sd gives around = 1 at the same position as k = 0. The duplicated
                        // seam vertex is why each ring holds sd + 1 vertices.
                        d[o2 + 4] = (float) ((double) k / sd);
                        d[o2 + 5] = circF;
                        d[o2 + 6] = (float) r;
                        d[o2 + 7] = seed;
                        d[o2 + 8] = fadeF;
                        d[o2 + 9] = flow;
                        d[o2 + 10] = twist;
                        d[o2 + 11] = tone;
                        d[o2 + 12] = fN0;
                        d[o2 + 13] = fN1;
                        d[o2 + 14] = fN2;
                        d[o2 + 15] = fB0;
                        d[o2 + 16] = fB1;
                        d[o2 + 17] = fB2;
                        d[o2 + 18] = spinF;
                        d[o2 + 19] = lobesF;
                        d[o2 + 20] = pitchF;
                        d[o2 + 21] = gapsF;
                        d[o2 + 22] = id;
                        d[o2 + 23] = lanesF;
                        d[o2 + 24] = frontF;
                        d[o2 + 25] = growingF;
                        d[o2 + 26] = fl0;
                        d[o2 + 27] = fl1;
                        d[o2 + 28] = fl2;
                        d[o2 + 29] = flk;
                        verts++;
                    }
                }
                int i0 = indices;
                for (int i = 0; i < nRows - 1; i++)   // two triangles per quad between adjacent rows
                    for (int k = 0; k < sd; k++) {
                        // a is on this row and b on the next. The quad (a, a+1, b+1, b) splits
                        // into two triangles.
                        int a = base + i * (sd + 1) + k, b = a + sd + 1;
                        idx[indices++] = a;
                        idx[indices++] = a + 1;
                        idx[indices++] = b;
                        idx[indices++] = a + 1;
                        idx[indices++] = b + 1;
                        idx[indices++] = b;
                    }
                if (spans.length < (nSpans + 1) * 2) spans = Arrays.copyOf(spans, spans.length * 2);
                spans[nSpans * 2] = i0;
                spans[nSpans * 2 + 1] = indices - i0;
                nSpans++;
            }
            // copy the layer spans into back in reverse layer order
            for (int j = nSpans - 1; j >= 0; j--) {
                int from = spans[j * 2], count = spans[j * 2 + 1];
                if (back.length < backIndices + count) back = Arrays.copyOf(back, Math.max(back.length * 2, backIndices + count));
                System.arraycopy(idx, from, back, backIndices, count);
                backIndices += count;
            }
            return fits;
        }

        /** Per-vertex table laid out k*4: [cos(a), sin(a), cos(lobes*a), sin(lobes*a)]; cached for integer lobes 0..15. */
        private double[] trig(int sides, double lobes) {
            // The table is cached only for whole lobe counts 0 to 15 and sides up to 128; other
            // inputs build a new array on every call.
            int lw = (int) lobes;
            boolean cache = lw == lobes && lw >= 0 && lw < 16 && sides < trigs.length;
            if (cache && trigs[sides] != null && trigs[sides][lw] != null) return trigs[sides][lw];
            double[] a = new double[(sides + 1) * 4];
            for (int k = 0; k <= sides; k++) {
                double ang = (double) k / sides * 2.0 * Math.PI;
                a[k * 4] = Math.cos(ang);
                a[k * 4 + 1] = Math.sin(ang);
                a[k * 4 + 2] = Math.cos(lobes * ang);
                a[k * 4 + 3] = Math.sin(lobes * ang);
            }
            if (cache) {
                if (trigs[sides] == null) trigs[sides] = new double[16][];
                trigs[sides][lw] = a;
            }
            return a;
        }

        /** Grows the per-ring arrays when a polyline outgrows them. */
        private void rings(int n) {
            // All per-ring arrays grow together to at least double their size; rows keeps two
            // spare slots for the extra iB row.
            if (s.length >= n) return;
            int m = Math.max(n, s.length * 2);
            s = new double[m];
            rsi = new double[m];
            ru = new double[m];
            rr = new double[m];
            rk = new double[m];
            rc = new double[m * 3];
            rn = new double[m * 3];
            rb = new double[m * 3];
            rl = new double[m * 3];
            rows = new int[m + 2];
        }

        private void ensure(int needVerts, int needIdx) {
            // Each buffer grows to at least double its size, and it keeps the data already
            // written.
            if (needVerts * STRIDE > v.length) v = Arrays.copyOf(v, Math.max(v.length * 2, needVerts * STRIDE));
            if (needIdx > idx.length) idx = Arrays.copyOf(idx, Math.max(idx.length * 2, needIdx));
        }
    }
}
