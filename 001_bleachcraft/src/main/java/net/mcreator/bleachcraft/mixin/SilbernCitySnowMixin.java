/*
 * Stops snow from settling and water from freezing inside the Silbern city wall by forcing Biome's
 * snow and freeze checks to false there. Everywhere else, vanilla's answer stands.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.worldgen.silbern.city.SilbernCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Biome.class)
public abstract class SilbernCitySnowMixin {
	@Inject(method = "shouldSnow", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$noCitySnow(LevelReader level, BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
		if (bleachcraft$insideCity(level, pos))
			ci.setReturnValue(false);
	}

	@Inject(method = "shouldFreeze(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Z)Z", at = @At("HEAD"), cancellable = true)
	private void bleachcraft$noCityIce(LevelReader level, BlockPos pos, boolean checkNeighbors, CallbackInfoReturnable<Boolean> ci) {
		if (bleachcraft$insideCity(level, pos))
			ci.setReturnValue(false);
	}

	/**
	 * Finds the owning Level from either a live Level or a WorldGenLevel region, so the check also
	 * works during world generation. Any other reader yields null and the check is false. Only x
	 * and z are tested, so the whole column inside the wall is covered.
	 */
	private static boolean bleachcraft$insideCity(LevelReader level, BlockPos pos) {
		Level owner = level instanceof Level direct ? direct : level instanceof WorldGenLevel region ? region.getLevel() : null;
		return owner != null && BleachDimensions.SILBERN.equals(owner.dimension()) && SilbernCityLayout.insideWall(pos.getX(), pos.getZ());
	}
}
