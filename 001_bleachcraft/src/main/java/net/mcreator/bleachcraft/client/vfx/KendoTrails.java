package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.model.GeoBone;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure math for the trail loops: which way a bone's card faces, where it sits in the world, whether
 * its body lies across the player's view, and which way it faces the camera.
 */
public final class KendoTrails {
	private KendoTrails() {
	}

	/** A bone's model-space rotation, applied Z, then Y, then X. */
	public static Quaternionf boneRotation(float pitch, float yaw, float roll) {
		// JOML multiplies on the right, so the result is Z·Y·X and a vector is turned about X
		// first, then Y, then Z.
		return new Quaternionf().rotateZ(roll).rotateY(yaw).rotateX(pitch);
	}

	/** Where a pivot sits in the world: its position relative to the root pivot (px to blocks), rotated with the model orientation. */
	public static Vec3 pivotInWorld(Vec3 origin, Vec3 facing, float x, float y, float z) {
		// Model units are pixels, 16 to a block: a pivot at y = 24 sits 1.5 blocks above the
		// origin.
		Vector3f offset = new Vector3f(x / 16f, y / 16f, z / 16f)
				.rotate(KendoSlashRenderer.orientation(facing, 0f));

		return origin.add(offset.x, offset.y, offset.z);
	}

	/**
	 * The roll about the card's X axis that turns its +Y/+Z plane toward the camera, folded into
	 * -pi/2..pi/2.
	 *
	 * @param previous the previous card's rolled +Y in the world, {@code null} for the first card of a
	 *                 run; when the new card's +Y would point against it, the roll is turned by half a
	 *                 turn so neighbouring cards do not flip
	 */
	public static float trailRoll(Quaternionf cardInWorld, Vec3 pivot, Vec3 camera, Vector3f previous) {
		// The camera offset is brought into the card's own frame by the inverse (conjugate) of its
		// unit rotation, so only its Y and Z parts decide the roll.
		Vector3f toCamera = new Vector3f((float) (camera.x - pivot.x), (float) (camera.y - pivot.y), (float) (camera.z - pivot.z))
				.rotate(new Quaternionf(cardInWorld).conjugate());
		// With the camera almost on the card's X axis, the YZ projection has no direction and any
		// roll is as good as another.
		if (toCamera.y * toCamera.y + toCamera.z * toCamera.z < 1e-10f)
			return 0f;

		// atan2 gives -pi..pi. A card is a flat plane, so turning it by half a turn shows the same
		// plane. That lets 2.0 be folded to 2.0 - pi, about -1.14.
		float roll = (float) Math.atan2(-toCamera.y, toCamera.z);
		if (roll > Math.PI / 2)
			roll -= (float) Math.PI;
		else if (roll < -Math.PI / 2)
			roll += (float) Math.PI;

		// The continuity flip can move the roll back out of -pi/2..pi/2, though it stays within
		// -pi..pi.
		if (previous != null && new Vector3f(0, 1, 0).rotateX(roll).rotate(cardInWorld).dot(previous) < 0f)
			roll += roll > 0 ? -(float) Math.PI : (float) Math.PI;

		return roll;
	}

	/**
	 * The roll of every matching bone, keyed by the first three characters of its name and walked in
	 * key order. Keys sharing a first character form one run, each card chained to the one before it.
	 */
	public static Map<String, Float> trailRolls(Iterable<GeoBone> bones, Pattern animation, Vec3 origin, Vec3 facing, Vec3 camera) {
		// A TreeMap walks keys in sorted order. Matching names need at least three characters for
		// the substring. If two bones share a key, the first one met is kept.
		Map<String, GeoBone> run = new TreeMap<>();
		for (GeoBone bone : bones) {
			if (animation.matcher(bone.name()).matches())
				run.putIfAbsent(bone.name().substring(0, 3), bone);
		}

		Quaternionf body = KendoSlashRenderer.orientation(facing, 0f);
		Map<String, Float> rolls = new HashMap<>();
		Vector3f previous = null;
		// Starting from char 0 makes the first key open a run unless that key itself begins with
		// char 0.
		char start = 0;
		for (Map.Entry<String, GeoBone> entry : run.entrySet()) {
			GeoBone bone = entry.getValue();
			if (entry.getKey().charAt(0) != start) {
				start = entry.getKey().charAt(0);
				previous = null; // a new run: its first card has nothing to follow
			}

			Quaternionf card = new Quaternionf(body).mul(boneRotation(bone.baseRotX(), bone.baseRotY(), bone.baseRotZ()));
			Vec3 pivot = pivotInWorld(origin, facing, bone.pivotX(), bone.pivotY(), bone.pivotZ());

			float roll = trailRoll(card, pivot, camera, previous);
			rolls.put(entry.getKey(), roll);
			// Kept in world space, the same space trailRoll compares against on the next card.
			previous = new Vector3f(0, 1, 0).rotateX(roll).rotate(card);
		}

		return rolls;
	}

	/**
	 * Model-space Euler angles that turn a card to face the camera. The card is swung onto its pivot, so
	 * that pivot is where the turn is taken from.
	 */
	public static Vector3f billboard(Vec3 facing, Vec3 pivot, Vec3 camera) {
		Vector3f toCamera = new Vector3f((float) (camera.x - pivot.x), (float) (camera.y - pivot.y), (float) (camera.z - pivot.z));
		if (toCamera.lengthSquared() < 1e-10f)
			return new Vector3f(); // camera at the pivot: no turn

		// Face the camera: the card's -Z is the eye direction and +Y snaps to world up.
		Vector3f forward = new Vector3f(toCamera).negate().normalize();
		// When the eye looks nearly straight up or down, world up is almost parallel to forward
		// and their cross product collapses, so +Z stands in as up.
		Vector3f up = Math.abs(forward.y) > 0.999f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
		Vector3f side = new Vector3f(up).cross(forward).normalize();
		Vector3f upward = new Vector3f(forward).cross(side).normalize();

		// Undo the model's orientation so the angles are in model space.
		Quaternionf target = new Quaternionf().setFromNormalized(new Matrix3f(side, upward, forward));
		Quaternionf local = new Quaternionf(KendoSlashRenderer.orientation(facing, 0f)).conjugate().mul(target);

		// Returned in ZYX order, the order boneRotation composes.
		return local.getEulerAnglesZYX(new Vector3f());
	}
}
