/*
 * Loads GeckoLib-format animation JSON from the classpath once, when the class is initialized, and
 * samples it to build a Matrix4d that places the held weapon for one hand at a given time. A call
 * checks the name and time, clamps the time, and samples the root, arm and item bones of the clip.
 * It merges the arm's two tracks and, for guard clips, re-aims the arm by pitch. For katana it
 * retargets the root and, for shikai clips, the item. It then composes root, arm and grip/item
 * transforms in that order. The only shared state is the immutable Library.
 */
package net.mcreator.bleachcraft.combat.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.combat.guard.GuardLookPose;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Immutable sampler of the player's GeckoLib weapon animations that computes
 * the held weapon transform. Non-finite times fail; finite times are clamped
 * to the clip length.
 */
public final class MeleeWeaponPose {
	private static final String PLAYER_ANIMATIONS = "/assets/bleachcraft/geckolib/animations/player.animation.json";
	private static final String TIBURON_ANIMATIONS = "/assets/bleachcraft/geckolib/animations/player_tiburon.animation.json";
	private static final String LOS_LOBOS_ANIMATIONS = "/assets/bleachcraft/geckolib/animations/player_loslobos.animation.json";
	private static final String KATANA_YAW = "/assets/bleachcraft/katana_model_yaw.json";
	/**
	 * Converts model pixels to blocks: a position of 8 becomes 0.5.
	 */
	private static final double MODEL_UNIT = 1.0D / 16.0D;
	private static final Vector3d KATANA_ROOT_PIVOT = new Vector3d(0.0D, 12.0D, 0.0D);
	private static final Vector3d RIGHT_ARM_PIVOT = new Vector3d(-5.0D, 2.0D, 0.0D);
	private static final Vector3d LEFT_ARM_PIVOT = new Vector3d(5.0D, 2.0D, 0.0D);
	/**
	 * Authored shikai hilt pivots per hand; retargetKatanaItem moves them onto
	 * RIGHT_ITEM_PIVOT/LEFT_ITEM_PIVOT. For the left hand the difference is (0, -1, 0).
	 */
	private static final Vector3d AUTHORED_RIGHT_ITEM_PIVOT = new Vector3d(0.58013D, 8.59976D, 0.82003D);
	private static final Vector3d AUTHORED_LEFT_ITEM_PIVOT = new Vector3d(1.0D, 9.0D, 0.0D);
	private static final Vector3d RIGHT_ITEM_PIVOT = new Vector3d(-1.0D, 10.0D, 0.0D);
	private static final Vector3d LEFT_ITEM_PIVOT = new Vector3d(1.0D, 10.0D, 0.0D);
	/**
	 * Built during class initialization, so a missing or unreadable resource throws
	 * IllegalStateException and the class fails to initialize.
	 */
	private static final Library LIBRARY = Library.load();

	private MeleeWeaponPose() {
	}

	/** Weapon transform for the given hand, without guard pitch. */
	public static Matrix4d sample(String animation, double seconds, boolean left, boolean katana) {
		return sample(animation, seconds, left, katana, 0.0D);
	}

	/**
	 * Same as sample with zero guard pitch, except that the item bone's translation is dropped
	 * while its rotation and scale are kept.
	 */
	public static Matrix4d sampleGrip(String animation, double seconds, boolean left, boolean katana) {
		return sample(animation, seconds, left, katana, 0.0D, false);
	}

	public static Matrix4d sample(String animation, double seconds, boolean left, boolean katana,
			double guardPitchDegrees) {
		return sample(animation, seconds, left, katana, guardPitchDegrees, true);
	}

