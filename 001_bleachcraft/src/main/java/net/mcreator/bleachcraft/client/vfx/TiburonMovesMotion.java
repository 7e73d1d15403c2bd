/*
 * Builds each frame of water visuals for Tiburon's moves as a Frame of quads, sprites and bands,
 * given a move name, a tick t and a Ctx. build picks a per-move builder. Each builder fills fresh
 * lists through the TiburonWaterMotion primitives and the shared helpers here: crown, ripple,
 * standAlong and the arc samplers. The builders read move timing and shapes from TiburonMoveMath.
 * Two static fields hold shared state. While SPLASHES is non-null, crown only records Splash
 * entries, and standAlong later turns those entries. SWING_CACHE keeps M(1) swing windows between
 * calls. Cascada is built on flat ground, and build then lifts it to the target's height.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.Trident.Wall;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.Tsunami.Lip;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath.Tsunami.Wave;
import net.mcreator.bleachcraft.client.vfx.TiburonWaterMotion.Band;
import net.mcreator.bleachcraft.client.vfx.TiburonWaterMotion.Breaking;
import net.mcreator.bleachcraft.client.vfx.TiburonWaterMotion.Quad;
import net.mcreator.bleachcraft.client.vfx.TiburonWaterMotion.Sprite;

/**
 * Water motion for Tiburon's moves. The ribbon shape and sprite carriage live in
 * {@link TiburonWaterMotion}; this class composes them per move, frame by frame.
 */
public final class TiburonMovesMotion {

    private static final double BASE_REACH = 16.0;
    private static final double EYE_HEIGHT = 25.92;

    /** Fallback fist position, used when the context has no hand path. */
    public static final double[] HAND = {6.72, 21.92, -20.0};

    /** The named moves. */
    public static final String[] MOVES = {"lagota", "olaazul", "trident", "tsunami", "cascada"};

    /** Each move's clip length. */
    public static final Map<String, Integer> LENGTH = Map.of(
            "lagota", 52, "olaazul", 30, "trident", 46, "tsunami", 92, "cascada", 140, "m1", 60);

    /** Default target for each move when there is none. */
    public static final Map<String, double[]> DEFAULT_TARGET = Map.of(
            "lagota", TiburonWaterMotion.v(0, 0, -160), "olaazul", TiburonWaterMotion.v(0, 0, -128),
            "trident", TiburonWaterMotion.v(0, 0, -112), "tsunami", TiburonWaterMotion.v(0, 0, -160),
            "cascada", TiburonWaterMotion.v(0, 0, -160), "m1", TiburonWaterMotion.v(0, 0, -48));

    /** When non-null, {@link #crown} records its splashes here instead of building them. */
    static List<Splash> SPLASHES;

    /**
     * Every member is static, and the private constructor stops instances from being made.
     */
    private TiburonMovesMotion() {
    }

