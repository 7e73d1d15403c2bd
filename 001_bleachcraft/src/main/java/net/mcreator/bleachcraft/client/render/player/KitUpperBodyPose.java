/*
 * Poses a humanoid player's upper body during kit M1 actions by writing a sampled action clip over
 * the walking gait's bones, then eases from the previously captured pose whenever the action or
 * the layering changes. decide runs per frame to latch or drop the gait layer from movement and
 * action state. apply then reads that result from the render state's kitGaitLayer flag, lays the
 * clip over, applies any running fade, and captures the final pose for the next fade. One instance
 * keeps latch timestamps and the last captured pose across frames, so it must be reused for the
 * same player.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;

import org.joml.Vector3f;

/**
 * Layers kit M1 upper-body gestures over the walking gait and fades from the previous pose
 * whenever the action or the layering changes.
 */
final class KitUpperBodyPose {

    /** Length of the blend from the previously captured pose. */
    static final double FADE_TICKS = 3.0;

    /** Travel time a remote player needs before the gait layer latches. */
    static final double ENTER_TICKS = 3.0;

    /** Grace after travel stops before the gait layer is dropped. */
    static final double LEAVE_TICKS = 2.0;

    /** Horizontal step above which a remote player counts as travelling. */
    static final double REMOTE_STEP = 0.05;

    /** Bones captured for the fade. */
    static final Set<String> BONES = ZanpakutoLocomotionPose.BONES;

    /** Bones that are only faded when the fade also covers the lower body. */
    private static final Set<String> LOWER_BODY = Set.of("biped", "bipedRightLeg", "bipedLeftLeg");

    /** Bones whose translation moves along with the gait's torso offset. */
    private static final Set<String> FOLLOWS_TORSO = Set.of("bipedBody", "bipedHead", "bipedRightArm", "bipedLeftArm");

    // Gait latch state.
    private boolean layered;
    /**
     * NaN means no travel run is being timed; the same holds for stillSince with stillness.
     */
    private double travelSince = Double.NaN;
    private double stillSince = Double.NaN;

    // Entry/exit transition state.
    private String key = "";
    /**
     * Action and layering seen on the previous frame, used to detect a change and pick the fade's
     * scope.
     */
    private boolean wasM1, wasLayered;
    /**
     * Bone poses captured at the end of the last apply, after layering and fading, so a fade
     * starts from what was actually shown.
     */
    private Map<String, Pose> last = Map.of();
    private Map<String, Pose> outgoing = Map.of();
    /**
     * Game time of that capture; a fade only uses it if it is under 2 ticks old.
     */
    private double lastAt = Double.NaN;
    /**
     * NaN while no fade is running.
     */
    private double fadeStart = Double.NaN;
    /**
     * When false, the fade skips the root and legs so the gait keeps driving them.
     */
    private boolean fadeLower;

    /**
     * True only for a humanoid render state whose kitGaitLayer flag is already set.
     */
    static boolean layersOverGait(GeoRenderState renderState) {
        return renderState instanceof HumanoidPlayerGeoRenderState humanoid && humanoid.kitGaitLayer;
    }

    /**
     * True for a gait-layerable action on a living, grounded, unmounted player out of water and
     * without an enhanced movement mode.
     */
    static boolean allowsGait(HumanoidWeaponAnimations.Input weaponInput,
            DefaultHumanoidLocomotion.Input input) {
        // Actions under a compatibility ability never layer over the gait.
        if (weaponInput == null || weaponInput.action() == null || weaponInput.compatibilityAbilityActive()) {
            return false;
        }
        if (!HumanoidWeaponAnimations.layersUpperBodyOverGait(weaponInput.action().name())) {
            return false;
        }
        // Grounded, on foot, dry and in no enhanced movement mode; any other case falls back to
        // the full action pose.
        return input != null && input.alive() && !input.passenger() && input.grounded()
                && !input.inWater() && !input.swimming()
                && DefaultHumanoidLocomotion.enhancedMovementMode(input.movementState())
                == DefaultHumanoidLocomotion.Mode.NONE;
    }

