package net.mcreator.bleachcraft.ability.shinso;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * Turns a clip's FX cues, its cut/slide marks and its shots into light primitives
 * ({@link ShinsoLight}), one whole frame at a time.
 */
public final class ShinsoMotion {

    private ShinsoMotion() {}

    // ─── geometry helpers ───────────────────────────────────────────────
    /** model units (blocks) -> pixel space (1 block = 16 px). */
    public static final double PX = 16.0;
    public static final double TAIL = 0.6;
    /**
     * The projectile slashes in shotsOf write these same 0.05, 0.1 and 0.05 values inline.
     */
    static final double OUT_T = 0.05;
    static final double HOLD_T = 0.1;
    static final double BACK_T = 0.05;

    private static double[] px(double[] w) {
        // This returns a new array. For example, (1, 0.5, 0) becomes (16, 8, 0).
        return new double[] { w[0] * PX, w[1] * PX, w[2] * PX };
    }

    // ─── cue grammar ───────────────────────────────────────────────────
    /** A parsed cue: kind, time and parameters (NaN = unset). */
    public record Cue(String kind, double t, double from, double to, double life, double surge) {}

    private static final Map<String, List<Cue>> CUES = new ConcurrentHashMap<>();
    public static final double LIGHT_WIDTH = 1.6;
    public static final double LIGHT_LIFT = 0.8;

    /** The expressive cues for a clip (from its "fx"/"_fx" array), cached. */
    public static List<Cue> cues(ShinsoMoves.Clip clip) {
        if (clip == null) return List.of();
        // Cues are cached by clip name, so every clip sharing a name gets the cues parsed from the
        // first one seen. The map is concurrent, so parallel callers may compute it at once.
        return CUES.computeIfAbsent(clip.name(), n -> parseCues(clip.raw()));
    }

    static List<Cue> parseCues(JsonObject raw) {
        if (raw == null) return List.of();
        // "fx" wins over "_fx" when both are present. Anything other than an array yields no cues.
        JsonElement fx = raw.has("fx") ? raw.get("fx") : raw.get("_fx");
        if (fx == null || !fx.isJsonArray()) return List.of();
        List<Cue> out = new ArrayList<>();
        for (JsonElement e : fx.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String kind = o.has("kind") && o.get("kind").isJsonPrimitive()
                    ? o.get("kind").getAsString() : "";
            out.add(new Cue(kind,
                    num(o, "t"), num(o, "from"), num(o, "to"), num(o, "life"), num(o, "surge")));
        }
        return Collections.unmodifiableList(out);
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only JSON numbers count. Strings, booleans, null and missing keys all read as NaN,
        // meaning unset.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : Double.NaN;
    }

    /** A clip with a "sparks" cue is guarded. */
    public static boolean guarded(ShinsoMoves.Clip clip) {
        // Any one "sparks" cue marks the whole clip as guarded, which in shotsOf also suppresses
        // its extent hits.
        for (Cue c : cues(clip)) if ("sparks".equals(c.kind())) return true;
        return false;
    }

    // ─── sampling ──────────────────────────────────────────────────────
    /** A sampled blade line, schedule clock, extent, unit and head/root pose. */
    public record Sampled(ShinsoBlade.Line line, double c, double ext, double unit,
            double[] head, double[] root) {}

    /** The clip's sampler at a display time (model-space line + schedule clock). */
    public interface Sampler {
        Sampled at(double shown);
    }

    /** The non-cached sampler: clock -> live pose -> blade line. */
    public static Sampled sampleAt(ShinsoMoves.Clip clip, ShinsoTracks.Track track, double shown,
            ShinsoCastBlade.Live live) {
        ShinsoCastBlade.Live lv = live == null ? ShinsoCastBlade.Live.NONE : live;
        ShinsoCastBlade.Clock clock = ShinsoCastBlade.remap(shown, lv.shots());
        ShinsoTracks.Sample s = track.sample(clock.c());
        ShinsoCastBlade.Now now = ShinsoCastBlade.atSample(clip, s, clock, lv);
        return new Sampled(now.line(), clock.c(), now.ext(), now.frame().unit(), s.head(), s.root());
    }

    /**
     * Memoises samples for one cast view. The memo is cleared when the live shots or aim point
     * change, and when it reaches {@code MAX} entries.
     */
    public static final class Cache implements Sampler {
        private static final int MAX = 4096;
        final ShinsoMoves.Clip clip;
        final ShinsoTracks.Track track;
        ShinsoCastBlade.Live live;
        private final Map<Long, Sampled> map = new HashMap<>();

        public Cache(ShinsoMoves.Clip clip, ShinsoTracks.Track track, ShinsoCastBlade.Live live) {
            this.clip = clip;
            this.track = track;
            this.live = live == null ? ShinsoCastBlade.Live.NONE : live;
        }

        public void live(ShinsoCastBlade.Live next) {
            ShinsoCastBlade.Live lv = next == null ? ShinsoCastBlade.Live.NONE : next;
            // The aim points are compared by content, and a null aim point equals only another
            // null. Any change in shots or aim makes every memoised sample stale.
            if (!lv.shots().equals(live.shots()) || !Arrays.equals(
                    lv.aimPoint(), live.aimPoint())) map.clear();
            live = lv;
        }

        /** The live field currently sampled with. */
        public ShinsoCastBlade.Live live() {
            return live;
        }

        @Override
        public Sampled at(double shown) {
            // The key is the exact bit pattern, so 0.0 and -0.0, or two times that differ in the
            // last bit, are cached separately.
            long key = Double.doubleToLongBits(shown);
            Sampled s = map.get(key);
            if (s != null) return s;
            s = sampleAt(clip, track, shown, live);
            // Reaching MAX drops the whole memo rather than single entries. Memory stays bounded,
            // but the frames just sampled must be sampled again.
            if (map.size() >= MAX) map.clear();
            map.put(key, s);
            return s;
        }
    }

    /**
     * A "blade now" line in blocks: a captured line ({@link #of}) or a resampled polyline
     * ({@link #polyline}), so the builders never branch on the blade's shape.
     */
    public interface NowLine {
        double run();

        double[] top();

        double[] tip();

        double[] base();

        /** Point at blade parameter {@code s}. */
        double[] at(double s);
    }

    /** A straight blade line presented as {@link NowLine}. */
    public static NowLine of(ShinsoBlade.Line line) {
        return new NowLine() {
            @Override
            public double run() {
                return line.run;
            }

            @Override
            public double[] top() {
                return line.top;
            }

            @Override
            public double[] tip() {
                return line.tip;
            }

            @Override
            public double[] base() {
                return line.base;
            }

            @Override
            public double[] at(double s) {
                return line.point(s);
            }
        };
    }

    /**
     * A polyline presented as {@link NowLine}, its points spread evenly over the shape's
     * y0..(run + tip length) range.
     */
    public static NowLine polyline(double[][] pts, ShinsoBlade.Shape shape, double run) {
        int last = pts.length - 1;
        // end is the run plus the tip's length beyond y1, so the last point sits at the tip rather
        // than at the run.
        double end = run + (shape.tipY() - shape.y1());
        return new NowLine() {
            @Override
            public double run() {
                return run;
            }

            @Override
            public double[] top() {
                return at(shape.y1());
            }

            @Override
            public double[] tip() {
                return pts[last];
            }

            @Override
            public double[] base() {
                return pts[0];
            }

            @Override
            public double[] at(double s) {
                // This maps s from [y0, end] onto the point index [0, last]. For example, with 5
                // points, y0=0 and end=2, s=1.25 gives u=2.5, i=2 and w=0.5, which is halfway
                // between pts[2] and pts[3]. An s past end clamps to u=4, then i=3 and w=1, which
                // gives the tip. The 1e-9 floor avoids dividing by zero when end equals y0.
                double u = ShinsoLight.clamp((s - shape.y0())
                        / Math.max(1e-9, end - shape.y0()), 0, 1) * last;
                // i is capped at last-1 so that pts[i+1] always exists. This needs at least two
                // points.
                int i = Math.min(last - 1, (int) Math.floor(u));
                double w = u - i;
                return ShinsoLight.add(pts[i], ShinsoLight.mul(
                        ShinsoLight.sub(pts[i + 1], pts[i]), w));
            }
        };
    }

    // ─── projectiles / props the context carries ────────────────────────
    /**
     * A projectile fired at the shown time {@code T0} along {@code dir}, reaching {@code point};
     * {@code guarded} ones are blocked instead of puncturing.
     */
    public record Proc(double T0, double[] point, double[] dir, boolean guarded) {}

