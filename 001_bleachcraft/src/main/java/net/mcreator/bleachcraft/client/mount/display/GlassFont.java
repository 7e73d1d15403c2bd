/*
 * Holds the pixel lettering for the glass display. Each face maps a character to rows of dots and
 * hashes, built from pipe-separated strings. width and set both upper-case the text with the root
 * locale and advance by glyph width plus one column, so the width they measure matches the width
 * they print. Printing never touches an image directly: each lit pixel goes to the caller's Plot,
 * which also draws the warning mark.
 */
package net.mcreator.bleachcraft.client.mount.display;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The glass display's pixel lettering: a seven-row face and a smaller five-row face, one string
 * per glyph row with {@code #} lit, and a typesetter that hands each lit pixel to a plotter.
 * Letters sit one blank column apart; characters a face lacks print as its {@code ?}.
 */
public final class GlassFont {
    private GlassFont() {
    }

    /** Receives one lit pixel. */
    @FunctionalInterface
    public interface Plot {
        /**
         * Called once for each lit pixel, row by row and left to right within each glyph.
         */
        void at(int x, int y);
    }

    public static final Map<Character, String[]> FONT_7 = face(
            'A', ".###.|#...#|#...#|#####|#...#|#...#|#...#",
            'B', "####.|#...#|#...#|####.|#...#|#...#|####.",
            'C', ".###.|#...#|#....|#....|#....|#...#|.###.",
            'D', "####.|#...#|#...#|#...#|#...#|#...#|####.",
            'E', "#####|#....|#....|####.|#....|#....|#####",
            'F', "#####|#....|#....|####.|#....|#....|#....",
            'G', ".###.|#...#|#....|#.###|#...#|#...#|.####",
            'H', "#...#|#...#|#...#|#####|#...#|#...#|#...#",
            'I', "###|.#.|.#.|.#.|.#.|.#.|###",
            'J', "..###|...#.|...#.|...#.|#..#.|#..#.|.##..",
            'K', "#...#|#..#.|#.#..|##...|#.#..|#..#.|#...#",
            'L', "#....|#....|#....|#....|#....|#....|#####",
            'M', "#...#|##.##|#.#.#|#.#.#|#...#|#...#|#...#",
            'N', "#...#|##..#|#.#.#|#..##|#...#|#...#|#...#",
            'O', ".###.|#...#|#...#|#...#|#...#|#...#|.###.",
            'P', "####.|#...#|#...#|####.|#....|#....|#....",
            'Q', ".###.|#...#|#...#|#...#|#.#.#|#..#.|.##.#",
            'R', "####.|#...#|#...#|####.|#.#..|#..#.|#...#",
            'S', ".####|#....|#....|.###.|....#|....#|####.",
            'T', "#####|..#..|..#..|..#..|..#..|..#..|..#..",
            'U', "#...#|#...#|#...#|#...#|#...#|#...#|.###.",
            'V', "#...#|#...#|#...#|#...#|#...#|.#.#.|..#..",
            'W', "#...#|#...#|#...#|#.#.#|#.#.#|#.#.#|.#.#.",
            'X', "#...#|#...#|.#.#.|..#..|.#.#.|#...#|#...#",
            'Y', "#...#|#...#|.#.#.|..#..|..#..|..#..|..#..",
            'Z', "#####|....#|...#.|..#..|.#...|#....|#####",
            '0', ".###.|#...#|#..##|#.#.#|##..#|#...#|.###.",
            '1', ".#.|##.|.#.|.#.|.#.|.#.|###",
            '2', ".###.|#...#|....#|...#.|..#..|.#...|#####",
            '3', "#####|...#.|..#..|...#.|....#|#...#|.###.",
            '4', "...#.|..##.|.#.#.|#..#.|#####|...#.|...#.",
            '5', "#####|#....|####.|....#|....#|#...#|.###.",
            '6', "..##.|.#...|#....|####.|#...#|#...#|.###.",
            '7', "#####|....#|...#.|..#..|.#...|.#...|.#...",
            '8', ".###.|#...#|#...#|.###.|#...#|#...#|.###.",
            '9', ".###.|#...#|#...#|.####|....#|...#.|.##..",
            ' ', "...|...|...|...|...|...|...",
            '+', ".....|..#..|..#..|#####|..#..|..#..|.....",
            '-', "....|....|....|####|....|....|....",
            '.', ".|.|.|.|.|.|#",
            ',', "..|..|..|..|..|.#|#.",
            ':', ".|.|#|.|.|#|.",
            '!', "#|#|#|#|#|.|#",
            '?', ".###.|#...#|....#|...#.|..#..|.....|..#..",
            '%', "##..#|##..#|...#.|..#..|.#...|#..##|#..##",
            '/', "....#|....#|...#.|..#..|.#...|#....|#....",
            '\'', "#|#|.|.|.|.|.",
            '(', ".#|#.|#.|#.|#.|#.|.#",
            ')', "#.|.#|.#|.#|.#|.#|#.",
            '#', ".#.#.|.#.#.|#####|.#.#.|#####|.#.#.|.#.#.");

    /**
     * A smaller face with most glyphs 3 wide; M and W are 5 wide and N is 4, and it has no
     * lowercase.
     */
    public static final Map<Character, String[]> FONT_5 = face(
            'A', ".#.|#.#|###|#.#|#.#", 'B', "##.|#.#|##.|#.#|##.", 'C', ".##|#..|#..|#..|.##",
            'D', "##.|#.#|#.#|#.#|##.", 'E', "###|#..|##.|#..|###", 'F', "###|#..|##.|#..|#..",
            'G', ".##|#..|#.#|#.#|.##", 'H', "#.#|#.#|###|#.#|#.#", 'I', "###|.#.|.#.|.#.|###",
            'J', "..#|..#|..#|#.#|.#.", 'K', "#.#|#.#|##.|#.#|#.#", 'L', "#..|#..|#..|#..|###",
            'M', "#...#|##.##|#.#.#|#...#|#...#", 'N', "#..#|##.#|#.##|#..#|#..#", 'O', ".#.|#.#|#.#|#.#|.#.",
            'P', "##.|#.#|##.|#..|#..", 'Q', ".#.|#.#|#.#|##.|.##", 'R', "##.|#.#|##.|#.#|#.#",
            'S', ".##|#..|.#.|..#|##.", 'T', "###|.#.|.#.|.#.|.#.", 'U', "#.#|#.#|#.#|#.#|###",
            'V', "#.#|#.#|#.#|#.#|.#.", 'W', "#...#|#...#|#.#.#|##.##|#...#", 'X', "#.#|#.#|.#.|#.#|#.#",
            'Y', "#.#|#.#|.#.|.#.|.#.", 'Z', "###|..#|.#.|#..|###",
            '0', "###|#.#|#.#|#.#|###", '1', ".#.|##.|.#.|.#.|###", '2', "##.|..#|.#.|#..|###",
            '3', "##.|..#|.#.|..#|##.", '4', "#.#|#.#|###|..#|..#", '5', "###|#..|##.|..#|##.",
            '6', ".##|#..|###|#.#|###", '7', "###|..#|.#.|.#.|.#.", '8', "###|#.#|###|#.#|###",
            '9', "###|#.#|###|..#|##.",
            ' ', "..|..|..|..|..", '+', "...|.#.|###|.#.|...", '-', "...|...|###|...|...",
            '.', ".|.|.|.|#", ',', "..|..|..|.#|#.", ':', ".|#|.|#|.", '!', "#|#|#|.|#",
            '?', "##.|..#|.#.|...|.#.", '%', "#.#|..#|.#.|#..|#.#", '/', "..#|..#|.#.|#..|#..",
            '\'', "#|#|.|.|.", '(', ".#|#.|#.|#.|.#", ')', "#.|.#|.#|.#|#.", '#', "#.#|###|#.#|###|#.#");

    /** The warning mark that leads an alert: a triangle with an exclamation cut out of it. */
    private static final String[] WARNING = {
            "....#....", "...###...", "...#.#...", "..##.##..", "..##.##..", ".###.###.", ".#######.",
            "####.####", "#########"};

    /**
     * Arguments alternate character and row string; an unpaired trailing argument is ignored. A
     * repeated character keeps its last glyph, and the returned map cannot be modified.
     */
    private static Map<Character, String[]> face(Object... pairs) {
        Map<Character, String[]> out = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put((Character) pairs[i], ((String) pairs[i + 1]).split("\\|"));
        }
        return Map.copyOf(out);
    }

    /** The glyph for a character, upper-cased; the face's {@code ?} when it has none. */
    public static String[] glyph(Map<Character, String[]> font, char c) {
        // Falls back to the face's question mark, so text with unknown characters still prints; a
        // face without that glyph would return null.
        String[] rows = font.get(Character.toUpperCase(c));
        return rows != null ? rows : font.get('?');
    }

    /** Width of the text in pixels: every glyph plus one blank column between letters. */
    public static int width(String text, Map<Character, String[]> font) {
        String upper = text.toUpperCase(Locale.ROOT);
        int width = 0;
        for (int i = 0; i < upper.length(); i++) {
            // For example, "AB" in FONT_7 measures 5 + 1 + 5 = 11 pixels, and empty text measures
            // 0.
            width += glyph(font, upper.charAt(i))[0].length() + (i > 0 ? 1 : 0);
        }
        return width;
    }

    /** Prints the text with its top-left pixel at (left, top). */
    public static void set(Plot plot, String text, int left, int top, Map<Character, String[]> font) {
        String upper = text.toUpperCase(Locale.ROOT);
        int x = left;
        for (int i = 0; i < upper.length(); i++) {
            String[] rows = glyph(font, upper.charAt(i));
            stamp(plot, rows, x, top);
            // The advance adds one blank column after every glyph, matching the gaps counted by
            // width.
            x += rows[0].length() + 1;
        }
    }

    /**
     * Together with warningHeight, lets callers lay out the warning mark before setting text
     * beside it.
     */
    public static int warningWidth() {
        return WARNING[0].length();
    }

    public static int warningHeight() {
        return WARNING.length;
    }

    /** Prints the warning mark with its top-left pixel at (left, top). */
    public static void setWarning(Plot plot, int left, int top) {
        stamp(plot, WARNING, left, top);
    }

    /**
     * Only '#' cells are plotted, so dots and any other character leave the target untouched.
     */
    private static void stamp(Plot plot, String[] rows, int left, int top) {
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                if (rows[row].charAt(col) == '#') {
                    plot.at(left + col, top + row);
                }
            }
        }
    }
}
