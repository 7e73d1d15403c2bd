/*
 * Supplies GeckoLib with constant model, texture and animation identifiers for the deathdealing
 * staff item, each built in the bleachcraft namespace.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.DeathdealingStaffItem;
import net.minecraft.resources.Identifier;

public final class DeathdealingStaffModel extends GeoModel<DeathdealingStaffItem> {
    private static final Identifier MODEL = id("deathdealing_staff");
    /**
     * Points at spirititems_default under textures/blocks rather than at a texture under
     * textures/items; the model and animation ids share one bare path.
     */
    private static final Identifier TEXTURE = id("textures/blocks/spirititems_default.png");
    private static final Identifier ANIMATION = id("deathdealing_staff");

    @Override public Identifier getModelResource(final GeoRenderState renderState) { return MODEL; }
    public Identifier getTextureResource(final GeoRenderState renderState) { return TEXTURE; }
    @Override public Identifier getAnimationResource(final DeathdealingStaffItem animatable) { return ANIMATION; }
    private static Identifier id(final String path) { return Identifier.fromNamespaceAndPath("bleachcraft", path); }
}
