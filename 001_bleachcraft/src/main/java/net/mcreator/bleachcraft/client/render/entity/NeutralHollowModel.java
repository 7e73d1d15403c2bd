/*
 * Supplies GeckoLib with the model, texture and animation named by the entity's hollow definition.
 * The model and texture getters see only the render state. For that reason addAdditionalStateData
 * copies the definition into the state under a data ticket, and those getters read it back. The
 * animation getter reads the definition from the entity directly.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.hollow.NeutralHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.minecraft.resources.Identifier;

public final class NeutralHollowModel<T extends NeutralHollowEntity> extends GeoModel<T> {
    private static final DataTicket<NeutralHollowDefinition> DEFINITION =
        DataTickets.create("bleachcraft_neutral_hollow_definition", NeutralHollowDefinition.class);

    @Override
    public Identifier getModelResource(final GeoRenderState state) {
        // This lookup depends on addAdditionalStateData having stored the definition for this same
        // state.
        return state.getGeckolibData(DEFINITION).modelLocation();
    }

    public Identifier getTextureResource(final GeoRenderState state) {
        return state.getGeckolibData(DEFINITION).textureLocation();
    }

    @Override
    public Identifier getAnimationResource(final T entity) {
        return entity.getDefinition().animationLocation();
    }

    @Override
    public void addAdditionalStateData(final T entity, final Object relatedObject, final GeoRenderState state) {
        state.addGeckolibData(DEFINITION, entity.getDefinition());
    }
}
