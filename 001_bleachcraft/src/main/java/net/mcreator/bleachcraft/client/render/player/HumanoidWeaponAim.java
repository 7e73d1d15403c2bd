/*
 * Turns a viewer pitch and yaw in degrees into radian offsets through correction. apply then adds
 * those offsets on top of each named bone's current rotation, so it must run after the animation
 * pose is set. Bones missing from the snapshot are skipped by ifPresent.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.renderer.base.BoneSnapshots;

import net.minecraft.util.Mth;

/**
 * Adds the viewer's pitch and yaw to already-posed humanoid bones. Bow, charge and Licht Regen
 * kinds only pitch the arms; the other kinds split clamped yaw between the root, head, body and
 * arms.
 */
final class HumanoidWeaponAim {
	/**
	 * Added to the negated pitch before clamping, so a level view (pitch 0) gives 48 degrees,
	 * about 0.838 radians.
	 */
	static final float LICHT_REGEN_AUTHORED_PITCH = 48F;

	enum Kind {
		NONE,
		BOW,
		ASKIN_BOW,
		GUN,
		LICHT_REGEN,
		PFEIL_STURM_CHARGE
	}

	private HumanoidWeaponAim() {}

	static void apply(BoneSnapshots bones, Kind kind, float pitchDegrees, float yawDegrees) {
		if (kind == Kind.NONE)
			return;
		Correction aim = correction(kind, pitchDegrees, yawDegrees);
		if (kind == Kind.BOW || kind == Kind.LICHT_REGEN || kind == Kind.PFEIL_STURM_CHARGE) {
			addRotation(bones, "bipedRightArm", aim.pitch(), 0F);
			addRotation(bones, "bipedLeftArm", aim.pitch(), 0F);

		} else {
			// GUN zeroes the root's X and Z and sets its Y to rootYaw outright, while ASKIN_BOW
			// keeps the root's rotation and adds rootYaw to it.
			bones.ifPresent("biped", root -> root.setRotation(kind == Kind.GUN ? 0F : root.getRotX(),
					kind == Kind.GUN ? aim.rootYaw() : root.getRotY() + aim.rootYaw(),
					kind == Kind.GUN ? 0F : root.getRotZ()));
			addRotation(bones, "bipedHead", aim.pitch(), aim.residualYaw());
			addRotation(bones, "bipedHeadwear", aim.pitch(), aim.residualYaw());
			addRotation(bones, "bipedBody", 0F, aim.bodyYaw());
			addRotation(bones, "bipedRightArm", aim.pitch(), aim.residualYaw());
			addRotation(bones, kind == Kind.GUN ? "leftNormal" : "bipedLeftArm", aim.pitch(),
					aim.residualYaw());
		}
	}

	static Correction correction(Kind kind, float pitchDegrees, float yawDegrees) {
		// Non-finite angles become zero, and both angles are negated, so a positive pitch gives a
		// negative bone rotation.
		float pitch = -(Float.isFinite(pitchDegrees) ? pitchDegrees : 0F);
		float yaw = -(Float.isFinite(yawDegrees) ? yawDegrees : 0F);
		if (kind == Kind.NONE)
			return new Correction(0F, 0F, 0F, 0F);
		if (kind == Kind.BOW || kind == Kind.PFEIL_STURM_CHARGE)
			return new Correction(pitch * 0.017453292F, 0F, 0F, 0F);
		if (kind == Kind.LICHT_REGEN)
			return new Correction(Mth.clamp(pitch + LICHT_REGEN_AUTHORED_PITCH, -50F, 90F) * 0.017453292F, 0F, 0F, 0F);
		// For GUN with yaw -100, the negated 100 clamps to 70, which is 1.2217 rad. The root takes
		// 62 percent (0.7575), the head and arms get the residual 0.4643, and the body gets 35
		// percent of that residual (0.1625).
		pitch = Mth.clamp(pitch, -46F, 42F) * 0.017453292F;
		yaw = Mth.clamp(yaw, -70F, 70F) * 0.017453292F;
		float root = yaw * (kind == Kind.GUN ? .62F : .48F);
		float residual = yaw - root;
		return new Correction(pitch, root, residual, residual * .35F);
	}

	private static void addRotation(BoneSnapshots bones, String name, float pitch, float yaw) {
		bones.ifPresent(name, bone -> bone.setRotation(bone.getRotX() + pitch, bone.getRotY() + yaw,
				bone.getRotZ()));
	}

	record Correction(float pitch, float rootYaw, float residualYaw, float bodyYaw) {}
}
