/*
 * Builds two render pipelines that share the emissive entity shader setup and differ only in
 * blending, and hands out one cached render type per texture for each. register must add the
 * listener before the pipeline registration event fires. glow and additive then return the
 * RenderType to draw entity-format vertices with.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Shared full-bright glow materials for entity-format geometry: {@link #glow} blends by alpha
 * onto the scene, {@link #additive} adds its colour and ignores alpha. Both test depth without
 * writing it and draw both faces.
 */
public final class VfxGlowMaterials {
    /**
     * Both are built once when the class loads, so the instances registered in pipelines are the
     * same ones the render types are built on.
     */
    static final RenderPipeline GLOW = pipeline("pipeline/vfx_glow", BlendFunction.LIGHTNING);
    static final RenderPipeline ADDITIVE = pipeline("pipeline/vfx_additive", BlendFunction.ADDITIVE);

    /** Memoised per texture, so a render type is built once and not every frame. */
    private static final Function<Identifier, RenderType> GLOW_TYPES = Util.memoize(texture -> RenderType.create(
            "bleachcraft_vfx_glow",
            RenderSetup.builder(GLOW).withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));
    /**
     * Unlike the glow types, these skip sorting on upload: added colour gives the same result in
     * any draw order, while alpha blending depends on that order.
     */
    private static final Function<Identifier, RenderType> ADDITIVE_TYPES = Util.memoize(texture -> RenderType.create(
            "bleachcraft_vfx_additive",
            RenderSetup.builder(ADDITIVE).withTexture("Sampler0", texture).createRenderSetup()));

    /**
     * Guards against adding the listener twice; a later call is ignored even if it passes a
     * different bus.
     */
    private static boolean registered;

    private VfxGlowMaterials() {
    }

    /** Registers the pipelines on the mod bus, once, however many features ask. */
    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener(VfxGlowMaterials::pipelines);
    }

    private static void pipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(GLOW);
        event.registerPipeline(ADDITIVE);
    }

    /**
     * Memoised, so the same texture identifier returns the same RenderType instance each time.
     */
    public static RenderType glow(Identifier texture) {
        return GLOW_TYPES.apply(texture);
    }

    public static RenderType additive(Identifier texture) {
        return ADDITIVE_TYPES.apply(texture);
    }

    private static RenderPipeline pipeline(String location, BlendFunction blend) {
        // Without the overlay and cardinal-lighting defines, vertex colour and texture are shown
        // unshaded. With depth writes off, a glow never hides geometry drawn after it.
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", location))
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withCull(false)
                .build();
    }
}
