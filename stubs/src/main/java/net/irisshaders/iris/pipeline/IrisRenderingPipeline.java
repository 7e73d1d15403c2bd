// Stand-in for the host (net.irisshaders.iris.pipeline): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

/** The pipeline of a loaded shader pack, drawing into its own render targets. */
public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private final RenderTargets renderTargets = new RenderTargets();

    /** A shader pack's pipeline replaces the game's shaders. */
    public boolean shouldOverrideShaders() {
        return true;
    }
}
