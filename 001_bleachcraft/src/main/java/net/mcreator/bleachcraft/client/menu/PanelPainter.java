/*
 * Buffers a panel's draws per layer and submits them as GUI render states. Rectangles, texture
 * crops and atlas glyphs become quads, each corner passed through the PanelProjection; non-flat
 * strips are cut into vertical slices so the perspective bends smoothly. Other characters and
 * custom draws are stored as Runnables that run later under an affine pose. flush walks the layers
 * in enum order. Within each stretch between Runnables it groups quads by texture, in order of
 * first appearance, and sends one Shape per texture. Callers queue draws first and then call flush
 * once, which empties every layer so the painter can be reused.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** Collects a panel's draws by layer as projected quads and submits them grouped by texture. */
final class PanelPainter {
    /**
     * Flush order follows declaration order, so GROUND is drawn first and OVER last.
     */
    enum Layer { GROUND, PLATES, STRIPS, WELLS, ICONS, TEXT, OVER }

    private static final Identifier FACE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");
    /**
     * Glyph atlas of 16 columns by 6 rows of 17x16 cells, so 272 by 96 texels, covering the 96
     * codes from space to tilde.
     */
    private static final int FACE_COLS = 16;
    private static final float FACE_WIDTH = 17 * FACE_COLS;
    private static final float FACE_HEIGHT = 16 * 6;
    private static final int CELL_WIDTH = 17;
    private static final int CELL_HEIGHT = 16;
    /**
     * Vertical offset, in unscaled glyph pixels, applied to characters drawn through the font
     * rather than the atlas.
     */
    private static final float BEARING = 7.0F;
    /**
     * Marker texture for untextured fills; submit tests for it by reference, which matches because
     * fill passes this same constant.
     */
    private static final Identifier FILL = Identifier.fromNamespaceAndPath("bleachcraft", "fill");

    private final GuiGraphicsExtractor graphics;
    private final PanelProjection projection;
    private final Matrix3x2f pose;
    private final float sliceWidth;
    private final Function<Identifier, TextureSetup> textures;
    private record Quad(Identifier texture, float[] xy, float u0, float v0, float u1, float v1, int colour) {}
    /**
     * One op list per Layer, indexed by ordinal, holding Quad records and deferred Runnables in
     * call order.
     */
    private final List<List<Object>> layers = new ArrayList<>();

    PanelPainter(GuiGraphicsExtractor graphics, PanelProjection projection, float sliceWidth) {
        this(graphics, graphics.pose(), projection, sliceWidth, PanelPainter::textureSetup);
    }

    PanelPainter(GuiGraphicsExtractor graphics, Matrix3x2fc pose, PanelProjection projection, float sliceWidth,
            Function<Identifier, TextureSetup> textures) {
        this.graphics = graphics;
        this.projection = projection;
        // Copying the matrix freezes the pose as it was at construction, so later changes to the
        // graphics pose stack do not move the submitted shapes.
        this.pose = new Matrix3x2f(pose);
        // The floor of 4 keeps a very small or zero width from producing huge slice counts.
        this.sliceWidth = Math.max(4.0F, sliceWidth);
        this.textures = textures;
        for (int i = 0; i < Layer.values().length; i++) layers.add(new ArrayList<>());
    }

    PanelProjection projection() {
        return projection;
    }

    float alpha() {
        return projection.alpha;
    }

    /** Crop of a texture; UVs are normalised by the texture's own width and height. */
    void tex(Layer layer, MenuTextures.Tex tex, float x, float y, float texel, int u, int v, int width, int height, int tint) {
        if (tex == null || width <= 0 || height <= 0) return;
        // UVs are fractions of the texture size; for example, on a 64-wide texture u=16 and
        // width=8 give u from 0.25 to 0.375, drawn 8*texel wide.
        strip(layer, tex.id(), x, y, width * texel, height * texel, u / (float) tex.width(), v / (float) tex.height(), (u + width) / (float) tex.width(), (v + height) / (float) tex.height(), tint);
    }

