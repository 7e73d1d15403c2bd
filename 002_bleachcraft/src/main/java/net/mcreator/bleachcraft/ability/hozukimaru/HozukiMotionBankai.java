/*
 * Registers per-move visual effect functions in a map keyed by move id, and supplies the shared
 * effect builders those moves call. Each move reads the current tick and the Ctx from its B
 * argument. It samples Ctx positions (root, spade, guandao, center, dummy) at fixed key ticks and
 * writes sprites, bands and quads into PanteraReishi frames, either directly or through
 * HozukiMotion helpers. Time gates on tick, b.cut and b.after decide which effects exist on a
 * given tick. Every random value comes from PanteraReishi.rand keyed by a constant seed, an index
 * and a channel number, so each particle reads its values from its own keys.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;

/**
 * Hozuki's bankai moves: trails, flashes, eruptions, geysers and the dragon,
 * registered by move id.
 */
final class HozukiMotionBankai {

    /**
     * Maps a forward and an up offset, both in units of the head width, to a world point around
     * the dragon's head; dragonBody uses it to place the jaw points.
     */
    @FunctionalInterface
    private interface Jaw { double[] at(double fwd, double up); }
    /**
     * Like Jaw but with a sideways offset, so one lambda per side can place mirrored eyes, horns
     * and whiskers.
     */
    @FunctionalInterface
    private interface Side { double[] at(double fwd, double up, double side); }

    /**
     * No instances; everything here is static and reached through register or called by sibling
     * code.
     */
    private HozukiMotionBankai() {}

    /**
     * Puts ten entries into the given map. Each value is a Move that takes the B for the current
     * tick. Because Map.put replaces, registering a key that is already present overwrites the
     * earlier move.
     */
    static void register(Map<String, HozukiMotion.Move> m) {
        m.put("hozuki_bankai_rising", HozukiMotionBankai::rising);
        m.put("hozuki_bankai_spade_drop", HozukiMotionBankai::spadeDrop);
        m.put("hozuki_bankai_onslaught", HozukiMotionBankai::onslaught);
        // The bankaiM1 arguments are: line (0 spade, 1 guandao, 2 both), trail start tick, trail
        // end tick, hit tick, and whether a crater is added.
        m.put("hozuki_bankai_m1_1", b -> bankaiM1(b, 0, 2.4, 5.6, 5.2, false));
        m.put("hozuki_bankai_m1_2", b -> bankaiM1(b, 1, 2.4, 5.6, 5.2, false));
        // The third and fourth swings are longer and add a slam crater; the fourth swings both
        // blades.
        m.put("hozuki_bankai_m1_3", b -> bankaiM1(b, 0, 3.2, 7.0, 6.4, true));
        m.put("hozuki_bankai_m1_4", b -> bankaiM1(b, 2, 4.0, 8.0, 7.6, true));
        m.put("hozuki_bankai_wheel", HozukiMotionBankai::wheel);
        m.put("hozuki_bankai_finale", HozukiMotionBankai::finale);
        m.put("hozuki_bankai_release", HozukiMotionBankai::release);
    }

    // ---------------- PRIMITIVES SHARED BY SEVERAL MOVES ----------------

    /** Crest of light that grows with the fill and bursts into a ring when full. */
    static void crestFx(HozukiMotion.B b, HozukiMotion.Out fr) {
        // The crest position and fill both come from Ctx. When there is no crest point, or the
        // fill is at or below 0.02, nothing is drawn.
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        double fill = c.fill();
        double[] crest = c.center(tick);
        if (crest == null || fill <= 0.02) return;
        PanteraReishi.Frame f = fr.crest();
        // motes climb above the crest, more of them as it fills
        long shown = Math.round(4.0 + 14.0 * fill);
        for (int i = 0; i < shown; i++) {
            // Each mote gets its own period of 9 + 6·rand ticks and a phase offset of period·rand,
            // so the motes do not respawn together.
            double period = 9.0 + 6.0 * PanteraReishi.rand(1501, i, 1);
            // slot counts the whole periods elapsed and age is the position inside the current
            // one. For example, period 12, offset 3 and tick 20 give slot floor(23/12) = 1 and age
            // 11. The slot feeds the x and z keys, so each respawn lands somewhere new.
            double slot = Math.floor((tick + period * PanteraReishi.rand(1501, i, 2)) / period);
            double age = (tick + period * PanteraReishi.rand(1501, i, 2)) % period;
            double x = (PanteraReishi.rand(1503, i * 31 + slot, 3) - 0.5) * 34;
            double span = 4.0 + 10.0 * fill;
            // Start height is 14 - 0.15·|x|, which drops motes further out to the side. The climb
            // rate per tick grows from 0.5 to 1.1 as the fill rises.
            double[] p = PanteraReishi.add(crest, PanteraReishi.v(
                    x, 14 + 0.5 * Math.abs(x) * -0.3 + age * (0.5 + 0.6 * fill),
                    (PanteraReishi.rand(1505, i + slot, 4) - 0.5) * 3));
            // life runs from 0 to just under 1 across a period, so the size shrinks to nothing
            // before the respawn. Sprites of size 1 or less are skipped.
            double life = age / period;
            double sz = (3 + span * 0.5) * (1 - life) * (0.6 + 0.4 * PanteraReishi.rand(1507, i, 5));
            if (sz > 1) PanteraReishi.sprite(f.sprites, p, sz * 0.6, sz, 3, null,
                    PanteraReishi.rand(1509, i + slot, 6), 0.55 + 0.3 * fill);
        }
        // full crest: a ground ring with rising flames around it
        if (fill >= 0.999) {
            double[] r = c.root(tick);
            // The ring's outer radius is 19 + sin(0.8·tick) and swings between 18 and 20.
            PanteraReishi.ring(f.quads, PanteraReishi.add(r, PanteraReishi.v(0, 0.3, 0)),
                    HozukiMotion.UPV, 16, 19 + Math.sin(tick * 0.8), 0.25, 0.7, 0.6, 40);
            for (int i = 0; i < 10; i++) {
                // Ten flames sit evenly around a radius of 17, and the whole set turns 0.05 rad
                // per tick. Each flame's age cycles over 6 ticks, staggered 1.3 ticks apart. As
                // age goes 0 to 6, the flame rises from height 2 to 20 and its width shrinks from
                // 5 to 1.
                double a = i / 10.0 * 2.0 * Math.PI + tick * 0.05;
                double age = (tick * 0.7 + i * 1.3) % 6.0;
                PanteraReishi.sprite(f.sprites, PanteraReishi.add(r,
                                PanteraReishi.v(Math.cos(a) * 17, 2 + age * 3, Math.sin(a) * 17)),
                        4 * (1 - age / 6) + 1, 7 * (1 - age / 6) + 1, 3, null,
                        PanteraReishi.rand(1511, i, 1), 0.8);
            }
        }
    }

    /** Wide energy ribbon behind a blade. */
    static void bigTrail(HozukiMotion.B b, DoubleFunction<double[]> at, DoubleFunction<double[]> base,
                         double t0, double t1, double width, double life) {
        // Draws into the base frame from b.fr(). The remaining trailOf arguments (3, 0.12, 0.6)
        // are the same for every move that calls this.
        HozukiMotion.trailOf(b, b.fr(), at, base, t0, t1, width, 3, life, 0.12, 0.6);
    }

    /**
     * Anchor for the inner edge of a trail: the root position at the same time t, raised by 20.
     */
    static DoubleFunction<double[]> chest(HozukiMotion.Ctx c) { return t -> PanteraReishi.add(c.root(t), PanteraReishi.v(0, 20, 0)); }
    static DoubleFunction<double[]> weapon(HozukiMotion.Ctx c, int which) { return which == 1 ? c::guandao : c::spade; }

