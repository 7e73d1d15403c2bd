/*
 * Groups solid-colour rectangles that share one pose and one scissor into a single GUI render
 * state. `begin` captures the graphics' current pose and top scissor. Each `fill` builds a
 * `ColoredRectangleRenderState`, keeps it only if it reports bounds, and widens the batch's union
 * bounds to cover it. `build` or `submit` then snapshot the list, and at render time
 * `buildVertices` replays every kept rectangle into the one consumer in the order it was filled.
 */
package net.mcreator.bleachcraft.client.render.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

public final class GuiQuadBatch implements GuiElementRenderState {
    private static final TextureSetup NO_TEXTURE = TextureSetup.noTexture();

    private final List<ColoredRectangleRenderState> rectangles;
    private final @Nullable ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    private GuiQuadBatch(List<ColoredRectangleRenderState> rectangles, @Nullable ScreenRectangle scissor, ScreenRectangle bounds) {
        // Copied into an unmodifiable list, so fills made on the builder after `build` do not
        // change a batch that was already built.
        this.rectangles = List.copyOf(rectangles);
        this.scissor = scissor;
        this.bounds = bounds;
    }

    public static Builder begin(GuiGraphicsExtractor graphics) {
        return new Builder(graphics.pose(), graphics.peekScissorStack());
    }

    @Override
    public RenderPipeline pipeline() { return RenderPipelines.GUI; }

    @Override
    public TextureSetup textureSetup() { return NO_TEXTURE; }

    @Override
    public @Nullable ScreenRectangle scissorArea() { return scissor; }

    @Override
    public ScreenRectangle bounds() { return bounds; }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        for (ColoredRectangleRenderState rectangle : rectangles) {
            rectangle.buildVertices(consumer);
        }
    }

    public static final class Builder {
        private final Matrix3x2fc pose;
        private final @Nullable ScreenRectangle scissor;
        private final List<ColoredRectangleRenderState> rectangles = new ArrayList<>();
        private @Nullable ScreenRectangle bounds;

        public Builder(Matrix3x2fc pose, @Nullable ScreenRectangle scissor) {
            // The pose is copied, so later pushes or transforms on the graphics pose do not move
            // rectangles that are already queued.
            this.pose = new Matrix3x2f(pose);
            this.scissor = scissor;
        }

        public void fill(int x0, int y0, int x1, int y1, int color) {
            // Puts each axis in a fixed order (x0 >= x1, y0 >= y1), so either corner order gives
            // the same rectangle; for example, fill(2, 3, 10, 8) becomes x0=10, x1=2, y0=8, y1=3.
            if (x0 < x1) { int swap = x0; x0 = x1; x1 = swap; }
            if (y0 < y1) { int swap = y0; y0 = y1; y1 = swap; }

            ColoredRectangleRenderState rectangle = new ColoredRectangleRenderState(
                RenderPipelines.GUI,
                NO_TEXTURE,
                this.pose,
                x0,
                y0,
                x1,
                y1,
                color,
                color,
                this.scissor
            );
            ScreenRectangle memberBounds = rectangle.bounds();
            // When the state reports no bounds, the rectangle is dropped completely: it is neither
            // drawn nor counted in the union.
            if (memberBounds == null) return;

            this.rectangles.add(rectangle);
            if (this.bounds == null) {
                this.bounds = memberBounds;
            } else {
                // Union of the old bounds and the new rectangle: (0,0,10,10) plus left 5, top 20,
                // width 10, height 5 gives left 0, top 0, right 15, bottom 25, stored as width 15,
                // height 25.
                int left = Math.min(this.bounds.left(), memberBounds.left());
                int top = Math.min(this.bounds.top(), memberBounds.top());
                int right = Math.max(this.bounds.right(), memberBounds.right());
                int bottom = Math.max(this.bounds.bottom(), memberBounds.bottom());
                this.bounds = new ScreenRectangle(left, top, right - left, bottom - top);
            }
        }

        public @Nullable GuiQuadBatch build() {
            // Null when no rectangle was kept, so an empty batch is never submitted; calling this
            // again snapshots whatever has been filled by then.
            return this.bounds == null ? null : new GuiQuadBatch(this.rectangles, this.scissor, this.bounds);
        }

        public void submit(GuiGraphicsExtractor graphics) {
            GuiQuadBatch batch = this.build();
            if (batch != null) graphics.submitGuiElementRenderState(batch);
        }
    }
}
