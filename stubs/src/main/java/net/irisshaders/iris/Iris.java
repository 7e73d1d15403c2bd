// Stand-in for the host (net.irisshaders.iris): the members the mods call; not the real library.
package net.irisshaders.iris;

import java.nio.file.Path;
import java.util.Optional;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;

/**
 * Iris's entry points. The stand-in host loads no shader pack: there is no Iris pipeline and no current pack.
 */
public final class Iris {
    public static final String VERSION = "1.11.4+mc26.2";
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private Iris() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    /** Whether an Iris (shader pack) pipeline is the current one. */
    public static boolean isPackInUseQuick() {
        return PIPELINE_MANAGER.getPipelineNullable() instanceof net.irisshaders.iris.pipeline.IrisRenderingPipeline;
    }

    /** Whether Iris fell back to the vanilla pipeline after a pack failed; never, as no pack is loaded. */
    public static boolean isFallback() {
        return false;
    }

    /** The loaded shader pack; none in the stand-in host. */
    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.empty();
    }

    public static String getCurrentPackName() {
        return getCurrentPack().map(ShaderPack::getName).orElse("(off)");
    }

    public static Path getShaderpacksDirectory() {
        // This stub gives a relative path, so it resolves against the working directory, unlike
        // Iris, which resolves the folder under the game directory.
        return Path.of("shaderpacks");
    }

    public static String getVersion() {
        return VERSION;
    }
}
