// Stand-in for the host (com.geckolib.model): the members the mods call; not the real library.
package com.geckolib.model;

public class GeoModel<A> {
}
