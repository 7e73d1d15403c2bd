/*
 * GeckoLib renderer for dimensional portals with no shadow. It tints the portal white with the
 * entity's render alpha and uses a translucent render type for SHADOWS portals. It stretches the
 * model by the scenic scales that DimensionalPortalModel stored. extractRenderState also attaches
 * capture point marks, which submit draws after the portal itself.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.quest.CapturePointMarks;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.portal.PortalType;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

public final class DimensionalPortalRenderer extends GeoEntityRenderer<DimensionalPortalEntity, EntityRenderState> {
    public DimensionalPortalRenderer(EntityRendererProvider.Context context) {
        super(context, new DimensionalPortalModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public int getRenderColor(DimensionalPortalEntity animatable, Void relatedObject, float partialTick) {
        // The alpha fraction goes into the top byte with white colour bits; 0.5 gives 128, which
        // is 0x80FFFFFF.
        int alpha = Math.round(animatable.getRenderAlpha(partialTick) * 255.0F);
        return (alpha << 24) | 0x00FFFFFF;
    }

    @Override
    public RenderType getRenderType(EntityRenderState renderState, Identifier texture) {
        // Only SHADOWS portals use the translucent render type; every other type uses the parent's
        // choice.
        if (renderState instanceof GeoRenderState geo
                && DimensionalPortalModel.getPortalType(geo) == PortalType.SHADOWS) {
            return RenderTypes.entityTranslucent(texture);
        }
        return super.getRenderType(renderState, texture);
    }

    @Override
    public void scaleModelForRender(RenderPassInfo renderPassInfo, float widthScale, float heightScale) {
        // The width and height scales are multiplied by the stored pair, so a scenic pair of 2 and
        // 3 doubles the width and triples the height.
        float[] scale = renderPassInfo.getOrDefaultGeckolibData(DimensionalPortalModel.SCENIC_SCALE,
            new float[] { 1.0F, 1.0F });
        super.scaleModelForRender(renderPassInfo, widthScale * scale[0], heightScale * scale[1]);
    }

    @Override
    public double getNameRenderCutoffDistance(DimensionalPortalEntity entity) {
        // Only static Dangai portals show their name, out to 64 blocks.
        return entity != null && entity.isStaticDangaiPortal() ? 64.0D : 0.0D;
    }

    @Override
    public void extractRenderState(DimensionalPortalEntity entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (state instanceof GeoRenderState geo) {
            // Marks are attached only when the state is a GeckoLib render state, and submit later
            // reads them through CapturePointMarks.
            geo.addGeckolibData(CapturePointMarks.MARKED, CapturePointMarks.marks(entity));
        }
    }

    @Override
    public void submit(EntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        // Marks are submitted after the model, using the same pose stack and camera.
        CapturePointMarks.submit(state, poseStack, collector, camera);
    }
}
