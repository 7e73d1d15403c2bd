/*
 * Blends completed cloth simulation samples onto the per-frame skeletal baseline. accept turns
 * each newer sample of the matching generation into coarse displacements from its baseline, held
 * in binding space by inverting that pose's binding transforms, and keeps it along with the one
 * before. present re-evaluates the baseline for the current pose and interpolates the two stored
 * displacements in time. It then moves them back through the current binding transforms, embeds
 * them onto render vertices, and scales them by a weight that fades with sample age and can be cut
 * by amplitude limits or validation. Once a fault is recorded, accept ignores input and present
 * returns FAULT.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Retains the previous and newest accepted simulation samples as displacements
 * in binding space and re-applies them to the baseline evaluated for each
 * presented frame, fading them out as they age.
 */
final class ClothPresentation {
    /**
     * A sample younger than 50 ms gets full target weight; the target then falls over FADE_NANOS
     * (100 ms) and reaches zero at 150 ms.
     */
    static final long FRESH_NANOS = 50_000_000L;
    /**
     * Playback time lags the presentation time by about one 60 Hz frame before interpolating
     * between samples.
     */
    private static final long DELAY_NANOS = 16_666_667L;
    static final long FADE_NANOS = 100_000_000L;

    enum Mode { PHYSICS, REDUCING, BASELINE, FAULT }

    record Sample(
            long generation,
            long sequence,
            long simulationNanos,
            long capturedActiveNanos,
            long capturedNanos,
            ClothPose pose,
            ClothFrame frame
    ) {}

    private record Accepted(Sample sample, float[] local) {}

    record Output(ClothFrame frame, Mode mode, float weight, long sourceSequence, long sourceAgeNanos,
                  double responseSquared, float maximumDisplacement, String reason) {}

    private final ClothProfile profile;
    private final long generation;
    private final ClothBaseline.Prepared prepared;
    /**
     * The two newest accepted samples; accept shifts accepted into previous before storing a new
     * one.
     */
    private Accepted previous, accepted;
    /**
     * First fault reason; later reasons are dropped.
     */
    private String fault;
    /**
     * Current displacement weight, starting at 0 so the first samples ramp in.
     */
    private float weight;
    private long lastPresentation = Long.MIN_VALUE;

    ClothPresentation(ClothProfile profile, long generation) {
        this.profile = profile;
        this.generation = generation;
        prepared = new ClothBaseline.Prepared(profile);
    }

    void fault(String reason) {
        if (fault == null) fault = reason;
    }

    void accept(Sample sample) {
        accept(sample, null);
    }

    /**
     * Samples are ignored after a fault, when they come from another generation, or when their
     * sequence is not above the newest accepted one. Without a captured baseline, one is evaluated
     * from the sample's pose, and an invalid result drops the sample without a fault.
     */
    void accept(Sample sample, ClothFrame capturedBaseline) {
        if (fault != null || sample == null || sample.generation() != generation
                || accepted != null && sample.sequence() <= accepted.sample.sequence()) return;
        var coarse = profile.simulationProfile();
        if (sample.frame().vertexCount() != coarse.vertices().size()) {
            fault("completed simulation has the wrong topology"); return;
        }
        float[] base;
        if (capturedBaseline == null) {
            ClothBaseline.Result r = prepared.coarse().evaluate(sample.pose());
            if (!r.valid()) return;
            base = r.positions();
        } else {
            if (capturedBaseline.vertexCount() != coarse.vertices().size()) {
                fault("wrong source baseline topology"); return;
            }
            base = capturedBaseline.positions();
        }
        float[] local = sample.frame().positions();
        var coarseGeometry = prepared.coarse().geometry();
        var transforms = coarseGeometry.bindingTransforms(sample.pose());
        // Inverting the sample pose's transforms expresses each displacement relative to its
        // binding, so present can reapply it under a later pose.
        for (Matrix4f transform : transforms) transform.invert();
        Vector3f delta = new Vector3f();
        for (int i = 0; i < coarse.vertices().size(); i++) {
            int j = i * 3;
            delta.set(local[j] - base[j], local[j + 1] - base[j + 1], local[j + 2] - base[j + 2]);
            transforms[coarseGeometry.bindingIndex(i)].transformDirection(delta);
            if (!delta.isFinite()) { fault("invalid completed binding displacement"); return; }
            local[j] = delta.x; local[j + 1] = delta.y; local[j + 2] = delta.z;
        }
        previous = accepted;
        accepted = new Accepted(sample, local);
    }

