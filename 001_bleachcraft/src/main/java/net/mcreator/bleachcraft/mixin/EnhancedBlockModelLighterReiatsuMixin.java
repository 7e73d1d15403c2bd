/*
 * Post-processes two static lightmap helpers of NeoForge's enhanced lighter. After lerpLightmap
 * and maxLightmap compute their own result, each hook replaces it with what ReiatsuPackedLight
 * derives from that result and the original packed inputs.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.neoforged.neoforge.client.model.ao.EnhancedBlockModelLighter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Reiatsu light colour survive NeoForge's enhanced lightmap
 * interpolation and maximum selection.
 */
@Mixin(value = EnhancedBlockModelLighter.class, remap = false)
public abstract class EnhancedBlockModelLighterReiatsuMixin {
	/**
	 * The weights and both packed inputs are forwarded unchanged alongside the computed blend, so
	 * the Reiatsu lerp can combine the colour of each input.
	 */
	@Inject(method = "lerpLightmap", at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$lerpColoredLightmap(
			int packedLight0,
			float weight0,
			int packedLight1,
			float weight1,
			CallbackInfoReturnable<Integer> callback) {
		callback.setReturnValue(ReiatsuPackedLight.lerp(callback.getReturnValueI(),
				packedLight0, weight0, packedLight1, weight1));
	}

	/**
	 * The computed maximum is passed with both inputs, so the colour can be chosen from the input
	 * packed values.
	 */
	@Inject(method = "maxLightmap", at = @At("RETURN"), cancellable = true)
	private static void bleachcraft$maxColoredLightmap(
			int packedLight0,
			int packedLight1,
			CallbackInfoReturnable<Integer> callback) {
		callback.setReturnValue(ReiatsuPackedLight.max(callback.getReturnValueI(),
				packedLight0, packedLight1));
	}
}
