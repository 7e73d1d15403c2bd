/*
 * Runs at the end of every NoiseChunk constructor and, only for noise settings whose default block
 * is white stone, replaces the chunk's block-state rule with a wrapper. The wrapper calls the
 * original vanilla rule and then remaps its result, so all later block-state queries of that chunk
 * go through both in turn.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For noise settings whose default block is white stone, wraps the vanilla block-state rule so the states it
 * produces are passed through {@link HuecoGeologyBlocks#mapNativeVein}.
 */
@Mixin(NoiseChunk.class)
public abstract class HuecoOreVeinPaletteMixin {
    @Shadow @Final @Mutable private NoiseChunk.BlockStateFiller blockStateRule;

    /**
     * Injected at RETURN because the vanilla constructor must already have assigned
     * blockStateRule; at the head the field would not yet hold the rule.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bleachcraft$whiteVeinMaterials(
            int cellCountXZ, RandomState randomState, int chunkMinBlockX, int chunkMinBlockZ,
            NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender,
            CallbackInfo ci) {
        if (!settings.defaultBlock().is(HuecoGeologyBlocks.WHITE_STONE.get())) return;
        // The current rule is copied to a local first; a lambda that read the field instead would
        // call itself once the field is replaced.
        NoiseChunk.BlockStateFiller nativeRule = blockStateRule;
        blockStateRule = context -> HuecoGeologyBlocks.mapNativeVein(nativeRule.calculate(context));
    }
}
