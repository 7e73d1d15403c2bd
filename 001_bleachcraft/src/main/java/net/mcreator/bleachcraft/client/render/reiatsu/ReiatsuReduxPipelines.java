/*
 * Registers the Redux reiatsu shader pipelines and then turns on Redux routing. Each family pairs
 * a shader name with a bind group layout. register asks every family for the pipelines matching
 * the active backend policy and hands each one to the NeoForge event. Only after that does it
 * enable ReiatsuReduxRouting.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Pipeline families for the Redux reiatsu shaders. Each family binds the texture sampler, the
 *  variant's material block, the {@code ReiatsuPattern} block and the {@code ReiatsuWater} block. */
public final class ReiatsuReduxPipelines {
    public static final DeathdealingPipelines.Family DEFAULT =
            family("reiatsu_redux_default", ReiatsuReduxMaterial.Variant.DEFAULT);
    public static final DeathdealingPipelines.Family BAMBIETTA =
            family("reiatsu_redux_bambietta", ReiatsuReduxMaterial.Variant.BAMBIETTA);

    /**
     * forBackend walks only this list, so a family not listed here is never registered; its order
     * is the order of the returned pipelines.
     */
    private static final List<DeathdealingPipelines.Family> FAMILIES = List.of(DEFAULT, BAMBIETTA);

    private ReiatsuReduxPipelines() {
    }

    /**
     * The two families differ only in shader name and in the material uniform block taken from
     * variant.blockName.
     */
    private static DeathdealingPipelines.Family family(String shader, ReiatsuReduxMaterial.Variant variant) {
        return new DeathdealingPipelines.Family(shader, BindGroupLayout.builder()
                .withSampler("Sampler0")
                .withUniform(variant.blockName, UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
                .build());
    }

    /** Registers every pipeline for the active backend, then opens Redux routing. */
    public static void register(RegisterRenderPipelinesEvent event) {
        forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
        // Enabling after the registration loop means route starts wrapping geometry only once the
        // pipelines exist; if a registration throws, routing stays off.
        ReiatsuReduxRouting.enable();
    }

    public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
        // A new list on each call, holding DEFAULT's pipelines first and then BAMBIETTA's.
        List<RenderPipeline> all = new ArrayList<>();
        for (DeathdealingPipelines.Family family : FAMILIES) {
            all.addAll(family.forBackend(backend));
        }
        return all;
    }
}