    /** Everything built in one frame. */
    public record Frame(List<Quad> quads, List<Sprite> sprites, List<Band> bands) {
        /**
         * The lists are mutable ArrayLists so builders can append to them; build also returns this
         * for any move name it does not know.
         */
        public static Frame empty() {
            return new Frame(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        /** This frame translated by {@code d}. */
        Frame shifted(double[] d) {
            // A zero offset returns this same Frame rather than a copy, so a caller that mutates
            // the result's lists also mutates the original in that case.
            if (d[0] == 0 && d[1] == 0 && d[2] == 0) return this;
            // Only positions move: each quad's four corners get d added while its normal,
            // per-vertex normals and shading values are passed through, since a translation leaves
            // directions unchanged; corner (1, 2, 3) shifted by (0, 5, 0) becomes (1, 7, 3).
            List<Quad> q = new ArrayList<>(quads.size());
            for (Quad x : quads) {
                double[][] p = new double[4][];
                for (int k = 0; k < 4; k++) p[k] = TiburonMoveMath.add(x.p()[k], d);
                q.add(new Quad(p, x.n(), x.f(), x.s(), x.sv(), x.kind(), x.cell(), x.scroll(),
                        x.edges(), x.r(), x.k(), x.g(), x.a(), x.nv()));
            }
            // Sprites keep their size and axis; only the centre is translated.
            List<Sprite> s = new ArrayList<>(sprites.size());
            for (Sprite x : sprites)
                s.add(new Sprite(TiburonMoveMath.add(x.c(), d), x.w(), x.h(), x.kind(),
                        x.axis(), x.r(), x.g(), x.a(), x.cell(), x.scroll(), x.k()));
            // Band centreline points are translated, while widths, the out directions and lift are
            // reused as they are.
            List<Band> b = new ArrayList<>(bands.size());
            for (Band x : bands) {
                double[][] pts = new double[x.pts().length][];
                for (int i = 0; i < pts.length; i++) pts[i] = TiburonMoveMath.add(x.pts()[i], d);
                b.add(new Band(pts, x.widths(), x.out(), x.kind(), x.cell(), x.scroll(), x.r(),
                        x.k(), x.g(), x.edges(), x.lift()));
            }
            // The translated frame is built from new lists, so the frame it came from is not
            // changed.
            return new Frame(q, s, b);
        }
    }

    /** Where the move is going, and the paths its hand and blade follow. */
    public static final class Ctx {
        /**
         * Passed into TiburonMoveMath.rand with per-element indices throughout, so the same seed,
         * move and tick give the same scatter of droplets and breakup.
         */
        public final int seed;
        /**
         * Not final and read as x, ground height, z: cascada and laGota read target[1] as the
         * ground, and olaAzul, laGota and cascada dereference it directly, so it must be non-null
         * for them; only trident's fallback branch checks for null.
         */
        public double[] target;
        /**
         * May be null, which hasHand accounts for, but hand and blade call straight through, so
         * moves that sample the blade (trident, olaAzul, m1) need non-null paths.
         */
        public final TiburonMoveMath.MovePaths paths;

        /** The tick the strike lands, or NaN when unknown. */
        public double hitTick = Double.NaN;
        /** Where the strike lands. */
        public double[] hitAt;
        /** Whether that contact struck a target. */
        public boolean hitStruck = true;

        /** Which swing M(1) shows, -1 for all four. */
        public int swing = -1;

        /** The tick at which Cascada starts to end. */
        public double cascadaEnd = 112;

        /**
         * Stores the target array by reference, so later writes to the caller's array change where
         * this context aims.
         */
        public Ctx(int seed, double[] target, TiburonMoveMath.MovePaths paths) {
            this.seed = seed;
            this.target = target;
            this.paths = paths;
        }

        /** A context using the move's stock paths. */
        public static Ctx of(int seed, double[] target, String move) {
            // Takes the stock hand and blade paths for the move from TiburonMoveMath.PATHS; the
            // other fields keep their defaults.
            return new Ctx(seed, target, TiburonMoveMath.PATHS.get(move));
        }

        boolean hasHand() {
            // True when either hand path exists; fist uses this to pick between the live hand
            // position and the fixed HAND fallback.
            return paths != null && (paths.right() != null || paths.left() != null);
        }

        double[] hand(double t, boolean left) {
            // Callers must check hasHand first, because paths is not checked for null here.
            return paths.hand(t, left);
        }

        double[][] blade(double t) {
            // Returns a pair of points; the code in this class uses index 0 as the blade tip and
            // index 1 as the blade base.
            return paths.blade(t);
        }
    }

    /** Every move's frame for one context: {@code lagota}, {@code olaazul}, {@code trident}, {@code tsunami}, {@code cascada} or {@code m1}. */
    public static Frame build(String move, double t, Ctx ctx) {
        // Dispatches on the move name. Most moves build directly from ctx. Cascada is built
        // against a flattened copy of the context and then shifted up by the target's height. For
        // example, a target at (10, 5, -100) is built around (10, 0, -100), and every element is
        // then moved up by 5.
        return switch (move) {
            case "lagota" -> laGota(t, ctx);
            case "olaazul" -> olaAzul(t, ctx);
            case "trident" -> trident(t, ctx);
            case "tsunami" -> tsunami(t, ctx);
            case "cascada" -> grounded(ctx, cascada(t, flat(ctx)));
            case "m1" -> m1(t, ctx);
            // Unknown names, including any not in this switch, give an empty frame instead of an
            // exception.
            default -> Frame.empty();
        };
    }

    // ------------------------------------------------------------------ geometry -

    /** The context with the target's height dropped. */
    private static Ctx flat(Ctx ctx) {
        // A target already at height 0 returns the same context. Otherwise a copy is made with y
        // set to 0, carrying hitTick, hitAt and cascadaEnd across. hitStruck and swing fall back
        // to their defaults, and cascada reads neither of them.
        if (ctx.target[1] == 0) return ctx;
        Ctx c = new Ctx(ctx.seed, TiburonWaterMotion.v(ctx.target[0], 0, ctx.target[2]), ctx.paths);
        c.hitTick = ctx.hitTick;
        c.hitAt = ctx.hitAt;
        c.cascadaEnd = ctx.cascadaEnd;
        return c;
    }

    /** A frame scaled about a pivot. */
    static Frame scaleFrame(Frame f, double[] a, double s) {
        // Scale 1 returns the input frame itself. For other scales, every position is moved toward
        // or away from the pivot through about. Sprite sizes, band widths and band lift are
        // multiplied by s, while normals and out directions stay as they are.
        if (s == 1) return f;
        List<Quad> q = new ArrayList<>(f.quads().size());
        for (Quad x : f.quads()) {
            double[][] p = new double[4][];
            for (int k = 0; k < 4; k++) p[k] = about(x.p()[k], a, s);
            q.add(new Quad(p, x.n(), x.f(), x.s(), x.sv(), x.kind(), x.cell(), x.scroll(),
                    x.edges(), x.r(), x.k(), x.g(), x.a(), x.nv()));
        }
        List<Sprite> sp = new ArrayList<>(f.sprites().size());
        for (Sprite x : f.sprites())
            sp.add(new Sprite(about(x.c(), a, s), x.w() * s, x.h() * s, x.kind(), x.axis(),
                    x.r(), x.g(), x.a(), x.cell(), x.scroll(), x.k()));
        List<Band> b = new ArrayList<>(f.bands().size());
        for (Band x : f.bands()) {
            double[][] pts = new double[x.pts().length][];
            for (int i = 0; i < pts.length; i++) pts[i] = about(x.pts()[i], a, s);
            double[] w = new double[x.widths().length];
            for (int i = 0; i < w.length; i++) w[i] = x.widths()[i] * s;
            b.add(new Band(pts, w, x.out(), x.kind(), x.cell(), x.scroll(), x.r(),
                    x.k(), x.g(), x.edges(), x.lift() * s));
        }
        return new Frame(q, sp, b);
    }

    /** Recorded splashes scaled about a pivot. */
    static List<Splash> scaleSplashes(List<Splash> in, double[] a, double s) {
        // As with scaleFrame, scale 1 returns the same list. Otherwise each splash is copied with
        // its centre moved about the pivot and its radii and height multiplied by s. The up
        // direction and the stood flag are copied unscaled because they are a direction and a
        // state. The out list and q0 still point at the original quad list.
        if (s == 1) return in;
        List<Splash> out = new ArrayList<>(in.size());
        for (Splash e : in) {
            Splash n = new Splash(e.out, e.q0, e.seed, about(e.c, a, s), e.r0 * s, e.r1 * s,
                    e.height * s, e.grow, e.k, e.turn);
            n.up = e.up;
            n.stood = e.stood;
            out.add(n);
        }
        return out;
    }

    private static double[] about(double[] p, double[] a, double s) {
        // Returns a + (p - a) * s per axis; with pivot (10, 0, 0), s = 0.5 and p = (20, 4, 0) the
        // result is (15, 2, 0).
        return new double[]{a[0] + (p[0] - a[0]) * s, a[1] + (p[1] - a[1]) * s, a[2] + (p[2] - a[2]) * s};
    }

    /** Set a build on the ground. */
    private static Frame grounded(Ctx ctx, Frame f) {
        // Shifts the whole frame up by the target's height; with a target at height 0 this returns
        // the frame unchanged through shifted's zero check.
        return f.shifted(TiburonWaterMotion.v(0, ctx.target[1], 0));
    }

    /**
     * A ring of water spikes rising from {@code c}, with optional droplets off the tallest
     * spikes. While {@link #SPLASHES} is set the crown is only recorded there.
     */
    static List<Quad> crown(List<Quad> out, int seed, double[] c, double r0, double r1, double height, int n,
                            double grow, double k, TiburonWaterMotion.Opts o) {
        // Nothing is drawn before the crown starts growing or once it is fully broken (k at or
        // above 1), and out is returned as it was.
        if (grow <= 0 || k >= 1) return out;
        // The turn rotates both the spike pattern and the droplet angles, so both must use the
        // same value for the droplets to stay on their spikes.
        double turn = o.turn != null ? o.turn : 0;
        // In recording mode the crown's parameters are stored with the list and its current size.
        // This lets standAlong find the splash later by list identity and start index. The centre
        // is cloned so that later writes to the caller's vector do not move it. No quads or
        // droplet sprites are added.
        if (SPLASHES != null) {
            SPLASHES.add(new Splash(out, out.size(), seed, c.clone(), r0, r1, height, grow, k, turn));
            return out;
        }
        // Droplets need a sprite list and a crown more than half grown. Each spike's height hi
        // repeats the formula in spikes() with the same rand salt 11, so the skip at 0.55 keeps
        // droplets only on the taller spikes. For example, a rand of 0.2 gives hi 0.44 and is
        // skipped, while 0.5 gives 0.65 and is kept.
        if (o.sprites != null && grow > 0.5) {
            for (int i = 0; i < n; i++) {
                double hi = 0.3 + 0.7 * TiburonMoveMath.rand(seed, i, 11);
                if (hi < 0.55) continue;
                // The droplet sits at the middle of spike i's sector; with n = 12 and i = 0 that
                // is (0.5 / 12) of a full turn, π/12, plus the turn.
                double ang = (i + 0.5) / n * 2 * Math.PI + turn;
                // As the crown breaks, k pushes droplets further out and up through lift but pulls
                // them down by k squared times 20, so k = 0.5 lowers them by 5 units.
                double lift = TiburonWaterMotion.smooth(0.5, 1, grow) + k * 1.5;
                double r = r1 * (0.6 + 0.4 * grow) + lift * 4;
                double y = height * grow * (hi * 0.88 + 0.12) + lift * 6 - k * k * 20;
                // Droplets that have sunk to or below the crown base are not drawn.
                if (y > 0) {
                    TiburonWaterMotion.sprite(o.sprites,
                            TiburonWaterMotion.v(c[0] + r * Math.cos(ang), c[1] + y, c[2] + r * Math.sin(ang)),
                            3, 4, TiburonWaterMotion.Opts.o().kind(3).r(TiburonMoveMath.rand(seed, i, 14)).g(0.5));
                }
            }
        }
        // Lean tilts the wall outward in proportion to the local height, so taller spikes splay
        // further; 0 keeps the wall on the plain radius curve.
        double lean = o.lean != null ? o.lean : 0;
        // Builds a wrapped surface where u runs around the ring and vv from base to tip. The
        // radius moves from r0 at the base toward r1 * (0.6 + 0.4 * grow), and the 0.55 power
        // makes it flare early. Segments default to three per spike and rows to 4. Per-vertex
        // breakup is clamp(k * 1.6 - (1 - vv) * 0.8), so tips break before the base: with k = 0.5,
        // vv = 1 gives 0.8 and vv = 0 gives 0.
        return TiburonWaterMotion.surface(out, (u, vv) -> {
            double a = u * 2 * Math.PI + turn;
            // Spike height varies around the ring through spikes(), scaled by the crown's full
            // height and its current growth.
            double top = height * grow * spikes(seed, n, u);
            double y = vv * top;
            double r = TiburonWaterMotion.lerp(r0, r1 * (0.6 + 0.4 * grow), Math.pow(vv, 0.55)) + lean * vv * top;
            return TiburonWaterMotion.v(c[0] + r * Math.cos(a), c[1] + y, c[2] + r * Math.sin(a));
        }, o.segments != null ? o.segments : n * 3, o.rows != null ? o.rows : 4,
                TiburonWaterMotion.Opts.o().kind(o.kind != null ? o.kind : 0)
                        .cell(o.cell != null ? o.cell : 6).wrap(true).edges(8)
                        .r(TiburonMoveMath.rand(seed, 3, 9))
                        .k((u, vv) -> TiburonWaterMotion.clamp(k * 1.6 - (1 - vv) * 0.8, 0, 1))
                        .g(o.g != null ? o.g : 0.5).scroll(o.scroll != null ? o.scroll : 0));
    }

    /** Relative spike height around a crown at {@code u}, between 0.12 and 1. */
    private static double spikes(int seed, int n, double u) {
        // Sine wobble shifts where each spike cell begins, so spike widths around the ring are not
        // all equal.
        double x = u * n + 0.35 * Math.sin(u * n * 1.7 + seed);
        // floorMod keeps the cell index in range 0 to n - 1 even where the wobble pushes x below 0
        // or past n, so the ring wraps cleanly.
        int i = Math.floorMod((int) Math.floor(x), n);
        double f = x - Math.floor(x);
        // Uses the same formula and salt as the droplet loop in crown, so droplets match spike
        // heights.
        double hi = 0.3 + 0.7 * TiburonMoveMath.rand(seed, i, 11);
        // Shifts each spike's peak off centre by at most a quarter, then times 0.4, so at most 0.1
        // of a cell either way.
        double lean = (TiburonMoveMath.rand(seed, i, 12) - 0.5) * 0.5;
        // Distance from the peak, scaled so the shape reaches the minimum a little before each
        // cell edge and is capped at 1.
        double d = Math.min(1, Math.abs(f - 0.5 - lean * 0.4) * 2.1);
        // With hi = 0.65 and d = 0.5, the height is 0.65 * 0.75 * 0.88 + 0.12 ≈ 0.549. With d = 1
        // it is the floor of 0.12, and at the peak with hi = 1 it is 1.
        return hi * (1 - d * d) * 0.88 + 0.12;
    }

    /**
     * Turns the quads and sprites added since {@code q0}/{@code s0}, and any splashes recorded
     * for them, so their up axis becomes {@code axis}, and moves them to {@code c}.
     */
    static void standAlong(List<Quad> quads, int q0, List<Sprite> sprites, int s0, double[] c, double[] axis) {
        // The normalised axis becomes the new up direction. e1 and e2 complete a frame around it,
        // so a local point (x, y, z) maps to x * e1 + y * a + z * e2. The quads must have been
        // built around the origin, as laGota does for its crown, because c is added after the
        // turn.
        double[] a = TiburonMoveMath.norm(axis);
        double[] e1 = TiburonMoveMath.across(a, TiburonWaterMotion.v(0, 1, 0));
        double[] e2 = TiburonMoveMath.cross(e1, a);
        for (int i = q0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            double[][] p = new double[4][];
            // Corners are turned, then moved to c. The face normal is turned the same way but not
            // translated, because it is a direction.
            for (int k = 0; k < 4; k++) p[k] = TiburonMoveMath.add(c, turnInto(q.p()[k], e1, a, e2));
            quads.set(i, new Quad(p, turnInto(q.n(), e1, a, e2), q.f(), q.s(), q.sv(), q.kind(), q.cell(),
                    q.scroll(), q.edges(), q.r(), q.k(), q.g(), q.a(), q.nv()));
        }
        // Sprite centres are turned and moved like quad corners, while their axes are kept as they
        // are.
        for (int i = s0; i < sprites.size(); i++) {
            Sprite x = sprites.get(i);
            sprites.set(i, new Sprite(TiburonMoveMath.add(c, turnInto(x.c(), e1, a, e2)), x.w(), x.h(),
                    x.kind(), x.axis(), x.r(), x.g(), x.a(), x.cell(), x.scroll(), x.k()));
        }
        // Turns each recorded splash on the same list at or after q0 so it matches its turned
        // quads. The stood flag ensures a later standAlong on the same list does not turn it a
        // second time.
        if (SPLASHES != null) {
            for (Splash e : SPLASHES) {
                if (e.out == quads && e.q0 >= q0 && !e.stood) {
                    e.c = TiburonMoveMath.add(c, turnInto(e.c, e1, a, e2));
                    e.up = turnInto(e.up, e1, a, e2);
                    e.stood = true;
                }
            }
        }
    }

    /** A crown recorded instead of built: where it goes and its shape parameters. */
    static final class Splash {
        /**
         * Identifies the list the crown would have been added to; standAlong matches on this
         * reference, not on list contents.
         */
        final List<Quad> out;
        /**
         * Size of out when the crown was recorded; standAlong compares it with its own start index
         * to tell which splashes belong to the quads it is turning.
         */
        final int q0;
        final int seed;
        double[] c;
        /** The crown's up direction. */
        double[] up = {0, 1, 0};
        final double r0, r1, height, grow, k, turn;
        /**
         * Set once standAlong has turned and moved this splash, so its centre and up are already
         * in final world space.
         */
        boolean stood;

        Splash(List<Quad> out, int q0, int seed, double[] c, double r0, double r1, double height,
               double grow, double k, double turn) {
            this.out = out;
            this.q0 = q0;
            this.seed = seed;
            this.c = c;
            this.r0 = r0;
            this.r1 = r1;
            this.height = height;
            this.grow = grow;
            this.k = k;
            this.turn = turn;
        }
    }

    private static double[] turnInto(double[] p, double[] e1, double[] a, double[] e2) {
        // Linear change of basis with no translation, so it serves for both points and directions;
        // (0, 5, 0) becomes 5 * a.
        return TiburonMoveMath.add(TiburonMoveMath.add(TiburonMoveMath.mul(e1, p[0]),
                TiburonMoveMath.mul(a, p[1])), TiburonMoveMath.mul(e2, p[2]));
    }

    /** A fading ring of width {@code w} and outer radius {@code r}. */
    static List<Quad> ripple(List<Quad> out, int seed, double[] c, double r, double w, double a, TiburonWaterMotion.Opts opts) {
        // Rings that are nearly invisible (alpha at most 0.02), or whose width would push the
        // inner radius to zero or below, are skipped. Only segments and g are taken from opts.
        // Segments default to max(24, round(r / 2)), so r = 128 gives 64 and r = 30 gives 24.
        if (a <= 0.02 || r <= w) return out;
        return TiburonWaterMotion.ring(out, c, r - w, r, TiburonWaterMotion.Opts.o()
                .kind(6).cell(7).a(a).r(TiburonMoveMath.rand(seed, 1, 13))
                .segments(opts.segments != null ? opts.segments
                        : (int) Math.max(24, Math.round(r / 2)))
                .g(opts.g != null ? opts.g : 0.3));
    }

    static List<Quad> ripple(List<Quad> out, int seed, double[] c, double r, double w, double a) {
        // Default options: automatic segment count and g of 0.3.
        return ripple(out, seed, c, r, w, a, TiburonWaterMotion.Opts.o());
    }

    /** Radial streaks of water fanning out from the impact, each growing along its ray. */
    static List<Quad> splashStar(List<Quad> out, int seed, double[] c, int n, double length, double width, double grow, double k, TiburonWaterMotion.Opts opts) {
        // Nothing is drawn before growth starts or after full breakup.
        if (grow <= 0 || k >= 1) return out;
        for (int i = 0; i < n; i++) {
            // Streak i is placed in its own slot of the full circle and jittered by up to 0.6 of a
            // slot, so the spokes are uneven but do not swap order.
            double a = 2 * Math.PI * (i + TiburonMoveMath.rand(seed, i, 21) * 0.6) / n;
            // Elevation is opts.up (default 0.5) times (rand * 1.6 - 0.3); with rand between 0 and
            // 1 and the default, a streak aims between -0.15 and 0.65 radians above the ground
            // plane.
            double el = (opts.up != null ? opts.up : 0.5) * (TiburonMoveMath.rand(seed, i, 22) * 1.6 - 0.3);
            double[] d = TiburonMoveMath.norm(TiburonWaterMotion.v(
                    Math.cos(a) * Math.cos(el), Math.sin(el), Math.sin(a) * Math.cos(el)));
            // Length varies from 55 to 100 percent of the given length for rand between 0 and 1,
            // then scales with grow, so streaks extend as the splash grows.
            double L = length * (0.55 + 0.45 * TiburonMoveMath.rand(seed, i, 23)) * grow;
            // The side vector comes from a reference turned 1.3 radians around the ray and tilted
            // up, which keeps the streak's flat face from being edge-on to the ray.
            double[] side = TiburonMoveMath.across(d, TiburonWaterMotion.v(Math.cos(a + 1.3), 0.4, Math.sin(a + 1.3)));
            double W = width * (0.7 + 0.6 * TiburonMoveMath.rand(seed, i, 24));
            // Copies into final locals so the lambda below can capture them.
            final double Lf = L;
            final double[] dd = d;
            final double[] sd = side;
            final double Wf = W;
            TiburonWaterMotion.surface(out, (u, vv) -> {
                // Width follows sin(π · min(1, 1.5 · vv)) · (1 - vv) · 1.6, so the streak swells
                // out from the root and then pinches shut from vv = 2/3 on. At vv = 1/3 this gives
                // 1 · 0.667 · 1.6 ≈ 1.07 times W. The 1e-4 keeps the root slightly open.
                double w = Wf * Math.sin(Math.PI * Math.min(1, vv * 1.5 + 1e-4)) * (1 - vv) * 1.6;
                return TiburonMoveMath.add(TiburonMoveMath.add(
                        c, TiburonMoveMath.mul(dd, vv * Lf)), TiburonMoveMath.mul(sd, (u - 0.5) * w));
            }, 1, 4, TiburonWaterMotion.Opts.o().kind(i % 4 == 0 ? 1 : 0).cell(4)
                    .edges(11).r(TiburonMoveMath.rand(seed, i, 25))
                    .k(TiburonWaterMotion.clamp(k * 1.3 - 0.15 + 0.3 * TiburonMoveMath.rand(seed, i, 26), 0, 1))
                    .g(0.5));
        }
        // Every fourth streak uses a different kind; all are added to out, which is returned.
        return out;
    }

    // ================================== La Gota ==

    public static final class LaGota {
        /**
         * Times are in ticks and distances in world units. The ball forms until RELEASE, then
         * flies at SPEED per tick for at most RANGE. The release ring and backward spray last
         * until CAST.
         */
        public static final double CAST = 30, CONDENSE = 9, RELEASE = 22, SPEED = 38.4, RANGE = 256;
        public static final double GATHER = 3;
        /**
         * Ball radius stages: R_LOOSE at the end of GATHER, R_TIGHT at CONDENSE and R_FULL at
         * RELEASE. R_FLIGHT is the radius in flight, and STRETCH is the base spin rate of the
         * surface texture.
         */
        public static final double R_LOOSE = 9, R_TIGHT = 3.5, R_FULL = 24, R_FLIGHT = 24, STRETCH = 1.5;
        public static final int STREAMS = 12, ORBITERS = 12;
        public static final double STREAM_R = 48, WAKE_EVERY = 1, WAKE_LIFE = 8;
        public static final double[] FRONT = TiburonMoveMath.LaGota.FRONT;
        /**
         * Contact timings in ticks after the hit: the flash lasts FLASH, the splat SPLAT and the
         * shock ring SHOCK. CROWN_R and CROWN_H are multiples of R_FULL for the impact crown.
         */
        public static final double FLASH = 3, SPLAT = 7, SPLAT_R = 1.6, CROWN_R = 1.7, CROWN_H = 1.0;
        public static final double SHOCK_R = 72, SHOCK = 7;
        public static final double KNOCK = 20, KNOCK_T = 5;

        private LaGota() {
        }
    }

    /** The ball's anchor: the right hand offset by {@link LaGota#FRONT}, or {@link #HAND} without a hand path. */
    private static double[] fist(Ctx ctx, double tt) {
        // Callers pass a tick clamped to RELEASE, so after release the anchor stays where the hand
        // was at tick 22.
        return ctx.hasHand() ? TiburonMoveMath.add(ctx.hand(tt, false), LaGota.FRONT) : HAND;
    }

    static Frame laGota(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        // HANDP follows the hand while the ball forms and stops at tick 22. H0 is always the
        // position at tick 22, which serves as the start of the flight line.
        double[] HANDP = fist(ctx, Math.min(t, 22));
        double[] H0 = fist(ctx, 22);
        // Aimed 15 above the target's feet.
        double[] target = TiburonMoveMath.add(ctx.target, TiburonWaterMotion.v(0, 15, 0));
        // Flight direction and distance are measured from the release point, not from the current
        // hand position.
        double[] dir = TiburonMoveMath.norm(TiburonMoveMath.sub(target, H0));
        double dist = TiburonMoveMath.len(TiburonMoveMath.sub(target, H0));
        // The estimate stops the ball R_FULL + 4 short of the aim point so its front meets it. For
        // example, with no hand path H0 is HAND, and the default target (0, 0, -160) aimed at (0,
        // 15, -160) is about 140.3 away. (140.3 - 28) / 38.4 ≈ 2.92, so the hit lands at about
        // tick 24.9.
        double hitT = LaGota.RELEASE + Math.min(Math.max(0, dist - LaGota.R_FULL - 4), LaGota.RANGE) / LaGota.SPEED;
        // A known contact point or tick overrides the estimate.
        if (ctx.hitAt != null) {
            // The contact point is projected onto the flight line and clamped at zero, so a point
            // behind the caster gives a hit at RELEASE. This distance is not shortened by the ball
            // radius.
            hitT = LaGota.RELEASE + Math.max(0, TiburonMoveMath.dot(
                    TiburonMoveMath.sub(ctx.hitAt, H0), dir)) / LaGota.SPEED;
        } else if (Double.isFinite(ctx.hitTick)) {
            // A known hit tick earlier than RELEASE is moved to RELEASE so flight time is never
            // negative.
            hitT = Math.max(LaGota.RELEASE, ctx.hitTick);
        }

        // ---- gather: droplets closing in on a forming ball --------
        if (t < LaGota.RELEASE) {
            // The radius has three stages. Over GATHER it swells from nothing to R_LOOSE. Between
            // GATHER and CONDENSE it tightens from 9 to 3.5. Between CONDENSE and RELEASE it grows
            // from 3.5 to 24.
            double R = t < LaGota.GATHER
                    ? LaGota.R_LOOSE * TiburonWaterMotion.easeOut(t / LaGota.GATHER)
                    : t < LaGota.CONDENSE
                    ? TiburonWaterMotion.lerp(LaGota.R_LOOSE, LaGota.R_TIGHT,
                    TiburonWaterMotion.smooth(LaGota.GATHER, LaGota.CONDENSE, t))
                    : TiburonWaterMotion.lerp(LaGota.R_TIGHT, LaGota.R_FULL,
                    TiburonWaterMotion.smooth(LaGota.CONDENSE, LaGota.RELEASE, t));
            // Texture spin rate stays at 1.5 until CONDENSE and then increases by 0.2 per tick; at
            // t = 20 it is 1.5 + 11 * 0.2 = 3.7.
            double spin = t < LaGota.CONDENSE ? LaGota.STRETCH
                    : LaGota.STRETCH + (t - LaGota.CONDENSE) * 0.2;
            // While still loose the core is a halo sprite; once condensed it is a ball.
            double loose = 1 - TiburonWaterMotion.smooth(LaGota.GATHER, LaGota.CONDENSE, t);
            // While mostly loose, a single sprite 2.5 times the radius stands in for the ball. Its
            // random r changes only every two ticks through floor(t / 2), so it does not flicker
            // each tick.
            if (loose > 0.3) {
                TiburonWaterMotion.sprite(sprites, HANDP, 2 * R * 1.25, 2 * R * 1.25,
                        TiburonWaterMotion.Opts.o().kind(9)
                                .r(TiburonMoveMath.rand(seed, (int) Math.floor(t / 2), 30))
                                .cell(6).scroll(t * spin).g(0.4));
            } else {
                TiburonWaterMotion.ball(quads, HANDP, R,
                        TiburonWaterMotion.v(0, 1, 0), 1, t * 0.3,
                        TiburonWaterMotion.Opts.o().cell(6).scroll(t * spin * 1.5)
                                .g(0.4 + 0.6 * TiburonWaterMotion.smooth(LaGota.CONDENSE, LaGota.RELEASE, t)));
            }
            // Droplets converging on the hand, with trailing streaks.
            if (t < 13) {
                // Twelve streams of five droplets each. A stream starts at a random angle,
                // elevation up to ±0.7 radians and delay up to 2 ticks. Droplet d lags 0.7 * d
                // ticks behind the head of its stream.
                for (int s = 0; s < LaGota.STREAMS; s++) {
                    double a0 = 2 * Math.PI * s / LaGota.STREAMS + TiburonMoveMath.rand(seed, s, 31);
                    double el = (TiburonMoveMath.rand(seed, s, 32) - 0.5) * 1.4;
                    for (int d = 0; d < 5; d++) {
                        // Each droplet takes 8 ticks to arrive and is skipped at both ends, so it
                        // shows only while strictly in flight.
                        double u = TiburonWaterMotion.clamp((t - d * 0.7 - TiburonMoveMath.rand(seed, s, 33) * 2) /
                                8, 0, 1);
                        if (u <= 0 || u >= 1) continue;
                        // The radius starts at STREAM_R and shrinks as easeIn(u) rises, by at most
                        // 95 percent. The angle also advances 2.2 radians over the trip, so
                        // droplets spiral in rather than falling straight.
                        double r = LaGota.STREAM_R * (1 - TiburonWaterMotion.easeIn(u) * 0.95);
                        double a = a0 + u * 2.2;
                        double[] p = TiburonMoveMath.add(HANDP, TiburonWaterMotion.v(
                                r * Math.cos(a) * Math.cos(el), r * Math.sin(el) * 0.8,
                                r * Math.sin(a) * Math.cos(el)));
                        // A point 85 percent of the way back to the hand gives the inward
                        // direction used as the sprite's stretch axis.
                        double[] next = TiburonMoveMath.add(HANDP,
                                TiburonMoveMath.mul(TiburonMoveMath.sub(p, HANDP), 0.85));
                        TiburonWaterMotion.sprite(sprites, p,
                                d == 0 ? 2.5 : 1.5, d == 0 ? 3 : 4,
                                TiburonWaterMotion.Opts.o().kind(d == 0 ? 3 : 5)
                                        .axis(TiburonMoveMath.norm(TiburonMoveMath.sub(next, p)))
                                        .r(TiburonMoveMath.rand(seed, s * 7 + d, 34)).g(0.5));
                    }
                }
            }
            // Droplets orbiting the ball on two tilted planes.
            if (t >= 7) {
                // Orbiters fade in over ticks 7 to 11, with sizes rising from a minimum of 0.5.
                double k = TiburonWaterMotion.smooth(7, 11, t);
                for (int i = 0; i < LaGota.ORBITERS; i++) {
                    // Odd and even orbiters use tilts of 0.9 and -0.6 radians, putting them on two
                    // crossing planes.
                    double tilt = i % 2 != 0 ? 0.9 : -0.6;
                    // Angular speed is 0.45 + 0.03 * (t - CONDENSE), so before tick 9 it is
                    // slightly below 0.45 and after that it speeds up.
                    double a = 2 * Math.PI * i / LaGota.ORBITERS + t * (0.45 + 0.03 * (t - LaGota.CONDENSE));
                    // The orbit radius is 1.8 times the ball radius while condensing and moves
                    // toward 1.4 times as the ball fills out before release.
                    double r = R * (1.8 - 0.4 * TiburonWaterMotion.smooth(LaGota.CONDENSE, LaGota.RELEASE, t));
                    double[] v = TiburonWaterMotion.v(Math.cos(a) * r,
                            Math.sin(a) * r * Math.sin(tilt), Math.sin(a) * r * Math.cos(tilt));
                    TiburonWaterMotion.sprite(sprites, TiburonMoveMath.add(HANDP, v),
                            1.5 * k + 0.5, 2 * k + 0.5,
                            TiburonWaterMotion.Opts.o().kind(i % 4 != 0 ? 3 : 7)
                                    .r(TiburonMoveMath.rand(seed, i, 35)).g(0.8));
                }
            }
        }
        // ---- flight: the ball travels along dir with its wake -------
        else if (t < hitT) {
            // Distance covered since release; at tick 24 the ball is 2 * 38.4 = 76.8 along dir
            // from H0.
            double u = (t - LaGota.RELEASE) * LaGota.SPEED;
            double[] at = TiburonMoveMath.add(H0, TiburonMoveMath.mul(dir, u));
            TiburonWaterMotion.ball(quads, at, LaGota.R_FLIGHT, dir, 1.5, t * 0.5,
                    TiburonWaterMotion.Opts.o().cell(6).scroll(-t * 5).g(0.9));
            // side and up form a frame across the flight line; the helix, the wake rings and the
            // streak offsets are all laid out in this frame.
            double[] side = TiburonMoveMath.across(dir, TiburonWaterMotion.v(0, 1, 0));
            double[] up = TiburonMoveMath.cross(side, dir);
            // Two spiral trails of droplets wound around the flight path.
            for (int h = 0; h < 2; h++) {
                for (int k = 0; k < 9; k++) {
                    // Droplets are spaced 3.2 apart and shifted forward by 0.6 * R_FLIGHT. The
                    // first sits 14.4 ahead of the ball centre and the ninth sits 25.6 - 14.4 =
                    // 11.2 behind. The two helices are half a turn apart.
                    double back = k * 3.2;
                    double a = t * 1.7 + h * Math.PI + k * 0.55;
                    double r = LaGota.R_FLIGHT * (1.05 + 0.04 * k);
                    double[] p = TiburonMoveMath.add(TiburonMoveMath.sub(at, TiburonMoveMath.mul(dir, back - LaGota.R_FLIGHT * 0.6)), TiburonMoveMath.add(TiburonMoveMath.mul(side, Math.cos(a) * r), TiburonMoveMath.mul(up, Math.sin(a) * r)));
                    TiburonWaterMotion.sprite(sprites, p, 3 - k * 0.2, 4.5 - k * 0.3, TiburonWaterMotion.Opts.o().kind(k % 3 != 0 ? 3 : 5).axis(TiburonMoveMath.mul(dir, -1)).r(TiburonMoveMath.rand(seed, h * 9 + k, 44)).g(0.7));
                }
            }
            // Wake rings left every second tick along the path, widening as they age.
            for (int w = (int) Math.floor(t - 8); w <= t; w++) {
                // Only even ticks from RELEASE onward leave a ring, and the window keeps rings up
                // to 8 ticks old. At t = 27.5 the rings come from ticks 22, 24 and 26, with ages
                // 5.5, 3.5 and 1.5. Their radii are 20.4 plus 3.4 per tick of age: 39.1, 32.3 and
                // 25.5.
                if (w < LaGota.RELEASE || (w - LaGota.RELEASE) % 2 != 0) continue;
                // Each ring's centre is where the ball was at its birth tick, so rings stay in
                // place as the ball moves on.
                double age = t - w, u0 = (w - LaGota.RELEASE) * LaGota.SPEED;
                double[] c = TiburonMoveMath.add(H0, TiburonMoveMath.mul(dir, u0));
                double r = LaGota.R_FLIGHT * 0.85 + age * 3.4;
                TiburonWaterMotion.surface(quads, (uu, vv) -> {
                    double a = uu * 2 * Math.PI, rr = r - 1.5 + vv * 3;
                    return TiburonMoveMath.add(c, TiburonMoveMath.add(TiburonMoveMath.mul(side, Math.cos(a) * rr),
                            TiburonMoveMath.mul(up, Math.sin(a) * rr)));
                }, 32, 1, TiburonWaterMotion.Opts.o().kind(1).cell(5).wrap(true).edges(12)
                        .r(TiburonMoveMath.rand(seed, w, 41))
                        .k(TiburonWaterMotion.smooth(1, 8, age)).g(0.6));
            }
            // Ten streaks are spaced 6 apart, starting 1.5 * R_FLIGHT behind the ball, and slide
            // back by up to 6 within each tick. Their side offsets are redrawn each whole tick
            // through the k + floor(t) * 7 index, which makes the trail shimmer.
            for (int k = 0; k < 10; k++) {
                double[] back = TiburonMoveMath.sub(at, TiburonMoveMath.mul(dir,
                        LaGota.R_FLIGHT * 1.5 + k * 6 + t % 1 * 6));
                int ft = (int) Math.floor(t);
                double[] off = TiburonMoveMath.add(
                        TiburonMoveMath.mul(side, (TiburonMoveMath.rand(seed, k + ft * 7, 42) - 0.5) * LaGota.R_FLIGHT * 1.2),
                        TiburonMoveMath.mul(up, (TiburonMoveMath.rand(seed, k + ft * 7, 43) - 0.5) * LaGota.R_FLIGHT * 1.2));
                TiburonWaterMotion.sprite(sprites, TiburonMoveMath.add(back, off),
                        2, 5 + k * 1.2,
                        TiburonWaterMotion.Opts.o().kind(5).axis(TiburonMoveMath.mul(dir, -1))
                                .r(0.5).g(0.6));
            }
        }

        // ---- release: a ring pushed out of the hand and a backward spray ----------
        if (t >= LaGota.RELEASE && t < LaGota.CAST) {
            // Runs from RELEASE to CAST. The ring starts 4 ahead of the release point and moves
            // forward 1.5 per tick. Its radius is 7 plus 3 per tick with a width of 3, and it
            // breaks up over its first 6 ticks.
            double age = t - LaGota.RELEASE;
            double[] side = TiburonMoveMath.across(dir, TiburonWaterMotion.v(0, 1, 0));
            double[] up = TiburonMoveMath.cross(side, dir);
            // Final copies for capture by the lambda below.
            final double[] dd = dir;
            final double[] sd = side, um = up, h0 = H0;
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double a = uu * 2 * Math.PI;
                double rr = LaGota.R_TIGHT * 2 + age * 3 + vv * 3;
                return TiburonMoveMath.add(TiburonMoveMath.add(h0, TiburonMoveMath.mul(dd, 4 + age * 1.5)),
                        TiburonMoveMath.add(TiburonMoveMath.mul(sd, Math.cos(a) * rr),
                                TiburonMoveMath.mul(um, Math.sin(a) * rr)));
            }, 32, 1, TiburonWaterMotion.Opts.o().kind(0).cell(4).wrap(true).edges(12)
                    .r(0.3).k(TiburonWaterMotion.smooth(1, 6, age)).g(0.6));
            // Eighteen particles spray backward from the release point.
            TiburonWaterMotion.spray(sprites, seed + 77, H0, TiburonMoveMath.mul(dir, -1),
                    18, age, TiburonWaterMotion.Opts.o().speed(4.5).spread(1.1).life(8).size(2.8));
        }

