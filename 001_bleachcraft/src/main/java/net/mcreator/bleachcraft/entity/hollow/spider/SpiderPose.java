/*
 * Turns the spider hollow's animation into world-space points and hitboxes for a given origin and
 * yaw. A shared NumericPoseSampler reads the model and animation JSON, and a 36-volume leg hitbox
 * table is loaded once, so sampled poses pass through each bone's world matrix to give boxes and
 * tip points. Stab reach is tested by sweeping the front tip across poses precomputed over each
 * stab clip's contact window. INSTANCE must be initialized before CONTACT_POSES, because building
 * those poses calls sample, which reads INSTANCE.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class SpiderPose {
	public static final NumericPoseSampler INSTANCE = new NumericPoseSampler(
			"/assets/bleachcraft/geckolib/models/hollow_spider_authored.geo.json",
			"/assets/bleachcraft/geckolib/animations/hollow_spider_authored.animation.json",
			"animation.hollow_spider.", 1.0F,
			name -> Set.of("root", "head").contains(name) ? "body" : null);

	/**
	 * One hitbox from the table: limb indexes SpiderLimbController.IDS, center and half are in
	 * blocks, and rotation holds XYZ Euler angles in radians.
	 */
	private record Volume(String name, int limb, String bone, Vec3 center, Vec3 half, Vec3 rotation) {
	}

	private static final List<Volume> VOLUMES = loadVolumes();
	private static final Map<String, List<NumericPoseSampler.Pose>> CONTACT_POSES = contactPoses();

	/**
	 * Samples each stab clip at nine evenly spaced times from contactStart to contactEnd
	 * inclusive, giving canStab eight intervals to sweep; for stab_left that is 0.43, 0.445 and so
	 * on up to 0.55.
	 */
	private static Map<String, List<NumericPoseSampler.Pose>> contactPoses() {
		var result = new HashMap<String, List<NumericPoseSampler.Pose>>();
		for (String clip : List.of("stab_left", "stab_right", "stab_both")) {
			var poses = new ArrayList<NumericPoseSampler.Pose>();
			double first = SpiderTuning.contactStart(clip);
			double last = SpiderTuning.contactEnd(clip);
			for (int i = 0; i <= 8; i++) {
				poses.add(sample(clip, first + (last - first) * i / 8.0));
			}
			result.put(clip, List.copyOf(poses));
		}
		return Map.copyOf(result);
	}

	private SpiderPose() {
	}

	private static Vec3 vector(JsonArray array) {
		return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
	}

	/**
	 * A missing resource, an unknown limb_id or a count other than 36 throws, which fails class
	 * initialization instead of leaving a partial table.
	 */
	private static List<Volume> loadVolumes() {
		try (InputStream stream = SpiderPose.class.getResourceAsStream("/assets/bleachcraft/combat/spider/leg_hitboxes.json")) {
			var root = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject();
			var result = new ArrayList<Volume>();
			for (var entry : root.getAsJsonArray("parts")) {
				var box = entry.getAsJsonObject();
				int limb = List.of(SpiderLimbController.IDS).indexOf(box.get("limb_id").getAsString());
				if (limb < 0)
					throw new IllegalArgumentException("Unknown limb");
				// Model units are divided by 16 (scale 0.0625), so a half extent of 8 becomes 0.5;
				// angles go from degrees to radians.
				result.add(new Volume(box.get("id").getAsString(), limb, box.get("bone").getAsString(),
						vector(box.getAsJsonArray("local_center")).scale(0.0625),
						vector(box.getAsJsonArray("half_extents")).scale(0.0625),
						vector(box.getAsJsonArray("local_euler_xyz_degrees")).scale(Math.PI / 180.0)));
			}
			if (result.size() != 36)
				throw new IllegalArgumentException("Expected 36 limb volumes");
			return List.copyOf(result);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/**
	 * For pounce_air and jump only, the root bone's vertical translation is zeroed in a copied
	 * bone map while x, z, rotation and scale stay; every other clip is returned unchanged.
	 */
	public static NumericPoseSampler.Pose sample(String clip, double seconds) {
		var pose = INSTANCE.sample(clip, seconds);
		if (!clip.equals("pounce_air") && !clip.equals("jump"))
			return pose;
		var bones = new LinkedHashMap<>(pose.bones());
		var root = bones.get("root");
		if (root != null) {
			bones.put("root", new NumericPoseSampler.BonePose(new Vec3(root.translation().x, 0, root.translation().z),
					root.rotation(), root.scale()));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	/**
	 * offset is in model units and is divided by 16 before the bone's world matrix places it.
	 */
	public static Vec3 localPoint(NumericPoseSampler.Pose pose, String bone, Vec3 offset, Vec3 origin, float yaw) {
		var point = INSTANCE.worldLocalBoneMatrix(pose, bone, origin, yaw)
				.transformPosition(new Vector3d(offset.x / 16, offset.y / 16, offset.z / 16));
		return new Vec3(point.x, point.y, point.z);
	}

	/**
	 * Blends toward the gait clip by weight clamped to 0..1, but takes the blend only for leg2,
	 * leg3, leg5, leg6 and their legLimb bones; all other bones keep the attack pose. A weight of
	 * zero or less returns attack itself.
	 */
	public static NumericPoseSampler.Pose movingAttack(
			NumericPoseSampler.Pose attack, String gait, double seconds, float weight) {
		if (weight <= 0)
			return attack;
		var mixed = INSTANCE.blend(attack, sample(gait, seconds), Math.clamp(weight, 0, 1));
		var bones = new LinkedHashMap<>(attack.bones());
		for (String bone : new String[] {"leg2", "legLimb2", "leg3", "legLimb3", "leg5", "legLimb5", "leg6", "legLimb6"}) {
			if (mixed.bones().containsKey(bone))
				bones.put(bone, mixed.bones().get(bone));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	public static Vec3 tip(NumericPoseSampler.Pose pose, boolean left, Vec3 origin, float yaw) {
		var anchor = SpiderAttachments.TIPS.get(left ? "left_front" : "right_front");
		return localPoint(pose, anchor.bone(), anchor.offset(), origin, yaw);
	}

	/**
	 * left selects limb 0 and right limb 3, and index limb * 6 + 5 takes that limb's sixth volume
	 * (23 for the right), so the table must list each limb's six volumes together in limb order.
	 * The frame applies the bone matrix, the center offset, then Z, Y and X rotation.
	 */
	public static BawaBox tipBox(NumericPoseSampler.Pose pose, boolean left, Vec3 origin, float yaw) {
		int limb = left ? 0 : 3;
		var v = VOLUMES.get(limb * 6 + 5);
		var frame = INSTANCE.worldLocalBoneMatrix(pose, v.bone, origin, yaw)
				.translate(v.center.x, v.center.y, v.center.z).rotateZ(v.rotation.z)
				.rotateY(v.rotation.y).rotateX(v.rotation.x);
		return BawaBox.transformed(v.name, new AABB(-v.half.x, -v.half.y, -v.half.z,
				v.half.x, v.half.y, v.half.z), frame);
	}

	/**
	 * severed is a bit mask: a set bit for limb returns no boxes, e.g. 0b1000 empties limb 3.
	 */
	public static List<BawaBox> limbBoxes(NumericPoseSampler.Pose pose, Vec3 origin, float yaw, int severed, int limb) {
		if ((severed & (1 << limb)) != 0)
			return List.of();
		var result = new ArrayList<BawaBox>();
		var frames = new HashMap<String, Matrix4d>();
		for (var v : VOLUMES) {
			if (v.limb == limb) {
				// Matrices are cached per bone and copied before translate and rotate, because
				// JOML's Matrix4d methods modify the receiver and would corrupt the cached matrix
				// for the next volume on that bone.
				var frame = new Matrix4d(frames.computeIfAbsent(v.bone, bone ->
						INSTANCE.worldLocalBoneMatrix(pose, bone, origin, yaw)))
						.translate(v.center.x, v.center.y, v.center.z).rotateZ(v.rotation.z)
						.rotateY(v.rotation.y).rotateX(v.rotation.x);
				result.add(BawaBox.transformed(v.name, new AABB(-v.half.x, -v.half.y, -v.half.z,
						v.half.x, v.half.y, v.half.z), frame));
			}
		}
		return List.copyOf(result);
	}

	public static List<BawaBox> body(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
		return INSTANCE.regions(pose, origin, yaw);
	}

	/**
	 * With yaw 0 facing +Z, yaw 90 gives forward (-1, 0, 0); boxes whose centers lie in front of
	 * or level with origin along forward are kept, and head boxes are always kept.
	 */
	public static List<BawaBox> leadingBody(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
		double angle = Math.toRadians(yaw);
		var forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
		return body(pose, origin, yaw).stream()
				.filter(box -> box.name().contains("#head#")
						|| box.center().subtract(origin).dot(forward) >= 0)
				.toList();
	}

	/**
	 * The second '#'-separated field of each box name goes to SpiderLimbController.hidden, so
	 * every name needs at least one '#'.
	 */
	public static List<BawaBox> visibleGeometry(NumericPoseSampler.Pose pose, Vec3 origin, float yaw, int severed) {
		return INSTANCE.allGeometry(pose, origin, yaw).stream()
				.filter(box -> !SpiderLimbController.hidden(severed, box.name().split("#")[1])).toList();
	}

	/**
	 * With no body boxes this falls back to a one-block cube whose lower corner is origin.
	 */
	public static AABB bodyBounds(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
		return body(pose, origin, yaw).stream().map(BawaBox::bounds).reduce(AABB::minmax)
				.orElse(new AABB(origin, origin.add(1, 1, 1)));
	}

	public static boolean canStab(Vec3 origin, float yaw, AABB victim, int severed) {
		return canStab("stab_left", origin, yaw, victim, severed)
				|| canStab("stab_right", origin, yaw, victim, severed);
	}

	/**
	 * stab_both tests both sides, stab_left only the left and stab_right only the right. Each
	 * consecutive pair of contact poses is checked as a swept tip box, then as a swept tip point
	 * of radius 0.2, returning on the first hit.
	 */
	public static boolean canStab(String clip, Vec3 origin, float yaw, AABB victim, int severed) {
		if (!SpiderLimbController.eligibility(severed).allows(clip) || !clip.startsWith("stab_"))
			return false;
		for (boolean left : new boolean[] {true, false}) {
			if (clip.equals("stab_both") || left == clip.equals("stab_left")) {
				var poses = CONTACT_POSES.get(clip);
				var previous = tipBox(poses.getFirst(), left, origin, yaw);
				var previousTip = tip(poses.getFirst(), left, origin, yaw);
				for (int i = 1; i <= 8; i++) {
					var pose = poses.get(i);
					var next = tipBox(pose, left, origin, yaw);
					var nextTip = tip(pose, left, origin, yaw);
					if (SweptContact.intersects(previous, next, victim)
							|| SweptContact.intersects(previousTip, nextTip, 0.2, victim))
						return true;
					previous = next;
					previousTip = nextTip;
				}
			}
		}
		return false;
	}

	/**
	 * Tries the preferred side, then the other; an empty string means neither reaches, and
	 * stab_both is never chosen.
	 */
	public static String chooseStab(Vec3 origin, float yaw, AABB victim, int severed, boolean preferLeft) {
		String preferred = preferLeft ? "stab_left" : "stab_right";
		String other = preferLeft ? "stab_right" : "stab_left";
		return canStab(preferred, origin, yaw, victim, severed) ? preferred
				: canStab(other, origin, yaw, victim, severed) ? other : "";
	}

	/**
	 * When origin is straight above or below the victim's center the horizontal direction has no
	 * length, so it defaults to -Z. Origin (10, 64, 0) with center (0, 65, 0) gives (3, minY, 0).
	 */
	public static Vec3 approach(Vec3 origin, AABB victim) {
		var direction = origin.subtract(victim.getCenter()).multiply(1, 0, 1).normalize();
		if (direction.lengthSqr() == 0)
			direction = new Vec3(0, 0, -1);
		return new Vec3(victim.getCenter().x + direction.x * 3, victim.minY,
				victim.getCenter().z + direction.z * 3);
	}
}
