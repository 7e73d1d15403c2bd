package net.mcreator.bleachcraft.client.party;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Dithered pixel art for the party UI.
 *
 * Everything is painted per pixel into small ARGB tiles ({@link Tex}), which are
 * then composited onto one another.
 */
final class PartyArt {

    /** The palette. */
    static final int INK       = 0x06070A, // the text / frame colour
                     FIELD     = 0x0B0D14, // near-black with a hint of blue, the card body
                     PAPER     = 0xF6F8FB, // bright highlight / emblem fill
                     SILVER    = 0xB7BEC9, // fine rules
                     SILVER_DIM = 0x8BA0A0 & 0 | 0x8B93A0, // fainter rules
                     DIM       = 0x5A616E, // faded marks / dashed frames
                     OFF       = 0xEEF1F5, // near-white
                     GOLD      = 0xFFC45C, // framing gold
                     GOLD_DARK = 0x966828, // the darker gold of the brackets
                     GOLD_LIT  = 0xFFE6AA, // light gold highlight
                     GREEN     = 0x60D680, // affirmative
                     RED       = 0xEC545C, // warnings
                     BLUE      = 0x2B52F0, // blue accent
                     BLUE_LIGHT = 0x96B0FF; // light blue accent

    /** The orb's interior colour, which follows the race. */
    static int orb(String race) {
        // Goes through race(), so null and unknown ids get the default colour.
        return switch (race(race)) {
            case "shini" -> 0x704AC4;
            case "quincy" -> 0x3C80D2;
            case "hollow" -> 0x96223E;
            default -> 0x567860;
        };
    }

    /** Its highlight colour. */
    static int orbLight(String race) {
        return switch (race(race)) {
            case "shini" -> 0xD2B6FF;
            case "quincy" -> 0xD2ECFF;
            case "hollow" -> 0xFFBAC6;
            default -> 0xD6ECD6;
        };
    }

    /** Normalises a race id; anything unknown (or null) is "human". */
    static String race(String race) {
        // A switch on a null String throws, so null is mapped first. Known ids come back as given,
        // so the result is always one of the four ids.
        return switch (race == null ? "human" : race) {
            case "shini", "quincy", "hollow" -> race;
            default -> "human";
        };
    }

    private PartyArt() {}

    /**
     * Channel-wise linear blend: t = 0 gives a, t = 1 gives b, and any alpha byte is dropped. For
     * example mix(0x000000, 0xFFFFFF, 0.5) gives 0x808080, as 127.5 rounds up.
     */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * t is the share taken away towards black: darken(c, 0.60) keeps 40% of each channel, so
     * 0x704AC4 becomes 0x2D1E4E.
     */
    static int darken(int c, double t) {
        return mix(c, 0x000000, t);
    }

    static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * A stable noise threshold in [0,1), a pure function of position. Driving the
     * dither with static noise (rather than an ordered/Bayer matrix) keeps the
     * pattern from showing a regular grid.
     */
    static double threshold(double x, double y) {
        double v = Math.sin(x * 12.9898 + y * 78.2330) * 43758.5453;
        // v - floor(v) rather than a cast keeps the result in [0,1) when the sine is negative.
        return v - Math.floor(v);
    }

    /**
     * Quantise a 0..1 value to one of {@code n} dither levels, rounding up or down
     * per pixel according to the noise threshold.
     */
    static double level(double v, int n, int x, int y) {
        // With n = 5, v = 0.5 gives s = 2.5: texels whose threshold is below 0.5 round up to 3/5,
        // the rest down to 2/5. v = 1 gives exactly 5, whose fraction is 0, so it never rounds up.
        double s = clamp01(v) * n;
        int w = (int) Math.floor(s);
        return Math.min(n, w + ((s - w) > threshold(x, y) ? 1 : 0)) / (double) n;
    }

    /** A small ARGB tile drawn onto, then composited into a bigger one. */
    static final class Tex {
        final int ox, oy, w, h;
        final int[] argb;

