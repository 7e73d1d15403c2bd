package net.mcreator.bleachcraft.mixin.retained;

import com.mojang.blaze3d.opengl.GlRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for the pipeline bound on a GlRenderPass. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public interface RetainedGlRenderPassAccessor {
	/**
	 * Read-only access to the pass's pipeline field, used when calling afterSetup.
	 */
	@Accessor("pipeline")
	GlRenderPipeline bleachcraft$pipeline();
}
