/*
 * Turns a player model's pose into per-bone deltas and replays them on a sheathe mesh's bones,
 * which are matched by their trimmed, lower-cased names. Each part's difference from its initial
 * pose is stored as a Transform. The with-methods then return layered copies that add name-keyed
 * control overrides, a blade reveal, a drawn-out amount and a sling. prepare runs once per bone:
 * it looks up the bone's Transform, merges it with the bone's authored frame snapshot and the
 * bone's base rotation, and writes the result into the pose stack.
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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Caches the local transforms of a player model's parts and re-maps them onto Sheathe bones.
 *
 * <p>The mesh keeps its own rest offsets and authored animation, while the player's
 * pose is imposed as a delta around the mesh's own pivots.</p>
 */
final class SheathePoseSnapshot {
    private final Transform root;
    private final Transform head;
    private final Transform body;
    private final Transform rightArm;
    private final Transform leftArm;
    private final Transform rightLeg;
    private final Transform leftLeg;
    /**
     * Keyed by normalized bone name. An entry here both wins over the fixed humanoid mapping in
     * transformFor and suppresses the bone's authored animation in prepare.
     */
    private final Map<String, Transform> controls;
    private double bladeReveal = 1D;
    private double drawnOut;
    private String slingRoot = "";
    private GiraldaSheathSling.Sling sling;
    private float slingWeight;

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
     * Copies the sling state but not bladeReveal or drawnOut, so those start at 1 and 0 unless the
     * caller sets them on the new copy.
     */
    private SheathePoseSnapshot(
            SheathePoseSnapshot source,
            Transform body,
            Map<String, Transform> controls) {
        this.root = source.root;
        this.head = source.head;
        this.body = body;
        this.rightArm = source.rightArm;
        this.leftArm = source.leftArm;
        this.rightLeg = source.rightLeg;
        this.leftLeg = source.leftLeg;
        this.controls = controls;
        this.slingRoot = source.slingRoot;
        this.sling = source.sling;
        this.slingWeight = source.slingWeight;
    }

    /** Applies one dedicated player-engine bone ahead of the generic rig mappings. */
    SheathePoseSnapshot withControl(
            String designerBone, HumanoidPlayerPoseSnapshot.BonePose control,
            HumanoidPlayerPoseSnapshot.BonePose locomotionTorso) {
        // The result holds only this one control, because Map.of replaces the existing controls
        // instead of merging with them. When locomotionTorso is given, it also replaces the body
        // transform used for the body and sheathes bones.
        if (designerBone == null || control == null) return this;
        Transform torso = locomotionTorso != null
                ? Transform.fromPose(locomotionTorso)
                : body;
        return new SheathePoseSnapshot(this, torso, Map.of(
                normalize(designerBone), Transform.fromPose(control)));
    }

    /** Applies every form-owned non-symmetric bone before the core humanoid mappings. */
    SheathePoseSnapshot withRig(HumanoidPlayerPoseBridge.SheatheControl control) {
        // Merges into a copy of the current controls, so a rig bone whose normalized name is
        // already present overwrites the earlier entry.
        Map<String, Transform> next = new HashMap<>(controls);
        control.rigPose().forEach((bone, pose) ->
                next.put(normalize(bone), Transform.fromPose(pose)));
        SheathePoseSnapshot snapshot = new SheathePoseSnapshot(this, body, Map.copyOf(next));
        snapshot.bladeReveal = control.bladeReveal();
        return snapshot;
    }

    double bladeReveal() { return bladeReveal; }

    double drawnOut() { return drawnOut; }

    SheathePoseSnapshot withDrawnOut(double value) {
        // Returns this only when neither the new value nor the stored value is above zero, with
        // NaN counting as not above zero. A non-positive value can still clear a stored positive
        // amount this way.
        if (!(value > 0D) && !(drawnOut > 0D)) return this;
        SheathePoseSnapshot snapshot = new SheathePoseSnapshot(this, body, controls);
        snapshot.bladeReveal = bladeReveal;
        // Clamps to the range 0 to 1, so 1.5 becomes 1, -0.2 becomes 0, and NaN or an infinity
        // becomes 0.
        snapshot.drawnOut = Double.isFinite(value) ? Math.max(0D, Math.min(1D, value)) : 0D;
        return snapshot;
    }

