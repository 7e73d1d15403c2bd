package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The Geldschrank: pure maths for targeting, the coffin frame, the bolt flight,
 * the drain/blast clock and the sound cues.
 */
public final class GintoGeldschrankMath {
    private GintoGeldschrankMath() {
    }

    /** Targeting - identical to the kit's bolt rules. */
    public static final double RANGE = 24.0;
    public static final double CONE_DEG = 6.0;
    public static final double MIN_RANGE = 3.0;

    /* ---------------- coffin ----------------

     The cube side tracks the target's larger bounding dimension, clamped.
     CUBE_MODEL is the side the unscaled model renders at.*/

    public static final double CUBE_MODEL = 2.5;

    /** Padding over the target's larger bounding dimension, metres. */
    public static final double CUBE_PAD = 0.7;

    /** Clamp bounds of the cube side, metres. */
    public static final double CUBE_MIN = 2.5;
    public static final double CUBE_MAX = 6.0;

    /** Blade reference points, pixels. */
    public static final double BLADE_ROOT_PX = 3.0;
    public static final double BLADE_TIP_PX = 29.0;
    public static final double EMBED_PX = 15.0;

    /* ---------------- bolt ---------------- */

    /** Bolt speed, blocks/second. */
    public static final double BOLT_SPEED = 50.0;

    /* ---------------- phase 2 timeline (ginto_geldschrank_fire) ----------------*/

    public static final double GRAB = 0.14;
    public static final double IGNITE = 0.30;
    public static final double NOCK = 0.42;
    public static final double FULL_DRAW = 0.62;
    public static final double RELEASE = 0.70;

    public static final double FIRE_LEN = 1.20;
    public static final double BURST_LEN = 0.30;

    public static final double BOLT_STOP = 0.30;

    /** How long the bolt lives in flight, seconds. */
    public static final double BOLT_FLY_LEN = 0.20;

    /** Time after the hit at which the coffin has formed. */
    public static final double CUBE_FORM = 0.50;

    public static final double CUBE_HOLD_LEN = 2.00;

    /** Time after the hit at which the walls have risen. */
    public static final double WALLS_UP = 0.25;

    /* ---------------- phase 3 timeline (ginto_geldschrank_blast) ----------------*/

    /** Spacing and count of the drain pulses after the hit. */
    public static final double DRAIN_PULSE = 0.25;
    public static final int DRAIN_PULSES = 6;

    /** The flick releases the tube this long after the hit. */
    public static final double TRIGGER_AFTER_HIT = 1.5;
    public static final double FLICK_LEN = 1.2;
    public static final double FLICK_RELEASE = 0.65;
    public static final double FLICK_GRAB = 0.12;
    public static final double TUBE_APEX = 0.5;

    /** Delay from the tube strike to the blast. */
    public static final double IMPLODE = 0.45;
    public static final double BLAST_LEN = 2.0;
    public static final double DRAIN_LOOP_LEN = 0.8;
    public static final double DRAIN_END_LEN = 0.3;
    public static final double TAIL = 0.3;

    /**
     * Tube approach speed, blocks/second, with the flight time clamped to
     * {@link #TUBE_MIN}..{@link #TUBE_MAX} seconds.
     */
    public static final double TUBE_SPEED = 30.0;
    public static final double TUBE_MIN = 0.25;
    public static final double TUBE_MAX = 0.6;

    /** REI pulled per pulse on a player target, reduced to the remaining REI. */
    public static final double REI_PER_PULSE = 5.0;

    /** Damage dealt per pulse to a non-player target. */
    public static final double MOB_DAMAGE_PER_PULSE = 1.0;

    /** Blast damage for the target trapped in the coffin. */
    public static final double TRAPPED_DAMAGE = 24.0;

