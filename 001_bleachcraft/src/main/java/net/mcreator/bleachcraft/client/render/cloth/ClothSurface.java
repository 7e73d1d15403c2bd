/*
 * Skins the reference profile into one pose, inflates each pose collision box by the profile's
 * collision margin, and precomputes per-edge strain limits and per-vertex secondary-motion limits.
 * validate and validateSecondary check a candidate position array against these limits in a fixed
 * order and return the first failure as a reason string, or an empty string when none fails.
 * limitAmplitude takes a base position array and a displacement array and lowers a requested scale
 * until the contact, area, strain, fit and secondary limits all hold, and it reports the
 * constraint that bound last. The scratch vectors a, b and c and the contact workspace are reused
 * by every call, so concurrent calls on one instance would overwrite each other's intermediate
 * values.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Locale;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Deterministic displacement limits for one pose. Material and cloth-to-body limits are expressed
 * as inequalities with the already-simulated base mesh, so layered procedural motion cannot
 * penetrate the body colliders or collapse the garment's triangles.
 */
final class ClothSurface {
    /** Each triangle must keep at least this fraction of its reference area. */
    private static final double AREA_FRACTION = 0.25D;

    final ClothProfile profile;
    final ClothPreparedGeometry geometry;
    final ClothPose pose;
    final ClothContactManifold.Box[] boxes;
    /** Reference profile skinned into this pose. */
    final float[] skinned;
    /**
     * edgeLimits is indexed like profile.edges(); secondaryLimits is indexed per render vertex.
     */
    final double[] edgeLimits, secondaryLimits;
    /**
     * Scratch state passed to every box test and box limit, shared by all calls on this instance.
     */
    final ClothContactManifold.Workspace work = new ClothContactManifold.Workspace();
    private final Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();

    ClothSurface(ClothProfile profile, ClothPose pose) {
        // Builds the prepared geometry from the profile, then delegates to the main constructor.
        this(new ClothPreparedGeometry(profile), pose);
    }

    ClothSurface(ClothPreparedGeometry geometry, ClothPose pose) {
        this.geometry = geometry;
        profile = geometry.profile();
        this.pose = pose;
        // Each vertex picks its transform through bindingIndex, so bind must cover every index
        // that bindingIndex returns.
        Matrix4f[] bind = geometry.bindingTransforms(pose);
        skinned = new float[profile.vertices().size() * 3];
        Vector3f p = new Vector3f();
        for(int i = 0; i < profile.vertices().size(); ++i) {
            ClothProfile.Vertex vertex = profile.vertices().get(i);
            bind[geometry.bindingIndex(i)].transformPosition(p.set(vertex.x(), vertex.y(), vertex.z()));
            put(skinned, i, p.x, p.y, p.z);
        }

        boxes = new ClothContactManifold.Box[pose.boxes().size()];
        for(int i = 0; i < boxes.length; ++i) {
            var box = pose.boxes().get(i);
            float m = profile.collisionMargin();
            // Boxes store the inverted box-to-model matrix so model points can be tested in box
            // space, and every face moves out by the margin; for example, with margin 0.01 a minX
            // of -0.2 becomes -0.21.
            boxes[i] = new ClothContactManifold.Box(new Matrix4d(box.boxToModel()).invert(), box.minX() - m, box.minY() - m, box.minZ() - m, box.maxX() + m, box.maxY() + m, box.maxZ() + m);
        }

        edgeLimits = new double[profile.edges().size()];
        // p is only scratch here; each limit comes from the bind transforms of this pose.
        for(int i = 0; i < edgeLimits.length; ++i) edgeLimits[i] = geometry.edgeLimit(i, bind, p);
        ClothProfile fine = profile.simulationProfile();
        ClothPreparedGeometry fineGeometry = geometry.coarse();
        // Without a separate simulation mesh, the render bind transforms are reused for the
        // simulation vertices.
        Matrix4f[] fineBind = profile.hasSimulationMesh() ? fineGeometry.bindingTransforms(pose) : bind;
        double[] travelLimits = new double[fine.vertices().size()];
        float[] fineSkinned = geometry.hasCanonicalSupports() ? new float[fine.vertices().size() * 3] : null;
        for(int i = 0; i < travelLimits.length; ++i) {
            ClothProfile.Vertex vertex = fine.vertices().get(i);
            fineBind[fineGeometry.bindingIndex(i)].getScale(p);
            // The travel allowance scales maxDistance by the largest axis scale of the vertex's
            // transform; for example, maxDistance 0.1 under scale (1, 2, 1) gives 0.2.
            travelLimits[i] = vertex.maxDistance() * Math.max(p.x, Math.max(p.y, p.z));
            if(fineSkinned != null) {
                fineBind[fineGeometry.bindingIndex(i)].transformPosition(p.set(vertex.x(), vertex.y(), vertex.z()));
                put(fineSkinned, i, p.x, p.y, p.z);
            }
        }
        // This runs before the secondary limits are computed, and only when the geometry has
        // canonical supports.
        if(fineSkinned != null) geometry.writeCanonicalVertices(fineSkinned, skinned);
        secondaryLimits = new double[profile.vertices().size()];
        for(int i = 0; i < secondaryLimits.length; ++i)
            secondaryLimits[i] = geometry.secondaryLimit(i, travelLimits);
    }

