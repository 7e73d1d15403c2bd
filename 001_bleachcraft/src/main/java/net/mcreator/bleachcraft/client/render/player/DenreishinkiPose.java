/*
 * Samples the phone animation named after the player's current action at the time elapsed since
 * that action began. The result is stored as per-bone transforms on the render state, which
 * DenreishinkiLayer draws from. Sampled body and arm bones are also blended into the player's own
 * bone snapshots, using weights from HeldDeviceArmMask. In first person, raised arms get an extra
 * forward and down offset scaled by reach. apply clears state.phonePose first, so a missing
 * action, model or animation leaves no stale pose behind.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.BoneSnapshots;

import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.minecraft.resources.Identifier;

/// Native Denreishinki render policy over the player-owned bone snapshots.
final class DenreishinkiPose {
    static final Identifier MODEL = Identifier.fromNamespaceAndPath(
            "bleachcraft", "phone_player");
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/item/denreishinki_phone.png");
    /**
     * Only these bone names are blended into the player skeleton; every other sampled bone only
     * reaches phonePose for the phone itself.
     */
    private static final Set<String> BODY = Set.of("bipedBody", "bipedRightArm", "bipedLeftArm",
            "rightNormal", "leftNormal", "rightItem", "leftItem");
    // First-person arm offsets, scaled by how far the arm is raised.
    static final float FP_FORWARD = -2f;
    static final float FP_DOWN = -2f;

    /**
     * Returns 0 for bones other than the two arms, otherwise a smoothstep over absolute pitch.
     * Example: a pitch of 65° gives progress (65 − 40) / 50 = 0.5 and fade 0.5·0.5·(3 − 1) = 0.5.
     * A pitch of 80° gives progress 0.8 and fade 0.64·1.4 = 0.896. Anything at 40° or below gives
     * 0, and anything at 90° or above gives 1.
     */
    private static float reach(String name, BoneSnapshot pose) {
        if (!name.equals("bipedRightArm") && !name.equals("bipedLeftArm")) return 0f;
        // Smoothstep from 40 to 90 degrees of arm pitch.
        float rotation = (float) Math.toRadians(40.0);
        float range = (float) Math.toRadians(50.0);
        // The absolute value treats forward and backward raises the same, and the clamp holds
        // pitches outside 40° to 90° at the ends.
        float progress = Math.clamp((Math.abs(pose.getRotX()) - rotation) / range, 0f, 1f);
        float fade = progress * progress * (3f - 2f * progress);
        return fade;
    }

    static void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots target) {
        state.phonePose = Map.of();
        DenreishinkiClient.Action action = state.phoneAction;
        if (action == null) return;
        BakedGeoModel model = GeckoLibResources.getBakedModels().getModel(MODEL);
        Animation animation = GeckoLibResources.getBakedAnimations()
                .getAnimation(MODEL, new Identifier[0], action.name());
        if (model.isMissingno() || animation == null) return;
        Map<String, BoneSnapshot> sampled = new java.util.HashMap<>();
        for (BoneAnimation track : animation.boneAnimations()) {
            // Snapshots are created only for animated bones that exist in the model; tracks naming
            // absent bones are dropped.
            model.getBone(track.boneName()).ifPresent(bone ->
                    sampled.put(track.boneName(), BoneSnapshot.create(bone)));
        }

        // Local animation time since the action started, in seconds.
        double elapsedTicks = Math.max(0.0, state.animationGameTime - action.startGameTime());
        // Minecraft runs 20 ticks per second, so 50 ticks become 2.5 s.
        double seconds = elapsedTicks / 20.0;
        // Looping wraps the time, so 2.5 s in a 2 s clip plays at 0.5 s. Non-looping clamps to the
        // length, holding the last frame. A zero-length clip takes the clamp branch and samples at
        // 0, avoiding a modulo by zero.
        seconds = action.looping() && animation.length() > 0 ? seconds % animation.length()
                : Math.min(seconds, animation.length());
        AnimationPoint point = AnimationPoint.createFor(animation, null, animation.loopType(), seconds);
        // Writes the sampled values into the snapshots in `sampled` through the name lookup; bones
        // with no entry resolve to empty and are not written.
        AnimationProcessor.createBoneSnapshots(new ControllerState(point, null,
                -1d, 0, false, null, state,
                new Reference2DoubleOpenHashMap<>()), name -> java.util.Optional.ofNullable(sampled.get(name)));
        HeldDeviceArmMask.Weights weights = HeldDeviceArmMask.phone(action.name(), seconds, animation.length());
        var timed = new java.util.HashMap<String, WearableIdleAnimation.Transform>();
        boolean fps = state.firstPerson();
        sampled.forEach((name, bone) -> {
            // Reach applies only in first person; in third person the arm offsets stay zero.
            float reach = fps ? reach(name, bone) : 0f;
            if (BODY.contains(name)) {
                // Negative weights are clamped to zero before blending the sampled bone into the
                // target snapshot.
                HeldDeviceArmMask.blend(target, name, Math.max(0.0, HeldDeviceArmMask.of(weights, name)), bone,
                        FP_FORWARD * reach, FP_DOWN * reach);
            }
            timed.put(name, new WearableIdleAnimation.Transform(bone.getTranslateX(), bone.getTranslateY(),
                    bone.getTranslateZ(), bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()));
        });
        // The immutable copy is what the layer reads while rendering.
        state.phonePose = java.util.Map.copyOf(timed);
    }
}
