/*
 * Describes a flat warning area (a circle, ring, lane or cone) by its origin, facing yaw and
 * sizes, and decides whether entities stand in it. The compact constructor clamps every value into
 * a usable range, and grounded snaps the origin onto the ground or flags the shape as air.
 * distance maps a world x, z into the shape's local frame and returns a signed distance from
 * localDistance. contains, hits and targets combine that distance with a vertical band measured
 * from groundAt, while extent and localBounds give the area's size for range checks.
 */
package net.mcreator.bleachcraft.combat.telegraph;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record TelegraphShape(Kind kind, Vec3 origin, float yaw, double radius, double inner,
                             double halfWidth, double start, double length, double halfAngleDeg,
                             boolean air) {
    public enum Kind { CIRCLE, RING, LANE, CONE }

    /**
     * Upper clamp for radius, inner, half-width, length and the magnitude of start.
     */
    public static final double MAX_SIZE = 64.0D;

    /**
     * Ground probes start this far above the origin's height.
     */
    public static final double SAMPLE_ABOVE = 1.5D;

    public static final double ABOVE = 3.0D;

    public static final double BELOW = 0.5D;

    /**
     * Ground lying more than this far below the origin makes grounded flag the shape as air.
     */
    public static final double AIR_GAP = 2.5D;

    /**
     * For air shapes, this replaces BELOW as the depth under the ground height that an entity's
     * top may reach.
     */
    public static final double AIR_BELOW = 1.0D;

    /**
     * Every field is sanitised so that a shape is always usable. A null kind becomes CIRCLE, a
     * null or non-finite origin becomes Vec3.ZERO, and non-finite numbers fall back to defaults.
     */
    public TelegraphShape {
        kind = kind == null ? Kind.CIRCLE : kind;
        origin = origin != null && origin.isFinite() ? origin : Vec3.ZERO;
        yaw = Float.isFinite(yaw) ? yaw : 0.0F;
        radius = size(radius, 0.25D);
        // Inner stays at least 0.25 under the radius: radius 5 with inner 6 gives inner 4.75, and
        // radius 0.25 forces inner to 0.
        inner = Math.min(size(inner, 0.0D), Math.max(0.0D, radius - 0.25D));
        halfWidth = size(halfWidth, 0.25D);
        // Start may be negative, so a lane can begin behind its origin.
        start = Double.isFinite(start) ? Math.clamp(start, -MAX_SIZE, MAX_SIZE) : 0.0D;
        length = size(length, 0.25D);
        halfAngleDeg = Double.isFinite(halfAngleDeg) ? Math.clamp(halfAngleDeg, 1.0D, 180.0D) : 45.0D;
    }

    public TelegraphShape(Kind kind, Vec3 origin, float yaw, double radius, double inner,
                          double halfWidth, double start, double length, double halfAngleDeg) {
        this(kind, origin, yaw, radius, inner, halfWidth, start, length, halfAngleDeg, false);
    }

    /**
     * NaN or infinite sizes become min; all other values are clamped into min..MAX_SIZE.
     */
    private static double size(double v, double min) {
        return Double.isFinite(v) ? Math.clamp(v, min, MAX_SIZE) : min;
    }

    public static TelegraphShape circle(Vec3 centre, double radius) {
        return new TelegraphShape(Kind.CIRCLE, centre, 0.0F, radius, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * The outer radius is stored in radius and the inner one in inner.
     */
    public static TelegraphShape ring(Vec3 centre, double inner, double outer) {
        return new TelegraphShape(Kind.RING, centre, 0.0F, outer, inner, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public static TelegraphShape lane(Vec3 origin, float yaw, double halfWidth, double start, double length) {
        return new TelegraphShape(Kind.LANE, origin, yaw, 0.0D, 0.0D, halfWidth, start, length, 0.0D);
    }

    public static TelegraphShape cone(Vec3 origin, float yaw, double radius, double halfAngleDeg) {
        return new TelegraphShape(Kind.CONE, origin, yaw, radius, 0.0D, 0.0D, 0.0D, 0.0D, halfAngleDeg);
    }

    public TelegraphShape at(Vec3 at) {
        return new TelegraphShape(kind, at, yaw, radius, inner, halfWidth, start, length, halfAngleDeg, air);
    }

    /**
     * A null level or a shape already flagged air is returned unchanged.
     */
    public TelegraphShape grounded(Level level) {
        if (level == null || air) return this;
        Vec3 g = KidoAim.ground(level, null, origin, origin.y);
        // When ground is more than AIR_GAP below the origin, or has no collision shape or fluid
        // beneath it, an air copy is returned at the original height.
        if (origin.y - g.y > AIR_GAP || !solidUnder(level, g)) {
            return new TelegraphShape(kind, origin, yaw, radius, inner, halfWidth, start, length, halfAngleDeg, true);
        }
        // Otherwise the origin moves to ground height, reusing this instance when it is already
        // within 1e-6.
        return Math.abs(g.y - origin.y) < 1.0E-6 ? this : at(new Vec3(origin.x, g.y, origin.z));
    }

    private static boolean solidUnder(Level level, Vec3 g) {
        // Probing 0.01 below the point picks the block the point rests on rather than the empty
        // cell above it.
        BlockPos below = BlockPos.containing(g.x, g.y - 0.01, g.z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                || !level.getFluidState(below).isEmpty();
    }

    /**
     * Yaw 0 points toward +Z and yaw 90 toward -X.
     */
    public Vec3 forward() {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0D, Math.cos(r));
    }

    /**
     * Lane example: halfWidth 2, start -1 and length 10 reach max(1, 9) = 9 along the lane, giving
     * hypot(2, 9) ≈ 9.22.
     */
    public double extent() {
        return switch (kind) {
            case CIRCLE, RING, CONE -> radius;
            case LANE -> Math.hypot(halfWidth, Math.max(Math.abs(start), Math.abs(start + length)));
        };
    }

    /**
     * Returned as {minAcross, maxAcross, minAlong, maxAlong} in the shape's frame. A 30° cone
     * spans ±radius·0.5 across and 0..radius along, while a 120° cone widens to ±radius and
     * reaches radius·cos 120° = -radius/2 behind the origin.
     */
    public double[] localBounds() {
        return switch (kind) {
            case CIRCLE, RING -> new double[]{-radius, radius, -radius, radius};
            case LANE -> new double[]{-halfWidth, halfWidth, start, start + length};
            case CONE -> {
                double h = Math.toRadians(halfAngleDeg);
                double side = h >= Math.PI / 2.0D ? radius : radius * Math.sin(h);
                double back = h > Math.PI / 2.0D ? radius * Math.cos(h) : 0.0D;
                yield new double[]{-side, side, back, radius};
            }
        };
    }

    /**
     * Signed distance to the shape's edge: negative inside, zero on the edge, positive outside.
     */
    public double localDistance(double across, double along) {
        double d = Math.hypot(across, along);
        return switch (kind) {
            case CIRCLE -> d - radius;
            // A point lies outside a ring when it is past the outer radius or within the inner
            // one.
            case RING -> Math.max(d - radius, inner - d);
            case LANE -> {
                double qx = Math.abs(across) - halfWidth;
                // Box distance measured about the lane's midpoint. With halfWidth 1, start 0 and
                // length 4, the point (0, 2) gives qx -1, qy -2 and a result of -1.
                double qy = Math.abs(along - (start + length * 0.5D)) - length * 0.5D;
                yield Math.hypot(Math.max(qx, 0.0D), Math.max(qy, 0.0D))
                        + Math.min(Math.max(qx, qy), 0.0D);
            }
            case CONE -> {
                double h = Math.toRadians(halfAngleDeg);
                double sx = Math.sin(h);
                double cy = Math.cos(h);
                double px = Math.abs(across);
                double py = along;
                // Takes the larger of the radial distance and the signed distance to the nearest
                // edge ray. With a 45° half angle and radius 4, the point (0, 2) gives l -2 and m
                // about 1.41 with sign -1, so the result is -1.41 (inside).
                double l = d - radius;
                double t = Math.clamp(px * sx + py * cy, 0.0D, radius);
                double m = Math.hypot(px - sx * t, py - cy * t);
                yield Math.max(l, m * Math.signum(cy * px - sx * py));
            }
        };
    }

    public double distance(double x, double z) {
        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        double dx = x - origin.x;
        double dz = z - origin.z;
        // Rotates the offset into the shape's frame, where along is the component on forward() and
        // across is the perpendicular. Every kind uses only |across| or hypot, so the sign of
        // across does not matter.
        return localDistance(dx * -fz + dz * fx, dx * fx + dz * fz);
    }

    public boolean contains(Vec3 feet) {
        return feet != null && distance(feet.x, feet.z) <= 0.0D;
    }

    /**
     * pad widens the shape by that many blocks.
     */
    public boolean contains(Vec3 p, double pad) {
        return p != null && distance(p.x, p.z) <= pad;
    }

    /**
     * Air shapes use the origin height everywhere; grounded ones probe at each x, z starting from
     * SAMPLE_ABOVE over the origin.
     */
    public double groundAt(Level level, double x, double z) {
        if (air) return origin.y;
        double from = origin.y + SAMPLE_ABOVE;
        return KidoAim.ground(level, null, new Vec3(x, from, z), from).y;
    }

    public boolean hits(LivingEntity entity) {
        // Grounds the shape against the entity's own level on every call.
        return entity != null && grounded(entity.level()).covers(entity.level(), entity);
    }

    public List<LivingEntity> targets(
            ServerLevel level,
            Predicate<LivingEntity> filter) {
        TelegraphShape g = grounded(level);
        // Two extra blocks of horizontal margin keep entities near the edge in the search box;
        // covers makes the exact decision, and a null filter accepts every living entity.
        double e = g.extent() + 2.0D;
        // Vertical span reaches 24 blocks below the sample height and up to ABOVE over it.
        AABB box = new AABB(g.origin.x - e, g.origin.y + SAMPLE_ABOVE + BELOW - 24.0D - BELOW, g.origin.z - e,
                g.origin.x + e, g.origin.y + SAMPLE_ABOVE + BELOW + ABOVE, g.origin.z + e);
        return level.getEntitiesOfClass(LivingEntity.class, box,
                living -> living.isAlive() && (filter == null || filter.test(living)) && g.covers(level, living));
    }

    private boolean covers(Level level, LivingEntity entity) {
        AABB b = entity.getBoundingBox();
        double cx = (b.minX + b.maxX) * 0.5D;
        double cz = (b.minZ + b.maxZ) * 0.5D;
        // Pad is half the mean of the box's x and z widths, so a 0.6-wide box gets 0.3 and counts
        // once its centre is within 0.3 of the edge.
        double pad = (b.getXsize() + b.getZsize()) * 0.25D;
        if (distance(cx, cz) > pad) return false;
        double ground = groundAt(level, cx, cz);
        // Requires vertical overlap with the band from ground minus BELOW (or AIR_BELOW) to ground
        // plus ABOVE. With ground at 64, a grounded shape needs minY ≤ 67 and maxY ≥ 63.5.
        return b.minY <= ground + ABOVE && b.maxY >= ground - (air ? AIR_BELOW : BELOW);
    }
}
