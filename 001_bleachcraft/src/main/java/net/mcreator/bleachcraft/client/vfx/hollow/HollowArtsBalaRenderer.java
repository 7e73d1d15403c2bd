/*
 * Draws every Bala shot of a cast from the beat tables, choosing one of three phases per shot by
 * comparing the lab tick with that shot's fire tick. Before the beat a glow swells at the fist.
 * After it, a flash is drawn, and a streak travels while the bolt is short of its stop distance.
 * Once travel passes that distance, an explosion plays at the server-reported hit. Streak
 * polylines from all shots gather into a narrow glow list and a wider, dimmer haze list, which go
 * out as two strip batches after the loop. Also holds the double[3] vector helpers that other
 * renderers reuse.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsBeats;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

/**
 * Bala: a quick bolt of reiatsu punched out of each fist in turn. Each shot
 * gathers at its fist just before its fire beat, flashes as it leaves, flies at
 * the server's speed toward that beat's aim and bursts where the server
 * reported it hit, or fades at the end of its range.
 * <p>
 * Also holds the small vector helpers the Oscuras renderer shares.
 */
final class HollowArtsBalaRenderer implements HollowArtsRenderer {

    /** Ticks the bolt gathers at the fist before it fires. */
    static final double GATHER = 4.0;
    /** Length of the bolt's streak, blocks. */
    static final double TAIL = 1.4;
    /** Bolt radius at its head, blocks. */
    static final double WIDTH = 0.16;

    /**
     * Base styles only; the cast's own colour is swapped in at submit time, so one instance serves
     * every caster.
     */
    private final HollowArtsStrips.Style glowBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(1.2).max(2000);
    private final HollowArtsStrips.Style hazeBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(2.4).gain(1.2).max(1000);

    @Override
    public void render(HollowArtsClient.Cast cast, double labTick, HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        List<double[]> glow = new ArrayList<>();
        List<double[]> haze = new ArrayList<>();
        HollowArtsPixelFx X = draw.pfx();
        // The cast colour pushed 35% toward white, used for the gather, the head and the burst.
        double[] hot = lerpTint(cast.rgb, 0.35);
        double[] white = {1.0, 0.92, 0.9, 1.0};
        for (int shot = 0; shot < HollowArtsBeats.BALA_FIRE.length; shot++) {
            int fire = HollowArtsBeats.BALA_FIRE[shot];
            boolean right = HollowArtsBeats.BALA_RIGHT[shot];
            // Ticks since this shot's fire beat; negative while the shot is still to come.
            double t = labTick - fire;
            // The gather: a glow swelling at the fist over the last ticks before the beat.
            if (t < 0) {
                // Only the last GATHER ticks before the beat glow, and the continue below keeps an
                // unfired shot from drawing any flight.
                if (t >= -GATHER) {
                    // k runs 0 to 1 across the gather: at t = -4 it is 0 (radius 0.25, alpha 0),
                    // at t = 0 it is 1 (radius 0.6, alpha 1.2).
                    double k = HollowArtsMath.smooth(-GATHER, 0, t);
                    // The gather follows the fist as it moves now, while the fired bolt below
                    // starts from where the fist was on the fire tick, so its path stays fixed.
                    double[] at = cast.fist(labTick, right).pos();
                    X.soft(13, at, 0.25 + 0.35 * k, new double[] {hot[0], hot[1], hot[2], 1.2 * k});
                }
                continue;
            }
            double[] muzzle = cast.fist(fire, right).pos();
            double[] dir = aim(cast, fire, muzzle);
            HollowArtsClient.Hit hit = cast.hit(shot);
            double[] hitAt = hit == null ? null : hit.inFrame(cast.frame());
            // A hit off the aim line is projected onto it, so the stop is a distance along the
            // flight path; with no hit the bolt flies the full range.
            double stop = hitAt != null ? dot(sub(hitAt, muzzle), dir) : HollowArtsBeats.BALA_RANGE;
            double travel = HollowArtsBeats.balaTravel(fire, labTick);
            // The flash as the bolt leaves the fist.
            if (t < 3) {
                // q goes 0 to 1 over the first three ticks, shrinking the flash from radius 0.8 to
                // 0.2 and alpha from 1.3 to 0.
                double q = t / 3.0;
                X.soft(13, muzzle, 0.6 * (1 - q) + 0.2, new double[] {white[0], white[1], white[2], 1.3 * (1 - q)});
            }
            if (travel < stop) {
                // The tail is clamped at the muzzle, so during the first 1.4 blocks the streak
                // grows out of the fist instead of starting behind it.
                double head = travel, tail = Math.max(0, travel - TAIL);
                // Past the range with no hit the bolt fades over its last quarter.
                double fade = hitAt != null ? 1.0 : 1.0 - HollowArtsMath.smooth(0.75, 1.0, travel / stop);
                // Five points of five doubles each, laid out as put writes them: x, y, z, width,
                // brightness.
                double[] line = new double[5 * 5];
                for (int j = 0; j < 5; j++) {
                    // q runs tail to head; width grows quadratically from 0.15 to 1.0 of WIDTH and
                    // brightness from 0.3 to 1.2 times the fade, so the head is thickest and
                    // brightest.
                    double q = j / 4.0;
                    put(line, j, add(muzzle, scale(dir, tail + (head - tail) * q)),
                            WIDTH * (0.15 + 0.85 * q * q), (0.3 + 0.9 * q) * fade);
                }
                glow.add(line);
                // Cloned so widening the haze leaves the glow line untouched; each haze point is
                // 2.4 times wider plus 0.02 and 45% as bright.
                double[] wide = line.clone();
                for (int j = 0; j < 5; j++) {
                    wide[j * 5 + 3] = wide[j * 5 + 3] * 2.4 + 0.02;
                    wide[j * 5 + 4] *= 0.45;
                }
                haze.add(wide);
                X.soft(13, add(muzzle, scale(dir, head)), WIDTH * 3.0,
                        new double[] {hot[0], hot[1], hot[2], 1.1 * fade});
            } else if (hitAt != null) {
                // The burst where the server said the bolt struck, timed from its arrival.
                double arrived = fire + stop / HollowArtsBeats.BALA_SPEED * 20.0;
                // Age is passed in seconds since arrival; the seed mixes cast and shot so each
                // burst differs yet stays stable from frame to frame.
                HollowArtsImpacts.explosion(X, hitAt, (labTick - arrived) / 20.0, 0.45,
                        new HollowArtsImpacts.Opts().seed(cast.castId * 7 + shot).puffs(3).sparks(8)
                                .ring(false).tint(hot).sparkTint(white).flash(true));
            }
        }
        // Sent after the loop so all shots of a style share one strip draw.
        draw.strips(glowBase.rgb(cast.rgb), glow);
        draw.strips(hazeBase.rgb(cast.rgb), haze);
    }

