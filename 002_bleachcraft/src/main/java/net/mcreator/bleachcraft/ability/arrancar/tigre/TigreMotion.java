/*
 * Builds the visual effect geometry of each Tigre move for one moment in time. build checks the
 * context, wraps it and the time in a View, and dispatches on the move to a routine that appends
 * quads, bands and sprites to a fresh PanteraReishi.Frame. The View samples the recorded track on
 * a 120 Hz grid, applies the context's rebase and caches each result, so helpers that ask for the
 * same instant share one Fr. Move routines combine shared helpers (limb slash sheets, whirls,
 * impacts and shock rings at counted strikes, gouges, streaks, rings), most gated by their own
 * time window and several by whether the move was cut off. Times are seconds, effect ages are
 * counted in 20 Hz ticks, and block positions are scaled to pixels by px; lab assembles a complete
 * context from a clip and track alone.
 */
package net.mcreator.bleachcraft.ability.arrancar.tigre;

import static net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;

/**
 * Effect geometry for every Tigre move, built per frame from the recorded track and the context's events.
 * Positions are sampled in blocks and emitted in pixels.
 */
public final class TigreMotion {

    /**
     * Pixels per block; px multiplies every coordinate by it, so a position of 1.5 blocks becomes
     * 24 px.
     */
    public static final double PX = 16.0;
    /**
     * Sampling rate of the time grid used by q, by View.at's cache keys, by View.frames' step
     * count and by nearHits' scan.
     */
    public static final double HZ = 120.0;
    /**
     * Seconds-to-ticks factor for effect ages in hit, shock and the wall pins; other routines
     * multiply by the same 20.0 literally.
     */
    public static final double TICK = 20.0;
    /**
     * Seconds after the clip's length during which build still draws and life still counts, so
     * trailing effects can finish.
     */
    public static final double LINGER = 0.8;
    public static final double FANG_SCALE = 1.15, FANG_GRACE = 0.15;
    public static final double MPX = 0.05859375;

    /**
     * Only static members, so there is no instance to create.
     */
    private TigreMotion() { }

    /** snap to the 120 Hz grid, in seconds */
    public static double q(double t) { return Math.max(0, Math.round(t * HZ)) / HZ; }

    /** One sampled pose of the track, in blocks. */
    public static final class Fr {
        /**
         * Grid time in seconds this pose was sampled at; frame() sets it to the snapped time it
         * was given.
         */
        public double t;
        /**
         * Root position in blocks, moved by the rebase when one is given.
         */
        public double[] rootPos;
        /**
         * Facing in radians, converted from the sample's degrees; release derives forward and
         * right vectors from it.
         */
        public double rootYaw;
        /**
         * Three arm points from the sample's indices 0 to 2; cut spans 0 to 2, m1Second aims along
         * 1 to 2, and sable's elbow burst uses 1.
         */
        public double[][] right;
        public double[][] left;
        /**
         * Six braid points; cut and nearHits treat points 4 and 5 as the braid's blade.
         */
        public double[][] braid;
        public double[] headC;
        public double[] headFwd;
        /**
         * Root (index 0) and tip (index 1) of the left fang; null for poses whose sample has no
         * fang, which misil and fangShots check.
         */
        public double[][] fangLeft;
        public double[][] fangRight;
        /**
         * Right foot at index 0, left at index 1; kickArc traces index 0.
         */
        public double[][] feet;
        /**
         * Three blade points, or null when the sample has no sabre; cut builds the sheet from
         * points 0 and 1.
         */
        public double[][] sabreRight;
        public double[][] sabreLeft;
    }


    /**
     * Moves a recorded pose into another space: horizontal axes x and z around origin o, vertical stays as recorded.
     */
    public record Rebase(double[] o, double[] x, double[] z, double turn) {
        /**
         * Only the horizontal components of x and z are used and the height is just shifted by o's
         * height. Example: o=(5,2,0), x=(0,0,1), z=(-1,0,0), p=(1,0.5,2) gives (5-2, 2.5, 0+1) =
         * (3, 2.5, 1).
         */
        public double[] point(double[] p) {
            return new double[] {
                    o[0] + x[0] * p[0] + z[0] * p[2],
                    o[1] + p[1],
                    o[2] + x[2] * p[0] + z[2] * p[2]};
        }
        /**
         * Same horizontal mapping as point but without the origin, for directions such as the
         * head's forward vector; the vertical component passes through.
         */
        public double[] dir(double[] d) {
            return new double[] {
                    x[0] * d[0] + z[0] * d[2], d[1],
                    x[2] * d[0] + z[2] * d[2]};
        }
    }

    /**
     * A moving thing sampled by motion time; lab implements it with labDummy, and hitAt,
     * pulledBody and the launch streaks read it through q-snapped times.
     */
    public interface Body {
        /** position in blocks at motion time t */
        double[] at(double t);
    }

    /** a counted strike: either a body, or a fixed point and direction in blocks */
    public record Strike(int hit, double t, Body body, double[] point, double[] dir) { }
    /** where a blade passed close to the dummy */
    public record NearHit(double t, double[] at, double[] dir) { }
    /** a body thrown at t, flying for flight seconds */
    public record Launch(double t, double flight, Body body) { }
    /** a body meeting a wall; ground is where the debris rises */
    public record Break(double t, double[] at, double[] dir, double[] ground) { }
    /** a body driven into geometry at t */
    public record Pin(double t, boolean wall, double[] c, double[] normal, double[] ground) { }
    /** one fang shot: position, direction, and whether it is still flying */
    public record Shot(boolean left, double[] p, double[] d, boolean fly, double seed) { }

    /**
     * Everything a move needs to draw: clip and track are required, as are the dummy path and the
     * counted strikes; the rest default to empty lists, NaN or null, which the routines read as
     * "derive it from the clip or track".
     */
    public interface Ctx {
        TigreMoves.Clip clip();
        TigreTracks.Track track();
        /** the dummy's position at motion time t, in blocks */
        double[] dummy(double t);
        /**
         * Each strike's hit index is matched against the index that hit and shock are asked to
         * draw, so several strikes may share one index.
         */
        List<Strike> strikes();
        default List<NearHit> nearHits() { return List.of(); }
        default List<Body> pulled() { return List.of(); }
        default List<Launch> launches() { return List.of(); }
        default List<Break> breaks() { return List.of(); }
        default List<Pin> pins() { return List.of(); }
        /** when the fangs are fired; NaN to read the clip */
        default double fire() { return Double.NaN; }
        /** when the fangs land; NaN to use the clip's first hit */
        default double arrive() { return Double.NaN; }
        /**
         * When false, fangShots keeps the fangs only 0.15 s past arrival instead of until
         * stuckUntil.
         */
        default boolean fangsStruck() { return true; }
        /**
         * fangShots drops the fangs after this time, and for MISIL_DIENTE build and life stretch
         * the move's life to reach it via extraLife.
         */
        default double stuckUntil() { return Double.POSITIVE_INFINITY; }
        /** the start and end of blink i, or null to read them off the track */
        default double[][] blinkEnds(int i) { return null; }
        /** where a fang lands, or null to aim at the dummy */
        default double[] fangEnd(boolean left) { return null; }
        /** the rebase for motion time t, or null to leave the track as recorded */
        default Rebase rebase(double t) { return null; }
        /** when the move was cut off; NaN or negative means it plays whole */
        default double cutAt() { return Double.NaN; }
    }

    /** The frame resolver a move draws against. */
    static final class View {
        /**
         * The context passed in; clip and track are read once into the fields below.
         */
        final Ctx ctx;
        final TigreMoves.Clip meta;
        final TigreTracks.Track track;
        /**
         * The motion time being drawn, in seconds; every helper compares its windows against it.
         */
        final double now;

        /** NaN means whole. */
        final double cutAt;

        /**
         * Cache of rebased frames keyed by grid index; a View is made per build or fangShots call,
         * so the cache lives for one drawn moment.
         */
        private final Map<Long, Fr> frames = new HashMap<>();

        View(Ctx ctx, double now) {
            this.ctx = ctx;
            this.meta = ctx.clip();
            this.track = ctx.track();
            this.now = now;
            double c = ctx.cutAt();
            // A cut time that is NaN, infinite or negative collapses to NaN, so whole() and
            // loosed() only need one test.
            this.cutAt = Double.isFinite(c) && c >= 0 ? c : Double.NaN;
        }

        /** true when the move was not cut off */
        boolean whole() { return Double.isNaN(cutAt); }

        /** true when an effect born at that time was released before the cut */
        boolean loosed(double born) { return Double.isNaN(cutAt) || born < cutAt; }

        /** Rebased frame at a time, snapped to the 120 Hz grid and cached. */
        Fr at(double t) {
            // Grid key: 0.204 s gives round(24.48) = 24, i.e. 0.2 s; negative times clamp to key
            // 0.
            long k = Math.max(0, Math.round(t * HZ));
            Fr f = frames.get(k);
            if (f == null) {
                // The frame is sampled at the snapped time k/HZ, not at t, so every request with
                // the same key yields the same pose and rebase.
                f = TigreMotion.frame(track, k / HZ, ctx.rebase(k / HZ));
                frames.put(k, f);
            }
            return f;
        }

        /** Rebased frames from t0 to t1, both inclusive, on the grid. */
        List<Fr> frames(double t0, double t1) {
            List<Fr> out = new ArrayList<>();
            // At least one step, so the list always has at least two frames even when t0 equals
            // t1; 0.1 to 0.2 s gives 12 steps and 13 frames.
            long n = Math.max(1, Math.round((t1 - t0) * HZ));
            for (long i = 0; i <= n; i++)
                out.add(at(t0 + (t1 - t0) * i / n));
            return out;
        }

        /** The dummy's position at motion time t, snapped to the same grid. */
        double[] dummy(double t) { return ctx.dummy(q(t)); }

        /**
         * Where a strike landed, in pixels, and its flat direction.
         * null when the strike has no position. y is the height above the body.
         */
        double[][] hitAt(Strike s, double y) {
            // Body strike: the impact sits on the body itself, using the frame at the strike time
            // for the caster's root.
            if (s.body() != null) {
                Fr f = at(s.t());
                double[] d = s.body().at(q(s.t()));
                // A body that reports no position yields no impact rather than an error.
                if (d == null) return null;
                double[] root = f.rootPos;
                // Horizontal direction from the caster's root to the body, with both heights
                // zeroed so the direction stays level.
                double[] dir = flat(sub(v(d[0], 0, d[2]), v(root[0], 0, root[2])));
                // Raised y blocks above the body's position and drawn back 0.3 blocks toward the
                // caster so the impact sits on the near face.
                double[] endPt = add(add(d, v(0, y, 0)), mul(dir, -0.3));
                return new double[][] { px(endPt), dir };
            }
            // Neither a body nor a point: nothing to place.
            if (s.point() == null) return null;
            // An explicit direction is flattened; otherwise the direction runs from the caster's
            // root at the strike time to the point.
            double[] dir = s.dir() != null
                    ? flat(s.dir())
                    : flat(sub(s.point(), at(s.t()).rootPos));
            return new double[][] { px(s.point()), dir };
        }
    }

