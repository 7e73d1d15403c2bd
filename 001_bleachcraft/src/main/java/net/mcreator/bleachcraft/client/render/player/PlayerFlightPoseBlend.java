/*
 * Keeps the previous frame's pose of six main bones and eases from that pose to the new one over
 * four ticks with a cosine curve whenever flight begins, ends or switches clip. apply must run
 * once per frame on the snapshots after animation. It records what it rendered so the next trigger
 * has a starting pose, and a time jump drops that memory.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationProcessor;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

/** Cross-fades the main bones when flight starts, stops or changes direction. */
final class PlayerFlightPoseBlend {
    private static final double DURATION = 4D;
    private static final String[] BONES = {"biped", "bipedBody", "bipedRightArm", "bipedLeftArm", "bipedRightLeg", "bipedLeftLeg"};

    /**
     * Poses written on the last call, keyed by bone; from is the copy taken when the current blend
     * started.
     */
    private Map<String, Pose> last = Map.of();
    private Map<String, Pose> from = Map.of();
    private String previousClip = "";
    private boolean wasFlying;
    private boolean blendRoot;
    private double started = Double.NEGATIVE_INFINITY;
    private double lastTime = Double.NaN;

    /** Whether the final floor-placement bridge must cover both active and still-blending states. */
    boolean needsFloorOriginBridge(double now) {
        return this.wasFlying || now - this.started < DURATION;
    }

    /** Applies blended TRS values to the bone snapshots. */
    void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots snapshots) {
        double now = state.animationGameTime;
        boolean flying = PlayerFlightLocomotion.ownsPose(state);
        ControllerState[] controllers = state.getGeckolibData(DataTickets.ANIMATION_CONTROLLER_STATES);
        String clip = controllers == null || controllers.length == 0 || controllers[0].animationPoint() == null
                ? "" : controllers[0].animationPoint().animation().name();

        // On the first call lastTime is NaN, so this reset also runs. When time runs backwards or
        // jumps by more than ten ticks, the stale poses are dropped and started goes to negative
        // infinity, which makes the weight 1.
        if (!Double.isFinite(lastTime) || now < lastTime || now - lastTime > 10D) {
            this.last = this.from = Map.of();
            this.started = Double.NEGATIVE_INFINITY;
        }
        if (flying != this.wasFlying || flying && !clip.equals(this.previousClip)) {
            this.from = this.last;
            this.started = now;
            // The root bone joins the blend only when flying starts or stops, not on a direction
            // change.
            this.blendRoot = flying != this.wasFlying;
        }

        if ((flying || this.wasFlying || now - this.started < DURATION) && controllers != null && controllers.length > 0
                && controllers[0].animationPoint() != null && controllers[0].transitionTime() >= 0D) {
            // Rebuild the snapshots from the current animation point alone, without the controller's own transition.
            ControllerState controller = controllers[0];
            AnimationProcessor.createBoneSnapshots(new ControllerState(controller.animationPoint(), null, -1D,
                    0, controller.additive(), null, controller.renderState(), controller.queryValues()), snapshots);
        }
        // Cosine ease from 0 to 1: one tick after a start the weight is 0.5 - 0.5 × cos(π/4) ≈
        // 0.15, two ticks gives 0.5, and four or more gives 1.
        double weight = 0.5D - 0.5D * Math.cos(Math.PI * Math.clamp((now - this.started) / DURATION, 0D, 1D));
        Map<String, Pose> rendered = new HashMap<>();
        for (String name : BONES) snapshots.ifPresent(name, bone -> {
            Pose target = Pose.capture(bone);
            Pose source = this.from.get(name);
            // The root is left unblended while flight geometry is present, since
            // PlayerFlightPosture then places the root from that geometry.
            Pose result = source != null && weight < 1D
                    && (!name.equals("biped") || this.blendRoot && state.flightGeometry == null)
                    ? source.blend(target, weight) : target;
            result.apply(bone);
            rendered.put(name, result);
        });
        // Only bones present in the snapshots are kept, so a bone missing now has no source pose
        // for the next blend.
        this.last = rendered;
        this.wasFlying = flying;
        this.previousClip = clip;
        this.lastTime = now;
    }

    /** Translation, rotation and scale of one bone. */
    private record Pose(float x, float y, float z, float rx, float ry, float rz,
                        float sx, float sy, float sz) {
        static Pose capture(BoneSnapshot bone) {
            return new Pose(bone.getTranslateX(), bone.getTranslateY(), bone.getTranslateZ(),
                    bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                    bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }

        Pose blend(Pose to, double weight) {
            float w = (float) weight;
            return new Pose(Mth.lerp(w, this.x, to.x), Mth.lerp(w, this.y, to.y),
                    Mth.lerp(w, this.z, to.z), angle(w, this.rx, to.rx),
                    angle(w, this.ry, to.ry), angle(w, this.rz, to.rz),
                    Mth.lerp(w, this.sx, to.sx), Mth.lerp(w, this.sy, to.sy),
                    Mth.lerp(w, this.sz, to.sz));
        }

        private static float angle(float weight, float from, float to) {
            // The difference is wrapped to its nearest equivalent in degrees so the rotation takes
            // the short way: from 170° to -170° the difference wraps to +20°, and half weight
            // gives 180° instead of 0°.
            return from + weight * Mth.wrapDegrees((to - from) * 57.295776F) * 0.017453292F;
        }

        void apply(BoneSnapshot bone) {
            bone.setTranslation(this.x, this.y, this.z).setRotation(this.rx, this.ry, this.rz)
                    .setScale(this.sx, this.sy, this.sz);
        }
    }
}
