// Stand-in for the host (net.irisshaders.iris.shadows): the members the mods call; not the real library.
package net.irisshaders.iris.shadows;

public class ShadowRenderingState {
}