    /** Empty reason means the mesh satisfies all hard safety invariants. */
    String validate(float[] positions, float[] basis) {
        // With no certificate, every triangle gets the collider test.
        return validate(positions, basis, null);
    }

    String validate(float[] positions, float[] basis, ClothParentContactCertificate certificate) {
        // The length check comes first so that later index reads stay in range; finite values and
        // valid colliders are then checked before any geometry test.
        if(positions.length != skinned.length) return "incomplete garment";
        for(float value : positions) if(!Float.isFinite(value)) return "non-finite garment";
        for(ClothContactManifold.Box box : boxes) if(!box.valid()) return "invalid body collider";
        // A certificate counts only when it matches this geometry, pose and exact positions;
        // certified triangles skip the box test but still get both area checks.
        boolean certifiedPayload = certificate != null && certificate.matches(geometry, pose, positions);
        for(int i = 0; i < geometry.triangleIndexCount(); i += 3) {
            int ia = geometry.triangleIndex(i), ib = geometry.triangleIndex(i + 1), ic = geometry.triangleIndex(i + 2);
            double area = areaSquared(positions, ia, ib, ic);
            // areaSquared is (2 × area)², so 1e-24 corresponds to a cross-product length of 1e-12;
            // NaN fails the isFinite test.
            if(area <= 1.0E-24D || !Double.isFinite(area)) return "collapsed garment surface";
            // Squared areas are compared against AREA_FRACTION squared (0.0625); for example, a
            // basis cross length of 4 (squared 16) fails any triangle whose squared value falls
            // below 1.
            if(basis != null && area < areaSquared(basis, ia, ib, ic) * AREA_FRACTION * AREA_FRACTION)
                return "garment surface lost area";
            if(certifiedPayload && certificate.certifies(i / 3)) continue;
            read(positions, ia, a); read(positions, ib, b); read(positions, ic, c);
            for(ClothContactManifold.Box box : boxes)
                if(box.intersects(a, b, c, work)) return "garment intersects animated body";
        }
        for(int i = 0; i < edgeLimits.length; ++i) {
            ClothProfile.Edge edge = profile.edges().get(i);
            // The 2e-6 slack absorbs float rounding, so a mesh exactly at its limit still passes.
            if(read(positions, edge.a(), a).distance(read(positions, edge.b(), b)) > edgeLimits[i] + 2.0E-6D)
                return "garment exceeds material strain";
        }
        for(int i = 0; i < profile.vertices().size(); ++i) {
            // The fitted envelope is a sphere of radius 0.25 + maxDistance around the skinned
            // position; maxDistance 0.1 gives 0.35.
            double limit = 0.25D + profile.vertices().get(i).maxDistance();
            if(read(positions, i, a).distance(read(skinned, i, b)) > limit + 2.0E-6D)
                return "garment exceeds fitted envelope";
        }
        return "";
    }

