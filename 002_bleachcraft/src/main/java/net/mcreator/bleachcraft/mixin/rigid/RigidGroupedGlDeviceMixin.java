/*
 * Lets the GPU bridge choose which compiled pipeline a GL render pass binds. Inside
 * GlRenderPass.setPipeline, the device's getOrCompilePipeline still runs with the requested
 * pipeline. RigidGroupedGpuBridge.selectPipeline then receives both the request and that compiled
 * result and returns the GlRenderPipeline the pass uses.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class RigidGroupedGlDeviceMixin {
	@WrapOperation(
			method = "setPipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)V",
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlDevice;getOrCompilePipeline(Lcom/mojang/blaze3d/pipeline/RenderPipeline;)Lcom/mojang/blaze3d/opengl/GlRenderPipeline;")
	)
	private GlRenderPipeline bleachcraft$rigidPipeline(@Coerce Object device, RenderPipeline renderPipeline, Operation<GlRenderPipeline> original) {
		// The vanilla lookup or compile happens on every call, even when the bridge returns a
		// different pipeline.
		return RigidGroupedGpuBridge.selectPipeline(renderPipeline, original.call(device, renderPipeline));
	}
}
