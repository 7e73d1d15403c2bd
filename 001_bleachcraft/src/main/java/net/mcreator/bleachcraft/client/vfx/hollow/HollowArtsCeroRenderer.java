/*
 * Draws one cero cast per frame from a tick count. render first hands any engine-driven entry to
 * submitEngine, which leaves the draw in the cast's frame. It then works out a fixed hand origin,
 * beam axis and length, and layers time-gated phases onto that geometry. Tendril and beam strips
 * collect in two local lists and rings in one pass object, all submitted together at the end,
 * while particles go straight to the pixel-effect sink. The width multiplier feeds both the beam
 * radius here and the engine entry's radius.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

/**
 * Cero fired out of the caster's hand: a charging orb with lashing
 * tendrils, a flash at release, repeated beam surges with impact bursts at
 * the target, particle trails along the beam and a closing ember scatter.
 * <p>
 * The geometry helpers live in {@link HollowCeroXMath}/{@link HollowCeroXPasses}
 * (tinted by the caster's rgb); this class sequences the tick windows and
 * aims through {@link HollowArtsClient.Cast#targetInFrame()} when a target
 * is available.
 */
public final class HollowArtsCeroRenderer implements HollowArtsRenderer {

    /** Tick at which the charged orb fires. */
    static final int FIRE = 14;
    /**
     * Surges start every EVERY ticks from FIRE, for WINDOWS windows, so at ticks 14, 19, 24, 29,
     * 34 and 39.
     */
    static final int EVERY = 5;
    static final int WINDOWS = 6;
    /** Tick at which the closing ember scatter starts. */
    static final int END = 44;

    /**
     * Full radius of the charging orb before the late compression, which shrinks it by up to 30
     * percent.
     */
    static final double ORB = 0.24;
    /**
     * Base beam radius, scaled by 0.78 + 0.55 * P from the pulse envelope and by width; with P = 0
     * and width 1 it gives 0.2106.
     */
    static final double RADIUS = 0.27;
    /**
     * Distance ahead of the fist where the orb and beam originate.
     */
    static final double REACH = 0.2;
    /**
     * Surge front speed per second: tk / 20 * 70 advances 3.5 per tick, so a 24-long beam is
     * crossed in about 6.9 ticks.
     */
    static final double SURGE = 70;

    /** Cast value of the widened variant. */
    static final int SPECIAL = 4;

    /**
     * Shared strip styles, retinted per render with the cast's rgb; glow takes the tendril and
     * beam cores, haze their widened copies.
     */
    private final HollowArtsStrips.Style glowBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(1.1).max(9000);
    private final HollowArtsStrips.Style hazeBase = HollowArtsStrips.Style.glow(0xFF2A3A).soft(2.2).gain(1.2).max(5000);

    public HollowArtsCeroRenderer() {
        // Registers the ring passes that render later submits through draw.pass.
        HollowCeroXPasses.register();
    }

    /** Beam width multiplier: the special variant is four times wider. */
    static double width(HollowArtsClient.Cast cast) {
        // Any cast value other than SPECIAL keeps width 1.0, which also lets submitEngine skip
        // rebuilding the overrides.
        return cast.value == SPECIAL ? 4 : 1.0;
    }

    /**
     * The cast's target when one is available in frame, otherwise the point
     * {@code range} along {@code axis} from {@code origin}.
     */
    static double[] aim(HollowArtsClient.Cast cast, double[] origin, double[] axis, double range) {
        double[] t = cast.targetInFrame();
        // With no target, render passes a range of 24, so L is then 24.
        return t != null ? t : HollowCeroXMath.adds(origin, axis, range);
    }

    @Override
    public double length(HollowArtsClient.Cast cast) {
        // Caps the effect at 60 ticks, which covers the last impact burst; with L = 24 that burst
        // ends near tick 55.
        return Math.min(60, cast.defaultLength());
    }

