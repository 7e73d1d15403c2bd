// Stand-in for the host (com.geckolib.animatable.client): the members the mods call; not the real library.
package com.geckolib.animatable.client;

import com.geckolib.animatable.GeoItem;
import com.geckolib.renderer.GeoItemRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Hands out the GeckoLib renderer of an item, asked once from the item itself. */
public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {
    };

    default GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }

    static GeoRenderProvider of(ItemStack stack) {
        return of(stack.getItem());
    }

    static GeoRenderProvider of(Item item) {
        if (!(item instanceof GeoItem geoItem)) {
            return DEFAULT;
        }
        return Providers.BY_ITEM.computeIfAbsent(item, key -> {
            GeoRenderProvider[] provided = {DEFAULT};
            geoItem.createGeoRenderer(provider -> provided[0] = provider);
            return provided[0];
        });
    }

    final class Providers {
        private static final Map<Item, GeoRenderProvider> BY_ITEM = new ConcurrentHashMap<>();

        private Providers() {
        }
    }
}
