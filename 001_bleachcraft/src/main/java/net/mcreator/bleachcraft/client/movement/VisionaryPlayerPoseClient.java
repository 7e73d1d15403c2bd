/*
 * Layers ability poses onto the player model on the client, on top of whatever rotations the model
 * already holds when apply is called. apply looks up the entity's active animation entry by
 * render-state id and level game time. It turns the clip's elapsed time into a fade weight and a
 * speed-scaled age, then picks exactly one pose routine from the lower-cased animation name. That
 * routine blends fixed target rotations, plus small sine-driven offsets, into head, body, arm and
 * leg parts. Finally the base-part pose is copied onto the outer skin layers. The class keeps no
 * state between frames; all inputs come from the render state, the level clock and the
 * VisionaryAnimationClient entry.
 */
package net.mcreator.bleachcraft.client.movement;

import java.util.Locale;

import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/**
 * Static-only holder with a private constructor and no fields, so each call works only from its
 * arguments and the current level time.
 */
public final class VisionaryPlayerPoseClient {
	private VisionaryPlayerPoseClient() {
	}

	/**
	 * Called once per rendered player. It leaves the model untouched when an argument or the level
	 * is missing, when no clip is active, or when the fade weight is negligible. It also writes
	 * nothing for the deathdealing_ and kido_ families, and for weapon clips while the bridge
	 * reports preparing. Otherwise one routine writes the pose and the overlay layers are synced
	 * after it.
	 */
	public static void apply(PlayerModel model, AvatarRenderState renderState) {
		Minecraft minecraft = Minecraft.getInstance();
		// Without a loaded level there is no game time to measure the clip against, so the method
		// bails out before touching the model.
		if (model == null || renderState == null || minecraft.level == null)
			return;

		long gameTime = minecraft.level.getGameTime();
		// A null entry means nothing is playing for this entity id at this time, and the model
		// keeps the pose it arrived with.
		VisionaryAnimationClient.Entry entry = VisionaryAnimationClient.getActiveState(renderState.id, gameTime);
		if (entry == null)
			return;

		// amount is the single blend weight passed to every blend call below, so the whole pose
		// fades as one.
		float amount = poseAmount(entry, gameTime, renderState.partialTick);
		// Near the very start or end of a clip the weight is so small that blending would change
		// nothing visible, so the work is skipped, including the overlay sync.
		if (amount <= 0.001F)
			return;

		// Lower-casing with Locale.ROOT makes every prefix and name test below case-insensitive
		// and independent of the default locale's case rules.
		String animation = entry.animationName.toLowerCase(Locale.ROOT);
		// Returning here also skips syncOverlayParts, so nothing from this class is applied for
		// these clips.
		if (animation.startsWith("deathdealing_"))
			return;
		if (animation.startsWith("kido_"))
			return;

		// Age is in ticks, with partialTick giving smooth motion between game ticks, then scaled
		// by animationSpeed. Max(0) covers a start time later than the current clock. Example:
		// start 100, now 105, partialTick 0.5, speed 2 gives age 11.
		float age = Math.max(0.0F, (gameTime - entry.startGameTime + renderState.partialTick) * entry.animationSpeed);

		// Test order matters: the transform prefixes must stay above their broader senbonzakura_
		// and sakanade_ prefixes. Likewise, the exact "attack_cero" test must stay above the
		// "attack_" prefix, or those clips would reach the wrong routine.
		if (animation.startsWith("senbonzakura_transform")) {
			applySenbonzakuraTransform(model, animation, amount, age);
		} else if (animation.startsWith("sakanade_transform")) {
			applySakanadeTransform(model, animation, amount, age);
		} else if (animation.startsWith("senbonzakura_")) {
			applySenbonzakuraAbility(model, animation, amount, age);
		} else if (animation.startsWith("sakanade_")) {
			applySakanadeAbility(model, animation, amount, age);
		} else if (animation.startsWith("visionary_")) {
			applyVisionaryAbility(model, animation, amount, age);
		} else if (animation.startsWith("pantera_")) {
			// While the bridge reports preparing and the weapon animation set recognises the clip,
			// this method returns without writing any pose or syncing overlays for that frame.
			if (HumanoidPlayerPoseBridge.isPreparing(renderState) && HumanoidWeaponAnimations.isPanteraClip(animation))
				return;
			applyPanteraAbility(model, animation, amount, age);
		} else if (animation.startsWith("tiburon_")) {
			// Same guard as for pantera_, except that a res release clip also counts as a reason
			// to step aside.
			if (HumanoidPlayerPoseBridge.isPreparing(renderState) && (HumanoidWeaponAnimations.isTiburonClip(animation) || HumanoidWeaponAnimations.isResReleaseClip(animation)))
				return;
			applyTiburonAbility(model, animation, amount, age);
		} else if (animation.startsWith("loslobos_") || animation.startsWith("res_starrk_") || animation.startsWith("starrk_")) {
			// Three prefixes share the Los Lobos routine; that routine tells them apart again by
			// prefix and exact name.
			if (HumanoidPlayerPoseBridge.isPreparing(renderState) && (HumanoidWeaponAnimations.isLosLobosClip(animation) || HumanoidWeaponAnimations.isResReleaseClip(animation)))
				return;
			applyLosLobosAbility(model, animation, amount, age);
		} else if (animation.startsWith("hollow_")) {
			if (HumanoidPlayerPoseBridge.isPreparing(renderState) && HumanoidWeaponAnimations.isHollowArtsClip(animation))
				return;
			// hollow_ clips that get past the guard take only the generic raised-arm pose;
			// grimmjow_ below does the same.
			applyGenericCast(model, amount);
		} else if (animation.startsWith("grimmjow_")) {
			if (HumanoidPlayerPoseBridge.isPreparing(renderState) && HumanoidWeaponAnimations.isGrimmjowBrawlClip(animation))
				return;
			applyGenericCast(model, amount);
		} else if (animation.startsWith("explode_")) {
			applyExplodeAbility(model, animation, amount, age);
		} else if (animation.startsWith("menos_")) {
			applyMenosAbility(model, animation, amount, age);
		} else if (animation.startsWith("beast_")) {
			applyBeastAbility(model, animation, amount, age);
		} else if (isAdjuchasBranchAnimation(animation)) {
			applyAdjuchasBranchAbility(model, animation, amount, age);
		} else if (animation.equals("attack_cero") || animation.equals("roar")) {
			applyCeroCast(model, animation, amount, age);
		} else if (animation.startsWith("vizard_")) {
			applyVizardAbility(model, animation, amount, age);
		} else if (animation.startsWith("punch_") || animation.startsWith("fury_punch_") || animation.startsWith("white_punch_")) {
			applyPunchMelee(model, animation, amount, age);
		} else if (animation.startsWith("attack_")) {
			applyHollowAttack(model, animation, amount, age);
		} else {
			applyGenericCast(model, amount);
		}

		// This must run after the pose routine, because the outer layers copy the final base-part
		// values. Without it the hat, jacket, sleeves and pants would stay at the pre-blend pose
		// while the base parts move.
		syncOverlayParts(model);
	}

