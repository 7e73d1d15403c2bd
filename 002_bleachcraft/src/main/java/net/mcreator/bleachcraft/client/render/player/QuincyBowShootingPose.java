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

/**
 * Samples the owned bow-draw clip directly and composites it over the upper body on top of the
 * current gait, so the legs keep moving while the torso aims.
 */
final class QuincyBowShootingPose {
	/** Blend duration used to smooth both starting and stopping the torso pose. */
	private static final double BLEND_SECONDS = 3.0;
	/** Upper-body and root-normalisation bones sampled from the actual draw clip. */
	static final Set<String> UPPER_BODY = Set.of(
			"bipedBody", "bipedHead", "bipedHeadwear", "bipedRightArm", "bipedLeftArm",
			"rightNormal", "leftNormal", "rightItem", "leftItem");

	/** Saturating progress of the overlay fade for this instance. */
	private final Blend blend = new Blend();
	/** Last nonempty upper-body sample, retained so it can fade out after input stops. */
	private Map<String, BoneSnapshot> lastPose = Map.of();

	/**
	 * True while a Quincy bow is held and the player walks on the ground without any enhanced
	 * movement mode.
	 */
	static boolean allowsGait(HumanoidWeaponAnimations.Input weapon,
			DefaultHumanoidLocomotion.Input locomotion) {
		return weapon != null && weapon.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
				&& !weapon.compatibilityAbilityActive()
				&& locomotion != null && locomotion.alive() && !locomotion.passenger()
				&& locomotion.grounded() && locomotion.moving() && !locomotion.inWater()
				&& !locomotion.swimming()
				&& DefaultHumanoidLocomotion.enhancedMovementMode(locomotion.movementState())
						== DefaultHumanoidLocomotion.Mode.NONE;
	}

	/** A shot action may be layered over the walking gait. */
	static boolean layersOverGait(HumanoidWeaponAnimations.Input weapon,
			DefaultHumanoidLocomotion.Input locomotion) {
		return allowsGait(weapon, locomotion) && weapon.action() != null
				&& EromielBowClips.isShot(weapon.action().name());
	}

