package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The menu's slider: a filled track ending at a knob, closed by a cap at each
 * end. It has a variant for light (paper) backgrounds and a greyed disabled look.
 */
final class MenuSlider {
    /** The slider's height in cells; the track runs along its middle row. */
    static final int ROWS = 13;
    /** Each end cap is this many cells wide. */
    static final int CAP = 4;

    private static final int ACCENT = 0xFF2B52F0;
    private static final int ACCENT_LIGHT = 0xFF96ACFF;
    private static final int ACCENT_DEEP = 0xFF1A2C80;
    private static final int ACCENT_PALE = 0xFFB2C0FA;
    private static final int FLARE = 0xFFECF1FF;
    /** The knob's core on paper. */
    private static final int FLARE_ON_PAPER = 0xFF142CAA;
    private static final int INK = 0xFF0A0C11;
    /** The end caps off paper. */
    private static final int SILVER = 0xFFB7BEC9;
    /** The unfilled remainder off paper. */
    private static final int SILVER_DIM = 0xFF687080;
    /** The unfilled remainder on paper. */
    private static final int REMAINDER_ON_PAPER = 0xFF8A8D93;
    /** The grey a disabled slider's colours are blended toward. */
    private static final int[] DISABLED = {70, 76, 90};

    /** The left end cap, five rows centred on the track. */
    private static final String[] CAP_LEFT = {
            ".##.",
            "#...",
            "#.##",
            "#...",
            ".##.",
    };
    /** The mirrored right end cap. */
    private static final String[] CAP_RIGHT = {
            ".##.",
            "...#",
            "##.#",
            "...#",
            ".##.",
    };

    private MenuSlider() {}

    /**
     * The slider value for {@code pointerX}: 0 at the centre of the first fill
     * column, 1 at the centre of the last, clamped to that range.
     */
    static float fraction(float pointerX, float left, int cols, int t) {
        // Fill runs from column 3 to cols - CAP, so the pointer maps to the centres of those
        // columns: column 3's centre sits at 3.5 cells and the last column's centre at cols - 3.5
        // cells. With cols 40 and t 2, the range runs from left + 7 to left + 73.
        float start = left + 3.5F * t;
        float end = left + cols * t - 3.5F * t;
        // When cols is 7 the range is empty, so the division gives NaN or an infinity before the
        // clamp.
        return MenuPaint.clamp01((pointerX - start) / (end - start));
    }

    /**
     * Draws the slider on a grid of {@code t}-sized cells, {@code cols} wide,
     * with its top-left cell at {@code (left, top)}: the filled track up to the
     * knob, the unfilled remainder, the two end caps and the knob. A disabled
     * slider is drawn greyed; everything is faded by {@code alpha}.
     */
    static void draw(GuiGraphicsExtractor graphics, int left, int top, int t, int cols,
            float fraction, boolean onPaper, boolean enabled, float alpha) {
        Painter p = new Painter(graphics, left, top, t, enabled, alpha);
        // The middle row of the 13 rows, which is row 6; the caps and the glow reach two rows
        // either side of it.
        int track = (ROWS - 1) / 2;
        int track0 = 3;                       // the track's (and fill's) first column
        int track1 = cols - CAP;              // the track's last column
        // The knob sits on a fill column, from track0 at 0 up to track1 at 1; a fraction of 0.5
        // with cols 40 gives column 3 + round(0.5 × 33) = 20.
        int knobLeft = Math.round(track0
                + MenuPaint.clamp01(fraction) * (track1 - track0));

        // The unfilled remainder.
        int silver = onPaper ? REMAINDER_ON_PAPER : SILVER_DIM;
        // This starts after the knob, so it is drawn once; when the knob is at track1 the run is
        // empty and Painter skips it.
        p.run(knobLeft + 1, track1, track, silver);

        // The filled part: a glow ring around an accent band with a lighter core.
        int halo = onPaper ? ACCENT_PALE : ACCENT_DEEP;
        // The fill includes the knob's own column, and the knob is drawn over it later.
        p.run(track0, knobLeft, track - 2, halo);
        p.run(track0, knobLeft, track + 2, halo);
        p.run(track0, knobLeft, track - 1, ACCENT);
        p.run(track0, knobLeft, track + 1, ACCENT);
        p.run(track0, knobLeft, track, onPaper ? ACCENT : ACCENT_LIGHT);

        // The end caps, centred on the track.
        int cap = onPaper ? INK : SILVER;
        for (int dy = 0; dy < CAP_LEFT.length; dy++) {
            for (int dx = 0; dx < CAP; dx++) {
                if (CAP_LEFT[dy].charAt(dx) == '#') {
                    // Cap rows are indexed from track - 2, so the five rows of the pattern are
                    // centred on the track.
                    p.run(dx, dx, track - 2 + dy, cap);
                }
                if (CAP_RIGHT[dy].charAt(dx) == '#') {
                    p.run(cols - CAP + dx, cols - CAP + dx, track - 2 + dy, cap);
                }
            }
        }

        // The knob: a full-height column, brightest near the track, with a
        // small diamond around its centre.
        int flare = onPaper ? FLARE_ON_PAPER : FLARE;
        // The knob is drawn after the fill and the caps, so it covers them where they overlap.
        for (int y = 0; y < ROWS; y++) {
            int reach = Math.abs(y - track);
            p.run(knobLeft, knobLeft, y,
                    reach <= 3 ? flare : reach <= 5 ? ACCENT_LIGHT : halo);
        }
        // The diamond reaches out 1 cell on the rows next to the track and 2 cells at dy 0 less
        // one... the width is 2 - |dy|, so there are 2 cells each side on the track row, 1 on rows
        // ±1 and none on rows ±2. The outermost cell is in ACCENT.
        for (int dy = -2; dy <= 2; dy++) {
            int width = 2 - Math.abs(dy);
            for (int dx = 1; dx <= width; dx++) {
                int colour = dx == width ? ACCENT : ACCENT_LIGHT;
                p.run(knobLeft - dx, knobLeft - dx, track + dy, colour);
                p.run(knobLeft + dx, knobLeft + dx, track + dy, colour);
            }
        }
        // Puts the flare core back on the centre cell.
        p.run(knobLeft, knobLeft, track, flare);
    }

    /** Cell painter bound to one slider drawing: translates and fades runs of cells. */
    private record Painter(GuiGraphicsExtractor graphics, int left, int top, int t2,
                           boolean enabled, float alpha) {
        /**
         * Both from and to are inclusive cell columns, so a run with to < from draws nothing.
         */
        void run(int from, int to, int row, int colour) {
            if (to < from) {
                return;
            }
            int shade = colour;
            if (!enabled) {
                // A disabled colour is moved 70% of the way toward the DISABLED grey, and its own
                // alpha is replaced with opaque.
                int r = colour >> 16 & 0xFF;
                int g = colour >> 8 & 0xFF;
                int b = colour & 0xFF;
                shade = MenuPaint.argb(255,
                        Math.round(r + (DISABLED[0] - r) * 0.7F),
                        Math.round(g + (DISABLED[1] - g) * 0.7F),
                        Math.round(b + (DISABLED[2] - b) * 0.7F));
            }
            // Cells are t2 pixels square; to + 1 makes the right edge exclusive.
            graphics.fill(left + from * t2, top + row * t2,
                    left + (to + 1) * t2, top + (row + 1) * t2, MenuPaint.fade(shade, alpha));
        }
    }
}
