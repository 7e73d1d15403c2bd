// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The cracks drawn over a block being broken: the stage and where it is. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
