// Stand-in for the host (net.minecraft.client.renderer.feature.submit): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature.submit;

import net.minecraft.client.renderer.feature.FeatureRendererType;

/** Something submitted for drawing, drawn by the feature renderer of its type. */
public interface SubmitNode {
    FeatureRendererType<?> featureType();
}
