// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

public class ShaderKey {
}
