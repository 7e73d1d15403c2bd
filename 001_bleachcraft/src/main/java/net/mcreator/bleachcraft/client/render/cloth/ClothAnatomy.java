package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Leg clearance envelope used to keep the lower garment between the two animated legs.
 */
public final class ClothAnatomy {
    public static final float REQUIRED_GAP = 0.016F;
    /**
     * 8/128 = 0.0625, the largest per-side shift accepted before the clearance is reported as
     * unsupported.
     */
    public static final float MAX_SHIFT = 8.0F / 128.0F;

    public static final float RIGHT_MIN_X = -0.00625F;
    public static final float RIGHT_MAX_X = 0.24375F;
    /**
     * The left leg box mirrors the right one across x = 0.
     */
    public static final float LEFT_MIN_X = -RIGHT_MAX_X;
    public static final float LEFT_MAX_X = -RIGHT_MIN_X;

    private ClothAnatomy() {}

    /**
     * Whether the required clearance can be reached, the per-side shift needed, and the gap
     * measured before shifting.
     */
    public record Clearance(boolean supported, float shift, float originalGap) {}

    public static Clearance betweenLegs(Matrix4fc right, Matrix4fc left) {
        return betweenLegs(right, left, 0.0F, 0.0F, 0.004F);
    }

    /**
     * Inflates each leg box, transforms it by its animated matrix into an axis-aligned world box,
     * and computes the shift needed to open the gap between them.
     */
    public static Clearance betweenLegs(Matrix4fc right, Matrix4fc left,
                                        float rightInflation, float leftInflation,
                                        float garmentMargin) {
        float[] r = bounds(right, RIGHT_MIN_X, RIGHT_MAX_X, rightInflation);
        float[] l = bounds(left, LEFT_MIN_X, LEFT_MAX_X, leftInflation);
        // Gap is right box min x minus left box max x; it is negative when the boxes overlap.
        float gap = r[0] - l[3];
        // Garment margin scaled by the transforms' x-axis extent.
        float margin = garmentMargin * (Math.abs(right.m00()) + Math.abs(right.m10())
                + Math.abs(right.m20()) + Math.abs(left.m00())
                + Math.abs(left.m10()) + Math.abs(left.m20()));
        // Each side moves by half of the missing clearance.
        float shift = Math.max(0.0F, (REQUIRED_GAP + margin - gap) * 0.5F);
        // A NaN or infinite shift is unsupported with zero shift; a finite shift above MAX_SHIFT
        // is unsupported but clamped so callers still get a bounded value.
        return new Clearance(Float.isFinite(shift) && shift <= MAX_SHIFT,
                Float.isFinite(shift) ? Math.min(shift, MAX_SHIFT) : 0.0F, gap);
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} of the eight transformed corners of the
     * inflated leg box.
     */
    private static float[] bounds(Matrix4fc transform, float minX, float maxX, float inflation) {
        float[] result = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        Vector3f p = new Vector3f();
        // Bits 0, 1 and 2 of the corner index pick the min or max of x, y and z, so all eight
        // corners are visited.
        for (int corner = 0; corner < 8; corner++) {
            transform.transformPosition(p.set(
                    (corner & 1) == 0 ? minX - inflation : maxX + inflation,
                    (corner & 2) == 0 ? -inflation : 0.75F + inflation,
                    (corner & 4) == 0 ? -0.125F - inflation : 0.125F + inflation));
            result[0] = Math.min(result[0], p.x);
            result[1] = Math.min(result[1], p.y);
            result[2] = Math.min(result[2], p.z);
            result[3] = Math.max(result[3], p.x);
            result[4] = Math.max(result[4], p.y);
            result[5] = Math.max(result[5], p.z);
        }
        return result;
    }
}
