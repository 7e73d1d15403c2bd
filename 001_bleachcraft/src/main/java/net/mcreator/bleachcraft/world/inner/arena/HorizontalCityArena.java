package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** ZANGETSU. A city knocked onto its side: three fallen tower slabs form the
 *  floor with two barrier-covered alleys between them, outer rows stand beyond
 *  the play field, and further rows of sideways towers hang above and below. */
public final class HorizontalCityArena implements InnerWorldArena {

    @Override public String themeId() { return "zangetsu"; }

    @Override public String labId() { return "horizontal_city"; }

    @Override public int margin() { return 64; }

    @Override public int hexTint() { return 0x4AA8FF; }

    @Override public Map<String, Object> options() {
        return Map.of("rowB", true, "below", true, "clouds", true);
    }

    @Override public int ceilingClear() { return 22; }

    @Override public int edgeFogBase() { return -110; }

    @Override public int edgeFogHeight() { return 330; }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0xB9D0EC, 0.0032f, InnerWorldAtmosphere.Weather.NONE);
    }

    /** Facade looks. */
    private record Look(String kind, String wall, String glass, double lit) {}

    /** Four-bay window panels. */
    private static final Look PANELS = new Look("panels", "light_gray_concrete", "light_blue_stained_glass", 0.5);
    private static final Look PANELS_WHITE = new Look("panels", "white_concrete", "light_blue_stained_glass", 0.35);
    /** Ribbed window bands. */
    private static final Look RIBS = new Look("ribs", "gray_concrete", "light_blue_stained_glass", 0.3);
    private static final Look RIBS_LIGHT = new Look("ribs", "light_gray_concrete", "light_blue_stained_glass", 0.3);
    /** Small punched window slots. */
    private static final Look PUNCHED = new Look("punched", "gray_concrete", "blue_stained_glass", 0.12);
    /** Curtain-wall lattice. */
    private static final Look CURTAIN = new Look("curtain", "white_concrete", "light_blue_stained_glass", 0.15);
    /** Slab end faces. */
    private static final Look END = new Look("slab", "white_concrete", "light_blue_stained_glass", 0.4);

    private static final Look[] LOOKS_A = { RIBS, PUNCHED, CURTAIN, PANELS, RIBS_LIGHT };

    private record Tower(Integer x0, int y0, int z0, int L, int W, int H, Look look, ArenaContext.Data sc,
                         int[] skip, boolean floorTop, boolean setbacks) {}

    @Override public void generate(ArenaContext ctx) { new City(ctx).build(); }

    private static final class City {
        private final ArenaContext ctx;
        private final int R, ext, BASE;
        private int towerN = 0; // per-tower facade salt

        City(ArenaContext ctx) {
            this.ctx = ctx;
            this.R = ctx.R;
            this.ext = ctx.ext;
            this.BASE = ext;
        }

        void build() {
            ArenaContext.Data SC = ArenaContext.Data.SC;
            // Indices follow the face numbering in tower(): 0 top, 1 bottom.
            int[] skip1 = {1};   // leave out the bottom face
            int[] skip0 = {0};   // leave out the top face
            int cs = LabJs.round(0.3 * R);

            // ── Floor: three fallen slabs, 40 tall, sunk so their tops sit at y = 0 ──
            int g1 = cs + 6;
            int DEPTH = 40;
            Object[][] strips = {
                {-R - 10, -g1 - 1, RIBS_LIGHT},  // -z side
                {-cs, cs, PANELS},               // centre
                {g1 + 1, R + 9, PANELS_WHITE},   // +z side
            };
            for (Object[] s : strips) {
                int z0 = (int) s[0], z1 = (int) s[1];
                // Height 40 from y0 = -39 puts the slab tops at y = 0; bottoms are skipped because
                // they are never seen.
                tower(new Tower(-ext, -39, z0, 2 * ext, z1 - z0 + 1, 40, (Look) s[2], null, skip1, true, false));
            }

            // ── barriers over the two alleys between the slabs ──
            for (int[] alley : new int[][] {{-g1, -cs - 1}, {cs + 1, g1}})
                for (int x = -R; x < R; x++)
                    for (int z = alley[0]; z <= alley[1]; z++)
                        ctx.set(x, 0, z, "barrier");

            // ── outer rows beyond the play field ──
            for (int[] range : new int[][] {{-ext, -R - 17}, {R + 16, ext}}) {
                for (int[] fp : footprints(range[0], range[1], 26, 40, 7)) {
                    int top = (new int[] {-6, 0, 10, 18})[(int) Math.floor(ctx.rand() * 4)];
                    int H = 44 + (int) Math.floor(ctx.rand() * 20);
                    Look look = ctx.rand() < 0.5 ? PUNCHED : CURTAIN;
                    // Towers are 2*ext + 40 long, so they reach past the low-x edge of the arena.
                    tower(new Tower(null, top - H + 1, fp[0], 2 * ext + 40, fp[1], H, look, SC, skip1, false, false));
                }
            }

            int STREET = 22;
            // ── row A: towers overhead, leaving the middle open ──
            List<int[]> rowA = new ArrayList<>();
            for (int[] range : new int[][] {{-ext, -13}, {13, ext}})
                rowA.addAll(footprints(range[0], range[1], 30, 46, 8));
            int topA = 22;
            for (int i = 0; i < rowA.size(); i++) {
                int z0 = rowA.get(i)[0], w = rowA.get(i)[1];
                int H = 34 + (int) Math.floor(ctx.rand() * 22);
                // Only odd-index towers get a raised base of 0 to 5, which staggers neighbouring
                // rooflines.
                int y0 = 23 + (i % 2) * (int) Math.floor(ctx.rand() * 6);
                // Tracks the highest row A roof, so row B starts at least 14 blocks above it.
                topA = Math.max(topA, y0 + H);
                tower(new Tower(null, y0, z0, length(150, 230), w, H,
                    LOOKS_A[i % LOOKS_A.length], SC, skip0, false, true));
            }

            // ── row B: a higher row above row A ──
            if (ctx.opt("rowB"))
                for (int[] fp : footprints(-ext + 20, ext, 34, 52, 10)) {
                    int H = 36 + (int) Math.floor(ctx.rand() * 24);
                    int y0 = topA + 14 + (int) Math.floor(ctx.rand() * 10);
                    tower(new Tower(null, y0, fp[0], length(130, 220), fp[1], H,
                        LOOKS_A[Math.floorMod(fp[0], LOOKS_A.length)], SC, skip0, false, true));
                }

            // ── below-decks: towers hanging under the floor ──
            if (ctx.opt("below"))
                for (int[] fp : footprints(-ext, ext, 34, 50, 10)) {
                    int H = 40 + (int) Math.floor(ctx.rand() * 20);
                    int top = -54 - (int) Math.floor(ctx.rand() * 8);
                    int L = 140 + (int) Math.floor(ctx.rand() * 160);
                    tower(new Tower(null, top - H + 1, fp[0], L, fp[1], H,
                        LOOKS_A[Math.floorMod(fp[0] + 2, LOOKS_A.length)], SC, skip1, false, true));
                }

            int sp = LabJs.round(0.42 * R);
            ctx.spawns.player = new double[] {-sp, 1, 0};
            ctx.spawns.spirit = new double[] {sp, 1, 0};
            ctx.voice(-LabJs.round(0.20 * R), -LabJs.round(0.60 * R), "alley edge");
            ctx.voice(LabJs.round(0.42 * R), 12, "lit slots");
            ctx.voice(sp, 4, "under the cross street");
        }

        /** 65% of towers run past the full arena length; the rest get a random
         *  length in [minShort, maxShort). */
        private int length(int minShort, int maxShort) {
            return ctx.rand() < 0.65
                ? 2 * ext + 40 + (int) Math.floor(ctx.rand() * 60)
                : minShort + (int) Math.floor(ctx.rand() * (maxShort - minShort));
        }

        /** Chains of buildings across one span: varied width, fixed gaps. */
        private List<int[]> footprints(int z0, int z1, int minW, int maxW, int alley) {
            List<int[]> out = new ArrayList<>();
            int z = z0;
            while (z1 - z >= minW) {
                // The last width is clamped to the remaining span; the loop stops when less than
                // minW remains.
                int w = Math.min(z1 - z, minW + (int) Math.floor(ctx.rand() * (maxW - minW + 1)));
                out.add(new int[] {z, w});
                z += w + alley;
            }
            return out;
        }

        private void tower(Tower t) {
            int y0 = t.y0(), z0 = t.z0(), L = t.L(), W = t.W(), H = t.H();
            // A null x0 right-aligns the tower on BASE, so random lengths all share one flush end.
            int x0 = t.x0() != null ? t.x0() : BASE - L;
            // Each tower gets a distinct salt, so lit-room patterns differ between towers.
            int salt = ++towerN * 13;
            int[] ds = new int[6];
            for (int a = 0; a < L; a++)
                for (int w = 0; w < W; w++)
                    for (int h = 0; h < H; h++) {
                        // nearest face: top 0, bottom 1, z sides 2/3, x ends 4/5
                        ds[0] = H - 1 - h; ds[1] = h; ds[2] = w; ds[3] = W - 1 - w;
                        ds[4] = a; ds[5] = L - 1 - a;
                        int d = ds[0];
                        int f = 0;
                        // Picks the nearest face; on ties the lower index wins, so top and bottom
                        // take priority over sides.
                        for (int i = 1; i < 6; i++) if (ds[i] < d) { d = ds[i]; f = i; }
                        // Cells more than 2 deep are hollow. Jumping h to H - 4 skips to the band
                        // near the top face; the loop's h++ then lands at H - 3.
                        if (d > 2) { h = Math.max(h, H - 4); continue; } // interior: jump ahead
                        if (contains(t.skip(), f)) continue;
                        // Side faces measure u from the fixed BASE end rather than x0, so the
                        // pattern stays aligned across towers of different lengths.
                        int u = f <= 3 ? BASE - 1 - (x0 + a) : h;
                        int v = f <= 1 ? w : f <= 3 ? h : w;
                        // End faces always use the END look, whatever the tower's look.
                        String b = facade(f >= 4 ? END : t.look(), u, v, d, salt + f, t.floorTop() && f == 0);
                        if (b != null) ctx.set(x0 + a, y0 + h, z0 + w, b, t.sc());
                    }
            // Setbacks: up to two narrower sections continuing off the low-x end.
            if (t.setbacks()) {
                int off = 0;
                int[][] steps = { {LabJs.round(L * 0.10), Math.max(3, LabJs.round(Math.min(W, H) * 0.12))},
                                  {LabJs.round(L * 0.06), Math.max(6, LabJs.round(Math.min(W, H) * 0.28))} };
                for (int[] step : steps) {
                    int len = step[0], inset = step[1];
                    // Stops at the first step that would leave a section narrower or shorter than
                    // 8, or one shorter than 4 blocks.
                    if (W - 2 * inset < 8 || H - 2 * inset < 8 || len < 4) break;
                    // Each setback sits directly off the low-x end of the previous section and is
                    // inset on both sides in y and z.
                    tower(new Tower(x0 - off - len, y0 + inset, z0 + inset, len, W - 2 * inset, H - 2 * inset,
                        t.look(), t.sc(), t.skip(), false, false));
                    off += len;
                }
            }
        }
    }

    private static boolean contains(int[] list, int value) {
        for (int v : list) if (v == value) return true;
        return false;
    }

    /** Block for a facade cell at grid position (u, v) and depth d into the wall;
     *  null leaves air. Lit rooms are picked by hash, not by the random stream. */
    private static String facade(Look look, int u, int v, int d, int salt, boolean flush) {
        boolean win;
        switch (look.kind()) {
            case "curtain" -> {
                boolean m = Math.floorMod(v, 4) == 0 || Math.floorMod(u, 6) == 0;
                return d == 0 ? (m ? look.wall() : look.glass())
                    : d == 1 && !m ? room(look, u, v, salt) : null;
            }
            case "panels" -> win = Math.floorMod(u, 4) == 3 && Math.floorMod(v, 7) >= 1 && Math.floorMod(v, 7) <= 5;
            case "ribs" -> win = Math.floorMod(v, 4) != 0 && Math.floorMod(u, 12) != 0;
            case "punched" -> win = Math.floorMod(u, 4) == 2 && (Math.floorMod(v, 5) == 2 || Math.floorMod(v, 5) == 3);
            case "slab" -> win = Math.floorMod(u, 16) == 8 && Math.floorMod(v, 9) >= 1 && Math.floorMod(v, 9) <= 7;
            default -> win = false;
        }
        // Outside window positions the wall is one block thick, with nothing behind it.
        if (!win) return d == 0 ? look.wall() : null;
        // Flush windows sit in the outer layer; otherwise the glass is recessed one block, with
        // the room behind it.
        if (flush) return d == 0 ? look.glass() : d == 1 ? room(look, u, v, salt) : null;
        return d == 0 ? null : d == 1 ? look.glass() : room(look, u, v, salt);
    }

    /** The block behind a window: a sea lantern in lit cells, otherwise dark or
     *  white concrete. Cells are 4 wide × 5 tall. */
    private static String room(Look look, int u, int v, int salt) {
        // Cells 4 wide and 5 tall light as a unit; the hash gives 0 to 99, so lit = 0.3 lights
        // about 30% of cells.
        return hp(Math.floorDiv(u, 4), Math.floorDiv(v, 5), salt) < look.lit() * 100
            ? "sea_lantern" : look.wall().equals("gray_concrete") ? "black_concrete" : "white_concrete";
    }

    private static int hp(int a, int b, int s) {
        int h = a * 73856093 ^ b * 19349663 ^ s * 83492791;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Masking to unsigned before the modulo keeps the result in 0 to 99 even when h is
        // negative.
        return (int) (((long) h & 0xffffffffL) % 100);
    }
}
