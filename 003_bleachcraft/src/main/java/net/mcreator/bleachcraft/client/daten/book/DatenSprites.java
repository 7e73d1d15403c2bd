/*
 * Fills three lookup tables once in the static initialiser: PAL maps a grid symbol to an RGB
 * colour, S maps a sprite name to its rows of symbols, and RAW with RAW_SIZE holds pixel rasters
 * for names a faction emblem can paint. draw looks in RAW first and falls back to the grid through
 * drawRows, so a name present in both is drawn from the raster; width and height follow the same
 * order. Every cell becomes a scale×scale block handed to the caller's DatenFont.Setter by
 * fillScaled. The sender_* seals are keyed by the marks DatenSender returns; its single-letter
 * fallback marks have no entry here, so they measure 0×0 and draw nothing.
 */
package net.mcreator.bleachcraft.client.daten.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.clanroll.Texels;
import net.mcreator.bleachcraft.client.racepick.FactionEmblems;
import net.mcreator.bleachcraft.client.racepick.RaceData;

import org.jspecify.annotations.Nullable;

/**
 * Procedural 2D stamps drawn from character grids: the Reishi soul drop, the quill, the hourglass,
 * the Hollow mask and others. They carry their colour from the palette below.
 */
public final class DatenSprites {

    // outlines ------------------------------------------------------------------------------------------------
    public static final int O = rgb(34, 24, 20);   // warm lineweight
    public static final int K = rgb(18, 16, 22);   // void
    public static final int D = rgb(66, 62, 70);

    // blood ---------------------------------------------------------------------------------------------------
    public static final int R_RED = rgb(196, 42, 36);

    // gold fill: highlight / base / shadow ---------------------------------------------------------------------
    public static final int GOLD_LIT = rgb(255, 230, 128);
    public static final int GOLD = rgb(218, 166, 54);
    /**
     * Drawn by symbol 'z', the darkest of the three gold steps; the seals and tabs use it along
     * their lower edges.
     */
    public static final int GOLD_DARK = rgb(138, 92, 26);

    // Reishi: lit / base / deep -------------------------------------------------------------------------------
    public static final int REI_LIT = rgb(176, 240, 255);
    public static final int REI = rgb(64, 182, 244);
    public static final int REI_DEEP = rgb(26, 92, 176);

    /**
     * Symbol to RGB. '.' and any symbol without an entry are skipped by drawRows; the digits '1'
     * to '4' never reach this map because they read the tint array instead.
     */
    private static final Map<Character, Integer> PAL = new HashMap<>();
    /**
     * Name to grid rows. width reads only row 0, so every row of a grid is expected to have row
     * 0's length; malformed lists the rows that don't.
     */
    private static final Map<String, String[]> S = new HashMap<>();

    // ---- raster sprites (faction emblems) -------------------------------------------------------------------

    private static final Map<String, int[]> RAW = new HashMap<>();
    /**
     * Holds {width, height} for each RAW entry; a RAW array is row-major with width*height ARGB
     * values, where alpha 0 marks a transparent cell.
     */
    private static final Map<String, int[]> RAW_SIZE = new HashMap<>();

