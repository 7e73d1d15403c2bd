/*
 * GeckoLib model that returns fixed bleachcraft resources for the Dangai cleaner, whatever the
 * render state or entity. The model and the animation share one bare path, while the texture gives
 * a full file path.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.entity.DangaiCleanerEntity;
import net.minecraft.resources.Identifier;

public final class DangaiCleanerModel extends GeoModel<DangaiCleanerEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("bleachcraft", "dangai_cleaner");
    private static final Identifier TEXTURE =
        Identifier.fromNamespaceAndPath("bleachcraft", "textures/entities/dangai_cleaner.png");
    private static final Identifier ANIMATION =
        Identifier.fromNamespaceAndPath("bleachcraft", "dangai_cleaner");

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return MODEL;
    }

    public Identifier getTextureResource(GeoRenderState renderState) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(DangaiCleanerEntity animatable) {
        return ANIMATION;
    }
}
