/*
 * Draws the target dummy with GeckoLib, using TargetDummyModel and a small shadow.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;

import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Minimal GeckoLib renderer for the training dummy. */
public final class TargetDummyRenderer
        extends GeoEntityRenderer<TargetDummyEntity, EntityRenderState> {
    public TargetDummyRenderer(EntityRendererProvider.Context context) {
        super(context, new TargetDummyModel());
        // The shadow radius is 0.45 blocks; all other behaviour comes from GeoEntityRenderer.
        this.shadowRadius = 0.45F;
    }
}
