/*
 * Lets the model and texture follow each entity's StaticHollowDefinition even though those lookups
 * only see a render state. addAdditionalStateData stores the entity's definition under a data
 * ticket, and getDefinition reads it back, falling back to the definition given at construction
 * when the ticket is absent. The animation lookup receives the entity itself and asks it directly.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.minecraft.resources.Identifier;

public final class StaticHollowModel<T extends AbstractStaticHollowEntity> extends GeoModel<T> {
    /**
     * Ticket under which the entity's definition travels from addAdditionalStateData to the
     * resource lookups.
     */
    static final DataTicket<StaticHollowDefinition> STATIC_HOLLOW_DEFINITION = DataTickets.create(
            "bleachcraft_static_hollow_definition",
            StaticHollowDefinition.class);

    private final StaticHollowDefinition fallbackDefinition;

    public StaticHollowModel(StaticHollowDefinition fallbackDefinition) {
        this.fallbackDefinition = fallbackDefinition;
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return getDefinition(renderState).modelLocation();
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        return getDefinition(renderState).textureLocation();
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return animatable.getDefinition().animationLocation();
    }

    @Override
    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
        renderState.addGeckolibData(STATIC_HOLLOW_DEFINITION, animatable.getDefinition());
    }

    private StaticHollowDefinition getDefinition(GeoRenderState renderState) {
        return renderState.getOrDefaultGeckolibData(STATIC_HOLLOW_DEFINITION, fallbackDefinition);
    }
}