    static void rising(HozukiMotion.B b) {
        PanteraReishi.Frame out = b.fr();
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        // HIT is the tick of contact. Effects tied to it are passed tick - HIT as their age, so
        // they start at that tick.
        double HIT = 7.2;
        HozukiMotion.speedLines(b, out, 3.2, 6.4, 7.0, 1.6, 4, 28, 9, 18, 40, 1.6, 1601, 0.25);
        bigTrail(b, c::guandao, chest(c), 5.6, 8.6, 9.0, 3.0);
        // dust kicked up on the ground below the blade
        double[] top = c.guandao(5.8);
        HozukiMotion.debris(b, out, PanteraReishi.v(top[0], 0, top[2]), tick - 5.8, 1603, 0.8, 8, 3);
        // These impact effects exist only when Ctx reports a dummy; the dummy position is sampled
        // at the hit tick.
        if (c.hasDummy()) {
            HozukiMotion.hitFlash(b, out, c.dummy(HIT), PanteraReishi.v(0, 1, -0.2),
                    tick - HIT, 1605, 1.2, 9, 0.6);
            HozukiMotion.sonicRing(b, out, c.dummy(HIT), HozukiMotion.UPV, tick - HIT,
                    4, 26, 5, 3, 0.4, 36, 0.7);
            // The knock lines are anchored where the dummy is 2 ticks after the hit, and they are
            // timed from HIT + 0.5.
            HozukiMotion.knockLines(b, out, c.dummy(HIT + 2), HozukiMotion.UPV, HIT + 0.5, 8, 6);
        }
    }

    static void spadeDrop(HozukiMotion.B b) {
        PanteraReishi.Frame out = b.fr();
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        // UP is the tick he leaves the ground, which places the launch debris. HIT is the tick the
        // spade lands, which places the crater.
        double UP = 4, HIT = 19.0;
        HozukiMotion.debris(b, out, PanteraReishi.add(c.root(UP), PanteraReishi.v(0, 0, 0)),
                tick - UP, 1701, 0.9, 8, 5);
        // The glint follows the spade until tick 11.6 and then stays at the spade's 11.6 position.
        HozukiMotion.glint(b, out, c.spade(Math.min(tick, 11.6)), 9, 11.6, 12);
        // vertical streaks above him while the spade falls
        if (tick > 13) {
            // Streaks appear only from tick 13 until one tick past the landing, and only while the
            // tick has not passed b.cut. Six streaks sit 60° apart on a radius of 12. Each is
            // centred at 34 + len/2, so its lower end sits at height 34 whatever its length of 18
            // to 26.
            if (tick < HIT + 1 && tick <= b.cut) for (int i = 0; i < 6; i++) {
                double[] r = c.root(tick);
                double ang = i / 6.0 * 2.0 * Math.PI;
                double len = 18 + 8 * PanteraReishi.rand(1703, i, 1);
                PanteraReishi.sprite(out.sprites, PanteraReishi.add(r, PanteraReishi.v(
                                Math.cos(ang) * 12, 34 + len / 2, Math.sin(ang) * 12)), 1.4, len,
                        11, PanteraReishi.v(0, 1, 0), PanteraReishi.rand(1703, i, 2), 0.3);
            }
        }
        // The falling trail runs from tick 15.4 to 19.2 and ends just after the landing tick of
        // 19.
        bigTrail(b, c::spade, chest(c), 15.4, 19.2, 8, 3.0);
        // the landing crater
        double[] land = c.spade(HIT);
        // The crater sits on the ground projection of the spade's position at the landing tick.
        HozukiMotion.crater(b, out, HozukiMotion.ground(land), HIT, 1.6, 1705, 9, 18);
    }

    /**
     * A single cut used by onslaught: a trail with width 8 and life 2.6 for the chosen blade, plus
     * a forward flash on the dummy at hit, seeded by the caller.
     */
    static void cleave(HozukiMotion.B b, int which, double t0, double t1, double hit, int seed) {
        HozukiMotion.Ctx c = b.ctx;
        bigTrail(b, weapon(c, which), chest(c), t0, t1, 8.0, 2.6);
        if (c.hasDummy()) HozukiMotion.hitFlash(b, b.fr(), c.dummy(hit), HozukiMotion.FWD,
                b.tick - hit, seed, 0.8, 6, 0.8, 3.5);
    }

    /** Alternating cuts of spade and guandao, then both together. */
    static void onslaught(HozukiMotion.B b) {
        PanteraReishi.Frame out = b.fr();
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        // Each row is {trail start, trail end, hit}. The last two rows share 15.2, so the fifth
        // cut starts exactly as the fourth ends.
        double[][] cuts = {{2.8, 5.4, 4.8}, {6.6, 9.2, 8.8}, {9.6, 12.4, 12.0},
                {12.8, 15.2, 14.8}, {15.2, 17.6, 17.2}};
        int q = 0;
        for (double[] cut : cuts) {
            // q alternates the weapon (spade, guandao, spade, guandao, spade) and gives the five
            // cuts the seeds 1801, 1803, 1805, 1807 and 1809.
            cleave(b, q % 2, cut[0], cut[1], cut[2], 1801 + q * 2);
            q++;
        }
        // the final double stroke
        bigTrail(b, c::spade, chest(c), 20.6, 23.2, 9, 2.6);
        bigTrail(b, c::guandao, chest(c), 20.6, 23.2, 9, 2.6);
        if (c.hasDummy()) {
            double hit = 22.8;
            HozukiMotion.hitFlash(b, out, c.dummy(hit), HozukiMotion.FWD, tick - hit, 1811, 1.4, 10, 0.7);
            // The ring is timed from 23.0, so it starts 0.2 ticks after the flash at 22.8.
            HozukiMotion.sonicRing(b, out, c.dummy(hit), HozukiMotion.FWD, tick - 23.0,
                    4, 30, 5, 3, 0.6, 36, 0.7);
            // The knock lines are placed at the dummy's position at tick 25, after it has been
            // struck.
            HozukiMotion.knockLines(b, out, c.dummy(25), HozukiMotion.FWD, 23.2, 8, 5);
        }
    }

    /** Basic bankai swings; line 2 swings both blades, slam adds a crater. */
    static void bankaiM1(HozukiMotion.B b, int line, double s, double e, double hit, boolean slam) {
        HozukiMotion.Ctx c = b.ctx;
        if (line == 2) {
            bigTrail(b, c::spade, chest(c), s, e, 7, 2.6);
            bigTrail(b, c::guandao, chest(c), s, e, 7, 2.6);
        } else bigTrail(b, weapon(c, line), chest(c), s, e, 7, 2.6);
        if (c.hasDummy()) HozukiMotion.hitFlash(b, b.fr(), c.dummy(hit), HozukiMotion.FWD,
                b.tick - hit, 1900 + (int) Math.round(hit), 0.75, 5, 0.8, 3.5);
        if (slam) {
            double[] call = weapon(c, line == 2 ? 0 : line).apply(hit + 0.4);
            HozukiMotion.crater(b, b.fr(), HozukiMotion.ground(call), hit + 0.4, 0.7, 1950, 5, 8);
        }
    }

    /** Column of flames rising from an impact point, with an optional flash. */
    static void eruption(HozukiMotion.B b, HozukiMotion.Out out, double[] at, double t0, int columns,
                         double colH, double colR, double size, double life, int seed,
                         double minSize, boolean bloom) {
        double age = b.tick - t0;
        // Each column lives 8 ticks, so life + 8 covers the last-born column. Ticks before t0, and
        // anything b.after(t0) rejects, draw nothing.
        if (age < 0 || age > life + 8 || b.after(t0)) return;
        PanteraReishi.Frame f = out.crest();
        for (int i = 0; i < columns; i++) {
            // Birth times spread evenly over the first 60% of life. With 30 columns and life 16,
            // column 15 is born at t0 + 15/30·9.6 = t0 + 4.8.
            double born = t0 + (double) i / columns * life * 0.6;
            // a is this column's own age; columns not yet born, or more than 8 ticks old, are
            // skipped.
            double a = age - (born - t0);
            if (a < 0 || a > 8) continue;
            double ang = PanteraReishi.rand(seed, i, 1) * 2.0 * Math.PI;
            // Taking the square root of the random radius pushes samples outward, so the columns
            // spread over the area of the disc instead of crowding its centre.
            double r = colR * Math.sqrt(PanteraReishi.rand(seed, i, 2));
            // Over its 8 ticks a column climbs to colH times a factor between 0.6 and 1.2 taken
            // from rand.
            double[] p = PanteraReishi.add(at, PanteraReishi.v(Math.cos(ang) * r,
                    a * colH / 8 * (0.6 + 0.6 * PanteraReishi.rand(seed, i, 3)), Math.sin(ang) * r));
            // Size falls linearly to 0 at a = 8. Sprites not larger than minSize are dropped,
            // which lets a caller cut off small tail sprites.
            double sz = (8 + 10 * PanteraReishi.rand(seed, i, 4)) * size * (1 - a / 8);
            if (sz > minSize) PanteraReishi.sprite(f.sprites, p, sz * 0.65, sz, 3, null,
                    PanteraReishi.rand(seed, i, 5), 0.85);
        }
        // The optional flash lasts 2 ticks and shrinks from 30·size + 4 down to 4.
        if (bloom && age < 2) {
            double w = 30 * size * (1 - age / 2) + 4;
            PanteraReishi.sprite(f.sprites, PanteraReishi.add(at, PanteraReishi.v(0, 6, 0)), w, w,
                    9, null, 0.5, 1.0);
        }
    }

