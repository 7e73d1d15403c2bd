/*
 * Targets NeoForge's FullFaceCalculator by class name with remapping off, and after its blend of
 * four lightmaps replaces the result with ReiatsuPackedLight.smoothCornerBlend over the same four
 * values. The four opacity flags are only taken to match the signature and are not forwarded.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.neoforged.neoforge.client.model.ao.FullFaceCalculator", remap = false)
public abstract class FullFaceCalculatorReiatsuLightMixin {
	@Inject(method = "blend(IIIIZZZZ)I", at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$preserveEnhancedAoColor(int sideLightmap0, int sideLightmap1,
			int cornerLightmap, int originLightmap, boolean sideOpaque0, boolean sideOpaque1,
			boolean cornerOpaque, boolean originOpaque, CallbackInfoReturnable<Integer> callback) {
		callback.setReturnValue(ReiatsuPackedLight.smoothCornerBlend(callback.getReturnValueI(),
				sideLightmap0, sideLightmap1, cornerLightmap, originLightmap));
	}
}
