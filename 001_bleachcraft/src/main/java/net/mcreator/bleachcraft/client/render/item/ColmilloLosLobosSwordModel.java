/*
 * Supplies GeckoLib with fixed model, texture and animation identifiers for the Colmillo Los Lobos
 * sword item. All three are in the bleachcraft namespace and do not depend on render state or the
 * item instance.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.ColmilloLosLobosSwordItem;
import net.minecraft.resources.Identifier;

public final class ColmilloLosLobosSwordModel extends GeoModel<ColmilloLosLobosSwordItem> {
    private static final Identifier MODEL = id("colmillo_loslobos_sword");
    /**
     * Unlike the model and animation ids, the texture id is a full path including folder and
     * extension.
     */
    private static final Identifier TEXTURE = id("textures/items/colmillo_loslobos_sword.png");
    private static final Identifier ANIMATION = id("colmillo_loslobos_sword");

    @Override public Identifier getModelResource(final GeoRenderState renderState) { return MODEL; }
    public Identifier getTextureResource(final GeoRenderState renderState) { return TEXTURE; }
    @Override public Identifier getAnimationResource(final ColmilloLosLobosSwordItem animatable) { return ANIMATION; }
    private static Identifier id(final String path) { return Identifier.fromNamespaceAndPath("bleachcraft", path); }
}
