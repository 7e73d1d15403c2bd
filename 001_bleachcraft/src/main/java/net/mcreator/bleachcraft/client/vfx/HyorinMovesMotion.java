/*
 * Builds the ice quads of every Hyorinmaru move at one tick. cast picks a move by name and hands
 * it the output list; each move places spikes, bursts, flashes and tubes from its timing constants
 * and the Params it is given. The seed and a per-piece index feed rand and texSpot, so every piece
 * varies per cast. Params carries the target, the break and leave ticks, the frost stamps, the
 * ground and the turn. Its left(t) turns the break or leave tick into the melt factor that every
 * piece's size is multiplied by. Nothing is cached: each call rebuilds the whole frame.
 */
package net.mcreator.bleachcraft.client.vfx;

import static net.mcreator.bleachcraft.client.vfx.DaigurenMotion.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

/**
 * Geometry of the ten Hyorinmaru moves and the frost tomb, as DaigurenMotion quads in the cast's
 * frame (block pixels: +x right, +y up, +z behind, so ahead is -z), pure functions of the move,
 * seed, tick and {@link Params}. The timing constants the server shares (dashes, the Hyakkaso
 * hole, the Shihai wave's width, the Hyoheki wall, the dragon's flight) live here so the hits land
 * where the ice is drawn.
 */
public final class HyorinMovesMotion {

    private HyorinMovesMotion() {
    }

    /** Hyakkaso: {tick the sky opens, hole radius, hole height} over the target. */
    public static final double[] HYAKKASO_HOLE = {11.0, 48.0, 240.0};
    /** Ryusenka's and Koori no Ha's dashes: {first tick, last tick}. */
    public static final double[] RYUSENKA_DASH = {3.0, 6.0};
    /**
     * Koori no Ha dashes from tick 1, two ticks before Ryusenka's dash starts; both end on tick 6.
     */
    public static final double[] KOORI_DASH = {1.0, 6.0};
    /** Shihai's wave width at a distance d: {base, per pixel}, so 50 + 0.55 d. */
    public static final double[] SHIHAI_WIDTH = {50.0, 0.55};
    /** The middle of the Hyoheki wall, ahead of the caster. */
    public static final double[] HYOHEKI_CENTRE = {0.0, 29.0, -40.0};

    /** The dragon leaves the coil at this tick and flies this many pixels a tick. */
    static final double DRAGON_LOOSE = 29.0;
    /**
     * Pixels per tick. A flight 400 pixels long takes 10 ticks after DRAGON_LOOSE.
     */
    static final double DRAGON_SPEED = 40.0;
    /**
     * The head's start point. It is also the last coil point, so the coil and the flight meet
     * there.
     */
    static final double[] DRAGON_FROM = {0.0, 46.0, 6.0};
    /** Pieces shrink away over this many ticks once a move breaks or leaves. */
    static final double MELT = 12.0;
    /**
     * Shihai's front leaves at tick 6 and gains 15 pixels a tick up to 420. It starts 24 pixels
     * ahead, so it reaches 420 after about 26.4 ticks.
     */
    static final double SHIHAI_FROM = 6.0, SHIHAI_SPEED = 15.0, SHIHAI_REACH = 420.0;
    /**
     * Koori no Ha's arc leaves at tick 7 at 20 pixels a tick, drawn 80 pixels ahead of the caster
     * to clear the dash.
     */
    static final double KOORI_SLASH = 7.0, KOORI_SPEED = 20.0, KOORI_REACH = 384.0, KOORI_DASH_PX = 80.0;
    /**
     * Shinku's beam is drawn from tick 5, starts fading at tick 55, is gone by tick 63, and
     * reaches at most 400 pixels.
     */
    static final double SHINKU_FROM = 5.0, SHINKU_TO = 55.0, SHINKU_REACH = 400.0;
    /**
     * Ticks at which Hyakkaso's four flower rings start growing, one every 8 ticks.
     */
    static final double[] HYAKKASO_RINGS = {42.0, 50.0, 58.0, 66.0};
    /**
     * Hyakkaso's spire rises at tick 70, after the last ring; Jujika's cross erupts at tick 11.
     */
    static final double HYAKKASO_TOWER = 70.0, JUJIKA_ERUPT = 11.0;
    /** The Jujika cross and the tomb are built for a body 0.6 wide and 1.8 tall. */
    static final double BODY_WIDTH = 0.6, BODY_HEIGHT = 1.8;

