package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;

/** The tsunami wave surface: a curling lip profile swept along the front, foam sprites
 *  along the crest and plunge fingers where each part of the lip comes down.
 *  <p>Before t=32 the front follows {@code TiburonMoveMath.Tsunami.front}; after that it
 *  runs on an eased curve whose exponent is solved in {@link #solvePower()}. */
final class TiburonTsunamiWave {

    static final double HEIGHT = 1.09;
    /** Belly thickness as a fraction of wave height. */
    static final double THICK = 0.38;
    /** How far the tongue bows in under the lip. */
    static final double HOLLOW = 1.28;
    /** Length of the back-slope per unit of height. */
    static final double BACK = 3.78;
    /** Spread of plunge times across the front; lip scroll in half turns per unit of curl. */
    static final double PEEL = 9.50, CURL = 0.50;
    static final double PLUNGE = 7.40;
    /** Ticks from plunge to full collapse. */
    static final double COLLAPSE = 3.00;
    /** Lip length per unit of height once the lip has fully formed. */
    static final double LIP = 0.20;
    static final double TAIL = 0.40;
    static final double BORE = 0.36;
    /** How far the middle of the front trails its ends. */
    static final double BOW = 60.0;
    static final double GLIDE = 200.0, SETTLE = 4.0;
    /** Number of plunge fingers. */
    static final int SPLASH = 7;

    private TiburonTsunamiWave() { }

    private static final int NB = 10;   // back
    private static final int NL = 10;   // lip
    private static final int NF = 10;   // belly (top → bow)
    private static final int M = 41, NU = 48;   // points per profile, columns across
    /** Ease exponent chosen so the eased run has covered its share of the distance 15 ticks in. */
    private static final double POWER = solvePower();

    /** Time warp: starts slow, then runs linearly. */
    private static double warp(double tau) { return tau - 2.0 * (1.0 - Math.exp(-tau / 2.0)); }

    private static double ease(double u, double p) {
        // With w = 0.6 the result is still 0 at u = 0 and 1 at u = 1 for any p, so only the pace
        // in between changes.
        double w = 0.6;   // ease(u,p) = w*(1-(1-u)^p) + (1-w)*(1-(1-u)^2), solved for exact arrival below
        return w * (1.0 - Math.pow(1.0 - u, p)) + (1.0 - w) * (1.0 - (1.0 - u) * (1.0 - u));
    }

    private static double solvePower() {
        double z0 = 122.0;
        double d = z0 + 256.0;
        double dt = d + 200.0;
        double span = 54.0;
        // The bisection hits ease(uHit, p) = 378/578 at uHit = warp(15)/warp(54); z0 + 256 is the
        // distance covered and the extra 200 runs past it.
        double uHit = warp(15.0) / warp(span);
        double want = d / dt;                     // fraction of the run to be covered at uHit
        // Bisect for the exponent that reaches it.
        double lo = 1.2, hi = 60.0;
        for (int i = 0; i < 40; ++i) {
            double m = 0.5 * (lo + hi);
            // ease falls as p shrinks and rises with it, so a value short of the target moves the
            // lower bound up; 40 halvings of [1.2, 60] leave the exponent far finer than any
            // visible change.
            if (ease(uHit, m) < want) lo = m; else hi = m;
        }
        return 0.5 * (lo + hi);
    }

    /** Front position at {@code t}: {@code Tsunami.front} before t=32, the eased run after. */
    static double waveFront(double t) {
        double z0 = 122.0;
        if (t < 32.0) return TiburonMoveMath.Tsunami.front(t);
        // The eased run starts at z0 = 122 and ends 578 further back, so the front finishes at
        // -456 once u reaches 1.
        double dt = z0 + 256.0 + 200.0;
        double span = 54.0;
        // u is clamped at 1, so from t = 86 on the front stays at its end position.
        double u = Math.min(1.0, warp(t - 32.0) / warp(span));
        return z0 - dt * ease(u, POWER);
    }

