// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.texture.TextureManager;

/** What feature renderers share while drawing a frame. */
public record FeatureFrameContext(TextureManager textureManager, StagedVertexBuffer stagedVertexBuffer) {
}
