/*
 * Renders a decree tablet screen into a fixed 304x192 pixel array that is cleared and fully
 * redrawn on every paint call. A caller fills a View with orders, tab, selection, hover and
 * timing, calls paint with a time in seconds, then reads argb and passes mouse positions to hitAt,
 * which searches the Hit rectangles that paint recorded. paint first clamps selection and scroll
 * and derives the waiting count and flare. It then draws the frame, header and parchment, then
 * either the opening garganta with a rising card or the ledger with a detail or report card, and
 * the footer last. Texture speckle comes from the deterministic hash th, so equal inputs and time
 * give equal pixels, and unknown difficulty, priority, sender or icon ids fall back to a default
 * entry.
 */
package net.mcreator.bleachcraft.client.decree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.phone.orders.PhoneLcdFont;

import org.jspecify.annotations.Nullable;

/**
 * LAS NOCHES · DECREES — paints the decree tablet into one 304x192 ARGB buffer:
 * header with tabs, the order ledger beside the selected order's card, and a
 * keycap footer; an arriving decree opens a garganta and its card rises out.
 */
public final class DecreeFace {
    /**
     * Buffer width; a pixel's index in argb is y * FW + x.
     */
    public static final int FW = 304;
    public static final int FH = 192;
    // Section seams: header 7..28, list+card body 29..169, footer 170..184.
    private static final int HEAD_Y0 = 7, HEAD_Y1 = 29;
    /**
     * Body band; garganta centres on the header seam and BODY_Y1, and the incoming card is placed
     * from BODY_Y0.
     */
    private static final int BODY_Y0 = 30, BODY_Y1 = 168;
    /**
     * End bounds here are exclusive, so the footer covers rows 170..184.
     */
    private static final int FOOT_Y0 = 170, FOOT_Y1 = 185;
    // The ledger: five rows of 25 px between hairlines (x 12..152, y 35).
    private static final int LIST_X0 = 12, LIST_X1 = 152, LIST_Y0 = 35, ROW = 25, ROWS = 5;
    /**
     * Detail card rectangle with exclusive right and bottom; body draws the list/card divider at x
     * 155..156, just left of it.
     */
    private static final int CARD_X0 = 158, CARD_X1 = 293, CARD_Y0 = 34, CARD_Y1 = 166;

    /**
     * Packs three channels without masking, so each must already be in 0..255; alpha is added
     * later by put.
     */
    static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /** The bone, sand and black palettes. */
    static final int[] BONE = {rgb(248, 246, 238), rgb(238, 234, 222), rgb(226, 220, 204), rgb(208, 200, 180), rgb(178, 168, 146)};

    /**
     * Sand runs light to dark, index 0 the brightest.
     */
    static final int[] SAND = {rgb(236, 214, 160), rgb(210, 182, 124), rgb(168, 136, 84), rgb(112, 88, 52)};

    /**
     * Black runs darkest to lightest, the reverse of the other two palettes.
     */
    static final int[] BLACK = {rgb(10, 9, 13), rgb(20, 19, 25), rgb(32, 30, 40), rgb(48, 46, 58)};

    static final int INK = rgb(16, 15, 20);

    static final int FADED = rgb(118, 110, 96);

    static final int BLOOD = rgb(196, 40, 46);

    /**
     * level is how many of the four pips are filled; ink is the colour used on light ground, hud
     * the brighter one used on the dark selected row.
     */
    record Difficulty(String label, int level, int ink, int hud) {}

    static final Map<String, Difficulty> DIFFICULTY = Map.of("easy",
        new Difficulty("Easy", 1, rgb(38, 128, 70), rgb(72, 224, 104)), "medium",
        new Difficulty("Medium", 2, rgb(36, 84, 184), rgb(72, 148, 255)), "hard",
        new Difficulty("Hard", 3, rgb(184, 38, 34), rgb(255, 72, 72)), "impossible",
        new Difficulty("Impossible", 4, rgb(112, 40, 150), rgb(184, 92, 255)));

    /**
     * Unknown ids fall back to the easy entry, so a card always gets a colour and pip count.
     */
    static Difficulty difficulty(String id) {
        Difficulty d = DIFFICULTY.get(id);
        return d == null ? DIFFICULTY.get("easy") : d;
    }

    /**
     * ribbon is a packed colour with no alpha bits, so -1 works as "no ribbon"; list and card test
     * ribbon >= 0.
     */
    record Priority(String label, String plate, int ribbon) {}

    static final Map<String, Priority> PRIORITY = Map.of("routine",
        new Priority("Decree", "New decree", -1), "urgent",
        new Priority("Urgent", "Urgent decree", SAND[1]), "emergency",
        new Priority("Summons", "Summons", BLOOD));

    /**
     * Unknown ids are drawn as routine, meaning no ribbon and a faded label.
     */
    static Priority priority(String id) {
        Priority p = PRIORITY.get(id);
        return p == null ? PRIORITY.get("routine") : p;
    }

    // ----- the seals: one impression per official, drawn at 14x14 -----

    /** Per-sender seal mark and accent colour. */
    record Sender(String mark, int accent) {}

    /**
     * The mark selects the glyph in seal's switch; "loom" has no case there and takes the default
     * cross.
     */
    final static Map<String, Sender> SENDERS = Map.of("aizen", new Sender("hogyoku", rgb(138, 92, 230)), "gin", new Sender("fox", rgb(120, 200, 224)), "tosen", new Sender("veil", rgb(64, 172, 150)), "ceniza", new Sender("loom", rgb(222, 112, 74)));

    /**
     * Unknown senders borrow the aizen seal and accent.
     */
    static Sender sender(String id) {
        Sender s = SENDERS.get(id);
        return s == null ? SENDERS.get("aizen") : s;
    }

