// Stand-in for the host (net.irisshaders.iris.gl.framebuffer): the members the mods call; not the real library.
package net.irisshaders.iris.gl.framebuffer;

public class GlFramebuffer {
}
