package net.mcreator.bleachcraft.shadercompat.mixin;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.CompositeRenderer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.samplers.IrisSamplers;
import net.irisshaders.iris.targets.RenderTargets;
import net.mcreator.bleachcraft.shadercompat.PackMaterialLighting;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the call that adds Iris's standard composite samplers while a composite program is
 * created. The standard samplers are still added, and then PackMaterialLighting can register its
 * own samplers on the same holder when the owning pipeline is an IrisRenderingPipeline.
 */
@Mixin(value = CompositeRenderer.class, remap = false)
public abstract class PackCompositeSamplersMixin {
	@Shadow
	@Final
	private WorldRenderingPipeline pipeline;

	@Redirect(method = "createProgram", at = @At(value = "INVOKE",
			target = "Lnet/irisshaders/iris/samplers/IrisSamplers;addCompositeSamplers(Lnet/irisshaders/iris/gl/sampler/SamplerHolder;Lnet/irisshaders/iris/targets/RenderTargets;)V"))
	private void bleachcraft$compositeMaterialSamplers(SamplerHolder samplers, RenderTargets targets) {
		// A Redirect replaces the call, so without this line no standard composite samplers would
		// be added.
		IrisSamplers.addCompositeSamplers(samplers, targets);
		// The field is typed as the WorldRenderingPipeline interface, and pipelines of any other
		// kind get only the standard samplers.
		if (pipeline instanceof IrisRenderingPipeline irisPipeline)
			PackMaterialLighting.registerCompositeSamplers(irisPipeline, samplers);
	}
}