    /** A clickable screen-mapped region and the button it presses. */
    public record Hit(String act, int x, int y, int w, int h) {
        /**
         * Half-open bounds: a hit at x 12 with w 20 answers for px 12..31 only.
         */
        public boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** Every input the face reads each repaint. */
    public static final class View {
        /**
         * "underway" and "reports" filter the rows; any other value shows every order, as
         * "decrees" does.
         */
        public String tab = "decrees";
        /**
         * Only "incoming" switches paint to the garganta view; every other value draws the ledger.
         */
        public String page = "list";
        public List<DecreeOrder> orders = List.of();
        /**
         * sel indexes the rows of the current tab, not orders, and top is the first visible row;
         * paint clamps both before drawing.
         */
        public int sel = 0, top = 0;
        public @Nullable DecreeOrder report;
        /**
         * Compared with the selected order's id to choose TRACKED over TRACK.
         */
        public String tracked = "";
        /**
         * Matched against order ids on the incoming page; when nothing matches, the first order is
         * shown.
         */
        public String incomingId = "";
        /** Screen game-time when the garganta opened — drives the dilation. */
        public double incomingAt = 0;
        /** When the seal stamped onto the last report card. */
        public double stampAt = 0;
        /** Presentation only: "row:<i>" / "tab:<id>" / "back" / "ok" (mouse). */
        public String hover = "";
        /** Presentation only: the row holding an armed (confirming) drop. */
        public String armedDrop = "";
        /** Button-strip labels; set by paint. */
        public String[] keys = {"CLOSE", "OPEN"};
        /**
         * Replaced with a fresh list on each paint, then filled in draw order: tabs, ledger rows,
         * footer buttons.
         */
        public List<Hit> hits = new ArrayList<>();
        /** derived state, set by paint */
        int waiting = 0;
        /**
         * Either 0 or 0.6; it tints the crescent and corner studs toward BLOOD.
         */
        double flare = 0;
    }

    /**
     * Row-major pixels; paint zeroes them first, and put writes opaque colours, so any pixel left
     * unpainted stays fully transparent.
     */
    public final int[] argb = new int[FW * FH];

