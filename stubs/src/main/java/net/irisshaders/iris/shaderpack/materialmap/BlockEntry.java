// Stand-in for the host (net.irisshaders.iris.shaderpack.materialmap): the members the mods call; not the real library.
package net.irisshaders.iris.shaderpack.materialmap;

public class BlockEntry {
}
