// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Matrix3x2fc;

/** A textured rectangle: screen corners, texture coordinates and a tint. */
public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
        int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color,
        ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
    public BlitRenderState {
        if (bounds == null) bounds = PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea);
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        consumer.addVertexWith2DPose(pose, x0, y0).setUv(u0, v0).setColor(color);
        consumer.addVertexWith2DPose(pose, x0, y1).setUv(u0, v1).setColor(color);
        consumer.addVertexWith2DPose(pose, x1, y1).setUv(u1, v1).setColor(color);
        consumer.addVertexWith2DPose(pose, x1, y0).setUv(u1, v0).setColor(color);
    }
}