    /** One projectile per window shot, each fired 0.2 later than the one before it. */
    public static List<Proc> procs(ShinsoTracks.Track track, List<ShinsoCastBlade.WindowShot> shots,
            Set<Integer> guarded) {
        if (shots == null || shots.isEmpty()) return List.of();
        ShinsoBlade.Shape shape = ShinsoTracks.shape();
        List<Proc> out = new ArrayList<>();
        for (int i = 0; i < shots.size(); i++) {
            ShinsoCastBlade.WindowShot ws = shots.get(i);
            ShinsoBlade.Line line = ShinsoBlade.line(shape, track.sample(ws.t()).frame(), 0.0, null);
            double[] dir = ShinsoLight.norm(ShinsoLight.sub(line.tip, line.base));
            // Shot i fires i*0.2 after its own time. For example, three shots all at t=1.0 fire at
            // 1.0, 1.2 and 1.4. The pose, though, is sampled at ws.t(). The target point is dist
            // blocks from the blade base along base->tip.
            out.add(new Proc(ws.t() + i * 0.2, ShinsoLight.add(line.base, ShinsoLight.mul(dir, ws.dist())), dir,
                    guarded != null && guarded.contains(i)));
        }
        return out;
    }

    /** Dummy head position, forward and right axes, and root. */
    public record Head(double[] p, double[] fwd, double[] right, double[] root) {}

    // ─── the per-frame context ──────────────────────────────────────────
    public static final class Ctx {
        public double t, c;          // shown time; schedule clock
        public ShinsoMoves.Clip clip; // cue and geometry source
        public List<Cue> fx = List.of(); // the clip's cues
        public boolean bankai;
        public double ext;           // visible blade extent in blocks
        public NowLine line;         // CURRENT blade line
        public double unit = 0.05859375;
        public ShinsoBlade.Shape shape = ShinsoBlade.Shape.DEFAULT;
        public Sampler sample;       // (shown) -> Sampled
        public DoubleUnaryOperator shownAt = c -> c; // c -> shown
        public List<Proc> procs = List.of();
        public DoubleFunction<double[]> dummyAt; // c -> dummy position
        public double[] dummyChest, dummyFront;
        public double[] wallPoint, wallNormal;               // slam ring
        public Head head;                                    // pressure/eyes/groundRing
        public List<Prop> props = List.of();
        public int slivers;
        public boolean tells = true, clipSlivers = true;
        public List<Hit> extraHits = List.of();
        public double[] drift;                               // offset added to glints

        double[] dummy() {
            return dummyAt == null ? null : dummyAt.apply(c);
        }
    }

    /** Build the context for one frame, sampling through {@code sampler} when it is given. */
    public static Ctx ctx(ShinsoMoves.Clip clip, ShinsoTracks.Track track,
            double shown, ShinsoCastBlade.Live live, Sampler sampler) {
        ShinsoCastBlade.Live lv = live == null ? ShinsoCastBlade.Live.NONE : live;
        Ctx ctx = new Ctx();
        ctx.clip = clip;
        ctx.fx = cues(clip);
        // clip must be non-null here, because it is dereferenced immediately.
        ctx.bankai = clip.bankai();
        ctx.shape = ShinsoTracks.shape();
        // The fallback sampler captures lv, the live value at build time.
        ctx.sample = sampler != null ? sampler : t -> sampleAt(clip, track, t, lv);
        List<ShinsoCastBlade.WindowShot> shots = lv.shots();
        ctx.shownAt = c -> ShinsoCastBlade.shownAt(c, shots);
        // The current frame is always sampled directly, not through the sampler, so the frame's
        // own clock, extent and line are never taken from the cache.
        Sampled now = sampleAt(clip, track, shown, lv);
        ctx.t = shown;
        ctx.c = now.c();
        ctx.ext = now.ext();
        ctx.line = of(now.line());
        ctx.unit = now.unit();
        ctx.head = head(now);
        return ctx;
    }

    /** The sampled state's head frame, or null when it has none. */
    static Head head(Sampled s) {
        double[] h = s.head();
        // Nine values are required: position, forward axis and right axis. A missing or short root
        // falls back to the origin.
        if (h == null || h.length < 9) return null;
        double[] r = s.root() != null && s.root().length >= 3 ? s.root() : new double[3];
        return new Head(ShinsoLight.v(h[0], h[1], h[2]), ShinsoLight.v(h[3], h[4], h[5]),
                ShinsoLight.v(h[6], h[7], h[8]), ShinsoLight.v(r[0], r[1], r[2]));
    }

    // ─── shots ──────────────────────────────────────────────────────────
    /**
     * One slash presentation (shown-time). {@code point}/{@code dir} when known; otherwise the
     * hit is looked up on the dummy's torso.
     */
    record Shot(double t0, double t1, double t2, double t3, int seed, boolean grow,
            boolean noHit, boolean hairline, boolean ghost, boolean window,
            double[] point, double[] dir, boolean guarded) {}

    /** Slashes from the clip's extent keys, its scripted shots and the context's projectiles. */
    static List<Shot> shotsOf(Ctx ctx) {
        List<Shot> out = new ArrayList<>();
        double[][] k = ctx.clip.ext();
        var S = ctx.shownAt;
        boolean grow = ctx.clip.grow();
        // grow, guarded and no-pierce clips never hit the dummy
        boolean noHit = grow || guarded(ctx.clip) || ctx.clip.noPierce();
        boolean hair = ctx.clip.hairline();
        // Each rising edge of the extent keys (from at most 0.01 to above 0.01) starts one slash.
        // Keys are {time, extent}. For example, keys (0,0) (0.1,0.5) (0.2,1.0) (0.3,1.0) (0.4,0.4)
        // (0.5,0) give i=1, j=3 and m=4. That yields the times 0, 0.1, 0.3 and 0.5, each mapped
        // through shownAt.
        for (int i = 1; i < k.length; i++) {
            if (k[i - 1][1] <= 0.01 && k[i][1] > 0.01) {
                int j = i; // the blade EXITS when its extent stops growing...
                while (j + 1 < k.length && k[j + 1][1] >= k[j][1] - 1e-6) j++;
                int m = j; // ...and is fully gone when it first reaches zero again
                while (m + 1 < k.length && k[m + 1][1] > 0.01) m++;
                // When the extent never returns to zero, m+1 is clamped and t3 becomes the last
                // key's time. The seed bases 11, 200 and 101 keep the three kinds of slash on
                // separate random streams.
                out.add(new Shot(S.applyAsDouble(k[i - 1][0]), S.applyAsDouble(k[i][0]),
                        S.applyAsDouble(k[j][0]), S.applyAsDouble(k[Math.min(m + 1, k.length - 1)][0]),
                        11 + i, grow, noHit, hair, false, false, null, null, false));
            }
        }
        // the clip's scripted shots: hairlines with a ghost; a wide yaw never hits
        List<ShinsoMoves.Shot> volley = ctx.clip.shots();
        for (int n = 0; n < volley.size(); n++) {
            ShinsoMoves.Shot sh = volley.get(n);
            out.add(new Shot(S.applyAsDouble(sh.t()), S.applyAsDouble(sh.t() + sh.out()),
                    S.applyAsDouble(sh.t() + sh.out() + sh.hold()),
                    S.applyAsDouble(sh.t() + sh.out() + sh.hold() + sh.back()),
                    200 + n, false, Math.abs(sh.yaw()) >= 5, true, true, false, null, null, false));
        }
        // projectiles, with their own target point and direction
        for (int n = 0; n < ctx.procs.size(); n++) {
            Proc p = ctx.procs.get(n);
            // Projectile times are already in shown time, so they are not mapped through shownAt.
            out.add(new Shot(p.T0(), p.T0() + 0.05, p.T0() + 0.05 + 0.1,
                    p.T0() + 0.05 + 0.1 + 0.05, 101 + n, false, false, false, false, true,
                    p.point(), p.dir(), p.guarded()));
        }
        return out;
    }

    /** The line point closest to the dummy's torso band, with the line direction; null if none
     *  lies within 0.6 blocks. */
    static double[][] hitOn(ShinsoBlade.Line line, double[] dummy) {
        double[] base = line.base, tip = line.tip;
        double[] d = ShinsoLight.sub(tip, base);
        double[] dir = ShinsoLight.norm(d);
        double L = ShinsoLight.len(d), bestPerp = Double.NaN;
        double[][] best = null;
        double y = 0.3;
        // This samples 30 heights above the dummy, from 0.3 to 1.75 blocks in 0.05 steps. Heights
        // that project outside base..tip are ignored. The result is the nearest point on the
        // blade, not on the dummy.
        for (int i = 0; i < 30; i++, y += 0.05) {
            double[] P = ShinsoLight.v(dummy[0], dummy[1] + y, dummy[2]);
            double[] w = ShinsoLight.sub(P, base);
            double along = ShinsoLight.dot(w, dir);
            if (along < 0 || along > L) continue;
            double perp = ShinsoLight.len(ShinsoLight.sub(w, ShinsoLight.mul(dir, along)));
            if (perp < 0.6 && (best == null || perp < bestPerp)) {
                bestPerp = perp;
                best = new double[][] { ShinsoLight.add(base, ShinsoLight.mul(dir, along)), dir };
            }
        }
        return best;
    }

