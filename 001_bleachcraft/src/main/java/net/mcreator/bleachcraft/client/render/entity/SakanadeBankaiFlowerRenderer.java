/*
 * GeckoLib renderer for the bankai flower entity that casts no shadow. It tints the model white
 * with an alpha taken from the entity's render alpha for the current partial tick, so the flower
 * can fade in and out.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;

import net.mcreator.bleachcraft.entity.SakanadeBankaiFlowerEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class SakanadeBankaiFlowerRenderer
    extends GeoEntityRenderer<SakanadeBankaiFlowerEntity, EntityRenderState> {

    public SakanadeBankaiFlowerRenderer(final EntityRendererProvider.Context context) {
        super(context, new SakanadeBankaiFlowerModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public int getRenderColor(
        final SakanadeBankaiFlowerEntity animatable,
        final Void relatedObject,
        final float partialTick
    ) {
        // For example, a render alpha of 0.5 gives 128. The shift binds tighter than the bitwise
        // or, so the result is 0x80FFFFFF.
        final int alpha = Math.round(animatable.getRenderAlpha(partialTick) * 255.0F);
        return alpha << 24 | 0x00FFFFFF;
    }
}
