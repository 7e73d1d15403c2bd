package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * THE INVERTED WORLD — an upside-down town for the Sakanade theme.
 *
 * <p>Sky panels form the floor at y=0; the town's ground plane sits at
 * {@code P}, and houses, apartments, offices and ginkgo trees hang down from
 * it. Street bands cut the town into blocks, and each block is split
 * recursively into lots.
 */
public final class InvertedWorldArena implements InnerWorldArena {
    /**
     * Height of the town's ground plane. Everything in the town hangs below it: walls start at
     * P-1, trunks start at P-1, and roofs sit under the lowest wall row.
     */
    private static final int P = 84;
    private static final String SKY = b("las_noches_sky_panel_day");
    private static final String SKY_ST = "facing=up,tone=3";
    private static final String PANE = b("karakura_window_pane_aluminium");
    private static final String CONCRETE = b("karakura_concrete");
    // Facade materials for apartments, picked at random per building.
    private static final String[] WALLS = {
            b("karakura_render_warm"), b("karakura_render_warm"),
            b("karakura_render_neutral"), b("karakura_render_neutral"),
            b("karakura_render_cool"), b("karakura_facade_tile"), "terracotta"};

    // Street bands: x ranges of the avenues, z ranges of the cross streets.
    private static final int[][] AVENUES = {{-4, 3}, {44, 49}, {-50, -45}, {96, 101}, {-102, -97}};
    private static final int[][] CROSSES = {{-3, 2}, {40, 45}, {-46, -41}, {88, 93}, {-94, -89}};

    private static String b(String name) {
        return "bleachcraft:" + name;
    }

    private static boolean inBand(int v, int[][] bands) {
        for (int[] band : bands) {
            if (v >= band[0] && v <= band[1]) return true;
        }
        return false;
    }

    private static boolean street(int x, int z) {
        return inBand(x, AVENUES) || inBand(z, CROSSES);
    }

    /** Street/lot cut points along one axis: boundaries between bands and cells. */
    private static int[] cuts(int[][] bands, int ext) {
        // Sorts a copy so the shared band arrays keep their order. The output is [-ext, start0,
        // end0+1, ..., ext], and each even/odd pair is the half-open cell between two streets. For
        // AVENUES the cells are [-ext,-102), [-96,-50), [-44,-4), [4,44), [50,96) and [102,ext).
        int[][] s = bands.clone();
        java.util.Arrays.sort(s, (a, x) -> a[0] - x[0]);
        int[] c = new int[s.length * 2 + 2];
        int n = 0;
        c[n++] = -ext;
        for (int[] band : s) {
            c[n++] = band[0];
            c[n++] = band[1] + 1;
        }
        c[n] = ext;
        return c;
    }

    /**
     * Keys are distinct only while |z| < 2048; for example (1,0) and (0,4096) both give 4096.
     */
    private static long cellKey(int x, int z) {
        return x * 4096L + z;
    }

    /** Pane state joined along the wall; up/down link the two window rows of a storey. */
    private static String pane(boolean alongX, boolean up, boolean down) {
        // Panes connect along the wall. A wall running along x links east/west, any other wall
        // links north/south, and diagonals are always off.
        return "n=" + !alongX + ",s=" + !alongX + ",e=" + alongX + ",w=" + alongX + ",up=" + up + ",down=" + down
                + ",ne=false,se=false,sw=false,nw=false";
    }

    /**
     * Null in gives null out, so a wall rule can return a block with no state.
     */
    private static ArenaContext.Data st(String state) {
        return state == null ? null : ArenaContext.Data.st(state);
    }

    private record Box(int x0, int z0, int x1, int z1) {}

    // A city block with its lots in generation order.
    private record CityBlock(String id, List<Box> lots) {}

    @FunctionalInterface
    private interface WallAt { String[] at(int y, boolean alongX); }
    @FunctionalInterface
    private interface Win { boolean at(int u, int l, int len, boolean alongX); }

    @Override
    public String themeId() {
        return "sakanade";
    }

