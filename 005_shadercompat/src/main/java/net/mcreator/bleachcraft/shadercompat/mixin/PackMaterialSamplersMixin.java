package net.mcreator.bleachcraft.shadercompat.mixin;

import com.google.common.collect.ImmutableSet;

import java.util.function.Supplier;

import net.irisshaders.iris.gl.image.ImageHolder;
import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.mcreator.bleachcraft.shadercompat.PackMaterialLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After Iris has added its gbuffer or shadow samplers to a program, hands the same holder and the
 * shadow flag to PackMaterialLighting so it can add its own.
 */
@Mixin(value = IrisRenderingPipeline.class, remap = false)
public abstract class PackMaterialSamplersMixin {
	@Inject(method = "addGbufferOrShadowSamplers", at = @At("TAIL"))
	private void bleachcraft$materialLightingSamplers(SamplerHolder samplers, ImageHolder images,
			Supplier<ImmutableSet<Integer>> flipped, boolean shadow, boolean texture, boolean lightmap, boolean overlay,
			CallbackInfo callback) {
		// The mixin class is not the pipeline type in source, so the Object cast lets this be
		// passed as the pipeline it is at runtime.
		PackMaterialLighting.registerSamplers((IrisRenderingPipeline) (Object) this, samplers, shadow);
	}
}