    String validateSecondary(float[] positions, float[] basis) {
        return validateSecondary(positions, basis, null);
    }

    String validateSecondary(float[] positions, float[] basis,
                             ClothParentContactCertificate certificate) {
        // The secondary envelope is checked only after every hard check passes; basis must be
        // non-null here because each vertex is measured against it.
        String invalid = validate(positions, basis, certificate);
        if(!invalid.isEmpty()) return invalid;
        for(int i = 0; i < secondaryLimits.length; ++i)
            if(read(positions, i, a).distance(read(basis, i, b)) > secondaryLimits[i] + 2.0E-6D)
                return "garment exceeds secondary-motion envelope";
        return "";
    }

    /** Scalar form for callers that do not need to know which constraint limited the amplitude. */
    float safeAmplitude(float[] skin, float[] delta, float requested) {
        return limitAmplitude(skin, delta, requested).weight();
    }

    /** Kind of constraint that limited the amplitude. */
    enum LimitKind {
        NONE,
        CONTACT,
        AREA,
        STRAIN,
        FIT,
        SECONDARY
    }

    /** Allowed amplitude and the constraint that prevented scaling to the requested amplitude. */
    record AmplitudeLimit(float weight, LimitKind kind, int element, int collider) {
        String diagnostic() {
            // For example, CONTACT on triangle 5 with box 2 yields "current-pose contact limits
            // secondary motion (triangle=5, collider=2)".
            if(kind == LimitKind.NONE) return "";
            String elementKind = (kind == LimitKind.CONTACT || kind == LimitKind.AREA) ? "triangle"
                    : (kind == LimitKind.STRAIN ? "edge" : "vertex");
            return "current-pose " + kind.name().toLowerCase(Locale.ROOT)
                    + " limits secondary motion (" + elementKind + "=" + element
                    + (collider < 0 ? "" : ", collider=" + collider) + ")";
        }
    }

    /**
     * Conservatively bounds a wrinkle displacement against contact, twist-aware area loss, strain,
     * the fixed outer fitted envelope, and the tighter secondary-motion envelope. The fitted limit
     * is evaluated on the full displacement segment, not only on its endpoint.
     */
    AmplitudeLimit limitAmplitude(float[] skin, float[] delta, float requested) {
        return limitAmplitude(skin, delta, requested, null, null);
    }

