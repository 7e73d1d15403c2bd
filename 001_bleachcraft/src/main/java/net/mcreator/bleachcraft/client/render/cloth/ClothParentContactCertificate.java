/*
 * Decides, for each displayed cloth triangle, whether the coarse simulation face it comes from
 * provably stays away from every body box of a pose, either at fixed positions (create) or over a
 * linear motion (clearMotion). Both paths first reject inconsistent payloads and then bound each
 * axis of the coarse coordinates. They next turn each body box into a BoxProof whose bounds are
 * widened by the collision margin and by rounding slack. Each coarse parent face is tested once,
 * and the verdict is cached in a byte per face that displayed triangles sharing that parent reuse.
 * A false flag only means clearance was not proven; it never asserts contact.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Arrays;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Conservative record of which displayed cloth triangles have coarse parents clear of every body box of a pose. */
final class ClothParentContactCertificate {
    /**
     * Upper bound on any absolute coordinate or padded box bound; larger values make create report
     * a numeric-range diagnostic and make clearMotion return null.
     */
    private static final double MAX_COORDINATE = 1.0e12;

    private final ClothPreparedGeometry geometry;
    private final ClothPose pose;
    private final float[] positions;
    /**
     * One flag per displayed triangle, indexed like triangleIndexCount() / 3; true only when that
     * triangle's parent was proven clear.
     */
    private final boolean[] triangles;
    /**
     * Number of distinct coarse parent faces actually tested; zero whenever create stopped early.
     */
    private final int testedParents;
    private final int certifiedTriangles;
    /**
     * Short reason naming the check that ended create, or stating that the full parent check ran.
     */
    private final String diagnostic;

    private ClothParentContactCertificate(ClothPreparedGeometry geometry, ClothPose pose, float[] positions,
                                          boolean[] triangles, int testedParents, String diagnostic) {
        this.geometry = geometry;
        this.pose = pose;
        // Cloned so later edits to the caller's array cannot change what matches compares against.
        this.positions = positions.clone();
        this.triangles = triangles;
        this.testedParents = testedParents;
        this.diagnostic = diagnostic;
        // Counted once here so certifiedTriangles needs no scan.
        int certified = 0;
        for (boolean value : triangles) if (value) certified++;
        this.certifiedTriangles = certified;
    }

    /**
     * Every early return below yields a certificate with all flags false and a diagnostic naming
     * the failed check, so bad data gives an object rather than an exception; only a null
     * positions array, coarse array or pose throws.
     */
    static ClothParentContactCertificate create(ClothPreparedGeometry geometry, ClothPose pose, float[] positions,
                                                float[] coarsePositions) {
        if (positions == null || coarsePositions == null || pose == null) {
            throw new IllegalArgumentException("Missing cloth certificate payload");
        }
        // Allocated before any check so that the early-return certificates carry an all-false
        // array of the right length.
        boolean[] certified = new boolean[geometry.triangleIndexCount() / 3];
        ClothProfile profile = geometry.profile();
        ClothProfile coarseProfile = profile.simulationProfile();
        // Both arrays hold x, y, z per vertex, so a profile with 10 vertices needs exactly 30
        // floats.
        if (positions.length != profile.vertices().size() * 3
                || coarsePositions.length != coarseProfile.vertices().size() * 3) {
            return new ClothParentContactCertificate(geometry, pose, positions, certified, 0, "domain mismatch");
        }
        // Without parent metadata, triangleParent cannot map displayed triangles to coarse faces.
        if (!geometry.hasParentContactMetadata()) {
            return new ClothParentContactCertificate(geometry, pose, positions, certified, 0, "legacy topology");
        }
        // Largest absolute coarse coordinate on each axis; BoxProof uses it to bound how large
        // box-space coordinates can get.
        double[] maxCoarseComponent = new double[3];
        for (int i = 0; i < coarsePositions.length; i++) {
            double value = Math.abs((double) coarsePositions[i]);
            if (!Double.isFinite(value) || value > MAX_COORDINATE) {
                return new ClothParentContactCertificate(geometry, pose, positions, certified, 0,
                        "unsafe coarse numeric range");
            }
            // The arrays are interleaved xyz, so index 7 is the y of vertex 2.
            int axis = i % 3;
            maxCoarseComponent[axis] = Math.max(maxCoarseComponent[axis], value);
        }
        for (int i = 0; i < positions.length; i++) if (!Float.isFinite(positions[i])) {
            return new ClothParentContactCertificate(geometry, pose, positions, certified, 0,
                    "non-finite displayed payload");
        }
        // Render support i describes displayed vertex i. Each support with weights must reproduce
        // the displayed position bit for bit from the coarse payload; otherwise the displayed mesh
        // is not the surface the parent faces describe, and no proof would carry over to it.
        for (int i = 0; i < profile.renderSupports().size(); i++) {
            ClothProfile.RenderSupport support = profile.renderSupports().get(i);
            if (support.weights().isEmpty()) continue;
            for (int axis = 0; axis < 3; axis++) {
                if (Float.floatToIntBits(positions[i * 3 + axis])
                        != Float.floatToIntBits(support.coordinate(coarsePositions, axis))) {
                    return new ClothParentContactCertificate(geometry, pose, positions, certified, 0,
                            "display differs from canonical parent payload");
                }
            }
        }
        // Per-axis slack for float storage and derived arithmetic. For a largest coarse value of
        // 2.0 this is one float ulp of 2.0 (about 2.4e-7) plus eight double ulps (about 3.6e-15),
        // nudged up.
        double[] maxDisplayedComponent = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            maxDisplayedComponent[axis] = Math.nextUp(Math.ulp((float) maxCoarseComponent[axis])
                    + 8.0 * Math.ulp(Math.max(1.0, maxCoarseComponent[axis])));
        }

