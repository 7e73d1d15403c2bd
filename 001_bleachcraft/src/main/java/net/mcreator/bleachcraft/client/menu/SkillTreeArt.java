/*
 * Paints the skill tree's pixel art into new NativeImage canvases: node orbs, the halos around
 * them, small completion badges, a banner crest and a green chroma-key field. Every painter writes
 * through a Plot from into(), so each pixel is composited with MenuPaint.over, and colours are RGB
 * int triples that argb() packs with an alpha chosen at draw time. Shading uses ordered dithering:
 * a value's fractional part is compared with the per-pixel threshold() to pick between two
 * neighbouring shades or alpha levels. Each factory method builds and returns a fresh image.
 */
package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;

/**
 * Skill-tree pixel art: node sprites, halos, badges, the completion crest
 * and a chroma-key backdrop, each painted into a {@link NativeImage}.
 */
final class SkillTreeArt {

    static final int D = 26;       // node diameter
    /**
     * The orb clips at metric distance R and the halo fills R to R + HALO, so with R 13 and HALO 7
     * both reach at most 20 from the centre of the SPRITE canvas.
     */
    static final int R = 13;       // node radius
    static final int HALO = 7;     // halo band width
    /**
     * The canvas centre is 26; a diamond halo reaches 20 / 0.8 = 25 along its axes, which still
     * fits inside the 52-pixel edge.
     */
    static final int SPRITE = 52;  // node-sprite canvas edge

    // shared palette
    static final int[] INK = {6, 7, 10};
    /**
     * Palette entries are RGB triples in 0 to 255; alpha is supplied separately when argb() packs
     * them.
     */
    static final int[] EDGE = {5, 6, 9};
    static final int[] PAPER = {246, 248, 251};
    static final int[] SILVER = {183, 190, 201};
    static final int[] REI = {125, 143, 214}; // reiatsu blue
    static final int[] DIM = {70, 77, 92};
    static final int[] ACCENT = {43, 82, 240};
    /**
     * Also the second of the four shades in green(), between a lighter and two darker greens.
     */
    static final int[] CHROMA = {0, 177, 64}; // green-screen

    private SkillTreeArt() {
    }

    /** A rect-painting closure over any canvas at a 1:1 mapping. */
    interface Plot {
        /**
         * x and y are the top-left pixel on the canvas, w and h the size, argb a packed colour.
         */
        void rect(int x, int y, int w, int h, int argb);
    }

    /**
     * Receives atan2 of the pixel-centre offset in radians; with y growing downward, positive
     * angles lie below the centre.
     */
    interface AngleTest {
        boolean keep(double angle);
    }

