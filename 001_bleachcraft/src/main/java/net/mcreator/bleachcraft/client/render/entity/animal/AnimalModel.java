/*
 * GeckoLib model that takes its model, animation and texture files from an AnimalDefinition. The
 * animal's variant is copied into the render state during capture and read back later to pick the
 * texture.
 */
package net.mcreator.bleachcraft.client.render.entity.animal;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.animal.AbstractBleachAnimalEntity;
import net.mcreator.bleachcraft.entity.animal.AnimalDefinition;
import net.minecraft.resources.Identifier;

public final class AnimalModel<T extends AbstractBleachAnimalEntity> extends GeoModel<T> {
    /**
     * addAdditionalStateData stores the variant name under this ticket; it is package-visible so
     * that the angler lure layer can read the same key.
     */
    static final DataTicket<String> VARIANT = DataTickets.create("bleachcraft_animal_variant", String.class);

    private final AnimalDefinition definition;

    public AnimalModel(AnimalDefinition definition) {
        this.definition = definition;
    }

    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return this.definition.modelId();
    }

    @Override
    public Identifier getTextureResource(GeoRenderState state) {
        // Falls back to the definition's first variant when the state carries no variant.
        return this.definition.textureId(state.getOrDefaultGeckolibData(VARIANT, this.definition.variants().getFirst()));
    }

    /**
     * The animation file uses the same id as the model file.
     */
    @Override
    public Identifier getAnimationResource(T animal) {
        return this.definition.modelId();
    }

    @Override
    public void addAdditionalStateData(T animal, Object related, GeoRenderState state) {
        state.addGeckolibData(VARIANT, animal.variant());
    }
}
