package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;

/**
 * Trail of the four-swing M1: a ribbon laid along the blade's path, from a
 * tail at most {@link #LEN} behind the head up to the live head.
 *
 * <p>The ribbon is meshed from the blade path itself, so every point sits
 * where the sword was. While a swing draws, the head follows the blade; once
 * the swing ends, the tail retracts toward the head over {@link #RETRACT}.
 * Droplets are shed along each swing, and every swing carries a splash star
 * and spray at its hit time.</p>
 */
final class TiburonM1Trail {

    /* ---- tunables ---- */
    static final double LEN = 3.4;
    static final double INNER = 0.42, OUTER = 1.18, TAPER = 0.9, FLOW = 6.0;
    static final double RETRACT = 3.5;
    static final double HIT = 1.0, GLOW = 0.3;
    static final int SHED = 10;

    private TiburonM1Trail() {
    }

    /** One cross-section of the ribbon: its inner and outer edge points. */
    private record Row(double[] inner, double[] outer) {

        double[] mid() {
            return TiburonMoveMath.mul(TiburonMoveMath.add(inner, outer), 0.5);
        }
    }

    static void build(double t, TiburonMovesMotion.Ctx ctx,
            List<TiburonWaterMotion.Quad> quads, List<TiburonWaterMotion.Sprite> sprites) {
        int seed = ctx.seed;
        for (int i = 0; i < 4; i++) {
            // A negative swing index draws all four swings; otherwise only the selected one.
            if (ctx.swing >= 0 && i != ctx.swing) {
                continue;
            }
            // Swings are 12 time units apart, so swing 2 begins at 24.
            double start = i * 12.0;
            /* The swing's active window. */
            double[] w = TiburonMovesMotion.swingWindow(ctx, start, 12.0);
            double from = w[0], to = w[1];
            /* Visible from the swing start until the tail has retracted. */
            if (t >= from && t <= to + RETRACT + HIT) {
                double head = Math.min(t, to);
                /* Tail chases the head once the swing ends; capped to LEN behind it. */
                double back = t > to ? TiburonWaterMotion.smooth(0, RETRACT, t - to) : 0;
                double tail = from + (head - from) * back;
                // The tail is never more than LEN behind the head; a long swing keeps only its
                // last 3.4.
                tail = Math.max(tail, head - LEN);
                // At least two 0.125 steps of path are needed for a ribbon.
                if (head - tail > 0.1875) {
                    /* Ribbon path, one row every 0.125 along the swing. */
                    List<Row> rows = new ArrayList<>();
                    // The epsilon keeps a head that falls exactly on a 0.125 step from being lost
                    // to floating-point sums.
                    for (double s = tail; s <= head + 1.0E-6; s += 0.125) {
                        /* Rows span from partway along the blade to just
                         * past its end. */
                        double[][] b = ctx.blade(s);
                        double[] d = TiburonMoveMath.sub(b[0], b[1]);
                        rows.add(new Row(
                                TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, INNER)),
                                TiburonMoveMath.add(b[1], TiburonMoveMath.mul(d, OUTER))));
                    }
                    /* Drop inflection rows: S-curves fold the arc back on itself,
                     * and a fold turned into a long quad is a full-width stripe. */
                    if (rows.size() > 3) {
                        double[] dir = TiburonMoveMath.norm(
                                TiburonMoveMath.sub(rows.getLast().mid(), rows.getFirst().mid()));
                        while (rows.size() > 3
                                && against(rows.get(0), rows.get(1), dir)) {
                            rows.removeFirst();
                        }
                        while (rows.size() > 3
                                && against(rows.get(rows.size() - 2), rows.getLast(), dir)) {
                            rows.removeLast();
                        }
                    }
                    int n = rows.size() - 1;
                    // Two spans are the minimum for a surface; shorter paths draw no ribbon or
                    // droplets.
                    if (n >= 2) {
                        double backF = back;
                        TiburonWaterMotion.surface(quads,
                                (u, vv) -> {
                                    /* Cross section lerped along the path. */
                                    double x = vv * n;
                                    // Clamped so vv = 1 maps into the last span with f = 1 rather
                                    // than past the end of the list.
                                    int j = Math.min(n - 1, (int) Math.floor(x));
                                    double f = x - j;
                                    Row a = rows.get(j), c = rows.get(j + 1);
                                    double[] in0 = TiburonWaterMotion.lerp3(a.inner, c.inner, f);
                                    double[] out0 = TiburonWaterMotion.lerp3(a.outer, c.outer, f);
                                    /* ...then narrowed toward the tail, where
                                     * the ribbon pinches to its outer edge. */
                                    double wv = Math.pow(vv, TAPER);
                                    // At the tail (vv 0) the ribbon spans the full width; at vv 1
                                    // only the outer 15% remains.
                                    double lo = 1.0 - wv * 0.85;
                                    double k1 = lo + (1.0 - lo) * u;
                                    return TiburonMoveMath.add(in0,
                                            TiburonMoveMath.mul(
                                                    TiburonMoveMath.sub(out0, in0), k1 * 0.999 + 5.0E-4));
                                },
                                3,
                                n,
                        TiburonWaterMotion.Opts.o().kind(0)
                                .cell(7.0).edges(6)
                                .scroll(-t * FLOW)
                                .r(0.21 + 0.17 * i).g(0.3)
                                .k((u, vv) -> vv < backF * 0.9 ? 1 : 0));

                        /* Droplets shed from just past the blade end along
                         * the swing, falling as they age. */
                        for (int k = 0; k < SHED; k++) {
                            // Droplets are evenly spaced through the swing: with SHED 10, at 5%,
                            // 15%, … 95% of its window.
                            double born = from + (to - from) * ((k + 0.5) / SHED);
                            double age = t - born;
                            if (age < 0 || age > 9.0) {
                                continue;
                            }
                            double[][] b0 = ctx.blade(born), b1 = ctx.blade(born + 0.125);
                            double[] o0 = TiburonMoveMath.add(b0[1],
                                    TiburonMoveMath.mul(TiburonMoveMath.sub(b0[0], b0[1]), OUTER));
                            double[] o1 = TiburonMoveMath.add(b1[1],
                                    TiburonMoveMath.mul(TiburonMoveMath.sub(b1[0], b1[1]), OUTER));
                            double[] vel = TiburonMoveMath.mul(TiburonMoveMath.sub(o1, o0),
                                    (0.25 + 0.2 * TiburonMoveMath.rand(seed, i * 31 + k, 141)) / 0.125);
                            double[] p = TiburonMoveMath.add(TiburonMoveMath.add(o0,
                                    TiburonMoveMath.mul(vel, age)),
                                    TiburonWaterMotion.v(0, -0.35 * age * age, 0));
                            double sz = (1.5 + 2.0 * TiburonMoveMath.rand(seed, i * 31 + k, 142))
                                    * (1.0 - age / 11.0);
                            TiburonWaterMotion.sprite(sprites, p,
                                    sz, sz * (1 + Math.min(2, TiburonMoveMath.len(vel) * 0.08)),
                                    TiburonWaterMotion.Opts.o().kind(k % 3 == 0 ? 5 : 3)
                                            .axis(TiburonMoveMath.norm(vel))
                                            .r(TiburonMoveMath.rand(seed, i * 31 + k, 143))
                                            .g(0.5));
                        }
                    }

                }
                /* Splash star and spray at the blade end, at the swing's hit
                 * time. */
                double hitAt = start + 5.0;
                double age = t - hitAt;
                if (age >= 0 && age < 10) {
                    double[] tip = ctx.blade(hitAt)[0];
                    TiburonMovesMotion.splashStar(quads, seed + i * 13, tip, 7, 12, 3.2,
                            TiburonWaterMotion.easeOut(age / 2.5),
                            TiburonWaterMotion.smooth(3, 9, age),
                            TiburonWaterMotion.Opts.o().up(0.7));
                    TiburonWaterMotion.spray(sprites, seed + i * 11, tip,
                            TiburonWaterMotion.v(0, 0.5, -1), 10, age,
                            TiburonWaterMotion.Opts.o().speed(3).spread(1.1)
                                    .life(9).size(2.0));
                }
            }
        }
    }

    /**
     * True when the step from {@code a} to {@code b} runs against the overall
     * sweep direction; such rows at the ribbon's ends are dropped.
     */
    private static boolean against(Row a, Row b, double[] dir) {
        double[] d = TiburonMoveMath.sub(b.mid(), a.mid());
        // Any step whose component along dir is at most 40% of its length counts as against,
        // including sideways and backward steps.
        return TiburonMoveMath.dot(d, dir) <= 0.4 * TiburonMoveMath.len(d);
    }
}
