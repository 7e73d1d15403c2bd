/*
 * Loads Acidwire's geo and animation JSON into one shared NumericPoseSampler and builds three
 * things on its samples. combatPose adds an eased torso pitch to claw and rush clips. hitboxes
 * folds the fine per-bone regions into seven coarse boxes, each anchored to one bone, and places
 * them in the world. spawnClearance envelops every sampled frame of the spawn clip once, on first
 * use, and then only transforms that stored box. regionGroup chooses which bones yield regions,
 * and coarseRegion splits serpent segments into three tail parts.
 */
package net.mcreator.bleachcraft.entity.hollow.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Samples Acidwire's model and animation JSON and exposes an eased combat pose,
 * coarse per-region hitboxes and the spawn clearance box.
 */
public final class AcidwirePose {
	public static final String MODEL_RESOURCE = "/assets/bleachcraft/geckolib/models/hollow_acidwire.geo.json";
	public static final String ANIMATION_RESOURCE = "/assets/bleachcraft/geckolib/animations/hollow_acidwire.animation.json";
	/**
	 * Clips are looked up under the "animation.acidwire." prefix, and regionGroup decides which
	 * bones produce regions and under which group name.
	 */
	public static final NumericPoseSampler INSTANCE = new NumericPoseSampler(MODEL_RESOURCE, ANIMATION_RESOURCE,
			"animation.acidwire.", 1.0F, AcidwirePose::regionGroup);
	public static final List<String> HITBOX_NAMES =
			List.of("body", "head", "right_arm", "left_arm", "tail_front", "tail_middle", "tail_tip");

	/**
	 * Anchor bone for each hitbox. Every name in HITBOX_NAMES needs an entry here, because
	 * hitboxes looks up an anchor frame for each one.
	 */
	private static final Map<String, String> HITBOX_BONES = Map.of("body", "torso",
			"head", "head", "right_arm", "right_upper_arm", "left_arm", "left_upper_arm",
			"tail_front", "serpent_02", "tail_middle", "serpent_06", "tail_tip", "serpent_10");

	private AcidwirePose() {}

	public static NumericPoseSampler.Pose combatPose(String clip, double seconds, float pitch) {
		NumericPoseSampler.Pose pose = INSTANCE.sample(clip, seconds);
		boolean claw = clip.equals("claw_left") || clip.equals("claw_right");
		// Only claw and rush clips get the extra pitch, and a zero pitch returns the sampled pose
		// untouched.
		if ((!claw && !clip.startsWith("rush_")) || pitch == 0.0F) return pose;
		double tick = seconds * 20.0;
		// Ticks are seconds times 20. Claw weight ramps in over ticks 0–6 and out over ticks
		// 11–23: at tick 3 it is min(0.5, 1) = 0.5. Rush clips ramp in over 13 ticks, hold at 1,
		// or fade out over 14 or 16 ticks.
		double weight = claw ? Math.min(Math.clamp(tick / 6.0, 0, 1), Math.clamp((23 - tick) / 12.0, 0, 1)) : switch (clip) {
			case "rush_start" -> Math.clamp(tick / 13.0, 0, 1);
			case "rush_loop" -> 1.0;
			case "rush_stop" -> Math.clamp(1.0 - tick / 14.0, 0, 1);
			case "rush_interrupt" -> Math.clamp(1.0 - tick / 16.0, 0, 1);
			default -> 0.0;
		};
		if (weight <= 0) return pose;
		// Smoothstep easing: a raw weight of 0.5 stays 0.5, while 0.25 becomes 0.0625 × 2.5 =
		// 0.15625.
		weight = weight * weight * (3 - 2 * weight);
		// The bone map is copied so the sampled pose keeps its own entries. Only torso is
		// replaced, with pitch × weight added to its X rotation.
		LinkedHashMap<String, NumericPoseSampler.BonePose> bones = new LinkedHashMap<>(pose.bones());
		NumericPoseSampler.BonePose torso = bones.get("torso");
		bones.put("torso", new NumericPoseSampler.BonePose(torso.translation(),
				torso.rotation().add(pitch * weight, 0, 0), torso.scale()));
		return new NumericPoseSampler.Pose(bones);
	}