        Tex(int ox, int oy, int w, int h) {
            this.ox = ox;
            this.oy = oy;
            // A zero or negative size gives a 1×1 tile rather than an empty array; loops must use
            // the clamped w and h.
            this.w = Math.max(1, w);
            this.h = Math.max(1, h);
            this.argb = new int[this.w * this.h];
        }

        /** Source-over blend, with the source alpha clamped to 1 first. */
        void dot(int x, int y, int rgb, double a) {
            // Coordinates are in the parent's space; ox and oy shift them into the tile. Points
            // outside and non-positive alpha are dropped.
            x -= ox;
            y -= oy;
            if (x < 0 || y < 0 || x >= w || y >= h || a <= 0) return;
            int i = y * w + x, d = argb[i];
            // Non-premultiplied source-over: the destination weighs its alpha times what the
            // source leaves, and colours are divided by the combined alpha o, which is never zero
            // since sa is positive. Half alpha over an opaque texel gives o = 1 and the midpoint
            // colour; over a transparent one the source colour comes through unchanged.
            double sa = Math.min(1.0, a), da = ((d >>> 24) / 255.0) * (1 - sa), o = sa + da;
            int r = (int) Math.round((((rgb >> 16) & 0xFF) * sa + ((d >> 16) & 0xFF) * da) / o);
            int g = (int) Math.round((((rgb >> 8) & 0xFF) * sa + ((d >> 8) & 0xFF) * da) / o);
            int b = (int) Math.round(((rgb & 0xFF) * sa + (d & 0xFF) * da) / o);
            argb[i] = ((int) Math.round(o * 255) << 24) | (r << 16) | (g << 8) | b;
        }

        void rect(int x, int y, int rw, int rh, int rgb, double a) {
            // Clipped to the tile before looping; a zero or negative width or height draws
            // nothing.
            int x0 = Math.max(x, ox), y0 = Math.max(y, oy);
            int x1 = Math.min(x + rw, ox + w), y1 = Math.min(y + rh, oy + h);
            for (int yy = y0; yy < y1; yy++)
                for (int xx = x0; xx < x1; xx++) dot(xx, yy, rgb, a);
        }

        void blit(Tex src, int x, int y, double alpha) {
            // src's own ox and oy are ignored; x and y place its top-left corner. Each texel's
            // alpha is scaled by alpha.
            if (src == null || alpha <= 0) return;
            for (int yy = 0; yy < src.h; yy++)
                for (int xx = 0; xx < src.w; xx++) {
                    int p = src.argb[yy * src.w + xx], a = p >>> 24;
                    if (a == 0) continue;
                    dot(x + xx, y + yy, p & 0xFFFFFF, (a / 255.0) * alpha);
                }
        }
    }

    // ── the card ────────────────────────────────────────────────────────────

    /** A field sampled per pixel; {@link #ditherField} turns it into dither. */
    interface Field {
        double at(int x, int y);
    }

    /** A field reduced to layered dither of a single colour. */
    static Tex ditherField(int w, int h, int rgb, int levels, Field field) {
        Tex t = new Tex(0, 0, w, h);
        for (int y = 0; y < t.h; y++)
            for (int x = 0; x < t.w; x++) {
                double v = clamp01(field.at(x, y)) * levels;
                int wv = (int) Math.floor(v);
                int lv = Math.min(levels, wv + ((v - wv) > threshold(x, y) ? 1 : 0));
                // The level goes into alpha, not colour: with 8 levels, level 4 gives alpha 128.
                // Level-0 texels stay fully transparent.
                if (lv > 0) t.argb[y * t.w + x] = ((int) Math.round(lv / (double) levels * 255) << 24) | rgb;
            }
        return t;
    }

    /** A dithered shade drawn in {@link #INK}, denser towards the edges than in the middle. */
    static Tex shade(int w, int h, double a) {
        return ditherField(w, h, INK, 8, (x, y) -> {
            // u and v run from -1 to 1. At the centre the density is 0.62a; at a corner hypot(0.8,
            // 1) ≈ 1.28, giving about 0.91a.
            double u = (x / (double) w) * 2 - 1, v = (y / (double) h) * 2 - 1;
            // A base density plus a radial term that grows outside a small central disc.
            return a * (0.62 + 0.30 * clamp01(Math.hypot(u * 0.8, v) - 0.30));
        });
    }