    /** Samples the track at t and applies the rebase, if any. */
    public static Fr frame(TigreTracks.Track track, double t, Rebase rb) {
        // Each Fr is a fresh copy of the sample's arrays assembled here; the rebase below replaces
        // entries in these arrays, not the sample's.
        TigreTracks.Sample s = track.sample(t);
        Fr f = new Fr();
        f.t = t;
        f.rootPos = s.rootPos();
        // Degrees to radians; a rebase's turn is then added in radians.
        f.rootYaw = s.rootYawDeg() * Math.PI / 180.0;
        f.right = new double[][] { s.right(0), s.right(1), s.right(2) };
        f.left = new double[][] { s.left(0), s.left(1), s.left(2) };
        f.braid = new double[6][];
        for (int k = 0; k < 6; k++) f.braid[k] = s.braid(k);
        f.headC = s.headCentre();
        f.headFwd = s.headForward();
        // Fangs are filled only when the sample carries them, leaving the fields null otherwise.
        if (s.fang() != null) {
            f.fangLeft = new double[][] { s.fang(true, false), s.fang(true, true) };
            f.fangRight = new double[][] { s.fang(false, false), s.fang(false, true) };
        }
        f.feet = new double[][] { s.footRight(), s.footLeft() };
        if (s.sabre() != null) {
            f.sabreRight = new double[][] { s.sabre(true, 0), s.sabre(true, 1), s.sabre(true, 2) };
            f.sabreLeft = new double[][] { s.sabre(false, 0), s.sabre(false, 1), s.sabre(false, 2) };
        }
        // The rebase is applied after every field is read, so each point is moved through the same
        // origin and axes.
        if (rb != null) {
            f.rootPos = rb.point(f.rootPos);
            f.rootYaw += rb.turn();
            points(rb, f.right);
            points(rb, f.left);
            points(rb, f.braid);
            f.headC = rb.point(f.headC);
            // The head's forward vector is a direction, so it goes through dir and ignores the
            // origin.
            if (f.headFwd != null) f.headFwd = rb.dir(f.headFwd);
            points(rb, f.fangLeft);
            points(rb, f.fangRight);
            points(rb, f.feet);
            points(rb, f.sabreRight);
            points(rb, f.sabreLeft);
        }
        return f;
    }

    /**
     * Replaces points in place; a null array (no fangs or sabre) or a null entry is left alone.
     */
    private static void points(Rebase rb, double[][] pts) {
        if (pts == null) return;
        for (int i = 0; i < pts.length; i++) if (pts[i] != null) pts[i] = rb.point(pts[i]);
    }

    private static double[] px(double[] p) {
        return new double[] { p[0] * PX, p[1] * PX, p[2] * PX };
    }

    private static double[] flat(double[] p) {
        return norm(new double[] { p[0], 0, p[2] });
    }

        /**
         * Flat annulus from r0 to r1 around c, as a sheet of quads.
         */
    static void ring(List<PanteraReishi.Quad> out, double[] c, double[] normal,
                             double r0, double r1, double a0, double k, double g, double r, int segments, int kind) {
        // A helper axis is crossed with the normal to get an in-plane axis: the x axis when the
        // normal is near vertical (|y| above 0.9), the y axis otherwise, so the two are never
        // close to parallel.
        double[] u = across(normal, Math.abs(normal[1]) > 0.9 ? v(1, 0, 0) : v(0, 1, 0));
        // u and w span the ring's plane; points are c + u·r·cos + w·r·sin.
        double[] w = cross(normal, u);
        double span = 2 * Math.PI;
        PanteraReishi.SheetLook look = new PanteraReishi.SheetLook();
        // Three edges and the caller's dissolve k, g and seed r are passed through to the sheet.
        look.kind = kind; look.edges = 3; look.k = k; look.g = g; look.r = r;
        // s runs across the ring's width and vv once around the full circle from a0; with r0 4 and
        // r1 6, s 0.5 gives radius 5.
        surface(out, (s, vv) -> {
            double ang = a0 + vv * span;
            double rr = lerp(r0, r1, s);
            return add(c, add(mul(u, rr * Math.cos(ang)), mul(w, rr * Math.sin(ang))));
        }, 1, segments, look);
    }

    /**
     * Expanding ring from r0 to r1 over life ticks, thinning and dissolving as it grows.
     */
    static void sonicRing(PanteraReishi.Frame fr, double[] c, double[] normal,
                                  double age, double r0, double r1, double life, double width, double g, double seed) {
        // Drawn only for 0 ≤ age ≤ life ticks.
        if (age < 0 || age > life) return;
        double u = age / life;
        // Radius eases out from r0 toward r1 over the ring's life.
        double R = lerp(r0, r1, easeOut(u));
        // Width thins linearly to half by the end: width 3 at half life gives 2.25.
        double W = width * (1.0 - 0.5 * u);
        // Inner radius is floored at 0.5 px; the dissolve starts 35% into the life and completes
        // at its end.
        ring(fr.quads, c, normal, Math.max(0.5, R - W), R, 0, smooth(0.35, 1.0, u),
                g, seed, 56, 2);
    }

    /**
     * n parallel ground scores from a to b: cut in over cut ticks, held for hold, then dried off over dry.
     */
    static void gouges(PanteraReishi.Frame fr, double[] a, double[] b,
                               double age, int n, double gap, double width, double cut, double hold, double dry) {
        // Nothing before the gouge starts; there is no upper age bound here, the dry-off below
        // ends it.
        if (age < 0) return;
        double[] d = norm(sub(b, a));
        // Horizontal side vector across the line, used to space parallel scores.
        double[] side = norm(cross(d, v(0, 1, 0)));
        // Cut-in fraction rising from 0 to 1 over cut ticks.
        double h = clamp(age / cut, 0, 1);
        // Dissolve starts after cut + hold ticks and completes dry ticks later; with cut 2, hold
        // 10, dry 6, age 15 gives smooth of 0.5.
        double k = smooth(0, 1, (age - cut - hold) / dry);
        // Fully dried: draw nothing.
        if (k >= 1) return;
        for (int i = 0; i < n; i++) {
            // Scores are centred on the line: n = 2 with gap 5 gives offsets −2.5 and +2.5.
            double[] off = mul(side, (i - (n - 1) / 2.0) * gap);
            List<double[]> pts = new ArrayList<>();
            double[] widths = new double[9];
            for (int s = 0; s <= 8; s++) {
                double u = s / 8.0;
                // Nine points per score, lifted 0.12 above the line so the band sits just over the
                // ground.
                pts.add(add(add(lerp3(a, b, u), off), v(0, 0.12, 0)));
                // Sine profile ending at 0.2 at both ends; the 1.05 stretch puts the widest point
                // slightly before the middle, near u ≈ 0.48.
                widths[s] = width * Math.sin(Math.PI * clamp(u * 1.05, 0, 1)) + 0.2;
            }
            PanteraReishi.Band bd = PanteraReishi.band(fr.bands, pts, widths, null);
            bd.kind = 0; bd.h = h; bd.k = k; bd.g = 0.5;
            // Each score gets its own seed from rand(5, i, 3) and lies flat on the ground plane.
            bd.plane = v(0, 1, 0); bd.r = rand(5, i, 3); bd.edges = 3;
        }
    }

    /**
     * One band with its look set in a single call. */
    private static PanteraReishi.Band band(List<PanteraReishi.Band> list, List<double[]> pts, double[] widths, double[][] out, int kind, double k, double g, double r, double keep) {
        // Same list, points, widths and normals as PanteraReishi.band, with the look fields set in
        // one call; the returned band can still be adjusted by the caller.
        PanteraReishi.Band b = PanteraReishi.band(list, pts, widths, out);
        b.kind = kind;
        b.k = k;
        b.g = g;
        b.r = r;
        b.keep = keep;
        return b;
    }

    /** the limb a cut follows */
    enum Side {
        RIGHT,
        LEFT,
        BRAID,
        SABRE_RIGHT,
        SABRE_LEFT
    }

    // per-call options for cut()
    static final class O {
        /**
         * Defaults: outer edge 0.9 lengths past the limb's end, inner edge 45% along it, 0.2 s of
         * trail, 0.12 s to dissolve after t1.
         */
        double ext = 0.9, inner = 0.45, trail = 0.2, retract = 0.12;
        double g = 0.3, seed = 0.4;
        O ext(double v) { this.ext = v; return this; }
        O inner(double v) { this.inner = v; return this; }
        O trail(double v) { this.trail = v; return this; }
        O retract(double v) { this.retract = v; return this; }
        O g(double v) { this.g = v; return this; }
        O seed(double v) { this.seed = v; return this; }
    }

    /**
     * A fresh options object per call, so chained setters never leak between cuts.
     */
    static O o() { return new O(); }

    /**
     * Slash sheet swept by a limb between t0 and t1, trailing behind it and dissolving after t1.
     * A jump of the root between frames starts the sheet anew so a blink leaves no smear.
     */
    static void cut(PanteraReishi.Frame fr, View view, Side side, double t0, double t1, O opt) {
        // A cut-off move draws no slash sheets at all.
        if (!view.whole()) return;
        double now = view.now;
        if (now < t0) return;
        double retract = opt.retract, trail = opt.trail;
        // The sheet follows the limb up to now but freezes at t1.
        double end = Math.min(now, t1);
        // Dissolve over retract seconds after t1; fully dissolved means nothing to draw.
        double k = smooth(0, 1, (now - t1) / retract);
        if (k >= 1) return;
        // Trail window: with now 0.1, t0 0.03, t1 0.2 and trail 0.2, end is 0.1 and from is
        // max(0.03, −0.1) = 0.03.
        double from = Math.max(t0, end - trail);
        // A window shorter than one grid step cannot form a sheet.
        if (end - from < 1.0 / HZ) return;
        List<Fr> fs = view.frames(from, end);
        // Scanning from the newest frame back, the first root jump above 0.35 blocks between
        // neighbours cuts the sheet so only frames after the jump remain.
        for (int i = fs.size() - 1; i > 0; i--)
            if (len(sub(fs.get(i).rootPos, fs.get(i - 1).rootPos)) > 0.35) {
                fs = fs.subList(i, fs.size());
                break;
            }
        // Need at least two rows to make a quad strip.
        if (fs.size() < 2) return;
        double ext = opt.ext, inner = opt.inner;
        int n = fs.size() - 1;
        // One inner/outer edge pair per frame, in pixels; row 0 is the oldest frame, row n the
        // newest.
        double[][][] rows = new double[fs.size()][][]; // {inner, outer} edge per frame
        for (int j = 0; j < fs.size(); j++) {
            Fr f = fs.get(j);
            double[] a, b;
            if (side == Side.BRAID) {
                a = f.braid[4]; b = f.braid[5];
            } else if (side == Side.SABRE_RIGHT || side == Side.SABRE_LEFT) {
                double[][] s = side == Side.SABRE_RIGHT ? f.sabreRight : f.sabreLeft;
                // No sabre in this frame: the whole cut is skipped for this moment.
                if (s == null) return;
                a = s[0]; b = s[1];
            } else {
                double[][] s = side == Side.RIGHT ? f.right : f.left;
                a = s[0];
                b = s[2];
            }
            // Inner edge sits at the inner fraction along the limb; the outer edge extends past b
            // by ext lengths, so ext 0.9 places it at a + 1.9·(b − a).
            rows[j] = new double[][] {
                    px(lerp3(a, b, inner)),
                    px(add(a, mul(sub(b, a), 1 + ext)))};
        }
        // Ramps from 0 to 1 in the 0.05 s after t1, used to collapse the leading edge once the
        // swing ends.
        double done = smooth(0, 1, (now - t1) / 0.05);
        PanteraReishi.SheetLook look = new PanteraReishi.SheetLook();
        look.kind = 0;
        look.k = k;
        look.g = opt.g;
        look.r = opt.seed;
        look.edges = 3;
        surface(fr.quads, (u, v) -> {
            // v runs from 0 at the oldest row to 1 at the newest and picks the nearest row.
            int j = (int) Math.min(n, Math.round(v * n));
            double[] i1 = rows[j][0], e = rows[j][1];
            // Fraction of the width kept: 0 at the oldest end, so the tail tapers to the outer
            // edge; full from v 0.45; after t1 the newest 30% shrinks to as little as 15%.
            double w = smooth(0, 0.45, v) * (1 - done * smooth(0.7, 1, v) * 0.85);
            double[] inn = lerp3(e, i1, w);
            // u crosses from the (possibly collapsed) inner edge to the outer edge.
            return lerp3(inn, e, u);
        }, 1, n, look);
        // The braid also gets a band along its outer edge, widening from 0.2 at the tail to 2.6
        // from halfway on.
        if (side == Side.BRAID) {
            List<double[]> pts = new ArrayList<>();
            double[] widths = new double[rows.length];
            for (int j = 0; j < rows.length; j++) {
                pts.add(rows[j][1]);
                widths[j] = 2.4 * smooth(0, 0.5, (double) j / n) + 0.2;
            }
            band(fr.bands, pts, widths, null, 0, k, opt.g * 0.8, opt.seed + 0.13, 0.7);
        }
    }

