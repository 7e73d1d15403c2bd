package net.mcreator.bleachcraft.client.heilig;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Mount of the arrow on the right item bone: offset in pixels and euler rotation in degrees.
public final class SchattenArrowMount {
    public static final String PARENT_BONE = "rightItem";
    static final float[] OFFSET_PX = {0.0F, 2.0F, 0.0F};
    static final float[] ROTATION_DEG = {60.0F, 0.0F, 0.0F};

    private SchattenArrowMount() {
    }

    /**
     * The Z angle keeps its sign while the X and Y angles are negated, to match the bone's axis
     * convention.
     */
    public static Quaternionf rotation() {
        // Applied Z, then Y, then X; the X and Y angles are negated.
        return new Quaternionf()
                .rotateZ((float) Math.toRadians(ROTATION_DEG[2]))
                .rotateY((float) Math.toRadians(-ROTATION_DEG[1]))
                .rotateX((float) Math.toRadians(-ROTATION_DEG[0]));
    }

    public static Vector3f translation() {
        // Pixels become blocks at 16 per pixel block; X is negated, so {0, 2, 0} gives (0, 0.125,
        // 0).
        return new Vector3f(-OFFSET_PX[0] / 16.0F, OFFSET_PX[1] / 16.0F, OFFSET_PX[2] / 16.0F);
    }
}