    SheathePoseSnapshot withSling(
            String bone, GiraldaSheathSling.Sling value, double weight) {
        // A missing bone, a missing sling, or a weight that is zero, negative or NaN leaves the
        // snapshot unchanged.
        if (bone == null || bone.isEmpty() || value == null || !(weight > 0D)) return this;
        SheathePoseSnapshot snapshot = new SheathePoseSnapshot(this, body, controls);
        snapshot.bladeReveal = bladeReveal;
        snapshot.drawnOut = drawnOut;
        snapshot.slingRoot = normalize(bone);
        snapshot.sling = value;
        // The weight is capped at 1 but has no lower clamp, since the guard above already requires
        // it to be positive. For example, 2.5 becomes 1.0.
        snapshot.slingWeight = (float) Math.min(1D, weight);
        return snapshot;
    }

    /** Captures a player's current pose. */
    static SheathePoseSnapshot capture(PlayerModel model) {
        return capture(model, false);
    }

    /** Captures a player's current pose, optionally in the katana's opposite X/Y depiction. */
    static SheathePoseSnapshot capture(PlayerModel model, boolean katanaPose) {
        // With no model, every bone gets the identity transform, so only the authored animation
        // shows.
        if (model == null) return identity();
        return new SheathePoseSnapshot(
                katanaPose ? Transform.captureKatanaRoot(model.root()) : Transform.capture(model.root()),
                Transform.capture(model.head, katanaPose), Transform.capture(model.body, katanaPose),
                Transform.capture(model.rightArm, katanaPose),
                Transform.capture(model.leftArm, katanaPose),
                Transform.capture(model.rightLeg, katanaPose),
                Transform.capture(model.leftLeg, katanaPose));
    }

    static SheathePoseSnapshot identity() {
        return new SheathePoseSnapshot(Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY,
                Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY, Transform.IDENTITY);
    }

    /** Applies the player pose delta and the bone's authored animation to the pose stack. */
    void prepare(GeoBone bone, PoseStack poseStack) {
        if (bone == null) return;
        String name = normalize(bone.name());
        // The sheathes bone first receives the whole root transform around the origin.
        // transformFor then maps it to the body transform as well, so it carries both.
        if ("sheathes".equals(name)) {
            root.apply(poseStack, 0F, 0F, 0F);
        }
        Transform humanoid = transformFor(name);
        // When a control exists for this bone, the authored frame snapshot is ignored entirely, so
        // the control's translation, rotation and scale replace the animation instead of adding to
        // it.
        BoneSnapshot designer = controls.containsKey(name) ? null : bone.frameSnapshot;
        float authoredX = designer == null ? 0F : designer.getTranslateX();
        float authoredY = designer == null ? 0F : designer.getTranslateY();
        float authoredZ = designer == null ? 0F : designer.getTranslateZ();
        float translateX = humanoid.translateX + authoredX;
        float translateY = humanoid.translateY + authoredY;
        float translateZ = humanoid.translateZ + authoredZ;
        if (translateX != 0F || translateY != 0F || translateZ != 0F) {
            // Pose values are in model pixels, so each is divided by 16, and X is negated. For
            // example, translateX 8 moves the stack by -0.5 along X.
            poseStack.translate(
                    -translateX / 16F,
                    translateY / 16F,
                    translateZ / 16F);
        }
        // The rotation and scale below happen around the bone's pivot, between this step and
        // translateAwayFromPivotPoint.
        bone.translateToPivotPoint(poseStack);
        float rotX = bone.baseRotX() + humanoid.rotateX
                + (designer == null ? 0F : designer.getRotX());
        float rotY = bone.baseRotY() + humanoid.rotateY
                + (designer == null ? 0F : designer.getRotY());
        float rotZ = bone.baseRotZ() + humanoid.rotateZ
                + (designer == null ? 0F : designer.getRotZ());
        // Rotations are applied in the order Z, Y, X, which matches Transform.apply.
        if (rotZ != 0F) poseStack.mulPose(Axis.ZP.rotation(rotZ));
        if (rotY != 0F) poseStack.mulPose(Axis.YP.rotation(rotY));
        if (rotX != 0F) poseStack.mulPose(Axis.XP.rotation(rotX));
        float scaleX = humanoid.scaleX * (designer == null ? 1F : designer.getScaleX());
        float scaleY = humanoid.scaleY * (designer == null ? 1F : designer.getScaleY());
        float scaleZ = humanoid.scaleZ * (designer == null ? 1F : designer.getScaleZ());
        if (scaleX != 1F || scaleY != 1F || scaleZ != 1F) poseStack.scale(scaleX, scaleY, scaleZ);
        bone.translateAwayFromPivotPoint(poseStack);
        // The sling goes on after the bone's own transform is finished, and only on the bone named
        // in withSling.
        if (sling != null && name.equals(slingRoot)) {
            sling.apply(poseStack, slingWeight);
        }
    }

