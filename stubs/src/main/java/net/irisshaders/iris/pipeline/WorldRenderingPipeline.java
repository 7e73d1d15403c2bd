// Stand-in for the host (net.irisshaders.iris.pipeline): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline;

/** A world rendering pipeline: vanilla's or a shader pack's. */
public interface WorldRenderingPipeline {
}
