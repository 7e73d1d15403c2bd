// Stand-in for the host (net.minecraft.client.gui): the members the mods call; not the real library.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects what a screen or HUD layer wants drawn into a {@link GuiRenderState}: rectangles and blits are
 * recorded with the pose and scissor in effect; text, items and entities are accepted and not drawn.
 */
public class GuiGraphicsExtractor {
    private final GuiRenderState state;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private Component tooltip;
    private com.mojang.blaze3d.platform.cursor.CursorType cursor;

    public GuiGraphicsExtractor(GuiRenderState state, int guiWidth, int guiHeight) {
        this.state = state;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { state.nextStratum(); }
    public void blurBeforeThisStratum() { }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        ScreenRectangle top = scissorStack.peek();
        scissorStack.push(top == null ? area : orEmpty(top.intersection(area)));
    }

    public void disableScissor() { scissorStack.pop(); }

    public ScreenRectangle peekScissorStack() { return scissorStack.peek(); }

    public void fill(int x0, int y0, int x1, int y1, int color) { fillGradient(x0, y0, x1, y1, color, color); }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        submitGuiElementRenderState(new ColoredRectangleRenderState(RenderPipelines.GUI, TextureSetup.noTexture(),
                new Matrix3x2f(pose), x0, y0, x1, y1, colorTop, colorBottom, peekScissorStack()));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        // The texture is ignored and noTexture is recorded, so nothing is sampled, while Minecraft
        // binds the named texture for the blit.
        submitGuiElementRenderState(new BlitRenderState(pipeline, TextureSetup.noTexture(), new Matrix3x2f(pose),
                x, y, x + width, y + height, u / textureWidth, (u + uWidth) / textureWidth, v / textureHeight,
                (v + vHeight) / textureHeight, color, peekScissorStack(), null));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        // The sprite id is blitted as one whole texture here, while Minecraft looks the sprite up
        // in the GUI sprite atlas and applies its scaling.
        blit(pipeline, sprite, x, y, 0.0F, 0.0F, width, height, width, height, width, height, color);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean dropShadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, dropShadow);
            y += font.lineHeight;
        }
    }

    /**
     * Only the text is kept in this stub, and the font and position are ignored, while Minecraft
     * builds a positioned tooltip for the next frame.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltip = text; }

    public void requestCursor(com.mojang.blaze3d.platform.cursor.CursorType cursor) { this.cursor = cursor; }

    /**
     * This and the other text, item and decoration methods record nothing in this stub, while
     * Minecraft queues them for drawing.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { }

    public void centeredText(Font font, String text, int x, int y, int color) { }

    public void centeredText(Font font, Component text, int x, int y, int color) { }

    public void item(ItemStack stack, int x, int y) { }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) { }

    /**
     * Entities are not drawn here, while Minecraft submits a picture-in-picture state for them.
     */
    public void entity(EntityRenderState entity, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) { }

    public void submitGuiElementRenderState(GuiElementRenderState element) {
        if (element.bounds() != null) state.addGuiElement(element);
    }

    public void submitPictureInPictureRenderState(PictureInPictureRenderState picture) {
        if (picture.bounds() != null) state.addPicturesInPictureState(picture);
    }

    private static ScreenRectangle orEmpty(ScreenRectangle area) { return area != null ? area : new ScreenRectangle(0, 0, 0, 0); }
}
