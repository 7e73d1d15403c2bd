/*
 * Builds one render pipeline family per shader name. Each family's bind layout holds Sampler0, the
 * variant's uniform block and two shared blocks. register hands every family's pipelines for the
 * active backend to the registration event. Only after that does it enable ReiatsuReduxRouting, so
 * materials are created only once their pipelines exist.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Per-variant pipeline families for the Reiatsu Redux material.
 *
 * <p>Each family has its own shader name and binds one sampler, the variant's
 * uniform block and the shared {@code ReiatsuPattern}/{@code ReiatsuWater} blocks.</p>
 */
public final class ReiatsuReduxPipelines {

    public static final DeathdealingPipelines.Family DEFAULT =
        family("reiatsu_redux_default", ReiatsuReduxMaterial.Variant.DEFAULT);
    public static final DeathdealingPipelines.Family BAMBIETTA =
        family("reiatsu_redux_bambietta", ReiatsuReduxMaterial.Variant.BAMBIETTA);
    public static final DeathdealingPipelines.Family UNDERBELLY =
        family("reiatsu_redux_underbelly", ReiatsuReduxMaterial.Variant.UNDERBELLY);
    public static final DeathdealingPipelines.Family ZOMBIE =
        family("reiatsu_redux_zombie", ReiatsuReduxMaterial.Variant.ZOMBIE);
    public static final DeathdealingPipelines.Family DDBC =
        family("reiatsu_redux_ddbc", ReiatsuReduxMaterial.Variant.DDBC);
    public static final DeathdealingPipelines.Family LANZA =
        family("reiatsu_redux_lanza", ReiatsuReduxMaterial.Variant.LANZA);

    /**
     * Registration order; DDBC_MUNCHY has no entry because it reuses the DDBC family.
     */
    private static final List<DeathdealingPipelines.Family> FAMILIES =
        List.of(DEFAULT, BAMBIETTA, UNDERBELLY, ZOMBIE, DDBC, LANZA);

    private ReiatsuReduxPipelines() {
    }

    /**
     * Layout names must match what the material binds: Sampler0 from bindTextures and the block
     * name returned by uniformBlock.
     */
    private static DeathdealingPipelines.Family family(String shader,
                                                       ReiatsuReduxMaterial.Variant variant) {
        return new DeathdealingPipelines.Family(
            shader,
            BindGroupLayout.builder()
                .withSampler("Sampler0")
                .withUniform(variant.blockName, UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
                .withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
                .build()
        );
    }

    /** Registers pipelines matching the active backend policy and arms the routing. */
    public static void register(RegisterRenderPipelinesEvent event) {
        forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
        // Routing is enabled only once the pipelines are registered.
        ReiatsuReduxRouting.enable();
    }

    /**
     * Concatenates each family's pipelines for the backend in FAMILIES order into a fresh mutable
     * list.
     */
    public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
        List<RenderPipeline> all = new ArrayList<>();
        for (DeathdealingPipelines.Family family : FAMILIES) {
            all.addAll(family.forBackend(backend));
        }
        return all;
    }
}