    /**
     * What a cast draws against: its target (frame pixels, null without one), the target's live
     * point, the aim (Shinku), the hit and break ticks (NaN while open), frost ring stamps (ticks
     * relative to the draw time), the tick the cast leaves, the caster's own point, whether it
     * missed, the ground's height at a column, and the caster's turn since the cast (radians).
     */
    public record Params(double[] target, double[] targetNow, double[] aim, double hitAt, double breakAt,
                         double[] rings, double leaves, double[] origin, boolean isMissed, DoubleBinaryOperator ground,
                         double turn) {
        /**
         * The short form is for casts with flat ground at height 0, no miss and no turn.
         */
        public Params(double[] target, double[] targetNow, double[] aim, double hitAt, double breakAt, double[] rings,
                      double leaves, double[] origin) {
            // A null ground makes groundAt return 0 everywhere.
            this(target, targetNow, aim, hitAt, breakAt, rings, leaves, origin, false, null, 0.0);
        }

        /**
         * Each with-method returns a new Params with one field changed. The arrays are passed on
         * as they are, not copied.
         */
        public Params missed(boolean missed) {
            return new Params(target, targetNow, aim, hitAt, breakAt, rings, leaves, origin, missed, ground, turn);
        }

        public Params withGround(DoubleBinaryOperator ground) {
            return new Params(target, targetNow, aim, hitAt, breakAt, rings, leaves, origin, isMissed, ground, turn);
        }

        public Params withAim(double[] aim) {
            return new Params(target, targetNow, aim, hitAt, breakAt, rings, leaves, origin, isMissed, ground, turn);
        }

        public Params withTurn(double turn) {
            return new Params(target, targetNow, aim, hitAt, breakAt, rings, leaves, origin, isMissed, ground, turn);
        }

        /** Size left at tick t: whole until the move breaks or leaves, then melting away. */
        double left(double t) {
            // The earlier of break and leave ends the move; a NaN break, meaning still open,
            // leaves only the leave tick. Example: breakAt NaN, leaves 100 gives end 100.
            double end = Math.min(Double.isNaN(breakAt) ? Double.POSITIVE_INFINITY : breakAt, leaves);
            // Before the end the ratio is above 1 and clamps to whole. Example: end 100, t 106
            // gives 1 - 6/12 = 0.5; from t 112 on it is 0.
            return clamp(1 - (t - end) / MELT, 0, 1);
        }

        double groundAt(double x, double z) {
            // Without a ground function every column reads height 0.
            return ground == null ? 0.0 : ground.applyAsDouble(x, z);
        }
    }

    // ============================================================ shared with the server

    /** The dragon's flight from its coil to the point. */
    static Path dragonPath(double[] point) {
        // The path climbs to a point 90 up and 40 ahead before it turns toward the target.
        double[] rise = v(0, 90, -40);
        // The arch's middle sits halfway between the rise point and the target, lifted by 30 plus
        // a tenth of that span. Example: a target 400 pixels from the rise point lifts it 70.
        double[] mid = add(mul(add(rise, point), 0.5), v(0, 30 + 0.1 * len(sub(point, rise)), 0));
        // The path is built through four points: the coil's end, the rise, the arch top and the
        // target.
        return pathOf(new double[][]{DRAGON_FROM, rise, mid, point}, 160);
    }

    /** The tick the dragon's head reaches a frame point: later the farther it flies. */
    public static double dragonHit(double[] local) {
        // The flight takes at least one tick, so the earliest hit is tick 30. Example: a 400-pixel
        // path gives 29 + 10 = 39.
        return DRAGON_LOOSE + Math.max(1.0, dragonPath(local).length / DRAGON_SPEED);
    }