	// Fades in over the first third of the clip and out over its last 32%.
	private static float poseAmount(VisionaryAnimationClient.Entry entry, long gameTime, float partialTick) {
		// Looping or open-ended clips (negative duration) hold full weight for their whole life,
		// with no fade at either end.
		if (entry.forceLoop || entry.durationTicks < 0)
			return 1.0F;
		float age = Math.max(0.0F, gameTime - entry.startGameTime + partialTick);
		// Math.max(1) avoids dividing by zero. A zero-length clip therefore reaches progress 1
		// after one tick and fades to zero weight.
		float progress = Mth.clamp(age / Math.max(1.0F, entry.durationTicks), 0.0F, 1.0F);
		float fadeIn = smooth(Mth.clamp(progress * 3.0F, 0.0F, 1.0F));
		// Example for a 30-tick clip at age 27: progress 0.9, (0.9−0.68)/0.32 = 0.6875, smooth
		// gives about 0.768, so fadeOut is about 0.232.
		float fadeOut = 1.0F - smooth(Mth.clamp((progress - 0.68F) / 0.32F, 0.0F, 1.0F));
		// Both factors lie in [0,1]. Example at age 5 of 30: progress ≈ 0.167, fadeIn =
		// smooth(0.5) = 0.5 and fadeOut = 1, so the weight is 0.5.
		return Mth.clamp(fadeIn * fadeOut, 0.0F, 1.0F);
	}

