/*
 * Precomputes, once per mask, pattern and seed, four thresholds per texel from that texel's
 * lab-space position; the texture painter compares them with a Look every frame. Everything comes
 * from position and seed through an integer hash and trilinear value noise, so the same inputs
 * always give the same field. Arrays are indexed by texel number, in the mask's own texel order.
 */
package net.mcreator.bleachcraft.client.vizard;

/**
 * The per-texel values that drive one mask's look for one wearer: when each
 * texel breaks ({@link #s}), how late it pops when the mask is knocked off
 * ({@link #pop}), when it melts on release ({@link #dissolve}) and the height
 * the don front must pass to reveal it ({@link #h}).
 *
 * <p>The break order comes from {@link #orderAt}, the same value the hair
 * clipping reads, so hair and mask break along the same line.
 */
public final class VizardMaskField {

    /**
     * One frame of the mask: the don front's height (texels above it show), the
     * break amount, the fresh-fissure flash, the release dissolve and shatter
     * progress (0..1), the white arrival flash, the reiatsu tint and the time in
     * seconds.
     */
    public record Look(float front, float amount, float fresh, float dissolve, float shatter,
            float flash, int tint, double time) {
    }

    /** Break threshold per texel: the texel is gone once the break amount passes it. */
    final float[] s;
    /** Pop delay per texel, 0..1 of the knock-off. */
    final float[] pop;
    /** Release progress, 0..1, at which the texel melts away. */
    final float[] dissolve;
    /** Height of the texel against the don front. */
    final float[] h;

    /**
     * Reads each texel's lab position from the mask and fills all four arrays in one pass.
     */
    VizardMaskField(VizardMaskData.Mask mask, int pattern, float seed) {
        int n = mask.count();
        s = new float[n];
        pop = new float[n];
        dissolve = new float[n];
        h = new float[n];
        for (int t = 0; t < n; t++) {
            float x = mask.x(t), y = mask.y(t), z = mask.z(t);
            s[t] = orderAt(x, y, z, pattern, seed);
            // The knock-off starts at the face's centre and spreads out, a little unevenly.
            float r = (float) Math.sqrt(x * x + (y - 28f) * (y - 28f)) / 6f;
            pop[t] = Math.clamp(r * 0.8f + 0.2f * hash(x, y, z, seed + 0.5f), 0f, 1f);
            // The release melts the mask from the chin up, through noise.
            dissolve[t] = Math.clamp(0.6f * noise(x, y, z, seed + 0.25f)
                    + 0.4f * (y - 24f) / 8f, 0f, 1f);
            // The raw height is kept, so the don front is compared in lab units.
            h[t] = y;
        }
    }

    /** Hermite step from 0 at {@code edge0} to 1 at {@code edge1}. */
    static float smooth(float edge0, float edge1, float x) {
        float k = Math.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * The crack order of a point in lab units (1/16 block, head 24..32 high),
     * 0..1: the point is broken once the break amount exceeds it. Pattern 0
     * breaks from the wearer's left side, pattern 1 from the right, along a
     * ragged line set by the seed.
     */
    static float orderAt(float x, float y, float z, int pattern, float seed) {
        float side = pattern == 0 ? x : -x;
        // Across the face from the breaking side, with the jaw going a little before the brow.
        float sweep = (4f - side) / 8f + (32f - y) / 8f * 0.15f;
        return Math.clamp(sweep * 0.75f + 0.25f * noise(x, y, z, seed), 0f, 1f);
    }

    /** Smooth value noise, 0..1, on a two-unit lattice. */
    private static float noise(float x, float y, float z, float seed) {
        float fx = x / 2f, fy = y / 2f, fz = z / 2f;
        // Floor, rather than a cast, keeps negative coordinates on the lower lattice point.
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy), iz = (int) Math.floor(fz);
        float kx = fx - ix, ky = fy - iy, kz = fz - iz;
        float v = 0f;
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = c >> 1 & 1, dz = c >> 2 & 1;
            // The eight trilinear weights sum to 1, so the blend stays within the hash's 0..1
            // range.
            float w = (dx == 1 ? kx : 1 - kx) * (dy == 1 ? ky : 1 - ky) * (dz == 1 ? kz : 1 - kz);
            v += w * hash(ix + dx, iy + dy, iz + dz, seed);
        }
        return v;
    }

    /** A hash of a point and the seed, 0..1. */
    private static float hash(float x, float y, float z, float seed) {
        // Hashes the float bit patterns, so 0.0 and -0.0 hash differently; the lattice corners
        // passed in here are whole numbers.
        return mix(Float.floatToIntBits(x) * 73856093 ^ Float.floatToIntBits(y) * 19349663
                ^ Float.floatToIntBits(z) * 83492791 ^ Float.floatToIntBits(seed) * 0x9E3779B1);
    }

    private static float mix(int k) {
        k ^= k >>> 16;
        k *= 0x7FEB352D;
        k ^= k >>> 15;
        k *= 0x846CA68B;
        k ^= k >>> 16;
        // The top 24 bits over 2^24, so the result lies in [0, 1).
        return (k >>> 8) / 16777216f;
    }
}
