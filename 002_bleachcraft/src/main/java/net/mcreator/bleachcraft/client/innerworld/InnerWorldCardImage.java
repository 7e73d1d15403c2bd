package net.mcreator.bleachcraft.client.innerworld;

import java.util.Arrays;

/**
 * Pure pixel maths for the reveal card: the frame, the plate, the picture and
 * the name. Pure data in, pixels out.
 *
 * <p>Glyph shapes come from the supplied sheet: every pixel of a cell whose
 * alpha is above half is painted, with a dark shadow under it. No glyph shape
 * is invented here.
 */
public final class InnerWorldCardImage {

    // ── Geometry: sizes in texels unless noted ──────────────────────────────
    public static final int TEXEL = 4;
    /**
     * CARD_W and CARD_H are literals built from these, so change them together: 188 = PIC + 2 ×
     * (RIM + MAT), and 205 = RIM + MAT + PIC + 1 + PLATE + RIM + MAT.
     */
    public static final int PIC = 180;
    public static final int RIM = 3;
    public static final int MAT = 1;
    public static final int PLATE = 16;
    public static final int CUT = 3;
    /** Card width in texels. */
    public static final int CARD_W = 188;
    /** Card height in texels, plate included. */
    public static final int CARD_H = 205;
    /** Card width in pixels. */
    public static final int WIDTH = CARD_W * TEXEL;
    /** Card height in pixels. */
    public static final int HEIGHT = CARD_H * TEXEL;
    /** Picture side in pixels. */
    public static final int PICTURE = PIC * TEXEL;
    /** Pixel offset of the picture from the card's top-left corner. */
    public static final int PICTURE_AT = (RIM + MAT) * TEXEL;
    /** Largest pixel size of one glyph pixel in the name. */
    public static final int NAME_PX = 3;

    /**
     * RGB triples with channels in 0..255. fill ORs them into ARGB without masking, so a channel
     * outside that range spills into its neighbours.
     */
    static final int[] INK = {6, 7, 10};
    static final int[] FIELD = {11, 13, 20};
    static final int[] SILVER_DIM = {139, 147, 160};
    /** Near-white, for the name's letters. */
    static final int[] PAPER = {246, 248, 251};

    private InnerWorldCardImage() {
    }

    /**
     * The finished card as ARGB, {@code WIDTH * HEIGHT}.
     *
     * @param picture     ARGB source image of the thought, square, or {@code null}
     * @param pictureSide its side, in pixels
     * @param sheet       ARGB font sheet, or {@code null}
     * @param name        the inner world's name
     * @param colour      the world's colour, 0xRRGGBB
     */
    public static int[] compose(
            int[] picture, int pictureSide,
            int[] sheet, int sheetW, int sheetH,
            String name, int colour) {

        // Pixels never filled stay 0, which is fully transparent, and that is what leaves the cut
        // corners clear. A null grid cell means unpainted.
        int[] out = new int[WIDTH * HEIGHT];
        int[][] grid = new int[CARD_W * CARD_H][];
        int gw = CARD_W;

        // Matte: ink inside the cut.
        int[] world = new int[] {
            (colour >> 16) & 0xff, (colour >> 8) & 0xff, colour & 0xff
        };
        // The rim is dim silver pulled 45% toward the world colour. For a red channel of 255 that
        // gives 139 + 116 × 0.45 = 191.
        int[] rim = mix(SILVER_DIM, world, 0.45D);
        int[] shadow = darken(rim, 0.55D);

        // The matte is tested in the coordinates of the second rim band (origin 1,1, cut 2), so
        // the ink fills exactly that band's chamfered shape.
        for (int ty = 2; ty < CARD_H - 2; ty++) {
            for (int tx = 2; tx < CARD_W - 2; tx++) {
                if (inCut(tx - 1, ty - 1, CARD_W - 2, CARD_H - 2, 2)) {
                    set(grid, tx, ty, INK);
                }
            }
        }

        // Plate: dissolve field → world tint, dense at the bottom.
        int plateTopTx = PIC + RIM + MAT + 1;
        int[] fieldEdge = FIELD;
        int[] biomeEdge = darken(world, 0.72D);
        int[] low = mix(fieldEdge, biomeEdge, 0.15D);
        int[] high = mix(fieldEdge, biomeEdge, 0.9D);
        // The plate covers rows 185..200. t grows with the square of the row: it is 0 on the top
        // row, so that row is all low, and it reaches 0.9 × (15/16)² ≈ 0.79 on the last row, where
        // about 79% of cells take high.
        for (int py = 0; py < PLATE; py++) {
            double v = (double) py / PLATE;
            for (int px = 0; px < PIC; px++) {
                double t = v * v * 0.9D;
                set(grid, RIM + MAT + px, plateTopTx + py,
                        threshold(px, py) < t ? high : low);
            }
        }

        // Rim bands + cut edge.
        edge(grid, 0, 0, CARD_W, CARD_H, 3, shadow);
        // Each call overwrites the one before, so these inner outlines sit over the shadow's and
        // the lit row goes last.
        edge(grid, 1, 1, CARD_W - 2, CARD_H - 2, 2, rim);
        edge(grid, 2, 2, CARD_W - 4, CARD_H - 4, 1, rim);
        int[] lit = lighten(rim, 0.35D);
        // This row is lit only between the chamfers, tx 3..CARD_W - 4, over the rim band's top
        // line.
        for (int tx = 3; tx < CARD_W - 3; tx++) {
            set(grid, tx, 1, lit);
        }

        // Resolve to pixels.
        for (int ty = 0; ty < CARD_H; ty++) {
            for (int tx = 0; tx < gw; tx++) {
                // Each cell becomes a TEXEL × TEXEL block.
                int[] cell = grid[ty * gw + tx];
                if (cell != null) {
                    fill(out, tx * TEXEL, ty * TEXEL, TEXEL, cell);
                }
            }
        }

        // Picture, nearest-neighbour.
        if (picture != null && pictureSide > 0) {
            // The picture is drawn after the grid, so it covers the matte. Source index = py ×
            // side / 720, rounded down, so a 64-pixel picture repeats each source pixel 11 or 12
            // times. Alpha is forced opaque. The array must hold side × side entries.
            for (int py = 0; py < PICTURE; py++) {
                int sy = py * pictureSide / PICTURE;
                for (int px = 0; px < PICTURE; px++) {
                    int sx = px * pictureSide / PICTURE;
                    int c = picture[sy * pictureSide + sx] | 0xff000000;
                    out[(PICTURE_AT + py) * WIDTH + PICTURE_AT + px] = c;
                }
            }
        }

        // Name on the plate.
        if (sheet != null && name != null && !name.isEmpty()) {
            // The glyphs are cut from the sheet again on every compose.
            Glyph[] glyphs = glyphs(sheet, sheetW, sheetH);
            drawName(out, glyphs, name, plateTopTx);
        }

        return out;
    }

