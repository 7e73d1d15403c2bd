/*
 * Draws the Daten Book item through GeckoLib by giving the base renderer a nested model that
 * points its geometry, texture and animation at fixed resources in the bleachcraft namespace.
 */
package net.mcreator.bleachcraft.client.daten;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.mcreator.bleachcraft.daten.DatenItem;
import net.minecraft.resources.Identifier;

/** GeckoLib renderer for the Daten Book item. */
public final class DatenItemRenderer extends GeoItemRenderer<DatenItem> {
    public DatenItemRenderer() {
        super(new Model());
    }

    private static final class Model extends GeoModel<DatenItem> {
        /**
         * Places each path under the "bleachcraft" namespace, so "daten_book" becomes
         * bleachcraft:daten_book.
         */
        private static Identifier id(String path) {
            return Identifier.fromNamespaceAndPath("bleachcraft", path);
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return id("daten_book");
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return id("textures/item/daten_book.png");
        }

        /**
         * Returns the same identifier as the geometry lookup, while the texture lookup spells out
         * its folder and extension.
         */
        @Override
        public Identifier getAnimationResource(DatenItem item) {
            return id("daten_book");
        }
    }
}
