/*
 * Computes the timing and geometry of an eight-pillar ring volley around a target hitbox, plus an
 * optional crush in which torn ground slabs are pulled onto the target. Hitbox sizes set the ring
 * radius and the pillar and arrow scale. bowLine places each pillar's grip and nock, and volley
 * and crushVolley turn those into straight shots or Bezier arcs in draw order, relative to the
 * target's feet at the origin. planCrush reuses the crush arcs with a Terrain view to assign torn
 * blocks to pillars, and slabTimes, shellPose and slabPose then give each slab's pose at any time.
 * Every pseudo-random value comes from a sine hash of the pillar index.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Quincy's {@code Quale kreis} timing and geometry. Nothing here touches the world
 * directly: terrain is read through {@link Terrain}, and every value is derived
 * deterministically from the hitbox, the pillar index and the bearing.
 *
 * <p>Most results are rounded to three decimals through {@link #r3} so that every
 * side computing the same plan arrives at the same numbers.</p>
 */
public final class QualKreisMath {

    /**
     * Static helpers only, so the constructor is private and never called.
     */
    private QualKreisMath() {
    }

    // --- Lane layout ---

    /** Pillars in the volley. The arrow draw order rides on it. */
    public static final int PILLARS = 8;

    /** Degrees between adjacent pillars around the ring. */
    public static final double STEP_DEG = 360.0 / PILLARS;

    /** Gap added beyond the hitbox half-span before the ring is scaled. */
    public static final double CLEARANCE = 3.0;

    /**
     * Multiplies the hitbox half-span plus CLEARANCE in ringRadius, so the ring grows three blocks
     * for every block of extra half-span.
     */
    public static final double RADIUS_SCALE = 3.0;

    /** Largest bow lean, in degrees, either way. */
    public static final double MAX_LEAN = 20.0;

    /**
     * SIZE_SCALE and THICK_WIDTH set the horizontal pillar and arrow scale in pillarScaleXZ.
     * MIN_HEIGHT and HEIGHT_FACTOR give the pillar height, and AUTHORED_HEIGHT and AUTHORED_GRIP
     * are the unscaled height and grip height that pillarScaleV maps onto it.
     */
    public static final double SIZE_SCALE = 2.0;
    public static final double MIN_HEIGHT = 7.0;
    public static final double HEIGHT_FACTOR = 3.8;
    public static final double AUTHORED_HEIGHT = 3.5;
    public static final double AUTHORED_GRIP = 1.75;

    /** The nock rides this far back from the grip, before horizontal scaling. */
    public static final double AUTHORED_NOCK_Z = 0.25;

    /** Authored arrow length, scaled by {@link #arrowScale}. */
    public static final double ARROW_LENGTH = 1.75;

    public static final double THICK_WIDTH = 1.2;
    /**
     * Fractions of the pillar height at which strandEnds anchors each strand, chosen by the parity
     * of the pillar index.
     */
    public static final double[] STRAND_HEIGHTS = {0.42, 0.7};

    /** Aim point height as a fraction of the hitbox height. */
    public static final double AIM_HEIGHT = 0.55;

    /** 3 ∤ 8, one orbit. */
    public static final int STAR_STEP = 3;

    public static final double STRAND_SPAN = 7.5;
    public static final double THRUST = 0.3;
    public static final double WINDUP_END = 0.5;

    // --- Lane timings, seconds from the cast click ---

    /** First of the 8 pillars surfaces ({@value}s). */
    public static final double ERUPT = 0.5;

    /**
     * The ERUPT, STRAND and FORM staggers multiply the pillar index k, so those beats sweep around
     * the ring, while VOLLEY_STAGGER multiplies the draw order instead.
     */
    public static final double ERUPT_STAGGER = 0.025;
    public static final double ERUPT_LEN = 0.4;
    public static final double SWAY_LEN = 1.6;
    public static final double STRAND = 0.9;
    public static final double STRAND_STAGGER = 0.03;
    public static final double STRAND_SNAP_LEN = 0.25;
    public static final double STRAND_HOLD_LEN = 0.8;
    public static final double STRAND_FADE_LEN = 0.3;
    public static final double FORM = 1.9;
    public static final double FORM_STAGGER = 0.02;
    public static final double FORM_LEN = 0.7;
    public static final double FORM_BEND0 = 0.12;
    public static final double FORM_BEND1 = 0.42;
    public static final double AIM_LEN = 0.6;

    /** Cascade start. */
    public static final double RELEASE = 3.0;

    /** Delay between consecutive releases in draw order. */
    public static final double VOLLEY_STAGGER = 0.03;

    public static final double PILLAR_RELEASE_LEN = 0.5;
    /**
     * Also bounds castArm, where 0.8s spans sixteen 0.05s keyframe gaps.
     */
    public static final double CAST_LEN = 0.8;
    public static final double CASTER_RELEASE_LEN = 0.5;
    public static final double FILAMENT_LEN = 0.8;

    /** Base arrow speed, blocks per second. */
    public static final double ARROW_SPEED = 40.0;

    /**
     * Spread of each pillar's speed around the base speed: arrowSpeedFactor ranges from 0.75 up to
     * just under 1.25, so base speeds run from 30 to just under 50 blocks per second.
     */
    public static final double ARROW_SPEED_VAR = 0.25;
    public static final double HIT_LEN = 0.3;
    public static final double END = 3.8;
    public static final double IMPACT_LEN = 0.7;
    /**
     * Bounds on how far past the ring radius a crush arrow strikes, blended by arrowRange in
     * strikeRadius.
     */
    public static final double PAST_RING_MIN = 0.5;
    public static final double PAST_RING_MAX = 4.5;
    public static final double EMBED = 0.45;
    /**
     * Angle below the horizontal of the land direction that crush arrows take into the ground.
     */
    public static final double EMBED_ANGLE_DEG = 30.0;

    /** Crush aim clearance above the top of the hitbox. */
    public static final double CLEAR_HEAD = 0.8;