    static {
        // Several symbols come in a light lowercase and a darker uppercase pair, e.g. 'r'/'R',
        // 'b'/'B', 's'/'S', 'p'/'P'; gold runs 'y' lit, 'Y' base, 'z' dark, and Reishi runs 'c',
        // 'C', 'v'.
        PAL.put('o', O);
        PAL.put('k', K);
        PAL.put('d', D);
        PAL.put('g', rgb(128, 122, 118));      // grey-shadow
        PAL.put('l', rgb(196, 190, 180));      // clay highlight
        PAL.put('w', rgb(250, 248, 238));
        PAL.put('b', rgb(238, 228, 204));
        PAL.put('B', rgb(180, 162, 132));
        PAL.put('r', R_RED);
        PAL.put('R', rgb(116, 20, 24));
        PAL.put('y', GOLD_LIT);
        PAL.put('Y', GOLD);
        PAL.put('z', GOLD_DARK);
        PAL.put('c', REI_LIT);
        PAL.put('C', REI);
        PAL.put('v', REI_DEEP);
        PAL.put('s', rgb(196, 204, 216));
        PAL.put('S', rgb(104, 114, 132));
        PAL.put('n', rgb(128, 86, 52));
        PAL.put('p', rgb(222, 206, 238));
        PAL.put('P', rgb(158, 136, 186));
        PAL.put('m', rgb(214, 34, 38));
        PAL.put('q', rgb(150, 130, 176));
        PAL.put('Q', rgb(100, 84, 128));
        PAL.put('N', rgb(86, 54, 30));         // nib / dark ink
        // '1'..'4' are tint slots, looked up in the tint array by their digit

        // hollow mask ---------------------------------------------------------------------------------
        S.put("hollow", new String[]{
                "..............cc",
                ".....oooooo..cCc",
                "...oobbbbbbooCc.",
                "..obbbbbbbbbCc..",
                "..obbbbbbbbCcB..",
                ".obkkbbbbbCckbo.",
                ".obkkkbbbCckkbo.",
                ".obbkkbbCckkbBo.",
                ".obbbbbCcbbbbBo.",
                ".orbbbCcoobbrBo.",
                "..orbCcbbbbrBo..",
                "..obCckbkbkbBo..",
                "...Ccbkbkbkbo...",
                "..vC.obbbbBo....",
                ".vv...oooooo....",
                ".v.............."
        });

        // pack ----------------------------------------------------------------------------------------
        S.put("pack", new String[]{
                "................",
                ".o....o....o....",
                ".bo...bo...bo...",
                "..bo...bo...bo..",
                "..Bbo..Bbo..Bbo.",
                "...bo...bo...bo.",
                "c..Bbo..Bbo..Bbo",
                "Cc..bo...bo...bo",
                "CCCCCCCCCCCCCCcw",
                "vvvvvvvvvvvvvvC.",
                "Cc...bo...bo..bo",
                "c....Bo...Bo..Bo",
                "......o....o...o",
                "................",
                "................",
                "................"
        });

        // incursion: a burst with a bright core -------------------------------------------------------
        S.put("incursion", new String[]{
                "................",
                "................",
                ".......kk.......",
                "......kkkk......",
                ".....kkkkkk.....",
                "...kwwwwwwwwk...",
                "..kwwwwwwwwwwk..",
                "kkkwwwwwwwwwwkkk",
                "kkkwwwwwwwwwwkkk",
                "..kwwwwwwwwwwk..",
                "...kwwwwwwwwk...",
                ".....kkkkkk.....",
                "......kkkk......",
                ".......kk.......",
                "................",
                "................"
        });

        // collect -------------------------------------------------------------------------------------
        S.put("collect", new String[]{
                ".......c........",
                "......cC.....c..",
                "......cCc.......",
                ".....cCCc.......",
                "....cCCCCc......",
                "...cCCwCCCc...c.",
                "...cCwwwCCc.....",
                "..cCCwwwwCCc....",
                "..cCwwwwwCCc....",
                ".ccCCwwwwCCv....",
                "...cCCwwCCvv..c.",
                "...vcCCCCvv.....",
                "....vvCCvv......",
                ".c...vvvv.......",
                "................",
                "................"
        });

        // scout: an eye with its iris -----------------------------------------------------------------
        S.put("scout", new String[]{
                "................",
                ".....kkkkkk.....",
                "...kkkkkkkkkk...",
                "..kkkkkkkkkkkk..",
                ".kkkkwwwwwwkkkk.",
                ".kkkwwcCCcwwkkk.",
                "kkkwwcCvvCcwwkkk",
                "kkkwwcCvvCcwwkkk",
                ".kkkwwcCCcwwkkk.",
                ".kkkkwwwwwwkkkk.",
                "..kkkkkkkkkkkk..",
                "..kk.kkkkkk.kk..",
                "..k..kk..kk..k..",
                ".k....k..k....k.",
                ".....k....k.....",
                "................"
        });

        // menos ---------------------------------------------------------------------------------------
        S.put("menos", new String[]{
                ".....ooooo......",
                "....owwwwwo.....",
                "...owwwwwwwo....",
                "q..owwwwwwwBo...",
                "qq.owkkwwkkBo...",
                "qqqowkmwwmkBo...",
                ".QQQwwwwwwwBo...",
                "...owwwwwwwBo...",
                ".k.okwkwkwkwo.k.",
                "kk.owkwkwkwko.kk",
                "kkkkowwwwwBokkkk",
                "kkkkkoooookkkkkk",
                "kpkkkkkkkkkkkkkk",
                "kkkdkkkkkkkkdkpk",
                "kkkdkkkkkkkkdkkk",
                "kkkkkkkkkkkkkkkk"
        });

        // --- ornaments ------------------------------------------------------------------------------------
        S.put("lozenge", new String[]{
                "..3..",
                ".323.",
                "31223",
                ".323.",
                "..3.."
        });
        // Outline-only counterpart of the lozenge above. That one uses tint slots 1 to 3 and so
        // takes its colours from the caller's tint array, falling back to O without one, while
        // this one always draws in O.
        S.put("lozengeEmpty", new String[]{
                "..o..",
                ".o.o.",
                "o...o",
                ".o.o.",
                "..o.."
        });
        S.put("hourglass", new String[]{
                "yYYYYz",
                ".o..o.",
                ".oYYo.",
                "..oo..",
                ".o.Yo.",
                ".oYYo.",
                "yYYYYz"
        });
        // A 6×7 drop in the Reishi steps with a white 'w' core, kept to the same height as the
        // hourglass.
        S.put("soul", new String[]{
                "...cc.",
                "..cC..",
                ".cCCc.",
                "cCwwCc",
                "cCwwCc",
                ".cCCv.",
                "..vv.."
        });
        // The 9×9 size matches the sender seals because DatenSender uses this name as the mark of
        // its "kaiser" entry.
        S.put("cross", new String[]{
                "...yyy...",
                "....Y....",
                "y...Y...y",
                "yYY.Y.YYy",
                "...YYY...",
                "...Y.Y...",
                "..Y...Y..",
                ".zY...Yz.",
                ".z.....z."
        });
        // The brightest cell, 'w', sits at the tip in the fourth row, which is the row where the
        // five-column shape comes to its point.
        S.put("pointer", new String[]{  // selection marker, points right
                "c....",
                "Cc...",
                "vCc..",
                "vvCcw",
                "vCc..",
                "Cc...",
                "c...."
        });
        // The 'N' cells run diagonally from the upper left towards the bottom-right corner,
        // drawing the dark shaft inside the lighter vane.
        S.put("quill", new String[]{    // a feather quill, nib bottom-right
                "cCo...........",
                "vSso..........",
                "oSSYo.........",
                ".ozYo.oo......",
                "..ooNolwoo....",
                "....oNwwwwo...",
                "...oglNlwlo...",
                "...ollgNwwwo..",
                "....olllNwlwo.",
                "....olgllNwwo.",
                ".....oolglNlo.",
                ".......ollgNwo",
                "........ooolNo",
                "...........oo."
        });
        S.put("pfeil", new String[]{    // an arrow
                "wCCCv.....",
                "CwCv......",
                "CCcv......",
                "Cvvcv.....",
                "v..vcv....",
                "....vcvv..",
                ".....vcCv.",
                ".....vCcCv",
                "......vCv.",
                ".......v.."
        });
        // Only three cells wide; the split last row leaves a notch in the middle of the tail.
        S.put("ribbon", new String[]{   // bookmark tail
                "rRr",
                "rRr",
                "rRr",
                "rRr",
                "r.r"
        });

        // A red head ('r', 'R') on a grey shaft ('S') outlined in 'o'.
        S.put("needle", new String[]{
                "..r..",
                ".rRr.",
                ".rRr.",
                "..o..",
                ".oSo.",
                ".oSo.",
                "..o.."
        });

        // --- header tabs (7 rows each) ------------------------------------------------------------------
        S.put("tabIndex", new String[]{     // ToC: rule over a broken line of entries
                "yyyyy",
                ".....",
                "yYYYY",
                ".....",
                "yYYYY",
                ".....",
                "yYY.."
        });
        // Same 5×7 footprint as tabIndex and tabReport, so any of the three tabs can be placed in
        // the same slot.
        S.put("tabActive", new String[]{
                "..y..",
                ".yYy.",
                "y.Y.y",
                "..Y..",
                "..Y..",
                ".zYz.",
                "..z.."
        });
        S.put("tabReport", new String[]{    // a round seal
                ".yyy.",
                "yYYYy",
                "YYzYY",
                "YzYzY",
                "YYzYY",
                "zYYYz",
                ".zzz."
        });

        // --- dispatch senders (9 rows each) ---------------------------------------------------------
        S.put("sender_jagdarmee", new String[]{
                ".........",
                "......yy.",
                ".....yYY.",
                "....yYYY.",
                "y..yYYYz.",
                "YyyYYYz..",
                ".zYYYz...",
                "..zzz....",
                "........."
        });
        // Each sender_* grid is 9×9, so every seal occupies the same box whichever DatenSender
        // mark is resolved.
        S.put("sender_brandt", new String[]{
                "....y....",
                "...yYy...",
                "..yY.Yy..",
                ".yY...Yy.",
                "....y....",
                "...yYy...",
                "..yY.Yy..",
                ".yY...Yy.",
                "........."
        });
        // The last row, set apart by an empty row, adds a dot below the hooked shape.
        S.put("sender_berenice", new String[]{
                ".........",
                "..yyyy...",
                ".yY..Yy..",
                ".z...yY..",
                "....yYz..",
                "...yYz...",
                "...zz....",
                ".........",
                "...yy...."
        });
        S.put("sender_schutzstaffel", new String[]{
                "..yyyyy..",
                ".yYY.YYy.",
                ".YYY.YYY.",
                ".Y.....Y.",
                ".YYY.YYY.",
                ".YYY.YYY.",
                "..zY.Yz..",
                "...zYz...",
                "....z...."
        });
        S.put("sender_sternritter_e", new String[]{
                ".....y.y.",
                "......y..",
                "..yyYy.y.",
                ".yYYYYy..",
                "yYYYYYYy.",
                "YYYYYYYY.",
                "zYYYYYYz.",
                ".zzzzzz..",
                "........."
        });
        S.put("sender_sternritter_t", new String[]{
                "....yyy..",
                "...yYYy..",
                "..yYYy...",
                ".yYYYyyy.",
                "...yYYy..",
                "..yYYy...",
                ".yYy.....",
                ".z.......",
                "........."
        });
        S.put("sender_sternritter_g", new String[]{
                ".........",
                "..yyyyy..",
                ".yYYYYYy.",
                ".Y.Y.Y.Y.",
                ".Y.....Y.",
                ".Y.....Y.",
                ".Y.y.y.Y.",
                ".zYYYYYz.",
                "..zzzzz.."
        });
        S.put("sender_sternritter_d", new String[]{
                "....y....",
                "....y....",
                "...yYy...",
                "..yYYYy..",
                ".yYYYYYy.",
                ".YY.YYYY.",
                ".YY.YYYz.",
                "..zYYYz..",
                "...zzz..."
        });
        S.put("sender_sternritter_j", new String[]{
                "....y....",
                "...yYy...",
                ".yYYYYYy.",
                ".Y.Y.Y.Y.",
                ".Y.Y.Y.Y.",
                ".Y.Y.Y.Y.",
                ".Y.Y.Y.Y.",
                ".zYYYYYz.",
                "........."
        });
        S.put("sender_sternritter_b", new String[]{
                "....y....",
                "....Y....",
                ".yyyYyyy.",
                ".Y..Y..Y.",
                "Y.Y.Y.Y.Y",
                "YYY.Y.YYY",
                "....Y....",
                "..yYYYy..",
                "........."
        });

        // == figure sprites =========================================================================
        String[] schatten = new String[28];
        // Sixteen rows, each twenty wide, form the top of the figure; the single 'Y' in the
        // twelfth row is the only gold cell in it.
        String[] top = {
                ".........kk.........",
                "........kkkk........",
                ".......kkkkkk.......",
                "......kkkkkkkd......",
                ".....kkkwkkwkkd.....",
                ".....kkkwkkwkkd.....",
                ".....kkkkkkkkkd.....",
                "......kkkkkkkd......",
                "....kkkkkkkkkkkk....",
                "...kkkkkkkkkkkkkd...",
                "..kkkkkkkkkkkkkkkd..",
                "..kkkkkkYkkkkkkkkd..",   // the mark
                ".kkkkkkkkkkkkkkkkkd.",
                ".kkkdkkkkkkkkkkkkkd.",
                ".kkkdkkkkkkkkkkdkkd.",
                ".kkkkkkkkkkkkkkdkkd."
        };

        // Builds 28 rows: 0 to 15 come from top and 16 to 27 are solid 'k', each twenty wide like
        // top's rows, so malformed finds no ragged row in this sprite.
        for (int i = 0; i < 28; i++) {
            schatten[i] = i < top.length ? top[i] : "kkkkkkkkkkkkkkkkkkkk";     // rows below the top are solid
        }
        // Drawn with maxRows, only the lowest rows appear; e.g. maxRows 12 shows just the solid
        // part, in place at rows 16 to 27.
        S.put("schatten", schatten);

        // The hollow mask is drawn from the FactionEmblems raster when that paints; the grid above
        // stays as the fallback.
        int[] hollow = emblemSprite("hollow", 16);
        // Null leaves only the grid. Otherwise draw, width and height all take the raster from
        // here on; its 16×16 box matches the 16×16 grid, so layouts measure the same either way.
        if (hollow != null) {
            RAW.put("hollow", hollow);
            RAW_SIZE.put("hollow", new int[]{16, 16});
        }
    }

