package net.mcreator.bleachcraft.client.render.player;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Spring-driven wobble for release fur on the limbs listed in a {@link LimbSway.Spec}.
 *
 * <p>Each limb's lower end is tracked in world space; its smoothed acceleration, turned
 * into the limb's frame, pushes a damped spring whose state becomes a
 * {@link LimbSway.Shear} per bone.
 */
final class ReleaseFurJiggle {

    private static final float SUBSTEP = 1F / 120F;
    static final float INERTIA = 0.15F;
    static final float SPRING = 400F;
    static final float DAMPING = 30F;
    static final float MAX_RATE = 0.3F;
    static final float MAX_ACCELERATION = 40F;
    /** A longer pause than this resets the tracking instead of simulating across it. */
    private static final double GAP_SECONDS = 0.25D;
    /** Shifts at or below this length produce no deformer. */
    private static final float STILL_SHIFT = 0.0003125F;

    final LimbSway.Spec spec;

    /** {@code [dx, dz, velocity x, velocity z]} of the fur, by limb. */
    private final Map<LimbSway.Limb, float[]> state = new EnumMap<>(LimbSway.Limb.class);
    /** Last frame's lower-limb end and its smoothed velocity / acceleration, by limb. */
    private final Map<LimbSway.Limb, Vector3f> lastEnd = new EnumMap<>(LimbSway.Limb.class);
    private final Map<LimbSway.Limb, Vector3f> endVelocity = new EnumMap<>(LimbSway.Limb.class);
    private final Map<LimbSway.Limb, Vector3f> endAcceleration = new EnumMap<>(LimbSway.Limb.class);
    double lastSeconds = Double.NaN;

    ReleaseFurJiggle(LimbSway.Spec spec) {
        this.spec = spec;
        // Only limbs that have room get state. The other limbs are never simulated, and shift
        // returns zero for them.
        for (LimbSway.Limb limb : spec.room().keySet()) {
            state.put(limb, new float[4]);
            lastEnd.put(limb, new Vector3f());
            endVelocity.put(limb, new Vector3f());
            endAcceleration.put(limb, new Vector3f());
        }
    }

    /** A limb's turn in world space: the rig's model-to-world turn composed with the pose's limb bone. */
    private static Quaternionf worldTurn(HairPhysics.Rig rig, LimbSway.Limb limb) {
        return new Quaternionf(rig.worldFromModel()).mul(rig.bone(limb.frame));
    }

    /**
     * A limb's lower end in world space, with the model's joint offsets applied and {@code scale} applied
     * around the head pivot.
     */
    private static Vector3f endInWorld(HairPhysics.Rig rig, LimbSway.Limb limb, float scale) {
        Vector3f pivot = limb.frame.pivot;
        Vector3f end = new Vector3f(pivot.x, limb.bottom, 0)
                .sub(pivot).rotate(rig.bone(limb.frame)).add(pivot)
                .add(rig.offset(limb.frame));

        return end.sub(HairPhysics.HEAD_PIVOT).mul(scale).rotate(rig.worldFromModel()).add(rig.headWorld());
    }

