// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

/** One GUI element recorded for drawing: its pipeline, textures, clip and vertices. */
public interface GuiElementRenderState extends ScreenArea {
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    ScreenRectangle scissorArea();
}
