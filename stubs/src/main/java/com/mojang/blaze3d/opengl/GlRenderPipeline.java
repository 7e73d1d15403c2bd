// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** A render pipeline compiled for OpenGL: its settings and its program. */
public record GlRenderPipeline(RenderPipeline info, GlProgram program) implements com.mojang.blaze3d.pipeline.CompiledRenderPipeline {
    @Override
    public boolean isValid() { return program != GlProgram.INVALID_PROGRAM; }
}