    /**
     * Streaks along the line from a to b, shrinking over life ticks.
     */
    static void streaks(PanteraReishi.Frame fr, double[] a, double[] b,
                                double age, double life, int n, double radius, int seed) {
        // Drawn only for 0 ≤ age ≤ life ticks.
        if (age < 0 || age > life) return;
        double[] d = norm(sub(b, a));
        double[] side = across(d, v(0, 1, 0));
        // side and up form a frame around the line so streaks can be scattered around it.
        double[] up = cross(side, d);
        double L = len(sub(b, a));
        for (int i = 0; i < n; i++) {
            // Each streak's randomness is fixed by (seed, i), so the same streaks reappear every
            // frame.
            double r = rand(seed, i, 1);
            double ang = 2 * Math.PI * rand(seed, i, 2);
            // Distance from the line is 40% to 100% of radius, squashed vertically to 80%.
            double rad = radius * (0.4 + 0.6 * r);
            double[] off = add(mul(side, Math.cos(ang) * rad), mul(up, Math.sin(ang) * rad * 0.8));
            double u = age / life;
            double head = lerp(0.2, 1.0, rand(seed, i, 3));
            // Length shrinks linearly with age and is zero at the end of life.
            double Ls = L * (0.35 + 0.4 * r) * (1 - u);
            // Each streak is centred between 20% and 100% of the way along the line.
            double[] c = add(add(a, mul(d, L * head)), off);
            // Streaks shorter than 2 px are skipped.
            if (Ls > 2.0) sprite(fr.sprites, c, 1.6, Ls, 11, d, r, 0.35);
        }
    }

    /**
     * Impact effect at every strike with the given index, for 12 ticks after it lands.
     */
    static void hit(PanteraReishi.Frame fr, View view, int index, int seed, double size, int sparks, double y) {
        // Impacts last 12 ticks (0.6 s).
        double dur = 12;
        for (Strike s : view.ctx.strikes()) {
            if (s.hit() != index) continue;
            // Age in ticks; a strike in the future or more than 12 ticks old is skipped.
            double age = (view.now - s.t()) * TICK;
            if (age < 0 || age > dur) continue;
            // y is the height above the body passed to hitAt.
            double[][] h = view.hitAt(s, y);
            if (h == null) continue;
            // Direction is the strike's level direction tilted slightly upward by 0.15.
            PanteraMotion.impact(fr, h[0], v(h[1][0], 0.15, h[1][2]),
                    age, seed, size, sparks, 0.7);
        }
    }

    /**
     * Default impact size 0.55, 5 sparks, 1.2 blocks above the body.
     */
    static void hit(PanteraReishi.Frame fr, View view, int index, int seed) {
        hit(fr, view, index, seed, 0.55, 5, 1.2);
    }

    /** expanding ring at every strike with the given index */
    static void shock(PanteraReishi.Frame fr, View view, int index, double r1, double life, double width) {
        // Same strike selection as hit, but the age limit comes from sonicRing's life.
        for (Strike s : view.ctx.strikes()) {
            if (s.hit() != index) continue;
            double age = (view.now - s.t()) * TICK;
            // The ring sits 1 block above a body strike and faces along the level strike
            // direction.
            double[][] h = view.hitAt(s, 1.0);
            if (h == null || age < 0) continue;
            sonicRing(fr, h[0], v(h[1][0], 0, h[1][2]),
                    age, 3.0, r1, life, width, 0.7, 0.6);
        }
    }

    /** heights in pixels of the whirl bands, cycled per band */
    private static final double[] HEIGHTS = { 10, 18, 26 };

    /** count bands circling the root between t0 and t1, fading out after t1. */
    static void whirl(PanteraReishi.Frame fr, View view, double t0, double t1, int count,
                      double radius, double spin) {
        // Whirls are drawn only for moves that play whole.
        if (!view.whole()) return;
        double now = view.now;
        // Lives from t0 until 0.15 s after t1.
        if (now < t0 || now > t1 + 0.15) return;
        // Centre follows the root until t1, then stays put while the bands fade.
        Fr f = view.at(Math.min(now, t1));
        double[] c = px(f.rootPos);
        // Dissolve over the 0.15 s after t1.
        double k = smooth(0, 1, (now - t1) / 0.15);
        for (int i = 0; i < count; i++) {
            // Heights cycle 10, 18, 26 px; each further band is 3 px wider.
            double h = HEIGHTS[i % 3], R = radius + 3 * i;
            // Start angle turns at spin radians per second; each band is offset 2.1 rad from the
            // last.
            double a0 = -now * spin + i * 2.1;
            List<double[]> pts = new ArrayList<>();
            double[] widths = new double[11];
            double[][] outs = new double[11][];
            for (int s = 0; s <= 10; s++) {
                // Each band covers a 1.6 rad arc with 11 points.
                double a = a0 + s / 10.0 * 1.6;
                // Height wobbles ±2 px along the arc.
                pts.add(add(c, v(Math.cos(a) * R, h + 2 * Math.sin(a * 2 + i),
                        Math.sin(a) * R)));
                // Widths taper from 0.2 at the ends to 1.8 mid-arc.
                widths[s] = 1.6 * Math.sin(Math.PI * s / 10.0) + 0.2;
                // Normals point outward from the root in the level plane.
                outs[s] = norm(v(Math.cos(a), 0, Math.sin(a)));
            }
            PanteraReishi.Band b = band(fr.bands, pts, widths, outs, 0, Math.max(k, 0.0), 0.35, 0.3 + i * 0.1, 0);
            b.plane = v(0, 1, 0);
            b.edges = 3;
        }
    }

    /**
     * Default radius 14 px and spin 14 rad/s.
     */
    static void whirl(PanteraReishi.Frame fr, View view, double t0, double t1, int count) {
        whirl(fr, view, t0, t1, count, 14.0, 14.0);
    }

    /**
     * Trail of the right foot for a kick landing at t.
     */
    private static void kickArc(PanteraReishi.Frame fr, View view, double lo, double back,
                                double t, double past, double retract, double width,
                                double g, double r) {
        // Kick trails are drawn only for moves that play whole.
        if (!view.whole()) return;
        // Active strictly after lo and until retract seconds after the landing time t.
        if (view.now <= lo || view.now >= t + retract) return;
        // Trail window: at most back seconds behind now, not before lo, and not past t + past.
        List<Fr> fs = view.frames(Math.max(lo, view.now - back), Math.min(view.now, t + past));
        // Dissolve over retract seconds after the landing.
        double k = smooth(0, 1, (view.now - t) / retract);
        List<double[]> pts = new ArrayList<>();
        // feet[0] is the right foot.
        for (Fr f : fs) pts.add(px(f.feet[0]));
        double[] widths = new double[pts.size()];
        // Sine profile; the 0.05 clamp keeps the first point about 16% of width instead of zero.
        for (int i = 0; i < widths.length; i++)
            widths[i] = width * Math.sin(Math.PI
                    * clamp((double) i / Math.max(1, pts.size() - 1), 0.05, 1));
        // At least three points are needed for a band.
        if (pts.size() > 2) band(fr.bands, pts, widths, null, 0, k, g, r, 0.6);
    }

    // melee ---------------------------------------------------------------------

    /** 1st slash, right arm. */
    static void m1First(PanteraReishi.Frame fr, View view) {
        // Right-arm slash from 0.03 to 0.20 s with default options; impact at strike index 0.
        cut(fr, view, Side.RIGHT, 0.03, 0.20, o());
        hit(fr, view, 0, 11);
    }

    /**
     * 2nd slash, left arm, with a short streak off the hand at the hit.
     */
    static void m1Second(PanteraReishi.Frame fr, View view) {
        cut(fr, view, Side.LEFT, 0.07, 0.16,
                o().ext(0.6).inner(0.7).trail(0.06).retract(0.08));
        // The streak is tied to the clip's first hit time.
        double t = view.meta.hits()[0];
        double age = (view.now - t) * 20.0;
        // The streak lasts 5 ticks after the hit and only for moves that play whole.
        if (view.whole() && age >= 0 && age < 5) {
            Fr f = view.at(t);
            // Forearm points 1 and 2 give the hand's direction at the hit.
            double[] a = px(f.left[1]), b = px(f.left[2]);
            double[] d = norm(sub(b, a));
            // Sprite 10 px past the hand; its size falls to zero at 5 ticks while its length falls
            // to 26/6 px by then.
            sprite(fr.sprites, add(b, mul(d, 10)), 2.4 * (1 - age / 5),
                    26 * (1 - age / 6), 11, d, 0.5, 0.6);
        }
        hit(fr, view, 0, 12, 0.55, 10, 1.2);
    }

    /**
     * 3rd slash, braid sweep with a whirl. */
    static void m1Third(PanteraReishi.Frame fr, View view) {
        // Braid slash with the inner edge near the braid's start and a short extension.
        cut(fr, view, Side.BRAID, 0.10, 0.32,
                o().ext(0.5).inner(0.1).trail(0.16).g(0.6).seed(0.7));
        whirl(fr, view, 0.06, 0.42, 2);
        // Larger impact (0.9) than the arm slashes.
        hit(fr, view, 0, 13, 0.9, 5, 1.2);
    }

    /**
     * 4th slash, kick with a shock ring at the hit. */
    static void m1Fourth(PanteraReishi.Frame fr, View view) {
        // The kick lands at the clip's first hit time.
        double t = view.meta.hits()[0];
        kickArc(fr, view, 0.06, 0.10, t, 0.02, 0.12, 2.6, 0.4, 0.2);
        // Shock ring out to 14 px over 5 ticks, 3 px wide.
        shock(fr, view, 0, 14, 5, 3);
        hit(fr, view, 0, 14, 0.7, 6, 1.2);
    }

