package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.state.ControllerState;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;

import net.mcreator.bleachcraft.movement.PlayerFlightGeometry;
import net.minecraft.util.Mth;

/** Tilts the model's root for forward flight, pivoting about the waist. */
final class PlayerFlightPosture {
    /** Waist height in model units above the root. */
    private static final float WAIST_Y = 12F;

    private float pitch;
    private float from;
    private float target;
    private double started;
    private double lastTime = Double.NaN;

    void apply(HumanoidPlayerGeoRenderState state, BoneSnapshots bones) {
        ControllerState[] controllers = state.getGeckolibData(DataTickets.ANIMATION_CONTROLLER_STATES);
        String clip = controllers == null || controllers.length == 0 || controllers[0].animationPoint() == null
                ? "" : controllers[0].animationPoint().animation().name();
        // Forward clips pitch the body; the change eases in over four ticks.
        float next = PlayerFlightLocomotion.ownsPose(state) ? targetPitch(clip) : 0F;
        // The eased pitch is still advanced when flight geometry overrides it, so the easing state
        // stays current.
        update(next, state.animationGameTime);
        if (state.flightGeometry != null) {
            this.pitch = state.flightGeometry.pitch();
            // Flight geometry overrides the pitch and lifts the root; the animated vertical
            // offset is kept only while an authored weapon action owns the pose.
            float lift = (float) (state.flightGeometry.lift() * 16D / (0.9375D * state.flightGeometryScale));
            bones.ifPresent("biped", root -> root.setTranslation(root.getTranslateX(), (HumanoidWeaponAnimations.ownsAuthoredAction(state.weaponInput()) ? root.getTranslateY() : 0F) + lift,
                    root.getTranslateZ()));
        }
        // With no pitch, the root and head are left as animated.
        if (Math.abs(this.pitch) < 1.0e-6F) return;
        // Pitch the root's full rotation, then shift it by the rotated waist vector so the waist stays in place.
        bones.ifPresent("biped", root -> {
            org.joml.Quaternionf incoming = new org.joml.Quaternionf().rotationZYX(root.getRotZ(), root.getRotY(), root.getRotX());
            // The pitch is applied on top of the animated rotation rather than added to the X
            // angle, which keeps the result right when the root is also yawed or rolled.
            org.joml.Vector3f rotation = new org.joml.Quaternionf().rotationX(this.pitch).mul(incoming)
                    .getEulerAnglesZYX(new org.joml.Vector3f());
            root.setRotation(rotation.x, rotation.y, rotation.z);
            org.joml.Vector3f offset = waistOffset(this.pitch, incoming, root.getScaleY());
            root.setTranslation(root.getTranslateX(), root.getTranslateY() + offset.y, root.getTranslateZ() + offset.z);
        });
        // Counter-rotate the head so the gaze stays level.
        bones.ifPresent("bipedHead", head -> head.setRotation(head.getRotX() - this.pitch,
                head.getRotY(), head.getRotZ()));
    }

    /** Retargets only when the target pitch changes; otherwise the current blend continues. */
    float update(float next, double now) {
        // Reset after a time jump.
        if (!Double.isFinite(this.lastTime) || now < this.lastTime || now - this.lastTime > 10D) {
            this.target = this.from = 0F;
            this.pitch = 0F;
            this.started = now;
        }
        // A target that changes mid-ease restarts from the current pitch, so there is no snap.
        if (next != this.target) {
            this.from = this.pitch;
            this.target = next;
            this.started = now;
        }
        float weight = (float) (0.5D - 0.5D * Math.cos(Math.PI * Math.clamp((now - this.started) / 4D, 0D, 1D)));
        this.pitch = Mth.lerp(weight, this.from, this.target);
        this.lastTime = now;
        return this.pitch;
    }

    /** Whether the body is currently pitched. */
    boolean needsFloorOriginBridge() {
        return Math.abs(this.pitch) > 1.0e-6F;
    }

    static float targetPitch(String clip) {
        return switch (clip) {
            case "flight_forward" -> PlayerFlightGeometry.forwardPitch(false);
            case "flight_forward_left", "flight_forward_right" -> PlayerFlightGeometry.forwardPitch(true);
            default -> 0F;
        };
    }

    /**
     * Waist offset for an unrotated root at unit scale.
     */
    static org.joml.Vector3f waistOffset(float pitch) {
        return waistOffset(pitch, new org.joml.Quaternionf(), 1F);
    }

    static org.joml.Vector3f waistOffset(float pitch, org.joml.Quaternionf incoming, float scaleY) {
        org.joml.Vector3f waist = incoming.transform(new org.joml.Vector3f(0F, WAIST_Y * scaleY, 0F));
        // The difference between the waist before and after pitching; adding it to the root keeps
        // the waist fixed in place.
        return new org.joml.Vector3f(waist).sub(new org.joml.Quaternionf().rotationX(pitch).transform(new org.joml.Vector3f(waist)));
    }
}
