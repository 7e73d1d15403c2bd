/*
 * Carries one published cloth frame with its profile, material and frame number, and links it to
 * the Latch that created it so a renderer can tell whether that owner has been retired. The latch
 * keeps only the newest submission and refuses frame numbers that go backwards.
 */
package net.mcreator.bleachcraft.client.render.cloth;

import java.util.Objects;

/** Immutable latest-wins cloth submission handed to the renderer. */
public final class ClothSubmission {
    private final ClothProfile profile;
    private final String materialId;
    private final ClothFrame frame;
    private final long frameId;
    private final long generation;
    private final Latch owner;

    private ClothSubmission(Latch owner, long frameId, ClothProfile profile, String materialId,
                            ClothFrame frame) {
        this.owner = owner;
        this.frameId = frameId;
        this.generation = owner.generation;
        this.profile = Objects.requireNonNull(profile);
        this.materialId = Objects.requireNonNull(materialId);
        // Frame is null when the latch was faulted at publish time.
        this.frame = frame;
    }

    public ClothProfile profile() { return profile; }
    public String materialId() { return materialId; }
    public ClothFrame frame() { return frame; }
    public long frameId() { return frameId; }
    public long generation() { return generation; }
    /**
     * Reads the owner's volatile flag, so it reflects a retire or fault-driven publish made after
     * this submission was created.
     */
    public boolean isActive() { return !owner.retired; }

    /** Publication owner for one generation; holds the latest submission and its fault/retire state. */
    static final class Latch {
        private final long generation;
        private volatile boolean retired;
        private boolean faulted;
        private ClothSubmission current;

        Latch(long generation) { this.generation = generation; }

        ClothSubmission publish(long frameId, ClothProfile profile, String materialId, ClothFrame frame) {
            // Frame ids may repeat but not decrease; a repeated id returns the existing submission
            // and ignores the new arguments.
            if (current != null && frameId < current.frameId) {
                throw new IllegalArgumentException("Cloth render frame moved backwards");
            }
            if (current == null || frameId != current.frameId) {
                // After a fault, the next new frame retires the latch and publishes an entry with
                // no frame.
                if (faulted) {
                    retired = true;
                    frame = null;
                }
                current = new ClothSubmission(this, frameId, profile, materialId, frame);
            }
            return current;
        }

        ClothSubmission current() { return current; }

        void fault() { faulted = true; }

        void retire() { retired = true; }
    }
}
