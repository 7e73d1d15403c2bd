package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.util.Arrays;

/**
 * One entity's hit ring and the float buffers it packs into.
 *
 * Slot records:
 *   hitA  = {startAt, strength, nearArc, active} — nearArc is the impact's arc along its nearest branch.
 *   hitB  = {impact x, y, z in trace coordinates, hub}
 *   hitC  = {chainBranch, chainArc × CHAIN, spread, unused}, root-ward from the struck branch.
 */
public final class BlutVeneHitRing {

    public static final int A_FLOATS = 48;
    public static final int B_FLOATS = 48;
    public static final int C_FLOATS = 144;

    public record Hit(
            float start,
            float strength,
            float spread,
            float restX,
            float restY,
            float restZ,
            BlutVeneAttach.Attachment attach
    ) {

        public float end() {
            return start + BlutVeneTiming.life(strength);
        }
    }

    /**
     * Twelve slots, matching the 48-float A and B buffers at four floats per slot and C at twelve
     * per slot.
     */
    private final Hit[] slots = new Hit[12];
    private int cursor;

    public void add(Hit hit) {
        if (hit == null || hit.attach() == null) return;
        // When full, the oldest hit is overwritten.
        slots[cursor % slots.length] = hit;
        cursor = (cursor + 1) % slots.length;
    }

    public boolean active(float now) {
        for (Hit hit : slots) {
            // A hit counts as active up to one second before its start as well as until its end.
            if (hit != null && now <= hit.end() && now >= hit.start() - 1.0F) return true;
        }
        return false;
    }

    public float latestEnd() {
        // Negative infinity for an empty ring, so the tick sweep drops it.
        float end = Float.NEGATIVE_INFINITY;
        for (Hit hit : slots) {
            if (hit != null) end = Math.max(end, hit.end());
        }
        return end;
    }

    public void clear() {
        Arrays.fill(slots, null);
        cursor = 0;
    }

    public int size() {
        int n = 0;
        for (Hit hit : slots) {
            if (hit != null) n++;
        }
        return n;
    }

    /** Pack the ring for one frame. Empty or expired slots are zero apart from their chain entries, which are -1. */
    public void pack(float now, float[] a, float[] b, float[] c) {
        Arrays.fill(a, 0.0F);
        Arrays.fill(b, 0.0F);
        Arrays.fill(c, 0.0F);
        for (int i = 0; i < slots.length; i++) {
            // Empty chain levels as -1, never 0: 0.0 is a valid branch.
            for (int j = 0; j < BlutVeneAttach.CHAIN; j++) c[i * 12 + j * 2] = -1.0F; // slot = 2+2*CHAIN floats
            Hit hit = slots[i];
            // Expired hits keep their slot but pack as zero, so active is 0 for them.
            if (hit == null || now > hit.end()) continue;
            BlutVeneAttach.Attachment at = hit.attach();
            a[i * 4] = hit.start();
            a[i * 4 + 1] = hit.strength();
            a[i * 4 + 2] = at.arc();
            a[i * 4 + 3] = 1.0F;
            b[i * 4] = hit.restX();
            b[i * 4 + 1] = hit.restY();
            b[i * 4 + 2] = hit.restZ();
            b[i * 4 + 3] = at.hub();
            for (int j = 0; j < at.chainLength() && j < BlutVeneAttach.CHAIN; j++) {
                c[i * 12 + j * 2] = at.chainBranches()[j];
                c[i * 12 + j * 2 + 1] = at.chainArcs()[j];
            }
            // Spread sits after the CHAIN pairs, at offset 2 * CHAIN.
            c[i * 12 + 10] = hit.spread();
        }
    }
}
