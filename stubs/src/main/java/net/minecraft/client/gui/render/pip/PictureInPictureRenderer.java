// Stand-in for the host (net.minecraft.client.gui.render.pip): the members the mods call; not the real library.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws a picture-in-picture state into its own texture, then blits that texture into the GUI. */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    private GpuTexture texture;
    private GpuTextureView textureView;

    public abstract Class<T> getRenderStateClass();

    protected abstract void renderToTexture(T state, PoseStack poseStack, SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    protected boolean textureIsReadyToBlit(T state) { return false; }

    protected float getTranslateY(int height, int guiScale) { return height; }

    /** Makes the texture the size of the state (scaled to the window), draws into it unless it is ready, and blits it. */
    public void prepare(T state, GuiRenderState guiRenderState, int guiScale, SubmitNodeCollector collector) {
        int width = (state.x1() - state.x0()) * guiScale;
        int height = (state.y1() - state.y0()) * guiScale;
        if (texture == null || texture.getWidth(0) != width || texture.getHeight(0) != height) {
            close();
            // Only a colour texture is made here; the game's renderer also makes a depth texture
            // of the same size.
            texture = RenderSystem.getDevice().createTexture(this::getTextureLabel,
                    GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING, GpuFormat.RGBA8_UNORM, Math.max(1, width), Math.max(1, height), 1, 1);
            textureView = RenderSystem.getDevice().createTextureView(texture);
        }
        // Nothing clears the texture before drawing in this stub, while the game clears its colour
        // and depth textures first.
        if (!textureIsReadyToBlit(state)) {
            PoseStack poseStack = new PoseStack();
            poseStack.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
            poseStack.scale(guiScale * state.scale(), -guiScale * state.scale(), guiScale * state.scale());
            renderToTexture(state, poseStack, collector);
        }
        blitTexture(state, guiRenderState);
    }

    protected void blitTexture(T state, GuiRenderState guiRenderState) {
        guiRenderState.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(textureView, RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)), state.pose(),
                state.x0(), state.y0(), state.x1(), state.y1(), 0.0F, 1.0F, 1.0F, 0.0F, -1, state.scissorArea(), null));
    }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
        textureView = null;
        texture = null;
    }
}
