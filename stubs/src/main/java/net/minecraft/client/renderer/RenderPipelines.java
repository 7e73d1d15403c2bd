// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The game's render pipelines and the snippets they are built from. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(BindGroupLayouts.FOG).buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader(shader("entity")).withFragmentShader(shader("entity"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER2).withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader(shader("entity")).withFragmentShader(shader("entity")).withShaderDefine("EMISSIVE")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    public static final RenderPipeline.Snippet PARTICLE_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader(shader("particle")).withFragmentShader(shader("particle"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withBindGroupLayout(BindGroupLayouts.SAMPLER2)
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    private static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();

    public static final RenderPipeline ENTITY_SOLID = entity("entity_solid", Optional.empty(), true);
    public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout", Optional.empty(), false);
    public static final RenderPipeline ENTITY_CUTOUT_CULL = entity("entity_cutout_cull", Optional.empty(), true);
    public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent", Optional.of(BlendFunction.TRANSLUCENT), false);
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = RenderPipeline.builder(ENTITY_EMISSIVE_SNIPPET)
            .withLocation(pipeline("entity_translucent_emissive")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(ENTITY_EMISSIVE_SNIPPET).withLocation(pipeline("eyes"))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)).build();
    public static final RenderPipeline ENERGY_SWIRL = RenderPipeline.builder(ENTITY_EMISSIVE_SNIPPET).withLocation(pipeline("energy_swirl"))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).withCull(false).build();
    public static final RenderPipeline OPAQUE_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET).withLocation(pipeline("opaque_particle")).build();
    public static final RenderPipeline TRANSLUCENT_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET).withLocation(pipeline("translucent_particle"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final RenderPipeline LINES = lines("lines", Optional.empty());
    public static final RenderPipeline LINES_TRANSLUCENT = lines("lines_translucent", Optional.of(BlendFunction.TRANSLUCENT));
    public static final RenderPipeline DEBUG_QUADS = position("debug_quads", Optional.of(BlendFunction.TRANSLUCENT));
    public static final RenderPipeline TEXT_BACKGROUND = position("text_background", Optional.of(BlendFunction.TRANSLUCENT));
    public static final RenderPipeline LIGHTNING = position("lightning", Optional.of(BlendFunction.LIGHTNING));
    public static final RenderPipeline GUI = RenderPipeline.builder(GUI_SNIPPET).withLocation(pipeline("gui"))
            .withVertexShader(shader("gui")).withFragmentShader(shader("gui")).withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_SNIPPET).withLocation(pipeline("gui_textured"))
            .withVertexShader(shader("position_tex_color")).withFragmentShader(shader("position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).build();
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = GUI_TEXTURED.toBuilder()
            .withLocation(pipeline("gui_textured_premultiplied_alpha"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)).build();

    private RenderPipelines() { }

    private static Identifier shader(String name) { return Identifier.fromNamespaceAndPath("minecraft", "core/" + name); }

    private static Identifier pipeline(String name) { return Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name); }

    private static RenderPipeline entity(String name, Optional<BlendFunction> blend, boolean cull) {
        return RenderPipeline.builder(ENTITY_SNIPPET).withLocation(pipeline(name)).withShaderDefine("ALPHA_CUTOUT", 0.1F)
                .withColorTargetState(new ColorTargetState(blend, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, 15)).withCull(cull).build();
    }

    private static RenderPipeline lines(String name, Optional<BlendFunction> blend) {
        return RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(pipeline(name)).withVertexShader(shader("rendertype_lines"))
                .withFragmentShader(shader("rendertype_lines")).withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withColorTargetState(new ColorTargetState(blend, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, 15))
                .withPrimitiveTopology(PrimitiveTopology.LINES).withCull(false).build();
    }

    private static RenderPipeline position(String name, Optional<BlendFunction> blend) {
        return RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(pipeline(name)).withVertexShader(shader("position_color"))
                .withFragmentShader(shader("position_color")).withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withColorTargetState(new ColorTargetState(blend, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, 15))
                .withPrimitiveTopology(PrimitiveTopology.QUADS).withCull(false).build();
    }
}
