// Stand-in for the host (net.irisshaders.iris.pipeline): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline;

public class IrisRenderingPipeline {
}
