/*
 * Wraps GlassFont's FONT_7 face at integer scales. drawText hands GlassFont.set a callback that
 * grows each font pixel into an s by s block, and measure multiplies GlassFont's width by the same
 * s, so the x that drawText returns matches what it drew. wrap packs words greedily using the
 * unscaled measure. A scale below 1 is treated as 1 everywhere.
 */
package net.mcreator.bleachcraft.client.phone.orders;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.mount.display.GlassFont;

/**
 * The phone screen's LCD lettering: the seven-row pixel face, set at whole-pixel scales through
 * a pixel setter, with measuring and word wrapping to match.
 */
public final class PhoneLcdFont {
    private PhoneLcdFont() {
    }

    /** Sets one screen pixel to a 0xRRGGBB colour. */
    @FunctionalInterface
    public interface Setter {
        void set(int x, int y, int c);
    }

    /** Draws the text with its top-left at (x, y), each font pixel a scale by scale block; returns the x past it. */
    public static int drawText(Setter setter, String text, int x, int y, int c, int scale) {
        int s = Math.max(1, scale);
        // The callback gets unscaled pixel positions measured from (x, y); only the offset is
        // scaled. With scale 2, a font pixel at x+3 fills screen columns x+6 and x+7.
        GlassFont.set((px, py) -> {
            for (int dy = 0; dy < s; dy++)
                for (int dx = 0; dx < s; dx++)
                    setter.set(x + (px - x) * s + dx, y + (py - y) * s + dy, c);
        }, text, x, y, GlassFont.FONT_7);
        return x + measure(text, s);
    }

    public static int measure(String text, int scale) {
        return GlassFont.width(text, GlassFont.FONT_7) * Math.max(1, scale);
    }

    public static int measure(String text) {
        return measure(text, 1);
    }

    /** Splits the text into lines no wider than {@code width}; a word wider than that gets its own line. */
    public static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        // Runs of whitespace are collapsed. An empty or blank text splits into one empty word,
        // which leaves line empty, so the result is an empty list.
        for (String word : text.trim().split("\\s+")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // Widths are measured at scale 1, so a caller drawing at scale 2 must pass half its
            // pixel width. The first word on a line is always kept, even when it is wider than
            // width.
            if (!line.isEmpty() && measure(next) > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty())
            lines.add(line);
        return lines;
    }
}
