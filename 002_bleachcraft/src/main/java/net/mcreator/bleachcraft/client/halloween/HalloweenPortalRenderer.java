/*
 * Renders the Halloween portal entity with a GeckoLib model. It fades the model out as the portal
 * closes, switches to a translucent render type while closing, scales the model by the entity's
 * scale, and raises dim block light to a floor. The nested Model supplies fixed resources and
 * copies the closing flag and scale into GeckoLib render data. The renderer reads that data back
 * through the CLOSING and SCALE tickets.
 */
package net.mcreator.bleachcraft.client.halloween;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import net.mcreator.bleachcraft.story.halloween.HalloweenPortalEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class HalloweenPortalRenderer extends GeoEntityRenderer<HalloweenPortalEntity, EntityRenderState> {

    /** Minimum block light for the portal model; the skylight component is kept as is. */
    private static final int MIN_BLOCK_LIGHT = 12;

    public HalloweenPortalRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // A zero shadow radius means no ground shadow is drawn under the portal.
        this.shadowRadius = 0.0F;
    }

    @Override
    public int getRenderColor(HalloweenPortalEntity animatable, Void relatedObject, float partialTick) {
        // Alpha drops as closing advances; closeProgress 0.25 gives round(0.75 * 255) = 191, so
        // the colour is 0xBFFFFFFF with white RGB.
        float fade = 1.0F - animatable.closeProgress(partialTick);
        return Math.round(fade * 255.0F) << 24 | 0x00FFFFFF;
    }

    @Override
    public RenderType getRenderType(EntityRenderState renderState, Identifier texture) {
        // The closing flag comes from Model.addAdditionalStateData. Translucency is needed because
        // the fading alpha from getRenderColor has no visible effect with cutout.
        if (renderState instanceof GeoRenderState geo
                && geo.getOrDefaultGeckolibData(Model.CLOSING, Boolean.FALSE)) {
            return RenderTypes.entityTranslucent(texture);
        }
        return RenderTypes.entityCutout(texture);
    }

    @Override
    public void scaleModelForRender(RenderPassInfo renderPassInfo, float widthScale, float heightScale) {
        // Defaults to 1 when no scale was recorded, leaving the base model size unchanged.
        float scale = renderPassInfo.getOrDefaultGeckolibData(Model.SCALE, 1.0F);
        super.scaleModelForRender(renderPassInfo, widthScale * scale, heightScale * scale);
    }

    @Override
    public void extractRenderState(HalloweenPortalEntity entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Packed light keeps block light in bits 4-7 and sky light in bits 20-23. For example,
        // block 3 with sky 15 becomes block 12 with sky 15, and other bits are cleared.
        int block = Math.max(MIN_BLOCK_LIGHT, (state.lightCoords >> 4) & 0xF);
        int sky = (state.lightCoords >> 20) & 0xF;
        state.lightCoords = block << 4 | sky << 20;
    }

    static final class Model extends GeoModel<HalloweenPortalEntity> {

        static final DataTicket<Boolean> CLOSING =
                DataTickets.create("bleachcraft_halloween_portal_closing", Boolean.class);

        static final DataTicket<Float> SCALE =
                DataTickets.create("bleachcraft_halloween_portal_scale", Float.class);

        private static final Identifier MODEL =
                Identifier.fromNamespaceAndPath("bleachcraft", "halloween_portal");

        private static final Identifier ANIMATION =
                Identifier.fromNamespaceAndPath("bleachcraft", "halloween_portal");

        private static final Identifier TEXTURE =
                Identifier.fromNamespaceAndPath("bleachcraft", "textures/entity/halloween_portal.png");

        @Override
        public Identifier getModelResource(GeoRenderState renderState) {
            return MODEL;
        }

        public Identifier getTextureResource(GeoRenderState renderState) {
            return TEXTURE;
        }

        @Override
        public Identifier getAnimationResource(HalloweenPortalEntity animatable) {
            return ANIMATION;
        }

        /**
         * Runs for each render-state extraction, so the renderer sees the current closing flag and
         * scale for that frame.
         */
        @Override
        public void addAdditionalStateData(HalloweenPortalEntity animatable, Object relatedObject,
                                           GeoRenderState renderState) {
            renderState.addGeckolibData(CLOSING, animatable.isClosing());
            renderState.addGeckolibData(SCALE, animatable.scale());
        }
    }
}
