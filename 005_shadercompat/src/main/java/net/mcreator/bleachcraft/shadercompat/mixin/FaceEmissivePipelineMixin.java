/*
 * At the start of Iris's pipeline-to-shader lookup, pipelines that FaceEmissiveCompatibility
 * handles get a fixed key while Iris is overriding shaders. They get SHADOW_ENTITIES_CUTOUT during
 * the shadow pass and ENTITIES_EYES_TRANS otherwise, and each mapping is recorded with that flag.
 * Setting the return value cancels Iris's own lookup; other pipelines fall through to it.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.irisshaders.iris.pipeline.IrisPipelines;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.mcreator.bleachcraft.shadercompat.FaceEmissiveCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = IrisPipelines.class, remap = false)
public abstract class FaceEmissivePipelineMixin {
	@Inject(method = "getPipeline", at = @At("HEAD"), cancellable = true, require = 1)
	private static void bleachcraft$faceEmission(IrisRenderingPipeline iris, RenderPipeline pipeline,
			CallbackInfoReturnable<ShaderKey> result) {
		if (!iris.shouldOverrideShaders() || !FaceEmissiveCompatibility.handles(pipeline))
			return;
		boolean shadow = ShadowRenderingState.areShadowsCurrentlyBeingRendered();
		FaceEmissiveCompatibility.recordMapping(shadow);
		result.setReturnValue(shadow ? ShaderKey.SHADOW_ENTITIES_CUTOUT : ShaderKey.ENTITIES_EYES_TRANS);
	}
}
