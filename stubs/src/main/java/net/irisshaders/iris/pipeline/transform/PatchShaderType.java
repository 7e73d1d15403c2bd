// Stand-in for the host (net.irisshaders.iris.pipeline.transform): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.transform;

public class PatchShaderType {
}
