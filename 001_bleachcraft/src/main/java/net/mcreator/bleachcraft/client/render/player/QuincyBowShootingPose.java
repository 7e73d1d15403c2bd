/*
 * Layers a sampled upper-body bow-draw pose over the grounded walking gait. apply checks the
 * gating rules, samples the clip named in the render state's bow frame at the frame's time, and
 * blends the result into the target bones. The blend weight comes from Blend, a smoothstep ramp
 * driven by animation game time. lastPose keeps the last sample so the pose can fade out after the
 * clip stops being active.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.client.render.item.SpiritBowDrawAnimation;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class QuincyBowShootingPose {
	/**
	 * Only these bones are sampled and blended, so the legs keep the gait animation.
	 */
	static final Set<String> UPPER_BODY = Set.of(
			"bipedBody",
			"bipedHead",
			"bipedHeadwear",
			"bipedRightArm",
			"bipedLeftArm",
			"rightNormal",
			"leftNormal",
			"rightItem",
			"leftItem"
	);

	private final Blend blend = new Blend();
	private Map<String, BoneSnapshot> lastPose = Map.of();

	/**
	 * Gait layering needs a living, grounded, moving player who isn't riding, swimming or in
	 * water, with no compatibility ability and no enhanced movement mode.
	 */
	static boolean allowsGait(HumanoidWeaponAnimations.Input weapon,
			DefaultHumanoidLocomotion.Input input) {
		return weapon != null
				&& weapon.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
				&& !weapon.compatibilityAbilityActive()
				&& input != null
				&& input.alive()
				&& !input.passenger()
				&& input.grounded()
				&& input.moving()
				&& !input.inWater()
				&& !input.swimming()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(input.movementState())
						== DefaultHumanoidLocomotion.Mode.NONE;
	}

	/**
	 * Only actions whose names start with "uryu_bow_" are layered.
	 */
	static boolean layersOverGait(HumanoidWeaponAnimations.Input weapon,
			DefaultHumanoidLocomotion.Input input) {
		return allowsGait(weapon, input)
				&& weapon.action() != null
				&& weapon.action().name().startsWith("uryu_bow_");
	}

	void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots target) {
		// Any blocking condition resets the blend and drops the cached pose, so the next
		// activation fades in from zero.
		if (!allowsGait(state.weaponInput(), state.locomotionInput())
				|| PlayerFlightLocomotion.ownsPose(state)
				|| state.guardInput != null
				|| state.phoneAction != null
				|| state.sheatheAction != null) {
			this.blend.reset();
			this.lastPose = Map.of();
			return;
		}

		SpiritBowDrawAnimation.Frame frame = capture(state);
		// When inactive, lastPose is not resampled, so the fade-out blends from the frozen last
		// pose.
		boolean active = layersOverGait(state.weaponInput(), state.locomotionInput())
				&& !frame.clip().isEmpty();
		if (active) {
			Animation animation = GeckoLibResources.getBakedAnimations().getAnimation(
					HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION, new Identifier[0], frame.clip());
			// If the animation lookup fails, the previous lastPose is kept.
			if (animation != null) {
				animation = ZanpakutoCurveCompatibility.correctCatmull(animation);
				this.lastPose = sample(animation, frame.seconds(), state, target);
			}
		}

		float weight = this.blend.update(active, state.animationGameTime);
		if (weight > 0.0F) {
			applyPose(this.lastPose, target, weight);
		} else {
			this.lastPose = Map.of();
		}
	}

	static SpiritBowDrawAnimation.Frame capture(HumanoidPlayerGeoRenderState state) {
		return state.bowFrame;
	}

	static Map<String, BoneSnapshot> sample(Animation animation,
			double seconds,
			HumanoidPlayerGeoRenderState state,
			BoneSnapshots target) {
		// Snapshots start from the target's current bones, so channels the clip doesn't animate
		// keep their gait values. Bones missing from target are never added.
		Map<String, BoneSnapshot> sampled = new HashMap<>();
		for (String name : UPPER_BODY) {
			target.ifPresent(name, bone -> sampled.put(name, BoneSnapshot.create(bone.getBone())));
		}
		AnimationPoint point = AnimationPoint.createFor(
				animation, null, animation.loopType(), Math.clamp(seconds, 0.0D, animation.length()));
		AnimationProcessor.createBoneSnapshots(new ControllerState(
				point, null, -1.0D, 0, false, null, state, new Reference2DoubleOpenHashMap<>()),
				name -> Optional.ofNullable(sampled.get(name)));
		return sampled;
	}

	static void applyPose(Map<String, BoneSnapshot> pose, BoneSnapshots target, float weight) {
		// The gait body translation is captured before the loop, because the loop may overwrite
		// bipedBody before other bones read it.
		Vector3f gaitTranslation = new Vector3f();
		target.ifPresent("bipedBody", body -> gaitTranslation.set(
				body.getTranslateX(),
				body.getTranslateY(),
				body.getTranslateZ()));
		pose.forEach((name, source) -> {
			if (!UPPER_BODY.contains(name)) {
				return;
			}
			// Body, head and arms get the gait body translation added to the clip's offset, so
			// they move with the gait body.
			boolean followsTorso = name.equals("bipedBody")
					|| name.equals("bipedHead")
					|| name.equals("bipedLeftArm")
					|| name.equals("bipedRightArm");
			target.ifPresent(name, destination -> {
				// Slerps between the current and sampled orientations, then converts back to ZYX
				// Euler angles.
				Vector3f rotation = new Quaternionf()
						.rotationZYX(destination.getRotZ(), destination.getRotY(), destination.getRotX())
						.slerp(new Quaternionf()
								.rotationZYX(source.getRotZ(), source.getRotY(), source.getRotX()), weight)
						.getEulerAnglesZYX(new Vector3f());
				// Head and headwear keep the gait rotation but still blend translation and scale.
				if (!name.equals("bipedHead") && !name.equals("bipedHeadwear")) {
					destination.setRotation(rotation.x, rotation.y, rotation.z);
				}
				destination.setTranslation(
								Mth.lerp(weight, destination.getTranslateX(),
									source.getTranslateX() + (followsTorso ? gaitTranslation.x : 0.0F)),
								Mth.lerp(weight, destination.getTranslateY(),
									source.getTranslateY() + (followsTorso ? gaitTranslation.y : 0.0F)),
								Mth.lerp(weight, destination.getTranslateZ(),
									source.getTranslateZ() + (followsTorso ? gaitTranslation.z : 0.0F)))
						.setScale(
								Mth.lerp(weight, destination.getScaleX(), source.getScaleX()),
								Mth.lerp(weight, destination.getScaleY(), source.getScaleY()),
								Mth.lerp(weight, destination.getScaleZ(), source.getScaleZ()));
			});
		});
	}

	/**
	 * Moves progress toward 1 while active and toward 0 otherwise, by dt/3 per call with dt capped
	 * at 3. The first call uses dt 0, and a backward step or a gap over 5 snaps progress to 0.
	 */
	static final class Blend {
		private double last = Double.NaN;
		private float progress;

		float update(boolean active, double now) {
			double dt = Double.isFinite(this.last) ? now - this.last : 0.0D;
			if (dt < 0.0D || dt > 5.0D) {
				this.progress = 0.0F;
			} else {
				this.progress = Math.clamp(this.progress
						+ (float) (Math.min(dt, 3.0D) / 3.0D) * (active ? 1 : -1), 0.0F, 1.0F);
			}
			this.last = now;
			// Smoothstep easing, for example progress 0.75 gives 0.5625 × 1.5 = 0.84375.
			return this.progress * this.progress * (3.0F - 2.0F * this.progress);
		}

		void reset() {
			this.last = Double.NaN;
			this.progress = 0.0F;
		}
	}
}
