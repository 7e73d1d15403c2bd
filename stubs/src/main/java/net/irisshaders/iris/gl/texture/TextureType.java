// Stand-in for the host (net.irisshaders.iris.gl.texture): the members the mods call; not the real library.
package net.irisshaders.iris.gl.texture;

/** The texture targets a sampler can bind. */
public enum TextureType {
    TEXTURE_1D,
    TEXTURE_2D,
    TEXTURE_3D
}