	private static Matrix4d sample(String animation, double seconds, boolean left, boolean katana,
			double guardPitchDegrees, boolean includeHeldItemTransform) {
		if (animation == null || animation.isBlank()) {
			throw new IllegalArgumentException("Animation name is required");
		}
		if (!Double.isFinite(seconds)) {
			throw new IllegalArgumentException("Animation time must be finite: " + seconds);
		}
		Clip clip = LIBRARY.clips.get(animation);
		if (clip == null) {
			throw new IllegalArgumentException("Unknown player animation: " + animation);
		}
		// The time is first mapped by SwordVisualTiming and then clamped to [0, length]. For
		// example, length 0.5 and a mapped time of 0.8 give 0.5. A clip without animation_length
		// has length 0 and is always sampled at 0.
		double time = Math.max(0.0D, Math.min(SwordVisualTiming.authoredSeconds(animation, seconds), clip.length));
		Pose root = clip.sample("biped", time);
		Pose armBody = clip.sample(left ? "bipedLeftArm" : "bipedRightArm", time);
		// Only these guard clips are aimed. The arm rotation is replaced by GuardLookPose's
		// result, and the arm position and scale are kept.
		if (animation.equals("katana_block_idle") || animation.equals("katana_block_hit")
				|| animation.equals("katana_parry")) {
			Vector3d aimed = GuardLookPose.rotation(
					armBody.rx, armBody.ry, armBody.rz, guardPitchDegrees, 1.0D);
			armBody = new Pose(aimed.x, aimed.y, aimed.z, armBody.x, armBody.y, armBody.z,
					armBody.sx, armBody.sy, armBody.sz);
		}
		Pose armNormal = clip.sample(left ? "leftNormal" : "rightNormal", time);
		// The arm bone and its Normal child bone are merged into one pose. Katana merges without
		// the axis negations that the native path uses.
		Pose arm = katana ? combineKatana(armBody, armNormal) : combineNative(armBody, armNormal);
		Pose item = clip.sample(left ? "leftItem" : "rightItem", time);
		if (!includeHeldItemTransform) {
			item = new Pose(item.rx, item.ry, item.rz, 0.0D, 0.0D, 0.0D, item.sx, item.sy, item.sz);
		}

		// Non-shikai katana clips have a separate model yaw track.
		double headYaw = katana && !animation.startsWith("shikai_") ? LIBRARY.katanaYaw(animation, time) : 0.0D;
		if (katana) {
			root = retargetKatanaRoot(root, headYaw);
			if (animation.startsWith("shikai_")) {
				// Shikai clips use a hilt-base pivot authored separately for
				// each hand; move it onto the runtime item pivot.
				item = retargetKatanaItem(item, left);
			}
		}
		// Each JOML call post-multiplies, so every later step works in the frame already built.
		// The matrix turns 180 degrees, applies any model yaw, lifts by 1.5, flips X and Y, then
		// nests root, arm and item.
		Matrix4d out = new Matrix4d().rotateY(Math.PI);
		if (katana && headYaw != 0.0D) {
			out.rotateY(-Math.toRadians(headYaw));
		}
		out.translate(0.0D, 1.5D, 0.0D).scale(-1.0D, -1.0D, 1.0D);
		applyRoot(out, root, katana);
		applyArm(out, arm, left, katana);
		applyGripAndItem(out, item, left, katana);
		return out;
	}

	/**
	 * For native weapons the root position is used with X negated. For katana the pivot is (0,
	 * 24*sy, 0) rotated by the root rotation plus (-x, y-24, z). With zero rotation, sy 1 and zero
	 * position, that pivot is (0,0,0) and nothing moves.
	 */
	private static void applyRoot(Matrix4d out, Pose root, boolean katana) {
		if (!katana) {
			out.translate(-root.x * MODEL_UNIT, root.y * MODEL_UNIT, root.z * MODEL_UNIT);
			rotateAndScale(out, root);
			return;
		}
		Quaterniond rotation = new Quaterniond().rotationZYX(root.rz, root.ry, root.rx);
		Vector3d pivot = rotation.transform(new Vector3d(0.0D, 24.0D * root.sy, 0.0D)).add(-root.x, root.y - 24.0D, root.z);
		out.translate(-pivot.x * MODEL_UNIT, -pivot.y * MODEL_UNIT, pivot.z * MODEL_UNIT);
		rotateAndScale(out, root);
	}

	/**
	 * Moves to the shoulder pivot, 5 pixels to the side and 2 up. It then applies the arm offset,
	 * with X negated for native weapons and Y negated for katana.
	 */
	private static void applyArm(Matrix4d out, Pose arm, boolean left, boolean katana) {
		Vector3d pivot = left ? LEFT_ARM_PIVOT : RIGHT_ARM_PIVOT;
		out.translate(pivot.x * MODEL_UNIT, pivot.y * MODEL_UNIT, pivot.z * MODEL_UNIT);
		out.translate((katana ? arm.x : -arm.x) * MODEL_UNIT, (katana ? -arm.y : arm.y) * MODEL_UNIT, arm.z * MODEL_UNIT);
		rotateAndScale(out, arm);
	}

