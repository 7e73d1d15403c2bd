/*
 * Exposes three private fields of Iris's IrisRenderingPipeline as getters on any pipeline cast to
 * this interface: its loaded GlProgram set, its destroyed flag and its world-rendering flag.
 */
package net.mcreator.bleachcraft.mixin.retained;

import com.mojang.blaze3d.opengl.GlProgram;

import java.util.Set;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IrisRenderingPipeline.class, remap = false)
public interface RetainedIrisPipelineAccessor {
	@Accessor("loadedShaders")
	Set<GlProgram> bleachcraft$loadedShaders();

	@Accessor("destroyed")
	boolean bleachcraft$destroyed();

	@Accessor("isRenderingWorld")
	boolean bleachcraft$renderingWorld();
}
