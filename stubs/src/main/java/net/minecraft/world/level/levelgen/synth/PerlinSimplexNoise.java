// Stand-in for the host (net.minecraft.world.level.levelgen.synth): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.synth;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

/** Octaves of two-dimensional gradient noise, each half the scale and half the weight of the one before. */
public final class PerlinSimplexNoise {
    private final List<ImprovedNoise> octaves = new ArrayList<>();

    public PerlinSimplexNoise(RandomSource random, int octaves) {
        for (int i = 0; i < octaves; i++) {
            this.octaves.add(new ImprovedNoise(random));
        }
    }

    /** The value at x and z; the flag is accepted for the callers and does not change the value in the stand-in. */
    public double getValue(double x, double z, boolean useNoiseOffsets) {
        double total = 0.0;
        double scale = 1.0;
        for (ImprovedNoise octave : octaves) {
            // Each octave is gradient noise sampled at y 0; Minecraft's PerlinSimplexNoise uses
            // simplex noise octaves.
            total += octave.noise(x * scale, 0.0, z * scale) / scale;
            scale *= 0.5;
        }
        return total;
    }
}
