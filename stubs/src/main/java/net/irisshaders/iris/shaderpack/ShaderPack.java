// Stand-in for the host (net.irisshaders.iris.shaderpack): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack;

public class ShaderPack {
}