    /** Updates the gait latch: the local player latches at once, others after sustained travel. */
    boolean decide(
            AbstractClientPlayer player,
            HumanoidPlayerGeoRenderState state) {
        DefaultHumanoidLocomotion.Input locomotion = state.locomotionInput();
        double now = state.animationGameTime;
        // Only the client's own player can read its movement keys; every other player is judged by
        // how far it moved.
        boolean local = player instanceof LocalPlayer localPlayer
                && localPlayer == Minecraft.getInstance().player;
        boolean step = locomotion != null && locomotion.moving()
                && (local ? walkKeys((LocalPlayer) player) : locomotion.horizontalStep() > REMOTE_STEP);

        if (step) {
            // A game time earlier than the stored start also restarts the run, so a backwards time
            // jump cannot leave a stale start.
            if (Double.isNaN(travelSince) || now < travelSince) {
                travelSince = now;
            }
            stillSince = Double.NaN;
        } else {
            if (Double.isNaN(stillSince) || now < stillSince) {
                stillSince = now;
            }
            travelSince = Double.NaN;
        }
        if (allowsGait(state.weaponInput(), locomotion) && !PlayerFlightLocomotion.ownsPose(state)) {
            // A remote player who starts moving at tick 100 latches at tick 103; the local player
            // latches on the first moving frame.
            if (!layered && step) {
                layered = local || now - travelSince >= ENTER_TICKS;
            } else if (layered && !step) {
                // With stillness from tick 110, the layer holds through tick 111.x and drops at
                // 112, since 112 - 110 is not under 2.
                layered = now - stillSince < LEAVE_TICKS;
            }
        } else {
            // Losing eligibility or handing the pose to flight drops the latch at once, with no
            // grace period.
            layered = false;
        }
        return layered;
    }

    /** True while any movement key is held. */
    private static boolean walkKeys(LocalPlayer player) {
        if (player.input == null) {
            return false;
        }
        Input keys = player.input.keyPresses;
        return keys.forward() || keys.backward() || keys.left() || keys.right();
    }

    void apply(
            HumanoidPlayerGeoRenderState state,
            BoneSnapshots snapshots,
            Function<String, Animation> animations) {
        HumanoidWeaponAnimations.Input weaponInput = state.weaponInput();
        HumanoidWeaponAnimations.Action action = weaponInput.action();
        boolean m1Action = action != null && HumanoidWeaponAnimations.layersUpperBodyOverGait(action.name());
        // A guard pose in progress suppresses the layer even when the latch is set.
        boolean layered = m1Action && state.kitGaitLayer && state.guardInput == null;

        if (layered) {
            Animation clip = animations.apply(action.name());
            if (clip != null) {
                // Ticks since the action began, scaled by speed, at 20 ticks per second: start
                // 100, now 110 and speed 1.5 give 10 × 1.5 / 20 = 0.75 s, clamped to the clip's
                // length.
                double clipSeconds = Math.max(0.0, state.animationGameTime - action.startTick())
                        * action.speed() / 20.0;
                layOver(QuincyBowShootingPose.sample(clip, Math.min(clipSeconds, clip.length()), state, snapshots),
                        snapshots);
            }
        }

        // Start a fade from the last captured pose when the action or the layering changes.
        double now = state.animationGameTime;
        // Including the action token makes a repeat of the same action count as a change.
        String nowKey = action == null ? "" : weaponInput.actionToken() + ":" + action.name();
        if (!nowKey.equals(key) || layered != wasLayered) {
            boolean comingFromWeaponFree = (m1Action || action == null && wasM1 && wasLayered)
                    && !last.isEmpty() && now >= lastAt && now - lastAt < 2.0;
            if (comingFromWeaponFree) {
                outgoing = last;
                fadeStart = now;
                // Entering the layer fades the legs too, as does leaving it into another action;
                // switching between layered actions fades only the upper body.
                fadeLower = !wasLayered || !layered && action != null;
            } else {
                // Any other change cancels a running fade, so the new pose shows at once.
                fadeStart = Double.NaN;
            }
            key = nowKey;
            wasM1 = m1Action;
            wasLayered = layered;
        }
        if (!Double.isNaN(fadeStart)) {
            // Smoothstep over 3 ticks: 1 tick in gives 7/27 ≈ 0.26, so the old pose still weighs
            // about 0.74.
            float eased = smooth((now - fadeStart) / FADE_TICKS);
            // A game time before the fade's start ends it rather than extrapolating.
            if (eased >= 1.0F || now < fadeStart) {
                fadeStart = Double.NaN;
            } else {
                float fromWeight = 1.0F - eased;
                outgoing.forEach((name, pose) -> {
                    if (!fadeLower && LOWER_BODY.contains(name)) {
                        return;
                    }
                    // The head keeps its current rotation, matching layOver, which never
                    // overwrites head rotation.
                    snapshots.ifPresent(name, bone -> pose.blendInto(bone, fromWeight, name.equals("bipedHead")));
                });
            }
        }

        // Capture the current pose for the next transition's fade.
        if (m1Action || kitFamily(weaponInput.family())) {
            Map<String, Pose> captured = new HashMap<>();
            BONES.forEach(name -> snapshots.ifPresent(name, bone -> captured.put(name, Pose.capture(bone))));
            last = captured;
            lastAt = now;
        } else {
            // Clearing the capture means the next change starts no fade.
            last = Map.of();
        }
    }

