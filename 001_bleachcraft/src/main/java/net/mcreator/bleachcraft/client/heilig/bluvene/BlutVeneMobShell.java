/*
 * Builds a camera-relative mesh that wraps a living mob in the rest-pose body overlay and hands it
 * to a BlutVeneMaterial. material gathers overlay quads for each anchor and places them on the mob
 * with transform. It keeps only quads whose outward side faces the camera and that lie far enough
 * from it, then moves each kept corner toward the camera by pullDistance. All geometry uses
 * camera-relative space with the camera at the origin, which facesCamera relies on. The result is
 * null when no quad survives.
 */
package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.client.render.player.BlutVeneLayer;
import net.mcreator.bleachcraft.client.render.reiatsu.BlutVeneMaterial;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BlutVeneMobShell {
    /**
     * Overlay parts are requested in this order, and parts with no overlay data are skipped.
     */
    static final List<String> ANCHORS = List.of("bipedHead", "bipedBody", "rightNormal", "leftNormal", "bipedLeftLeg",
            "bipedRightLeg");
    /**
     * Rest-pose overlay extent in model units, divided out in transform so the overlay fits the
     * mob's box.
     */
    static final float REST_WIDTH = 16.0F;
    static final float REST_HEIGHT = 32.0F;
    static final float REST_DEPTH = 8.0F;
    static final float INFLATE = 1.06F;

    private BlutVeneMobShell() {}

    // Maps the rest-pose body overlay onto the mob's bounding box, slightly inflated horizontally.
    public static Matrix4f transform(Vec3 relative, float bodyYawDeg, float width, float height, float depth) {
        // Example: a 0.6-wide mob gives sx = 0.6 * 1.06 / 16 ≈ 0.0398, while height is left
        // uninflated.
        float sx = width * INFLATE / REST_WIDTH;
        float sy = height / REST_HEIGHT;
        float sz = depth * INFLATE / REST_DEPTH;
        // The overlay is scaled in model space first, then turned by body yaw, then moved to the
        // camera-relative position.
        return new Matrix4f().translate((float) relative.x, (float) relative.y, (float) relative.z)
                .rotateY((float) Math.toRadians(180.0F - bodyYawDeg)).scale(sx, sy, sz);
    }

    public static float pullDistance(float width) {
        // Example: width 0.6 gives 0.33, and width 0.4 gives 0.22, which is raised to the 0.3
        // floor.
        return Math.max(0.3F, 0.55F * width);
    }

    // True when the quad's outward normal (pointing away from the centre) faces the camera at the origin.
    public static boolean facesCamera(Vector3f[] q, Vec3 centre) {
        Vector3f e1 = new Vector3f(q[1]).sub(q[0]);
        Vector3f e2 = new Vector3f(q[3]).sub(q[0]);
        Vector3f normal = e1.cross(e2);
        // A near-zero normal means the first two edges are parallel or collapsed, so the other
        // corner pair is tried before rejecting the quad.
        if (normal.lengthSquared() < 1e-12F) {
            normal = new Vector3f(q[2]).sub(q[1]).cross(new Vector3f(q[0]).sub(q[1]));
            if (normal.lengthSquared() < 1e-12F) {
                return false;
            }
        }
        float cx = (q[0].x + q[1].x + q[2].x + q[3].x) / 4.0F;
        float cy = (q[0].y + q[1].y + q[2].y + q[3].y) / 4.0F;
        float cz = (q[0].z + q[1].z + q[2].z + q[3].z) / 4.0F;
        float out = normal.x * (cx - (float) centre.x) + normal.y * (cy - (float) centre.y)
                + normal.z * (cz - (float) centre.z);
        // The centre lies inside the mob, so turning the normal away from it makes the result
        // independent of vertex winding.
        if (out < 0.0F) {
            normal.negate();
        }
        // With the camera at the origin, the quad faces it when the outward normal points against
        // the vector to the quad's centroid.
        return normal.x * cx + normal.y * cy + normal.z * cz < 0.0F;
    }

    private static float safeLength(Vector3f p) {
        // The floor keeps the pull ratio in material from dividing by zero for a corner at the
        // camera.
        return Math.max(0.0001F, p.length());
    }

    public static BlutVeneMaterial material(LivingEntity entity, BlutVeneClient.Frame frame,
                                            Vec3 camera, float partial) {
        if (entity == null || frame == null) return null;
        List<float[]> pieces = new ArrayList<>();
        for (String anchor : ANCHORS) {
            float[] overlay = BlutVeneLayer.restBodyOverlay(anchor);
            if (overlay != null && overlay.length > 0) {
                pieces.add(overlay);
            }
        }
        // Each quad is 4 vertices of 15 floats.
        int quads = 0;
        for (float[] piece : pieces) {
            // Integer division ignores trailing floats short of a full quad, and the loop below
            // stops at the same point.
            quads += piece.length / 60;
        }
        if (quads == 0) return null;
        Vec3 position = entity.getPosition(partial);
        // Position and yaw are interpolated by partial so the shell follows the mob between ticks.
        float yaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        Matrix4f matrix = transform(position.subtract(camera), yaw, entity.getBbWidth(), entity.getBbHeight(),
                entity.getBbWidth());
        Vec3 centre = position.subtract(camera).add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
        float pull = pullDistance(entity.getBbWidth());
        // Sized for every quad, and culled quads leave unused tail space that copyOf trims at the
        // end.
        float[] positions = new float[quads * 12];
        float[] attributes = new float[quads * 16];
        int[] extras = new int[quads * 12];
        Vector3f[] q = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        int vertexCount = 0;
        for (float[] piece : pieces) {
            for (int base = 0; base + 60 <= piece.length; base += 60) {
                for (int k = 0; k < 4; k++) {
                    int offset = base + k * 15;
                    matrix.transformPosition(piece[offset], piece[offset + 1], piece[offset + 2], q[k]);
                }
                if (!facesCamera(q, centre)) continue;
                // Skip quads too close to the camera to be pulled towards it.
                boolean near = false;
                for (Vector3f corner : q) {
                    // Every corner must be more than pull + 0.1 from the camera, so the scale
                    // factor below stays positive and no corner crosses the origin.
                    near |= corner.length() <= pull + 0.1F;
                }
                if (near) continue;
                for (int k = 0; k < 4; k++) {
                    // Example: a corner 2.0 away with pull 0.33 is scaled by 1.67 / 2 = 0.835,
                    // moving it 0.33 straight toward the camera. This overwrites q[k], which is
                    // refilled for the next quad.
                    Vector3f corner = q[k].mul((safeLength(q[k]) - pull) / safeLength(q[k]));
                    positions[vertexCount * 3] = corner.x;
                    positions[vertexCount * 3 + 1] = corner.y;
                    positions[vertexCount * 3 + 2] = corner.z;
                    // Attributes and extras advance 4 and 3 slots per vertex, matching the array
                    // sizes.
                    BlutVeneMaterial.pack(piece, base + k * 15, attributes, vertexCount * 4, extras, vertexCount * 3);
                    vertexCount++;
                }
            }
        }
        if (vertexCount == 0) return null;
        // The distance to the mob's mid-height point sets the field scale.
        double distance = centre.length();
        return new BlutVeneMaterial(
                Arrays.copyOf(positions, vertexCount * 3), Arrays.copyOf(attributes, vertexCount * 4),
                Arrays.copyOf(extras, vertexCount * 3), frame, BlutVeneLook.fieldScale(distance));
    }
}
