/*
 * Replaces the bind group layout list that an Iris ExtendedShader passes to
 * GlProgram.setupBindGroupLayouts while it is being constructed. The list is swapped for whatever
 * RigidGroupedIrisPrograms.extendLayouts returns, so each ExtendedShader built through this
 * constructor is set up with those layouts.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedIrisPrograms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = ExtendedShader.class, remap = false)
public abstract class RigidGroupedExtendedShaderMixin {
	/**
	 * The full constructor descriptor selects one Iris constructor, and remap=false is needed
	 * because these names are not remapped; index 0 is the layouts list, the call's only argument.
	 */
	@ModifyArg(
			method = "<init>(ILjava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;ZLnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;Lnet/irisshaders/iris/gl/blending/BlendModeOverride;Lnet/irisshaders/iris/gl/blending/AlphaTest;Ljava/util/function/Consumer;Ljava/util/function/BiConsumer;ZLnet/irisshaders/iris/pipeline/IrisRenderingPipeline;Ljava/util/List;Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;Lnet/irisshaders/iris/pipeline/transform/Patch;)V",
			remap = false,
			index = 0,
			require = 1,
			allow = 1,
			at = @At(value = "INVOKE", remap = false, target = "Lcom/mojang/blaze3d/opengl/GlProgram;setupBindGroupLayouts(Ljava/util/List;)V")
	)
	private List<BindGroupLayout> bleachcraft$rigidLayout(List<BindGroupLayout> layouts) {
		return RigidGroupedIrisPrograms.extendLayouts(layouts);
	}
}
