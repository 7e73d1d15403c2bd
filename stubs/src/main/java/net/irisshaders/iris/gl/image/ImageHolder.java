// Stand-in for the host (net.irisshaders.iris.gl.image): the members the mods call; not the real library.
package net.irisshaders.iris.gl.image;

public class ImageHolder {
}
