/*
 * Captures the pose of a fixed set of named humanoid bones from a GeckoLib BoneSnapshots set into
 * an immutable record, one BonePose per bone plus a System.nanoTime stamp. A bone missing from the
 * set becomes BonePose.IDENTITY. Each arm pose is merged with its child bone (rightNormal or
 * leftNormal), and the katanaSheathSpace flag picks how. combineGecko uses the stored rotations as
 * they are, while combine negates the X and Y rotations going in and coming out. Both compose
 * translation and scale the same way.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.renderer.base.BoneSnapshots;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * capturedAtNanos comes from System.nanoTime, so only the difference between two snapshots' values
 * means anything.
 */
public record HumanoidPlayerPoseSnapshot(
		BonePose root,
		BonePose head,
		BonePose body,
		BonePose rightArm,
		BonePose leftArm,
		BonePose rightLeg,
		BonePose leftLeg,
		BonePose rightItem,
		BonePose leftItem,
		long capturedAtNanos
) {
	/**
	 * Uses the combine path, which negates the X and Y rotations.
	 */
	static HumanoidPlayerPoseSnapshot capture(BoneSnapshots snapshots) {
		return capture(snapshots, false);
	}

	static HumanoidPlayerPoseSnapshot capture(BoneSnapshots snapshots, boolean katanaSheathSpace) {
		return new HumanoidPlayerPoseSnapshot(
				pose(snapshots, "biped"),
				pose(snapshots, "bipedHead"),
				pose(snapshots, "bipedBody"),
				katanaSheathSpace
						? combineGecko(pose(snapshots, "bipedRightArm"), pose(snapshots, "rightNormal"))
						: combine(pose(snapshots, "bipedRightArm"), pose(snapshots, "rightNormal")),
				katanaSheathSpace
						? combineGecko(pose(snapshots, "bipedLeftArm"), pose(snapshots, "leftNormal"))
						: combine(pose(snapshots, "bipedLeftArm"), pose(snapshots, "leftNormal")),
				pose(snapshots, "bipedRightLeg"),
				pose(snapshots, "bipedLeftLeg"),
				pose(snapshots, "rightItem"),
				pose(snapshots, "leftItem"),
				System.nanoTime()
		);
	}

	private static BonePose combineGecko(BonePose parent, BonePose child) {
		// This is exact record equality, and float components compare with Float.compare, so a
		// -0.0F angle does not count as identity. The early return also skips the Euler
		// round-trip.
		if (child.equals(BonePose.IDENTITY))
			return parent;
		if (parent.equals(BonePose.IDENTITY))
			return child;
		Quaternionf parentRotation = new Quaternionf().rotationZYX(parent.rotZ, parent.rotY, parent.rotX);
		Vector3f offset = parentRotation.transform(
				new Vector3f(-child.translateX, child.translateY, child.translateZ)
						.mul(parent.scaleX, parent.scaleY, parent.scaleZ));
		// mul writes its result into parentRotation, so this step must come after the child offset
		// has been rotated by the parent rotation alone.
		Quaternionf combinedRotation = parentRotation.mul(
				new Quaternionf().rotationZYX(child.rotZ, child.rotY, child.rotX));
		Vector3f euler = combinedRotation.getEulerAnglesZYX(new Vector3f());
		return new BonePose(
				euler.x,
				euler.y,
				euler.z,
				parent.translateX - offset.x,
				parent.translateY + offset.y,
				parent.translateZ + offset.z,
				parent.scaleX * child.scaleX,
				parent.scaleY * child.scaleY,
				parent.scaleZ * child.scaleZ
		);
	}

	private static BonePose pose(BoneSnapshots snapshots, String name) {
		return snapshots.get(name).map(BonePose::copyOf).orElse(BonePose.IDENTITY);
	}

	// Composes a child bone pose into its parent's space; the X and Y rotations
	// are negated going into the quaternion math and again coming out of it.
	static BonePose combine(BonePose parent, BonePose child) {
		if (child.equals(BonePose.IDENTITY))
			return parent;
		if (parent.equals(BonePose.IDENTITY))
			return child;
		Quaternionf parentRotation = new Quaternionf().rotationZYX(parent.rotZ, -parent.rotY, -parent.rotX);
		Quaternionf childRotation = new Quaternionf().rotationZYX(child.rotZ, -child.rotY, -child.rotX);
		// The child's X is negated, scaled by the parent's scale and rotated, then subtracted from
		// the parent's X, which undoes the flip. For example, an unrotated parent at the origin
		// with scale 2 and a child X of 1 gives an offset X of -2 and a result X of 2.
		Vector3f offset = new Vector3f(-child.translateX, child.translateY, child.translateZ)
				.mul(parent.scaleX, parent.scaleY, parent.scaleZ);
		parentRotation.transform(offset);
		Quaternionf combinedRotation = new Quaternionf(parentRotation).mul(childRotation);
		Vector3f euler = combinedRotation.getEulerAnglesZYX(new Vector3f());
		return new BonePose(
				-euler.x,
				-euler.y,
				euler.z,
				parent.translateX - offset.x,
				parent.translateY + offset.y,
				parent.translateZ + offset.z,
				parent.scaleX * child.scaleX,
				parent.scaleY * child.scaleY,
				parent.scaleZ * child.scaleZ
		);
	}

	public record BonePose(
			float rotX,
			float rotY,
			float rotZ,
			float translateX,
			float translateY,
			float translateZ,
			float scaleX,
			float scaleY,
			float scaleZ
	) {
		/**
		 * Zero rotation, zero translation and unit scale. It stands in for bones missing from the
		 * snapshot and lets both combine methods return early.
		 */
		static final BonePose IDENTITY = new BonePose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);

		static BonePose copyOf(BoneSnapshot snapshot) {
			return new BonePose(
					snapshot.getRotX(),
					snapshot.getRotY(),
					snapshot.getRotZ(),
					snapshot.getTranslateX(),
					snapshot.getTranslateY(),
					snapshot.getTranslateZ(),
					snapshot.getScaleX(),
					snapshot.getScaleY(),
					snapshot.getScaleZ()
			);
		}
	}
}
