// Stand-in for the host (com.geckolib.renderer.layer.builtin): the members the mods call; not the real library.
package com.geckolib.renderer.layer.builtin;

public class TextureLayerGeoLayer<A, B, C> {
}
