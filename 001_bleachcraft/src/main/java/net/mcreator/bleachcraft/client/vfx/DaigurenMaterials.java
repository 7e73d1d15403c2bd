package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Daiguren's render pipelines and render types: the cutout armour, the ice shader pass
 * and its additive glow pass, and the additive emissive glow on the entity shader.
 */
public final class DaigurenMaterials {

    /** The armour's texture for the cutout pass. */
    public static final Identifier ICE_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/entity/daiguren_ice.png");
    /** The glow texture for the emissive pass. */
    public static final Identifier GLOW_TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/entity/daiguren_ice_glow.png");

    /** The textures read by the ice shader passes, one per pass. */
    public static final Identifier SKINS = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/entity/daiguren_skins.png");
    /**
     * Each of these textures is sampled by exactly one pipeline through Sampler0, so they change
     * together with the pipelines.
     */
    public static final Identifier SKINS_GLOW = Identifier.fromNamespaceAndPath("bleachcraft",
            "textures/entity/daiguren_skins_glow.png");

    private static final Identifier ICE_SHADER = Identifier.fromNamespaceAndPath("bleachcraft", "core/daiguren_ice");

    /** The emissive glow: the entity shader, additive, no depth write. */
    static final RenderPipeline GLOW = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/daiguren_glow"))
            .withVertexShader("core/entity").withFragmentShader("core/entity").withShaderDefine("EMISSIVE")
            .withShaderDefine("NO_OVERLAY").withShaderDefine("NO_CARDINAL_LIGHTING")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)).withCull(false).build();

    /** The armour's own ice shader, opaque with the default depth state. */
    static final RenderPipeline ICE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/daiguren_ice"))
            .withVertexShader(ICE_SHADER).withFragmentShader(ICE_SHADER)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(DepthStencilState.DEFAULT).withCull(false).build();

    /** The same ice shader in its glow variant, additive, no depth write. */
    static final RenderPipeline ICE_GLOW = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/daiguren_ice_glow"))
            .withVertexShader(ICE_SHADER).withFragmentShader(ICE_SHADER).withShaderDefine("GLOW_PASS")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false)).withCull(false).build();

    /**
     * Additive blending with no depth write depends on a sorted upload for a consistent result.
     */
    private static final RenderType GLOW_TYPE = RenderType.create("bleachcraft_daiguren_glow",
            RenderSetup.builder(GLOW).withTexture("Sampler0", GLOW_TEXTURE).sortOnUpload().createRenderSetup());

    private static final RenderType ICE_TYPE = RenderType.create("bleachcraft_daiguren_ice",
            RenderSetup.builder(ICE).withTexture("Sampler0", SKINS).createRenderSetup());

    /** Sorted on upload, like {@link #GLOW_TYPE}. */
    private static final RenderType ICE_GLOW_TYPE = RenderType.create("bleachcraft_daiguren_ice_glow",
            RenderSetup.builder(ICE_GLOW).withTexture("Sampler0", SKINS_GLOW).sortOnUpload().createRenderSetup());

    /** Full-bright packed light. */
    public static final int LIGHT = 0x00F000F0;

    /**
     * Guards register, since registering the same pipelines twice to the event would duplicate
     * them.
     */
    private static boolean registered;

    private DaigurenMaterials() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        // The pipelines are registered on the mod bus, and the render types above are built from
        // them.
        modBus.addListener((RegisterRenderPipelinesEvent e) -> {
            e.registerPipeline(GLOW);
            e.registerPipeline(ICE);
            e.registerPipeline(ICE_GLOW);
        });
    }

    /** The armour's cutout pass. */
    public static RenderType solid() {
        return RenderTypes.entityCutout(ICE_TEXTURE);
    }

    public static RenderType glow() {
        return GLOW_TYPE;
    }

    public static RenderType ice() {
        return ICE_TYPE;
    }

    public static RenderType iceGlow() {
        return ICE_GLOW_TYPE;
    }

    /** Whether a quad carries ice shader coordinates. */
    public static boolean isIce(DaigurenMotion.Quad q) {
        // Ice quads carry per-corner ice coordinates in f; cards carry uv instead, and both are
        // indexed by the corner k.
        return q.f() != null;
    }

    /**
     * One vertex for the ice shader: the quad's grey level as colour, its ice coordinates
     * as UV, and its random value and tone packed into the overlay slot.
     */
    public static void ice(VertexConsumer vertices, DaigurenMotion.Quad q, int k,
                           float x, float y, float z, float nx, float ny, float nz) {
        // The grey level is clamped to 0..1 and then put into red, green and blue alike: g = 0.5
        // gives 128.
        int g = Math.round(255f * (float) Math.clamp(q.g(), 0.0, 1.0));
        // The random value fills the low 15 bits, the tone sits above bit 16.
        int signed = (int) Math.round(Math.clamp(q.r(), 0.0, 1.0) * 32767.0);
        // The tone is shifted to bit 16, so a tone of 1 and r = 1 pack to 0x17FFF.
        int packed = signed | (q.tone() << 16);
        vertices.addVertex(x, y, z, 0xFF000000 | g << 16 | g << 8 | g,
                (float) q.f()[k][0], (float) q.f()[k][1], packed, LIGHT, nx, ny, nz);
    }

    /**
     * One vertex of a card: white in the solid pass; in the glow pass the glow level as
     * grey, drawn full-bright.
     */
    public static void card(VertexConsumer vertices, DaigurenMotion.Quad q, int k,
                            float x, float y, float z, float nx, float ny, float nz,
                            boolean glowPass, int light, int overlay) {
        // -1 is opaque white, so the solid pass leaves the texture colour as it is.
        int colour = -1;
        if (glowPass) {
            // The glow is clamped again, so the grey stays between 0 and 255 whatever the material
            // curve gives.
            int g = Math.round(255f * Math.clamp(DaigurenClient.glow(q), 0f, 1f));
            colour = 0xFF000000 | g << 16 | g << 8 | g;
        }
        vertices.addVertex(x, y, z, colour, (float) q.uv()[k][0], (float) q.uv()[k][1],
                overlay, glowPass ? LIGHT : light, nx, ny, nz);
    }
}
