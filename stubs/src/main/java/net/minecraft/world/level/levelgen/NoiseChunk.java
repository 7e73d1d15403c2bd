// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Steps through the cells of a chunk's noise and gives the state at the current block. The stand-in does not
 * interpolate between cell corners: it computes the final density at the block itself. A state of null means the
 * generator's default block.
 */
public class NoiseChunk {
    private final RandomState random;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Aquifer.FluidPicker fluidPicker;
    private int blockX;
    private int blockY;
    private int blockZ;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.random = random;
        this.beardifier = beardifier;
        this.fluidPicker = fluidPicker;
        this.blockX = firstNoiseX;
        this.blockZ = firstNoiseZ;
        this.blockY = noiseSettings.minY();
    }

    /** Gives the state at a point of the noise, or null for the generator's default. */
    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /**
     * Empty in this stub, like the other cell and slice steps, where the game fills and swaps the
     * corner slices that interpolation reads.
     */
    public void initializeForFirstCellX() {
    }

    public void advanceCellX(int cellX) {
    }

    public void swapSlices() {
    }

    public void stopInterpolation() {
    }

    public void selectCellYZ(int cellY, int cellZ) {
    }

    public void updateForY(int blockY, double fraction) {
        this.blockY = blockY;
    }

    public void updateForX(int blockX, double fraction) {
        this.blockX = blockX;
    }

    public void updateForZ(int blockZ, double fraction) {
        this.blockZ = blockZ;
    }

    protected BlockState getInterpolatedState() {
        DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(blockX, blockY, blockZ);
        double density = random.router().finalDensity().compute(at) + beardifier.compute(at);
        // This is the same test as the game's disabled aquifer, but ore veins and the level's own
        // aquifer are never tried here.
        return density > 0.0 ? null : fluidPicker.computeFluid(blockX, blockY, blockZ).at(blockY);
    }
}
