// Stand-in for the host (net.minecraft.world.level.levelgen.synth): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;

/**
 * Octaves of gradient noise: octave i (from the first octave, a power of two as scale) is weighted by its amplitude;
 * the value is the mean of two such sums at slightly different scales.
 */
public final class NormalNoise {
    private final List<ImprovedNoise> first = new ArrayList<>();
    private final List<ImprovedNoise> second = new ArrayList<>();
    private final NoiseParameters parameters;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        this.parameters = parameters;
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            first.add(new ImprovedNoise(random));
        }
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            second.add(new ImprovedNoise(random));
        }
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    public double getValue(double x, double y, double z) {
        // The two sums are halved in this stub; Minecraft's NormalNoise scales them by a factor
        // worked out from the octave range, so the values differ in spread.
        return (sum(first, x, y, z) + sum(second, x * 1.0181268882175227, y * 1.0181268882175227, z * 1.0181268882175227)) * 0.5;
    }

    private double sum(List<ImprovedNoise> octaves, double x, double y, double z) {
        double total = 0.0;
        double frequency = Math.pow(2.0, parameters.firstOctave());
        for (int i = 0; i < octaves.size(); i++) {
            double amplitude = parameters.amplitudes().get(i);
            if (amplitude != 0.0) {
                total += amplitude * octaves.get(i).noise(x * frequency, y * frequency, z * frequency);
            }
            frequency *= 2.0;
        }
        return total;
    }

    /** The first octave and each octave's amplitude. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)).apply(instance, NoiseParameters::new));
    }
}
