package net.mcreator.bleachcraft.client.vfx;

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
 * The render pipeline and render types the Giralda ghosts draw through.
 */
public final class GiraldaGhostMaterials {

    /** {@code ENTITY_TRANSLUCENT} with its own location, a GREATER_THAN_OR_EQUAL depth test
     * and no depth write. */
    static final RenderPipeline GHOST = RenderPipelines.ENTITY_TRANSLUCENT.toBuilder()
            .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/giralda_ghost"))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /** One cached type per texture. */
    private static final Function<Identifier, RenderType> TYPES = Util.memoize(texture ->
            RenderType.create("bleachcraft_giralda_ghost",
                    RenderSetup.builder(GHOST)
                            .withTexture("Sampler0", texture)
                            .useLightmap()
                            .useOverlay()
                            .sortOnUpload()
                            .createRenderSetup()));
    /**
     * Guards against a second call adding the pipeline listener twice.
     */
    private static boolean registered;

    private GiraldaGhostMaterials() {
    }

    /** Registers the pipeline on the given mod bus, once. */
    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        modBus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(GHOST));
    }

    /** The type a given texture's ghosts render through. */
    static RenderType ghost(Identifier texture) {
        // Memoized: the first request for a texture creates its RenderType, and later requests
        // reuse it. The GHOST pipeline reaches the game only after register has run.
        return TYPES.apply(texture);
    }
}
