package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.util.Arrays;

/**
 * Pure attach queries: which bone a hit rides, which chain it belongs to, where along it, and how far off.
 *
 * All inputs are in the trace frame, the frame the {@code segments3D} records live in.
 */
public final class BlutVeneAttach {

    /** Chain depth, struck branch first. */
    public static final int CHAIN = 5;

    /** A hit's host, pinned once. */
    public record Attachment(
            int branch,          // nearest centre-line branch
            float arc,           // arc along it
            int hub,             // the tree root its chain terminates at
            float distance,      // from the impact to the centre line
            int[] chainBranches, // the whole chain, branch first → root
            float[] chainArcs    // arc of each chain branch (root-ward walk), aligned with chainBranches
    ) {
        public int chainLength() {
            return chainBranches.length;
        }
    }

    private BlutVeneAttach() {}

    /**
     * Body local space → the BVRT trace frame the attach data lives in. X and Z are negated, Y is kept.
     */
    public static float[] bodyToTraceFrame(float localX, float localY, float localZ) {
        // Negating X and Z is a half-turn about Y; applying it twice returns the input.
        return new float[]{-localX, localY, -localZ};
    }

    /**
     * Where an impact lands: nearest bone, the arc to it, the chain it rides root-ward, and the residual miss.
     * Brute force over every trace-frame segment; returns null when there are none.
     */
    public static Attachment attach(BlutVeneData data, float x, float y, float z) {
        float[] s3 = data.segments3DRaw();
        int bestBranch = -1;
        float bestArc = 0.0F;
        float bestDistSq = Float.MAX_VALUE;
        // The guard i + 7 reads a whole eight-float record, so a trailing partial record is
        // skipped.
        for (int i = 0; i + 7 < s3.length; i += BlutVeneData.SEGMENT3D_FLOATS) {
            float ax = s3[i], ay = s3[i + 1], az = s3[i + 2];
            float dx = s3[i + 3] - ax, dy = s3[i + 4] - ay, dz = s3[i + 5] - az;
            float l2 = dx * dx + dy * dy + dz * dz;
            // A zero-length bone would divide by zero; the tiny floor makes t zero and the bone
            // act as its start point.
            if (l2 <= 0.0F) l2 = 1.0e-9F;
            // t is the projection of the impact onto the bone, clamped so the nearest point stays
            // between its ends.
            float t = Math.clamp(((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / l2, 0.0F, 1.0F);
            float qx = ax + dx * t - x, qy = ay + dy * t - y, qz = az + dz * t - z;
            float d2 = qx * qx + qy * qy + qz * qz;
            if (d2 < bestDistSq) {
                bestDistSq = d2;
                bestBranch = (int) s3[i + 7]; // nearest bone's branch …
                // Arc at the nearest point is the bone's stored start arc plus t times its length;
                // t = 0.5 on a 2-long bone starting at arc 3 gives 4.
                bestArc = s3[i + 6] + t * (float) Math.sqrt(l2); // … carrying its own along-arc
            }
        }
        // Still -1 only when there was no complete segment record.
        if (bestBranch < 0) return null;
        // Walk the branch's chain root-ward, up to CHAIN entries.
        float[] br = data.branchesRaw();
        int[] chainB = new int[CHAIN];
        float[] chainA = new float[CHAIN];
        int n = 0;
        chainB[n] = bestBranch;
        chainA[n++] = bestArc;
        int c = bestBranch;
        // A negative parent marks a root; the walk also stops after CHAIN entries, so a deep
        // branch reports the hub of the fifth link, not of the true root.
        while (n < CHAIN && br[c * BlutVeneData.BRANCH_FLOATS] >= 0.0F) {
            chainB[n] = (int) br[c * BlutVeneData.BRANCH_FLOATS];
            // Each later entry carries the arc stored on the branch just left, its position along
            // the parent.
            chainA[n++] = br[c * BlutVeneData.BRANCH_FLOATS + 1];
            c = chainB[n - 1];
        }
        // c is the last branch walked, so the hub comes from the chain's end.
        int hub = (int) br[c * BlutVeneData.BRANCH_FLOATS + 2];
        return new Attachment(bestBranch, bestArc, hub, (float) Math.sqrt(bestDistSq),
                Arrays.copyOf(chainB, n), Arrays.copyOf(chainA, n));
    }
}
