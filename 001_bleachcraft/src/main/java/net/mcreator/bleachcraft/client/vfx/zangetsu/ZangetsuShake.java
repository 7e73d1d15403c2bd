package net.mcreator.bleachcraft.client.vfx.zangetsu;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Proximity camera shake for impacts.
 *
 * <p>A bounded pool of impact <b>shakes</b>. Each impact calls {@link #add} with its
 * location, start time, amplitude and length. Each frame, {@link #apply} takes the
 * strongest decayed, distance-falloff contribution of every active shake (using the
 * camera's position) and applies one continuous yaw/pitch/roll camera jolt through
 * {@link ViewportEvent.ComputeCameraAngles}.
 *
 * <p>The overall strength is configured in {@link CombatImpactConfig}.
 */
public final class ZangetsuShake {
    /** Shake falls to zero at this distance from the impact (blocks). */
    static final double RADIUS = 24.0;
    /** Max simultaneous shakes; beyond this the oldest falls off. */
    private static final int MAX = 24;
    /**
     * Hard ceiling on the angular displacement of the combined camera shake (degrees),
     * applied after scaling by the {@code IMPACT_SHAKE_STRENGTH} config.
     */
    private static final double CAP_DEGREES = 3.5;

    /** One impact's shake. */
    private record Shake(Vec3 at, double startTick, float amp, float len) {
    }

    private static final List<Shake> SHAKES = new ArrayList<>();

    private ZangetsuShake() {
    }

    /** Register an impact shake. No-op if there's nothing to shake the camera with. */
    public static void add(Vec3 at, double startTick, float amp, float len) {
        // Zero or negative length is rejected here because length is later used as a divisor.
        if (at == null || amp <= 0.0f || len <= 0.0f) return;
        while (SHAKES.size() >= MAX) SHAKES.removeFirst();
        SHAKES.add(new Shake(at, startTick, amp, len));
    }

    static void clear() {
        SHAKES.clear();
    }

    static void apply(ViewportEvent.ComputeCameraAngles event, double now) {
        if (SHAKES.isEmpty()) return;

        // Drop finished shakes.
        SHAKES.removeIf(s -> (now - s.startTick()) / 20.0 > s.len());

        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        // Finished shakes are already pruned at this point, so disabling strength still lets the
        // pool drain.
        if (strength <= 0.0 || SHAKES.isEmpty()) return;

        // Amplitude at the viewer = max over shakes of decay(age) * falloff(distance) * amp.
        Vec3 eye = event.getCamera().position();
        double amp = 0.0;
        for (Shake s : SHAKES) {
            // Ticks are converted to seconds at 20 per tick. A shake whose start is still ahead of
            // now is skipped but kept in the pool.
            double age = (now - s.startTick()) / 20.0;
            if (age < 0.0) continue;
            double fall = Math.clamp(1.0 - eye.distanceTo(s.at()) / RADIUS, 0.0, 1.0);
            if (fall <= 0.0) continue;
            // k runs from 1 at the start to 0 at len seconds, so squaring keeps it non-negative
            // and fades fast at first. At half the length k is 0.5, giving a quarter of amp.
            double k = 1.0 - age / s.len(); // quadratic ease-out decay
            amp = Math.max(amp, s.amp() * k * k * fall);
        }
        // The largest single shake wins rather than a sum, so overlapping impacts never stack.
        if (amp <= 1.0e-5) return;

        // Single continuous sine-noise displacement, no smoothing filter.
        double degAmp = amp;
        // Hard global ceiling on how big the combined camera jolt can get — see CAP_DEGREES.
        double degrees = Math.min(CAP_DEGREES, Math.toDegrees(Math.atan(degAmp / 2.0)) * strength);
        // Yaw, pitch and roll use different frequencies and phases so the three axes never move in
        // step. Roll is scaled to 0.4 of the others.
        double w = (now / 20.0) * 32.0;
        event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
        event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
        event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
    }
}
