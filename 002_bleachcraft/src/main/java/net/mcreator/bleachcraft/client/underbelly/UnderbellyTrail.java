package net.mcreator.bleachcraft.client.underbelly;

/** Deterministic particle trail along a path.
 *
 * <p>Slot {@code i} is born at {@code t0 + i / rate}, and all of its properties derive from
 * {@code hash(seed, i, ...)}, so any frame can be drawn from the time alone without keeping state.
 * There are two kinds of particle: streaks and small motes.</p> */
public final class UnderbellyTrail {

    private UnderbellyTrail() {
    }

    /** Writes the path's position at time {@code u} into {@code out}. */
    @FunctionalInterface
    public interface Path {
        void at(double u, double[] out);
    }

    /** Receives one particle's draw parameters: spawn, unit direction, length, thickness, phase,
     * opacity (0..1), hash-random, mote flag. */
    @FunctionalInterface
    public interface Sink {
        void put(double x, double y, double z, double dx, double dy, double dz,
                double length, double scale, double phase, double alpha, double shade, boolean mote);
    }

    /** One continuous source emitting between {@code t0} and {@code t1}. */
    public record Spec(Path path, double t0, double t1, double size, double seed,
                       double rate, double life, double motes, double spread, double drift) {

        public static Spec of(Path path, double t0, double t1, double scale, boolean giant, double seed) {
            return new Spec(path, t0, t1, scale * (giant ? 2.2D : 1.0D), seed,
                    giant ? 220.0D : 170.0D, 0.40D, 0.22D,
                    giant ? 0.32D : 0.20D, 1.40D);
        }
    }

    /** Deterministic hash of the values into [0,1). */
    static double hash(double... values) {
        int x = 0x811c9dc5;
        for (double v : values) {
            // Inputs are quantised to about a millionth, so values within one step hash alike. A
            // non-finite input counts as 0, and the long-to-int cast keeps only the low 32 bits.
            double f = Math.floor(v * 1.000003e6D);
            int fi = Double.isFinite(f) ? (int) (long) f : 0;
            x ^= fi;
            x *= 0x01000193;
            x ^= x >>> 13;
            x *= 0x5bd1e995;
        }
        // Dividing the unsigned 32-bit result by 2^32 keeps it in [0, 1).
        return Integer.toUnsignedLong(x ^ (x >>> 15)) / 4294967296.0D;
    }

