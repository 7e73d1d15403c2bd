// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Decides which fluid fills generated open space. */
public interface Aquifer {
    /** The fluid that fills open space at a position. */
    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid up to a level: below it the fluid, above it air. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
    }

    /** The aquifer of noise-based generators (the stand-in generates no terrain, so it holds nothing). */
    final class NoiseBasedAquifer {
        private NoiseBasedAquifer() {
        }
    }
}