    /** Along-front amplitude: full in the middle, fading out towards the ends, with a gentle wobble. */
    private static double amp(double x, double w) {
        // e is 0 at the middle and 1 at either end of a front w wide; the amplitude begins fading
        // at 62% of the half width.
        double e = Math.abs(x) / (w * 0.5);
        double endFade = 1.0 - TiburonWaterMotion.smooth(0.62, 1.0, e);
        return endFade * (0.88 + 0.12 * Math.sin(x / 37.0 + 1.1))
                       * (0.94 + 0.06 * Math.sin(x / 13.0 + 0.4));
    }

    private static double plungeAt(double x, double w) {
        // The plunge sweeps by PEEL ticks from one end to the other, centred on 39.4 plus 0.5 *
        // PEEL = 44.15, with a wobble of plus or minus 1.2.
        return 39.4 + PEEL * (0.5 + x / w) + 1.2 * Math.sin(x / 29.0 + 0.7);
    }

    private record Profile(double[][] pts, double[] tip, double h, double a, double col, double curl) { }

    /** Cross-section of the wave at column {@code x} and time {@code t}: back → lip → belly → tongue. */
    private static Profile profile(double x, double t) {
        double w = 240.0, a = amp(x, w);
        double pAt = plungeAt(x, w);
        double rise = TiburonWaterMotion.smooth(4.0, 32.0, t);
        double lipT = TiburonWaterMotion.smooth(26.0, pAt, t);
        double curl = Math.pow(TiburonWaterMotion.smooth(pAt - 9.0, pAt, t), 1.2)
                + 0.35 * TiburonWaterMotion.smooth(pAt, pAt + COLLAPSE, t);
        double col = TiburonWaterMotion.smooth(pAt, pAt + COLLAPSE, t);
        double hFull = 156.96 * a * rise;
        double settle = TiburonWaterMotion.smooth(82.0, 86.0, t);
        // The settle term runs smoothstep a second time on an already smoothed value and takes at
        // most 92% of the height, so a low bump still stands when build stops at t = 86.
        double h = hFull * (1.0 - 0.64 * col) * (1.0 - settle * settle * (3.0 - 2.0 * settle) * 0.92);

        // The points come in order: 11 back, 10 lip, 10 belly, 10 tongue, giving M = 41; point()
        // and the foam band limits (0 to 40) count on this order.
        double[][] pts = new double[M][];
        int n = 0;
        // BACK: smoothstep slope from behind the wave up to the crest.
        double backLen = h * BACK + 16.0;
        for (int j = 0; j <= NB; ++j) {
            double s = j / (double) NB, e = s * s * (3.0 - 2.0 * s);
            pts[n++] = new double[]{-backLen * (1.0 - s), h * Math.pow(e, 1.15)};
        }
        // LIP: equal steps off the crest, turning further forward and down with each step.
        double lipLen = h * (0.12 + LIP * lipT) * (1.0 - 0.35 * col);
        double turn = 0.12 + curl * CURL * 2.0 * Math.PI;
        double[][] top = new double[NL + 1][];
        double[] tang = new double[NL + 1];
        double[] p = {0, h};
        top[0] = p;
        for (int j = 1; j <= NL; ++j) {
            double s = j / (double) NL;
            double ang = -turn * Math.pow(s, 1.35);
            // The 0.6 floor keeps a lip that has turned far down from sinking below the sea.
            p = new double[]{p[0] + Math.cos(ang) * lipLen / NL, Math.max(0.6, p[1] + Math.sin(ang) * lipLen / NL)};
            top[j] = p;
            tang[j] = ang;
        }
        for (int j = 1; j <= NL; ++j) pts[n++] = top[j];
        // BELLY: the lip offset back into the face along its normal, thinning towards the tip
        // but never to a knife edge.
        double th0 = Math.max(2.0, h * THICK * (0.15 + 0.85 * lipT));
        for (int j = NF - 1; j >= 0; --j) {
            // The belly walks back from j = 9 to 0, so it closes at the crest (top[0], tang 0) and
            // the tongue starts from there.
            double s = j / (double) NF, ang = tang[j];
            double th = th0 * Math.pow(1.0 - s, 0.8) + 0.6;
            pts[n++] = new double[]{top[j][0] + Math.sin(ang) * th, Math.max(0.4, top[j][1] - Math.cos(ang) * th)};
        }
        // TONGUE: from the belly's root out to the toe and down to the sea, bowed in under the lip.
        double[] r2 = pts[n - 1];
        double toe = h * 0.22 + col * h * 0.8 + 6.0;
        for (int j = 1; j <= NF; ++j) {
            double s = j / (double) NF;
            double dz = TiburonWaterMotion.lerp(r2[0], toe, s)
                    - HOLLOW * Math.sin(Math.PI * s) * h * 0.22 * lipT * (1.0 - col);
            pts[n++] = new double[]{dz, Math.max(0.0, r2[1] * Math.pow(1.0 - s, 1.1))};
        }
        return new Profile(pts, top[NL], h, a, col, curl);
    }

