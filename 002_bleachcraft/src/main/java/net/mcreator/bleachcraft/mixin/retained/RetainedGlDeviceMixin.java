/*
 * In GlRenderPass.setPipeline, the device still compiles or fetches the pipeline for the
 * descriptor. RetainedFaceIrisAdapter.selectPipeline then receives the descriptor and that result
 * and returns the pipeline the pass will bind, so it can substitute another one or keep the
 * compiled one.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class RetainedGlDeviceMixin {
	/**
	 * require and allow of 1 make loading fail unless setPipeline has exactly one
	 * getOrCompilePipeline call to wrap.
	 */
	@WrapOperation(method = "setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V",
			require = 1, allow = 1,
			at = @At(value = "INVOKE",
				target = "Lcom/mojang/blaze3d/opengl/GlDevice;getOrCompilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)Lcom/mojang/blaze3d/opengl/GlRenderPipeline;"))
	private GlRenderPipeline bleachcraft$retainedPipeline(@Coerce Object device, RenderPipeline descriptor,
			Operation<GlRenderPipeline> compile) {
		return RetainedFaceIrisAdapter.selectPipeline(descriptor, compile.call(device, descriptor));
	}
}
