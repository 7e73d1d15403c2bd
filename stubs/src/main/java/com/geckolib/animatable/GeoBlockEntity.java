// Stand-in for the host (com.geckolib.animatable): the members the mods call; not the real library.
package com.geckolib.animatable;

/** A block entity GeckoLib animates. */
public interface GeoBlockEntity extends GeoAnimatable {
}
