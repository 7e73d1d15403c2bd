/*
 * Builds a skinning deformer for a chain of bones from a pose and bends points along the chain
 * with it. of projects each bone's pivot onto the axis from the first to the last pivot and
 * records a composed pose matrix and its rotation per distinct position. deform then picks the
 * segment a point falls in and blends the two neighbouring transforms near each joint.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Skins points along a chain of bones: each point follows the pose of the segment it lies in
 * along the chain's axis, with neighbouring joints blended by smoothstep around each joint.
 */
record ReleaseChainSkin(Vector3f origin, Vector3f axis, float[] starts, Matrix4f[] transforms, Quaternionf[] turns)
		implements HairPhysics.Deformer {
	/** Width of the smoothstep blend at a shared joint, along the axis. */
	static final float BLEND = 0.0875F;

	/**
	 * Returns null if any named joint is missing or the first and last pivots coincide, leaving no
	 * axis.
	 */
	static @Nullable ReleaseChainSkin of(BakedGeoModel model, List<String> joints,
			Map<String, WearableIdleAnimation.Transform> pose) {
		List<GeoBone> bones = new ArrayList<>();
		for (String name : joints) {
			GeoBone bone = model.getBone(name).orElse(null);
			if (bone == null)
				return null;
			bones.add(bone);
		}
		Vector3f first = pivot(bones.getFirst());
		Vector3f last = pivot(bones.getLast());
		Vector3f axis = new Vector3f(last).sub(first);
		if (axis.length() < 1.0E-4F)
			return null;
		axis.normalize();
		// One stack is shared by every bone, so each matrix also carries the transforms of the
		// bones before it in the list.
		PoseStack stack = new PoseStack();
		List<Float> starts = new ArrayList<>();
		List<Matrix4f> transforms = new ArrayList<>();
		for (GeoBone bone : bones) {
			// The bone's pose transform if it has one, otherwise its rest rotation.
			WearableIdleAnimation.Transform motion = pose.get(bone.name());
			if (motion != null) {
				motion.apply(stack, bone);
			} else {
				bone.translateToPivotPoint(stack);
				stack.mulPose(new Quaternionf().rotationZYX(bone.baseRotZ(), bone.baseRotY(), bone.baseRotX()));
				bone.translateAwayFromPivotPoint(stack);
			}
			// A bone's start is its pivot's distance along the axis from the first pivot, so the
			// first start is 0.
			float start = new Vector3f(pivot(bone)).sub(first).dot(axis);
			Matrix4f matrix = new Matrix4f(stack.last().pose());
			if (!starts.isEmpty() && Math.abs(start - starts.getLast()) < 1.0E-4F) {
				transforms.set(transforms.size() - 1, matrix); // joints at the same start: the later one wins
				continue;
			}
			starts.add(start);
			transforms.add(matrix);
		}
		float[] at = new float[starts.size()];
		Quaternionf[] turns = new Quaternionf[starts.size()];
		for (int i = 0; i < at.length; i++) {
			at[i] = starts.get(i);
			// Rotations are taken out of the matrices and normalized, so pose scale does not reach
			// the slerp.
			turns[i] = transforms.get(i).getUnnormalizedRotation(new Quaternionf()).normalize();
		}
		return new ReleaseChainSkin(first, axis, at, transforms.toArray(new Matrix4f[0]), turns);
	}

	/**
	 * Returns the pivot as a model-space point by translating an identity stack to it.
	 */
	static Vector3f pivot(GeoBone bone) {
		PoseStack stack = new PoseStack();
		bone.translateToPivotPoint(stack);
		return stack.last().pose().transformPosition(new Vector3f());
	}

	@Override
	public float slicesAlong() {
		return 32.0F;
	}

	@Override
	public Vector3f deform(Vector3f point, Quaternionf rotationOut) {
		float s = new Vector3f(point).sub(origin).dot(axis);
		int k = 0;
		// Picks the last joint whose start is at or before s; points before the first start use
		// joint 0 and points past the last start use the last joint.
		while (k + 1 < starts.length && starts[k + 1] <= s)
			k++;
		int a = k;
		int b = k;
		float t = 0;
		float half = BLEND * 0.5F;
		// Within half of BLEND before the next joint, t ramps from 0 to 1 across a window centred
		// on it; with starts 0 and 0.5 and s = 0.48, t = (0.48 - 0.45625) / 0.0875 ≈ 0.27.
		if (k + 1 < starts.length && s > starts[k + 1] - half) {
			b = k + 1;
			t = (s - (starts[k + 1] - half)) / BLEND;
		} else if (k > 0 && s < starts[k] + half) {
			// Same window just after the current joint, blending from the previous one, so a point
			// exactly at a joint gets t = 0.5 either way.
			a = k - 1;
			t = (s - (starts[k] - half)) / BLEND;
		}
		t = Math.clamp(t, 0.0F, 1.0F);
		// Smoothstep: 0.27 becomes about 0.18, easing the blend in and out.
		t = t * t * (3 - 2 * t);
		Vector3f pa = transforms[a].transformPosition(new Vector3f(point));
		if (a == b) {
			rotationOut.set(turns[a]);
			return pa;
		}
		Vector3f pb = transforms[b].transformPosition(new Vector3f(point));
		// Rotation is slerped and position lerped with the same eased t.
		new Quaternionf(turns[a]).slerp(turns[b], t, rotationOut);
		return pa.lerp(pb, t);
	}
}