    // ------------------------------------------------------------------------------------------ rendering

    /** Packs RGB into one int. */
    static int rgb(int r, int g, int b) {
        // No channel is masked, so callers must pass 0 to 255; e.g. rgb(34, 24, 20) gives
        // 0x221814.
        return (r << 16) | (g << 8) | b;
    }

    /** Channel-wise blend, {@code t} toward {@code b}. */
    public static int mix(int a, int b, double t) {
        // Each channel moves the fraction t of the way from a to b; e.g. red 200 toward 0 at t =
        // 0.4 gives round(200 − 80) = 120. A t outside 0 to 1 extrapolates, and clamp keeps the
        // result in 0 to 255.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * t));
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(bl);
    }

    /**
     * Keeps a channel in one byte so it cannot spill into its neighbour when shifted back.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * The shade ramp for a flat tint: {@code [colour, lit, colour, shade, deep]}. Index 0 is unused by
     * the tint symbols, which look up slots 1 to 4.
     */
    public static int[] ramp(int colour) {
        // Slots 1 to 4 are what the symbols '1' to '4' draw: 1 lit, 2 the colour itself, 3 shade,
        // 4 deep. For rgb(200, 100, 0), slot 1 is 55% toward rgb(236, 222, 184), giving red 220,
        // and slot 3 is 40% toward rgb(20, 14, 12), giving rgb(128, 66, 5).
        return new int[]{
                colour,
                mix(colour, rgb(236, 222, 184), 0.55),  // lit edge → paper warmth
                colour,
                mix(colour, rgb(20, 14, 12), 0.40),
                mix(colour, rgb(20, 14, 12), 0.70)
        };
    }