    // ─── the assembler ──────────────────────────────────────────────────
    /** Assemble this frame's light primitives in a fixed order. */
    public static ShinsoLight.Frame buildFx(Ctx ctx) {
        ShinsoLight.Frame out = new ShinsoLight.Frame();
        ShinsoMoves.Clip meta = ctx.clip;
        if (meta == null || ctx.line == null || ctx.sample == null) return out;
        var S = ctx.shownAt;
        if (ctx.tells) {
            // aim glints from the clip's cues
            for (Cue f : ctx.fx) if ("glint".equals(f.kind()))
                glint(ctx, out.sprites, S.applyAsDouble(f.t()),
                        Double.isNaN(f.life()) ? 0.14 : f.life());
            // The glint window is [T0-0.06, T0+0.04], so it peaks just before the projectile
            // fires.
            for (Proc p : ctx.procs) { // projectiles get a glint just before they fire
                double t0 = p.T0() - 0.06;
                glint(ctx, out.sprites, t0, 0.1);
            }
        }
        // cut marks ("cuts" when the clip has them, else its strikes) and ground slides
        double[][] cuts = meta.raw() != null && (meta.raw().has("cuts") || meta.raw().has("_cuts"))
                ? meta.cuts() : meta.strikes();
        for (double[] cut : cuts)
            cutTrail(ctx, out.bands, S.applyAsDouble(cut[0]), S.applyAsDouble(cut[1]));
        for (double[] sl : meta.slide())
            slideTrail(ctx, out.bands, S.applyAsDouble(sl[0]), S.applyAsDouble(sl[1]), sl[2]);
        // props that have been cut
        for (Prop p : ctx.props) if (!Double.isNaN(p.cutT()))
            propCut(out, ctx.t - S.applyAsDouble(p.cutT()), p, true);
        List<Shot> shots = shotsOf(ctx);
        for (Shot s : shots) shot(ctx, out, s);
        // extra hits drawn with the same puncture as blade hits
        for (Hit h : ctx.extraHits)
            puncture(ctx, out.sprites, out.quads, h.T(), h.point(), h.dir(), h.seed());
        for (Cue f : ctx.fx) {
            switch (f.kind()) {
                case "impact" -> impact(ctx, out.sprites, out.quads, S.applyAsDouble(f.t()));
                case "ring" -> tipRing(ctx, out.quads, S.applyAsDouble(f.t()));
                case "sparks" -> contactSparks(ctx, out.sprites,
                        S.applyAsDouble(f.from()), S.applyAsDouble(f.to()));
                case "skid" -> skid(ctx, out.bands, out.sprites, f);
                case "slam" -> slam(ctx, out.quads, out.sprites, S.applyAsDouble(f.t()));
                case "pressure" -> pressure(ctx, out.sprites, S.applyAsDouble(f.from()),
                        S.applyAsDouble(f.to()), S.applyAsDouble(f.surge()));
                case "eyes" -> eyes(ctx, out.sprites, S.applyAsDouble(f.t()));
                case "groundRing" -> groundRing(ctx, out.quads, S.applyAsDouble(f.t()));
                default -> {}
            }
        }
        // bankai: a wide faint body tapering to the tip plus a thin bright core
        if (ctx.bankai && !meta.hairline() && ctx.ext > 2.0) {
            List<double[]> pts = linePts(ctx, ctx.line, false);
            int n = pts.size() - 1;
            double[] w = new double[pts.size()];
            // Widths taper from 4.5 at the first point to 2.5 at the tip. linePts returns at least
            // 3 points, so n is never 0.
            for (int i = 0; i < w.length; i++) w[i] = 4.5 - 2.0 * ((double) i / n);
            ShinsoLight.Band a = ShinsoLight.band(out.bands, pts, w, null, 0);
            a.g = 0.6;
            a.a = 0.3;
            a.tone = 3;
            ShinsoLight.Band b = ShinsoLight.band(out.bands, pts,
                    ShinsoLight.widths(pts.size(), 1.6), null, 0);
            b.g = 1.0;
            b.a = 0.9;
            b.tone = 3;
        }
        // ground gash
        if (meta.ground() != null) gash(ctx, out.bands, out.sprites, meta.ground());
        // korose burst, else the banked slivers
        if (meta.korose() != null) {
            korose(ctx, out, meta);
        } else if (meta.sliver() > 0 && ctx.clipSlivers) {
            slivers(ctx, out.sprites, meta);
        }
        return out;
    }

    // ─── the runtime builders ───────────────────────────────────────────
    /** Aim glint at the blade tip (active inside [t0, t0+life]). */
    static void glint(Ctx ctx, List<ShinsoLight.Sprite> sprites, double t0, double life) {
        double u = (ctx.t - t0) / life;
        if (u < 0 || u > 1) return;
        // The glint stays where the tip was at t0 rather than following the blade.
        ShinsoBlade.Line s = ctx.sample.at(t0).line();
        // The size rises and falls over the first 1/1.15 of the life, then stays at 0. For
        // example, u=0.5 gives 26*sin(0.575π), which is about 25.3 px. Below 2 px nothing is
        // drawn, so the glint ends at about u=0.85.
        double size = 26.0 * Math.sin(Math.PI * Math.min(1.0, u * 1.15));
        if (size < 2.0) return;
        double[] dir = ShinsoLight.norm(ShinsoLight.sub(s.tip, s.base));
        double[] at = ShinsoLight.add(s.tip, ShinsoLight.mul(dir, 0.04));
        if (ctx.drift != null) at = ShinsoLight.add(at, ctx.drift);
        ShinsoLight.sprite(sprites, px(at), size, size, 3).g = 1.0;
    }

    /**
     * A cut mark along the tip's path from {@code from} to {@code to}, revealed as the tip
     * travels and healing shortly after {@code to}.
     */
    static void cutTrail(Ctx ctx, List<ShinsoLight.Band> bands, double from, double to) {
        double t = ctx.t;
        if (t < from || to <= from) return;
        // The trail stays whole until 0.03 past to, then heals over 0.10. It is gone at to+0.13.
        double k = ShinsoLight.clamp((t - to - 0.03) / 0.10, 0, 1);
        if (k >= 1) return; // healed - gone
        // There are about 120 samples per second of travel, clamped to 4..160. For example, a 0.5
        // s cut gives 60 segments.
        int n = (int) Math.min(160, Math.max(4, Math.round((to - from) * 120)));
        List<double[]> pts = new ArrayList<>();
        List<double[]> outs = new ArrayList<>();
        double[] prev = null;
        for (int i = 0; i <= n; i++) {
            double[] tip = ctx.sample.at(from + (to - from) * i / n).line().tip;
            // Near-duplicate tips are dropped so that no segment has zero length and an undefined
            // direction.
            if (prev != null && ShinsoLight.len(ShinsoLight.sub(tip, prev)) < 1e-4) continue;
            pts.add(px(tip));
            outs.add(prev != null ? ShinsoLight.norm(ShinsoLight.sub(tip, prev)) : null);
            prev = tip;
        }
        if (pts.size() < 3) return;
        // The first point has no predecessor, so it borrows the second point's direction. That is
        // why at least 3 points are required.
        outs.set(0, outs.get(1));
        double h = ShinsoLight.clamp((t - from) / (to - from), 0, 1);
        int m = pts.size() - 1;
        double[] widths = new double[pts.size()];
        for (int i = 0; i < widths.length; i++) // thicker mid-track
            widths[i] = 3.2 + 1.8 * Math.sin(Math.PI * i / m);
        ShinsoLight.Band b = ShinsoLight.band(bands, pts, widths, outs.toArray(new double[0][]), 1);
        b.h = h;
        b.k = ShinsoLight.easeOut(k);
        b.g = 0.9;
        // Seeding from the start time gives the same cut the same value on every frame.
        b.r = ShinsoLight.rand(7, Math.round(from * 100));
        b.tone = 3;
    }

    /**
     * A slide trail: the tip's path over the last {@code win} seconds, clamped to
     * [{@code from}, {@code to}], thinning out after {@code to}.
     */
    static void slideTrail(Ctx ctx, List<ShinsoLight.Band> bands, double from, double to, double win) {
        double t = ctx.t;
        if (t < from || t > to + win) return;
        // The visible window is the last win seconds, clipped to [from, to]. After to, its start
        // catches up with to. For example, from=0, to=1, win=0.3 and t=1.2 give a=0.9, b=1.0 and
        // fade=0.67.
        double a = Math.max(from, t - win), b = Math.min(t, to);
        // Once less than 0.02 s of path remains, the trail is dropped.
        if (b - a < 0.02) return;
        int n = (int) Math.min(60, Math.max(4, Math.round((b - a) * 120)));
        List<double[]> pts = new ArrayList<>();
        List<double[]> outs = new ArrayList<>();
        double[] prev = null;
        for (int i = 0; i <= n; i++) {
            double[] tip = ctx.sample.at(a + (b - a) * i / n).line().tip;
            if (prev != null && ShinsoLight.len(ShinsoLight.sub(tip, prev)) < 1e-4) continue;
            pts.add(px(tip));
            outs.add(prev != null ? ShinsoLight.norm(ShinsoLight.sub(tip, prev)) : null);
            prev = tip;
        }
        if (pts.size() < 3) return;
        outs.set(0, outs.get(1));
        int m = pts.size() - 1;
        double fade = ShinsoLight.clamp((t - to) / win, 0, 1);
        double[] widths = new double[pts.size()];
        // Widths run from 2 at the oldest point to 8 at the newest, scaled by 1-fade.
        for (int i = 0; i < widths.length; i++) widths[i] = (2.0 + 6.0 * ((double) i / m)) * (1 - fade);
        ShinsoLight.Band bd = ShinsoLight.band(bands, pts, widths,
                outs.toArray(new double[0][]), 1);
        bd.h = 1;
        bd.k = 0;
        bd.g = 0.9;
        bd.r = 0.4;
        bd.tone = 3;
    }

