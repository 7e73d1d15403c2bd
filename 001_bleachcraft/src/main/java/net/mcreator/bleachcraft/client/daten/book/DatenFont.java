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