    /** A tall tapering sheet rising from the ground, with foam at its foot and spray at its tip. */
    static void geyser(HozukiMotion.B b, HozukiMotion.Out out, double[] at, double t0,
                       double height, double width, double life, int seed) {
        double tick = b.tick;
        double age = tick - t0;
        // A geyser is drawn from t0 until life + 2 ticks later, unless b.after(t0) is true.
        if (age < 0 || age > life + 2 || b.after(t0)) return;
        PanteraReishi.Frame f = out.crest();
        // The sheet rises over its first 2 ticks. settle is driven by smooth over the last 3 ticks
        // of life.
        double rise = PanteraReishi.clamp(age / 2, 0, 1);
        double settle = PanteraReishi.smooth(life - 3, life, age);
        // The top is the eased rise times (1 - settle), with a ±6% wobble. The seed offsets the
        // phase so neighbouring geysers do not pulse together.
        double top = height * PanteraReishi.easeOut(rise) * (1 - settle) * (1 + 0.06 * Math.sin(tick * 1.7 + seed));
        // the foot sinks back as it settles
        double foot = height * settle * 0.15;
        // Over the geyser's life the width eases down toward 55% of its start.
        double thin = 1.0 - 0.45 * PanteraReishi.smooth(0, 1, age / life);
        if (top - foot > 2) {
            List<double[]> spine = new ArrayList<>(7);
            double[] ws = new double[7];
            // Seven spine points run from the top (u = 0) to the foot (u = 1), and the sway grows
            // to 1.2 at the foot.
            for (int s = 0; s <= 6; s++) {
                double u = s / 6.0;
                double sway = Math.sin(tick * 1.3 + s + seed) * 1.2 * u;
                spine.add(PanteraReishi.add(at, PanteraReishi.v(sway, PanteraReishi.lerp(top, foot, u), 0)));
                // The width factor is 0.35 + 0.65·sin(π·min(1, 0.15 + 0.9u)). That gives about
                // 0.65 at the top, about 0.97 at u = 0.5 and 0.35 at the foot, where the sine
                // argument reaches π.
                ws[s] = width * thin * (0.35 + 0.65 * Math.sin(Math.PI * Math.min(1.0, 0.15 + u * 0.9)));
            }
            HozukiMotion.blade(f.bands, spine, ws, null, 1.0, 0, 0.45,
                    PanteraReishi.rand(seed, 0, 1), 0.70, 22, null);
        }
        // foam around the foot
        for (int s = 0; s < 5; s++) {
            double a = s / 5.0 * 2.0 * Math.PI + PanteraReishi.rand(seed, s, 2);
            // Foam radius is re-keyed by floor(tick), so it jumps once per whole tick. It scales
            // with (1 - settle), and any foam with radius 1.5 or less is skipped.
            double r = width * (1.1 + 0.6 * PanteraReishi.rand(seed, s + Math.floor(tick), 3)) * (1 - settle);
            if (r > 1.5) PanteraReishi.sprite(f.sprites, PanteraReishi.add(at, PanteraReishi.v(
                            Math.cos(a) * width * 0.7, r * 0.4, Math.sin(a) * width * 0.7)),
                    r * 0.6, r * 1.2, 3, null, PanteraReishi.rand(seed, s, 4), 0.85);
        }
        // spray near the tip
        PanteraReishi.burst(seed + 1, PanteraReishi.add(at, PanteraReishi.v(0, height * 0.9, 0)),
                HozukiMotion.UPV, 5, age - 1.5, 3, 0.9, 6, 0.25, 0.9,
                (p, v, fade, i) -> { double s = PanteraReishi.len(v); if (s > 0.3) PanteraReishi.sprite(f.sprites, p, 1.2, 2 + s * 1.5, 4,
                        PanteraReishi.norm(v), PanteraReishi.rand(seed + 1, i, 4), 1.0); });
    }

    /** Blade fragments bursting outward, followed by sparks. */
    static void shards(HozukiMotion.B b, PanteraReishi.Frame f, double[] at, double tick, int seed) {
        // age is measured from the given tick, so the same call works for any shatter time.
        double age = b.tick - tick;
        // Twelve fragments burst upward. Any fragment below y 0 is dropped. Its size is 2 to 4.6
        // scaled between 0.5 and 1 by fade.
        HozukiMotion.pburst(b, seed, at, HozukiMotion.UPV, 12, age, 4.5, 1.4, 18, 0.35, 0.93,
                (p, v, fade, i) -> { if (p[1] < 0) return;
                    double s = (2 + PanteraReishi.rand(seed, i, 5) * 2.6) * (0.5 + 0.5 * fade);
                    PanteraReishi.sprite(f.sprites, p, s, s * 1.4, 12, null,
                            PanteraReishi.rand(seed, i, 6), 0.0); });
        // A second burst of eight sparks uses seed + 1, so its keys differ from the fragments.
        // Sparks slower than 0.3 are skipped.
        HozukiMotion.pburst(b, seed + 1, at, HozukiMotion.UPV, 8, age, 7, 1.5, 5, 0.2, 0.88,
                (p, v, fade, i) -> { double s = PanteraReishi.len(v); if (s > 0.3) PanteraReishi.sprite(f.sprites,
                        p, 1.2, 2 + s * 1.4, 4, PanteraReishi.norm(v), PanteraReishi.rand(seed + 1, i, 4), 1.0); });
    }

    /** Both blades spinning around him, dust puffs, then a slam with an eruption. */
    static void wheel(HozukiMotion.B b) {
        PanteraReishi.Frame out = b.fr();
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        // SLAM is the tick of the central crater and eruption. The flanking craters use SLAM +
        // 0.4.
        double SLAM = 34.8;
        // The spinning blades are drawn only from tick 6 to 30, and only up to b.cut.
        if (tick >= 6 && tick <= 30 && tick <= b.cut) {
            for (int w = 0; w < 2; w++) {
                // Each trail covers the last 2.4 ticks of blade motion but never starts before
                // tick 6. w = 0 is the spade and w = 1 the guandao.
                HozukiMotion.trailOf(b, out, weapon(c, w), HozukiMotion.raised(c::root, 24.0),
                        Math.max(6.0, tick - 2.4), tick, 5.0, 0.4, 2.4, 0.1, 0.5);
            }
            double[] hub = c.root(tick);
            double[] tp = c.spade(tick);
            // R is the horizontal distance from the root to the spade tip. The ring is drawn at
            // the spade's height with an inner radius of R - 2, floored at 1 so it stays positive
            // when the blade is close.
            double R = Math.hypot(tp[0] - hub[0], tp[2] - hub[2]);
            HozukiMotion.ringA(out.quads, PanteraReishi.v(hub[0], tp[1], hub[2]), HozukiMotion.UPV,
                    Math.max(1.0, R - 2.0), R, 0.35, 0.25, 0.3, 48, 0.5);
        }
        // dust puffs thrown outward around the wheel
        for (int q = 0; q < 12; q++) {
            // The twelve puffs start at ticks 6, 8, up to 28. Each steps 2.3 rad around a radius
            // of 24 and is pushed outward and slightly up.
            double t0 = 6 + q * 2;
            double ang = q * 2.3;
            int sd = 2001 + q;
            HozukiMotion.pburst(b, sd, PanteraReishi.add(c.root(t0),
                            PanteraReishi.v(Math.cos(ang) * 24, 1, Math.sin(ang) * 24)),
                    PanteraReishi.norm(PanteraReishi.v(Math.cos(ang), 0.3, Math.sin(ang))),
                    2, tick - t0, 2.0, 0.8, 10, -0.03, 0.85,
                    (p, v, fade, i) -> { double s = (6 + 4 * PanteraReishi.rand(sd, i, 7))
                            * (0.6 + 0.6 * (1 - fade)) * Math.min(1, fade * 2.5);
                        if (s > 1) PanteraReishi.sprite(out.sprites, p, s, s * 0.75, 8, null,
                                PanteraReishi.rand(sd, i, 8), 0.0); });
        }
        if (c.hasDummy()) {
            // Five dummy flashes fall every 4 ticks from 12 to 28, with seeds 2031 to 2035.
            double[] passes = {12.0, 16.0, 20.0, 24.0, 28.0};
            for (int i = 0; i < passes.length; i++) {
                HozukiMotion.hitFlash(b, out, c.dummy(passes[i]), HozukiMotion.FWD, tick - passes[i],
                        2031 + i, 0.6, 5, 0.8, 3.0);
            }
        }
        // the slam
        double[] ctop = c.centerTop(SLAM);
        HozukiMotion.crater(b, out, HozukiMotion.ground(ctop), SLAM, 1.5, 2051, 9, 16);
        // The eruption is 30 columns, up to 90 high, in a radius of 14, with life 16, so births
        // spread over 9.6 ticks; its flash is on. It writes into b.out, not the frame in out.
        eruption(b, b.out, HozukiMotion.ground(ctop), SLAM, 30, 90, 14, 1.0, 16, 2053, 1.0, true);
        // the two flanking craters
        double[][] sides = {c.spade(SLAM + 0.4), c.guandao(SLAM + 0.4)};
        int[] seeds = {2061, 2063};
        for (int w = 0; w < 2; w++)
            HozukiMotion.crater(b, out, HozukiMotion.ground(sides[w]), SLAM + 0.4, 0.7, seeds[w], 5, 7);
    }