        // One proof per body box, in pose order; a single box outside the safe range voids the
        // whole certificate.
        BoxProof[] boxes = new BoxProof[pose.boxes().size()];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new BoxProof(pose.boxes().get(i), profile.collisionMargin(), maxCoarseComponent,
                    maxDisplayedComponent);
            if (!boxes[i].valid) {
                return new ClothParentContactCertificate(geometry, pose, positions, certified, 0,
                        "unsafe body numeric range");
            }
        }
        // 0 means untested, 1 proven clear and -1 not proven; two displayed triangles with parent
        // 5 cause only one test of face 5.
        byte[] parentState = new byte[coarseProfile.faces().size()];
        int tested = 0;
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        Vector3d c = new Vector3d();
        Vector3d ab = new Vector3d();
        Vector3d ac = new Vector3d();
        for (int triangle = 0; triangle < certified.length; triangle++) {
            int parent = geometry.triangleParent(triangle);
            // Triangles without a parent stay uncertified.
            if (parent < 0) continue;
            if (parentState[parent] == 0) {
                tested++;
                ClothProfile.Face face = coarseProfile.faces().get(parent);
                ClothSurface.read(coarsePositions, face.a(), a);
                ClothSurface.read(coarsePositions, face.b(), b);
                ClothSurface.read(coarsePositions, face.c(), c);
                // Squared length of the cross product, which is four times the squared area;
                // degenerate or non-finite faces are never certified.
                double area = b.sub(a, ab).cross(c.sub(a, ac)).lengthSquared();
                boolean clear = Double.isFinite(area) && area > 1.0e-24;
                // Stops at the first box that cannot be separated.
                for (BoxProof proof : boxes) if (clear && !proof.clear(a, b, c)) clear = false;
                parentState[parent] = (byte) (clear ? 1 : -1);
            }
            certified[triangle] = parentState[parent] > 0;
        }
        return new ClothParentContactCertificate(geometry, pose, positions, certified, tested,
                "current parent clearance checked");
    }

    /**
     * Geometry and pose are compared by identity and positions by content, so an equal but
     * distinct pose object does not match.
     */
    boolean matches(ClothPreparedGeometry geometry, ClothPose pose, float[] positions) {
        return this.geometry == geometry && this.pose == pose && Arrays.equals(this.positions, positions);
    }

    boolean certifies(int triangle) {
        return triangles[triangle];
    }

    int testedParents() {
        return testedParents;
    }

    int certifiedTriangles() {
        return certifiedTriangles;
    }

    String diagnostic() {
        return diagnostic;
    }

    /**
     * Checks the linear motion base + fraction * delta of every coarse parent face against every body box
     * and returns per-triangle flags for parents that stay clear over the whole requested fraction.
     * Returns null for invalid input or values outside the safe numeric range.
     */
    static boolean[] clearMotion(ClothPreparedGeometry geometry, ClothPose pose, float[] startPositions,
                                 float[] deltaPositions, float[] startCoarse, float[] deltaCoarse, float interpolation) {
        // Failures here return null rather than a diagnostic, and the interpolation must lie in
        // (0, 1].
        if (!geometry.hasParentContactMetadata()) return null;
        if (startCoarse == null || deltaCoarse == null || !Float.isFinite(interpolation)
                || interpolation <= 0.0f || interpolation > 1.0f) return null;
        ClothProfile profile = geometry.profile();
        ClothProfile coarse = profile.simulationProfile();
        if (startPositions.length != profile.vertices().size() * 3 || deltaPositions.length != startPositions.length
                || startCoarse.length != coarse.vertices().size() * 3 || deltaCoarse.length != startCoarse.length) return null;
        // Each coordinate moves linearly, so its extremes lie at the two endpoints and their
        // larger magnitude bounds every intermediate value. For example, start 1.0, delta -4.0 and
        // interpolation 0.5 give an end of -1.0 and a bound just above 1.0.
        double[] maxCoarse = new double[3];
        for (int i = 0; i < startCoarse.length; i++) {
            double start = startCoarse[i];
            double end = start + (double) interpolation * deltaCoarse[i];
            if (!Double.isFinite(start) || !Double.isFinite(end)) return null;
            double containingMagnitude = Math.nextUp(Math.max(Math.abs(start), Math.abs(end)));
            if (containingMagnitude > MAX_COORDINATE) return null;
            maxCoarse[i % 3] = Math.max(maxCoarse[i % 3], containingMagnitude);
        }
        // Both the start and the delta of each supported displayed vertex must equal, bit for bit,
        // the support's combination of the matching coarse array.
        for (int i = 0; i < profile.renderSupports().size(); i++) {
            ClothProfile.RenderSupport support = profile.renderSupports().get(i);
            if (support.weights().isEmpty()) continue;
            for (int axis = 0; axis < 3; axis++) {
                if (Float.floatToIntBits(startPositions[i * 3 + axis])
                        != Float.floatToIntBits(support.coordinate(startCoarse, axis))
                        || Float.floatToIntBits(deltaPositions[i * 3 + axis])
                        != Float.floatToIntBits(support.coordinate(deltaCoarse, axis))) return null;
            }
        }
        double[] maxDisplayed = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            // Per-axis rounding slack for the float payload and the interpolated coarse coordinates.
            maxDisplayed[axis] = Math.nextUp(3.0f * Math.ulp((float) maxCoarse[axis])
                    + 8.0 * Math.ulp(Math.max(1.0, maxCoarse[axis])));
        }
        // BoxProof is used only for its validity check, its inverse and its widened bounds, which
        // are handed to the manifold box that tests the motion.
        ClothContactManifold.Box[] boxes = new ClothContactManifold.Box[pose.boxes().size()];
        for (int i = 0; i < boxes.length; i++) {
            BoxProof proof = new BoxProof(pose.boxes().get(i), profile.collisionMargin(), maxCoarse, maxDisplayed);
            if (!proof.valid) return null;
            boxes[i] = new ClothContactManifold.Box(proof.inverse,
                    proof.low[0], proof.low[1], proof.low[2], proof.high[0], proof.high[1], proof.high[2]);
        }
        byte[] parentState = new byte[coarse.faces().size()];
        boolean[] certified = new boolean[geometry.triangleIndexCount() / 3];
        ClothContactManifold.Workspace workspace = new ClothContactManifold.Workspace();
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        Vector3d c = new Vector3d();
        Vector3d da = new Vector3d();
        Vector3d db = new Vector3d();
        Vector3d dc = new Vector3d();
        for (int triangle = 0; triangle < certified.length; triangle++) {
            int parent = geometry.triangleParent(triangle);
            if (parent < 0) continue;
            if (parentState[parent] == 0) {
                ClothProfile.Face face = coarse.faces().get(parent);
                ClothSurface.read(startCoarse, face.a(), a);
                ClothSurface.read(startCoarse, face.b(), b);
                ClothSurface.read(startCoarse, face.c(), c);
                ClothSurface.read(deltaCoarse, face.a(), da);
                ClothSurface.read(deltaCoarse, face.b(), db);
                ClothSurface.read(deltaCoarse, face.c(), dc);
                boolean parentSafe = true;
                for (ClothContactManifold.Box box : boxes) {
                    // A parent counts as safe only when every box returns exactly the requested
                    // interpolation; any other value leaves it unproven.
                    if (box.displacementLimit(a, b, c, da, db, dc, interpolation, workspace) != interpolation) {
                        parentSafe = false;
                        break;
                    }
                }
                parentState[parent] = (byte) (parentSafe ? 1 : -1);
            }
            certified[triangle] = parentState[parent] > 0;
        }
        return certified;
    }

    /**
     * Holds, for one body box, the model-to-box transform and the box bounds widened by the margin
     * and a rounding bound, and runs a separating-axis test against a triangle. Its scratch
     * vectors are overwritten on each call to clear.
     */
    private static final class BoxProof {
        final Matrix4d inverse;
        final double[] low = new double[3];
        final double[] high = new double[3];
        final Vector3d a = new Vector3d();
        final Vector3d b = new Vector3d();
        final Vector3d c = new Vector3d();
        final Vector3d ab = new Vector3d();
        final Vector3d ac = new Vector3d();
        final Vector3d edge = new Vector3d();
        final Vector3d normal = new Vector3d();
        final boolean valid;

        BoxProof(net.mcreator.bleachcraft.client.render.cloth.ClothPose.BodyBox box, float margin, double[] maxInput,
                 double[] inputUncertainty) {
            // Maps model-space points into the box's own frame, where the padded bounds are
            // axis-aligned.
            inverse = new Matrix4d(box.boxToModel()).invert();
            double determinant = inverse.determinant();
            // Requires an invertible affine map: the bottom row must be exactly 0, 0, 0, 1 and the
            // determinant's magnitude at least 1e-18.
            boolean okay = inverse.isFinite() && Double.isFinite(determinant)
                    && Math.abs(determinant) >= 1.0e-18
                    && inverse.m03() == 0.0 && inverse.m13() == 0.0
                    && inverse.m23() == 0.0 && inverse.m33() == 1.0;
            // Rows of the upper 3x4 part; entry 3 of each row is the translation.
            double[] m = {
                    inverse.m00(), inverse.m10(), inverse.m20(), inverse.m30(),
                    inverse.m01(), inverse.m11(), inverse.m21(), inverse.m31(),
                    inverse.m02(), inverse.m12(), inverse.m22(), inverse.m32()
            };
            double[] modelMin = {box.minX() - margin, box.minY() - margin, box.minZ() - margin};
            double[] modelMax = {box.maxX() + margin, box.maxY() + margin, box.maxZ() + margin};
            for (int row = 0; row < 3; row++) {
                // magnitude bounds the absolute box coordinate for any input within maxInput plus
                // its uncertainty: the absolute translation plus each absolute coefficient times
                // the input bound.
                double magnitude = Math.abs(m[row * 4 + 3]);
                double outputUncertainty = 0.0;
                for (int component = 0; component < 3; component++) {
                    double coefficient = Math.abs(m[row * 4 + component]);
                    magnitude += coefficient * (maxInput[component] + inputUncertainty[component]);
                    outputUncertainty += coefficient * inputUncertainty[component];
                }
                // Total widening is the propagated input uncertainty plus 64 double ulps of the
                // magnitude plus a fixed 1e-7. With magnitude 10 and no input uncertainty this is
                // about 1.1e-13 + 1e-7.
                double error = Math.nextUp(outputUncertainty + 64.0 * Math.ulp(Math.max(1.0, magnitude)) + 1.0e-7);
                // Rounded outward so the padded box can only grow.
                low[row] = Math.nextDown(modelMin[row] - error);
                high[row] = Math.nextUp(modelMax[row] + error);
                okay &= Double.isFinite(magnitude) && magnitude <= MAX_COORDINATE
                        && Double.isFinite(error) && Double.isFinite(low[row]) && Double.isFinite(high[row])
                        && Math.abs(low[row]) <= MAX_COORDINATE && Math.abs(high[row]) <= MAX_COORDINATE
                        && low[row] < high[row];
            }
            valid = okay;
        }

        /**
         * Returns true only when a separating axis is found. False means overlap could not be
         * ruled out, which also covers non-finite transforms and triangles that are degenerate in
         * box space.
         */
        boolean clear(Vector3d modelA, Vector3d modelB, Vector3d modelC) {
            inverse.transformPosition(modelA, a);
            inverse.transformPosition(modelB, b);
            inverse.transformPosition(modelC, c);
            if (!(a.isFinite() && b.isFinite() && c.isFinite())) return false;
            b.sub(a, ab);
            c.sub(a, ac);
            ab.cross(ac, normal);
            double area = normal.lengthSquared();
            if (!Double.isFinite(area) || area <= 1.0e-24) return false;
            // Tests the three box axes and the triangle normal, then the nine cross products of
            // each triangle edge with each box axis; a gap on any one axis proves the triangle and
            // the padded box are disjoint.
            if (separates(1.0, 0.0, 0.0) || separates(0.0, 1.0, 0.0)
                    || separates(0.0, 0.0, 1.0) || separates(normal.x, normal.y, normal.z)) return true;
            // The second edge is written into the scratch edge vector, leaving c unchanged.
            if (edgeSeparates(ab) || edgeSeparates(c.sub(b, edge)) || edgeSeparates(ac)) return true;
            return false;
        }

        /**
         * Cross products of the edge with the box x, y and z axes.
         */
        private boolean edgeSeparates(Vector3d edge) {
            return separates(0.0, edge.z, -edge.y)
                    || separates(-edge.z, 0.0, edge.x)
                    || separates(edge.y, -edge.x, 0.0);
        }

        private boolean separates(double x, double y, double z) {
            // A zero or non-finite axis proves nothing, so it reports no separation.
            if ((x == 0.0 && y == 0.0 && z == 0.0) || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
            // Triangle projection interval with outward rounding: the largest upper bound and the
            // smallest lower bound over the three vertices.
            double parentMax = Math.max(upper(x, y, z, a.x, a.y, a.z), Math.max(upper(x, y, z, b.x, b.y, b.z), upper(x, y, z, c.x, c.y, c.z)));
            double parentMin = Math.min(lower(x, y, z, a.x, a.y, a.z), Math.min(lower(x, y, z, b.x, b.y, b.z), lower(x, y, z, c.x, c.y, c.z)));
            // The corner with the smallest projection takes low on each axis with a non-negative
            // component and high otherwise; the opposite corner gives the largest projection.
            double boxMin = lower(x, y, z, x >= 0.0 ? low[0] : high[0], y >= 0.0 ? low[1] : high[1], z >= 0.0 ? low[2] : high[2]);
            double boxMax = upper(x, y, z, x >= 0.0 ? high[0] : low[0], y >= 0.0 ? high[1] : low[1], z >= 0.0 ? high[2] : low[2]);
            // The inequalities are strict, so touching intervals do not count as separated. On
            // axis (1, 0, 0), a triangle with x in [2, 3] against box x in [-1, 1] has parentMin 2
            // above boxMax of about 1, so this axis separates them.
            return parentMax < boxMin || parentMin > boxMax;
        }

        private static double lower(double x, double y, double z, double a, double b, double c) {
            // Each product and sum is rounded downward so the projection bound stays conservative.
            return Math.nextDown(Math.nextDown(Math.nextDown(x * a) + Math.nextDown(y * b)) + Math.nextDown(z * c));
        }

        /**
         * Mirror of lower, rounding every product and sum upward.
         */
        private static double upper(double x, double y, double z, double a, double b, double c) {
            return Math.nextUp(Math.nextUp(Math.nextUp(x * a) + Math.nextUp(y * b)) + Math.nextUp(z * c));
        }
    }
}
