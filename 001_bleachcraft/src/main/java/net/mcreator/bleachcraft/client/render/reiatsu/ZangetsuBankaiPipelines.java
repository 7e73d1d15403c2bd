/*
 * Defines the GPU pipelines for the Zangetsu Bankai material, all built from one shader pair and
 * differing in shader define, depth state and colour targets. On the Vulkan MRT backend a single
 * pipeline writes four targets at once. On the OpenGL ordered backend, five single-target
 * pipelines cover the same outputs pass by pass, plus a depth bridge prepass. register adds only
 * the set for the active backend, and pipeline(pass) maps a material pass to its pipeline.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Render pipelines for the Zangetsu Bankai material, one set per backend.
 */
public final class ZangetsuBankaiPipelines {
    /**
     * The second bind group, shared by every pipeline here, holds the material block named by
     * ZangetsuBankaiMaterial.BLOCK plus the ReiatsuPattern and ReiatsuWater buffers.
     */
    static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
            .withUniform(ZangetsuBankaiMaterial.BLOCK, UniformType.UNIFORM_BUFFER)
            .withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
            .withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
            .build();

    // MRT targets: scene, emission, object depth, post policy.
    public static final RenderPipeline MRT = builder("mrt", "ZB_MRT", BlutVenePipelines.TEST_ONLY)
            .withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 15))
            .withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
            .withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 1))
            .withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
            .build();

    // OpenGL: one single-target pipeline per ordered pass.
    public static final RenderPipeline GL_SURFACE = single("surface", "ZB_SURFACE", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
    /**
     * Depth goes into an R32_FLOAT colour target blended with DEPTH_MAX, unlike GL_DEPTH, which
     * writes with no blending.
     */
    public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "ZB_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 1);
    /**
     * Formats match the ReiatsuTargets textures: emission and policy are RGBA16_FLOAT, and object
     * depth is R32_FLOAT.
     */
    public static final RenderPipeline GL_EMISSION = single("capture_emission", "ZB_CAPTURE_EMISSION", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
    public static final RenderPipeline GL_DEPTH = single("capture_depth", "ZB_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 1);
    public static final RenderPipeline GL_POLICY = single("capture_policy", "ZB_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
    /** Depth-only bridge prepass. */
    public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "ZB_DEPTH_ONLY", BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0);

    private ZangetsuBankaiPipelines() {
    }

    /**
     * Intended for the pipeline registration event; with an UNSUPPORTED backend nothing is
     * registered.
     */
    public static void register(RegisterRenderPipelinesEvent event) {
        for (RenderPipeline pipeline : forBackend(ReiatsuShaderClient.backendPolicy())) {
            event.registerPipeline(pipeline);
        }
    }

    /**
     * Lists exactly the pipelines that register adds: one for VULKAN_MRT, six for OPENGL_ORDERED,
     * none for UNSUPPORTED.
     */
    public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
        return switch (backend) {
            case VULKAN_MRT -> List.of(MRT);
            case OPENGL_ORDERED -> List.of(
                    GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION, GL_DEPTH, GL_POLICY, GL_BRIDGE_DEPTH);
            case UNSUPPORTED -> List.of();
        };
    }

    /**
     * Maps passes to pipelines regardless of backend: MRT to the multi-target pipeline and every
     * other pass to its OpenGL one.
     */
    public static RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
        return switch (pass) {
            case MRT -> MRT;
            case SURFACE -> GL_SURFACE;
            case SURFACE_DEPTH -> GL_SURFACE_DEPTH;
            case EMISSION -> GL_EMISSION;
            case DEPTH -> GL_DEPTH;
            case POLICY -> GL_POLICY;
            case BRIDGE_DEPTH -> GL_BRIDGE_DEPTH;
        };
    }

    /**
     * Builds a pipeline with one colour target; each OpenGL pass uses this form.
     */
    private static RenderPipeline single(String name, String define, DepthStencilState depth,
                                         GpuFormat format, Optional<BlendFunction> blend, int mask) {
        return builder(name, define, depth)
                .withColorTargetState(new ColorTargetState(blend, format, mask))
                .build();
    }

    /**
     * Shared base for every pipeline here: location pipeline/reiatsu/zangetsu_bankai_<name>, the
     * same shader for both stages with define choosing the variant, and projection matrices plus
     * LAYOUT as bind groups. Culling is off so both faces render, and ENTITY vertices are drawn as
     * quads.
     */
    private static RenderPipeline.Builder builder(
            String name,
            String define,
            DepthStencilState depth
    ) {
        return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/zangetsu_bankai_" + name))
                .withVertexShader(id("core/reiatsu/zangetsu_bankai"))
                .withFragmentShader(id("core/reiatsu/zangetsu_bankai"))
                .withShaderDefine(define)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(LAYOUT)
                .withDepthStencilState(depth)
                .withCull(false)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    /**
     * Every id lives in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
