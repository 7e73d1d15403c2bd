package net.mcreator.bleachcraft.client.souls;

import java.util.Map;

import net.mcreator.bleachcraft.client.mount.display.GlassFont;

/**
 * Composes the on-screen souls counter out of its three textures (frame, icon
 * and halo) plus numbers drawn in {@link GlassFont}.
 *
 * <p>The output is a {@link #WIDTH}x{@link #HEIGHT} ARGB buffer in pixels of the
 * source textures, tops left: headroom for the gain popup at the top, then the
 * frame at {@link #FRAME_TOP}, with the halo, the icon and the running total
 * drawn over it.</p>
 */
public final class SoulsCounterArt {
    /** The glass panel's own footprint, pixels. */
    public static final int FRAME_WIDTH = 120;
    public static final int FRAME_HEIGHT = 21;
    /** Cap width of the panel. */
    public static final int CAP_WIDTH = 5;
    /** The bar's vertical span inside the panel. */
    public static final int BAR_TOP = 4;
    public static final int BAR_HEIGHT = 13;
    /** Logical sprite sizes in texture pixels. */
    public static final int ICON_SIZE = 15;
    public static final int HALO_SIZE = 25;
    /** The orb's top-left inside the panel. */
    public static final int ICON_X = 7;
    public static final int ICON_Y = 3;
    public static final int NUMBER_HEIGHT = 9;
    /** Where the running total's right edge and top sit (panel coordinates). */
    public static final int TOTAL_RIGHT = 112;
    public static final int TOTAL_TOP = 6;
    /** The gain popup rides above the panel, sharing the total's right edge. */
    public static final int GAIN_RIGHT = TOTAL_RIGHT;
    public static final int GAIN_GAP = 1;

    /** The composed counter's cell, width x height in pixels of the source. */
    public static final int WIDTH = FRAME_WIDTH;
    /**
     * Worked example: 9 + 1 + 21 = 31 rows, so the frame starts at row 10 and the gain popup gets
     * rows 0 to 8 with one blank row below.
     */
    public static final int HEIGHT = NUMBER_HEIGHT + GAIN_GAP + FRAME_HEIGHT;
    /**
     * Derived from HEIGHT so the frame always sits flush with the bottom of the cell, whatever
     * headroom the popup needs.
     */
    public static final int FRAME_TOP = HEIGHT - FRAME_HEIGHT;

    /** Top and bottom of the numbers' vertical colour ramps. */
    static final int TOTAL_TOP_RGB = 0xFFFFFF;
    static final int TOTAL_BOTTOM_RGB = 0xBCD3DC;
    static final int GAINED_TOP_RGB = 0xEAFDFF;
    static final int GAINED_BOTTOM_RGB = 0x86E4F4;
    /** The dark rim around the numbers. */
    static final int INK_RGB = 0x05070C;

    /** The gain's "+" mark. */
    static final int PLUS_RGB = 0x7CEFFF;

    /** The three sources: the frame, the orb icon and the halo behind it. */
    public record Sprites(Image frame, Image icon, Image halo) {
    }

    /** A decoded texture: row-major ARGB, tops left. */
    public record Image(int width, int height, int[] argb) {
        public Image {
            // Every index below is y * width + x, so a mismatched array would read the wrong
            // pixels or run off the end.
            if (argb.length != width * height) {
                throw new IllegalArgumentException("pixels " + argb.length + " != " + width + "x" + height);
            }
        }
    }

    private SoulsCounterArt() {
    }

    /** {@code pulse} is the halo's opacity (0 hides it). */
    public static Image compose(Sprites sprites, long total, long gained, float pulse) {
        return compose(sprites, total, gained, pulse, 1f);
    }

    /**
     * {@code gainAlpha} fades the whole "+gain" popup.
     */
    public static Image compose(Sprites sprites, long total, long gained, float pulse,
                                float gainAlpha) {
        Image canvas = new Image(WIDTH, HEIGHT, new int[WIDTH * HEIGHT]);
        blit(canvas, sprites.frame, 0, FRAME_TOP, 1.0);
        /* The halo is centred on the orb. */
        if (pulse > 0f) {
            // Centring offset is (25 - 15) / 2 = 5, so the halo starts 5 pixels left of and above
            // the orb; integer division would shift it by half a pixel if the size difference were
            // odd.
            blit(canvas, sprites.halo, ICON_X - (HALO_SIZE - ICON_SIZE) / 2,
                    ICON_Y + FRAME_TOP - (HALO_SIZE - ICON_SIZE) / 2, pulse);
        }
        // Order matters: frame, then halo, then icon, so the orb paints over its halo and both
        // over the panel.
        blit(canvas, sprites.icon, ICON_X, ICON_Y + FRAME_TOP, 1.0);
        Image totalType = number(SoulsNumbers.format(total), false);
        // The + 1 makes TOTAL_RIGHT the last column the number covers, so it is right-aligned
        // whatever the digit count.
        blit(canvas, totalType, TOTAL_RIGHT - totalType.width + 1, TOTAL_TOP + FRAME_TOP, 1.0);
        // Zero or negative gains and a fully faded popup skip the popup entirely.
        if (gained > 0 && gainAlpha > 0f) {
            Image gainType = number(SoulsNumbers.format(gained), true);
            // The popup sits at row 0, inside the headroom above the frame.
            blit(canvas, gainType, GAIN_RIGHT - gainType.width + 1, 0, gainAlpha);
        }
        return canvas;
    }

