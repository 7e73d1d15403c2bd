/*
 * Paints the 18 by 18 pixel-art icons for the element menus as grids of RGB triples indexed
 * [y][x], where null marks an empty cell. paint picks the race's item art from a character grid
 * or, for hollow, from the procedural orb, and paintBag draws a shaded pouch with a race device.
 * Both normalise the race first (quincy, hollow or arrancar to hollow, anything else including
 * null to shinigami). Both end in finish, which outlines, edge-lights and packs the grid into
 * Texels.
 */
package net.mcreator.bleachcraft.client.elementroll;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Paints the element menus' pixel-art icons in code -- the item for each race and the reroll bag.
 *
 * <p>Empty cells stay transparent; empty cells next to the art get a dark outline.
 */
public final class ElementRerollIcon {

    /**
     * Every grid, loop and the packed Texels use this width and height, and argb is addressed as y
     * * SIZE + x.
     */
    public static final int SIZE = 18;

    /**
     * The outline colour that finish gives to empty cells touching the art.
     */
    private static final int[] INK = {6, 7, 10};

    private static final int[] WHITE = {255, 255, 255};

    private ElementRerollIcon() {}

    /** Paints the item icon for a race. */
    public static Texels paint(String race) {
        // null and unknown names fall through to shinigami, because the equals calls are made on
        // the literals.
        String key = "quincy".equals(race) ? "quincy"
                : "hollow".equals(race) || "arrancar".equals(race) ? "hollow" : "shinigami";
        int[][][] cells = switch (key) {
            case "hollow" -> paintHogyoku();
            case "quincy" -> paintGrid(QUINCY_ROWS, QUINCY_PALETTE);
            default -> paintGrid(SHINIGAMI_ROWS, SHINIGAMI_PALETTE);
        };
        return finish(cells);
    }

    /**
     * Each character is looked up in SHINIGAMI_PALETTE by paintGrid, and '.' means empty.
     */
    private static final String[] SHINIGAMI_ROWS = {
            "..................",
            ".......hh.........",
            ".......hw.........",
            ".......wh..t......",
            ".......hwtt.t.....",
            "......dkkkksst..g.",
            "......dkkkkse.....",
            "......dkkkkse.....",
            "......dkkkkse.....",
            "......dkkkkse.....",
            "......dkkkkse.....",
            "..g...dkkkkse.....",
            "......dkkkkse.....",
            "......dkkkkse.....",
            "....rrrdkkkserr...",
            "...rRRRRRRRRRRRr..",
            "..rRRRRqRRRRqRRRr.",
            ".................."};

    private static final Map<Character, int[]> SHINIGAMI_PALETTE = palette(
            'h', new int[] {26, 28, 36}, 'w', new int[] {214, 220, 232}, 't', new int[] {176, 36, 44},
            'd', new int[] {62, 66, 80}, 'k', new int[] {176, 184, 198}, 's', new int[] {222, 228, 238},
            'e', new int[] {250, 252, 255}, 'r', new int[] {176, 146, 108}, 'R', new int[] {128, 98, 70},
            'q', new int[] {92, 68, 48}, 'g', new int[] {150, 196, 255});

    private static final String[] QUINCY_ROWS = {
            "..................",
            "........b.........",
            "........bB........",
            ".......bBB........",
            "..................",
            "..sSSSSSSSSSSSSs..",
            "..sLLLLLlLLLLLLs..",
            "...sMMMMMMMMMMd...",
            "...sMMMMcMMMMMd...",
            "....sMMcccMMMd....",
            ".....sMMcMMMd.....",
            ".......sMMd.......",
            "........Md........",
            "........Md........",
            ".......sMMd.......",
            ".....sMMMMMMd.....",
            "....dddddddddd....",
            ".................."};

    private static final Map<Character, int[]> QUINCY_PALETTE = palette(
            'S', new int[] {240, 244, 250}, 's', new int[] {196, 204, 220}, 'M', new int[] {158, 168, 188},
            'd', new int[] {92, 100, 122}, 'L', new int[] {132, 10, 28}, 'l', new int[] {226, 58, 72},
            'b', new int[] {214, 30, 50}, 'B', new int[] {140, 10, 28}, 'c', new int[] {96, 184, 255});

    /** Paints a character grid through a palette; '.' and cells past a row's end stay empty. */
    private static int[][][] paintGrid(String[] rows, Map<Character, int[]> palette) {
        // The inner arrays start null, so every cell the loops do not fill stays empty.
        int[][][] cells = new int[SIZE][SIZE][];
        for (int y = 0; y < SIZE; y++) {
            String row = y < rows.length ? rows[y] : "";
            for (int x = 0; x < SIZE; x++) {
                char c = x < row.length() ? row.charAt(x) : '.';
                // A character missing from the palette maps to null and stays empty, just like
                // '.'.
                cells[y][x] = c == '.' ? null : palette.get(c);
            }
        }
        return cells;
    }

