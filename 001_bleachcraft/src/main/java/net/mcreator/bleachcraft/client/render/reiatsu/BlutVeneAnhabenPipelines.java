/*
 * Builds and registers the render pipelines for the two Blut Vene Anhaben programs. Each Program
 * constant creates seven pipelines in its constructor, one per ReiatsuCustomMaterial.Pass. All
 * seven share the program's shader, bind group layout and vertex format, and differ in colour
 * targets, blend and depth state. Materials look pipelines up by pass through pipeline. register
 * asks each program which pipelines the active backend policy needs and hands only those to the
 * event.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class BlutVeneAnhabenPipelines {
    /**
     * LIQUID has no sampler and captures. SHEEN binds the BvsMask sampler and does not capture,
     * which turns off writes to the capture targets in its MRT pipeline.
     */
    public enum Program {
        LIQUID("liquid", "BVA", "BlutVeneAnhaben", null, true),
        SHEEN("sheen", "BVS", "BlutVeneAnhabenSheen", "BvsMask", false);

        final String name;
        final String prefix;
        public final String block;
        final boolean captures;
        private final RenderPipeline mrt;
        private final RenderPipeline surface;
        private final RenderPipeline surfaceDepth;
        private final RenderPipeline emission;
        private final RenderPipeline depth;
        private final RenderPipeline policy;
        private final RenderPipeline bridgeDepth;

        Program(String name, String prefix, String block, String sampler, boolean captures) {
            this.captures = captures;
            this.name = name;
            this.prefix = prefix;
            this.block = block;
            BindGroupLayout layout = layout(sampler, block);
            // One pipeline writes four targets at once. The RGBA8 colour target is always written.
            // The two RGBA16 float targets and the R32 float target are written only when the
            // program captures, since a zero write mask leaves a target untouched.
            mrt = builder(name + "_mrt", prefix + "_MRT", TEST_ONLY, layout)
                    .withColorTargetState(0, new ColorTargetState(Optional.of(PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 0xF))
                    .withColorTargetState(1, new ColorTargetState(
                            Optional.of(PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, captures ? 0xF : 0))
                    .withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, captures ? 1 : 0))
                    .withColorTargetState(3, new ColorTargetState(
                            Optional.of(PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, captures ? 0xF : 0))
                    .build();
            surface = single(name, "surface", prefix + "_SURFACE", TEST_ONLY, layout,
                    GpuFormat.RGBA8_UNORM, Optional.of(PREMULTIPLIED), 0xF);
            // Surface depth is written as colour into an R32 float target with the
            // BlutVenePipelines.DEPTH_MAX blend, while the capture depth pipeline writes R32 with
            // no blend.
            surfaceDepth = single(name, "surface_depth", prefix + "_SURFACE_DEPTH", TEST_ONLY, layout,
                    GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 1);
            emission = single(name, "capture_emission", prefix + "_CAPTURE_EMISSION", TEST_ONLY, layout,
                    GpuFormat.RGBA16_FLOAT, Optional.of(PREMULTIPLIED), 0xF);
            depth = single(name, "capture_depth", prefix + "_CAPTURE_DEPTH", TEST_ONLY, layout,
                    GpuFormat.R32_FLOAT, Optional.empty(), 1);
            policy = single(name, "capture_policy", prefix + "_CAPTURE_POLICY", TEST_ONLY, layout,
                    GpuFormat.RGBA16_FLOAT, Optional.of(PREMULTIPLIED), 0xF);
            // The bridge pipeline writes no colour (mask 0) but uses PREPASS, so its only output
            // is the depth buffer.
            bridgeDepth = single(name, "bridge_depth", prefix + "_DEPTH_ONLY", PREPASS, layout,
                    GpuFormat.RGBA8_UNORM, Optional.empty(), 0);
        }

        public RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
            return switch (pass) {
                case MRT -> mrt;
                case SURFACE -> surface;
                case SURFACE_DEPTH -> surfaceDepth;
                case EMISSION -> emission;
                case DEPTH -> depth;
                case POLICY -> policy;
                case BRIDGE_DEPTH -> bridgeDepth;
            };
        }

        /**
         * Vulkan uses the MRT pipeline, plus the bridge prepass for a capturing program. OpenGL
         * uses the six single-target pipelines in place of MRT, and unsupported gets none. With
         * the current constants that totals 3, 12 and 0 pipelines.
         */
        List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
            return switch (backend) {
                case VULKAN_MRT -> captures ? List.of(mrt, bridgeDepth) : List.of(mrt);
                case OPENGL_ORDERED -> List.of(surface, surfaceDepth, emission, depth, policy, bridgeDepth);
                case UNSUPPORTED -> List.of();
            };
        }
    }

    /**
     * Both states test depth with GREATER_THAN_OR_EQUAL; only PREPASS writes depth.
     */
    static final DepthStencilState TEST_ONLY = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
    static final DepthStencilState PREPASS = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
    static final BlendFunction PREMULTIPLIED = BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;

    private BlutVeneAnhabenPipelines() {
    }

    /**
     * Only the current backend's subset is registered. Pipelines outside that subset are still
     * built in the Program constructors but not registered.
     */
    public static void register(RegisterRenderPipelinesEvent event) {
        forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
    }

    public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
        List<RenderPipeline> out = new ArrayList<>();
        for (Program program : Program.values()) out.addAll(program.forBackend(backend));
        // Returns an unmodifiable list in Program declaration order, with each program's pipelines
        // in its own listed order.
        return List.copyOf(out);
    }

    /**
     * Binding order is the optional sampler, then the program's own block, then the shared
     * ReiatsuPattern and ReiatsuWater blocks. The sampler name must match the one the material
     * binds.
     */
    private static BindGroupLayout layout(String sampler, String block) {
        BindGroupLayout.Builder builder = BindGroupLayout.builder();
        if (sampler != null) {
            builder.withSampler(sampler);
        }
        return builder
                .withUniform(block, UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
                .build();
    }

    private static RenderPipeline single(
            String program, String name, String define, DepthStencilState depth,
            BindGroupLayout layout, GpuFormat format, Optional<BlendFunction> blend, int mask) {
        return builder(program + "_" + name, define, depth, layout)
                .withColorTargetState(new ColorTargetState(blend, format, mask)).build();
    }

    private static RenderPipeline.Builder builder(
            String name, String define, DepthStencilState depth, BindGroupLayout layout) {
        // The shader is chosen by the pipeline name's prefix, so sheen_surface uses the sheen
        // shader and liquid_mrt the liquid one; program names must keep these prefixes. Location
        // and define differ per pass, for example BVS_SURFACE.
        String program = name.startsWith("sheen") ? "sheen" : "liquid";
        return RenderPipeline.builder()
                .withLocation(id("pipeline/reiatsu/blut_vene_anhaben_" + name))
                .withVertexShader(id("core/reiatsu/blut_vene_anhaben_" + program))
                .withFragmentShader(id("core/reiatsu/blut_vene_anhaben_" + program))
                .withShaderDefine(define)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(layout)
                .withDepthStencilState(depth)
                .withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