    /** Tenso Jurin's darkness at tick t: gathers from 10 to 40, holds, clears from 180 to 230. */
    public static double tensoDark(double t) {
        // Gathers over 10 to 40 and clears over 180 to 230, peaking at 0.7. Example: t 25 gives
        // 0.7 * 0.5 * 1 = 0.35, and so does t 205.
        return 0.7 * clamp((t - 10) / 30, 0, 1) * clamp((230 - t) / 50, 0, 1);
    }

    /** Scale that fits the Jujika cross to a body: by its larger measure against the standard body. */
    public static double crossScale(double width, double height) {
        // Scales uniformly by whichever measure is larger, never below half. Example: width 1.2,
        // height 1.8 gives max(2, 1) = 2.
        return Math.max(0.5, Math.max(width / BODY_WIDTH, height / BODY_HEIGHT));
    }

    /** {across, up} scales that fit the tomb to a body. */
    public static double[] tombScale(double width, double height) {
        // Unlike the cross, the tomb stretches each axis on its own, with the same floor of 0.5.
        return new double[]{Math.max(0.5, width / BODY_WIDTH), Math.max(0.5, height / BODY_HEIGHT)};
    }

    /** The quads scaled about a point: x and z by {@code across}, y by {@code up}. */
    public static List<Quad> scaled(List<Quad> quads, double[] about, double across, double up) {
        List<Quad> out = new ArrayList<>(quads.size());
        for (Quad q : quads) {
            double[][] p = new double[4][];
            for (int k = 0; k < 4; k++)
                p[k] = v(about[0] + (q.p()[k][0] - about[0]) * across, about[1] + (q.p()[k][1] - about[1]) * up,
                        about[2] + (q.p()[k][2] - about[2]) * across);
            // Only the four corners move; uv, normal and every other field of the quad pass
            // through unchanged.
            out.add(new Quad(p, q.uv(), q.n(), q.m(), q.g(), q.ns(), q.f(), q.tone(), q.r()));
        }
        return out;
    }

    // ============================================================ the moves

    /** The move's quads at tick t; an unknown move draws nothing. */
    public static List<Quad> cast(String move, int seed, double t, Params p) {
        // building collects what the move adds to out. A name not in the switch leaves the list
        // empty.
        return building(seed, out -> {
            switch (move) {
                case "dragon" -> dragon(out, seed, t, p);
                case "shihai" -> shihai(out, seed, t, p);
                case "ryusenka" -> ryusenka(out, seed, t, p);
                case "hyoheki" -> hyoheki(out, seed, t, p);
                case "kooriNoHa" -> kooriNoHa(out, seed, t, p);
                case "tensoJurin" -> tensoJurin(out, seed, t, p);
                case "shinku" -> shinku(out, seed, t, p);
                case "hyakkaso" -> hyakkaso(out, seed, t, p);
                case "jujika" -> jujika(out, seed, t, p);
                case "zanhyo" -> zanhyo(out, seed, t, p);
                case "freeze" -> freeze(out, seed, t, p);
                default -> {
                }
            }
        });
    }

    /** A spike from the ground (or any base) along dir, grown and melting with the move. */
    private static void spike(List<Quad> out, int seed, int n, double[] base, double[] dir, double length,
                              double half, double[] kg, double left, int skin) {
        // Half-width, thickness 0.6 of that, and a mid of 0.3 are fixed for every spike. The k
        // value is the growth pair's first entry times left, so a melting move shrinks every spike
        // it drew.
        shard(out, Shard.of(base, norm(dir), across(norm(dir), v(1, 0, 0)), length).half(half).thick(half * 0.6)
                .mid(0.3).k(kg[0] * left).g(kg[1]).tone(skin).tex(texSpot(seed, n, skin)));
    }