	public static List<BawaBox> hitboxes(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
		Map<String, Matrix4d> frames = new LinkedHashMap<>();
		Map<String, Matrix4d> inverses = new LinkedHashMap<>();
		Map<String, AABB> envelopes = new LinkedHashMap<>();
		// Each hitbox follows one anchor bone; region corners are collected in that bone's local space.
		for (String hitbox : HITBOX_NAMES) {
			// Anchor frames use the model origin and yaw 180, the same placement passed to regions
			// below, so their inverses map region corners into bone-local space.
			Matrix4d frame = INSTANCE.worldBoneMatrix(pose, HITBOX_BONES.get(hitbox), Vec3.ZERO, 180.0F);
			frames.put(hitbox, frame);
			inverses.put(hitbox, new Matrix4d(frame).invert());
		}
		for (BawaBox detail : INSTANCE.regions(pose, Vec3.ZERO, 180.0F)) {
			// The text before the first '#' is the group that regionGroup assigned (compare
			// FishboneDPose's "left_palm#hand3#0"). Body, head and arm groups pass through
			// coarseRegion unchanged, and serpent groups fold into tail parts.
			String bone = detail.name().substring(0, detail.name().indexOf('#'));
			String hitbox = coarseRegion(bone);
			Matrix4d inverse = inverses.get(hitbox);
			for (Vec3 corner : detail.corners()) {
				Vector3d local = inverse.transformPosition(corner.x, corner.y, corner.z, new Vector3d());
				AABB point = new AABB(local.x, local.y, local.z, local.x, local.y, local.z);
				// Each hitbox's envelope grows to cover every corner of its regions, measured in
				// its anchor bone's frame, so the box stays aligned with that bone once
				// transformed back.
				envelopes.merge(hitbox, point, AABB::minmax);
			}
		}
		Matrix4d entityRoot = INSTANCE.rootMatrix(origin, yaw);
		// Each local envelope is placed by the entity root at origin and yaw, combined with its
		// anchor frame. The result keeps HITBOX_NAMES order.
		return HITBOX_NAMES.stream().map(name -> BawaBox.transformed(name, envelopes.get(name),
				new Matrix4d(entityRoot).mul(frames.get(name)))).toList();
	}

	public static Map<String, List<BawaBox>> groupedHitboxes(NumericPoseSampler.Pose pose, Vec3 origin, float yaw) {
		Map<String, List<BawaBox>> groups = new LinkedHashMap<>();
		// Each coarse hitbox becomes its own single-box group, keyed by its name.
		for (BawaBox box : hitboxes(pose, origin, yaw)) groups.put(box.name(), List.of(box));
		return Collections.unmodifiableMap(groups);
	}

	static String coarseRegion(String bone) {
		if (!bone.startsWith("serpent_")) return bone;
		int segment = Integer.parseInt(bone.substring("serpent_".length()));
		// Segments up to 4 go to tail_front, 5–8 to tail_middle and anything higher to tail_tip,
		// e.g. serpent_06 becomes tail_middle. A suffix that is not an integer makes parseInt
		// throw NumberFormatException.
		return segment <= 4 ? "tail_front" : segment <= 8 ? "tail_middle" : "tail_tip";
	}

	private static String regionGroup(String bone) {
		// Hair and eye bones return null and produce no region. The checks run in order, so a
		// right_ or left_ prefix wins before the switch is reached.
		if (bone.startsWith("hair") || bone.endsWith("_eye")) return null;
		if (bone.startsWith("serpent_")) return bone;
		if (bone.startsWith("right_")) return "right_arm";
		if (bone.startsWith("left_")) return "left_arm";
		return switch (bone) {
			case "head", "mask_upper", "upper_teeth", "jaw", "lower_teeth", "tongue", "neck" -> "head";
			case "body_base", "torso", "upper_torso" -> "body";
			default -> null;
		};
	}

	/** Clearance box around the root covering every frame of the spawn clip. */
	public static AABB spawnClearance(Vec3 origin, float yaw) {
		return BawaBox.transformed("spawn_clearance", SpawnBounds.LOCAL, INSTANCE.rootMatrix(origin, yaw)).bounds();
	}

	private static final class SpawnBounds {
		/**
		 * Computed once, on first access through class initialisation, in root-local space, so
		 * each spawnClearance call only transforms it.
		 */
		private static final AABB LOCAL = calculate();

		private static AABB calculate() {
			AABB envelope = null;
			// Samples at 80 steps per second (four per game tick) from 0 through the rounded-up
			// clip end, so a 1.5 s clip gives 121 samples.
			for (int tick = 0, end = (int) Math.ceil(INSTANCE.durationSeconds("spawn") * 80.0); tick <= end; tick++) {
				var pose = INSTANCE.sample("spawn", tick / 80.0);
				for (BawaBox box : INSTANCE.allGeometry(pose, Vec3.ZERO, 180.0F)) {
					envelope = envelope == null ? box.bounds() : envelope.minmax(box.bounds());
				}
			}
			if (envelope == null) throw new IllegalStateException("Acidwire has no spawn geometry");
			// Pads half a block on every side except the bottom, whose Y is clamped to at least 0
			// so the box never extends below the root's level.
			return new AABB(envelope.minX - 0.5D, Math.max(0.0D, envelope.minY), envelope.minZ - 0.5D,
					envelope.maxX + 0.5D, envelope.maxY + 0.5D, envelope.maxZ + 0.5D);
		}
	}
}
