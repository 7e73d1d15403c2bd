/*
 * Re-aims both arms of an authored Quincy bow shot clip toward the player's vertical look. It runs
 * only when no other pose owner has claimed the body. active gathers every exclusion, and apply
 * changes the arm bones in place after the clip has posed them. The pitch rotation is expressed
 * through the root biped bone's own rotation, so it stays correct on a turned root.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.renderer.base.BoneSnapshots;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pitches both arms of authored Quincy bow shot clips to follow the player's
 * view, unless another pose owner holds the body.
 */
final class QuincyBowAim {
    private QuincyBowAim() {
    }

    /**
     * Whether the input is an authored Quincy bow shot clip.
     */
    static boolean authoredShot(HumanoidWeaponAnimations.Input input) {
        // A compatibility ability counts as not authored, so those shots keep their unmodified
        // arms.
        return input != null
                && input.family() == HumanoidWeaponAnimations.Family.QUINCY_BOW
                && !input.compatibilityAbilityActive()
                && input.action() != null
                && EromielBowClips.isShot(input.action().name());
    }

    /**
     * Guard, phone, sheathe, either mount and flight poses each veto the aim, so the arms keep
     * whichever of those poses applies.
     */
    static boolean active(HumanoidPlayerGeoRenderState state) {
        return authoredShot(state.weaponInput())
                && state.guardInput == null
                && state.phoneAction == null
                && !WeaponSheathePose.ownsPose(state)
                && !BawaRiderPose.mounted(state)
                && !SubmarineRiderPose.mounted(state)
                && !PlayerFlightLocomotion.ownsPose(state);
    }

    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots bones) {
        if (!active(state))
            return;
        // Pitch is limited to ±90 degrees, and a NaN or infinite xRot gives no tilt. For example,
        // xRot 120 becomes 90.
        float pitch = Float.isFinite(state.xRot) ? Mth.clamp(state.xRot, -90.0F, 90.0F) : 0.0F;
        Quaternionf root = new Quaternionf();
        // If there is no biped bone, root stays identity and the correction becomes a plain X
        // rotation.
        bones.ifPresent("biped", bone -> root.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        // Conjugates the pitch rotation by the root's rotation (root⁻¹ · Rx · root). For example,
        // with an identity root and a pitch of 30°, the correction is just an X rotation of about
        // −0.5236 rad.
        Quaternionf correction = new Quaternionf(root).invert()
                .mul(new Quaternionf().rotationX(-pitch * Mth.DEG_TO_RAD))
                .mul(root);
        for (String name : new String[]{"bipedRightArm", "bipedLeftArm"}) {
            // The correction is applied in front of each arm's existing rotation, so the authored
            // arm motion is kept and tilted rather than replaced.
            bones.ifPresent(name, bone -> {
                Quaternionf rotation = new Quaternionf(correction)
                        .mul(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
                // Converts the rotation back to ZYX angles, the same order used to read them. x, y
                // and z hold the angles about each axis, which matches setRotation's parameters.
                Vector3f euler = rotation.getEulerAnglesZYX(new Vector3f());
                bone.setRotation(euler.x, euler.y, euler.z);
            });
        }
    }
}