    // ---------------- the DRAGON ----------------

    /** Serpent body along a path (head first), with jaw, horns, whiskers and rising embers. */
    static void dragonBody(HozukiMotion.B b, HozukiMotion.Out out, List<double[]> spine,
                           double scale, double fade, int seed) {
        double tick = b.tick;
        PanteraReishi.Frame f = out.crest();
        int seg = spine.size();
        double W = scale * fade;
        // At least four points are needed because the head frame reads spine.get(2) and the flame
        // loop reads up to seg - 3. A body narrower than 0.8 is not drawn.
        if (seg < 4 || W < 0.8) return;
        // full at the head, widening slightly, then tapering to the tail
        double[] width = new double[seg];
        // along goes from 0 at the head to 1 at the tail. The first 6% stays at 0.95·W, then the
        // width grows from 0.66·W and tapers by up to 90% toward the tail. The constant 0.5 keeps
        // the tail from reaching zero.
        for (int i = 0; i < seg; i++) {
            double along = (double) i / (seg - 1);
            width[i] = W * (along < 0.06 ? 0.95
                    : (0.66 + 0.34 * PanteraReishi.smooth(0.06, 0.30, along))
                    * (1.0 - 0.9 * PanteraReishi.smooth(0.35, 1.0, along))) + 0.5;
        }
        HozukiMotion.blade(f.bands, spine, width, null, 1, 0, 0.06, 0.35, 0.7, 22, null);
        // flickering flames along the back
        for (int i = 2; i < seg - 3; i++) {
            // d points from the next point toward the previous one, i.e. toward the head. side and
            // up are built from it, giving a frame at each point.
            double[] d = PanteraReishi.norm(PanteraReishi.sub(spine.get(i - 1), spine.get(i + 1)));
            double[] sideI = PanteraReishi.across(d, HozukiMotion.UPV);
            double[] upI = PanteraReishi.norm(PanteraReishi.cross(sideI, d));
            // The flicker key changes twice per tick, so each flame's size jumps between 0.7 and
            // 1.2 of its base.
            double flick = 0.7 + 0.5 * PanteraReishi.rand(seed, i * 13 + Math.floor(tick * 2.0), 1);
            double sz = width[i] * 0.8 * flick;
            if (sz > 1) PanteraReishi.sprite(f.sprites, PanteraReishi.add(spine.get(i),
                            PanteraReishi.mul(upI[1] >= 0.0 ? upI : PanteraReishi.mul(upI, -1.0), width[i] * 0.5)),
                    sz * 0.6, sz * 1.3, 3, null, PanteraReishi.rand(seed, i, 2), 0.9);
        }
        // head frame: forward, side and an upward-facing up
        double[] h = spine.get(0);
        // The head direction runs from the third point to the first. side and up0 complete the
        // frame, and up0 is flipped whenever it points down.
        double[] d0 = PanteraReishi.norm(PanteraReishi.sub(spine.get(0), spine.get(2)));
        double[] side = PanteraReishi.across(d0, HozukiMotion.UPV);
        double[] up0 = PanteraReishi.norm(PanteraReishi.cross(side, d0));
        if (up0[1] < 0) up0 = PanteraReishi.mul(up0, -1);
        double[] up = up0;
        // A soft glow sits 0.2·W behind the head point.
        PanteraReishi.sprite(f.sprites, PanteraReishi.add(h, PanteraReishi.mul(d0, -W * 0.2)), W * 0.9, W * 0.9, 9,
                null, 0.3, 0.25);
        // hull places a point fw·W along the head direction and uw·W along up, measured from the
        // head point.
        Jaw hull = (fw, uw) -> PanteraReishi.add(PanteraReishi.add(h, PanteraReishi.mul(d0, W * fw)),
                PanteraReishi.mul(up, W * uw));
        // upper and lower jaw
        HozukiMotion.blade(f.bands, List.of(hull.at(-0.1, 0.25), hull.at(0.6, 0.32), hull.at(1.25, 0.2)),
                new double[]{W * 0.55, W * 0.4, W * 0.12}, null, 1, 0, 0.4, 0.2, 0.8, 22, null);
        HozukiMotion.blade(f.bands, List.of(hull.at(-0.1, -0.15), hull.at(0.5, -0.4), hull.at(1.0, -0.55)),
                new double[]{W * 0.45, W * 0.3, W * 0.1}, null, 1, 0, 0.4, 0.25, 0.8, 22, null);
        // breath in front of the mouth
        PanteraReishi.sprite(f.sprites, hull.at(1.2, -0.1), W * 0.7, W * 1.1, 3, null,
                PanteraReishi.rand(seed, Math.floor(tick * 2.0), 9), 1.0);
        // eyes, horns and whiskers on both sides
        for (int sg = -1; sg <= 1; sg += 2) {
            int s = sg;
            Side at = (fw, uw, sd) -> PanteraReishi.add(PanteraReishi.add(PanteraReishi.add(
                    h, PanteraReishi.mul(d0, W * fw)), PanteraReishi.mul(up, W * uw)),
                    PanteraReishi.mul(side, s * W * sd));
            // The eye has a fixed size of 2.6 that does not scale with W.
            PanteraReishi.sprite(f.sprites, at.at(0.2, 0.22, 0.3), 2.6, 2.6, 9, null, 0.9, 1.0);
            // Each horn sweeps 1.6·W back and 1.35·W up from just above the eye, narrowing from
            // 0.22·W to 0.04·W.
            HozukiMotion.blade(f.bands, List.of(at.at(0.05, 0.35, 0.22), at.at(-0.6, 0.9, 0.4), at.at(-1.6, 1.35, 0.6)),
                    new double[]{W * 0.22, W * 0.14, W * 0.04}, null, 1, 0, 0.95, 0.60, 0.8, 22, null);
            // The whisker wave is ±0.25, with opposite signs on alternate points. Using sg as the
            // phase keeps the two sides out of step.
            double wv = Math.sin(tick * 0.9 + sg) * 0.25;
            // Whisker widths are absolute (1.3 to 0.3) rather than multiples of W, so they stay
            // thin on a large dragon.
            HozukiMotion.blade(f.bands, List.of(at.at(0.45, -0.05, 0.20), at.at(-0.3, -0.35 + wv, 0.85),
                            at.at(-1.3, -0.5 - wv, 1.25), at.at(-2.2, -0.3 + wv, 1.50)),
                    new double[]{1.3, 1.0, 0.7, 0.3}, null, 1, 0, 0.9, 0.70, 0.8, 22, null);
        }
        // embers rising off random points of the body
        for (int t = 0; t < 10; t++) {
            // Ten embers cycle over 5 ticks at 1.3× tick speed, staggered 0.7 apart. Each new slot
            // picks a new spine point and a new offset of up to ±W/2.
            double age = (tick * 1.3 + t * 0.7) % 5.0;
            double slot = Math.floor((tick * 1.3 + t * 0.7) / 5.0);
            int i = (int) Math.floor(PanteraReishi.rand(seed + 3, t * 31 + slot, 1) * (seg - 1));
            double[] p = PanteraReishi.add(spine.get(i), PanteraReishi.v(
                    (PanteraReishi.rand(seed + 3, t + slot, 2) - 0.5) * W,
                    age * 3, (PanteraReishi.rand(seed + 3, t + slot, 3) - 0.5) * W));
            PanteraReishi.sprite(f.sprites, p, 1.2, 2.4 * (1 - age / 5) + 0.6, 4,
                    PanteraReishi.v(0, 1, 0), PanteraReishi.rand(seed, t, 5), 1.0);
        }
    }

