// Stand-in for the host (net.irisshaders.iris.gl.blending): the members the mods call; not the real library.
package net.irisshaders.iris.gl.blending;

public class DepthColorStorage {
}