    /**
     * Each rect is painted one pixel at a time, so a rect costs w times h compositing calls.
     */
    static Plot into(NativeImage image) {
        return (x, y, w, h, argb) -> {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    MenuPaint.over(image, x + i, y + j, argb);
                }
            }
        };
    }

    // --- color helpers ---

    static int[] mix(int[] a, int[] b, float t) {
        // Per-channel linear blend with rounding and no clamping of t; mix({0,0,0}, {255,255,255},
        // 0.5f) gives 128 in each channel, since 127.5 rounds up.
        return new int[] {Math.round(a[0] + (b[0] - a[0]) * t), Math.round(a[1] + (b[1] - a[1]) * t),
                Math.round(a[2] + (b[2] - a[2]) * t)};
    }

    static int[] lighten(int[] c, float t) {
        return mix(c, new int[] {255, 255, 255}, t);
    }

    static int[] darken(int[] c, float t) {
        return mix(c, new int[] {0, 0, 0}, t);
    }

    static int argb(int[] c, float alpha) {
        // Alpha is clamped to 0 to 1 before scaling, so 0.86f becomes round(219.3) = 219 and
        // values above 1 become 255.
        return MenuPaint.argb(Math.round(MenuPaint.clamp01(alpha) * 255.0f), c[0], c[1], c[2]);
    }

    static float threshold(int x, int y) {
        return CharacterSelectRamps.threshold(x, y);
    }

    /** Quantizes a value into dithered levels. */
    static float level(float value, int levels, int x, int y) {
        return MenuPaint.dithered(value, levels, x, y);
    }

    static float smooth(float a, float b, float t) {
        // Smoothstep of t across a to b; for a 0, b 1 and t 0.25 it gives 0.0625 times 2.5 =
        // 0.15625.
        float x = MenuPaint.clamp01((t - a) / (b - a));
        return x * x * (3.0f - 2.0f * x);
    }

    // --- sprite drawing ---

    static float metric(boolean diamond, float dx, float dy) {
        // Diamonds use the L1 distance scaled by 0.8, so a diamond of metric 13 reaches 13 / 0.8 =
        // 16.25 pixels along each axis, while circles use Euclidean distance.
        return diamond ? (Math.abs(dx) + Math.abs(dy)) * 0.8f : (float) Math.hypot(dx, dy);
    }

    /** One pixel; nothing when alpha is zero or less. */
    static void dot(Plot p, int x, int y, int[] colour, float alpha) {
        if (alpha > 0) {
            p.rect(x, y, 1, 1, argb(colour, alpha));
        }
    }

    /** A Bresenham line. */
    static void line(
            Plot p, int x0, int y0, int x1, int y1, int[] colour, float alpha) {
        // Both endpoints are plotted; err tracks the error for the x step (dx) and the y step
        // (negative dy) together.
        int colourArgb = argb(colour, alpha);
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            p.rect(x0, y0, 1, 1, colourArgb);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            // From (0,0) to (2,1): dx 2, dy -1, err 1; the first step moves both x and y with err
            // ending at 2, the next moves only x, giving pixels (0,0), (1,1), (2,1).
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    static void ring(
            Plot p,
            int cx,
            int cy,
            float r,
            int[] colour,
            float alpha,
            AngleTest keep,
            float width) {
        // The square spans -reach up to reach - 1 and distances use pixel centres offset by 0.5,
        // so the ring is centred on the corner shared by pixels cx - 1 and cx.
        int reach = (int) Math.ceil(r + width);
        int colourArgb = argb(colour, alpha);
        for (int y = -reach; y < reach; y++) {
            for (int x = -reach; x < reach; x++) {
                double d = Math.hypot(x + 0.5, y + 0.5);
                // A pixel is kept only when its centre lies within half the width of radius r.
                if (Math.abs(d - r) > width / 2) {
                    continue;
                }
                if (keep != null && !keep.keep(Math.atan2(y + 0.5, x + 0.5))) {
                    continue;
                }
                p.rect(cx + x, cy + y, 1, 1, colourArgb);
            }
        }
    }

    /** Fills the band between inner and outer under the node metric. */
    static void shapeBand(
            Plot p,
            boolean diamond,
            int cx,
            int cy,
            float inner,
            float outer,
            int[] colour,
            float alpha,
            AngleTest keep) {
        // Under the diamond metric a pixel at metric outer can sit outer / 0.8 pixels away along
        // an axis, so the scan widens by that factor plus one pixel of margin.
        int reach = (int) Math.ceil(outer / (diamond ? 0.8f : 1.0f)) + 1;
        int colourArgb = argb(colour, alpha);
        for (int y = -reach; y < reach; y++) {
            for (int x = -reach; x < reach; x++) {
                float d = metric(diamond, x + 0.5f, y + 0.5f);
                // The band is half-open: pixels exactly at inner are skipped and those exactly at
                // outer are kept.
                if (d <= inner || d > outer) {
                    continue;
                }
                if (keep != null && !keep.keep(Math.atan2(y + 0.5, x + 0.5))) {
                    continue;
                }
                p.rect(cx + x, cy + y, 1, 1, colourArgb);
            }
        }
    }

    /** Stamps a character grid: '#' at full alpha, '+' at 45% of it. */
    static void icon(Plot p, String[] grid, int x, int y, int[] colour, float alpha) {
        // A null grid draws nothing; rows may differ in length, and characters other than '#' and
        // '+' stay transparent.
        if (grid == null) {
            return;
        }
        int full = argb(colour, alpha);
        int half = argb(colour, alpha * 0.45f);
        for (int j = 0; j < grid.length; j++) {
            String row = grid[j];
            for (int i = 0; i < row.length(); i++) {
                char ch = row.charAt(i);
                if (ch == '#') {
                    p.rect(x + i, y + j, 1, 1, full);
                }
                else if (ch == '+') {
                    p.rect(x + i, y + j, 1, 1, half);
                }
            }
        }
    }

    /**
     * One state's colours: outer and inner rim, three face shades from the lit side to the shaded
     * side, glow colour and strength, and the icon's colour and alpha.
     */
    private record Look(
            int[] rim,
            int[] rimInner,
            int[][] face,
            int[] glow,
            float glowStrength,
            int[] icon,
            float iconAlpha) {
    }

    /**
     * Any state other than "lit" or "ready" takes the dim default look, and a null state throws
     * NullPointerException from the string switch.
     */
    private static Look look(String state, int[] accent) {
        return switch (state) {
            case "lit" -> new Look(
                    lighten(accent, 0.50f),
                    accent,
                    new int[][] {
                            darken(accent, 0.58f),
                            darken(accent, 0.72f),
                            darken(accent, 0.84f)
                    },
                    accent,
                    0.60f,
                    PAPER,
                    1f);
            case "ready" -> new Look(
                    PAPER,
                    new int[] {196, 204, 218},
                    new int[][] {
                            { 238, 241, 246 },
                            { 214, 220, 230 },
                            { 184, 193, 208 }
                    },
                    lighten(accent, 0.55f),
                    0.45f,
                    new int[] {18, 22, 32},
                    1f);
            default -> new Look(
                    new int[] {72, 79, 94},
                    new int[] {44, 49, 60},
                    new int[][] {
                            { 32, 36, 47 },
                            { 22, 25, 33 },
                            { 13, 15, 21 }
                    },
                    mix(new int[] {46, 51, 63}, accent, 0.35f),
                    0.50f,
                    new int[] {116, 124, 140},
                    0.80f);
        };
    }

    /**
     * A node sprite centred on the canvas: dark edge, two-tone rim, a dithered
     * three-shade face with an inner glow, and the icon in the middle.
     */
    static NativeImage orb(boolean diamond, String state, int[] accent, String[] glyphGrid,
            boolean special) {
        // Each pixel is classed by its metric distance d from the canvas centre: outside R nothing
        // is drawn, (R-1, R] is the edge, (R-3, R-1] the rim and everything inside the face.
        NativeImage img = new NativeImage(SPRITE, SPRITE, true);
        Plot p = into(img);
        Look l = look(state, accent);
        float c = SPRITE / 2f;
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                float dx = x + 0.5f - c, dy = y + 0.5f - c;
                float d = metric(diamond, dx, dy);
                if (d > R) {
                    continue;
                }
                if (d > R - 1) {
                    dot(p, x, y, EDGE, 1f);
                    continue;
                }
                if (d > R - 3) {
                    // atan2 plus pi maps the angle onto 0 to 2 pi, which scales to a segment index
                    // 0 to 35; odd indices are darkened, giving 18 dark segments.
                    if (special) {
                        // every other of 36 segments around the rim is darkened
                        int around = (int) Math.floor((Math.atan2(dy, dx) + Math.PI)
                                / (2 * Math.PI) * 36);
                        if (around % 2 != 0) {
                            dot(p, x, y, new int[] {30, 34, 44}, 1f);
                            continue;
                        }
                    }
                    // The outer rim pixel, (R-2, R-1], takes rim and the inner one takes rimInner.
                    dot(p, x, y, d > R - 2 ? l.rim : l.rimInner, 1f);
                    continue;
                }
                // t runs diagonally from 0 at the top-left to 2 at the bottom-right; at t 1.3 low
                // is 1 and the pixel uses face[2] when the threshold is below 0.3, otherwise
                // face[1].
                float t = MenuPaint.clamp01((dx + dy) / 29.9f + 0.5f) * 2.0f;
                int low = Math.min(1, (int) Math.floor(t));
                int levelIndex = Math.min(2, low + (t - low > threshold(x, y) ? 1 : 0));
                int[] color = l.face[levelIndex];
                // bloom is 0 out to d = R - 8 = 5 and rises to glowStrength at d = 10; at d 7.5
                // for a lit node it is 0.5 times 0.60 = 0.30.
                float bloom = MenuPaint.clamp01((d - (R - 8)) / 5f) * l.glowStrength;
                // The threshold is sampled at shifted coordinates so the glow pattern does not
                // line up with the face dither.
                if (bloom > threshold(x * 3 + 1, y * 5 + 2)) {
                    color = mix(color, l.glow, 0.55f);
                }
                dot(p, x, y, color, 1f);
            }
        }
        // The icon's top-left sits at (18, 18), eight pixels up and left of the centre; special
        // nodes draw it at 60% of the look's alpha.
        icon(p, glyphGrid, (int) c - 8, (int) c - 8, l.icon,
                l.iconAlpha * (special ? 0.6f : 1f));
        return img;
    }

    /** A dithered glow band just outside the node's edge. */
    static NativeImage halo(boolean diamond, int[] accent) {
        NativeImage img = new NativeImage(SPRITE, SPRITE, true);
        Plot p = into(img);
        float c = SPRITE / 2f;
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                float d = metric(diamond, x + 0.5f - c, y + 0.5f - c);
                if (d <= R || d > R + HALO) {
                    continue;
                }
                // Intensity falls from 0.75 at the edge to 0 at R + HALO; halfway out it is 0.5 to
                // the power 1.6, about 0.33, times 0.75, about 0.25, then dithered into four
                // levels.
                float intensity = (float) Math.pow(1 - (d - R) / HALO, 1.6) * 0.75f;
                dot(p, x, y, accent, level(intensity, 4, x, y));
            }
        }
        return img;
    }

    // --- completion badges ---

    private static String[] badgeGlyph(String kind) {
        // Each glyph has five rows of equal width, three or five columns; an unknown kind gets a
        // blank three-column glyph.
        return switch (kind) {
            case "check" -> new String[] {"....#", "...##", "#.##.", "###..", ".#..."};
            case "lock" -> new String[] {".###.", ".#.#.", "#####", "##.##", "#####"};
            case "S" -> new String[] {".##", "#..", ".#.", "..#", "##."};
            case "hourglass" -> new String[] {"#####", ".#.#.", "..#..", ".#.#.", "#####"};
            case "1" -> new String[] {".#.", "##.", ".#.", ".#.", "###"};
            case "2" -> new String[] {"##.", "..#", ".#.", "#..", "###"};
            case "3" -> new String[] {"##.", "..#", ".#.", "..#", "##."};
            case "4" -> new String[] {"#.#", "#.#", "###", "..#", "..#"};
            case "5" -> new String[] {"###", "#..", "##.", "..#", "##."};
            default -> new String[] {"...", "...", "...", "...", "..."};
        };
    }

    /** A 10px disc with a rim, one glyph per kind. */
    static NativeImage badge(String kind, int[] rim) {
        NativeImage img = new NativeImage(10, 10, true);
        Plot p = into(img);
        for (int y = -5; y < 5; y++) {
            for (int x = -5; x < 5; x++) {
                // Pixel centres give a disc centred on the canvas middle; centres farther than 4
                // form a one-pixel rim ring and the rest is INK.
                double d = Math.hypot(x + 0.5, y + 0.5);
                if (d > 5) {
                    continue;
                }
                dot(p, x + 5, y + 5, d > 4 ? rim : INK, 1f);
            }
        }
        String[] glyph = badgeGlyph(kind);
        int w = glyph[0].length();
        // Centres the glyph horizontally: width 5 gives left 2 and columns 2 to 6, width 3 gives
        // left 3 and columns 3 to 5; rows run from 2 to 6.
        int left = 5 - (int) Math.ceil(w / 2.0);
        for (int j = 0; j < glyph.length; j++) {
            for (int i = 0; i < w; i++) {
                if (glyph[j].charAt(i) == '#') {
                    dot(p, left + i, 2 + j, PAPER, 1f);
                }
            }
        }
        return img;
    }

    // --- the crest ---

    /**
     * A downward-pointing banner scaled by {@code k}: dithered ink fill, paper
     * and silver outer edges, reiatsu inner edges, fading side streamers, the
     * seal icon and an accent mark below the tip.
     */
    static NativeImage crest(float k, String[] sealIcon) {
        // At k = 1, half is 44, tip 62, the canvas 176 by 70 and cx 88; the extra 88 columns leave
        // 44 on each side for the streamers.
        int half = Math.round(44.0f * k);
        int tip = Math.round(62.0f * k);
        int w = half * 2 + 88;
        int h = tip + 8;
        NativeImage img = new NativeImage(w, h, true);
        Plot p = into(img);
        int cx = w / 2;
        for (int y = 0; y < tip; y++) {
            // The half-width shrinks linearly to zero at the tip, and the fill stops a pixel short
            // of each slanted side so the outlines sit on the border.
            float hw = half * (1.0f - (float) y / tip);
            for (int x = (int) Math.floor(cx - hw); x < (int) Math.ceil(cx + hw); x++) {
                if (Math.abs(x + 0.5f - cx) > hw - 1.0f) {
                    continue;
                }
                float lift = level(0.35f * (1.0f - (float) y / tip), 3, x, y);
                dot(p, x, y, mix(INK, REI, lift * 0.5f), 0.86f);
            }
        }
        line(p, cx - half, 0, cx - 1, tip, PAPER, 0.95f);
        // The right edge starts at cx + half - 1 and ends at cx so it mirrors the left edge about
        // the line between pixels cx - 1 and cx.
        line(p, cx + half - 1, 0, cx, tip, PAPER, 0.95f);
        line(p, cx - half + 3, 0, cx - 1, tip - 5, SILVER, 0.55f);
        line(p, cx + half - 4, 0, cx, tip - 5, SILVER, 0.55f);
        // At k = 1 the left inner edge runs from (66, 19) to (87, 52).
        int inner = Math.round(19.0f * k);
        int innerHalf = Math.round(22.0f * k);
        int innerTip = Math.round(52.0f * k);
        line(p, cx - innerHalf, inner, cx - 1, innerTip, REI, 0.9f);
        line(p, cx + innerHalf - 1, inner, cx, innerTip, REI, 0.9f);
        // top edge, left open in the middle
        for (int x = cx - half - 2; x < cx + half + 2; x++) {
            if (Math.abs(x + 0.5f - cx) < half - 10) {
                continue;
            }
            dot(p, x, 0, PAPER, 0.9f);
        }
        // streamers trailing out from both shoulders
        for (int i = 0; i < 40; i++) {
            float a = level(0.85f * (1.0f - i / 40.0f), 4, i, 3);
            dot(p, cx - half - 3 - i, 2 + i / 5, PAPER, a);
            dot(p, cx + half + 2 + i, 2 + i / 5, PAPER, a);
            if (i < 30) {
                float b = level(0.6f * (1.0f - i / 30.0f), 4, i, 9);
                dot(p, cx - half - 1 - i, 6 + i / 3, REI, b);
                dot(p, cx + half + i, 6 + i / 3, REI, b);
            }
        }
        icon(p, sealIcon, cx - 8, Math.round(25.0f * k), PAPER, 1f);
        // A 2 by 2 accent square two rows below the tip; the canvas height of tip + 8 leaves room
        // for it.
        dot(p, cx - 1, tip + 2, ACCENT, 1f);
        dot(p, cx, tip + 2, ACCENT, 1f);
        dot(p, cx - 1, tip + 3, ACCENT, 1f);
        dot(p, cx, tip + 3, ACCENT, 1f);
        return img;
    }

    // --- chroma-key backdrop ---

    /** A dithered green-screen field with darker tracking crosses. */
    static NativeImage green(int w, int h) {
        // The canvas is at least 1 by 1, but the loops use w and h as given, so a zero or negative
        // size yields a blank one-pixel image.
        NativeImage img = new NativeImage(Math.max(1, w), Math.max(1, h), true);
        Plot p = into(img);
        int[][] shades = {{0, 186, 68}, CHROMA, {0, 164, 59}, {0, 150, 54}};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x + 0.5f) / w - 0.5f;
                // The falloff focus sits at 42% of the height, and the distance is stretched
                // vertically more than horizontally, giving an elliptical gradient.
                float dy = (y + 0.5f) / h - 0.42f;
                // fall grows from 0 at the focus to 3 once the scaled distance reaches 0.625, and
                // then selects one of the four shades with dithering between neighbours.
                float fall = MenuPaint.clamp01((float) Math.hypot(dx * 1.1f, dy * 1.4f) * 1.6f) * 3.0f;
                int low = Math.min(2, (int) Math.floor(fall));
                dot(p, x, y, shades[low + (fall - low > threshold(x, y) ? 1 : 0)], 1f);
            }
        }
        int[] mark = {0, 112, 42};
        for (int j = 1; j <= 3; j++) {
            for (int i = 1; i <= 4; i++) {
                // Crosses sit on a 4 by 3 grid at fifths of the width and quarters of the height;
                // at 100 by 80 they fall at x 20, 40, 60, 80 and y 20, 40, 60, each with two-pixel
                // arms.
                int x = Math.round(w * i / 5.0f);
                int y = Math.round(h * j / 4.0f);
                // the two middle crosses of the middle row are left out
                if (i < 2 || i > 3 || j != 2) {
                    line(p, x - 2, y, x + 2, y, mark, 1f);
                    line(p, x, y - 2, x, y + 2, mark, 1f);
                }
            }
        }
        return img;
    }
}
