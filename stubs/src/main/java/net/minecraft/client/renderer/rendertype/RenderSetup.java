// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The settings a render type is made from: its pipeline, textures by sampler name, and flags. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean useLightmap, boolean useOverlay,
        boolean sortOnUpload, OutputTarget outputTarget) {
    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;

        private Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder useLightmap() { useLightmap = true; return this; }
        public Builder useOverlay() { useOverlay = true; return this; }
        public Builder sortOnUpload() { sortOnUpload = true; return this; }
        public Builder setOutputTarget(OutputTarget target) { outputTarget = target; return this; }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), useLightmap, useOverlay, sortOnUpload, outputTarget);
        }
    }
}
