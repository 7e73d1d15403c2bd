/*
 * Deterministic generator for vent smoke. forPosition hashes a block position into a seed, chooses
 * one of three kinds, and builds a Profile of timing and motion values. Profile.emissions turns a
 * game tick into particle offsets and velocities. All randomness comes from mix and unit, so the
 * same position and tick always give the same particles.
 */
package net.mcreator.bleachcraft.block;

import java.util.ArrayList;
import java.util.List;

final class HydrothermalVentPlume {
    enum Kind { GENTLE, FAST, DENSE }
    record Emission(double offsetX, double offsetZ, double velocityX, double velocityY, double velocityZ) {}
    record Profile(
            Kind kind,
            int interval,
            int phase,
            double rise,
            double spread,
            double drift,
            double bearing,
            double pulsePhase,
            double period,
            long seed
    ) {
        boolean emitsAt(long tick) {
            // Fires when tick mod interval equals phase; with interval 5 and phase 2, it fires on
            // ticks 2, 7, 12 and so on. floorMod keeps negative ticks in range.
            return Math.floorMod(tick, this.interval) == this.phase;
        }

        List<Emission> emissions(long tick) {
            if (!this.emitsAt(tick)) {
                return List.of();
            }
            double clock = tick;
            // Slow sine pulse whose period, 35 to 90, scales tick time; it swells the DENSE count
            // and rise speed together.
            double pulse = Math.sin(clock / this.period + this.pulsePhase);
            // DENSE emits 2 particles, or 3 while the pulse exceeds 0.55; the other kinds emit 1.
            int count = this.kind == Kind.DENSE ? 2 + (pulse > 0.55 ? 1 : 0) : 1;
            // Drift direction sways up to 0.4 radians around the bearing, on a cycle 1.7 times
            // slower than the pulse.
            double heading = this.bearing + Math.sin(clock / (this.period * 1.7) + this.pulsePhase) * 0.4;
            List<Emission> emissions = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Hashing seed, tick and index together gives each particle in the same tick its
                // own sample.
                long sample = mix(this.seed ^ tick * 0x9E3779B97F4A7C15L ^ i * -3335678366873096957L);
                // Maps the sample from [0, 1) to [-1, 1) for symmetric jitter.
                double jitterX = unit(sample) * 2.0 - 1.0;
                double jitterZ = unit(mix(sample)) * 2.0 - 1.0;
                emissions.add(new Emission(
                        jitterX * this.spread,
                        jitterZ * this.spread,
                        Math.cos(heading) * this.drift + jitterX * 0.0015,
                        this.rise * (1.0 + 0.18 * pulse) * (0.94 + unit(mix(sample + 1L)) * 0.12),
                        Math.sin(heading) * this.drift + jitterZ * 0.0015
                ));
            }
            return List.copyOf(emissions);
        }
    }

    private HydrothermalVentPlume() {}

    static Profile forPosition(long position) {
        long seed = mix(position ^ 0x6A09E667F3BCC909L);
        double selection = unit(seed);
        // Splits the unit value into about 40% GENTLE, 32% FAST and 28% DENSE.
        Kind kind = selection < 0.40 ? Kind.GENTLE : selection < 0.72 ? Kind.FAST : Kind.DENSE;
        return create(seed, kind);
    }

    static Profile create(long seed, Kind kind) {
        double variation = unit(mix(seed));
        // variation is in [0, 1), so GENTLE gets an interval of 4 to 6 ticks and the others 2 to
        // 3.
        int interval = kind == Kind.GENTLE ? 4 + (int) (variation * 3) : 2 + (int) (variation * 2);
        // Phase stays below interval, so every profile fires once per interval.
        int phase = (int) (unit(mix(seed + 1)) * interval);
        return new Profile(
                kind,
                interval,
                phase,
                switch (kind) {
                    // Upward speed per kind: GENTLE 0.025 to 0.045, FAST 0.105 to 0.17, DENSE
                    // 0.045 to 0.08. The same variation also sets interval and spread, so those
                    // values move together.
                    case GENTLE -> 0.025 + variation * 0.020;
                    case FAST -> 0.105 + variation * 0.065;
                    case DENSE -> 0.045 + variation * 0.035;
                },
                switch (kind) {
                    // Horizontal jitter radius: FAST is the narrowest and DENSE the widest.
                    case GENTLE -> 0.10 + variation * 0.12;
                    case FAST -> 0.05 + variation * 0.05;
                    case DENSE -> 0.18 + variation * 0.17;
                },
                0.001 + unit(mix(seed + 2)) * (kind == Kind.DENSE ? 0.008 : 0.004),
                unit(mix(seed + 3)) * Math.PI * 2.0,
                unit(mix(seed + 4)) * Math.PI * 2.0,
                35.0 + unit(mix(seed + 5)) * 55.0,
                seed
        );
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }

    private static long mix(long value) {
        // Alternating xor-shifts and multiplies scramble the bits, so neighbouring positions or
        // ticks give unrelated values.
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
