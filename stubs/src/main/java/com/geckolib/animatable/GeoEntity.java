// Stand-in for the host (com.geckolib.animatable): the members the mods call; not the real library.
package com.geckolib.animatable;

/** An entity GeckoLib animates. */
public interface GeoEntity extends GeoAnimatable {
}