    // ── the race emblems ────────────────────────────────────────────────────

    private static final Map<String, Tex> EMBLEMS = new HashMap<>();

    /**
     * Loads a race emblem, cached by path: the 48 px party file for large sizes,
     * otherwise the travel page's file. Null for humans or unreadable files.
     */
    static Tex emblem(String race, int size) {
        String r = race(race);
        if (r.equals("human")) return null; // humans have no emblem
        // Sizes of 48 and up take the 48 px party file; anything smaller takes the travel file,
        // including the 32 that emblemAt asks for. The cache is keyed by path, so both files of
        // one race are kept apart.
        String path = size >= 48
            ? "textures/gui/party/emblem_" + r + "_48.png"
            : "textures/gui/travel/emblem_" + r + ".png";
        // Failed and missing files are cached as null too. Testing containsKey rather than get
        // keeps each path from being read more than once.
        if (EMBLEMS.containsKey(path)) return EMBLEMS.get(path);
        Tex t = null;
        Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path);
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
            if (res.isPresent())
                try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                    t = new Tex(0, 0, img.getWidth(), img.getHeight());
                    for (int y = 0; y < t.h; y++)
                        for (int x = 0; x < t.w; x++) t.argb[y * t.w + x] = img.getPixel(x, y);
                }
        } catch (Exception exception) {
            BleachcraftMod.LOGGER.warn("Could not read the party emblem {}.", id, exception);
        }
        EMBLEMS.put(path, t);
        return t;
    }

    /** A shaded race orb with a dark rim and the race emblem centred on it. */
    static Tex fineOrb(String race, int es) {
        // For es = 48: r = 32, the tile is 68 wide and c0 is 34, leaving two texels for the frame
        // rings.
        int r = (int) Math.round(es * 0.66), size = 2 * r + 4, c0 = r + 2;
        Tex t = new Tex(0, 0, size, size);
        int orb = orb(race);                // the field's colour, so the frame can match it
        int light = orbLight(race);
        for (int y = -r - 2; y < r + 2; y++)
            for (int x = -r - 2; x < r + 2; x++) {
                // Sampling at texel centres makes the disc symmetric about the corner at c0.
                double d = Math.hypot(x + 0.5, y + 0.5);
                if (d > r + 2) continue;
                int c;
                if (d > r) {
                    // The frame: ink on the outermost ring, a darkened orb colour inside it.
                    c = d > r + 1 ? INK : darken(orb, 0.60);
                } else {
                    // The glow peaks 0.38r up and left of the centre and reaches 0 at 1.7r from
                    // that point.
                    double glow = clamp01(1 - Math.hypot(x + r * 0.38, y + r * 0.38) / (r * 1.7));
                    c = mix(darken(orb, 0.40), light, level(0.85 * glow, 5, x + 40, y + 40));
                }
                t.dot(c0 + x, c0 + y, c, 1);
            }
        Tex em = emblem(race, es);
        // An even-sized emblem lines up exactly with the disc; an odd one sits half a texel right
        // and down.
        if (em != null) t.blit(em, c0 - em.w / 2, c0 - em.h / 2, 1);
        return t;
    }

    // The Shinigami mark as a small hand-drawn stencil.
    private static final String[] SHINI_SMALL = {
        "........#........",
        ".......###.......",
        "...#...#.#...#...",
        "..##..#...#..##..",
        ".#.#..#...#..#.#.",
        ".#..#.#...#.#..#.",
        ".#...#.....#...#.",
        "#...#########...#",
        "#..###########..#",
        "#..##..###..##..#",
        "#..##..###..##..#",
        ".#.#####.#####.#.",
        ".#..####.####..#.",
        "..#..#######..#..",
        "..#..#.#.#.#..#..",
        "...#.........#...",
        "....##.....##....",
        "......#####......",
    };

    private static Tex shiniSmall() {
        int w = SHINI_SMALL[0].length(), h = SHINI_SMALL.length;
        boolean[] on = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) on[y * w + x] = SHINI_SMALL[y].charAt(x) == '#';
        // One texel wider and taller than the stencil to hold the shadow offset by (1, 1). Every
        // row must be as long as the first.
        Tex t = new Tex(0, 0, w + 1, h + 1);
        int shadow = darken(orb("shini"), 0.70);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) if (at(on, w, h, x, y) && !at(on, w, h, x + 1, y + 1)) t.dot(x + 1, y + 1, shadow, 0.7);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!at(on, w, h, x, y)) continue;
                // Cells inside a horizontal or vertical run are plain; thin strokes get tinted.
                boolean solid = at(on, w, h, x - 1, y) && at(on, w, h, x + 1, y) || at(on, w, h, x, y - 1) && at(on, w, h, x, y + 1);
                t.dot(x, y, solid ? PAPER : mix(PAPER, orbLight("shini"), 0.30), 1);
            }
        return t;
    }

    /**
     * Cells outside the grid read as empty, so border cells count as edges.
     */
    private static boolean at(boolean[] on, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && on[y * w + x];
    }

    /** Downsamples the emblem to an n×n silhouette: a cell is on when enough of its
     *  source pixels are opaque and bright. */
    private static Tex emblemAt(String race, int n) {
        Tex src = emblem(race, 32);
        Tex t = new Tex(0, 0, n + 1, n + 1);
        // With no emblem or n ≤ 0 this returns a blank tile, at least 1×1 through the Tex clamp.
        if (src == null || n <= 0) return t;
        int sn = src.w;
        // f is source texels per cell. With a 32-texel source and n = 6, f ≈ 5.33 and cell 1 reads
        // texels 5 to 10; floor and ceil let neighbouring cells share border texels.
        double f = sn / (double) n;
        boolean[] on = new boolean[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int hit = 0, all = 0;
                for (int sy = (int) Math.floor(y * f); sy < Math.ceil((y + 1) * f) && sy < src.h; sy++)
                    for (int sx = (int) Math.floor(x * f); sx < Math.ceil((x + 1) * f) && sx < sn; sx++) {
                        all++;
                        int p = src.argb[sy * sn + sx];
                        // A channel sum above 420 is an average above 140. The texel also needs
                        // alpha above 128, and a cell is on when at least 45% of its texels pass.
                        boolean bright = (p >> 16 & 255) + (p >> 8 & 255) + (p & 255) > 420;
                        if (p >>> 24 > 128 && bright) hit++;
                    }
                on[y * n + x] = all > 0 && hit / (double) all >= 0.45;
            }
        int shadow = darken(orb(race), 0.70);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) if (at(on, n, n, x, y) && !at(on, n, n, x + 1, y + 1)) t.dot(x + 1, y + 1, shadow, 0.7);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                if (!at(on, n, n, x, y)) continue;
                // Unlike the hand stencil, border cells of the silhouette are tinted here and the
                // interior stays plain.
                boolean edge = !at(on, n, n, x - 1, y) || !at(on, n, n, x + 1, y) || !at(on, n, n, x, y - 1) || !at(on, n, n, x, y + 1);
                t.dot(x, y, edge ? mix(PAPER, orbLight(race), 0.35) : PAPER, 1);
            }
        return t;
    }

    /** A small texel-sized race orb with an ink rim and a stencilled emblem. */
    static Tex texelOrb(String race, int r) {
        r = Math.max(2, r);
        // For r = 4 the tile is 10 wide with its centre at 5, and one ink ring lies outside the
        // disc.
        int size = 2 * r + 2, c0 = r + 1;
        Tex t = new Tex(0, 0, size, size);
        int orb = orb(race), light = orbLight(race);
        for (int y = -r - 1; y <= r; y++)
            for (int x = -r - 1; x <= r; x++) {
                double d = Math.hypot(x + 0.5, y + 0.5);
                if (d > r + 1) continue;
                int c;
                if (d > r) {
                    c = INK;
                } else {
                    double glow = clamp01(1 - Math.hypot(x + r * 0.38, y + r * 0.38) / (r * 1.7));
                    c = mix(darken(orb, 0.40), light, level(0.85 * glow, 5, x + 40, y + 40));
                }
                t.dot(c0 + x, c0 + y, c, 1);
            }
        String k = race(race);
        if (!k.equals("human")) {
            // Centre the emblem on the orb, rounding its offset to the nearest texel.
            Tex em = k.equals("shini") ? shiniSmall() : emblemAt(k, (int) Math.round(r * 1.5));
            // For r = 4 the downsampled emblem has n = 6, a 7-wide tile, so ex = 2. Math.round
            // rounds halves up (-3.5 gives -3); texels beyond the orb tile are clipped by dot.
            double ex = c0 - (em.w - 1) / 2.0, ey = c0 - (em.h - 1) / 2.0;
            t.blit(em, (int) Math.round(ex), (int) Math.round(ey), 1);
        }
        return t;
    }


    // ── the stencil icons ───────────────────────────────────────────────────
    // Each glyph is a grid of cells; '#' marks a filled texel.

    /** A crown. */
    static final String[] CROWN = {
        "#..#..#", "#.###.#", "#######", "#######", ".#####.",
    };

    static final String[] TICK = {
        "......#", ".....##", "#...##.", "##.##..", ".###...", "..#....",
    };
    static final String[] CROSS = {
        "#....#", "##..##", ".####.", ".####.", "##..##", "#....#",
    };
    static final String[] UP = {
        "..##..", ".####.", "######", "..##..", "..##..", "..##..",
    };
    static final String[] PLUS = {
        "..##..", "..##..", "######", "######", "..##..", "..##..",
    };
    static final String[] CLOCK = {
        ".####.", "#..#.#", "#..#.#", "#..###", "#....#", ".####.",
    };
    static final String[] LOCK = {
        ".###.", "#...#", "#...#", "#####", "##.##", "#####",
    };

    /** A panel's recipe: frame colours, ground densities, an optional tint wash and a cache key. */
    record Style(int rim, int lit, int shade, double top, double foot, int tint, double tintA,
                 String key) {
        static Style of(int rim, int lit, int shade, double top, double foot, String key) {
            // tint -1 marks no wash. card only washes when tint is non-negative and tintA
            // positive, so a tint must be a 24-bit RGB value.
            return new Style(rim, lit, shade, top, foot, -1, 0, key);
        }
    }

    /**
     * Paints onto the current tile and keeps a running hash of every draw call, so a
     * caller can tell whether a frame differs from the last one. With no tile set, only
     * the hash is updated.
     */
    static final class Painter {
        Tex t;
        long hash;
        private final Map<String, Tex> cache;

        Painter(Map<String, Tex> cache) { this.cache = cache; }

        /**
         * The 64-bit FNV offset basis; resetting here means the hash only covers calls since the
         * last begin.
         */
        void begin(Tex tex) { t = tex; hash = 1469598103934665603L; }

        private void key(double... values) {
            // FNV-style mixing of the raw double bits with the 64-bit FNV prime. The hash follows
            // the arguments, not the pixels, so a change to cached tiles or to the drawing code
            // leaves it the same.
            for (double v : values) hash = (hash ^ Double.doubleToLongBits(v)) * 1099511628211L;
        }

        private void key(String s) { hash = (hash ^ s.hashCode()) * 1099511628211L; }

        void rect(double x, double y, double w, double h, int c, double a) {
            // Each kind of call leads with its own tag, 1.0 to 13.0, so two different calls with
            // equal arguments still hash differently.
            key(1.0, x, y, w, h, c, a);
            if (t != null) t.rect(r(x), r(y), r(w), r(h), c, a);
        }

        void dot(double x, double y, int c, double a) {
            key(2.0, x, y, c, a);
            if (t != null) t.dot(r(x), r(y), c, a);
        }

        /**
         * Halves round up: 2.5 gives 3, -2.5 gives -2.
         */
        private static int r(double v) { return (int) Math.round(v); }

        /** A vertical dither gradient of {@link #INK} from {@code top} to {@code foot}, cached by key and size. */
        private Tex ground(int w, int h, double top, double foot, String key) {
            // Every argument is in the key since the tile depends on all of them. Dividing by h -
            // 1 puts top on the first row and foot on the last; max(1, …) covers h = 1.
            return cache.computeIfAbsent("g|" + key + "|" + w + "|" + h + "|" + top + "|" + foot,
                k -> PartyArt.ditherField(w, h, INK, 6,
                    (x, y) -> top + (foot - top) * PartyArt.clamp01(y / (double) Math.max(1, h - 1))));
        }

        /** A framed card: body, dithered ground, optional tint wash, ink outline with
         *  clipped corners, and rim / highlight / shade lines. */
        void card(double fx, double fy, double fw, double fh, Style s, double alpha) {
            key(3.0, fx, fy, fw, fh, s.rim(), s.lit(), s.shade(), s.top(), s.foot(), s.tint(), s.tintA(), alpha);
            key(s.key());
            if (t == null) return;
            int x = r(fx), y = r(fy), w = r(fw), h = r(fh);
            // Too small to hold a frame.
            if (w < 6 || h < 6) return;
            Tex tx = t;
            // Body, ground and wash go down first so the frame lines paint over them.
            tx.rect(x + 2, y + 2, w - 4, h - 4, PartyArt.FIELD, 0.92 * alpha);
            tx.blit(ground(w - 4, h - 4, s.top(), s.foot(), s.key()), x + 2, y + 2, alpha);
            if (s.tint() >= 0 && s.tintA() > 0) {
                // A tinted wash fading out to the right and downwards from the left edge.
                int tint = s.tint();
                double ta = s.tintA();
                // The wash is always 40 texels wide, so only h, which sets its height, joins the
                // key.
                Tex wash = cache.computeIfAbsent("w|" + tint + "|" + h + "|" + ta,
                    k -> PartyArt.ditherField(40, h - 4, tint, 5,
                        (xx, yy) -> ta * 0.4 * (1.0 - xx / 40.0) * (1.0 - 0.6 * yy / h)));
                tx.blit(wash, x + 2, y + 2, alpha);
            }
            // The outline sides stop two texels short of each corner; the diagonal dots below
            // close the gap.
            tx.rect(x + 2, y, w - 4, 1, INK, alpha);
            tx.rect(x + 2, y + h - 1, w - 4, 1, INK, alpha);
            tx.rect(x, y + 2, 1, h - 4, INK, alpha);
            tx.rect(x + w - 1, y + 2, 1, h - 4, INK, alpha);
            // The clipped corners.
            tx.dot(x + 1, y + 1, INK, alpha);
            tx.dot(x + w - 2, y + 1, INK, alpha);
            tx.dot(x + 1, y + h - 2, INK, alpha);
            tx.dot(x + w - 2, y + h - 2, INK, alpha);
            // A highlight above, a rim down the sides, a shade and a band below.
            tx.rect(x + 2, y + 1, w - 4, 1, s.lit (), 0.95 * alpha);
            tx.rect(x + 2, y + 2, w - 4, 1, s.rim (), 0.85 * alpha);
            tx.rect(x + 1, y + 2, 1, h - 4, s.rim (), 0.85 * alpha);
            tx.rect(x + 2, y + 3, 1, h - 6, s.rim (), 0.55 * alpha);
            tx.rect(x + w - 2, y + 2, 1, h - 4, s.rim (), 0.75 * alpha);
            tx.rect(x + w - 3, y + 3, 1, h - 6, s.shade(), 0.50 * alpha);
            tx.rect(x + 2, y + h - 2, w - 4, 1, s.shade(), 0.90 * alpha);
            tx.rect(x + 2, y + h - 3, w - 4, 1, INK, 0.50 * alpha);
        }

        /** A filled diamond of radius {@code rr}, outlined in {@code edge}. */
        void diamond(int cx, int cy, int rr, int c, int edge, double a) {
            key(4.0, cx, cy, rr, c, edge, a);
            if (t == null) return;
            // Cells within Manhattan distance rr; those exactly at rr take the edge colour. rr = 5
            // covers 61 cells, 20 of them edge.
            for (int dy = -rr; dy <= rr; dy++)
                for (int dx = -rr + Math.abs(dy); dx <= rr - Math.abs(dy); dx++)
                    t.dot(cx + dx, cy + dy, Math.abs(dx) + Math.abs(dy) == rr ? edge : c, a);
        }

        /**
         * Gold corner brackets with a diamond on each corner and on the middle of the
         * left and right edges.
         */
        void brackets(int x, int y, int w, int h, double a) {
            key(5.0, x, y, w, h, a);
            if (t == null) return;
            // Each entry is a corner plus the direction pointing into the rectangle, so one loop
            // draws all four brackets mirrored.
            int[][] corners = {{x, y, 1, 1}, {x + w - 1, y, -1, 1},
                               {x, y + h - 1, 1, -1}, {x + w - 1, y + h - 1, -1, -1}};
            for (int[] k : corners) {
                int cx = k[0], cy = k[1], sx = k[2], sy = k[3];
                // Two-texel-thick arms 26 long, the last five in dark gold.
                for (int i = 0; i < 26; i++)
                    for (int j = 0; j < 2; j++) {
                        int c = i < 21 ? PartyArt.GOLD : PartyArt.GOLD_DARK;
                        t.dot(cx + sx * i, cy + sy * j, c, a);
                        t.dot(cx + sx * j, cy + sy * i, c, a);
                    }
                // the inner line
                for (int i = 6; i < 13; i++) {
                    t.dot(cx + sx * i, cy + sy * 5, PartyArt.GOLD_DARK, 0.9 * a);
                    t.dot(cx + sx * 5, cy + sy * i, PartyArt.GOLD_DARK, 0.9 * a);
                }
                diamond(cx, cy, 5, PartyArt.GOLD, PartyArt.INK, a);
            }
            // the mid-edge tabs
            diamond(x, y + Math.round(h / 2f), 4, PartyArt.GOLD, PartyArt.INK, a);
            diamond(x + w - 1, y + Math.round(h / 2f), 4, PartyArt.GOLD, PartyArt.INK, a);
        }

        /** The title gap punched into the card's top line, framed by two gold diamonds. */
        void titleGap(int gapL, int gapR, int top, int cy, double a) {
            key(6.0, gapL, gapR, top, cy, a);
            if (t == null) return;
            // Fills the texels strictly between the two diamond centres, from one row above top to
            // three below it.
            t.rect(gapL + 1, top - 1, gapR - gapL - 1, 5, PartyArt.FIELD, a); // the gap itself
            for (int i = 1; i <= 34; i++) {                                   // the noised fade-out
                double f = 1 - i / 35.0;
                // The fade starts six texels out from each centre, just past the radius-5 diamond.
                // f falls from 34/35 to 1/35, and a texel is always drawn while f exceeds 0.6.
                for (int x : new int[]{gapL - 5 - i, gapR + 5 + i})
                    if (f > PartyArt.threshold(x, cy) * 0.6)
                        t.dot(x, cy, i < 22 ? PartyArt.GOLD : PartyArt.GOLD_DARK, a * (0.4 + 0.6 * f));
            }
            diamond(gapL, cy, 5, PartyArt.GOLD, PartyArt.INK, a);
            diamond(gapR, cy, 5, PartyArt.GOLD, PartyArt.INK, a);
        }

        /** A fine horizontal rule, solid at its left end and dithering out over the last part. */
        void rule(int x, int y, int w, double a) {
            key(7.0, x, y, w, a);
            if (t == null) return;
            for (int i = 0; i < w; i++) {
                // f is 1 over the first 55% and falls linearly to 0 at w; for w = 100, i = 77
                // gives f ≈ 0.51. Texels with f of 0.8 or more are always drawn.
                double f = 1 - PartyArt.clamp01((i - w * 0.55) / (w * 0.45));
                if (f > PartyArt.threshold(x + i, y) * 0.8)
                    t.dot(x + i, y, PartyArt.SILVER, 0.60 * f * a);
            }
            // A small diamond anchoring the rule's left end.
            diamond(x, y, 2, PartyArt.PAPER, PartyArt.INK, a);
        }

        /** A faint, evenly dithered vertical rule between the columns of a row. */
        void split(int x, int y0, int y1, double a) {
            key(8.0, x, y0, y1, a);
            if (t == null) return;
            // Draws the texels whose threshold is below about 0.556, since 0.5 > 0.9t.
            for (int yy = y0; yy < y1; yy++)
                if (0.5 > PartyArt.threshold(x, yy) * 0.9)
                    t.dot(x, yy, PartyArt.SILVER, 0.35 * a);
        }

        /** A small stencil drawn in a given colour. */
        void icon(String[] grid, int x, int y, int c, double a) {
            // identityHashCode keys the array object, not its contents: the same constant hashes
            // the same within a run, but an equal copy does not.
            key(9.0, System.identityHashCode(grid), x, y, c, a);
            if (t == null) return;
            for (int ry = 0; ry < grid.length; ry++)
                for (int rx = 0; rx < grid[ry].length(); rx++)
                    if (grid[ry].charAt(rx) == '#') t.dot(x + rx, y + ry, c, a);
        }

        /** A round status pip with an ink rim, a highlight at the top left and the
         *  glyph stamped in ink at its centre. */
        void pip(int cx, int cy, int c, String[] grid, double a) {
            key(10.0, cx, cy, c, System.identityHashCode(grid), a);
            if (t == null) return;
            int rr = 6;
            // Radius 6 about the corner at (cx, cy); texels with dx + dy below -4 get the top-left
            // highlight.
            for (int dy = -rr; dy < rr; dy++)
                for (int dx = -rr; dx < rr; dx++) {
                    double d = Math.hypot(dx + 0.5, dy + 0.5);
                    if (d > rr) continue;
                    t.dot(cx + dx, cy + dy,
                        d > rr - 1 ? PartyArt.INK : (dx + dy < -4 ? PartyArt.mix(c, PartyArt.PAPER, 0.4) : c), a);
                }
            // Integer halving: a 6-wide glyph starts three texels left of cx.
            icon(grid, cx - grid[0].length() / 2, cy - grid.length / 2, PartyArt.INK, a);
        }

        /** Dashed frame over a dark veil: four-texel dashes with four-texel gaps, two texels thick. */
        void dashed(int x, int y, int w, int h, double a) {
            key(11.0, x, y, w, h, a);
            if (t == null) return;
            // the veil FIRST, so every line paints over it
            t.rect(x + 1, y + 1, w - 2, h - 2, PartyArt.INK, 0.45 * a);
            for (int xx = 0; xx < w; xx++) {
                // (xx >> 2) % 2 is 0 for 0–3, 8–11 and so on. Corner texels are painted by both
                // loops, so they come out denser.
                if (((xx >> 2) % 2) == 0) {
                    t.rect(x + xx, y, 1, 2, PartyArt.DIM, 0.80 * a);
                    t.rect(x + xx, y + h - 2, 1, 2, PartyArt.DIM, 0.80 * a);
                }
            }
            for (int yy = 0; yy < h; yy++) {
                if (((yy >> 2) % 2) == 0) {
                    t.rect(x, y + yy, 2, 1, PartyArt.DIM, 0.80 * a);
                    t.rect(x + w - 2, y + yy, 2, 1, PartyArt.DIM, 0.80 * a);
                }
            }
        }

        /** Draws the texel orb, built once per race and radius and then taken from the cache. */
        void texelOrb(String race, int x, int y, int rr, double a) {
            // race must not be null, since hashCode is called on it. The cache key uses the raw
            // string, so each unknown id gets its own entry even though all of them render as
            // human.
            key(12.0, race.hashCode(), x, y, rr, a);
            if (t == null) return;
            t.blit(cache.computeIfAbsent("o|" + race + "|" + rr, k -> PartyArt.texelOrb(race, rr)), x, y, a);
        }

        /** A named vertical gradient field, cached like the card grounds. */
        void field(String id, int x, int y, int w, int h, double top, double foot, double a) {
            key(13.0, x, y, w, h, top, foot, a); key(id);
            if (t == null) return;
            t.blit(ground(w, h, top, foot, id), x, y, a);
        }
    }
}
