/*
 * While a shader pack is in use and the Iris bridge exists, this replaces the result of attach
 * with the vanilla brightness alone. The Rgb light argument is then ignored.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import net.irisshaders.iris.Iris;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.mcreator.bleachcraft.shadercompat.IrisReiatsuBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReiatsuPackedLight.class, remap = false)
public abstract class ReiatsuPackedLightMixin {

	@Inject(
			method = "attach",
			at = @At("HEAD"), cancellable = true)
	private static void bleachcraft$keepPackLightCoordinates(
			int vanillaBrightness, ReiatsuPackedLight.Rgb light, CallbackInfoReturnable<Integer> result) {
		// Returning without setting a value lets the original attach run unchanged.
		if (IrisReiatsuBridge.instance == null || !Iris.isPackInUseQuick()) return;
		// The mask keeps the low byte of each 16-bit half, so 0x12F034F0 becomes 0x00F000F0.
		result.setReturnValue(vanillaBrightness & 0x00FF00FF);
	}
}
