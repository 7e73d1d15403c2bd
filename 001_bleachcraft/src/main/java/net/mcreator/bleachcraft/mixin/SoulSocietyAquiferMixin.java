/*
 * Lets aquifers built with the mod's fluid picker use that picker's own local lava cutoff in
 * computeFluidType in place of vanilla's fixed -10. All other aquifers keep vanilla's value.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyFluidPicker;
import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class SoulSocietyAquiferMixin {
	@Shadow
	@Final
	private Aquifer.FluidPicker globalFluidPicker;

	/**
	 * With no ordinal given, every int -10 literal in computeFluidType passes through this
	 * handler.
	 */
	@ModifyConstant(method = "computeFluidType", constant = @Constant(intValue = -10))
	private int bleachcraft$lowerOwnedLocalLavaBoundary(int vanillaCutoff) {
		// Only aquifers backed by the mod's fluid picker use its local lava cutoff.
		return globalFluidPicker instanceof SoulSocietyFluidPicker picker ? picker.localLavaCutoff() : vanillaCutoff;
	}
}