	/**
	 * The grip sits 1 pixel toward the hand's side and 10 pixels up. For katana the 0.125 Z push
	 * follows the item rotation, so it runs along the rotated item. For native weapons it comes
	 * before the rotation. The final rotations turn the item axes.
	 */
	private static void applyGripAndItem(Matrix4d out, Pose item, boolean left, boolean katana) {
		double side = left ? 1.0D : -1.0D;
		if (katana) {
			out.translate(side * MODEL_UNIT, 10.0D * MODEL_UNIT, 0.0D);
			// The katana item offset is applied with its Y axis flipped.
			out.translate(item.x * MODEL_UNIT, -item.y * MODEL_UNIT, item.z * MODEL_UNIT);
			rotateAndScale(out, item);
			out.translate(0.0D, 0.0D, -0.125D);
		} else {
			out.translate(side * MODEL_UNIT, 10.0D * MODEL_UNIT, -0.125D);
			out.translate(-item.x * MODEL_UNIT, item.y * MODEL_UNIT, item.z * MODEL_UNIT);
			rotateAndScale(out, item);
		}
		out.rotateX(-Math.PI / 2.0D).rotateY(Math.PI);
	}

	/**
	 * Bone.sample already negates X and Y rotation, so negating them here again applies the
	 * authored angles as ZYX rotations.
	 */
	private static void rotateAndScale(Matrix4d out, Pose pose) {
		out.rotateZYX(pose.rz, -pose.ry, -pose.rx).scale(pose.sx, pose.sy, pose.sz);
	}

	/**
	 * If either pose exactly equals identity, the other pose is returned. Otherwise the child
	 * offset, with X negated and scaled by the parent scale, is rotated by the parent and added to
	 * the parent position. The rotations are multiplied parent then child and read back as ZYX
	 * Euler angles. Scales multiply per axis.
	 */
	private static Pose combineNative(Pose parent, Pose child) {
		if (child.identity()) {
			return parent;
		}
		if (parent.identity()) {
			return child;
		}
		Quaterniond parentRotation = new Quaterniond().rotationZYX(parent.rz, -parent.ry, -parent.rx);
		Quaterniond childRotation = new Quaterniond().rotationZYX(child.rz, -child.ry, -child.rx);
		Vector3d origin = parentRotation.transform(new Vector3d(-child.x, child.y, child.z)
				.mul(parent.sx, parent.sy, parent.sz));
		Vector3d euler = parentRotation.mul(childRotation).getEulerAnglesZYX(new Vector3d());
		return new Pose(-euler.x, -euler.y, euler.z, parent.x - origin.x, parent.y + origin.y,
				parent.z + origin.z, parent.sx * child.sx, parent.sy * child.sy, parent.sz * child.sz);
	}

	/**
	 * Same composition as combineNative, but the quaternions use the Pose angles without negating
	 * X and Y, and the Euler result is stored as is.
	 */
	private static Pose combineKatana(Pose parent, Pose child) {
		if (child.identity()) {
			return parent;
		}
		if (parent.identity()) {
			return child;
		}
		Quaterniond parentRotation = new Quaterniond().rotationZYX(parent.rz, parent.ry, parent.rx);
		Vector3d origin = parentRotation.transform(new Vector3d(-child.x, child.y, child.z)
				.mul(parent.sx, parent.sy, parent.sz));
		Vector3d euler = parentRotation.mul(new Quaterniond().rotationZYX(child.rz, child.ry, child.rx))
				.getEulerAnglesZYX(new Vector3d());
		return new Pose(euler.x, euler.y, euler.z, parent.x - origin.x, parent.y + origin.y, parent.z + origin.z,
				parent.sx * child.sx, parent.sy * child.sy, parent.sz * child.sz);
	}

	/**
	 * With zero head yaw and zero rotation, pivotOffset is (-x, y, z), which is returned as (x, y,
	 * z), so the root is unchanged. The residual is the inverse of the model yaw applied at the
	 * top of sample, times the authored rotation.
	 */
	private static Pose retargetKatanaRoot(Pose root, double headYawDegrees) {
		// Split the authored rotation into the model yaw and a residual
		// child rotation: parent yaw R(+yaw) * child rotation.
		double parentYaw = -Math.toRadians(headYawDegrees);
		Quaterniond desiredChild = new Quaterniond().rotationZYX(
				root.rz, root.ry + parentYaw, root.rx);
		Quaterniond inverseParent = new Quaterniond().rotationY(-parentYaw);
		Vector3d residual = new Quaterniond(inverseParent).mul(desiredChild)
				.getEulerAnglesZYX(new Vector3d());

		// Preserve the authored pivot.
		Vector3d authoredPivot = new Vector3d(-root.x, root.y, root.z).add(KATANA_ROOT_PIVOT);
		Vector3d desiredPivot = desiredChild.transform(new Vector3d(KATANA_ROOT_PIVOT));
		Vector3d pivotOffset = authoredPivot.sub(desiredPivot);
		inverseParent.transform(pivotOffset);

		// Returning to this coordinate convention negates X.
		return new Pose(residual.x, residual.y, residual.z, -pivotOffset.x,
				pivotOffset.y, pivotOffset.z, root.sx, root.sy, root.sz);
	}

