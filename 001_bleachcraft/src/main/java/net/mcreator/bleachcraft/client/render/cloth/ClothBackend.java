package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Objects;

/**
 * Boundary between generic cloth diagnostics and one vendor backend. The concrete backend is
 * discovered reflectively so optional Physics Mod Pro can be absent without load-time link errors.
 */
public interface ClothBackend {
    enum Status {
        ACCEPTED,
        REJECTED_CONTACT,
        REJECTED_FIT,
        REJECTED_GEOMETRY,
        /**
         * Kept only for compatibility; the specific REJECTED_* values are preferred.
         */
        @Deprecated REJECTED,
        /** Executor/session fault. */
        FAULT
    }
    /** Validated work stamp for one simulation step. */
    record Step(long generation, long sequence, long simulationNanos,
                long capturedNanos, long capturedActiveNanos,
                long renderFrameId, long poseSequence, ClothPose pose, double dt) {
        public Step {
            Objects.requireNonNull(pose);
            // The step must use a fixed 1/60 s dt, and active capture time cannot exceed the
            // simulation time it belongs to.
            if (generation < 0L || sequence < 1L || simulationNanos < 0L
                    || capturedActiveNanos < 0L
                    || capturedActiveNanos > simulationNanos || !Double.isFinite(dt)
                    || Math.abs(dt - 0.016666666666666666) > 1.0e-10) {
                throw new IllegalArgumentException("Invalid cloth step stamp");
            }
        }
    }

    /** Work that actually happened. All counters are non-negative. */
    record WorkMetrics(long solverNanos, long preparationNanos, long copyNanos,
                       long contactNodes, long contactBudgetExhaustions) {
        public static final WorkMetrics ZERO = new WorkMetrics(0L, 0L, 0L, 0L, 0L);

        public WorkMetrics {
            if (solverNanos < 0L || preparationNanos < 0L || copyNanos < 0L
                    || contactNodes < 0L || contactBudgetExhaustions < 0L) {
                throw new IllegalArgumentException("Negative cloth work metric");
            }
        }
    }

    record Completion(Step source, ClothFrame frame, Status status, String diagnostic,
                      WorkMetrics metrics, ClothFrame baseline) {
        public Completion(Step source, ClothFrame frame, Status status, String diagnostic,
                          WorkMetrics metrics) {
            this(source, frame, status, diagnostic, metrics, null);
        }

        public Completion {
            Objects.requireNonNull(source); Objects.requireNonNull(status);
            Objects.requireNonNull(diagnostic); Objects.requireNonNull(metrics);
            // Geometry and status must agree: every accepted completion has a frame and no
            // rejected or faulted one has.
            if ((status == Status.ACCEPTED) != (frame != null)) {
                throw new IllegalArgumentException("Only accepted cloth completions carry geometry");
            }
            if (baseline != null && status != Status.ACCEPTED) {
                throw new IllegalArgumentException("Only accepted cloth completions carry a fitted baseline");
            }
        }
    }

    default boolean enabled() { return true; }
    /** Creates a cloth session for the given profile and initial pose. */
    ClothBackend.Session create(ClothProfile profile, ClothPose initialPose);

    interface Session extends AutoCloseable {
        /** Hands a step from the render thread to the cloth session. */
        default boolean trySubmit(Step step) {
            // Sessions that do not override this are synchronous only and cannot be driven by
            // submit and poll.
            throw new UnsupportedOperationException("Asynchronous cloth session required");
        }

        /** Returns a finished completion, if any. */
        default Completion pollCompleted() {
            throw new UnsupportedOperationException("Asynchronous cloth session required");
        }

        /** Begin teardown without waiting for normal executor work. */
        default void requestClose() { close(); }

        /** Executor has actually closed. Immutable completions may still be retained. */
        default boolean isClosed() { return false; }

        /** Executor/native resources may still be live even though this specific request was answered. */
        default boolean isQuarantined() { return false; }
        /** Legacy synchronous path. */
        @Deprecated default void step(ClothPose pose, double dt) {
            throw new UnsupportedOperationException("Use ClothCoordinator");
        }
        @Deprecated default ClothFrame snapshot(ClothPose pose) {
            throw new UnsupportedOperationException("Use immutable completions");
        }
        default String diagnostic() { return "fitting garment"; }
        default long contactNodes() { return 0L; }
        default long contactBudgetExhaustions() { return 0L; }
        @Override void close();
    }
}