    /** Whole texture at the given texel size. */
    void tex(Layer layer, MenuTextures.Tex tex, float x, float y, float texel, int tint) {
        if (tex == null) return;
        tex(layer, tex, x, y, texel, 0, 0, tex.width(), tex.height(), tint);
    }

    void fill(Layer layer, float x0, float y0, float x1, float y1, int colour) {
        if (x1 <= x0 || y1 <= y0) return;
        // A fill has zero UVs; its Shape uses the untextured pipeline and vertices without UVs.
        strip(layer, FILL, x0, y0, x1 - x0, y1 - y0, 0, 0, 0, 0, colour);
    }

    /**
     * The top and bottom bars span the full width and the side bars sit between them, so corners
     * are not drawn twice; if h is under 2e, the side fills are dropped by fill's guard.
     */
    void frame(Layer layer, float x, float y, float w, float h, float e, int colour) {
        fill(layer, x, y, x + w, y + e, colour);
        fill(layer, x, y + h - e, x + w, y + h, colour);
        fill(layer, x, y + e, x + e, y + h - e, colour);
        fill(layer, x + w - e, y + e, x + w, y + h - e, colour);
    }

    void run(Layer layer, Runnable draw) {
        // The Runnable runs during flush, after the quads queued before it on this layer.
        layers.get(layer.ordinal()).add(draw);
    }

    /** Wraps a deferred draw in the projection's local pose about the rectangle's centre. */
    void around(Layer layer, float x, float y, float w, float h, Runnable draw) {
        run(layer, () -> {
            Matrix3x2fStack stack = graphics.pose();
            projection.push(stack, x + w / 2.0F, y + h / 2.0F);
            // Popping in finally keeps the pose stack balanced even if the draw throws.
            try { draw.run(); } finally { stack.popMatrix(); }
        });
    }

    private void strip(Layer layer, Identifier texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1, int colour) {
        int faded = MenuPaint.fade(colour, projection.alpha);
        // A colour whose alpha becomes zero after fading is not queued.
        if ((faded >>> 24 & 0xFF) == 0) return;
        List<Object> ops = layers.get(layer.ordinal());
        // For example, w=10 with sliceWidth 4 gives ceil(2.5)=3 slices; a flat projection needs
        // only one, since it is a plain translation.
        int slices = projection.flat ? 1 : Math.max(1, (int) Math.ceil(w / sliceWidth));
        float[] top = new float[2];
        float[] bottom = new float[2];
        projection.project(x, y, top);
        projection.project(x, y + h, bottom);
        float lastTopX = top[0];
        float lastTopY = top[1];
        float lastBottomX = bottom[0];
        float lastBottomY = bottom[1];
        for (int k = 1; k <= slices; k++) {
            float f = k / (float) slices;
            projection.project(x + w * f, y, top);
            projection.project(x + w * f, y + h, bottom);
            // Each slice takes the matching share of the u range, so the texture stays continuous
            // across slice seams; v is not split.
            float ua = u0 + (u1 - u0) * (k - 1) / slices;
            float ub = u0 + (u1 - u0) * f;
            // Corners run top-left, top-right, bottom-right, bottom-left, the layout
            // Shape.buildVertices reads.
            ops.add(new Quad(texture, new float[] { lastTopX, lastTopY, top[0], top[1], bottom[0], bottom[1], lastBottomX, lastBottomY }, ua, v0, ub, v1, faded));
            lastTopX = top[0];
            lastTopY = top[1];
            lastBottomX = bottom[0];
            lastBottomY = bottom[1];
        }
    }

