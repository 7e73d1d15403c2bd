/*
 * Packs a spider pose into a Base64 string and back: one version byte, then translation, rotation
 * and scale as three floats each for every bone in SpiderPose.INSTANCE.boneNames() order. Both
 * directions walk that order, so the layout holds only while the order matches on both ends.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.LinkedHashMap;

import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.world.phys.Vec3;

public final class SpiderPoseSnapshot {
	private static final int VERSION = 1;
	/**
	 * One version byte plus 36 bytes per bone (three vectors of three 4-byte floats) fits exactly
	 * 16 bones: 1 + 16 * 36 = 577.
	 */
	private static final int BYTES = 577;

	private SpiderPoseSnapshot() {
	}

	public static String encode(NumericPoseSampler.Pose pose) {
		var output = ByteBuffer.allocate(BYTES);
		output.put((byte) VERSION);
		for (String name : SpiderPose.INSTANCE.boneNames()) {
			// A bone missing from the pose is written as identity: zero translation and rotation,
			// unit scale.
			var bone = pose.bones().getOrDefault(name, new NumericPoseSampler.BonePose(
					Vec3.ZERO, Vec3.ZERO, new Vec3(1, 1, 1)));
			put(output, bone.translation());
			put(output, bone.rotation());
			put(output, bone.scale());
		}
		return Base64.getEncoder().encodeToString(output.array());
	}

	public static NumericPoseSampler.Pose decode(String encoded) {
		byte[] bytes = Base64.getDecoder().decode(encoded);
		// Length and version are checked before any float is read; malformed Base64 already throws
		// in the decoder.
		if (bytes.length != BYTES)
			throw new IllegalArgumentException("Spider entry pose size");
		var input = ByteBuffer.wrap(bytes);
		if (input.get() != VERSION)
			throw new IllegalArgumentException("Spider entry pose version");
		var bones = new LinkedHashMap<String, NumericPoseSampler.BonePose>();
		for (String name : SpiderPose.INSTANCE.boneNames()) {
			bones.put(name, new NumericPoseSampler.BonePose(get(input), get(input), get(input)));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	private static void put(ByteBuffer output, Vec3 vector) {
		for (double component : new double[]{vector.x, vector.y, vector.z}) {
			// Checked after narrowing, so a finite double beyond float range such as 1e39 becomes
			// infinity and is rejected.
			if (!Float.isFinite((float) component))
				throw new IllegalArgumentException("Finite pose required");
			output.putFloat((float) component);
		}
	}

	private static Vec3 get(ByteBuffer input) {
		float x = input.getFloat();
		float y = input.getFloat();
		float z = input.getFloat();
		if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
			throw new IllegalArgumentException("Finite pose required");
		return new Vec3(x, y, z);
	}
}