    /**
     * The name on the plate. Shrinks it until it fits, centres it and paints it
     * near-white. Characters outside printable ASCII fall back to '?'.
     */
    private static void drawName(int[] out, Glyph[] glyphs, String name, int plateY) {

        // Room is 688 pixels (720 - 2 × 16). The scale drops from 3 but never below 1. A name
        // still too wide at 1 is drawn anyway and clipped by fill at the card's edges.
        int room = PICTURE - 2 * PICTURE_AT;
        int scale = NAME_PX;
        while (scale > 1 && width(glyphs, name, scale) > room) {
            scale--;
        }
        int pen = PICTURE_AT + (int) Math.round((PICTURE - width(glyphs, name, scale)) / 2.0D);
        // At scale 3 the glyph top is 740 + 17 - 6 = 751, inside the plate's pixels 740..803.
        int top = plateY * TEXEL + (int) Math.round((PLATE * TEXEL - 10 * scale) / 2.0D) - 2 * scale;

        for (int i = 0; i < name.length(); i++) {
            Glyph g = glyph(glyphs, name.charAt(i));
            int l = g.advance * scale;
            // Dark shadow one step down-right, under the letter.
            for (int k = 0; k < g.on.length; k += 2) {
                int gx = pen + (g.on[k] + 1) * scale;
                int gy = top + (g.on[k + 1] + 1) * scale;
                fill(out, gx, gy, scale, INK);
            }
            for (int k = 0; k < g.on.length; k += 2) {
                int gx = pen + g.on[k] * scale;
                int gy = top + g.on[k + 1] * scale;
                fill(out, gx, gy, scale, PAPER);
            }
            pen += l;
        }
    }

    /**
     * Starts at -1 to drop the blank column the last glyph's advance adds. For example, advances 5
     * and 6 give 10 × scale.
     */
    static int width(Glyph[] glyphs, String name, int scale) {
        int w = -1;
        for (int i = 0; i < name.length(); i++) {
            w += glyph(glyphs, name.charAt(i)).advance;
        }
        return w * scale;
    }

    private static Glyph glyph(Glyph[] glyphs, char c) {
        // Index 31 is '?' (63 - 32), used for anything outside 32..126.
        Glyph g = c < 32 || c >= 127 ? null : glyphs[c - 32];
        return g != null ? g : glyphs[31];
    }