    /** Blast falloff and knockback. */
    public static final double BLAST_RADIUS = 4.5;
    public static final double BLAST_INNER = 1.5;
    public static final double DAMAGE_INNER = 14.0;
    public static final double DAMAGE_EDGE = 6.0;
    public static final double KNOCKBACK_UP = 0.6;
    public static final double KNOCKBACK_OUT = 1.0;
    public static final double SHAKE_RADIUS = 16.0;

    /* ---------------- geometry ---------------- */

    public static final double RIG_PX = 0.05859375;

    /** Bow hand, caster body-local metres. */
    public static final double[] BOW_POINT = {0.445, 1.1937, -0.7721};

    /** Bolt spawn, caster body-local metres. */
    public static final double[] BOLT_FROM = {0.2646, 0.9071, -1.6843};

    /** Tube spawn, caster body-local metres. */
    public static final double[] TUBE_FROM = {0.2484, 1.4785, -0.8136};

    /**
     * Drawn-string nock keys, RIG_PX units: each row is the time followed by two
     * xyz triples.
     */
    public static final double[][] NOCK_RIG_PX = {
            {0.42, 8.1063, 18.87, -2.9330, -1.3718, 22.3170, -30.1228},
            {0.47, 7.5090, 19.551, -2.8520, 2.8068, 25.3935, -30.8655},
            {0.52, 6.6843, 20.4357, -2.7321, 7.1740, 25.6117, -31.2622},
            {0.57, 6.0135, 21.1779, -2.6022, 10.9478, 24.3498, -31.0028},
            {0.62, 6.0770, 21.6097, -2.5727, 12.1186, 23.1031, -30.8970},
            {0.66, 7.9833, 22.3714, -2.4308, 8.1419, 19.8821, -31.3234},
            {0.70, 9.8930, 24.0237, -1.5582, 4.5162, 15.4804, -28.7446},
    };

    static double r3(double v) {
        return GintoKitMath.r3(v);
    }

    static double r4(double v) {
        return GintoKitMath.r4(v);
    }

    static Vec3 round4(Vec3 v) {
        return new Vec3(r4(v.x), r4(v.y), r4(v.z));
    }

    /* ---------------- targeting ---------------- */

    /** TARGET = an enemy the aim passes through; POINT = open ground ahead. */
    public enum Kind {TARGET, POINT}

    public record Target(Kind kind, String id, Vec3 feet, double w, double h, double d) {
    }

    public record Candidate(String id, Vec3 feet, double w, double h, boolean enemy, boolean alive) {
    }