    /** A burst of spikes round a point, born at a tick. */
    private static void burst(List<Quad> out, int seed, int salt, double[] c, int count, double length, double t,
                              double born, double left) {
        double[] kg = growth(t, born);
        for (int i = 0; i < count; i++) {
            // Each of the count slots gets one spike at a random angle within its slot, so the
            // spikes spread evenly round the point but not on a grid.
            double a = 2 * Math.PI * (i + rand(seed, salt + i, 1)) / count;
            // The upward part of the direction runs from 0.6 to 1.4, so spikes lean from shallow
            // to steep.
            double[] dir = v(Math.cos(a), 0.6 + 0.8 * rand(seed, salt + i, 2), Math.sin(a));
            // The length varies from 0.6 to 1.1 of the given length; the salt plus i keeps each
            // spike's random draws separate.
            spike(out, seed, salt + i, c, dir, length * (0.6 + 0.5 * rand(seed, salt + i, 3)), 2.2, kg, left,
                    SKIN_GROUND_SPIKE);
        }
        // The flash lasts 6 ticks from birth and is largest, 18, at 3 ticks.
        if (t >= born && t < born + 6)
            flash(out, add(c, v(0, 8, 0)), 18 * Math.sin(Math.PI * (t - born) / 6), 1);
    }

    /** The aimed point, or straight ahead when there is none. */
    private static double[] pointOf(Params p, double ahead) {
        // Without a target the move aims straight ahead at the given distance on the ground.
        return p.target() != null ? p.target() : v(0, 0, -ahead);
    }

    private static void dragon(List<Quad> out, int seed, double t, Params p) {
        // The dragon aims 448 pixels ahead when there is no target.
        double[] point = pointOf(p, 448);
        if (t < DRAGON_LOOSE) {
            // Coiling round the caster, the head climbing the coil.
            double[][] coil = new double[9][];
            // Nine coil points a step of 0.9 radians apart, 30 pixels out, rising 5 pixels each
            // from 8 up.
            for (int i = 0; i < 9; i++) {
                double a = i * 0.9;
                coil[i] = v(Math.cos(a) * 30, 8 + i * 5, Math.sin(a) * 30);
            }
            coil[8] = DRAGON_FROM;
            // Before the loose tick the head runs along the coil at 12 pixels a tick, counted from
            // tick 8.
            iceDragon(out, seed, t, pathOf(coil, 120), (t - 8) * 12);
            return;
        }
        Path path = dragonPath(point);
        double hit = dragonHit(point);
        double left = p.left(t);
        // The body is drawn until 4 ticks past the hit, and not at all once the move has melted
        // away.
        if (t < hit + 4 && left > 0)
            iceDragon(out, seed, t, path, (t - DRAGON_LOOSE) * DRAGON_SPEED);
        // The impact burst holds for 60 ticks after the hit, then melts over MELT. It is also
        // scaled by the move's own left.
        if (t >= hit)
            burst(out, seed, 900, point, 10, 40, t, hit, clamp(1 - (t - hit - 60) / MELT, 0, 1) * left);
    }

    private static void shihai(List<Quad> out, int seed, double t, Params p) {
        // The front's distance ahead is capped at SHIHAI_REACH. Example: t 10 gives 24 + 15 * 4 =
        // 84.
        double front = Math.min(SHIHAI_REACH, 24 + SHIHAI_SPEED * (t - SHIHAI_FROM));
        // The wave melts after tick 40 even while the move is still open. Example: t 46 gives a
        // factor of 0.5.
        double left = p.left(t) * clamp(1 - (t - 40) / MELT, 0, 1);
        // Rows of crest spikes laid every 30 pixels behind the front, each where the front passed.
        for (double d = 24; d <= front; d += 30) {
            // Example: at d 24 the half-span is 50 + 13.2 = 63.2 pixels.
            double w = SHIHAI_WIDTH[0] + SHIHAI_WIDTH[1] * d;
            // The row is born when the front passed it. Example: d 54 is born at 6 + 30 / 15 = 8.
            double born = SHIHAI_FROM + (d - 24) / SHIHAI_SPEED;
            for (int i = -3; i <= 3; i++) {
                double s = i / 3.0;
                double x = s * w;
                // The row bows back: its outer spikes, at s = ±1, sit 0.32 w nearer the caster
                // than its middle.
                double z = -(d - 0.32 * w * s * s);
                // Rows are 30 apart, so d * 8 steps by 240 and the i + 3 offset of 0 to 6 never
                // overlaps another row's indices.
                int n = (int) d * 8 + i + 3;
                double[] base = v(x, p.groundAt(x, z), z);
                spike(out, seed, n, base, v(0.15 * s, 1, -0.35), 30 + 40 * rand(seed, n, 5), 4, growth(t, born),
                        left, SKIN_WAVE);
            }
        }
    }

