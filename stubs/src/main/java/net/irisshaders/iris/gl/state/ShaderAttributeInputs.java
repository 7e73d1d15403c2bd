// Stand-in for the host (net.irisshaders.iris.gl.state): the members the mods call; not the real library.
package net.irisshaders.iris.gl.state;

public class ShaderAttributeInputs {
}
