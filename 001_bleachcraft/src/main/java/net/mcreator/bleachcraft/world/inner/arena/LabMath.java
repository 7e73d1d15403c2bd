package net.mcreator.bleachcraft.world.inner.arena;

/**
 * Seeded helpers shared by the arena terrain generators:
 * <ul>
 *   <li>{@link Rng} — mulberry32 random number generator.</li>
 *   <li>{@link Noise} — value noise (bilinear + smoothstep) with octaves.</li>
 * </ul>
 */
public final class LabMath {

    private LabMath() {
    }

    /** FNV-1a 32-bit hash of a string, as an unsigned value. */
    public static long hashStr(String s) {
        // FNV-1a offset basis; each char is XORed in before multiplying by the FNV prime, wrapping
        // in 32 bits.
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h = imul(h, 0x01000193);
        }
        // Masks to an unsigned 32-bit range so negative int hashes come back as positive longs.
        return h & 0xFFFFFFFFL;
    }

    /** JS {@code seed | 0} (ToInt32). */
    public static int toInt32(long seed) {
        // Keeps only the low 32 bits, so seeds above 2^32 wrap, matching JavaScript's seed | 0.
        return (int) (seed & 0xFFFFFFFFL);
    }

    /** {@code Math.imul} (trivial in Java: {@code int *} wraps). */
    static int imul(int a, int b) {
        return a * b;
    }

    /** mulberry32 rng. */
    public static final class Rng {
        private int a;

        public Rng(long seed) {
            this.a = toInt32(seed);
        }

        public double next() {
            // The >>> shifts below are unsigned, as in JavaScript; using >> would change the
            // sequence.
            a += 0x6d2b79f5;
            int t = imul(a ^ (a >>> 15), 1 | a);
            t = t + imul(t ^ (t >>> 7), 61 | t) ^ t;
            // Masked to unsigned before dividing by 2^32, so the result is in [0, 1).
            return ((long) (t ^ (t >>> 14)) & 0xFFFFFFFFL) / (double) (1L << 32);
        }
    }

    /** Value-noise height field. */
    public static final class Noise {
        private final int seed;

        public Noise(long seed) {
            this.seed = toInt32(seed);
        }

        private double hash(int x, int z) {
            // Corner hash from the lattice coordinates and seed; the result is in [0, 1).
            int n = imul(x, 374761393) ^ imul(z, 668265263) ^ imul(seed, 1442695041);
            n = imul(n ^ (n >>> 13), 1274126177);
            return ((long) (n ^ (n >>> 16)) & 0xFFFFFFFFL) / (double) (1L << 32);
        }

        private static double s(double t) {
            // Smoothstep 3t^2 - 2t^3 eases the interpolation weights so the slope is zero at
            // lattice points.
            return t * t * (3 - 2 * t);
        }

        private double value(double x, double z) {
            // floor, not a cast, so negative coordinates map to the lower lattice cell.
            double fx = Math.floor(x);
            double fz = Math.floor(z);
            int xi = (int) fx;
            int zi = (int) fz;
            double xf = s(x - fx);
            double zf = s(z - fz);
            double a = hash(xi, zi);
            double b = hash(xi + 1, zi);
            double c = hash(xi, zi + 1);
            double d = hash(xi + 1, zi + 1);
            // This is bilinear interpolation of the four corners, expanded into one expression.
            return a + (b - a) * xf + (c - a) * zf + (a - b - c + d) * xf * zf;
        }

        /** {@code at(x, z)} with the defaults {@code scale = 16, octaves = 3}. */
        public double at(double x, double z) {
            return at(x, z, 16, 3);
        }

        /** Normalised sum of {@code octaves} noise layers at the given scale. */
        public double at(double x, double z, double scale, int octaves) {
            double t = 0;
            double amp = 1;
            double norm = 0;
            double f = 1 / scale;
            for (int o = 0; o < octaves; o++) {
                // The per-octave offsets keep the layers from sharing lattice points at the
                // origin.
                t += value(x * f + o * 17.3, z * f - o * 9.1) * amp;
                norm += amp;
                amp *= 0.5;
                f *= 2;
            }
            // Dividing by the amplitude total keeps the sum in [0, 1); with 3 octaves, norm is
            // 1.75.
            return t / norm;
        }
    }
}
