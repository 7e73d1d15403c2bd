/*
 * Routes all of the book's text drawing, measuring and wrapping through PhoneLcdFont, so the book
 * and the phone always share glyphs and spacing. The book's Setter is passed to the phone font as
 * a method reference. The counting overload places each glyph by measuring the prefix that ends
 * with it and subtracting the glyph's own width, so a partly revealed text sits exactly where the
 * full string would.
 */
package net.mcreator.bleachcraft.client.daten.book;

import java.util.List;

import net.mcreator.bleachcraft.client.phone.orders.PhoneLcdFont;

/** The Daten book's lettering: the same seven-row pixel face as the phone, set into the book's pages. */
public final class DatenFont {
    private DatenFont() {
    }

    /** Sets one page pixel to a 0xRRGGBB colour. */
    @FunctionalInterface
    public interface Setter {
        void set(int x, int y, int c);
    }

    /** Draws the text with its top-left at (x, y) at a whole-pixel scale; returns the x past it. */
    public static int draw(Setter setter, String text, int x, int y, int c, int scale) {
        return PhoneLcdFont.drawText(setter::set, text, x, y, c, scale);
    }

    /** The colour of glyph {@code index}, character {@code ch}. */
    @FunctionalInterface
    public interface Colour {
        int at(int index, char ch);
    }

    /**
     * Draws only the first {@code count} glyphs of the text, each in its own colour, where the
     * whole text would put them; returns the x past the last one drawn.
     */
    public static int draw(Setter setter, String text, int x, int y, Colour colour, int scale, int count) {
        // count is clamped, so a negative count draws nothing and any count past the end draws the
        // whole text.
        int n = Math.clamp(count, 0, text.length());
        for (int i = 0; i < n; i++) {
            String glyph = String.valueOf(text.charAt(i));
            // Example: for i = 1 of "AB", the glyph starts at x + measure("AB") - measure("B"),
            // which is its place in the full string.
            int at = x + measure(text.substring(0, i + 1), scale) - measure(glyph, scale);
            PhoneLcdFont.drawText(setter::set, glyph, at, y, colour.at(i, text.charAt(i)), scale);
        }
        // The returned x is measured over the drawn prefix only, so it lands after the last
        // revealed glyph and not at the end of the text.
        return x + measure(text.substring(0, n), scale);
    }

    public static int measure(String text, int scale) {
        return PhoneLcdFont.measure(text, scale);
    }

    public static int measure(String text) {
        return PhoneLcdFont.measure(text);
    }

    public static List<String> wrap(String text, int width) {
        return PhoneLcdFont.wrap(text, width);
    }
}
