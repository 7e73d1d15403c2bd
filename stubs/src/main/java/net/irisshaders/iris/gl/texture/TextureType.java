// Stand-in for the host (net.irisshaders.iris.gl.texture): the members the mods call; not the real library.
package net.irisshaders.iris.gl.texture;

public class TextureType {
}