    private static boolean kitFamily(HumanoidWeaponAnimations.Family family) {
        return family == HumanoidWeaponAnimations.Family.STARRK
                || family == HumanoidWeaponAnimations.Family.LOS_LOBOS_SWORDS
                || family == HumanoidWeaponAnimations.Family.TIBURON
                || family == HumanoidWeaponAnimations.Family.CLAWS || family == HumanoidWeaponAnimations.Family.UNARMED;
    }

    /**
     * Writes the sampled clip over {@code target}. Head rotations are kept, and torso-following
     * bones are shifted by the difference between the target's and the clip's body translation.
     */
    static void layOver(Map<String, BoneSnapshot> snapshots, BoneSnapshots target) {
        BoneSnapshot clipBody = snapshots.get("bipedBody");
        Vector3f bodyShift = new Vector3f();
        // bodyShift is the gait body translation minus the clip body translation. Gait Y 2 with
        // clip Y 0.5 gives 1.5, so the body lands on the gait's own translation. An arm sampled at
        // Y 0.2 lands at 1.7.
        target.ifPresent("bipedBody",
                gaitBody -> bodyShift.set(gaitBody.getTranslateX(), gaitBody.getTranslateY(), gaitBody.getTranslateZ()));
        if (clipBody != null) {
            bodyShift.sub(clipBody.getTranslateX(), clipBody.getTranslateY(), clipBody.getTranslateZ());
        }

        // Only bones present in both the sample and the target are written; scale and translation
        // are replaced outright rather than blended.
        snapshots.forEach((name, sample) -> target.ifPresent(name, bone -> {
            boolean follows = FOLLOWS_TORSO.contains(name);
            if (!name.equals("bipedHead") && !name.equals("bipedHeadwear")) {
                bone.setRotation(sample.getRotX(), sample.getRotY(), sample.getRotZ());
            }
            bone.setTranslation(
                    sample.getTranslateX() + (follows ? bodyShift.x : 0.0F),
                    sample.getTranslateY() + (follows ? bodyShift.y : 0.0F),
                    sample.getTranslateZ() + (follows ? bodyShift.z : 0.0F))
                    .setScale(sample.getScaleX(), sample.getScaleY(), sample.getScaleZ());
        }));
    }

    /**
     * Smoothstep of the clamped progress, 3p² − 2p³, so the ease starts and ends with zero slope.
     */
    private static float smooth(double progress) {
        float clamped = (float) Math.clamp(progress, 0.0, 1.0);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * A copy of one bone's rotation, translation and scale that outlives the snapshots it came
     * from.
     */
    private record Pose(float rotX, float rotY, float rotZ,
            float posX, float posY, float posZ, float scaleX, float scaleY, float scaleZ) {

        static Pose capture(BoneSnapshot bone) {
            return new Pose(bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getTranslateX(), bone.getTranslateY(), bone.getTranslateZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }

        /**
         * Weight is the share of this stored pose. With weight 0 the bone is unchanged, with
         * weight 1 translation and scale equal the stored values. Rotation is mixed by
         * ZanpakutoLocomotionPose.rotation with the same weight.
         */
        void blendInto(BoneSnapshot bone, float weight, boolean keepCurrentRotation) {
            if (!keepCurrentRotation) {
                Vector3f rotation = ZanpakutoLocomotionPose.rotation(bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                        rotX, rotY, rotZ, weight);
                bone.setRotation(rotation.x, rotation.y, rotation.z);
            }
            bone.setTranslation(
                    Mth.lerp(weight, bone.getTranslateX(), posX),
                    Mth.lerp(weight, bone.getTranslateY(), posY),
                    Mth.lerp(weight, bone.getTranslateZ(), posZ));
            bone.setScale(
                    Mth.lerp(weight, bone.getScaleX(), scaleX),
                    Mth.lerp(weight, bone.getScaleY(), scaleY),
                    Mth.lerp(weight, bone.getScaleZ(), scaleZ));
        }
    }
}
