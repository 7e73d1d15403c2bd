/*
 * Exposes the ExtendedShader's private blend mode override and its per-buffer blend overrides. The
 * face draw mixin reads them to restore blending after an unblended draw.
 */
package net.mcreator.bleachcraft.shadercompat.mixin;

import java.util.List;

import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.gl.blending.BufferBlendOverride;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ExtendedShader.class, remap = false)
public interface FaceEmissiveShaderAccessor {
	@Accessor("blendModeOverride")
	BlendModeOverride bleachcraft$blendModeOverride();

	@Accessor("bufferBlendOverrides")
	List<BufferBlendOverride> bleachcraft$bufferBlendOverrides();
}