    private static void ryusenka(List<Quad> out, int seed, double t, Params p) {
        double[] point = pointOf(p, 96);
        // The flower lasts only until tick 14, then shrinks to nothing by tick 18.
        double left = p.left(t) * clamp(1 - (t - 14) / 4, 0, 1);
        // The ice flower opens on the strike, twelve petals round the point.
        double[] kg = growth(t, RYUSENKA_DASH[1]);
        for (int i = 0; i < 12; i++) {
            double a = 2 * Math.PI * i / 12;
            // Odd petals stand steeper (0.8 up against 0.5) and are 6 pixels longer.
            double[] dir = v(Math.cos(a), 0.5 + 0.3 * (i % 2), Math.sin(a));
            spike(out, seed, 300 + i, add(point, v(0, 16, 0)), dir, 22 + 6 * (i % 2), 5, kg, left, SKIN_FLOWER);
        }
        if (t >= 14 && t < 20)
            flash(out, add(point, v(0, 16, 0)), 20 * Math.sin(Math.PI * (t - 14) / 6), 1);
    }

    private static void hyoheki(List<Quad> out, int seed, double t, Params p) {
        double left = p.left(t);
        // Panes woven left to right from tick 3, bowed toward the caster at their ends.
        for (int i = 0; i < 7; i++) {
            // Seven panes run from x = -42 to 42, 14 apart.
            double x = -42 + i * 14;
            // The wall bows toward the caster. Example: at x = ±42, z = -40 + 1764 / 170 ≈ -29.6.
            double z = HYOHEKI_CENTRE[2] + x * x / 170;
            double[] base = v(x, -8, z);
            // Each pane is born one tick after the last: the first at 3, the seventh at 9.
            spike(out, seed, 500 + i, base, v(0, 1, 0), 70, 8, growth(t, 3 + i), left, SKIN_PANE);
        }
        if (!Double.isNaN(p.breakAt()) && t >= p.breakAt())
            burst(out, seed, 520, HYOHEKI_CENTRE, 8, 24, t, p.breakAt(), clamp(1 - (t - p.breakAt()) / MELT, 0, 1));
    }

    private static void kooriNoHa(List<Quad> out, int seed, double t, Params p) {
        // a is the time since the slash. The arc is not drawn before tick 7.
        double a = t - KOORI_SLASH;
        if (a < 0)
            return;
        // The arc's travel time: 384 / 20 = 19.2 ticks.
        double life = KOORI_REACH / KOORI_SPEED;
        double d = Math.min(KOORI_REACH, KOORI_SPEED * a);
        // The arc widens from radius 56 to 104 as it travels. Example: halfway, at d 192, the
        // radius is 80.
        double radius = 56 + (104 - 56) * d / KOORI_REACH;
        // The arc fades over 6 ticks once it has reached its full reach.
        double left = p.left(t) * clamp(1 - (a - life) / 6, 0, 1);
        // The travelling arc: crests across 62 degrees either side, its ends bent back.
        for (int i = -4; i <= 4; i++) {
            double ang = Math.toRadians(62) * i / 4;
            double x = radius * Math.sin(ang);
            // At the middle crest z is -(80 + d). The outer crests' radius * cos(ang) - radius is
            // negative, which pulls them back toward the caster.
            double z = -(KOORI_DASH_PX + d + radius * Math.cos(ang) - radius);
            // The crests grow from the slash tick, not the cast tick.
            spike(out, seed, 600 + i + 4, v(x, 0, z), v(0, 1, -0.8), 36, 5, growth(a, 0), left, SKIN_CREST);
        }
    }

