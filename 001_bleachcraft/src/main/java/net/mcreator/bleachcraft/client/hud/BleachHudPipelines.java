/*
 * Defines one custom GUI render pipeline for textured, coloured quads and registers it through the
 * NeoForge pipeline registration event. The pipeline must be registered via register() before any
 * HUD draw call uses it.
 */
package net.mcreator.bleachcraft.client.hud;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class BleachHudPipelines {
    /**
     * Uses the core position_tex_color shaders with a sampler, the LIGHTNING blend function and
     * quad topology, matching the POSITION_TEX_COLOR vertex layout.
     */
    public static final RenderPipeline GUI_TEXTURED_ADDITIVE = RenderPipeline
        .builder()
        .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/hud_textured_additive"))
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withVertexShader("core/position_tex_color")
        .withFragmentShader("core/position_tex_color")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA8_UNORM, 7))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();

    private BleachHudPipelines() {
    }

    /**
     * Call this from the RegisterRenderPipelinesEvent handler.
     */
    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(GUI_TEXTURED_ADDITIVE);
    }
}
