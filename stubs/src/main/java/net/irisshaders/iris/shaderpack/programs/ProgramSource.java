// Stand-in for the host (net.irisshaders.iris.shaderpack.programs): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.programs;

public class ProgramSource {
}
