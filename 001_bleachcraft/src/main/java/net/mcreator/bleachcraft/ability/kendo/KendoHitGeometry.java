/*
 * Hit tests that check Kendo move shapes against a target's hitboxes, which boxes returns as
 * multipart regions or one box built from the bounding box. corridor intersects each box with a
 * move corridor and an envelope, all expressed as half-spaces, then searches the vertices of that
 * convex shape for the one nearest the origin. cone tests each box against a range-limited cone by
 * bouncing a point between the two shapes.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Hit tests for Kendo moves against a target's hit boxes. */
public final class KendoHitGeometry {
    /**
     * Tolerance for parallel planes and for vertices lying on a face.
     */
    private static final double EPS = 1.0E-8;

    private KendoHitGeometry() {}

    /**
     * Each region yields 16 half-spaces: three box slabs plus forward, sideways, vertical, X and Z
     * slabs. The result is the closest vertex of their intersection to origin, or empty if no
     * vertex survives.
     */
    static Optional<Vec3> corridor(LivingEntity target, Vec3 origin, Vec3 forward, Vec3 right, double near, double far, double halfWidth, double lowY, double highY, AABB envelope) {
        Vec3 best = null;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        for (BawaBox region : boxes(target)) {
            List<Plane> planes = new ArrayList<>(18);
            List<Vec3> corners = region.corners();
            // Corners 1, 2 and 4 are treated as corner 0's neighbours along the three box axes.
            Vec3[] half = {corners.get(1).subtract(corners.get(0)).scale(0.5), corners.get(2).subtract(corners.get(0)).scale(0.5), corners.get(4).subtract(corners.get(0)).scale(0.5)};
            for (int i = 0; i < 3; i++) {
                Vec3 cross = half[(i + 1) % 3].cross(half[(i + 2) % 3]);
                Vec3 normal = cross.normalize();
                // A face normal comes from the other two half-edges, and projecting this half-edge
                // onto it gives the box's half-thickness along that normal.
                double radius = Math.abs(normal.dot(half[i]));
                slab(planes, normal, normal.dot(region.center()) - radius, normal.dot(region.center()) + radius);
            }
            slab(planes, forward, forward.dot(origin) + near, forward.dot(origin) + far);
            slab(planes, right, right.dot(origin) - halfWidth, right.dot(origin) + halfWidth);
            // The vertical slab is the overlap of lowY..highY with the envelope; if it is empty,
            // no vertex passes the inside test.
            slab(planes, new Vec3(0, 1, 0), Math.max(envelope.minY, lowY), Math.min(envelope.maxY, highY));
            slab(planes, new Vec3(1, 0, 0), envelope.minX, envelope.maxX);
            slab(planes, new Vec3(0, 0, 1), envelope.minZ, envelope.maxZ);

            // Every triple of planes is tried: 560 triples for 16 planes, per region.
            for (int i = 0; i < planes.size() - 2; i++)
                for (int j = i + 1; j < planes.size() - 1; j++)
                    for (int k = j + 1; k < planes.size(); k++) {
                        Plane a = planes.get(i), b = planes.get(j), c = planes.get(k);
                        Vec3 bc = b.normal.cross(c.normal);
                        double denominator = a.normal.dot(bc);
                        if (Math.abs(denominator) < EPS) continue;
                        // Solves the three plane equations by Cramer's rule: (b×c·la + c×a·lb +
                        // a×b·lc) / (a·(b×c)).
                        Vec3 vertex = bc.scale(a.limit).add(c.normal.cross(a.normal).scale(b.limit)).add(a.normal.cross(b.normal).scale(c.limit)).scale(1 / denominator);
                        boolean inside = true;
                        for (Plane plane : planes)
                            if (plane.normal.dot(vertex) > plane.limit + EPS) {
                                inside = false;
                                break;
                            }
                        if (!inside) continue;
                        double distanceSq = vertex.distanceToSqr(origin);
                        if (distanceSq < bestDistanceSq) {
                            best = vertex;
                            bestDistanceSq = distanceSq;
                        }
                    }
        }
        return Optional.ofNullable(best);
    }

    public static List<BawaBox> boxes(LivingEntity target) {
        return CombatGeometry.multipart(target) ? CombatGeometry.regions(target) : List.of(BawaBox.fromAabb(target.getBoundingBox()));
    }

    public static boolean cone(LivingEntity target, Vec3 origin, Vec3 axis, double range, double minimumDotProduct) {
        return cone(boxes(target), origin, axis, range, minimumDotProduct);
    }

    /**
     * Cone-vs-box test by alternating projection: a point is projected onto the cone and back onto the box
     * until both projections meet (hit) or the box point stops moving (miss).
     */
    public static boolean cone(List<BawaBox> regions, Vec3 origin, Vec3 axis, double range, double minimumDotProduct) {
        // If minimumDotProduct is the cosine of the half-angle, this is its sine: cos 12° ≈ 0.978
        // gives about 0.208.
        double perpendicular = Math.sqrt(Math.max(0, 1 - minimumDotProduct * minimumDotProduct));
        for (BawaBox region : regions) {
            // Regions outside the range sphere are skipped.
            if (!region.intersectsSphere(origin, range)) continue;
            // Starts from the box point nearest the middle of the axis.
            Vec3 best = region.closestPoint(origin.add(axis.scale(range * 0.5)));
            for (int iteration = 0; iteration < 256; iteration++) {
                Vec3 ray = best.subtract(origin);
                double alongDistance = ray.dot(axis), rayDistance = ray.length();
                Vec3 surface;
                // The point is already inside the infinite cone, so only its length is clipped to
                // range.
                if (alongDistance >= minimumDotProduct * rayDistance) {
                    surface = rayDistance <= range ? ray : ray.scale(range / rayDistance);
                } else {
                    Vec3 planar = ray.subtract(axis.scale(alongDistance));
                    double planarDistance = planar.length();
                    Vec3 planarDirection = planarDistance > EPS ? planar.scale(perpendicular / planarDistance) : Vec3.ZERO;
                    // Otherwise the point is projected onto the nearest surface line, cos·axis +
                    // sin·planar, by the dot product clamped to 0..range; a point on the back axis
                    // maps to the apex.
                    surface = axis.scale(minimumDotProduct).add(planarDirection).scale(Math.clamp(alongDistance * minimumDotProduct + planarDistance * perpendicular, 0, range));
                }
                Vec3 coneSurface = origin.add(surface);
                Vec3 boxSurface = region.closestPoint(coneSurface);
                // A squared gap under 1e-16 means the cone and box meet, so this is a hit.
                if (boxSurface.distanceToSqr(coneSurface) < 1.0E-16) return true;
                double stepSq = best.distanceToSqr(boxSurface);
                // The box point has stopped moving without meeting the cone, so this region
                // misses; iterations are capped at 256.
                if (stepSq < 1.0E-22) break;
                best = boxSurface;
            }
        }
        return false;
    }

    private static void slab(List<Plane> planes, Vec3 normal, double low, double high) {
        // Stores the slab as normal·x ≤ high and -normal·x ≤ -low.
        planes.add(new Plane(normal, high));
        planes.add(new Plane(normal.scale(-1), -low));
    }

    /**
     * The half-space normal·x ≤ limit.
     */
    private record Plane(Vec3 normal, double limit) {
    }
}
