/*
 * Geckolib model for BawaBawa that always returns the same resources, whatever the render state or
 * entity. Both model and animation lookups use the single bleachcraft:bawa_bawa identifier, and
 * the texture is one fixed PNG.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.minecraft.resources.Identifier;

public final class BawaBawaModel extends GeoModel<BawaBawaEntity> {
    public static final Identifier RESOURCE =
            Identifier.fromNamespaceAndPath("bleachcraft", "bawa_bawa");
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("bleachcraft", "textures/hollows/bawa_bawa.png");

    @Override public Identifier getModelResource(GeoRenderState state) { return RESOURCE; }
    public Identifier getTextureResource(GeoRenderState state) { return TEXTURE; }
    @Override public Identifier getAnimationResource(BawaBawaEntity animatable) { return RESOURCE; }
}