    public static final double CRUSH_ARROW_SPEED = 60.0;
    public static final double TURN_LEN = 0.2;
    public static final double SHAKE_LEN = 0.3;
    /**
     * Shake amplitude in blocks and angle in degrees used by slabPose during the shake phase, cut
     * to a quarter once the shake ends.
     */
    public static final double SHAKE_AMP = 0.14;
    public static final double SHAKE_DEG = 8.0;
    /**
     * slabVariation makes size 0.75 + 0.55 × hash, so sizes run from SIZE_MIN up to just under
     * 1.3.
     */
    public static final double SIZE_MIN = 0.75;
    public static final double SIZE_MAX = 1.3;
    public static final double ARRIVE_SPREAD = 0.23;
    /**
     * Shortest pull time slabTimes allows between attract and arrive, unless CRUSH caps arrive
     * first.
     */
    public static final double MIN_PULL = 0.17;
    public static final double LENS_RADIUS = 1.2;
    public static final double DEEP_RADIUS = 0.9;
    /**
     * planCrush keeps a slab only when it owns at least MIN_BLOCKS blocks, and crushes only when
     * at least MIN_SLABS slabs qualify.
     */
    public static final int MIN_BLOCKS = 3;
    public static final int MIN_SLABS = 5;
    /**
     * Largest height, in blocks, of the anchor above the top face of the block beneath it for
     * planCrush to count it as grounded.
     */
    public static final double MAX_GROUND_GAP = 1.5;
    public static final float MAX_HARDNESS = 50.0F;
    public static final double LIFT_TILT_DEG = 12.0;
    /**
     * Latest time any slab may arrive on the shell, because slabTimes caps arrive at this value.
     */
    public static final double CRUSH = 4.835;
    /**
     * slabPose returns null from this time on.
     */
    public static final double HOLD_END = 6.035;
    public static final double CRUMBLE_LEN = 0.5;
    public static final double RESTORE = 6.535;
    public static final double SHELL_GAP = 0.2;
    /**
     * Indexed by k % 2, so even and odd pillars alternate shell distance and roll.
     */
    public static final double[] SHELL_JITTER = {0.0, 0.32};
    public static final double[] SHELL_TILT_DEG = {10.0, -14.0};
    /**
     * Cap on how many owned blocks one slab keeps, taken in the order its columns were scanned.
     */
    public static final int MAX_SLAB_BLOCKS = 32;
    public static final float ARROW_DAMAGE = 4.5F;
    public static final float CRUSH_DAMAGE = 36.0F;

    /** Ticks per second used by {@link #ticks}. */
    public static final double TICKS_PER_SECOND = 20.0;

    /**
     * Multiplies degrees into radians, as its uses before sin and cos show, and divides radians
     * back into degrees in bowLeanTo.
     */
    private static final double DEG = 0.017453292519943295;

    // --- Hitbox ---

    public record Hitbox(double width, double depth, double height) {
        /**
         * Non-finite sizes fall back to defaults and finite ones are clamped to [0.1, 64]. A
         * missing depth copies the already-clamped width, so a NaN depth on a 2-wide box gives a 2
         * by 2 footprint.
         */
        public Hitbox {
            width = QualKreisMath.finite(width, 0.6, 0.1, 64.0);
            depth = QualKreisMath.finite(depth, width, 0.1, 64.0);
            height = QualKreisMath.finite(height, 1.8, 0.1, 64.0);
        }

        /**
         * The larger horizontal extent, so the ring and the shell clear a box whatever its facing.
         */
        public double span() {
            return Math.max(width, depth);
        }
    }

    /**
     * Default 0.6-wide hitbox: 3 × (0.3 + 3) = 9.9 blocks from the target axis to each pillar
     * foot.
     */
    public static double ringRadius(Hitbox hb) {
        return RADIUS_SCALE * (hb.span() / 2.0 + CLEARANCE);
    }

    /**
     * A 1.8-high target gives 3.8 × 1.8 = 6.84, which is raised to the floor of 7.
     */
    public static double pillarHeight(Hitbox hb) {
        return Math.max(MIN_HEIGHT, HEIGHT_FACTOR * hb.height());
    }

    /**
     * Vertical stretch of the model: a 7-high pillar is 7 / 3.5 = 2.
     */
    public static double pillarScaleV(Hitbox hb) {
        return pillarHeight(hb) / AUTHORED_HEIGHT;
    }

    public static double pillarScaleXZ(Hitbox hb) {
        // Widths up to THICK_WIDTH keep the base factor 2. A 2.4-wide target doubles it to 4.
        return SIZE_SCALE * Math.max(1.0, hb.width() / THICK_WIDTH);
    }

    public static double arrowScale(Hitbox hb) {
        return pillarScaleXZ(hb);
    }

    /**
     * Default hitbox: 1.75 × 2 = 3.5 blocks.
     */
    public static double arrowLength(Hitbox hb) {
        return ARROW_LENGTH * arrowScale(hb);
    }

    public static double aimHeight(Hitbox hb) {
        return AIM_HEIGHT * hb.height();
    }

    /**
     * Same width ratio as pillarScaleXZ but without SIZE_SCALE, so it stays 1 for targets no wider
     * than THICK_WIDTH.
     */
    public static double impactScale(Hitbox hb) {
        return Math.max(1.0, hb.width() / THICK_WIDTH);
    }

    // --- Volley order ---

    /** Pillar that fires at the given position in the draw order. */
    public static int volleyK(int order) {
        // Because 3 and 8 share no factor, order 0 to 7 gives pillars 0, 3, 6, 1, 4, 7, 2, 5, and
        // each pillar fires exactly once.
        return order * STAR_STEP % PILLARS;
    }

    /** Position in the draw order of the given pillar. */
    public static int volleyOrder(int k) {
        // Inverts volleyK by search, so pillar 1 maps to order 3. An index outside 0 to 7 finds no
        // match and falls back to 0.
        for (int i = 0; i < PILLARS; i++) {
            if (volleyK(i) == k) {
                return i;
            }
        }
        return 0;
    }

    // --- Small deterministic randomness ---

    private static double hash(double a, double b, double c, double k, double s) {
        // Fractional part of a scaled sine, giving a value in [0, 1). The salt s separates the
        // values drawn for one pillar k.
        double x = Math.sin(k * a + s * b + c) * 43758.5453;
        return x - Math.floor(x);
    }

