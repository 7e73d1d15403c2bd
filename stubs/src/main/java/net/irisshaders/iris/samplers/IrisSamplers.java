// Stand-in for the host (net.irisshaders.iris.samplers): the members the mods call; not the real library.
package net.irisshaders.iris.samplers;

import net.irisshaders.iris.gl.sampler.SamplerHolder;
import net.irisshaders.iris.targets.RenderTargets;

/** The samplers Iris binds for a pack's programs. */
public final class IrisSamplers {
    private IrisSamplers() {
    }

    /** Binds the render targets' textures a composite program samples; the stand-in targets hold only depth copies. */
    public static void addCompositeSamplers(SamplerHolder samplers, RenderTargets targets) {
    }
}