        // ---- contact: flash, splat, crown, shockwave and the splash at the target's feet ----
        if (t >= hitT) {
            // The contact moment is the shared clock for everything below.
            double age = t - hitT;
            double R = LaGota.R_FULL;
            // The ball centre at contact is where it was at hitT, capped at RANGE. In the example
            // above, 2.92 ticks at 38.4 puts it 112.3 along dir. The face is 0.8 * R_FULL = 19.2
            // further on.
            double[] c = TiburonMoveMath.add(H0, TiburonMoveMath.mul(dir,
                    Math.min(LaGota.SPEED * (hitT - LaGota.RELEASE), LaGota.RANGE)));
            double[] face = TiburonMoveMath.add(c, TiburonMoveMath.mul(dir, R * 0.8));
            double[] side = TiburonMoveMath.across(dir, TiburonWaterMotion.v(0, 1, 0)), up = TiburonMoveMath.cross(side, dir);
            // A flash sphere at the face grows from 0.7 to 1.5 times R_FULL over 3 ticks and
            // breaks up during that time.
            if (age < LaGota.FLASH) {
                TiburonWaterMotion.sphere(quads, face,
                        R * (0.7 + 0.8 * TiburonWaterMotion.easeOut(age / LaGota.FLASH)),
                        TiburonWaterMotion.Opts.o().kind(1).cell(5).segments(8)
                                .r(0.27)
                                .k(TiburonWaterMotion.smooth(0.5, LaGota.FLASH, age)).g(1.2));
            }
            // The splat flattens along dir, with aspect going from 1.5 down to 0.18 within 2.5
            // ticks. Its radius widens to 1.6 * R over 4 ticks, and it breaks up between 2.5 and 7
            // ticks.
            if (age < LaGota.SPLAT) {
                double spread = TiburonWaterMotion.easeOut(age / (LaGota.SPLAT - 3));
                TiburonWaterMotion.ball(quads, face, R * TiburonWaterMotion.lerp(1, 1.6, spread),
                        dir, TiburonWaterMotion.lerp(1.5, 0.18, TiburonWaterMotion.easeOut(age / (LaGota.SPLAT - 4.5))),
                        0.4, TiburonWaterMotion.Opts.o().kind(0).cell(7).scroll(-age * 2)
                                .k(TiburonWaterMotion.smooth(LaGota.SPLAT - 4.5, LaGota.SPLAT, age))
                                .g(0.9));
            }
            // A crown built upright, then stood along the flight axis at the impact face.
            int q0 = quads.size(), s0 = sprites.size();
            // Built at the origin so standAlong can turn it. The radii go from 1.1 * 24 = 26.4 to
            // 1.7 * 24 = 40.8, with a height of 24 and 12 spikes. The list sizes are taken just
            // before the call so that only this crown and its droplets are turned.
            crown(quads, seed + 7, TiburonWaterMotion.v(0, 0, 0), R * 1.1, R * LaGota.CROWN_R,
                    R * LaGota.CROWN_H, 12, TiburonWaterMotion.easeOut(age / 3), TiburonWaterMotion.smooth(3, 10, age),
                    TiburonWaterMotion.Opts.o().cell(6).sprites(sprites).lean(0.15));
            // Turns the crown so it opens back toward the caster (up = -dir) and sets it on the
            // impact face.
            standAlong(quads, q0, sprites, s0, face, TiburonMoveMath.mul(dir, -1));
            // Expanding shock ring; the part below the ground level is fully broken.
            if (age < LaGota.SHOCK) {
                // The ring expands from R_FULL to SHOCK_R while its width shrinks from 9.5 to 0.5,
                // and its centre moves forward 1.5 per tick.
                double r = R + (LaGota.SHOCK_R - R) * TiburonWaterMotion.easeOut(age / LaGota.SHOCK);
                double w = 9 * (1 - age / LaGota.SHOCK) + 0.5;
                double[] mid = TiburonMoveMath.add(face, TiburonMoveMath.mul(dir, age * 1.5));
                // One unit above the target's ground level; parts of the ring below this are fully
                // broken.
                double groundY = ctx.target[1] + 1;
                double fade = 0;
                // The breakup test takes the ring point's height at the nominal radius r, ignoring
                // the width offset. Points below groundY get k = 1, and all others get fade, which
                // stays 0.
                TiburonWaterMotion.surface(quads, (uu, vv) -> {
                    double a = uu * 2 * Math.PI, rr = r - w / 2 + vv * w;
                    return TiburonMoveMath.add(mid, TiburonMoveMath.add(
                            TiburonMoveMath.mul(side, Math.cos(a) * rr),
                            TiburonMoveMath.mul(up, Math.sin(a) * rr)));
                }, 64, 1, TiburonWaterMotion.Opts.o().kind(1).cell(5).wrap(true).edges(12)
                        .r(0.71).g(0.5)
                        .k((uu, vv) -> mid[1] + (side[1] * Math.cos(uu * 2 * Math.PI) +
                                up[1] * Math.sin(uu * 2 * Math.PI)) * r < groundY ? 1 : fade));
            }
            // Two sprays from the face: twenty-four particles back toward the caster and ten
            // continuing along the flight.
            TiburonWaterMotion.spray(sprites, seed + 99, face, TiburonMoveMath.mul(dir, -1), 24, age,
                    TiburonWaterMotion.Opts.o().speed(7).spread(1.2).life(14).size(3.5));
            TiburonWaterMotion.spray(sprites, seed + 98, face, dir, 10, age,
                    TiburonWaterMotion.Opts.o().speed(6).spread(0.7).life(12).size(3));
            // Twelve blobs start 3 to 7 ticks after contact and live 16 to 28 ticks. They spread
            // across a disc squashed to 0.6 height and rise 24 over their life. They shrink away
            // in the last 30 percent of it.
            for (int i = 0; i < 12; i++) {
                double life = 16 + 12 * TiburonMoveMath.rand(seed, i, 51);
                double u = (age - 3 - TiburonMoveMath.rand(seed, i, 52) * 4) / life;
                if (u < 0 || u > 1) continue;
                double a = 2 * Math.PI * TiburonMoveMath.rand(seed, i, 53);
                double r = R * 0.6 + R * 1.6 * TiburonWaterMotion.easeOut(u) *
                        TiburonMoveMath.rand(seed, i, 54);
                double[] p = TiburonMoveMath.add(face, TiburonMoveMath.add(
                        TiburonMoveMath.add(TiburonMoveMath.mul(side, Math.cos(a) * r),
                                TiburonMoveMath.mul(up, Math.sin(a) * r * 0.6)),
                        TiburonWaterMotion.v(0, u * 24, 0)));
                double sz = (4 + 5 * TiburonMoveMath.rand(seed, i, 55)) *
                        (1 - TiburonWaterMotion.smooth(0.7, 1, u));
                TiburonWaterMotion.sprite(sprites, p, sz, sz, TiburonWaterMotion.Opts.o().kind(4)
                        .r(0.5).g(0.4));
            }
            // A ground splash at the target's feet, or just past the contact point.
            {
                // With a known contact point, the ground splash sits R + 4 = 28 past it along dir;
                // otherwise it sits at the target. Its height is then forced to the target's
                // ground level.
                double[] feetAt = ctx.hitAt != null
                        ? TiburonMoveMath.add(ctx.hitAt, TiburonMoveMath.mul(dir, R + 4))
                        : ctx.target;
                double ground = ctx.target[1];
                double[] feet = TiburonWaterMotion.v(feetAt[0], ground, feetAt[2]);
                // The ground crown has radii 18 to 44, height 40 and 14 spikes. It breaks up
                // between 6 and 18 ticks after contact.
                crown(quads, seed + 4, feet, 18, 44, 40, 14,
                        TiburonWaterMotion.easeOut(age / 3), TiburonWaterMotion.smooth(6, 18, age),
                        TiburonWaterMotion.Opts.o().cell(6).sprites(sprites));
                // Three ripples start 3 ticks apart and each lasts 18 ticks. They grow from radius
                // 20 to 110 while alpha falls as 0.85 * (1 - u²).
                for (int k = 0; k < 3; k++) {
                    double u = (age - k * 3) / 18;
                    if (u <= 0 || u >= 1) continue;
                    ripple(quads, seed + k, feet, 20 + 90 * u, 4, 0.85 * (1 - u * u));
                }
                // Twelve drops fall one after another, starting at 4 + 1.2 * i ticks. Height is 30
                // - 0.45 * u². A drop is drawn only while more than 0.5 above the ground, so at u
                // = 8 it shows at 1.2 and stops shortly after.
                for (int i = 0; i < 12; i++) {
                    double start = 4 + i * 1.2, u = age - start;
                    if (u < 0 || u > 10) continue;
                    double[] p = TiburonMoveMath.add(feet, TiburonWaterMotion.v(
                            (TiburonMoveMath.rand(seed, i, 61) - 0.5) * 18, 30 - 0.45 * u * u,
                            (TiburonMoveMath.rand(seed, i, 62) - 0.5) * 12));
                    if (p[1] - ground > 0.5) {
                        TiburonWaterMotion.sprite(sprites, p, 3, 4,
                                TiburonWaterMotion.Opts.o().kind(3).r(0.5).g(0.2));
                    }
                }
            }
        }
        // La Gota builds no bands.
        return new Frame(quads, sprites, new ArrayList<>());
    }

    // ==================================== Trident ====

    public static final class Trident {
        /**
         * The crescent leaves the blade at RELEASE. The arc is sampled over the swing from SWING0
         * to SWING1.
         */
        public static final double RELEASE = 11.0;
        public static final double SWING0 = 7.5, SWING1 = 11.25;
        /** Sampling step along the swing, in ticks. */
        public static final double STEP = 0.125;
        /** Flight speed and maximum reach. */
        public static final double SPEED = 32, RANGE = 224;
        /** Inner and outer edge of the arc, as fractions along the blade from its base. */
        public static final double INNER = 0.45, OUTER = 1.32;
        public static final double GATHER = 2;

