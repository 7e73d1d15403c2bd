/*
 * Passes the bind-group layout list that Iris's ExtendedShader constructor hands to
 * GlProgram.setupBindGroupLayouts through RetainedFaceIrisAdapter.extendLayouts, so the program is
 * set up with whatever list the adapter returns.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Extends the bind-group layouts that Iris extended shaders pass to setupBindGroupLayouts. */
@Mixin(value = ExtendedShader.class, remap = false)
public abstract class RetainedExtendedShaderMixin {
	/**
	 * index 0 replaces the single List argument of the call, and require and allow of 1 make
	 * loading fail unless exactly one such call is found in that constructor.
	 */
	@ModifyArg(method = "<init>(ILjava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;ZLnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/BlendModeOverride;Lnet/irisshaders/iris/gl/blending/AlphaTest;Ljava/util/function/Consumer;Ljava/util/function/BiConsumer;ZLnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/List;Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)V",
			remap = false, index = 0, require = 1, allow = 1,
			at = @At(value = "INVOKE",
				target = "Lcom/mojang/blaze3d/opengl/GlProgram;setupBindGroupLayouts(Ljava/util/List;)V",
				remap = false))
	private List<BindGroupLayout> bleachcraft$retainedLayout(List<BindGroupLayout> layouts) {
		return RetainedFaceIrisAdapter.extendLayouts(layouts);
	}
}
