// Stand-in for the host (net.irisshaders.iris.gl.sampler): the members the mods call; not the real library.
package net.irisshaders.iris.gl.sampler;

public class SamplerHolder {
}
