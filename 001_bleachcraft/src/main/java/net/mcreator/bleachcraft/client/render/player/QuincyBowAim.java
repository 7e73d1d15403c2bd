/*
 * Decides when an authored Quincy bow shot drives the arms, and tilts both arm bones to follow the
 * player's camera pitch. The shot counts only when the bow input plays a clip named "uryu_bow_…"
 * with no compatibility ability running. It is dropped while a guard, phone, sheathe, mount or
 * flight pose owns the body. The pitch is applied in the frame of the root "biped" bone, so the
 * arms tilt about the body's own axes.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.renderer.base.BoneSnapshots;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class QuincyBowAim {
	private QuincyBowAim() {}

	static boolean authoredShot(HumanoidWeaponAnimations.Input input) {
		return input != null && input.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
				&& !input.compatibilityAbilityActive()
				&& input.action() != null
				&& input.action().name().startsWith("uryu_bow_");
	}

	static boolean active(HumanoidPlayerGeoRenderState state) {
		return authoredShot(state.weaponInput()) && state.guardInput == null && state.phoneAction == null
				&& !WeaponSheathePose.ownsPose(state) && !BawaRiderPose.mounted(state)
				&& !SubmarineRiderPose.mounted(state) && !PlayerFlightLocomotion.ownsPose(state);
	}

	static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots bones) {
		if (!active(state)) return;
		// A non-finite pitch becomes 0; any other pitch is clamped to the range -90 to 90 degrees.
		float pitch = Float.isFinite(state.xRot) ? Mth.clamp(state.xRot, -90.0F, 90.0F) : 0.0F;
		Quaternionf root = new Quaternionf();
		// With no biped bone the root stays identity, and the correction reduces to a plain X
		// rotation by the pitch.
		bones.ifPresent("biped", bone -> root.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
		// The product root⁻¹ · pitch · root expresses the world-space pitch in the root bone's
		// local frame.
		Quaternionf correction = new Quaternionf(root).invert()
				.mul(new Quaternionf().rotationX(-pitch * (float)(Math.PI / 180D)))
				.mul(root);
		for (String name : new String[]{"bipedRightArm", "bipedLeftArm"}) bones.ifPresent(name, arm -> {
			// The correction is premultiplied onto each arm's ZYX rotation, and the result is
			// turned back into Euler angles that replace the arm's rotation.
			Vector3f rotation = new Quaternionf(correction).mul(new Quaternionf().rotationZYX(arm.getRotZ(), arm.getRotY(), arm.getRotX()))
					.getEulerAnglesZYX(new Vector3f());
			arm.setRotation(rotation.x, rotation.y, rotation.z);
		});
	}
}