    /**
     * Deterministic per-slab random value; both sides compute it identically.
     */
    private static double rand(int slab, int i, int s) {
        // Same sine-fraction scheme as hash, keyed by slab, block index i and salt s, so crumble
        // pieces need no shared random source.
        double v = Math.sin((i + 1) * 12.9898 + s * 78.233 + slab * 3.1) * 43758.5453;
        return v - Math.floor(v);
    }

    public static double arrowSpeedFactor(int k) {
        // Maps a hash in [0, 1) to [0.75, 1.25), which gives each pillar a fixed speed jitter.
        return r3(1.0 + ARROW_SPEED_VAR * (2.0 * hash(91.7, 47.3, 0.25, k, 1.0) - 1.0));
    }

    public static double arrowRange(int k) {
        return r3(hash(91.7, 47.3, 0.25, k, 2.0));
    }

    public static double strikeRadius(Hitbox hb, int k) {
        // Default hitbox: 9.9 + 0.5 + 4 × range, so strikes land between 10.4 and 14.4 blocks from
        // the axis.
        return ringRadius(hb) + PAST_RING_MIN + (PAST_RING_MAX - PAST_RING_MIN) * arrowRange(k);
    }

    /**
     * Per-pillar slab traits: size and its normalised hash, the lens, deep and third radii for the
     * three tear layers, lift height and duration, tumble axis and angle, hold time and preferred
     * arrival time.
     */
    public record SlabVariation(double size, double sizeNorm, double lens, double deep, double third, double lift,
            double liftLen, Vec3 tumbleAxis, double tumbleDeg, double hold, double arrive) {
    }

    public static SlabVariation slabVariation(int k) {
        // Every trait uses the same hash seeds with its own salt, so traits stay fixed per pillar
        // and independent of one another.
        double sizeN = hash(127.1, 311.7, 0.5, k, 1.0);
        double size = r3(SIZE_MIN + 0.55 * sizeN);
        double ax = hash(127.1, 311.7, 0.5, k, 4.0) - 0.5;
        double ay = hash(127.1, 311.7, 0.5, k, 5.0) - 0.5;
        double az = hash(127.1, 311.7, 0.5, k, 6.0) - 0.5;
        double an = Math.sqrt(ax * ax + ay * ay + az * az);
        // Guards the normalisation below: a near-zero random vector would divide by almost
        // nothing, so the components are left unscaled instead.
        if (an < 1e-09) {
            an = 1.0;
        }
        // third is nonzero only for sizes above 1.2. With it zero, planCrush admits a third layer
        // only at distance exactly zero. arrive sits at 4.835 for the largest slabs and drops by
        // up to about 0.26 for the smallest, so small slabs are pulled in first.
        return new SlabVariation(size, r3(sizeN), r3(1.2 * size), r3(0.9 * size), size > 1.2 ? r3(0.5 * size) : 0.0,
                r3(0.35 + 0.8 * hash(127.1, 311.7, 0.5, k, 2.0)), r3(0.14 + 0.14 * hash(127.1, 311.7, 0.5, k, 3.0)),
                new Vec3(r3(ax / an), r3(ay / an), r3(az / an)), r3(30.0 + 60.0 * hash(127.1, 311.7, 0.5, k, 7.0)),
                r3(0.06 * hash(127.1, 311.7, 0.5, k, 9.0)),
                r3(4.835 - 0.23 * (1.0 - sizeN) - 0.03 * hash(127.1, 311.7, 0.5, k, 8.0) * (1.0 - sizeN)));
    }

    // --- Ring geometry ---

    public static double bearingDeg(int k, double bearing0) {
        // Pillars sit 45 degrees apart starting from bearing0.
        return bearing0 + STEP_DEG * k;
    }

    /**
     * Bearing 0 points along +z and bearing 90 along +x. With default sizes, pillar 2 at bearing0
     * 0 stands at (9.9, 0, 0).
     */
    public static Vec3 footOffset(Hitbox hb, int k, double bearing0) {
        double r = ringRadius(hb);
        double b = bearingDeg(k, bearing0) * DEG;
        return new Vec3(r * Math.sin(b), 0.0, r * Math.cos(b));
    }

    /**
     * Unit vector from the pillar foot toward the ring centre, the negation of footOffset's
     * direction.
     */
    public static Vec3 inward(int k, double bearing0) {
        double b = bearingDeg(k, bearing0) * DEG;
        return new Vec3(-Math.sin(b), 0.0, -Math.cos(b));
    }

    public static double bearingTo(Vec3 anchor, Vec3 point) {
        // Uses the same sin-on-x, cos-on-z convention as footOffset, so feeding it a pillar foot
        // relative to the anchor gives back that pillar's bearing.
        return Math.toDegrees(Math.atan2(point.x - anchor.x, point.z - anchor.z));
    }

    /**
     * Lean in degrees that points the bow line from the grip at the given reach and
     * height, found by bisection within {@link #MAX_LEAN}.
     */
    public static double bowLeanTo(Hitbox hb, double reach, double height) {
        // Grip height g above the foot at zero lean, before the lean is applied.
        double g = AUTHORED_GRIP * pillarScaleV(hb);
        double lo = -MAX_LEAN * DEG;
        double hi = MAX_LEAN * DEG;
        // Same-signed errors at both limits mean no root within ±20 degrees, so the limit with the
        // smaller error is returned.
        if (leanError(g, reach, height, lo) * leanError(g, reach, height, hi) > 0.0) {
            return Math.abs(leanError(g, reach, height, lo)) < Math.abs(leanError(g, reach, height, hi))
                    ? -MAX_LEAN : MAX_LEAN;
        }
        // Sixty halvings of a 40-degree bracket reach far below double precision before the result
        // is rounded to three decimals. Default hitbox: g = 3.5, reach 9.9 and height 0.99 settle
        // near 14.9 degrees.
        for (int i = 0; i < 60; i++) {
            double m = (lo + hi) / 2.0;
            if (leanError(g, reach, height, lo) * leanError(g, reach, height, m) <= 0.0) {
                hi = m;
            } else {
                lo = m;
            }
        }
        // Midpoint converted back to degrees and rounded, so both sides agree on the lean.
        return r3((lo + hi) / 2.0 / DEG);
    }

    private static double leanError(double g, double reach, double height, double a) {
        double s = Math.sin(a);
        double c = Math.cos(a);
        // Dot product of the grip-to-target vector with the tilted pillar axis, in the plane of
        // reach and height. It is zero when the target lies along the bow line, which runs
        // perpendicular to that axis.
        return c * (height - g * c) + s * (reach - g * s);
    }

