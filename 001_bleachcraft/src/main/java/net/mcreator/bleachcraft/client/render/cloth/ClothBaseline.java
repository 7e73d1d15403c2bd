/*
 * Builds a validated rest shape of a garment for one pose. Prepared caches the pose-independent
 * geometry per profile. When the profile has a simulation mesh, Prepared also holds a nested
 * Prepared for the coarse mesh. Evaluating a fine profile first evaluates the coarse one, rebuilds
 * fine vertices from the coarse result, and then checks them against the skinned surface. Profiles
 * without a simulation mesh that intersect the body get a bounded panel fit instead. reconstruct
 * and addEmbedded map coarse positions, or coarse displacements, onto fine vertices through
 * per-vertex face embeddings.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Vector3d;

/**
 * Produces a validated whole-garment baseline for a pose. Embedded meshes are reconstructed from
 * their fitted coarse simulation mesh; panels that intersect the body fall back to a bounded fit.
 */
public final class ClothBaseline {
    /**
     * Node budget handed to the panel fit.
     */
    private static final int FIT_NODES = 2_048;

    private ClothBaseline() {}

    public record Result(boolean valid, String diagnostic, float[] positions,
                         float[] coarsePositions) {
        public Result(boolean valid, String diagnostic, float[] positions) {
            this(valid, diagnostic, positions, null);
        }

        /**
         * Arrays are copied on the way in and again in the accessors, so no caller can change a
         * Result after it is built. coarsePositions is null unless a coarse fit produced it.
         */
        public Result { positions = positions.clone(); coarsePositions = coarsePositions == null
                ? null : coarsePositions.clone(); }
        public float[] positions() { return positions.clone(); }
        public float[] coarsePositions() { return coarsePositions == null ? null : coarsePositions.clone(); }
    }

    /** Reuses pose-independent prepared geometry and fitter across evaluations. */
    public static final class Prepared {
        private final ClothPreparedGeometry geometry;
        private final Prepared coarse;
        private final ClothPanelFit panelFit;

        public Prepared(ClothProfile profile) { this(new ClothPreparedGeometry(profile)); }
        private Prepared(ClothPreparedGeometry geometry) {
            this.geometry = geometry;
            // When the geometry is its own coarse mesh, coarse points back to this instance and
            // the recursion ends. Otherwise a Prepared is built for the coarse geometry, which
            // recurses the same way.
            coarse = geometry.coarse() == geometry ? this : new Prepared(geometry.coarse());
            // The panel fitter exists only for profiles without a simulation mesh, which is the
            // only case where evaluate uses it.
            panelFit = geometry.profile().hasSimulationMesh() ? null
                    : new ClothPanelFit(geometry.profile());
        }

        public ClothPreparedGeometry geometry() { return geometry; }
        public Prepared coarse() { return coarse; }
        public Result evaluate(ClothPose pose) { return evaluate(pose, surface(pose)); }
        ClothSurface surface(ClothPose pose) { return new ClothSurface(geometry, pose); }
        Result evaluate(ClothPose pose, ClothSurface surface) {
            return ClothBaseline.evaluate(this, pose, surface);
        }
    }

    public static Result evaluate(ClothProfile profile, ClothPose pose) {
        return new Prepared(profile).evaluate(pose);
    }

    static Result evaluate(ClothProfile profile, ClothPose pose, ClothSurface surface) {
        return new Prepared(profile).evaluate(pose, surface);
    }

    private static Result evaluate(Prepared prepared, ClothPose pose, ClothSurface surface) {
        ClothProfile profile = prepared.geometry.profile();
        // The check uses reference identity, so the surface must have been built from exactly this
        // profile and pose object, because its skinned positions are the fit's starting point.
        if (surface.profile != profile || surface.pose != pose) {
            throw new IllegalArgumentException("Cloth fit profile/pose mismatch");
        }
        // A copy is taken so edits to the result leave surface.skinned untouched, since validate
        // still needs it as the reference.
        float[] positions = surface.skinned.clone();
        float[] coarsePositions = null;
        if (profile.hasSimulationMesh()) {
            // If the coarse fit is invalid, the result keeps the skinned positions and the coarse
            // diagnostic.
            Result fitted = prepared.coarse.evaluate(pose);
            if (!fitted.valid()) return new Result(false, fitted.diagnostic(), positions);
            try {
                coarsePositions = fitted.positions();
                positions = prepared.geometry.reconstruct(coarsePositions);
            } catch (IllegalArgumentException invalid) {
                return new Result(false, invalid.getMessage(), positions);
            }
        }
        String diagnostic = surface.validate(positions, surface.skinned,
                prepared.geometry.contactCertificate(pose, positions, coarsePositions));
        if (diagnostic.isEmpty()) return new Result(true, "ready", positions, coarsePositions);
        // Only this exact diagnostic, on a profile without a simulation mesh, triggers the panel
        // fit. Every other failure returns invalid.
        if (!profile.hasSimulationMesh() && diagnostic.equals("garment intersects animated body")) {
            var fit = prepared.panelFit.fit(surface, positions, FIT_NODES);
            return new Result(fit.valid(), fit.diagnostic(), fit.positions());
        }
        return new Result(false, diagnostic, positions);
    }

