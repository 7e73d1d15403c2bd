// Stand-in for the host (net.irisshaders.iris.shaderpack.loading): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.loading;

public class ProgramId {
}
