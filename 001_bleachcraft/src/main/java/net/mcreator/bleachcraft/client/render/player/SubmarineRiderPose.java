/*
 * Turns a player riding a SubmarineEntity into a seated rider. At render-state extraction, capture
 * reads the hull's interpolated yaw, pitch, bank and steering and the player's look. It stores a
 * Frame in the state and rewrites the state's position, rotations and movement flags so the feet
 * sit on the seat. Geckolib states keep the Frame as Geckolib data, other states as vanilla render
 * data, and frame() reads it back from the same place. applyOuterRotation and apply then turn and
 * pose the biped bones from that Frame, so capture must run first for the same state. cameraAnchor
 * reuses the attitude and head-look math to place a camera eye, neck and up vector in world space.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarinePose;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Seated client capture plus Geckolib's biped rebase for players riding a submarine. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SubmarineRiderPose {
    /** The biped's shared head pivot in model pixels. */
    static final Vec3 HEAD_PIVOT = new Vec3(0.0, 24.0, 0.0);
    /** First-person eye offset relative to the head pivot, in model pixels. */
    static final Vec3 CAMERA_EYE_FROM_HEAD = new Vec3(0.0, 4.0, 0.0);

    /**
     * Rider attachment for one submarine pose: {@code eye} is the camera position, {@code neck}
     * the head pivot and {@code bodyUp} the rider's up direction.
     */
    public record CameraAnchor(Vec3 eye, Vec3 neck, Vec3 bodyUp) {}
    /**
     * Render-data key used for avatar states that are not Geckolib player states.
     */
    private static final ContextKey<Frame> FRAME = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "submarine_rider_pose"));
    /** Geckolib render states carry their own per-frame copy of the pose. */
    private static final DataTicket<Frame> GECKO_FRAME =
            DataTickets.create("bleachcraft_submarine_rider_pose", Frame.class);
    /**
     * The unmounted frame: capture writes it first, and frame() returns it when a state carries
     * none.
     */
    private static final Frame NONE = new Frame(false, 0.0f, 0.0f, 0.0f, Vec3.ZERO, Vec3.ZERO);

    /**
     * Look angles are hull-relative degrees, rotation holds radians read back from the attitude
     * quaternion, and translation is in model pixels from hipCompensation.
     */
    record Frame(boolean mounted, float lookYaw, float lookPitch, float steering,
                 Vec3 rotation, Vec3 translation) {}
    /**
     * Head yaw and pitch in degrees, already clamped to ±80 and ±65.
     */
    record HeadLook(float yaw, float pitch) {}
    private SubmarineRiderPose() {}

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        // Hooks every avatar's render-state fill; only AbstractClientPlayer avatars are captured,
        // always as third person.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                if (avatar instanceof AbstractClientPlayer player)
                    capture(player, state, state.partialTick, false);
            }
        });
    }

    static void capture(AbstractClientPlayer player, AvatarRenderState state, float partialTick,
                        boolean firstPerson) {
        // Resetting first means a state that is reused or takes an early return never keeps a
        // previous mounted frame.
        setFrame(state, NONE);
        // On this return the frame stays NONE and none of the state's position or pose fields are
        // touched.
        if (firstPerson || !player.isAlive() || !(player.getVehicle() instanceof SubmarineEntity submarine)) return;

        float hullYaw = submarine.poseYaw(partialTick);
        float pitch = submarine.visualPitch(partialTick);
        float bank = submarine.visualBank(partialTick);
        // Same attitude as relativeAttitude(pitch, bank), built inline.
        Quaterniond relative = new Quaterniond().rotationXYZ(Math.toRadians(-pitch), 0.0, Math.toRadians(bank));
        // The ZYX Euler angles of the attitude become the biped bone's x, y and z rotation.
        Vector3d euler = relative.getEulerAnglesZYX(new Vector3d());
        // Head yaw relative to the hull, wrapped to [-180, 180): a head at 170 on a hull at -170
        // gives 340, which wraps to -20.
        float bodyRelative = Mth.wrapDegrees(Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot) - hullYaw);
        Vec3 attachment = player.getVehicleAttachmentPoint(submarine);
        // At least 0.01 so the division below cannot blow up; at scale 1 an attachment height of
        // 0.6 becomes 0.6 × 16 / 0.9375 = 10.24 pixels.
        double scaledPixelsPerModelUnit = Math.max(0.01, player.getScale()) * 0.9375;
        Vec3 bipedPivot = attachment.scale(16.0 / scaledPixelsPerModelUnit);
        HeadLook headLook = headLook(relative, bodyRelative, player.getXRot(partialTick));
        setFrame(state, new Frame(true, headLook.yaw, headLook.pitch, submarine.steerSide(partialTick),
                new Vec3(euler.x, euler.y, euler.z), hipCompensation(relative, bipedPivot)));

        // Place the feet so the attachment point sits on the submarine's seat.
        Vec3 offset = submarine.seatWorldPosition(partialTick).subtract(attachment);
        // The entity's render position becomes the seat minus the attachment offset.
        state.x = offset.x;
        state.y = offset.y;
        state.z = offset.z;
        // Body faces the hull yaw, which applyOuterRotation later reads back from bodyRot.
        state.bodyRot = hullYaw;
        // Head angles are the clamped hull-relative look, not the raw world look.
        state.yRot = headLook.yaw;
        state.xRot = headLook.pitch;
        // Movement and special-pose fields are cleared and the pose is forced to STANDING, so the
        // state shows a still, upright rider whatever the player was doing.
        state.swimAmount = 0.0f;
        state.walkAnimationSpeed = 0.0f;
        state.walkAnimationPos = 0.0f;
        state.isFallFlying = false;
        state.isVisuallySwimming = false;
        state.isCrouching = false;
        state.isAutoSpinAttack = false;
        state.isUpsideDown = false;
        state.pose = Pose.STANDING;
    }

    /** Hull attitude relative to its yaw: pitch about X, bank about Z. */
    static Quaterniond relativeAttitude(float pitch, float bank) {
        return new Quaterniond().rotationXYZ(Math.toRadians(-pitch), 0.0, Math.toRadians(bank));
    }

    /** Applies the inverse attitude to the world-space look direction and clamps the resulting head angles. */
    static HeadLook headLook(Quaterniond attitude, float bodyRelativeYaw, float worldPitch) {
        // The world look becomes a unit forward vector: yaw 0 points to -Z and positive pitch
        // points down (-Y).
        double yaw = Math.toRadians(bodyRelativeYaw);
        double pitch = Math.toRadians(worldPitch);
        Vector3d worldForward = new Vector3d(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                -Math.cos(yaw) * Math.cos(pitch));
        // The attitude is copied before conjugating (its inverse for a unit quaternion), so the
        // caller's quaternion is left unchanged while the look moves into hull space.
        new Quaterniond(attitude).conjugate().transform(worldForward);
        // Back to angles in hull space; with a level hull, yaw 30 and pitch 10 come back as 30 and
        // 10, and yaw 100 is clamped to 80.
        float localYaw = (float) Math.toDegrees(Math.atan2(worldForward.x, -worldForward.z));
        float localPitch = (float) Math.toDegrees(Math.atan2(-worldForward.y,
                Math.hypot(worldForward.x, worldForward.z)));
        return new HeadLook(Mth.clamp(localYaw, -80.0f, 80.0f),
                Mth.clamp(localPitch, -65.0f, 65.0f));
    }

    /**
     * Computes the rider's eye, neck and up direction in world space for the given submarine pose
     * and camera look.
     */
    public static CameraAnchor cameraAnchor(Vec3 rider, Vec3 attachment, double appearanceScale,
                                            float yaw, float pitch, float bank,
                                            float cameraYaw, float cameraPitch) {
        double scaledPixelsPerModelUnit = Math.max(0.01, appearanceScale) * 0.9375;
        // Camera yaw is taken relative to the hull yaw, then run through the same hull-space
        // conversion as the rendered head.
        HeadLook look = headLook(relativeAttitude(pitch, bank), Mth.wrapDegrees(cameraYaw - yaw), cameraPitch);
        // Rotate the eye offset with the head before adding it to the head pivot.
        Vector3d viewOffset = new Vector3d(CAMERA_EYE_FROM_HEAD.x, CAMERA_EYE_FROM_HEAD.y, CAMERA_EYE_FROM_HEAD.z);
        // Applies the head's own rotation, -pitch about X and -yaw about Y, to the 4-pixel eye
        // offset.
        new Quaterniond().rotationZYX(0.0, Math.toRadians(-look.yaw), Math.toRadians(-look.pitch))
                .transform(viewOffset);
        // Pixels to blocks: at scale 1 with a level look, (0, 28, 0) × 0.9375 / 16 gives (0,
        // 1.640625, 0).
        Vec3 modelEye = HEAD_PIVOT.add(viewOffset.x, viewOffset.y, viewOffset.z).scale(scaledPixelsPerModelUnit / 16.0);
        // Body origin: the rider's position with the attachment point turned by hull yaw only.
        Vec3 bodyOrigin = rider.subtract(attachment)
                .add(SubmarinePose.transform(attachment, yaw, 0.0f, 0.0f));
        // Eye and neck are placed relative to the attachment point and turned by the full yaw,
        // pitch and bank, so the attitude pivots about the attachment.
        return new CameraAnchor(
                bodyOrigin.add(SubmarinePose.transform(modelEye.subtract(attachment), yaw, pitch, bank)),
                bodyOrigin.add(SubmarinePose.transform(HEAD_PIVOT.scale(scaledPixelsPerModelUnit / 16.0)
                        .subtract(attachment), yaw, pitch, bank)),
                SubmarinePose.transform(new Vec3(0.0, 1.0, 0.0), yaw, pitch, bank));
    }

    /**
     * Rotates the biped pivot by the attitude and returns its displacement, x as rotated minus
     * original and y, z as original minus rotated; a level hull gives zero. capture stores it as
     * the biped translation.
     */
    static Vec3 hipCompensation(Quaterniond attitude, Vec3 pivot) {
        Vector3d actual = attitude.transform(new Vector3d(pivot.x, pivot.y, pivot.z));
        return new Vec3(actual.x - pivot.x, pivot.y - actual.y, pivot.z - actual.z);
    }

    /**
     * Writer paired with frame(): both pick the same store by the state's class.
     */
    static void setFrame(AvatarRenderState state, Frame frame) {
        if (state instanceof HumanoidPlayerGeoRenderState gecko) {
            gecko.addGeckolibData(GECKO_FRAME, frame);
        } else {
            state.setRenderData(FRAME, frame);
        }
    }

    /**
     * Returns NONE when the state holds no frame.
     */
    static Frame frame(AvatarRenderState state) {
        if (state instanceof HumanoidPlayerGeoRenderState gecko) {
            Frame frame = gecko.getGeckolibData(GECKO_FRAME);
            return frame == null ? NONE : frame;
        }
        return state.getRenderDataOrDefault(FRAME, NONE);
    }

    static boolean mounted(AvatarRenderState state) {
        return frame(state).mounted;
    }

    /**
     * Returns false when unmounted, leaving the stack untouched; otherwise turns the model to 180
     * minus the captured hull yaw.
     */
    static boolean applyOuterRotation(HumanoidPlayerGeoRenderState state, PoseStack poses) {
        if (!mounted(state)) return false;
        // Rotate the model to the captured hull yaw.
        poses.mulPose(Axis.YP.rotationDegrees(180.0f - state.bodyRot));
        return true;
    }

    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
        Frame frame = frame(state);
        // Unmounted states leave every bone as the animation set it.
        if (!frame.mounted) return;
        // The whole biped takes the hull attitude plus the hip translation, with any animated
        // scale reset.
        snapshots.ifPresent("biped", bone -> bone
                .setRotation((float) frame.rotation.x, (float) frame.rotation.y, (float) frame.rotation.z)
                .setTranslation((float) frame.translation.x, (float) frame.translation.y, (float) frame.translation.z)
                .setScale(1.0f, 1.0f, 1.0f));

        // Seated legs, and the head following the rider's look.
        pose(snapshots, "bipedRightLeg", 90.0f, -8.0f, 4.0f);
        pose(snapshots, "bipedLeftLeg", 90.0f, 8.0f, -4.0f);
        // Head angles are negated from the captured look; headwear resets to zero.
        pose(snapshots, "bipedHead", -frame.lookPitch, -frame.lookYaw, 0.0f);
        pose(snapshots, "bipedHeadwear", 0.0f, 0.0f, 0.0f);
        // An authored action, item use or attack keeps its own body and arm pose.
        if (HumanoidWeaponAnimations.ownsAuthoredAction(state.weaponInput())
                || state.weaponInput().compatibilityAbilityActive()
                || state.isUsingItem || state.attackTime > 0.0f) return;

        // Both arms hold the controls and shift with the steering side.
        float side = frame.steering;
        // Only reached when no action owns the body; body rotation is reset.
        pose(snapshots, "bipedBody", 0.0f, 0.0f, 0.0f);
        // With steering side 1 the right arm gets x 73, z -2 and the left arm x 59, z 16; side 0
        // gives 66 and ±9.
        pose(snapshots, "bipedRightArm", 66.0f + side * 7.0f, -5.0f, -9.0f + side * 7.0f);
        pose(snapshots, "bipedLeftArm", 66.0f - side * 7.0f, 5.0f, 9.0f + side * 7.0f);
        // Held-item bones are reset to zero so they follow the posed arms.
        for (String item : new String[]{"rightNormal", "leftNormal", "rightSmall", "leftSmall",
                                        "rightItem", "leftItem"}) {
            pose(snapshots, item, 0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Takes degrees and converts them to radians, resetting translation and scale; bones missing
     * from the model are skipped.
     */
    private static void pose(BoneSnapshots snapshots, String name, float x, float y, float z) {
        snapshots.ifPresent(name, bone -> bone.setTranslation(0.0f, 0.0f, 0.0f).setScale(1.0f, 1.0f, 1.0f)
                .setRotation(x * Mth.DEG_TO_RAD, y * Mth.DEG_TO_RAD, z * Mth.DEG_TO_RAD));
    }
}
