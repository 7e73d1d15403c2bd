/*
 * Render call sites use these helpers: resolve turns an entity and its owner into a material
 * state, and submitWorld hands custom geometry to the frame's collector. When the Reiatsu shader
 * client is inactive, submission falls back to the standard translucent entity render type with
 * the same geometry; otherwise everything is wrapped in a ReiatsuSubmitNode queued in the
 * depth-tested phase.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Call-site helpers for resolving and submitting Reiatsu Shader materials. */
public final class ReiatsuSubmissions {
    private ReiatsuSubmissions() {}

    public static ReiatsuMaterialState resolve(Entity entity, UUID ownerId, int suppliedColor) {
        // Unlike the registry, which returns an empty Optional, a missing descriptor here is an
        // error and throws.
        ReiatsuShaderDescriptor descriptor = ReiatsuShaderRegistry.resolve(entity)
                .orElseThrow(() -> new IllegalStateException("Missing Reiatsu Shader descriptor for " + entity.getType()));
        // A null owner id and an owner not found in the entity's level both lead to the
        // parity-colour profile built from the supplied colour alone.
        Entity owner = ownerId == null ? null : entity.level().getEntity(ownerId);
        ReiatsuProfileSnapshot profile = owner == null
                ? ReiatsuProfileSnapshot.parityColor(suppliedColor)
                : descriptor.consumerRole().profileCustomizationEnabled()
                        ? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner))
                        : ReiatsuProfileSnapshot.parity(AppearanceVariables.get(owner));
        return ReiatsuMaterialState.resolve(descriptor, profile, suppliedColor);
    }

    public static void submitWorld(SubmitNodeCollector collector, int order,
            PoseStack poseStack, Identifier texture, ReiatsuMaterialState material,
            double distance, String batchKey, double lightX, double lightY, double lightZ,
            SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // Supplies an empty emitter key and the origin light source.
        submitWorld(collector, order, poseStack, texture, material, distance, batchKey,
                lightX, lightY, lightZ, "", ReiatsuLightSource.origin(), geometry);
    }

    public static void submitWorld(SubmitNodeCollector collector, int order,
            PoseStack poseStack, Identifier texture, ReiatsuMaterialState material,
            double distance, String batchKey, double lightX, double lightY, double lightZ,
            String emitterKey, ReiatsuLightSource lightSource,
            SubmitNodeCollector.CustomGeometryRenderer geometry) {
        // A null material submits nothing, not even the fallback geometry.
        if (material == null) {
            return;
        }
        if (!ReiatsuShaderClient.isActive()) {
            collector.order(order).submitCustomGeometry(
                    poseStack, RenderTypes.entityTranslucent(texture), geometry);
            return;
        }
        // The render context records whether an output colour texture override is set at
        // submission time; world submissions carry no sparkles.
        ReiatsuSubmitNode node = new ReiatsuSubmitNode(poseStack.last(), texture,
                material, ReiatsuRenderContext.forEntityPass(
                        RenderSystem.outputColorTextureOverride != null), geometry, distance,
                batchKey, ReiatsuSparkleEmitter.none(), lightSource,
                ReiatsuLightAnchor.world(lightX, lightY, lightZ, emitterKey));
        collector.order(order).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, node);
    }
}