    /**
     * A cut prop, by age since the cut: the cut outline flashes and fades, a burst flies off the
     * cut face, and (when {@code landing}) a dust burst marks where the top lands.
     */
    public static void propCut(ShinsoLight.Frame out, double age, Prop pr, boolean landing) {
        // The outline runs for the first 0.3 of age, the burst for the first 0.5, and the landing
        // from 1.15 to 1.95. Nothing is drawn after 2.0.
        if (age < 0 || age > 2.0) return;
        double y = pr.cutY();
        double hw = pr.w() / 2 + 0.03;
        // the cut outline lights then dies
        if (age < 0.3) {
            double k = age / 0.3;
            // The first corner repeats so that the band closes the square around the cut.
            double[][] corners = { { -hw, -hw }, { hw, -hw }, { hw, hw }, { -hw, hw }, { -hw, -hw } };
            List<double[]> pts = new ArrayList<>();
            for (double[] cn : corners)
                pts.add(px(ShinsoLight.v(pr.x() + cn[0], y, pr.z() + cn[1])));
            ShinsoLight.Band b = ShinsoLight.band(out.bands, pts,
                    ShinsoLight.widths(pts.size(), 2.2 * (1 - k) + 0.6), null, 0);
            b.g = 1 - k;
            b.a = 0.95;
            b.plane = ShinsoLight.v(0, 1, 0);
        }
        double[] c = px(ShinsoLight.v(pr.x(), y, pr.z()));
        double[] d = pr.dir();

        // burst off the cut face
        if (age < 0.5) {
            double ta = age;
            // Seeds come from the prop's position, so different props scatter differently and each
            // one scatters the same way every frame.
            ShinsoLight.burst(300 + (int) Math.round(pr.x() * 7 + pr.z()), c,
                    ShinsoLight.v(d[0], 0.3, d[2]), 10, ta * 20, 0.9, 6, 8, 0.85, 0.5,
                    (p, vel, fade, i) -> {
                        if (i % 2 == 0) {
                            ShinsoLight.Sprite s = ShinsoLight.sprite(out.sprites, p, 6 * (1 - fade * 0.5), 6 * (1 - fade * 0.5), 12);
                            s.r = ShinsoLight.rand(3, i);
                            s.g = 0; // puffs
                        } else {
                            ShinsoLight.Sprite s = ShinsoLight.sprite(out.sprites, p, 3, 5, 11);
                            s.axis = ShinsoLight.norm(vel);
                            s.g = 0; // chips
                        }
                    });
        }
        // landing burst, 1.15 after the cut
        double t2 = age - 1.15;
        if (landing && t2 >= 0 && t2 < 0.8) {
            // The top lands w + (h - cutY)/2 blocks from the prop along dir's horizontal part, at
            // a height of 0.2.
            double[] g = px(ShinsoLight.v(pr.x() + d[0] * (pr.w() + (pr.h() - y) / 2), 0.2,
                    pr.z() + d[2] * (pr.w() + (pr.h() - y) / 2)));
            ShinsoLight.burst(400 + (int) Math.round(pr.z() * 5), g, ShinsoLight.v(0, 1, 0),
                    14, t2 * 20, 1.2, 4, 14, 0.85, 0.2,
                    (p, vel, fade, i) -> {
                        ShinsoLight.Sprite s = ShinsoLight.sprite(out.sprites, p,
                                9 * (1 - fade * 0.6), 9 * (1 - fade * 0.6), 12);
                        s.r = ShinsoLight.rand(4, i);
                        // Each landing puff's value is seeded by its index, so the dust looks the
                        // same frame to frame.
                        s.g = 0;
                    });
        }
    }

    /** Pixel points along the line from y1 to its run, then the tip; reversed when {@code back}. */
    static List<double[]> linePts(Ctx ctx, NowLine line, boolean back) {
        double unit = ctx.unit;
        double y1 = ctx.shape.y1();
        double run = line.run();
        // This gives two segments per unit of run*unit, clamped to 2..400. For example, run-y1=32
        // with unit 0.05859375 gives 3.75, which rounds up to 4 segments. The list ends with the
        // tip, so it holds n+2 points.
        int n = (int) Math.min(400, Math.max(2, Math.ceil((run - y1) * unit * 2)));
        List<double[]> pts = new ArrayList<>(n + 2);
        for (int i = 0; i <= n; i++) pts.add(px(line.at(y1 + (run - y1) * i / n)));
        pts.add(px(line.tip()));
        // Reversing puts the tip first, which retract bands rely on.
        if (back) Collections.reverse(pts);
        return pts;
    }

    /** A slash: the reveal band with streaks, the retract band, and the hit or block. */
    static void shot(Ctx ctx, ShinsoLight.Frame out, Shot s) {
        double t = ctx.t;
        // The 0.35 margin past t3 covers the contact effects, which run up to 0.30 after t1, and
        // t1 never comes after t3.
        if (t < s.t0() || t > s.t3() + 0.35) return;
        // The full line is taken just after t1 but never past t2, which is the blade at full reach
        // before it withdraws. The hit point and the ghost line use this pose, while the reveal
        // and retract bands follow the current line.
        ShinsoBlade.Line full = ctx.sample.at(Math.min(s.t2(), s.t1() + 0.01)).line();
        double[] dir = s.dir() != null ? s.dir() : ShinsoLight.norm(ShinsoLight.sub(full.tip, full.base));
        // the contact point: the shot's own when known, else the dummy's torso.
        double[][] hit = null;
        if (s.point() != null) hit = new double[][] { s.point(), dir };
        else if (!s.noHit()) {
            double[] dummy = ctx.dummy();
            if (dummy != null) hit = hitOn(full, dummy);
        }
        // Hairline shots return here, so they never get reveal streaks, a retract band or a block.
        // A hit on them is always a puncture.
        if (s.hairline()) { hairShot(ctx, out, s, full, hit); return; }
        // REVEAL
        double u = (t - s.t0()) / (s.t1() - s.t0() + 0.08);
        if (u >= 0 && u < 1) {
            NowLine now = ctx.line;
            List<double[]> pts = linePts(ctx, now, false);
            double L = ShinsoLight.len(ShinsoLight.sub(now.tip(), now.top()));
            double w = s.grow() ? 1.2 : 2.4 * (1 - u) + 0.8;
            ShinsoLight.Band b = ShinsoLight.band(out.bands, pts,
                    ShinsoLight.widths(pts.size(), w), null, 0);
            b.g = s.grow() ? 0.6 : 1.0;
            b.a = 0.9;
            b.tone = 3;
            if (!s.grow()) {
                double[] U = ShinsoLight.across(dir, ShinsoLight.v(0, 1, 0)), V =
                        ShinsoLight.cross(dir, U);
                double[] a = now.top();
                for (int i = 0; i < 5; i++) {
                    double ang = ShinsoLight.rand(s.seed(), i, 1) * Math.PI * 2;
                    double off = 3.0 + 4.0 * ShinsoLight.rand(s.seed(), i, 2);
                    double along = Math.min(L,
                            (0.2 + 0.8 * ShinsoLight.rand(s.seed(), i, 3)) * L * Math.min(1, u * 1.6));
                    double[] c = ShinsoLight.add(px(ShinsoLight.add(a, ShinsoLight.mul(dir, along))),
                            ShinsoLight.add(ShinsoLight.mul(U, Math.cos(ang) * off),
                                    ShinsoLight.mul(V, Math.sin(ang) * off)));
                    ShinsoLight.Sprite sp = ShinsoLight.sprite(out.sprites, c, 2.0,
                            (18 + 26 * ShinsoLight.rand(s.seed(), i, 4)) * (1 - u * 0.6), 5);
                    sp.axis = dir;
                    sp.g = 0.8;
                }
            }
        }
        // RETRACT: a thinner band drawn tip-first while the blade withdraws
        double r = (t - s.t2()) / (s.t3() - s.t2() + 0.04);
        if (r >= 0 && r < 1) {
            NowLine now = ctx.line;
            double L = ShinsoLight.len(ShinsoLight.sub(now.tip(), now.top()));
            if (L > 0.2) {
                List<double[]> pts = linePts(ctx, now, true);
                ShinsoLight.Band b = ShinsoLight.band(out.bands, pts,
                        ShinsoLight.widths(pts.size(), 1.6), null, 0);
                b.g = 0.8;
                b.a = 0.8;
                b.h = 1.0 - r * 0.5;
                b.tone = 3;
            }
        }
        // CONTACT: blocked when guarded, else a puncture
        if (hit != null) {
            if (s.guarded()) blocked(ctx, out, s.t1(), hit[0], hit[1], s.seed());
            else puncture(ctx, out.sprites, out.quads, s.t1(), hit[0], hit[1], s.seed());
        }
    }

