/*
 * Supplies a GeckoLib item renderer whose private model returns fixed resources for every state:
 * the phone model, its item texture and an empty animation.
 */
package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.item.DenreishinkiItem;
import net.minecraft.resources.Identifier;

/**
 * GeckoLib renderer for the Denreishinki phone item, with an empty animation file.
 */
public final class DenreishinkiRenderer extends GeoItemRenderer<DenreishinkiItem> {
    public DenreishinkiRenderer() {
        super(new Model());
    }

    private static final class Model extends GeoModel<DenreishinkiItem> {
        /**
         * Every resource is in the bleachcraft namespace, and each path is used exactly as given.
         */
        private static Identifier id(String path) {
            return Identifier.fromNamespaceAndPath("bleachcraft", path);
        }
        @Override
        public Identifier getModelResource(GeoRenderState state) { return id("denreishinki_phone"); }
        public Identifier getTextureResource(GeoRenderState state) { return id("textures/item/denreishinki_phone.png"); }
        @Override
        public Identifier getAnimationResource(DenreishinkiItem item) { return id("empty"); }
    }
}
