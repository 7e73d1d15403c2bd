/*
 * Defines a translucent emissive render pipeline for the shinso blade wash, registers it once on
 * the mod event bus, and hands out one render type per texture built on it. While a shader pack is
 * in use, wash returns the vanilla translucent emissive type instead.
 */
package net.mcreator.bleachcraft.client.render.shinso;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.function.Function;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

final class ShinsoSwordMaterials {

    /**
     * No overlay and no cardinal lighting. Fragments below 0.10 alpha are cut. Blending is
     * translucent, the depth test is GREATER_THAN_OR_EQUAL with depth writes off, and culling is
     * off so both faces draw.
     */
    static final RenderPipeline
                    WASH = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/shinso_blade_wash"))
                    .withShaderDefine("NO_OVERLAY")
                    .withShaderDefine("NO_CARDINAL_LIGHTING")
                    .withShaderDefine("ALPHA_CUTOUT", 0.10f)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .withCull(false)
                    .build();

    /**
     * Memoized, so each texture gets one RenderType instance. sortOnUpload sorts its translucent
     * geometry.
     */
    private static final Function<Identifier, RenderType> TYPES = Util.memoize(texture ->
            RenderType.create("bleachcraft_shinso_blade_wash", RenderSetup.builder(WASH)
                    .withTexture("Sampler0", texture)
                    .sortOnUpload()
                    .createRenderSetup()));

    private static boolean registered;

    private ShinsoSwordMaterials() {
    }

    static void register(final IEventBus modBus) {
        // The flag keeps repeat calls from adding a second listener for the same pipeline.
        if (registered) return;
        registered = true;
        modBus.addListener(ShinsoSwordMaterials::pipelines);
    }

    private static void pipelines(final RegisterRenderPipelinesEvent event) {
        event.registerPipeline(WASH);
    }

    /**
     * <p>The blade wash render type, falling back to the vanilla translucent emissive type while a shader pack is
     * in use.</p>
     */
    static RenderType wash(final Identifier texture) {
        return SenbonzakuraMaterials.shaderPackInUse()
                ? RenderTypes.entityTranslucentEmissive(texture)
                : TYPES.apply(texture);
    }
}
