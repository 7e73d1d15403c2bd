/*
 * Moves a triangle off a set of oriented boxes by the least total squared vertex displacement, and
 * separately reports how far a triangle can move before it touches one box. solve first collects
 * the boxes the triangle touches as the active set. A depth-first search then picks one outer face
 * half-space per active box and projects each vertex onto the intersection of the picked
 * half-spaces. Each leaf result is tested against every box; a box outside the active set that
 * blocks a cheap result joins the active set and the search reruns. All scratch state lives in a
 * Workspace, so no call allocates.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Moves a triangle out of a set of slightly inflated oriented boxes with the smallest total
 * squared vertex displacement, by searching over combinations of the boxes' face half-spaces.
 * Boxes that block a candidate are added to the active set and the search is repeated.
 */
public final class ClothContactManifold {
    /**
     * Caps the search depth and sizes the per-depth arrays in Workspace; a triangle touching more
     * boxes than this at the start is rejected.
     */
    public static final int MAX_ACTIVE_BOXES = 4;
    /**
     * Upper bound on half-space choices one solve may try, shared across all its restarts.
     */
    public static final int MAX_SEARCH_NODES = 2_048;
    /**
     * Largest boxCount that solve accepts.
     */
    public static final int MAX_BODY_BOXES = 16;
    /**
     * Distance in box-local units that every target plane is pushed beyond its face, so projected
     * vertices end up strictly outside the box.
     */
    private static final double CLEARANCE = 2.0e-6D;
    /**
     * Tolerance for treating a vertex as already inside a half-space, and for accepting a
     * candidate offset.
     */
    private static final double FEASIBILITY_EPSILON = 1.0e-10D;

    private ClothContactManifold() {}

    /**
     * Oriented box that holds six outward face planes in simulation space, plus a padded
     * simulation-space bounding box for cheap rejection.
     */
    public static final class Box {
        /**
         * Maps simulation points into the box frame, where the box spans min to max on each axis;
         * the inverse only serves to find the bounds.
         */
        private final Matrix4d simulationToBox = new Matrix4d();
        private final Matrix4d boxToSimulation = new Matrix4d();
        /**
         * Simulation-space axis-aligned bounds of the eight corners, padded by 1e-8.
         */
        private final Vector3d minimum = new Vector3d();
        private final Vector3d maximum = new Vector3d();
        private final Vector3d corner = new Vector3d();
        /**
         * Unit plane normal and offset per face; index 2*axis is the lower face and 2*axis+1 the
         * upper face, and a point p is clear of a face when n·p >= d.
         */
        private final double[] nx = new double[6];
        private final double[] ny = new double[6];
        private final double[] nz = new double[6];
        private final double[] d = new double[6];
        /**
         * Box extents in box-local coordinates.
         */
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
        private boolean valid;

        public Box() {}

