/*
 * Runs its checks in a fixed order and stops at the first failure: missing or mismatched data,
 * then vertex displacement against the baseline frame, then triangle area, then edge stretch, then
 * contact with each posed body box. The baseline frame serves as the reference for both the
 * displacement and the area tests. Five scratch vectors are shared by every helper, and each
 * helper overwrites them.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Geometry gate for source cloth frames: checks per-vertex displacement, surface area,
 * material strain and intersection with the posed body boxes. Returns an empty string
 * when the frame is acceptable, otherwise the reason it was rejected.
 */
public final class ClothSourceGeometry {

    /**
     * Slack added to every distance limit so float rounding on a vertex or edge exactly at its
     * limit does not fail the frame.
     */
    private static final double NUMERIC_ALLOWANCE = 0.000_002;
    // Squared triangle areas at or below this are treated as collapsed.
    private static final double MIN_AREA_SQUARED = 1.0e-24;

    private ClothSourceGeometry() {}

    public static String validate(ClothProfile profile, ClothPose pose, ClothFrame frame,
                                  ClothFrame baseline) {
        if (profile == null || pose == null || frame == null || baseline == null
                || frame.vertexCount() != profile.vertices().size()
                || baseline.vertexCount() != profile.vertices().size()) {
            return "incomplete source garment";
        }
        float[] p = frame.positions();
        float[] q = baseline.positions();
        Map<ClothProfile.Binding, Matrix4d> deltas = new HashMap<>();
        // Each binding's pose delta is held as a Matrix4d copy keyed by binding.
        pose.bindingDeltas(profile).forEach((binding, delta) -> deltas.put(binding,
                new Matrix4d(delta)));
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        Vector3d c = new Vector3d();
        Vector3d edge = new Vector3d();
        Vector3d scale = new Vector3d();

        for (int i = 0; i < profile.vertices().size(); i++) {
            ClothProfile.Vertex vertex = profile.vertices().get(i);
            // A vertex may move from its baseline by its authored distance times the largest axis
            // scale of its binding; e.g. 0.1 with scale (1, 1.2, 1) allows 0.12.
            deltas.get(vertex.binding()).getScale(scale);
            double maxScale = Math.max(scale.x, Math.max(scale.y, scale.z));
            double limit = vertex.maxDistance() * maxScale;
            if (read(p, i, a).distance(read(q, i, b)) > limit + NUMERIC_ALLOWANCE) {
                return "secondary motion exceeds authored allowance";
            }
        }
        for (ClothProfile.Face face : profile.faces()) {
            String area = area(p, q, face.a(), face.b(), face.c(), a, b, c);
            if (!area.isEmpty()) return area;
            // Faces are quads split along a-c into (a,b,c) and (a,c,d); c equal to d marks a
            // triangle and skips the second half.
            if (face.c() != face.d()) {
                area = area(p, q, face.a(), face.c(), face.d(), a, b, c);
                if (!area.isEmpty()) return area;
            }
        }
        for (ClothProfile.Edge edgeLink : profile.edges()) {
            ClothProfile.Vertex va = profile.vertices().get(edgeLink.a());
            ClothProfile.Vertex vb = profile.vertices().get(edgeLink.b());
            // The rest edge comes from profile vertex positions and is posed only when both ends
            // share a binding; otherwise the unposed rest vector is used.
            edge.set(va.x() - vb.x(), va.y() - vb.y(), va.z() - vb.z());
            if (va.binding().equals(vb.binding())) deltas.get(va.binding()).transformDirection(edge);
            // Allows 50% stretch plus 0.035; e.g. a 0.2 rest edge may reach 0.335.
            double limit = edge.length() * 1.5 + 0.035;
            if (read(p, edgeLink.a(), a).distance(read(p, edgeLink.b(), b)) > limit + NUMERIC_ALLOWANCE) {
                return "garment exceeds material strain";
            }
        }

        for (ClothPose.BodyBox body : pose.boxes()) {
            // Triangles are moved into the box's own space, where the box is axis-aligned, and
            // tested against it grown by the margin on every side.
            Matrix4d modelToBox = new Matrix4d(body.boxToModel()).invert();
            double margin = profile.collisionMargin();
            for (ClothProfile.Face face : profile.faces()) {
                if (intersects(p, face.a(), face.b(), face.c(), modelToBox, body, margin, a, b, c)
                        || face.c() != face.d()
                        && intersects(p, face.a(), face.c(), face.d(), modelToBox, body, margin,
                        a, b, c)) {
                    return "garment intersects animated body";
                }
            }
        }
        return "";
    }

    private static String area(float[] p, float[] q, int ia, int ib, int ic, Vector3d a,
                               Vector3d b, Vector3d c) {
        double next = areaSquared(p, ia, ib, ic, a, b, c);
        double previous = areaSquared(q, ia, ib, ic, a, b, c);
        // Non-finite or near-zero area in either frame counts as collapsed.
        if (!Double.isFinite(next) || next <= MIN_AREA_SQUARED
                || !Double.isFinite(previous) || previous <= MIN_AREA_SQUARED) {
            return "collapsed garment surface";
        }
        // Squared areas are compared, so the 1/16 factor means the current triangle has less than
        // a quarter of its baseline area.
        return next < previous * 0.25 * 0.25 ? "garment surface lost area" : "";
    }

    private static double areaSquared(float[] p, int ia, int ib, int ic, Vector3d a, Vector3d b,
                                      Vector3d c) {
        read(p, ia, a);
        read(p, ib, b).sub(a);
        read(p, ic, c).sub(a);
        // The cross product is written into a; its squared length is four times the squared
        // triangle area, a factor that cancels in the ratio test.
        return b.cross(c, a).lengthSquared();
    }

    private static boolean intersects(float[] p, int ia, int ib, int ic, Matrix4d modelToBox,
                                      ClothPose.BodyBox box, double margin, Vector3d a, Vector3d b,
                                      Vector3d c) {
        // Overwrites the scratch vectors with box-space positions.
        modelToBox.transformPosition(read(p, ia, a));
        modelToBox.transformPosition(read(p, ib, b));
        modelToBox.transformPosition(read(p, ic, c));
        return ClothContactGeometry.intersectsTriangle(a, b, c, box.minX() - margin,
                box.minY() - margin, box.minZ() - margin, box.maxX() + margin,
                box.maxY() + margin, box.maxZ() + margin);
    }

    /**
     * Positions are packed as x, y, z per vertex.
     */
    private static Vector3d read(float[] p, int vertex, Vector3d out) {
        int index = vertex * 3;
        return out.set(p[index], p[index + 1], p[index + 2]);
    }
}
