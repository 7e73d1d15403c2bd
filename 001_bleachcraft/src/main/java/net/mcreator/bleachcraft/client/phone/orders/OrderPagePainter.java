package net.mcreator.bleachcraft.client.phone.orders;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Paints the order pages onto the 128x160 LCD. It holds no game state; everything it draws is
 * passed in as snapshot data ({@link View}).
 */
public final class OrderPagePainter {

    public static final int W = 128;
    public static final int H = 160;

    /** The order pages the phone holds; LIST is the inbox, INCOMING the ringing card. */
    public enum Page { LIST, DETAIL, ACTIVE, REPORT, INCOMING }

    /**
     * Terrain around the player, sampled at block offsets relative to the player (x toward the
     * page's right, z toward the bottom).
     */
    public interface TerrainSource {
        /** The column at (x, z) blocks from the player, or null where nothing is known. */
        @Nullable
        Sample sample(int x, int z);
    }

    /** One sampled column: its height and whether it is water. */
    public record Sample(int height, boolean water) {}

    /** A nearby contact, as block offsets from the player. */
    public record Contact(int dxBlocks, int dzBlocks) {}

    public record View(
            Page page,
            List<PhoneOrder> orders,
            int selected,            // row in the VISIBLE order list (list/detail pages)
            int detailPage,          // MAP / ORDER / TASK / BRIEF
            String tracked,          // id of the order being tracked, or ""
            @Nullable PhoneReport report,
            double seconds,          // animation clock
            Set<String> keysDown,    // soft key names held this frame (drawn pressed)
            TerrainSource terrain,   // the map's ground; null becomes an empty map
            int blocksPerPixel,      // map scale, at least 1
            int waiting,             // count shown beside the status bar envelope
            boolean emergencyWaiting, // any of them is an EMERGENCY: blink instead of steady
            int listFirst,           // top visible INDEX of the list scroll, or -1 to derive from selected
            List<Contact> contacts,  // nearby contacts, relative block offsets
            double facing            // radians the player is looking, or NaN
    ) {
        /**
         * A null list, set, id or terrain source is replaced with an empty value here, so the
         * painting code never null-checks these fields. The map scale is raised to at least 1
         * because the map code divides by it.
         */
        public View { orders = orders == null ? List.of() : orders;
            keysDown = keysDown == null ? Set.of() : keysDown;
            tracked = tracked == null ? "" : tracked;
            terrain = terrain == null ? ((x, z) -> null) : terrain;
            contacts = contacts == null ? List.of() : contacts;
            blocksPerPixel = Math.max(1, blocksPerPixel);
        }
        /**
         * A shorter form for callers with no list scroll, contacts or facing: it derives the
         * scroll from the selection, draws no contacts and uses the unrotated player arrow.
         */
        public View(Page page, List<PhoneOrder> orders, int selected, int detailPage, String tracked,
                @Nullable PhoneReport report, double seconds, Set<String> keysDown, TerrainSource terrain,
                int blocksPerPixel, int waiting, boolean emergencyWaiting) {
            this(page, orders, selected, detailPage, tracked, report, seconds, keysDown,
                    terrain, blocksPerPixel, waiting, emergencyWaiting, -1, List.of(), Double.NaN);
        }
    }

    /** Display label, pip level and colour of a difficulty tier. */
    public record Difficulty(String label, int level, int colour) {}

    /** Display label and badge mark for an order's priority. */
    public record Priority(String label, String mark) {}

    public static final Difficulty EASY = new Difficulty("Easy", 1, 0x48E068);
    public static final Difficulty MEDIUM = new Difficulty("Medium", 2, 0x4894FF);
    public static final Difficulty HARD = new Difficulty("Hard", 3, 0xFF4848);
    public static final Difficulty IMPOSSIBLE = new Difficulty("Impossible", 4, 0xB85CFF);

    /**
     * Any id that is unknown or null falls back to EASY, so a difficulty is always returned.
     */
    public static Difficulty difficulty(@Nullable String id) {
        return switch (id == null ? "easy" : id) {
            case "medium" -> MEDIUM;
            case "hard" -> HARD;
            case "impossible" -> IMPOSSIBLE;
            default -> EASY;
        };
    }

    /** Priority for an id; routine has an empty mark, so no badge is drawn for it. */
    public static Priority priority(@Nullable String id) {
        // Badge drawing tells the tiers apart by mark length: one character is a steady warning
        // sign, two is the blinking siren.
        if ("urgent".equals(id)) return new Priority("Urgent", "!");
        if ("emergency".equals(id)) return new Priority("Emergency", "!!");
        return new Priority("Routine", "");
    }

    /** Detail page titles: the map, then three text pages. */
    public static final String[] DETAIL_PAGES = {"MAP", "ORDER", "TASK", "BRIEF"};

    /** Page margin. */
    static final int M = 6;

    /**
     * Not referenced by the painting code in this class.
     */
    static final int PITCH = 12;
    /** Map and overlay colours. */
    static final int
            C_VOID = 0x06100F,
            C_HEADER = 0x020A0D,
            C_TEXT = 0xA8C9B7,
            C_BRIGHT = 0xE7FFF1,
            C_CYAN = 0x4AE0DE,
            C_RED = 0xFF554F;
    /** Vector map palette in hex RGB. */

    static final int MAP_WATER_DEEP = 0x0A101E;
    static final int MAP_WATER = 0x101A2E;
    static final int MAP_LAND_LOW = 0x1A222C;
    static final int MAP_LAND_HIGH = 0x26303C;
    static final int MAP_CONTOUR = 0x5C6C80;
    static final int MAP_SHORE = 0x8CA0B6;
    /**
     * Retro LCD palette: the background, the ghosted segments an unlit LCD still shows, the ink,
     * and the text shades.
     */
    static final int
            R_BG = 0x090D16,
            R_GHOST = 0x161E2E,
            R_INK = 0x0A0E16,
            R_LIT = 0xCEDCE6,
            R_TEXT = 0xC8D6DE,
            R_DIM = 0x627286,
            R_BRIGHT = 0xF2F6EE,
            R_WELL = 0x0D121D,
            R_LATTICE = 0x101622;
    /** Recess shadow, rim light and the title bar's highlight. */

    static final int
            SHADOW = 0x05080E,
            RIM_LIGHT = 0x1E2636,
            TITLE_TOP = 0xE2ECF2;

    private OrderPagePainter() {}

    /** The orders the player sees: every non-null order not yet done. */
    public static List<PhoneOrder> listed(List<PhoneOrder> orders) {
        List<PhoneOrder> out = new ArrayList<>();
        if (orders != null) for (PhoneOrder o : orders) if (o != null && !o.done()) out.add(o);
        return out;
    }

    /**
     * The first visible list row: the view's scroll position if set, otherwise derived from the
     * selection, clamped so the selection stays on screen.
     */
    public static int listFirst(View view) {
        // The list shows three rows. For example, with 5 orders, selected 4 and no stored scroll,
        // the top is 4 - 3 + 1 = 2, which shows rows 2..4.
        int count = listed(view.orders()).size();
        int sel = view.selected();
        int top = view.listFirst() >= 0 ? view.listFirst() : Math.max(0, sel - 3 + 1);
        // With fewer than three orders, count - 3 is negative, and the outer max pins the top at
        // 0.
        top = Math.max(0, Math.min(top, count - 3));
        // These two checks run after the clamp, so they keep the selection on screen even when a
        // stored scroll points elsewhere. A negative selection pins the top at 0.
        if (sel < top) top = Math.max(0, sel);
        if (sel >= top + 3) top = sel - 3 + 1;
        return top;
    }