    void advance(double seconds, HairPhysics.Rig rig, float scale) {
        double dt = seconds - this.lastSeconds;
        // Runs on the first call, when time goes backwards, or after a pause over GAP_SECONDS. It
        // starts tracking again from the current pose with zero velocity and acceleration, so
        // there is no spike from stale positions.
        if (Double.isNaN(this.lastSeconds) || dt < 0D || dt > GAP_SECONDS) {
            this.lastSeconds = seconds;
            for (LimbSway.Limb limb : this.state.keySet()) {
                this.lastEnd.get(limb).set(endInWorld(rig, limb, scale));
                this.endVelocity.get(limb).zero();
                this.endAcceleration.get(limb).zero();
            }
            return;
        }
        // A repeated timestamp would divide by zero below.
        if (dt == 0D) return;
        this.lastSeconds = seconds;

        float stride = (float) dt;
        // Exponential smoothing factor with a 0.06 s time constant, so it does not depend on frame
        // rate: at 60 fps (dt ≈ 0.0167) it is about 0.24, and at 20 fps (dt = 0.05) about 0.57.
        float toward = (1F - (float) Math.exp(-stride / 0.06F));
        // The 0.05 floor keeps a near-zero scale from blowing up the force.
        float inverseScale = 1F / Math.max(scale, 0.05F);

        for (Map.Entry<LimbSway.Limb, float[]> entry : this.state.entrySet()) {
            LimbSway.Limb limb = entry.getKey();
            float[] sway = entry.getValue();

            Vector3f end = endInWorld(rig, limb, scale);
            Vector3f velocity = new Vector3f(end).sub(this.lastEnd.get(limb)).div(stride);

            // A jump this large is a teleport, not motion; keep the previous velocity.
            if (end.distance(this.lastEnd.get(limb)) > 2F) velocity.set(this.endVelocity.get(limb));

            Vector3f nextVelocity = new Vector3f(this.endVelocity.get(limb)).lerp(velocity, toward);
            // The acceleration is taken from the smoothed velocity change, not the raw one, so
            // frame jitter is filtered twice.
            Vector3f targetAcceleration = new Vector3f(nextVelocity).sub(this.endVelocity.get(limb)).div(stride);

            this.endAcceleration.get(limb).lerp(targetAcceleration, toward);
            if (this.endAcceleration.get(limb).length() > MAX_ACCELERATION)
                this.endAcceleration.get(limb).normalize(MAX_ACCELERATION);

            this.endVelocity.get(limb).set(nextVelocity);
            this.lastEnd.get(limb).set(end);

            // The fur lags opposite to the end's acceleration, turned into the limb's own frame
            // and divided by scale, so a scaled player sways by the same amount in model units.
            Vector3f felt = new Vector3f(this.endAcceleration.get(limb)).mul(-INERTIA).rotate(worldTurn(rig, limb).conjugate()).mul(inverseScale);

            // Splits the frame into steps no longer than 1/120 s so the stiff spring (400) with
            // damping 30 stays stable; dt = 0.05 gives 6 substeps of about 0.0083 s each.
            int substeps = Math.max(1, (int) Math.ceil(stride / SUBSTEP));
            float dt2 = stride / substeps;

            for (int i = 0; i < substeps; i++) {
                sway[2] += (felt.x - SPRING * sway[0] - DAMPING * sway[2]) * dt2;
                sway[3] += (felt.z - SPRING * sway[1] - DAMPING * sway[3]) * dt2;
                // The rate is clamped inside every substep, so the spring can never whip the fur
                // faster than MAX_RATE per second.
                sway[2] = Math.clamp(sway[2], -MAX_RATE, MAX_RATE);
                sway[3] = Math.clamp(sway[3], -MAX_RATE, MAX_RATE);
                sway[0] += sway[2] * dt2;
                sway[1] += sway[3] * dt2;
            }
            // One NaN or infinity would persist in every later frame, so a non-finite state is
            // reset to rest.
            if (!Float.isFinite(sway[0] + sway[1] + sway[2] + sway[3])) Arrays.fill(sway, 0F);
        }
    }

    /** The fur's displacement (XZ) this frame, softly limited to the limb's room, ready for {@link LimbSway.Shear}. */
    Vector3f shift(LimbSway.Limb limb) {
        float[] sway = this.state.get(limb);
        float room = this.spec.room().getOrDefault(limb, 0F);
        if (sway == null || room <= 0F) return new Vector3f();

        float length = (float) Math.sqrt(sway[0] * sway[0] + sway[1] * sway[1]);
        if (length < 1e-7F) return new Vector3f();

        // Soft limit through tanh: small shifts pass through almost unchanged, and large ones
        // approach but never exceed room. With room 0.1 and length 0.1, the shown length is about
        // 0.076.
        float shown = room * (float) Math.tanh(length / room);
        return new Vector3f(sway[0] / length * shown, 0F, sway[1] / length * shown);
    }

    /** A shear deformer for every bone whose limb is visibly displaced, by bone name. */
    Map<String, HairPhysics.Deformer> deformers() {
        Map<String, HairPhysics.Deformer> out = new HashMap<>();
        this.spec.bones().forEach((bone, limb) -> {
            Vector3f shift = shift(limb);
            // Skips bones whose shift is imperceptible, so a resting limb adds no deformers.
            if (shift.length() <= STILL_SHIFT) return;

            float[] span = this.spec.span().get(bone);
            out.put(bone, span == null
                    ? new LimbSway.Shear(limb, shift, this.spec)
                    : new LimbSway.Shear(limb, shift, this.spec, span[0], span[1]));
        });
        return out;
    }

}