    float text(Font font, String text, float x, float y, float scale, float tracking, int colour) {
        // Empty or null text draws nothing and reports width 0.
        if (text == null || text.isEmpty()) return 0;
        float cursor = x;
        List<Object> ops = layers.get(Layer.TEXT.ordinal());
        int faded = MenuPaint.fade(colour, projection.alpha);
        // Characters still advance the cursor when the faded colour is invisible, so the returned
        // width does not depend on alpha.
        boolean visible = (faded >>> 24 & 0xFF) > 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            float advance = CharacterSelectType.advance(font, character, scale);
            if (visible && character != ' ') {
                // Flat projections snap glyphs to whole pixels to keep them crisp.
                float gx = projection.flat ? Math.round(cursor) : cursor;
                float gy = projection.flat ? Math.round(y) : y;
                // Printable ASCII maps straight into the atlas: 'A' (65) is cell 33, so column 1
                // and row 2, at texel u=17 and v=32.
                if (character > 31 && character < 127) {
                    int cell = character - 32;
                    int col = cell % FACE_COLS;
                    int row = cell / FACE_COLS;
                    // The atlas glyph is one texel narrower than its advance, with at least 1
                    // texel kept.
                    float glyph = Math.max(1.0F, advance / scale - 1.0F);
                    float u0 = col * CELL_WIDTH;
                    float v0 = row * CELL_HEIGHT;
                    float[] q = projection.quad(gx, gy, glyph * scale, CELL_HEIGHT * scale);
                    ops.add(new Quad(FACE, q, u0 / FACE_WIDTH, v0 / FACE_HEIGHT, (u0 + glyph) / FACE_WIDTH, (v0 + CELL_HEIGHT) / FACE_HEIGHT, faded));
                } else {
                    float cx = gx;
                    float cy = gy;
                    // Characters outside the atlas are drawn with the font through a deferred
                    // Runnable, so they share the TEXT layer's order with the atlas quads.
                    around(Layer.TEXT, cx, cy, advance, CELL_HEIGHT * scale, () -> {
                        Matrix3x2fStack stack = graphics.pose();
                        stack.pushMatrix();
                        try {
                            stack.translate(cx, cy + BEARING * scale);
                            stack.scale(scale, scale);
                            graphics.text(font, CharacterSelectType.text(String.valueOf(character)), 0, 0, faded, false);
                        } finally {
                            stack.popMatrix();
                        }
                    });
                }
            }
            cursor += advance + tracking;
        }
        // Sums the advances with tracking only between characters: two characters of advance 5
        // with tracking 1 give 11.
        return cursor - tracking - x;
    }

    static float width(Font font, String text, float scale, float tracking) {
        return CharacterSelectType.width(font, text, scale, tracking);
    }

    float textRight(Font font, String text, float right, float y, float scale, float tracking, int colour) {
        // Starts the text one measured width left of the right edge, so it ends at right.
        return text(font, text, right - width(font, text, scale, tracking), y, scale, tracking, colour);
    }

    float textCentred(Font font, String text, float centre, float y, float scale, float tracking, int colour) {
        return text(font, text, centre - width(font, text, scale, tracking) / 2.0F, y, scale, tracking, colour);
    }

    void flush() {
        flush(graphics::submitGuiElementRenderState);
    }

    void flush(Consumer<GuiElementRenderState> submit) {
        for (List<Object> ops : layers) {
            Map<Identifier, List<Quad>> groups = new LinkedHashMap<>();
            for (Object op : ops) {
                // Quads with the same texture are merged even when others sit between them, so
                // inside a stretch all quads of the first-seen texture are drawn before the next
                // texture's quads.
                if (op instanceof Quad quad) {
                    groups.computeIfAbsent(quad.texture(), key -> new ArrayList<>()).add(quad);
                    continue;
                }
                if (op instanceof Runnable draw) {
                    // Quads queued before a deferred draw are submitted first, so they render
                    // beneath it.
                    submit(groups, submit);
                    groups.clear();
                    draw.run();
                }
            }
            submit(groups, submit);
            // Clearing each layer after submission resets the painter for the next round of draws.
            ops.clear();
        }
    }

    private void submit(Map<Identifier, List<Quad>> groups, Consumer<GuiElementRenderState> submit) {
        for (Map.Entry<Identifier, List<Quad>> group : groups.entrySet()) {
            boolean fill = group.getKey() == FILL;
            TextureSetup setup = fill ? TextureSetup.noTexture() : textures.apply(group.getKey());
            // List.copyOf takes a snapshot, so clearing groups after a Runnable does not empty a
            // Shape already submitted; every Shape shares the painter's pose matrix.
            submit.accept(new Shape(fill ? RenderPipelines.GUI : RenderPipelines.GUI_TEXTURED, setup, pose, List.copyOf(group.getValue()), fill));
        }
    }

    private static TextureSetup textureSetup(Identifier id) {
        // Looks the texture up through the game's texture manager when a textured group is
        // submitted.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        return TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler());
    }

    private static final class Shape implements GuiElementRenderState {
        private final RenderPipeline pipeline;
        private final TextureSetup textureSetup;
        private final Matrix3x2f pose;
        private final List<Quad> quads;
        private final boolean fill;
        private final ScreenRectangle bounds;

        Shape(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, List<Quad> quads, boolean fill) {
            this.pipeline = pipeline;
            this.textureSetup = textureSetup;
            this.pose = pose;
            this.quads = quads;
            this.fill = fill;
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            Vector2f p = new Vector2f();
            for (Quad quad : quads) {
                for (int i = 0; i < 4; i++) {
                    pose.transformPosition(quad.xy()[i * 2], quad.xy()[i * 2 + 1], p);
                    minX = Math.min(minX, p.x);
                    minY = Math.min(minY, p.y);
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                }
            }
            int x0 = (int) Math.floor(minX);
            int y0 = (int) Math.floor(minY);
            // Bounds take the floor of the minimum and the ceiling of the maximum in posed
            // coordinates, with width and height at least 1; an empty quad list gives null bounds.
            bounds = quads.isEmpty() ? null : new ScreenRectangle(x0, y0, Math.max(1, (int) Math.ceil(maxX) - x0), Math.max(1, (int) Math.ceil(maxY) - y0));
        }

        @Override
        public void buildVertices(VertexConsumer consumer) {
            // Vertices go top-left, bottom-left, bottom-right, top-right; u0 sits on the left
            // edge, u1 on the right, v0 on the top and v1 on the bottom.
            for (Quad quad : quads) {
                float[] xy = quad.xy();
                if (fill) {
                    consumer.addVertexWith2DPose(pose, xy[0], xy[1]).setColor(quad.colour());
                    consumer.addVertexWith2DPose(pose, xy[6], xy[7]).setColor(quad.colour());
                    consumer.addVertexWith2DPose(pose, xy[4], xy[5]).setColor(quad.colour());
                    consumer.addVertexWith2DPose(pose, xy[2], xy[3]).setColor(quad.colour());
                    continue;
                }
                consumer.addVertexWith2DPose(pose, xy[0], xy[1]).setUv(quad.u0(), quad.v0()).setColor(quad.colour());
                consumer.addVertexWith2DPose(pose, xy[6], xy[7]).setUv(quad.u0(), quad.v1()).setColor(quad.colour());
                consumer.addVertexWith2DPose(pose, xy[4], xy[5]).setUv(quad.u1(), quad.v1()).setColor(quad.colour());
                consumer.addVertexWith2DPose(pose, xy[2], xy[3]).setUv(quad.u1(), quad.v0()).setColor(quad.colour());
            }
        }

        @Override
        public RenderPipeline pipeline() {
            return pipeline;
        }

        @Override
        public TextureSetup textureSetup() {
            return textureSetup;
        }

        @Override
        public ScreenRectangle scissorArea() {
            // No scissor, so shapes are never clipped here.
            return null;
        }

        @Override
        public ScreenRectangle bounds() {
            return bounds;
        }
    }
}