    /** Emits every particle alive at time {@code t}. Returns the number emitted. */
    public static int emit(Spec spec, double t, Sink sink) {
        double rate = spec.rate();
        double life = spec.life();
        double size = spec.size();
        double seed = spec.seed();
        // 1.8 is the longest lifetime multiplier (motes reach 1.2 + 0.6), so every slot that might
        // still be alive falls in the window.
        double maxLife = life * 1.8D;
        // With rate 170 and life 0.4, at t = t0 + 1: i0 = ceil(0.28 * 170) = 48 and i1 = 170.
        // Before t0, i1 is negative and nothing is emitted.
        long i0 = Math.max(0L, (long) Math.ceil((t - maxLife - spec.t0()) * rate));
        // Births stop at t1, but slots already born still play out their lives.
        long i1 = (long) Math.floor((Math.min(t, spec.t1()) - spec.t0()) * rate);

        int put = 0;
        double[] point = new double[3];
        double[] prev = new double[3];
        for (long i = i0; i <= i1; i++) {
            double ti = spec.t0() + i / rate;
            // A distinct last argument per property gives each property its own value for the same
            // slot; about 22% of slots become motes.
            boolean mote = hash(seed, i, 1.0D) < spec.motes();
            double lifeI = life * (mote ? 1.2D + 0.6D * hash(seed, i, 2.0D)
                    : 0.6D + 0.8D * hash(seed, i, 2.0D));
            double age = t - ti;
            if (age < 0.0D || age > lifeI) continue;

            double phase = age / lifeI;
            spec.path().at(ti, point);
            // Backward difference over 0.02 gives the travel direction at the slot's birth time.
            spec.path().at(ti - 0.02D, prev);
            double dx = point[0] - prev[0];
            double dy = point[1] - prev[1];
            double dz = point[2] - prev[2];
            double dl2 = dx * dx + dy * dy + dz * dz;
            /* Skip slots where the path is not moving. */
            if (dl2 < 1.0e-8D) continue;
            double dl = Math.sqrt(dl2);
            dx /= dl;
            dy /= dl;
            dz /= dl;
            /* Horizontal side vector; falls back to +X when the direction is vertical. */
            double sx = -dz;
            double sy = 0.0D;
            double sz = dx;
            double sl2 = sx * sx + sz * sz;
            if (sl2 < 1.0e-6D) {
                sx = 1.0D;
                sy = 0.0D;
                sz = 0.0D;
            } else {
                double sl = Math.sqrt(sl2);
                sx /= sl;
                sz /= sl;
            }
            // Up is side x direction, completing a frame around the travel direction.
            double ux = sy * dz - sz * dy;
            double uy = sz * dx - sx * dz;
            double uz = sx * dy - sy * dx;
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            /* Normalise the up vector unless it is degenerate. */
            if (ul > 1.0e-9D) {
                ux /= ul;
                uy /= ul;
                uz /= ul;
            }
            // Nine discrete rows from -1 to 1 in steps of 0.25.
            double rowV = ((Math.floor(hash(seed, i, 3.0D) * 9.0D) - 4.0D) / 4.0D);
            double rowS = (hash(seed, i, 4.0D) - 0.5D) * 0.7D;
            // Spread widens from 55% to full over the first 0.12 of age.
            double s = spec.spread() * size * (0.55D + 0.45D * Math.min(1.0D, age / 0.12D));
            // Slots start 0.42 to 0.72 sizes behind the path point and drift back at spec.drift()
            // per unit of age.
            double back = -(0.42D + 0.30D * hash(seed, i, 5.0D)) * size
                    - spec.drift() * age;

            double cx = point[0] + ux * rowV * s + sx * rowS * s + dx * back;
            double cy = point[1] + uy * rowV * s + sy * rowS * s + dy * back;
            double cz = point[2] + uz * rowV * s + sz * rowS * s + dz * back;

            if (mote) {
                // Motes also rise 0.25 per unit of age.
                double mu = (hash(seed, i, 6.0D) - 0.5D) * s * 1.6D + 0.25D * age;
                double ms = (hash(seed, i, 7.0D) - 0.5D) * s * 1.2D;
                cx += ux * mu + sx * ms;
                cy += uy * mu + sy * ms;
                cz += uz * mu + sz * ms;
                sink.put(cx, cy, cz, dx, dy, dz, 0.0D,
                        size * (0.040D + 0.050D * hash(seed, i, 8.0D)) * (1.0D - 0.50D * phase),
                        phase, 1.0D, hash(seed, i, 9.0D), true);
                put++;
            } else {
                // 1 at birth, falling to 0 at age 0.07.
                double young = Math.max(0.0D, 1.0D - age / 0.07D);
                /* Lengths skew short with rare long streaks; both length and thickness shrink
                 * with age and flare while the particle is young. */
                double length = size * (0.18D + 1.25D * Math.pow(hash(seed, i, 10.0D), 2.2D))
                        * Math.pow(1.0D - phase, 0.75D) * (1.0D + 0.4D * young);
                double thickness = size
                        * (0.045D + 0.080D * Math.pow(hash(seed, i, 11.0D), 1.5D))
                        * (1.0D - 0.60D * phase) * (1.0D + 0.4D * young);
                /* Centre the streak on its spawn point. */
                cx -= dx * length * 0.5D;
                cy -= dy * length * 0.5D;
                cz -= dz * length * 0.5D;
                sink.put(cx, cy, cz, dx, dy, dz, length, thickness, phase,
                        Math.max(young, Math.pow(1.0D - phase, 4.0D) * 0.6D),
                        hash(seed, i, 12.0D), false);
                put++;
            }
        }
        return put;
    }
}
