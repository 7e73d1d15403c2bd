package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.terrain.DestructionProfile;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry and timing for the Sprenger spell.
 *
 * <p>The seal is a regular pentagon laid flat around a resolved centre. Membership
 * is an intersection test against that convex polygon ({@link #pentaNorm},
 * {@link #inZone}), so it catches everyone inside and nobody outside; the corners
 * and gaps of a pentagon are part of the rule, unlike a circle.
 */
public final class GintoSprengerMath {
    private GintoSprengerMath() {
    }

    // Short local helpers; rounding delegates to GintoKitMath.
    static double r3(double v) {
        return GintoKitMath.r3(v);
    }

    static double r4(double v) {
        return GintoKitMath.r4(v);
    }

    static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        double n = f.length();
        // A vertical or zero vector has no horizontal heading and yields ZERO instead of dividing
        // by near zero.
        return n < 1e-09 ? Vec3.ZERO : f.scale(1.0 / n);
    }

    // ------------------------------------------------------------------ geometry

    /** Pentagon outradius in blocks. */
    public static final double RADIUS = 4.5;
    /** Inradius, the edge distance {@link #inZone} tests against. */
    public static final double INRADIUS = r4(RADIUS * Math.cos(Math.PI / 5));
    /** Edge length. */
    public static final double SIDE = r4(2 * RADIUS * Math.sin(Math.PI / 5));
    /** Aim range; the seal sits this far along the look ray when nothing is hit. */
    public static final double RANGE = 16;
    /** The nearest distance ahead of the caster a pentagram may open. */
    public static final double MIN_RANGE = 6;
    /** How far below the ray end the ground may lie and still anchor the seal. */
    public static final double DROP = 8;

    /** The stab point, caster-local {right, up, forward}. */
    public static final double[] STAB_OFFSET = {0.28, 0.0, 0.88};
    /** Height of the grip above the stab point. */
    public static final double GRIP_HEIGHT = 1.125;
    /** The reverse-held spear mounted on the right arm for the stab. */
    public static final GintoKitMath.Mount STAB_MOUNT = GintoKitMath.mountOnArm(
            "hilt_right_reverse", true,
            new double[]{1.0, -8.0, 0.0}, new double[]{90.0, 0.0, 0.0});

    // --------------------------------------------------------------- timing

    // Stage times and lengths, in seconds from the start of the cast.
    public static final double STAB_LEN = 0.90;
    public static final double HOLD_LEN = 1.00;
    public static final double GRAB = 0.140;
    public static final double IGNITE = 0.300;
    public static final double RAISE = 0.500;
    public static final double STAB = 0.700;
    public static final double STAB_STRIKE_LEN = 0.50;
    public static final double STAB_HOLD_LEN = 0.60;
    public static final double STAB_FADE_LEN = 0.40;
    public static final double RACE = 0.720;
    public static final double RACE_LEN = 0.38;
    public static final double SEAL = 1.100;
    public static final double SEAL_DRAW_LEN = 0.24;
    /** The seal forms and stuns whoever stands inside it. */
    public static final double FORM = 1.340;
    public static final double SEAL_HOLD_LEN = 0.60;
    public static final double BIND_CINCH_LEN = 0.25;
    public static final double BIND_HOLD_LEN = 0.50;
    public static final double STUN_LEN = 1.00;
    /** Start of the light pour onto the seal. */
    public static final double POUR = 1.800;
    public static final double POUR_START_LEN = 0.12;
    /** When the pour reaches the seal. */
    public static final double POUR_LAND = 1.920;
    public static final double POUR_FLOW_LEN = 0.40;
    public static final double CHARGE_LEN = 0.33;

    /** The blast: damage, crater and release of the caster. */
    public static final double BLAST = 2.250;
    public static final double RELEASE_LEN = 0.90;
    /** Length of the blast light. */
    public static final double BLAST_LEN = 1.60;
    /** Length of the bright flash inside the blast. */
    public static final double FLARE_LEN = 0.70;
    public static final double DISSOLVE_DELAY = 0.050;
    public static final double DISSOLVE_LEN = 0.40;

    public static final double DEBRIS = 2.450;
    public static final double SMOKE = 2.300;
    public static final double SMOKE_LEN = 2.40;

    public static final double TAIL = 0.30;
    /** Whole cast length; a cast still running past it fizzles. */
    public static final double DURATION = r3(5.0);

    public static final double RUNNER_LEN = 0.20;
    public static final double POUR_END_LEN = 0.20;
    public static final double STUN_AFTER = 1.0;

    /** Height above the seal where the pour starts. */
    public static final double POUR_HEIGHT = 5.0;

    /** Blast damage to each enemy in the zone. */
    public static final double DAMAGE = 32;
    /** Zone height above the seal centre. */
    public static final double PILLAR_HEIGHT = 12.0;
    /** Zone depth below the seal centre. */
    public static final double BELOW = 1.0;
    /** Distance at which screen shake falls to zero. */
    public static final double SHAKE_RADIUS = 32.0;

    /** Damage taken before formation that fizzles the cast. */
    public static final double FIZZLE_DAMAGE = 12.0;

    // ---------------------------------------------------------- the crater

    /** Crater footprint radius. */
    public static final double CRATER_RADIUS = 4.3;
    /** Crater depth in blocks. */
    public static final int CRATER_DEPTH = 3;
    /** Crater block budget. */
    public static final int CRATER_BLOCKS = 96;
    /** Crater resistance limit. */
    public static final float CRATER_RESISTANCE = 30.0f;

    // ----------------------------------------------------------- result

    public enum Mode {
        TARGET,
        SELF
    }

    /**
     * A pentagram's local frame: forward {@code f} and right {@code r} on the
     * horizontal plane around the centre.
     */
    public record Frame(Vec3 centre, Vec3 f, Vec3 r) {
        public Vec3 toWorld(double a, double b, double y) {
            return new Vec3(
                    centre.x + f.x * a + r.x * b,
                    centre.y + y,
                    centre.z + f.z * a + r.z * b);
        }

        /** Inverse transform: horizontal {f, r} coordinates of a world point. */
        public double[] localOf(Vec3 p) {
            Vec3 d = new Vec3(p.x - centre.x, 0, p.z - centre.z);
            return new double[]{d.dot(f), d.dot(r)};
        }
    }

    /** Resolved centre and the policy facts around it. */
    public record Centre(Vec3 centre, String source, boolean pushed) {
    }

    /** Eased line from the stab point to the seal centre. */
    public record Race(Vec3 a, Vec3 b, double length, double start, double end, double speed) {
        public Vec3 at(double t) {
            // u is clamped to 0..1, so a point outside the window stays at an end. If start equals
            // end, u is NaN.
            double u = Math.max(0, Math.min(1, (t - start) / (end - start)));
            // Ease-out that reaches 1 at u=1; at u=0.5 it gives 1-0.25*0.825, about 0.794.
            double e = 1 - (1 - u) * (1 - u) * (1 - 0.35 * u);
            return a.add(b.subtract(a).scale(e));
        }

        public double eased(double t) {
            double u = Math.max(0, Math.min(1, (t - start) / (end - start)));
            return 1 - (1 - u) * (1 - u) * (1 - 0.35 * u);
        }
    }

    /** Ground height below a point, NaN when there is none. */
    @FunctionalInterface
    public interface Ground {
        double below(Vec3 point);
    }

    // ----------------------------------------------------------------- geometry

    /**
     * Resolve the centre.
     *
     * <p>A target wins, then a block hit within {@code RANGE}, then the ray end at
     * {@code RANGE}, dropped to the ground if it lies within {@code DROP}. In every
     * case the result is pushed to at least {@code MIN_RANGE} ahead of the caster.
     */
    public static Centre resolveCentre(Vec3 eye, Vec3 look, Vec3 feet, Vec3 targetFeet,
                                       double hitDistance, Ground ground) {
        Vec3 l = look.normalize();
        Vec3 c;
        String source;
        if (targetFeet != null) {
            c = targetFeet;
            source = "target";
        } else if (!Double.isNaN(hitDistance) && hitDistance <= RANGE) {
            c = eye.add(l.scale(hitDistance));
            source = "block";
        } else {
            c = eye.add(l.scale(RANGE));
            source = "ray";
            double g = ground == null ? Double.NaN : ground.below(c);
            // Ground more than DROP below the ray end, or no ground at all, puts the centre at the
            // caster's foot height instead.
            c = new Vec3(c.x, !Double.isNaN(g) && c.y - g <= DROP ? g : feet.y, c.z);
        }
        Vec3 fwd = flat(look);
        // Forward distance is measured flat along the look, ignoring height and sideways offset.
        double ahead = new Vec3(c.x - feet.x, 0, c.z - feet.z).dot(fwd);
        boolean pushed = ahead < MIN_RANGE;
        // The centre is moved forward just enough to sit exactly MIN_RANGE ahead; a point 2 blocks
        // ahead moves 4 more. Lateral offset is kept.
        if (pushed) c = c.add(fwd.scale(MIN_RANGE - ahead));
        return new Centre(new Vec3(r3(c.x), r3(c.y), r3(c.z)), source, pushed);
    }

    /** The frame a pentagram is laid in. Forward is the flattened look. */
    public static Frame sealFrame(Vec3 centre, Vec3 fwdFlat) {
        Vec3 f = flat(fwdFlat);
        // Right is forward crossed with up. If forward is ZERO this normalises to ZERO and the
        // frame collapses.
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize();
        return new Frame(centre, f, r);
    }

    /** Frame-local {f, r} of vertex k. Vertex 0 is ahead. */
    public static double[] vertexLocal(int k) {
        // Vertices lie 72 degrees apart starting on the forward axis.
        double a = Math.toRadians(72 * k);
        return new double[]{RADIUS * Math.cos(a), RADIUS * Math.sin(a)};
    }

    public static List<Vec3> vertices(Frame fr) {
        List<Vec3> out = new ArrayList<>(5);
        for (int k = 0; k < 5; k++) {
            double[] l = vertexLocal(k);
            Vec3 p = fr.toWorld(l[0], l[1], 0);
            out.add(new Vec3(r4(p.x), r4(p.y), r4(p.z)));
        }
        return out;
    }

    /** Outward normal of edge k, frame-local. */
    public static double[] edgeNormal(int k) {
        // Edge normals sit halfway between vertices, at 36, 108 and so on up to 324 degrees.
        double a = Math.toRadians(72 * k + 36);
        return new double[]{Math.cos(a), Math.sin(a)};
    }

    // ----------------------------------------------------------- the pentagon test

    /** Pentagon gauge of the point {f, r}. <=1 means inside. */
    public static double pentaNorm(double a, double b, double radius) {
        // Each edge's projection is divided by the inradius, so the gauge is 1 on the boundary and
        // 0 at the centre.
        double ri = radius * Math.cos(Math.PI / 5);
        double m = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 5; k++) {
            double[] n = edgeNormal(k);
            m = Math.max(m, (a * n[0] + b * n[1]) / ri);
        }
        return m;
    }

    /**
     * Is this entity inside the pentagram. Its footprint box, of horizontal
     * half-width {@code w}, must reach inside every edge of the pentagon, and its
     * height must overlap the zone's vertical band.
     */
    public static boolean inZone(Frame fr, Vec3 feet, double w, double h) {
        double dx = feet.x - fr.centre().x;
        // Only horizontal offset enters the edge test; height is checked separately below.
        double dz = feet.z - fr.centre().z;
        for (int k = 0; k < 5; k++) {
            double[] n = edgeNormal(k);
            double nx = fr.f().x * n[0] + fr.r().x * n[1];
            double nz = fr.f().z * n[0] + fr.r().z * n[1];
            // A box's support distance along the normal is w*(|nx|+|nz|).
            if (dx * nx + dz * nz - w * (Math.abs(nx) + Math.abs(nz)) > INRADIUS) return false;
        }
        // The entity's vertical span must overlap from BELOW under the centre to PILLAR_HEIGHT
        // above it.
        return feet.y <= fr.centre().y + PILLAR_HEIGHT
                && feet.y + h >= fr.centre().y - BELOW;
    }

    /** Blast damage for one in-place pose. */
    public static double blastDamage(Frame fr, Vec3 feet, double w, double h) {
        return inZone(fr, feet, w, h) ? DAMAGE : 0.0;
    }

    /**
     * Stun window, as {start, end} in seconds of cast time.
     *
     * <p>The start is the formation instant ({@link #FORM}), the end is the 3.25s
     * release. Nothing is stunned until the pentagram stands.
     */
    public static double[] stunWindow(boolean caught) {
        return caught ? new double[]{FORM, r3(3.25)} : null;
    }

    /** Whole ticks of control for that window. */
    public static int stunTicks() {
        // Ticks of 3.25s minus ticks of FORM, so the stun ends at the same absolute tick whatever
        // rounding does.
        return GintoKitMath.ticks(3.25) - GintoKitMath.ticks(FORM);
    }

    /** Should this hit interrupt the seal: heavy enough and landing before formation. */
    public static boolean fizzles(double seconds, double damage) {
        // Only hits before formation count; a hit at 1.34s or later never fizzles.
        return seconds < FORM && damage >= FIZZLE_DAMAGE;
    }

    /** Screen-shake strength at a distance, 1 at the centre, 0 past the shake radius. */
    public static double shakeAt(double d) {
        // Falls linearly: 16 blocks away gives 0.5, and 32 or more gives 0.
        return Math.max(0, 1 - d / SHAKE_RADIUS);
    }

    // ----------------------------------------------------------- caster space

    /** A caster-local point in world space. x=right, y=up, z=look. */
    public static Vec3 casterPoint(Vec3 feet, Vec3 fwdFlat, double[] o) {
        Vec3 f = flat(fwdFlat);
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize();
        return feet.add(r.scale(o[0])).add(0, o[1], 0).add(f.scale(o[2]));
    }

    /** The stab point and the grip above it, as world positions. */
    public static Vec3[] stabPoint(Vec3 feet, Vec3 fwdFlat) {
        Vec3 p = casterPoint(feet, fwdFlat, STAB_OFFSET);
        p = new Vec3(r4(p.x), r4(p.y), r4(p.z));
        Vec3 g = p.add(0, GRIP_HEIGHT, 0);
        return new Vec3[]{p, new Vec3(r4(g.x), r4(g.y), r4(g.z))};
    }

    /** The run from the stab point to the seal centre, from RACE until SEAL. */
    public static Race racePlan(Vec3 stab, Vec3 centre) {
        double length = r3(Math.hypot(centre.x - stab.x, centre.z - stab.z));
        // The speed is length over RACE_LEN; for example 7.6 blocks gives 20.
        return new Race(stab, centre, length, RACE, r3(SEAL), r3(length / RACE_LEN));
    }

    /** Top and bottom of the pour column above the seal. */
    public static Vec3[] pourSegment(Frame fr) {
        Vec3 a = fr.centre().add(0, POUR_HEIGHT, 0);
        // Raised 0.04 so the bottom of the column sits just above the seal surface.
        Vec3 b = fr.centre().add(0, 0.04, 0);
        return new Vec3[]{new Vec3(r4(a.x), r4(a.y), r4(a.z)), new Vec3(r4(b.x), r4(b.y), r4(b.z))};
    }

    // -------------------------------------------------------------- crater terrain

    /**
     * Terrain footprint: a pentagon of {@link #CRATER_RADIUS}, oriented on the
     * caster's forward axis like the seal.
     */
    public static DestructionProfile craterProfile(Vec3 fwdFlat) {
        Vec3 f = flat(fwdFlat);
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize();
        return new DestructionProfile(CRATER_RADIUS, CRATER_DEPTH,
                CRATER_BLOCKS, CRATER_RESISTANCE,
                (x, z) -> pentaNorm(x * f.x + z * f.z, x * r.x + z * r.z,
                        CRATER_RADIUS));
    }

    /** The crater seed, derived from the cast seed. */
    public static long craterSeed(long castSeed) {
        // Masked to the low 32 bits, so the seed is never negative.
        return DestructionProfile.mix((castSeed * 31L) + 7L) & 0xffff_ffffL;
    }
}
