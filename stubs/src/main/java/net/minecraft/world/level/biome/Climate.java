// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/** The climate values that pick biomes, kept as whole numbers (ten thousandths). */
public final class Climate {
    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * 10000.0F);
    }

    public static float unquantizeCoord(long value) {
        return value / 10000.0F;
    }

    /** The climate at a point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    /** Computes the climate at quarter-block coordinates from the generator's climate functions. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness, DensityFunction erosion,
            DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(quantizeCoord((float) temperature.compute(at)), quantizeCoord((float) humidity.compute(at)),
                    quantizeCoord((float) continentalness.compute(at)), quantizeCoord((float) erosion.compute(at)),
                    quantizeCoord((float) depth.compute(at)), quantizeCoord((float) weirdness.compute(at)));
        }
    }
}