    /**
     * Nearest live enemy inside the aim cone. A block hit, when there is one,
     * caps the search so nothing behind the block can be picked; with no enemy
     * the result is a point along the view ray.
     */
    public static Target resolveTarget(Vec3 eye, Vec3 look, List<Candidate> candidates, double blockHit) {
        Vec3 dir = look.normalize();
        Target best = null;
        for (Candidate c : candidates) {
            if (!c.enemy() || !c.alive()) {
                continue;
            }
            Vec3 centre = c.feet().add(0.0, c.h() / 2.0, 0.0);
            Vec3 to = centre.subtract(eye);
            double dist = to.length();
            // Candidates closer than 0.5 m are skipped, which also keeps normalize away from a
            // near-zero vector.
            if (dist > RANGE || dist < 0.5) {
                continue;
            }
            // The dot product is clamped to -1..1 because rounding can push it just outside, and
            // acos would then return NaN and the candidate would silently never match.
            double ang = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, to.normalize().dot(dir)))));
            if (ang > CONE_DEG) {
                continue;
            }
            // A candidate is dropped only when the block is nearer than its centre minus its
            // width, so a body partly in front of a wall can still be picked.
            if (!Double.isNaN(blockHit) && blockHit < dist - c.w()) {
                continue;
            }
            // Ties keep the first candidate in list order; best.d() is the rounded distance, so
            // two nearly equal distances compare after rounding.
            if (best == null || dist < best.d()) {
                best = new Target(Kind.TARGET, c.id(), c.feet(), c.w(), c.h(), r3(dist));
            }
        }
        if (best != null) {
            return best;
        }
        // blockHit is NaN when the ray hit no block; any number is the block distance along the
        // ray.
        boolean free = Double.isNaN(blockHit);
        // A block hit is clamped to MIN_RANGE..RANGE, so a wall at 1 m still yields a point 3 m
        // out; with no hit the point sits at full range.
        double d = free ? RANGE : Math.min(RANGE, Math.max(MIN_RANGE, blockHit));
        Vec3 p = eye.add(dir.scale(d));
        // With no block under the ray the point is dropped 1.25 m, so it lands lower than the bare
        // ray end; a block-hit point keeps its height. POINT targets carry no id and zero size.
        return new Target(Kind.POINT, null, new Vec3(r3(p.x), r3(free ? p.y - 1.25 : p.y), r3(p.z)), 0, 0, r3(d));
    }

    /* ---------------- coffin ---------------- */

    /** Cube side for a target, metres - the larger box dimension plus padding, clamped. */
    public static double cubeSize(double w, double h) {
        // Example: w 0.6, h 1.8 gives 1.8 + 0.7 = 2.5; a 6.5 m tall target clamps to 6.0.
        return r4(Math.min(CUBE_MAX, Math.max(CUBE_MIN, Math.max(w, h) + CUBE_PAD)));
    }

    public record Frame(double size, double scale, double yaw, Vec3 bottom, Vec3 centre,
                        Vec3 normal, Vec3 embed, Vec3 tip, Vec3 grip, Vec3 hiltEnd) {
    }

    /**
     * The box faces the caster: its normal points horizontally from the target
     * towards the caster, and the blade points are laid out along it.
     */
    public static Frame cubeFrame(Vec3 casterFeet, Vec3 targetFeet, double w, double h) {
        double s = cubeSize(w, h);
        Vec3 n = new Vec3(casterFeet.x - targetFeet.x, 0.0, casterFeet.z - targetFeet.z);
        // Caster and target standing on the same column give a zero horizontal vector; +Z is used
        // so normalize never sees zero length.
        n = n.length() < 1e-9 ? new Vec3(0, 0, 1) : n.normalize();
        Vec3 centre = targetFeet.add(0.0, s / 2.0, 0.0);
        // The embed point is the centre of the face turned towards the caster; tip lies 0.875 m
        // inside the cube, grip and hilt end outside it.
        Vec3 embed = centre.add(n.scale(s / 2.0));
        // Scale maps the unscaled 2.5 m model onto the side, so a 5.0 m cube renders at scale 2.0.
        return new Frame(s, r4(s / CUBE_MODEL),
                r4(Math.toDegrees(Math.atan2(-n.x, -n.z))),
                round4(targetFeet), round4(centre), round4(n),
                round4(embed),
                round4(embed.add(n.scale(-0.875))),
                round4(embed.add(n.scale(0.9375))),
                round4(embed.add(n.scale(1.25))));
    }

    /* ---------------- bolt ---------------- */

    public record Bolt(Vec3 from, Vec3 to, Vec3 dir, double dist, double release, double hit) {

        /** The bolt's position at kit-time {@code t}: null before release, then
         moving at {@link #BOLT_SPEED} until it reaches the end of its path. */
        public Vec3 at(double t) {
            if (t < release) {
                return null;
            }
            // Travel is capped at dist, so after the hit the bolt stays at its end point rather
            // than overshooting.
            return from.add(dir.scale(Math.min(dist, (t - release) * BOLT_SPEED)));
        }
    }

    /** Release-to-hit flight of the bolt towards the frame's tip. */
    public static Bolt boltFlight(Vec3 from, Frame frame) {
        Vec3 to = frame.tip();
        Vec3 v = to.subtract(from);
        double dist = v.length();
        // Flight is at least 0.08 s; a 10 m path gives 10 / 50 = 0.2 s, so hit = 0.70 + 0.2 = 0.9.
        return new Bolt(round4(from), to, round4(v.normalize()), r3(dist), RELEASE,
                r3(RELEASE + Math.max(0.08, dist / BOLT_SPEED)));
    }

    /** Tube flight seconds for a target distance {@code d}. */
    public static double tubeFlight(double d) {
        // Example: 12 m / 30 = 0.4 s; 3 m clamps up to 0.25 s and 24 m clamps down to 0.6 s. The
        // result is rounded to milliseconds.
        return Math.round(Math.min(TUBE_MAX, Math.max(TUBE_MIN, d / TUBE_SPEED)) * 1000.0) / 1000.0;
    }

    /* ---------------- clock ---------------- */

    public record Timeline(double release, double hit, double walls, double formed, double[] pulses,
                           double flickStart, double flickGrab, double flickRelease, double strike,
                           double blast, double tubeFlight, double facingFrom, double facingTo,
                           double done, double length) {
    }

    public static Timeline timeline(double hit, double flight) {
        double[] pulses = new double[DRAIN_PULSES];
        // Pulses start one spacing after the hit: with hit 0.9 they fall at 1.15, 1.4 ... 2.4.
        for (int k = 0; k < DRAIN_PULSES; k++) {
            pulses[k] = r3(hit + DRAIN_PULSE * (k + 1));
        }
        double flickRelease = r3(hit + TRIGGER_AFTER_HIT);
        // The flick starts FLICK_RELEASE before its release, so with hit 0.9 release is 2.4 and
        // start is 1.75; flickStart is also the facing start.
        double flickStart = r3(flickRelease - FLICK_RELEASE);
        // Strike follows release by the tube flight, then the blast by IMPLODE and done by
        // BLAST_LEN; length adds TAIL after done.
        double strike = r3(flickRelease + flight);
        double blast = r3(strike + IMPLODE);
        double done = r3(blast + BLAST_LEN);
        return new Timeline(RELEASE, hit, r3(hit + WALLS_UP), r3(hit + CUBE_FORM), pulses,
                flickStart, r3(flickStart + FLICK_GRAB),
                flickRelease, strike, blast, flight,
                flickStart, r3(flickStart + FLICK_LEN), done, r3(done + TAIL));
    }

    /**
     * One drain pulse: a player target loses REI, any other target takes
     * damage, and with no target the pulse does nothing.
     */
    public record Pulse(double t, double rei, double damage) {
    }

    public static List<Pulse> drainPulses(Timeline timeline, boolean target,
                                          boolean playerTarget, double targetRei) {
        List<Pulse> out = new ArrayList<>();
        // REI never goes negative: each pulse takes at most what remains, so a target with 12 REI
        // yields 5, 5, 2, then zeros.
        double rei = targetRei;
        for (double at : timeline.pulses()) {
            if (target && playerTarget) {
                double take = Math.min(REI_PER_PULSE, rei);
                rei -= take;
                out.add(new Pulse(at, r3(take), 0.0));
            } else {
                // A pulse is still emitted with no target so the list always has DRAIN_PULSES
                // entries at the same times.
                out.add(new Pulse(at, 0.0, target ? MOB_DAMAGE_PER_PULSE : 0.0));
            }
        }
        return out;
    }

    /** Damage at {@code distance} from the blast's centre: linear from inner to edge, then nothing. */
    public static double blastDamage(double distance, boolean trapped) {
        // The trapped target takes the flat amount whatever the distance.
        if (trapped) {
            return TRAPPED_DAMAGE;
        }
        if (distance > BLAST_RADIUS) {
            return 0.0;
        }
        if (distance <= BLAST_INNER) {
            return DAMAGE_INNER;
        }
        // Example: at 3.0 m, 14 + (6 - 14) * 1.5 / 3 = 10.
        return r3(DAMAGE_INNER + (DAMAGE_EDGE - DAMAGE_INNER) * (distance - BLAST_INNER) / (BLAST_RADIUS - BLAST_INNER));
    }

    /* ---------------- rig conversion ---------------- */

    /** Feet + yaw + body-local metres -> world point. */
    public static Vec3 casterPoint(Vec3 feet, double yaw, double[] p) {
        return GintoKitMath.casterPoint(feet, yaw, p[0], p[1], p[2]);
    }

    /**
     * Drawn-string nock at kit-time {@code t}, in metres: holds the first key
     * before it, interpolates linearly between keys, then holds the last key.
     */
    public static Vec3[] nockLocal(double t) {
        double[][] n = NOCK_RIG_PX;
        // Before the first key and after the last the nock is held, so any time maps to a point.
        if (t <= n[0][0]) {
            return nockRow(n[0], n[0], 0);
        }
        for (int i = 0; i + 1 < n.length; i++) {
            if (t <= n[i + 1][0]) {
                // The search relies on the rows being sorted by time; equal adjacent times would
                // divide by zero.
                return nockRow(n[i], n[i + 1], (t - n[i][0]) / (n[i + 1][0] - n[i][0]));
            }
        }
        return nockRow(n[n.length - 1], n[n.length - 1], 0);
    }

    private static Vec3[] nockRow(double[] a, double[] b, double u) {
        double[] m = new double[7];
        for (int i = 1; i < 7; i++) {
            // Column 0 is the time and is left unset; columns 1-6 become two points in metres.
            m[i] = (a[i] + (b[i] - a[i]) * u) * RIG_PX;
        }
        return new Vec3[]{new Vec3(m[1], m[2], m[3]), new Vec3(m[4], m[5], m[6])};
    }

    /** Display euler, degrees, that points the blade along {@code dir}. */
    public static double[] bladeEuler(Vec3 dir) {
        Vec3 u = dir.normalize();
        // Pitch comes from acos of the vertical part, so a straight-up direction gives 0 and
        // horizontal gives -90.
        return new double[]{r4(-Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, u.y))))),
                r4(Math.toDegrees(Math.atan2(-u.x, -u.z))), 0.0};
    }

    /** Display euler, degrees, for a body travelling along {@code dir}. */
    public static double[] travelEuler(Vec3 dir) {
        Vec3 u = dir.normalize();
        // Unlike bladeEuler, pitch here is asin of the vertical part, so horizontal travel gives
        // 0.
        return new double[]{r4(Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, u.y))))),
                r4(Math.toDegrees(Math.atan2(-u.x, -u.z))), 0.0};
    }

    /* ---------------- sounds ---------------- */

    public record SoundEvent(String sound, boolean kit, double at, double end) {
    }

    /** The cast's sound cues, sorted by start time. */
    public static List<SoundEvent> soundEvents(Timeline tl) {
        // A loop carries `end` so it can be stopped; one-shots carry NaN.
        List<SoundEvent> s = new ArrayList<>(List.of(
                new SoundEvent("draw", true, GRAB, Double.NaN),
                new SoundEvent("seele_ignite", true, IGNITE, Double.NaN),
                new SoundEvent("seele_hum_loop", true, r3(IGNITE + 0.15), RELEASE),
                new SoundEvent("fire", false, RELEASE, Double.NaN),
                new SoundEvent("cube", false, tl.hit(), Double.NaN),
                new SoundEvent("drain_loop", false, tl.walls(), tl.strike()),
                new SoundEvent("draw", true, tl.flickGrab(), Double.NaN),
                new SoundEvent("flick", false, tl.flickRelease(), Double.NaN),
                new SoundEvent("toss", true, tl.flickRelease(), Double.NaN),
                new SoundEvent("crack", true, tl.strike(), Double.NaN),
                new SoundEvent("seele_dissolve", true, tl.strike(), Double.NaN),
                new SoundEvent("implode", false, tl.blast(), Double.NaN),
                new SoundEvent("blast", false, tl.blast(), Double.NaN)));
        // The sort is stable, so cues sharing a start time keep their listed order.
        s.sort((a, b) -> Double.compare(a.at(), b.at()));
        return s;
    }
}
