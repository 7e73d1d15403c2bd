package net.mcreator.bleachcraft.client.menu;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Projection of one panel's local coordinates to panel-screen space, with a perspective divide
 * about an origin point.
 */
final class PanelProjection {
    /** Maps panel-local coordinates to panel-screen pixels, depth included. */
    private final Matrix4f toStage;
    /** Distance from the virtual eye to the projection plane. */
    private final float distance;
    /** The panel-screen point the perspective scales about. */
    private final float originX;
    /**
     * Both origin values are used only by the perspective divide in exact.
     */
    private final float originY;
    /** Overall alpha, folded into every emitted colour. */
    final float alpha;
    /** True when the projection is close to a plain translation, which permits exact-pixel quads. */
    final boolean flat;
    /**
     * Whole-pixel offset used in place of the full projection when flat, taken at the panel
     * centre.
     */
    private final float flatX;
    private final float flatY;

    PanelProjection(Matrix4f toStage, float distance, float originX, float originY, float alpha, float width, float height) {
        this.toStage = toStage;
        this.distance = distance;
        this.originX = originX;
        this.originY = originY;
        this.alpha = alpha;
        float[] a = new float[2];
        float[] b = new float[2];
        float[] c = new float[2];
        exact(0, 0, a);
        exact(width, height, b);
        exact(width, 0, c);
        // Flat when the scale is near one on both axes and the top edge stays level.
        float scaleX = (b[0] - a[0]) / Math.max(1.0F, width);
        float scaleY = (b[1] - a[1]) / Math.max(1.0F, height);
        float slope = Math.abs(c[1] - a[1]) / Math.max(1.0F, width);
        // Example: a 100-wide panel is flat only if its top edge rises or falls by less than 0.4
        // px and its size is within 3% of the original.
        flat = Math.abs(scaleX - 1.0F) < 0.03F && Math.abs(scaleY - 1.0F) < 0.03F && slope < 0.004F;
        float[] middle = new float[2];
        exact(width / 2.0F, height / 2.0F, middle);
        flatX = Math.round(middle[0] - width / 2.0F);
        flatY = Math.round(middle[1] - height / 2.0F);
    }

    private void exact(float x, float y, float[] out) {
        Vector3f p = toStage.transformPosition(x, y, 0.0F, new Vector3f());
        // Points at or beyond the eye are clamped to a denominator of 1, which stops division by
        // zero or a negative distance and the flip that would follow.
        float k = distance / Math.max(1.0F, distance - p.z);
        out[0] = originX + (p.x - originX) * k;
        out[1] = originY + (p.y - originY) * k;
    }

    /** One projected point. */
    void project(float x, float y, float[] out) {
        // When flat, coordinates skip the perspective divide, which keeps quads on exact pixels.
        if (flat) {
            out[0] = x + flatX;
            out[1] = y + flatY;
            return;
        }
        exact(x, y, out);
    }

    /** Projected quad, clockwise from the top-left corner. */
    float[] quad(float x, float y, float w, float h) {
        float[] out = new float[8];
        float[] p = new float[2];
        project(x, y, p);
        out[0] = p[0];
        out[1] = p[1];
        project(x + w, y, p);
        out[2] = p[0];
        out[3] = p[1];
        project(x + w, y + h, p);
        out[4] = p[0];
        out[5] = p[1];
        project(x, y + h, p);
        out[6] = p[0];
        out[7] = p[1];
        return out;
    }

    /** Projected centre of a rectangle. */
    float[] centre(float x, float y, float w, float h) {
        float[] p = new float[2];
        project(x + w / 2.0F, y + h / 2.0F, p);
        return p;
    }

    /** Pushes an affine approximation of the projection about a centre; the caller pops it. */
    void push(Matrix3x2fStack pose, float cx, float cy) {
        pose.pushMatrix();
        if (flat) {
            pose.translate(flatX, flatY);
            return;
        }
        float[] c = new float[2];
        float[] dx = new float[2];
        float[] dy = new float[2];
        exact(cx, cy, c);
        // One-unit steps along x and y give finite-difference columns for the Jacobian.
        exact(cx + 1, cy, dx);
        exact(cx, cy + 1, dy);
        // Affine local Jacobian at the centre; M(cx, cy) must be exactly c.
        float j00 = dx[0] - c[0];
        float j10 = dx[1] - c[1];
        float j01 = dy[0] - c[0];
        float j11 = dy[1] - c[1];
        // The translation is chosen so the approximation passes exactly through the projected
        // centre.
        float tx = c[0] - (j00 * cx + j01 * cy);
        float ty = c[1] - (j10 * cx + j11 * cy);
        pose.mul(new Matrix3x2f(j00, j10, j01, j11, tx, ty));
    }

    /** Whether a projected quad contains a screen point, using the signs of the edge cross products. */
    static boolean contains(float[] quad, float x, float y) {
        if (quad == null) return false;
        boolean positive = false;
        boolean negative = false;
        for (int i = 0; i < 4; i++) {
            float ax = quad[i * 2];
            float ay = quad[i * 2 + 1];
            // The modulo wraps the last edge back to the first corner.
            float bx = quad[(i * 2 + 2) % 8];
            float by = quad[(i * 2 + 3) % 8];
            float cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            positive |= cross > 0;
            negative |= cross < 0;
        }
        // A point on an edge gives a cross product of 0 and counts as inside. The test is only
        // right for convex quads.
        return !(positive && negative);
    }

    /**
     * Builds a panel's full pose.
     *
     * @param panelX       panel-local x offset
     * @param top          panel-screen y of the panel top
     * @param originX      panel-screen x the lift, yaw, pitch and scale apply about
     * @param originY      panel-screen y the lift, yaw, pitch and scale apply about
     * @param lift         depth offset toward the viewer
     * @param yawDegrees   swing about a vertical axis, degrees
     * @param pitchDegrees swing about a horizontal axis, degrees
     * @param scale        overall scale
     */
    static Matrix4f panelMatrix(float stageOriginX, float stageOriginY, float stageShift, float stageYawDegrees,
                                float panelX, float top, float originX, float originY, float lift, float yawDegrees,
                                float pitchDegrees, float scale) {
        Matrix4f forward = new Matrix4f();
        forward.translate(stageOriginX, stageOriginY, 0.0F)
                .translate(stageShift, 0.0F, 0.0F)
                .rotateY((float) Math.toRadians(stageYawDegrees))
                .translate(-stageOriginX, -stageOriginY, 0.0F)
                .translate(originX, originY, 0.0F)
                .translate(0.0F, 0.0F, lift)
                .rotateY((float) Math.toRadians(yawDegrees))
                .rotateX((float) Math.toRadians(pitchDegrees))
                .scale(scale, scale, 1.0F)
                .translate(-originX, -originY, 0.0F);
        // Applied last, so the panel-local offset is transformed by the full stage and panel pose.
        forward.translate(panelX, top, 0.0F);
        return forward;
    }

    /** Identity projection for plain 2D painting. */
    static PanelProjection screen(float width, float height) {
        // A huge eye distance makes the divide factor almost 1, so this projection counts as flat.
        return new PanelProjection(new Matrix4f(), 1_000_000.0F, 0.0F, 0.0F, 1.0F, width, height);
    }
}