    /**
     * 5th slash, both arms then the braid, gouging the ground at the second hit. */
    static void m1Fifth(PanteraReishi.Frame fr, View view) {
        // Both arms slash in the same window with different seeds so their sheets differ.
        cut(fr, view, Side.RIGHT, 0.06, 0.22, o().seed(0.30));
        cut(fr, view, Side.LEFT, 0.06, 0.22, o().seed(0.50));
        hit(fr, view, 0, 15);
        cut(fr, view, Side.BRAID, 0.20, 0.42,
                o().ext(0.5).inner(0.1).trail(0.14).g(0.6).seed(0.80));
        // The gouge belongs to the second hit; the clip needs at least two hits.
        double t = view.meta.hits()[1];
        double age = (view.now - t) * 20.0;
        hit(fr, view, 1, 16, 1.0, 5, 0.9);
        // Drawn from the second hit onward if it fell before any cut; it does not require the move
        // to play whole.
        if (age >= 0 && view.loosed(t)) {
            Fr f = view.at(t);
            double[] g = px(f.braid[5]);
            g[1] = 0; // on the ground
            double[] dm = view.dummy(t);
            // Level direction from the caster to the dummy at the hit, as a unit vector in blocks.
            double[] fw = flat(sub(dm, f.rootPos));
            // Starts 0.32 px behind the braid tip (unit vector scaled to 16 px, times −0.02) and
            // runs 18 px ahead of it.
            gouges(fr, add(g, mul(px(fw), -0.02)),
                    add(g, mul(fw, 18)), age, 1, 5.0, 3.0, 2.0, 10.0, 6.0);
            PanteraMotion.debris(fr, g, age, 41, 0.7, 6, 3);
        }
    }

    // evasive ---------------------------------------------------------------------

    /**
     * Streaks, ground ring and debris for one blink, from the context's endpoints or the track.
     */
    static void sonido(PanteraReishi.Frame fr, View view, int index, TigreMoves.Blink b) {
        // Age in ticks; allowed from −0.5 so the effect can begin just before the blink time.
        double age = (view.now - b.t()) * 20.0;
        // Stops after 10 ticks and is skipped when the blink started after a cut.
        if (age < -0.5 || age > 10 || !view.loosed(b.t())) return;
        double[][] ends = view.ctx.blinkEnds(index);
        double[] from, to;
        double groundY;
        // Without given endpoints, the root one millisecond before the blink starts and after its
        // duration ends.
        if (ends == null) {
            // the track one step either side of the blink
            from = view.at(b.t() - 1e-3).rootPos;
            to = view.at(b.t() + b.dur() + 1e-3).rootPos;
            // With track endpoints the ground ring is placed at 0.3 px height.
            groundY = 0.3;
        } else if (ends.length >= 2) {
            from = ends[0]; to = ends[1];
            groundY = from[1] * PX + 0.3;
        } else return;
        // Streaks run one block above ground from the start to the end point.
        double[] a = px(add(from, v(0, 1, 0))), z = px(add(to, v(0, 1, 0)));
        streaks(fr, a, z, age, 5.0, 9, 10.0, 21);
        // ground ring where she left
        double[] ground = px(from);
        ground[1] = groundY;
        sonicRing(fr, ground, v(0, 1, 0), age, 4.0, 26.0, 6.0, 3.0, 0.5, 0.2);
        // debris where she arrives
        PanteraMotion.debris(fr, px(to), age - 1.0, 33, 0.5, 0, 3);
    }

    /** every blink of the clip */
    private static void sonidos(PanteraReishi.Frame fr, View view) {
        // The blink's list index is the index passed to blinkEnds.
        List<TigreMoves.Blink> blinks = view.meta.blink();
        for (int i = 0; i < blinks.size(); i++)
            sonido(fr, view, i, blinks.get(i));
    }

    /**
     * Blinks, right, left then braid slashes, a whirl around the braid sweep, and an impact per
     * clip hit.
     */
    static void acecho(PanteraReishi.Frame fr, View view) {
        sonidos(fr, view);
        cut(fr, view, Side.RIGHT, 0.20, 0.36, o().seed(0.35));
        cut(fr, view, Side.LEFT, 0.26, 0.40, o().seed(0.55));
        cut(fr, view, Side.BRAID, 0.40, 0.56,
                o().ext(0.5).inner(0.1).trail(0.12).g(0.6).seed(0.75));
        whirl(fr, view, 0.37, 0.58, 2);
        double[] hits = view.meta.hits();
        for (int i = 0; i < hits.length; i++) {
            // The third hit has a larger impact; seeds run 50 + index.
            hit(fr, view, i, 50 + i, i == 2 ? 0.9 : 0.75, 5, 1.2);
        }
    }

    /**
     * Blinks and a single longer right-arm slash (ext 1.0) with its impact.
     */
    static void acechoRecast(PanteraReishi.Frame fr, View view) {
        sonidos(fr, view);
        cut(fr, view, Side.RIGHT, 0.14, 0.32, o().seed(0.45).ext(1.0));
        hit(fr, view, 0, 61);
    }

    /**
     * Braid spin with a whirl, a ring spreading out at the clip's ring time, near-hit sparks and the pull.
     */
    static void cola(PanteraReishi.Frame fr, View view) {
        // The spin window from the clip; the braid slash is trimmed 0.04 s after its start and
        // 0.03 s before its end.
        double s0 = view.meta.spin()[0], s1 = view.meta.spin()[1];
        cut(fr, view, Side.BRAID, s0 + 0.04, s1 - 0.03,
                o().ext(0.6).inner(0.55).trail(0.085).g(0.45).seed(0.66).retract(0.12));
        // Three whirl bands, wider (18 px) and faster (30 rad/s) than the default.
        whirl(fr, view, s0, s1, 3, 18.0, 30.0);
        double t = view.meta.ring(),
                age = (view.now - t) * 20.0,
                reach = (Double.isFinite(view.meta.ringReach())
                        ? view.meta.ringReach() : 6.0) * PX;
        // The spreading ring lasts 16 ticks from the ring time unless it was cut before.
        if (age >= 0 && age < 16 && view.loosed(t)) {
            Fr f = view.at(t);
            // Centred one block above the root at the ring time.
            double[] c = px(add(f.rootPos, v(0, 1, 0)));
            double u = age / 16.0;
            // Radius eases from 2.25 blocks (36 px) toward the reach over the first 7 ticks.
            double R = lerp(PX * 2.25, reach, easeOut(age / 7.0));
            // Width 6 px, thinning linearly to 3 px at the end.
            double W = PX * 0.375 * (1 - 0.5 * u);
            // Dissolve from 45% of its 16 ticks; 96 segments keep the large ring smooth.
            ring(fr.quads, c, v(0, 1, 0), Math.max(0.5, R - W), R, 0, smooth(0.45, 1.0, u),
                    0.8, 0.31, 96, 0);
        }
        hit(fr, view, 0, 71, 0.9, 5, 1.2);
        List<NearHit> near = view.ctx.nearHits();
        for (int k = 0; k < near.size(); k++) {
            NearHit hh = near.get(k);
            // Each near-hit sparks for 9 ticks, with seed 180 + its list index.
            double a2 = (view.now - hh.t()) * 20.0;
            if (a2 < 0 || a2 > 9) continue;
            PanteraMotion.impact(fr, px(hh.at()), norm(hh.dir()),
                    a2, 180 + k, 0.55, 5, 0.7);
        }
        // The pull is only drawn when the move plays whole.
        if (view.whole()) pullFx(fr, view);
    }

    /**
     * The pull radius in pixels at time t: grows from the spin to the ring, then shrinks to the pull target.
     */
    public static double pullRadius(TigreMoves.Clip meta, double t) {
        // Piecewise in t: zero before the spin, growing until the pull begins, then shrinking
        // during the pull.
        double s0 = meta.spin()[0], ringT = meta.ring();
        double p0 = meta.dummy().pull0(), p1 = meta.dummy().pull1();
        // Final radius defaults to 2 blocks when pullTo is not finite.
        double end = Double.isFinite(meta.dummy().pullTo()) ? meta.dummy().pullTo() : 2.0;
        // Maximum defaults to 8 blocks, i.e. 128 px.
        double max = (Double.isFinite(meta.pullReach()) ? meta.pullReach() : 8.0) * PX;
        if (t < s0) return 0;
        // Grows from 24 px toward the maximum, eased by smooth between spin start and ring time.
        if (t < p0) return lerp(24.0, max, smooth(s0, ringT, t));
        // Shrinks from the maximum to the target during the pull; with a target of 2 blocks it
        // ends at 32 px.
        return lerp(max, end * PX, smooth(p0, p1, t));
    }

    /**
     * The pull field: two turning rings at the pull radius and, before the pull starts, a cage of bands and motes.
     */
    static void pullField(PanteraReishi.Frame fr, View view) {
        TigreMoves.Clip meta = view.meta;
        double s0 = meta.spin()[0], p0 = meta.dummy().pull0(), p1 = meta.dummy().pull1();
        double now = view.now;
        // Drawn from spin start until 0.30 s after the pull ends.
        if (now < s0 || now > p1 + 0.30) return;
        // The field's centre follows the root only until the pull ends.
        Fr f = view.at(Math.min(now, p1));
        double[] c = px(f.rootPos);
        double R = pullRadius(meta, now);
        // Sign of rotation shared by both rings, the cage and the motes.
        double spinDir = -1;
        double grow = smooth(s0, s0 + 0.25, now);
        double fade = 1 - smooth(p1 - 0.05, p1 + 0.25, now);
        // Fades in over 0.25 s from spin start and out from 0.05 s before to 0.25 s after the pull
        // ends.
        double on = grow * fade;
        // Too faint, or a radius under 4 px, draws nothing.
        if (on < 0.02 || R < 4.0) return;
        double W = 4.5 * on;
        // Outer ring rotating at 2.2 rad/s with width up to 4.5 px.
        ring(fr.quads, add(c, v(0, 0.35, 0)), v(0, 1, 0), Math.max(0.5, R - W), R,
                spinDir * now * 2.2, 0.28, 0.55, 0.53, 96, 2);
        // inner ring turning the other way
        ring(fr.quads, add(c, v(0, 0.30, 0)), v(0, 1, 0),
                Math.max(0.5, R * 0.82 - W * 0.5), R * 0.82, -spinDir * now * 1.4 + 1.3,
                0.55, 0.30, 0.77, 72, 2);

        // The cage and motes only show before the pull starts.
        if (now < p0) {
            // cage bands along the rim
            for (int i = 0; i < 7; i++) {
                // Seven bands spaced evenly around the rim, turning at 3.2 rad/s.
                double th0 = i / 7.0 * 2 * Math.PI + spinDir * now * 3.2;
                // Height 3 to 15 px and radius 86% to 96% of R, fixed per band by rand(23, i, …).
                double h = 3 + 12 * rand(23, i, 1), rr = R * (0.86 + 0.1 * rand(23, i, 2));
                List<double[]> pts = new ArrayList<>();
                double[] widths = new double[11];
                double[][] outs = new double[11][];
                for (int k = 0; k <= 10; k++) {
                    // Each cage band covers 0.9 rad of arc.
                    double th = th0 + spinDir * 0.9 * (k / 10.0);
                    pts.add(add(c, v(Math.cos(th) * rr, h, Math.sin(th) * rr)));
                    widths[k] = (0.3 + 1.6 * Math.sin(Math.PI
                            * k / 10.0)) * on;
                    outs[k] = v(Math.cos(th), 0, Math.sin(th));
                }
                PanteraReishi.Band b = band(fr.bands, pts, widths, outs, 0, 0, 0.18, rand(23, i, 3), 0.4);
                b.edges = 3;
            }
            // motes along the rim
            for (int i = 0; i < 12; i++) {
                // Twelve motes at 92% to 104% of R, turning at 2.6 rad/s with a small fixed
                // angular jitter.
                double th = i / 12.0 * 2 * Math.PI + spinDir * now * 2.6 + rand(29, i, 1) * 0.4;
                double rr = R * (0.92 + 0.12 * rand(29, i, 2));
                double sz = (4 + 3 * rand(29, i, 3)) * on;
                // Motes under 0.8 px are skipped, so they vanish as the field fades.
                if (sz > 0.8) sprite(fr.sprites, add(c, v(Math.cos(th) * rr,
                                2 + 2 * rand(29, i, 4), Math.sin(th) * rr)),
                        sz, sz * 0.75, 8, null, rand(29, i, 5), 0);
            }
        }
    }