	/**
	 * Moves the rotation center from the authored hilt pivot to the runtime one. It adds the pivot
	 * difference and subtracts that difference after scaling and rotation. With zero rotation and
	 * unit scale the two cancel and the pose is unchanged. Y is flipped on the way in and flipped
	 * back on return.
	 */
	private static Pose retargetKatanaItem(Pose item, boolean left) {
		if (item.identity()) {
			return item;
		}
		Vector3d authored = left ? AUTHORED_LEFT_ITEM_PIVOT : AUTHORED_RIGHT_ITEM_PIVOT;
		Vector3d builtIn = left ? LEFT_ITEM_PIVOT : RIGHT_ITEM_PIVOT;
		Vector3d delta = new Vector3d(authored).sub(builtIn);
		Vector3d yPointsUp = new Vector3d(delta).mul(item.sx, item.sy, item.sz);
		new Quaterniond().rotationZYX(item.rz, -item.ry, -item.rx).transform(yPointsUp);
		Vector3d offset = new Vector3d(delta).add(item.x, -item.y, item.z).sub(yPointsUp);
		return new Pose(item.rx, item.ry, item.rz, offset.x, -offset.y, offset.z, item.sx, item.sy, item.sz);
	}

	/**
	 * Rotations are in radians and positions in model pixels. identity() is an exact record match:
	 * record equality compares doubles as Double.compare does, so a -0.0 component does not count
	 * as zero.
	 */
	private record Pose(double rx, double ry, double rz, double x, double y, double z,
			double sx, double sy, double sz) {
		private static final Pose IDENTITY = new Pose(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
		boolean identity() {
			return equals(IDENTITY);
		}
	}

	/**
	 * pre is the value arriving at this key and post the value leaving it. The segment after a key
	 * uses that key's interpolation.
	 */
	private record Point(double time, Vector3d pre, Vector3d post, String interpolation) {
	}

	private record Channel(List<Point> points, Vector3d defaultValue) {
		/**
		 * An empty channel gives its default, and times at or outside the ends give the end key's
		 * post value. Otherwise the loop finds the first key whose time is not below the given
		 * time. For keys at 0, 0.5 and 1 with time 0.25, the interpolation runs between keys 0 and
		 * 1 with delta 0.5. A time exactly on a key gives delta 1, which yields that key's pre
		 * value.
		 */
		Vector3d sample(double time) {
			if (points.isEmpty()) {
				return new Vector3d(defaultValue);
			}
			if (points.size() == 1 || time <= points.getFirst().time) {
				return new Vector3d(points.getFirst().post);
			}
			Point last = points.getLast();
			if (time >= last.time) {
				return new Vector3d(last.post);
			}
			int upper = 1;
			while (points.get(upper).time < time) {
				upper++;
			}
			int lower = upper - 1;
			Point a = points.get(lower);
			Point b = points.get(upper);
			double delta = (time - a.time) / (b.time - a.time);
			return switch (a.interpolation) {
				// Neighbor indices are clamped to the first and last key. The plain catmullrom
				// case reuses a.post as the previous point.
				case "catmullrom_corrected" -> catmull(points.get(Math.max(0, lower - 1)).post, a.post, b.pre,
						points.get(Math.min(points.size() - 1, upper + 1)).pre, delta);
				case "catmullrom" -> catmull(a.post, a.post, b.pre, points.get(Math.min(points.size() - 1, upper + 1)).pre, delta);
				// At delta 0.5, easeinsine gives about 0.293 and easeinoutsine gives 0.5.
				case "easeinsine" -> lerp(a.post, b.pre, 1.0D - Math.cos(delta * Math.PI / 2.0D));
				case "easeinoutsine" -> lerp(a.post, b.pre, -(Math.cos(Math.PI * delta) - 1.0D) / 2.0D);
				case "step" -> new Vector3d(a.post);
				default -> lerp(a.post, b.pre, delta);
			};
		}
	}

	private record Bone(Channel rotation, Channel position, Channel scale) {
		/**
		 * Converts keyframe degrees to radians, negating X and Y. The position and scale values
		 * are kept unchanged.
		 */
		Pose sample(double time) {
			Vector3d rot = rotation.sample(time);
			Vector3d pos = position.sample(time);
			Vector3d size = scale.sample(time);
			return new Pose(-Math.toRadians(rot.x), -Math.toRadians(rot.y), Math.toRadians(rot.z),
					pos.x, pos.y, pos.z, size.x, size.y, size.z);
		}
	}

	private record Clip(double length, Map<String, Bone> bones) {
		Pose sample(String bone, double time) {
			Bone value = bones.get(bone);
			return value == null ? Pose.IDENTITY : value.sample(time);
		}
	}

	/**
	 * Clamps to its own length. It returns the Y rotation in degrees, which sample converts to
	 * radians.
	 */
	private record YawClip(double length, Channel rotation) {
		double sample(double time) {
			return rotation.sample(Math.max(0.0D, Math.min(time, length))).y;
		}
	}

	private record Library(Map<String, Clip> clips, Map<String, YawClip> yawClips) {
		/**
		 * The two further files are read after the player file, so a clip with the same name
		 * replaces the player's copy. Their catmullrom keys are always converted to the corrected
		 * form.
		 */
		static Library load() {
			JsonObject player = resource(PLAYER_ANIMATIONS);
			Map<String, Clip> clips = new HashMap<>();
			// Only the clips used for weapon posing are parsed.
			player.getAsJsonObject("animations").entrySet().stream()
					.filter(entry -> MeleeProfiles.isAttackAnimation(entry.getKey())
							|| entry.getKey().matches("shikai_combo_[1-7]")
							|| entry.getKey().matches("greatsword_[1-3]")
							|| entry.getKey().equals("katana_3")
							|| entry.getKey().equals("katana_block_idle")
							|| entry.getKey().equals("katana_block_hit")
							|| entry.getKey().equals("katana_parry"))
					.forEach(entry -> clips.put(entry.getKey(),
							parseClip(entry.getValue().getAsJsonObject(), entry.getKey().startsWith("shikai_"))));
			for (String path : new String[] {TIBURON_ANIMATIONS, LOS_LOBOS_ANIMATIONS}) {
				JsonObject document = resource(path);
				document.getAsJsonObject("animations").entrySet().stream()
						.filter(entry -> MeleeProfiles.isAttackAnimation(entry.getKey()))
						.forEach(entry -> clips.put(entry.getKey(),
								parseClip(entry.getValue().getAsJsonObject(), true)));
			}
			JsonObject yawDocument = resource(KATANA_YAW);
			Map<String, YawClip> yaw = new HashMap<>();
			yawDocument.getAsJsonObject("clips").entrySet().forEach(entry -> {
				JsonObject value = entry.getValue().getAsJsonObject();
				yaw.put(entry.getKey(), new YawClip(value.get("animation_length").getAsDouble(),
						parseChannel(value.get("rotation"), new Vector3d(), false)));
			});
			return new Library(Map.copyOf(clips), Map.copyOf(yaw));
		}

		/**
		 * An animation without a yaw clip gives zero yaw.
		 */
		double katanaYaw(String animation, double time) {
			YawClip clip = yawClips.get(animation);
			return clip == null ? 0.0D : clip.sample(time);
		}
	}

	/**
	 * A missing animation_length gives length 0 and missing bones give an empty map. Rotation and
	 * position default to zero, and scale defaults to one.
	 */
	private static Clip parseClip(JsonObject value, boolean correctedCatmull) {
		double length = value.has("animation_length") ? value.get("animation_length").getAsDouble() : 0.0D;
		Map<String, Bone> bones = new HashMap<>();
		JsonObject documentBones = value.getAsJsonObject("bones");
		if (documentBones != null) {
			documentBones.entrySet().forEach(entry -> {
			JsonObject bone = entry.getValue().getAsJsonObject();
			bones.put(entry.getKey(), new Bone(parseChannel(bone.get("rotation"), new Vector3d(), correctedCatmull),
					parseChannel(bone.get("position"), new Vector3d(), correctedCatmull),
					parseChannel(bone.get("scale"), new Vector3d(1.0D, 1.0D, 1.0D), correctedCatmull)));
			});
		}
		return new Clip(length, Map.copyOf(bones));
	}

	/**
	 * A channel is null (empty), a bare array (one constant key at time 0), or an object keyed by
	 * time strings. Keys that do not parse as numbers are skipped. Keys are sorted by time because
	 * the JSON order is not relied on.
	 */
	private static Channel parseChannel(JsonElement value, Vector3d defaultValue, boolean correctedCatmull) {
		if (value == null || value.isJsonNull()) {
			return new Channel(List.of(), defaultValue);
		}
		if (value.isJsonArray()) {
			Vector3d sample = vector(value.getAsJsonArray());
			return new Channel(List.of(new Point(0.0D, sample, sample, "linear")), defaultValue);
		}
		if (!value.isJsonObject()) {
			return new Channel(List.of(), defaultValue);
		}
		List<Point> points = new ArrayList<>();
		value.getAsJsonObject().entrySet().forEach(entry -> {
			final double time;
			try {
				time = Double.parseDouble(entry.getKey());
			} catch (NumberFormatException ignored) {
				return;
			}
			JsonElement raw = entry.getValue();
			if (raw.isJsonArray()) {
				Vector3d vector = vector(raw.getAsJsonArray());
				points.add(new Point(time, vector, vector, "linear"));
				return;
			}
			JsonObject object = raw.getAsJsonObject();
			// vector is the fallback for a missing pre or post. If one side is still missing it
			// copies the other, and if both are missing the channel default is used.
			Vector3d fallback = object.has("vector") ? vector(object.getAsJsonArray("vector")) : null;
			Vector3d pre = object.has("pre") ? keyVector(object.get("pre")) : fallback;
			Vector3d post = object.has("post") ? keyVector(object.get("post")) : fallback;
			if (pre == null) {
				pre = post == null ? new Vector3d(defaultValue) : new Vector3d(post);
			}
			if (post == null) {
				post = new Vector3d(pre);
			}
			// lerp_mode takes precedence over easing, and an unknown name falls through to linear
			// in Channel.sample.
			String interpolation = object.has("lerp_mode") ? object.get("lerp_mode").getAsString()
					: object.has("easing") ? object.get("easing").getAsString() : "linear";
			if (correctedCatmull && interpolation.equalsIgnoreCase("catmullrom")) {
				interpolation = "catmullrom_corrected";
			}
			points.add(new Point(time, pre, post, interpolation.toLowerCase(Locale.ROOT)));
		});
		points.sort(Comparator.comparingDouble(Point::time));
		return new Channel(List.copyOf(points), defaultValue);
	}

	private static Vector3d keyVector(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return null;
		}
		if (value.isJsonArray()) {
			return vector(value.getAsJsonArray());
		}
		JsonObject object = value.getAsJsonObject();
		return object.has("vector") ? vector(object.getAsJsonArray("vector")) : null;
	}

