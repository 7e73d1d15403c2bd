/*
 * Attaches NoopRenderer to AcidCloudEntity, taking only the context that renderer registration
 * hands to the constructor.
 */
package net.mcreator.bleachcraft.client.render.entity;

import net.mcreator.bleachcraft.entity.AcidCloudEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;

/**
 * The acid cloud has no model: the entity spawns its own particles each client tick, so the
 * renderer draws nothing.
 */
public final class AcidCloudRenderer extends NoopRenderer<AcidCloudEntity> {
	public AcidCloudRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