    /**
     * The pull: the field, spiral bands running inward from the pull radius, and the effects on each pulled body.
     */
    static void pullFx(PanteraReishi.Frame fr, View view) {
        TigreMoves.Clip meta = view.meta;
        // Clips whose dummy is not pulled draw no pull or field.
        if (!meta.dummy().pulls()) return;
        // The field keeps its own window, which starts at spin start, before the check below.
        pullField(fr, view);
        double p0 = meta.dummy().pull0(), p1 = meta.dummy().pull1();
        double now = view.now;
        // Spirals and body effects run from 0.12 s before to 0.45 s after the pull.
        if (now < p0 - 0.12 || now > p1 + 0.45) return;
        Fr f = view.at(Math.min(now, p1));
        double[] c = px(f.rootPos);
        // Ramps in over the 0.12 s before the pull and out from 0.05 to 0.35 s after it.
        double on = smooth(p0 - 0.12, p0, now) * (1 - smooth(p1 + 0.05, p1 + 0.35, now));
        double spinDir = -1;

        // Nine spiral bands around the caster, turning at 6 rad/s.
        for (int i = 0; i < 9; i++) {
            double th0 = i / 9.0 * 2 * Math.PI + now * 6.0 * spinDir;
            double h = 3 + 16 * rand(13, i, 1);
            // Spirals start at the radius just before the pull starts and end one block (16 px)
            // from the centre.
            double R0 = pullRadius(meta, p0 - 0.01), R1 = PX;
            // Each head cycles 1.9 times a second along the spiral, offset per band.
            double head = (now * 1.9 + rand(13, i, 2)) % 1;
            // A visible segment 0.42 long trails the head, clipped at the spiral's start.
            double u0 = Math.max(0, head - 0.42), u1 = head;
            // Skips segments too short or too faint.
            if (u1 - u0 < 0.05 || on < 0.05) continue;
            List<double[]> pts = new ArrayList<>();
            double[] widths = new double[13];
            double[][] outs = new double[13][];
            for (int k = 0; k <= 12; k++) {
                double u = u0 + (u1 - u0) * k / 12.0;
                // Radius closes from R0 to R1 along the spiral, bent by a 0.8 power.
                double r = lerp(R0, R1, Math.pow(u, 0.8));
                double th = th0 + spinDir * 2.4 * u;
                // Height drops to 40% toward the centre while the spiral twists 2.4 rad.
                pts.add(add(c, v(Math.cos(th) * r, h * (1 - 0.6 * u), Math.sin(th) * r)));
                widths[k] = (0.3 + 1.8 * Math.sin(Math.PI
                        * (k / 12.0))) * on * (0.6 + 0.4 * (1 - u));
                // Normals point inward toward the caster.
                outs[k] = v(-Math.cos(th), 0, -Math.sin(th));
            }
            PanteraReishi.Band b = band(fr.bands, pts, widths, outs, 0, 0, 0.18, rand(13, i, 3), 0.4);
            b.edges = 3;
        }

        for (Body body : view.ctx.pulled()) pulledBody(fr, view, body, c, now, p0, p1, spinDir);
    }

    /**
     * Effects on one pulled body: spirals and streaks toward the caster, puffs along its path, drag gouges and landing debris.
     */
    private static void pulledBody(PanteraReishi.Frame fr, View view, Body body, double[] c,
                                   double now, double p0, double p1, double spinDir) {
        // Spirals and streaks toward the caster from 0.05 s before to 0.08 s after the pull.
        if (now >= p0 - 0.05 && now <= p1 + 0.08) {
            // The body's position stops moving at the end of the pull.
            double[] d = body.at(q(Math.min(now, p1)));
            double[] tc = px(add(d, v(0, 1.1, 0)));
            // Relative to a point 18 px above the caster.
            double[] rel = sub(tc, add(c, v(0, 18, 0)));
            // Polar radius and angle of the body around that point, the spirals' starting point.
            double Rt = Math.hypot(rel[0], rel[2]), thT = Math.atan2(rel[2], rel[0]);
            double Rin = 14;
            // Spirals wind 1.3 rad while closing in to a radius of 14 px.
            double twist = spinDir * -1.3;
            for (int dash = 0; dash < 3; dash++) {
                // Three dashes offset by a third of a cycle, each running 2.6 times a second.
                double head = ((now - p0) * 2.6 + dash / 3.0) % 1;
                // Each dash is 0.30 of the path long.
                double u0 = Math.max(0, head - 0.30), u1 = head;
                if (u1 - u0 < 0.03) continue;
                List<double[]> pts = new ArrayList<>();
                double[] widths = new double[11];
                for (int k = 0; k <= 10; k++) {
                    double u = u0 + (u1 - u0) * k / 10.0;
                    double r = lerp(Rt, Rin, u), th = thT + twist * u;
                    // Height moves from the body's height to 18 px along the dash.
                    pts.add(add(c, v(Math.cos(th) * r, lerp(tc[1], 18, u), Math.sin(th) * r)));
                    widths[k] = 4.4 * Math.sin(Math.PI * k / 10.0) + 0.4;
                }
                band(fr.bands, pts, widths, null, 0, 0, 0.85, 0.37 + dash * 0.1, 0.80);
            }
            sprite(fr.sprites, tc, 7, 7, 5, null, 0.5, 0.9);
            // Unit vector from the body toward the point above the caster.
            double[] toward = norm(sub(add(c, v(0, 18, 0)), tc));
            for (int k = 0; k < 5; k++) {
                // The jitter changes 30 times a second, re-seeding the five streaks each step.
                double j = rand(Math.floor(now * 30) , k, 5);
                double[] off = v((j - 0.5) * 12, (rand(k, 3, 7) - 0.5) * 18, (rand(k, 4, 9) - 0.5) * 12);
                // Streaks sit 10 to 18 px behind the body along the pull direction.
                sprite(fr.sprites, add(sub(tc, mul(toward, 10 + 8 * j)), off),
                        1.4, 12 + 10 * j, 11, toward, j, 0.3);
            }
        }

        // puffs at ten points along the pulled path
        for (int k = 0; k < 10; k++) {
            // Ten sample times from pull start to pull end inclusive (k/9); each puff lives 14
            // ticks after its time.
            double tk = p0 + (p1 - p0) * k / 9.0, age = (now - tk) * 20.0;
            if (age < 0 || age > 14) continue;
            double[] at = px(body.at(q(tk)));
            // Radius starts at half, grows to full over 3 ticks, and fades between 8 and 14 ticks.
            double r = (5 + 3 * rand(17, k, 1)) * (0.5 + 0.5 * smooth(0, 3, age)) * (1 - smooth(8, 14, age));
            if (r > 0.8) sprite(fr.sprites, add(at, v((rand(17, k, 2) - 0.5) * 6, 2 + age * 0.25, (rand(17, k, 3) - 0.5) * 6)), r, r * 0.75, 8, null, rand(17, k, 4), 0);
        }
        // drag gouges along the ground
        double ga = (now - p0) * 20.0;
        if (ga >= 0) {
            // The scores run from the body's start to where it is now, stopping at its final
            // position.
            double[] d0 = body.at(q(p0)), d1 = body.at(q(Math.min(now, p1)));
            // The age is 2 plus the ticks past the pull's end, so with cut 2 the scores are fully
            // cut from the start and only begin drying 12 ticks after the pull ends.
            gouges(fr, px(d0), px(d1), 2 + Math.max(0, (now - p1) * 20.0), 2, 5.0, 1.8, 2.0, 12.0, 8.0);
        }
        // debris where the pull ends
        double aa = (now - p1) * 20.0;
        // Debris at the body's final position from the end of the pull on.
        if (aa >= 0) PanteraMotion.debris(fr, px(body.at(q(p1))), aa, 171, 0.8, 5, 5);
    }

    /** Combo of slashes, a kick at hits[6], launched bodies and wall breaks. */
    static void tempestad(PanteraReishi.Frame fr, View view) {
        // Six slash windows in sequence across arms and braid before the kick.
        cut(fr, view, Side.RIGHT, 0.02, 0.20, o().seed(0.31));
        cut(fr, view, Side.LEFT, 0.17, 0.34, o().seed(0.52));
        cut(fr, view, Side.BRAID, 0.38, 0.58, o().ext(0.5).inner(0.1).trail(0.16).g(0.6).seed(0.70));
        whirl(fr, view, 0.33, 0.60, 2);
        cut(fr, view, Side.RIGHT, 0.56, 0.72, o().seed(0.36));
        cut(fr, view, Side.LEFT, 0.74, 0.84, o().ext(0.6).inner(0.7).trail(0.06).retract(0.08));
        cut(fr, view, Side.RIGHT, 0.90, 1.06, o().seed(0.33));
        cut(fr, view, Side.LEFT, 0.90, 1.06, o().seed(0.57));
        // Impacts for up to the first six hits; index 6 is the kick.
        for (int i = 0; i < Math.min(6, view.meta.hits().length); i++)
            hit(fr, view, i, 80 + i, 0.75, 5, 1.2);
        whirl(fr, view, 1.04, 1.40, 3, 15.0, 14.0);
        // The clip must have at least seven hits for the kick.
        double t = view.meta.hits()[6];
        kickArc(fr, view, 1.10, 0.12, t, 0.03, 0.14, 3.2, 0.45, 0.25);
        // Larger shock ring (24 px) for the kick than for m1Fourth.
        shock(fr, view, 6, 24, 6, 4);
        hit(fr, view, 6, 87, 1.1, 9, 1.2);

        // streaks behind launched bodies
        for (Launch L : view.ctx.launches()) {
            // Streaks behind a launched body for 16 ticks after launch, unless cut before.
            double age = (view.now - L.t()) * 20.0;
            if (age <= 0 || age >= 16 || !view.loosed(L.t())) continue;
            // The body's position stops at the end of its flight.
            double[] d = L.body().at(q(Math.min(view.now, L.t() + L.flight())));
            // One block above the body, in pixels.
            double[] b = px(add(d, v(0, 1, 0)));
            // Level direction from the body back toward the caster's root at launch, scaled to 16
            // px.
            double[] back = px(flat(sub(view.at(L.t()).rootPos, d)));
            // Streaks run 60 px from the body toward the caster; capping the age at 6 means they
            // shrink to zero length after 6 ticks.
            streaks(fr, add(b, mul(back, -0)), add(b, mul(norm(back), 60)),
                    Math.min(age, 6.0), 6.0, 6, 8.0, 91);
        }

        // impact at the wall and debris on the ground below
        for (Break br : view.ctx.breaks()) {
            double age = (view.now - br.t()) * 20.0;
            // No upper age limit here; impact and debris run their own lifetimes.
            if (age < 0 || !view.loosed(br.t())) continue;
            PanteraMotion.impact(fr, br.at(), br.dir(), age, 93, 1.6, 16, 1.0);
            PanteraMotion.debris(fr, br.ground(), age, 95, 1.3, 10,
                    6);
        }
    }