	/**
	 * Reads the first three elements; a shorter array throws.
	 */
	private static Vector3d vector(JsonArray values) {
		return new Vector3d(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble());
	}

	private static Vector3d lerp(Vector3d a, Vector3d b, double alpha) {
		return new Vector3d(a).lerp(b, alpha);
	}

	/**
	 * Uniform Catmull-Rom between p1 and p2: t 0 returns p1 and t 1 returns p2.
	 */
	private static Vector3d catmull(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, double t) {
		double t2 = t * t;
		double t3 = t2 * t;
		return new Vector3d(p1).mul(2.0D)
				.add(new Vector3d(p2).sub(p0).mul(t))
				.add(new Vector3d(p0).mul(2.0D).sub(new Vector3d(p1).mul(5.0D))
						.add(new Vector3d(p2).mul(4.0D)).sub(p3).mul(t2))
				.add(new Vector3d(p0).negate().add(new Vector3d(p1).mul(3.0D))
						.sub(new Vector3d(p2).mul(3.0D)).add(p3).mul(t3))
				.mul(0.5D);
	}

	/**
	 * The path is absolute on the classpath. The content is read as UTF-8 and must be a JSON
	 * object, or getAsJsonObject throws.
	 */
	private static JsonObject resource(String path) {
		try (InputStream stream = MeleeWeaponPose.class.getResourceAsStream(path)) {
			if (stream == null) {
				throw new IllegalStateException("Missing runtime resource " + path);
			}
			try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Cannot read runtime resource " + path, exception);
		}
	}
}
