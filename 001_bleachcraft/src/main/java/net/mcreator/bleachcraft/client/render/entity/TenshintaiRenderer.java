/*
 * Draws the Tenshintai as it dissolves by sharing one flag between the model and the renderer.
 * Model.addAdditionalStateData stores whether a dissolve has started in the render state under the
 * DISSOLVING ticket. getRenderType reads that ticket to switch to a translucent type, and
 * getRenderColor lowers the alpha as the dissolve advances.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.TenshintaiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Renders the Tenshintai. Its colour keeps the texture's RGB and only fades the alpha
 * out as the dissolve progresses.
 */
public final class TenshintaiRenderer
        extends GeoEntityRenderer<TenshintaiEntity, EntityRenderState> {
    public TenshintaiRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new Model());
        this.shadowRadius = 0.5F;
    }

    @Override public int getRenderColor(TenshintaiEntity animatable, Void relatedObject,
                                        float partialTicks) {
        // Visibility is 1 minus dissolve progress at this partial tick.
        float visibility = 1f - animatable.dissolveProgress(partialTicks);
        // Alpha goes in the top byte and RGB stays white. Example: progress 0.25 gives visibility
        // 0.75, round(191.25) = 191, so the colour is 0xBFFFFFFF.
        return Math.round(visibility * 255f) << 24 | 0x00FFFFFF;
    }

    /** Uses a translucent render type while the dissolve is active, the default otherwise. */
    @Override public RenderType getRenderType(EntityRenderState renderState, Identifier texture) {
        // If the state is not a GeoRenderState, or the ticket is absent, the default false applies
        // and the normal render type is used.
        return renderState instanceof GeoRenderState geo
            && geo.getOrDefaultGeckolibData(Model.DISSOLVING, false)
            ? RenderTypes.entityTranslucent(texture)
            : super.getRenderType(renderState, texture);
    }

    static final class Model extends GeoModel<TenshintaiEntity> {
        /**
         * One static ticket, shared by the model that writes it and the renderer that reads it.
         */
        static final DataTicket<Boolean> DISSOLVING = DataTickets.create(
            "bleachcraft_tenshintai_dissolving", Boolean.class);

        private static final Identifier MODEL = Identifier.fromNamespaceAndPath(
            "bleachcraft", "tenshintai");
        private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath(
            "bleachcraft", "tenshintai");
        private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "bleachcraft", "textures/entity/tenshintai.png");

        @Override public Identifier getModelResource(GeoRenderState renderState) { return MODEL; }
        public Identifier getTextureResource(GeoRenderState renderState) { return TEXTURE; }
        @Override public Identifier getAnimationResource(TenshintaiEntity animatable) { return ANIMATION; }

        @Override public void addAdditionalStateData(TenshintaiEntity animatable,
                                                      Object relatedObject,
                                                      GeoRenderState renderState) {
            // Progress is read at partial tick 0, and any value above zero marks the entity as
            // dissolving, which switches on the translucent type.
            renderState.addGeckolibData(DISSOLVING, animatable.dissolveProgress(0f) > 0f);
        }
    }
}