    /**
     * Rebuilds each fine vertex in the frame of its coarse face: u = b - a, v = c - a and n = u ×
     * v. The rest frame taken from the coarse profile's rest vertices turns the stored tangent and
     * bitangent offsets into coefficients along u and v.
     */
    static float[] reconstruct(ClothProfile profile, float[] coarsePositions) {
        ClothProfile coarse = profile.simulationProfile();
        // Three floats per coarse vertex are required, so 100 coarse vertices need exactly 300
        // floats.
        if (coarsePositions.length != coarse.vertices().size() * 3) {
            throw new IllegalArgumentException("Cloth domain mismatch");
        }
        if (!profile.hasSimulationMesh()) return coarsePositions.clone();
        // Embedding i writes fine vertex i, three floats per vertex.
        float[] result = new float[profile.vertices().size() * 3];
        var a = new Vector3d(); var u = new Vector3d();
        var v = new Vector3d(); var n = new Vector3d();
        for (int index = 0; index < profile.embeddings().size(); index++) {
            var embedding = profile.embeddings().get(index);
            var face = coarse.faces().get(embedding.face());
            var ra = coarse.vertices().get(face.a());
            var rb = coarse.vertices().get(face.b());
            var rc = coarse.vertices().get(face.c());
            double ux = rb.x() - ra.x(), uy = rb.y() - ra.y(), uz = rb.z() - ra.z();
            double vx = rc.x() - ra.x(), vy = rc.y() - ra.y(), vz = rc.z() - ra.z();
            double restLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
            // restAlong is v projected onto u, and restAcross (area divided by |u|) is the
            // triangle's height over u. For example, u = (2,0,0) and v = (1,3,0) give restLength
            // 2, restAlong 1, restArea 6 and restAcross 3.
            double restAlong = (ux * vx + uy * vy + uz * vz) / restLength;
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double restArea = Math.sqrt(nx * nx + ny * ny + nz * nz);
            double restAcross = restArea / restLength;
            ClothSurface.read(coarsePositions, face.a(), a);
            ClothSurface.read(coarsePositions, face.b(), u).sub(a);
            ClothSurface.read(coarsePositions, face.c(), v).sub(a);
            u.cross(v, n);
            double area = n.length();
            // The negated comparisons also reject NaN.
            if (!(restLength > 1.0e-12) || !(restAcross > 1.0e-12)
                    || !(area > 1.0e-12) || !Double.isFinite(area)) {
                throw new IllegalArgumentException("collapsed coarse embedding frame");
            }
            // This removes v's component along u. In the example frame, tangent 1 and bitangent 3
            // give along = 0.5 - 3·1/(2·3) = 0 and across = 1, which is exactly vertex c.
            double along = embedding.tangentOffset() / restLength
                    - embedding.bitangentOffset() * restAlong / (restLength * restAcross);
            double across = embedding.bitangentOffset() / restAcross;
            // n has length equal to area, so the normal displacement is
            // normalOffset·√(area/restArea). An undeformed face reproduces normalOffset exactly.
            double normal = embedding.normalOffset() / Math.sqrt(area * restArea);
            double bWeight = embedding.bWeight() + along;
            double cWeight = embedding.cWeight() + across;
            // Vertex a is scaled by the sum of the weights, so weights summing to 1 place the
            // vertex relative to a itself.
            double sum = embedding.aWeight() + embedding.bWeight() + embedding.cWeight();
            ClothSurface.put(result, index,
                    a.x * sum + u.x * bWeight + v.x * cWeight + n.x * normal,
                    a.y * sum + u.y * bWeight + v.y * cWeight + n.y * normal,
                    a.z * sum + u.z * bWeight + v.z * cWeight + n.z * normal);
        }
        return result;
    }

    /**
     * Unlike reconstruct, this blends displacements with the three barycentric weights only and
     * ignores the offsets. Without a simulation mesh it adds the arrays element by element, and
     * their lengths must match.
     */
    static void addEmbedded(ClothProfile profile, float[] coarseDisplacement, float[] destination) {
        if (!profile.hasSimulationMesh()) {
            if (coarseDisplacement.length != destination.length) {
                throw new IllegalArgumentException("Cloth domain mismatch");
            }
            for (int i = 0; i < destination.length; i++) destination[i] += coarseDisplacement[i];
            return;
        }
        var faces = profile.simulationProfile().faces();
        for (int i = 0; i < profile.embeddings().size(); i++) {
            var binding = profile.embeddings().get(i);
            var face = faces.get(binding.face());
            for (int axis = 0; axis < 3; axis++) {
                destination[i * 3 + axis] += binding.aWeight() * coarseDisplacement[face.a() * 3 + axis]
                        + binding.bWeight() * coarseDisplacement[face.b() * 3 + axis]
                        + binding.cWeight() * coarseDisplacement[face.c() * 3 + axis];
            }
        }
    }
}
