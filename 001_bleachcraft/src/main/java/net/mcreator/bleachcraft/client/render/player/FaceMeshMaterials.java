/*
 * Builds one custom render pipeline from the vanilla emissive entity snippet and hands out render
 * types on it per texture. FaceMeshRenderer uses these for the full-bright eye pass. register adds
 * the pipeline during RegisterRenderPipelinesEvent, and emissive returns a cached render type for
 * each texture.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/// High-brightness unlit eye material, one render type per texture.
final class FaceMeshMaterials {
    /**
     * Overlay and directional lighting are disabled and alpha-cutout discards fragments under 0.1.
     * Backface culling stays on, so face winding decides which side is visible.
     */
    static final RenderPipeline EMISSIVE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/face_mesh_emissive"))
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withCull(true)
            .build();

    /**
     * Memoization gives each texture identifier a single RenderType instance, reused on every
     * call. The cache keeps every texture it has seen.
     */
    private static final Function<Identifier, RenderType> MATERIALS = Util.memoize(texture -> RenderType.create(
            "bleachcraft_face_mesh_emissive",
            RenderSetup.builder(EMISSIVE)
                    .withTexture("Sampler0", texture)
                    .createRenderSetup()));

    static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(EMISSIVE);
    }

    static RenderType emissive(Identifier texture) {
        return MATERIALS.apply(texture);
    }

    private FaceMeshMaterials() {
    }
}
