// Stand-in for the host (net.irisshaders.iris.pipeline): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline;

/** Holds the world rendering pipeline of the current dimension; none while no shader pack is loaded. */
public final class PipelineManager {
    public WorldRenderingPipeline getPipelineNullable() {
        // Always null here, as if no shader pack were loaded; Iris returns the pipeline in use.
        return null;
    }
}
