/*
 * Supplies aquifer fluid levels for the two noise settings keys declared here. Below a lava level
 * the fluid is lava, and at or above it the fluid is the settings' default fluid, which rises to
 * sea level. The debug flag that disables fluid generation replaces both with air. The public
 * constructor reads the minimum y, the sea level and the default fluid from the settings and
 * passes them to the package-level constructor.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public final class SoulSocietyFluidPicker implements Aquifer.FluidPicker {
    public static final ResourceKey<NoiseGeneratorSettings> SETTINGS = ResourceKey.create(
            Registries.NOISE_SETTINGS,
            Identifier.fromNamespaceAndPath("bleachcraft",
                    "soul_society"));

    public static final ResourceKey<NoiseGeneratorSettings> SILBERN_SETTINGS = ResourceKey.create(
            Registries.NOISE_SETTINGS,
            Identifier.fromNamespaceAndPath("bleachcraft", "silbern"));

    private final int lavaLevel;
    private final int localLavaCutoff;
    private final Aquifer.FluidStatus lava;
    private final Aquifer.FluidStatus sea;
    private final Aquifer.FluidStatus empty;

    public SoulSocietyFluidPicker(NoiseGeneratorSettings settings) {
        this(settings.noiseSettings().minY(), settings.seaLevel(), settings.defaultFluid());
    }

    SoulSocietyFluidPicker(int minY, int seaLevel, BlockState defaultFluid) {
        // With minY -128 and sea level 63, lava fills up to -118 and the cutoff is -114; if the
        // sea level is below minY + 10, the lava level is capped at the sea level.
        this.lavaLevel = Math.min(minY + 10, seaLevel);
        this.localLavaCutoff = minY + 14;
        this.lava = new Aquifer.FluidStatus(this.lavaLevel, Blocks.LAVA.defaultBlockState());
        this.sea = new Aquifer.FluidStatus(seaLevel, defaultFluid);
        // Places the air level far below any buildable y, so the debug status never fills blocks
        // with fluid.
        this.empty = new Aquifer.FluidStatus(DimensionType.MIN_Y * 2, Blocks.AIR.defaultBlockState());
    }

    public int localLavaCutoff() {
        return localLavaCutoff;
    }


    @Override
    public Aquifer.FluidStatus computeFluid(int x, int y, int z) {
        // The debug flag is checked on every call, and y exactly equal to the lava level already
        // gets the sea status.
        return SharedConstants.DEBUG_DISABLE_FLUID_GENERATION ? empty : y < lavaLevel ? lava : sea;
    }
}