    private static void tensoJurin(List<Quad> out, int seed, double t, Params p) {
        // Divided by 0.7, the darkness gives a 0 to 1 factor that sizes the streaks with the
        // storm.
        double dark = tensoDark(t) / 0.7;
        // Hail streaks falling through the storm, each on its own loop.
        for (int i = 0; i < 40; i++) {
            // The square root spreads the streaks evenly over a disc of radius 160 rather than
            // bunching them at the middle.
            double r = 160 * Math.sqrt(rand(seed, 700 + i, 1));
            double a = 2 * Math.PI * rand(seed, 700 + i, 2);
            // Each streak falls 12 pixels a tick and wraps every 200 pixels, about 16.7 ticks. Its
            // random offset staggers the loops.
            double fall = (t * 12 + 200 * rand(seed, 700 + i, 3)) % 200;
            double[] top = v(Math.cos(a) * r, 200 - fall, Math.sin(a) * r);
            spike(out, seed, 700 + i, top, v(0.2, -1, 0), 18, 0.8, new double[]{dark, 0.2}, p.left(t), SKIN_STREAK);
        }
    }

    private static void shinku(List<Quad> out, int seed, double t, Params p) {
        if (t < SHINKU_FROM || t > SHINKU_TO + 8)
            return;
        // The beam leaves from a fixed muzzle, right of and ahead of the caster's chest.
        double[] muzzle = v(6, 22, -8);
        // Without an aim the beam points straight ahead at its full reach.
        double[] end = p.aim() != null ? p.aim() : v(0, 22, -SHINKU_REACH);
        double[] dir = norm(sub(end, muzzle));
        // The beams follow the caster's turn since the cast.
        dir = turnAbout(dir, v(0, 1, 0), p.turn());
        // The reach grows to full over the first 4 ticks and is capped at SHINKU_REACH.
        double reach = Math.min(len(sub(end, muzzle)), SHINKU_REACH)
                * clamp((t - SHINKU_FROM) / 4, 0, 1);
        // The beam fades over its last 8 ticks, 55 to 63, and also melts with the move.
        double k = clamp((SHINKU_TO + 8 - t) / 8, 0, 1) * p.left(t);
        tube(out, new double[][]{muzzle, add(muzzle, mul(dir, reach))},
                Tube.of(4, 3).k(k).g(0.8).sides(6).tone(SKIN_BEAM));
        for (int i = 0; i < 8; i++) {
            // One shard sits at the middle of each eighth of the beam.
            double along = reach * (i + 0.5) / 8;
            // The shards take the beam's fade through k but pass left as 1, so they do not melt
            // twice.
            spike(out, seed, 800 + i, add(muzzle, mul(dir, along)), add(dir, v(0, 0.4, 0)), 10, 1.5,
                    new double[]{k, 0.5}, 1, SKIN_BEAM_SHARD);
        }
    }

    private static void hyakkaso(List<Quad> out, int seed, double t, Params p) {
        // Hyakkaso aims 320 pixels ahead when there is no target.
        double[] point = pointOf(p, 320);
        double left = p.left(t);
        double hole = HYAKKASO_HOLE[0];
        double[] sky = add(point, v(0, HYAKKASO_HOLE[2], 0));
        // The hole opens from tick 5 to full radius 48 at tick 11, and stays until the tower rises
        // at 70.
        if (t >= hole - 6 && t < HYAKKASO_TOWER)
            flash(out, sky, HYAKKASO_HOLE[1] * clamp((t - hole + 6) / 6, 0, 1), 0.6);
        // The light falls from the hole to the target.
        if (t >= hole + 1 && t < HYAKKASO_RINGS[0])
            tube(out, new double[][]{sky, point}, Tube.of(6, 6).k(clamp((t - hole - 1) / 4, 0, 1)).g(1).tone(SKIN_BEAM));
        // Flower rings close in round the target, then the tower rises through them.
        for (int r = 0; r < HYAKKASO_RINGS.length; r++) {
            double[] kg = growth(t, HYAKKASO_RINGS[r]);
            // Rings shrink inward and climb: radius 48, 38, 28, 18 at heights 0, 12, 24, 36.
            double radius = 48 - r * 10;
            for (int i = 0; i < 8; i++) {
                // Each ring is turned half a step from the one below, so its spikes sit between
                // the lower ring's spikes.
                double a = 2 * Math.PI * (i + 0.5 * r) / 8;
                // The spikes point inward at the target.
                spike(out, seed, 900 + r * 8 + i, add(point, v(Math.cos(a) * radius, r * 12, Math.sin(a) * radius)),
                        v(-Math.cos(a), 0.5, -Math.sin(a)), 20, 4, kg, left, SKIN_FLOWER);
            }
        }
        spike(out, seed, 940, point, v(0, 1, 0), 120, 14, growth(t, HYAKKASO_TOWER), left, SKIN_SPIRE);
    }

