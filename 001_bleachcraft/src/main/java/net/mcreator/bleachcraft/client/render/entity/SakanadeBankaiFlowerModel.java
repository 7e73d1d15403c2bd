/*
 * Supplies one fixed model, texture and animation identifier, whatever the entity or render state.
 * Each identifier is given as a full asset path that includes its folder and file extension.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.SakanadeBankaiFlowerEntity;
import net.minecraft.resources.Identifier;

public final class SakanadeBankaiFlowerModel extends GeoModel<SakanadeBankaiFlowerEntity> {
    /**
     * The identifiers are built once and shared by every instance of this model.
     */
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath(
        "bleachcraft", "geo/sakanade_bankaiflower.geo.json"
    );
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
        "bleachcraft", "textures/entities/sakanade_bankaiflower.png"
    );
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath(
        "bleachcraft", "animations/sakanadae_bankaiflower.animation.json"
    );

    @Override
    public Identifier getModelResource(final GeoRenderState renderState) {
        return MODEL;
    }

    public Identifier getTextureResource(final GeoRenderState renderState) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(final SakanadeBankaiFlowerEntity animatable) {
        return ANIMATION;
    }
}