    static void build(double t, int seed, List<TiburonWaterMotion.Quad> quads,
                      List<TiburonWaterMotion.Sprite> sprites) {
        // Nothing is drawn outside 4 ≤ t < 86, the span that rise and settle cover.
        if (t < 4.0 || t >= 86.0)
            return;
        double w = 240.0;
        double front = waveFront(t);
        double fade = TiburonWaterMotion.smooth(80.0, 86.0, t);

        double[] xs = new double[NU + 1], zcs = new double[NU + 1];
        Profile[] cols = new Profile[NU + 1];
        double meanCol = 0.0, meanCurl = 0.0;
        for (int i = 0; i <= NU; ++i) {
            double x = (i / (double) NU - 0.5) * w;
            xs[i] = x;
            cols[i] = profile(x, t);
            // The front bows, its middle trailing the ends by BOW.
            zcs[i] = front - BOW * (1.0 - Math.pow(2.0 * x / w, 2.0));
            meanCol += cols[i].col;
            meanCurl += cols[i].curl;
        }
        meanCol /= NU + 1;
        meanCurl /= NU + 1;
        // Foam band around the middle row, widening with collapse and curl.
        int tipI = 20;
        double foamW = 0.6 + 5.0 * meanCol + 2.0 * meanCurl;

        double[][] parts = {{0, tipI - foamW, 0, 9.0}, {tipI - foamW, tipI + foamW, 1, 6.0}, {tipI + foamW, 40.0, 2, 9.0}};
        for (int pi = 0; pi < parts.length; ++pi) {
            double from = parts[pi][0], to = parts[pi][1];
            int kind = (int) parts[pi][2];
            // At least one row per part, so an empty band still makes a surface.
            int n = (int) Math.max(1L, Math.round(to - from));
            // Bits 0x4 and 0x8 are set only for the parts that touch the outer rows 0 and 40.
            int edges = 0x3 | (from == 0 ? 0x4 : 0) | (to == 40.0 ? 0x8 : 0);
            TiburonWaterMotion.surface(quads,
                    (u, v) -> point(u, from + (to - from) * v, cols, zcs, w),
                    NU, n, TiburonWaterMotion.Opts.o().kind(kind).cell(parts[pi][3]).edges(edges)
                            .scroll(t * 6.0).r(0.37 + 0.11 * pi).g(kind == 1 ? 0.5 : 0.15)
                            .k((u, v) -> TiburonWaterMotion.clamp(fade * 1.6 - 0.3 + 0.6 * Math.abs(u - 0.5), 0.0, 1.0)));
        }

        // Foam sprites along the crest while the wave stands tall and has not faded.
        for (int i = 0; i < 44; ++i) {
            double u = (i + TiburonMoveMath.rand(seed, i, 201)) / 44.0;
            // Rounding u * NU can reach NU, so the index is capped to stay inside cols.
            int ci = (int) Math.min(NU, Math.round(u * NU));
            Profile c = cols[ci];
            if (c.h < 18.0 || fade > 0.6) continue;
            double ph = (t * 0.3 + TiburonMoveMath.rand(seed, i, 202)) % 1.0;
            // Profile depth is measured back from the front, so world z is zcs minus the profile's
            // z.
            double[] tip = {xs[ci], c.tip[1], zcs[ci] - c.tip[0]};
            if (c.curl > 0.25 && c.col < 0.8)   // the curling lip carries foam off its tip
                TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(tip[0], Math.max(0.5, tip[1] - ph * 20.0), tip[2] - 2.0),
                        2.5, 3.2, TiburonWaterMotion.Opts.o().kind(3)
                                .r(TiburonMoveMath.rand(seed, i, 203)).g(0.3));
            TiburonWaterMotion.sprite(sprites, TiburonWaterMotion.v(xs[ci], c.h + 3.0 + ph * 16.0, zcs[ci] + 4.0 + ph * 14.0),
                    2.0, 2.5, TiburonWaterMotion.Opts.o().kind(3)
                            .r(TiburonMoveMath.rand(seed, i, 204)).g(0.3).a(0.9));
        }