    /**
     * Static members only; never instantiated.
     */
    private DatenSprites() {
    }

    /**
     * A faction emblem raster by name: cropped to its opaque pixels, centred in a
     * {@code size}×{@code size} box, transparent elsewhere. Null if the emblem cannot be painted or
     * never fits.
     */
    static int @Nullable [] emblemSprite(String lookId, int size) {
        // The same fixed Tone is passed for every emblem and every size tried below.
        RaceData.Tone tone = new RaceData.Tone(new int[]{246, 248, 251}, new int[]{232, 226, 212}, new int[]{160, 152, 138});
        // The painter leaves a transparent border around the mark, so search downward from a
        // slightly larger canvas and keep the first, largest one whose mark still fits the box.
        for (int pct = size + 4; pct >= 8; pct--) {
            // Sizes are tried from size + 4 down to 8, so for size 16 that is 20 down to 8,
            // thirteen attempts; a size under 4 makes no attempt and returns null.
            Texels t;
            try {
                t = FactionEmblems.paint(lookId, pct, tone);
            } catch (RuntimeException unknown) {
                return null;    // an emblem that fails to paint leaves the grid sprite in place
            }
            // The bounding box starts inverted, so the first opaque pixel sets all four edges; x1
            // stays −1 when nothing is opaque.
            int x0 = t.cols;
            int y0 = t.rows;
            int x1 = -1;
            int y1 = -1;
            for (int y = 0; y < t.rows; y++) {
                for (int x = 0; x < t.cols; x++) {
                    // A pixel with alpha under 128 counts as empty both for the bounding box and
                    // for the copy below, so faint edge pixels are dropped.
                    if (t.alphaAt(x, y) < 128) {
                        continue;
                    }
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
            int w = x1 - x0 + 1;
            int h = y1 - y0 + 1;
            // E.g. with size 16, a mark 18 columns wide at pct 20 is skipped, and the first step
            // down whose mark spans at most 16 by 16 is kept.
            if (x1 < 0 || w > size || h > size) {
                continue;       // empty or too large for the box: try the next step down
            }
            int[] px = new int[size * size];
            // Integer halving puts any odd leftover on the right or bottom; e.g. w = 13 in a 16
            // box gives ox = 1, leaving 2 columns on the right.
            int ox = (size - w) / 2;
            int oy = (size - h) / 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (t.alphaAt(x0 + x, y0 + y) < 128) {
                        continue;
                    }
                    // Alpha is forced to 0xFF and the RGB kept, so draw's alpha test only tells
                    // copied cells from cells never written, which stay 0.
                    px[(oy + y) * size + ox + x] = 0xFF000000 | (t.get(x0 + x, y0 + y) & 0x00FFFFFF);
                }
            }
            return px;
        }
        return null;
    }