    @Override
    public String labId() {
        return "inverted_world";
    }

    @Override
    public int margin() {
        return 64;
    }

    @Override
    public int hexTint() {
        return 0xFF6AC8;
    }

    @Override
    public int edgeFogHeight() {
        return 100;
    }

    @Override
    public Map<String, Object> options() {
        return Map.of("paleEdge", true, "balconies", true, "trees", true);
    }

    @Override
    public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0xEEF4FB, 0.0062f, InnerWorldAtmosphere.Weather.NONE);
    }

    /**
     * Sky floor over the whole area, then the town: buildings per city block,
     * the ground plane, optional ginkgo rows, spawns and voice lines.
     */
    @Override
    public void generate(ArenaContext ctx) {
        int R = ctx.R, ext = ctx.ext;
        boolean paleEdge = ctx.opt("paleEdge");

        // ── Sky floor ──
        for (int x = -ext; x < ext; x++)
            for (int z = -ext; z < ext; z++) {
                if (ctx.inPlay(x, z)) {
                    ctx.set(x, 0, z, SKY, ArenaContext.Data.st(SKY_ST));
                } else {
                    // Noisy distance past the play boundary.
                    double e = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) - R
                            + (ctx.noise(x + 300, z - 90, 18, 2) - 0.5) * 14;
                    // Tone stays 3, the in-play tone, up to 14 past the edge. It is 2 below 30, 1
                    // below 46 and 0 beyond that. Without paleEdge every cell gets 3.
                    int tone = paleEdge && !(e < 14)
                            ? e < 30 ? 2 : e < 46 ? 1 : 0
                            : 3;
                    ctx.set(x, 0, z, SKY, ArenaContext.Data.sc("facing=up,tone=" + tone));
                }
            }

        // ── Lots and streets: recursive binary subdivision of each block ──
        int[] xs = cuts(AVENUES, ext);
        int[] zs = cuts(CROSSES, ext);
        List<Box> lots = new ArrayList<>();
        // The town stops 16 cells inside ext, and blocks are clamped to [-TE, TE-1].
        final int TE = ext - 16;

        List<CityBlock> blocks = new ArrayList<>();
        for (int i = 0; i < xs.length; i += 2)
            for (int j = 0; j < zs.length; j += 2) {
                // Inclusive cell between two streets: xs[i]..xs[i+1]-1.
                int x0 = Math.max(xs[i], -TE), x1 = Math.min(xs[i + 1] - 1, TE - 1);
                int z0 = Math.max(zs[j], -TE), z1 = Math.min(zs[j + 1] - 1, TE - 1);
                // Blocks under 6 cells on a side are dropped. This also drops cells that end up
                // inverted when a band lies past the clamp.
                if (x1 - x0 < 5 || z1 - z0 < 5) continue;
                int first = lots.size();
                split(ctx, lots, x0, z0, x1, z1, 0);
                // Copied because a subList view of lots would fail once later blocks add to lots.
                blocks.add(new CityBlock(i / 2 + "_" + j / 2,
                        new ArrayList<>(lots.subList(first, lots.size()))));
            }
        // Cells under buildings and the yard material of each lot, read by the ground pass.
        Set<Long> covered = new HashSet<>();
        // Ground strips see only cells written by block props that ran before them. Any cell not
        // written by then falls back to concrete.
        Map<Long, String> yard = new HashMap<>();
        // One prop per block.
        for (CityBlock blk : blocks)
            ctx.prop("blk" + blk.id(), "city block " + blk.id(), () -> {
                for (Box lot : blk.lots()) {
                    int w = lot.x1() - lot.x0() + 1, d = lot.z1() - lot.z0() + 1;
                    double cx = (lot.x0() + lot.x1()) / 2.0, cz = (lot.z0() + lot.z1()) / 2.0;
                    // Lots over the arena get a lower height cap.
                    boolean overArena = lot.x1() >= -R - 2 && lot.x0() < R + 2
                            && lot.z1() >= -R - 2 && lot.z0() < R + 2;
                    // An inset of 1 trims every side, leaving a one-cell yard ring.
                    int inset = ctx.rand() < 0.45 ? 1 : 0; // side yard
                    Box b = new Box(lot.x0() + inset, lot.z0() + inset,
                            lot.x1() - inset, lot.z1() - inset);
                    // After the inset, a footprint needs at least 5 cells per side.
                    if (b.x1() - b.x0() < 4 || b.z1() - b.z0() < 4) continue;
                    boolean small = Math.min(w, d) <= 11;
                    double roll = ctx.rand();
                    // One roll decides the kind. On small lots (shorter side ≤11) that gives 60%
                    // houses, 24% apartments and 16% offices; on larger lots it gives 84%
                    // apartments and 16% offices.
                    String kind = small && roll < 0.6 ? "house"
                            : roll > 0.84 ? "office" : "apartment";
                    boolean far = Math.max(Math.abs(cx), Math.abs(cz)) > R + 8;
                    // The storey cap is 11 over the arena, 16 beyond R+8, and 12 otherwise.
                    // Offices roll 8–13 storeys; others roll 3–8, plus 0–4 when far.
                    int maxS = overArena ? 11 : far ? 16 : 12;
                    int storeys;
                    if (kind.equals("office")) storeys = Math.min(maxS, 8 + (int) Math.floor(ctx.rand() * 6));
                    else {
                        int base = 3 + (int) Math.floor(ctx.rand() * 6);
                        storeys = Math.min(maxS, base + (far ? (int) Math.floor(ctx.rand() * 5) : 0));
                    }
                    // Houses ignore storeys and are always 8 rows tall.
                    if (kind.equals("house")) house(ctx, b); else apartment(ctx, b, storeys, kind);
                    for (int x = b.x0(); x <= b.x1(); x++)
                        for (int z = b.z0(); z <= b.z1(); z++) covered.add(cellKey(x, z));
                    // Yard covers the whole lot, so the inset ring gets moss under houses and
                    // concrete otherwise. Lots skipped at the size check never get here and fall
                    // back to concrete.
                    for (int x = lot.x0(); x <= lot.x1(); x++)
                        for (int z = lot.z0(); z <= lot.z1(); z++)
                            yard.put(cellKey(x, z), kind.equals("house") ? "moss_block" : CONCRETE);
                }
            });

        // The ground plane in four x-strips, one prop each.
        final int GQ = TE / 2;
        // Strip s covers x in [-TE+s*GQ, -TE+(s+1)*GQ). With TE=100 and GQ=50, the strips span
        // -100..99.
        for (int s = 0; s < 4; s++) {
            int x0 = -TE + s * GQ, x1 = -TE + (s + 1) * GQ;
            ctx.prop("ground" + s, "town ground strip " + (s + 1), () -> {
                for (int x = x0; x < x1; x++)
                    for (int z = -TE; z < TE; z++) {
                        if (street(x, z))
                            ctx.set(x, P, z, b("karakura_asphalt"), ArenaContext.Data.st("marking=none"));
                        else
                            // Concrete under buildings, else the lot's yard material.
                            ctx.set(x, P, z, covered.contains(cellKey(x, z)) ? CONCRETE
                                    : yard.getOrDefault(cellKey(x, z), CONCRETE));
                    }
            });
        }

        // Rows at x=-1 and x=0 run down the middle of the avenue band -4..3, so the canopies,
        // two cells either side of the trunk, stay clear of the lots and their balconies.
        if (ctx.opt("trees")) for (int x : new int[]{-1, 0}) {
            ctx.prop("trees" + x, "ginkgo row " + (x < 0 ? "west" : "east"), () -> {
                for (int z = -TE + 6; z < TE - 4; z += 11) {
                    // Skips trunks on or next to a cross street.
                    if (inBand(z, CROSSES) || inBand(z + 1, CROSSES) || inBand(z - 1, CROSSES)) continue;
                    // Trunk hanging down from the ground, then the canopy.
                    int len = 4 + (int) Math.floor(ctx.rand() * 3);
                    for (int k = 1; k <= len; k++)
                        ctx.set(x, P - k, z, b("karakura_ginkgo_log"), ArenaContext.Data.st("axis=y"));
                    // The canopy centre is two below the trunk tip, so its dy=2 layer is level
                    // with the lowest log.
                    int cy = P - len - 2;
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            for (int dy = -2; dy <= 2; dy++) {
                                double q = dx * dx + dz * dz + dy * dy * 1.6;
                                // Vertical distance is weighted by 1.6, which flattens the canopy.
                                // Cells with q<4 are always leaves; cells up to 5.2 are leaves
                                // with 60% chance. The centre column above dy=0 is left out so no
                                // leaf lands on the trunk.
                                if (q <= 5.2 && (dx != 0 || dz != 0 || dy < 1)
                                        && (q < 4 || ctx.rand() < 0.6))
                                    ctx.set(x + dx, cy + dy, z + dz, b("karakura_ginkgo_leaves"));
                            }
                }
            });
        }

        // Player and spirit face each other across the origin at ±0.45R on z, one block above the
        // sky floor.
        int sp = LabJs.round(0.45 * R);
        ctx.spawns.player = new double[]{0, 1, -sp};
        ctx.spawns.spirit = new double[]{0, 1, sp};
        ctx.voice(0, 0, "under the crossroads");
        ctx.voice(-LabJs.round(0.55 * R), LabJs.round(0.35 * R), "under the balconies");
        ctx.voice(LabJs.round(0.6 * R), -LabJs.round(0.6 * R), "sky to the horizon");
    }

    /** Recursive binary split of a block into lots. */
    private static void split(ArenaContext ctx, List<Box> out,
                              int x0, int z0, int x1, int z1, int depth) {
        int w = x1 - x0 + 1, d = z1 - z0 + 1;
        // Stops when both sides are ≤18, when both are <16, or once past depth 6.
        if ((w <= 18 && d <= 18) || depth > 6 || (w < 16 && d < 16)) {
            out.add(new Box(x0, z0, x1, z1));
            return;
        }
        boolean alongX = w >= d;
        int len = alongX ? w : d;
        // For rand() in [0,1), cut lies in 8..len-8, so the first part is at least 8 wide. For
        // example, len 19 gives cut 8..11.
        int cut = 8 + (int) Math.floor(ctx.rand() * (len - 16 + 1));
        // Gap cells join no lot, so they get concrete and no building.
        int gap = ctx.rand() < 0.3 ? 2 : 0; // an occasional alley
        if (len < 16 + gap) { out.add(new Box(x0, z0, x1, z1)); return; }
        if (alongX) {
            split(ctx, out, x0, z0, x0 + cut - 1, z1, depth + 1);
            // After an alley the far part is len-cut-2 wide, which can be as small as 6 (len 19,
            // cut 11).
            split(ctx, out, x0 + cut + gap, z0, x1, z1, depth + 1);
        } else {
            split(ctx, out, x0, z0, x1, z0 + cut - 1, depth + 1);
            split(ctx, out, x0, z0 + cut + gap, x1, z1, depth + 1);
        }
    }

    /** Outer walls hanging H blocks below the ground, with a window grid; returns the bottom y. */
    private static int shell(ArenaContext ctx, Box b, int H,
                             WallAt wallAt, Win win) {
        final int top = P - 1, bot = P - H;
        for (int y = bot; y <= top; y++) {
            // l counts rows down from the ground, 4 per storey. Row 0 is the storey line, rows 1
            // and 2 are window rows, and row 3 is the bottom row.
            int l = (top - y) % 4;
            for (int x = b.x0(); x <= b.x1(); x++)
                for (int z = b.z0(); z <= b.z1(); z++) {
                    boolean edgeX = x == b.x0() || x == b.x1();
                    boolean edgeZ = z == b.z0() || z == b.z1();
                    if (!edgeX && !edgeZ) continue;
                    boolean corner = edgeX && edgeZ;
                    // Cells on a z face run along x. Corners also count as along x, but they never
                    // get glass.
                    boolean alongX = edgeZ;
                    int u = alongX ? (x - b.x0()) : (z - b.z0());
                    int len = alongX ? (b.x1() - b.x0() + 1) : (b.z1() - b.z0() + 1);
                    // The lower window row sets up and the upper row sets down, joining the two
                    // panes of a storey.
                    if (!corner && (l == 1 || l == 2) && win.at(u, l, len, alongX))
                        ctx.set(x, y, z, PANE, ArenaContext.Data.st(pane(alongX, l == 2, l == 1)));
                    else { String[] w = wallAt.at(y, alongX); ctx.set(x, y, z, w[0], st(w[1])); }
                }
        }
        return bot;
    }

    /** Flat roof with a rim lip and, on larger footprints, a hollow rooftop box. */
    private static void flatRoof(ArenaContext ctx, Box b, int bot, String roofSlab) {
        for (int x = b.x0(); x <= b.x1(); x++)
            for (int z = b.z0(); z <= b.z1(); z++) {
                // bot-1 is just below the lowest wall row, and the lip hangs one row further.
                ctx.set(x, bot - 1, z, roofSlab);
                if (x == b.x0() || x == b.x1() || z == b.z0() || z == b.z1())
                    ctx.set(x, bot - 2, z, roofSlab); // shallow lip
            }
        int w = b.x1() - b.x0() + 1, d = b.z1() - b.z0() + 1;
        if (w >= 10 && d >= 10) {
            // px runs x0+2..x1-5 and pz runs z0+2..z1-4, so the 4×3 box stays two cells inside
            // both rims.
            int px = b.x0() + 2 + (int) Math.floor(ctx.rand() * (w - 7));
            int pz = b.z0() + 2 + (int) Math.floor(ctx.rand() * (d - 6));
            int ph = 3 + (int) Math.floor(ctx.rand() * 2);
            // Only the walls and the far face at bot-1-ph are set, leaving the box hollow; ph is 3
            // or 4.
            for (int x = px; x < px + 4; x++)
                for (int z = pz; z < pz + 3; z++)
                    for (int y = bot - 1 - ph; y < bot - 1; y++)
                        if (x == px || x == px + 3 || z == pz || z == pz + 2 || y == bot - 1 - ph)
                            ctx.set(x, y, z, roofSlab);
        }
    }

    /** One house: siding below, render above, windowed walls, gabled roof. */
    private static int house(ArenaContext ctx, Box b) {
        int w = b.x1() - b.x0() + 1, d = b.z1() - b.z0() + 1;
        String lower = ctx.rand() < 0.5 ? b("karakura_siding_beige") : b("karakura_siding_grey");
        String upper = ctx.rand() < 0.5 ? b("karakura_render_neutral") : b("karakura_render_warm");
        // level is y. The four rows at the ground use upper and the rows below use lower; siding
        // takes its axis from the wall direction.
        WallAt wallAt = (level, alongX) -> (P - 1 - level) < 4
                ? new String[]{upper, null}
                : lower.contains("siding")
                ? new String[]{lower, "axis=" + (alongX ? "x" : "z")}
                : new String[]{lower, null};
        // 8 rows make two storeys, with windows every third cell along a wall.
        final int bot = shell(ctx, b, 8, wallAt, (u, l, len, alongX) -> u % 3 == 1);

        // Gabled tile roof, ridge along the longer axis.
        boolean ridgeX = w >= d;
        int span = ridgeX ? d : w;
        // lo and hi start one past the walls for an overhang and close in by one per step down.
        // Stairs are half=top because the roof hangs below. Span 7 closes to a single ridge tile
        // at k=4; span 6 ends with two tiles at k=3.
        for (int k = 0; k <= Math.floor((span + 1) / 2); k++) {
            int y = bot - 1 - k;
            int lo = (ridgeX ? b.z0() : b.x0()) - 1 + k;
            int hi = (ridgeX ? b.z1() : b.x1()) + 1 - k;
            if (lo > hi) break;
            int a0 = (ridgeX ? b.x0() : b.z0()) - 1, a1 = (ridgeX ? b.x1() : b.z1()) + 1;
            for (int a = a0; a <= a1; a++) {
                if (hi - lo <= 1) {
                    roofAt(ctx, ridgeX, a, y, lo, "deepslate_tiles", null);
                    roofAt(ctx, ridgeX, a, y, hi, "deepslate_tiles", null);
                } else {
                    roofAt(ctx, ridgeX, a, y, lo, "deepslate_tile_stairs", "facing=" + (ridgeX ? "south" : "east") + ",half=top,shape=straight");
                    roofAt(ctx, ridgeX, a, y, hi, "deepslate_tile_stairs", "facing=" + (ridgeX ? "north" : "west") + ",half=top,shape=straight");
                    // Gable end walls in the upper wall material.
                    if (a == a0 + 1 || a == a1 - 1)
                        for (int c = lo + 1; c < hi; c++) roofAt(ctx, ridgeX, a, y, c, upper, null);
                }
            }
        }
        return bot;
    }

    /**
     * Swaps a and c so one loop serves both ridge directions.
     */
    private static void roofAt(ArenaContext ctx, boolean ridgeX, int a, int y, int c,
                               String block, String state) {
        if (ridgeX) ctx.set(a, y, c, block, st(state));
        else ctx.set(c, y, a, block, st(state));
    }

    /** An apartment/office block: one wall material and one window rule per building. */
    private static int apartment(ArenaContext ctx, Box b, int storeys, String kind) {
        // 4 rows per storey, matching the rows shell counts.
        final int H = storeys * 4;
        // Duplicated entries in WALLS weight the pick.
        String wall = WALLS[(int) Math.floor(ctx.rand() * WALLS.length)];
        boolean office = kind.equals("office");
        final String ofWall = office ? CONCRETE : wall; // one material per building
        // Offices glaze every cell except the two ends and every sixth cell. Apartments glaze
        // pairs at u%4 of 1 and 2.
        Win win = office
                ? (u, l, len, alongX) -> u > 0 && u < len - 1 && u % 6 != 0
                : (u, l, len, alongX) -> u % 4 == 1 || u % 4 == 2;
        final int bot = shell(ctx, b, H, (level, alongX) -> new String[]{ofWall, null}, win);
        flatRoof(ctx, b, bot, CONCRETE);

        // Balcony slabs with rails on a long side at each storey: the south/east
        // face, unless only the north/west side borders a street.
        if (ctx.opt("balconies") && !office) {
            boolean alongX = (b.x1() - b.x0()) >= (b.z1() - b.z0());
            int side;
            if (alongX)
                side = !street(b.x0(), b.z1() + 2) && street(b.x0(), b.z0() - 2) ? -1 : 1;
            else
                side = !street(b.x1() + 2, b.z0()) && street(b.x0() - 2, b.z0()) ? -1 : 1;
            String face = alongX ? (side > 0 ? "south" : "north") : side > 0 ? "east" : "west";
            // Starting at s=1 means the storey at the ground has no balcony. Each slab sits on a
            // storey-line row with its rail one row below, and end cells are skipped.
            for (int s = 1; s < storeys; s++) {
                int y = P - 1 - 4 * s;
                for (int t = (alongX ? b.x0() : b.z0()) + 1; t <= (alongX ? b.x1() : b.z1()) - 1; t++) {
                    int x = alongX ? t : side > 0 ? b.x1() + 1 : b.x0() - 1;
                    int z = alongX ? side > 0 ? b.z1() + 1 : b.z0() - 1 : t;
                    ctx.set(x, y, z, b("karakura_concrete_slab"), ArenaContext.Data.st("type=top"));
                    ctx.set(x, y - 1, z, b("karakura_balcony_rail"), ArenaContext.Data.st("facing=" + face + ",shape=straight"));
                }
            }
        }
        return bot;
    }
}