    /**
     * Which soft key a tap lands on, or null outside the soft key bar. The middle column
     * (x 58..70) is the up/down pair.
     */
    public static @Nullable String softKeyAt(int x, int y) {
        // The soft key bar is the bottom 13 pixels (y 147..159) and the full width. Anything
        // outside that is not a soft key.
        if (y < 147 || y >= H || x < 0 || x >= W) return null;
        // The middle column is tested first, so x 58..63 counts as up/down and not as left. The
        // column is split at y 154 between its two halves.
        if (x >= 58 && x <= 70) return y < 154 ? "up" : "down";
        return x < 64 ? "left" : "right";
    }

    /* ---- list layout, shared by painter and tap so the hit-test can never disagree ---- */

    public static final int LIST_TOP = 26;
    public static final int ROW = 37;
    public static final int ROWS_SHOWN = 3;

    /** The list ROW at a screen y (not the selected row), or -1 if the y is outside the list band. */
    public static int listRowAt(View view, int screenY) {
        // Only the LIST page has tappable rows. Other pages always report -1.
        if (view.page() != Page.LIST) return -1;
        int first = listFirst(view);
        int count = Math.min(ROWS_SHOWN, listed(view.orders()).size() - first);
        for (int k = 0; k < count; k++) {
            int top = LIST_TOP + k * ROW;
            // The last 2 pixels of each 37-pixel row are the gap between wells, and a tap there
            // hits no row. The painter uses the same LIST_TOP, ROW and listFirst, so taps match
            // what is drawn.
            if (screenY >= top && screenY < top + ROW - 2) return first + k;
        }
        return -1;
    }

    /** Paint the whole page into {@code argb} (at least W*H pixels). */
    public static void paint(int[] argb, View view) {
        // The buffer is row-major with stride W. A larger buffer is accepted, and only its first
        // W*H entries are written.
        if (argb.length < W * H)
            throw new IllegalArgumentException("need " + W * H + " pixels");
        new Canvas(argb, view).paint();
    }

