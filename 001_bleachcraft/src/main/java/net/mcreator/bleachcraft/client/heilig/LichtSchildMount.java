package net.mcreator.bleachcraft.client.heilig;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mount values for the Schild's held-item presentation: an offset in pixels
 * and a rotation in degrees, applied in the renderer's pose.
 */
public final class LichtSchildMount {

	/** GeoBone the shield is attached to. */
	public static final String PARENT_BONE = "leftItem";

	/** Local translation in pixels. */
	static final float[] OFFSET_PX = {0.0F, 0.0F, 0.0F};

	/** Local rotation (X, Y, Z) in degrees. */
	static final float[] ROTATION_DEG = {90.0F, 0.0F, -15.0F};

	private LichtSchildMount() {
	}

	/** Applied as Z, then negated Y, then negated X. */
	public static Quaternionf rotation() {
		// Each angle is converted from degrees, and X and Y are negated. With {90, 0, -15}, this
		// rotates by -15° about Z, then 0 about Y, then -90° about X.
		return new Quaternionf()
				.rotateZ((float) Math.toRadians(ROTATION_DEG[2]))
				.rotateY((float) Math.toRadians(-ROTATION_DEG[1]))
				.rotateX((float) Math.toRadians(-ROTATION_DEG[0]));
	}

	/** Pixels to blocks, with X negated. */
	public static Vector3f translation() {
		// 16 pixels make one block, so an offset of 8 px gives 0.5.
		return new Vector3f(-OFFSET_PX[0] / 16.0f, OFFSET_PX[1] / 16.0f, OFFSET_PX[2] / 16.0f);
	}
}