    private static double fire(View view) {
        double f = view.ctx.fire();
        // The context's fire time, else the clip's fangs, else 0.4 s.
        return Double.isFinite(f) ? f : (view.meta.fangs() != null ? view.meta.fangs().fire() : 0.4);
    }

    /** When the fangs land: the context's time, or the clip's first hit. */
    private static double arrive(View view) {
        double a = view.ctx.arrive();
        // The clip's first hit is the fallback landing time.
        return Double.isFinite(a) ? a : view.meta.hits()[0];
    }

    /**
     * Both fangs' shots at time t.
     */
    public static List<Shot> fangShots(double t, Ctx ctx) {
        // A fresh View at t, so the shots do not depend on any build call's cache.
        return fangShots(new View(ctx, t));
    }

    /**
     * Each fang's shot: flying from its tip toward the landing point until arrival, then held at the dummy or at the given end.
     * Empty before firing, after the fangs are released, or when there are no fangs.
     */
    static List<Shot> fangShots(View view) {
        TigreMoves.Fangs fg = view.meta.fangs();
        double fire = fire(view);
        // Empty without fangs, before firing, or when the move was cut before firing.
        if (fg == null || view.now < fire || !view.loosed(fire)) return List.of();
        double hitT = arrive(view);
        // After landing, the fangs vanish past stuckUntil, or 0.15 s after landing when they did
        // not stick.
        if (view.now >= hitT && (view.now > view.ctx.stuckUntil()
                || (!view.ctx.fangsStruck() && view.now > hitT + 0.15))) return List.of();

        // fang tips at the moment of firing
        Fr f0 = view.at(fire);
        // A pose without fangs yields no shots.
        if (f0.fangLeft == null) return List.of();
        List<Shot> out = new ArrayList<>(2);
        for (int side = 0; side < 2; side++) {
            boolean left = side == 0;
            double[][] fang = left ? f0.fangLeft : f0.fangRight;
            // fang[1] is the tip, in pixels.
            double[] start = px(fang[1]);
            // −1 for the left fang and +1 for the right, pushing each aim point to its own side.
            double k = left ? -1 : 1;
            // aim point on the dummy at time tt, offset to this fang's side
            DoubleFunction<double[]> sh = tt -> {
                double[] d1 = view.dummy(tt);
                Fr f = view.at(tt);
                double[] r = flat(sub(d1, f.rootPos));
                double[] s = norm(cross(r, v(0, 1, 0)));
                return px(add(add(d1, v(0, 1.45, 0)), mul(s, 0.22 * k)));
            };
            double seed = left ? 0.21 : 0.62;
            double[] given = view.ctx.fangEnd(left);
            // In flight toward the given end, or toward the aim point at landing time.
            if (view.now < hitT) {
                // Flight progress from 0 at fire to 1 at landing.
                double u = (view.now - fire) / (hitT - fire);
                double[] end = given != null ? given : sh.apply(hitT);
                double[] d = norm(sub(end, start));
                // Blend of 35% eased and 65% linear progress, so the shot leaves quickly but keeps
                // moving up to the landing.
                out.add(new Shot(left, lerp3(start, end,
                        easeOut(u) * 0.35 + u * 0.65), d, true, seed));
            } else if (given == null) {
                // stuck in the dummy, following it
                double[] end = sh.apply(view.now);
                double[] d0 = norm(sub(sh.apply(hitT), start));
                out.add(new Shot(left, add(end, mul(d0, 6)), d0, false, seed));
            } else {
                // stuck at the given end, moved by the dummy's motion since arrival
                double[] d0 = norm(sub(given, start));
                // The dummy's motion since landing, in pixels, carries the stuck fang along.
                double[] moved = px(sub(view.dummy(view.now), view.dummy(hitT)));
                out.add(new Shot(left, add(add(given, moved), mul(d0, 6)), d0, false, seed));
            }
        }
        return out;
    }

    /**
     * Missil Diente: charge glow on the fangs, flying shots, the hit, wall pins and the fangs growing back.
     */
    static void misil(PanteraReishi.Frame fr, View view) {
        TigreMoves.Fangs fg = view.meta.fangs();
        double now = view.now;

        // charge on the fangs until they fire
        double fire = fire(view);
        // Charge glow from 0.12 s until just after firing, only when the move plays whole.
        if (view.whole() && now > 0.12 && now < fire + 0.02) {
            Fr f = view.at(now);
            // Glow strength ramps from 0 at 0.12 s to 1 at fire time.
            double g = smooth(0.12, fire, now);
            for (int side = 0; side < 2; side++) {
                double[][] fang = side == 0 ? f.fangLeft : f.fangRight;
                // A pose without fangs stops the charge for both sides.
                if (fang == null) break;
                double[] r = px(fang[0]), tp = px(fang[1]);
                for (int i = 0; i < 3; i++) {
                    // Three glows at 20%, 50% and 80% from the fang's root toward its tip.
                    double[] p = lerp3(r, tp, 0.2 + 0.3 * i);
                    // Jitter re-seeded 40 times a second, differently per side.
                    double j = rand(Math.floor(now * 40), i, side == 0 ? 1 : 2);
                    sprite(fr.sprites, add(p, v((j - 0.5) * 2, 0, 0)),
                            3 + 4 * g,
                            5 + 6 * g,
                            3, null, j, 0.9);
                }
                // A larger glow at the fang's root, growing from 4 to 10 px.
                sprite(fr.sprites, r, 4 + 6 * g, 4 + 6 * g, 5, null, 0.5, 1.0);
            }
        }

        // trails behind the flying shots
        for (Shot shot : fangShots(view)) {
            // Only shots still in flight get a trail.
            if (!shot.fly()) continue;
            // Trail ends 10 px behind the shot and extends 34 px further back.
            double[] root = sub(shot.p(), mul(shot.d(), 10));
            double[] tail = sub(root, mul(shot.d(), 34));
            List<double[]> pts = new ArrayList<>(List.of(tail, lerp3(tail, root, 0.7), root));
            band(fr.bands, pts, new double[] { 0.2, 1.4, 2.0 },
                    null, 0, 0, 0.35, shot.seed(), 0.6);
            for (int i = 0; i < 4; i++) {
                // Spark jitter re-seeded 60 times a second, per side.
                double j = rand(Math.floor(now * 60), i, shot.left() ? 3 : 4);
                double[] sd = across(shot.d(), v(0, 1, 0));
                double[] p = add(sub(root, mul(shot.d(), 1 + 4 * i)),
                        mul(sd, (j - 0.5) * 3));
                sprite(fr.sprites, p, 2.2 + j * 1.6,
                        6 + j * 5, 3, mul(shot.d(), -1), j, 0.6);
            }
        }

        // The fang impact sits 1.35 blocks above the dummy.
        hit(fr, view, 0, 101, 1.0, 5, 1.35);
        // ring and debris where a body is pinned to a wall
        for (Pin pin : view.ctx.pins()) {
            // Only pins into a wall get a ring and debris.
            if (!pin.wall()) continue;
            // The ring starts 0.1 s after the pin time.
            double age = (view.now - (pin.t() + 0.1)) * TICK;
            if (age < 0) continue;
            sonicRing(fr, pin.c(), pin.normal(), age, 6.0, 34.0, 8.0, 4.0, 0.6, 0.4);
            PanteraMotion.debris(fr, pin.ground(), age, 103, 0.9, 7, 4);
        }

        // fangs growing back
        if (view.whole() && fg != null && now > fg.regrow0() && now < fg.regrow1() + 0.1) {
            Fr f = view.at(now);
            double g = smooth(fg.regrow0(), fg.regrow1(), now);
            for (int side = 0; side < 2; side++) {
                double[][] fang = side == 0 ? f.fangLeft : f.fangRight;
                if (fang == null) return;
                // The glow slides from the root to 80% of the way to the tip while shrinking from
                // 7 px to 2 px.
                sprite(fr.sprites, lerp3(px(fang[0]), px(fang[1]), g * 0.8),
                        5 * (1 - g) + 2,
                        5 * (1 - g) + 2, 5, null, 0.6, 1.0);
            }
        }
    }