    /** The Hogyoku -- a violet orb lit from the upper left, with a dark slit and a tilted ring. */
    private static int[][][] paintHogyoku() {
        int[][][] cells = new int[SIZE][SIZE][];
        double cx = 8.5, cy = 8.5, r = 5.6;
        int[][] orb = {
                {34, 10, 64}, {86, 34, 160}, {150, 92, 236}, {214, 186, 255}};
        int[] ring = {196, 160, 255};
        int[] ringBack = {104, 64, 168};
        // The back half of the ring is laid down first so the orb, painted next, covers it where
        // they overlap.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int t = ring(x, y, cx, cy);
                if (t < 0) {
                    cells[y][x] = ringBack;
                }
            }
        }
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Distances are measured from pixel centres (x + 0.5) to the centre (8.5, 8.5),
                // and cells farther than 5.6 are skipped.
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                double d = Math.hypot(dx, dy);
                if (d > r) continue;
                double q = d / r;
                // nz is the sphere's height at this point, so lit mixes a lean toward the upper
                // left with how squarely the cell faces the viewer.
                double nz = Math.sqrt(Math.max(0.0, 1 - q * q));
                double lit = (-dx * 0.55 - dy * 0.6) / r + nz * 0.6;
                // The tone index is clamp(round(lit * 2 + 0.6), 0, 3); at the centre d is 0, nz is
                // 1, lit is 0.6, 1.8 rounds to 2 and gives orb[2].
                int k = (int) Math.max(0, Math.min(3, Math.round(lit * 2 + 0.6)));
                cells[y][x] = orb[k];
            }
        }
        // The slit runs down column 9 from row 5 to 12, capped at both ends with orb[1] so it
        // tapers into the orb.
        for (int y = 5; y <= 12; y++) {
            cells[y][9] = (y == 5 || y == 12) ? orb[1] : new int[] {10, 4, 20};
        }
        // A pale glint inside the slit, then a specular dot at (6, 6) on the lit upper left.
        cells[8][9] = new int[] {236, 220, 255};
        cells[6][6] = new int[] {250, 246, 255};
        // The front half of the ring is painted last so it crosses over the orb.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (ring(x, y, cx, cy) > 0) cells[y][x] = ring;
            }
        }
        return cells;
    }

    /** 0 off the ring, -1 on its back half (behind the orb), 1 on its front half. */
    private static int ring(int x, int y, double cx, double cy) {
        // The ring is an ellipse turned by -0.32 radians with half-axes 8 and 2.6, and a cell
        // counts as on it while its scaled radius is within 0.13 of 1.
        double a = -0.32;
        double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
        double u = dx * Math.cos(a) + dy * Math.sin(a);
        double v = -dx * Math.sin(a) + dy * Math.cos(a);
        double r = Math.hypot(u / 8.0, v / 2.6);
        if (Math.abs(r - 1) >= 0.13) return 0;
        // Cells with negative v lie on the far side of the rotated axis and count as the back
        // half.
        return v < 0 ? -1 : 1;
    }

    /**
     * Paints the reroll bag for a race: a lit cloth pouch with a drawstring neck, a cord tail and a
     * small race device on the front.
     */
    public static Texels paintBag(String race) {
        String key = "quincy".equals(race) ? "quincy"
                : "hollow".equals(race) || "arrancar".equals(race) ? "hollow" : "shinigami";
        // cloth holds four tones from dark to light and is indexed by the shading level, the same
        // way as the orb.
        int[][] cloth;
        int[] cord, cordShade, tail;
        switch (key) {
            case "hollow" -> {
                cloth = new int[][] {{118, 110, 94}, {174, 166, 148}, {218, 212, 196}, {246, 242, 232}};
                cord = new int[] {64, 56, 62};
                cordShade = new int[] {30, 26, 30};
                tail = new int[] {190, 30, 40};
            }
            case "quincy" -> {
                cloth = new int[][] {{106, 126, 168}, {168, 188, 222}, {212, 226, 248}, {244, 248, 255}};
                cord = new int[] {96, 184, 255};
                cordShade = new int[] {40, 100, 190};
                tail = new int[] {40, 100, 190};
            }
            default -> {
                cloth = new int[][] {{16, 18, 30}, {32, 36, 58}, {54, 60, 94}, {86, 94, 138}};
                cord = new int[] {230, 234, 242};
                cordShade = new int[] {150, 156, 170};
                tail = new int[] {176, 36, 44};
            }
        }
        int[][][] cells = new int[SIZE][SIZE][];
        double cx = 8.5, cy = 11.0;
        // The pouch body -- a round sack, lit from the upper left.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = (x + 0.5 - cx) / 6.4;
                // The body is an ellipse with half-axes 6.4 and 5.2, centred 0.4 below cy.
                double dy = (y + 0.5 - cy - 0.4) / 5.2;
                double d = ElementRollKit.hypot(dx, dy);
                // Rows above 6 are left for the neck, which is drawn by hand below.
                if (d > 1 || y < 6) continue;
                double nz = Math.sqrt(Math.max(0.0, 1 - d * d));
                double lit = -dx * 0.55 - dy * 0.6 + nz * 0.6;
                cells[y][x] = cloth[(int) Math.max(0,
                        Math.min(3, ElementRollKit.jsRound(lit * 2 + 0.6)))];
            }
        }
        // The drawstring gathering at the neck.
        for (int x = 4; x <= 13; x++) cells[3][x] = cloth[x < 7 ? 3 : x < 11 ? 2 : 1];
        for (int x : new int[] {4, 6, 7, 9, 11, 12}) cells[2][x] = cloth[x < 8 ? 3 : 2];
        for (int x : new int[] {5, 10}) cells[1][x] = cloth[2];
        for (int x = 6; x <= 11; x++) cells[4][x] = cloth[x < 8 ? 2 : x < 10 ? 1 : 0];
        // Row 5 is the cord, lit in its two middle cells and shaded elsewhere; the cells at (8, 4)
        // and (9, 4) then tie it off.
        for (int x = 5; x <= 12; x++) cells[5][x] = (x == 8 || x == 9) ? cord : cordShade;
        cells[4][8] = cord;
        cells[4][9] = cordShade;
        // The tail runs diagonally down the right side from (12, 6) to (13, 8).
        cells[6][12] = tail;
        cells[7][13] = tail;
        cells[8][13] = tail;
        // A small race device on the front.
        if (key.equals("shinigami")) {
            int[] g = {150, 196, 255};
            // Points are written as {x, y}, hence cells[p[1]][p[0]]; this makes a plus centred on
            // (8, 11), whose middle is then lightened.
            for (int[] p : new int[][] {{8, 10}, {8, 11}, {8, 12}, {7, 11}, {9, 11}}) cells[p[1]][p[0]] = g;
            cells[11][8] = new int[] {228, 238, 255};
        } else if (key.equals("hollow")) {
            int[] hole = {10, 8, 12};
            for (int[] p : new int[][] {{8, 10}, {9, 10}, {7, 11}, {8, 11}, {9, 11}, {10, 11}, {8, 12}, {9, 12}})
                cells[p[1]][p[0]] = hole;
            cells[13][9] = new int[] {190, 30, 40};
        } else {
            int[] cross = {60, 140, 240};
            // A cross with a vertical bar at x = 8 from row 9 to 14 and a bar across row 11; their
            // crossing is lightened.
            for (int y = 9; y <= 14; y++) cells[y][8] = cross;
            for (int x = 6; x <= 10; x++) cells[11][x] = cross;
            cells[11][8] = new int[] {170, 214, 255};
        }
        return finish(cells);
    }

    /** Outlines the art in ink, brightens its top and left edges, and packs it into opaque ARGB. */
    private static Texels finish(int[][][] cells) {
        Texels out = new Texels(SIZE, SIZE);
        int[][] near = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int[] c = cells[y][x];
                // An empty cell is written only when one of its four neighbours is filled, and
                // then it becomes ink; any other empty cell is skipped.
                if (c == null) {
                    boolean edge = false;
                    for (int[] n : near) {
                        if (at(cells, x + n[0], y + n[1]) != null) {
                            edge = true;
                            break;
                        }
                    }
                    if (!edge) continue;
                    c = INK;
                } else if (at(cells, x - 1, y) == null || at(cells, x, y - 1) == null) {
                    c = mix(c, WHITE, 0.22);
                }
                // Alpha is always 0xff, and each channel is expected to fit in 0 to 255 so the
                // shifts do not spill into each other.
                out.argb[y * SIZE + x] = 0xff000000 | c[0] << 16 | c[1] << 8 | c[2];
            }
        }
        return out;
    }

    private static int[] at(int[][][] cells, int x, int y) {
        // Cells off the grid read as empty, so art that touches the top or left border gets
        // lightened, and no outline is drawn past the border.
        return x < 0 || y < 0 || x >= SIZE || y >= SIZE ? null : cells[y][x];
    }

    private static int[] mix(int[] a, int[] b, double t) {
        int[] out = new int[3];
        // Each channel is blended linearly from a toward b by t and rounded.
        for (int i = 0; i < 3; i++) out[i] = (int) Math.round(a[i] + (b[i] - a[i]) * t);
        return out;
    }

    private static Map<Character, int[]> palette(Object... pairs) {
        Map<Character, int[]> out = new HashMap<>();
        // The arguments alternate Character and int[]; a key given twice keeps its last colour.
        for (int i = 0; i < pairs.length; i += 2) out.put((Character) pairs[i], (int[]) pairs[i + 1]);
        return out;
    }
}
