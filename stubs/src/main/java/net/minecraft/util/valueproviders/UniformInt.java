// Stand-in for the host (net.minecraft.util.valueproviders): the members the mods call; not the real library.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** An int picked evenly from min to max, both included. */
public class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static UniformInt of(int min, int max) {
        if (max < min) {
            throw new IllegalArgumentException("max must be >= min, was " + min + " > " + max);
        }
        return new UniformInt(min, max);
    }

    @Override
    public int sample(RandomSource random) {
        return random.nextIntBetweenInclusive(min, max);
    }

    @Override
    public int getMinValue() {
        return min;
    }

    @Override
    public int getMaxValue() {
        return max;
    }
}