    /**
     * One number in glass font: the lit pixels in a three-band top-to-bottom
     * ramp, a dark ink rim around them, and a bright {@code +} mark for gains.
     */
    static Image number(String digits, boolean gain) {
        Map<Character, String[]> font = GlassFont.FONT_7;
        String text = gain ? ("+" + digits) : digits;
        // Two extra columns and a 9-row cell leave a one-pixel border on every side of the 7-row
        // glyphs for the ink rim.
        int w = GlassFont.width(text, font) + 2, h = 9;
        boolean[] lit = new boolean[w * h];
        GlassFont.set((x, y) -> {
            // Glyph pixels shift by one into that border; anything falling outside the cell is
            // dropped.
            int lx = x + 1, ly = y + 1;
            if (lx >= 0 && ly >= 0 && lx < w && ly < h) lit[ly * w + lx] = true;
        }, text, 0, 0, font);

        int top = gain ? GAINED_TOP_RGB : TOTAL_TOP_RGB;
        int bottom = gain ? GAINED_BOTTOM_RGB : TOTAL_BOTTOM_RGB;
        int[] bands = {top, mid(top, bottom), bottom};
        Image canvas = new Image(w, h, new int[w * h]);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (lit[y * w + x]) {
                    /* Three bands over the seven glyph rows, top to bottom. */
                    int band = Math.min(2, (int) Math.floor(((y - 1) / 7.0) * 3));
                    put(canvas, x, y, bands[Math.max(0, band)], 1.0, false);
                } else if (near(lit, w, h, x, y)) {
                    // Unlit pixels touching a lit one in any of eight directions become the rim.
                    put(canvas, x, y, INK_RGB, 0.92, false);
                }
            }
        }
        // The plus is drawn first in the text at x = 0, so its glyph lands at the same one-pixel
        // offset as the rest.
        if (gain) {
            /* Repaint the leading plus in its own colour. */
            String[] plus = GlassFont.glyph(font, '+');
            for (int y = 0; y < plus.length; y++) {
                for (int x = 0; x < plus[y].length(); x++) {
                    if (plus[y].charAt(x) == '#') put(canvas, x + 1, y + 1, PLUS_RGB, 1.0, false);
                }
            }
        }
        return canvas;
    }

    private static boolean near(boolean[] lit, int w, int h, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                int ny = y + dy;
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && lit[ny * w + nx]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int mid(int a, int b) {
        // Rounded channel average; alpha is dropped, so only RGB values are meaningful here.
        int red = Math.round((((a >> 16) & 255) + ((b >> 16) & 255)) / 2f);
        int green = Math.round((((a >> 8) & 255) + ((b >> 8) & 255)) / 2f);
        int blue = Math.round(((a & 255) + (b & 255)) / 2f);
        return red << 16 | green << 8 | blue;
    }

    /** Paints {@code src} onto {@code dst} at {@code x, y}, alpha-scaled. */
    static void blit(Image dst, Image src, int x, int y, double alpha) {
        for (int j = 0; j < src.height; j++) {
            for (int i = 0; i < src.width; i++) {
                int p = src.argb[j * src.width + i];
                double a = ((p >>> 24) & 0xFF) / 255.0 * alpha;
                // Written as a negated test so NaN alpha is skipped along with zero.
                if (!(a > 0)) {
                    continue;
                }
                put(dst, x + i, y + j, p & 0xFFFFFF, a, true);
            }
        }
    }

    /** Source-over blending of one pixel (straight alpha), clipped to bounds. */
    static void put(Image canvas, int x, int y, int rgb, double a, boolean blend) {
        // Out-of-bounds pixels are clipped silently, so callers may place sprites partly
        // off-canvas.
        if (x < 0 || y < 0 || x >= canvas.width || y >= canvas.height || a <= 0) {
            return;
        }
        int o = y * canvas.width + x;
        int dst = canvas.argb[o];
        int alpha = (int) Math.round(Math.min(1.0, a) * 255.0);
        int da255 = (dst >>> 24) & 0xFF;
        // Non-blending writes and writes onto a fully transparent pixel simply replace it, keeping
        // the source alpha.
        if (!blend || da255 == 0) {
            canvas.argb[o] = alpha << 24 | rgb & 0xFFFFFF;
            return;
        }
        double sa = alpha / 255.0;
        double da = da255 / 255.0;
        // Straight-alpha source-over: output alpha is sa + da(1 - sa), and each channel is divided
        // by it below, which is never zero because da is above zero here.
        double oa = sa + da * (1 - sa);
        int red = channel(rgb >> 16 & 255, dst >> 16 & 255, sa, da, oa);
        int green = channel(rgb >> 8 & 255, dst >> 8 & 255, sa, da, oa);
        int blue = channel(rgb & 255, dst & 255, sa, da, oa);
        int outA = clampByte(Math.round(oa * 255.0));
        canvas.argb[o] = outA << 24 | red << 16 | green << 8 | blue;
    }

    private static int channel(int s, int d, double sa, double da, double oa) {
        return clampByte(Math.round((s * sa + d * da * (1 - sa)) / oa));
    }

    private static int clampByte(long v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