    /** mm:ss, or "--:--" once the timer has expired. */
    static String clock(int seconds) {
        // Zero or negative counts as expired. For example, 125 seconds shows as "02:05". Minutes
        // are not capped at 99, so 6000 seconds shows as "100:00".
        return seconds <= 0 ? "--:--" : String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Compass point (one of eight) for a bearing in radians. */
    public static String cardinal(double bearing) {
        // Java's % keeps the sign of the dividend, so a negative bearing is shifted into [0, 360)
        // on the next line.
        double deg = Math.toDegrees(bearing) % 360.0;
        if (deg < 0) deg += 360.0;
        String[] words = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each point covers 45 degrees centred on itself. The % 8 folds 337.5..360 back to N: for
        // example, 350 degrees gives round(7.78) = 8, which is N.
        return words[(int) Math.round(deg / 45.0) % 8];
    }

    /** Reward sprite by what the reward line pays. */
    static String rewardSprite(String line) {
        String up = line.toUpperCase(Locale.ROOT);
        // SOULS is checked before KAN, so a line naming both gets the soul sprite. Anything else
        // gets the gotei sprite.
        return up.contains("SOULS") ? "soul" : up.contains("KAN") ? "kan" : "gotei";
    }

    static double th(int x, int y) { // deterministic per-pixel dither noise in [0,1)
        // StrictMath gives the same result on every platform, so the dither pattern stays fixed
        // between frames and machines. Dither drawn from this noise does not shimmer.
        double v = StrictMath.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Bakes the finished frame into an LCD look: a backlight dimming toward the corners, a faint
     * pixel grid, and a 2x2 ordered dither while quantising the channels to 5/6/5 bit levels.
     */
    static void lcdFinish(int[] d) {
        final int w = W, h = H;
        for (int y = 0; y < h; y++) {
            // ny and nx run from about -1 at one edge to +1 at the other, measured from pixel
            // centres.
            double ny = (y + 0.5 - h / 2.0) / (h / 2.0);
            for (int x = 0; x < w; x++) {
                double nx = (x + 0.5 - w / 2.0) / (w / 2.0);
                // At the centre this is 1.035, a slight boost. In a corner (nx^2 + ny^2 close to
                // 2) it is about 0.905.
                double backlight = 1.035 - 0.13 * (nx * nx + ny * ny) * 0.5;
                // Even columns and even rows are each darkened by 4%, so a pixel on both is at
                // 0.9216. This produces the faint pixel grid.
                double grid = (x & 1) == 0 ? 0.96 : 1;
                grid *= (y & 1) == 0 ? 0.96 : 1;
                // The 2x2 Bayer order {0, 2, 3, 1} maps to thresholds of -0.375, 0.125, 0.375 and
                // -0.125, centred on zero, so the dither does not shift overall brightness.
                double threshold = (LCD_DITHER[(y & 1) * 2 + (x & 1)] - 1.5) / 4.0;
                int c = d[y * w + x];
                int r = lcdChannel((c >> 16) & 255, 31, threshold, backlight, grid);
                int g = lcdChannel((c >> 8) & 255, 63, threshold, backlight, grid);
                int b = lcdChannel(c & 255, 31, threshold, backlight, grid);
                // The alpha is forced opaque. Whatever alpha the painted pixels carried is
                // dropped.
                d[y * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
    }

    /**
     * Indexed by (y & 1) * 2 + (x & 1). The order must stay a permutation of 0..3 for the
     * thresholds to stay balanced.
     */
    private static final int[] LCD_DITHER = {0, 2, 3, 1};

    private static int lcdChannel(int value, int levels, double threshold, double backlight, double grid) {
        double lit = Math.max(0, Math.min(255, value * backlight));
        double step = 255.0 / levels;
        // Red and blue use 31 levels and green 63 (5/6/5 bits). The dither offset is scaled by
        // 0.65 to soften it. For example, a value of 100 on a 31-level channel with a threshold of
        // 0.125 gives round(12.16 + 0.08) = 12, times 8.23, which is about 98.7.
        double quantized = Math.max(0, Math.min(255, Math.round(lit / step + threshold * 0.65) * step));
        // The grid factor is applied after quantising, so grid lines are drawn on top of the
        // quantised levels and do not change which level is chosen.
        return (int) Math.round(quantized * grid);
    }

    private static int round(double v) {
        return (int) Math.round(v);
    }

    /** One paint call: the target pixels, the view and the drawing helpers. */
    private final static class Canvas {
        private final int[] d;
        private final View view;
        private final double now;
        private final List<PhoneOrder> listed;
        /**
         * While set, this is {left, top, right, bottom} with exclusive right and bottom edges.
         * Only set() honours it; blendRect and blendPixel ignore it.
         */
        private int @Nullable [] clip;

        Canvas(int[] d, View view) {
            this.d = d;
            this.view = view;
            this.now = view.seconds();
            this.listed = OrderPagePainter.listed(view.orders());
        }

        /**
         * A single method reference is created per canvas, and font and sprite drawing go through
         * it. This means they obey the same bounds and clip as set().
         */
        private final PhoneLcdFont.Setter setter = this::set;
        /**
         * The map centre row. orderMap and active overwrite it before the terrain and markers are
         * drawn, because their map bands differ.
         */
        private int mapCy = 80;

        void set(int x, int y, int c) {
            if (x < 0 || y < 0 || x >= W || y >= H) return;
            if (clip != null && (x < clip[0] || y < clip[1] || x >= clip[2] || y >= clip[3])) return;
            // Colours are passed as 0xRRGGBB, and the alpha byte is forced opaque here.
            d[y * W + x] = 0xFF000000 | c;
        }

        void fill(int x, int y, int w, int h, int c) {
            for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) set(i, j, c);
        }

        void blendRect(int x, int y, int w, int h, int c, int alpha) {
            for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) {
                if (i < 0 || j < 0 || i >= W || j >= H) continue;
                int at = j * W + i, p = d[at];
                // A linear blend per channel: the result is p + (c - p) * alpha / 255. At 255 it
                // gives c, and at 0 it leaves the pixel as it was.
                int r = round(((p >> 16) & 255) + (((c >> 16) & 255) - ((p >> 16) & 255)) * (alpha / 255.0));
                int g = round(((p >> 8) & 255) + (((c >> 8) & 255) - ((p >> 8) & 255)) * (alpha / 255.0));
                int b = round((p & 255) + ((c & 255) - (p & 255)) * (alpha / 255.0));
                d[at] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }

        void blendPixel(int x, int y, int c, int alpha) {
            blendRect(x, y, 1, 1, c, alpha);
        }

        int text(String s, int x, int y, int c, int scale) {
            // Returns the x just past the drawn text, so callers can continue on from it.
            return PhoneLcdFont.drawText(setter, s, x, y, c, scale);
        }

        int text(String s, int x, int y, int c) {
            return text(s, x, y, c, 1);
        }

        int textRight(String s, int right, int y, int c) {
            return text(s, right - PhoneLcdFont.measure(s, 1), y, c, 1);
        }

        int textCentre(String s, int y, int c, int scale) {
            // Centres across the full screen width, not within a margin.
            return text(s, round((W - PhoneLcdFont.measure(s, scale)) / 2.0), y, c, scale);
        }

        // -- Sprite stamps -----------------------------------------------------------------

        void spr(String name, int x, int y) {
            PhoneSprites.draw(setter, name, x, y, null, 1, false);
        }

        void spr(String name, int x, int y, int @Nullable [] tint, int scale) {
            PhoneSprites.draw(setter, name, x, y, tint, scale, false);
        }

        static int mix(int from, int to, double t) {
            return PhoneSprites.mix(from, to, t);
        }

        /** Blends a colour over the LCD background by {@code k}. */
        int tint(int c, double k) {
            return mix(R_BG, c, k);
        }

        // -- 7-segment numerals ------------------------------------------------------------

        /** Segment masks for 0-9: a top, b top right, c bottom right, d bottom, e bottom left, f top left, g middle. */
        private static final String[] SEG = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};

        /** One seven-segment glyph; {@code s} is the stroke width, the cell is 6s x 9s. */
        void segments(int x, int y, int s, String on, int colour) {
            int[][] part = {
                    {x + s, y, 3 * s, s}, {x + 4 * s, y + s, s, 3 * s},        // a, b
                    {x + 4 * s, y + 5 * s, s, 3 * s}, {x + s, y + 8 * s, 3 * s, s},
                    {x, y + 5 * s, s, 3 * s}, {x, y + s, s, 3 * s},            // e, f
                    {x + s, y + 4 * s, 3 * s, s},                              // g
            };
            for (int k = 0; k < 7; k++) {
                int[] p = part[k];
                // The masks list segments by letter, and segment k is on when its letter 'a' + k
                // appears in the mask.
                fill(p[0], p[1], p[2], p[3], on.indexOf((char) ('a' + k)) >= 0 ? colour : R_GHOST);
            }
        }

        /** A row of seven-segment digits; ':' draws a two-dot colon, anything else uses the font. */
        int seg7(String content, int x, int y, int colour, int s) {
            int cx = x;
            for (char ch : content.toCharArray()) {
                if (ch >= '0' && ch <= '9') {
                    segments(cx, y, s, SEG[ch - '0'], colour);
                    // A digit advances 6s: a 5s glyph plus a gap of s. A colon advances 2s.
                    cx += 6 * s;
                } else if (ch == ':') {
                    fill(cx, y + 2 * s, s, s, colour);
                    fill(cx, y + 6 * s, s, s, colour);
                    cx += 2 * s;
                } else {
                    // Any other character is drawn with the font at the same scale, and the
                    // advance adds a gap of 2s.
                    cx = text(String.valueOf(ch), cx, y + 2 * s, colour, s) + s * 2;
                }
            }
            // The gap after the last glyph is subtracted. This matches measure7, which right
            // alignment relies on.
            return cx - s; // one gap trailing stripped
        }

        /** Width of a seven-segment row, mirroring the glyph advances above. */
        static int measure7(String content, int s) {
            int w = 0;
            for (char ch : content.toCharArray()) w += ch >= '0' && ch <= '9' ? 6 * s
                    : ch == ':' ? 2 * s : PhoneLcdFont.measure(String.valueOf(ch), s) + s * 2;
            // For example, "12:05" at s = 2 measures 4*12 + 4 - 2 = 50.
            return w - s;
        }

        /** Right-aligned seven-segment row. */
        int seg7Right(String content, int right, int y, int colour, int s) {
            // This is only exact while measure7 mirrors seg7's advances. A change to one must be
            // made to the other.
            return seg7(content, right - measure7(content, s), y, colour, s);
        }

        // -- Pixel-themed controls and pickups ---------------------------------------------

        /**
         * A raised panel: the body with a dithered lighter top, a solid outline, and a light bevel
         * on the top/left and a dark one on the bottom/right.
         */
        void raised(int x, int y, int w, int h, int body, @Nullable Integer light, @Nullable Integer dark, int outline) {
            int top = mix(body, 0xFFFFFF, 0.12);
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++)
                set(x + i, y + j, th(x + i, y + j) < 1.0 - (double) j / h ? top : body);
            fill(x, y, w, 1, outline);
            fill(x, y + h - 1, w, 1, outline);
            fill(x, y, 1, h, outline);
            fill(x + w - 1, y, 1, h, outline);
            // A null light or dark falls back to the body mixed 35% toward white or 40% toward
            // black.
            int lit = light != null ? light : mix(body, 0xFFFFFF, 0.35);
            int shade = dark != null ? dark : mix(body, 0x000000, 0.40);
            // The bevels are drawn inside the outline, and the dark edges are drawn last so they
            // overlap the light ones at the top-right and bottom-left corners.
            fill(x + 1, y + 1, w - 2, 1, lit);
            fill(x + 1, y + 1, 1, h - 2, lit);
            fill(x + 1, y + h - 2, w - 2, 1, shade);
            fill(x + w - 2, y + 1, 1, h - 2, shade);
        }

        /** A recessed well: list rows, progress slots, the scroll track. */
        void recessed(int x, int y, int w, int h, int body) {
            fill(x, y, w, h, body);
            fill(x, y, w, 1, SHADOW); // top+left shadow
            fill(x, y, 1, h, SHADOW);
            fill(x, y + h - 1, w, 1, RIM_LIGHT); // bottom+right rim
            fill(x + w - 1, y, 1, h, RIM_LIGHT);
        }

        /** The order's icon tile: a bevelled frame in the difficulty colour, a dithered well, and the kind's sprite. */
        void tile(PhoneOrder o, int x, int y, int s) {
            int[] t = PhoneSprites.ramp(difficulty(o.difficulty()).colour());
            // The tile is 20 pixels per unit of scale. The frame is s wide, the bevel another s,
            // and the well plus sprite start 2s in.
            int n = 20 * s;
            fill(x, y, n, n, 0x080B14); // outline
            fill(x + s, y + s, n - 2 * s, n - 2 * s, t[2]);
            fill(x + s, y + s, n - 2 * s, s, t[1]);
            fill(x + s, y + s, s, n - 2 * s, t[1]);
            fill(x + s, y + n - 2 * s, n - 2 * s, s, t[3]);
            fill(x + n - 2 * s, y + s, s, n - 2 * s, t[3]);
            int wx = x + 2 * s, wy = y + 2 * s, wn = n - 4 * s;
            int deep = mix(t[4], t[3], 0.5);
            for (int j = 0; j < wn; j++) for (int i = 0; i < wn; i++)
                set(wx + i, wy + j, th(wx + i, wy + j) < 0.55 - (double) j / wn * 0.5 ? deep : t[4]);
            // A null kind is passed as an empty sprite name.
            spr(o.kind() == null ? "" : o.kind(), x + 2 * s, y + 2 * s, null, s);
        }

        /** Difficulty as four pips, filled up to the level. */
        void pips(int level, int colour, int x, int y) {
            int[] t = PhoneSprites.ramp(colour);
            for (int i = 0; i < 4; i++)
                spr(i < level ? "gem" : "socket", x + i * 5, y, t, 1);
        }

        /** Priority badge: urgent steady, emergency blinks; routine draws nothing. */
        void badge(PhoneOrder o, int x, int y, int scale) {
            String mk = OrderPagePainter.priority(o.priority()).mark();
            if (mk.isEmpty()) return;
            // URGENT: the plain warning sign.
            if (mk.length() == 1) {
                spr("warn", x, y, null, scale);
                return;
            }
            // EMERGENCY: the siren flashes, with rays while lit.
            boolean on = Math.floor(now * 3.0) % 2 == 0;
            spr(on ? "siren" : "sirenDark", x, y, null, scale);
            if (on) for (int[] r : new int[][]{{-2, 1}, {10, 1}, {-1, -2}, {9, -2}, {4, -3}})
                fill(x + r[0] * scale, y + r[1] * scale, scale, scale, 0xFFD64C);
        }

        /** 1px dotted rule between field rows. */
        void dotted(int x, int y, int w, int colour) {
            for (int i = 0; i < w; i += 2) set(x + i, y, colour);
        }

        /**
         * Truncate-then-scroll: short strings print whole; long ones are cut with ".." or, when
         * {@code scroll}, cycle as a marquee at 18px/s with pauses at each end. Returns end x.
         */
        int fitText(String content, int x, int y, int width, int colour, boolean scroll) {
            if (content == null) content = "";
            int w = PhoneLcdFont.measure(content, 1);
            if (w <= width) return text(content, x, y, colour);
            if (!scroll) {
                String cut = content;
                // Characters are trimmed one at a time until the text plus ".." fits. If even ".."
                // is too wide, the loop stops at an empty string.
                while (!cut.isEmpty() && PhoneLcdFont.measure(cut + "..", 1) > width)
                    cut = cut.substring(0, cut.length() - 1);
                return text(cut.stripTrailing() + "..", x, y, colour);
            }
            // run is the overflow plus 12. For example, text 120 pixels wide in a 90-pixel box
            // gives run 42 and a loop of 72 pixels, which takes 4 seconds at 18 px/s.
            int run = w - width + 12;      // the marquee keeps pauses: one loop is run+30
            double t = (now * 18.0) % (run + 30);
            if (t < 0) t += run + 30;
            // For the first 15 pixels of the loop the offset holds at 0. It then rises until it
            // reaches the overflow (run - 12) and holds there for the rest of the loop, so both
            // ends of the text pause.
            int off = round(Math.max(0, Math.min(run - 12, t - 15.0)));
            // The clip limits the shifted text to the box, with a 10-pixel band starting one row
            // above y for glyph height. It is cleared straight after so later drawing is
            // unclipped.
            clip = new int[]{x, y - 1, x + width, y + 9};
            text(content, x - off, y, colour);
            clip = null;
            // The marquee always reports the box's right edge, whatever the offset.
            return x + width;
        }

        /** Status bar: signal bars, clock, battery and the waiting count. Translucent over the map. */
        void statusBar(boolean map) {
            // On map pages the bar is blended at 170/255 over the map instead of painted solid.
            if (!map) fill(0, 0, W, 12, R_BG);
            else blendRect(0, 0, W, 12, R_BG, 170); // the map stays visible behind the chrome
            // Signal bars.
            for (int b = 0; b < 4; b++) {
                int h = 2 + b * 2;
                fill(3 + b * 3, 10 - h, 3, h + 1, 0x080B14);
                fill(4 + b * 3, 11 - h, 1, h - 1, 0xBEC6D2);
                set(4 + b * 3, 11 - h, 0xF6F8F2);
            }
            // The clock shows the machine's local wall time, not the game's time.
            LocalTime t = LocalTime.now();
            seg7(String.format("%02d:%02d", t.getHour(), t.getMinute()), 51, 2, R_TEXT, 1);
            // Battery at the right edge.
            fill(107, 1, 17, 10, 0x080B14);
            fill(124, 4, 2, 4, 0x080B14);
            fill(124, 5, 1, 2, 0x768090);
            for (int i = 0; i < 3; i++) {
                fill(109 + i * 5, 3, 4, 6, 0xBEC6D2);
                fill(109 + i * 5, 3, 4, 1, 0xF6F8F2);
                fill(109 + i * 5, 8, 4, 1, 0x768090);
            }
            // Envelope with the waiting count; the count blinks when one is an emergency.
            int waiting = view.waiting();
            if (waiting > 0) {
                boolean hot = view.emergencyWaiting();
                spr("envelope", 83, 2);
                // The count is shown steadily, or, when an emergency is waiting, on alternate
                // half-seconds.
                if (!hot || Math.floor(now * 2.0) % 2 == 0)
                    text(String.valueOf(waiting), 96, 3, hot ? 0xE83A3A : R_TEXT);
            }
        }

        /** Page title bar: a dithered light gradient, the butterfly mark, the title and optional right text. */
        void titleBar(String title, String right) {
            int y = 12;
            for (int y2 = 0; y2 < 12; y2++)
                for (int x2 = 0; x2 < W; x2++)
                    set(x2, y + y2, th(x2, y + y2) < 0.75 - y2 / 14.0 ? TITLE_TOP : R_LIT);
            fill(0, y, 128, 1, 0xF6F8F2);
            fill(0, y + 11, 128, 1, 0x768090);
            spr("butterfly", 3, y + 1);
            text(title, 17, y + 3, R_INK);
            if (!right.isEmpty()) textRight(right, 122, y + 3, R_INK);
        }

        /** Detail page indicator: a lit gem for the current page among sockets. */
        void dots(int count, int at) {
            int[] t = PhoneSprites.ramp(R_INK);
            int[] lit = PhoneSprites.ramp(0x485468);
            // The gems are right-aligned so the last one ends at x 122, each taking 6 pixels.
            for (int i = 0; i < count; i++)
                spr(i == at ? "gem" : "socket", 122 - (count - i) * 6, 14, i == at ? lit : t, 1);
        }

        /** Soft key bar: left and right buttons (drawn pressed while held) and the middle arrows. */
        void softKeys(String left, String right, String mid) {
            fill(0, 147, 128, 13, R_BG);
            fill(0, 147, 128, 1, RIM_LIGHT);
            if (!left.isEmpty()) button(left, 2, false, view.keysDown().contains("left"));
            if (!right.isEmpty()) button(right, 126, true, view.keysDown().contains("right"));
            // The two arrows are one row apart, which makes a thick double chevron.
            if (mid.equals("down")) { arrow(151, 1); arrow(152, 1); } // ▼▼
            if (mid.equals("updown")) { arrow(152, -1); arrow(155, 1); } // ▲▼ split
        }

        private void button(String label, int x, boolean alignRight, boolean down) {
            // The button is 4 pixels of padding on each side of the label. For a right-aligned
            // button, x is its right edge.
            int w = PhoneLcdFont.measure(label, 1) + 8;
            int bx = alignRight ? x - w : x;
            if (down) {
                // When pressed, the bevels are swapped, the body is darker and the label moves
                // down one pixel, so the button looks pushed in.
                raised(bx, 149, w, 10, 0x768090, 0x3E4656, 0xBEC6D2, 0x080B14);
                text(label, bx + 4, 152, R_INK);
            } else {
                raised(bx, 149, w, 10, 0xBEC6D2, 0xF6F8F2, 0x768090, 0x080B14);
                text(label, bx + 4, 151, R_INK);
            }
        }

        private void arrow(int y0, int dir) {
            // Each row is 2 pixels narrower and 1 pixel further in dir, so the rows form a 5-3-1
            // triangle. A dir of -1 points up.
            for (int i = 0; i < 3; i++) fill(62 + i, y0 + i * dir, 5 - 2 * i, 1, R_TEXT);
        }

        /** Scroll track, with a thumb when the list overflows. */
        void scrollbar(int top, int bottom, int total, int first, int visible) {
            recessed(123, top, 4, bottom - top, R_WELL);
            // There is no thumb when everything fits.
            if (total <= visible) return;
            // The thumb is proportional and at least 8 pixels. For example, a track of 109, 3
            // visible and 10 total gives a thumb of round(32.7) = 33.
            int h = Math.max(8, round((double) (bottom - top) * visible / total));
            // The thumb moves over the spare track as first goes from 0 to total - visible. The
            // max(1, ...) guards against dividing by zero.
            int y0 = top + round((double) (bottom - top - h) * first / Math.max(1, total - visible));
            raised(123, y0, 4, h, 0xBEC6D2, 0xF6F8F2, 0x768090, 0x080B14);
        }

        /** Progress as one block per step, or a plain bar when the steps would be too narrow. */
        void blocks(int have, int need, int x, int y, int w, int colour, int h) {
            if (need <= 0) return;
            int[] t = PhoneSprites.ramp(colour);
            int gap = 1;
            // Steps share the width with 1-pixel gaps. For example, 116 pixels for 10 steps gives
            // 10-pixel blocks. Any leftover pixels stay empty at the right.
            int each = (int) Math.floor((double) (w - gap * (need - 1)) / need);
            if (each < 1) { // too many to segment: a plain bar
                recessed(x, y, w, h, R_GHOST);
                // A have above need fills the bar but never more.
                int lit = (int) Math.round((double) w * Math.min(have, need) / need);
                if (lit > 0) { fill(x, y, lit, h, t[2]); fill(x, y, lit, 1, t[1]); fill(x, y + h - 1, lit, 1, t[3]); }
                return;
            }
            for (int i = 0; i < need; i++) {
                int bx = x + i * (each + gap);
                if (i < have) { fill(bx, y, each, h, t[2]); fill(bx, y, each, 1, t[1]); fill(bx, y + h - 1, each, 1, t[3]); }
                else recessed(bx, y, each, h, R_GHOST);
            }
        }

        // ---- the map ---------------------------------------------------------------------

        /**
         * The map ground. Samples one column per pixel over the screen plus a margin, then colours
         * water (deep where water surrounds it), land (high or low against the mean land height),
         * contour lines between 8-block height bands, and shore lines; unknown pixels stay void.
         */
        void drawTerrain() {
            final int pad = 3;
            // Three pixels of padding on each side let the deep-water test read 3 pixels away from
            // any screen pixel. The extra +1 column and row let the right and lower neighbour
            // reads at x = W-1 and y = H-1 stay in range.
            final int gw = W + pad * 2 + 1, gh = H + pad * 2 + 1; // margin so neighbour reads stay in range
            final int bpp = view.blocksPerPixel();
            int[] heights = new int[gw * gh];
            byte[] kind = new byte[gw * gh]; // 0 unknown, 1 land, 2 water
            long landSum = 0;
            int landCount = 0;
            for (int gy = 0; gy < gh; gy++) for (int gx = 0; gx < gw; gx++) {
                    int x = gx - pad, y = gy - pad;
                    // One sample per pixel, scaled by blocksPerPixel, with the screen column W/2
                    // and row mapCy as the player's position.
                    Sample s = view.terrain().sample((x - W / 2) * bpp, (y - mapCy) * bpp);
                    if (s == null) continue;      // unknown: the void
                    heights[gy * gw + gx] = s.height();
                    kind[gy * gw + gx] = (byte) (s.water() ? 2 : 1);
                    // Only on-screen land counts toward the mean, so padding and water do not
                    // shift the high/low split.
                    if (!s.water() && x >= 0 && y >= 0 && x < W && y < H) {
                        landSum += s.height();
                        landCount++;
                    }
                }
            // With no land on screen, 64 is used as the mean.
            final double mean = landCount > 0 ? (double) landSum / landCount : 64.0;
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                    int at = ((y + pad) * gw + x + pad);
                    if (kind[at] == 0) { set(x, y, C_VOID); continue; }
                    boolean water = kind[at] == 2;
                    int h = heights[at], c;
                    if (water) {
                        // Water is DEEP when there is water a few pixels away on every side.
                        boolean deep = kind[at - pad] == 2 && kind[at + pad] == 2 && kind[at - gw * pad] == 2 && kind[at + gw * pad] == 2;
                        c = deep ? MAP_WATER_DEEP : MAP_WATER;
                    } else {
                        // Land counts as high only when it is more than 3 blocks above the mean
                        // land height.
                        c = h > mean + 3 ? MAP_LAND_HIGH : MAP_LAND_LOW;
                        // Contour: the height band differs from the right or lower neighbour.
                        int band = Math.floorDiv(h, 8);
                        int right = at + 1, down = at + gw;
                        if (kind[right] != 0 && Math.floorDiv(heights[right], 8) != band
                                || kind[down] != 0 && Math.floorDiv(heights[down], 8) != band) c = mix(c, MAP_CONTOUR, 0.35);
                    }
                    // Only the right-hand neighbour is compared, so the shore line sits on the
                    // pixel just before a land/water change going left to right. It overrides the
                    // water or contour colour.
                    if (kind[at + 1] != 0 && (kind[at + 1] == 2) != water) c = MAP_SHORE; // shore line
                    set(x, y, c);
                }
        }

        /** The player's arrow glyph, 7 wide and 4 tall, pointing up. */
        private static final String[] ARROW = {
                "...#...", "..###..", ".##.##.", "##...##"
        };

        /** The player arrow at the map centre, turned by the facing when it is known; the centre pixel marks the position. */
        void drawPlayer() {
            final int cx = W / 2, cy = mapCy;
            final double f = view.facing();
            // An unknown facing draws the arrow unrotated, pointing up, with its tip 2 rows above
            // the centre.
            if (Double.isNaN(f) || Double.isInfinite(f)) {
                for (int j = 0; j < ARROW.length; j++) for (int i = 0; i < 7; i++)
                        if (ARROW[j].charAt(i) == '#') set(cx - 3 + i, cy - 2 + j, C_BRIGHT);
            } else {
                // Rotate each screen offset back into glyph space and draw where the glyph is set.
                final double cos = Math.cos(f), sin = Math.sin(f);
                for (int oy = -4; oy <= 4; oy++) for (int ox = -4; ox <= 4; ox++) {
                        // This is the inverse rotation. Sampling the glyph for each screen pixel
                        // in the 9x9 box leaves no holes in the turned arrow. The +3 and +2 put
                        // the glyph's column 3 and row 2 on the centre.
                        int i = round(ox * cos + oy * sin) + 3, j = round(-ox * sin + oy * cos) + 2;
                        if (j >= 0 && j < ARROW.length && i >= 0 && i < 7 && ARROW[j].charAt(i) == '#')
                            set(cx + ox, cy + oy, C_BRIGHT);
                    }
            }
            set(cx, cy, C_CYAN);
        }

        /** {@code angle} wrapped to (-PI, PI]. */
        private double normalised(double angle) {
            // Java's % keeps the sign of angle, so both corrections are needed to land in (-PI,
            // PI].
            double norm = angle % (Math.PI * 2.0);
            if (norm > Math.PI) norm -= Math.PI * 2.0;
            if (norm <= -Math.PI) norm += Math.PI * 2.0;
            return norm;
        }

        void drawTarget(PhoneOrder order, int colour, int bottom) {
            double ang = order.bearing();
            // Distance is in blocks and is divided by the scale to get pixels.
            double r = (double) order.distance() / view.blocksPerPixel(); // this view's scale
            // Bearing 0 points up the page (north), and the angle grows clockwise: sine gives x
            // and cosine is subtracted from y.
            final double fx = 64 + Math.sin(ang) * r, fy = mapCy - Math.cos(ang) * r;
            boolean off = fx < 6 || fx > 121 || fy < 24 || fy > bottom;
            // A target off the map is pinned to the nearest point inside x 6..121 and y
            // 24..bottom. The arrowhead then shows that it continues beyond.
            final int x = round(Math.max(6, Math.min(121, fx))), y = round(Math.max(24, Math.min(bottom, fy)));
            int pulse = (int) (Math.floor(now * 3.0) % 3);
            for (int i = -8; i <= 8; i++) for (int j = -8; j <= 8; j++) {
                    int dd = Math.abs(i) + Math.abs(j);
                    if (dd == 5) set(x + i, y + j, C_VOID);               // ring outer rim
                    if (dd == 4 || dd == 3) set(x + i, y + j, colour);    // ring band
                    if (dd <= 1) set(x + i, y + j, C_BRIGHT);             // hot centre
                    // The pulse ring steps out through diamonds 6, 7 and 8, three steps per
                    // second.
                    if (dd == 6 + pulse) blendPixel(x + i, y + j, colour, 150); // the pulse
                }
            if (off) { // arrowhead pointing on toward the target when it is clamped to the edge
                double dx = Math.sin(ang), dy = -Math.cos(ang);
                for (int k = 6; k <= 10; k++) for (int w = -1; w <= 1; w++)
                        set(round(x + dx * k - dy * w * (10 - k) / 4.0), round(y + dy * k + dx * w * (10 - k) / 4.0), colour);
            }
        }

        /**
         * The direction to the order on the map: a shaded cone from the player toward the target and
         * a dashed line along it, ending in a ring around the target when it is on the map, or in a
         * marker with an arrowhead near the map edge when it is not. An "N" label sits at the top.
         */
        void drawDirection(PhoneOrder order, int top, int bottom, int colour) {
            double ang = normalised(order.bearing());
            double dx = Math.sin(ang), dy = -Math.cos(ang);
            int cx = W / 2, cy = mapCy;
            double r = (double) order.distance() / view.blocksPerPixel();
            // tx and ty are the ray distances to the side edge and to the top or bottom edge. A
            // near-zero component never reaches that edge, so it gets infinity. The nearer edge
            // wins.
            double tx = dx > 1e-6 ? (121 - cx) / dx : dx < -1e-6 ? (6 - cx) / dx : Double.POSITIVE_INFINITY;
            double ty = dy > 1e-6 ? (bottom - cy) / dy : dy < -1e-6 ? (top - cy) / dy : Double.POSITIVE_INFINITY;
            double edge = Math.min(tx, ty);
            // The target counts as on the map only with 4 pixels to spare before the edge.
            // Otherwise the cone stops 7 pixels short of the edge.
            boolean onMap = r <= edge - 4;
            double reach = onMap ? r : edge - 7;
            // The cone: from just past the player to the reach, fading across and toward the player.
            for (int y0 = top; y0 <= bottom; y0++) for (int x0 = 0; x0 < W; x0++) {
                    double vx = x0 - cx, vy = y0 - cy, dist = Math.hypot(vx, vy);
                    if (dist < 7 || dist > reach) continue;
                    // atan2(vx, -vy) uses the same convention as the bearing (0 up, clockwise).
                    // The following line folds the difference across the wrap, which is why the
                    // bearing is first normalised to (-PI, PI].
                    double diff = Math.abs(Math.atan2(vx, -vy) - ang);
                    if (diff > Math.PI) diff = Math.PI * 2 - diff;
                    double deg = Math.toDegrees(diff);
                    if (deg > 26) continue;
                    // Full strength within 12 degrees, fading linearly to zero at 26 degrees.
                    double across = deg <= 12 ? 1 : 1 - (deg - 12) / 14.0;   // dense in the lane
                    double along = 0.4 + 0.6 * (dist / reach);               // brighter toward the end
                    blendPixel(x0, y0, colour, round(150 * across * along));
                }
            // The dashed line along the ray.
            for (int k = 9; k < reach - (onMap ? 13 : 6); k++)
                if ((k / 3) % 2 == 0)
                    set(round(cx + dx * k), round(cy + dy * k), C_BRIGHT);
            int pulse = (int) (Math.floor(now * 3.0) % 3);
            if (onMap) {
                int zx = round(cx + dx * r), zy = round(cy + dy * r);
                int rad = 12;
                for (int j = -rad - 4; j <= rad + 4; j++) for (int i = -rad - 4; i <= rad + 4; i++) { // tinted disc, dotted rim, pulse ring
                        double dd = Math.hypot(i, j);
                        if (dd <= rad) blendPixel(zx + i, zy + j, colour, 55);
                        if (Math.abs(dd - rad) < 0.6 && ((i + j) & 1) == 0) set(zx + i, zy + j, C_BRIGHT);
                        if (Math.abs(dd - (rad + 1 + pulse)) < 0.5) blendPixel(zx + i, zy + j, colour, 130);
                    }
            } else { // marker near the edge plus an arrowhead pointing on
                int mx = round(cx + dx * (edge - 9)), my = round(cy + dy * (edge - 9));
                for (int i = -6; i <= 6; i++) for (int j = -6; j <= 6; j++) {
                        int dd = Math.abs(i) + Math.abs(j);
                        if (dd == 5) set(mx + i, my + j, C_VOID);
                        if (dd == 4 || dd == 3) set(mx + i, my + j, colour);
                        if (dd <= 1) set(mx + i, my + j, C_BRIGHT);
                    }
                // The arrowhead's tip grows by one pixel on every third pulse step.
                for (int k = 6; k <= 9 + (pulse == 2 ? 1 : 0); k++) for (int w = -1; w <= 1; w++)
                        set(round(mx + dx * k - dy * w * (9 - k) / 3.0), round(my + dy * k + dx * w * (9 - k) / 3.0), colour);
            }
            // The north label on a translucent chip so it stays legible over the map.
            blendRect(60, top + 1, 9, 10, C_HEADER, 190);
            text("N", 62, top + 2, C_TEXT);
        }

        /** Nearby contacts as blinking red dots, skipped where they would overlap the bars. */
        void drawContacts(int top, int bottom) {
            boolean blink = Math.floor(now) % 2 == 0; // toggles every second
            int bpp = view.blocksPerPixel();
            for (Contact c : view.contacts()) {
                // Contacts use the same scale and centre as the terrain, so dots line up with the
                // ground.
                int x = W / 2 + round((double) c.dxBlocks() / bpp);
                int y = mapCy + round((double) c.dzBlocks() / bpp);
                // Only the vertical band is checked. Dots beyond the left or right edge are
                // clipped pixel by pixel by set().
                if (y - 3 < top || y + 3 > bottom) continue; // under the bars
                int r = blink ? 2 : 1; // core with a soft halo
                for (int j = -r - 1; j <= r + 1; j++) for (int i = -r - 1; i <= r + 1; i++) {
                        double dd = Math.hypot(i, j);
                        if (dd <= r) set(x + i, y + j, C_RED);
                        else if (dd <= r + 1.2) blendPixel(x + i, y + j, C_RED, 90);
                    }
            }
        }

        // ---- the pages ---------------------------------------------------------------------

        void paint() {
            int[] contacts = null;  // {top, bottom} of the live view, for the post-finish overlay
            switch (view.page()) {
                case LIST -> list();
                case DETAIL -> contacts = detail();
                case ACTIVE -> contacts = active();
                case REPORT -> report();
                case INCOMING -> incoming();
            }
            lcdFinish(d);
            // Contacts are drawn after the LCD finish so they keep their full colour.
            if (contacts != null) drawContacts(contacts[0], contacts[1]);
        }

        /** The order being tracked, or null if none. */
        @Nullable
        PhoneOrder trackedOrder() {
            // This searches all orders, including done ones, unlike the list. An empty tracked id
            // matches only an order whose id is empty.
            for (PhoneOrder o : view.orders()) if (o != null && o.id().equals(view.tracked())) return o;
            return null;
        }

        /**
         * An order's MAP detail page: the map with the direction to the order and an info strip.
         * Returns the map's {top, bottom} band for the post-finish contact overlay.
         */
        int[] orderMap(PhoneOrder o, boolean tracked) {
            Difficulty dif = OrderPagePainter.difficulty(o.difficulty());
            final int top = 24, bottom = 109;  // the view band, clear of both bars
            // The centre row 68 is the middle of the 24..109 band, rounded down.
            mapCy = 68;
            fill(0, 0, W, H, C_VOID);
            drawTerrain();
            drawDirection(o, top, bottom, dif.colour());
            drawPlayer();
            statusBar(true);                       // translucent chrome over the view
            titleBar("", ""); // the title goes in as a marquee instead
            // The title area is narrowed to 92 pixels when tracked, leaving room for the flag at x
            // 117.
            fitText(o.title(), 17, 15, tracked ? 92 : 104, R_INK, true);
            if (tracked) spr("flag", 117, 13);
            // Info strip with an edge in the order's difficulty colour.
            raised(0, 110, 128, 37, R_WELL, PhoneSprites.ramp(dif.colour())[3], SHADOW, dif.colour());
            tile(o, M - 2, 113, 1);
            text(cardinal(o.bearing()), 29, 115, dif.colour(), 2);   // the direction at double size
            seg7Right(o.distance() + "M", 122, 114, R_BRIGHT, 2);
            pips(dif.level(), dif.colour(), 29, 136);
            badge(o, 52, 134, 1);
            if (o.active()) blocks(o.have(), o.need(), M - 2, 143, 21, dif.colour(), 2);
            spr("hourglass", 90, 135);
            seg7Right(clock(o.secondsLeft()), 122, 135, R_TEXT, 1);
            // The right key depends on state: ACCEPT for an offer, otherwise INFO when already
            // tracked, otherwise TRACK.
            softKeys("BACK", o.offered() ? "ACCEPT" : (tracked ? "INFO" : "TRACK"), "down");
            return new int[]{top, bottom};
        }

        void list() {
            fill(0, 0, W, H, R_BG); // grid backdrop
            for (int y = 26; y < 146; y += 4) for (int x = 2; x < 122; x += 4) set(x, y, R_LATTICE);
            statusBar(false);
            titleBar("ORDERS", String.valueOf(listed.size()));
            int first = listFirst(view), sel = view.selected();
            for (int k = 0; k < ROWS_SHOWN && first + k < listed.size(); k++) {
                int i = first + k;
                PhoneOrder o = listed.get(i);
                int y = LIST_TOP + k * ROW;
                Difficulty dif = OrderPagePainter.difficulty(o.difficulty());
                int[] t = PhoneSprites.ramp(dif.colour());
                // The selected index refers to the filtered list, not to view.orders(). The two
                // differ once any order is done or null.
                boolean selected = i == sel;   // sel is an index into the visible list
                if (selected) raised(1, y, 121, ROW - 2, tint(dif.colour(), 0.22), t[3], SHADOW, dif.colour());
                else recessed(1, y, 121, ROW - 2, R_WELL);

                tile(o, M - 2, y + 3, 1);                // 20px icon tile
                badge(o, M - 2 + 13, y + 1, 1);
                pips(dif.level(), dif.colour(), 3, y + 25);
                fitText(o.title(), M + 22, y + 4, 90, R_BRIGHT, selected);
                text(dif.label(), M + 22, y + 15, dif.colour());
                // Countdown; blinks in the difficulty colour in the last minute.
                spr("hourglass", 85, y + 14);
                int left = o.secondsLeft();
                // The countdown blinks only with 1 to 59 seconds left, and shows the difficulty
                // colour on alternate half-seconds.
                boolean hurry = left > 0 && left < 60 && Math.floor(now * 2) % 2 != 0;
                seg7Right(clock(left), 128 - M - 3, y + 14, hurry ? dif.colour() : R_TEXT, 1);
                if (o.id().equals(view.tracked())) {
                    spr("flag", M + 22, y + 24);
                    text("TRACKED", M + 31, y + 26, R_BRIGHT);
                } else {
                    spr("compass", M + 22, y + 25);
                    text(o.distance() + "M " + cardinal(o.bearing()), M + 31, y + 26, R_DIM);
                }
                // The cursor moves between x 0 and x 1 with the 3 Hz clock.
                if (selected) spr("cursor", Math.floor(now * 3.0) % 2 != 0 ? 0 : 1, y + 10);
            }
            if (listed.isEmpty()) textCentre("NO ORDERS", 80, R_DIM, 1);
            scrollbar(LIST_TOP, 135, listed.size(), first, ROWS_SHOWN);
            softKeys("CLOSE", "OPEN", "updown");
        }

        /** The order detail: the MAP page, then three text pages. Returns the map's {top, bottom}
         * band when the map page is up (for the contact overlay). */
        int @Nullable [] detail() {
            if (listed.isEmpty()) {
                list();
                return null; // nothing to open: fall back to the (empty) list page
            }
            // An out-of-range selection shows the first order rather than failing.
            int index = view.selected() >= 0 && view.selected() < listed.size() ? view.selected() : 0;
            PhoneOrder o = listed.get(index);
            Priority p = OrderPagePainter.priority(o.priority());
            Difficulty dif = OrderPagePainter.difficulty(o.difficulty());
            // The page is clamped to 0..3, so any detailPage value is valid.
            int page = Math.max(0, Math.min(DETAIL_PAGES.length - 1, view.detailPage()));
            boolean tracked = o.id().equals(view.tracked());

            // Only the map page returns a band, so contacts are drawn on the map page only.
            if (page == 0) return orderMap(o, tracked);

            fill(0, 0, W, H, R_BG);
            statusBar(false);
            titleBar(DETAIL_PAGES[page], "");
            dots(DETAIL_PAGES.length, page);
            fill(0, 24, 128, 1, dif.colour());

            int y = 30;
            if (page == 1) { // ORDER: big tile, wrapped title, deadline, range and sender
                tile(o, M - 2, y, 2);
                badge(o, M + 30, y - 2, 1);
                List<String> lines = PhoneLcdFont.wrap(o.title(), 76);
                for (int i = 0; i < Math.min(2, lines.size()); i++) text(lines.get(i), M + 42, y + 3 + i * 11, R_BRIGHT);
                pips(dif.level(), dif.colour(), M + 42, y + 26);
                text(dif.label(), M + 66, y + 26, dif.colour());
                int big = 76;
                seg7(clock(o.secondsLeft()), M, big, dif.colour(), 2);      // the deadline
                seg7Right(o.distance() + "M", 128 - M, big, R_BRIGHT, 2);   // the range
                spr("hourglass", M, big + 21);
                text("TIME LEFT", M + 10, big + 21, R_DIM);
                String away = "AWAY " + cardinal(o.bearing());
                spr("compass", 128 - M - PhoneLcdFont.measure(away, 1) - 10, big + 21);
                textRight(away, 128 - M, big + 21, R_DIM);
                dotted(M, 109, 116, R_DIM);
                spr("gotei", M, 115);
                text("FROM", M + 10, 115, R_DIM);
                if (!p.mark().isEmpty()) textRight(p.label(), 128 - M, 115, R_BRIGHT);
                fitText(o.from(), M, 127, 116, R_TEXT, false);
            } else if (page == 2) { // TASK: goal + progress blocks + the rewards
                text("GOAL", M, y, R_DIM);
                y += 12;
                for (String line : PhoneLcdFont.wrap(o.goal(), 116)) {
                    text(line, M, y, R_BRIGHT);
                    y += 12;
                }
                blocks(o.have(), o.need(), M, y, 116, dif.colour(), 4);
                text(o.have() + " OF " + o.need(), M, y + 7, R_TEXT);
                y += 23;
                dotted(M, y - 4, 116, R_DIM);
                text("PAY", M, y, R_DIM);
                y += 12;
                for (String r : o.rewards()) {
                    spr(rewardSprite(r), M, y - 1);
                    text(r, M + 11, y, R_BRIGHT);
                    y += 13;
                }
                if (o.shared() > 0) {
                    y += 2;
                    text("WITH", M, y, R_DIM);
                    text(o.shared() + " OFFICERS NEAR", M, y + 12, R_TEXT);
                }
            } else { // BRIEF: the place and the wrapped briefing, full width
                spr("compass", M, y - 1);
                text(o.place() == null ? "" : o.place(), M + 10, y, R_DIM);
                dotted(M, y + 10, 116, R_DIM);
                y += 16;
                List<String> lines = PhoneLcdFont.wrap(o.brief(), 116);
                for (int i = 0; i < Math.min(8, lines.size()); i++) {
                    text(lines.get(i), M, y, R_TEXT);
                    y += 12;
                }
            }

            // Active orders get DROP and TRACK/MAP; others get DECLINE and ACCEPT.
            if (o.active()) softKeys("DROP", tracked ? "MAP" : "TRACK", "updown");
            else softKeys("DECLINE", "ACCEPT", "updown");
            return null;
        }

        /** ACTIVE: the map with the tracked order's target and a compact info strip. */
        int[] active() {
            // The centre is 64 here, not 68 as on the detail map: this band runs from the status
            // bar (y 12) down to 109.
            mapCy = 64;
            PhoneOrder o = trackedOrder();
            fill(0, 0, 128, 160, C_VOID);
            drawTerrain();
            if (o != null) drawTarget(o, OrderPagePainter.difficulty(o.difficulty()).colour(), 98);
            drawPlayer();
            statusBar(true);                  // translucent over the view
            // Compact strip: title, time, tally, distance and progress.
            if (o != null) {
                Difficulty dif = OrderPagePainter.difficulty(o.difficulty());
                raised(0, 110, 128, 37, R_WELL, PhoneSprites.ramp(dif.colour())[3], SHADOW, dif.colour());
                tile(o, M - 2, 113, 1);
                fitText(o.title(), M + 23, 115, 56, R_BRIGHT, true); // full name as a marquee
                seg7Right(clock(o.secondsLeft()), 128 - M, 114, dif.colour(), 1);
                text(o.have() + " OF " + o.need(), M + 23, 127, R_TEXT);
                String dist = o.distance() + "M";
                spr("compass", 128 - M - PhoneLcdFont.measure(dist, 1) - 10, 126);
                textRight(dist, 128 - M, 127, R_DIM);
                blocks(o.have(), o.need(), M + 23, 139, 93, dif.colour(), 4);
            }
            // With no tracked order, the right key reads "0M".
            softKeys("ORDERS", (o != null ? o.distance() : 0) + "M", "");
            // The band starts right under the status bar, since this page has no title bar.
            return new int[]{12, 109};
        }

        /** REPORT: a medal, the difficulty and the rewards paid. */
        void report() {
            PhoneReport report = view.report();
            Difficulty dif = OrderPagePainter.difficulty(report == null ? null : report.difficulty());
            fill(0, 0, 128, 160, R_BG);
            statusBar(false);
            titleBar("REPORT", "SENT");
            int cx = 64, cy = 46;     // medal raised above centre so the text below has room
            for (int j = -18; j <= 18; j++) for (int i = -18; i <= 18; i++) { // medal: outline, rim, dithered face
                    double r = Math.hypot(i, j);
                    if (r <= 18) set(cx + i, cy + j, r > 17 ? 0x080B14 : (r > 16 ? 0x768090
                            : (th(i, j) < 0.55 - j / 40.0 ? 0xF6F8F2 : R_LIT)));
                }
            spr("butterfly", cx - 11, cy - 9, null, 2);
            textCentre("ORDER COMPLETE", 70, R_BRIGHT, 1);
            // Difficulty: pips + the words, as on every card.
            String label = dif.label();
            // Pips take 24 pixels (four at 5-pixel pitch plus a gap), and pips plus label are
            // centred as one unit.
            int w = 24 + PhoneLcdFont.measure(label, 1);
            pips(dif.level(), dif.colour(), round((W - w) / 2.0), 82);
            text(label, round((W - w) / 2.0) + 24, 82, dif.colour());
            dotted(14, 94, 100, R_DIM);
            int ty = 100;
            if (report != null) {
                for (String r : report.rewards()) {
                    spr(rewardSprite(r), 22, ty - 1);
                    text(r, 33, ty, R_BRIGHT);
                    ty += 13;
                }
                // Only a non-empty bonus line is drawn.
                if (report.bonus() != null && !report.bonus().isEmpty()) {
                    spr("gem", 22, ty, PhoneSprites.ramp(dif.colour()), 1);
                    text(report.bonus(), 33, ty, dif.colour());
                }
            }
            softKeys("", "OK", "");
        }

        /**
         * INCOMING: the ringing card for the selected offer, or else the newest ringing order;
         * falls back to the list when nothing is ringing.
         */
        void incoming() {
            PhoneOrder o = null;
            int sel = view.selected();
            // The selected row wins only when it is itself an offer. Otherwise the ringing lookup
            // picks one.
            if (sel >= 0 && sel < listed.size() && listed.get(sel).offered())
                o = listed.get(sel); // the offer that is selected
            if (o == null) o = OrderPhoneNav.ringing(listed, null); // otherwise the newest ringing
            if (o == null) { list(); return; } // nothing ringing: just the inbox
            Difficulty dif = OrderPagePainter.difficulty(o.difficulty());
            fill(0, 0, 128, 160, R_BG);
            statusBar(false);
            // The frame and the heading toggle together every half-second.
            boolean on = Math.floor(now * 2.0) % 2 == 0;
            if (on) { // the frame flashes in the difficulty's colour
                int c = PhoneSprites.ramp(dif.colour())[2];
                fill(0, 12, 128, 2, c);
                fill(0, 145, 128, 2, c);
                fill(0, 12, 2, 135, c);
                fill(126, 12, 2, 135, c);
            }
            // The tile at triple size. Emergencies get a siren on either side; others one badge in the corner.
            tile(o, 34, 17, 3);
            // Mark length above 1 means emergency, as in badge().
            if (OrderPagePainter.priority(o.priority()).mark().length() > 1) { badge(o, 6, 30, 2); badge(o, 104, 30, 2); }
            else badge(o, 88, 14, 2);
            textCentre("NEW ORDER", 82, on ? R_BRIGHT : R_TEXT, 2);
            String label = dif.label();
            int wpr = 24 + PhoneLcdFont.measure(label, 1);
            pips(dif.level(), dif.colour(), round((W - wpr) / 2.0), 101);
            text(label, round((W - wpr) / 2.0) + 24, 101, dif.colour());
            List<String> title = PhoneLcdFont.wrap(o.title(), 116);
            textCentre(title.isEmpty() ? "" : title.get(0), 112, R_BRIGHT, 1);
            // The time left, in the difficulty's colour.
            String t = clock(o.secondsLeft());
            seg7(t, round((W - measure7(t, 2)) / 2.0), 125, dif.colour(), 2);
            softKeys("LATER", "OPEN", "");
        }
    }
}
