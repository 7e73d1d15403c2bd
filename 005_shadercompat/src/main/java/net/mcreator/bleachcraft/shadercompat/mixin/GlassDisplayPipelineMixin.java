/*
 * Injected at the start of Iris's getPipeline. While Iris overrides shaders, any pipeline that
 * GlassDisplayCompatibility handles is forced onto a fixed program. It gets the shadow cutout
 * entity key in the shadow pass and the translucent entity-eyes key otherwise. The mapping and
 * pass are recorded first, and the return value short-circuits Iris's normal lookup.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.irisshaders.iris.pipeline.IrisPipelines;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.mcreator.bleachcraft.shadercompat.GlassDisplayCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IrisPipelines.class, remap = false)
public abstract class GlassDisplayPipelineMixin {
	@Inject(method = "getPipeline", at = @At("HEAD"), cancellable = true, require = 1)
	private static void bleachcraft$glassDisplay(IrisRenderingPipeline iris, RenderPipeline pipeline,
			CallbackInfoReturnable<ShaderKey> result) {
		if (!iris.shouldOverrideShaders() || !GlassDisplayCompatibility.handles(pipeline))
			return;
		boolean shadow = ShadowRenderingState.areShadowsCurrentlyBeingRendered();
		GlassDisplayCompatibility.recordMapping(shadow);
		result.setReturnValue(shadow ? ShaderKey.SHADOW_ENTITIES_CUTOUT : ShaderKey.ENTITIES_EYES_TRANS);
	}
}
