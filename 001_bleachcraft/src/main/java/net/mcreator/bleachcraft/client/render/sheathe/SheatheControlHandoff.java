/*
 * Re-expresses a sheathe control bone's pose so that it keeps following the right hand while arm
 * and torso move between two pose snapshots. follow loads the baked sheathe and player models and
 * builds matrices for the control's parent chain, with the torso pose on the sheathes bone. It
 * also builds matrices for the right arm plus hand, and for the control's previous local pose.
 * transfer carries that local pose from the previous frame to the current one, and fromLocal
 * decomposes it back into a bone pose. apply sets the per-bone transform order, and compose
 * rebuilds the matrix that fromLocal decomposes. Any missing input, model or bone gives null.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseSnapshot;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Transfers sheathe control bones from the sheathe parent space into the right arm's space. */
public final class SheatheControlHandoff {
    private SheatheControlHandoff() {
    }

    public static HumanoidPlayerPoseSnapshot.BonePose follow(
            String controlName,
            HumanoidPlayerPoseSnapshot.BonePose control,
            HumanoidPlayerPoseSnapshot.BonePose previousArm,
            HumanoidPlayerPoseSnapshot.BonePose currentArm,
            HumanoidPlayerPoseSnapshot.BonePose previousHand,
            HumanoidPlayerPoseSnapshot.BonePose currentHand,
            HumanoidPlayerPoseSnapshot.BonePose previousTorso,
            HumanoidPlayerPoseSnapshot.BonePose currentTorso) {
        // The hand poses may be null. apply then uses only the hand bone's base rotation and
        // pivot.
        if (controlName == null || control == null || previousArm == null || currentArm == null
                || previousTorso == null || currentTorso == null) {
            return null;
        }
        BakedGeoModel sheath = model(SheatheAssetCatalog.ZANPAKUTO_MASTER_MODEL);
        BakedGeoModel player = model(HumanoidPlayerAssetCatalog.MALE_MODEL);
        if (sheath == null || player == null) {
            return null;
        }
        GeoBone controlBone = sheath.getBone(controlName).orElse(null);
        GeoBone armBone = player.getBone("bipedRightArm").orElse(null);
        GeoBone handBone = player.getBone("rightNormal").orElse(null);
        if (controlBone == null || armBone == null || handBone == null) {
            return null;
        }

        // The two parent matrices differ only by torso pose, because the sheathes bone is the only
        // one in the chain that gets animation.
        Matrix4f previousParent = equipmentParent(controlBone, previousTorso);
        Matrix4f currentParent = equipmentParent(controlBone, currentTorso);
        Matrix4f previousArmWorld = armWorld(armBone, handBone, previousArm, previousHand);
        Matrix4f currentArmWorld = armWorld(armBone, handBone, currentArm, currentHand);
        Matrix4f previousControl = local(controlBone, control);
        // The previous world matrix of the control is previousParent·previousControl. Multiplying
        // by previousArm inverse makes it relative to the hand, currentArm reattaches it to the
        // moved hand, and currentParent inverse returns it to local space. If neither arm nor
        // torso moved, the product reduces to previousControl.
        Matrix4f transferred = transfer(previousParent, currentParent, previousArmWorld,
                currentArmWorld, previousControl);
        // Decomposed about the control bone's rest pivot, which is the same pivot apply rotates it
        // around.
        HumanoidPlayerPoseSnapshot.BonePose result = fromLocal(transferred, pivot(controlBone));
        // The decomposed rotation includes the bone's base rotation, which callers add again.
        return new HumanoidPlayerPoseSnapshot.BonePose(
                result.rotX() - controlBone.baseRotX(),
                result.rotY() - controlBone.baseRotY(),
                result.rotZ() - controlBone.baseRotZ(),
                result.translateX(), result.translateY(), result.translateZ(),
                result.scaleX(), result.scaleY(), result.scaleZ());
    }

    static Matrix4f transfer(Matrix4f previousParent, Matrix4f currentParent,
            Matrix4f previousArm, Matrix4f currentArm, Matrix4f previousControl) {
        return new Matrix4f(currentParent)
                .invert()
                .mul(currentArm)
                .mul(new Matrix4f(previousArm).invert())
                .mul(previousParent)
                .mul(previousControl);
    }

    private static Matrix4f equipmentParent(GeoBone control, HumanoidPlayerPoseSnapshot.BonePose torso) {
        List<GeoBone> chain = new ArrayList<>();
        // The walk goes from the immediate parent up to the root. Reversing the list applies
        // transforms root first, so each child nests inside its parent.
        for (GeoBone parent = control.parent(); parent != null; parent = parent.parent()) {
            chain.add(parent);
        }
        Collections.reverse(chain);

        PoseStack pose = new PoseStack();
        for (GeoBone bone : chain) {
            apply(pose, bone, "sheathes".equals(bone.name()) ? torso : null);
        }
        return new Matrix4f(pose.last().pose());
    }

