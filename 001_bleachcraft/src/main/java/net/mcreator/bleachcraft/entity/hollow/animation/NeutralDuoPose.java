/*
 * Keeps one NumericPoseSampler per neutral hollow, with asset paths derived from each definition,
 * and layers punch logic over their samples. pose adds aim pitch to torso and shoulder and, for
 * Dondochakka, stretches the punching arm. hand turns the posed hand bone into a world point. aim,
 * punchYaw, canContact and approach search that point's path to choose a pitch, a facing, a hit
 * result and a standing spot. legs blends walk into attack poses, and blocksBeam tests posed
 * geometry against a ray. Hand points and aims are memoised in two synchronised, size-capped,
 * least-recently-used caches.
 */
package net.mcreator.bleachcraft.entity.hollow.animation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.DuoTuning;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.combat.SweptContact;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pose sampling, punch aiming and reach solving for the neutral hollow duo.
 */
public final class NeutralDuoPose {

	/**
	 * Stores the victim offset in the hollow's yaw-rotated frame, rounded to 0.2-block steps, and
	 * the victim height rounded to 0.1, so nearby queries share one cached aim.
	 */
	private record AimKey(NeutralHollowDefinition species, String clip, long x, long y, long z, long height) {}

	private static final Map<AimKey, Float> AIMS = boundedCache(1024);

	/**
	 * Keyed on exact seconds and pitch. Points are stored relative to a root at the origin with
	 * zero yaw, so origin and yaw are not part of the key.
	 */
	private record HandKey(NeutralHollowDefinition species, String clip, double seconds, float pitch) {}

	private static final Map<HandKey, Vec3> HANDS = boundedCache(4096);

