// Stand-in for the host (com.geckolib.animatable): the members the mods call; not the real library.
package com.geckolib.animatable;

public interface GeoEntity {
}
