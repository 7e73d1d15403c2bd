package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.lang.reflect.Method;
import java.util.function.Function;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Release-VFX render pipelines and materials, with vanilla fallbacks while an Iris shader pack
 * is active.
 */
public final class SenbonzakuraMaterials {

    /** Cutout entity pipeline with an unfogged fragment shader, drawn double-sided. */
    static final RenderPipeline KATANA = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(id("pipeline/release_katana"))
            .withFragmentShader(id("core/release_unfogged_entity"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("PER_FACE_LIGHTING")
            .withCull(false)
            .build();

    /** Particle pipeline with an unfogged fragment shader. */
    static final RenderPipeline PARTICLE = RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
            .withLocation(id("pipeline/release_particle"))
            .withFragmentShader(id("core/release_unfogged_particle"))
            .build();

    /**
     * Lightning compositing for the blade glow: additive blending, depth tested but not
     * depth written.
     */
    static final RenderPipeline BLADE_GLOW = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(id("pipeline/blade_glow"))
            .withVertexShader("core/rendertype_lightning")
            .withFragmentShader("core/rendertype_lightning")
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();

    /**
     * Sorting on upload orders the translucent glow quads; the pass tests depth but does not write
     * it, so the blade stays visible behind the glow.
     */
    private static final RenderType BLADE_GLOW_TYPE = RenderType.create("bleachcraft_blade_glow",
            RenderSetup.builder(BLADE_GLOW).sortOnUpload().createRenderSetup());

    /** Non-emissive release particles on the shared particle atlas. */
    static final SingleQuadParticle.Layer PARTICLES = new SingleQuadParticle.Layer(
            false, TextureAtlas.LOCATION_PARTICLES, PARTICLE);

    /** Texture-keyed entity materials, memoised so render types are not rebuilt per frame. */
    private static final Function<Identifier, RenderType> KATANA_TYPES =
            Util.memoize(texture -> RenderType.create("bleachcraft_release_katana",
                    RenderSetup.builder(KATANA)
                            .withTexture("Sampler0", texture)
                            .useLightmap()
                            .useOverlay()
                            .createRenderSetup()));

    /**
     * This holds static helpers only.
     */
    private SenbonzakuraMaterials() {
    }

    private static boolean registered;

    /** Registers the pipelines on the mod bus, once. */
    public static void register(IEventBus modBus) {
        // A second listener would register the same pipelines twice.
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(SenbonzakuraMaterials::pipelines);
    }

    private static void pipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(KATANA);
        event.registerPipeline(PARTICLE);
        event.registerPipeline(BLADE_GLOW);
    }

    /** Plain white texture used for the emissive glow fallback. */
    static final Identifier WHITE = id("textures/vfx/white.png");
    /** Iris API handles, resolved reflectively. */
    private static Method irisShadowQuery;
    private static Method irisQuery;
    private static Object irisApi;
    private static boolean irisLooked;

    /** Throttle state behind {@link #shaderPackInUse}. */
    private static long packCheckedAt;
    private static boolean packInUse;

    /** The blade glow: the emissive eyes type under a shader pack, the lightning pass otherwise. */
    public static RenderType bladeGlow() {
        // Custom pipelines are swapped for vanilla types while a shader pack is active, here the
        // emissive eyes type.
        return shaderPackInUse() ? RenderTypes.eyes(WHITE) : BLADE_GLOW_TYPE;
    }

    /**
     * Live query of Iris's shadow-pass flag (false without a shader pack or on any lookup problem).
     */
    public static boolean renderingShadowPass() {
        // irisApi stays null when Iris is absent or its lookup failed.
        if (!shaderPackInUse() || irisApi == null) {
            return false;
        }
        try {
            if (irisShadowQuery == null) {
                // The method handle is resolved lazily on first use and then reused.
                irisShadowQuery = irisApi.getClass().getMethod("isRenderingShadowPass");
            }
            return Boolean.TRUE.equals(irisShadowQuery.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return false;
        }
    }

    /** Katana material: vanilla cutout under a shader pack, this project's own otherwise. */
    static RenderType katana(Identifier texture) {
        // Under a shader pack the vanilla type is built per call and not memoised; otherwise the
        // memoised custom type is reused for each texture.
        return shaderPackInUse() ? RenderTypes.entityCutout(texture) : KATANA_TYPES.apply(texture);
    }

    /** The particle layer: opaque under a shader pack, the custom layer otherwise. */
    static SingleQuadParticle.Layer particles() {
        return shaderPackInUse() ? SingleQuadParticle.Layer.OPAQUE : PARTICLES;
    }

    /** Swaps the custom particle layer for the opaque one while a shader pack is active. */
    static SingleQuadParticle.Layer live(SingleQuadParticle.Layer layer) {
        if (!shaderPackInUse()) {
            return layer;
        }
        // Only the custom particle layer is swapped; any other layer passes through unchanged.
        if (layer == PARTICLES) {
            return SingleQuadParticle.Layer.OPAQUE;
        }
        return layer;
    }

    /**
     * True while Iris reports a shader pack in use. The flag is re-polled at most every 250 ms;
     * always false without Iris.
     */
    public static boolean shaderPackInUse() {
        // packCheckedAt == 0 marks the first call, which always queries.
        long now = System.nanoTime();
        // Re-polling at most every 250 ms (250,000,000 ns) keeps the reflective call out of every
        // frame.
        if (now - packCheckedAt < 250_000_000L && packCheckedAt != 0L) {
            return packInUse;
        }
        // Timestamps use nanoTime, so subtracting them still works if the counter wraps around.
        packCheckedAt = now;
        packInUse = queryShaderPack();
        return packInUse;
    }

    private static boolean queryShaderPack() {
        // The lookup runs only once, so a missing Iris is not searched for again on every poll.
        if (!irisLooked) {
            irisLooked = true;
            try {
                // Class.forName is tried only when the mod list reports Iris, which avoids a
                // needless ClassNotFoundException.
                if (ModList.get().isLoaded("iris")) {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    irisQuery = api.getMethod("isShaderPackInUse");
                }
            } catch (ReflectiveOperationException | LinkageError notPresent) {
                irisQuery = null; // Iris absent or its API changed; looked up only once
            }
        }
        if (irisQuery == null) {
            return false;
        }
        try {
            // A null or non-Boolean result reads as false.
            return Boolean.TRUE.equals(irisQuery.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return false;
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
