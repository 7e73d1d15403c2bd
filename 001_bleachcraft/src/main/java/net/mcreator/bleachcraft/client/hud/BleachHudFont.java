/*
 * Draws HUD text in the mod's custom font style and centres it on points or inside regions.
 * Centring prefers glyph ink metrics from UpheavalInk. These are loaded lazily from the font sheet
 * texture, at most once per invalidation. When the metrics are unavailable, centring falls back to
 * estimates from the Font width and fixed bitmap height constants. Every drawing path translates
 * and scales a pushed pose matrix and pops it in finally, so the caller's transform is left
 * unchanged.
 */
package net.mcreator.bleachcraft.client.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3x2fStack;

public final class BleachHudFont {
    private static final float LEGACY_UI_SCALE_MULTIPLIER = 0.5f;
    /**
     * Fallback vertical metrics for the bitmap font: the visible glyph top sits 2 units above the
     * pen, and the glyph is 10 units tall.
     */
    private static final float BITMAP_VISIBLE_TOP = -2.0f;
    private static final float BITMAP_VISIBLE_HEIGHT = 10.0f;
    private static final FontDescription.Resource FONT =
        new FontDescription.Resource(Identifier.fromNamespaceAndPath("bleachcraft", "bleachcraft"));
    private static final Style STYLE = Style.EMPTY.withFont(FONT);
    private static final Identifier SHEET =
        Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");

    /**
     * Cached ink metrics. inkTried records that a load was attempted, so a failed load (null) is
     * not retried on every frame.
     */
    private static volatile UpheavalInk ink;
    private static volatile boolean inkTried;

    private BleachHudFont() {
    }

    public static int width(Font font, String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        return font.width(Component.literal(value).withStyle(STYLE));
    }

    public static void draw(
        GuiGraphicsExtractor graphics,
        Font font,
        String value,
        float x,
        float y,
        float scale,
        int color
    ) {
        // Nearly transparent colours (alpha below 4) are skipped entirely.
        if (value == null || value.isEmpty() || (color >>> 24) < 0x04) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.text(font, Component.literal(value).withStyle(STYLE), 0, 0, color, false);
        } finally {
            pose.popMatrix();
        }
    }

    public static void drawCentred(
        GuiGraphicsExtractor graphics,
        Font font,
        String value,
        double cx,
        double cy,
        float scale,
        int color
    ) {
        if (value == null || value.isEmpty()) {
            return;
        }
        double[] pen = penFor(value, cx, cy, scale, font);
        draw(graphics, font, value, (float) pen[0], (float) pen[1], scale, color);
    }

    /**
     * Returns the pen position {x, y} that centres value on (cx, cy). The fallback trims 1 unit
     * from the advance width and places the pen 3 scaled units above the centre.
     */
    static double[] penFor(String value, double cx, double cy, float scale, Font font) {
        UpheavalInk metrics = ink();
        if (metrics != null) {
            return metrics.centredAt(value, cx, cy, scale);
        }
        int natural = Math.max(1, width(font, value) - 1);
        return new double[] {
            cx - (natural * scale) / 2.0,
            cy - 3.0 * scale
        };
    }

    public static void centeredIn(
        GuiGraphicsExtractor graphics,
        Font font,
        String value,
        int regionX,
        int regionY,
        int regionWidth,
        int regionHeight,
        float maximumScale,
        int color
    ) {
        if (value == null || value.isEmpty()) {
            return;
        }

        Component component = Component.literal(value).withStyle(STYLE);
        int naturalWidth = Math.max(1, font.width(component));
        // The scale is fitted to the region first, so both centring paths position the text at its
        // final drawn size.
        float scale = fittedScale(naturalWidth, regionWidth, regionHeight, maximumScale);
        float x;
        float y;

        UpheavalInk metrics = ink();
        if (metrics != null) {
            double[] pen = metrics.centredAt(
                value,
                regionX + regionWidth / 2.0,
                regionY + regionHeight / 2.0,
                scale
            );
            x = (float) pen[0];
            y = (float) pen[1];
        } else {
            int actualWidth = Math.round(naturalWidth * scale);
            int actualHeight = Math.round(BITMAP_VISIBLE_HEIGHT * scale);
            x = regionX + (regionWidth - actualWidth) / 2.0f;
            // Subtracting the negative BITMAP_VISIBLE_TOP moves the pen down by 2 * scale, so the
            // visible glyph box rather than the pen line is centred.
            y = regionY + (regionHeight - actualHeight) / 2.0f - BITMAP_VISIBLE_TOP * scale;
        }

        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        try {
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.text(font, component, 0, 0, color, false);
        } finally {
            pose.popMatrix();
        }
    }

    /**
     * Example: natural width 40 in a 60x20 region with a maximum of 2. The width fit is 56/40 =
     * 1.4 and the height fit is 18/10 = 1.8. The minimum, 1.4, is then halved to 0.7. Each fit has
     * a floor of 0.1, and the maximum is applied before the halving.
     */
    static float fittedScale(
        int naturalWidth,
        int regionWidth,
        int regionHeight,
        float maximumScale
    ) {
        float requestedScale = Math.min(
            maximumScale,
            Math.min(
                Math.max(0.1f, (regionWidth - 4.0f) / Math.max(1, naturalWidth)),
                Math.max(0.1f, (regionHeight - 2.0f) / BITMAP_VISIBLE_HEIGHT)
            )
        );
        return requestedScale * LEGACY_UI_SCALE_MULTIPLIER;
    }

    /**
     * Double-checked lazy load. The fast path reads the volatile field without locking, and the
     * lock ensures only one thread runs loadInk per invalidation.
     */
    public static UpheavalInk ink() {
        UpheavalInk current = ink;
        if (current == null && !inkTried) {
            synchronized (BleachHudFont.class) {
                if (!inkTried) {
                    inkTried = true;
                    ink = loadInk();
                }
                return ink;
            }
        }
        return current;
    }

    /**
     * Resetting both fields lets the next ink() call reload the sheet, for example after resources
     * change.
     */
    public static void invalidateInk() {
        synchronized (BleachHudFont.class) {
            ink = null;
            inkTried = false;
        }
    }

    /**
     * Any missing client, missing resource or read exception yields null. Because inkTried is
     * already set, the fallback metrics stay in use until invalidateInk.
     */
    private static UpheavalInk loadInk() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                return null;
            }
            Optional<Resource> resource = minecraft.getResourceManager().getResource(SHEET);
            if (resource.isEmpty()) {
                return null;
            }
            try (InputStream stream = resource.get().open();
                 NativeImage image = NativeImage.read(stream)) {
                int w = image.getWidth();
                int h = image.getHeight();
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Pixels are copied row-major, so index y * w + x addresses pixel (x, y).
                        argb[y * w + x] = image.getPixel(x, y);
                    }
                }
                return UpheavalInk.fromPixels(argb, w, h);
            }
        } catch (Exception ignored) {
            return null;
        }
    }
}