    public static double bowLean(Hitbox hb, boolean crush) {
        // A crush aims over the head, CLEAR_HEAD above the hitbox top, while a normal volley aims
        // at AIM_HEIGHT of the body.
        return crush ? bowLeanTo(hb, ringRadius(hb), hb.height() + CLEAR_HEAD)
                : bowLeanTo(hb, ringRadius(hb), aimHeight(hb));
    }

    /**
     * Grip and nock points of one pillar, the unit bow direction and the lean in degrees that
     * produced them.
     */
    public record BowLine(Vec3 grip, Vec3 nock, Vec3 dir, double leanDeg) {
    }

    public static BowLine bowLine(Hitbox hb, int k, double bearing0, boolean crush, double footY) {
        double lean = bowLean(hb, crush);
        double a = lean * DEG;
        double g = AUTHORED_GRIP * pillarScaleV(hb);
        double n = AUTHORED_NOCK_Z * pillarScaleXZ(hb);
        Vec3 in = inward(k, bearing0);
        Vec3 foot = footOffset(hb, k, bearing0).add(0.0, footY, 0.0);
        // A positive lean tips the pillar axis toward the centre and tilts the bow direction
        // downward, keeping the two perpendicular.
        Vec3 axis = new Vec3(Math.sin(a) * in.x, Math.cos(a), Math.sin(a) * in.z);
        Vec3 dir = new Vec3(Math.cos(a) * in.x, -Math.sin(a), Math.cos(a) * in.z);
        Vec3 grip = foot.add(axis.scale(g));
        // The nock sits behind the grip along the bow direction, 0.25 × horizontal scale, which is
        // 0.5 for default sizes.
        return new BowLine(grip, grip.subtract(dir.scale(n)), dir, lean);
    }

    // --- Volley ---

    public record Shot(int k, int order, double release, double speed, double arrive, Vec3 from, Vec3 dir,
            double travel, Vec3 impact) {
    }

    public static List<Shot> volley(Hitbox hb, double bearing0, double[] footY) {
        List<Shot> out = new ArrayList<>(PILLARS);
        // Aim point on the target's vertical axis, in coordinates with the target's feet at the
        // origin.
        Vec3 aim = new Vec3(0.0, aimHeight(hb), 0.0);
        for (int i = 0; i < PILLARS; i++) {
            int k = volleyK(i);
            BowLine line = bowLine(hb, k, bearing0, false, footAt(footY, k));
            // Falls back to the bow direction when the nock coincides with the aim point.
            Vec3 dir = safeNormalize(aim.subtract(line.nock()), line.dir());
            Vec3 tip0 = line.nock().add(dir.scale(arrowLength(hb)));
            // Travel is measured from the arrow tip, not the nock. It is zero when the tip already
            // sits inside the box or the ray misses.
            double travel = rayBox(tip0, dir, hb);
            double release = r3(RELEASE + VOLLEY_STAGGER * i);
            double speed = r3(ARROW_SPEED * arrowSpeedFactor(k));
            // Arrival adds the flight time: 5 blocks at 40 blocks per second lands 0.125s after
            // release.
            out.add(new Shot(k, i, release, speed, r3(release + travel / speed), line.nock(), dir, r3(travel),
                    tip0.add(dir.scale(travel))));
        }
        return out;
    }

