/*
 * Gives the target dummy fixed model, texture and animation locations, all in the bleachcraft
 * namespace.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.minecraft.resources.Identifier;

/** Fixed GeckoLib model, animation and texture resources for the target dummy. */
public final class TargetDummyModel extends GeoModel<TargetDummyEntity> {
    /**
     * The model and the animation share the id target_dummy; only the texture names a full file
     * path.
     */
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath(
        "bleachcraft", "target_dummy");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
        "bleachcraft", "textures/entities/target_dummy_texture.png");
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath(
        "bleachcraft", "target_dummy");

    /**
     * The same three locations are returned for any render state or entity, so every dummy looks
     * alike.
     */
    @Override public Identifier getModelResource(GeoRenderState renderState) { return MODEL; }
    public Identifier getTextureResource(GeoRenderState renderState) { return TEXTURE; }
    @Override public Identifier getAnimationResource(TargetDummyEntity animatable) { return ANIMATION; }
}