    /** Samples a moving head-path backwards in time, head first. */
    static List<double[]> pathBack(DoubleFunction<double[]> at, double tick, double span, double step) {
        // Point 0 is the head at the current tick; each later point is step ticks further back.
        // The 1e-6 keeps the last sample at exactly span despite floating sums, so span 7 and step
        // 0.25 give 29 points.
        List<double[]> pts = new ArrayList<>();
        for (double a = 0; a <= span + 1e-6; a += step) pts.add(at.apply(tick - a));
        return pts;
    }

    /**
     * The input is clamped to 0..1 and then squared, so 0.5 gives 0.25 and any value above 1 gives
     * 1.
     */
    static double easeInQ(double u) { u = PanteraReishi.clamp(u, 0, 1); return u * u; }

    /** True near him or in the strip in front of him. */
    private static boolean nearHim(double[] p, double[] me) {
        // True within 20 horizontally of me, or inside a strip 68 wide from 6 behind to 90 ahead
        // in +z. For example, a point 50 ahead and 10 to the side is inside.
        return Math.hypot(p[0] - me[0], p[2] - me[2]) < 20
                || (p[2] > me[2] - 6 && p[2] < me[2] + 90 && Math.abs(p[0] - me[0]) < 34);
    }

    static void finale(HozukiMotion.B b) {
        PanteraReishi.Frame fr = b.fr();
        HozukiMotion.Out out = b.out;
        HozukiMotion.Ctx c = b.ctx;
        PanteraReishi.Frame crest = out.crest();
        double tick = b.tick;
        // These are the key ticks: charge blast, dragon impact, blades landing, final shatter, and
        // second dragon rise. SIDES and RISE are both 23.
        double EXPLODE = 9.0, HIT = 21.0, SIDES = 23.0, SHATTER = 39.0, RISE = 23.0;
        // p0 is the root at tick 0. The charge cracks and the lifting stones stay at the starting
        // spot even if he moves.
        double[] p0 = c.root(0);
        double[] g0 = c.centerTop(HIT);
        // g is the impact centre dropped to y 0. Every effect after the impact is placed relative
        // to it.
        double[] g = PanteraReishi.v(g0[0], 0, g0[2]);
        // the charge
        if (tick < 12 && tick <= b.cut) {
            // fill ramps linearly from 0 to 1 over ticks 0 to 9. It is then multiplied by 1 -
            // smooth(9, 12, tick), so it fades out before the charge ends at 12.
            double fill = PanteraReishi.clamp(tick / 9, 0, 1) * (1 - PanteraReishi.smooth(9, 12, tick));
            for (int i = 0; i < 26; i++) {
                // Each of the 26 motes has its own 5 to 8 tick cycle and phase. Its slot re-keys
                // its angle and radius on every respawn, the same scheme crestFx uses.
                double cyc = 5 + 3 * PanteraReishi.rand(2141, i, 1);
                double age = (tick + cyc * PanteraReishi.rand(2141, i, 2)) % cyc;
                double slot = Math.floor((tick + cyc * PanteraReishi.rand(2141, i, 2)) / cyc);
                double ang = PanteraReishi.rand(2143, i * 7 + slot, 3) * 2.0 * Math.PI;
                double rad = 9 + 6 * PanteraReishi.rand(2143, i + slot, 4);
                double[] p = PanteraReishi.add(c.root(tick), PanteraReishi.v(
                        Math.cos(ang) * rad, 2 + age * (5 + 4 * fill), Math.sin(ang) * rad));
                double sz = (5 + 7 * fill) * (1 - age / cyc) * (0.6 + 0.5 * PanteraReishi.rand(2145, i, 5));
                // Motes are hidden while fill is 0.05 or less, so none show at the very start.
                if (sz > 1 && fill > 0.05) PanteraReishi.sprite(crest.sprites, p, sz * 0.6, sz * 1.25, 3, null,
                        PanteraReishi.rand(2145, i + slot, 6), 0.8);
            }
            HozukiMotion.cracks(b, crest, p0, 9, 34, 1, 2147, 7, 16, 6, 2.6, 0.45);
            // stones lifting off the ground
            for (int i = 0; i < 9; i++) {
                double a = i / 9.0 * 2.0 * Math.PI + PanteraReishi.rand(2149, i, 1);
                double rad = 14 + 12 * PanteraReishi.rand(2149, i, 2);
                // Each stone appears at its own tick sy (2 to 6), rises 1.6 per tick with a small
                // bob, and is gone after EXPLODE + 1.
                double sy = 2 + 4 * PanteraReishi.rand(2149, i, 3), sAt = tick;
                if (sAt < sy || sAt > EXPLODE + 1) continue;
                double s = (1.6 + 1.6 * PanteraReishi.rand(2149, i, 4));
                PanteraReishi.sprite(fr.sprites, PanteraReishi.v(p0[0] + Math.cos(a) * rad,
                                1 + (sAt - sy) * 1.6 + Math.sin(sAt * 1.7 + i) * 0.6, p0[2] + Math.sin(a) * rad),
                        s, s * 1.3, 12, null, PanteraReishi.rand(2149, i, 5), 0.0);
            }
        }
        // the explosion
        HozukiMotion.debris(b, fr, c.root(EXPLODE), tick - EXPLODE, 2101, 1.1, 9, 6);
        HozukiMotion.sonicRing(b, crest, PanteraReishi.add(c.root(EXPLODE), PanteraReishi.v(0, 0.5, 0)),
                HozukiMotion.UPV, tick - EXPLODE, 6, 40, 6, 4, 0.3, 40, 0.8);
        double apexAt = 16.0;
        // the dragon spirals up from the explosion ...
        DoubleFunction<double[]> launch = t -> {
            // u runs from 0 to 1 over the 7 ticks after the blast and stays at 1 from apexAt = 16.
            double u = PanteraReishi.clamp((t - EXPLODE) / 7, 0, 1);
            double[] r = c.root(t);
            double[] base = c.centerTop(EXPLODE);
            double ang = -3.455751918948773 + u * Math.PI * 1.25;
            // The radius starts at 6, peaks at 23 when u·1.15 = 0.5 (u ≈ 0.43), and returns to 6
            // from u ≈ 0.87 onward. The height eases from the blast point's height up to 128.
            double rad = 6 + 17 * Math.sin(Math.PI * Math.min(1.0, u * 1.15));
            return PanteraReishi.v(r[0] + Math.cos(ang) * rad,
                    PanteraReishi.lerp(base[1], 128, PanteraReishi.easeOut(u)),
                    r[2] - 10 + Math.sin(ang) * rad);
        };
        // ... then dives onto the impact point and on into the ground
        DoubleFunction<double[]> dive = t -> {
            // Before the blast the path holds at the blast point. Up to the apex it follows
            // launch.
            if (t <= EXPLODE) return c.centerTop(EXPLODE);
            if (t <= apexAt) return launch.apply(t);
            // From apex to impact it blends from the apex toward centerTop 0.8 ticks ahead, capped
            // at HIT, reaching the target 2.6 ticks after the apex.
            if (t <= HIT) return PanteraReishi.lerp3(launch.apply(apexAt), c.centerTop(Math.min(HIT, t + 0.8)),
                    PanteraReishi.smooth(0, 1, (t - apexAt) / 2.6));
            // After impact the path goes straight down at g, 26 units per tick below ground, so
            // the body visibly drains into the hole.
            return PanteraReishi.v(g[0], -(t - HIT) * 26, g[2]);
        };
        if (tick >= 9.5 && tick <= HIT + 8 && !b.after(9.5)) {
            // This gives 29 points covering the last 7 ticks of the path, head first.
            List<double[]> pts = pathBack(dive, tick, 7.0, 0.25);
            // drop the part already underground
            int vis = -1;
            for (int vi = 0; vi < pts.size(); vi++)
                if (pts.get(vi)[1] >= 1.0) { vis = vi; break; }
            pts = vis < 0 ? List.of() : pts.subList(vis, pts.size());
            // The scale grows over 3 ticks after the blast: 2.8 at tick 9.5 and 8.5 at tick 10.5,
            // reaching its full 17 from tick 12.
            double scale = 17 * Math.min(1, (tick - EXPLODE) / 3);
            dragonBody(b, out, pts, scale, 1.0, 2151);
        }
        HozukiMotion.trailOf(b, fr, c::centerTop, HozukiMotion.raised(c::root, 30), 11, 21.2, 15, 4, 5, 0.12, 0.75);
        HozukiMotion.trailOf(b, fr, c::spade, HozukiMotion.raised(c::root, 22), 17, 23.2, 9, 3, 3, 0.12, 0.55);
        HozukiMotion.trailOf(b, fr, c::guandao, HozukiMotion.raised(c::root, 22), 17, 23.2, 9, 3, 3, 0.12, 0.55);
        // the impact: crater, eruption, geyser
        HozukiMotion.crater(b, fr, g, HIT, 3.0, 2111, 14, 26, 1.3, 40);
        // The eruption has 46 columns, up to 170 high, and life 40, so births spread over 24
        // ticks. It has no built-in flash because a separate one is drawn below.
        eruption(b, out, g, HIT, 46, 170, 20, 1.2, 40, 2113, 4, false);
        // The central geyser is 230 high and lasts 34 ticks, plus its 2-tick tail.
        geyser(b, out, g, HIT, 230, 15, 34, 2115);
        // pulsing ring around the impact point
        if (tick >= HIT + 1 && tick <= HIT + 56 && !b.after(HIT + 1)) {
            // The ring lasts from HIT + 1 to HIT + 56 and fades over its last 26 ticks. At full
            // strength its outer radius is 28 times a pulse between 0.85 and 1, i.e. about 23.8 to
            // 28.
            double fade = 1 - PanteraReishi.smooth(HIT + 30, HIT + 56, tick);
            double pulse = 0.85 + 0.15 * Math.sin(tick * 0.9);
            double span = (10 + 18 * fade) * pulse;
            PanteraReishi.ring(crest.quads, PanteraReishi.add(g, PanteraReishi.v(0, 0.35, 0)),
                    HozukiMotion.UPV, 4, span, 0.15 + 0.6 * (1 - fade), 0.55 * fade, 0.40, 40);
        }
        if (tick >= HIT && tick < HIT + 2 && !b.after(HIT)) {
            // The impact flash shrinks from 48 to 8 over 2 ticks.
            double w = 40 * (1 - (tick - HIT) / 2) + 8;
            PanteraReishi.sprite(fr.sprites, PanteraReishi.add(g, PanteraReishi.v(0, 14, 0)), w, w, 9, null,
                    0.5, 1.0);
        }
        // shockwaves
        HozukiMotion.sonicRing(b, fr, PanteraReishi.add(g, PanteraReishi.v(0, 0.5, 0)), HozukiMotion.UPV,
                tick - HIT, 12, 210, 13, 7, 0.5, 72, 0.75);
        // A second, smaller ring starts 2 ticks after the first.
        HozukiMotion.sonicRing(b, crest, PanteraReishi.add(g, PanteraReishi.v(0, 0.6, 0)), HozukiMotion.UPV,
                tick - HIT - 2, 10, 160, 12, 5, 0.7, 64, 0.85);
        // radial cracks from the impact
        for (int i = 0; i < 12; i++) {
            // Twelve cracks start 14 out from the centre and run to 70 to 140. Each angle is
            // jittered by up to ±0.2 rad.
            double a = i / 12.0 * 2.0 * Math.PI + (PanteraReishi.rand(2161, i, 1) - 0.5) * 0.4;
            double Lf = 70 + 70 * PanteraReishi.rand(2161, i, 2);
            HozukiMotion.crackLine(b, crest, PanteraReishi.add(g, PanteraReishi.v(Math.cos(a) * 14, 0, Math.sin(a) * 14)),
                    PanteraReishi.add(g, PanteraReishi.v(Math.cos(a) * Lf, 0, Math.sin(a) * Lf)),
                    HIT + 0.5, 5, 38 + 6 * PanteraReishi.rand(2161, i, 3), 12);
        }
        // rings of geysers marching outward, kept clear of him
        double[] me = c.root(HIT);
        for (int w = 0; w < 4; w++) {
            // Wave w starts at HIT + 2 + 2.5w on a radius of 34 + 27w (34, 61, 88, 115). The waves
            // hold 7, 11, 15 and 19 candidates, and the later ones are lower, thinner and denser.
            double ring = HIT + 2 + w * 2.5, R = 34 + 27 * w;
            int n = 7 + w * 4;
            for (int i = 0; i < n; i++) {
                double a = (double) i / n * 2.0 * Math.PI + w * 0.4 + (PanteraReishi.rand(2171 + w, i, 1) - 0.5) * 0.3;
                double rr = R * (0.90 + 0.2 * PanteraReishi.rand(2171 + w, i, 2));
                double[] gx = PanteraReishi.add(g, PanteraReishi.v(Math.cos(a) * rr, 0, Math.sin(a) * rr));
                // This is the same exclusion test as nearHim, written inline.
                if (Math.hypot(gx[0] - me[0], gx[2] - me[2]) < 20
                        || (gx[2] > me[2] - 6 && gx[2] < me[2] + 90 && Math.abs(gx[0] - me[0]) < 34)) continue;
                // Each geyser's start is jittered by up to 1 tick. The seed 2181 + 31w + i stays
                // distinct within a wave because i is at most 18.
                geyser(b, out, gx, ring + PanteraReishi.rand(2171 + w, i, 3), 72 - w * 10 + 14 * PanteraReishi.rand(2171 + w, i, 4), 7 - w, 15 + 6 * PanteraReishi.rand(2171 + w, i, 5), 2181 + w * 31 + i);
                // Every other geyser adds debris, timed from the wave tick rather than the
                // geyser's jittered start.
                if (i % 2 == 0) HozukiMotion.debris(b, fr, gx, tick - ring, 2191 + w * 37 + i, 0.4, 1, 2);
            }
        }
        // later, scattered smaller geysers across the field
        for (int i = 0; i < 22; i++) {
            double a = PanteraReishi.rand(2241, i, 1) * 2.0 * Math.PI;
            // The 22 scattered geysers sit 26 to 126 from the centre and start between HIT + 12
            // and HIT + 42.
            double rr = 26 + 100 * Math.sqrt(PanteraReishi.rand(2241, i, 2));
            double[] gx = PanteraReishi.add(g, PanteraReishi.v(Math.cos(a) * rr, 0, Math.sin(a) * rr));
            if (nearHim(gx, me)) continue;
            geyser(b, out, gx, HIT + 12 + 30 * PanteraReishi.rand(2241, i, 3), 30 + 26 * PanteraReishi.rand(2241, i, 4), 4 + PanteraReishi.rand(2241, i, 5), 9, 2251 + i);
        }
        if (tick >= HIT + 6 && tick <= HIT + 58 && !b.after(HIT + 6)) {
            // Haze and motes run from HIT + 6 to HIT + 58 and fade over their last 18 ticks.
            double fade = 1 - PanteraReishi.smooth(HIT + 40, HIT + 58, tick);
            // low slow haze across the field, not in front of him
            for (int i = 0; i < 26; i++) {
                double cyc = 14 + 8 * PanteraReishi.rand(2261, i, 1);
                double ph = tick + cyc * PanteraReishi.rand(2261, i, 2);
                double age = ph % cyc;
                double slot = Math.floor(ph / cyc);
                double ang = PanteraReishi.rand(2263, i * 11 + slot, 3) * 2.0 * Math.PI;
                // The slot·7 term in the radius key differs from the angle key, so a respawned
                // puff changes radius and angle independently.
                double rr = 10 + 110 * Math.sqrt(PanteraReishi.rand(2263, i + slot * 7, 4));
                double rise = 2 + age * 1.6;
                double[] p = PanteraReishi.add(g, PanteraReishi.v(Math.cos(ang) * rr,
                        rise, Math.sin(ang) * rr));
                // Haze is skipped anywhere ahead of him in +z within 30 to either side. Unlike
                // nearHim, this zone has no far limit.
                if (p[2] > me[2] - 6 && Math.abs(p[0] - me[0]) < 30) continue;
                // The size grows with age, fades in over the first 3 ticks, and falls to zero at
                // the end of the cycle.
                double sz = (10 + 9 * PanteraReishi.rand(2263, i, 5)) * (0.5 + 0.7 * age / cyc)
                        * Math.min(1.0, age / 3) * (1 - age / cyc) * fade;
                if (sz > 1.5) PanteraReishi.sprite(fr.sprites, p, sz, sz * 0.8, 8, null,
                        PanteraReishi.rand(2263, i + slot, 6), 0.0);
            }
            // motes drifting upward
            for (int i = 0; i < 34; i++) {
                double cyc = 10 + 8 * PanteraReishi.rand(2271, i, 1);
                double ph = tick + cyc * PanteraReishi.rand(2271, i, 2);
                double age = ph % cyc;
                double slot = Math.floor(ph / cyc);
                double ang = PanteraReishi.rand(2273, i * 13 + slot, 3) * 2.0 * Math.PI;
                double rr = 6 + 120 * Math.sqrt(PanteraReishi.rand(2273, i + slot * 5, 4));
                double[] p = PanteraReishi.add(g, PanteraReishi.v(
                        Math.cos(ang) * rr + Math.sin(tick * 0.3 + i) * 3, 3 + age * 3.2, Math.sin(ang) * rr));
                double sz = (1 - age / cyc) * fade * (0.7 + 0.6 * PanteraReishi.rand(2273, i + slot, 5));
                if (sz > 0.15) PanteraReishi.sprite(crest.sprites, p, 1.3, 1 + sz * 3, 4,
                        PanteraReishi.v(0, 1, 0), PanteraReishi.rand(2273, i, 6), 1.0);
            }
        }
        // expanding dust ring
        if (tick >= HIT && tick <= HIT + 24 && !b.after(HIT)) {
            // Over 24 ticks the ring radius eases out from 16 to 216.
            double u = (tick - HIT) / 24, R = 16 + 200 * PanteraReishi.easeOut(u);
            for (int i = 0; i < 44; i++) {
                double a = i / 44.0 * 2.0 * Math.PI + PanteraReishi.rand(2201, i, 1) * 0.12;
                // Puffs grow in over the first 1/6 of the window, then shrink to 40% of their base
                // size by the end.
                double s = (16 + 10 * PanteraReishi.rand(2201, i, 2)) * (1 - u * 0.6) * Math.min(1, u * 6);
                if (s > 1) PanteraReishi.sprite(fr.sprites, PanteraReishi.add(g, PanteraReishi.v(
                                Math.cos(a) * R, s * 0.35, Math.sin(a) * R)), s, s * 0.7, 8, null,
                        PanteraReishi.rand(2201, i, 3), 0.0);
            }
        }
        if (c.hasDummy()) {
            // Two later dummy hits, 4.5 and 7.5 ticks after impact, follow the geyser waves.
            double[] waves = {HIT + 4.5, HIT + 7.5};
            for (int i = 0; i < 2; i++) {
                HozukiMotion.hitFlash(b, fr, c.dummy(waves[i]), HozukiMotion.UPV, tick - waves[i], 2211 + i, 0.7, 6, 1.0, 4);
            }
        }
        // the blades plunge beside the impact, cracks running to it
        double[][] hang = {c.spade(SIDES), c.guandao(SIDES)};
        int[] seeds = {2121, 2123};
        for (int w = 0; w < 2; w++) {
            // Each blade's position at SIDES is dropped to the ground for its crater. A crack then
            // runs from there to the impact centre.
            double[] at = HozukiMotion.ground(hang[w]);
            HozukiMotion.crater(b, fr, at, SIDES, 1.2, seeds[w], 7, 11);
            HozukiMotion.crackLine(b, crest, at, g, SIDES + 0.5, 3, 34, 10);
        }

        // the second dragon climbs out of the impact in a widening spiral
        DoubleFunction<double[]> lift = t -> {
            // u runs over 16 ticks and the spiral turns 0.6 rad per tick. The radius starts at 2
            // and widens to 12 by about u = 0.4, then to 34 toward u = 1.
            double u = (t - RISE) / 16;
            double ang = (t - RISE) * 0.6;
            double rad = 12 + 22 * PanteraReishi.smooth(0.6, 1.0, u) - 10 * (1 - PanteraReishi.smooth(0.0, 0.4, u));
            // Before RISE the path is held at depth -10. After that it eases up to 185, with a bob
            // of ±6.
            return PanteraReishi.v(g[0] + Math.cos(ang) * rad,
                    t < RISE ? -10 : 185 * PanteraReishi.easeOut(PanteraReishi.clamp(u, 0, 1)) + Math.sin(t * 0.35) * 6,
                    g[2] + Math.sin(ang) * rad);
        };
        // GONE is the tick the second dragon is fully gone: RISE + 38, i.e. 61.
        double GONE = RISE + 38;
        if (tick >= RISE && tick <= GONE && !b.after(RISE)) {
            // This gives 37 points covering the last 9 ticks, head first.
            List<double[]> pts = pathBack(lift, tick, 9.0, 0.25);
            // cut the part still underground
            for (int i = 0; i < pts.size(); i++) if (pts.get(i)[1] < 0) { pts = pts.subList(0, i); break; }
            // vanish stays 1 until RISE + 26 and falls to 0 at GONE. dragonBody stops drawing once
            // 24·vanish drops below 0.8.
            double vanish = 1 - PanteraReishi.smooth(RISE + 26, GONE, tick);
            dragonBody(b, out, pts, 24, vanish, 2221);
            if (vanish < 1) for (int i = 0; i < 24; i++) {
                // Falling embers cycle over 7 ticks and drop 4 units per tick below random body
                // points, but only while the body fades.
                double a = (tick - RISE - 26 + i * 0.4) % 7;
                int j = (int) Math.floor(PanteraReishi.rand(2281, i, 1) * (pts.size() - 1));
                // An empty point list makes size - 1 negative, so j is out of range and the ember
                // is skipped. A negative a from Java's remainder is also skipped.
                if (j < 0 || j >= pts.size() || a < 0) continue;
                double[] pt = pts.get(j);
                PanteraReishi.sprite(crest.sprites, PanteraReishi.add(pt, PanteraReishi.v(
                                (PanteraReishi.rand(2281, i, 2) - 0.5) * 20, -a * 4,
                                (PanteraReishi.rand(2281, i, 3) - 0.5) * 20)),
                        1.3, 2.5 * (1 - a / 7) + 0.5, 4, PanteraReishi.v(0, -1, 0),
                        PanteraReishi.rand(2281, i, 4), 1.0);
            }
            if (tick < RISE + 5) {
                // A burst over the hole shrinks over 5 ticks after the rise, from 40 by 50 down to
                // 6 by 6.
                PanteraReishi.sprite(crest.sprites, PanteraReishi.add(g, PanteraReishi.v(0, 10, 0)),
                        34 * (1 - (tick - RISE) / 5) + 6, 44 * (1 - (tick - RISE) / 5) + 6, 3, null, 0.4, 0.9);
            }
        }
        // the shatter: both blades and the center break apart
        if (tick >= SHATTER - 1 && !b.after(SHATTER)) {
            // The three shatter points are sampled half a tick before SHATTER, so the shards start
            // where the blades and centre last stood.
            shards(b, fr, c.spadeMid(SHATTER - 0.5), SHATTER, 2131);
            shards(b, fr, c.guandaoMid(SHATTER - 0.5), SHATTER, 2133);
            shards(b, fr, c.center(SHATTER - 0.5), SHATTER, 2135);
            // fa is the time since the shatter. The flash lasts 2 ticks and the centre glow lasts
            // 4.
            double fa = tick - SHATTER;
            if (fa >= 0 && fa < 2) {
                double w = 16 * (1 - fa / 2) + 4;
                PanteraReishi.sprite(fr.sprites, PanteraReishi.add(c.root(SHATTER),
                        PanteraReishi.v(0, 24, -24)), w, w, 9, null, 0.4, 1.0);
            }
            if (fa >= 0 && fa < 4) {
                double w = 22 * (1 - fa / 4) + 3;
                PanteraReishi.sprite(crest.sprites, c.center(SHATTER - 0.5),
                        w, w, 9, null, 0.6, 0.5);
            }
            PanteraReishi.burst(2231, c.center(SHATTER - 0.5), HozukiMotion.UPV,
                    14, fa, 5, 1.6, 10, 0.15, 0.9,
                    (p, v, fd, i) -> { double s = PanteraReishi.len(v); if (s > 0.3)
                        PanteraReishi.sprite(crest.sprites, p, 1.4, 2 + s * 1.6, 4,
                                PanteraReishi.norm(v), PanteraReishi.rand(2231, i, 4), 1.0); });
            HozukiMotion.sonicRing(b, crest, PanteraReishi.add(c.root(SHATTER), PanteraReishi.v(0, 0.5, 0)),
                    HozukiMotion.UPV, fa, 6, 50, 6, 3, 0.2, 40, 0.7);
            double[][] sheds = {c.spadeMid(SHATTER - 0.5), c.guandaoMid(SHATTER - 0.5), c.center(SHATTER - 0.5)};
            // For 30 ticks each broken piece keeps a glow and nine rising motes. live fades from
            // fa 14 to fa 30, which shrinks both.
            if (fa >= 0 && fa < 30) {
                double live = 1 - PanteraReishi.smooth(14, 30, fa);
                for (int k = 0; k < sheds.length; k++) {
                    double[] sh = sheds[k];
                    PanteraReishi.sprite(crest.sprites, sh, 7 * live + 1, 7 * live + 1, 9, null, 0.5, 0.5 * live);
                    for (int i = 0; i < 9; i++) {
                        // Motes cycle over 12 ticks, staggered 1.3 apart. The slot·9 term re-keys
                        // each respawn's offset within ±11.
                        double age = (fa + i * 1.3) % 12;
                        double slot = Math.floor((fa + i * 1.3) / 12);
                        double[] p = PanteraReishi.add(sh, PanteraReishi.v(
                                (PanteraReishi.rand(2291 + k, i + slot * 9, 1) - 0.5) * 22
                                        + Math.sin(fa * 0.4 + i) * 2,
                                age * 2.6, (PanteraReishi.rand(2291 + k, i + slot * 9, 2) - 0.5) * 22));
                        double sz = (1 - age / 12) * live;
                        if (sz > 0.1) PanteraReishi.sprite(crest.sprites, p, 1.6 * sz + 0.6, 1.6 * sz + 0.6, 9,
                                null, PanteraReishi.rand(2291, i, 3), 0.9);
                    }
                }
            }
        }
    }