        private Trident() {
        }
    }

    /** A swing arc: centreline points, their widths, and the side each cross-section faces. */
    record Arc(double[][] pts, double[] widths, double[][] out) {
    }

    /**
     * The blade arc from {@link Trident#SWING0} to {@code upto}, scaled about the mean blade base
     * and offset. Null when fewer than two samples lie in front.
     */
    static Arc bladeArc(Ctx ctx, double upto, double scale, double[] offset) {
        // Only samples whose tip is more than 4 in front of the caster (z < -4) are kept, so the
        // arc covers just the forward part of the swing. The 1e-6 keeps the last step despite
        // floating-point drift in the running sum.
        List<double[][]> samples = new ArrayList<>();
        for (double s = Trident.SWING0; s <= Math.min(upto, Trident.SWING1) + 1e-6; s += Trident.STEP) {
            double[][] b = ctx.blade(s);
            if (b[0][2] < -4) samples.add(b);
        }
        // At least two samples are needed, both for a band and for the i / (n - 1) below.
        if (samples.size() < 2) return null;
        // The centre is the mean of the blade base points.
        double[] sum = TiburonWaterMotion.v(0, 0, 0);
        for (double[][] b : samples) sum = TiburonMoveMath.add(sum, b[1]);
        double[] centre = TiburonWaterMotion.v(sum[0] / samples.size(), sum[1] / samples.size(), sum[2] / samples.size());
        int n = samples.size();
        double[][] pts = new double[n][], out = new double[n][];
        double[] widths = new double[n];
        for (int i = 0; i < n; i++) {
            double[][] b = samples.get(i);
            double[] d = TiburonMoveMath.sub(b[0], b[1]);
            // vv runs from 0 at the first sample to 1 at the last, and drives the taper.
            double vv = (double) i / (n - 1);
            double[] inner = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, Trident.INNER));
            double[] outer = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, Trident.OUTER));
            // The taper maps vv into 0.08 to 0.92 so the ends keep some width. At vv = 0,
            // sin(0.08π) ≈ 0.249 to the power 0.7 gives about 0.38 of full width; the middle
            // reaches 1.
            double taper = Math.pow(Math.sin(Math.PI *
                    TiburonWaterMotion.clamp(0.08 + 0.84 * vv, 0, 1)), 0.7);
            // Scaled about the centre so the whole arc grows together, then offset.
            double[] mid = TiburonMoveMath.mul(TiburonMoveMath.add(inner, outer), 0.5);
            mid = TiburonMoveMath.add(TiburonMoveMath.add(centre,
                    TiburonMoveMath.mul(TiburonMoveMath.sub(mid, centre), scale)), offset);
            pts[i] = mid;
            // Width is the inner-to-outer span, 0.87 of the blade length, times taper, scale and
            // 0.9. It is scaled along with the points so the arc grows evenly.
            widths[i] = TiburonMoveMath.len(TiburonMoveMath.sub(outer, inner)) * taper * scale * 0.9;
            // Each cross-section faces along the blade from base to tip.
            out[i] = TiburonMoveMath.norm(d);
        }
        return new Arc(pts, widths, out);
    }

    static Frame trident(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        List<Band> bands = new ArrayList<>();
        // The caster faces -z, so the flight offset is fwd times the distance travelled.
        double[] fwd = TiburonWaterMotion.v(0, 0, -1);

        // Water climbing the shaft towards the tip, with droplets circling it.
        if (t >= 2 && t < 12) {
            // The blade pose freezes at RELEASE, so between ticks 11 and 12 the water holds the
            // release pose.
            double[][] b = ctx.blade(Math.min(t, Trident.RELEASE));
            double[] d = TiburonMoveMath.sub(b[0], b[1]);
            // The water climbs the blade from ticks 2 to 7. Points past form * 1.05 are left out,
            // so with form = 0.5 only the first six points (u ≤ 0.525) are placed, from 15 percent
            // along the blade up to 110 percent.
            double form = TiburonWaterMotion.smooth(2, 7, t);
            List<double[]> pts = new ArrayList<>();
            List<Double> widths = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                double u = i / 10.0;
                if (u > form * 1.05) {
                    break;
                }
                pts.add(TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, 0.15 + 0.95 * u)));
                // Width is 1 plus a sine bell peaking at 6 mid-blade; at u = 0 it is about 1.78.
                widths.add(5.0 * Math.sin(Math.PI * TiburonWaterMotion.clamp(u * 0.9 + 0.05, 0, 1)) + 1.0);
            }
            TiburonWaterMotion.band(bands, pts.toArray(new double[0][]), widths.stream().mapToDouble(Double::doubleValue).toArray(), null,
                    TiburonWaterMotion.Opts.o().kind(0).cell(5).scroll(-t * 3).r(0.4).g(0.7)
                    // Starts breaking up once released.
                    .k(t > Trident.RELEASE ? 0.6 : 0).lift(4));
            // side and up2 frame the blade axis for the circling droplets.
            double[] axis = TiburonMoveMath.norm(d), side = TiburonMoveMath.across(axis, TiburonWaterMotion.v(1, 0, 0)), up2 = TiburonMoveMath.cross(axis, side);
            for (int i = 0; i < 10; i++) {
                // Each droplet climbs from 10 to 110 percent along the blade, looping every 1 /
                // 0.12 ≈ 8.3 ticks at radius 5.
                double u = ((t - 2) * 0.12 + i / 10.0) % 1.0;
                double a = u * 9 + i;
                double[] p = TiburonMoveMath.add(TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, 0.1 + u)),
                        TiburonMoveMath.add(TiburonMoveMath.mul(side, Math.cos(a) * 5),
                                TiburonMoveMath.mul(up2, Math.sin(a) * 5)));
                TiburonWaterMotion.sprite(sprites, p, 2, 2.5,
                        TiburonWaterMotion.Opts.o().kind(i % 3 != 0 ? 3 : 7).r(TiburonMoveMath.rand(seed, i, 71)).g(0.7));
            }
        }

        // The crescent swept by the blade during the swing.
        if (t >= Trident.SWING0 && t <= Trident.RELEASE) {
            // During the swing the crescent grows to the current tick at scale 1 with no offset,
            // so it follows the blade as it sweeps.
            Arc arc = bladeArc(ctx, t, 1.0, TiburonWaterMotion.v(0, 0, 0));
            if (arc != null) {
                TiburonWaterMotion.band(bands, arc.pts(), arc.widths(), arc.out(),
                        TiburonWaterMotion.Opts.o().kind(10).cell(7).scroll(-t * 4).r(0.55)
                                .g(0.55).edges(0));
            }
        }

        // When and where the flying crescent lands.
        double hitT, dist;
        double[] strikeAt;
        boolean struck;
        // A known contact point sets distance from its z only, capped at RANGE, and takes
        // hitStruck from the context. A known hit tick turns time back into distance and never
        // counts as struck.
        if (ctx.hitAt != null) {
            dist = Math.min(Trident.RANGE, Math.abs(ctx.hitAt[2]));
            hitT = Trident.RELEASE + dist / Trident.SPEED;
            strikeAt = ctx.hitAt;
            struck = ctx.hitStruck;
        } else if (Double.isFinite(ctx.hitTick)) {
            dist = TiburonWaterMotion.clamp((ctx.hitTick - Trident.RELEASE) *
                    Trident.SPEED, 0, Trident.RANGE);
            hitT = Trident.RELEASE + dist / Trident.SPEED;
            strikeAt = TiburonWaterMotion.v(0, 0, -dist);
            struck = false;
        } else {
            // No contact data: strike the target if it is in range, else fly the full range.
            struck = ctx.target != null && Math.abs(ctx.target[2]) <= Trident.RANGE;
            dist = struck ? Math.abs(ctx.target[2]) : Trident.RANGE;
            hitT = Trident.RELEASE + dist / Trident.SPEED;
            strikeAt = struck ? TiburonWaterMotion.v(ctx.target[0], ctx.target[1], ctx.target[2])
                    : TiburonWaterMotion.v(0, 0, -dist);
        }
        // Ticks over which the crescent grows from 1 to 1.45 times.
        double flyT = 7.0;
        // By construction this equals dist.
        double hitDist = (hitT - Trident.RELEASE) * Trident.SPEED;
        if (t > Trident.RELEASE) {
            double u = t - Trident.RELEASE;
            // Travels forward and stops at the hit distance.
            double travel = Math.min(u, hitDist / Trident.SPEED) * Trident.SPEED;
            // Grows as it flies.
            double grow = TiburonWaterMotion.lerp(1.0, 1.45, TiburonWaterMotion.clamp(u / flyT, 0, 1));
            // Breaks up over a few ticks after contact.
            double brk = TiburonWaterMotion.smooth(hitT - Trident.RELEASE,
                    hitT - Trident.RELEASE + 5, u);
            // Once fully broken the crescent is no longer drawn, but the wake crowns below
            // continue.
            if (brk < 1) {
                // The full swing arc, scaled by grow and pushed forward by travel along -z.
                Arc arc = bladeArc(ctx, Trident.SWING1, grow, TiburonMoveMath.mul(fwd, travel));
                if (arc != null) {
                    // Drop the part of the arc at or below the ground.
                    List<double[]> pts = new ArrayList<>();
                    List<double[]> out = new ArrayList<>();
                    List<Double> widths = new ArrayList<>();
                    for (int i = 0; i < arc.pts().length; i++) {
                        // Points at or below height 1 are dropped together with their widths and
                        // directions, so the three lists stay aligned.
                        if (arc.pts()[i][1] > 1) {
                            pts.add(arc.pts()[i]);
                            widths.add(arc.widths()[i]);
                            out.add(arc.out()[i]);
                        }
                    }
                    TiburonWaterMotion.band(bands, pts.toArray(new double[0][]),
                            widths.stream().mapToDouble(Double::doubleValue).toArray(),
                            out.toArray(new double[0][]),
                            TiburonWaterMotion.Opts.o().kind(10).cell(7)
                                    .scroll(-t * 6).r(0.55).g(0.6).k(brk).edges(0));
                    // Spray off the arc's two ends.
                    if (!pts.isEmpty()) for (double[] end : new double[][]{
                            pts.get(0), pts.get(pts.size() - 1)}) {
                        TiburonWaterMotion.spray(sprites, seed + (int) Math.floor(t) * 13, end,
                                TiburonWaterMotion.v(0, 0.4, 1), 4, (u % 1) * 2,
                                TiburonWaterMotion.Opts.o().speed(2.5).spread(0.7).life(6).size(2.2));
                    }
                }
            }
            // Small splashes left along the flight path every 16 units.
            for (double d = 16; d <= hitDist; d += 16) {
                double age = u - d / Trident.SPEED;
                if (age < 0 || age > 14) continue;
                double[] cc = TiburonWaterMotion.v(3.7, 0, -d);
                crown(quads, seed + (int) d, cc, 3, 7,
                        10 * (1 - age / 14), 6, TiburonWaterMotion.easeOut(age / 3), TiburonWaterMotion.smooth(3, 12, age),
                        TiburonWaterMotion.Opts.o().cell(4).kind(1));
                TiburonWaterMotion.spray(sprites, seed + (int) d * 3, TiburonMoveMath.add(cc, TiburonWaterMotion.v(0, 2, 0)),
                        TiburonWaterMotion.v(0, 1, 0.3), 4, age, TiburonWaterMotion.Opts.o().speed(3).spread(0.5).life(10).size(2.5));
            }

        }
        // Burst where the crescent lands.
        if (t >= hitT) {
            double age = t - hitT;
            // A struck target gets the burst 15 up and 4 back toward the caster from the strike
            // point. A miss gets it at the end of the flight on the forward axis.
            double[] cc = struck ? TiburonMoveMath.add(strikeAt, TiburonWaterMotion.v(0, 15, 4))
                    : TiburonWaterMotion.v(0, 15, -hitDist);
            if (age < 12) {
                TiburonWaterMotion.sprite(sprites, cc, 12 + 30 * TiburonWaterMotion.easeOut(age / 3),
                        16 + 34 * TiburonWaterMotion.easeOut(age / 3),
                        TiburonWaterMotion.Opts.o().kind(9).r(0.27).cell(8).k(TiburonWaterMotion.smooth(2, 11, age)).g(0.8));
            }
            TiburonWaterMotion.spray(sprites, seed + 5, cc, TiburonWaterMotion.v(0, 0.3, 1), 30, age,
                    TiburonWaterMotion.Opts.o().speed(6).spread(1.3).life(14).size(3));
            TiburonWaterMotion.spray(sprites, seed + 6, cc, TiburonWaterMotion.v(0, 1, 0), 12, age - 1,
                    TiburonWaterMotion.Opts.o().speed(4).spread(0.6).life(14).size(2.5));
        }

        // A struck target also gets the pushing wall of water and the landing burst.
        if (struck) {
            // The wall water is built in its own frame and placed through toCast from this origin.
            double[] origin = TiburonWaterMotion.v(strikeAt[0], strikeAt[1], strikeAt[2] - 128);

            // Wall time starts one tick after contact; with hitT = 14.5 it is 0 at t = 15.5.
            double u = t - (hitT) - 1;
            if (u >= 0) {
                List<Quad> wq = new ArrayList<>();
                List<Sprite> ws = new ArrayList<>();
                // Builds into its own lists in the wall's frame before the results are placed into
                // this frame.
                tridentWallWater(u, t, seed, wq, ws);
                for (Quad q : wq) {
                    double[][] p = new double[4][];
                    // Positions go through toCast from an origin 128 further along -z than the
                    // strike point. Directions use turnedAbout instead, and missing per-vertex
                    // normals stay null.
                    for (int k = 0; k < 4; k++) p[k] = TiburonMoveMath.Trident.toCast(origin, q.p()[k]);
                    double[][] nv = null;
                    if (q.nv() != null) {
                        nv = new double[4][];
                        for (int k = 0; k < 4; k++) nv[k] = turnedAbout(q.nv()[k]);
                    }
                    quads.add(new Quad(p, turnedAbout(q.n()), q.f(), q.s(), q.sv(), q.kind(),
                            q.cell(), q.scroll(), q.edges(), q.r(), q.k(), q.g(), q.a(), nv));
                }
                // Sprite centres are placed the same way; axes are turned and null axes stay null.
                for (Sprite x : ws)
                    sprites.add(new Sprite(TiburonMoveMath.Trident.toCast(origin, x.c()), x.w(), x.h(),
                            x.kind(), x.axis() == null ? null : turnedAbout(x.axis()),
                            x.r(), x.g(), x.a(), x.cell(), x.scroll(), x.k()));
            }
            // A burst where the pushed body lands.
            double[] push = TiburonMoveMath.Trident.push(u, TiburonWaterMotion.v(0, 0, -128));
            if (push != null) {
                double age = u - push[3];
                double[] cc = TiburonMoveMath.add(TiburonMoveMath.Trident.toCast(origin,
                        TiburonWaterMotion.v(push[0], push[1], push[2])), TiburonWaterMotion.v(0, 16, -2));
                if (age < 10) {
                    // The burst grows over 3 ticks, breaks up between 2 and 9 ticks and stops
                    // after 10; the spray keeps running on its own age.
                    TiburonWaterMotion.sprite(sprites, cc, 12 + 26 * TiburonWaterMotion.easeOut(age / 3), 14 + 28 * TiburonWaterMotion.easeOut(age / 3),
                            TiburonWaterMotion.Opts.o().kind(9).r(0.31).cell(8).k(TiburonWaterMotion.smooth(2, 9, age)).g(0.6));
                }
                TiburonWaterMotion.spray(sprites, seed + 7, cc, TiburonWaterMotion.v(0, 0.6, 1), 20, age,
                        TiburonWaterMotion.Opts.o().speed(5).spread(1.2).life(12).size(2.8));
            }
        }
        return new Frame(quads, sprites, bands);
    }

    /** A direction turned half a turn about the vertical axis. */
    private static double[] turnedAbout(double[] d) {
        // Negates x and z and keeps y, so (1, 2, 3) becomes (-1, 2, -3).
        return TiburonWaterMotion.v(-d[0], d[1], -d[2]);
    }

    /** The Trident wall's water at wall time {@code u}, in the wall's own frame. */
    private static void tridentWallWater(double u, double t, int seed, List<Quad> quads, List<Sprite> sprites) {
        // With no wall at this time nothing is built, not even the wake crowns or the landing.
        Wall W = TiburonMoveMath.Trident.wall(u);
        if (W == null) return;
        // ===== The wall itself: front, back, curling crest and churning foot.
        if (W.h() > 0.5) {
            double flow = t * 8;
            // Wall surfaces have 28 columns across the width.
            int NU = 28;
            // Breakup rises with the wall's k and is strongest at the top and toward both flanks.
            // With k = 0.4 at the top, the middle column gets 0.6 and an edge column gets 0.75.
            Breaking brk = (uu, vv) -> TiburonWaterMotion.clamp(
                    W.k() * 1.5 - (1 - vv) * 0.5 + 0.15 * Math.abs(2 * uu - 1), 0, 1);
            // Front face.
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double[] cw = wallAt(W, uu);

                // The front face rises straight up to the wall height and leans forward (toward
                // -z) by the overhang times vv^1.6, so most of the lean is near the top.
                return TiburonWaterMotion.v(cw[0], cw[2] * vv, cw[1] - cw[3] * Math.pow(vv, 1.6));
            }, NU, 5, TiburonWaterMotion.Opts.o().kind(0).cell(7)
                    .edges(3).r(0.41).scroll(-flow).g(0.3).k(brk));
            // Back face.
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double[] cw = wallAt(W, uu);

                // The back face is up to 12 thicker at the base, thinning to nothing at the top,
                // and shares the front face's lean.
                return TiburonWaterMotion.v(cw[0], cw[2] * vv, cw[1] +
                        12 * (1 - Math.pow(vv, 0.7)) - cw[3] * Math.pow(vv, 1.6));
            }, NU, 5, TiburonWaterMotion.Opts.o().kind(2).cell(7)
                    .edges(3).r(0.47).scroll(-flow).g(0.1).k(brk));
            // The crest curling over.
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double[] cw = wallAt(W, uu);

                // The angle sweeps from 1.2 down to -2.2 radians along a circle of radius 0.38h +
                // 3. At vv = 0, a + 0.37 ≈ π/2, so the curl starts exactly at the wall top (y = h)
                // and then wraps forward and down.
                double a = 1.2 - 3.4 * vv;
                double r = 0.38 * cw[2] + 3;
                return TiburonWaterMotion.v(cw[0],
                        cw[2] - r + Math.sin(a + 0.37) * r,
                        cw[1] - cw[3] - Math.cos(a + 0.37) * r + r * 0.36);
            }, NU, 5, TiburonWaterMotion.Opts.o().kind(0).cell(5).edges(8)
                    .r(0.19).scroll(-flow * 1.4).g(0.4)
                    .k((uu, vv) -> TiburonWaterMotion.clamp(W.k() * 1.6 - 0.1, 0, 1)));
            // A bright rim along the end of the curl.
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double[] cw = wallAt(W, uu);

                // The rim follows the last quarter of the crest curve with the radius 0.6 larger,
                // so it sits just outside the curl's end.
                double a = 1.2 - 3.4 * (0.75 + 0.25 * vv);
                double r = 0.38 * cw[2] + 3;
                return TiburonWaterMotion.v(cw[0],
                        cw[2] - r + Math.sin(a + 0.37) * (r + 0.6),
                        cw[1] - cw[3] - Math.cos(a + 0.37) * (r + 0.6) + r * 0.36);
            }, NU, 1, TiburonWaterMotion.Opts.o().kind(1).cell(4).edges(8)
                    .r(0.29).scroll(-flow * 1.6).g(0.7)
                    .k((uu, vv) -> TiburonWaterMotion.clamp(W.k() * 1.6 - 0.1, 0, 1)));
            // Strands churning at the foot of the wall.
            for (int j = 0; j < 3; j++) {
                // Final copy of the loop index for the lambda.
                final int jj = j;
                TiburonWaterMotion.surface(quads, (uu, vv) -> {
                    double[] cw = wallAt(W, uu);

                    // Three strands loop in circles of radius 4 to 8, depending on W.f(), centred
                    // R above the ground and R in front of the wall base. Each strand turns with t
                    // at its own phase.
                    double R = 4 + 4 * W.f();
                    double ph = t * 1.4 + jj * 2.1 + vv * 1.4 + 0.8 * Math.sin(uu * 9 + jj);
                    return TiburonWaterMotion.v(cw[0], R + R * Math.cos(ph),
                            cw[1] - 3 - R - R * Math.sin(ph));
                }, NU, 2, TiburonWaterMotion.Opts.o().kind(1).cell(4)
                        .edges(12).r(0.23 + j * 0.2).scroll(-flow * 2).g(0.35)
                        .k((uu, vv) -> TiburonWaterMotion.clamp(W.k() * 1.4 +
                                0.25 * Math.sin(uu * 17 + jj * 2), 0, 1)));
            }
            // Spray off both flanks and streaks rising off the crest while it holds.
            if (W.k() < 0.8) {
                for (int side = -1; side <= 1; side += 2) {
                    // Side -1 samples the left end (uu = 0) and side 1 the right end; the spray
                    // aims sideways, up and back.
                    double[] cw = wallAt(W, side < 0 ? 0 : 1);

                    TiburonWaterMotion.spray(sprites, seed + (int) Math.floor(t) * 13 + (side + 1) * 5,
                            TiburonWaterMotion.v(cw[0], cw[2] * 0.6, cw[1]),
                            TiburonMoveMath.norm(TiburonWaterMotion.v(side * 0.8, 0.5, 0.3)), 6,
                            t % 1 * 2, TiburonWaterMotion.Opts.o().speed(3.5).spread(0.6).life(7).size(2.6));
                }
                for (int i = 0; i < 14; i++) {
                    // Fourteen streaks are spread evenly across the crest with random jitter. Each
                    // rises 12 and moves back 14 over a 2-tick cycle (0.5 per tick).
                    double uu = (i + TiburonMoveMath.rand(seed, i, 72)) / 14.0;
                    double ph = (t * 0.5 + TiburonMoveMath.rand(seed, i, 73)) % 1;

                    double[] cw = wallAt(W, uu);

                    TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(cw[0],
                                    cw[2] + 2 + ph * 12, cw[1] - cw[3] + 4 + ph * 14),
                            2, 5 + 5 * ph, TiburonWaterMotion.Opts.o().kind(5)
                                    .axis(TiburonMoveMath.norm(TiburonWaterMotion.v(0, 0.7, 1)))
                                    .r(0.5).g(0.5));
                }
            }
        }
        // ===== A thin sheet on the ground behind the wall.
        if (W.k() < 1) {
            double back = 4;
            double front = W.z() + 12;
            // The sheet is laid only when the wall front is more than 8 ahead of the back edge,
            // which means W.z() < -16.
            if (back - front > 8) TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double z = TiburonWaterMotion.lerp(front, back, vv);
                double a = 2 * uu - 1;
                // The sheet narrows from 0.85 to 0.6 of the half width going back and has a wavy
                // edge. It sits 0.3 above the ground.
                return TiburonWaterMotion.v(a * (W.w() / 2) * (0.85 - 0.25 * vv) *
                        (0.92 + 0.08 * Math.sin(z * 0.2 + uu * 5)),
                        0.3, z);
            }, 14, 4, TiburonWaterMotion.Opts.o().kind(6).cell(7).edges(15)
                    .a(0.55 * (1 - W.k())).r(0.31).scroll(-t * 3).g(0.2)
                    .k((uu, vv) -> TiburonWaterMotion.clamp(vv * 1.2 - 0.6 + W.k(), 0, 1)));
        }

        // Three lanes of small crowns along the path, then a big splash where the wall lands.
        for (double d = 16; d <= 160 + 1e-6; d += 16) {
            double age = u - d / Trident.SPEED;
            if (age < 0 || age > 12) continue;
            TiburonMoveMath.Trident.Wall wd = TiburonMoveMath.Trident.wall(d / Trident.SPEED);
            for (double lane : new double[]{-0.38, 0.0, 0.38}) {
                // Lanes at 0.38 of the width sit 72 * 0.38² ≈ 10.4 further back, matching the bend
                // in wallAt, where x = 0.38 * w is a = 0.76 and 18 * 0.76² ≈ 10.4. Each lane's
                // seed is shifted by ±19.
                crown(quads, seed + (int) d + (int) Math.round(lane * 50),
                        TiburonWaterMotion.v(lane * wd.w(), 0, -d + 18.0 * lane * lane * 4), 3, 8,
                        14 * (1 - age / 12), 7, TiburonWaterMotion.easeOut(age / 2.5), TiburonWaterMotion.smooth(3, 11, age),
                        TiburonWaterMotion.Opts.o().cell(4).kind(1));
            }
            TiburonWaterMotion.spray(sprites, seed + (int) d * 3, TiburonWaterMotion.v(0, 3, -d),
                    TiburonWaterMotion.v(0, 1, 0.3), 5, age, TiburonWaterMotion.Opts.o()
                            .speed(3.5).spread(0.6).life(10).size(2.6));
        }
        {

            // The big landing starts at the wall's fly time and lasts 22 ticks at z = -170 in the
            // wall frame, with a crown, a spray and two ripples 4 ticks apart.
            double transfer = W.fly();
            double age = u - transfer;
            if (age >= 0 && age < 22) {
                double[] cc = TiburonWaterMotion.v(0, 0, -170);
                crown(quads, seed + 91, cc, 18, 44, 40, 18,
                        TiburonWaterMotion.easeOut((age + 0.5) / 3), TiburonWaterMotion.smooth(4, 16, age),
                        TiburonWaterMotion.Opts.o().cell(6).kind(1).g(0.3).lean(0.3).sprites(sprites));
                TiburonWaterMotion.spray(sprites, seed + 92,
                        TiburonMoveMath.add(cc, TiburonWaterMotion.v(0, 8, 0)),
                        TiburonMoveMath.norm(TiburonWaterMotion.v(0, 1, -0.5)), 36, age,
                        TiburonWaterMotion.Opts.o().speed(8).spread(1.4).life(16).size(3.5).gravity(0.35));
                for (int k = 0; k < 2; k++) {
                    double vv = (age - k * 4) / 16.0;
                    if (vv > 0 && vv < 1) {
                        ripple(quads, seed + 93 + k, cc, 24 + 70 * vv, 4, 0.8 * (1 - vv * vv));
                    }
                }
            }
        }
    }

    /** Wall profile at {@code uu}: x, z, height and overhang. */
    private static double[] wallAt(Wall W, double uu) {
        // a runs from -1 at one flank to 1 at the other. The height drops to half at the flanks,
        // the front curves back by 18 there, and the overhang is 0.35 of the local height. At uu =
        // 0.75, a = 0.5 gives 0.956h and z 4.5 behind W.z().
        double a = 2 * uu - 1;
        double hh = W.h() * (1 - 0.5 * Math.pow(Math.abs(a), 3.5));
        return new double[]{a * W.w() / 2, W.z() - 18 * a * a, hh, 0.35 * hh};
    }

    // ================================================================== Tsunami ==
    // Grids are sampled across the wave's width (u) and along its profile (vv).

    static Frame tsunami(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        // 44 columns give 45 wave samples across a width of 240, so x runs from -120 to 120.
        final int NU = 44;
        final double W = 240;

        // ===== Sheets and streaks running over the ground ahead of the wave. =====
        if (t >= 1 && t < 34) {

            // Sheets and streaks fade out between ticks 28 and 34.
            double fade = 1 - TiburonWaterMotion.smooth(28, 34, t);
            for (int k = 0; k < 5; k++) {
                // Five sheets loop every 1 / 0.055 ≈ 18.2 ticks, spaced a fifth of a loop apart,
                // each moving from z -112 to 108.
                double u = (t * 0.055 + k / 5.0) % 1.0;
                double z = TiburonWaterMotion.lerp(-112, 108, TiburonWaterMotion.easeIn(u));
                // Alpha follows a sine bell across each loop, fades in over ticks 1 to 6 and
                // follows the overall fade. Sheets at or below 0.03 are skipped.
                double a = 0.8 * Math.sin(Math.PI * u) * fade * TiburonWaterMotion.smooth(1, 6, t);
                if (a <= 0.03) continue;
                // Final copies for the lambda.
                final int kk = k;
                final double uu = u;

                // Each sheet widens from 0.75 to the full width over its loop and sits 0.08 above
                // the ground, with two sine terms making its leading edge ragged.
                TiburonWaterMotion.surface(quads, (x, z2) -> TiburonWaterMotion.v(
                        (x - 0.5) * W * (0.75 + 0.25 * uu), 0.08,
                                z + z2 * 4 + 6 * Math.sin(x * 11 + kk * 1.7) + 3 * Math.sin(x * 27 + kk)), 32, 1,
                        TiburonWaterMotion.Opts.o().kind(6).cell(7).a(a * 0.55)
                                .r(TiburonMoveMath.rand(seed, k, 101)) .edges(15).g(0.3));
            }

            for (int i = 0; i < 26; i++) {
                // Twenty-six streaks loop every 1 / 0.07 ≈ 14.3 ticks from random starts across 80
                // percent of the width, arcing up to 4 high.
                double u = (t * 0.07 + TiburonMoveMath.rand(seed, i, 102)) % 1.0;

                double x = (TiburonMoveMath.rand(seed, i, 103) - 0.5) * W * 0.8;
                double z = TiburonWaterMotion.lerp(-96, 106, TiburonWaterMotion.easeIn(u));

                double y = 1 + 3 * Math.sin(Math.PI * u);
                if (fade > 0.1) TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(x, y , z), 1.5, 4,
                        TiburonWaterMotion.Opts.o().kind(5).axis(TiburonWaterMotion.v(0, 0.15, 1))
                                .r(0.5).g(0.3));
            }
        }
        // ===== The wave body, its lip, the crest rolling over, the drain behind it, and the
        // crashes of each lobe. =====
        if (!(t < 4) && !(t >= 86)) {

            // Each column is sampled once per frame; waveAt and lipAt blend between these columns
            // instead of calling TiburonMoveMath again.
            Wave[] S = new Wave[NU + 1];
            for (int i = 0; i <= NU; i++) S[i] = TiburonMoveMath.Tsunami.at((i / (double) NU - 0.5) * W, t);

            // Texture scroll shared by the wave surfaces at different rates.
            double flow = t * 4;
            // The lip curve of every column.
            final int LN = 10;
            // lip(s, n) is read at indices 0 to n by the code below; each lip point is a (y, z)
            // pair, and lipAt supplies x.
            Lip[] lips = new Lip[NU + 1];
            for (int i = 0; i <= NU; i++) {
                final Wave s = S[i];
                lips[i] = TiburonMoveMath.Tsunami.lip(s, LN);
            }
            // The wave top: the back slope rising to the crest.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                Wave s = waveAt(S, u);

                double back = s.h() * (1.7 - 0.8 * s.back()) + 24;
                return TiburonWaterMotion.v((u - 0.5) * W,
                        s.h() * Math.pow(Math.sin(vv * Math.PI / 2), 1.4),
                        s.z() + back * (1 - vv));
            }, NU, 8, TiburonWaterMotion.Opts.o().kind(0).cell(11)
                    .edges(3).r(0.37).scroll(-flow).g(0.1));
            // The hollow under the overhang.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                // Hangs from the first inner lip point down to the ground. It bulges back by up to
                // 0.22 * h * curl mid-way and moves back 0.12h at the base.
                Wave s = waveAt(S, u);

                double[] ui = lipAt(lips, u, 0, true);

                double y = ui[1] * (1 - vv);

                double hollow = s.h() * 0.22 * s.c() *
                        Math.sin(Math.PI * Math.min(1, vv * 1.3));
                return TiburonWaterMotion.v((u - 0.5) * W,
                        y, ui[2] + hollow * (1 - vv * 0.3) - s.h() * 0.12 * vv * vv);
            }, NU, 6, TiburonWaterMotion.Opts.o().kind(2).cell(11)
                    .edges(3).r(0.53).scroll(flow * 0.6).g(0.1));
            // The face along the lip curve; breaks up with each column's k.
            Breaking lipK = (u, vv) -> TiburonWaterMotion.clamp(
                    waveAt(S, u).k() * 1.5 - (1 - vv) * 0.6, 0, 1);
            // Each of the LN - 2 rows picks lip point round(vv * (LN - 2)), so the face follows
            // outer points 0 to 8.
            TiburonWaterMotion.surface(quads, (u, vv) ->
                    lipAt(lips, u, (int) Math.round(vv * (LN - 2)), false), NU, LN - 2,
                    TiburonWaterMotion.Opts.o().kind(0).cell(9).edges(3).r(0.61).scroll(-flow * 1.3).g(0.2).k(lipK));
            // The inner side of the lip.
            TiburonWaterMotion.surface(quads, (u, vv) -> lipAt(lips, u, (int) Math.round(vv * LN), true), NU, LN,
                    TiburonWaterMotion.Opts.o().kind(2).cell(9).edges(0).r(0.67).scroll(-flow * 1.3).g(0.1).k(lipK));
            // Foam over the top of the face.
            TiburonWaterMotion.surface(quads, (u, vv) -> lipAt(lips, u, 8 + (int) Math.round(vv * 2), false),
                    NU, 2, TiburonWaterMotion.Opts.o().kind(1).cell(5)
                    .edges(8).r(0.71).scroll(-flow * 1.6).g(0.45)
                    .k((u, vv) -> TiburonWaterMotion.clamp(waveAt(S, u).k() * 1.6 - 0.1, 0, 1)));
            // A bright rim strand along the base of the lip.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                // With one row, vv rounds to point 0 or 1, giving a thin strip at the lip base
                // raised by 1.
                double[] p = lipAt(lips, u, (int) Math.round(vv), false);
                return TiburonWaterMotion.v(p[0], p[1] + 1, p[2]);
            }, NU, 1, TiburonWaterMotion.Opts.o().kind(1).cell(4)
                    .edges(0).r(0.19).scroll(-flow * 1.5).g(0.35)
                    .k((u, vv) -> TiburonWaterMotion.clamp(waveAt(S, u).k() * 1.6 - 0.1, 0, 1)));
            // ===== The roll at the toe of the wave. =====
            if (t > 32) {

                // The roll grows in over ticks 32 to 36. Its radius is (5 + 8L) times that ramp,
                // plus a bump of up to 18L that rises while a column's k is below 0.5 and fades
                // once it passes 0.6.
                double roll = TiburonWaterMotion.smooth(32, 36, t);
                TiburonWaterMotion.surface(quads, (u, vv) -> {
                    Wave s = waveAt(S, u);

                    // Half circle rolling forward from the toe.
                    double toe = lipAt(lips, u, 0, true)[2] - s.h() * 0.12;
                    // The half circle starts at the toe (a = 0) and ends 1.2R + 0.2 high back
                    // above it (a = π). It reaches 0.9R ahead at the middle.
                    double a = vv * Math.PI;
                    double R = (5 + 8 * s.L()) * roll + 18 * s.L()
                            * TiburonWaterMotion.smooth(0, 0.5, s.k())
                            * (1 - TiburonWaterMotion.smooth(0.6, 1, s.k()));
                    return TiburonWaterMotion.v((u - 0.5) * W,
                            R * (1 - Math.cos(a)) * 0.6 + 0.2, toe - R * Math.sin(a) * 0.9 - 2);
                }, NU, 4, TiburonWaterMotion.Opts.o().kind(1).cell(5)
                        .edges(0).r(0.83).scroll(-flow * 2).g(0.25)
                        .k((u, vv) -> TiburonWaterMotion.clamp((waveAt(S, u).k() - 0.6) * 2.5, 0, 1)));
                // Four coils tumbling in the roll.
                if (t > 37) for (int j = 0; j < 4; j++) {
                    final int jj = j;
                    TiburonWaterMotion.surface(quads, (u, vv) -> {
                        Wave s = waveAt(S, u);

                        double toe = lipAt(lips, u, 0, true)[2] - s.h() * 0.12;
                        double R = (8 + s.h() * 0.32) * Math.max(0.05, s.roll());
                        double cy = R * 1.05, cz = toe - R * 0.55;
                        double ph = t * 0.85 + jj * Math.PI / 2 + 0.6 * Math.sin(u * 7 + jj) + vv * 1.2;
                        return TiburonWaterMotion.v((u - 0.5) * W, cy + R * Math.cos(ph), cz - R * Math.sin(ph));
                    }, NU, 3, TiburonWaterMotion.Opts.o().kind(1).cell(5)
                            .edges(12).r(0.13 + j * 0.17).scroll(-flow * 2).g(0.3)
                            .k((u, vv) -> TiburonWaterMotion.clamp(1.15 - waveAt(S, u).roll() * 1.6 +
                                    0.2 * Math.sin(u * 23 + jj * 2.1), 0, 1)));
                }
            }
            // ===== The water sheet behind the wave, draining away. =====

            if (t > 32) {

                // The sheet runs from just behind the wave back to z 132. max(back, from) keeps
                // the length from going negative once the wave's back passes 132. Alpha drops from
                // 0.6 to 0.24 as it drains over ticks 38 to 86.
                double from = 132, drain = TiburonWaterMotion.smooth(38, 86, t);
                TiburonWaterMotion.surface(quads, (u, vv) -> {
                    Wave s = waveAt(S, u);

                    double back = s.z() + s.h() * 1.7 + 20;
                    double z = TiburonWaterMotion.lerp(back, Math.max(back, from), vv);
                    // A mix of three sines makes the sheet's width ragged along z, between roughly
                    // 0.57 and 1.03 of the full width.
                    double ragged = 0.8 + 0.12 * Math.sin(z * 0.045 + u * 3)
                            + 0.07 * Math.sin(z * 0.11 + 1.7) + 0.04 * Math.sin(z * 0.3 + u * 7);
                    return TiburonWaterMotion.v((u - 0.5) * W * ragged * (1 - 0.15 * vv), 0.3, z);
                }, 22, 6, TiburonWaterMotion.Opts.o().kind(6).cell(9)
                        .edges(15).a(0.6 * (1 - drain * 0.6)).r(0.29)
                        .scroll(-flow ).g(0.2)
                        .k((u, vv) -> TiburonWaterMotion.clamp(
                                drain * 1.6 - (1 - vv) * 0.8
                                        + 0.25 * Math.abs(u - 0.5), 0, 1)));
            }
            // ===== Spray rising off the crest and droplets off the lip. =====
            for (int i = 0; i < 40; i++) {
                // Forty spray sites spread across the width with jitter; columns lower than 20 or
                // with k above 0.8 are skipped.
                double u = (i + TiburonMoveMath.rand(seed, i, 104)) / 40.0;


                Wave s = waveAt(S, u);

                // The outer lip tip comes from a 4-point lip, read as (y, z).
                Lip tip = TiburonMoveMath.Tsunami.lip(s, 4); double[] tl = tip.out()[4];

                if (s.h() < 20 || s.k() > 0.8) continue;

                // Each site cycles every 1 / 0.35 ≈ 2.9 ticks. Crest spray rises 22 * (0.5 + L)
                // and moves back 20 over one cycle.
                double ph = (t * 0.35 + TiburonMoveMath.rand(seed, i, 105)) % 1;

                // Crest spray.

                double[] crest = TiburonWaterMotion.v((u - 0.5) * W,
                        s.h() + 4 + ph * 22 * (0.5 + s.L()), s.z() + 6 + ph * 20);
                TiburonWaterMotion.sprite(sprites, crest, 2, 6 + 6 * ph,
                        TiburonWaterMotion.Opts.o().kind(5)
                                .axis(TiburonMoveMath.norm(TiburonWaterMotion.v(0, 0.7, 1)))
                                .r(0.5).g(0.5));
                // Droplets falling from the lip where it curls.
                if (s.c() > 0.35) TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v((u - 0.5) * W,
                                Math.max(0.5, tl[0] - ph * 18), tl[1] - 3),
                        2.5, 3.5, TiburonWaterMotion.Opts.o().kind(3).r(0.5).g(0.3));
            }
            // ===== Each lobe crashes: crowns where it lands, spray, ripples, then a second
            // landing later. =====
            for (int i = 0; i < TiburonMoveMath.Tsunami.LOBES.length; i++) {
                // Each lobe row gives x at index 0, a size scale at index 2 and a crash delay
                // after tick 38 at index 4. A lobe is drawn from 1 tick before its crash to 36
                // ticks after.
                final double[] l = TiburonMoveMath.Tsunami.LOBES[i];
                final double SC = l[2];
                final double crashAt = 38 + l[4];
                final double age = t - crashAt;
                if (age < -1 || age > 36) continue;
                if (age < 22) {


                    // The landing is at the z of lip point 9 at the crash time, on the ground at
                    // the lobe's x.
                    final Lip L0 = TiburonMoveMath.Tsunami.lip(TiburonMoveMath.Tsunami.at(l[0], crashAt), 9);
                    final double[] land = TiburonWaterMotion.v(l[0], 0,  L0.out()[9][1]);
                    // Growth is offset by 1 so the crown starts forming at age -1, just before the
                    // crash.
                    final double grow = TiburonWaterMotion.easeOut((age + 1) / 4);
                    crown(quads, seed + 20 + i, land, 26, 80 * SC, 84 * SC, 22, grow,
                            TiburonWaterMotion.smooth(4, 16, age), TiburonWaterMotion.Opts.o().cell(6).sprites(sprites)
                                    .lean(0.4).kind(1).g(0.2));
                    // A second, smaller crown lands 18 closer to the front (z - 18) and grows a
                    // little later.
                    crown(quads, seed + 30 + i, TiburonMoveMath.add(land, TiburonWaterMotion.v(0, 0, -18)),
                            18, 42 * SC, 44 * SC, 16, TiburonWaterMotion.easeOut((age + 0.5) / 3),
                            TiburonWaterMotion.smooth(3, 12, age),
                            TiburonWaterMotion.Opts.o().cell(6).lean(0.2));
                    // Blobs thrown up and out from the landing.
                    for (int b = 0; b < 16 && age >= 0; b++) {

                        // Sixteen blobs each start up to 6 ticks late and live 16 ticks. They fly
                        // out 20 to 80 and climb from 10 to 60.
                        double u = (age - TiburonMoveMath.rand(seed, i * 16 + b, 106) * 6) / 16;
                        if (u < 0 || u > 1) continue;

                        double a = TiburonMoveMath.rand(seed, i * 16 + b, 107) * 2 * Math.PI;
                        double r = 20 + 60 * TiburonWaterMotion.easeOut(u) * TiburonMoveMath.rand(seed, i * 16 + b, 108);
                        double sz = (5 + 6 * TiburonMoveMath.rand(seed, i * 16 + b, 109)) *
                                (1 - TiburonWaterMotion.smooth(0.7, 1, u));

                        TiburonWaterMotion.sprite(sprites, TiburonMoveMath.add(land, TiburonWaterMotion.v(Math.cos(a) * r, 10 + 50 * u,
                                Math.sin(a) * r)), sz, sz, TiburonWaterMotion.Opts.o().kind(4).r(0.5).g(0.4));
                    }
                    if (age  >= 0)
                        TiburonWaterMotion.spray(sprites, seed + 40 + i, TiburonMoveMath.add(land, TiburonWaterMotion.v(0, 10 , 0)),
                                TiburonMoveMath.norm(TiburonWaterMotion.v(0, 1, -0.35)), 60, age,
                                TiburonWaterMotion.Opts.o().speed(10).spread(1.6).life(20).size(4.5).gravity(0.35));
                    // Two ripples 4 ticks apart, each 16 ticks long, grow from radius 30 to 120.
                    for (int k = 0; k < 2 && age >= 0; k++) {
                        double uu = (age - k * 4) / 16;
                        if (uu <= 0 || uu >= 1) continue;
                        ripple(quads, seed + 50 + i * 3 + k, land,
                                30 + 90 * uu, 4, 0.8 * (1 - uu * uu));
                    }
                }
                // Spray off the wave face a few ticks after the crash.
                double up = age - 4;
                if (up >= 0 && up < 20) {
                    Wave s = TiburonMoveMath.Tsunami.at(l[0], crashAt + 4);
                    TiburonWaterMotion.spray(sprites, seed + 60 + i, TiburonWaterMotion.v(l[0], s.h() * 0.5, s.z() - s.h() * 0.3),
                            TiburonMoveMath.norm(TiburonWaterMotion.v(0, 1, -0.6)), 48, up,
                            TiburonWaterMotion.Opts.o().speed(9).spread(1.1).life(18).size(4.0).gravity(0.4));
                }
                // A second landing further along, 14 ticks after the first.
                double last = age  - 14;
                if (last >= -1 && last < 22) {

                    final Lip L1 = TiburonMoveMath.Tsunami.lip(TiburonMoveMath.Tsunami.at(l[0], crashAt + 14), 9);
                    final double[] land = TiburonWaterMotion.v(l[0], 0, L1.out()[9][1]);
                    crown(quads, seed + 70 + i, land, 22, 64 * SC, 60 * SC, 18,
                            TiburonWaterMotion.easeOut((last + 1) / 4), TiburonWaterMotion.smooth(4, 16, last),
                            TiburonWaterMotion.Opts.o().cell(6).sprites(sprites).lean(0.35).kind(1).g(0.2));


                    if (last >= 0) {

                        TiburonWaterMotion.spray(sprites, seed + 80 + i, TiburonMoveMath.add(land, TiburonWaterMotion.v(0, 8, 0)),
                                TiburonMoveMath.norm(TiburonWaterMotion.v(0, 1, -0.4)), 40, last,
                                TiburonWaterMotion.Opts.o().speed(8).spread(1.5).life(18).size(4.0).gravity(0.35));
                        double uu = last / 18.0;
                        if (uu < 1) ripple(quads, seed + 90 + i, land, 30 + 80 * uu, 4, 0.8 * (1 - uu * uu));
                    }
                }
            }
            // Both returns give the same frame contents; the tsunami builds no bands.
            return new Frame(quads, sprites, new ArrayList<>());
        }
        return new Frame(quads, sprites, new ArrayList<>());
    }

    /** The wave sampled at any u (pre-computed columns, lerped). */
    private static Wave waveAt(Wave[] S, double u) {
        // u from 0 to 1 maps onto the 44 column gaps; the index is capped at n - 1 so u = 1 gives
        // the last pair with weight 1. For example, u = 0.5 gives f = 22, i = 22, r = 0 and
        // exactly S[22]. All seven Wave fields are blended in constructor order.
        int n = S.length - 1;
        double f = u * n;
        int i = Math.min(n - 1, (int) Math.floor(f));
        double r = f - i;
        Wave a = S[i], b = S[i + 1];
        return new Wave(TiburonWaterMotion.lerp(a.h(), b.h(), r), TiburonWaterMotion.lerp(a.c(), b.c(), r),
                TiburonWaterMotion.lerp(a.z(), b.z(), r), TiburonWaterMotion.lerp(a.k(), b.k(), r),
                TiburonWaterMotion.lerp(a.L(), b.L(), r), TiburonWaterMotion.lerp(a.roll(), b.roll(), r),
                TiburonWaterMotion.lerp(a.back(), b.back(), r));
    }

    /** Lip point j (inner or outer curve) at u, lerped between columns. */
    private static double[] lipAt(Lip[] lips, double u, int j, boolean inner) {
        // Uses the same indexing as waveAt. The x is rebuilt from u using the width 240, so it
        // must match W in tsunami for the lip to line up with the wave.
        int n = lips.length - 1;
        double f = u * n;
        int i = Math.min(n - 1, (int) Math.floor(f));
        double r = f - i;
        double[] a = inner ? lips[i].inner()[j] : lips[i].out()[j];
        double[] b = inner ? lips[i + 1].inner()[j] : lips[i + 1].out()[j];
        return TiburonWaterMotion.v((u - 0.5) * 240, TiburonWaterMotion.lerp(a[0], b[0], r), TiburonWaterMotion.lerp(a[1], b[1], r));
    }

    // ================================== Ola Azul ==

    /** The Ola Azul swing arc, scaled about a fixed centre by {@code grow} and moved by {@code off} and {@code fly}. */
    private static Arc olaArc(Ctx ctx, double upto, double[] off, double grow, double[] fly) {
        // Samples every 0.1 tick from 7.9 up to the lesser of upto and 9.6, so 18 samples for the
        // full swing. An upto below 8.0 yields only one sample and returns null.
        List<double[][]> samples = new ArrayList<>();
        for (double s = 7.9; s <= Math.min(upto, 9.6) + 1e-6; s += 0.1) samples.add(ctx.blade(s));
        if (samples.size() < 2) return null;
        // A fixed centre at (0, 20, -6) in front of the caster; the arc is scaled about it by 1.35
        // * grow before moving.
        double[] centre = TiburonWaterMotion.v(0, 20, -6);
        double[][] pts = new double[samples.size()][], out = new double[samples.size()][];
        double[] widths = new double[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            double[][] b = samples.get(i);
            double[] d = TiburonMoveMath.sub(b[0], b[1]);
            double vv = (double) i / (samples.size() - 1);
            double[] inner = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, 0.6));
            double[] outer = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, 1.45));
            // The taper maps vv into 0.04 to 0.96 with power 1.3, so the ends are thinner than the
            // Trident arc's.
            double taper = Math.pow(Math.sin(Math.PI *
                    TiburonWaterMotion.clamp(0.04 + 0.92 * vv, 0, 1)), 1.3);
            double[] mid = TiburonMoveMath.add(centre, TiburonMoveMath.mul(TiburonMoveMath.sub(
                    TiburonMoveMath.mul(TiburonMoveMath.add(inner, outer), 0.5), centre), 1.35 * grow));
            // off places the arc at the end of the dash, and fly carries it away afterwards.
            pts[i] = TiburonMoveMath.add(TiburonMoveMath.add(mid, off), fly);
            widths[i] = TiburonMoveMath.len(TiburonMoveMath.sub(outer, inner)) * taper * 1.35 * grow;
            out[i] = TiburonMoveMath.norm(d);
        }
        return new Arc(pts, widths, out);
    }

    static Frame olaAzul(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        List<Band> bands = new ArrayList<>();
        // Every effect carried with the wielder is offset by the current dash distance along -z.
        double dist = TiburonMoveMath.OlaAzul.distance(ctx.target);
        double[] off = TiburonWaterMotion.v(0, 0, -TiburonMoveMath.OlaAzul.dash(t, dist));

        // Water forming along the blade, carried with the dash.
        if (t >= 0.5 && t < 9.6) {
            double[][] b = ctx.blade(t);
            double[] d = TiburonMoveMath.sub(b[0], b[1]);
            // Water climbs the blade over ticks 0.5 to 3.5 from 10 to 105 percent of its length.
            // Width peaks at 7 mid-blade, and the whole strip moves with the dash.
            double form = TiburonWaterMotion.smooth(0.5, 3.5, t);
            List<double[]> pts = new ArrayList<>();
            List<Double> widths = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                double u = i / 10.0;
                if (u > form * 1.05) {
                    break;
                }
                pts.add(TiburonMoveMath.add(TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, 0.1 + 0.95 * u)), off));
                widths.add(6.0 * Math.sin(Math.PI * TiburonWaterMotion.clamp(u * 0.9 + 0.05, 0, 1)) + 1.0);
            }
            TiburonWaterMotion.band(bands, pts.toArray(new double[0][]), widths.stream().mapToDouble(Double::doubleValue).toArray(), null,
                    TiburonWaterMotion.Opts.o().kind(0).cell(5).scroll(-t * 4).r(0.4).g(0.9).lift(4));
            if (t < 5) {
                double[] axis = TiburonMoveMath.norm(d), side = TiburonMoveMath.across(axis, TiburonWaterMotion.v(1, 0, 0)), up2 = TiburonMoveMath.cross(axis, side);
                for (int i = 0; i < 10; i++) {
                    // Droplets spiral up the blade every 5 ticks (0.2 per tick) while their circle
                    // shrinks from 11 to 2. This runs only before tick 5.
                    double u = (t * 0.2 + i / 10.0) % 1.0;
                    double a = u * 9 + i;
                    double r = 9 * (1 - u) + 2;
                    double[] p = TiburonMoveMath.add(TiburonMoveMath.add(TiburonMoveMath.add(b[1],
                                    TiburonMoveMath.mul(d, 0.2 + 0.7 * u)),
                            TiburonMoveMath.add(TiburonMoveMath.mul(side, Math.cos(a) * r),
                                    TiburonMoveMath.mul(up2, Math.sin(a) * r))), off);
                    TiburonWaterMotion.sprite(sprites, p, 2, 2.5,
                            TiburonWaterMotion.Opts.o().kind(i % 3 != 0 ? 3 : 7).r(TiburonMoveMath.rand(seed, i, 151)).g(0.7));
                }
            }
        }

        // The splash where the dash sets off.
        double burst = t - 4;
        // From tick 4 to 18: two ripples 2 ticks apart, each 10 ticks long, grow from radius 8 to
        // 52. A small crown and a spray go off just behind the start point.
        if (burst >= 0 && burst < 14) {
            for (int k = 0; k < 2; k++) {
                double u = (burst - k * 2) / 10.0;
                if (u > 0 && u < 1) {
                    ripple(quads, seed + 160 + k, TiburonWaterMotion.v(0, 0, 0),
                            8 + 44 * TiburonWaterMotion.easeOut(u), 3, 0.85 * (1 - u * u));
                }
            }
            crown(quads, seed + 161, TiburonWaterMotion.v(0, 0, 2), 6, 16, 16, 11,
                    TiburonWaterMotion.easeOut((burst + 0.5) / 2.5), TiburonWaterMotion.smooth(2, 9, burst),
                    TiburonWaterMotion.Opts.o().cell(4).kind(1).g(0.3));
            TiburonWaterMotion.spray(sprites, seed + 162, TiburonWaterMotion.v(0, 4, 4),
                    TiburonMoveMath.norm(TiburonWaterMotion.v(0, 0.5, 1)), 18, burst,
                    TiburonWaterMotion.Opts.o().speed(5).spread(1).life(10).size(2.8));
        }

        // The water streaming around and behind the wielder during the dash.
        double run = TiburonWaterMotion.smooth(3.7, 4.5, t) * (1 - TiburonWaterMotion.smooth(8, 10.5, t));
        if (run > 0.02) {
            // Central difference over half a tick, doubled, gives dash speed in units per tick.
            double speed = (TiburonMoveMath.OlaAzul.dash(t + 0.25, dist) - TiburonMoveMath.OlaAzul.dash(t - 0.25, dist)) * 2;
            // The tail lengthens with speed and is capped at 86; a speed of 20 gives 16 + 32 = 48.
            double L = 16 + Math.min(70, speed * 1.6);
            // A twisting tube around the wielder at height about 16. It narrows from 13 to 5 going
            // back along +z over L and is scaled between 0.6 and 1 by the envelope.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                double a = u * 2 * Math.PI + vv * 1.4 - t * 0.6;
                double r = (13 - 8 * vv) * (0.6 + 0.4 * run);
                return TiburonMoveMath.add(off, TiburonWaterMotion.v(Math.cos(a) * r,
                        16 + Math.sin(a) * r * 1.25 - 4 * vv, 4 + vv * L));
            }, 16, 5, TiburonWaterMotion.Opts.o().kind(0).cell(5).wrap(true).edges(8).r(0.53).scroll(t * 9).g(0.35)
                    .k((u, vv) -> TiburonWaterMotion.clamp(1 - run * 1.2 + vv * 0.9 + 0.15 * Math.sin(u * 13 + t), 0, 1)));
            // A fin above and behind the wielder at height 21. It reaches up to 17 * run tall at
            // the front, tapers to nothing at the back and trails 4 to 40 behind.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                double h = 17 * run * Math.pow(1 - u, 1.2);
                double back = 4 + u * 24 + vv * vv * 12;
                return TiburonMoveMath.add(off, TiburonWaterMotion.v(0, 21 + vv * h, back));
            }, 6, 4, TiburonWaterMotion.Opts.o().kind(0).cell(4).edges(11).r(0.59).scroll(t * 7).g(0.6)
                    .k((u, vv) -> TiburonWaterMotion.clamp(1 - run * 1.3 + u * 0.4, 0, 1)));
            for (int i = 0; i < 14; i++) {
                // Fourteen streaks ride back along the tube every 1 / 0.6 ≈ 1.7 ticks, stretched
                // more at higher speed.
                double ph = (t * 0.6 + TiburonMoveMath.rand(seed, i, 163)) % 1;
                double a = TiburonMoveMath.rand(seed, i, 164) * 2 * Math.PI;
                double[] p = TiburonMoveMath.add(off,
                        TiburonWaterMotion.v(Math.cos(a) * 11, 16 + Math.sin(a) * 13, 8 + ph * L));
                TiburonWaterMotion.sprite(sprites, p, 1.8, 4 + speed * 0.12,
                        TiburonWaterMotion.Opts.o().kind(5).axis(TiburonWaterMotion.v(0, 0, 1)).r(0.5).g(0.5).a(1));
            }
        }

        // The trail left on the ground along the dash.
        if (t > 4 && t < 24) {
            // The trail runs from 4 out to 6 short of the distance dashed by tick 8, and is drawn
            // only when longer than 4. It fades over ticks 8 to 24.
            double from = 4;
            double to = TiburonMoveMath.OlaAzul.dash(Math.min(t, 8), dist) - 6;
            double fade = TiburonWaterMotion.smooth(8, 24, t);
            if (to > from + 4) TiburonWaterMotion.surface(quads, (u, vv) -> {
                double z = TiburonWaterMotion.lerp(from, to, vv);
                return TiburonWaterMotion.v((u - 0.5) * 12 * (0.5 + 0.5 * vv) *
                        (0.8 + 0.3 * Math.sin(z * 0.3 + u * 4)), 0.3, -z);
            }, 3, 8, TiburonWaterMotion.Opts.o().kind(6).cell(6).edges(15).a(0.45 * (1 - fade)).r(0.33)
                    .scroll(-t * 4).g(0.25)
                    .k((u, vv) -> TiburonWaterMotion.clamp(fade * 1.6 - vv * 0.6
                            + 0.35 * Math.abs(Math.sin(vv * 17 + u * 3)), 0, 1)));
            // Every 12 units passed, a small spray goes off when the dash reaches that point and
            // lasts 10 ticks.
            for (double d = 12; d < TiburonMoveMath.OlaAzul.dash(Math.min(t, 8), dist); d += 12) {
                // The tick the dash passed d.
                double tt = 4 + 4 * (1 - Math.pow(1 - d / dist, 0.45454545454545453));
                double age = t - tt;
                if (age < 0 || age > 10) continue;
                TiburonWaterMotion.spray(sprites, seed + 170 + (int) d, TiburonWaterMotion.v(0, 1, -d),
                        TiburonWaterMotion.v(0, 1, 0.8), 4, age,
                        TiburonWaterMotion.Opts.o().speed(3).spread(0.6).life(8).size(2.4));
            }
        }

        // The slash at the end of the dash, then the arc flying off.
        double[] arrived = TiburonWaterMotion.v(0, 0, -TiburonMoveMath.OlaAzul.dash(8, dist));
        // The sampled arc stops growing at 9.6 but is still drawn until 10.1, while the flying
        // copy starts after 9.6, so both show for half a tick.
        if (t >= 7.9 && t <= 10.1) {
            Arc arc = olaArc(ctx, t, arrived, 1, TiburonWaterMotion.v(0, 0, 0));
            if (arc != null) {
                TiburonWaterMotion.band(bands, arc.pts(), arc.widths(), arc.out(),
                        TiburonWaterMotion.Opts.o().kind(10).cell(7).scroll(-t * 6).r(0.55).g(0.45).edges(0));
            }
        }
        double flyU = t - 9.6;
        if (flyU > 0 && flyU < 11) {
            // Flight progress over 7 ticks. The arc grows to 1.6 times and moves 40 along an
            // up-left-forward direction. It breaks up as f goes from 0.35 to 1.05.
            double f = TiburonWaterMotion.clamp(flyU / 7, 0, 1);
            double[] dir = TiburonMoveMath.norm(TiburonWaterMotion.v(-0.55, 0.45, -0.7));
            Arc arc = olaArc(ctx, 9.6, arrived, TiburonWaterMotion.lerp(1, 1.6, TiburonWaterMotion.easeOut(f)),
                    TiburonMoveMath.mul(dir, 40 * TiburonWaterMotion.easeOut(f)));
            if (arc != null) {
                TiburonWaterMotion.band(bands, arc.pts(), arc.widths(), arc.out(),
                        TiburonWaterMotion.Opts.o().kind(10).cell(7).scroll(-t * 6).r(0.55).g(0.5)
                                .k(TiburonWaterMotion.smooth(0.35, 1.05, f)).edges(0));
                if (f < 0.9) for (double[] end : new double[][]{arc.pts()[0], arc.pts()[arc.pts().length - 1]}) {
                    TiburonWaterMotion.spray(sprites, seed + (int) Math.floor(t) * 11, end, dir, 4,
                            flyU % 1 * 2, TiburonWaterMotion.Opts.o().speed(3).spread(0.6).life(7).size(2.4));
                }
                // Drips fall from every third point once f passes 0.4, which happens at flyU =
                // 2.8. The age (flyU - 2.8) * 1.5 therefore starts at 0 just as they appear.
                if (f > 0.4) for (int i = 0; i < arc.pts().length; i += 3) {
                    TiburonWaterMotion.spray(sprites, seed + 180 + i, arc.pts()[i],
                            TiburonWaterMotion.v(0, -0.3, 0), 2, (flyU - 2.8000000000000003) * 1.5,
                            TiburonWaterMotion.Opts.o().speed(2).spread(1.2).life(10).size(2.2));
                }
            }
        }

        // The hit on a target the dash reached.
        double hitAge = t - 9;
        // The hit counts when the target's ground distance is less than 49.6 beyond the dash
        // distance. From tick 9 a flash and spray go off 18 up and 4 back from the target.
        boolean struck = Math.hypot(ctx.target[0], ctx.target[2]) - dist < 49.6;
        if (struck && hitAge >= 0) {
            double[] c = TiburonMoveMath.add(ctx.target, TiburonWaterMotion.v(0, 18, 4));
            if (hitAge < 10) {
                TiburonWaterMotion.sprite(sprites, c, 14 + 24 * TiburonWaterMotion.easeOut(hitAge / 3),
                        18 + 30 * TiburonWaterMotion.easeOut(hitAge / 3),
                        TiburonWaterMotion.Opts.o().kind(9).r(0.37).cell(7).k(TiburonWaterMotion.smooth(2, 9, hitAge)).g(0.7));
            }
            TiburonWaterMotion.spray(sprites, seed + 190, c,
                    TiburonMoveMath.norm(TiburonWaterMotion.v(-0.6, 0.7, -0.3)), 26, hitAge,
                    TiburonWaterMotion.Opts.o().speed(6).spread(1.1).life(14).size(3));
        }
        return new Frame(quads, sprites, bands);
    }

    // ================================== Cascada ==

    public static final class Cascada {
        /**
         * The literals in cascada and funnelRadius match these constants. The column falls from
         * SKY between GATHER and IMPACT, and the funnel rises H. Its radius runs from BASE_R at
         * the base to WAIST_R at WAIST to LIP_R at the top. END matches the default cascadaEnd.
         */
        public static final double GATHER = 8, IMPACT = 12, END = 112, FALL = 18;
        public static final double SKY = 352, R = 128, H = 288;
        public static final double COL_R = 34, BASE_R = 54, WAIST_R = 38, WAIST = 0.28, LIP_R = 96;
        public static final double RISE = 12, HOLES = 0.22;

        private Cascada() {
        }
    }

    /** The funnel's radius at height fraction vv: narrowest at the waist, widest at the top. */
    static double funnelRadius(double vv) {
        // Both branches meet at 38 at vv = 0.28. The value is 38 + 16 = 54 at vv = 0 and 38 + 58 =
        // 96 at vv = 1. At vv = 0.64, 0.5^1.7 ≈ 0.308 gives about 55.9.
        return vv < 0.28 ? 38 + 16 * Math.pow(1 - vv / 0.28, 2)
                : 38 + 58 * Math.pow((vv - 0.28) / 0.72, 1.7);
    }

    static Frame cascada(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        List<Band> bands = new ArrayList<>();
        // Built on flat ground, with build lifting the result to the target's height. after counts
        // from the impact at tick 12, and ending counts from cascadaEnd.
        double[] c = TiburonWaterMotion.v(ctx.target[0], 0, ctx.target[2]);
        double after = t - 12;
        double ending = Math.max(0, t - ctx.cascadaEnd);

        // Gathering: rings closing on the target and a whirl forming high above.
        if (t < 14) {
            // Before tick 14, a ring of radius 128 fades in around the target. Three rings close
            // in, 2.5 ticks apart, from radius 132 to 10, and a whirl up to 50 wide forms at
            // height 352.
            double f = TiburonWaterMotion.smooth(0, 6, t);
            ripple(quads, seed, c, 128, 3, 0.9 * f, TiburonWaterMotion.Opts.o().segments(96));
            for (int k = 0; k < 3; k++) {
                double u = TiburonWaterMotion.clamp((t + k * 2.5) / 13, 0, 1);
                ripple(quads, seed + k + 1, c, 122 * (1 - u) + 10, 3, 0.8 * Math.sin(Math.PI * u),
                        TiburonWaterMotion.Opts.o().segments(72));
            }
            double R = 50 * TiburonWaterMotion.smooth(0, 8, t);
            if (R > 1) TiburonWaterMotion.surface(quads, (u, vv) -> {
                double a = u * 2 * Math.PI + vv * 3 + t * 0.3;
                double r = R * (1 - vv);
                return TiburonWaterMotion.v(c[0] + r * Math.cos(a), 352 - 6 * vv, c[2] + r * Math.sin(a));
            }, 32, 5, TiburonWaterMotion.Opts.o().kind(0).cell(8).wrap(true).edges(4).r(0.33).g(0.2).scroll(t * 4));
        }

        // The column falling from the sky.
        if (t >= 8 && t < 18) {
            // The column's bottom falls from 352 with a cubic ease and reaches the ground at tick
            // 12; at tick 10, u = 0.5 gives 352 * 0.875 = 308.
            double u = TiburonWaterMotion.clamp((t - 8) / 4, 0, 1);
            double bottom = 352 * (1 - u * u * u);
            // After impact the column breaks up over 6 ticks, bottom first, because vv lowers the
            // breakup toward the top.
            double k = after > 0 ? TiburonWaterMotion.smooth(0, 6, after) : 0;
            TiburonWaterMotion.surface(quads, (uu, vv) -> {
                double a = uu * 2 * Math.PI + t * 0.2;
                double r = 34 * (1 + 0.15 * (1 - vv));
                return TiburonWaterMotion.v(c[0] + r * Math.cos(a), TiburonWaterMotion.lerp(bottom, 352, vv),
                        c[2] + r * Math.sin(a));
            }, 28, 12, TiburonWaterMotion.Opts.o().kind(0).cell(10).wrap(true).edges(4).scroll(t * 14).r(0.12).g(0.15)
                    .k((uu, vv) -> TiburonWaterMotion.clamp(k * 1.5 - vv * 0.5, 0, 1)));
            // Streaks trail along the column only while it is still falling, just outside its
            // radius of 34.
            if (after < 0) {
                for (int i = 0; i < 16; i++) {
                    double a = TiburonMoveMath.rand(seed, i, 101) * 2 * Math.PI;
                    TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(c[0] + Math.cos(a) * 37,
                                    bottom + 10 + TiburonMoveMath.rand(seed, i, 102) * 60, c[2] + Math.sin(a) * 37),
                            2, 10, TiburonWaterMotion.Opts.o().kind(5).axis(TiburonWaterMotion.v(0, 1, 0)).r(0.5).g(0.6));
                }
            }
        }

        // Impact on the ground.
        if (after >= 0) {
            // At impact, two crowns go off, the outer one 2 ticks late. Four ripples 3 ticks apart
            // grow to radius 178, and an 80-particle spray rises.
            crown(quads, seed, c, 36, 84, 86, 18, TiburonWaterMotion.easeOut(after / 4),
                    TiburonWaterMotion.smooth(5, 18, after),
                    TiburonWaterMotion.Opts.o().cell(7).turn(0.2).sprites(sprites));
            crown(quads, seed + 1, c, 70, 118, 46, 24, TiburonWaterMotion.easeOut((after - 2) / 4),
                    TiburonWaterMotion.smooth(7, 20, after), TiburonWaterMotion.Opts.o().cell(6).kind(1));
            for (int k = 0; k < 4; k++) {
                double u = (after - k * 3) / 18.0;
                if (u > 0 && u < 1) {
                    ripple(quads, seed + 20 + k, c, 40 + 138 * u, 4, 0.85 * (1 - u * u),
                            TiburonWaterMotion.Opts.o().segments(96));
                }
            }
            TiburonWaterMotion.spray(sprites, seed + 3, TiburonMoveMath.add(c, TiburonWaterMotion.v(0, 6, 0)),
                    TiburonWaterMotion.v(0, 1, 0), 80, after,
                    TiburonWaterMotion.Opts.o().speed(7).spread(1.2).life(22).size(4).gravity(0.35));
        }

        // The rising funnel, collapsing once the move ends.
        double rise = TiburonWaterMotion.smooth(14, 26, t);
        // The funnel starts 2 ticks after impact and collapses over 18 ticks once ending begins.
        if (after > 2 && ending < 18) {
            // Height rises over ticks 14 to 26, and the radius scales from 0.75 to 1 times
            // funnelRadius along with it.
            double H = 288 * rise;
            // Collapse breaks the top first: halfway through (ending 9) vv = 1 gets 0.8 and vv ≤
            // 0.2 gets 0.
            Breaking fallK = (u, vv) -> TiburonWaterMotion.clamp(ending / 18 * 1.6 - (1 - vv) * 1.0, 0, 1);
            double spin = -t * 0.11;
            // Outer wall.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                double a = u * 2 * Math.PI + vv * 2.2 + spin;
                // The outer wall keeps a breakup floor of 0.088 at the bottom to 0.22 at the top,
                // even before collapse.
                double r = funnelRadius(vv) * (0.75 + 0.25 * rise) + 2 * Math.sin(vv * 9 - t * 0.5 + u * 6);
                return TiburonWaterMotion.v(c[0] + r * Math.cos(a), vv * H, c[2] + r * Math.sin(a));
            }, 40, 22, TiburonWaterMotion.Opts.o().kind(0).cell(11).wrap(true).edges(8).scroll(t * 6).r(0.47).g(0.12)
                    .k((u, vv) -> Math.max(fallK.at(u, vv), 0.22 * (0.4 + 0.6 * vv))));
            // Inner wall, turning the other way.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                double a = u * 2 * Math.PI - vv * 1.4 - spin * 0.6;
                // The inner wall is 0.82 times the radius and 0.97 times the height, turning the
                // opposite way, with a breakup floor of 0.1.
                double r = funnelRadius(vv) * (0.75 + 0.25 * rise) * 0.82;
                return TiburonWaterMotion.v(c[0] + r * Math.cos(a), vv * H * 0.97, c[2] + r * Math.sin(a));
            }, 32, 16, TiburonWaterMotion.Opts.o().kind(2).cell(10).wrap(true).edges(0).scroll(t * 3).r(0.81).g(0)
                    .k((u, vv) -> Math.max(fallK.at(u, vv), 0.1)));
            // Three strands spiralling up the wall.
            for (int s = 0; s < 3; s++) {
                final int ss = s;
                TiburonWaterMotion.surface(quads, (u, vv) -> {
                    // Three strands 2.094 radians apart spiral up the wall just outside it, each 6
                    // tall.
                    double a = ss * 2.094 + vv * 4.5 + spin * 1.6 + u * 0.3;
                    double r = funnelRadius(vv) * (0.75 + 0.25 * rise) + 1.5;
                    return TiburonWaterMotion.v(c[0] + r * Math.cos(a), vv * H + (u - 0.5) * 6, c[2] + r * Math.sin(a));
                }, 2, 30, TiburonWaterMotion.Opts.o().kind(1).cell(5).edges(3).r(0.15 + s * 0.2).g(0.6).scroll(t * 8)
                        .k(fallK));
            }
            // The lip curling over at the top.
            TiburonWaterMotion.surface(quads, (u, vv) -> {
                // The lip curls out by up to 10 and up at the top of the funnel. It stays broken
                // until the rise completes and follows the collapse of the top row.
                double a = u * 2 * Math.PI + 2.2 + spin;
                double curl = vv * 2.2;
                double r = funnelRadius(1) * (0.75 + 0.25 * rise) + 10 * Math.sin(curl);
                double y = H + 10 * (1 - Math.cos(curl)) * 0.6 - vv * vv * 6;
                return TiburonWaterMotion.v(c[0] + r * Math.cos(a), y, c[2] + r * Math.sin(a));
            }, 40, 3, TiburonWaterMotion.Opts.o().kind(1).cell(6).wrap(true).edges(8).r(0.9).g(0.6).scroll(-t * 5)
                    .k((u, vv) -> Math.max(fallK.at(u, 1), 1 - rise)));
            // A base crown from 0.9 * 54 = 48.6 out to 72, about 14 tall with a slow pulse. It
            // stays at breakup 0.1 until the ending takes over.
            crown(quads, seed + 7, c, funnelRadius(0) * 0.9, funnelRadius(0) + 18, 14 + 3 * Math.sin(t * 0.5),
                    16, rise, ending > 0 ? TiburonWaterMotion.smooth(0, 10, ending) : 0.1,
                    TiburonWaterMotion.Opts.o().cell(5).turn(-t * 0.08).kind(1));
            // Three ground rings at growing radii, turning at different speeds and alternating
            // direction.
            glyph(quads, c, 76.8, 84.48, t * 0.02, 0.7, rise, ending);
            glyph(quads, c, 110.08, 115.2, -t * 0.015, 0.6, rise, ending);
            glyph(quads, c, 125.44, 128, t * 0.01, 0.5, rise, ending);
            // Droplets spilling off the top.
            for (int i = 0; i < 24; i++) {
                double life = 16;
                // Each droplet repeats every 16 units of u at 0.7 per tick. It moves out 2.5 per
                // unit and arcs as 1.5u - 0.12u², so at u = 10 it is 7 above the top.
                double u = (t * 0.7 + TiburonMoveMath.rand(seed, i, 103) * life) % life;
                double a = TiburonMoveMath.rand(seed, i, 104) * 2 * Math.PI + spin;
                double r0 = funnelRadius(1) * (0.75 + 0.25 * rise);
                double[] p = TiburonWaterMotion.v(c[0] + Math.cos(a) * (r0 + u * 2.5),
                        H + 4 + u * 1.5 - 0.06 * u * u * 2, c[2] + Math.sin(a) * (r0 + u * 2.5));
                TiburonWaterMotion.sprite(sprites, p, 2.5, 3,
                        TiburonWaterMotion.Opts.o().kind(i % 3 != 0 ? 3 : 5)
                                .axis(i % 3 != 0 ? null : TiburonMoveMath.norm(TiburonWaterMotion.v(Math.cos(a), 0.3, Math.sin(a))))
                                .r(0.5).g(0.4));
            }
        }

        // The end: the water rains back down and splashes on the ground.
        if (ending > 0) {
            // Sixty drops start within 12 ticks of the end, from 40 to 100 percent of the funnel
            // height. They fall 0.65u² and stop at the ground; one from 115.2 lands after about
            // 13.3 ticks.
            for (int i = 0; i < 60; i++) {
                double start = TiburonMoveMath.rand(seed, i, 105) * 12;
                double u = ending - start;
                if (u < 0) continue;
                double a = TiburonMoveMath.rand(seed, i, 106) * 2 * Math.PI;
                double r = funnelRadius(0.6) * TiburonMoveMath.rand(seed, i, 107) * 1.4;
                double y = 288 * (0.4 + 0.6 * TiburonMoveMath.rand(seed, i, 108)) - 0.65 * u * u;
                if (y < 0) continue;
                TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(c[0] + Math.cos(a) * r, y, c[2] + Math.sin(a) * r),
                        2.5, 5 + u, TiburonWaterMotion.Opts.o().kind(5).axis(TiburonWaterMotion.v(0, -1, 0)).r(0.5).g(0.3));
            }
            // Eight ticks into the ending, a crown and a ripple spreading at 5 per tick mark the
            // water landing.
            double land = ending - 8;
            if (land > 0) {
                crown(quads, seed + 9, c, 30, 70, 40, 16, TiburonWaterMotion.easeOut(land / 4),
                        TiburonWaterMotion.smooth(4, 14, land),
                        TiburonWaterMotion.Opts.o().cell(6).sprites(sprites));
                ripple(quads, seed + 30, c, 40 + land * 5, 4,
                        0.8 * (1 - TiburonWaterMotion.smooth(4, 16, land)),
                        TiburonWaterMotion.Opts.o().segments(96));
            }
        }
        return new Frame(quads, sprites, bands);
    }

    /** A faint turning ring on the ground around the funnel, fading in with the rise and out as it ends. */
    private static void glyph(List<Quad> quads, double[] c, double r0, double r1, double turn,
                              double a, double rise, double ending) {
        // Alpha is scaled by the rise and fades over the first 12 ticks of the ending. lift 0.08
        // keeps the ring just above the ground.
        TiburonWaterMotion.ring(quads, c, r0, r1, TiburonWaterMotion.Opts.o().kind(6).cell(7)
                .a(a * rise * (1 - TiburonWaterMotion.smooth(0, 12, ending))).r(0.4).segments(96).a0(turn)
                .lift(0.08));
    }

    // ================================================================== M(1) ==
    // Four swings, each leaving a ribbon along the blade's path, droplets cast off the blade,
    // and a burst at the tip on the hit tick.

    public static final class M1 {
        /**
         * Each swing takes CLIP ticks from i * CLIP. The tip burst comes HIT ticks into the swing
         * (the literal 5 in m1). Swing speed is sampled every STEP ticks.
         */
        public static final double CLIP = 12, HIT = 5, STEP = 0.125;
        public static final double KEEP = 0.5;
        /** Ticks the ribbon takes to retract after the swing. */
        public static final double RETRACT = 3.5;
        /** Inner and outer ribbon edge as fractions along the blade, and the ribbon's length in ticks. */
        public static final double INNER = 0.7, OUTER = 1.12, TRAIL = 2.5;

        private M1() {
        }
    }

    /** Cached swing windows, keyed by path set, start and length. */
    private static final Map<String, double[]> SWING_CACHE = new ConcurrentHashMap<>();

    /**
     * The part of one M(1) swing where the blade tip moves at least half its peak speed, as
     * {from, to}; {start, start + 1} when no motion is found.
     */
    static double[] swingWindow(Ctx ctx, double start, double length) {
        // The key is the paths object's identity hash plus start and length. The returned array is
        // the cached one, so callers must not write to it.
        String key = System.identityHashCode(ctx.paths) + ":" + start + ":" + length;
        double[] cached = SWING_CACHE.get(key);
        if (cached != null) return cached;
        List<double[]> sp = new ArrayList<>();
        double peak = 0;
        // Tip speed in units per tick over each STEP; for start 0 and length 12 this samples s = 0
        // to 11.75.
        for (double s = start; s < start + length - M1.STEP; s += M1.STEP) {
            double vv = TiburonMoveMath.len(TiburonMoveMath.sub(ctx.blade(s + M1.STEP)[0], ctx.blade(s)[0])) / M1.STEP;
            sp.add(new double[]{s, vv});
            peak = Math.max(peak, vv);
        }
        double from = Double.NaN, to = Double.NaN;
        // from is the first sample at or above half the peak and to is the last, so slow patches
        // between them stay inside. Speeds 2, 10, 20, 12, 4 at s = 0, 0.125, 0.25, 0.375, 0.5 give
        // [0.125, 0.5].
        for (double[] x : sp) {
            if (x[1] < peak * 0.5) continue;
            if (Double.isNaN(from)) {
                from = x[0];
            }
            to = x[0];
        }
        // from stays NaN only when no sample qualifies, such as when length ≤ STEP leaves the list
        // empty; the window then defaults to one tick.
        double[] w = Double.isNaN(from) ? new double[]{start, start + 1} : new double[]{from, to + M1.STEP};
        SWING_CACHE.put(key, w);
        return w;
    }

    /** M(1): four slashes, each a ribbon that follows the blade and retracts after the swing. */
    static Frame m1(double t, Ctx ctx) {
        int seed = ctx.seed;
        List<Quad> quads = new ArrayList<>();
        List<Sprite> sprites = new ArrayList<>();
        List<Band> bands = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A non-negative swing index keeps only that swing.
            if (ctx.swing >= 0 && i != ctx.swing) continue;

            final double start = i * M1.CLIP;  // back-to-back swings

            final double[] w = swingWindow(ctx, start, M1.CLIP);
            final double from = w[0], to = w[1];
            // A swing is drawn only from the start of its fast part until one tick after the
            // ribbon finishes retracting.
            if (t < from || t > to + M1.RETRACT + 1) continue;

            final double head = Math.min(t, to);

            // The tail stays at from during the swing, then retracts toward to over RETRACT ticks.
            // It never lags more than TRAIL behind the head, so with from 2, to 5 and t = 4.8 the
            // tail is max(2, 2.3) = 2.3.
            final double tail = Math.max(t > to ? from + (to - from) * TiburonWaterMotion.smooth(0, M1.RETRACT, t - to) : from, head - M1.TRAIL);
            // The ribbon is sampled along the blade between tail and head.
            List<double[]> pts = new ArrayList<>();
            List<Double> widths = new ArrayList<>();
            List<double[]> out = new ArrayList<>();
            // The floor avoids dividing by zero when the ribbon has shrunk to a point.
            double span = Math.max(1e-6, head - tail);
            for (double s = tail; s <= head + 1e-6; s += M1.STEP) {
                double[][] b = ctx.blade(s);

                double[] d = TiburonMoveMath.sub(b[0], b[1]);
                double u = (s - tail) / span;
                double[] inner = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, M1.INNER));
                double[] outer = TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, M1.OUTER));
                // Narrow at the tail, swelling toward the head.
                pts.add(TiburonMoveMath.mul(TiburonMoveMath.add(inner, outer), 0.5));
                // The ribbon spans 0.42 of the blade length, widening from 18 percent at the tail
                // to full at the head, times 0.8.
                widths.add(TiburonMoveMath.len(TiburonMoveMath.sub(outer, inner)) * (0.18 + 0.82 * Math.pow(u, 0.8)) * 0.8);
                out.add(TiburonMoveMath.norm(d));
            }
            // Trim both ends where the ribbon doubles back against the overall sweep direction.
            if (pts.size() > 3) {
                double[] dir = TiburonMoveMath.norm(TiburonMoveMath.sub(pts.get(pts.size() - 1), pts.get(0)));
                while (pts.size() > 3 && TiburonMoveMath.dot(TiburonMoveMath.sub(pts.get(1), pts.get(0)), dir)
                        <= 0.55 * TiburonMoveMath.len(TiburonMoveMath.sub(pts.get(1), pts.get(0)))) {
                    pts.removeFirst();
                    widths.removeFirst();
                    out.removeFirst();
                }
                while (pts.size() > 3 && TiburonMoveMath.dot(TiburonMoveMath.sub(pts.get(pts.size() - 1), pts.get(pts.size() - 2)), dir)
                        <= 0.55 * TiburonMoveMath.len(TiburonMoveMath.sub(pts.get(pts.size() - 1), pts.get(pts.size() - 2)))) {
                    pts.removeLast();
                    widths.removeLast();
                    out.removeLast();
                }
            }
            // The breakup rises to 0.15 while retracting and is 0 during the swing.
            TiburonWaterMotion.band(bands, pts.toArray(new double[0][]), widths.stream().mapToDouble(Double::doubleValue).toArray(),
                    out.toArray(new double[0][]),
                    TiburonWaterMotion.Opts.o().kind(10).cell(6).scroll(-t * 5).r(0.2 + 0.2 * i).g(0.8)
                            // Breaks up slightly while retracting.
                            .k(t > to ? 0.15 * TiburonWaterMotion.smooth(0, M1.RETRACT, t - to) : 0));
            // Droplets cast from the moving blade tip.
            for (int k = 0; k < 6; k++) {
                // Six droplets are born at equal fractions of the swing window and each lives 8
                // ticks.
                double born = (from + (to - from) * (k / 6.0));

                double age = (t - (born));
                if (age < 0 || age > (8)) continue;

                double[][] b0 = ctx.blade(born), b1 = ctx.blade(born + M1.STEP);
                // The velocity is the tip's movement over one STEP times 2.8, which is 0.35 of its
                // per-tick speed. Gravity pulls the droplet down by 0.3 * age², and its size
                // shrinks from 4 to 1.
                double[] vel = TiburonMoveMath.mul(TiburonMoveMath.sub(b1[0], b0[0]), 2.8);
                double[] p = TiburonMoveMath.add(TiburonMoveMath.add(b0[0], TiburonMoveMath.mul(vel, age)),
                        TiburonWaterMotion.v(0, -0.3 * age * age, 0));

                double sz = 3 * (1 - age / (8)) + 1;
                TiburonWaterMotion.sprite(sprites, p, sz, sz + TiburonMoveMath.len(vel) * 0.3,
                        TiburonWaterMotion.Opts.o().kind(k % 2 != 0 ? 5 : 3)
                                .axis(TiburonMoveMath.norm(vel)).r(TiburonMoveMath.rand(seed, i * 7 + k, 121)).g(0.6));
            }

            // The tip burst starts 5 ticks into the swing at the blade tip's position at that
            // tick, and lasts 8 ticks.
            double hitAt = (start + 5), a = t - hitAt;
            // Burst at the blade tip from the hit tick.

            if (a >= 0 && a < 8) {
                double[] tip = ctx.blade(hitAt)[0];
                TiburonWaterMotion.sprite(sprites, tip, 6 + 12 * TiburonWaterMotion.easeOut(a / 2), 6 + 12 * TiburonWaterMotion.easeOut(a / 2),
                        TiburonWaterMotion.Opts.o().kind(9).r(TiburonMoveMath.rand(seed, i, 122))
                                .cell(5).k(TiburonWaterMotion.smooth(1, 7, a)).g(0.7));
                TiburonWaterMotion.spray(sprites, seed + i * 11, tip, TiburonWaterMotion.v(0, 0.5, -1), 8, a,
                        TiburonWaterMotion.Opts.o().speed(3).spread(1).life(9).size(2.5));
            }
        }
        return new Frame(quads, sprites, bands);
    }
}