	private static <K, V> Map<K, V> boundedCache(int limit) {
		// Access-ordered LinkedHashMap: once size passes the limit, removeEldestEntry drops the
		// least recently used entry, e.g. the 1025th aim evicts the oldest. synchronizedMap makes
		// each get or put atomic, but not a get followed by a put.
		return Collections.synchronizedMap(new LinkedHashMap<K, V>(64, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > limit;
			}
		});
	}

	private static final Map<NeutralHollowDefinition, NumericPoseSampler> SAMPLERS =
			new EnumMap<>(NeutralHollowDefinition.class);

	static {
		for (var species : NeutralHollowDefinition.values()) {
			String id = species.registryName();
			// The prefix comes from animationKey(""), e.g. "animation.pesche.", and defaultClient
			// serves as the region filter.
			SAMPLERS.put(species, new NumericPoseSampler(
					"/assets/bleachcraft/geckolib/models/" + id + ".geo.json",
					"/assets/bleachcraft/geckolib/animations/" + id + ".animation.json",
					species.animationKey(""), 1.0F, NeutralDuoPose::defaultClient));
		}
	}

	private static String defaultClient(String bone) {
		// Any bone whose name contains hand, finger or thumb joins the single "hand" group; all
		// others get no region.
		if (!bone.contains("hand") && !bone.contains("finger") && !bone.contains("thumb")) return null;
		return "hand";
	}

	public static NumericPoseSampler sampler(NeutralHollowDefinition species) {
		return SAMPLERS.get(species);
	}

	public static NumericPoseSampler.Pose pose(
			NeutralHollowDefinition species, String clip, double seconds, float aim) {
		var pose = sampler(species).sample(clip, seconds);
		// Non-punch clips pass through unchanged. Pesche with zero aim does too, but Dondochakka
		// continues so its arm stretch is still applied.
		if (!clip.startsWith("punch_") || (aim == 0.0F && species == NeutralHollowDefinition.PESCHE)) return pose;
		// Ramps in over 0–0.3 s and out over 0.9–1.25 s: at 0.15 s the weight is 0.5, and at 1.075
		// s it is also 0.5.
		double weight = Math.min(Math.clamp(seconds / 0.3D, 0.0D, 1.0D), Math.clamp((1.25D - seconds) / 0.35D, 0.0D, 1.0D));
		var bones = new LinkedHashMap<>(pose.bones());
		String torso = "torso";
		// The two species name their arm bones differently, and clips ending in "left" pick the
		// left arm.
		String shoulder = species == NeutralHollowDefinition.PESCHE ? clip.endsWith("left") ? "upper_arm_L" : "upper_arm_R"
				: clip.endsWith("left") ? "left_upper_arm" : "right_upper_arm";
		// The torso takes at most 25 degrees of pitch and the shoulder takes the rest. An aim of
		// 0.6 rad gives the torso about 0.436 and the shoulder about 0.164.
		float bodyAim = (float) Math.clamp(aim, -Math.toRadians(25.0D), Math.toRadians(25.0D));
		if (aim != 0.0F) {
			for (String bone : new String[] {torso, shoulder}) {
				var value = bones.get(bone);
				double x = (bone.equals(torso) ? bodyAim : aim - bodyAim) * weight;
				// The shoulder also rolls by 0.3 rad, scaled by the same weight and negative for
				// the left arm.
				double roll = bone.equals(shoulder) ? (clip.endsWith("left") ? -0.3D : 0.3D) * weight : 0.0D;
				bones.put(bone, new NumericPoseSampler.BonePose(
						value.translation(), value.rotation().add(x, roll, 0.0D), value.scale()));
			}
		}
		if (species == NeutralHollowDefinition.DONDOCHAKKA) {
			// Stretch the upper arm along the punch and shrink the fist by the inverse so it keeps its size.
			double extend = 1.0D + (NeutralDuoPose.punchExtensionWeight(seconds) * 0.8D);
			var arm = bones.get(shoulder);
			bones.put(shoulder, new NumericPoseSampler.BonePose(arm.translation(), arm.rotation(),
					arm.scale().multiply(extend, 1.0D, 1.0D)));
			var fist = bones.get(NeutralDuoPose.hand(species, clip.endsWith("left")));
			bones.put(NeutralDuoPose.hand(species, clip.endsWith("left")), new NumericPoseSampler.BonePose(fist.translation(),
					fist.rotation(), fist.scale().multiply(1.0D / extend, 1.0D, 1.0D)));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	public static double punchExtensionWeight(double seconds) {
		double enter = Math.clamp((seconds - 0.2D) / 0.25D, 0.0D, 1.0D);
		double leave = Math.clamp((seconds - 0.65D) / 0.35D, 0.0D, 1.0D);
		// Smoothstep in from 0.2 to 0.45 s, hold, then smoothstep out from 0.65 to 1.0 s. At 0.5 s
		// the result is 1; at 0.825 s, leave is 0.5, so the result is 0.5.
		return enter * enter * (3.0D - 2.0D * enter) * (1.0D - leave * leave * (3.0D - 2.0D * leave));
	}

	public static String hand(NeutralHollowDefinition species, boolean left) {
		return species == NeutralHollowDefinition.PESCHE ? left ? "hand_L" : "hand_R"
				: left ? "left_hand" : "right_hand";
	}

	public static net.minecraft.world.phys.Vec3 hand(NeutralHollowDefinition species, String clip, double seconds, float aim,
			net.minecraft.world.phys.Vec3 origin, float yaw) {
		var key = new HandKey(species, clip, seconds, aim);
		var local = HANDS.get(key);
		if (local == null) {
			// The cached point is the hand bone with the root at the origin and yaw 0, so one
			// entry serves every placement.
			local = sampler(species).worldPoint(pose(species, clip, seconds, aim), hand(species, clip.endsWith("left")),
					net.minecraft.world.phys.Vec3.ZERO, 0.0F);
			HANDS.put(key, local);
		}
		double radians = Math.toRadians(-yaw);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		// Rotates the local point about Y by -yaw, then offsets it by origin. With yaw 90, a local
		// (0, 0, 1) becomes origin plus (-1, 0, 0).
		return origin.add(local.x * cos + local.z * sin, local.y, local.z * cos - local.x * sin);
	}

	/** Picks the punch pitch that brings the hand closest to the victim. */
	public static float aim(NeutralHollowDefinition species, String clip, Vec3 origin, float yaw, AABB victim) {
		// The victim centre is expressed in the hollow's own frame, so the cache key does not
		// depend on which way the hollow faces.
		var local = victim.getCenter().subtract(origin).yRot((float) Math.toRadians(yaw));
		var key = new AimKey(species, clip, Math.round(local.x * 5.0D), Math.round(local.y * 5.0D),
				Math.round(local.z * 5.0D), Math.round(victim.getYsize() * 10.0D));
		Float cached = AIMS.get(key);
		if (cached != null) return cached;
		float best = 0.0F;
		double score = Double.POSITIVE_INFINITY;
		// Tries 31 pitches from -0.975 to 0.975 rad in 0.065 steps, scoring each by the squared
		// distance from the hand at 0.5 s to the nearest point of the victim box.
		for (int tick = -15; tick <= 15; tick++) {
			float candidate = tick * 0.065F; // ±0.975 rad
			var tip = hand(species, clip, 0.5D, candidate, origin, yaw);
			// Small penalty on the pitch magnitude favours the flatter punch on ties.
			double value = tip.distanceToSqr(SweptContact.closest(tip, victim)) + Math.abs(candidate) * 0.001D;
			if (value < score) {
				score = value;
				best = candidate;
			}
		}
		AIMS.put(key, best);
		return best;
	}

	/** Body yaw toward the victim, offset by the hand's clamped sideways deviation in the punch. */
	public static float punchYaw(NeutralHollowDefinition species, String clip, Vec3 origin, AABB victim, float aim) {
		// Hand at 0.5 s in root space. Its bearing, clamped to ±25 degrees, is subtracted from the
		// yaw toward the victim so the swinging hand, not the body centre, lines up.
		Vec3 tip = hand(species, clip, 0.5D, aim, Vec3.ZERO, 0.0F);
		float tipYaw = FishboneCombatReach.facing(Vec3.ZERO, tip);
		return FishboneCombatReach.facing(origin, victim.getCenter()) - Math.clamp(tipYaw, -25.0F, 25.0F);
	}

	public static double contactRadius(NeutralHollowDefinition species) {
		return DuoTuning.punchRadius(species);
	}

	/** Blends the walk cycle into the leg bones of an attack pose. */
	public static NumericPoseSampler.Pose legs(NeutralHollowDefinition species, NumericPoseSampler.Pose upper,
			double gaitSeconds, double weight) {
		// A zero or negative weight returns the attack pose itself.
		if (weight <= 0.0D) return upper;
		var legs = sampler(species);
		double duration = legs.durationSeconds("walk");
		// The double modulo wraps any gait time into the clip: with a 1.0 s walk, -0.25 becomes
		// 0.75.
		var gait = legs.sample("walk", ((gaitSeconds % duration) + duration) % duration);
		var bones = new LinkedHashMap<>(upper.bones());
		var neutral = new NumericPoseSampler.BonePose(Vec3.ZERO, Vec3.ZERO, new Vec3(1.0D, 1.0D, 1.0D));
		for (String bone : legs.boneNames()) {
			if (!(bone.contains("thigh") || bone.contains("lower_leg") || bone.contains("foot")
					|| bone.contains("toe") || bone.startsWith("loincloth"))) continue;
			// Only thigh, lower leg, foot, toe and loincloth bones are blended. A bone missing
			// from either pose counts as identity (zero translation and rotation, unit scale)
			// before the lerp by weight.
			var source = bones.getOrDefault(bone, neutral);
			var locomotion = gait.bones().getOrDefault(bone, neutral);
			bones.put(bone, new NumericPoseSampler.BonePose(source.translation().lerp(locomotion.translation(), weight),
					source.rotation().lerp(locomotion.rotation(), weight),
					source.scale().lerp(locomotion.scale(), weight)));
		}
		return new NumericPoseSampler.Pose(bones);
	}

	/** Tests the posed model geometry, not the entity's bounding box, against a swept ray. */
	public static boolean blocksBeam(NeutralHollowDefinition species, NumericPoseSampler.Pose pose, Vec3 origin, float yaw,
			Vec3 start, Vec3 end, double radius) {
		for (var cube : sampler(species).allGeometry(pose, origin, yaw)) {
			// A cheap swept-box test runs first, then the exact clip against the cube; the first
			// hit ends the search.
			if (SweptContact.intersects(start, end, radius, cube.bounds()) && cube.clip(start, end, radius).isPresent()) return true;
		}
		return false;
	}

	public static boolean canContact(NeutralHollowDefinition species, Vec3 origin, float yaw, AABB victim) {
		return canContact(species, origin, yaw, victim, (a, b) -> true);
	}

	public static boolean canContact(NeutralHollowDefinition species, String clip, Vec3 origin, float yaw, AABB victim) {
		return canContact(species, clip, origin, yaw, victim, (a, b) -> true);
	}

	public static boolean canContact(NeutralHollowDefinition species, Vec3 origin, float yaw, AABB victim,
			BiPredicate<Vec3, Vec3> clear) {
		// True if either the left or the right punch connects.
		return canContact(species, "punch_left", origin, yaw, victim, clear)
				|| canContact(species, "punch_right", origin, yaw, victim, clear);
	}

	public static boolean canContact(NeutralHollowDefinition species, String clip, Vec3 origin, float yaw, AABB victim,
			BiPredicate<Vec3, Vec3> clear) {
		// Aim is solved once. The hand's path is then walked in 0.05 s segments from 0.45 s while
		// time stays at or below 0.65 s, each segment swept by the species' punch radius.
		float aim = aim(species, clip, origin, yaw, victim);
		Vec3 body = origin.add(0.0, species.height() * 0.6, 0.0);
		Vec3 previous = hand(species, clip, 0.45D, aim, origin, yaw);
		for (double tick = 0.5D; tick <= 0.65D; tick += 0.05D) {
			var current = hand(species, clip, tick, aim, origin, yaw);
			if (SweptContact.intersects(previous, current, contactRadius(species), victim)
					&& clear.test(body, current) && clear.test(current, SweptContact.closest(current, victim))) {
				return true;
			}
			previous = current;
		}
		return false;
	}

	/** Iteratively solves the standing position from which the punch reaches the victim. */
	public static Vec3 approach(NeutralHollowDefinition species, Vec3 origin, AABB victim) {
		return approach(species, "punch_right", origin, victim);
	}

	public static Vec3 approach(NeutralHollowDefinition species, String clip, Vec3 origin, AABB victim) {
		// Horizontal unit direction from victim to hollow. When the two nearly share a column, it
		// falls back to -Z.
		Vec3 out = origin.subtract(victim.getCenter()).multiply(1.0, 0.0, 1.0).normalize();
		if (out.lengthSqr() < 0.01) out = new Vec3(0.0, 0.0, -1.0);
		Vec3 ground = new Vec3(victim.getCenter().x, origin.y, victim.getCenter().z);
		// Starting standing distance per species, refined over four passes.
		double radius = species == NeutralHollowDefinition.PESCHE ? 1.6D : 2.2D;
		for (int i = 0; i < 4; i++) {
			Vec3 position = ground.add(out.scale(radius));
			float yaw = FishboneCombatReach.facing(position, victim.getCenter());
			float aim = aim(species, clip, position, yaw, victim);
			var local = hand(species, clip, 0.55D, aim, Vec3.ZERO, 0f);
			// Each pass averages the current radius with the hand's horizontal reach at 0.55 s
			// plus 0.1, clamped to 1–5. Starting at 2.2 with a reach of 3.0 gives (2.2 + 3.1) / 2
			// = 2.65.
			radius = (radius + Math.clamp(local.horizontalDistance() + 0.1D, 1.0D, 5.0D)) * 0.5D;
		}
		return ground.add(out.scale(radius));
	}

	private NeutralDuoPose() {}
}
