// Stand-in for the host (net.irisshaders.iris.pipeline): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.irisshaders.iris.pipeline.programs.ShaderKey;

/** Which shader-pack program each game pipeline is drawn with. */
public final class IrisPipelines {
    private static final Map<RenderPipeline, ShaderKey> KEYS = new ConcurrentHashMap<>();

    private IrisPipelines() {
    }

    /** The program the pack draws the pipeline with; null when it has none. */
    public static ShaderKey getPipeline(IrisRenderingPipeline pipeline, RenderPipeline renderPipeline) {
        return KEYS.get(renderPipeline);
    }

    /** Gives {@code copy} the program of {@code source}. */
    public static void copyPipeline(RenderPipeline source, RenderPipeline copy) {
        ShaderKey key = KEYS.get(source);
        if (key != null) {
            KEYS.put(copy, key);
        }
    }
}