    /** The hairline: a thin line while live, a fading ghost of the full line after t1, and the
     *  puncture at contact. */
    static void hairShot(Ctx ctx, ShinsoLight.Frame out, Shot s, ShinsoBlade.Line full, double[][] hit) {
        double t = ctx.t;
        boolean live = t >= s.t0() && t <= s.t3() + 0.01;
        // The live hairline is drawn only once the run reaches more than 1 block past y1.
        if (live && ctx.line.run() > ctx.shape.y1() + 1.0) {
            List<double[]> pts = linePts(ctx, ctx.line, false);
            ShinsoLight.Band b = ShinsoLight.band(out.bands, pts, ShinsoLight.widths(pts.size(), 1.1), null, 0);
            b.g = 0.9;
            b.a = 0.95;
            b.tone = 3;
        }
        if (s.ghost()) {
            // The ghost fades over 0.2 s after t1, from width 2.8 down to 0.6.
            double u = (t - s.t1()) / 0.2;
            if (u >= 0 && u < 1) {
                int n = 24;
                List<double[]> pts = new ArrayList<>(n + 1);
                for (int i = 0; i <= n; i++)
                    pts.add(px(ShinsoLight.add(full.top,
                            ShinsoLight.mul(ShinsoLight.sub(full.tip, full.top), (double) i / n))));
                ShinsoLight.Band b = ShinsoLight.band(out.bands, pts,
                        ShinsoLight.widths(pts.size(), 2.2 * (1 - u) + 0.6), null, 0);
                b.g = 0.8 * (1 - u);
                b.a = 0.8 * (1 - u) + 0.05;
                b.tone = 3;
            }
        }
        if (hit != null) puncture(ctx, out.sprites, out.quads, s.t1(), hit[0], hit[1], s.seed());
    }