        public Box(Matrix4dc simulationToBox, double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ) {
            set(simulationToBox, minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Rebuilds the box, leaving valid false unless the extents are finite and strictly ordered
         * and the transform is finite, invertible and affine.
         */
        public Box set(Matrix4dc transform, double minX, double minY, double minZ, double maxX,
                double maxY, double maxZ) {
            // Cleared first so that every early return leaves the box unusable.
            valid = false;
            if (transform == null || !Double.isFinite(minX) || !Double.isFinite(minY)
                    || !Double.isFinite(minZ) || !Double.isFinite(maxX)
                    || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                    || !(minX < maxX && minY < maxY && minZ < maxZ)) {
                return this;
            }
            simulationToBox.set(transform);
            double determinant = simulationToBox.determinant();
            // A near-zero determinant would make setAxis divide by tiny row lengths and the
            // inverse blow up.
            if (!simulationToBox.isFinite() || !Double.isFinite(determinant)
                    || Math.abs(determinant) < 1.0e-18D) return this;
            // The bottom row must be 0,0,0,1; the plane setup treats the transform as linear part
            // plus translation.
            if (transform.m03() != 0.0D || transform.m13() != 0.0D || transform.m23() != 0.0D
                    || transform.m33() != 1.0D) return this;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            // Each call takes one row of the linear part and its translation, which together give
            // one local coordinate of a simulation point.
            setAxis(0, transform.m00(), transform.m10(), transform.m20(), transform.m30(),
                    minX, maxX);
            setAxis(1, transform.m01(), transform.m11(), transform.m21(), transform.m31(),
                    minY, maxY);
            setAxis(2, transform.m02(), transform.m12(), transform.m22(), transform.m32(),
                    minZ, maxZ);
            valid = true;
            // Planes that overflowed or divided by zero leave the box invalid.
            for (int i = 0; i < 6; i++) {
                valid &= Double.isFinite(nx[i]) && Double.isFinite(ny[i])
                        && Double.isFinite(nz[i]) && Double.isFinite(d[i]);
            }
            if (valid) {
                simulationToBox.invert(boxToSimulation);
                minimum.set(Double.POSITIVE_INFINITY);
                maximum.set(Double.NEGATIVE_INFINITY);
                // Bits 0, 1 and 2 of i choose min or max on x, y and z, which walks all eight
                // corners.
                for (int i = 0; i < 8; i++) {
                    boxToSimulation.transformPosition(corner.set(
                            (i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY,
                            (i & 4) == 0 ? minZ : maxZ));
                    minimum.min(corner);
                    maximum.max(corner);
                }
                // Padding keeps corners that touch the bounds from being rejected through
                // rounding.
                minimum.sub(1.0e-8D, 1.0e-8D, 1.0e-8D);
                maximum.add(1.0e-8D, 1.0e-8D, 1.0e-8D);
                valid = minimum.isFinite() && maximum.isFinite();
            }
            return this;
        }

        /**
         * Turns local coordinate r·p + offset into two simulation-space planes normalised by |r|.
         * Example: r = (2,0,0), offset 1, lower 0 gives n = (-1,0,0) and d = (1 + C)/2, so -x >=
         * (1 + C)/2 means 2x + 1 <= -C, which is local x at least C below the lower face.
         */
        private void setAxis(int axis, double x, double y, double z, double offset,
                double lower, double upper) {
            double length = Math.sqrt(x * x + y * y + z * z);
            int low = axis * 2;
            int high = low + 1;
            nx[low] = -x / length;
            ny[low] = -y / length;
            nz[low] = -z / length;
            nx[high] = x / length;
            ny[high] = y / length;
            nz[high] = z / length;
            // Dividing by length converts the local clearance and extents into simulation
            // distances to match the unit normals.
            d[low] = (offset - lower + CLEARANCE) / length;
            d[high] = (upper + CLEARANCE - offset) / length;
        }

        boolean valid() {
            return valid;
        }

        double planeX(int plane) {
            return nx[plane];
        }

        double planeY(int plane) {
            return ny[plane];
        }

        double planeZ(int plane) {
            return nz[plane];
        }

        double planeOffset(int plane) {
            return d[plane];
        }

        /**
         * Rejects on the padded simulation bounds first, then hands the exact test to the
         * box-frame triangle routine on the transformed vertices.
         */
        boolean intersects(Vector3dc a, Vector3dc b, Vector3dc c, Workspace work) {
            if (Math.min(a.x(), Math.min(b.x(), c.x())) > maximum.x
                    || Math.max(a.x(), Math.max(b.x(), c.x())) < minimum.x
                    || Math.min(a.y(), Math.min(b.y(), c.y())) > maximum.y
                    || Math.max(a.y(), Math.max(b.y(), c.y())) < minimum.y
                    || Math.min(a.z(), Math.min(b.z(), c.z())) > maximum.z
                    || Math.max(a.z(), Math.max(b.z(), c.z())) < minimum.z) return false;
            simulationToBox.transformPosition(a, work.localA);
            simulationToBox.transformPosition(b, work.localB);
            simulationToBox.transformPosition(c, work.localC);
            return ClothContactGeometry.intersectsTriangle(work.localA, work.localB, work.localC,
                    minX, minY, minZ, maxX, maxY, maxZ);
        }

        /**
         * Returns a conservative scale in [0, requested] of the simulation-space motion
         * p + scale * delta for which the triangle stays separated from this box, using
         * separating axes in the box frame and, failing that, a moving edge-axis separator.
         */
        double displacementLimit(Vector3dc a, Vector3dc b, Vector3dc c, Vector3dc da,
                Vector3dc db, Vector3dc dc, double requested, Workspace work) {
            if (!valid) return 0.0D;
            if (!Double.isFinite(requested) || requested <= 0.0D) return 0.0D;
            // End positions of the vertices after the full requested motion.
            double ax = a.x() + requested * da.x(), ay = a.y() + requested * da.y();
            double az = a.z() + requested * da.z(), bx = b.x() + requested * db.x();
            double by = b.y() + requested * db.y(), bz = b.z() + requested * db.z();
            double cx = c.x() + requested * dc.x(), cy = c.y() + requested * dc.y();
            double cz = c.z() + requested * dc.z();
            double motionMinimumX = Math.min(Math.min(a.x(), Math.min(b.x(), c.x())),
                    Math.min(ax, Math.min(bx, cx)));
            double motionMinimumY = Math.min(Math.min(a.y(), Math.min(b.y(), c.y())),
                    Math.min(ay, Math.min(by, cy)));
            double motionMinimumZ = Math.min(Math.min(a.z(), Math.min(b.z(), c.z())),
                    Math.min(az, Math.min(bz, cz)));
            double motionMaximumX = Math.max(Math.max(a.x(), Math.max(b.x(), c.x())),
                    Math.max(ax, Math.max(bx, cx)));
            double motionMaximumY = Math.max(Math.max(a.y(), Math.max(b.y(), c.y())),
                    Math.max(ay, Math.max(by, cy)));
            double motionMaximumZ = Math.max(Math.max(a.z(), Math.max(b.z(), c.z())),
                    Math.max(az, Math.max(bz, cz)));
            if (!Double.isFinite(motionMinimumX) || !Double.isFinite(motionMinimumY)
                    || !Double.isFinite(motionMinimumZ) || !Double.isFinite(motionMaximumX)
                    || !Double.isFinite(motionMaximumY) || !Double.isFinite(motionMaximumZ)) return 0.0D;
            // If the swept bounds of start and end positions, widened by one ulp, miss the box
            // bounds, no point of the motion can touch the box.
            if (Math.nextDown(motionMinimumX) > maximum.x
                    || Math.nextUp(motionMaximumX) < minimum.x
                    || Math.nextDown(motionMinimumY) > maximum.y
                    || Math.nextUp(motionMaximumY) < minimum.y
                    || Math.nextDown(motionMinimumZ) > maximum.z
                    || Math.nextUp(motionMaximumZ) < minimum.z) return requested;
            simulationToBox.transformPosition(a, work.localA);
            simulationToBox.transformPosition(b, work.localB);
            simulationToBox.transformPosition(c, work.localC);
            simulationToBox.transformDirection(da, work.deltaA);
            simulationToBox.transformDirection(db, work.deltaB);
            simulationToBox.transformDirection(dc, work.deltaC);
            // Thirteen candidate axes: the three box axes, the triangle normal and the three
            // triangle edges each crossed with the three box axes.
            double[] axes = work.axes;
            axis(axes, 0, 1.0D, 0.0D, 0.0D);
            axis(axes, 1, 0.0D, 1.0D, 0.0D);
            axis(axes, 2, 0.0D, 0.0D, 1.0D);
            double abX = work.localB.x - work.localA.x;
            double abY = work.localB.y - work.localA.y;
            double abZ = work.localB.z - work.localA.z;
            double acX = work.localC.x - work.localA.x;
            double acY = work.localC.y - work.localA.y;
            double acZ = work.localC.z - work.localA.z;
            // Triangle normal from ab × ac.
            axis(axes, 3, abY * acZ - abZ * acY, abZ * acX - abX * acZ,
                    abX * acY - abY * acX);
            // Edges ab, bc and ca; crosses writes edge × X, edge × Y and edge × Z.
            crosses(axes, 4, abX, abY, abZ);
            crosses(axes, 7, work.localC.x - work.localB.x,
                    work.localC.y - work.localB.y, work.localC.z - work.localB.z);
            crosses(axes, 10, -acX, -acY, -acZ);
            double ox = (minX + maxX) * 0.5D, oy = (minY + maxY) * 0.5D,
                    oz = (minZ + maxZ) * 0.5D;
            // Slightly shrunken half extents for the separating-axis test.
            double epsilon = 1.0e-7D;
            double hx = (maxX - minX) * 0.5D - epsilon, hy = (maxY - minY) * 0.5D - epsilon,
                    hz = (maxZ - minZ) * 0.5D - epsilon;
            // A box thinner than twice epsilon on any axis is treated as never blocking.
            if (hx <= 0.0D || hy <= 0.0D || hz <= 0.0D) return requested;
            double best = 0.0D;
            // Axes need not be unit length, since radius, projections and velocities all scale
            // with the axis, so the ratio gap over speed does not change.
            for (int axis = 0; axis < axes.length; axis += 3) {
                double x = axes[axis], y = axes[axis + 1], z = axes[axis + 2];
                if (x == 0.0D && y == 0.0D && z == 0.0D) continue;
                double radius = hx * Math.abs(x) + hy * Math.abs(y) + hz * Math.abs(z);
                double pa = x * (work.localA.x - ox) + y * (work.localA.y - oy)
                        + z * (work.localA.z - oz);
                double pb = x * (work.localB.x - ox) + y * (work.localB.y - oy)
                        + z * (work.localB.z - oz);
                double pc = x * (work.localC.x - ox) + y * (work.localC.y - oy)
                        + z * (work.localC.z - oz);
                // Only axes on which the whole triangle lies on one side of the box separate it.
                double sign;
                // The triangle is separated on this axis only if every projection lies at least
                // radius beyond the centre on the same side.
                if (Math.min(pa, Math.min(pb, pc)) >= radius) sign = 1.0D;
                else if (Math.max(pa, Math.max(pb, pc)) <= -radius) sign = -1.0D;
                else continue;
                double limit = requested;
                double da0 = x * work.deltaA.x + y * work.deltaA.y + z * work.deltaA.z;
                double db0 = x * work.deltaB.x + y * work.deltaB.y + z * work.deltaB.z;
                double dc0 = x * work.deltaC.x + y * work.deltaC.y + z * work.deltaC.z;
                // Each vertex moving toward the box limits the scale to where its projection
                // reaches the box edge; vertices moving away add no limit.
                limit = amplitude(limit, sign * pa - radius, sign * da0);
                limit = amplitude(limit, sign * pb - radius, sign * db0);
                limit = amplitude(limit, sign * pc - radius, sign * dc0);
                // One separating axis is enough for the whole scale range, so the best axis wins,
                // and reaching requested ends the loop.
                best = Math.max(best, limit);
                if (best >= requested) break;
            }
            if (best < requested) {
                // Grow the box by a few float ulps of the motion's magnitude before trying
                // a separator that moves with the triangle over the whole motion.
                double modelMagnitude = Math.max(1.0D, Math.max(Math.max(Math.abs(motionMinimumX),
                        Math.abs(motionMaximumX)), Math.max(Math.max(Math.abs(motionMinimumY),
                        Math.abs(motionMaximumY)), Math.max(Math.abs(motionMinimumZ),
                        Math.abs(motionMaximumZ)))));
                // Two float ulps of the largest coordinate involved, as a distance in simulation
                // units.
                double publicationGuard = 2.0F * Math.ulp((float) modelMagnitude);
                // Each box axis's guard is the simulation guard times the absolute row sum,
                // bounding how far a guard-sized move in each simulation coordinate shifts that
                // local coordinate.
                double gx = publicationGuard * (Math.abs(simulationToBox.m00())
                        + Math.abs(simulationToBox.m10()) + Math.abs(simulationToBox.m20()));
                double gy = publicationGuard * (Math.abs(simulationToBox.m01())
                        + Math.abs(simulationToBox.m11()) + Math.abs(simulationToBox.m21()));
                double gz = publicationGuard * (Math.abs(simulationToBox.m02())
                        + Math.abs(simulationToBox.m12()) + Math.abs(simulationToBox.m22()));
                // Success here covers the whole motion, so it grants the full requested scale;
                // otherwise best keeps the static-axis result.
                if (movingSeparator(work, requested, gx, gy, gz)) best = requested;
            }
            return Math.clamp(best, 0.0D, requested);
        }

        /**
         * Looks for an axis edge(t) × basis that separates the moving triangle from the
         * guard-grown box for every t in [0, 1]. The edge changes linearly with t, so the axis is
         * n0 + t·v, and each vertex-to-corner separation is quadratic in t.
         */
        private boolean movingSeparator(Workspace work, double requested, double gx, double gy,
                double gz) {
            for (int edge = 0; edge < 3; edge++) {
                Vector3d p = edge == 0 ? work.localA : edge == 1 ? work.localB : work.localC;
                Vector3d q = edge == 0 ? work.localB : edge == 1 ? work.localC : work.localA;
                Vector3d dp = edge == 0 ? work.deltaA : edge == 1 ? work.deltaB : work.deltaC;
                Vector3d dq = edge == 0 ? work.deltaB : edge == 1 ? work.deltaC : work.deltaA;
                double ex = q.x - p.x, ey = q.y - p.y, ez = q.z - p.z;
                // Change of the edge vector over the full requested motion.
                double dx = requested * (dq.x - dp.x), dy = requested * (dq.y - dp.y),
                        dz = requested * (dq.z - dp.z);
                for (int axis = 0; axis < 3; axis++) {
                    // Edge × X, edge × Y or edge × Z, matching crosses.
                    double x = axis == 0 ? 0.0D : axis == 1 ? -ez : ey;
                    double y = axis == 0 ? ez : axis == 1 ? 0.0D : -ex;
                    double z = axis == 0 ? -ey : axis == 1 ? ex : 0.0D;
                    // The same cross product taken with the edge change, which gives the axis's
                    // rate of change in t.
                    double vx = axis == 0 ? 0.0D : axis == 1 ? -dz : dy;
                    double vy = axis == 0 ? dz : axis == 1 ? 0.0D : -dx;
                    double vz = axis == 0 ? -dy : axis == 1 ? dx : 0.0D;
                    // Dividing by a positive L1 norm keeps the signs of all separations and bounds
                    // the axis size against the fixed guard.
                    double scale = Math.abs(x) + Math.abs(y) + Math.abs(z)
                            + Math.abs(vx) + Math.abs(vy) + Math.abs(vz);
                    if (!(scale > 1.0e-30D) || !Double.isFinite(scale)) continue;
                    x /= scale;
                    y /= scale;
                    z /= scale;
                    vx /= scale;
                    vy /= scale;
                    vz /= scale;
                    // Both orientations are tried; the triangle must lie on the positive side of
                    // the axis against every box corner.
                    for (int sign = -1; sign <= 1; sign += 2) {
                        if (movingVertex(work.localA, work.deltaA, requested, x, y, z, vx, vy, vz,
                                sign, gx, gy, gz) && movingVertex(work.localB, work.deltaB, requested,
                                x, y, z, vx, vy, vz, sign, gx, gy, gz) && movingVertex(work.localC,
                                work.deltaC, requested, x, y, z, vx, vy, vz, sign, gx, gy, gz)) return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns whether the moving vertex stays strictly on the signed side of the moving axis
         * relative to every corner of the guard-grown box, checked on the separation polynomial's
         * coefficients against a rounding guard.
         */
        private boolean movingVertex(Vector3d p, Vector3d delta, double requested, double x,
                double y, double z, double vx, double vy, double vz, int sign, double gx, double gy,
                double gz) {
            // Full displacement of this vertex over the motion.
            double dx = requested * delta.x, dy = requested * delta.y, dz = requested * delta.z;
            for (int i = 0; i < 8; i++) {
                double cx = (i & 1) == 0 ? minX - gx : maxX + gx;
                double cy = (i & 2) == 0 ? minY - gy : maxY + gy;
                double cz = (i & 4) == 0 ? minZ - gz : maxZ + gz;
                double px = p.x - cx, py = p.y - cy, pz = p.z - cz;
                // Separation sign·(n0 + t·v)·(p + t·D - corner) expands to q0 + q1·t + q2·t².
                double q0 = sign * (x * px + y * py + z * pz);
                double q1 = sign * (vx * px + vy * py + vz * pz
                        + x * dx + y * dy + z * dz);
                double q2 = sign * (vx * dx + vy * dy + vz * dz);
                double magnitude = Math.max(1.0D, Math.abs(p.x) + Math.abs(p.y) + Math.abs(p.z)
                        + Math.abs(cx) + Math.abs(cy) + Math.abs(cz) + Math.abs(dx)
                        + Math.abs(dy) + Math.abs(dz));
                double guard = 1024.0D * Math.ulp(magnitude);
                // q0, q0 + q1/2 and q0 + q1 + q2 are the quadratic's Bernstein coefficients on [0,
                // 1]. The quadratic lies within their range, so all three above the guard keep it
                // positive over the whole motion. Example: q0 = 1, q1 = -1, q2 = 0 gives 1, 0.5
                // and 0.
                if (!Double.isFinite(guard) || !(q0 > guard
                        && q0 + q1 * 0.5D > guard && q0 + q1 + q2 > guard)) return false;
            }
            return true;
        }

        /**
         * Caps limit at the scale where the gap closes for a vertex approaching at the given
         * speed. Example: gap 0.5 and velocity -2 cap it at 0.25, and a negative gap caps it at 0.
         */
        private static double amplitude(double limit, double clearanceOverSpeed,
                double endpointVelocity) {
            return endpointVelocity < 0.0D
                    ? Math.min(limit, Math.max(0.0D, clearanceOverSpeed) / -endpointVelocity)
                    : limit;
        }

        private static void axis(double[] values, int index, double x, double y, double z) {
            values[index * 3] = x;
            values[index * 3 + 1] = y;
            values[index * 3 + 2] = z;
        }

        /**
         * Writes the given vector crossed with the unit X, Y and Z axes into three consecutive
         * axis slots.
         */
        private static void crosses(double[] values, int index, double x, double y, double z) {
            axis(values, index, 0.0D, z, -y);
            axis(values, index + 1, -z, 0.0D, x);
            axis(values, index + 2, y, -x, 0.0D);
        }
    }

    /**
     * Reusable scratch for solve and the Box queries; every solve overwrites its fields, so one
     * workspace serves one solve at a time.
     */
    public static final class Workspace {
        /**
         * Indices into the caller's box array, in the order they became active; depth i of the
         * search picks a plane of box active[i].
         */
        private final int[] active = new int[MAX_ACTIVE_BOXES];
        /**
         * Per active box, face indices sorted by planeCost, with the costs from the unmoved
         * vertices.
         */
        private final int[][] order = new int[MAX_ACTIVE_BOXES][6];
        private final double[][] planeCost = new double[MAX_ACTIVE_BOXES][6];
        /**
         * Plane chosen at each search depth; the first depth+1 entries form the current constraint
         * set.
         */
        private final double[] nx = new double[MAX_ACTIVE_BOXES];
        private final double[] ny = new double[MAX_ACTIVE_BOXES];
        private final double[] nz = new double[MAX_ACTIVE_BOXES];
        private final double[] d = new double[MAX_ACTIVE_BOXES];
        /**
         * Per constraint, how far the current vertex must move along the normal to satisfy it.
         */
        private final double[] rhs = new double[MAX_ACTIVE_BOXES];
        private final Vector3d originalA = new Vector3d();
        private final Vector3d originalB = new Vector3d();
        private final Vector3d originalC = new Vector3d();
        private final Vector3d candidateA = new Vector3d();
        private final Vector3d candidateB = new Vector3d();
        private final Vector3d candidateC = new Vector3d();
        private final Vector3d bestA = new Vector3d();
        private final Vector3d bestB = new Vector3d();
        private final Vector3d bestC = new Vector3d();
        private final Vector3d localA = new Vector3d();
        private final Vector3d localB = new Vector3d();
        private final Vector3d localC = new Vector3d();
        private final Vector3d deltaA = new Vector3d();
        private final Vector3d deltaB = new Vector3d();
        private final Vector3d deltaC = new Vector3d();
        /**
         * Thirteen axes of three components for displacementLimit.
         */
        private final double[] axes = new double[39];
        private int activeCount;
        private int nodes;
        private int nodeLimit;
        /**
         * Cheapest leaf of the current search blocked by a box outside the active set, or -1 if
         * none.
         */
        private int exposedBox;
        private double bestCost;
        private double exposedCost;
        /**
         * Shortest feasible offset found so far by project for one vertex.
         */
        private double pointCost;
        private double pointX;
        private double pointY;
        private double pointZ;
        private boolean exhausted;
    }

    /**
     * Output of solve: the moved triangle, its total squared displacement and search statistics.
     */
    public static final class Result {
        public final Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();
        public double displacementSquared;
        public int nodesVisited;
        public int activeBoxes, searches;
        public boolean budgetExhausted;
    }

    /**
     * Runs solve with the full node budget.
     */
    public static boolean solve(Vector3dc a, Vector3dc b, Vector3dc c, Box[] boxes,
            int boxCount, Workspace work, Result result) {
        return solve(a, b, c, boxes, boxCount, work, result, MAX_SEARCH_NODES);
    }

    /**
     * Returns true with a placement in result, or false with displacementSquared left infinite.
     * remainingNodes is clamped to MAX_SEARCH_NODES and shared by all restarts.
     */
    public static boolean solve(Vector3dc a, Vector3dc b, Vector3dc c, Box[] boxes,
            int boxCount, Workspace work, Result result, int remainingNodes) {
        result.searches = 0;
        result.activeBoxes = 0;
        result.nodesVisited = 0;
        result.budgetExhausted = false;
        result.displacementSquared = Double.POSITIVE_INFINITY;
        // Rejects bad arguments and triangles whose area is too small to separate.
        if (work == null || boxes == null || remainingNodes < 0
                || boxCount < 0 || boxCount > boxes.length || boxCount > MAX_BODY_BOXES
                || !finite(a) || !finite(b) || !finite(c)
                || !nondegenerate(a, b, c)) return false;
        work.originalA.set(a);
        work.originalB.set(b);
        work.originalC.set(c);
        work.nodes = 0;
        work.activeCount = 0;
        work.nodeLimit = Math.min(remainingNodes, MAX_SEARCH_NODES);
        work.exhausted = false;
        work.bestCost = Double.POSITIVE_INFINITY;
        // Every box must be valid; the ones the unmoved triangle already touches form the first
        // active set.
        for (int i = 0; i < boxCount; i++) {
            if (boxes[i] == null || !boxes[i].valid) return false;
            if (boxes[i].intersects(a, b, c, work)) {
                // A fifth touching box cannot fit; activeBoxes reports the count reached.
                if (work.activeCount == MAX_ACTIVE_BOXES) {
                    result.activeBoxes = work.activeCount + 1;
                    result.budgetExhausted = true;
                    return false;
                }
                work.active[work.activeCount++] = i;
            }
        }
        // No box touches the triangle, so it stays where it is.
        if (work.activeCount == 0) {
            result.a.set(a);
            result.b.set(b);
            result.c.set(c);
            result.displacementSquared = 0.0D;
            return true;
        }
        // Each pass may add one exposed box, so there are at most boxCount passes. bestCost and
        // its placement carry over, since they are unblocked by any box and prune the next pass.
        for (int restart = 0; restart < boxCount; restart++) {
            result.searches++;
            prepareOrder(boxes, work);
            work.exposedBox = -1;
            work.exposedCost = Double.POSITIVE_INFINITY;
            search(0, boxes, boxCount, work);
            // Stops when no outside box blocked a leaf, when the cheapest blocked leaf cannot beat
            // the best, or when the budget ran out.
            if (work.exposedBox < 0 || work.exposedCost >= work.bestCost || work.exhausted) break;
            if (work.activeCount == MAX_ACTIVE_BOXES) {
                // No room for the newly exposed box; report the search as incomplete.
                work.exhausted = true;
                break;
            }
            work.active[work.activeCount++] = work.exposedBox;
        }
        result.nodesVisited = work.nodes;
        result.activeBoxes = work.activeCount;
        result.budgetExhausted = work.exhausted;
        // An infinite cost means no candidate cleared every box.
        if (!Double.isFinite(work.bestCost)) return false;
        result.a.set(work.bestA);
        result.b.set(work.bestB);
        result.c.set(work.bestC);
        result.displacementSquared = work.bestCost;
        return true;
    }

    /**
     * Sorts each active box's faces by how far the unmoved vertices must travel to clear them, so
     * cheap faces are tried first and set bestCost early for pruning.
     */
    private static void prepareOrder(Box[] boxes, Workspace work) {
        for (int i = 0; i < work.activeCount; i++) {
            Box box = boxes[work.active[i]];
            for (int plane = 0; plane < 6; plane++) {
                work.order[i][plane] = plane;
                work.planeCost[i][plane] = planeCost(box, plane, work.originalA)
                        + planeCost(box, plane, work.originalB)
                        + planeCost(box, plane, work.originalC);
            }
            // Insertion sort of six entries; the strict comparison keeps ties in face-index order.
            for (int j = 1; j < 6; j++) {
                int plane = work.order[i][j];
                int k = j - 1;
                while (k >= 0 && work.planeCost[i][work.order[i][k]] > work.planeCost[i][plane]) {
                    work.order[i][k + 1] = work.order[i][k];
                    k--;
                }
                work.order[i][k + 1] = plane;
            }
        }
    }

    /**
     * Squared distance p must travel along the unit normal to reach the half-space, 0 when already
     * inside. Example: n = (1,0,0), d = 0.5, p.x = 0.2 gives 0.09.
     */
    private static double planeCost(Box box, int plane, Vector3dc p) {
        double distance = Math.max(0.0D, box.d[plane] - box.nx[plane] * p.x()
                - box.ny[plane] * p.y() - box.nz[plane] * p.z());
        return distance * distance;
    }

    /**
     * Picks a face of active box depth in sorted order and recurses to the next box; a leaf with
     * one face per active box is a full candidate.
     */
    private static void search(int depth, Box[] boxes, int boxCount, Workspace work) {
        Box box = boxes[work.active[depth]];
        for (int choice = 0; choice < 6; choice++) {
            // Out of budget: flags it and returns, and every caller's loop returns at its next
            // check.
            if (work.nodes >= work.nodeLimit) {
                work.exhausted = true;
                return;
            }
            int plane = work.order[depth][choice];
            // Clearing one half-space costs no more than clearing the intersection, so this face's
            // own cost is a lower bound for every combination below it.
            if (work.planeCost[depth][plane] >= work.bestCost) continue;
            work.nodes++;
            work.nx[depth] = box.nx[plane];
            work.ny[depth] = box.ny[plane];
            work.nz[depth] = box.nz[plane];
            work.d[depth] = box.d[plane];
            int count = depth + 1;
            // Vertex costs are added one at a time so a partial sum already at bestCost skips the
            // rest.
            double cost = project(work.originalA, count, work, work.candidateA);
            if (!(cost < work.bestCost)) continue;
            cost += project(work.originalB, count, work, work.candidateB);
            if (!(cost < work.bestCost)) continue;
            cost += project(work.originalC, count, work, work.candidateC);
            if (!(cost < work.bestCost)) continue;
            if (count < work.activeCount) search(count, boxes, boxCount, work);
            else if (nondegenerate(work.candidateA, work.candidateB, work.candidateC)) {
                int blockedBy = -1;
                // A leaf is tested against all boxes, active ones included, because moving the
                // vertices can push the triangle into other boxes.
                for (int i = 0; i < boxCount; i++) {
                    if (boxes[i].intersects(work.candidateA, work.candidateB,
                            work.candidateC, work)) {
                        blockedBy = i; break;
                    }
                }
                if (blockedBy >= 0) {
                    // A block by an active box discards the leaf; a block by an outside box only
                    // marks that box for the next pass.
                    boolean active = false;
                    for (int i = 0; i < work.activeCount; i++) active |= work.active[i] == blockedBy;
                    // Remember the cheapest blocking box outside the active set so the next
                    // search can include it.
                    if (!active && cost < work.exposedCost) {
                        work.exposedCost = cost;
                        work.exposedBox = blockedBy;
                    }
                } else {
                    work.bestCost = cost;
                    work.bestA.set(work.candidateA);
                    work.bestB.set(work.candidateB);
                    work.bestC.set(work.candidateC);
                }
            }
        }
    }

    /**
     * Nearest displacement of one vertex into the intersection of the first count chosen
     * half-spaces, written to output, with its squared length returned. The result is infinite,
     * with output untouched, when no tried offset satisfies all of them.
     */
    private static double project(Vector3dc original, int count, Workspace work,
            Vector3d output) {
        boolean clear = true;
        for (int i = 0; i < count; i++) {
            // The constraint on offset δ is n_i·δ >= rhs_i.
            work.rhs[i] = work.d[i] - work.nx[i] * original.x() - work.ny[i] * original.y()
                    - work.nz[i] * original.z();
            clear &= work.rhs[i] <= FEASIBILITY_EPSILON;
        }
        if (clear) {
            output.set(original);
            return 0.0D;
        }
        work.pointCost = Double.POSITIVE_INFINITY;
        // Try the offsets onto each single plane, each pair of planes and each triple of
        // planes, keeping the shortest one that satisfies every chosen half-space.
        for (int i = 0; i < count; i++) {
            // Offset onto plane i alone: rhs_i times its unit normal.
            candidate(count, work, work.nx[i] * work.rhs[i], work.ny[i] * work.rhs[i],
                    work.nz[i] * work.rhs[i]);
            for (int j = i + 1; j < count; j++) {
                double dot = work.nx[i] * work.nx[j] + work.ny[i] * work.ny[j]
                        + work.nz[i] * work.nz[j];
                // Offset u·n_i + v·n_j meeting both planes with equality; Gram determinant 1 -
                // dot² near zero means near-parallel planes, which are skipped. Example:
                // perpendicular normals with rhs 0.3 and 0.4 give u = 0.3, v = 0.4, cost 0.25.
                double determinant = 1.0D - dot * dot;
                if (determinant > 1.0e-12D) {
                    double u = (work.rhs[i] - dot * work.rhs[j]) / determinant;
                    double v = (work.rhs[j] - dot * work.rhs[i]) / determinant;
                    candidate(count, work, u * work.nx[i] + v * work.nx[j],
                            u * work.ny[i] + v * work.ny[j],
                            u * work.nz[i] + v * work.nz[j]);
                }
                // Cramer's rule for three planes: δ = (rhs_i·(n_j×n_k) + rhs_j·(n_k×n_i) +
                // rhs_k·(n_i×n_j)) / (n_i·(n_j×n_k)).
                for (int k = j + 1; k < count; k++) {
                    double x = work.ny[j] * work.nz[k] - work.nz[j] * work.ny[k];
                    double y = work.nz[j] * work.nx[k] - work.nx[j] * work.nz[k];
                    double z = work.nx[j] * work.ny[k] - work.ny[j] * work.nx[k];
                    double det = work.nx[i] * x + work.ny[i] * y + work.nz[i] * z;
                    if (Math.abs(det) <= 1.0e-10D) continue;
                    double u = work.rhs[i] / det;
                    double v = work.rhs[j] / det;
                    double w = work.rhs[k] / det;
                    candidate(count, work,
                            u * x + v * (work.ny[k] * work.nz[i]
                                    - work.nz[k] * work.ny[i])
                                    + w * (work.ny[i] * work.nz[j]
                                    - work.nz[i] * work.ny[j]),
                            u * y + v * (work.nz[k] * work.nx[i]
                                    - work.nx[k] * work.nz[i])
                                    + w * (work.nz[i] * work.nx[j]
                                    - work.nx[i] * work.nz[j]),
                            u * z + v * (work.nx[k] * work.ny[i]
                                    - work.ny[k] * work.nx[i])
                                    + w * (work.nx[i] * work.ny[j]
                                    - work.ny[i] * work.nx[j]));
                }
            }
        }
        if (Double.isFinite(work.pointCost)) output.set(original).add(work.pointX, work.pointY,
                work.pointZ);
        return work.pointCost;
    }

    /**
     * Keeps the offset if it is shorter than the best so far and satisfies all count constraints
     * within the tolerance.
     */
    private static void candidate(int count, Workspace work, double x, double y, double z) {
        double cost = x * x + y * y + z * z;
        if (!(cost < work.pointCost)) return;
        for (int i = 0; i < count; i++) {
            if (work.nx[i] * x + work.ny[i] * y + work.nz[i] * z
                    < work.rhs[i] - FEASIBILITY_EPSILON) return;
        }
        work.pointCost = cost;
        work.pointX = x;
        work.pointY = y;
        work.pointZ = z;
    }

    private static boolean finite(Vector3dc p) {
        return p != null && Double.isFinite(p.x()) && Double.isFinite(p.y())
                && Double.isFinite(p.z());
    }

    /**
     * The squared cross-product length equals four times the squared area, so the test asks for a
     * cross product longer than 1e-12.
     */
    private static boolean nondegenerate(Vector3dc a, Vector3dc b, Vector3dc c) {
        double x = b.x() - a.x(), y = b.y() - a.y(), z = b.z() - a.z();
        double u = c.x() - a.x(), v = c.y() - a.y(), w = c.z() - a.z();
        double nx = y * w - z * v, ny = z * u - x * w, nz = x * v - y * u;
        double areaSquared = nx * nx + ny * ny + nz * nz;
        return Double.isFinite(areaSquared) && areaSquared > 1.0e-24D;
    }
}