    Transform transformFor(String bone) {
        String name = normalize(bone);
        Transform explicit = controls.get(name);
        if (explicit != null) return explicit;
        // Only the names listed below are mapped. Any other bone without a control gets the
        // identity transform and keeps just its authored animation.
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

    private static String normalize(String value) {
    // Null becomes the empty string, and surrounding spaces and case are ignored, so " BipedBody"
    // matches "bipedbody".
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);}

    record Transform(
            float rotateX, float rotateY, float rotateZ,
            float translateX, float translateY, float translateZ,
            float scaleX, float scaleY, float scaleZ) {
        private static final Transform IDENTITY =
                new Transform(0F, 0F, 0F, 0F, 0F, 0F, 1F, 1F, 1F);

        /**
         * Copies the control pose component by component, with no sign changes or unit conversion.
         */
        static Transform fromPose(HumanoidPlayerPoseSnapshot.BonePose pose) {
            return new Transform(pose.rotX(), pose.rotY(), pose.rotZ(),
                    pose.translateX(), pose.translateY(), pose.translateZ(),
                    pose.scaleX(), pose.scaleY(), pose.scaleZ());
        }

        static Transform capture(ModelPart part) {
            return capture(part, false);
        }

        static Transform capture(ModelPart part, boolean katanaPose) {
            if (part == null) return IDENTITY;
            PartPose initial = part.getInitialPose();
            // The signs differ by axis: X and Y rotation are initial minus current, while Z
            // rotation is current minus initial. With katanaPose, the X and Y translation signs
            // flip. For example, part.x 2 with initial 0 gives -2 by default, which prepare turns
            // into +2/16, or +2 with katanaPose, which becomes -2/16.
            return new Transform(
                    initial.xRot() - part.xRot, initial.yRot() - part.yRot, part.zRot - initial.zRot(),
                    katanaPose ? part.x - initial.x() : initial.x() - part.x,
                    katanaPose ? initial.y() - part.y : part.y - initial.y(), part.z - initial.z(),
                    scaleRatio(part.xScale, initial.xScale()),
                    scaleRatio(part.yScale, initial.yScale()),
                    scaleRatio(part.zScale, initial.zScale()));
        }

        static Transform captureKatanaRoot(ModelPart part) {
            if (part == null) return IDENTITY;
            PartPose initial = part.getInitialPose();
            float rotateX = initial.xRot() - part.xRot;
            float rotateY = initial.yRot() - part.yRot;
            float rotateZ = part.zRot - initial.zRot();
            float scaleX = scaleRatio(part.xScale, initial.xScale());
            float scaleY = scaleRatio(part.yScale, initial.yScale());
            float scaleZ = scaleRatio(part.zScale, initial.zScale());
            // Rotates an upward vector of 24 times scaleY by the root's delta rotation. The
            // translation below then subtracts how far that rotated point strays from its
            // unrotated position.
            Vector3f height = new Quaternionf()
                    .rotationZYX(rotateZ, rotateY, rotateX)
                    .transform(new Vector3f(0F, 24F * scaleY, 0F));
            float anchorX = initial.x() - part.x;
            float anchorY = initial.y() - part.y;
            float anchorZ = part.z - initial.z();
            // With no rotation and scaleY 1, height is (0, 24, 0), so this reduces to the plain
            // anchor delta: -anchorX, anchorY and anchorZ.
            return new Transform(rotateX, rotateY, rotateZ,
                    height.x - anchorX, anchorY - height.y + 24F, anchorZ - height.z,
                    scaleX, scaleY, scaleZ);
        }

        void apply(PoseStack poseStack, float px, float py, float pz) {
            if (translateX != 0F || translateY != 0F || translateZ != 0F) {
                poseStack.translate(
                        -translateX / 16F,
                        translateY / 16F,
                        translateZ / 16F);
            }
            // Moves to the given pivot, rotates and scales there, then moves back. prepare passes
            // zeros, so the root transform turns around the stack's current origin.
            poseStack.translate(px / 16F, py / 16F, pz / 16F);
            if (rotateZ != 0F) poseStack.mulPose(Axis.ZP.rotation(rotateZ));
            if (rotateY != 0F) poseStack.mulPose(Axis.YP.rotation(rotateY));
            if (rotateX != 0F) poseStack.mulPose(Axis.XP.rotation(rotateX));
            if (scaleX != 1F || scaleY != 1F || scaleZ != 1F) poseStack.scale(scaleX, scaleY, scaleZ);
            poseStack.translate(-px / 16F, -py / 16F, -pz / 16F);
        }

        private static float scaleRatio(float current, float base) {
            // A base scale near zero returns the current scale as is, which avoids dividing by
            // zero. Otherwise the ratio is used; for example, 1.2 over 0.6 gives 2.
            return Math.abs(base) <= 0.00001F ? current : current / base;
        }
    }
}
