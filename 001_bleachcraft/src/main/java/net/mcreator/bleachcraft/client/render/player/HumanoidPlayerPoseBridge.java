/*
 * Bridges per-player poses between GeckoLib bone snapshots and the vanilla humanoid model in both
 * directions. Gecko bone transforms captured each frame are stored per render instance, then
 * written onto vanilla model parts by apply (or applyKatana for katana captures) and used for held
 * items by itemPose. In the other direction, prepareCurrentFrame runs vanilla setupAnim, the
 * movement pose and the visionary pose against a temporarily neutralized render state, diffs each
 * pass per body part, and stores the changed parts so applyVanillaActionToGecko can push them onto
 * Gecko bones. Render states are linked to instances in a weak map, so apply, itemPose,
 * usesKatanaItemCoordinates and sheatheControl find nothing until prepareCurrentFrame or
 * prepareIdlePreview has bound the state. Entries are dropped per instance, per player id, or all
 * at once.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.renderer.base.BoneSnapshots;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.movement.MovementPlayerPoseClient;
import net.mcreator.bleachcraft.client.movement.VisionaryPlayerPoseClient;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HumanoidPlayerPoseBridge {
    /**
     * Tolerance shared by PartTransform: two components within it count as equal, and a base scale
     * within it counts as zero.
     */
    private static final float TRANSFORM_EPSILON = 1.0E-5F;
    /**
     * Two seconds in nanoseconds; apply discards a Gecko pose older than this and leaves the model
     * as vanilla posed it, and itemPose falls back to identity.
     */
    private static final long MAX_POSE_AGE_NANOS = 2_000_000_000L;

    private static final InstanceStore<HumanoidPlayerPoseSnapshot> GECKO_POSES = new InstanceStore<>();
    private static final InstanceStore<Boolean> KATANA_POSES = new InstanceStore<>();
    private static final InstanceStore<PreparedActionPose> ACTION_POSES = new InstanceStore<>();
    private static final InstanceStore<SheatheControl> SHEATHE_CONTROLS = new InstanceStore<>();
    /**
     * Weak keys let render states be collected without explicit unbinding; the synchronized
     * wrapper matters because removeBindings iterates it while holding its lock.
     */
    private static final Map<AvatarRenderState, HumanoidPlayerRenderInstance> STATE_INSTANCES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the state being probed by prepareCurrentFrame on this thread only, so isPreparing is
     * true just during those setupAnim passes.
     */
    private static final ThreadLocal<AvatarRenderState> PREPARING_STATE = new ThreadLocal<>();

    private HumanoidPlayerPoseBridge() {
    }

    public static void captureGeckoPose(HumanoidPlayerRenderInstance instance, BoneSnapshots bones) {
        captureGeckoPose(instance, bones, false);
    }

    static HumanoidPlayerPoseSnapshot recentGeckoPose(HumanoidPlayerRenderInstance instance, long maxAgeNanos) {
        HumanoidPlayerPoseSnapshot pose = instance == null ? null : GECKO_POSES.get(instance);
        // Comparing a difference of nanoTime readings, not the raw values, keeps the age test
        // correct even if the counter wraps.
        return pose != null && System.nanoTime() - pose.capturedAtNanos() <= maxAgeNanos ? pose : null;
    }

    static void captureGeckoPose(HumanoidPlayerRenderInstance instance, BoneSnapshots bones, boolean katana) {
        if (instance != null) {
            GECKO_POSES.put(instance, HumanoidPlayerPoseSnapshot.capture(bones, katana));
            // The katana flag is stored beside the pose so apply and usesKatanaItemCoordinates can
            // switch to the katana sign convention.
            KATANA_POSES.put(instance, katana);
        }
    }

    public static void prepareCurrentFrame(HumanoidPlayerRenderInstance instance, PlayerModel model,
            AvatarRenderState state) {
        prepareCurrentFrame(instance, model, state, HumanoidWeaponAnimations.Input.IDLE, false);
    }

    /**
     * Diffs up to four model states: idle, vanilla action, vanilla plus movement, and that plus
     * visionary; any part that moved in any step is recorded with the final pose for the Gecko
     * side.
     */
    static void prepareCurrentFrame(HumanoidPlayerRenderInstance instance, PlayerModel model,
            AvatarRenderState state, HumanoidWeaponAnimations.Input weaponInput, boolean hasLocomotionEmote) {
        if (instance == null || model == null || state == null) {
            return;
        }
        bindState(state, instance);
        // Dropping the previous frame's entry first means a frame with no changed parts leaves
        // nothing stale for applyVanillaActionToGecko.
        ACTION_POSES.remove(instance);

        // Originals are snapshotted before anything is overwritten; the finally block puts them
        // back so callers see the state unchanged even if setupAnim throws.
        LocomotionFields locomotion = LocomotionFields.capture(state);
        ActionFields action = ActionFields.capture(state);
        PREPARING_STATE.set(state);
        try {
            // With walking, crouching, swimming, riding, attack and item use all zeroed, the first
            // setupAnim yields the idle baseline every later pass is compared against.
            locomotion.neutralize(state);
            action.clear(state);
            model.setupAnim(state);
            ModelPose idle = ModelPose.capture(model);

            // When the weapon animation owns the action, the action fields stay cleared, so
            // vanilla attack swings and item arm poses do not enter the diff.
            boolean authoredAction = HumanoidWeaponAnimations.ownsAuthoredAction(weaponInput);
            if (!authoredAction) {
                action.restore(state);
                boolean authoredStance = hasLocomotionEmote
                        || HumanoidWeaponAnimations.ownsWeaponStance(weaponInput);
                // For example rightArmPose ITEM with an authored stance and no item in use becomes
                // EMPTY, so the plain held-item arm bend does not override the stance; any other
                // pose, or any pose while using an item, passes through.
                state.rightArmPose = compatibleArmPose(state.rightArmPose,
                        authoredStance, state.isUsingItem);
                state.leftArmPose = compatibleArmPose(state.leftArmPose,
                        authoredStance, state.isUsingItem);
            }
            model.setupAnim(state);
            ModelPose vanilla = ModelPose.capture(model);
            // Each set bit marks a part whose transform differs beyond the tolerance; if only the
            // right arm swung, the mask is 1 << 2 = 4.
            PartMask changed = PartMask.between(idle, vanilla);
            // The movement pose is layered onto the model as vanilla left it, so diffing against
            // the vanilla capture isolates what it adds.
            MovementPlayerPoseClient.applyCompatibilityPose(model, state);
            ModelPose movement = ModelPose.capture(model);
            changed = changed.union(PartMask.between(vanilla, movement));
            // The visionary pose is skipped under an authored action, so only the movement pose
            // can still add changes on that path.
            if (!authoredAction) {
                VisionaryPlayerPoseClient.apply(model, state);
            }
            ModelPose visionary = ModelPose.capture(model);
            changed = changed.union(PartMask.between(movement, visionary));
            if (!changed.isEmpty()) {
                ACTION_POSES.put(instance, new PreparedActionPose(visionary, changed));
            }
        } finally {
            action.restore(state);
            locomotion.restore(state);
            PREPARING_STATE.remove();
        }
    }

    static HumanoidModel.ArmPose compatibleArmPose(HumanoidModel.ArmPose pose, boolean authoredStance,
            boolean usingItem) {
        return authoredStance && !usingItem && pose == HumanoidModel.ArmPose.ITEM
                ? HumanoidModel.ArmPose.EMPTY
                : pose;
    }

    /**
     * Binds the state without preparing an action pose, so the Gecko bones keep their own
     * animation for this frame.
     */
    static void prepareIdlePreview(HumanoidPlayerRenderInstance instance, AvatarRenderState state) {
        if (instance == null || state == null) {
            return;
        }
        bindState(state, instance);
        ACTION_POSES.remove(instance);
    }

    public static boolean isPreparing(AvatarRenderState state) {
        // Identity comparison; passing null returns true whenever no preparation is running on
        // this thread.
        return PREPARING_STATE.get() == state;
    }

    /**
     * Writes only masked parts onto Gecko bones; when an arm is copied, the matching "rightNormal"
     * or "leftNormal" bone is reset to zero rotation and translation and unit scale alongside it.
     */
    public static void applyVanillaActionToGecko(HumanoidPlayerRenderInstance instance, BoneSnapshots bones) {
        PreparedActionPose prepared = ACTION_POSES.get(instance);
        if (prepared == null) {
            return;
        }
        ModelPose pose = prepared.pose();
        PartMask changed = prepared.mask();
        applyIfMasked(bones, changed, BodyPart.HEAD, "bipedHead", pose.head());
        applyIfMasked(bones, changed, BodyPart.BODY, "bipedBody", pose.body());
        if (changed.contains(BodyPart.RIGHT_ARM)) {
            applyToGecko(bones, "bipedRightArm", pose.rightArm());
            clearGeckoBone(bones, "rightNormal");
        }
        if (changed.contains(BodyPart.LEFT_ARM)) {
            applyToGecko(bones, "bipedLeftArm", pose.leftArm());
            clearGeckoBone(bones, "leftNormal");
        }
        applyIfMasked(bones, changed, BodyPart.RIGHT_LEG, "bipedRightLeg", pose.rightLeg());
        applyIfMasked(bones, changed, BodyPart.LEFT_LEG, "bipedLeftLeg", pose.leftLeg());
    }

    /**
     * Finds the instance only through the state binding; a missing or stale pose purges both the
     * pose and katana entries, so a later katana flag cannot outlive its pose.
     */
    public static void apply(HumanoidModel<?> model, AvatarRenderState state) {
        HumanoidPlayerRenderInstance instance = boundInstance(state);
        if (instance == null) {
            return;
        }
        HumanoidPlayerPoseSnapshot pose = GECKO_POSES.get(instance);
        if (pose == null || System.nanoTime() - pose.capturedAtNanos() > MAX_POSE_AGE_NANOS) {
            GECKO_POSES.remove(instance);
            KATANA_POSES.remove(instance);
            return;
        }
        if (Boolean.TRUE.equals(KATANA_POSES.get(instance))) {
            applyKatana(model, pose);
            return;
        }
        apply(model.root(), pose.root());
        apply(model.head, pose.head());
        apply(model.body, pose.body());
        apply(model.rightArm, pose.rightArm());
        apply(model.leftArm, pose.leftArm());
        apply(model.rightLeg, pose.rightLeg());
        apply(model.leftLeg, pose.leftLeg());
    }

    /**
     * Worked example: an unrotated root with scaleY 1 and no translation gives rotatedPivot (0,
     * 24, 0) and offset (0, 0, 0), so the root stays at its initial position; with scaleY 0.5 the
     * offset is (0, -12, 0) and root.y becomes base.y + 12.
     */
    static void applyKatana(HumanoidModel<?> model, HumanoidPlayerPoseSnapshot pose) {
        applyKatanaPart(model.root(), pose.root());
        HumanoidPlayerPoseSnapshot.BonePose root = pose.root();
        Quaternionf rotation = new Quaternionf().rotationZYX(root.rotZ(), root.rotY(), root.rotX());
        // Offset the root so the rotated biped pivot follows the animated biped transform.
        Vector3f rotatedPivot = rotation.transform(new Vector3f(
                0.0F,
                24.0F * root.scaleY(),
                0.0F));
        Vector3f offset = rotatedPivot.add(
                -root.translateX(),
                root.translateY() - 24.0F,
                root.translateZ());
        // These assignments overwrite the root translation applyKatanaPart set above; only its
        // rotation and scale survive.
        PartPose base = model.root().getInitialPose();
        model.root().x = base.x() - offset.x();
        model.root().y = base.y() - offset.y();
        model.root().z = base.z() + offset.z();
        applyKatanaPart(model.head, pose.head());
        applyKatanaPart(model.body, pose.body());
        applyKatanaPart(model.rightArm, pose.rightArm());
        applyKatanaPart(model.leftArm, pose.leftArm());
        applyKatanaPart(model.rightLeg, pose.rightLeg());
        applyKatanaPart(model.leftLeg, pose.leftLeg());
    }

    /**
     * Z translation, rotations and scales stay as apply set them; only X and Y are rewritten.
     */
    private static void applyKatanaPart(ModelPart part, HumanoidPlayerPoseSnapshot.BonePose pose) {
        apply(part, pose);
        // Katana poses use the opposite X and Y translation signs.
        part.x = part.getInitialPose().x() + pose.translateX();
        part.y = part.getInitialPose().y() - pose.translateY();
    }

    /**
     * With no fresh pose the identity transform is returned, leaving the held item unchanged; LEFT
     * picks the left item bone and any other value picks the right.
     */
    public static HumanoidPlayerPoseSnapshot.BonePose itemPose(AvatarRenderState state, HumanoidArm arm) {
        HumanoidPlayerRenderInstance instance = boundInstance(state);
        HumanoidPlayerPoseSnapshot pose = instance == null ? null : GECKO_POSES.get(instance);
        if (pose == null || System.nanoTime() - pose.capturedAtNanos() > MAX_POSE_AGE_NANOS) {
            return HumanoidPlayerPoseSnapshot.BonePose.IDENTITY;
        }
        return arm == HumanoidArm.LEFT ? pose.leftItem() : pose.rightItem();
    }

    public static boolean usesKatanaItemCoordinates(AvatarRenderState state) {
        HumanoidPlayerRenderInstance instance = boundInstance(state);
        // Reads the flag without checking pose age.
        return instance != null && Boolean.TRUE.equals(KATANA_POSES.get(instance));
    }

    /**
     * A null control removes the entry instead of being stored, since ConcurrentHashMap rejects
     * null values.
     */
    static void captureSheatheControl(HumanoidPlayerRenderInstance instance, SheatheControl control) {
        if (instance == null) {
            return;
        }
        if (control == null) {
            SHEATHE_CONTROLS.remove(instance);
        } else {
            SHEATHE_CONTROLS.put(instance, control);
        }
    }

    /**
     * Rebuilds the stored control with the rig's "biped" entry replaced by the current biped bone
     * snapshot; nothing changes when there is no control, its rig is empty or the bone is absent.
     */
    static void refreshSheatheRoot(HumanoidPlayerRenderInstance instance, BoneSnapshots bones) {
        if (instance == null || bones == null) {
            return;
        }
        SheatheControl control = SHEATHE_CONTROLS.get(instance);
        if (control == null || control.rigPose().isEmpty()) {
            return;
        }
        bones.get("biped").ifPresent(snapshot -> {
            // The record holds an immutable copy of its map, so a mutable copy is edited and a new
            // record is built.
            Map<String, HumanoidPlayerPoseSnapshot.BonePose> rig = new HashMap<>(control.rigPose());
            rig.put("biped", HumanoidPlayerPoseSnapshot.BonePose.copyOf(snapshot));
            SHEATHE_CONTROLS.put(instance, new SheatheControl(control.boneName(), control.pose(),
                    control.locomotionTorso(), control.bladeReveal(), rig, control.renderWeapon()));
        });
    }

    public static SheatheControl sheatheControl(AvatarRenderState state) {
        HumanoidPlayerRenderInstance instance = boundInstance(state);
        return instance == null ? null : SHEATHE_CONTROLS.get(instance);
    }

    /**
     * Stored per instance and returned to renderers through sheatheControl; the compact
     * constructor turns a null rig into an empty map and copies any other, so later changes to the
     * caller's map are not seen.
     */
    public record SheatheControl(String boneName, HumanoidPlayerPoseSnapshot.BonePose pose,
            HumanoidPlayerPoseSnapshot.BonePose locomotionTorso, double bladeReveal,
            Map<String, HumanoidPlayerPoseSnapshot.BonePose> rigPose, boolean renderWeapon) {
        public SheatheControl {
            rigPose = rigPose == null ? Map.of() : Map.copyOf(rigPose);
        }

        /**
         * Shorthand with full blade reveal 1.0, an empty rig and the weapon rendered.
         */
        public SheatheControl(String boneName, HumanoidPlayerPoseSnapshot.BonePose pose,
                HumanoidPlayerPoseSnapshot.BonePose locomotionTorso) {
            this(boneName, pose, locomotionTorso, 1.0D, Map.of(), true);
        }
    }

    /**
     * Clears every store for this instance and only the state bindings equal to it; other
     * instances of the same player are kept.
     */
    public static void remove(HumanoidPlayerRenderInstance instance) {
        if (instance == null) {
            return;
        }
        GECKO_POSES.remove(instance);
        KATANA_POSES.remove(instance);
        ACTION_POSES.remove(instance);
        SHEATHE_CONTROLS.remove(instance);
        removeBindings(instance.playerId(), instance);
    }

    /**
     * Clears every instance whose playerId matches, in all stores and in the state bindings.
     */
    public static void removePlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        GECKO_POSES.removePlayer(playerId);
        KATANA_POSES.removePlayer(playerId);
        ACTION_POSES.removePlayer(playerId);
        SHEATHE_CONTROLS.removePlayer(playerId);
        removeBindings(playerId, null);
    }

    public static void clear() {
        GECKO_POSES.clear();
        KATANA_POSES.clear();
        ACTION_POSES.clear();
        SHEATHE_CONTROLS.clear();
        STATE_INSTANCES.clear();
        // ThreadLocal.remove only clears the marker for the calling thread.
        PREPARING_STATE.remove();
    }

    static void bindState(AvatarRenderState state, HumanoidPlayerRenderInstance instance) {
        // Binding a state again replaces its earlier instance.
        STATE_INSTANCES.put(state, instance);
    }

    static HumanoidPlayerRenderInstance boundInstance(AvatarRenderState state) {
        return state == null ? null : STATE_INSTANCES.get(state);
    }

    /**
     * Iterating a synchronized map's views requires holding its lock; a null exact matches by
     * player id, otherwise by equals on the instance.
     */
    private static void removeBindings(UUID playerId, HumanoidPlayerRenderInstance exact) {
        synchronized (STATE_INSTANCES) {
            STATE_INSTANCES.entrySet().removeIf(entry -> {
                HumanoidPlayerRenderInstance instance = entry.getValue();
                return exact == null ? instance.playerId().equals(playerId) : instance.equals(exact);
            });
        }
    }

    private static void applyIfMasked(BoneSnapshots bones, PartMask changed, BodyPart part,
            String boneName, PartTransform pose) {
        if (changed.contains(part)) {
            applyToGecko(bones, boneName, pose);
        }
    }

    /**
     * GeckoLib and vanilla disagree in sign on X translation and X and Y rotation; for example a
     * bone rotX of 0.5 on a part whose initial xRot is 0 gives xRot -0.5, while scales multiply.
     */
    private static void apply(ModelPart part, HumanoidPlayerPoseSnapshot.BonePose pose) {
        PartPose base = part.getInitialPose();
        // Convert the GeckoLib bone transform into the vanilla part's axes.
        part.x = base.x() - pose.translateX();
        part.y = base.y() + pose.translateY();
        part.z = base.z() + pose.translateZ();
        part.xRot = base.xRot() - pose.rotX();
        part.yRot = base.yRot() - pose.rotY();
        part.zRot = base.zRot() + pose.rotZ();
        part.xScale = base.xScale() * pose.scaleX();
        part.yScale = base.yScale() * pose.scaleY();
        part.zScale = base.zScale() * pose.scaleZ();
    }

    /**
     * Does nothing when the snapshots have no bone of that name.
     */
    private static void applyToGecko(BoneSnapshots bones, String boneName, PartTransform pose) {
        bones.ifPresent(boneName, snapshot -> snapshot
                .setRotation(pose.rotX(), pose.rotY(), pose.rotZ())
                .setTranslation(pose.translateX(), pose.translateY(), pose.translateZ())
                .setScale(pose.scaleX(), pose.scaleY(), pose.scaleZ()));
    }

    private static void clearGeckoBone(BoneSnapshots bones, String boneName) {
        bones.ifPresent(boneName, snapshot -> snapshot
                .setRotation(0.0F, 0.0F, 0.0F)
                .setTranslation(0.0F, 0.0F, 0.0F)
                .setScale(1.0F, 1.0F, 1.0F));
    }

    enum BodyPart {
        /**
         * Each part owns a distinct bit, so a PartMask over all six fits in the low six bits, at
         * most 63.
         */
        HEAD(1), BODY(1 << 1), RIGHT_ARM(1 << 2), LEFT_ARM(1 << 3), RIGHT_LEG(1 << 4), LEFT_LEG(1 << 5);

        private final int bit;

        BodyPart(int bit) {
            this.bit = bit;
        }
    }

    /**
     * A part's offset from its initial pose expressed in the Gecko sign convention, so it can be
     * written straight onto a bone.
     */
    record PartTransform(float rotX, float rotY, float rotZ, float translateX, float translateY, float translateZ,
            float scaleX, float scaleY, float scaleZ) {
        /**
         * Inverts apply's signs: a part at xRot -0.5 over an initial xRot 0 gives rotX 0.5; scale
         * is the ratio to the initial scale.
         */
        static PartTransform relativeToInitial(ModelPart part) {
            PartPose base = part.getInitialPose();
            return new PartTransform(base.xRot() - part.xRot, base.yRot() - part.yRot,
                    part.zRot - base.zRot(), base.x() - part.x, part.y - base.y(), part.z - base.z(),
                    scaleRatio(part.xScale, base.xScale()), scaleRatio(part.yScale, base.yScale()),
                    scaleRatio(part.zScale, base.zScale()));
        }

        boolean approximatelyEquals(PartTransform other) {
            return close(rotX, other.rotX) && close(rotY, other.rotY) && close(rotZ, other.rotZ)
                    && close(translateX, other.translateX) && close(translateY, other.translateY)
                    && close(translateZ, other.translateZ) && close(scaleX, other.scaleX)
                    && close(scaleY, other.scaleY) && close(scaleZ, other.scaleZ);
        }

        private static float scaleRatio(float value, float base) {
            // A near-zero initial scale returns the raw value to avoid dividing by zero.
            return Math.abs(base) <= TRANSFORM_EPSILON ? value : value / base;
        }

        private static boolean close(float a, float b) {
            return Math.abs(a - b) <= TRANSFORM_EPSILON;
        }
    }

    record ModelPose(PartTransform head, PartTransform body, PartTransform rightArm, PartTransform leftArm,
            PartTransform rightLeg, PartTransform leftLeg) {
        /**
         * The root is not captured, so masks and prepared poses never cover it.
         */
        static ModelPose capture(PlayerModel model) {
            return new ModelPose(PartTransform.relativeToInitial(model.head),
                    PartTransform.relativeToInitial(model.body),
                    PartTransform.relativeToInitial(model.rightArm),
                    PartTransform.relativeToInitial(model.leftArm),
                    PartTransform.relativeToInitial(model.rightLeg),
                    PartTransform.relativeToInitial(model.leftLeg));
        }

        PartTransform part(BodyPart part) {
            return switch (part) {
                case HEAD -> head;
                case BODY -> body;
                case RIGHT_ARM -> rightArm;
                case LEFT_ARM -> leftArm;
                case RIGHT_LEG -> rightLeg;
                case LEFT_LEG -> leftLeg;
            };
        }
    }

    record PartMask(int bits) {
        static final PartMask EMPTY = new PartMask(0);

        /**
         * A part is marked when any of its nine components differs by more than the tolerance.
         */
        static PartMask between(ModelPose base, ModelPose actual) {
            int bits = 0;
            for (BodyPart part : BodyPart.values()) {
                if (!base.part(part).approximatelyEquals(actual.part(part))) {
                    bits |= part.bit;
                }
            }
            // An all-clear result reuses the shared EMPTY instance.
            return bits == 0 ? EMPTY : new PartMask(bits);
        }

        PartMask union(PartMask other) {
            int result = bits | other.bits;
            return result == 0 ? EMPTY : new PartMask(result);
        }

        boolean contains(BodyPart part) {
            return (bits & part.bit) != 0;
        }

        boolean isEmpty() {
            return bits == 0;
        }
    }

    private record PreparedActionPose(ModelPose pose, PartMask mask) {
    }

    /**
     * ConcurrentHashMap backing rejects null keys and values, which is why callers check instance
     * and control for null.
     */
    static final class InstanceStore<V> {
        private final Map<HumanoidPlayerRenderInstance, V> values = new ConcurrentHashMap<>();

        void put(HumanoidPlayerRenderInstance instance, V value) {
            values.put(instance, value);
        }

        V get(HumanoidPlayerRenderInstance instance) {
            return values.get(instance);
        }

        void remove(HumanoidPlayerRenderInstance instance) {
            values.remove(instance);
        }

        void removePlayer(UUID playerId) {
            // Scans every key, so the cost grows with the number of stored instances.
            values.keySet().removeIf(instance -> instance.playerId().equals(playerId));
        }

        int size() {
            return values.size();
        }

        void clear() {
            values.clear();
        }
    }

    /**
     * Fields that drive walking, crouching, riding, gliding and swimming poses; they are
     * neutralized before the idle pass and remain so through the later passes.
     */
    private record LocomotionFields(float walkAnimationPos, float walkAnimationSpeed, float speedValue,
            float swimAmount, boolean crouching, boolean passenger, boolean fallFlying, boolean visuallySwimming) {
        static LocomotionFields capture(AvatarRenderState state) {
            return new LocomotionFields(state.walkAnimationPos, state.walkAnimationSpeed, state.speedValue,
                    state.swimAmount, state.isCrouching, state.isPassenger, state.isFallFlying,
                    state.isVisuallySwimming);
        }

        void neutralize(AvatarRenderState state) {
            state.walkAnimationPos = 0.0F;
            state.walkAnimationSpeed = 0.0F;
            // The speed value is reset to 1 rather than 0 while the walk fields are zeroed.
            state.speedValue = 1.0F;
            state.swimAmount = 0.0F;
            state.isCrouching = false;
            state.isPassenger = false;
            state.isFallFlying = false;
            state.isVisuallySwimming = false;
        }

        void restore(AvatarRenderState state) {
            state.walkAnimationPos = walkAnimationPos;
            state.walkAnimationSpeed = walkAnimationSpeed;
            state.speedValue = speedValue;
            state.swimAmount = swimAmount;
            state.isCrouching = crouching;
            state.isPassenger = passenger;
            state.isFallFlying = fallFlying;
            state.isVisuallySwimming = visuallySwimming;
        }
    }

    /**
     * Attack and item-use fields; cleared for the idle pass and put back before the vanilla pass
     * unless the weapon animation owns the action.
     */
    private record ActionFields(float attackTime, boolean usingItem, HumanoidModel.ArmPose rightArmPose,
            HumanoidModel.ArmPose leftArmPose) {
        static ActionFields capture(AvatarRenderState state) {
            return new ActionFields(state.attackTime, state.isUsingItem,
                    state.rightArmPose, state.leftArmPose);
        }

        void clear(AvatarRenderState state) {
            state.attackTime = 0.0F;
            state.isUsingItem = false;
            state.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            state.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }

        void restore(AvatarRenderState state) {
            state.attackTime = attackTime;
            state.isUsingItem = usingItem;
            state.rightArmPose = rightArmPose;
            state.leftArmPose = leftArmPose;
        }
    }
}