	void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots walk) {
		// Leaving the gait context drops the overlay at once without fading. reset() makes the
		// next eligible frame start again from zero weight.
		if (!allowsGait(state.weaponInput(), state.locomotionInput())
				|| PlayerFlightLocomotion.ownsPose(state)
				|| state.guardInput != null
				|| state.phoneAction != null
				|| state.sheatheAction != null) {
			blend.reset();
			lastPose = Map.of();
			return;
		}
		SpiritBowDrawAnimation.Frame frame = capture(state);
		boolean raw = !frame.clip().isEmpty();
		// The overlay is only driven when a shot action is layered and the draw frame names a
		// clip. Otherwise the last sample is kept and faded out.
		boolean active = layersOverGait(state.weaponInput(), state.locomotionInput()) && raw;
		if (active) {
			boolean eromiel = EromielBowClips.isEromiel(state.weaponInput().action().name());
			Animation source = GeckoLibResources.getBakedAnimations().getAnimation(
					eromiel ? EromielBowClips.ANIMATION : HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION,
					new Identifier[0], eromiel ? EromielBowClips.clip(frame.clip()) : frame.clip());
			// If the clip cannot be found, the previous sample stays in lastPose.
			if (source != null) {
				source = ZanpakutoCurveCompatibility.correctCatmull(source);
				lastPose = sample(source, frame.seconds(), state, walk);
			}
		}
		// This runs on every eligible frame, active or not, so the weight falls while input is
		// absent. The first update after a reset only records the time and returns 0. That clears
		// lastPose, and it is resampled next frame.
		float weight = blend.update(active, state.animationGameTime);
		if (weight > 0f) {
			applyPose(lastPose, walk, weight);
		} else {
			lastPose = Map.of();
		}
	}

	static SpiritBowDrawAnimation.Frame capture(HumanoidPlayerGeoRenderState state) {
		return state.bowFrame;
	}

	/** Evaluates only current upper-body bones, avoiding separate animation-controller state. */
	static Map<String, BoneSnapshot> sample(Animation animation, double seconds,
			HumanoidPlayerGeoRenderState state, BoneSnapshots walk) {
		return sample(animation, seconds, state, walk, Set.of());
	}

	/** Samples the upper-body bones plus any extra bones present on the target. */
	static Map<String, BoneSnapshot> sample(Animation animation, double seconds,
			HumanoidPlayerGeoRenderState state, BoneSnapshots walk, Set<String> extraBones) {
		// Only bones the gait currently has are seeded. The processor writes into these copies and
		// skips any other bone the clip animates, because the lookup returns empty for it.
		Map<String, BoneSnapshot> onlyUpperBody = new HashMap<>();
		for (String name : UPPER_BODY) {
			walk.ifPresent(name, bone -> onlyUpperBody.put(name, BoneSnapshot.create(bone.getBone())));
		}
		for (String name : extraBones) {
			walk.ifPresent(name, bone -> onlyUpperBody.put(name, BoneSnapshot.create(bone.getBone())));
		}
		// Time is clamped to the clip, so -0.2 samples the start and anything past length()
		// samples the end.
		AnimationPoint sample = AnimationPoint.createFor(animation, null, animation.loopType(),
				Math.clamp(seconds, 0.0, animation.length()));
		AnimationProcessor.createBoneSnapshots(new ControllerState(sample, null, -1.0, 0, false, null,
				state, new Reference2DoubleOpenHashMap<>()), name -> Optional.ofNullable(onlyUpperBody.get(name)));
		return onlyUpperBody;
	}

	/** Carries only the current gait root translation into the authored torso's global child. */
	static void applyPose(Map<String, BoneSnapshot> sample, BoneSnapshots walk, float strength) {
		// Read before the loop because bipedBody's own translation is overwritten inside it, at a
		// point set by HashMap order.
		Vector3f walkRootTranslation = new Vector3f();
		walk.ifPresent("bipedBody", root -> walkRootTranslation.set(root.getTranslateX(),
				root.getTranslateY(), root.getTranslateZ()));
		sample.forEach((name, value) -> {
			// Extra bones sampled by the five-argument overload are skipped here.
			if (!UPPER_BODY.contains(name)) {
				return;
			}
			boolean followsWalkRoot = name.equals("bipedBody") || name.equals("bipedHead")
					|| name.equals("bipedLeftArm") || name.equals("bipedRightArm");
			walk.ifPresent(name, bone -> {
				// Rotation blends through quaternions rather than lerping each Euler angle on its
				// own.
				Vector3f blendedRotation = new Quaternionf()
						.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX())
						.slerp(new Quaternionf().rotationZYX(
								value.getRotZ(), value.getRotY(), value.getRotX()), strength)
						.getEulerAnglesZYX(new Vector3f());
				// Head and headwear keep the gait's rotation; only their translation and scale are
				// blended.
				if (!name.equals("bipedHead") && !name.equals("bipedHeadwear")) {
					bone.setRotation(blendedRotation.x, blendedRotation.y, blendedRotation.z);
				}
				// Body, head and arms add the gait root offset to the clip translation, so at
				// strength 1 they sit at the clip value plus that offset.
				bone.setTranslation(
						Mth.lerp(strength, bone.getTranslateX(), value.getTranslateX()
								+ (followsWalkRoot ? walkRootTranslation.x : 0f)),
						Mth.lerp(strength, bone.getTranslateY(), value.getTranslateY()
								+ (followsWalkRoot ? walkRootTranslation.y : 0f)),
						Mth.lerp(strength, bone.getTranslateZ(), value.getTranslateZ()
								+ (followsWalkRoot ? walkRootTranslation.z : 0f)));
				bone.setScale(Mth.lerp(strength, bone.getScaleX(), value.getScaleX()),
						Mth.lerp(strength, bone.getScaleY(), value.getScaleY()),
						Mth.lerp(strength, bone.getScaleZ(), value.getScaleZ()));
			});
		});
	}

	/**
	 * Saturating fade driven by game time; a backwards step or a gap above five seconds restarts
	 * it from zero.
	 */
	static final class Blend {
		private double last = Double.NaN;
		private float progress;

		float update(boolean active, double gameTime) {
			// The first call after construction or reset has no previous time, so elapsed is 0.
			double elapsed = Double.isFinite(last) ? gameTime - last : 0.0;
			if (elapsed < 0 || elapsed > 5.0) {
				progress = 0f;
			} else {
				// Each step adds elapsed / 3, so 0.05 adds about 0.0167. Any gap from 3 to 5
				// saturates in one step.
				float advance = (float) (Math.min(elapsed, BLEND_SECONDS) / BLEND_SECONDS);
				progress = Math.clamp(progress + (active ? advance : -advance), 0f, 1f);
			}
			last = gameTime;
			// Smoothstep easing: progress 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1.
			return progress * progress * (3.0f - 2.0f * progress);
		}

		void reset() {
			last = Double.NaN;
			progress = 0f;
		}
	}
}