    /** The unit direction of the shot fired at {@code fire}: toward that beat's aim, else straight ahead. */
    private static double[] aim(HollowArtsClient.Cast cast, int fire, double[] muzzle) {
        HollowArtsClient.Aim aim = cast.aimOn(fire);
        double[] to = aim != null ? aim.targetInFrame() : cast.targetInFrame();
        double[] d = to == null ? null : sub(to, muzzle);
        // A missing target, or one almost at the muzzle, falls back to straight down -Z instead of
        // normalising a near-zero vector.
        return d == null || dot(d, d) < 1.0e-6 ? new double[] {0, 0, -1} : norm(d);
    }

    // ── vector helpers (vectors are double[3], tints double[4]) ─────────────────

    static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] scale(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double dist(double[] a, double[] b) {
        return Math.sqrt(dot(sub(a, b), sub(a, b)));
    }

    /** Unit length; a zero vector stays zero. */
    static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // Lengths at or below 1e-12 give the zero vector instead of dividing by a near-zero
        // length.
        return l > 1e-12 ? scale(a, 1 / l) : new double[] {0, 0, 0};
    }

    /** {@code [0]} the unit forward, {@code [1]} and {@code [2]} two unit directions across it. */
    static double[][] basis(double[] forward) {
        double[] f = norm(forward);
        // The helper axis switches from Y to X when forward is close to vertical, so the cross
        // product does not collapse.
        double[] u = norm(cross(f, Math.abs(f[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0}));
        return new double[][] {f, u, cross(f, u)};
    }

    /** The colour pushed {@code k} of the way to white, as a tint of alpha 1. */
    static double[] lerpTint(int rgb, double k) {
        return HollowCeroXMath.hotTint(rgb, k);
    }

    /** Writes point {@code i} of a strip polyline: position, width and brightness. */
    static void put(double[] line, int i, double[] p, double width, double v) {
        // Stride is five doubles per point; the array must hold at least 5 * (i + 1) entries.
        line[i * 5] = p[0];
        line[i * 5 + 1] = p[1];
        line[i * 5 + 2] = p[2];
        line[i * 5 + 3] = width;
        line[i * 5 + 4] = v;
    }
}