    @Override
    public void render(HollowArtsClient.Cast cast, double tick, HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        // Runs first because it ends by switching draw back to the cast's frame, and every later
        // call relies on that.
        submitEngine(cast, tick, frame, draw);

        // The hand pose is frozen at the firing tick.
        HollowArtsMath.Fist f = cast.fist(Math.min(tick, FIRE), true);
        // Origin o sits REACH ahead of the fist, so after FIRE the beam no longer follows the
        // hand.
        double[] o = f.ahead(REACH);
        double[] to = aim(cast, o, f.axis(), 24);
        double[] a0 = HollowCeroXMath.norm(HollowCeroXMath.sub(to, o));
        // L drives surge travel, impact timing and trail placement, so a closer target makes the
        // impact arrive sooner.
        double L = HollowCeroXMath.dist(o, to);
        double P = HollowCeroStyle.pulseEnv(tick);
        // Example: P = 1 with the special variant gives 0.27 * 1.33 * 4 = 1.4364.
        double R = RADIUS * (0.78 + 0.55 * P) * width(cast);
        double time = tick / 20.0;
        // Distance-based dimming factor for the viewer.
        double near = HollowArtsCeros.nearDim(HollowCeroXMath.dist(draw.eye(), o));

        List<double[]> glow = new ArrayList<>();
        List<double[]> haze = new ArrayList<>();
        HollowCeroXPasses.Rings rings = new HollowCeroXPasses.Rings(cast.rgb);
        HollowArtsPixelFx X = draw.pfx();
        double[][] B = HollowCeroXMath.basis(a0);
        // a is the beam direction; u and w are combined with angles through around to place
        // tendrils, spokes and particles across the beam.
        double[] a = B[0], u = B[1], w = B[2];

        double T = tick;
        double[] hot = HollowCeroXMath.hotTint(cast.rgb, 0.35);
        double[] white = {1.0, 0.92, 0.9, 1.3};
        // Impact point, 0.3 short of the target.
        double[] hit = HollowCeroXMath.adds(o, a, L - 0.3);

        // Charge: the orb grows with lashing tendrils and inward-drawn particles.
        if (T < FIRE) {
            double p = HollowCeroXMath.clamp01(T / FIRE);
            double comp = HollowCeroXMath.smooth(0.82, 1.0, p);
            double r = ORB * (0.12 + 0.88 * HollowCeroXMath.smooth(0.0, 0.85, p)) * (1.0 - 0.30 * comp);
            // flick steps every 0.05 s, once per tick, reseeding tendril lengths and which
            // secondary tendrils show.
            double flick = Math.floor(time / 0.05);
            double snap = HollowCeroXMath.smooth(0.84, 1.0, p);
            // Tendril strength k fades in between p 0.06 and 0.30, and is halved at full distance
            // dimming.
            double k = HollowCeroXMath.smooth(0.06, 0.30, p) * (0.5 + 0.5 * near);
            for (int i = 0; i < 6; i++) {
                // Six tendrils are evenly spaced and rotate at 0.9 rad per second, with a small
                // fixed jitter per index.
                double th = i / 6.0 * Math.PI * 2 + time * 0.9 + (HollowCeroXMath.hash(i * 3.1) - 0.5) * 0.25;
                double[] sd = HollowCeroXMath.norm(
                        HollowCeroXMath.adds(HollowCeroXMath.around(u, w, th), a, 0.22));
                double len = r * (1.0 + 3.6 * HollowCeroXMath.smooth(0.12, 0.75, p))
                        * (0.7 + 0.3 * HollowCeroXMath.hash(flick * 7 + i)) * (1.0 - 0.82 * snap);
                // Three points taper from inside the orb at 0.6 r to a near-zero tip, with alpha
                // falling from 1.5k to 0.35k.
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts()
                        .add(HollowCeroXMath.adds(o, sd, r * 0.6), r * 0.34, 1.5 * k)
                        .add(HollowCeroXMath.adds(o, sd, r + len * 0.45), r * 0.17, 1.15 * k)
                        .add(HollowCeroXMath.adds(o, sd, r + len), 0.004, 0.35 * k);
                HollowCeroXMath.line(glow, pts);
                HollowCeroXMath.line(haze, pts.map(3.0, 0.03, 0.45));
            }
            for (int i = 0; i < 6; i++) {
                // Secondary tendrils sit between the main ones, appear only once p reaches 0.3,
                // and flicker per tick through the hash test.
                if (HollowCeroXMath.hash(flick * 11 + i) < 0.45 || p < 0.3) continue;
                double th = (i + 0.5) / 6.0 * Math.PI * 2 + time * 0.9;
                double[] sd = HollowCeroXMath.norm(
                        HollowCeroXMath.adds(HollowCeroXMath.around(u, w, th), a, 0.15));
                double len = r * (0.8 + 1.4 * HollowCeroXMath.hash(flick * 5 + i)) * (1.0 - snap);
                HollowCeroXMath.line(glow, new HollowCeroXMath.Pts()
                        .add(HollowCeroXMath.adds(o, sd, r * 0.8), r * 0.16, 1.1 * k)
                        .add(HollowCeroXMath.adds(o, sd, r + len), 0.003, 0.3 * k));
            }
            // Particles drawn inward toward the orb.
            for (int i = 0; i < 16; i++) {
                // More of the 16 particles pass this test as p rises, so the inflow thickens
                // through the charge.
                if (HollowCeroXMath.hash(i * 9.1) > p + 0.25) continue;
                double ph = HollowCeroXMath.mod(time * 1.3 + HollowCeroXMath.hash(i), 1.0);
                // Each particle moves from distance 1.5 at ph 0 in to the orb surface r as ph
                // nears 1, once every 1/1.3 s.
                double dd = r + (1.5 - r) * Math.pow(1.0 - ph, 1.3);
                double th = HollowCeroXMath.hash(i * 3.3) * Math.PI * 2 + ph * 2.4;
                double el = (HollowCeroXMath.hash(i * 5.7) - 0.5) * 1.2 * (1.0 - ph)
                        + 0.3 * (1.0 - ph);
                double[] pos = HollowCeroXMath.adds(
                        HollowCeroXMath.adds(o, HollowCeroXMath.around(u, w, th), dd), a, el);
                double[] tn = i % 3 != 0 ? HollowCeroXMath.withA(hot, 1.1 * HollowCeroXMath.smooth(0, 0.2, ph))
                        : HollowCeroXMath.withA(white, 1.2 * HollowCeroXMath.smooth(0, 0.2, ph));
                // Odd indices draw streaks aimed at o and even ones draw soft dots; every third
                // index uses white instead of the hot tint.
                if (i % 2 != 0) X.streak(pos, HollowCeroXMath.sub(o, pos), 0.22, 0.06, tn);
                else X.soft(13, pos, 0.14, tn);
            }
        }

        // Release flash: ring and white burst at the hand.
        double tf = (T - FIRE) / 20.0;
        // The flash lasts 0.3 s after FIRE, from tick 14 to 20; the white burst runs only while q
        // < 0.5, up to tick 17.
        if (tf >= 0 && tf < 0.3) {
            double q = tf / 0.3;
            rings.ring(draw, HollowCeroXMath.adds(o, a, 0.1 + 0.3 * q), a,
                    0.25 + 1.0 * Math.sqrt(q), 1.3 * (1 - q) * near, 0.8);
            if (q < 0.5) X.soft(13, o, 1.2 * (1 - q),
                    HollowCeroXMath.withA(white, 1.4 * (1 - 2 * q) * near));
        }

        // Beam surges, one every EVERY ticks, each ending in an impact burst.
        for (int k = 0; k < WINDOWS; k++) {
            // tk counts ticks since window k started; a negative value means that surge has not
            // begun.
            double tk = T - (FIRE + k * EVERY);
            if (tk < 0) continue;
            if (tk < 4) { // ring opening at the hand
                double q = tk / 4.0;
                rings.ring(draw, HollowCeroXMath.adds(o, a, 0.15 + 0.35 * q), a,
                        0.28 + 0.45 * Math.sqrt(q), 1.1 * (1 - q) * near, 0.3);
                if (tk < 2.5) { // short spokes around the hand
                    for (int i = 0; i < 4; i++) {
                        double[] sd = HollowCeroXMath.around(u, w, i / 4.0 * Math.PI * 2 + k * 0.6 + 0.4);
                        // Spokes grow, then shrink to zero at tk 2.5, when the loop stops drawing
                        // them.
                        double len = (0.35 + 0.55 * HollowCeroXMath.smooth(0, 0.6, tk)) * (1 - tk / 2.5);
                        HollowCeroXMath.line(glow, new HollowCeroXMath.Pts()
                                .add(HollowCeroXMath.adds(o, sd, R * 0.6), 0.07, 1.4 * (1 - tk / 2.5) * near)
                                .add(HollowCeroXMath.adds(HollowCeroXMath.adds(o, sd, R * 0.6 + len), a, -0.05),
                                        0.004, 0.3));
                    }
                }
            }
            double s = tk / 20.0 * SURGE;
            // The surge draws until its front passes L + 0.5; for L = 24 that means tk below 7.
            if (s < L + 0.5) {
                // A 1.8-long segment whose head stops 0.2 short of the target; fk dims it to 0.65
                // by the time s reaches L.
                double head = Math.min(s, L - 0.2);
                double tail = Math.max(0, s - 1.8);
                double fk = 1.0 - 0.35 * s / L;
                HollowCeroXMath.Pts pts = new HollowCeroXMath.Pts();
                for (int j = 0; j <= 6; j++) {
                    double q = j / 6.0;
                    // Over seven points the width grows from 0.6 R at the tail to 2.5 R at the
                    // head, and alpha from 0.5 to 1.4 before fk.
                    pts.add(HollowCeroXMath.adds(o, a, tail + (head - tail) * q),
                            R * (0.6 + 1.9 * q * q), (0.5 + 0.9 * q) * fk);
                }
                HollowCeroXMath.line(glow, pts);
                HollowCeroXMath.line(haze, pts.map(2.2, 0.0, 0.5));
                rings.ring(draw, HollowCeroXMath.adds(o, a, head), a,
                        R * (2.0 + 0.8 * s / L), 0.9 * fk, 0.25);
            }
            // Impact burst once the surge reaches the target.
            double ht = tk - (L / SURGE * 20.0);
            // ht counts ticks since the front reached L, which for L = 24 is tk 6.857. The ring
            // runs 7 ticks and the explosion 9, taking ht in seconds with a seed per window.
            if (ht >= 0 && ht < 9.0) {
                double q = ht / 7.0;
                if (q < 1.0) {
                    rings.ring(draw, HollowCeroXMath.adds(hit, a, -0.1 - 0.3 * q), a,
                            0.30 + 1.0 * Math.sqrt(q), 1.1 * (1 - q), 0.55);
                }
                HollowArtsImpacts.explosion(X, HollowCeroXMath.adds(hit, a, -0.25),
                        ht / 20.0, 0.55, new HollowArtsImpacts.Opts()
                                .seed(41 + k * 7).puffs(4).sparks(10).ring(false)
                                .tint(hot).sparkTint(new double[] {1.0, 0.90, 0.88, 1.0}).flash(true));
            }
        }

        // Particle trails along the beam and sparks thrown back from the impact.
        if (tf >= 0 && T < 50.0) {
            // fade thins trails and sparks from tick 43 to 50, after which this whole block stops.
            double fade = 1.0 - HollowCeroXMath.smooth(43, 50.0, T);
            for (int i = 0; i < 26; i++) {
                // Each particle laps the beam 2.6 times per second; n counts laps, so the hash
                // tests and angles reseed on every lap.
                double cyc = tf * 2.6 + HollowCeroXMath.hash(i * 1.9);
                double ph = HollowCeroXMath.mod(cyc, 1.0);
                double n = Math.floor(cyc);
                if (HollowCeroXMath.hash(i * 2.3 + n) > fade) continue;
                double th = HollowCeroXMath.hash(i * 4.1 + n * 0.7) * Math.PI * 2 + ph * 1.5;
                double rr = R * (0.9 + 1.4 * HollowCeroXMath.hash(i * 7.3 + n));
                double[] pos = HollowCeroXMath.adds(
                        HollowCeroXMath.adds(o, a, ph * L),
                        HollowCeroXMath.around(u, w, th), rr);
                // e fades in over the first sixth of a lap and out over the last sixth.
                double e = Math.min(1.0, Math.min(ph * 6, (1 - ph) * 6));
                if (i % 3 == 0) X.streak(pos, a, 0.7, 0.07, HollowCeroXMath.withA(white, 1.1 * e));
                else X.soft(13, pos, 0.16 + 0.1 * HollowCeroXMath.hash(i),
                        HollowCeroXMath.withA(hot, 1.1 * e));
            }
            for (int i = 0; i < 14; i++) {
                double cyc = tf * 2.4 + HollowCeroXMath.hash(i * 2.9);
                double ph = HollowCeroXMath.mod(cyc, 1.0);
                double n = Math.floor(cyc);
                double tq = ph * 0.5;
                if (HollowCeroXMath.hash(i * 3.3 + n) > fade) continue;
                double sp = 3.0 + 3.0 * HollowCeroXMath.hash(i + n * 3.3);
                double[] out = HollowCeroXMath.around(u, w, HollowCeroXMath.hash(i * 3.7 + n) * Math.PI * 2);
                // Spark direction mixes an outward part of 0.8, a part of 0.7 back toward the
                // caster and a hashed upward lift.
                double[] vv = HollowCeroXMath.norm(HollowCeroXMath.adds(
                        HollowCeroXMath.adds(HollowCeroXMath.mul(out, 0.8), a, -0.7),
                        HollowCeroXMath.UP, 0.4 * HollowCeroXMath.hash(i * 1.1 + n)));
                double[] pos = HollowCeroXMath.adds(hit, vv, sp * tq);
                // tq is seconds of flight; the y drop of 3 tq² and the velocity change of 6 tq
                // form one gravity arc, so streaks point along the fall.
                pos[1] -= 3.0 * tq * tq;
                double[] vel = HollowCeroXMath.mul(vv, sp);
                vel[1] -= 6.0 * tq;
                X.streak(pos, vel, 0.35, 0.06,
                        i % 3 != 0 ? HollowCeroXMath.withA(hot, 1.2 * (1 - ph))
                                : HollowCeroXMath.withA(white, 1.2 * (1 - ph)));
            }
        }

        // ── death burst: an ember scatter from BOTH ends of the line ────────
        if (T > END && T < END + 12) {
            // q runs from 0 to 1 over ticks 44 to 56; embers 0 to 3 rise from the hand and 4 to 7
            // from the impact point, with staggered phases.
            double q = (T - END) / 12.0;
            for (int i = 0; i < 8; i++) {
                double ph = HollowCeroXMath.clamp01(q + HollowCeroXMath.hash(i) * 0.3 - 0.15);
                double[] at = i < 4 ? o : hit;
                double[] pos = HollowCeroXMath.add(at, HollowCeroXMath.v(
                        (HollowCeroXMath.hash(i * 3) - 0.5) * 0.3,
                        ph * (0.5 + 0.4 * HollowCeroXMath.hash(i * 5)),
                        (HollowCeroXMath.hash(i * 7) - 0.5) * 0.3));
                X.soft(13, pos, 0.12, HollowCeroXMath.withA(hot, 1.0 * (1 - ph) * (1 - q)));
            }
        }

        // ── submit ──────────────────────────────────────────────────────────
        draw.strips(glowBase.rgb(cast.rgb), glow);
        draw.strips(hazeBase.rgb(cast.rgb), haze);
        // Strips are submitted glow first, then haze; the ring pass is skipped when no ring was
        // added this frame.
        if (!rings.empty()) draw.pass(rings);
    }

    /**
     * Submits the engine-driven cero entry for this cast, if any, in the
     * entry's own frame (radius scaled by {@link #width}), then restores the
     * given frame.
     */
    static void submitEngine(HollowArtsClient.Cast cast, double tick,
                             HollowArtsClient.Frame frame, HollowArtsDraw draw) {
        HollowArtsCeros.Entry e = HollowArtsCeros.entry(cast, tick);
        // Without an entry, only the frame reset below runs.
        if (e != null) {
            HollowArtsCeros.StyleOverrides o = e.o();
            // Overrides are rebuilt only for widened casts, scaling the radius and keeping the
            // other fields.
            if (o != null && width(cast) != 1.0) o = new HollowArtsCeros.StyleOverrides(
                    o.radius() * width(cast), o.intensity(), o.dome(), o.groundY(), o.dim());
            draw.inFrame(e.frame().feet(), e.frame().yaw());
            HollowArtsCeros.submit(draw, e.style(), e.key(), e.t(), e.origin(), e.dir(), e.length(), cast.rgb, o);
        }
        // Always restores the given frame, whether or not an entry was drawn.
        draw.inFrame(frame.feet(), frame.yaw());
    }
}