    /** Sparks off the blade tip between {@code from} and {@code to}, opposing the blade. */
    static void contactSparks(Ctx ctx, List<ShinsoLight.Sprite> sprites, double from, double to) {
        double t = ctx.t;
        if (t < from || t > to + 0.2) return;
        for (int k = 0; k < 14; k++) {
            // The 14 emitters are spread evenly from from to to, inclusive. Each lives 4 burst
            // units, which is 0.2 s at 20 units per second. That is why the sparks end at to+0.2.
            double te = from + (to - from) * k / 13.0;
            double age = (t - te) * 20;
            if (age < 0 || age > 4) continue;
            ShinsoBlade.Line s = ctx.sample.at(Math.min(te, to)).line();
            double[] dir = ShinsoLight.norm(ShinsoLight.sub(s.tip, s.base));
            ShinsoLight.burst(31 + k, px(s.tip), ShinsoLight.mul(dir, -1), 4, age, 1.1, 6, 3.5, 0.8, 0.6,
                    (p, vel, fade, i) -> {
                        ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, p, 2.0,
                                (5 + ShinsoLight.len(vel) * 1.6) * (1 - fade), 4);
                        sp.axis = ShinsoLight.norm(vel);
                        sp.g = 1.0;
                    });
        }
    }

    /**
     * Two ground skid marks from the dummy's position at {@code f.from} to its current one,
     * fading after {@code f.to}, plus a few dust puffs while it still slides.
     */
    static void skid(Ctx ctx, List<ShinsoLight.Band> bands, List<ShinsoLight.Sprite> sprites, Cue f) {
        if (ctx.dummyAt == null) return; // no dummy to follow
        double t = ctx.t;
        double a = ctx.shownAt.applyAsDouble(f.from()), b = ctx.shownAt.applyAsDouble(f.to());
        if (t < a || t > b + 1.4) return;
        // The cue times are schedule-clock values and go straight to dummyAt. Only the visibility
        // window uses shownAt. The mark grows with the dummy until f.to, then holds.
        double[] p0 = ctx.dummyAt.apply(f.from()), p1 = ctx.dummyAt.apply(Math.min(ctx.c, f.to()));
        // The fade starts 0.6 after the end and completes at 1.4, which is where the early return
        // takes over.
        double fade = ShinsoLight.clamp((t - b - 0.6) / 0.8, 0, 1);
        for (double side : new double[] { -0.18, 0.18}) {
            double[] A = px(ShinsoLight.v(p0[0] + side, p0[1] + 0.02, p0[2]));
            double[] B = px(ShinsoLight.v(p1[0] + side, p1[1] + 0.02, p1[2]));
            // A side is skipped while its mark is shorter than 2 px.
            if (ShinsoLight.len(ShinsoLight.sub(B, A)) < 2.0) continue;
            // This places about one point every 6 px, capped at 200.
            int n = (int) Math.max(2, Math.round(ShinsoLight.len(ShinsoLight.sub(B, A)) / 6.0));
            n = Math.min(n, 200);
            List<double[]> pts = new ArrayList<>(n + 1);
            for (int i = 0; i <= n; i++)
                pts.add(ShinsoLight.add(A, ShinsoLight.mul(ShinsoLight.sub(B, A), (double) i / n)));
            ShinsoLight.Band bd = ShinsoLight.band(bands, pts, ShinsoLight.widths(pts.size(), 2.5), null, 9);
            bd.plane = ShinsoLight.v(0, 1, 0); // the mark lies on the ground
            bd.k = fade;
            bd.g = 0.0;
            bd.r = side > 0 ? 0.3 : 0.7;
        }
        if (t <= b + 0.1) for (int i = 0; i < 3; i++) { // dust puffs at the dummy
            // Each puff loops through ages 0..5 every 0.25 s. The 1.7 phase keeps the three puffs
            // out of step.
            double age = ((t * 20 + i * 1.7) % 5.0);
            double[] c = px(ShinsoLight.v(p1[0] + (ShinsoLight.rand(5, i) - 0.5) * 0.6,
                    p1[1] + 0.1 + age * 0.05, p1[2] + 0.2 + age * 0.08));
            ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, c,
                    6.0 + age * 2.0, 6.0 + age * 2.0, 12);
            s.r = ShinsoLight.rand(9, i + Math.floor(t * 20));
            s.g = 0;
        }
    }

    /** Wall slam: a ring on the wall plus a dust burst and chips along its normal. */
    static void slam(Ctx ctx, List<ShinsoLight.Quad> quads, List<ShinsoLight.Sprite> sprites, double ti) {
        double age = ctx.t - ti;
        // This needs a wall point and a normal. The ring lasts 0.25 s and the bursts 0.9 s.
        if (age < 0 || age > 0.9 || ctx.wallPoint == null || ctx.wallNormal == null) return;
        double[] c = px(ctx.wallPoint), N = ctx.wallNormal;
        if (age < 0.25) {
            double u = ShinsoLight.easeOut(age / 0.25);
            ShinsoLight.ring(quads, c, N, 8 + 40 * u, 12 + 46 * u,
                    ShinsoLight.smooth(0.4, 1, age / 0.25), 0.7, 40, 0);
        }
        ShinsoLight.burst(61, c, ShinsoLight.v(N[0], N[1] + 0.3, N[2]), 16, age * 20, 1.0, 7, 10, 0.82, 0.35,
                (p, vel, fade, i) -> {
                    ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, p, 7 * (1 - fade * 0.5),
                            7 * (1 - fade * 0.5), 12);
                    s.r = ShinsoLight.rand(61, i);
                    s.g = 0;
                });
        ShinsoLight.burst(62, c, ShinsoLight.v(N[0], N[1] + 0.4, N[2]), 8, age * 20, 0.8, 9, 8, 0.9, 0.6,
                (p, vel, fade, i) -> {
                    ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, p, 3, 5, 11);
                    s.axis = ShinsoLight.norm(vel);
                    s.g = 0;
                });
    }

    /**
     * Ground gash where the blade dips below the ground, opening along the drag and closing after
     * it, with dust thrown up at its start and end.
     */
    static void gash(Ctx ctx, List<ShinsoLight.Band> bands, List<ShinsoLight.Sprite> sprites, double[] g) {
        double a = ctx.shownAt.applyAsDouble(g[0]), b = ctx.shownAt.applyAsDouble(g[1]);
        double t = ctx.t;
        if (t < a || t > b + 1.6) return;
        // After b the pose is held at b, so the gash stays where the drag ended while it closes.
        ShinsoBlade.Line s = ctx.sample.at(Math.min(t, b)).line();
        double[] A = s.top, B = s.tip;
        double dy = B[1] - A[1];
        // This needs a downward blade (dy below -0.001) whose tip is at or below 0.05. Otherwise
        // there is no ground crossing to draw.
        if (dy >= -1e-3 || B[1] > 0.05) return; // the blade does not point down into the ground
        // This is the fraction along top->tip where the line crosses y=0.02. For example, top y
        // 1.0 and tip y -0.5 give dy=-1.5 and u0=0.653. When the top is already below 0.02, u0
        // clamps to 0 and the gash starts at the top.
        double u0 = ShinsoLight.clamp((0.02 - A[1]) / dy, 0, 1);
        double[] P0 = ShinsoLight.add(A, ShinsoLight.mul(ShinsoLight.sub(B, A), u0));
        double[] P1 = ShinsoLight.v(B[0], 0.02, B[2]);
        int n = (int) Math.min(400, Math.max(2, Math.round(ShinsoLight.len(ShinsoLight.sub(P1, P0)) * 3)));
        List<double[]> pts = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            double[] q = ShinsoLight.add(P0, ShinsoLight.mul(ShinsoLight.sub(P1, P0), (double) i / n));
            pts.add(px(ShinsoLight.v(q[0], 0.025, q[2])));
        }
        double close = ShinsoLight.clamp((t - b - 0.6) / 1.0, 0, 1);
        double[] widths = new double[pts.size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = 3.0 + 2.0 * Math.sin(Math.PI * i / n);
        ShinsoLight.Band bd = ShinsoLight.band(bands, pts, widths, null, 9);
        bd.plane = ShinsoLight.v(0, 1, 0); // the gash lies on the ground
        bd.k = close;
        bd.g = 0;
        bd.h = ShinsoLight.clamp((t - a) / 0.06, 0, 1); // opens along the drag
        // Each row is {time, puff count, salt}: 14 puffs at the start and 10 at the end, each
        // lasting 12 units, which is 0.6 s.
        for (double[] th : new double[][] { { a, 14, 3 }, { b, 10, 7 } }) {
            double te = th[0];
            int n2 = (int) th[1], salt = (int) th[2];
            double age = (t - te) * 20;
            if (age < 0 || age > 12) continue;
            for (int i = 0; i < n2; i++) {
                double[] at = ShinsoLight.add(P0, ShinsoLight.mul(ShinsoLight.sub(P1, P0),
                        ShinsoLight.rand(salt, i, 1)));
                int fi = i;
                ShinsoLight.burst(salt * 50 + i, px(ShinsoLight.v(at[0], 0.1, at[2])),
                        ShinsoLight.v(0, 1, 0), 1, age, 0.7, 5 + 3 * ShinsoLight.rand(i, 3), 10,
                        0.85, 0.45,
                        (p, vel, fade, j) -> {
                            ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, p,
                                    8 * (1 - fade * 0.6), 8 * (1 - fade * 0.6), 12);
                            sp.r = ShinsoLight.rand(salt, fi, 4);
                            sp.g = 0;
                        });
            }
        }
    }

    /** The dummy's chest point as {center, faceDir}, pushed {@code out} along the face
     *  direction; null without a dummy. */
    static double[][] chestOf(Ctx ctx, double out) {
        if (ctx.dummyChest != null && ctx.dummyFront != null) {
            double[] to = ShinsoLight.norm(ctx.dummyFront);
            return new double[][] { ShinsoLight.add(ctx.dummyChest, ShinsoLight.mul(to, out)), to };
        }
        if (ctx.dummyAt == null) return null;
        double[] d = ctx.dummyAt.apply(ctx.c);
        // Without an explicit front, the dummy faces the world origin horizontally. The chest is
        // taken as 1.25 blocks above its position.
        double[] to = ShinsoLight.norm(ShinsoLight.v(-d[0], 0, -d[2])); // face the caster
        return new double[][] {
                ShinsoLight.add(ShinsoLight.v(d[0], d[1] + 1.25, d[2]), ShinsoLight.mul(to, out)), to };
    }

    /** Slivers at the dummy's chest: the banked count plus {@code sliver} per passed hit, up to 5. */
    static void slivers(Ctx ctx, List<ShinsoLight.Sprite> sprites, ShinsoMoves.Clip meta) {
        int per = meta.sliver();
        int passed = 0;
        for (double h : meta.hits()) if (ctx.t >= ctx.shownAt.applyAsDouble(h)) passed++;
        // For example, 1 banked sliver, 2 per hit and 2 hits passed give 5. A third hit gives 7,
        // but at most 5 are drawn.
        int n = ctx.slivers + passed * per;
        if (n <= 0) return;
        double[][] chest = chestOf(ctx, 0.3);
        if (chest == null) return;
        specks(sprites, chest[0], chest[1], ctx.t, Math.min(n, 5), 1, 0);
    }

    /** Up to 5 slivers in front of {@code chest}, facing {@code front}. */
    public static void sliverSpecks(ShinsoLight.Frame out, double t, double[] chest,
            double[] front, int n) {
        double[] to = ShinsoLight.norm(front);
        specks(out.sprites, ShinsoLight.add(chest, ShinsoLight.mul(to, 0.3)), to, t, Math.min(n, 5), 1, 0);
    }

    static void specks(List<ShinsoLight.Sprite> sprites, double[] c, double[] to, double t,
            int n, double swell, int extra) {
        double[] side = ShinsoLight.norm(ShinsoLight.cross(to, ShinsoLight.v(0, 1, 0)));
        for (int i = 0; i < n + extra; i++) {
            // Offsets depend only on the index and salt 41, so each sliver keeps its place across
            // frames. Korose reuses the same draws for its tendril roots.
            double a = ShinsoLight.rand(41, i, 1) - 0.5, b = ShinsoLight.rand(41, i, 2) - 0.5;
            double ph = ShinsoLight.rand(41, i, 3) * 6.28;
            double[] p = ShinsoLight.add(c, ShinsoLight.add(
                    ShinsoLight.mul(side, a * 0.32), ShinsoLight.v(0, b * 0.4, 0)));
            // The twinkle has a period of 2π/5, about 1.26 s, with a random phase per sliver.
            double tw = 0.5 + 0.5 * Math.sin(t * 5 + ph), size = (2.5 + 2 * tw) * swell;
            ShinsoLight.Sprite chip = ShinsoLight.sprite(sprites, px(p),
                    1.6 * swell, 3 * swell, 11);
            chip.axis = ShinsoLight.v(Math.cos(ph), Math.sin(ph), 0);
            chip.g = 0.0;
            // Indices from n to n+extra get only a chip and no glow.
            if (i < n) {
                ShinsoLight.Sprite gl = ShinsoLight.sprite(sprites, px(ShinsoLight.add(p, ShinsoLight.mul(to, 0.02))), size, size, 3);
                gl.g = 0.6 + 0.4 * tw;
                gl.tone = 3;
            }
        }
    }

    /**
     * Korose: between its two times the chest slivers swell and grow tendrils around a growing orb;
     * after the second, rings and bursts go off, a hole opens through the chest and debris sprays
     * from it.
     */
    static void korose(Ctx ctx, ShinsoLight.Frame out, ShinsoMoves.Clip meta) {
        var S = ctx.shownAt;
        double t = ctx.t, k0 = S.applyAsDouble(meta.korose()[0]), kb = S.applyAsDouble(meta.korose()[1]);
        // Korose draws at least 1 sliver, even with none banked, and at most 16.
        int n = Math.min(ctx.slivers > 0 ? ctx.slivers : 1, 16);
        double[][] chest = chestOf(ctx, 0.22);
        if (chest == null) return;
        double[] c = chest[0], to = chest[1];
        double[] back = ShinsoLight.mul(to, -1), side = ShinsoLight.norm(ShinsoLight.cross(to, ShinsoLight.v(0, 1, 0)));
        List<ShinsoLight.Sprite> sprites = out.sprites;
        if (t < kb) { // ── build-up ──
            // u is the build-up progress, from 0 at the first korose time to 1 at the second.
            double u = ShinsoLight.clamp((t - k0) / (kb - k0), 0, 1);
            // This cannot be null, because chestOf has the same inputs as the call above, which
            // was already checked.
            double[][] ch = chestOf(ctx, 0.3);
            specks(sprites, ch[0], ch[1], t, n, 1 + 0.8 * u, 0);
            if (u <= 0) return;
            for (int i = 0; i < n; i++) {
                double a = ShinsoLight.rand(41, i, 1) - 0.5, b = ShinsoLight.rand(41, i, 2) - 0.5;
                double[] o = ShinsoLight.add(c, ShinsoLight.add(
                        ShinsoLight.mul(side, a * 0.32), ShinsoLight.v(0, b * 0.4, 0)));
                // four wobbling tendrils per sliver
                for (int j = 0; j < 4; j++) {
                    double ang = ShinsoLight.rand(43, i * 4 + j, 1) * 6.283;
                    double L = (0.18 + 0.22 * ShinsoLight.rand(43, i * 4 + j, 2)) * u;
                    List<double[]> pts = new ArrayList<>(5);
                    pts.add(px(o));
                    double[] q = o;
                    for (int k = 1; k <= 4; k++) {
                        double wob = (ShinsoLight.rand(44, i * 16 + j * 4 + k, 1) - 0.5) * 0.9;
                        q = ShinsoLight.add(q, ShinsoLight.add(
                                ShinsoLight.mul(side, Math.cos(ang + wob) * L / 4),
                                ShinsoLight.v(0, Math.sin(ang + wob) * L / 4, 0)));
                        pts.add(px(q));
                    }
                    double[] w = new double[pts.size()];
                    // Widths taper along the tendril: 1.6, 1.3, 1.0, 0.7 and 0.4.
                    for (int k = 0; k < w.length; k++) w[k] = 1.6 - k * 0.3;
                    ShinsoLight.Band bd = ShinsoLight.band(out.bands, pts, w, null, 0);
                    bd.g = 0.7 * u;
                    bd.a = 0.95;
                    bd.tone = 4;
                    bd.plane = to;
                }
            }
            ShinsoLight.Sprite orb = ShinsoLight.sprite(sprites, px(ShinsoLight.add(c, ShinsoLight.mul(to, 0.04))),
                    8 + 22 * u * u, 8 + 22 * u * u, 10);
            orb.g = 0.9 * u;
            orb.tone = 4;
            orb.a = 0.45 + 0.5 * u;
            return;
        }
        double age = t - kb; // ── release ──
        if (age < 0.35) { // chest and ground rings plus a flash
            double u = ShinsoLight.easeOut(age / 0.35);
            // The korose time is a clock value and goes straight to dummyAt. Its y gives the
            // ground height for the ground ring.
            double ground = ctx.dummyAt != null ? ctx.dummyAt.apply(meta.korose()[1])[1] : 0.0;
            ShinsoLight.ring(out.quads, px(c), to, 5 + 38 * u, 8 + 46 * u,
                    ShinsoLight.smooth(0.35, 1, age / 0.35), 1.0, 48, 4);
            ShinsoLight.ring(out.quads, px(ShinsoLight.v(c[0], ground + 0.05, c[2])), ShinsoLight.v(0, 1, 0),
                    8 + 48 * u, 11 + 56 * u, ShinsoLight.smooth(0.3, 1, age / 0.35), 0.7, 48, 4);
            ShinsoLight.Sprite st = ShinsoLight.sprite(sprites, px(ShinsoLight.add(c, ShinsoLight.mul(to, 0.06))),
                    70 * (1 - age / 0.35) + 10, 70 * (1 - age / 0.35) + 10, 6);
            st.g = 1;
            st.tone = 4;
            st.r = 0.21;
        }
        // streaks and puffs thrown out of the back
        if (age < 0.7) {
            ShinsoLight.burst(91, px(ShinsoLight.add(c, ShinsoLight.mul(back, 0.2))),
                    ShinsoLight.add(ShinsoLight.mul(back, 0.8), ShinsoLight.v(0, 0.65, 0)), 34,
                    age * 20, 0.75, 14, 9, 0.82, 0.35, (p, vel, fade, i) -> {
                        ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, p, 3,
                                (14 + ShinsoLight.len(vel) * 3) * (1 - fade * 0.6), 5);
                        sp.axis = ShinsoLight.norm(vel);
                        sp.g = 0.9;
                        sp.tone = 4;
                    });
            ShinsoLight.burst(92, px(ShinsoLight.add(c, ShinsoLight.mul(back, 0.2))),
                    ShinsoLight.add(ShinsoLight.mul(back, 0.9), ShinsoLight.v(0, 0.4, 0)), 16,
                    age * 20, 0.9, 9, 12, 0.86, 0.5, (p, vel, fade, i) -> {
                        ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, p, 7 * (1 - fade * 0.5),
                                7 * (1 - fade * 0.5), 12);
                        sp.r = ShinsoLight.rand(92, i);
                        sp.g = 0;
                        sp.tone = 4;
                    });
        }
        // The hole size jumps from 4 to 8.5 px in 0.18 s, then creeps up to 9.7 px by 1.2 s.
        double grow = 4.0 + 4.5 * ShinsoLight.easeOut(Math.min(1.0, age / 0.18))
                + 1.2 * Math.min(1.0, age / 1.2);
        // The hole is solid until 1.6 s, then fades out by 2.0 s.
        double fadeA = age < 1.6 ? 1.0 : 1 - (age - 1.6) / 0.4;
        if (fadeA > 0) for (int f = 0; f < 2; f++) { // the hole, on the front and back faces
            double[] face = f == 0 ? to : back;
            ShinsoLight.Sprite hole = ShinsoLight.sprite(sprites,
                    px(ShinsoLight.add(c, ShinsoLight.mul(face, f == 0 ? 0.0 : 0.42))),
                    grow, grow * 1.15, 13);
            hole.g = 0.9;
            hole.a = Math.max(0.05, fadeA);
            hole.tone = 4;
            hole.r = 0.47;
        }
        for (int i = 0; i < 40; i++) { // smoke rising and drops falling from the hole's rim
            // Particles are born across the first 1.5 s of release and each lives 0.5 to 0.9 s.
            // Every third one is smoke rising at 0.8 blocks/s, and the rest are drops falling as
            // 2.2*a².
            double born = ShinsoLight.rand(95, i, 1) * 1.5;
            double a = age - born, life = 0.5 + 0.4 * ShinsoLight.rand(95, i, 2);
            if (a < 0 || a > life) continue;
            // grow is a sprite size in pixels. Dividing by 16 turns it into blocks, and halving
            // gives a radius. For example, grow 8.5 gives a radius of about 0.27 blocks around the
            // hole.
            double ang = ShinsoLight.rand(95, i, 3) * 6.283, r = grow / 16.0 * 0.5;
            double[] p0 = ShinsoLight.add(ShinsoLight.add(c, ShinsoLight.mul(to, 0.04)),
                    ShinsoLight.add(ShinsoLight.mul(side, Math.cos(ang) * r),
                            ShinsoLight.v(0, Math.sin(ang) * r, 0)));
            boolean smoke = (i % 3 == 0);
            double[] p = ShinsoLight.add(p0, smoke ? ShinsoLight.v(0, a * 0.8, 0)
                    : ShinsoLight.v(0, -a * a * 2.2, 0));
            double size = smoke ? 4 + 6 * a : 2;
            ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, px(p), size, size, smoke ? 12 : 8);
            sp.r = ShinsoLight.rand(96, i);
            sp.g = smoke ? 0.0 : 0.6;
            sp.tone = 4;
            sp.a = smoke ? 0.75 : 1.0;
        }
    }

    /**
     * Pressure: motes spiralling up around the head's root, more and faster after {@code surge},
     * with streaks circling once the surge begins.
     */
    static void pressure(Ctx ctx, List<ShinsoLight.Sprite> sprites, double from, double to, double surge) {
        double t = ctx.t;
        if (t < from || t > to || ctx.head == null) return;
        double[] root = ctx.head.root();
        // sv ramps from 0 at the surge to 1 after 0.25 s.
        double sv = ShinsoLight.clamp((t - surge) / 0.25, 0, 1);
        // The mote count grows from 22 to 62, and the loop period shortens from 1.6 to 0.8 s.
        int n = (int) Math.round(22 + 40 * sv);
        for (int i = 0; i < n; i++) {
            double per = 1.6 - 0.8 * sv, ph = ShinsoLight.rand(71, i, 1) * per;
            double age = ((t - from + ph) % per) / per;
            double ang = ShinsoLight.rand(71, i, 2) * 6.283 + age * (1.5 + 4 * sv);
            double r = 0.7 + 1.5 * ShinsoLight.rand(71, i, 3);
            // Heights are absolute world y starting at 0.1. Only the root's x and z are used.
            double[] p = ShinsoLight.v(root[0] + Math.cos(ang) * r, 0.1 + age * (2.2 + 1.5 * sv),
                    root[2] + Math.sin(ang) * r);
            double size = (1 + Math.round(ShinsoLight.rand(71, i, 4) * 2)) * (1 - age * 0.5);
            ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, px(p), size, size,
                    ShinsoLight.rand(71, i, 5) < 0.6 ? 7 : 8);
            s.g = 0.5 + 0.4 * sv;
        }
        if (sv > 0) for (int i = 0; i < 14; i++) { // streaks along a rising ring
            // Streaks loop every 0.5 s, phase-shifted per index.
            double per = 0.5, age = ((t - surge + ShinsoLight.rand(72, i, 1) * per) % per) / per;
            double ang = ShinsoLight.rand(72, i, 2) * 6.283 + age * 7;
            double r = 1.0 + 0.6 * ShinsoLight.rand(72, i, 3);
            double[] p = ShinsoLight.v(root[0] + Math.cos(ang) * r, 0.2 + age * 3.2,
                    root[2] + Math.sin(ang) * r);
            double[] tan = ShinsoLight.v(-Math.sin(ang), 0.45, Math.cos(ang));
            ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, px(p), 2, 14 * (1 - age * 0.4), 5);
            s.axis = tan;
            s.g = 0.7;
        }
    }

    /** A brief glow at both eyes of the dummy's head. */
    static void eyes(Ctx ctx, List<ShinsoLight.Sprite> sprites, double t0) {
        double age = ctx.t - t0;
        if (age < 0 || age > 0.6 || ctx.head == null) return;
        Head h = ctx.head;
        // Brightness rises over 0.08 s, then falls back to 0 at 0.6 s.
        double k = age < 0.08 ? age / 0.08 : 1 - (age - 0.08) / 0.52; // fast open, slow settle
        for (int side = -1; side <= 1; side += 2) {
            double[] p = ShinsoLight.add(ShinsoLight.add(h.p(), ShinsoLight.mul(h.fwd(), 0.27)),
                    ShinsoLight.add(ShinsoLight.mul(h.right(), side * 0.09), ShinsoLight.v(0, -0.02, 0)));
            ShinsoLight.Sprite s = ShinsoLight.sprite(sprites, px(p), 1 + 0.4 * k, 0.7, 10);
            s.g = 0.3 * k;
            s.tone = 2;
        }
    }

    /** A wide ring expanding over the ground around the head's root. */
    static void groundRing(Ctx ctx, List<ShinsoLight.Quad> quads, double t0) {
        double age = ctx.t - t0;
        if (age < 0 || age > 0.75 || ctx.head == null) return;
        double u = ShinsoLight.easeOut(age / 0.75);
        double[] root = ctx.head.root();
        // The ring spreads from 8 to 138 px over 0.75 s, just above the ground at y 0.04.
        ShinsoLight.ring(quads, px(ShinsoLight.v(root[0], 0.04, root[2])), ShinsoLight.v(0, 1, 0),
                8 + 130 * u, 12 + 140 * u, ShinsoLight.smooth(0.3, 1, age / 0.75), 0.8, 64, 0);
    }

    /** The blade glow band along {@code pts}, scaled by {@code glow}. */
    public static void bladeLight(ShinsoLight.Frame out, List<double[]> pts, double glow) {
        // Nothing is drawn for a glow at or below 0.001, or with fewer than two points. Brightness
        // stops rising above glow 1.
        if (glow <= 0.001 || pts == null || pts.size() < 2) return;
        ShinsoLight.Band b = ShinsoLight.band(out.glow, pts,
                ShinsoLight.widths(pts.size(), LIGHT_WIDTH), null, 0);
        b.g = 0.85 * Math.min(1.0, glow);
        b.a = 1.0;
        b.tone = 3;
        // This writes to the glow list, not bands.
        b.lift = LIGHT_LIFT;
    }

    /** Impact: a puncture at the dummy's chest along the tip's direction of travel. */
    static void impact(Ctx ctx, List<ShinsoLight.Sprite> sprites, List<ShinsoLight.Quad> quads,
            double ti) {
        double age = ctx.t - ti;
        if (age < 0 || age > 0.30 || ctx.dummyAt == null) return;
        double[] a = ctx.sample.at(ti - 0.02).line().tip;
        double[] b = ctx.sample.at(ti).line().tip;
        double[] dir = ShinsoLight.norm(ShinsoLight.sub(b, a));
        // If the tip did not move over the 0.02 s before ti, the direction falls back to -z.
        if (ShinsoLight.len(dir) < 0.5) dir = ShinsoLight.v(0, 0, -1);
        // The dummy is placed at the clock of ti, and the entry point is 1.2 blocks above it,
        // pulled back 0.1 along dir.
        double[] p = ctx.dummyAt.apply(ctx.sample.at(ti).c());
        double[] entry = ShinsoLight.v(p[0], p[1] + 1.2, p[2]);
        puncture(ctx, sprites, quads, ti, ShinsoLight.sub(entry, ShinsoLight.mul(dir, 0.1)), dir,
                77 + (int) Math.round(ti * 100));
    }

    static void tipRing(Ctx ctx, List<ShinsoLight.Quad> quads, double ti) {
        double age = ctx.t - ti;
        // The ring lasts 0.22 s and faces along the blade at the moment ti.
        if (age < 0 || age > 0.22) return;
        ShinsoBlade.Line s = ctx.sample.at(ti).line();
        double[] dir = ShinsoLight.norm(ShinsoLight.sub(s.tip, s.base));
        double u = ShinsoLight.easeOut(age / 0.22);
        ShinsoLight.ring(quads, px(s.tip), dir, 6 + 34 * u, 9 + 40 * u,
                ShinsoLight.smooth(0.35, 1, age / 0.22), 0.9, 40, 0);
    }

    /**
     * PUNCTURE: a flash and expanding ring just before {@code entry}, then streaks and a smaller
     * flash out of the exit side.
     */
    static void puncture(Ctx ctx, List<ShinsoLight.Sprite> sprites, List<ShinsoLight.Quad> quads,
            double ti, double[] entry, double[] dir, int seed) {
        double age = ctx.t - ti;
        // The exit is 0.42 past the entry, and the arrival flash sits 0.30 before it.
        double[] exit = ShinsoLight.add(entry, ShinsoLight.mul(dir, 0.42));
        // The flash and ring last 0.16 s, the exit streaks 0.30 s, and the small exit flash 0.12
        // s.
        if (age >= 0 && age < 0.16) { // ARRIVAL: flash + expanding ring
            double k = 1 - age / 0.16;
            double[] c = px(ShinsoLight.sub(entry, ShinsoLight.mul(dir, 0.30)));
            ShinsoLight.Sprite st = ShinsoLight.sprite(sprites, c, 34 * (0.5 + 0.5 * k), 34 * (0.5 + 0.5 * k), 6);
            st.g = 1;
            st.r = ShinsoLight.rand(seed, 3);
            ShinsoLight.ring(quads, c, dir, 4 + 22 * ShinsoLight.easeOut(age / 0.16),
                    6 + 24 * ShinsoLight.easeOut(age / 0.16),
                    ShinsoLight.smooth(0.4, 1, age / 0.16), 0.8, 32, 0);
        }
        if (age >= 0 && age < 0.30) { // EXIT: streaks from the exit side
            ShinsoLight.burst(seed, px(exit), dir, 9, age * 20, 0.45, 9, 5, 0.72, 0.25,
                    (p, vel, fade, i) -> {
                        ShinsoLight.Sprite sp = ShinsoLight.sprite(sprites, p, 2.0,
                                (10 + ShinsoLight.len(vel) * 2.2) * (1 - fade), 5);
                        sp.axis = ShinsoLight.norm(vel);
                        sp.g = 0.9;
                    });
            if (age < 0.12) {
                ShinsoLight.Sprite st = ShinsoLight.sprite(sprites,
                        px(ShinsoLight.add(exit, ShinsoLight.mul(dir, 0.15))),
                        20 * (1 - age / 0.12), 20 * (1 - age / 0.12), 6);
                st.g = 1;
                st.r = ShinsoLight.rand(seed, 9);
            }
        }
    }

    /** BLOCKED: an expanding ring plus sparks thrown back against {@code dir}. */
    static void blocked(Ctx ctx, ShinsoLight.Frame out, double ti, double[] at, double[] dir,
            int seed) {
        double age = ctx.t - ti;
        if (age < 0 || age > 0.30) return;
        // The ring lasts 0.22 s, and the sparks continue until 0.30 s.
        if (age <= 0.22) {
            double u = ShinsoLight.easeOut(age / 0.22);
            ShinsoLight.ring(out.quads, px(at), dir, 6 + 34 * u, 9 + 40 * u,
                    ShinsoLight.smooth(0.35, 1, age / 0.22), 0.9, 40, 0);
        }
        ShinsoLight.burst(seed + 31, px(at), ShinsoLight.mul(dir, -1), 8, age * 20, 1.1, 6, 3.5,
                0.8, 0.6,
                (p, vel, fade, i) -> {
                    ShinsoLight.Sprite sp = ShinsoLight.sprite(out.sprites, p, 2.0,
                            (5 + ShinsoLight.len(vel) * 1.6) * (1 - fade), 4);
                    sp.axis = ShinsoLight.norm(vel);
                    sp.g = 1.0;
                });
    }

    // ─── props and extra hits ───────────────────────────────────────────
    /** A ground prop: position, size, cut time and height, and the direction it is thrown. */
    public record Prop(double x, double z, double w, double h, double cutT, double cutY, double[] dir) {}

    /** An extra hit drawn as a puncture at {@code point} along {@code dir}. */
    public record Hit(double T, double[] point, double[] dir, int seed) {}
}
