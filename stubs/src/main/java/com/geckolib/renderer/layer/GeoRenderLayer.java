// Stand-in for the host (com.geckolib.renderer.layer): the members the mods call; not the real library.
package com.geckolib.renderer.layer;

public class GeoRenderLayer<A, B, C> {
}
