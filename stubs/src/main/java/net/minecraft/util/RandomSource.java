// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, seeded or not. */
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime() ^ Double.doubleToLongBits(Math.random()));
    }

    static RandomSource create(long seed) {
        // The game's seeded source is its own class with more members, such as positional forks.
        // Here a java.util.Random does all the work, and fork seeds a new one from its next long.
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long newSeed) {
                random.setSeed(newSeed);
            }

            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public RandomSource fork() {
                return create(random.nextLong());
            }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    RandomSource fork();

    /** A number from origin (inclusive) to bound (exclusive). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    default double triangle(double mean, double spread) {
        return mean + spread * (nextDouble() - nextDouble());
    }

    default float triangle(float mean, float spread) {
        return mean + spread * (nextFloat() - nextFloat());
    }
}
