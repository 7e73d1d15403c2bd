// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types; those that take a texture are made once per texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    public static final RenderType LINES_TRANSLUCENT = plain("lines_translucent", RenderPipelines.LINES_TRANSLUCENT);

    private RenderTypes() { }

    private static RenderType plain(String name, RenderPipeline pipeline) {
        return RenderType.create(name, RenderSetup.builder(pipeline).createRenderSetup());
    }

    private static RenderType textured(String name, RenderPipeline pipeline, Identifier texture, boolean sort) {
        return CACHE.computeIfAbsent(name + "/" + texture, key -> {
            RenderSetup.Builder setup = RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap().useOverlay();
            if (sort) setup.sortOnUpload();
            return RenderType.create(name, setup.createRenderSetup());
        });
    }

    public static RenderType entitySolid(Identifier texture) { return textured("entity_solid", RenderPipelines.ENTITY_SOLID, texture, false); }
    public static RenderType entityCutout(Identifier texture) { return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, false); }
    public static RenderType entityCutoutCull(Identifier texture) { return textured("entity_cutout_cull", RenderPipelines.ENTITY_CUTOUT_CULL, texture, false); }
    public static RenderType entityTranslucent(Identifier texture) { return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return entityTranslucentEmissive(texture, true); }

    /**
     * The outline flag is ignored here, so both values give one cached type; in the game it
     * decides whether the type can draw an entity outline.
     */
    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) {
        return textured("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, texture, true);
    }

    public static RenderType eyes(Identifier texture) { return textured("eyes", RenderPipelines.EYES, texture, false); }

    public static RenderType energySwirl(Identifier texture, float u, float v) {
        // u and v only go into the name and cache key here; the game uses them as the scrolling
        // texture offset.
        return textured("energy_swirl_" + u + "_" + v, RenderPipelines.ENERGY_SWIRL, texture, true);
    }

    public static RenderType lines() { return CACHE.computeIfAbsent("lines", key -> plain(key, RenderPipelines.LINES)); }
    public static RenderType debugQuads() { return CACHE.computeIfAbsent("debug_quads", key -> plain(key, RenderPipelines.DEBUG_QUADS)); }
    public static RenderType textBackground() { return CACHE.computeIfAbsent("text_background", key -> plain(key, RenderPipelines.TEXT_BACKGROUND)); }
    public static RenderType lightning() { return CACHE.computeIfAbsent("lightning", key -> plain(key, RenderPipelines.LIGHTNING)); }
}