    AmplitudeLimit limitAmplitude(float[] skin, float[] delta, float requested,
                                  float[] canonicalSkin, float[] canonicalDelta) {
        // May be null; when present, triangles flagged true skip the per-box contact limits.
        boolean[] clearMotion = ClothParentContactCertificate.clearMotion(geometry, pose,
                skin, delta, canonicalSkin, canonicalDelta, requested);
        // Scale starts at requested clamped to [0, 1] and is only ever lowered, so kind, element
        // and collider describe the tightest constraint found.
        double scale = Math.clamp(requested, 0.0F, 1.0F);
        LimitKind kind = LimitKind.NONE;
        int element = -1;
        int collider = -1;
        Vector3d da = new Vector3d(), db = new Vector3d(), dc = new Vector3d();
        Vector3d ab = new Vector3d(), ac = new Vector3d(), vb = new Vector3d(), vc = new Vector3d();
        Vector3d cross = new Vector3d(), dcross = new Vector3d();
        // The loop stops early once scale reaches 0, since no constraint can lower it further.
        for(int i = 0; i < geometry.triangleIndexCount() && scale > 0.0D; i += 3) {
            int ia = geometry.triangleIndex(i), ib = geometry.triangleIndex(i + 1),
                    ic = geometry.triangleIndex(i + 2);
            read(skin, ia, a); read(skin, ib, b); read(skin, ic, c);
            read(delta, ia, da); read(delta, ib, db); read(delta, ic, dc);
            for(int box = 0; box < boxes.length; ++box) {
                if(clearMotion != null && clearMotion[i / 3]) break;
                // The current scale is passed in, and a box can only return a smaller value to
                // take effect.
                double limit = boxes[box].displacementLimit(a, b, c, da, db, dc, scale, work);
                if(limit < scale) { scale = limit; kind = LimitKind.CONTACT; element = i / 3; collider = box; }
            }

            // At scale t the doubled-area vector is base + t·(vb×ac + ab×vc) + t²·(vb×vc), so its
            // length is at least base − t·linear − t²·quadratic.
            b.sub(a, ab); c.sub(a, ac); db.sub(da, vb); dc.sub(da, vc);
            double base = ab.cross(ac, cross).length();
            // cross is reused as scratch once its base length has been taken.
            vb.cross(ac, dcross).add(ab.cross(vc, cross));
            double linear = dcross.length();
            double quadratic = vb.cross(vc, cross).length();
            // Keeping 25% of the area means the loss may reach 75% of base.
            double allowed = base * (1.0D - AREA_FRACTION);
            double limit;
            if(quadratic > 1.0E-20D)
                limit = 2.0D * allowed / (linear + Math.sqrt(linear * linear + 4.0D * quadratic * allowed));
            else
                limit = linear > 0.0D ? allowed / linear : Double.POSITIVE_INFINITY;
            if(limit < scale) { scale = limit; kind = LimitKind.AREA; element = i / 3; collider = -1; }
        }

        for(int i = 0; i < edgeLimits.length; ++i) {
            ClothProfile.Edge edge = profile.edges().get(i);
            double length = read(skin, edge.a(), a).distance(read(skin, edge.b(), b));
            // By the triangle inequality an edge can grow by at most the relative travel of its
            // endpoints times t.
            double travel = read(delta, edge.a(), da).distance(read(delta, edge.b(), db));
            // Edges already at or over their limit yield 0; for example, limit 1.1, length 1.0 and
            // travel 0.5 give 0.2.
            double limit = travel > 0.0D ? Math.max(0.0D, edgeLimits[i] - length) / travel
                    : Double.POSITIVE_INFINITY;
            if(limit < scale) { scale = limit; kind = LimitKind.STRAIN; element = i; collider = -1; }
        }

        for(int i = 0; i < profile.vertices().size(); ++i) {
            // a becomes the base offset from the fitted skinned position, and da is the vertex's
            // displacement.
            read(skin, i, a).sub(read(skinned, i, b)); read(delta, i, da);
            // Uses the same 0.25 + maxDistance radius as the fitted check in validate, applied
            // along the whole segment rather than only at its end.
            double limit = sphereExitLimit(a, da, 0.25D + profile.vertices().get(i).maxDistance());
            if(limit < scale) { scale = limit; kind = LimitKind.FIT; element = i; collider = -1; }

            double travel = da.length();
            // The vertex's own displacement length times t must stay within its secondary limit.
            limit = travel > 1.0E-10D ? secondaryLimits[i] / travel : Double.POSITIVE_INFINITY;
            if(limit < scale) { scale = limit; kind = LimitKind.SECONDARY; element = i; collider = -1; }
        }
        // The factor 0.999999 keeps the result just inside the boundary; requested must be
        // non-negative, because Math.clamp rejects a maximum below its minimum.
        return new AmplitudeLimit(
                (float) Math.clamp(scale * 0.999999D, 0.0D, requested),
                kind, element, collider);
    }

    /** Smallest scale at which offset + scale * delta leaves the sphere of the given radius. */
    private static double sphereExitLimit(Vector3d offset, Vector3d delta, double radius) {
        // Solves |offset + t·delta|² = radius², that is speed·t² + 2·projection·t − capacity = 0,
        // for its positive root.
        double speed = delta.lengthSquared();
        if(speed < 1.0E-30D) return Double.POSITIVE_INFINITY;
        // Clamping capacity to 0 makes a point already outside and moving outward return 0.
        double capacity = Math.max(0.0D, radius * radius - offset.lengthSquared());
        double projection = offset.dot(delta);
        double root = Math.sqrt(projection * projection + speed * capacity);
        // Uses the cancellation-free form when projection is positive; for example, offset 0,
        // delta (1, 0, 0) and radius 0.35 give 0.35.
        return projection > 0.0D ? capacity / (projection + root) : (root - projection) / speed;
    }

