// Stand-in for the host (net.irisshaders.iris.uniforms): the members the mods call; not the real library.
package net.irisshaders.iris.uniforms;

public class CommonUniforms {
}
