/*
 * Holds the division picker's bitmaps as rows of '#' and '.': a fixed table of ten 7x7 numerals,
 * and thirteen 32x32 crests built once in the static initialiser. Each crest pixel is decided in
 * polar form around the centre. A pixel is inked if it lies in a thin outer ring, inside a petal
 * lobe whose reach changes with angle, or in a small centre dot.
 */
package net.mcreator.bleachcraft.client.division;

/**
 * The division picker's pixel art, one string per row with {@code #} inked: the kanji numerals
 * one to ten (7x7; above ten the painter stacks ten over the units), and the thirteen division
 * insignia (32x32), each a flower crest with its own count and shape of petals around a ring.
 */
public final class DivisionPickerArt {
    private DivisionPickerArt() {
    }

    /** 一 二 三 四 五 六 七 八 九 十. */
    static final String[][] KANJI = {
            {".......", ".......", ".......", "#######", ".......", ".......", "......."},
            {".......", ".#####.", ".......", ".......", ".......", "#######", "......."},
            {".#####.", ".......", "..###..", ".......", ".......", "#######", "......."},
            {"#######", "#.#.#.#", "#.#.#.#", "#.#.#.#", "##...##", "#.....#", "#######"},
            {"#######", "...#...", "######.", "...#.#.", "...#.#.", "...#.#.", "#######"},
            {"...#...", "#######", ".......", "..#.#..", ".#...#.", "#.....#", "......."},
            {"...#...", "...#...", "#######", "...#...", "...#...", "...#..#", "....##."},
            {"..#.#..", "..#.#..", "..#.#..", "..#..#.", ".#...#.", ".#....#", "#.....#"},
            {"..#....", "######.", "..#..#.", "..#..#.", ".#...#.", ".#...##", "#....##"},
            {"...#...", "...#...", "...#...", "#######", "...#...", "...#...", "...#..."}};

    /**
     * Index n - 1 holds division n's crest, so the array is filled before any caller can read it.
     */
    static final String[][] INSIGNIA = new String[13][];

    static {
        for (int n = 1; n <= 13; n++) {
            INSIGNIA[n - 1] = insignia(n);
        }
    }

    /** Division n's crest: 3 + n % 6 petals, pointed for odd and round for even divisions, inside a ring. */
    private static String[] insignia(int n) {
        int size = 32;
        // A centre of 15.5 falls between the two middle pixels, so the crest is symmetric on the
        // 32-pixel grid.
        double c = (size - 1) / 2.0;
        // Petal counts repeat every six divisions: division 1 has 4, division 5 has 8, division 6
        // has 3 and division 7 has 4 again.
        int petals = 3 + n % 6;
        boolean pointed = n % 2 == 1;
        // Each division is turned by n * 0.37 radians, so divisions with the same petal count and
        // shape are still rotated differently.
        double turn = n * 0.37;
        String[] rows = new String[size];
        for (int y = 0; y < size; y++) {
            StringBuilder row = new StringBuilder(size);
            for (int x = 0; x < size; x++) {
                double dx = x - c, dy = y - c, r = Math.hypot(dx, dy);
                double a = Math.atan2(dy, dx) + turn;
                // The petal's reach at this angle: a cosine lobe, sharpened for pointed petals.
                double lobe = Math.abs(Math.cos(a * petals / 2.0));
                // Reach runs from 4 in a gap to 12 at a lobe's tip. Cubing the lobe narrows
                // pointed petals, and the square root fattens round ones.
                double reach = 4 + 8 * (pointed ? lobe * lobe * lobe : Math.sqrt(lobe));
                boolean ring = r > 13.2 && r < 15.4;
                boolean petal = r < reach && r > 2.2;
                boolean heart = r < 1.6;
                row.append(ring || petal || heart ? '#' : '.');
            }
            rows[y] = row.toString();
        }
        return rows;
    }
}