    /**
     * El Sable: the blade forming on the right arm, a burst, sabre cuts and fang tears, crossed gouges and a closing burst.
     */
    static void sable(PanteraReishi.Frame fr, View view) {
        // The clip's sable times: indices 1, 2 and 3 are read below, and the clip needs at least
        // two hits.
        double[] sb = view.meta.sable();
        double now = view.now;
        double[] hits = view.meta.hits();
        // blade forming on the right arm, with rising motes
        if (view.whole() && now > 0.15 && now < sb[1] + 0.2) {
            Fr f = view.at(now);
            // Grows from 0.15 to 0.6 s and fades in the 0.2 s after sb[1].
            double g = smooth(0.15, 0.6, now) * (1 - smooth(sb[1], sb[1] + 0.2, now));
            double[] a = px(f.right[0]), b = px(f.right[2]);
            double[] d = norm(sub(b, a));
            // The blade runs along the arm from point 0 to point 2, reaching 4·g px past its end.
            List<double[]> pts = new ArrayList<>(List.of(a, lerp3(a, b, 0.5), add(b, mul(d, 4 * g))));
            band(fr.bands, pts, new double[] { 1.5 * g, 3.2 * g, 0.5 }, null, 0, 0, 1.0, 0.5, 0.8);
            sprite(fr.sprites, add(b, mul(d, 3)), 10 * g, 10 * g, 5, null, 0.4, 1.0);
            double[] c = px(f.rootPos);
            // Fourteen motes around the root rising 3 cycles a second, fading as they climb.
            for (int i = 0; i < 14; i++) {
                double ang = i / 14.0 * 2 * Math.PI + rand(5, i, 1) * 0.4;
                double R = 9 + 4 * rand(5, i, 2);
                double ph = (now * 3 + rand(5, i, 3)) % 1;
                double h = 4 + ph * 40 * (0.6 + 0.6 * g);
                double w = (5 + 4 * rand(5, i, 4)) * (1 - ph) * g;
                if (w > 0.8) sprite(fr.sprites, add(c, v(Math.cos(ang) * R * (1 - ph * 0.3), h,
                                Math.sin(ang) * R * (1 - ph * 0.3))),
                        w, w * 1.8, 3, null, rand(5, i, 5), 0.9);
            }
        }
        // burst from both elbows and the ground
        double ea = (now - 0.66) * 20.0;
        // The elbow burst is fixed at 0.66 s and uses the pose at 0.70 s.
        if (ea >= 0 && ea < 14 && view.loosed(0.66)) {
            Fr f = view.at(0.70);
            for (int s = 0; s < 2; s++) {
                double[][] arm = s == 0 ? f.right : f.left;
                // Point 1 of each arm is the burst centre; the direction runs from shoulder point
                // 0 to point 2.
                double[] c = px(arm[1]);
                double[] d = norm(sub(px(arm[2]), px(arm[0])));
                PanteraMotion.impact(fr, c, d, ea, s == 0 ? 111 : 112, 0.8, 10, 1.0);
            }
            double[] ground = px(f.rootPos);
            // Ground ring at 0.4 px height under the root.
            ground[1] = 0.4;
            sonicRing(fr, ground, v(0, 1, 0), ea, 8.0, 70.0, 10.0, 6.0, 0.7, 0.5);
            PanteraMotion.debris(fr, px(f.rootPos), ea, 113, 1.0, 8, 5);
        }
        sonidos(fr, view);
        // Right then left sabre slashes with shorter extension and a faster dissolve.
        cut(fr, view, Side.SABRE_RIGHT, 1.56, 1.72, o().ext(0.35).inner(0.35).trail(0.16).g(0.45).seed(0.41).retract(0.1));
        cut(fr, view, Side.SABRE_LEFT, 1.78, 1.94, o().ext(0.35).inner(0.35).trail(0.16).g(0.45).seed(0.61).retract(0.1));
        // Right tear at the first hit, left tear at the second.
        fangTear(fr, view, true, 0.41);
        fangTear(fr, view, false, 0.61);
        for (int i = 0; i < hits.length; i++)
            hit(fr, view, i, 120 + i, 1.4, 10, 1.2);
        // crossed gouges through the dummy at the second hit
        double xa = (now - hits[1]) * 20.0;
        if (xa >= 0 && view.loosed(hits[1])) {
            Fr f = view.at(hits[1]);
            double[] d = view.dummy(hits[1]);
            double[] c = px(d);
            // Level direction from caster to dummy at the second hit, with its horizontal
            // perpendicular.
            double[] fw = flat(sub(d, f.rootPos));
            double[] sd = norm(cross(fw, v(0, 1, 0)));
            for (int k = -1; k <= 1; k += 2) {
                // The two scores are angled ±0.75 sideways from forward, crossing at the dummy.
                double[] dir = norm(add(fw, mul(sd, 0.75 * k)));
                // Each runs from 20 px behind the dummy to 70 px ahead.
                gouges(fr, add(c, mul(dir, -20)), add(c, mul(dir, 70)), xa, 1, 5.0, 5.0, 2.0, 26.0, 10.0);
            }
            PanteraMotion.debris(fr, c, xa, 125, 1.4, 12, 7);
        }
        // repeating burst over her head between sb[2] and sb[3]
        if (view.whole() && now > sb[2] - 0.1 && now < sb[3] + 0.6) {
            Fr f = view.at(Math.min(now, sb[3]));
            double[] c = px(f.rootPos);
            double age = (now - sb[2]) * 20.0;
            // The burst age wraps every 18 ticks (0.9 s), restarting it.
            burst(131, add(c, v(0, 18, 0)), v(0, 1, 0), 10, Math.max(0.0, age % 18.0), 1.6, 1.2, 16.0, -0.06, 0.9,
                    (p, vel, fade, idx) -> {
                        // Radius from 5 to 10 px, scaled up as the burst fades and then by fade
                        // itself.
                        double r = (5 + 5 * rand(131, idx, 1)) * (0.5 + 0.6 * (1 - fade)) * fade;
                        if (r > 1) {
                            PanteraReishi.Sprite sp = sprite(fr.sprites, p, r, r, 8, null, 0.9, 0);
                            sp.tone = 3;
                        }
                    });
        }
    }

    /**
     * A curved tear flung forward from the dummy at the first (right) or second (left) hit.
     */
    static void fangTear(PanteraReishi.Frame fr, View view, boolean right, double seed) {
        double now = view.now;
        // The tear follows the first hit for the right side and the second for the left.
        double tHit = right ? view.meta.hits()[0] : view.meta.hits()[1];
        // Lives from 0.04 s before the hit to 0.75 s after, unless cut before.
        if (now < tHit - 0.04 || now > tHit + 0.75 || !view.loosed(tHit)) return;
        Fr f = view.at(tHit);
        double[] d = view.dummy(tHit);
        // F points from caster to dummy; R is its horizontal perpendicular.
        double[] F = flat(sub(d, f.rootPos));
        double[] R = norm(cross(F, v(0, 1, 0)));
        double[] U = v(0, 1, 0);
        // D1 is the tear's long axis, tilted up and to one side.
        double[] D1 = norm(add(U, mul(R, right ? 1 : -1)));
        // B is perpendicular to F and D1 and carries the bow and width.
        double[] B = norm(cross(F, D1));
        // Starts 1.25 blocks above the dummy and 0.1 blocks back toward the caster.
        double[] C0 = px(add(add(d, v(0, 1.25, 0)), mul(F, -0.1)));
        // The tear is revealed along its length over 0.06 s starting 0.04 s before the hit.
        double reveal = clamp((now - (tHit - 0.04)) / 0.06, 0, 1);
        // Flight begins 0.04 s after the hit and lasts 0.24 s.
        double u = clamp((now - tHit - 0.04) / 0.24, 0, 1);
        double fly = easeOut(u);
        double grow = 1 + 0.35 * fly;
        // Flies up to 48 px forward and drops up to 20 px; it also grows by 35%.
        double[] C = add(C0, add(mul(F, 48 * fly), v(0, -20 * fly * fly, 0)));
        // Dissolves from 0.3 to 0.72 s after the hit.
        double k = smooth(0.3, 0.72, now - tHit);
        double L = 56;
        int n = 18;
        // Flips the long axis so the two tears mirror each other.
        double head = right ? -1 : 1;
        // two faces, bulging to either side
        for (int face = -1; face <= 1; face += 2) {
            int fc = face;
            PanteraReishi.SheetLook look = new PanteraReishi.SheetLook();
            look.kind = 0;
            look.k = k;
            look.g = 0.5;
            look.r = seed + fc * 0.07;
            look.edges = 3;
            surface(fr.quads, (uu, v) -> {
                // Only the revealed part of the length is drawn.
                double vv = v * reveal;
                // Spans ±28 px along D1 at full reveal.
                double x = (vv - 0.5) * L * head;
                // Bows up to 9 px along B at the middle.
                double bow = 9 * Math.sin(Math.PI * vv);
                double[] c = add(add(C, mul(D1, x * grow)), mul(B, bow * grow));
                // Width up to 8 px, zero at the ends.
                double w = 8 * Math.pow(Math.sin(Math.PI * Math.pow(clamp(vv, 0, 1), 0.8)), 0.85) * grow;
                double[] p = add(add(c, mul(B, (uu - 0.5) * w)),
                        mul(F, fc * 2.4 * Math.sin(Math.PI * uu) * (w / 8)));
                // Keeps points at least 0.2 px above the ground.
                return new double[] { p[0], Math.max(0.2, p[1]), p[2] };
            }, 2, n, look);
        }
    }

    /**
     * Release: rising motes, closing jaws of teeth before the swap, then a burst, ring and debris at the swap.
     */
    static void release(PanteraReishi.Frame fr, View view) {
        double now = view.now;
        double sw = view.meta.swap();
        // Everything is centred on the root as it stands at the swap or before.
        Fr f = view.at(Math.min(now, sw));
        double[] c = px(f.rootPos);
        double yaw = f.rootYaw;
        // Yaw 0 gives forward (0, 0, −1) and right (1, 0, 0).
        double[] fwd = v(-Math.sin(yaw), 0, -Math.cos(yaw));
        double[] right = v(Math.cos(yaw), 0, -Math.sin(yaw));
        // motes rising until the swap
        if (view.whole() && now > 0.3 && now < sw + 0.05) {
            double g = smooth(0.3, sw, now);
            for (int i = 0; i < 12; i++) {
                double ang = i / 12.0 * 2 * Math.PI + rand(3, i, 1) * 0.5;
                double R = 8 + 4 * rand(3, i, 2);
                // Each mote's phase cycles 2.4 times a second; it rises and shrinks as the phase
                // grows.
                double ph = (now * 2.4 + rand(3, i, 3)) % 1;
                double w = (3 + 3 * rand(3, i, 4)) * (1 - ph) * g;
                if (w > 0.6) sprite(fr.sprites, add(c, v(Math.cos(ang) * R, 2 + ph * 22 * g, Math.sin(ang) * R)),
                        w, w * 1.9, 3, null, rand(3, i, 5), 0.8);
            }
        }
        // upper and lower jaw closing just before the swap
        double j0 = sw - 0.16, j1 = sw - 0.02;
        if (view.whole() && now > j0 && now < sw + 0.04) {
            double close = easeOut((now - j0) / (j1 - j0));
            // jaw = 1 is the upper jaw, −1 the lower.
            for (int jaw = 1; jaw >= -1; jaw -= 2) {
                // The upper jaw drops from 70 to 34 px while the lower rises from −6 to 14 px.
                double y0 = jaw > 0 ? lerp(70, 34, close) : lerp(-6, 14, close);
                for (int i = 0; i < 7; i++) {
                    // Seven teeth spread over 2.3 rad in front of the caster at 20 px.
                    double a = (i / 6.0 - 0.5) * 2.3;
                    double R = 20;
                    double[] base = add(c, add(add(mul(fwd, Math.cos(a) * R), mul(right, Math.sin(a) * R)), v(0, y0, 0)));
                    double big = i != 1 && i != 5 ? 1 : 1.7; // larger fangs at 1 and 5
                    double L = 12 * big;
                    // Points toward the caster, so teeth lean inward.
                    double[] inward = mul(add(mul(fwd, Math.cos(a)), mul(right, Math.sin(a))), -1);
                    // Upper teeth point down and lower teeth up, each 12 px long or 1.7 times that
                    // for the big fangs.
                    double[] tip = add(add(base, v(0, -jaw * L, 0)), mul(inward, 3 * big));
                    double[] mid = add(lerp3(base, tip, 0.5), mul(inward, 1.2 * big));
                    List<double[]> pts = new ArrayList<>(List.of(base, mid, tip));
                    band(fr.bands, pts, new double[] { 3.2 * big, 2.2 * big, 0.2 }, new double[][] { inward, inward, inward },
                            0, 0, 0.55, 0.2 + i * 0.07, 0.7);
                }
                // the gum line
                List<double[]> pts = new ArrayList<>();
                double[] widths = new double[13];
                double[][] outs = new double[13][];
                // Gum line: 13 points over a slightly wider arc (2.5 rad) at 21 px, 2 px beyond
                // the jaw's base toward its outside.
                for (int s = 0; s <= 12; s++) {
                    double a = (s / 12.0 - 0.5) * 2.5;
                    pts.add(add(c, add(add(mul(fwd, Math.cos(a) * 21), mul(right, Math.sin(a) * 21)),
                            v(0, y0 + jaw * 2, 0))));
                    widths[s] = 3.6;
                    outs[s] = v(0, jaw, 0);
                }
                band(fr.bands, pts, widths, outs, 0, 0, 0.5, 0.8, 0.6);
            }
        }
        // burst at the swap
        double age = (now - sw) * 20.0;
        // Burst lives 30 ticks after the swap unless cut before.
        if (age >= 0 && age < 30 && view.loosed(sw)) {
            double[] mid = add(c, v(0, 24, 0));
            // Flash growing for 2.5 ticks, then a shrinking glow gone by 6 ticks.
            if (age < 2.5) sprite(fr.sprites, mid, 18 + age * 9, 18 + age * 9, 9, null, 0.4, 0.8);
            if (age < 6) sprite(fr.sprites, mid, 34 * (1 - age / 7), 34 * (1 - age / 7), 10, null, 0.3, 0.7);
            // Ring expanding to 120 px over 12 ticks at the caster's feet.
            sonicRing(fr, add(c, v(0, 0.4, 0)), v(0, 1, 0), age, 10.0, 120.0, 12.0, 7.0, 0.7, 0.45);
            burst(141, mid, v(0, 1, 0), 18, age, 7.0, 1.6, 12.0, 0.25, 0.88, (p, vel, fade, idx) -> {
                double r = (2 + 3 * rand(141, idx, 1)) * fade;
                // Sparks stretched along their velocity.
                if (r > 0.5) sprite(fr.sprites, p, r * 0.8, r * 3.2, 11, norm(vel), rand(141, idx, 2), 0.6);
            });
            // Sixteen motes spiralling outward and up to 50 px as they fade.
            for (int i = 0; i < 16; i++) {
                double ang = i / 16.0 * 2 * Math.PI;
                double ph = clamp(age / 16 + rand(4, i, 1) * 0.3, 0, 1);
                double R = 10 + 10 * ph;
                double w = (6 + 5 * rand(4, i, 2)) * (1 - ph);
                if (w > 0.8) sprite(fr.sprites, add(c, v(Math.cos(ang) * R, 4 + ph * 50, Math.sin(ang) * R)),
                        w, w * 2.2, 3, null, rand(4, i, 3), 0.9);
            }
            PanteraMotion.debris(fr, c, age, 143, 1.0, 6, 6);
        }
        // Braid slash just after the swap.
        cut(fr, view, Side.BRAID, sw + 0.02, sw + 0.3, o().ext(0.5).inner(0.15).trail(0.16).g(0.45).seed(0.72));
    }

