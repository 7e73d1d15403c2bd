/*
 * Converts an item bone's translation, authored around one pivot, into the translation that gives
 * the same placement around the runtime pivot. Right and left hands each have an authored and a
 * runtime pivot. retarget reads the snapshot's rotation, translation and scale, computes the new
 * translation and writes only that back. Overloads without the left flag use the right hand.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Moves an item bone's translation from its authored pivot to the runtime pivot. */
final class ZanpakutoItemAttachmentPose {
	static final Vector3f AUTHORED_RIGHT_PIVOT = new Vector3f(0.58013F, 8.59976F, 0.82003F);
	static final Vector3f AUTHORED_LEFT_PIVOT = new Vector3f(1.0F, 9.0F, 0.0F);
	static final Vector3f RUNTIME_RIGHT_PIVOT = new Vector3f(-1.0F, 10.0F, 0.0F);
	static final Vector3f RUNTIME_LEFT_PIVOT = new Vector3f(1.0F, 10.0F, 0.0F);

	private ZanpakutoItemAttachmentPose() {}

	static void retarget(BoneSnapshot item) {
		retarget(item, false);
	}

	static void retarget(BoneSnapshot item, boolean left) {
		Vector3f translation = retargetedTranslation(item.getRotX(), item.getRotY(), item.getRotZ(), item.getTranslateX(), item.getTranslateY(),
				item.getTranslateZ(), item.getScaleX(), item.getScaleY(), item.getScaleZ(), left);
		// Only the translation is replaced; rotation and scale stay as they were.
		item.setTranslation(translation.x, translation.y, translation.z);
	}

	static Vector3f retargetedTranslation(float rotX, float rotY, float rotZ, float translateX, float translateY, float translateZ,
			float scaleX, float scaleY, float scaleZ) {
		return retargetedTranslation(rotX, rotY, rotZ, translateX, translateY, translateZ, scaleX, scaleY, scaleZ, false);
	}

	static Vector3f retargetedTranslation(float rotX, float rotY, float rotZ, float translateX, float translateY, float translateZ,
			float scaleX, float scaleY, float scaleZ, boolean left) {
		Vector3f authoredPivot = left ? AUTHORED_LEFT_PIVOT : AUTHORED_RIGHT_PIVOT;
		Vector3f runtimePivot = left ? RUNTIME_LEFT_PIVOT : RUNTIME_RIGHT_PIVOT;
		// Offset between the pivots; for the left hand, (1,9,0) minus (1,10,0) gives (0,-1,0).
		Vector3f pivotDelta = new Vector3f(authoredPivot).sub(runtimePivot);
		Vector3f transformedPivot = new Vector3f(pivotDelta).mul(scaleX, scaleY, scaleZ);
		// Y and X rotations are negated, and Y translation is negated on input and output, so the
		// math runs with a flipped Y axis.
		Quaternionf rotation = new Quaternionf().rotationZYX(rotZ, -rotY, -rotX);
		rotation.transform(transformedPivot);
		Vector3f nativeTranslation = new Vector3f(translateX, -translateY, translateZ);
		// The result is offset plus translation minus the scaled, rotated offset. With no rotation
		// and unit scale the two offsets cancel: left hand, translate (2,3,0) becomes (2,-3,0),
		// plus (0,-1,0), minus (0,-1,0), then flips back to (2,3,0).
		Vector3f retargeted = pivotDelta.add(nativeTranslation).sub(transformedPivot);
		return retargeted.set(retargeted.x, -retargeted.y, retargeted.z);
	}
}
