// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.Patch;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.uniforms.FrameUpdateNotifier;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

/** Compiles shader-pack programs. The stand-in host has no GPU, so there is nothing to compile. */
public final class ShaderCreator {
    private ShaderCreator() {
    }

    public static ShaderSupplier create(WorldRenderingPipeline pipeline, String name, ShaderKey key, ProgramSource source,
            ProgramId programId, GlFramebuffer writingToBeforeTranslucent, GlFramebuffer writingToAfterTranslucent,
            AlphaTest fallbackAlpha, VertexFormat vertexFormat, ShaderAttributeInputs inputs, FrameUpdateNotifier updateNotifier,
            IrisRenderingPipeline parent, Supplier<ImmutableSet<Integer>> flipped, FogMode fogMode, boolean isIntensity,
            boolean isFullbright, boolean isLines, boolean isEntity, CustomUniforms customUniforms, Patch patch) throws IOException {
        // Always throws here, so callers never get a ShaderSupplier; Iris compiles the pack's
        // program.
        throw new IOException("The stand-in host has no GPU to compile shader " + name);
    }
}