    /**
     * Triangle faces repeat c as d; quads are split into the triangles a-b-c and a-c-d.
     */
    static float[] normals(float[] positions, ClothProfile profile) {
        float[] result = new float[positions.length];
        for(ClothProfile.Face face : profile.faces()) {
            addNormal(positions, result, face.a(), face.b(), face.c());
            if(face.d() != face.c()) addNormal(positions, result, face.a(), face.c(), face.d());
        }
        return normalizeNormals(result);
    }

    /**
     * Throws IllegalArgumentException unless positions holds exactly three floats per profile
     * vertex.
     */
    static float[] normals(float[] positions, ClothPreparedGeometry geometry) {
        if(positions.length != geometry.profile().vertices().size() * 3)
            throw new IllegalArgumentException("Cloth domain mismatch");
        float[] result = new float[positions.length];
        for(int triangle = 0; triangle < geometry.triangleIndexCount(); triangle += 3)
            addNormal(positions, result, geometry.triangleIndex(triangle),
                    geometry.triangleIndex(triangle + 1), geometry.triangleIndex(triangle + 2));
        return normalizeNormals(result);
    }

    private static float[] normalizeNormals(float[] result) {
        for(int i = 0; i < result.length; i += 3) {
            double length = Math.sqrt(result[i] * result[i] + result[i + 1] * result[i + 1]
                    + result[i + 2] * result[i + 2]);
            // A vertex with no net normal falls back to +Y in its y component, leaving x and z at
            // their tiny accumulated values.
            if(length < 1.0E-20D) result[i + 1] = 1.0F;
            else { result[i] /= length; result[i + 1] /= length; result[i + 2] /= length; }
        }
        return result;
    }

    private static void addNormal(float[] positions, float[] result, int a, int b, int c) {
        // Unnormalised cross products are summed, so larger triangles weigh more in each vertex
        // normal.
        a *= 3; b *= 3; c *= 3;
        float ux = positions[b] - positions[a], uy = positions[b + 1] - positions[a + 1],
                uz = positions[b + 2] - positions[a + 2];
        float vx = positions[c] - positions[a], vy = positions[c + 1] - positions[a + 1],
                vz = positions[c + 2] - positions[a + 2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        result[a] += nx; result[a + 1] += ny; result[a + 2] += nz;
        result[b] += nx; result[b + 1] += ny; result[b + 2] += nz;
        result[c] += nx; result[c + 1] += ny; result[c + 2] += nz;
    }

    /**
     * Vertex i occupies indices 3i to 3i + 2; out is returned so calls can be chained.
     */
    static Vector3d read(float[] values, int vertex, Vector3d out) {
        int i = vertex * 3;
        return out.set(values[i], values[i + 1], values[i + 2]);
    }

    static void put(float[] values, int vertex, double x, double y, double z) {
        int i = vertex * 3;
        values[i] = (float) x;
        values[i + 1] = (float) y;
        values[i + 2] = (float) z;
    }

    /**
     * Returns the squared cross-product length, which is four times the squared triangle area.
     */
    private static double areaSquared(float[] positions, int a, int b, int c) {
        a *= 3; b *= 3; c *= 3;
        double ux = positions[b] - positions[a], uy = positions[b + 1] - positions[a + 1],
                uz = positions[b + 2] - positions[a + 2];
        double vx = positions[c] - positions[a], vy = positions[c + 1] - positions[a + 1],
                vz = positions[c + 2] - positions[a + 2];
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        return nx * nx + ny * ny + nz * nz;
    }

}
