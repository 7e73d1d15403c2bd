// Stand-in for the host (net.irisshaders.iris.uniforms.custom): the members the mods call; not the real library.
package net.irisshaders.iris.uniforms.custom;

public class CustomUniforms {
}
