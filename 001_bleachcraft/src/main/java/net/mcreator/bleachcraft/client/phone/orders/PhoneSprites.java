package net.mcreator.bleachcraft.client.phone.orders;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Pixel sprites for the phone screens, stored as rows of palette keys and drawn
 * through the same pixel setter as the LCD font.
 *
 * <p>Every character of a row is a key into {@link #PAL}; {@code .} is
 * transparent, one row per pixel row. Shorter rows are padded with {@code .}
 * to the sprite's widest row. The digits {@code 1-4} are tint slots: they take
 * their colour from the tint array passed to {@link #draw} (see {@link #ramp}).
 */
public final class PhoneSprites {

    public static final int O = 0x080B14;
    public static final int K = 0x14161E;
    public static final int D = 0x3E4656;
    public static final int G = 0x768090;
    public static final int L = 0xBEC6D2;
    public static final int WHITE = 0xF6F8F2;
    public static final int RED = 0xE83A3A;
    public static final int DARK_RED = 0x8A1822;
    public static final int YELLOW = 0xFFD64C;
    public static final int AMBER = 0xCE861A;
    public static final int SOUL_LIGHT = 0x9EEAF8;
    public static final int SOUL_DEEP = 0x349CC6;
    public static final int CRESCENT = 0xC8184A;
    public static final int CRESCENT_LIGHT = 0xFF5696;
    public static final int GHOST_LIGHT = 0x242E40;
    public static final int GHOST_DARK = 0x161E2E;

    /** Palette key to {@code 0xRRGGBB} pixel colour. */
    public static final Map<Character, Integer> PAL;

    static {
        // Upper and lower case are separate keys. The digits 1-4 and '.' are deliberately absent,
        // because draw() handles them before it looks anything up here.
        Map<Character, Integer> pal = new HashMap<>();
        pal.put('o', O);
        pal.put('k', K);
        pal.put('d', D);
        pal.put('g', G);
        pal.put('l', L);
        pal.put('w', WHITE);
        pal.put('r', RED);
        pal.put('R', DARK_RED);
        pal.put('y', YELLOW);
        pal.put('Y', AMBER);
        pal.put('c', SOUL_LIGHT);
        pal.put('C', SOUL_DEEP);
        pal.put('m', CRESCENT);
        pal.put('M', CRESCENT_LIGHT);
        pal.put('G', GHOST_LIGHT);
        pal.put('H', GHOST_DARK);
        PAL = Collections.unmodifiableMap(pal);
    }

    /**
     * Insertion-ordered, so iterating SPRITES yields sprites in registration order. Only s()
     * writes to it, during class initialisation.
     */
    private static final Map<String, String[]> SPRITE_ROWS = new LinkedHashMap<>();

    /**
     * Read-only view over SPRITE_ROWS; the String[] rows it returns are still the live arrays, so
     * a caller writing into them changes what draw() renders.
     */
    public static final Map<String, String[]> SPRITES = Collections.unmodifiableMap(SPRITE_ROWS);

    /**
     * Registers a sprite, padding each row with '.' to the widest row so every row has the same
     * length. width() and draw() read only rows[0] for the width and rely on this. Registering the
     * same name again replaces the earlier rows but keeps its original insertion position.
     */
    private static void s(String name, String... rows) {
        int w = 0;
        for (String r : rows) w = Math.max(w, r.length());
        String[] padded = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            padded[i] = rows[i] + ".".repeat(w - rows[i].length());
        }
        SPRITE_ROWS.put(name, padded);
    }

    static {
        s("konso",
                "............oo..", "...........ocCo.", "..........ocCo..", ".........ocCo...",
                "......ooocCCo...", ".....occcccCo...", "....occwwwccCo..", "...occwwwwwccCo.",
                "...ocwwwwwwwcCo.", "..occwwwwwwwccCo", "..ocwwwwwwwwwcCo", "..occwwwwwwwccCo",
                "...occwwwwwccCo.", "....occcccccCo..", ".....oCCCCCCo...", "......oooooo....");
        // The Hollow mask.
        s("hollow",
                "....oooooooo....", "...owwwwwwwwo...", "..owwwwwwwwwwo..", ".owwlwwwwwwlwwo.",
                ".owkkwwwwwwkkwo.", ".owkkkwwwwkkkwo.", ".owwkkwrrwkkwwo.", ".owwwwwrrwwwwwo.",
                ".olwwwwrrwwwwlo.", "..olwwwRRwwwlo..", "..owkwkwkwkwko..", "..okwkwkwkwkwo..",
                "...olwwwwwwlo...", "....olllllllo...", ".....ooooooo....", "................");
        s("pack",
                ".o....o....o....", "owo..owo..owo...", "owro.owro.owro..", ".owro.owro.owro.",
                ".owro.owro.owro.", "..owro.owro.owro", "..owRo.owRo.owRo", "...owRo.owRo.oRo",
                "...owRo.owRo.oRo", "....oRo..oRo..o.", "....oRo..oRo....", ".....oo...oo....",
                "................", "..r.....r....r..", ".....r......r...", "................");
        s("menos",
                "......oooo......", ".....owwwwo.....", "....owwwwwwo....", "....owkwwkwo....",
                "....owwwwwwo....", ".....owwwwo.....", "......owwo......", "......owlo......",
                ".....ooolooo....", "...ookkkkkkkoo..", "..okkkkddkkkkko.", ".okkkkkkkkkkkko.",
                "okdkkkkkkkkkkdko", "okdkkkkkkkkkkdko", "okkkkkkkkkkkkkko", "oooooooooooooooo");
        s("butterfly",
                "oo.......oo", "okdo...odko", "okmko.okmko", "okkMkokMkko",
                ".okkkgkkko.", "..okkgkko..", ".okmkgkmko.", ".okko.okko.", "..oo...oo..");

        // ---- UI icons ----
        s("gem", "..oo..", ".o12o.", "o1223o", "o2233o", ".o33o.", "..oo..");
        // Same outline as "gem" but drawn in fixed palette colours, so it serves as the empty or
        // untinted counterpart.
        s("socket", "..oo..", ".oGGo.", "oGGHHo", "oGHHHo", ".oHHo.", "..oo..");
        s("warn", "....o....", "...oyo...", "...oyo...", "..oykyo..", "..oykyo..",
                ".oyykyyo.", ".oyyyyyyo", "oyyykyyyo", "ooooooooo");
        s("siren", "...ooo...", "..owwro..", ".owrrrro.", ".orrrrro.", ".orrrrro.",
                "ooooooooo", "ogggggggo", "ooooooooo");
        s("sirenDark", "...ooo...", "..orRRo..", ".orRRRRo.", ".oRRRRRo.", ".oRRRRRo.",
                "ooooooooo", "odddddddo", "ooooooooo");
        s("envelope", "ooooooooooo", "owlwwwwwlwo", "owwlwwwlwwo", "owwwlwlwwwo",
                "owwwwgwwwwo", "owwwwwwwwwo", "olllllllllo", "ooooooooooo");
        s("hourglass", "ooooooo", ".oyyyo.", "..oyo..", "...o...", "..oyo..", ".o.y.o.", ".oyyyo.", "ooooooo");
        s("compass", "..ooo..", ".owrwo.", "owwrwwo", "owwowwo", "owwlwwo", ".owlwo.", "..ooo..");
        s("flag", "o......", "owwwo..", "owwwwwo", "owwwwo.", "olllo..", "o......", "o......", "o......", "oo.....");
        s("soul", ".....o.", "....oCo", "..oooCo", ".occcCo", "ocwwwco", "ocwwwco", ".ocwco.", "..ooo..");
        s("kan", "..ooo..", ".owyyo.", "oyyoyYo", "oyo.oYo", "oyyoYYo", ".oYYYo.", "..ooo..");
        s("orb", "..ooo..", ".owcco.", "owcccCo", "occcCCo", "occCCCo", ".oCCCo.", "..ooo..");
        // The Gotei 13 crest.
        s("gotei", "...o...", "..owo..", ".owlwo.", "owlglwo", ".owlwo.", "..owo..", "...o...");
        s("cursor", "o.....", "owo...", "owwo..", "owwlo.", "owlo..", "olo...", "oo....");
    }

    private PhoneSprites() { }

    /** Whether a sprite exists under this name. */
    public static boolean has(String name) {
        return SPRITE_ROWS.containsKey(name);
    }

    /** Pixel width of a sprite, 0 when absent. */
    public static int width(String name) {
        String[] rows = SPRITE_ROWS.get(name);
        // With zero rows this would throw, but every s() call here passes at least one row.
        return rows == null ? 0 : rows[0].length();
    }

    /** Pixel height of a sprite, 0 when absent. */
    public static int height(String name) {
        String[] rows = SPRITE_ROWS.get(name);
        return rows == null ? 0 : rows.length;
    }

    /** Linear RGB mix, moving {@code amount} of the way from {@code from} toward {@code to}. */
    public static int mix(int from, int to, double amount) {
        // Each channel is interpolated and rounded on its own. The result drops any bits above 24,
        // so an alpha byte in the inputs is lost. Example: mix(0x000000, 0xFFFFFF, 0.5) gives 128
        // per channel, which is 0x808080.
        int r = (int) Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * amount);
        int g = (int) Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * amount);
        int b = (int) Math.round((from & 255) + ((to & 255) - (from & 255)) * amount);
        // With amount outside 0..1 a channel can leave 0..255 and bleed into the neighbouring
        // channel.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Tint array for {@link #draw}: slots 1-4 hold highlight, base, shadow and
     * deep shadow of {@code colour}; slot 0 repeats the colour.
     */
    public static int[] ramp(int colour) {
        // Index 0 is filled only so that a digit key can index the array directly (colour[ch -
        // '0']). No key maps to 0, since only '1'-'4' are read.
        return new int[] {
                colour,
                mix(colour, 0xFFFFFF, 0.45),
                colour,
                mix(colour, 0x000000, 0.42),
                mix(colour, 0x090D16, 0.80),
        };
    }

    /**
     * Draw a sprite through the grid's pixel setter. Palette keys draw in their
     * own colours; the digit keys {@code 1-4} take their colour from the tint
     * array at that index. Each sprite pixel covers {@code scale x scale} cells.
     *
     * @param b      the grid's pixel setter
     * @param mx     left edge in cells
     * @param my     top edge in cells
     * @param colour tint array indexed by digit key (see {@link #ramp}); when
     *               {@code null} the digit keys draw in {@link #G}
     * @param scale  cells per sprite pixel
     * @param flipX  mirror the sprite horizontally
     */
    public static void draw(PhoneLcdFont.Setter b, String name, int mx, int my,
            int @Nullable [] colour, int scale, boolean flipX) {
        String[] rows = SPRITE_ROWS.get(name);
        if (rows == null) return;
        int w = rows[0].length();
        for (int j = 0; j < rows.length; j++) {
            String row = rows[j];
            for (int i = 0; i < w; i++) {
                // With flipX the source column is read mirrored while the destination column i
                // stays the same, so the sprite flips in place inside its own box.
                char ch = row.charAt(flipX ? w - 1 - i : i);
                if (ch == '.') continue;
                // Digit keys are tint slots; everything else comes from the fixed palette.
                Integer col = ch >= '1' && ch <= '4'
                        ? Integer.valueOf(colour != null ? colour[ch - '0'] : G)
                        : PAL.get(ch);
                // Keys not in PAL draw nothing, so they behave like '.' instead of failing.
                if (col == null) continue;
                // A scale of 0 or below draws nothing at all.
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        b.set(mx + i * scale + dx, my + j * scale + dy, col);
                    }
                }
            }
        }
    }

    /** Convenience overload at 1:1 scale with no tint and no flip. */
    public static void draw(PhoneLcdFont.Setter b, String name, int mx, int my) {
        draw(b, name, mx, my, null, 1, false);
    }
}