    Output present(ClothPose pose, long activeNanos) {
        if (fault != null) return new Output(null, Mode.FAULT, 0f, -1L, Long.MAX_VALUE, 0.0, 0f, fault);
        var surface = prepared.surface(pose);
        ClothBaseline.Result baseline = prepared.evaluate(pose, surface);
        if (!baseline.valid()) { fault(baseline.diagnostic()); return new Output(null, Mode.FAULT, 0f, -1L, Long.MAX_VALUE, 0.0, 0f, fault); }
        float[] base = baseline.positions();
        // The first presentation counts as zero elapsed time.
        long elapsed = lastPresentation == Long.MIN_VALUE ? 0L : Math.max(0L, activeNanos - lastPresentation);
        lastPresentation = activeNanos;
        long age = accepted == null ? Long.MAX_VALUE
                : Math.max(0L, activeNanos - accepted.sample.capturedActiveNanos());
        // Example: an age of 100 ms gives (100 - 50) / 100 = 0.5, smoothstep of 0.5 is 0.5, so the
        // target is 0.5.
        float target = age <= FRESH_NANOS ? 1f : age >= FRESH_NANOS + FADE_NANOS ? 0f
                : 1f - smooth((age - FRESH_NANOS) / (float) FADE_NANOS);
        // The weight drops to a lower target at once but rises by at most elapsed / 100 ms per
        // call, so a 16.67 ms frame raises it by about 0.167.
        weight = target < weight ? target : Math.min(target, weight + elapsed / (float) FADE_NANOS);
        if (accepted == null || weight <= 0f) {
            return new Output(new ClothFrame(base, prepared.geometry().normals(base)), Mode.BASELINE, 0f,
                    accepted == null ? -1L : accepted.sample.sequence(), age, 0.0, 0f, "");
        }
        float[] delta = new float[base.length];
        ClothProfile coarse = profile.simulationProfile();
        float[] moving = new float[coarse.vertices().size() * 3];
        var coarseGeometry = prepared.coarse().geometry();
        var transforms = coarseGeometry.bindingTransforms(pose);
        // With one sample its displacement is used as is; otherwise the lagged time gives a
        // clamped fraction between the two simulation times.
        float time = previous == null ? 1f
                : fraction(activeNanos - DELAY_NANOS, previous.sample.simulationNanos(), accepted.sample.simulationNanos());
        Vector3f point = new Vector3f();
        for (int i = 0; i < coarse.vertices().size(); i++) {
            int j = i * 3;
            float[] old = previous == null ? accepted.local : previous.local;
            point.set(mix(old[j], accepted.local[j], time), mix(old[j + 1], accepted.local[j + 1], time),
                    mix(old[j + 2], accepted.local[j + 2], time));
            transforms[coarseGeometry.bindingIndex(i)].transformDirection(point);
            moving[j] = point.x; moving[j + 1] = point.y; moving[j + 2] = point.z;
        }
        prepared.geometry().addEmbedded(moving, delta);
        float[] displayedCoarse = baseline.coarsePositions();
        // The amplitude limit may lower the weight actually applied below the fade weight.
        ClothSurface.AmplitudeLimit amplitude = surface.limitAmplitude(base, delta, weight, displayedCoarse, moving);
        float presentedWeight = amplitude.weight();
        float[] positions = base.clone();
        for (int i = 0; i < positions.length; i++) positions[i] += delta[i] * presentedWeight;
        // Displaced coarse positions are written back in place and drive the support vertices,
        // replacing their embedded displacement.
        if (displayedCoarse != null) {
            for (int i = 0; i < displayedCoarse.length; i++) displayedCoarse[i] += moving[i] * presentedWeight;
            prepared.geometry().writeCanonicalVertices(displayedCoarse, positions);
        }
        String invalid = surface.validateSecondary(positions, base,
                prepared.geometry().contactCertificate(pose, positions, displayedCoarse));
        // A failed validation shows the bare baseline and resets the weight, so later samples ramp
        // in again from zero.
        if (!invalid.isEmpty()) {
            positions = base;
            weight = 0f;
            presentedWeight = 0f;
        }
        // response sums squared displacement over every component and is later divided by the
        // render vertex count. vertex sums the three components of one vertex, so maximumSquared
        // ends as the largest squared vertex displacement.
        double response = 0.0, vertex = 0.0, maximumSquared = 0.0;
        for (int i = 0; i < positions.length; i++) {
            double sample = (double) positions[i] - base[i];
            response += sample * sample; vertex += sample * sample;
            if (i % 3 == 2) { maximumSquared = Math.max(maximumSquared, vertex); vertex = 0.0; }
        }
        // Reports the amplitude diagnostic only when it cut the weight and validation passed.
        if (presentedWeight + 1.0e-5 < weight && invalid.isEmpty()) invalid = amplitude.diagnostic();
        // PHYSICS needs a fresh sample at nearly full weight; any other weight above 1e-6 is
        // REDUCING.
        Mode mode = presentedWeight <= 1.0e-6 ? Mode.BASELINE
                : age <= FRESH_NANOS && presentedWeight >= 0.999f ? Mode.PHYSICS : Mode.REDUCING;
        return new Output(new ClothFrame(positions, prepared.geometry().normals(positions)), mode,
                presentedWeight, accepted == null ? -1L : accepted.sample.sequence(), age,
                response / profile.vertices().size(), (float) Math.sqrt(maximumSquared), invalid);
    }

    private static float fraction(long time, long before, long after) {
        // Equal or reversed sample times select the newer sample.
        return after <= before ? 1f : (float) Math.clamp((double) (time - before) / (after - before), 0.0, 1.0);
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }

    // Smoothstep easing for the fade-out curve.
    private static float smooth(float value) { return value * value * (3f - 2f * value); }
}