    private static Matrix4f armWorld(GeoBone arm, GeoBone hand,
            HumanoidPlayerPoseSnapshot.BonePose armPose,
            HumanoidPlayerPoseSnapshot.BonePose handPose) {
        PoseStack pose = new PoseStack();
        // The arm is applied before the hand, so the hand's transform nests inside the arm's.
        apply(pose, arm, armPose);
        apply(pose, hand, handPose);
        return new Matrix4f(pose.last().pose());
    }

    private static Matrix4f local(GeoBone bone, HumanoidPlayerPoseSnapshot.BonePose pose) {
        PoseStack stack = new PoseStack();
        apply(stack, bone, pose);
        return new Matrix4f(stack.last().pose());
    }

    private static void apply(PoseStack pose, GeoBone bone,
            HumanoidPlayerPoseSnapshot.BonePose animation) {
        if (animation != null) {
            // Animation offsets are in sixteenths of a block, with X negated. For example,
            // translateX 8 becomes a move of -0.5. fromLocal reverses this with -x * 16.
            pose.translate(-animation.translateX() / 16.0F,
                    animation.translateY() / 16.0F, animation.translateZ() / 16.0F);
        }
        bone.translateToPivotPoint(pose);
        // Animated angles add onto the bone's base angles. Without animation, only the base
        // rotation applies.
        float rotX = bone.baseRotX() + (animation == null ? 0.0F : animation.rotX());
        float rotY = bone.baseRotY() + (animation == null ? 0.0F : animation.rotY());
        float rotZ = bone.baseRotZ() + (animation == null ? 0.0F : animation.rotZ());
        // Z, then Y, then X matches compose's rotateZYX and the ZYX Euler extraction in fromLocal,
        // so the angles round-trip.
        if (rotZ != 0.0F) pose.mulPose(Axis.ZP.rotation(rotZ));
        if (rotY != 0.0F) pose.mulPose(Axis.YP.rotation(rotY));
        if (rotX != 0.0F) pose.mulPose(Axis.XP.rotation(rotX));
        // Scaling happens between the two pivot translations, so the bone scales about its pivot.
        if (animation != null && (animation.scaleX() != 1.0F
                || animation.scaleY() != 1.0F || animation.scaleZ() != 1.0F)) {
            pose.scale(animation.scaleX(), animation.scaleY(), animation.scaleZ());
        }
        bone.translateAwayFromPivotPoint(pose);
    }

    /**
     * The pivot is whatever translation translateToPivotPoint places on an empty stack.
     */
    private static Vector3f pivot(GeoBone bone) {
        PoseStack pose = new PoseStack();
        bone.translateToPivotPoint(pose);
        return pose.last().pose().getTranslation(new Vector3f());
    }

    /**
     * Decomposes a local matrix into a bone pose about the given pivot; the
     * pose translation is taken relative to the pivot, not the matrix origin.
     */
    static HumanoidPlayerPoseSnapshot.BonePose fromLocal(
            org.joml.Matrix4f matrix, Vector3f pivot) {
        // Normalizing removes the scale that the unnormalized rotation still carries.
        Quaternionf rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        Vector3f eulers = rotation.getEulerAnglesZYX(new Vector3f());
        Vector3f scale = matrix.getScale(new Vector3f());
        // For a matrix T(t)·T(p)·R·S·T(-p), the translation is t + p − R(S·p). Subtracting p and
        // adding R(S·p) leaves t. With identity rotation and unit scale, that is t + p − p = t.
        Vector3f translated = matrix.getTranslation(new Vector3f())
                .sub(pivot)
                .add(rotation.transform(new Vector3f(pivot).mul(scale)));
        return new HumanoidPlayerPoseSnapshot.BonePose(
                eulers.x, eulers.y, eulers.z,
                -translated.x * 16.0F, translated.y * 16.0F, translated.z * 16.0F,
                scale.x, scale.y, scale.z);
    }

    /** Composes a bone pose about its pivot into a matrix. */
    static org.joml.Matrix4f compose(HumanoidPlayerPoseSnapshot.BonePose pose,
            Vector3f pivot) {
        // Builds T(t)·T(p)·R·S·T(-p) with the same sixteenths and negated X as apply, which is
        // exactly the form fromLocal takes apart.
        return new org.joml.Matrix4f()
                .translate(-pose.translateX() / 16.0F,
                        pose.translateY() / 16.0F, pose.translateZ() / 16.0F)
                .translate(pivot)
                .rotateZYX(pose.rotZ(), pose.rotY(), pose.rotX())
                .scale(pose.scaleX(), pose.scaleY(), pose.scaleZ())
                .translate(new Vector3f(pivot).negate());
    }

    private static BakedGeoModel model(Identifier location) {
        try {
            BakedGeoModel baked = GeckoLibResources.getBakedModels().getModel(
                    GeckoBakedModelIds.cacheKey(location));
            // A missing model, GeckoLib's missingno placeholder, or a runtime exception during
            // lookup all become null, so follow returns null instead of throwing.
            return baked == null || baked.isMissingno() ? null : baked;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