    /**
     * Sprite width in cells.
     */
    public static int width(String name) {
        // A raster size takes precedence over a grid of the same name, matching draw.
        int[] raw = RAW_SIZE.get(name);
        if (raw != null) {
            return raw[0];
        }
        String[] rows = S.get(name);
        // Measures the first row only; an unknown name gives 0.
        return rows == null ? 0 : rows[0].length();
    }

    /**
     * Sprite height in cells, with the same raster-first order as width; 0 for an unknown name.
     */
    public static int height(String name) {
        int[] raw = RAW_SIZE.get(name);
        if (raw != null) {
            return raw[1];
        }
        String[] rows = S.get(name);
        return rows == null ? 0 : rows.length;
    }

    /**
     * Stamps one cell per symbol (1px at scale 1).
     */
    public static void draw(DatenFont.Setter set, String name, int x, int y) {
        // Integer.MAX_VALUE as maxRows makes the start row max(0, h − MAX_VALUE) = 0, so all rows
        // are drawn.
        draw(set, name, x, y, 1, null, null, Integer.MAX_VALUE);
    }

    /**
     * Stamps a sprite. {@code tint} gives the colours of the symbols '1' to '4', indexed by their
     * digit; {@code recolour} remaps the finished colour per cell after that; {@code maxRows} draws
     * only the last N rows. {@code scale} enlarges.
     */
    public static void draw(DatenFont.Setter set, String name, int x, int y, int scale,
            int @Nullable [] tint, @Nullable Recolour recolour, int maxRows) {
        // The raster path ignores tint; only recolour applies, and it is given '#' as the symbol.
        int[] raw = RAW.get(name);
        if (raw != null) {
            int w = RAW_SIZE.get(name)[0];
            int h = RAW_SIZE.get(name)[1];
            // maxRows skips the top rows but keeps each row at its own offset; e.g. h = 16 and
            // maxRows = 4 draws rows 12 to 15 at y + 12·scale onward, so the lower part appears in
            // place.
            for (int j = Math.max(0, h - maxRows); j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int c = raw[j * w + i];
                    // The unsigned shift yields the alpha byte as 0 to 255, so a stored 0xFF alpha
                    // is not read as a negative number.
                    if (c >>> 24 == 0) {
                        continue;   // transparent pixels are skipped
                    }
                    // Alpha is stripped so recolour and the setter see plain RGB, as in the grid
                    // path.
                    c &= 0x00FFFFFF;
                    if (recolour != null) {
                        c = recolour.apply(c, '#', i, j);
                    }
                    fillScaled(set, x + i * scale, y + j * scale, scale, c);
                }
            }
            return;
        }
        // A name in neither table reaches drawRows as null and draws nothing.
        drawRows(set, S.get(name), x, y, scale, tint, recolour, maxRows);
    }

    /**
     * Stamps a raw grid (for the animated parts that build their own lines).
     */
    public static void drawRows(DatenFont.Setter set, String @Nullable [] sprite, int x, int y, int scale,
            int @Nullable [] tint, @Nullable Recolour recolour, int maxRows) {
        if (sprite == null) {
            return;
        }
        // Same row window as the raster path: only the last maxRows rows, drawn at their own
        // positions.
        int start = Math.max(0, sprite.length - maxRows);
        for (int j = start; j < sprite.length; j++) {
            String row = sprite[j];
            for (int i = 0; i < row.length(); i++) {
                char key = row.charAt(i);
                // '.' is always transparent and never looked up.
                if (key == '.') {
                    continue;
                }
                Integer c;
                if (key >= '1' && key <= '4') {
                    // The digit is the index, so '1' to '4' read tint[1] to tint[4]; an array from
                    // ramp has five entries and fits. Without a tint, digits draw in outline O.
                    c = tint != null ? tint[key - '0'] : O;
                } else {
                    // A symbol missing from PAL yields null and the cell is skipped below.
                    c = PAL.get(key);
                }
                if (c != null) {
                    int colour = c;
                    // recolour receives the palette or tint colour with the symbol and the
                    // unscaled column and row within the grid.
                    if (recolour != null) {
                        colour = recolour.apply(colour, key, i, j);
                    }
                    fillScaled(set, x + i * scale, y + j * scale, scale, colour);
                }
            }
        }
    }

    /**
     * Each cell becomes scale×scale setter calls, e.g. nine for scale 3; a scale of 0 or less
     * draws nothing.
     */
    private static void fillScaled(DatenFont.Setter set, int x, int y, int scale, int c) {
        for (int sy = 0; sy < scale; sy++) {
            for (int sx = 0; sx < scale; sx++) {
                // No bounds are checked here; every coordinate goes to the setter as computed.
                set.set(x + sx, y + sy, c);
            }
        }
    }

    /**
     * Ragged sprites would paint garbage; the audit reports them.
     */
    static List<String> malformed() {
        // Only grids in S are checked; rasters are sized by construction.
        List<String> bad = new ArrayList<>();
        S.forEach((name, rows) -> {
            for (int i = 0; i < rows.length; i++) {
                // Every row is compared with row 0, the row width reads, and each mismatch is
                // listed as name[index], e.g. "quill[3]"; the order follows HashMap iteration.
                if (rows[i].length() != rows[0].length()) {
                    bad.add(name + "[" + i + "]");
                }
            }
        });
        return bad;
    }

    /**
     * Optional per-cell recolour: {@code (colour, symbol, col, row) → colour}, RGB in and out.
     * Raster cells pass '#' as their symbol.
     */
    public interface Recolour {
        /**
         * Called once per drawn cell before scaling; whatever it returns is set for that cell's
         * whole scaled block.
         */
        int apply(int colour, char symbol, int col, int row);
    }
}