    private static void jujika(List<Quad> out, int seed, double t, Params p) {
        // The cross stands 256 pixels ahead when there is no target.
        double[] point = pointOf(p, 256);
        double[] kg = growth(t, JUJIKA_ERUPT);
        double left = p.left(t);
        double[] c = add(point, v(0, 16, 0));
        // The cross: a tall beam and a cross bar through the body.
        spike(out, seed, 1000, add(point, v(0, -8, 0)), v(0, 1, 0), 64, 6, kg, left, SKIN_CROSS);
        // The bar runs from x -24 to 24, 24 pixels above the feet.
        spike(out, seed, 1001, add(c, v(-24, 8, 0)), v(1, 0, 0), 48, 5, kg, left, SKIN_CROSS);
        // Six small spikes ring the body's centre, tipped slightly backward.
        for (int i = 0; i < 6; i++) {
            double a = 2 * Math.PI * i / 6;
            spike(out, seed, 1002 + i, c, v(Math.cos(a), Math.sin(a), 0.3), 14, 2, kg, left, SKIN_CROSS_SMALL);
        }
    }

    private static void zanhyo(List<Quad> out, int seed, double t, Params p) {
        // The caster's place is shed as a shell of ice chips; the likeness itself is drawn apart.
        double[] at = p.origin() != null ? p.origin() : v(0, 0, 0);
        // The shell of 12 chips bursts at tick 2.
        burst(out, seed, 1100, at, 12, 18, t, 2, p.left(t));
    }

    /** The frost on a body at its feet: a ring per stamp, then a tomb while frozen. */
    private static void freeze(List<Quad> out, int seed, double t, Params p) {
        double[] feet = p.target() != null ? p.target() : v(0, 0, 0);
        // A null stamp list counts as no stamps.
        double[] rings = p.rings() == null ? new double[0] : p.rings();
        double left = p.left(t);
        for (int r = 0; r < rings.length; r++) {
            double[] kg = growth(t, rings[r]);
            for (int i = 0; i < 6; i++) {
                // Each stamp adds a ring of six spikes 6 pixels out, 6 pixels higher than the last
                // and turned half a step.
                double a = 2 * Math.PI * (i + 0.5 * r) / 6;
                double[] base = add(feet, v(Math.cos(a) * 6, 2 + r * 6, Math.sin(a) * 6));
                spike(out, seed, 1200 + r * 6 + i, base, v(Math.cos(a), 0.8, Math.sin(a)), 8, 1.5, kg, left,
                        SKIN_FROST);
            }
        }
        // The tomb is only drawn once a break tick is set.
        if (!Double.isNaN(p.breakAt())) {
            // The tomb: crystals closing round the body from the feet up.
            double born = rings.length > 0 ? rings[rings.length - 1] : t;
            // Its eight crystals start half a tick apart and lean slightly inward. They alternate
            // between two skins.
            for (int i = 0; i < 8; i++) {
                double a = 2 * Math.PI * i / 8;
                spike(out, seed, 1300 + i, add(feet, v(Math.cos(a) * 7, 0, Math.sin(a) * 7)),
                        v(-Math.cos(a) * 0.2, 1, -Math.sin(a) * 0.2), 32, 5, growth(t, born + i * 0.5), left,
                        i % 2 == 0 ? SKIN_TOMB : SKIN_TOMB_SPIKE);
            }
        }
    }
}
