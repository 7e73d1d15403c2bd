// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Matrix3x2fc;

/** A filled rectangle with a vertical gradient from col1 (top) to col2 (bottom). */
public record ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
        int x0, int y0, int x1, int y1, int col1, int col2, ScreenRectangle scissorArea, ScreenRectangle bounds)
        implements GuiElementRenderState {
    public ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
            int x0, int y0, int x1, int y1, int col1, int col2, ScreenRectangle scissorArea) {
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, col1, col2, scissorArea,
                PictureInPictureRenderState.getBounds(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), scissorArea));
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        consumer.addVertexWith2DPose(pose, x0, y0).setColor(col1);
        consumer.addVertexWith2DPose(pose, x0, y1).setColor(col2);
        consumer.addVertexWith2DPose(pose, x1, y1).setColor(col2);
        consumer.addVertexWith2DPose(pose, x1, y0).setColor(col1);
    }
}
