package net.mcreator.bleachcraft.client.menu;

import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.mount.display.GlassFont;

import org.jspecify.annotations.Nullable;

/**
 * The boss bar's lettering: the name and rank faces, and a small typesetter that prints
 * text into an ARGB image with a three-band tint, an outline and an optional drop shadow.
 */
final class BossType {

    private BossType() {
    }

    /** The name's face: the seven-row font. */
    static Map<Character, String[]> nameFace() {
        return GlassFont.FONT_7;
    }

    /** The rank's smaller five-row face. */
    static Map<Character, String[]> rankFace() {
        return GlassFont.FONT_5;
    }

    /** A face's ink height, read off a real glyph so no caller hard-codes what the typeface owns. */
    static int faceHeight(Map<Character, String[]> face) {
        // Assumes every glyph in the face has the height of 'A'.
        return GlassFont.glyph(face, 'A').length;
    }

    /** A pixel set: ARGB cells plus the size they were cut to. */
    record Image(int width, int height, int[] pixels) {
    }

    /**
     * Prints text in the given face: letters tinted top to bottom through the colours' top,
     * middle and bottom bands, ringed by a one-pixel outline, with a drop shadow one pixel
     * below when {@code drop} is set. Each slot keeps the width of the text's own letter.
     *
     * @param glyphs null prints the whole word; otherwise it is parallel to the text and a
     *               null entry drops that letter out of the print without moving the others
     */
    static Image set(String text, BossFrame.Colours plate, Character @Nullable [] glyphs,
            Map<Character, String[]> face, boolean drop) {
        String upper = text.toUpperCase(Locale.ROOT);
        int n = upper.length();
        int[] widths = new int[n];
        int inked = 0;
        for (int i = 0; i < n; i++) {
            // Widths come from the text's own letters, so scrambled or missing letters never move
            // the others.
            widths[i] = GlassFont.glyph(face, upper.charAt(i))[0].length();
            inked += widths[i];
        }
        int fontHeight = faceHeight(face);
        // One blank column between letters plus one on each side for the outline.
        int w = inked + Math.max(0, n - 1) + 2;
        // One row of outline margin top and bottom, plus one for the shadow.
        int h = fontHeight + 2 + (drop ? 1 : 0);
        int[] ink = new int[w * h];
        int[][] bands = {
                plate.top(),
                BossBarPainter.mix(plate.top(), plate.bottom(), 0.5),
                plate.bottom(),
        };
        int x = 1;
        for (int i = 0; i < n; i++) {
            // glyphs is indexed by the upper-cased text, so it must be as long as that string.
            Character shown = glyphs == null ? Character.valueOf(upper.charAt(i)) : glyphs[i];
            if (shown == null || shown == ' ') {
                x += widths[i] + 1;
                continue;
            }
            String[] rows = GlassFont.glyph(face, Character.toUpperCase(shown));
            // A glyph narrower or wider than its slot is centred on it; floorDiv may give a
            // negative offset, hence the bounds check below.
            int left = x + Math.floorDiv(widths[i] - rows[0].length(), 2);
            for (int row = 0; row < rows.length; row++) {
                // Splits the rows into thirds; e.g. seven rows give bands 0,0,0,1,1,2,2.
                int[] band = bands[Math.min(2, row * 3 / fontHeight)];
                for (int col = 0; col < rows[row].length(); col++) {
                    int px = left + col;
                    int py = 1 + row;
                    if (rows[row].charAt(col) == '#' && px >= 0 && px < w && py < h) {
                        ink[py * w + px] = BossBarPainter.argb(255, band);
                    }
                }
            }
            x += widths[i] + 1;
        }
        // A one-pixel outline around every inked pixel.
        int[] ringed = ink.clone();
        int outline = BossBarPainter.argb(255, plate.outline());
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // Reads from ink, not ringed, so the outline is one pixel thick and never rings
                // itself.
                if (ink[py * w + px] != 0) {
                    continue;
                }
                if (inked(ink, w, h, px + 1, py) || inked(ink, w, h, px - 1, py)
                        || inked(ink, w, h, px, py + 1) || inked(ink, w, h, px, py - 1)) {
                    ringed[py * w + px] = outline;
                }
            }
        }
        if (!drop) {
            return new Image(w, h, ringed);
        }
        // A translucent black shadow one pixel below the print.
        int[] out = new int[w * h];
        int shadow = 0x96000000;
        // The last row's pixels have no row below, so they cast no shadow.
        for (int py = 0; py < h - 1; py++) {
            for (int px = 0; px < w; px++) {
                if (ringed[py * w + px] != 0) {
                    out[(py + 1) * w + px] = shadow;
                }
            }
        }
        // The print is laid over the shadow, so the shadow shows only where nothing is printed.
        for (int i = 0; i < out.length; i++) {
            if (ringed[i] != 0) {
                out[i] = ringed[i];
            }
        }
        return new Image(w, h, out);
    }

    /** Whether the given pixel is inked; pixels outside the image are not. */
    private static boolean inked(int[] ink, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && ink[y * w + x] != 0;
    }

    /** The characters a letter flickers through while it scrambles. */
    static final String SCRAMBLE = "%+/0123456789ABCDEFKXZ";
}