    static void release(HozukiMotion.B b) {
        PanteraReishi.Frame out = b.fr();
        HozukiMotion.Out outer = b.out;
        HozukiMotion.Ctx c = b.ctx;
        double tick = b.tick;
        // SLAM is the overhead clap, ASCEND starts the rising column, and EMBRACE is the closing
        // ground burst.
        double SLAM = 9, ASCEND = 11, EMBRACE = 46;
        // the slam: flash where the hands meet overhead
        double[] sky = PanteraReishi.add(c.root(SLAM), PanteraReishi.v(0, 34, -8));
        if (tick >= SLAM && tick < SLAM + 2.5 && !b.after(SLAM)) {
            // The flash shrinks from 30 to 4 over 2.5 ticks.
            double w = 26 * (1 - (tick - SLAM) / 2.5) + 4;
            PanteraReishi.sprite(out.sprites, sky, w, w, 9, null, 0.3, 1);
        }
        HozukiMotion.sonicRing(b, out, sky, HozukiMotion.UPV, tick - SLAM, 2, 30, 5, 3, 0.2, 32, 0.9);
        // The column is drawn from tick 11 to 47, stopping early at b.cut. grow ramps over its
        // first 8 ticks.
        if (tick >= ASCEND && tick <= EMBRACE + 1 && tick <= b.cut) {
            double grow = PanteraReishi.clamp((tick - ASCEND) / 8, 0, 1);
            double[] hero = c.root(tick);
            // streaks spiralling up around him
            for (int i = 0; i < 70; i++) {
                double lane = PanteraReishi.rand(2201, i, 1);
                // Each of the 70 streaks climbs 6 to 10 units per tick from its own starting
                // height and wraps back to 0 at 110.
                double y = (lane * 110 + (tick - ASCEND) * (6 + 4 * PanteraReishi.rand(2201, i, 2))) % 110;
                double a = PanteraReishi.rand(2201, i, 3) * 2.0 * Math.PI
                        + (tick - ASCEND) * (0.55 + 0.3 * PanteraReishi.rand(2201, i, 4)) + y * 0.03;
                // The radius widens with height, 16 + 0.22y. It is halved at the start and reaches
                // full size as grow hits 1, so at y = 50 it grows from 13.5 to 27.
                double R = (16 + y * 0.22) * (0.5 + 0.5 * grow);
                double[] p = PanteraReishi.add(hero, PanteraReishi.v(Math.cos(a) * R, y, Math.sin(a) * R));
                // tan is the horizontal tangent of the orbit, tilted slightly up, so each streak
                // points along its path.
                double[] tan = PanteraReishi.v(-Math.sin(a), 0.12, Math.cos(a));
                PanteraReishi.sprite(out.sprites, p, 2.2, 14 + 10 * PanteraReishi.rand(2201, i, 5), 11, tan,
                        PanteraReishi.rand(2201, i, 6), 0.35);
            }
            // dust puffs around him at staggered beats
            for (int q = 0; q < 8; q++) {
                // Eight puffs fire at ticks 11, 15, up to 39, stepping 2.1 rad around a radius of
                // 20 from his current root.
                double t0 = ASCEND + q * 4;
                double ang = q * 2.1;
                int sd = 2211 + q;
                HozukiMotion.pburst(b, sd, PanteraReishi.add(hero, PanteraReishi.v(
                                Math.cos(ang) * 20, 1, Math.sin(ang) * 20)),
                        PanteraReishi.norm(PanteraReishi.v(Math.cos(ang), 0.2, Math.sin(ang))),
                        3, tick - t0, 2.4, 0.6, 10, -0.03, 0.85,
                        (p1, v, fade, ii) -> { double s = (7 + 4 * PanteraReishi.rand(sd, ii, 7))
                                * (0.6 + 0.6 * (1 - fade)) * Math.min(1, fade * 2.5);
                            if (s > 1) PanteraReishi.sprite(out.sprites, p1, s, s * 0.75, 8, null,
                                    PanteraReishi.rand(sd, ii, 8), 0.0); });
            }
            // an occasional jagged bolt up the column
            double flick = Math.floor(tick * 1.5);
            if (PanteraReishi.rand(2231, flick, 1) < 0.55) {
                List<double[]> pts = new ArrayList<>(9);
                double[] widths = new double[9];
                double a0 = PanteraReishi.rand(2231, flick, 2) * 2.0 * Math.PI;
                for (int k = 0; k <= 8; k++) {
                    double y = 10 + k * 11;
                    // Nine points climb from height 10 to 98 at a radius of 18. Each angle is
                    // jittered by up to ±0.7 rad around a0, which gives the jagged shape.
                    double a = a0 + (PanteraReishi.rand(2231, flick * 9 + k, 3) - 0.5) * 1.4;
                    pts.add(PanteraReishi.add(hero, PanteraReishi.v(Math.cos(a) * 18, y, Math.sin(a) * 18)));
                    widths[k] = 2.2;
                }
                // The bolt goes into the crest frame's bands, not the base frame used by the
                // streaks.
                HozukiMotion.blade(outer.crest().bands, pts, widths, null, 1, 0, 0.9, 0.6, 0.6, 22, null);
            }
        }
        HozukiMotion.sonicRing(b, out, PanteraReishi.add(c.root(EMBRACE), PanteraReishi.v(0, 1, 0)),
                HozukiMotion.UPV, tick - EMBRACE, 14, 80, 8, 5, 0.3, 56, 0.6);
        // Shockwave and debris at EMBRACE are timed from tick 46.
        HozukiMotion.debris(b, out, c.root(EMBRACE), tick - EMBRACE, 2241, 1.2, 12, 8);
        if (tick >= 44 && tick < 53) {
            // From tick 44 to 52 a short trail runs between center and centerTop; the draw gate
            // extends to 53.
            HozukiMotion.trailOf(b, out, c::centerTop, c::center, 44, 52, 4, 2, 3, 0.2, 0.4);
        }
    }
}