    /**
     * The sheet's 95 printable glyphs with their advances. The sheet is read
     * as a fixed grid of 16 by 6 cells.
     */
    static Glyph[] glyphs(int[] sheet, int sheetW, int sheetH) {
        // Cells are sheetW/16 by sheetH/6, rounded down. Character c sits at column (c - 32) % 16,
        // row (c - 32) / 16, so 'A' is at column 1, row 2. The last cell of row 5 is never read.
        int cw = sheetW / 16;
        int ch = sheetH / 6;
        Glyph[] glyphs = new Glyph[95];
        for (int c = 32; c < 127; c++) {
            int i = c - 32;
            int cx = (i % 16) * cw;
            int cy = (i / 16) * ch;
            // Sized as if every cell pixel were lit, then trimmed to the n entries found. Entries
            // are x, y pairs.
            int[] on = new int[cw * ch * 2];
            int n = 0;
            int right = -1;
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    // The unsigned shift gives the alpha as 0..255, and anything above 127 counts
                    // as lit.
                    if ((sheet[(cy + y) * sheetW + cx + x] >>> 24) > 127) {
                        on[n++] = x;
                        on[n++] = y;
                        if (x > right) {
                            right = x;
                        }
                    }
                }
            }
            // The advance is the rightmost lit column plus one gap column. Space gets a fixed 6,
            // and any other empty cell gets 1.
            int advance = c == 32 ? 6 : right + 2;
            glyphs[i] = new Glyph(Arrays.copyOf(on, n), advance);
        }
        return glyphs;
    }

    record Glyph(int[] on, int advance) {
    }

    /**
     * This is a rectangle with chamfered corners. A cell is inside only if, at every corner, its x
     * distance plus its y distance reaches cut. Cut 2 drops 3 cells per corner and cut 3 drops 6.
     * Anything outside the w × h box is outside.
     */
    static boolean inCut(int tx, int ty, int tw, int th, int cut) {
        if (tx < 0 || ty < 0 || tx >= tw || ty >= th) {
            return false;
        }
        return tx + ty >= cut
                && (tw - 1 - tx) + ty >= cut
                && tx + (th - 1 - ty) >= cut
                && (tw - 1 - tx) + (th - 1 - ty) >= cut;
    }

    /**
     * Paints only the boundary: cells inside the shape that have a 4-neighbour outside it.
     * Coordinates are local to the box and shifted by ox, oy.
     */
    private static void edge(int[][] grid, int ox, int oy, int w, int h, int cut, int[] color) {
        for (int ty = 0; ty < h; ty++) {
            for (int tx = 0; tx < w; tx++) {
                if (!inCut(tx, ty, w, h, cut)) {
                    continue;
                }
                boolean rim = !inCut(tx - 1, ty, w, h, cut)
                        || !inCut(tx + 1, ty, w, h, cut)
                        || !inCut(tx, ty - 1, w, h, cut)
                        || !inCut(tx, ty + 1, w, h, cut);
                if (rim) {
                    set(grid, ox + tx, oy + ty, color);
                }
            }
        }
    }

    /**
     * Off-grid writes are dropped. The cell keeps the caller's array, so a colour must not be
     * changed after it is stored.
     */
    private static void set(int[][] grid, int tx, int ty, int[] color) {
        if (tx < 0 || ty < 0 || tx >= CARD_W || ty >= CARD_H) {
            return;
        }
        grid[ty * CARD_W + tx] = color;
    }

    /**
     * Clipped to the card, so squares partly or wholly outside are cut short or skipped.
     */
    private static void fill(int[] out, int px, int py, int size, int[] color) {
        int argb = 0xff000000 | (color[0] << 16) | (color[1] << 8) | color[2];
        for (int y = Math.max(0, py); y < Math.min(HEIGHT, py + size); y++) {
            for (int x = Math.max(0, px); x < Math.min(WIDTH, px + size); x++) {
                out[y * WIDTH + x] = argb;
            }
        }
    }

    /**
     * t = 0 gives a, and t = 1 gives b.
     */
    static int[] mix(int[] a, int[] b, double t) {
        return new int[] {
            round(a[0] + (b[0] - a[0]) * t),
            round(a[1] + (b[1] - a[1]) * t),
            round(a[2] + (b[2] - a[2]) * t)
        };
    }

    /**
     * Keeps 1 - k of each channel, so darken(rim, 0.55) leaves 45%.
     */
    static int[] darken(int[] c, double k) {
        return new int[] {
            round(c[0] * (1 - k)), round(c[1] * (1 - k)), round(c[2] * (1 - k))
        };
    }

    static int[] lighten(int[] c, double k) {
        return new int[] {
            round(c[0] + (255 - c[0]) * k),
            round(c[1] + (255 - c[1]) * k),
            round(c[2] + (255 - c[2]) * k)
        };
    }

    /**
     * Halves round up: 2.5 gives 3, and -2.5 gives -2.
     */
    private static int round(double v) {
        return (int) Math.floor(v + 0.5D);
    }

    /** Sin-hash threshold in [0, 1), used to break up the plate. */
    static double threshold(double px, double py) {
        // StrictMath gives the same sine on every platform, so the plate pattern does not vary
        // between machines. x - floor(x) lies in [0, 1).
        double x = StrictMath.sin(px * 12.9898D + py * 78.233D) * 43758.5453D;
        return x - Math.floor(x);
    }
}
