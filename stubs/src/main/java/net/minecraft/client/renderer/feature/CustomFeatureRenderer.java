// Stand-in for the host (net.minecraft.client.renderer.feature): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Draws custom geometry submitted with a render type. */
public class CustomFeatureRenderer {
    /** Geometry written at draw time with a pose and a render type. */
    public record Submit(PoseStack.Pose pose, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer)
            implements SubmitNode {
        public static final FeatureRendererType<Submit> TYPE = FeatureRendererType.create("custom_geometry");

        @Override
        public FeatureRendererType<Submit> featureType() { return TYPE; }
    }
}
