// Stand-in for the host (com.geckolib.animatable): the members the mods call; not the real library.
package com.geckolib.animatable;

import com.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

/** An item GeckoLib animates and renders; it hands its renderer over through {@link #createGeoRenderer}. */
public interface GeoItem extends GeoAnimatable {
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