    /** The effect frame of a move at time t; empty outside the move's life or without a full context. */
    public static PanteraReishi.Frame build(TigreMoves.Move move, double t, Ctx ctx) {
        PanteraReishi.Frame fr = new PanteraReishi.Frame();
        // Without a move or a full context the frame is returned empty.
        if (move == null || ctx == null || ctx.clip() == null || ctx.track() == null) return fr;
        // Empty before 0 or after the clip plus linger; Missil Diente also lives while its fangs
        // stay stuck.
        if (t < 0 || t > ctx.clip().length() + LINGER
                + (move == TigreMoves.Move.MISIL_DIENTE ? extraLife(ctx) : 0)) return fr;
        // One View per call, so frame caching does not carry between calls.
        View view = new View(ctx, t);
        switch (move) {
            case RELEASE -> release(fr, view);
            case MISIL_DIENTE -> misil(fr, view);
            case ACECHO -> acecho(fr, view);
            case ACECHO_RECAST -> acechoRecast(fr, view);
            case COLA -> cola(fr, view);
            case TEMPESTAD -> tempestad(fr, view);
            case EL_SABLE -> sable(fr, view);
            case M1_1 -> m1First(fr, view);
            case M1_2 -> m1Second(fr, view);
            case M1_3 -> m1Third(fr, view);
            case M1_4 -> m1Fourth(fr, view);
            case M1_5 -> m1Fifth(fr, view);
            // Moves without a routine yield an empty frame.
            default -> { }
        }
        return fr;
    }

    /** Extra time the fangs stay stuck beyond the clip and its linger. */
    static double extraLife(Ctx ctx) {
        double until = ctx.stuckUntil();
        // Example: clip 2 s, linger 0.8, stuckUntil 3.5 gives 0.7 s extra; an infinite stuckUntil
        // adds nothing.
        return Double.isFinite(until) ? Math.max(0, until - ctx.clip().length() - LINGER) : 0;
    }

    /** Seconds a move's effects live. */
    public static double life(TigreMoves.Move move, Ctx ctx) {
        // Same bound that build uses to decide whether to draw.
        return ctx.clip().length() + LINGER
                + (move == TigreMoves.Move.MISIL_DIENTE ? extraLife(ctx) : 0);
    }

    // lab context ---------------------------------------------------------------

    /** Scripted dummy position in blocks, driven only by the clip: pinned, pulled and launched as it describes. */
    public static double[] labDummy(TigreMoves.Clip meta, double T) {
        // The dummy stops moving at the end of the clip.
        double c = Math.min(T, meta.length());
        // Distance in front of the caster, default 3 blocks.
        double d = Double.isFinite(meta.target()) ? meta.target() : 3.0;
        double y = 0;
        TigreMoves.Dummy dm = meta.dummy();
        // Pinned: slides to 0.42 blocks short of the wall over 0.10 s.
        if (dm.pins() && c >= dm.pin())
            d += (dm.wall() - 0.42 - d) * easeOut((c - dm.pin()) / 0.10);
        if (dm.pulls() && c >= dm.pull0()) {
            // Pull progress from pull0 to pull1 moves the distance toward pullTo.
            double u = (c - dm.pull0()) / (dm.pull1() - dm.pull0());
            d += (dm.pullTo() - d) * TigreMoves.ease(u);
        }
        if (dm.launches() && c >= dm.launchT()) {
            // Launch flight lasts 0.75 s, matching lab's Launch.
            double u = Math.min(1, (c - dm.launchT()) / 0.75);
            d += dm.launchBlocks() * easeOut(u);
            // Parabolic height peaking at launchHeight halfway: 4·0.5·0.5 = 1.
            y = dm.launchHeight() * 4 * u * (1 - u);
        }
        // The dummy sits on the −z axis at distance d.
        return new double[] { 0, y, -d };
    }

    /**
     * Times the braid's blade passes close to the clip's near point, at most one per 0.1 s.
     */
    public static List<NearHit> nearHits(TigreMoves.Clip meta, TigreTracks.Track track) {
        List<NearHit> out = new ArrayList<>();
        double[] near = meta.near();
        // The near point is read as x = near[0], z = near[1]; without two values there are no
        // near-hits.
        if (near == null || near.length < 2) return out;
        double lastHit = -1;
        // Every grid step across the clip.
        long K = Math.round(meta.length() * HZ);
        for (long s = 0; s <= K; s++) {
            // The unrebased track is used, in the clip's own space.
            Fr f = frame(track, s / HZ, null);
            double[] a = f.braid[4], b = f.braid[5];
            // the blade extended a fifth past its end
            double[] e = { a[0] + (b[0] - a[0]) * 1.2, a[1] + (b[1] - a[1]) * 1.2, a[2] + (b[2] - a[2]) * 1.2 };
            // Closest level distance so far, starting beyond any match.
            double best = 9;
            double[] at = null;
            for (int i = 0; i <= 8; i++) {
                double u = i / 8.0;
                double[] p = { a[0] + (e[0] - a[0]) * u, a[1] + (e[1] - a[1]) * u, a[2] + (e[2] - a[2]) * u };
                double d = Math.hypot(p[0] - near[0], p[2] - near[1]);
                // Only points between 0.1 and 1.9 blocks high count.
                if (p[1] > 0.1 && p[1] < 1.9 && d < best) {
                    best = d;
                    at = p;
                }
            }
            // Within 0.35 blocks and more than 0.1 s after the previous near-hit.
            if (best < 0.35 && f.t - lastHit > 0.1) {
                // Direction from the root to the near point, level but not normalised; cola
                // normalises it.
                out.add(new NearHit(f.t, at, new double[] { at[0] - f.rootPos[0], 0, at[2] - f.rootPos[2] }));
                lastHit = f.t;
            }
        }
        return out;
    }

    /**
     * A context driven only by the clip, with the scripted dummy, its strikes, pulls, launches, wall break and pin.
     */
    public static Ctx lab(TigreMoves.Clip meta, TigreTracks.Track track) {
        // The same scripted path serves strikes, pulls and launches.
        Body dummy = t -> labDummy(meta, t);
        List<Strike> strikes = new ArrayList<>();
        double[] hits = meta.hits();
        for (int i = 0; i < hits.length; i++)
            strikes.add(new Strike(i, hits[i], dummy, null, null));
        // Near-hits are computed once when the context is built.
        List<NearHit> near = nearHits(meta, track);
        List<Body> pulled = meta.dummy().pulls() ? List.of(dummy) : List.of();
        List<Launch> launches = new ArrayList<>();
        List<Break> breaks = new ArrayList<>();
        if (meta.dummy().launches()) {
            double lt = meta.dummy().launchT();
            // Flight of 0.75 s matches labDummy's launch duration.
            launches.add(new Launch(lt, 0.75, dummy));
            // wall behind the target, hit shortly after the launch
            double target = Double.isFinite(meta.target()) && meta.target() != 0
                    ? meta.target() : 3.0;
            // Wall 5.2 blocks past the target, in pixels along −z.
            double wz = -(target + 5.2) * PX;
            double hitT = lt + 0.24;
            // Wall impact 24 px up, facing −z; debris on the ground below.
            breaks.add(new Break(hitT, v(0, 24, wz), v(0, 0.1, -1), v(0, 0, wz)));
        }
        List<Pin> pins = new ArrayList<>();
        if (meta.dummy().pins()) {
            double wallZ = -meta.dummy().wall() * PX;
            // Pin centre at the dummy's x at pin time, 19.2 px up, 0.4 px in front of the wall.
            double[] c = { labDummy(meta, meta.dummy().pin())[0] * PX, 19.2, wallZ + 0.4 };
            // Normal faces +z toward the caster; debris lands 6 px in front of the wall.
            pins.add(new Pin(meta.dummy().pin(), true, c, v(0, 0, 1),
                    v(c[0], 0, wallZ + 6.0)));
        }
        // Defaults are kept for fire, arrive, rebase and cutAt, so a lab move plays whole in the
        // clip's own space.
        return new Ctx() {
            public TigreMoves.Clip clip() {
                return meta;
            }

            public TigreTracks.Track track() {
                return track;
            }

            public double[] dummy(double t) {
                return labDummy(meta, t);
            }

            public List<Strike> strikes() {
                return strikes;
            }

            public List<NearHit> nearHits() {
                return near;
            }

            public List<Body> pulled() {
                return pulled;
            }

            public List<Launch> launches() {
                return launches;
            }

            public List<Break> breaks() {
                return breaks;
            }

            public List<Pin> pins() {
                return pins;
            }
        };
    }
}
