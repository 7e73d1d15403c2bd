package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;

import net.mcreator.bleachcraft.entity.DangaiCleanerEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * GeckoLib renderer that draws the Dangai cleaner at 2.4375 times its size with no shadow. It
 * turns the model by the entity's visual cleaner yaw rather than the default rotation.
 */
public final class DangaiCleanerRenderer extends GeoEntityRenderer<DangaiCleanerEntity, EntityRenderState> {
    private static final float MODEL_BLOCK_HEIGHT = 8.0F;
    private static final float MODEL_SCALE = 2.4375F;
    private static final float MODEL_FORWARD_OFFSET_DEGREES = 180.0F;

    public DangaiCleanerRenderer(EntityRendererProvider.Context context) {
        super(context, new DangaiCleanerModel());
        this.shadowRadius = 0.0F;
        this.withScale(MODEL_SCALE);
    }

    @Override
    protected float calculateYRot(DangaiCleanerEntity animatable, float entityYaw, float partialTick) {
        // The model turns 180 degrees minus the visual yaw; a yaw of 90 gives 90.
        return MODEL_FORWARD_OFFSET_DEGREES - animatable.getVisualCleanerYaw(partialTick);
    }
}