        // FINGERS: where each part of the lip plunges, a crown on the sea and, once it lands,
        // an impact spray.
        for (int i = 0; i < SPLASH; ++i) {
            double x = ((i + 0.5) / SPLASH - 0.5) * w * 0.8;
            double pa = plungeAt(x, w), age = t - pa;
            // Each finger lives from one tick before its plunge to 26 ticks after it.
            if (age < -1.0 || age > 26.0) continue;
            // The profile is taken at the plunge time, so the landing spot stays fixed while the
            // wave moves on.
            Profile at = profile(x, pa);
            double a = at.a;
            if (a < 0.2) continue;
            double zc = waveFront(pa) - BOW * (1.0 - Math.pow(2.0 * x / w, 2.0));
            double[] land = TiburonWaterMotion.v(x, 0.0, zc - at.tip[0]);
            TiburonMovesMotion.crown(quads, seed + 300 + i, land, 18.0, 70.0 * a, 66.0 * a, 18,
                    TiburonWaterMotion.easeOut((age + 1.0) / 4.0), TiburonWaterMotion.smooth(5.0, 18.0, age),
                    TiburonWaterMotion.Opts.o().cell(6.0).sprites(sprites).lean(0.35).kind(1).g(0.25));
            if (age >= 0.0)
                TiburonWaterMotion.spray(sprites, seed + 320 + i, TiburonWaterMotion.v(land[0], 10.0, land[2]),
                        TiburonWaterMotion.v(0.0, 0.9, -0.45), 36, age,
                        TiburonWaterMotion.Opts.o().speed(9.0).spread(1.3).life(20.0).size(4.0).gravity(0.35));
        }
    }

    private static double[] point(double u, double f, Profile[] cols, double[] zcs, double w) {
        double g = u * NU;
        // Caps at NU - 1 so u = 1 still has a column i + 1 to blend toward.
        int i = (int) Math.min(NU - 1, Math.floor(g));
        double r = g - i;
        // Caps at 39 so f = 40 uses the last segment with q = 1, keeping j + 1 inside the 41
        // points.
        int j = (int) Math.min(39.0, Math.floor(f));
        double q = f - j;
        double[] a0 = cols[i].pts[j], a1 = cols[i].pts[j + 1];
        double[] b0 = cols[i + 1].pts[j], b1 = cols[i + 1].pts[j + 1];
        double az = TiburonWaterMotion.lerp(a0[0], a1[0], q), ay = TiburonWaterMotion.lerp(a0[1], a1[1], q);
        double bz = TiburonWaterMotion.lerp(b0[0], b1[0], q), by = TiburonWaterMotion.lerp(b0[1], b1[1], q);
        double zc = TiburonWaterMotion.lerp(zcs[i], zcs[i + 1], r);
        return TiburonWaterMotion.v((u - 0.5) * w, TiburonWaterMotion.lerp(ay, by, r),
                zc - TiburonWaterMotion.lerp(az, bz, r));
    }

    /** Just the ripple quads (kind 6) of a move's frame. */
    static List<TiburonWaterMotion.Quad> keepRipples(List<TiburonWaterMotion.Quad> kit) {
        List<TiburonWaterMotion.Quad> out = new ArrayList<>();
        for (TiburonWaterMotion.Quad q : kit) if (q.kind() == 6) out.add(q);
        return out;
    }
}
