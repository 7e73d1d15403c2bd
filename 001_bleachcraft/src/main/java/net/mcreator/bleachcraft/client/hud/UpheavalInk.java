package net.mcreator.bleachcraft.client.hud;

/**
 * Glyph metrics for the upheaval's own bitmap font.
 *
 * The sheet is laid out as {@link #ROWS}, sixteen cells per row. Each
 * glyph's width and ink box are measured from the alpha of its cell. A
 * character that is not in {@link #ROWS} is measured as a question mark
 * (see {@link #glyph}).
 */
public final class UpheavalInk {

    static final String[] ROWS = {
            " !\"#$%&'()*+,-./",
            "0123456789:;<=>?",
            "@ABCDEFGHIJKLMNO",
            "PQRSTUVWXYZ[\\]^_",
            "`abcdefghijklmno",
            "pqrstuvwxyz{|}~\u0000"};
    public static final int ASCENT = 14;
    private static final int HEIGHT = 16;

    private final int[] width = new int[128];
    private final int[] left = new int[128];
    private final int[] top = new int[128];
    private final int[] bottom = new int[128];
    private final int[] advance = new int[128];
    private final boolean[] known = new boolean[128];

    private UpheavalInk() {}

    public static UpheavalInk fromPixels(int[] argb, int sheetWidth, int sheetHeight) {
        UpheavalInk ink = new UpheavalInk();
        int cellW = sheetWidth / 16;
        int cellH = sheetHeight / ROWS.length;
        double scale = 16.0 / cellH;
        for (int cy = 0; cy < ROWS.length; cy++) {
            String row = ROWS[cy];
            for (int cx = 0; cx < row.length(); cx++) {
                char ch = row.charAt(cx);
                if (ch >= 128) {
                    continue;
                }
                int w = 0;
                for (int x = cellW - 1; x >= 0 && w == 0; x--) {
                    for (int y = 0; y < cellH; y++) {
                        if (argb[(cy * cellH + y) * sheetWidth + cx * cellW + x] >>> 24 != 0) {
                            w = x + 1;
                            break;
                        }
                    }
                }
                int l = w;
                int t = cellH;
                int b = -1;
                for (int y = 0; y < cellH; y++) {
                    for (int x = 0; x < w; x++) {
                        if (argb[(cy * cellH + y) * sheetWidth + cx * cellW + x] >>> 24 != 0) {
                            l = Math.min(l, x);
                            t = Math.min(t, y);
                            b = Math.max(b, y);
                        }
                    }
                }
                ink.width[ch] = (int) Math.ceil(w * scale);
                ink.left[ch] = (int) Math.floor(l * scale);
                ink.top[ch] = (int) Math.floor(t * scale);
                ink.bottom[ch] = (int) Math.ceil((b + 1) * scale);
                // Glyph width scaled to a 16-pixel cell, plus one pixel of
                // spacing after the glyph.
                ink.advance[ch] = (int) Math.round(w * scale) + 1;
                ink.known[ch] = true;
            }
        }
        return ink;
    }

    private int glyph(char ch) {
        return ch < 128 && known[ch] ? ch : '?';
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += advance[glyph(text.charAt(i))];
        }
        return w;
    }

    /** Ink extents in cell pixels, with the pen starting at 0: {x0, x1, top, bottom}. */
    public double[] inkBox(String text) {
        int pen = 0;
        int x0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int t = Integer.MAX_VALUE;
        int b = Integer.MIN_VALUE;
        for (int i = 0; i < text.length(); i++) {
            int g = glyph(text.charAt(i));
            if (width[g] > 0) {
                x0 = Math.min(x0, pen + left[g]);
                x1 = Math.max(x1, pen + width[g]);
                t = Math.min(t, top[g]);
                b = Math.max(b, bottom[g]);
            }
            pen += advance[g];
        }
        if (x0 == Integer.MAX_VALUE) {
            return new double[]{0, 0, 0, 0};
        }
        return new double[]{x0, x1, t, b};
    }

    /**
     * Where a draw must put its origin so the ink box centres on (cx, cy)
     * when drawn at {@code scale}.
     */
    public double[] centredAt(String text, double cx, double cy, double scale) {
        double[] box = inkBox(text);
        double ax = cx - (box[0] + box[1]) / 2 * scale;
        // Vertical centre, then shifted down by 7 text pixels.
        double ay = cy - (box[2] + box[3]) / 2.0 * scale + 7.0 * scale;
        return new double[]{ax, ay};
    }
}