    /**
     * Distance along the ray to the hitbox (centred on the origin, feet at y = 0), or
     * 0 when the ray misses or starts inside.
     */
    public static double rayBox(Vec3 o, Vec3 d, Hitbox hb) {
        // Slab test on an axis-aligned box. Example: origin (5, 1, 0) heading (-1, 0, 0) on a
        // 0.6-wide box enters the x slab at 4.7 and leaves at 5.3, so it returns 4.7.
        double hw = hb.width() / 2.0;
        double hd = hb.depth() / 2.0;
        double[] lo = {-hw, 0.0, -hd};
        double[] hi = {hw, hb.height(), hd};
        double[] origin = {o.x, o.y, o.z};
        double[] dir = {d.x, d.y, d.z};
        // Starting t0 at 0 ignores hits behind the origin and makes an origin inside the box
        // return 0.
        double t0 = 0.0;
        double t1 = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            // A ray parallel to an axis can only hit if its origin already lies between that
            // axis's faces.
            if (Math.abs(dir[i]) < 1e-09) {
                if (origin[i] < lo[i] || origin[i] > hi[i]) {
                    return 0.0;
                }
            } else {
                double a = (lo[i] - origin[i]) / dir[i];
                double b = (hi[i] - origin[i]) / dir[i];
                if (a > b) {
                    double swap = a;
                    a = b;
                    b = swap;
                }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) {
                    return 0.0;
                }
            }
        }
        return t0;
    }

    /**
     * One crush arrow: the Bezier control points in path, the land direction it enters the ground
     * along, the strike point, where its nock ends, the sampled curve length, and heightAtAxis,
     * the y where the curve stops closing on the centre axis (NaN if it never does).
     */
    public record CrushShot(int k, int order, double release, double speed, double embed, Vec3 from, Vec3 dir,
            Vec3 land, Vec3 strike, Vec3 nockEnd, Vec3[] path, double travel, double heightAtAxis) {
    }

    public interface Terrain {
        /**
         * planCrush reads Integer.MIN_VALUE as no surface found, and treats the returned y as the
         * top block, placing ground level at y + 1.
         */
        int surfaceY(int x, int z, int fromY);

        /**
         * Whether planCrush may tear out the block at this position. A non-tearable top block ends
         * the search down that column.
         */
        boolean tearable(int x, int y, int z);
    }

    public static List<CrushShot> crushVolley(Hitbox hb, double bearing0, double[] footY, double[] strikeY) {
        List<CrushShot> out = new ArrayList<>(PILLARS);
        double ea = EMBED_ANGLE_DEG * DEG;
        for (int i = 0; i < PILLARS; i++) {
            int k = volleyK(i);
            BowLine line = bowLine(hb, k, bearing0, true, footAt(footY, k));
            Vec3 in = inward(k, bearing0);
            double sr = strikeRadius(hb, k);
            // inward points from the pillar toward the centre, so scaling it by the strike radius
            // from the origin puts the strike on the far side of the ring from pillar k.
            Vec3 strike = new Vec3(in.x * sr, footAt(strikeY, k), in.z * sr);
            Vec3 land = new Vec3(in.x * Math.cos(ea), -Math.sin(ea), in.z * Math.cos(ea));
            // The nock stops 0.55 arrow lengths back along the land direction, leaving the tip
            // driven past the strike point.
            Vec3 nockEnd = strike.subtract(land.scale(0.55 * arrowLength(hb)));
            double chord = nockEnd.distanceTo(line.nock());
            // The inner control points leave the nock along the bow direction and enter nockEnd
            // along the land direction, each 35% of the straight chord away, so the curve meets
            // both directions smoothly.
            Vec3[] path = {line.nock(), line.nock().add(line.dir().scale(0.35 * chord)),
                    nockEnd.subtract(land.scale(0.35 * chord)), nockEnd};
            double travel = 0.0;
            Vec3 prev = line.nock();
            double prevR = horizontal(prev);
            double axisH = Double.NaN;
            // Sample the curve for its length and the height where it starts moving outward again.
            for (int j = 1; j <= 48; j++) {
                Vec3 p = bezier(path, j / 48.0);
                double r = horizontal(p);
                travel += p.distanceTo(prev);
                // j > 1 skips the first segment so the nock's own radius never decides the turn.
                // axisH takes the previous sample, the one nearest the centre axis.
                if (Double.isNaN(axisH) && r > prevR && j > 1) {
                    axisH = r3(prev.y);
                }
                prev = p;
                prevR = r;
            }
            double release = r3(RELEASE + VOLLEY_STAGGER * i);
            // Crush arrows use the same per-pillar factor as the normal volley on a higher base
            // speed.
            double speed = r3(CRUSH_ARROW_SPEED * arrowSpeedFactor(k));
            out.add(new CrushShot(k, i, release, speed, r3(release + travel / speed), line.nock(), line.dir(), land,
                    strike, nockEnd, path, r3(travel), axisH));
        }
        return out;
    }

    public static Vec3 bezier(Vec3[] p, double u) {
        // Cubic Bernstein form. Parameters outside [0, 1] are clamped, so the curve never extends
        // past its end points.
        double t = Math.clamp(u, 0.0, 1.0);
        double s = 1.0 - t;
        double b0 = s * s * s;
        double b1 = 3.0 * s * s * t;
        double b2 = 3.0 * s * t * t;
        double b3 = t * t * t;
        return new Vec3(b0 * p[0].x + b1 * p[1].x + b2 * p[2].x + b3 * p[3].x,
                b0 * p[0].y + b1 * p[1].y + b2 * p[2].y + b3 * p[3].y,
                b0 * p[0].z + b1 * p[1].z + b2 * p[2].z + b3 * p[3].z);
    }

    public static Vec3 bezierTangent(Vec3[] p, double u) {
        double t = Math.clamp(u, 0.0, 1.0);
        double s = 1.0 - t;
        Vec3 d = p[1].subtract(p[0]).scale(3.0 * s * s).add(p[2].subtract(p[1]).scale(6.0 * s * t))
                .add(p[3].subtract(p[2]).scale(3.0 * t * t));
        // A vanishing derivative falls back to straight down instead of returning NaN.
        return safeNormalize(d, new Vec3(0.0, -1.0, 0.0));
    }

    // --- Per-pillar beats ---

    public static double eruptAt(int k) {
        // Pillar 7 erupts at 0.5 + 7 × 0.025 = 0.675s.
        return r3(ERUPT + ERUPT_STAGGER * k);
    }

    public static double formAt(int k) {
        return r3(FORM + FORM_STAGGER * k);
    }

    public static double releaseAt(int k) {
        // Uses the draw order, not k: pillar 1 is fourth to fire, at 3.0 + 3 × 0.03 = 3.09s.
        return r3(RELEASE + VOLLEY_STAGGER * volleyOrder(k));
    }

    public static double strandSnapAt(int k) {
        return r3(STRAND + STRAND_STAGGER * k);
    }

    public static double strandFadeAt(int k) {
        return formAt(k);
    }

    public static Vec3[] strandEnds(Hitbox hb, int k, double bearing0, double[] footY) {
        // Each strand joins pillar k to the next, wrapping 7 back to 0, so eight strands close the
        // ring.
        int next = (k + 1) % PILLARS;
        // Even pillars use 0.42 and odd ones 0.7 of the height: 2.94 or 4.9 blocks on a 7-high
        // pillar. Each end adds its own pillar's foot height.
        double y = STRAND_HEIGHTS[k % 2] * pillarHeight(hb);
        Vec3 a = footOffset(hb, k, bearing0).add(0.0, footAt(footY, k) + y, 0.0);
        Vec3 b = footOffset(hb, next, bearing0).add(0.0, footAt(footY, next) + y, 0.0);
        return new Vec3[]{a, b};
    }

    public static double leanFactor(double secondsSinceForm) {
        // Smoothstep ramp starting 0.12s after forming and lasting 0.3s. At 0.27s, u = 0.5 and the
        // factor is 0.5.
        double u = (secondsSinceForm - FORM_BEND0) / 0.3;
        u = Math.clamp(u, 0.0, 1.0);
        return u * u * (3.0 - 2.0 * u);
    }

    // --- Crush planning ---

    public record Slab(int k, Vec3 strike, Vec3 out, List<BlockPos> blocks) {
    }

    /**
     * crush is set only when the anchor is grounded and at least MIN_SLABS slabs qualify, and
     * count is the number of qualifying slabs.
     */
    public record Plan(boolean crush, boolean grounded, int count, List<Slab> slabs) {
    }

    /**
     * Picks the blocks each pillar's arrow tears up. A block reached by several
     * arrows goes to the closest one (lower pillar index on ties). The crush only
     * happens when the anchor is grounded and enough slabs have enough blocks.
     */
    public static Plan planCrush(Terrain terrain, Hitbox hb, Vec3 anchor, double bearing0) {
        int ax = floor(anchor.x);
        int az = floor(anchor.z);
        // Surface searches start two blocks above the anchor so ground just above the feet is
        // still found. Strike columns start two blocks higher still.
        int searchFrom = floor(anchor.y) + 2;
        int under = terrain.surfaceY(ax, az, searchFrom);
        // Grounded means a surface exists beneath the anchor and the feet are at most 1.5 blocks
        // above its top face.
        boolean grounded = under != Integer.MIN_VALUE && anchor.y - (under + 1) <= MAX_GROUND_GAP;
        double[] flat = new double[PILLARS];
        // All-zero foot and strike heights: only the horizontal strike positions are used here,
        // offset onto the anchor below.
        List<CrushShot> shots = crushVolley(hb, bearing0, flat, flat);
        Map<Long, double[]> owner = new HashMap<>();
        Map<Integer, List<double[]>> candidates = new HashMap<>();
        Map<Integer, Vec3> strikes = new HashMap<>();
        for (CrushShot shot : shots) {
            SlabVariation vr = slabVariation(shot.k());
            Vec3 strike = anchor.add(shot.strike().x, 0.0, shot.strike().z);
            List<double[]> blocks = new ArrayList<>();
            // Square scan half-width one block past the lens radius, enough to cover every block
            // centre inside it.
            int range = (int) Math.ceil(vr.lens()) + 1;
            int cx = floor(strike.x);
            int cz = floor(strike.z);
            int top = terrain.surfaceY(cx, cz, searchFrom + 2);
            // The recorded strike sits on the column's surface top, or at the anchor height when
            // the column has none.
            strikes.put(shot.k(), new Vec3(strike.x, top == Integer.MIN_VALUE ? anchor.y : top + 1, strike.z));
            for (int dz = -range; dz <= range; dz++) {
                for (int dx = -range; dx <= range; dx++) {
                    int x = cx + dx;
                    int z = cz + dz;
                    double d = Math.hypot(x + 0.5 - strike.x, z + 0.5 - strike.z);
                    // Layer 0 takes the whole lens, layer 1 only within deep, layer 2 only within
                    // third. Each candidate keeps its distance as a fraction of the lens radius.
                    if (!(d > vr.lens())) {
                        int surface = terrain.surfaceY(x, z, searchFrom + 2);
                        if (surface != Integer.MIN_VALUE) {
                            for (int layer = 0; layer < 3; layer++) {
                                if ((layer != 1 || !(d > vr.deep())) && (layer != 2 || !(d > vr.third()))) {
                                    int y = surface - layer;
                                    if (terrain.tearable(x, y, z)) {
                                        blocks.add(new double[]{x, y, z, r3(d / vr.lens())});
                                    } else if (layer == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            candidates.put(shot.k(), blocks);
            for (double[] b : blocks) {
                long key = BlockPos.asLong((int) b[0], (int) b[1], (int) b[2]);
                double[] prev = owner.get(key);
                // A block goes to the arrow nearest it, with the lower pillar index winning exact
                // ties. This test is needed because shots arrive in draw order, not index order.
                if (prev != null && !(b[3] < prev[1]) && (b[3] != prev[1] || !(shot.k() < prev[0]))) {
                    continue;
                }
                owner.put(key, new double[]{shot.k(), b[3]});
            }
        }
        List<Slab> slabs = new ArrayList<>();
        int count = 0;
        for (int k = 0; k < PILLARS; k++) {
            List<BlockPos> mine = new ArrayList<>();
            // Every pillar has an entry here and in strikes, because the volley covers all eight
            // indices.
            for (double[] b : candidates.getOrDefault(k, List.of())) {
                long key = BlockPos.asLong((int) b[0], (int) b[1], (int) b[2]);
                if ((int) owner.get(key)[0] == k && mine.size() < MAX_SLAB_BLOCKS) {
                    mine.add(BlockPos.of(key));
                }
            }
            Vec3 strike = strikes.get(k);
            // Horizontal unit vector from the anchor out to the strike, falling back to +z when
            // the two coincide.
            Vec3 out = safeNormalize(new Vec3(strike.x - anchor.x, 0.0, strike.z - anchor.z), new Vec3(0.0, 0.0, 1.0));
            boolean ok = mine.size() >= MIN_BLOCKS;
            if (ok) {
                count++;
            }
            // Slabs below MIN_BLOCKS keep their strike and direction but lose their blocks.
            slabs.add(new Slab(k, strike, out, ok ? List.copyOf(mine) : List.of()));
        }
        boolean crush = grounded && count >= MIN_SLABS;
        // Without a crush every slab is emptied, but strikes and out directions are still
        // returned.
        if (!crush) {
            List<Slab> empty = new ArrayList<>();
            for (Slab slab : slabs) {
                empty.add(new Slab(slab.k(), slab.strike(), slab.out(), List.of()));
            }
            slabs = empty;
        }
        return new Plan(crush, grounded, count, List.copyOf(slabs));
    }

    public record SlabTimes(double release, double tear, double lifted, double turned, double shaken, double attract,
            double arrive) {
    }

    /**
     * Phases are chained from the embed time, which doubles as the tear time. Example: embed 3.4,
     * liftLen 0.2 and hold 0.03 give lifted 3.6, turned 3.8, shaken 4.1 and attract 4.13. A
     * preferred arrive of 4.7 then beats the 4.3 minimum pull and stays under CRUSH.
     */
    public static SlabTimes slabTimes(int k, double release, double embed) {
        SlabVariation vr = slabVariation(k);
        double lifted = r3(embed + vr.liftLen());
        double turned = r3(lifted + TURN_LEN);
        double shaken = r3(turned + SHAKE_LEN);
        double attract = r3(shaken + vr.hold());
        double arrive = r3(Math.min(CRUSH, Math.max(vr.arrive(), attract + MIN_PULL)));
        return new SlabTimes(release, embed, lifted, turned, shaken, attract, arrive);
    }

    /**
     * Mean of block centres. An empty list gives the origin, because the divisor never drops below
     * 1.
     */
    public static Vec3 centroid(List<BlockPos> blocks) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (BlockPos b : blocks) {
            x += b.getX() + 0.5;
            y += b.getY() + 0.5;
            z += b.getZ() + 0.5;
        }
        int n = Math.max(1, blocks.size());
        return new Vec3(x / n, y / n, z / n);
    }

    public record ShellPose(Vec3 centre, Quaternionf rotation) {
    }

    public static ShellPose shellPose(Hitbox hb, Vec3 anchor, int k, Vec3 out, List<BlockPos> blocks) {
        Vec3 c = centroid(blocks);
        int bottom = Integer.MAX_VALUE;
        for (BlockPos b : blocks) {
            bottom = Math.min(bottom, b.getY());
        }
        // Distance from the lowest block's base to the centroid, 0.5 for a one-layer slab, so
        // bigger slabs sit farther out.
        double half = c.y - bottom;
        double jitter = SHELL_JITTER[k % 2];
        double tilt = SHELL_TILT_DEG[k % 2];
        // The shell stands outside the hitbox by SHELL_GAP, plus an extra 0.32 on odd pillars,
        // plus the slab's half height. Expects a non-empty block list.
        double dist = hb.span() / 2.0 + SHELL_GAP + jitter + half;
        Vec3 centre = anchor.add(out.x * dist, hb.height() * 0.5 + (k % 2 == 1 ? 0.15 : -0.1), out.z * dist);
        // Quarter turn about the horizontal axis perpendicular to out. The axis is unit length
        // because out is a horizontal unit vector.
        Quaternionf q = new Quaternionf().rotateAxis(1.5707964F, (float) out.z, 0.0F, (float) -out.x);
        // premul applies the roll about out after the quarter turn. Swapping the order would give
        // a different pose.
        q.premul(new Quaternionf()
                .rotateAxis((float) (tilt * DEG), (float) out.x, (float) out.y, (float) out.z));
        return new ShellPose(centre, q);
    }

    public static Quaternionf liftTilt(Vec3 out, double sizeNorm) {
        // Backward tilt about the same axis as the shell turn, from 7.2 degrees for the smallest
        // slab up to 16.8 for the largest.
        float angle = (float) (-LIFT_TILT_DEG * (0.6 + 0.8 * sizeNorm) * DEG);
        return new Quaternionf().rotateAxis(angle, (float) out.z, 0.0F, (float) -out.x);
    }

    /**
     * Rotation taking the land direction onto straight down. A land direction 30 degrees below the
     * horizontal has y = -0.5, so the turn is acos(0.5) = 60 degrees.
     */
    public static Quaternionf stabTurn(Vec3 land) {
        Vector3f e = new Vector3f((float) land.x, (float) land.y, (float) land.z);
        Vector3f axis = new Vector3f(e).cross(0.0F, -1.0F, 0.0F);
        // A vertical land direction gives no cross-product axis, so the identity is returned.
        if (axis.lengthSquared() < 1e-09F) {
            return new Quaternionf();
        }
        axis.normalize();
        float angle = (float) Math.acos(Math.clamp(-e.y, -1.0F, 1.0F));
        return new Quaternionf().rotateAxis(angle, axis.x, axis.y, axis.z);
    }

    public record SlabPose(Vec3 position, Quaternionf rotation) {
    }

    /**
     * Pose of a torn slab at time {@code t}: lift, turn, shake, pull onto the shell,
     * then hold. Returns {@code null} before the tear and from {@link #HOLD_END} on.
     */
    public static SlabPose slabPose(SlabTimes times, SlabVariation vr, int k, Vec3 c0, Vec3 out, Quaternionf tilt,
            Quaternionf turn, ShellPose shell, double t) {
        // Active only from the tear up to HOLD_END. Each later branch starts from where the
        // previous one ends, so position and rotation stay continuous across phases.
        if (!(t < times.tear()) && !(t >= HOLD_END)) {
            Vec3 lifted = c0.add(0.0, vr.lift(), 0.0);
            if (t < times.lifted()) {
                // Duration floors keep the division finite when two phase times are equal.
                float u = (float) easeOut((t - times.tear()) / Math.max(0.001, times.lifted() - times.tear()));
                return new SlabPose(lerp(c0, lifted, u), new Quaternionf().slerp(tilt, u));
            }
            if (t < times.turned()) {
                float u = (float) easeOut((t - times.lifted()) / Math.max(0.001, times.turned() - times.lifted()));
                return new SlabPose(lifted, new Quaternionf(tilt).slerp(turn, u));
            }
            if (t < times.attract()) {
                double strength = t < times.shaken() ? 1.0 : 0.25;
                // Fast shake with a per-pillar phase offset of 1.7 × k, so slabs do not shake in
                // unison.
                double w = (t - times.turned()) * 70.0 + k * 1.7;
                Vec3 p = lifted.add(new Vec3(Math.sin(w * 1.3), Math.sin(w * 1.7 + 1.0), Math.sin(w * 1.1 + 2.0))
                        .scale(SHAKE_AMP * strength));
                float jitter = (float) (SHAKE_DEG * strength * DEG);
                Quaternionf j = new Quaternionf()
                        .rotateZYX((float) Math.sin(w * 2.3 + 1.0) * jitter, (float) Math.sin(w * 1.5 + 3.0) * jitter,
                                (float) Math.sin(w * 1.9) * jitter);
                return new SlabPose(p, new Quaternionf(turn).mul(j));
            }
            if (t < times.arrive()) {
                double u = easeIn((t - times.attract()) / Math.max(0.01, times.arrive() - times.attract()));
                // Ease-in pull toward the shell centre with an arc peaking mid-flight, higher for
                // larger slabs. The tumble is sin(πu) × tumbleDeg, so it returns to zero on
                // arrival.
                Vec3 p = lerp(lifted, shell.centre(), u)
                        .add(0.0, Math.sin(Math.PI * u) * (0.6 + 1.0 * vr.sizeNorm()), 0.0);
                Quaternionf q = new Quaternionf(turn).slerp(shell.rotation(), (float) u);
                q.mul(new Quaternionf()
                        .rotateAxis((float) (Math.sin(Math.PI * u) * vr.tumbleDeg() * DEG),
                                (float) vr.tumbleAxis().x, (float) vr.tumbleAxis().y, (float) vr.tumbleAxis().z));
                return new SlabPose(p, q);
            }
            double v = t - times.arrive();
            Vec3 p = shell.centre();
            if (v < 0.1) {
                // For the first 0.1s after arrival the slab dips toward the anchor, by 0.08 to 0.2
                // blocks, and back. After that it only trembles 0.012 blocks.
                p = p.subtract(out.scale((0.08 + 0.12 * vr.sizeNorm()) * Math.sin(Math.PI * v / 0.1)));
            } else {
                double tremble = Math.sin(t * 61.0 + k) * 0.012;
                p = p.add(tremble, -tremble, tremble);
            }
            return new SlabPose(p, new Quaternionf(shell.rotation()));
        }
        return null;
    }

    // --- Crumble ---

    public static Vec3 crumbleVelocity(int k, int i, Vec3 out) {
        // Horizontal jitter in [-0.5, 0.5), upward speed from 1.2 to just under 2.2, plus a
        // 1.4-block push along out.
        return new Vec3(rand(k, i, 1) - 0.5, 1.2 + rand(k, i, 2), rand(k, i, 3) - 0.5).add(out.scale(1.4));
    }

    public static Vec3 crumbleSpin(int k, int i) {
        // Per-axis spin between -7 and just under 7, keyed by slab and block index.
        return new Vec3(rand(k, i, 4) - 0.5, rand(k, i, 5) - 0.5, rand(k, i, 6) - 0.5).scale(14.0);
    }

    public static double crumbleShrink(double age) {
        // Full size until 45% of CRUMBLE_LEN, then a straight shrink to a 0.001 floor at
        // CRUMBLE_LEN. Age 0.3625s gives a scale of 0.5.
        return Math.max(0.001, 1.0 - Math.max(0.0, age / CRUMBLE_LEN - 0.45) / 0.55);
    }

    // --- Caster arm ---

    /** Arm keyframes every 0.05s: two rotation triples per frame. */
    static final double[][] CAST_ARM = {{9.734, 13.223, 2.404, 4.577, 21.832, 2.955},
            {9.292, 13.353, 6.48, 4.13, 21.671, 4.208}, {7.716, 14.242, 11.269, 3.406, 21.429, 5.721},
            {6.823, 13.946, 11.574, 3.177, 21.312, 5.789}, {7.283, 11.941, 2.931, 3.951, 21.422, 2.988},
            {5.509, 15.449, -9.395, 4.455, 21.414, -1.376}, {3.777, 21.214, -14.507, 4.261, 21.248, -4.469},
            {3.66, 22.271, -14.655, 4.263, 21.236, -4.677}, {4.256, 20.644, -13.478, 4.476, 21.321, -3.454},
            {4.406, 20.428, -13.218, 4.516, 21.332, -3.21}, {4.324, 20.715, -13.402, 4.492, 21.321, -3.372},
            {4.172, 21.064, -13.656, 4.454, 21.304, -3.613}, {4.052, 21.302, -13.823, 4.428, 21.291, -3.78},
            {4.019, 21.366, -13.861, 4.422, 21.287, -3.82}, {4.023, 21.358, -13.857, 4.422, 21.288, -3.816},
            {4.041, 21.323, -13.836, 4.426, 21.29, -3.793}, {4.052, 21.302, -13.823, 4.428, 21.291, -3.78}};

    /**
     * Keyframes are 0.05s apart and linearly blended. At 0.125s, s = 2.5 gives the midpoint of
     * rows 2 and 3.
     */
    public static double[][] castArm(double seconds) {
        double s = Math.clamp(seconds, 0.0, CAST_LEN) / 0.05;
        // Capping i at the second-to-last row keeps i + 1 in range. At 0.8s, s = 16, so i = 15 and
        // f = 1, which gives the last row exactly.
        int i = Math.min(CAST_ARM.length - 2, (int) Math.floor(s));
        double f = Math.clamp(s - i, 0.0, 1.0);
        double[] a = CAST_ARM[i];
        double[] b = CAST_ARM[i + 1];
        double[] m = new double[6];
        for (int j = 0; j < 6; j++) {
            m[j] = a[j] + (b[j] - a[j]) * f;
        }
        return new double[][]{{m[0], m[1], m[2]}, {m[3], m[4], m[5]}};
    }

    // --- Helpers ---

    public static int ticks(double seconds) {
        // Rounds half up: one 0.025s stagger becomes 1 tick, and RELEASE becomes 60.
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }

    public static double sequenceSeconds(boolean crush) {
        // Fixed total lengths for the crush and the plain sequence, independent of hitbox or
        // terrain.
        return crush ? 6.9350000000000005 : 4.2;
    }

    public static double easeOut(double u) {
        double c = 1.0 - Math.clamp(u, 0.0, 1.0);
        // Cubic ease-out on a clamped input: fast at first and settling at 1.
        return 1.0 - c * c * c;
    }

    public static double easeIn(double u) {
        double c = Math.clamp(u, 0.0, 1.0);
        return c * c * c;
    }

    /**
     * Not clamped, so u outside [0, 1] extrapolates past a or b.
     */
    public static Vec3 lerp(Vec3 a, Vec3 b, double u) {
        return new Vec3(a.x + (b.x - a.x) * u, a.y + (b.y - a.y) * u, a.z + (b.z - a.z) * u);
    }

    /** Rounds to three decimals. */
    static double r3(double v) {
        // Halves round up: 14.8937 becomes 14.894.
        return Math.round(v * 1000.0) / 1000.0;
    }

    private static double horizontal(Vec3 v) {
        return Math.sqrt(v.x * v.x + v.z * v.z);
    }

    private static double footAt(double[] footY, int k) {
        // Missing, short or non-finite arrays give 0 for that pillar, so callers may pass null.
        return footY != null && k >= 0 && k < footY.length && Double.isFinite(footY[k]) ? footY[k] : 0.0;
    }

    public static Vec3 safeNormalize(Vec3 v, Vec3 fallback) {
        double length = v.length();
        // A near-zero, infinite or NaN length returns the fallback unscaled.
        return !(length < 1e-09) && Double.isFinite(length) ? v.scale(1.0 / length) : fallback;
    }

    private static int floor(double v) {
        // Rounds toward negative infinity, so -0.5 maps to block -1, where a plain cast would give
        // 0.
        return (int) Math.floor(v);
    }

    private static double finite(double v, double fallback, double min, double max) {
        // The fallback is returned unclamped, so callers pass one that is already in range.
        return Double.isFinite(v) ? Math.clamp(v, min, max) : fallback;
    }
}