	private static void applySenbonzakuraTransform(PlayerModel model, String animation, float amount, float age) {
		// Rotations are in radians. The pulse swings body pitch by ±0.06 with a period of 2π/0.18,
		// about 35 ticks of age.
		float pulse = Mth.sin(age * 0.18F) * 0.06F;
		model.body.xRot = blend(model.body.xRot, -0.08F + pulse, amount);
		model.head.xRot = blend(model.head.xRot, -0.08F, amount);
		model.rightArm.xRot = blend(model.rightArm.xRot, -1.42F, amount);
		model.leftArm.xRot = blend(model.leftArm.xRot, -1.42F, amount);
		// Arm yaw and roll use opposite signs for right and left, so the two arms mirror each
		// other.
		model.rightArm.yRot = blend(model.rightArm.yRot, -0.42F, amount);
		model.leftArm.yRot = blend(model.leftArm.yRot, 0.42F, amount);
		model.rightArm.zRot = blend(model.rightArm.zRot, 0.18F, amount);
		model.leftArm.zRot = blend(model.leftArm.zRot, -0.18F, amount);
		// The loop variant blends the same arms a second time, and blend starts from the
		// already-blended value, so the weights compound. At amount 0.5 from 0, the first pass
		// gives −0.71 and the second −1.18; at amount 1 the arms end exactly at −1.65.
		if (animation.endsWith("_loop")) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.65F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.65F, amount);
		}
	}

	private static void applySakanadeTransform(PlayerModel model, String animation, float amount, float age) {
		// The same sway drives body yaw, an opposite head roll at 45% size, and an offset added to
		// both arm rolls, so the arms tilt together rather than mirrored.
		float sway = Mth.sin(age * 0.22F) * 0.10F;
		model.body.xRot = blend(model.body.xRot, -0.12F, amount);
		model.body.yRot = blend(model.body.yRot, sway, amount);
		model.head.zRot = blend(model.head.zRot, -sway * 0.45F, amount);
		model.rightArm.xRot = blend(model.rightArm.xRot, -1.08F, amount);
		model.leftArm.xRot = blend(model.leftArm.xRot, -1.08F, amount);
		model.rightArm.yRot = blend(model.rightArm.yRot, -0.72F, amount);
		model.leftArm.yRot = blend(model.leftArm.yRot, 0.72F, amount);
		model.rightArm.zRot = blend(model.rightArm.zRot, 0.42F + sway, amount);
		model.leftArm.zRot = blend(model.leftArm.zRot, -0.42F + sway, amount);
		// The end variant re-blends arm pitch toward −0.45 and body pitch toward 0.14, compounding
		// with the first pass as in the senbonzakura loop case.
		if (animation.endsWith("_end")) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.45F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.45F, amount);
			model.body.xRot = blend(model.body.xRot, 0.14F, amount);
		}
	}

	private static void applySenbonzakuraAbility(PlayerModel model, String animation, float amount, float age) {
		// Returns early so this clip changes only arm pitch and yaw, never the body.
		if (animation.contains("bankai_x")) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.18F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.18F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.86F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.86F, amount);
			return;
		}
		// Both names share one asymmetric pose, with the right arm raised high and the left only
		// slightly lifted.
		if (animation.contains("senkei") || animation.contains("ikka")) {
			model.body.yRot = blend(model.body.yRot, 0.42F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.38F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.35F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.35F, amount);
		} else {
			// One half sine over the first 8 ticks of age: 0 at age 0, 1 at age 4 and about 0 from
			// age 8 on. Body yaw therefore runs from −0.28 through 0.14 and back to −0.28.
			float sweep = Mth.sin(Math.min(age / 8.0F, 1.0F) * (float) Math.PI);
			model.body.yRot = blend(model.body.yRot, -0.28F + sweep * 0.42F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.10F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.70F + sweep * 0.45F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.38F, amount);
		}
	}

	private static void applySakanadeAbility(PlayerModel model, String animation, float amount, float age) {
		if (animation.contains("slash") || animation.contains("collapse")) {
			// A "_2" anywhere in the name mirrors the body turn and right-arm yaw. Example: side
			// −1 gives body yaw −0.52 and right-arm yaw +0.64.
			float side = animation.contains("_2") ? -1.0F : 1.0F;
			model.body.yRot = blend(model.body.yRot, side * 0.52F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.25F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, side * -0.64F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.48F, amount);
		} else {
			// Non-strike clips sway body yaw and both arm rolls by the same ±0.14.
			float sway = Mth.sin(age * 0.25F) * 0.14F;
			model.body.yRot = blend(model.body.yRot, sway, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.92F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.92F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.58F + sway, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.58F + sway, amount);
		}
	}

	private static void applyVisionaryAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.35F) * 0.08F;
		// "c_enhanced" must be tested before "_c", because a name like visionary_c_enhanced also
		// contains "_c". The same holds for "z_enhanced" before "_z".
		if (animation.contains("c_enhanced")) {
			model.body.xRot = blend(model.body.xRot, -0.18F, amount);
			model.head.xRot = blend(model.head.xRot, 0.10F, amount);
			// The pulse is added on one arm and subtracted on the other, so the raised arms
			// oscillate out of phase.
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.28F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -2.28F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.28F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.28F, amount);
		} else if (animation.contains("_c")) {
			model.body.xRot = blend(model.body.xRot, -0.10F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.45F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.24F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.42F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.42F, amount);
		} else if (animation.contains("z_enhanced")) {
			model.body.xRot = blend(model.body.xRot, -0.06F, amount);
			model.body.yRot = blend(model.body.yRot, pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.72F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.72F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.35F + pulse, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.35F + pulse, amount);
		} else if (animation.contains("_z")) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.35F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.95F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.22F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.22F, amount);
		} else if (animation.contains("_r")) {
			model.body.xRot = blend(model.body.xRot, -0.04F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.18F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.18F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.72F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.72F, amount);
		} else {
			// A visionary_ name that none of the markers match gets the generic cast pose.
			applyGenericCast(model, amount);
		}
	}

	private static void applyPanteraAbility(PlayerModel model, String animation, float amount, float age) {
		if (animation.contains("transform")) {
			float pulse = Mth.sin(age * 0.32F) * 0.10F;
			model.body.xRot = blend(model.body.xRot, -0.20F, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.80F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.80F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.64F + pulse, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.64F - pulse, amount);
		} else if (animation.contains("supersonic_victim") || animation.contains("supersonicpierce_victim")) {
			// Age is capped at 10, so the recoil settles to a fixed offset of sin(2.8)·0.08 ≈
			// 0.027 rad once the clip passes 10 ticks.
			float recoil = Mth.sin(Math.min(age, 10.0F) * 0.28F) * 0.08F;
			model.body.xRot = blend(model.body.xRot, 0.42F + recoil, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.42F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.42F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.68F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.68F, amount);
			// One leg forward and one back, which only this branch and a few lunge-style branches
			// touch.
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.24F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.16F, amount);
		} else if (animation.contains("supersonic")) {
			model.body.xRot = blend(model.body.xRot, -0.35F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.36F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.72F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.55F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.35F, amount);
		} else if (animation.contains("garradelapantera")) {
			model.body.yRot = blend(model.body.yRot, -0.30F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.25F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.10F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.78F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.58F, amount);
		} else if (animation.contains("pantherstrike")) {
			// "_3" is tested first, so it wins over "_2". Side 0 leaves body yaw and right-arm yaw
			// at 0, "_2" gives −1, and anything else gives 1.
			float side = animation.contains("_3") ? 0.0F : animation.contains("_2") ? -1.0F : 1.0F;
			model.body.yRot = blend(model.body.yRot, side * 0.50F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.55F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.45F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, side * -0.65F, amount);
		} else if (animation.contains("sonicroar")) {
			float pulse = Mth.sin(age * 0.28F) * 0.08F;
			model.body.xRot = blend(model.body.xRot, -0.10F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.30F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.05F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.05F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.90F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.90F, amount);
		} else if (animation.contains("desgarron") || animation.contains("degarron")) {
			model.body.xRot = blend(model.body.xRot, -0.25F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.90F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.90F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.35F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.35F, amount);
		} else {
			applyGenericCast(model, amount);
		}
	}

	private static void applyTiburonAbility(PlayerModel model, String animation, float amount, float age) {
		// One pulse is shared by the transform, requiem and cascada branches.
		float pulse = Mth.sin(age * 0.22F) * 0.08F;
		if (animation.contains("transform")) {
			model.body.xRot = blend(model.body.xRot, -0.16F, amount);
			model.head.xRot = blend(model.head.xRot, -0.10F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.72F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.72F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.44F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.44F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.58F + pulse, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.58F - pulse, amount);
		} else if (animation.contains("lagota")) {
			model.body.xRot = blend(model.body.xRot, -0.12F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.48F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.02F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.28F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.48F, amount);
		} else if (animation.contains("requiem")) {
			model.body.xRot = blend(model.body.xRot, -0.08F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.36F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.36F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.32F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.32F, amount);
		} else if (animation.contains("trident")) {
			// The sweep here spans 10 ticks. At age 5, sweep is 1, giving body yaw 0.24 and
			// right-arm yaw −0.20; by age 10 both return to −0.46 and −0.74.
			float sweep = Mth.sin(Math.min(age / 10.0F, 1.0F) * (float) Math.PI);
			model.body.yRot = blend(model.body.yRot, -0.46F + sweep * 0.70F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.62F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.58F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.74F + sweep * 0.54F, amount);
		} else if (animation.contains("cascada")) {
			model.body.xRot = blend(model.body.xRot, -0.20F, amount);
			model.head.xRot = blend(model.head.xRot, -0.14F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.08F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -2.08F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.50F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.50F, amount);
		} else {
			applyGenericCast(model, amount);
		}
	}

	private static void applyLosLobosAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.25F) * 0.08F;
		// The res_starrk_ family takes one mirrored two-arm pose regardless of its suffix.
		if (animation.startsWith("res_starrk_")) {
			model.body.xRot = blend(model.body.xRot, -0.12F, amount);
			model.head.xRot = blend(model.head.xRot, -0.10F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.62F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.62F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.38F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.38F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.52F + pulse, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.52F - pulse, amount);
		} else if (animation.startsWith("starrk_shoot")) {
			// A trailing "_2" switches the shot to the left side, swapping which arm is raised and
			// flipping the body yaw.
			boolean left = animation.endsWith("_2");
			model.body.xRot = blend(model.body.xRot, -0.08F, amount);
			model.body.yRot = blend(model.body.yRot, left ? 0.18F : -0.18F, amount);
			// In each ternary the pulse belongs only to the raised-arm value: it is added on the
			// right arm and subtracted on the left.
			model.rightArm.xRot = blend(model.rightArm.xRot, left ? -0.95F : -1.48F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, left ? -1.48F - pulse : -0.95F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, left ? -0.12F : -0.34F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, left ? 0.34F : 0.12F, amount);
		} else if (animation.equals("starrk_reload")) {
			model.body.xRot = blend(model.body.xRot, -0.06F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.82F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.82F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.42F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.42F, amount);
		} else if (animation.contains("metralleta")) {
			model.body.xRot = blend(model.body.xRot, -0.10F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.42F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.42F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.28F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.28F, amount);
		} else if (animation.contains("cerotrigger")) {
			model.body.xRot = blend(model.body.xRot, -0.18F, amount);
			model.head.xRot = blend(model.head.xRot, -0.14F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.84F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.84F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.46F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.46F, amount);
		} else if (animation.contains("carrera")) {
			model.body.xRot = blend(model.body.xRot, -0.42F, amount);
			model.head.xRot = blend(model.head.xRot, 0.14F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.05F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.05F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.40F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.40F, amount);
		} else if (animation.contains("fangedstrike")) {
			model.body.yRot = blend(model.body.yRot, -0.46F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.58F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.52F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.72F, amount);
		} else if (animation.contains("bladedance")) {
			// Same 8-tick half sine as the other sweeps. At its peak, body yaw reaches 0.38, the
			// right arm swings in and the left arm yaw moves the opposite way.
			float sweep = Mth.sin(Math.min(age / 8.0F, 1.0F) * (float) Math.PI);
			model.body.yRot = blend(model.body.yRot, -0.52F + sweep * 0.90F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.55F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.05F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.64F + sweep * 0.45F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.52F - sweep * 0.35F, amount);
		} else if (animation.contains("judgingstrikes")) {
			model.body.xRot = blend(model.body.xRot, -0.24F, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.20F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -2.20F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.64F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.64F, amount);
		} else {
			// Any unrecognised Los Lobos name gets the generic cast pose.
			applyGenericCast(model, amount);
		}
	}

	private static void applyExplodeAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.32F) * 0.08F;
		// Markers are tested in order, so a name containing both "_c" and "_x" takes the "_c"
		// pose.
		if (animation.contains("_c")) {
			model.body.xRot = blend(model.body.xRot, -0.14F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.52F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.00F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.34F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.24F, amount);
		} else if (animation.contains("_x") || animation.contains("_g")) {
			model.body.xRot = blend(model.body.xRot, -0.20F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.70F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.70F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.46F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.46F, amount);
		} else if (animation.contains("_z")) {
			model.body.xRot = blend(model.body.xRot, -0.08F, amount);
			model.body.yRot = blend(model.body.yRot, -0.28F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.36F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.70F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.72F, amount);
		} else if (animation.contains("_r")) {
			// The "_r" pose raises both arms highest of this family (−2.24) with opposite-phase
			// pulses.
			model.body.xRot = blend(model.body.xRot, -0.28F, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.24F + pulse, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -2.24F - pulse, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.68F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.68F, amount);
		} else {
			applyGenericCast(model, amount);
		}
	}

	private static void applyVizardAbility(PlayerModel model, String animation, float amount, float age) {
		// Every vizard_ name gets this one pose; the name is not inspected.
		float pulse = Mth.sin(age * 0.24F) * 0.05F;
		model.body.xRot = blend(model.body.xRot, -0.06F, amount);
		model.head.xRot = blend(model.head.xRot, -0.08F + pulse, amount);
		model.rightArm.xRot = blend(model.rightArm.xRot, -1.55F + pulse, amount);
		model.leftArm.xRot = blend(model.leftArm.xRot, -1.45F - pulse, amount);
		model.rightArm.yRot = blend(model.rightArm.yRot, -0.86F, amount);
		model.leftArm.yRot = blend(model.leftArm.yRot, 0.72F, amount);
		model.rightArm.zRot = blend(model.rightArm.zRot, 0.32F, amount);
		model.leftArm.zRot = blend(model.leftArm.zRot, -0.25F, amount);
	}

	private static void applyMenosAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.18F) * 0.08F;
		// stomp_rush and the similar lunge poses lean the body forward, drop the arms slightly and
		// split the legs front and back.
		if (animation.contains("stomp_rush")) {
			model.body.xRot = blend(model.body.xRot, -0.48F, amount);
			model.head.xRot = blend(model.head.xRot, 0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, 0.34F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, 0.34F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.46F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.46F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.55F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.38F, amount);
		} else if (animation.contains("cero_barrage")) {
			model.body.xRot = blend(model.body.xRot, -0.18F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.12F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.92F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.82F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.44F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.44F, amount);
		} else if (animation.contains("hollow_horde")) {
			model.body.xRot = blend(model.body.xRot, -0.10F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.38F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.38F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.82F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.82F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.46F + pulse, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.46F - pulse, amount);
		} else {
			applyGenericCast(model, amount);
		}
	}

	private static void applyBeastAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.22F) * 0.08F;
		// Both waves are computed once. sweep is read only by the ravenous_slam branch, and pulse
		// by several branches.
		float sweep = Mth.sin(Mth.clamp(age / 8.0F, 0.0F, 1.0F) * (float) Math.PI);
		if (animation.contains("mindless_lunge")) {
			model.body.xRot = blend(model.body.xRot, -0.52F, amount);
			model.head.xRot = blend(model.head.xRot, 0.16F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, 0.36F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, 0.36F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.58F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.58F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.62F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.42F, amount);
		} else if (animation.contains("crushing_grab_toss")) {
			model.body.xRot = blend(model.body.xRot, -0.18F, amount);
			model.body.yRot = blend(model.body.yRot, 0.40F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.08F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.42F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.18F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.82F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.58F, amount);
		} else if (animation.contains("crushing_grab")) {
			model.body.xRot = blend(model.body.xRot, -0.28F, amount);
			model.head.xRot = blend(model.head.xRot, 0.04F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.05F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.05F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.86F + pulse, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.86F - pulse, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.18F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.18F, amount);
		} else if (animation.contains("ravenous_slam")) {
			// Example at age 4 with sweep 1: body pitch 0.22, right arm −1.88, left arm −1.83. By
			// age 8 they return to 0.12, −2.28 and −2.18.
			model.body.xRot = blend(model.body.xRot, 0.12F + sweep * 0.10F, amount);
			model.head.xRot = blend(model.head.xRot, -0.20F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.28F + sweep * 0.40F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -2.18F + sweep * 0.35F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.34F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.34F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.18F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, -0.62F, amount);
		} else if (animation.contains("scorpion_pincer")) {
			model.body.xRot = blend(model.body.xRot, -0.30F, amount);
			model.body.yRot = blend(model.body.yRot, -0.24F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.56F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.56F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.82F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.82F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.30F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.30F, amount);
		} else if (animation.contains("scorpion_venom")) {
			model.body.xRot = blend(model.body.xRot, -0.12F + pulse, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.48F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.62F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.42F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.22F, amount);
		} else if (animation.contains("mosquito_siphon")) {
			model.body.xRot = blend(model.body.xRot, -0.22F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, 0.10F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.94F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.94F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.62F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.62F, amount);
		} else if (animation.contains("blood_scent_needle")) {
			model.body.xRot = blend(model.body.xRot, -0.08F, amount);
			model.body.yRot = blend(model.body.yRot, -0.24F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.72F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.34F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.54F, amount);
		} else if (animation.contains("swarm_pierce")) {
			model.body.xRot = blend(model.body.xRot, -0.50F, amount);
			model.head.xRot = blend(model.head.xRot, 0.14F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, 0.28F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, 0.28F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.44F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.44F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.52F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.36F, amount);
		} else if (animation.contains("cyclops_ocular_lock")) {
			model.body.xRot = blend(model.body.xRot, -0.10F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.24F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.78F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.78F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.30F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.30F, amount);
		} else if (animation.contains("cyclops_eye_burst") || animation.contains("cyclops_focused_cero")) {
			model.body.xRot = blend(model.body.xRot, -0.18F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.16F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.94F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.94F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.48F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.48F, amount);
		} else {
			applyGenericCast(model, amount);
		}
	}

	private static void applyCeroCast(PlayerModel model, String animation, float amount, float age) {
		// Used for "attack_cero" and exact "roar". Both get the same raised arms, and roar also
		// rolls the arms outward.
		float pulse = Mth.sin(age * 0.18F) * 0.06F;
		model.body.xRot = blend(model.body.xRot, -0.18F + pulse, amount);
		model.head.xRot = blend(model.head.xRot, -0.12F, amount);
		model.rightArm.xRot = blend(model.rightArm.xRot, -1.82F, amount);
		model.leftArm.xRot = blend(model.leftArm.xRot, -1.82F, amount);
		model.rightArm.yRot = blend(model.rightArm.yRot, -0.38F, amount);
		model.leftArm.yRot = blend(model.leftArm.yRot, 0.38F, amount);
		if ("roar".equals(animation)) {
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.82F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.82F, amount);
		}
	}

	/**
	 * Compares against the already lower-cased name, so these six exact strings are the full set
	 * routed to the Adjuchas routine.
	 */
	private static boolean isAdjuchasBranchAnimation(String animation) {
		return "rise".equals(animation)
				|| "stomp".equals(animation)
				|| "shout".equals(animation)
				|| "arm_inground".equals(animation)
				|| "pull_jaws".equals(animation)
				|| "lunge".equals(animation);
	}

	/**
	 * There is no fallback branch because the predicate above only admits these six names, each
	 * handled here.
	 */
	private static void applyAdjuchasBranchAbility(PlayerModel model, String animation, float amount, float age) {
		float pulse = Mth.sin(age * 0.22F) * 0.08F;
		if ("lunge".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, -0.46F, amount);
			model.head.xRot = blend(model.head.xRot, 0.12F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.36F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.36F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.52F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.52F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.58F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, 0.42F, amount);
		} else if ("stomp".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, -0.36F, amount);
			model.head.xRot = blend(model.head.xRot, 0.08F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.64F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.64F, amount);
			model.rightLeg.xRot = blend(model.rightLeg.xRot, -0.10F, amount);
			model.leftLeg.xRot = blend(model.leftLeg.xRot, -0.72F, amount);
		} else if ("shout".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, -0.12F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.22F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.08F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.08F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.82F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.82F, amount);
		} else if ("rise".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, -0.08F + pulse, amount);
			model.head.xRot = blend(model.head.xRot, -0.12F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.86F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.86F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.34F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.34F, amount);
		} else if ("arm_inground".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, 0.38F, amount);
			model.head.xRot = blend(model.head.xRot, -0.18F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -2.28F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.26F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.48F, amount);
		} else if ("pull_jaws".equals(animation)) {
			model.body.xRot = blend(model.body.xRot, -0.20F, amount);
			model.head.xRot = blend(model.head.xRot, -0.10F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.42F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.42F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.66F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.66F, amount);
		}
	}

	private static void applyPunchMelee(PlayerModel model, String animation, float amount, float age) {
		// Example: "fury_punch_3" gives step 3 and side 1, so the right arm strikes; "punch_2"
		// gives side −1 and the left arm strikes.
		int step = trailingStep(animation);
		// Steps 2 and 4 turn the body to the opposite side. Step 4 still uses side −1 for body and
		// head yaw, even though both arms rise.
		float side = step == 2 || step == 4 ? -1.0F : 1.0F;
		// Shorter 6-tick sweep. At age 3 it peaks, giving a body yaw of side·0.57 and the striking
		// arm at −1.72.
		float sweep = Mth.sin(Mth.clamp(age / 6.0F, 0.0F, 1.0F) * (float) Math.PI);
		model.body.xRot = blend(model.body.xRot, -0.10F - sweep * 0.08F, amount);
		model.body.yRot = blend(model.body.yRot, side * (0.25F + sweep * 0.32F), amount);
		model.head.yRot = blend(model.head.yRot, side * 0.10F, amount);
		if (step == 4) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.58F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.58F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.34F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.34F, amount);
		} else if (side > 0.0F) {
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.48F - sweep * 0.24F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.74F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.52F, amount);
		} else {
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.48F - sweep * 0.24F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.74F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.52F, amount);
		}
	}

	/**
	 * Only "attack_" names other than "attack_cero" arrive here, so the "roar" test catches names
	 * like attack_roar, never the bare "roar".
	 */
	private static void applyHollowAttack(PlayerModel model, String animation, float amount, float age) {
		float sweep = Mth.sin(Mth.clamp(age / 8.0F, 0.0F, 1.0F) * (float) Math.PI);
		if (animation.contains("_3")) {
			model.body.xRot = blend(model.body.xRot, -0.16F, amount);
			model.body.yRot = blend(model.body.yRot, sweep * 0.32F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.22F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -1.22F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.72F, amount);
			model.leftArm.yRot = blend(model.leftArm.yRot, 0.72F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.34F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.34F, amount);
		} else if (animation.contains("roar")) {
			model.body.xRot = blend(model.body.xRot, -0.10F, amount);
			model.head.xRot = blend(model.head.xRot, -0.24F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -0.92F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.92F, amount);
			model.rightArm.zRot = blend(model.rightArm.zRot, 0.86F, amount);
			model.leftArm.zRot = blend(model.leftArm.zRot, -0.86F, amount);
		} else {
			// Default attack: a half-sine swing over 8 ticks turns the body from −0.28 to 0.10 at
			// the peak and back, with the right arm leading.
			model.body.xRot = blend(model.body.xRot, -0.24F, amount);
			model.body.yRot = blend(model.body.yRot, -0.28F + sweep * 0.38F, amount);
			model.head.xRot = blend(model.head.xRot, 0.08F, amount);
			model.rightArm.xRot = blend(model.rightArm.xRot, -1.55F - sweep * 0.16F, amount);
			model.leftArm.xRot = blend(model.leftArm.xRot, -0.72F, amount);
			model.rightArm.yRot = blend(model.rightArm.yRot, -0.54F + sweep * 0.28F, amount);
		}
	}

	/**
	 * Minimal fallback pose that changes only body and arm pitch, leaving yaw, roll and the legs
	 * as they were.
	 */
	private static void applyGenericCast(PlayerModel model, float amount) {
		model.body.xRot = blend(model.body.xRot, -0.08F, amount);
		model.rightArm.xRot = blend(model.rightArm.xRot, -0.85F, amount);
		model.leftArm.xRot = blend(model.leftArm.xRot, -0.85F, amount);
	}

	/**
	 * Each outer skin layer follows its base part, so the second skin layer does not separate from
	 * the posed limb.
	 */
	private static void syncOverlayParts(PlayerModel model) {
		copyPose(model.hat, model.head);
		copyPose(model.jacket, model.body);
		copyPose(model.rightSleeve, model.rightArm);
		copyPose(model.leftSleeve, model.leftArm);
		copyPose(model.rightPants, model.rightLeg);
		copyPose(model.leftPants, model.leftLeg);
	}

	/**
	 * Copies offset, rotation and scale, nine fields in all; any other ModelPart state, such as
	 * visibility, is left as it was.
	 */
	private static void copyPose(ModelPart target, ModelPart source) {
		target.x = source.x;
		target.y = source.y;
		target.z = source.z;
		target.xRot = source.xRot;
		target.yRot = source.yRot;
		target.zRot = source.zRot;
		target.xScale = source.xScale;
		target.yScale = source.yScale;
		target.zScale = source.zScale;
	}

	/**
	 * Amount is clamped, so 0 keeps the current rotation and 1 replaces it. Example: current 0,
	 * target −1.42, amount 0.5 gives −0.71.
	 */
	private static float blend(float current, float target, float amount) {
		return Mth.lerp(Mth.clamp(amount, 0.0F, 1.0F), current, target);
	}

	/**
	 * Reads only the last character. Example: "punch_4" gives 4, "punch_5" gives 1, and "punch_12"
	 * gives 2.
	 */
	private static int trailingStep(String animation) {
		if (animation == null || animation.isEmpty())
			return 1;
		char tail = animation.charAt(animation.length() - 1);
		// Subtracting '0' turns the digit character into its number; anything outside 1..4 counts
		// as step 1.
		return tail >= '1' && tail <= '4' ? tail - '0' : 1;
	}

	/**
	 * Smoothstep 3x²−2x³, which has zero slope at 0 and 1, so fades start and stop without a jump
	 * in speed. Example: smooth(0.25) = 0.15625.
	 */
	private static float smooth(float value) {
		float x = Mth.clamp(value, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}
}
