/*
 * Picks each Quincy gun's model and texture from the variant of the item being drawn.
 * addAdditionalStateData stores the item's variant in the render state, and the two resource
 * getters read it back and build identifiers from its id. The animation is one fixed identifier
 * shared by every variant. The variant must be stored before the getters run; if it is missing,
 * they fall back to AK47.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.item.QuincyGunItem;
import net.minecraft.resources.Identifier;

/**
 * Resolves a Quincy gun's variant to its model and texture; all variants share one animation.
 */
public final class QuincyGunModel extends GeoModel<QuincyGunItem> {
    /**
     * Carries the variant from addAdditionalStateData to the resource getters within one render
     * state.
     */
    private static final DataTicket<QuincyGunItem.Variant> VARIANT =
        DataTickets.create(
            "bleachcraft_quincy_gun_variant", QuincyGunItem.Variant.class);

    /**
     * Keyed by variant id, and filled through computeIfAbsent, so each id's identifier is built
     * once and then reused.
     */
    private static final Map<String, Identifier> MODELS = new ConcurrentHashMap<>();
    private static final Map<String, Identifier> TEXTURES = new ConcurrentHashMap<>();
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODELS.computeIfAbsent(getVariant(renderState).id(),
            variant -> Identifier.fromNamespaceAndPath("bleachcraft", variant));
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        // For a variant id "foo", this yields bleachcraft:textures/items/foo.png, while the model
        // getter yields bleachcraft:foo.
        return TEXTURES.computeIfAbsent(
            getVariant(renderState).id(),
            variant -> Identifier.fromNamespaceAndPath("bleachcraft", "textures/items/" + variant + ".png"));
    }

    @Override
    public Identifier getAnimationResource(QuincyGunItem animatable) {
        return ANIMATION;
    }

    @Override
    public void addAdditionalStateData(
        QuincyGunItem animatable, Object relatedObject, GeoRenderState renderState) {
        renderState.addGeckolibData(VARIANT, animatable.variant());
    }

    private static QuincyGunItem.Variant getVariant(GeoRenderState renderState) {
        // A render state that has no stored variant resolves to AK47's model and texture.
        return renderState.getOrDefaultGeckolibData(VARIANT, QuincyGunItem.Variant.AK47);
    }
}
