/*
 * GeckoLib model for dimensional portals. addAdditionalStateData stores the portal type and a
 * scenic width and height scale in the render state. The model and texture lookups then read the
 * type from that state, while the animation lookup asks the entity directly. The renderer reads
 * the same data to scale the model and choose its render type.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.portal.PortalType;
import net.minecraft.resources.Identifier;

/** Selects the portal's model, texture and animation by its portal type. */
public final class DimensionalPortalModel extends GeoModel<DimensionalPortalEntity> {
    private static final DataTicket<PortalType> PORTAL_TYPE = DataTickets.create("bleachcraft_portal_type", PortalType.class);
    /**
     * Holds a width and a height scale: the entity's render scales when it is scenic, otherwise 1
     * and 1.
     */
    static final DataTicket<float[]> SCENIC_SCALE = DataTickets.create("bleachcraft_portal_scenic_scale", float[].class);

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return getPortalType(renderState).getModel();
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        return getPortalType(renderState).getTexture();
    }

    @Override
    public Identifier getAnimationResource(DimensionalPortalEntity animatable) {
        return animatable.getPortalType().getAnimation();
    }

    @Override
    public void addAdditionalStateData(DimensionalPortalEntity animatable, Object relatedObject, GeoRenderState renderState) {
        renderState.addGeckolibData(PORTAL_TYPE, animatable.getPortalType());
        renderState.addGeckolibData(SCENIC_SCALE, animatable.isScenic()
            ? new float[] { animatable.getRenderScale(), animatable.getRenderScaleY() }
            : new float[] { 1.0F, 1.0F });
    }

    static PortalType getPortalType(GeoRenderState renderState) {
        // Falls back to SENKAIMON when no type data has been stored in the render state.
        return renderState.getOrDefaultGeckolibData(PORTAL_TYPE, PortalType.SENKAIMON);
    }
}
