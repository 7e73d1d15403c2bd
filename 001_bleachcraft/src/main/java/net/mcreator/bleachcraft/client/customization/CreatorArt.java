package net.mcreator.bleachcraft.client.customization;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleToIntFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Painted textures for the character creator: a full-screen field gradient and
 * a card backing, both dithered with one texel per {@link #RAMP_PIXEL} real
 * pixels. Sizes derive from the screen's real resolution, which is why the
 * instance is owned by the screen and rebuilt when the size changes.
 */
final class CreatorArt implements AutoCloseable {

    /** Real screen pixels covered by one texture pixel. */
    static final int RAMP_PIXEL = 5;

    /** Colour stops of the full-screen field gradient, drawn at {@link #FIELD_ANGLE} degrees. */
    private static final int[][] FIELD = CharacterSelectRamps.WING;
    /**
     * Angle in degrees passed to CharacterSelectRamps.linearPosition.
     */
    private static final float FIELD_ANGLE = 118F;

    /** Card backing stops: a fade in, a long hold at alpha 232 and a fade out. */
    private static final int[][] CARD = CharacterSelectRamps.concat(
            CharacterSelectRamps.ramp(new int[][] {
                    {10, 12, 17, 0},
                    {10, 12, 17, 232}
            }, 1),
            CharacterSelectRamps.hold(new int[] {10, 12, 17, 232}, 21),
            CharacterSelectRamps.ramp(new int[][] {
                    {10, 12, 17, 232},
                    {10, 12, 17, 0}
            }, 2));

    /** Colour of the card's top edge row. */
    private static final int[] CARD_EDGE = {221, 228, 238, 74};

    private final TextureManager textures;
    private final List<Identifier> registered = new ArrayList<>();
    private final int fieldWidth;
    private final int fieldHeight;
    private final int cardWidth;
    private final int cardHeight;
    private final int cardPadding;
    private final Identifier field;
    private final Identifier card;

    private CreatorArt(TextureManager textures, int realWidth, int realHeight, int cardRealWidth, int cardRealHeight,
                       int cardRealPadding) {
        this.textures = textures;
        // The minimum of 8 texels keeps the texture from going empty on tiny or zero sizes. For
        // example, a 1920-pixel width gives 384 texels.
        this.fieldWidth = Math.max(8, Math.ceilDiv(realWidth, RAMP_PIXEL));
        this.fieldHeight = Math.max(8, Math.ceilDiv(realHeight, RAMP_PIXEL));
        this.cardWidth = Math.max(8, Math.ceilDiv(cardRealWidth, RAMP_PIXEL));
        // The card's height floor is 3 rather than 8, which still leaves room for the edge row
        // plus rows below it.
        this.cardHeight = Math.max(3, Math.ceilDiv(cardRealHeight, RAMP_PIXEL));
        // Padding is stored in real pixels, unquantized, so any change in padding causes a
        // rebuild.
        this.cardPadding = cardRealPadding;
        this.field = register("creator_field", paintField(fieldWidth, fieldHeight));
        this.card = register("creator_card", paintCard(cardWidth, cardHeight,
                fitFades(CARD, cardRealPadding, cardRealWidth)));
    }

    /**
     * Reuses {@code existing} when its texture sizes and padding still match,
     * else closes it and builds a fresh set. Returns null when there is no
     * client or painting fails; the caller then falls back to flat fills.
     */
    static CreatorArt ensure(CreatorArt existing, int realWidth, int realHeight, int cardRealWidth, int cardRealHeight,
                             int cardRealPadding) {
        if (existing != null && existing.matches(realWidth, realHeight, cardRealWidth, cardRealHeight,
                cardRealPadding)) {
            return existing;
        }
        if (existing != null) {
            // The old instance is closed before a new one is built, so its textures are released
            // even if the rebuild fails and null comes back.
            existing.close();
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return null;
        }
        try {
            return new CreatorArt(minecraft.getTextureManager(), realWidth, realHeight, cardRealWidth, cardRealHeight,
                    cardRealPadding);
        } catch (RuntimeException exception) {
            BleachcraftMod.LOGGER.warn("Could not paint the character creator; using flat fills.", exception);
            return null;
        }
    }

    /**
     * Compares in texture pixels, so resizes that quantize to the same
     * texture sizes reuse this instance.
     */
    private boolean matches(int realWidth, int realHeight, int cardRealWidth, int cardRealHeight, int cardRealPadding) {
        // Must use the same formulas as the constructor, or a size that has not changed would look
        // like a mismatch and rebuild every frame.
        return fieldWidth == Math.max(8, Math.ceilDiv(realWidth, RAMP_PIXEL))
                && fieldHeight == Math.max(8, Math.ceilDiv(realHeight, RAMP_PIXEL))
                && cardWidth == Math.max(8, Math.ceilDiv(cardRealWidth, RAMP_PIXEL))
                && cardHeight == Math.max(3, Math.ceilDiv(cardRealHeight, RAMP_PIXEL))
                && cardPadding == cardRealPadding;
    }

    void drawField(GuiGraphicsExtractor graphics, float guiScale) {
        blitScaled(graphics, field, 0, 0, fieldWidth, fieldHeight, guiScale);
    }

    void drawCard(GuiGraphicsExtractor graphics, int x, int y, float guiScale) {
        blitScaled(graphics, card, x, y, cardWidth, cardHeight, guiScale);
    }

    /** Draws a texture so that each texel covers {@link #RAMP_PIXEL} real pixels. */
    private static void blitScaled(GuiGraphicsExtractor graphics, Identifier texture, int x, int y,
                                   int width, int height, float guiScale) {
        // Converts texels to GUI units: each texel spans RAMP_PIXEL real pixels, and each GUI unit
        // is guiScale real pixels. At gui scale 2, one texel is 2.5 GUI units.
        float scale = RAMP_PIXEL / Math.max(1.0F, guiScale);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0.0F, 0.0F, width, height, width, height);
        } finally {
            pose.popMatrix();
        }
    }

    private static NativeImage paintField(int width, int height) {
        // The field is built without the boolean flag the card uses, so the background comes out
        // opaque.
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] colour = CharacterSelectRamps.pick(FIELD,
                        CharacterSelectRamps.linearPosition(x, y, width, height, FIELD_ANGLE),
                        0.9F, x, y);
                image.setPixel(x, y, CharacterSelectRamps.argb(colour));
            }
        }
        return image;
    }

    private static NativeImage paintCard(int width, int height, int[][] stops) {
        NativeImage image = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] colour = CharacterSelectRamps.pick(stops,
                        CharacterSelectRamps.linearPosition(x, y, width, height, 90F),
                        0.95F, x, y);
                // A stop with only three channels counts as fully opaque.
                int alpha = colour.length > 3 ? colour[3] : 255;
                if (y == 0) {
                    // The edge row uses its own colour, but its alpha follows the card's fade, so
                    // the rule fades in and out with the card.
                    int edgeAlpha = Math.round(CARD_EDGE[3] * (alpha / 255F));
                    image.setPixel(x, y, (edgeAlpha & 0xFF) << 24
                            | (CARD_EDGE[0] << 16) | (CARD_EDGE[1] << 8) | CARD_EDGE[2]);
                } else {
                    image.setPixel(x, y, CharacterSelectRamps.argb(colour));
                }
            }
        }
        return image;
    }

    /**
     * Lengthens the peak-alpha plateau of {@code stops} so that each fade in
     * and out spans at most three quarters of {@code padding} across
     * {@code width}.
     */
    static int[][] fitFades(int[][] stops, int padding, int width) {
        // Only the first and last peak-alpha stops matter; stops before the first are the fade in,
        // and stops after the last are the fade out.
        int peak = 0;
        for (int[] stop : stops) {
            peak = Math.max(peak, alpha(stop));
        }
        int first = -1;
        int last = -1;
        for (int index = 0; index < stops.length; index++) {
            if (alpha(stops[index]) == peak) {
                if (first < 0) {
                    first = index;
                }
                last = index;
            }
        }
        int entry = first;
        // Number of fade-out stops after the plateau.
        int exit = stops.length - 1 - last;
        float usable = padding * 0.75F;
        // Nothing to fit: keep the stops as they are.
        if (width <= 0 || usable <= 0 || (entry == 0 && exit == 0)) {
            return stops;
        }
        float share = Float.MAX_VALUE;
        if (entry > 0) {
            // The largest fraction of the width that one fade stop may cover. For example, with
            // padding 20, width 400 and entry 1, that is 15/400.
            share = Math.min(share, usable / ((float) entry * width));
        }
        if (exit > 0) {
            share = Math.min(share, usable / ((float) exit * width));
        }
        // Total stops needed so each stop covers at most that share, never fewer than there are
        // now. 1/0.0375 rounds to 27, giving 28.
        int total = Math.max(stops.length, Math.round(1F / share) + 1);
        // Whatever the fades do not use becomes plateau, at least one stop.
        int holdCount = Math.max(1, total - entry - exit);
        int[][] out = new int[entry + holdCount + exit][];
        int at = 0;
        for (int index = 0; index < entry; index++) {
            out[at++] = stops[index];
        }
        for (int index = 0; index < holdCount; index++) {
            // Plateau stops are clones, but the fade stops are shared with the input array.
            out[at++] = stops[first].clone();
        }
        for (int index = last + 1; index < stops.length; index++) {
            out[at++] = stops[index];
        }
        return out;
    }

    private static int alpha(int[] stop) {
        return stop.length > 3 ? stop[3] : 255;
    }

    /** Paints a vertical wash from {@code top} to {@code bottom} as eight full-width bands. */
    static void wash(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int top, int bottom) {
        int steps = 8;
        // A span floor of 1 avoids zero-height math; the check below then skips empty bands.
        int span = Math.max(1, y1 - y0);
        for (int step = 0; step < steps; step++) {
            int rowTop = y0 + Math.round((span * (float) step) / steps);
            int rowBottom = y0 + Math.round((span * (float) (step + 1)) / steps);
            if (rowBottom > rowTop) {
                // Each band takes the colour at its midpoint, so the end bands never reach the
                // full top or bottom colour.
                graphics.fill(x0, rowTop, x1, rowBottom, mix(top, bottom, (step + 0.5F) / steps));
            }
        }
    }

    /**
     * A horizontal rule that starts at full strength on the left and fades to
     * nothing at {@code fadeEnd} of its width.
     */
    static void fadingRule(GuiGraphicsExtractor graphics, int left, int top, int right, int thickness, int colour,
                           float fadeEnd) {
        int steps = 10;
        // A fadeEnd of 0 or less makes every step's strength 0, so nothing is drawn.
        float span = right - left;
        for (int step = 0; step < steps; step++) {
            int x0 = left + Math.round(span * step / steps);
            int x1 = left + Math.round(span * (step + 1) / steps);
            float position = (step + 0.5F) / steps;
            // Sampled at the middle of each step, so the first segment is already slightly under
            // full strength.
            float strength = position >= fadeEnd ? 0 : 1F - position / fadeEnd;
            if (x1 > x0 && strength > 0) {
                graphics.fill(x0, top, x1, top + thickness, withAlpha(colour, strength));
            }
        }
    }

    /**
     * Fills a rectangle with the horizontal gradient from {@code colourAt},
     * sampled into 18 stops and Bayer-dithered in {@link #RAMP_PIXEL} blocks.
     */
    static void ditheredTrack(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float guiScale,
                              DoubleToIntFunction colourAt) {
        float g = Math.max(1.0F, guiScale);
        int realWidth = Math.max(1, Math.round(width * g));
        int realHeight = Math.max(1, Math.round(height * g));
        int columns = Math.max(1, Math.ceilDiv(realWidth, RAMP_PIXEL));
        int rows = Math.max(1, Math.ceilDiv(realHeight, RAMP_PIXEL));
        int steps = 18;
        int[] stops = new int[steps];
        for (int index = 0; index < steps; index++) {
            // Alpha is forced to opaque whatever the colour function returns.
            stops[index] = colourAt.applyAsInt((double) index / (steps - 1)) | 0xFF000000;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            // Works in real pixels inside the pose, so the blocks line up with RAMP_PIXEL on the
            // real grid.
            pose.scale(1.0F / g, 1.0F / g);
            for (int column = 0; column < columns; column++) {
                // Spreads the stops so the first and last column hit the two end colours exactly.
                float position = columns == 1 ? 0 : (float) column / (columns - 1);
                float scaled = position * (steps - 1);
                // Clamped so the last column, where scaled equals 17, stays inside the array.
                int low = Math.min(steps - 1, (int) Math.floor(scaled));
                float fraction = scaled - low;
                int x0 = column * RAMP_PIXEL;
                int x1 = Math.min(realWidth, x0 + RAMP_PIXEL);
                for (int row = 0; row < rows; row++) {
                    // An ordered dither by block position chooses between the two nearest stops in
                    // proportion to fraction.
                    int pick = fraction > CharacterSelectRamps.threshold(column, row) ? Math.min(steps - 1, low + 1)
                            : low;
                    int y0 = row * RAMP_PIXEL;
                    // The last row and column are clipped to the real size, so partial blocks do
                    // not spill.
                    graphics.fill(x0, y0, x1, Math.min(realHeight, y0 + RAMP_PIXEL), stops[pick]);
                }
            }
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Renders the same dithered gradient as {@link #ditheredTrack}, cached per
     * {@code slotIndex} in a dynamic texture that is re-uploaded only when the
     * gradient or its size changes.
     */
    void drawTrack(GuiGraphicsExtractor graphics, int slotIndex, int x, int y, int width, int height, float guiScale,
                   DoubleToIntFunction colourAt) {
        float g = Math.max(1.0F, guiScale);
        int columns = Math.max(1, Math.ceilDiv(Math.max(1, Math.round(width * g)), RAMP_PIXEL));
        int rows = Math.max(1, Math.ceilDiv(Math.max(1, Math.round(height * g)), RAMP_PIXEL));
        int steps = 18;
        int[] stops = new int[steps];
        for (int index = 0; index < steps; index++) {
            stops[index] = colourAt.applyAsInt((double) index / (steps - 1)) | 0xFF000000;
        }
        // Identifies the gradient and size; a different key triggers a repaint.
        long key = 31L * Arrays.hashCode(stops) + columns * 8191L + rows;
        // Slots grow on demand, and an index is never freed until close.
        while (trackSlots.size() <= slotIndex) {
            trackSlots.add(new TrackSlot());
        }
        TrackSlot slot = trackSlots.get(slotIndex);
        if (slot.texture == null || slot.columns != columns || slot.rows != rows) {
            if (slot.id != null) {
                // The old texture is released before a new one with the same identifier is
                // registered.
                textures.release(slot.id);
            }
            slot.id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/creator_track_" + slotIndex);
            slot.texture = new DynamicTexture(() -> "BleachCraft creator track",
                    new NativeImage(columns, rows, false));
            textures.register(slot.id, slot.texture);
            slot.columns = columns;
            slot.rows = rows;
            // Force the new texture to be painted below.
            slot.key = key + 1L;
        }
        if (slot.key != key) {
            NativeImage image = slot.texture.getPixels();
            for (int column = 0; column < columns; column++) {
                float position = columns == 1 ? 0 : (float) column / (columns - 1);
                float scaled = position * (steps - 1);
                int low = Math.min(steps - 1, (int) Math.floor(scaled));
                float fraction = scaled - low;
                for (int row = 0; row < rows; row++) {
                    int pick = fraction > CharacterSelectRamps.threshold(column, row)
                            ? Math.min(steps - 1, low + 1) : low;
                    image.setPixel(column, row, stops[pick]);
                }
            }
            // The pixel buffer is edited in place and must be uploaded, or the GPU keeps showing
            // the old gradient.
            slot.texture.upload();
            slot.key = key;
        }
        blitScaled(graphics, slot.id, x, y, columns, rows, guiScale);
    }

    /** Per-slot dynamic track textures, each re-uploaded only on change. */
    private final List<TrackSlot> trackSlots = new ArrayList<>();

    private static final class TrackSlot {
        private Identifier id;
        private DynamicTexture texture;
        private int columns;
        private int rows;
        private long key;
    }

    /** The argb colour with its alpha scaled by {@code factor}. */
    static int withAlpha(int argb, float factor) {
        // Only alpha is scaled, and the factor is clamped to 0 to 1; the colour channels pass
        // through unchanged.
        int value = Math.round((argb >>> 24) * Math.max(0F, Math.min(1F, factor)));
        return ((value & 0xFF) << 24) | (argb & 0x00FFFFFF);
    }

    /** Interpolates two argb colours channel by channel. */
    static int mix(int from, int to, float amount) {
        float weight = Math.max(0F, Math.min(1F, amount));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int low = (from >>> shift) & 0xFF;
            int high = (to >>> shift) & 0xFF;
            // Each channel result is at most 255, so the shift cannot spill into the next channel.
            result |= Math.round(low + (high - low) * weight) << shift;
        }
        return result;
    }

    private Identifier register(String name, NativeImage image) {
        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/" + name);
        textures.register(id, new DynamicTexture(() -> "BleachCraft " + name, image));
        registered.add(id);
        return id;
    }

    /**
     * Releases both the fixed textures and every track slot. The instance should not be drawn
     * after this.
     */
    @Override
    public void close() {
        for (Identifier id : registered) {
            textures.release(id);
        }
        registered.clear();
        for (TrackSlot slot : trackSlots) {
            if (slot.id != null) {
                textures.release(slot.id);
            }
        }
        trackSlots.clear();
    }
}
