// Stand-in for the host (net.irisshaders.iris.shaderpack.option): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.option;

public class ShaderPackOptions {
}
