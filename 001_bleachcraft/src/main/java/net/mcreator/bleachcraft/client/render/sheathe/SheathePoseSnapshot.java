/*
 * Records how the player model's parts have moved from their initial poses and replays those
 * offsets on GeckoLib bones of the sheathe model through a PoseStack. capture reads each ModelPart
 * into a Transform. withControl and withRig return copies whose controls map overrides chosen
 * bones by trimmed lower-case name. prepare then combines, for one bone, the player offset, the
 * bone's base rotation and its frame snapshot. After construction only bladeReveal is ever
 * assigned, and withRig sets it only on its fresh copy.
 */
package net.mcreator.bleachcraft.client.render.sheathe;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseSnapshot;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SheathePoseSnapshot {
    private final Transform root, head, body, rightArm, leftArm, rightLeg, leftLeg;
    /**
     * Overrides keyed by normalized bone name; transformFor checks a hit before the fixed biped
     * names, and in prepare a hit also suppresses the bone's authored frame snapshot.
     */
    private final Map<String, Transform> controls;
    /**
     * Defaults to 1.0 and only withRig assigns it, so snapshots from the constructors or
     * withControl report 1.0.
     */
    private double bladeReveal = 1.0D;

    SheathePoseSnapshot(Transform root, Transform head, Transform body, Transform rightArm,
            Transform leftArm, Transform rightLeg, Transform leftLeg) {
        this.root = root;
        this.head = head;
        this.body = body;
        this.rightArm = rightArm;
        this.leftArm = leftArm;
        this.rightLeg = rightLeg;
        this.leftLeg = leftLeg;
        this.controls = Map.of();
    }

    /**
     * Copies every limb from source but takes a new body and controls map; bladeReveal is not
     * copied and restarts at its 1.0 default.
     */
    private SheathePoseSnapshot(SheathePoseSnapshot source, Transform body, Map<String, Transform> controls) {
        this.root = source.root;
        this.head = source.head;
        this.body = body;
        this.rightArm = source.rightArm;
        this.leftArm = source.leftArm;
        this.rightLeg = source.rightLeg;
        this.leftLeg = source.leftLeg;
        this.controls = controls;
    }

    SheathePoseSnapshot withControl(String boneName, HumanoidPlayerPoseSnapshot.BonePose control,
            HumanoidPlayerPoseSnapshot.BonePose locomotionTorso) {
        // The result holds only this one control and drops any earlier ones. When a locomotion
        // torso pose is given it replaces body, which also changes what sheathes and bipedbody
        // resolve to.
        if (boneName == null || control == null) return this;
        return new SheathePoseSnapshot(this, locomotionTorso == null ? body : Transform.fromPose(locomotionTorso),
                Map.of(normalize(boneName), Transform.fromPose(control)));
    }

    SheathePoseSnapshot withRig(HumanoidPlayerPoseBridge.SheatheControl control) {
        // Starts from the current controls so rig poses layer on top; a rig name equal to an
        // existing key after normalizing replaces it, and Map.copyOf stores an immutable map.
        Map<String, Transform> overrides = new HashMap<>(controls);
        control.rigPose().forEach((name, pose) ->
                overrides.put(normalize(name), Transform.fromPose(pose)));
        SheathePoseSnapshot copy = new SheathePoseSnapshot(this, body, Map.copyOf(overrides));
        copy.bladeReveal = control.bladeReveal();
        return copy;
    }

    double bladeReveal() { return bladeReveal; }

    static SheathePoseSnapshot capture(PlayerModel model) {
        return capture(model, false);
    }

    static SheathePoseSnapshot capture(PlayerModel model, boolean katanaCoordinates) {
        // A null model yields identity; with katanaCoordinates the root goes through
        // captureKatanaRoot and every limb flips its X and Y translation sense.
        if (model == null) return identity();
        return new SheathePoseSnapshot(
                katanaCoordinates ? Transform.captureKatanaRoot(model.root()) : Transform.capture(model.root()),
                Transform.capture(model.head, katanaCoordinates),
                Transform.capture(model.body, katanaCoordinates),
                Transform.capture(model.rightArm, katanaCoordinates),
                Transform.capture(model.leftArm, katanaCoordinates),
                Transform.capture(model.rightLeg, katanaCoordinates),
                Transform.capture(model.leftLeg, katanaCoordinates));
    }

    static SheathePoseSnapshot identity() {
        return new SheathePoseSnapshot(Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY,
                Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY);
    }

    /** Applies the player-rig frame for a bone to the pose stack without modifying the bone's animation state. */
    void prepare(GeoBone bone, PoseStack poseStack) {
        if (bone == null) return;
        String name = normalize(bone.name());
        // For sheathe2 with a released_mount_body control, this multiplies by the inverse of the
        // matrix prepare builds for the parent bone from identity, cancelling that parent frame,
        // then applies the control about the parent's pivot, so the bone follows the control
        // instead.
        if ("sheathe2".equals(name) && controls.containsKey("released_mount_body")) {
            GeoBone torso = bone.parent();
            PoseStack actualTorso = new PoseStack();
            prepare(torso, actualTorso);
            poseStack.mulPose(new Matrix4f(actualTorso.last().pose()).invert());
            controls.get("released_mount_body").apply(poseStack, torso.pivotX(), torso.pivotY(), torso.pivotZ());
        }
        // The sheathes bone also receives the whole player root transform, applied about the
        // origin rather than a pivot, before its own frame.
        if ("sheathes".equals(name)) root.apply(poseStack, 0, 0, 0);

        Transform player = transformFor(name);
        // A controlled bone ignores its authored animation frame; otherwise a null frame snapshot
        // contributes nothing.
        BoneSnapshot authored = controls.containsKey(name) ? null : bone.frameSnapshot;
        // Translations add, rotations add on top of the base rotation, and scales multiply.
        // Example: base 0.1, player 0.2 and authored 0.3 give rotateX 0.6 radians; player scale
        // 1.5 and authored 2 give 3.
        float translateX = player.translateX + (authored == null ? 0 : authored.getTranslateX());
        float translateY = player.translateY + (authored == null ? 0 : authored.getTranslateY());
        float translateZ = player.translateZ + (authored == null ? 0 : authored.getTranslateZ());
        if (translateX != 0 || translateY != 0 || translateZ != 0)
            poseStack.translate(-translateX / 16f, translateY / 16f, translateZ / 16f);
        bone.translateToPivotPoint(poseStack);
        float rotateX = bone.baseRotX() + player.rotateX + (authored == null ? 0 : authored.getRotX());
        float rotateY = bone.baseRotY() + player.rotateY + (authored == null ? 0 : authored.getRotY());
        float rotateZ = bone.baseRotZ() + player.rotateZ + (authored == null ? 0 : authored.getRotZ());
        // Rotations are multiplied Z, then Y, then X, and each no-op step is skipped.
        if (rotateZ != 0) poseStack.mulPose(Axis.ZP.rotation(rotateZ));
        if (rotateY != 0) poseStack.mulPose(Axis.YP.rotation(rotateY));
        if (rotateX != 0) poseStack.mulPose(Axis.XP.rotation(rotateX));
        float scaleX = player.scaleX * (authored == null ? 1 : authored.getScaleX());
        float scaleY = player.scaleY * (authored == null ? 1 : authored.getScaleY());
        float scaleZ = player.scaleZ * (authored == null ? 1 : authored.getScaleZ());
        if (scaleX != 1 || scaleY != 1 || scaleZ != 1) poseStack.scale(scaleX, scaleY, scaleZ);
        bone.translateAwayFromPivotPoint(poseStack);
    }

    /**
     * Resolves a control first, then the fixed biped names. sheathes shares the body transform,
     * and any other name falls back to IDENTITY.
     */
    Transform transformFor(String authoredBoneName) {
        String name = normalize(authoredBoneName);
        Transform control = controls.get(name);
        if (control != null) return control;
        return switch (name) {
            case "biped" -> root;
            case "sheathes", "bipedbody" -> body;
            case "bipedhead" -> head;
            case "bipedrightarm" -> rightArm;
            case "bipedleftarm" -> leftArm;
            case "bipedrightleg" -> rightLeg;
            case "bipedleftleg" -> leftLeg;
            default -> Transform.IDENTITY;
        };
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps matching independent of the default locale; null maps to an empty
        // name.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Rotations in radians, translations in model units with X negated when applied, and scales as
     * ratios against the initial pose.
     */
    record Transform(float rotateX, float rotateY, float rotateZ, float translateX, float translateY,
            float translateZ, float scaleX, float scaleY, float scaleZ) {
        private static final Transform IDENTITY = new Transform(0, 0, 0, 0, 0, 0, 1, 1, 1);

        static Transform fromPose(HumanoidPlayerPoseSnapshot.BonePose pose) {
            return new Transform(pose.rotX(), pose.rotY(), pose.rotZ(),
                    pose.translateX(), pose.translateY(), pose.translateZ(),
                    pose.scaleX(), pose.scaleY(), pose.scaleZ());
        }

        static Transform capture(ModelPart part) {
            return capture(part, false);
        }

        /** Captures a part's offset from its initial pose, optionally mapping the translation into katana space. */
        static Transform capture(ModelPart part, boolean katanaCoordinates) {
            if (part == null) return IDENTITY;
            PartPose base = part.getInitialPose();
            // X and Y rotation deltas are base minus current, while Z is current minus base.
            // Example: a part two units right of its base stores translateX -2, which apply's
            // negation turns into +2/16. In katana mode it stores 2 and moves -2/16, and Y flips
            // the same way.
            return new Transform(
                    base.xRot() - part.xRot,
                    base.yRot() - part.yRot,
                    part.zRot - base.zRot(),
                    katanaCoordinates ? part.x - base.x() : base.x() - part.x,
                    katanaCoordinates ? base.y() - part.y : part.y - base.y(),
                    part.z - base.z(),
                    scaleRatio(part.xScale, base.xScale()),
                    scaleRatio(part.yScale, base.yScale()),
                    scaleRatio(part.zScale, base.zScale()));
        }

        /** Captures the modified player attachment root in katana parent space. */
        static Transform captureKatanaRoot(ModelPart part) {
            if (part == null) return IDENTITY;
            PartPose base = part.getInitialPose();
            float rotateX = base.xRot() - part.xRot;
            float rotateY = base.yRot() - part.yRot;
            float rotateZ = part.zRot - base.zRot();
            float scaleX = scaleRatio(part.xScale, base.xScale());
            float scaleY = scaleRatio(part.yScale, base.yScale());
            float scaleZ = scaleRatio(part.zScale, base.zScale());
            // Rotates a 24-unit vertical vector, stretched by scaleY, by the deltas in the same Z,
            // Y, X order apply uses. The translation then subtracts how far that vector's tip
            // moved. With no rotation, unit scale and no offset, it stays (0, 24, 0) and every
            // translation comes out 0. With scaleY 2 it becomes (0, 48, 0) and Y is -24.
            Vector3f rotatedHeight = new Quaternionf().rotationZYX(rotateZ, rotateY, rotateX)
                    .transform(new Vector3f(0, 24f * scaleY, 0));
            float offsetX = base.x() - part.x;
            float offsetY = base.y() - part.y;
            float offsetZ = part.z - base.z();
            return new Transform(rotateX, rotateY, rotateZ,
                    rotatedHeight.x - offsetX,
                    offsetY - rotatedHeight.y + 24f,
                    offsetZ - rotatedHeight.z,
                    scaleX, scaleY, scaleZ);
        }

        void apply(PoseStack poseStack, float pivotX, float pivotY, float pivotZ) {
            // Translates first, then rotates and scales about the given pivot (divided by 16 like
            // the translation) and moves back, so the pivot itself shifts only by the translation.
            if (translateX != 0 || translateY != 0 || translateZ != 0)
                poseStack.translate(-translateX / 16f, translateY / 16f, translateZ / 16f);
            poseStack.translate(pivotX / 16f, pivotY / 16f, pivotZ / 16f);
            if (rotateZ != 0) poseStack.mulPose(Axis.ZP.rotation(rotateZ));
            if (rotateY != 0) poseStack.mulPose(Axis.YP.rotation(rotateY));
            if (rotateX != 0) poseStack.mulPose(Axis.XP.rotation(rotateX));
            if (scaleX != 1 || scaleY != 1 || scaleZ != 1) poseStack.scale(scaleX, scaleY, scaleZ);
            poseStack.translate(-pivotX / 16f, -pivotY / 16f, -pivotZ / 16f);
        }

        private static float scaleRatio(float value, float base) {
            // Ratio of current to initial scale, e.g. 1.5 over 1 gives 1.5; an initial scale
            // within 1e-5 of zero returns the current scale rather than dividing.
            return Math.abs(base) <= 1e-5f ? value : value / base;
        }
    }
}
