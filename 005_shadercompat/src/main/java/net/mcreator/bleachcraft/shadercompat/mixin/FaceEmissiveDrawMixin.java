/*
 * Wraps the GL command encoder's buffer draw. A draw is drawn with blending switched off when its
 * pipeline is one FaceEmissiveCompatibility handles, it is not in the shadow pass, and its program
 * is an Iris ExtendedShader. Afterwards the shader's own blend mode and its per-buffer blend
 * overrides are put back through the accessor. All other draws pass straight through to the
 * original call.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.opengl.GlCommandEncoder;
import com.mojang.blaze3d.opengl.GlRenderPass;
import com.mojang.blaze3d.opengl.GlRenderPipeline;

import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendOverride;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.mcreator.bleachcraft.shadercompat.FaceEmissiveCompatibility;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = GlCommandEncoder.class, remap = false)
public abstract class FaceEmissiveDrawMixin {
	@WrapMethod(method = "drawFromBuffers", require = 1)
	private void bleachcraft$opaqueFaceDraw(GlRenderPass pass, int baseVertex, int firstIndex, int indexCount,
			IndexType indexType, GlRenderPipeline pipeline, int instanceCount, int firstInstance,
			Operation<Void> original) {
		// Casting to Object lets the instanceof pattern compile whatever program() is declared to
		// return.
		if (FaceEmissiveCompatibility.handles(pipeline.info())
				&& !ShadowRenderingState.areShadowsCurrentlyBeingRendered()
				&& (Object) pipeline.program() instanceof ExtendedShader shader) {
			FaceEmissiveShaderAccessor state = (FaceEmissiveShaderAccessor) shader;
			// Draw without blending, then put the shader's own blend state back
			BlendModeOverride.OFF.apply();
			// The finally block puts the blend state back even if the draw throws.
			try {
				FaceEmissiveCompatibility.recordOpaqueDraw();
				original.call(pass, baseVertex, firstIndex, indexCount, indexType, pipeline, instanceCount,
						firstInstance);
			} finally {
				BlendModeOverride blend = state.bleachcraft$blendModeOverride();
				// A null override means the shader sets none, so the default blend state is
				// restored instead.
				if (blend == null)
					BlendModeOverride.restore();
				else
					blend.apply();
				state.bleachcraft$bufferBlendOverrides().forEach(BufferBlendOverride::apply);
			}
			// Returning here stops the draw from being issued a second time below.
			return;
		}
		original.call(pass, baseVertex, firstIndex, indexCount, indexType, pipeline, instanceCount, firstInstance);
	}
}
