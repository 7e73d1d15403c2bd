// Stand-in for the host (com.geckolib.animatable.client): the members the mods call; not the real library.
package com.geckolib.animatable.client;

public class GeoRenderProvider {
}