    /** deterministic pseudo-random 0..1 — the same hash on every client frame. */
    static double th(double x, double y) {
        // Fractional part of a scaled sine, so the result lies in [0, 1) and depends only on the
        // two coordinates.
        double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Per-channel linear blend: t 0 gives a and t 1 gives b; blending BONE[0] into BLOOD at 0.6
     * gives red 248 + (196 - 248) * 0.6 = 216.8, which rounds to 217.
     */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * t);
        int g = (int) Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * t);
        int bl = (int) Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * t);
        return rgb(r, g, bl);
    }

    /**
     * Off-buffer coordinates are dropped silently, so shapes may run past the edges; every write
     * forces alpha to 0xFF.
     */
    private void put(int x, int y, int c) {
        if (x < 0 || y < 0 || x >= FW || y >= FH) return;
        argb[y * FW + x] = 0xFF000000 | c;
    }

    /**
     * End bounds are exclusive; if x1 <= x0 or y1 <= y0, nothing is drawn.
     */
    private void fill(int x0, int y0, int x1, int y1, int c) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) put(x, y, c);
    }

    private int text(String s, int x, int y, int c, int scale) {
        // The returned value is what header uses as the x just past the drawn text.
        return PhoneLcdFont.drawText(this::put, s, x, y, c, scale);
    }

    private int text(String s, int x, int y, int c) {
        return text(s, x, y, c, 1);
    }

    private static int measure(String s) {
        return PhoneLcdFont.measure(s);
    }

    /**
     * Drops one character at a time until the text plus "..." fits; if even "..." is too wide, the
     * loop empties t and "..." is returned anyway. stripTrailing runs after the width check, so a
     * cut that ends in a space loses that space and the result only gets narrower.
     */
    static String fit(String s, int width) {
        if (measure(s) <= width) return s;
        String t = s;
        while (!t.isEmpty() && measure(t + "...") > width)
            t = t.substring(0, t.length() - 1);
        return t.stripTrailing() + "...";
    }

    /**
     * Right-aligns so the text ends at x1, exclusive.
     */
    private void right(String s, int x1, int y, int c) {
        text(s, x1 - measure(s), y, c);
    }

    /** Beveled rim: ink outline, lit top-left, shadowed bottom-right. */
    private void rim(int x0, int y0, int x1, int y1, int lit, int dark) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                // ring is the distance to the nearest edge: 0 is the ink outline, 1 is the bevel,
                // and deeper pixels are left for the caller to fill; the outline's four corner
                // pixels are skipped to round the plate.
                int ring = Math.min(Math.min(x - x0, y - y0), Math.min(x1 - 1 - x, y1 - 1 - y));
                if (ring > 1 || (x == x0 || x == x1 - 1) && (y == y0 || y == y1 - 1))
                    continue;
                // Only the bevel's second-to-last column and row take the dark tone, so shade
                // falls on the bottom-right.
                if (ring == 0)
                    put(x, y, INK);
                else
                    put(x, y, (x == x1 - 2 || y == y1 - 2) ? dark : lit);
            }
    }

    /** Broken hairline: sparse specks with ends that taper to nothing. */
    private void rule(int x0, int x1, int y, int c) {
        for (int x = x0; x < x1; x++) {
            // fade ramps from 0 to 1 over 6 px from each end, so the main line's chance runs from
            // 25% at the tips to 100% in the middle, and a fainter half-tone row below runs from
            // 15% to 75%.
            double fade = Math.min(1, Math.min((x - x0) / 6.0, (x1 - 1 - x) / 6.0));
            if (th(x, y) < 0.25 + 0.75 * fade) put(x, y, c);
            if (th(x, y + 1) < 0.15 + 0.6 * fade) put(x, y + 1, mix(c, BONE[1], 0.50));
        }
    }

    /**
     * Diamond of L1 radius r; with r = 2 a filled one has 13 pixels and a hollow one, keeping only
     * |dx| == h, has 8.
     */
    private void diamond(int cx, int cy, int r, int c, boolean hollow) {
        for (int dy = -r; dy <= r; dy++) {
            int h = r - Math.abs(dy);
            for (int dx = -h; dx <= h; dx++)
                if (!hollow || Math.abs(dx) == h)
                    put(cx + dx, cy + dy, c);
        }
    }

    /**
     * Four diamonds 6 px apart: the first level are filled, the rest hollow, so hard (level 3)
     * shows three solid and one outline. Returns x + 24 so a following label can start after them.
     */
    private int pips(int x, int cy, String id, boolean on) {
        Difficulty d = difficulty(id);
        for (int i = 0; i < 4; i++) {
            int col = i < d.level() ? (on ? d.hud() : d.ink()) : (on ? BLACK[3] : BONE[4]);
            diamond(x + 2 + i * 6, cy, 2, col, i >= d.level());
        }
        return x + 24;
    }

    /**
     * Each icon is a 9x9 mask in which only '#' cells are painted.
     */
    private static final Map<String, String[]> ICONS = Map.of("horde", new String[]{".###.###.", "#.#.#.#.#", ".###.###.", "..#...#..", ".........", "...###...", "..#.#.#..", "...###...", "....#...."}, "elite", new String[]{"#.......#", "##.....##", ".#######.", ".##.#.##.", ".#######.", "..#####..", "..#.#.#..", "...###...", "........."}, "boss", new String[]{"#.#.#.#.#", "#########", ".........", ".#######.", "##..#..##", ".#######.", "..#.#.#..", "...###...", "........."}, "menos", new String[]{"...###...", "..#####..", ".##.#.##.", "..#####..", "...###...", "...###...", "....#....", "....#....", "...###..."}, "patrol", new String[]{"#.#...#.#", "###...###", ".#.....#.", ".#######.", ".#.....#.", ".#..#..#.", ".#.###.#.", ".#.###.#.", "#########"});

    private void icon(String kind, int x, int y, int c) {
        // Unknown kinds use the horde mask.
        String[] rows = ICONS.getOrDefault(kind, ICONS.get("horde"));
        for (int r = 0; r < rows.length; r++)
            for (int k = 0; k < rows[r].length(); k++)
                if (rows[r].charAt(k) == '#') put(x + k, y + r, c);
    }

    /**
     * Four 7x7 glyphs for 45-degree steps whose heads point up, up-right, right and down-right;
     * the opposite four directions come from drawing these rotated by a half turn.
     */
    private static final String[][] ARROWS = {{"...#...", "..###..", ".#.#.#.", "...#...", "...#...", "...#...", "...#..."}, {"..####.", "....##.", "...#.#.", "..#..#.", ".#.....", "#......", "......."}, {"...#...", "....#..", ".....#.", "#######", ".....#.", "....#..", "...#..."}, {"#......", ".#.....", "..#..#.", "...#.#.", "....##.", "..####.", "......."}};

    private void arrow(double bearing, int x, int y, int c) {
        // Rounds the bearing to the nearest eighth turn and folds it into 0..7, with + 8 keeping
        // negatives in range: -PI/2 rounds to -2, and (-2 % 8 + 8) % 8 = 6, which is glyph 2
        // flipped, the left arrow.
        int step = (int) ((Math.round(bearing / (Math.PI / 4)) % 8 + 8) % 8);
        String[] rows = ARROWS[step % 4];
        // Mirroring both x and y is a 180-degree rotation.
        boolean flip = step >= 4;
        for (int r = 0; r < 7; r++)
            for (int k = 0; k < 7; k++)
                if (rows[r].charAt(k) == '#') put(flip ? x + 6 - k : x + k, flip ? y + 6 - r : y + r, c);
    }

    private void seal(String from, int x, int y) {
        Sender s = sender(from);
        double cx = x + 6.5, cy = y + 6.5;
        // Disc of radius 7 around (6.5, 6.5): an ink outline beyond 6, a sand band lit on the
        // upper half, then the sender accent speckled darker, more so lower down as the threshold
        // grows by py / 20.
        for (int py = 0; py < 14; py++)
            for (int px = 0; px < 14; px++) {
                double d = Math.hypot(px + x - cx, py + y - cy);
                if (d > 7) continue;
                if (d > 6) put(x + px, y + py, INK); else if (d > 5)
                    put(x + px, y + py, py < 7 ? SAND[1] : SAND[2]); else
                    put(x + px, y + py, th(px, py) < 0.3 + py / 20.0 ? mix(s.accent(), BLACK[0], 0.35) : s.accent());
            }
        int bone = BONE[0];
        // The mark glyph is drawn in bone over the disc.
        switch (s.mark()) {
            case "hogyoku" -> {
                // A pale orb of radius 2.6 with a three-pixel highlight at its upper left.
                for (int py = 4; py <= 9; py++)
                    for (int px = 4; px <= 9; px++) if (Math.hypot(px - 6.5, py - 6.5) <= 2.6) put(x + px, y + py, mix(s.accent(), BONE[0], 0.55));
                put(x + 5, y + 5, bone);
                put(x + 6, y + 5, bone);
                put(x + 5, y + 6, bone);
            }
            case "fox" -> {
                put(x + 3, y + 5, bone);
                put(x + 4, y + 5, bone);
                put(x + 5, y + 6, bone);
                put(x + 8, y + 6, bone);
                put(x + 9, y + 5, bone);
                put(x + 10, y + 5, bone);
                for (int px = 4; px <= 9; px++)
                    put(x + px, y + (px == 4 || px == 9 ? 8 : 9), bone);
            }
            case "veil" -> {
                for (int px = 3; px <= 10; px++) {
                    put(x + px, y + 5, bone);
                    put(x + px, y + 8, bone);
                }
                for (int px = 4; px <= 9; px++) if (px % 2 == 1) put(x + px, y + 10, bone);
            }
            // Any other mark, including "loom", gets an X with a small filled diamond at its
            // centre.
            default -> {
                for (int i = 0; i <= 6; i++) {
                    put(x + 3 + i, y + 3 + i, bone);
                    put(x + 10 - i, y + 3 + i, bone);
                }
                diamond(x + 6, y + 6, 1, bone, false);
            }
        }
    }

    // ----- top chrome -----

    private void crescent(int x, int y, double flare) {
        // 18x18 badge: ink ring beyond radius 8, a sand band, then black inside, except a crescent
        // cut by subtracting an offset disc; the crescent blends toward BLOOD by flare.
        for (int py = 0; py < 18; py++)
            for (int px = 0; px < 18; px++) {
                double d = Math.hypot(px - 8.5, py - 8.5);
                if (d > 9) continue;
                if (d > 8) put(x + px, y + py, INK); else if (d > 6.6) put(x + px, y + py, py < 9 ? SAND[0] : SAND[2]); else {
                    boolean moon = d <= 5.6 && Math.hypot(px - 10.8, py - 7.2) > 4.6;
                    put(x + px, y + py, !moon ? BLACK[0] : (flare > 0 ? mix(BONE[0], BLOOD, flare) : BONE[0]));
                }
            }
    }

    /** Keycap plate with its legend — returns the cap's right edge. */
    private int keycap(String label, int x, int y, boolean on) {
        // The plate is 13 px tall and 8 px wider than its legend; on lights it sand, otherwise it
        // stays dark.
        int w = measure(label) + 8;
        rim(x, y, x + w, y + 13, on ? SAND[0] : BLACK[3], on ? SAND[2] : BLACK[2]);
        fill(x + 2, y + 2, x + w - 2, y + 11, on ? SAND[1] : BLACK[1]);
        text(label, x + 4, y + 3, on ? INK : BONE[1]);
        return x + w;
    }

    private void frame(double flare) {
        for (int y = 0; y < FH; y++)
            for (int x = 0; x < FW; x++) {
                // Only the outer 7 px are painted here: ring 0 is ink, rings 3 and 4 are a sand
                // bevel, the rest speckled black. The four outermost corner pixels are skipped.
                int ring = Math.min(Math.min(x, y), Math.min(FW - 1 - x, FH - 1 - y));
                if (ring >= 7 || (x < 1 || x > FW - 2) && (y < 1 || y > FH - 2)) continue;
                if (ring == 0) put(x, y, INK); else if (ring == 3 || ring == 4) {
                    // Equivalent to ring == x on the left half or ring == y on the top half, so
                    // the left and top of bevel ring 3 get the brighter sand.
                    boolean lit = (x < FW / 2 && ring == Math.min(x, FW - 1 - x)) || (y < FH / 2 && ring == y);
                    put(x, y, ring == 3 ? (lit ? SAND[0] : SAND[1]) : SAND[2]);
                } else put(x, y, th(x, y) < 0.30 ? BLACK[2] : BLACK[1]);
            }
        // Each corner gives an origin and x/y direction signs, so one loop draws all four L-shaped
        // brackets, 12 long and 4 thick.
        int[][] corners = {{2, 2, 1, 1}, {FW - 3, 2, -1, 1}, {2, FH - 3, 1, -1}, {FW - 3, FH - 3, -1, -1}};
        for (int[] c : corners) {
            int cx = c[0], cy = c[1], sx = c[2], sy = c[3];
            for (int i = 0; i < 12; i++)
                for (int k = 0; k < 4; k++) {
                    // k 0 is SAND[0], k 1..2 are SAND[1], k 3 is SAND[2].
                    int col = k == 0 ? SAND[0] : SAND[2 - (k > 2 ? 0 : 1)];
                    put(cx + sx * i, cy + sy * k, col);
                    put(cx + sx * k, cy + sy * i, col);
                }
            // A stud sits at (6, 6) inside each bracket, tinted by flare with a bone centre pixel.
            diamond(cx + sx * 6, cy + sy * 6, 2, flare > 0 ? mix(SAND[0], BLOOD, flare) : SAND[0], false);
            put(cx + sx * 6, cy + sy * 6, BONE[0]);
        }
    }

    private void header(View view) {
        int x0 = 7, x1 = FW - 7;
        for (int y = HEAD_Y0; y < HEAD_Y1; y++)
            for (int x = x0; x < x1; x++)
                put(x, y, th(x * 2, y) < 0.18 ? BLACK[2] : BLACK[0]);
        for (int x = x0; x < x1; x++) {
            put(x, HEAD_Y1 - 2, SAND[1]);
            put(x, HEAD_Y1 - 1, SAND[3]);
        }
        // Places the crescent at (11, 8), inside the header band.
        crescent(x0 + 4, x0 + 1, view.flare);
        int lx = 34;
        // Each letter is drawn alone with 3 px added after it, letter-spacing the title.
        for (char ch : "LAS NOCHES".toCharArray())
            lx = text(String.valueOf(ch), lx, 12, BONE[1]) + 3;
        // A speckled underline runs to the end of the last letter, without the trailing gap.
        for (int x = 34; x < lx - 3; x++)
            if (th(x, 21) < 0.8) put(x, 21, SAND[2]);
        // tab plates, right-aligned: the owned plate inks, the rest recess
        String[][] tabs = {{"decrees", "DECREES " + view.waiting}, {"underway", "UNDERWAY"}, {"reports", "REPORTS"}};
        int x = x1 - 4;
        // Walking right to left packs the plates against the right edge while keeping the order
        // decrees, underway, reports; each plate is its label plus 10 px wide, with 3 px gaps.
        for (int i = tabs.length - 1; i >= 0; i--) {
            String id = tabs[i][0], label = tabs[i][1];
            int w = measure(label) + 10;
            x -= w;
            boolean on = view.tab.equals(id), hov = view.hover.equals("tab:" + id);
            rim(x, HEAD_Y0 + 3, x + w, HEAD_Y1 - 4, on ? SAND[0] : (hov ? BONE[3] : BLACK[3]), on ? SAND[2] : BLACK[2]);
            fill(x + 2, HEAD_Y0 + 5, x + w - 2, HEAD_Y1 - 6, on ? BONE[1] : (hov ? BLACK[2] : BLACK[1]));
            text(label, x + 5, HEAD_Y0 + 7, on ? INK : (hov ? BONE[0] : BONE[3]));
            // The hit matches the plate: y 10, height 25 - 10 = 15.
            view.hits.add(new Hit("tab:" + id, x, HEAD_Y0 + 3, w, HEAD_Y1 - 4 - (HEAD_Y0 + 3)));
            x -= 3;
        }
    }

    /** The parchment: graining that thickens toward the bottom edge, scratches. */
    private void body() {
        for (int y = HEAD_Y1; y < FOOT_Y0; y++) {
            // v goes from 0 at y 30 to 1 at y 168, raising the chance of the darker grain from 20%
            // to 70% toward the bottom.
            double v = Math.max(0, Math.min(1, (y - 30) / 138.0));
            for (int x = 7; x < FW - 7; x++) {
                int c = BONE[1];
                if (th(x, y) < 0.20 + 0.5 * v)
                    c = BONE[2];
                // Scratches are pixels near the zero crossings of a wavy sine field, thinned
                // further by the hash.
                double vein = Math.sin(x * 0.07 + y * 0.19 + Math.sin(y * 0.05) * 2.2);
                if (Math.abs(vein) < 0.035 && th(x + 3, y) < 0.7)
                    c = BONE[3];
                put(x, y, c);
            }
        }
        // Two-pixel divider between ledger and card, lit on its right side.
        for (int y = CARD_Y0; y < CARD_Y1 - 2; y++) {
            put(155, y, SAND[2]);
            put(156, y, BONE[0]);
        }
    }

    private void footer(View view) {
        for (int y = FOOT_Y0; y < FOOT_Y1; y++)
            for (int x = 7; x < FW - 7; x++)
                put(x, y, th(x * 2, y) < 0.18 ? BLACK[2] : BLACK[0]);
        for (int x = 7; x < FW - 7; x++) {
            put(x, FOOT_Y0, SAND[3]);
            put(x, FOOT_Y0 + 1, SAND[1]);
        }
        String left = view.keys[0], right = view.keys[1];
        // The ESC cap lights while the mouse is over "back".
        int x = keycap("ESC", 12, 172, view.hover.equals("back"));
        text(left, x + 4, FOOT_Y0 + 5, BONE[1]);
        // The back hit spans the cap, the 4 px gap, the left label and 2 px more.
        view.hits.add(new Hit("back", 12, 172, (x - 12) + 6 + measure(left), 13));
        int rw = measure(right);
        // Solves backwards from the right margin: the right label ends at FW - 12 and the ENTER
        // cap sits 4 px before it.
        int ex = FW - 12 - rw - 4 - (measure("ENTER") + 8);
        keycap("ENTER", ex, 172, view.hover.equals("ok"));
        text(right, FW - 12 - rw, FOOT_Y0 + 5, BONE[1]);
        // The ok hit runs from the ENTER cap to the right margin, covering the label too.
        view.hits.add(new Hit("ok", ex, 172, (FW - 12) - ex, 13));
        String mid = "1-3 TABS";
        text(mid, (int) Math.round(FW / 2.0 - measure(mid) / 2.0), FOOT_Y0 + 5, BONE[4]);
    }

    // ----- list + card -----

    public static String clock(double seconds) {
        // Rounds up so a partial second still counts, and negatives show 0:00; 125.2 s becomes
        // 126, giving "2:06". Minutes are not wrapped into hours.
        int t = (int) Math.max(0, Math.ceil(seconds));
        return t / 60 + ":" + String.format(Locale.ROOT, "%02d", t % 60);
    }

    private static String metres(int d) {
        // A negative distance means unknown and prints "--"; the card also skips the bearing arrow
        // then.
        return d < 0 ? "--" : d + "M";
    }

    private void list(View view, List<DecreeOrder> rows, double t) {
        // At most ROWS rows are drawn, starting at view.top.
        int end = Math.min(rows.size(), view.top + ROWS);
        for (int idx = view.top; idx < end; idx++) {
            DecreeOrder o = rows.get(idx);
            int i = idx - view.top, y = LIST_Y0 + i * ROW;
            boolean on = idx == view.sel, hov = view.hover.equals("row:" + idx);
            Priority p = priority(o.priority());
            Sender s = sender(o.sender());
            // The selected row gets a dark speckled band and a 2 px sender-accent stripe just
            // right of the ribbon.
            if (on) {
                for (int yy = y; yy < y + ROW - 1; yy++)
                    for (int x = LIST_X0; x < LIST_X1; x++)
                        put(x, yy, th(x, yy) < 0.15 ? BLACK[2] : BLACK[1]);
                fill(LIST_X0 + 3, y, LIST_X0 + 5, y + ROW - 1, s.accent());
            } else if (hov)
                fill(LIST_X0, y, LIST_X1, y + ROW - 1, BONE[0]);
            if (p.ribbon() >= 0) {
                // Emergency ribbons blink at 2 Hz: during even half-seconds they turn 30% toward
                // bone.
                boolean flash = o.priority().equals("emergency") && Math.floor(t * 2) % 2 == 0;
                fill(LIST_X0, y, LIST_X0 + 3, y + ROW - 1, flash ? mix(p.ribbon(), BONE[0], 0.3) : p.ribbon());
            }
            int ink = on ? BONE[1] : INK;
            // The kind icon on its plate; the plate lights on selection.
            rim(LIST_X0 + 6, y + 2, LIST_X0 + 25, y + ROW - 4, on ? SAND[0] : BLACK[3], on ? SAND[2] : BLACK[2]);
            fill(LIST_X0 + 8, y + 4, LIST_X0 + 23, y + ROW - 6, on ? BLACK[2] : BLACK[1]);
            icon(o.kind(), LIST_X0 + 11, y + 7, on ? SAND[0] : BONE[1]);
            int tx = LIST_X0 + 29;
            boolean accepted = o.active();
            // The title gives up 10 px for the accepted diamond when it is shown, otherwise 3.
            text(fit(o.title().toUpperCase(Locale.ROOT), (LIST_X1 - tx) - (accepted ? 10 : 3)), tx, y + 4, ink);
            // The accepted mark never moves, so scanning the ledger finds them.
            if (accepted)
                diamond(LIST_X1 - 6, y + 7, 2, on ? SAND[0] : SAND[2], false);
            pips(tx, y + 17, o.difficulty(), on);
            // Fulfilled rows show FULFILLED in the easy green instead of time and distance, and
            // draw no separator.
            if (o.state().equals("done")) {
                right("FULFILLED", LIST_X1 - 3, y + 14, on ? difficulty("easy").hud() : difficulty("easy").ink());
            } else {
                String time = clock(o.secondsLeft());
                // Under two minutes left, the time turns BLOOD.
                right(time, LIST_X1 - 3, y + 14, o.secondsLeft() < 120 ? BLOOD : (on ? BONE[2] : FADED));
                right(metres(o.distance()), LIST_X1 - 3 - measure(time) - 6, y + 14, on ? BONE[2] : FADED);
                // No separator under the selected row, above it, under the last visible slot or
                // under the last row, so a hairline never touches the dark band.
                if (!on && idx + 1 != view.sel && i < ROWS - 1 && idx < rows.size() - 1)
                    rule(LIST_X0 + 2, LIST_X1 - 2, y + ROW - 2, BONE[3]);
            }
            view.hits.add(new Hit("row:" + idx, LIST_X0, y, LIST_X1 - LIST_X0, ROW - 1));
        }
        // The empty message depends on the tab and is centred in the ledger about two rows down.
        if (rows.isEmpty()) {
            String msg = view.tab.equals("underway") ? "NOTHING UNDERWAY" : view.tab.equals("reports") ? "NO REPORTS YET" : "NO DECREES";
            text(msg, (int) Math.round(LIST_X0 + (LIST_X1 - LIST_X0) / 2.0 - measure(msg) / 2.0), LIST_Y0 + ROW * 2 + 11, FADED);
        }
        if (rows.size() > ROWS) {
            // Track height h is 126; with 10 rows the thumb k is round(126 * 5 / 10) = 63, and top
            // 5 gives offset round(63 * 5 / 5) = 63, putting the thumb at the bottom.
            int h = ROW * ROWS + 1, k = (int) Math.round(h * ROWS / (double) rows.size());
            int off = (int) Math.round((h - k) * view.top / (double) (rows.size() - ROWS));
            fill(LIST_X1 + 1, LIST_Y0 + 1, LIST_X1 + 2, LIST_Y0 + h + 1, BONE[3]);
            fill(LIST_X1, LIST_Y0 + 1 + off, LIST_X1 + 2, LIST_Y0 + 1 + off + k, SAND[2]);
        }
    }

    private void cardGround(int x0, int y0, int x1, int y1) {
        // Sand-rimmed bone card with a light speckle; the text is drawn over it by the callers.
        rim(x0, y0, x1, y1, SAND[0], SAND[2]);
        for (int y = y0 + 2; y < y1 - 2; y++)
            for (int x = x0 + 2; x < x1 - 2; x++)
                put(x, y, th(x, y) < 0.08 ? BONE[1] : BONE[0]);
    }

    private static String souls(long souls) {
        // ROOT grouping uses commas: 12345 becomes "+12,345".
        return "+" + String.format(Locale.ROOT, "%,d", souls);
    }

    /**
     * Lays out top to bottom with a running y cursor; seal and sender lines sit 18 px right of the
     * seal.
     */
    private void card(DecreeOrder o, int x0, int y0, int x1, int y1) {
        cardGround(x0, y0, x1, y1);
        int ix = x0 + 5, ir = x1 - 5;
        Priority p = priority(o.priority());
        seal(o.sender(), ix, y0 + 5);
        text(fit(o.senderName().toUpperCase(Locale.ROOT), (ir - ix) - 18), ix + 18, y0 + 6, INK);
        text(fit(o.kindLabel().toUpperCase(Locale.ROOT), (ir - ix) - 18), ix + 18, y0 + 15, FADED);
        rule(ix, ir, y0 + 25, SAND[2]);

        int y = y0 + 30;
        // Up to two wrapped title lines; each is also fitted, in case one word is wider than the
        // card.
        List<String> title = PhoneLcdFont.wrap(o.title().toUpperCase(Locale.ROOT), ir - ix);
        for (int k = 0; k < Math.min(2, title.size()); k++) {
            text(fit(title.get(k), ir - ix), ix, y, INK);
            y += 9;
        }
        // Keeps the goal line from rising above y0 + 50: one title line gives max(42, 50) = 50,
        // two give 51.
        y = Math.max(y + 3, y0 + 50);
        String count = o.have() + "/" + o.need();
        text(fit(o.goal().toUpperCase(Locale.ROOT), (ir - ix) - measure(count) - 6), ix, y, INK);
        right(count, ir, y, o.active() ? SAND[3] : FADED);
        y += 10;
        if (o.active()) {
            fill(ix, y, ir, y + 4, INK);
            fill(ix + 1, y + 1, ir - 1, y + 3, BONE[3]);
            // Progress snaps to twelfths and a zero need counts as 1: have 5 of need 8 gives
            // floor(7.5) = 7, so 7/12 of the inner width fills.
            int fx = ix + 1 + (int) Math.round((ir - ix - 2) * Math.floor(o.have() / (double) Math.max(1, o.need()) * 12) / 12.0);
            fill(ix + 1, y + 1, fx, y + 3, SAND[1]);
            fill(ix + 1, y + 1, fx, y + 2, SAND[0]);
        }
        y += 7;

        Difficulty d = difficulty(o.difficulty());
        // The difficulty label starts 3 px after the pips, using the x that pips returns.
        text(d.label().toUpperCase(Locale.ROOT), pips(ix, y + 3, o.difficulty(), false) + 3, y, d.ink());
        // The priority label is BLOOD for emergency, dark sand for urgent and faded for routine.
        right(p.label().toUpperCase(Locale.ROOT), ir, y, p.ribbon() >= 0 ? (o.priority().equals("emergency") ? BLOOD : SAND[3]) : FADED);
        y += 9;
        text("TIME", ix, y, FADED);
        right(clock(o.secondsLeft()), ir, y, o.secondsLeft() < 120 ? BLOOD : INK);
        y += 9;
        text("DISTANCE", ix, y, FADED);
        right(metres(o.distance()), ir, y, INK);
        // The bearing arrow sits 10 px left of the distance text and appears only for a known
        // distance.
        if (o.distance() >= 0)
            arrow(o.bearing(), ir - measure(metres(o.distance())) - 10, y, SAND[3]);
        y += 9;
        text("PLACE", ix, y, FADED);
        right(fit(o.place().toUpperCase(Locale.ROOT), (ir - ix) - measure("PLACE") - 6), ir, y, INK);
        y += 10;
        rule(ix, ir, y, SAND[2]);
        y += 5;
        text("SOULS", ix, y, FADED);
        text(souls(o.souls()), ix + measure("SOULS") + 5, y, SAND[3]);
        // Only non-negative values need the explicit plus; negatives already carry their minus.
        String standing = (o.standing() >= 0 ? "+" : "") + o.standing();
        right(standing, ir, y, difficulty("easy").ink());
        right("STANDING", ir - measure(standing) - 5, y, FADED);
        // The shared line is added only when others share the order, using singular or plural
        // wording.
        if (o.shared() > 0) {
            y += 9;
            right(o.shared() == 1 ? "WITH 1 OTHER" : "WITH " + o.shared() + " OTHERS", ir, y, FADED);
        }
    }

    /** Report card for a fulfilled decree, with the stamp landing once stampAt is reached. */
    private void reportCard(DecreeOrder r, int x0, int y0, int x1, int y1, double t, double stampAt) {
        // The header matches card, but the body is fixed: title lines from y0 + 41, then souls and
        // standing at y0 + 66.
        cardGround(x0, y0, x1, y1);
        int ix = x0 + 5, ir = x1 - 5;
        seal(r.sender(), ix, y0 + 5);
        text(fit(r.senderName().toUpperCase(Locale.ROOT), (ir - ix) - 18), ix + 18, y0 + 6, INK);
        text("SENT TO LAS NOCHES", ix + 18, y0 + 15, FADED);
        rule(ix, ir, y0 + 25, SAND[2]);
        text("DECREE FULFILLED", ix, y0 + 30, INK);

        int y = y0 + 41;
        List<String> title = PhoneLcdFont.wrap(r.title().toUpperCase(Locale.ROOT), ir - ix - 1);
        for (int k = 0; k < Math.min(2, title.size()); k++) {
            text(fit(title.get(k), ir - ix), ix, y, FADED);
            y += 9;
        }
        y = y0 + 66;
        text("SOULS", ix, y, FADED);
        right(souls(r.souls()), ir, y, SAND[3]);
        y += 9;
        text("STANDING", ix, y, FADED);
        right((r.standing() >= 0 ? "+" : "") + r.standing(), ir, y, difficulty("easy").ink());

        // Before stampAt the report shows without its stamp.
        double age = t - stampAt;
        if (age < 0) return;
        // The stamp: a ringed half-moon, larger and paler for its first 0.08 s.
        boolean big = age < 0.08;
        // Radius 22 in the first 0.08 s, then 18; centred across the card, 30 px above its bottom.
        int r0 = big ? 22 : 18, cx = Math.round((x0 + x1) / 2f), cy = y1 - 30;
        for (int py = -r0; py <= r0; py++)
            for (int px = -r0; px <= r0; px++) {
                double dd = Math.hypot(px, py);
                if (dd > r0) continue;
                boolean ring = dd > r0 - 3;
                // The stamp is a 3 px ring plus a crescent cut from an offset disc; the hash drops
                // pixels for a worn look, 50% while big, 12% after.
                boolean moon = dd <= r0 * 0.62 && Math.hypot(px - r0 * 0.26, py + r0 * 0.17) > r0 * 0.52;
                if (!(ring || moon) || th(px + 40, py + 40) < (big ? 0.50 : 0.12)) continue;
                put(cx + px, cy + py, big ? mix(BLOOD, BONE[0], 0.55) : BLOOD);
            }
    }

    /** The opening garganta: a toothed lens that dilates from the centre line. */
    private void garganta(double open, double t) {
        // Centre line is round(197 / 2f) = 99, midway between the header seam and the body bottom.
        int cy = Math.round((HEAD_Y1 + BODY_Y1) / 2f);
        // open 0..1 maps to a half-height of up to 62 px; at 0 nothing is drawn.
        int half = (int) Math.round(open * 62.0);
        if (half <= 0) return;
        double cx = FW / 2.0, w = 140.0;
        for (int x = 12; x < FW - 12; x++) {
            double k = (x - cx) / w;
            // An elliptical profile over x 152 plus or minus 140, tallest at the centre and
            // closing toward the sides.
            double lens = Math.sqrt(Math.max(0, 1 - k * k));
            // Teeth of 0..3 extra pixels on roughly half of the two-column pairs; they are only
            // added once half exceeds 2.
            int tooth = (int) Math.floor(th(x, 7) * 4) * (th(x >> 1, 3) < 0.5 ? 1 : 0);
            int hx = Math.max(0, (int) Math.round(half * lens) + (half > 2 ? tooth : 0) - 1);
            if (hx <= 0) continue;
            for (int y = cy - hx; y <= cy + hx; y++) {
                // The outer two rows of each column form a speckled bone lip; the inside is black
                // with rare purple specks whose pattern steps 8 columns per second.
                boolean edge = Math.abs(y - cy) >= hx - 1;
                if (edge)
                    put(x, y, th(x, y) < 0.55 ? BONE[0] : BONE[3]);
                else
                    put(x, y, th(x + Math.floor(t * 8), y) > 0.992 ? rgb(86, 60, 140) : BLACK[0]);
            }
        }
    }

    /** The rows the current tab shows. */
    public static List<DecreeOrder> rows(View view) {
        // Underway keeps only orders whose active() is true; reports is the single report or
        // empty; every other tab shows all orders.
        if (view.tab.equals("underway"))
            return view.orders.stream().filter(DecreeOrder::active).toList();
        if (view.tab.equals("reports")) return view.report == null ? List.of() : List.of(view.report);
        return view.orders;
    }

    public void paint(View view, double t) {
        Arrays.fill(argb, 0);
        view.hits = new ArrayList<>();
        List<DecreeOrder> rows = rows(view);
        boolean emergency = false;
        int waiting = 0;
        // The waiting count and emergency flag cover every offered order, whatever tab is shown.
        for (DecreeOrder o : view.orders) {
            if (!o.offered()) continue;
            waiting++;
            if (o.priority().equals("emergency")) emergency = true;
        }
        view.waiting = waiting;
        // The flare is on (0.6) during odd half-seconds, only while any offered order is an
        // emergency.
        view.flare = emergency ? Math.floor(t * 2) % 2 == 1 ? 0.6 : 0.0 : 0.0;
        // With no rows this gives max(0, -1) = 0, so sel stays 0 and is only used after the
        // emptiness check below.
        view.sel = Math.max(0, Math.min(view.sel, rows.size() - 1));
        // Pulls top back so the selection stays visible: 8 rows, sel 6, top 0 gives max(0, 6 - 4)
        // = 2, showing rows 2..6. With no rows it settles at 0.
        view.top = Math.max(Math.max(0, Math.min(Math.min(view.top, rows.size() - ROWS), view.sel)), view.sel - ROWS + 1);
        // Order matters: content covers the parchment, and the footer comes last so it uses the
        // keys chosen below.
        frame(view.flare);
        header(view);
        body();
        DecreeOrder sel = rows.isEmpty() ? null : rows.get(view.sel);
        view.keys = new String[]{"CLOSE", "OPEN"};
        if (view.page.equals("incoming")) {
            DecreeOrder o = null;
            // If several ids match, the last one wins.
            for (DecreeOrder x : view.orders)
                if (x.id().equals(view.incomingId)) o = x;
            if (o == null && !view.orders.isEmpty()) o = view.orders.getFirst();
            double age = t - view.incomingAt;
            // The opening snaps to sixths over 0.45 s: age 0.1 gives ceil(0.222 * 6) = 2, so 2/6;
            // a negative age gives 0 and nothing is drawn.
            garganta(Math.ceil(Math.min(1, Math.max(0, age) / 0.45) * 6) / 6.0, t);
            if (o != null && age > 0.45) {
                // The card rises out of the gape, eased in discrete steps.
                int w = 140, x0 = Math.round(FW / 2f - w / 2f);
                // After the gape is fully open, the card climbs from 20 px low to its rest in
                // thirds over 0.24 s.
                double step = Math.ceil(Math.min(1, (age - 0.45) / 0.24) * 3) / 3.0;
                int y0 = BODY_Y0 + 9 + (int) Math.round((1 - step) * 20);
                card(o, x0, y0, x0 + w, y0 + 128);
                // Priority plate on the card's top-right corner.
                Priority p = priority(o.priority());
                String label = p.plate().toUpperCase(Locale.ROOT);
                int pw = measure(label) + 12;
                // The plate ground is BLOOD for emergency, sand for urgent and dark otherwise;
                // only routine keeps a dark rim.
                int ground = o.priority().equals("emergency") ? BLOOD : (o.priority().equals("urgent") ? SAND[1] : BLACK[1]);
                int px = x0 + w - 6 - pw;
                rim(px, y0 - 7, px + pw, y0 + 6, o.priority().equals("routine") ? BLACK[3] : mix(ground, BONE[0], 0.35), mix(ground, BLACK[0], 0.4));
                fill(px + 2, y0 - 5, px + pw - 2, y0 + 4, ground);
                text(label, px + 6, y0 - 4, o.priority().equals("urgent") ? INK : BONE[0]);
            }
            // The incoming page always offers DECLINE and ACCEPT, even when there is no order to
            // show.
            view.keys = new String[]{"DECLINE", "ACCEPT"};
        } else {
            list(view, rows, t);
            // The reports tab shows the report card in place of the selected order's card.
            if (view.tab.equals("reports") && view.report != null) {
                reportCard(view.report, CARD_X0, CARD_Y0, CARD_X1, CARD_Y1, t, view.stampAt);
                view.keys = new String[]{"CLOSE", "DECREES"};
            } else if (sel != null) {
                card(sel, CARD_X0, CARD_Y0, CARD_X1, CARD_Y1);
                boolean tracked = sel.id().equals(view.tracked);
                // Accepted orders offer drop, shown as DROP? while the drop is armed, plus track;
                // others offer decline and accept. With no selection the keys stay CLOSE and OPEN.
                view.keys = sel.active() ? new String[]{sel.id().equals(view.armedDrop) ? "DROP?" : "DROP", tracked ? "TRACKED" : "TRACK"} : new String[]{"DECLINE", "ACCEPT"};
            }
        }
        footer(view);
    }

    /**
     * Searches newest first, so a region added later wins where regions overlap; returns null on a
     * miss. The hits come from the last paint.
     */
    public static @Nullable Hit hitAt(View view, int x, int y) {
        for (int i = view.hits.size() - 1; i >= 0; i--)
            if (view.hits.get(i).contains(x, y)) return view.hits.get(i);
        return null;
    }
}
