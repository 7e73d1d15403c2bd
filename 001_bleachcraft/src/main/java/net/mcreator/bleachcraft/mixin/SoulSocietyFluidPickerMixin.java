/*
 * When a noise chunk generator is built with either of the two Soul Society settings keys,
 * replaces its global fluid picker with a SoulSocietyFluidPicker. That picker type is what the
 * aquifer mixin checks for before applying its lava cutoff.
 */
package net.mcreator.bleachcraft.mixin;

import java.util.function.Supplier;

import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyFluidPicker;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class SoulSocietyFluidPickerMixin {
	@Shadow
	@Final
	@Mutable
	private Supplier<Aquifer.FluidPicker> globalFluidPicker;

	@Inject(method = "<init>", at = @At("RETURN"))
	private void bleachcraft$lowerOwnedFluidBoundary(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings, CallbackInfo ci) {
		// Generators with any other settings keep the supplier vanilla installed.
		if (settings.is(SoulSocietyFluidPicker.SETTINGS) || settings.is(SoulSocietyFluidPicker.SILBERN_SETTINGS)) {
			// The picker is built once and captured, so the supplier hands back the same instance
			// on every call.
			Aquifer.FluidPicker picker = new SoulSocietyFluidPicker(settings.value());
			globalFluidPicker = () -> picker;
		}
	}
}
