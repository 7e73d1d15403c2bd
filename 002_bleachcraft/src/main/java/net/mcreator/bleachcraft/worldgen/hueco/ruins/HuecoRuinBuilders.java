package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import net.mcreator.bleachcraft.world.inner.arena.LabMath;
import net.mcreator.bleachcraft.worldgen.hueco.ruins.HuecoBuildCanvas.Blk;
import net.minecraft.core.BlockPos;

/**
 * The procedural Hueco Mundo ruin builders, one per {@link HuecoRuinKind}. Each ruin is grown on a
 * {@link HuecoBuildCanvas} from a seed; no structure file backs any of them.
 */
public final class HuecoRuinBuilders {

    // -- palette ---------------------------------------------------------------------------------
    static final Blk SAND = HuecoBuildCanvas.SAND;

    static final Blk SANDSTONE = new Blk("bleachcraft:white_sandstone");
    static final Blk WSTONE = new Blk("bleachcraft:white_stone");
    static final Blk WCOBBLE = new Blk("bleachcraft:white_cobblestone");
    static final String ROCK_S = "bleachcraft:hueco_mundo_rock_cluster_small";
    static final String ROCK_M = "bleachcraft:hueco_mundo_rock_cluster_medium";

    static final Blk CALCITE = new Blk("calcite");
    static final Blk PALE = WSTONE;
    static final Blk DRESSED = new Blk("bleachcraft:las_noches_dressed_stone", "facing=south");
    static final Blk ENAMEL = new Blk("bleachcraft:las_noches_enamel_block", "facing=south");
    static final Blk IVORY = new Blk("bleachcraft:las_noches_ivory_floor");

    private static final String[] FACINGS = {"south", "west", "north", "east"};

    // -- vanilla blocks ------------------------------------------------------------------------------
    private static final Blk SMOOTH_BASALT = new Blk("smooth_basalt");
    private static final Blk BASALT_Y = new Blk("basalt", "axis=y");
    private static final Blk BLACKSTONE = new Blk("blackstone");
    private static final Blk POLISHED_BLACKSTONE = new Blk("polished_blackstone");
    private static final Blk POLISHED_DEEPSLATE = new Blk("polished_deepslate");
    private static final Blk DEEPSLATE_TILES = new Blk("deepslate_tiles");
    private static final Blk COBBLED_DEEPSLATE = new Blk("cobbled_deepslate");
    private static final Blk DEEPSLATE_Y = new Blk("deepslate", "axis=y");
    private static final Blk TUFF = new Blk("tuff");
    private static final Blk PALE_OAK_WOOD = new Blk("pale_oak_wood");
    private static final Blk PALE_OAK_FENCE = new Blk("pale_oak_fence");
    private static final Blk STRIPPED_LOG_Y = new Blk("stripped_pale_oak_log", "axis=y");
    private static final Blk STRIPPED_WOOD = new Blk("stripped_pale_oak_wood");
    private static final Blk SMOOTH_QUARTZ = new Blk("smooth_quartz");
    private static final Blk QUARTZ_BRICKS = new Blk("quartz_bricks");
    private static final Blk QUARTZ_PILLAR_X = new Blk("quartz_pillar", "axis=x");
    private static final Blk QUARTZ_PILLAR_Z = new Blk("quartz_pillar", "axis=z");

    private final HuecoBuildCanvas c;
    private final LabMath.Rng rng;

    private HuecoRuinBuilders(HuecoBuildCanvas c, long seed) {
        this.c = c;
        this.rng = new LabMath.Rng(seed);
    }

    /** Build one ruin. Deterministic in (kind, seed). */
    public static void build(HuecoRuinKind kind, HuecoBuildCanvas c, int x, int z, long seed, Blk boxMaterial) {
        // A fresh generator per call, seeded only by seed, means output depends only on kind,
        // seed, position and canvas contents. Every builder draws from this one stream in a fixed
        // order. Adding, removing or reordering any r() call, even one inside a per-block loop,
        // changes everything drawn after it for the same seed.
        HuecoRuinBuilders b = new HuecoRuinBuilders(c, seed);
        switch (kind) {
            case SHARDS -> b.shards(x, z);
            case SLABS -> b.slabs(x, z);
            case FALLEN_TREE -> b.fallenTree(x, z);
            case SMALL_TREE -> b.smallTree(x, z);
            case MONOLITH -> b.monolith(x, z);
            case COLONNADE -> b.colonnade(x, z);
            // Null falls back to cyan terracotta; only BURIED_BOX uses the material.
            case BURIED_BOX -> b.buriedBox(x, z, boxMaterial == null ? new Blk("cyan_terracotta") : boxMaterial);
            case ARCH -> b.arch(x, z);
            case TOWER_STUMP -> b.towerStump(x, z);
            case DOME_SHELL -> b.domeShell(x, z);
            case WALL_GATE -> b.wallGate(x, z);
            case FALLEN_TOWER -> b.fallenTower(x, z);
            case CORRIDOR -> b.corridor(x, z);
            case SUNKEN_PLAZA -> b.sunkenPlaza(x, z);
        }
    }

    /** Builds with the default box material. */
    public static void build(HuecoRuinKind kind, HuecoBuildCanvas c, int x, int z, long seed) {
        build(kind, c, x, z, seed, null);
    }

    // -- rng helpers ---------------------------------------------------------------------------

    private double r() {
        return rng.next();
    }

    // Rounding helpers used throughout the builders.
    private static int rd(double v) {
        // Math.round rounds halves toward positive infinity: rd(2.5) = 3 but rd(-2.5) = -2, so
        // mirrored offsets can land a block apart.
        return (int) Math.round(v);
    }

    private static int fl(double v) {
        // Unlike an int cast, this floors negatives: fl(-0.5) = -1.
        return (int) Math.floor(v);
    }

    private Blk facing(String id) {
        // The index stays in 0..3 only while r() is below 1.
        return new Blk(id, "facing=" + FACINGS[HuecoRuinBuilders.fl(r() * 4)]);
    }

    // -- shared geometry -----------------------------------------------------------------------

    interface SegFn {
        void at(int x, int y, int z, double t);
    }

    /** Rasterise the segment a→b ([x,y,z] doubles), calling fn once per visited block. */
    static void seg(double[] a, double[] b, SegFn fn) {
        // The step count is the largest axis span times 1.4, rounded up, plus one, so consecutive
        // samples move well under a block and no block along the line is skipped. For example, a
        // span of 3 gives 6 steps and 7 samples.
        int n = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]),
                Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2]))) * 1.4) + 1;
        LongOpenHashSet seen = new LongOpenHashSet();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            int x = rd(a[0] + (b[0] - a[0]) * t), y = rd(a[1] + (b[1] - a[1]) * t),
                    z = rd(a[2] + (b[2] - a[2]) * t);
            // Samples that round to a block already visited are dropped, so fn sees each block
            // once, with the t of its first visit. A zero-length segment still yields its single
            // block at t = 0.
            if (seen.add(BlockPos.asLong(x, y, z))) fn.at(x, y, z, t);
        }
    }

    interface Pick {
        Blk at(int x, int y, int z);
    }

    /** A yaw-rotated solid ellipsoid; pick chooses each block, null to skip it. */
    private void blob(double cx, double cy, double cz, double ru, double rv, double ry, double a, Pick pick) {
        // R is the largest radius plus one, so rounding the centre to a block never clips the
        // ellipsoid.
        int R = (int) Math.ceil(Math.max(ru, Math.max(rv, ry))) + 1;
        double ca = Math.cos(a), sa = Math.sin(a);
        int bx = rd(cx), by = rd(cy), bz = rd(cz);
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) for (int dy = -R; dy <= R; dy++) {
            int x = bx + dx, y = by + dy, z = bz + dz;
            double lx = x - cx, ly = y - cy, lz = z - cz;
            // u and v are horizontal offsets turned by yaw a. ru lies along u, rv along v, and ry
            // is vertical and unrotated. All three radii must be above zero for the test below.
            double u = lx * ca + lz * sa, v = -lx * sa + lz * ca;
            if ((u * u) / (ru * ru) + (v * v) / (rv * rv) + (ly * ly) / (ry * ry) <= 1) {
                Blk b = pick.at(x, y, z);
                if (b != null) c.set(x, y, z, b);
            }
        }
    }

    private Blk darkRock() { // shards: blackstone-family with some basalt (polished_blackstone ~30%)
        double q = r();
        // This gives 50% blackstone, 30% polished blackstone and 20% smooth basalt. It takes one
        // draw per call, so every shard block consumes a random number.
        return q < 0.50 ? BLACKSTONE : q < 0.80 ? POLISHED_BLACKSTONE : SMOOTH_BASALT;
    }

    /** A 2x2 pillar built from the las_noches segmented pillar pieces. */
    private void pillar2(double x0, double z0, int y0, int h, String top) {
        // Piece p sits at cells[p] relative to (x0, z0), so the 2x2 covers x0-1..x0 and z0-1..z0.
        int[][] cells = {{-1, -1}, {0, -1}, {-1, 0}, {0, 0}};
        // Snapped and crumbled tops get a second top layer one block above h, using pieces 4..7.
        boolean tall = top.equals("snapped") || top.equals("crumbled");
        for (int p = 0; p < 4; p++) {
            for (int y = 0; y < h; y++) {
                // At h = 1 the only layer is the base; a top piece needs h of at least 2.
                c.set(x0 + cells[p][0], y0 + y, z0 + cells[p][1],
                        pillarPart(2, y == 0 ? "base" : (y == h - 1 ? "top_" + top : "shaft"), p));
            }
            if (tall && h > 1) c.set(x0 + cells[p][0], y0 + h, z0 + cells[p][1],
                    pillarPart(2, "top_" + top, p + 4));
        }
    }

    private static Blk pillarPart(int size, String part, int p) {
        // The suffix holds one digit, so p must stay in 0..9; p = 0 uses the bare name.
        return new Blk("bleachcraft:las_noches_concrete_pillar_" + size + "_" + part
                + (p > 0 ? "_p00" + p : ""), "facing=south,turn=2");
    }

    private void pillar1(int x0, int z0, int y0, int h, String top) {
        for (int y = 0; y < h; y++) {
            c.set(x0, y0 + y, z0, pillarPart(1, y == 0 ? "base" : (y == h - 1 ? "top_" + top : "shaft"), 0));
        }
    }

    private Blk pale(double x, double y, double z) {
        // Las Noches stone body: mostly pale stone, some dressed, a few enamel
        double q = c.noise(x * 3 + y * 7, z * 3 - y * 5, 4);
        return q < 0.68 ? PALE : q < 0.90 ? DRESSED : ENAMEL;
    }

    /** Rotates the local offset (u, v) by f quarter turns. */
    static double[] rot4(int f, double u, double v) {
        // f must be 0..3; any other value acts as 3. With f = 1, (1, 0) turns to (0, 1).
        return f == 0 ? new double[]{u, v}
                : f == 1 ? new double[]{-v, u}
                : f == 2 ? new double[]{-u, -v}
                : new double[]{v, -u};
    }

    /** (dx, dz) of a horizontal step → its facing name. */
    static String dirName(double dx, double dz) {
        // dz takes priority over dx, and a zero step reads as west.
        return dz < 0 ? "north" : dz > 0 ? "south" : dx > 0 ? "east" : "west";
    }

    /** Wrapped angular distance between two angles. */
    static double angDist(double a, double b) {
        // The result lies in [0, π]. Java's % keeps the dividend's sign, hence the 3π shift and
        // the second +2π before the last modulo. For example, a = 0.1 and b = 2π - 0.1 give 0.2,
        // not 2π - 0.2.
        return Math.abs((((a - b + 3 * Math.PI) % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2) - Math.PI);
    }

    /** A rotated local frame: local (u, v) → world column. */
    private record Frame(int x, int z, int f) {
        double[] at(double u, double v) {
            double[] d = rot4(f, u, v);
            return new double[]{x + d[0], z + d[1]};
        }

        /** colKey of the rounded at(u, v). */
        long key(double u, double v) {
            double[] p = at(u, v);
            return colKey(rd(p[0]), rd(p[1]));
        }
    }

    /** Packs a column (x, z) into one long key. */
    private static long colKey(int x, int z) {
        // x fills the upper 32 bits and z the lower 32 as unsigned; the mask stops a negative z
        // from sign-extending and flipping x. (1, -1) packs to 0x1_FFFF_FFFF, distinct from (0,
        // -1). This is not BlockPos.asLong, so sets filled with colKey must be queried with
        // colKey.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    interface Skip {
        boolean test(int x, int z);
    }

    /**
     * A sand heap: for each column within rad of (x, z), adds sand above the base (the column's ground,
     * or a fixed base when given) up to a height falling off with distance. Columns for which skip
     * returns true are left alone; existing blocks are never overwritten.
     */
    private void heap(double x, double z, double rad, double h, Skip skip, Integer base) {
        int R = (int) Math.ceil(rad);
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > rad) continue;
                int px = rd(x) + dx, pz = rd(z) + dz;
                // skip is tested before any ground lookup, so protected columns are never touched.
                if (skip != null && skip.test(px, pz)) continue;
                // A fixed base lets a heap sit on a built floor instead of the terrain under it.
                int b = base != null ? base : c.G(px, pz);
                // Height falls linearly from h at the centre to 0 at rad, plus a noise offset
                // scaled by 0.9 around 0.5. For example, h = 2.5, rad = 4 at distance 2 gives 1.25
                // before the offset, so 1 or 2 blocks. A height of zero or less adds nothing.
                int hh = rd(h * (1 - d / rad) + (c.noise(px * 3, pz * 3, 2) - 0.5) * 0.9);
                for (int y = b + 1; y <= b + hh; y++) if (!c.has(px, y, pz)) c.set(px, y, pz, SAND);
            }
        }
    }

    /** A fallen chunk: a flat pale blob resting partly sunk in the ground. */
    private void rubble(double px, double pz, double s) {
        int gg = c.P(px, pz);
        // The blob is centred 0.4 above the ground, so its lower part sinks in. Each call takes
        // four draws.
        blob(px, gg + 0.4, pz, (1 + r() * 1.3) * s, (0.8 + r() * 0.8) * s, 0.7 + r() * 0.6, r() * 3, this::pale);
    }

    /**
     * A built sunk box: its floor grade g, its footprint rectangle in local space, its frame, and the
     * columns kept free of drifts (the footprint and the lane in front of the door).
     */
    private record Box(int g, int u0, int u1, int v0, int v1, Frame fr,
                       LongOpenHashSet foot, LongOpenHashSet lane) {
        /** The drift-protected columns: the box footprint + the door lane. */
        boolean skip(int px, int pz) {
            long k = colKey(px, pz);
            return foot.contains(k) || lane.contains(k);
        }
    }

    /**
     * A closed box of mat sunk bury blocks below the mean ground of its corners and centre, H blocks
     * above it, sand-filled up to that grade and hollow above. door = [u, height] cuts a doorway in the
     * -v wall and clears a three-column lane in front of it; null means no door.
     */
    private Box sunkBox(int x, int z, int W, int D1, int H, int bury, int f, int[] door, Blk mat) {
        Frame fr = new Frame(x, z, f);
        // Even sizes put the extra row on the negative side: W = 9 gives u -4..4, and W = 10 gives
        // -5..4.
        int u0 = -Math.floorDiv(W, 2), v0 = -Math.floorDiv(D1, 2), u1 = u0 + W - 1, v1 = v0 + D1 - 1;
        int gs = 0;
        for (int[] q : new int[][]{{u0, v0}, {u1, v0}, {u0, v1}, {u1, v1}, {0, 0}}) {
            double[] p = fr.at(q[0], q[1]);
            gs += c.P(p[0], p[1]);
        }
        // Grade is the rounded mean ground under the four corners and the centre. For example, g =
        // 64, H = 8, bury = 3 puts the roof at 72 and the floor shell at 61, with sand at 62..64
        // and air at 65..71.
        int g = rd(gs / 5.0), top = g + H, bot = g - bury;
        LongOpenHashSet foot = new LongOpenHashSet();
        for (int u = u0; u <= u1; u++) for (int v = v0; v <= v1; v++) {
            double[] p = fr.at(u, v);
            int px = rd(p[0]), pz = rd(p[1]), gc = c.G(px, pz);
            boolean wall = u == u0 || u == u1 || v == v0 || v == v1;
            foot.add(colKey(px, pz));
            // The range also reaches the column's own ground. Terrain above the roof is therefore
            // cleared, and the floor is still built when local ground sits lower.
            for (int y = Math.min(bot, gc - 1); y <= Math.max(top, gc); y++) {
                if (y > top) c.clear(px, y, pz);
                else if (wall || y == top || y <= bot) c.set(px, y, pz, mat);
                else if (y <= g) c.set(px, y, pz, SAND);
                else c.clear(px, y, pz);
            }
        }
        LongOpenHashSet lane = new LongOpenHashSet();
        if (door != null) {
            double[] q = fr.at(door[0], v0);
            // The doorway is cut in the -v wall at u = door[0], from one above grade to door[1]
            // blocks up.
            for (int y = g + 1; y <= g + door[1]; y++) c.clear(q[0], y, q[1]);
            for (int k = 1; k <= 3; k++) { // lane cleared down to grade in front of the door
                double[] p = fr.at(door[0], v0 - k);
                int px = rd(p[0]), pz = rd(p[1]);
                lane.add(colKey(px, pz));
                // Lane columns are only cleared above grade; nothing is filled beneath them.
                for (int y = g + 1; y <= c.G(px, pz); y++) c.clear(px, y, pz);
            }
        }
        return new Box(g, u0, u1, v0, v1, fr, foot, lane);
    }

    /**
     * Sand drifts around a sunk box: three along the +v wall and two on a random side, scaled by s,
     * never on the footprint or the door lane.
     */
    private void boxDrifts(Box b, double s) {
        // Spots are local [u, v, radius, height]. The side is drawn once, so both side drifts hug
        // the same wall.
        double side = r() < 0.5 ? b.u0 - 1.5 : b.u1 + 1.5;
        double[][] spots = {
                {b.u0 + 1, b.v1 + 1, 4.5, 2.0}, {(b.u0 + b.u1) / 2.0, b.v1 + 1, 5.5, 2.5},
                {b.u1 - 1, b.v1 + 1, 4.5, 2.0}, {side, (b.v0 + b.v1) / 2.0, 4.5, 2.0},
                {side, b.v0 + 1, 3.2, 1.2}
        };
        for (double[] q : spots) {
            double[] p = b.fr.at(q[0], q[1]);
            heap(p[0], p[1], q[2] * s, q[3] * s + r() * 0.6 * s, b::skip, null);
        }
    }

    // ===========================================================================================
    // THE BUILDERS
    // ===========================================================================================

    // --- 1. shards --------------------------------------------------------------------------------

    private void shards(int x, int z) {
        int n = 3 + fl(r() * 5);
        for (int i = 0; i < n; i++) {
            double a = r() * Math.PI * 2;
            double d = i == 0 ? 0 : 1.8 + r() * 3.2; // 0 = the centre piece: taller + a little lean
            double sx = x + Math.cos(a) * d, sz = z + Math.sin(a) * d, base = c.P(sx, sz);
            int H = i == 0 ? 8 + fl(r() * 5) : 3 + fl(r() * 5);
            double W = i == 0 ? 2.0 + r() * 1.2 : 1.0 + r() * 1.3;
            double la = i == 0 ? r() * Math.PI * 2 : a + (r() - 0.5) * 0.9; // lean azimuth
            double lean = i == 0 ? 0.10 + r() * 0.15 : 0.30 + r() * 0.45;
            double wa = la + Math.PI / 2 + (r() - 0.5) * 0.8; // the flat side
            double wx = Math.cos(wa), wz = Math.sin(wa), tx = -wz, tz = wx; // its perpendicular
            double peak = (r() - 0.5) * 0.8; // off-centre top: jagged broken-plate reading
            double thick = i == 0 ? 1.4 : 0.6;
            // Starting at h = -1 sinks each shard a block into the ground. Half-block steps
            // overlap, so later samples overwrite earlier ones.
            for (double h = -1; h <= H; h += 0.5) {
                double t = Math.max(0, h) / H; // 0 at base → 1 at the tip
                // Half width narrows from W + 0.2 at the base to 0.2 at the tip; W = 2 at mid
                // height gives 1.2.
                double half = W * (1 - t) + 0.2;
                double cx = sx + Math.cos(la) * lean * Math.max(0, h) + wx * peak * W * t;
                double cz = sz + Math.sin(la) * lean * Math.max(0, h) + wz * peak * W * t;
                for (double k = -half; k <= half; k += 0.5) {
                    // Thickness thins to 30% at the tip.
                    for (double q = 0; q <= thick * (1 - t * 0.7); q += 0.5) {
                        int px = rd(cx + wx * k + tx * q), pz = rd(cz + wz * k + tz * q);
                        int py = (int) base + rd(h);
                        c.set(px, py, pz, t > 0.72 ? SMOOTH_BASALT // smooth basalt cap above 72%
                                : (i == 0 && Math.abs(k) < 0.6) ? BASALT_Y : darkRock()); // basalt ribs
                    }
                }
            }
        }
        // a few collapsed deepslate plates resting near the spines
        int plates = 1 + fl(r() * 3);
        for (int i = 0; i < plates; i++) {
            double a = r() * Math.PI * 2, d = 3 + r() * 3;
            double px = x + Math.cos(a) * d, pz = z + Math.sin(a) * d;
            double L = 2 + r() * 2, W = 1 + r() * 1.2, rot = r() * Math.PI;
            int lift = r() < 0.5 ? 1 : 0; // one end resting a block higher
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                int qx = rd(px) + dx, qz = rd(pz) + dz;
                double lx = qx - px, lz = qz - pz;
                double u = lx * Math.cos(rot) + lz * Math.sin(rot);
                double v = -lx * Math.sin(rot) + lz * Math.cos(rot);
                if (Math.abs(u) > L || Math.abs(v) > W) continue;
                // The lift raises the half with u > 0, tilting the plate. Each block takes a draw.
                c.set(qx, c.G(qx, qz) + (u > 0 ? lift : 0), qz,
                        r() < 0.6 ? POLISHED_DEEPSLATE : DEEPSLATE_TILES);
            }
        }
        // 1-3 rock clusters around the spines, ~60/40 small/medium, random facing
        int k = 1 + fl(r() * 3);
        for (int i = 0; i < k; i++) {
            double a = r() * Math.PI * 2, d = 2.5 + r() * 4;
            int px = rd(x + Math.cos(a) * d), pz = rd(z + Math.sin(a) * d);
            String id = r() < 0.6 ? ROCK_S : ROCK_M;
            // One above the top block, so clusters rest on whatever is highest there.
            c.set(px, c.top(px, pz) + 1, pz, facing(id));
        }
    }

    // --- 2. slabs ---------------------------------------------------------------------------------

    private void slab(double ox, double oz, double L, double W, double rise, double a) {
        double ca = Math.cos(a), sa = Math.sin(a);
        int g = c.P(ox, oz), R = (int) Math.ceil(L);
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            int px = rd(ox) + dx, pz = rd(oz) + dz;
            double lx = px - ox, lz = pz - oz;
            // u is shifted by L / 2 so it runs 0..L, with (ox, oz) at mid-length.
            double u = lx * ca + lz * sa + L / 2, v = -lx * sa + lz * ca;
            double half = W / 2 * (1 - 0.3 * (u / L)); // narrows toward the raised end
            if (u < 0 || u > L || Math.abs(v) > half) continue;
            if (Math.abs(v) > half - 0.8 && r() < 0.25) continue; // rough broken-off edge
            // At mid-length with rise 5, rd(2.5) = 3 puts the top at g + 2.
            int top = g - 1 + rd(rise * (u / L)); // tilted from g-1 up to its tip
            int ground = c.G(px, pz);
            // Fill reaches the ground or one below the top, whichever is lower, so the slab is at
            // least two thick and never floats.
            for (int y = Math.min(top - 1, ground); y <= top; y++) {
                double q = r();
                c.set(px, y, pz, q < .45 ? COBBLED_DEEPSLATE : q < .75 ? DEEPSLATE_Y
                        : q < .90 ? TUFF : POLISHED_DEEPSLATE);
            }
            // Sand lands only on the low first 35% of the length.
            if (u < L * 0.35 && r() < 0.55) c.set(px, top + 1, pz, SAND);
        }
    }

    private void slabs(int x, int z) {
        double a = r() * Math.PI * 2, L = 8 + r() * 7, W = 3 + r() * 2.5, rise = 3.5 + r() * 3.0;
        slab(x, z, L, W, rise, a);
        if (r() < 0.55) { // sometimes a smaller companion tilted the other way
            double L2 = 4 + r() * 4, W2 = 2.5 + r(), rise2 = 1 + r() * 2.5;
            double a2 = a + Math.PI + (r() - 0.5);
            // The companion sits 4 blocks to one side and points roughly back, within ±0.5 rad of
            // the reverse.
            slab(x + Math.cos(a + 1.6) * 4, z + Math.sin(a + 1.6) * 4, L2, W2, rise2, a2);
        }
    }

    // --- 3. fallen tree ---------------------------------------------------------------------------

    private void fallenTree(int x, int z) {
        int L = 7 + fl(r() * 6);
        double a = r() * Math.PI * 2, ca = Math.cos(a), sa = Math.sin(a);
        // The log axis follows the larger horizontal component of the heading.
        Blk log = new Blk("pale_oak_log", Math.abs(ca) > Math.abs(sa) ? "axis=x" : "axis=z");
        // (ox, oz) is the butt end, half a length behind the centre.
        double ox = x - ca * L / 2, oz = z - sa * L / 2;
        List<double[]> pts = new ArrayList<>(); // pale oak is SLIM: a 1-wide trunk
        for (int i = 0; i <= L; i++) {
            int px = rd(ox + ca * i), pz = rd(oz + sa * i);
            int y = c.G(px, pz) + (i < L * 0.4 ? 0 : 1); // seated for the first ~40%, then one up
            pts.add(new double[]{px, y, pz});
            c.set(px, y, pz, log);
            if (i < 2) { // a flare beside and above the butt end
                c.set(px + rd(-sa), y, pz + rd(ca), PALE_OAK_WOOD);
                c.set(px, y + 1, pz, PALE_OAK_WOOD);
            }
        }
        // root tangle at the butt end
        double rx = ox - ca, rz = oz - sa, ry = c.P(rx, rz) + 1;
        for (int i = 0; i < 4; i++) {
            double b = a + Math.PI + (i - 1.5) * 0.7 + (r() - 0.5) * 0.4; // 4 radiating roots
            double l = 2 + r() * 2;
            seg(new double[]{rx, ry + (r() < 0.5 ? 1 : 0), rz},
                    new double[]{rx + Math.cos(b) * l, ry - 1 + r() * 3, rz + Math.sin(b) * l},
                    (qx, qy, qz, t) -> c.set(qx, qy, qz, PALE_OAK_WOOD));
        }
        int nb = 3 + fl(r() * 4); // branches rising from the upper trunk
        for (int i = 0; i < nb; i++) {
            // pts has L + 1 entries and the index is at most 0.95 L, so it stays in range; L = 10
            // picks entries 3..9.
            double[] p = pts.get(fl(L * (0.3 + 0.65 * r())));
            double b = a + (r() < 0.5 ? -1 : 1) * (0.5 + r() * 0.9);
            double up = r() < 0.3 ? 0 : 0.5 + r() * 0.7;
            double l = 2 + r() * 3.5;
            double[] e = {p[0] + Math.cos(b) * l, p[1] + up * l, p[2] + Math.sin(b) * l};
            seg(p, e, (qx, qy, qz, t) -> {
                // t = 0 is only the start block on the trunk, so skipping it keeps the log. The
                // clamp keeps branch wood at least one above ground.
                if (t > 0) c.set(qx, Math.max(qy, c.G(qx, qz) + 1), qz, PALE_OAK_WOOD);
            });
            if (up > 0) {
                int h = 1 + fl(r() * 2);
                for (int k = 1; k <= h; k++) // leafless gaunt twigs
                    c.set(rd(e[0]), rd(e[1]) + k, rd(e[2]), PALE_OAK_FENCE);
            }
        }
    }

    // --- 4. small pale tree -----------------------------------------------------------------------

    private void smallTree(int x, int z) {
        int H = 4 + fl(r() * 4);
        int g = c.P(x, z);
        double la = r() * Math.PI * 2, lean = 0.08 + r() * 0.12; // a slight lean
        seg(new double[]{x, g, z},
                new double[]{x + Math.cos(la) * lean * H, g + H, z + Math.sin(la) * lean * H},
                (qx, qy, qz, t) -> c.set(qx, qy, qz, STRIPPED_LOG_Y));
        for (int[] df : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) // root flare
            if (r() < 0.5) c.set(x + df[0], g, z + df[1], STRIPPED_WOOD);
        int limbs = 2 + fl(r() * 3);
        for (int i = 0; i < limbs; i++) {
            // Limbs start between half and nearly full height, spaced evenly by index.
            double f = 0.5 + 0.5 * (i / (double) limbs);
            double[] p = {x + Math.cos(la) * lean * H * f, g + H * f, z + Math.sin(la) * lean * H * f};
            double b = i * 2.3 + r() * 0.9, l = 1.5 + r() * 2;
            double[] e = {p[0] + Math.cos(b) * l, p[1] + (0.6 + r() * 0.6) * l, p[2] + Math.sin(b) * l};
            seg(p, e, (qx, qy, qz, t) -> {
                // The inner 60% of each limb is wood, the rest fence.
                if (t > 0) c.set(qx, qy, qz, t < 0.6 ? STRIPPED_WOOD : PALE_OAK_FENCE);
            });
            if (r() < 0.7)
                seg(e, new double[]{e[0] + Math.cos(b + 0.8) * 1.2, e[1] + 1.4, e[2] + Math.sin(b + 0.8) * 1.2},
                        (qx, qy, qz, t) -> {
                    if (t > 0) c.set(qx, qy, qz, PALE_OAK_FENCE);
                });
        }
    }

    // --- 5. monolith ------------------------------------------------------------------------------

    private void monolith(int x, int z) {
        int A = 3 + fl(r() * 3), B = 2 + fl(r() * 2);
        if (r() < 0.5) {
            int t = A;
            A = B;
            B = t; // sometimes the other orientation
        }
        int H = 12 + fl(r() * 11), g = c.P(x, z);
        double shear = 0.6 + r() * 0.9; // height lost per block across the slanted top
        int dir = r() < 0.5 ? 1 : -1;
        int x0 = -Math.floorDiv(A, 2), z0 = -Math.floorDiv(B, 2);
        for (int dx = x0; dx < x0 + A; dx++) for (int dz = z0; dz < z0 + B; dz++) {
            int along = A >= B ? (dx - x0) : (dz - z0);
            // For example, A = 4, shear 1, H = 15, dir = 1 gives tops 15, 14, 13, 12; dir = -1
            // reverses them.
            int topY = rd(H - shear * (dir > 0 ? along : (Math.max(A, B) - 1 - along)));
            // y -3..0 forms a four-block sandstone footing.
            for (int y = -3; y <= topY; y++) {
                int px = x + dx, pz = z + dz;
                double q = c.noise(px * 3 + y, pz * 3 - y, 3);
                c.set(px, g + y, pz, y <= 0 ? SANDSTONE
                        : y == topY && c.rv(px, g + y, pz, 1) < 0.6 ? WCOBBLE // torn-top crumble
                        : q < 0.62 ? CALCITE : q < 0.85 ? WSTONE : WCOBBLE);
            }
        }
        double fa = r() * Math.PI * 2;
        int fx = x + rd(Math.cos(fa) * 4), fz = z + rd(Math.sin(fa) * 4), fg = c.P(fx, fz);
        // The fallen slab is 4 long and 2 wide, its first two rows stacked two high.
        for (int i = 0; i < 4; i++) for (int w = 0; w < 2; w++) {
            boolean alongX = Math.abs(Math.cos(fa)) > 0.7;
            int px = fx + rd(Math.cos(fa) * i) + (alongX ? 0 : w);
            int pz = fz + rd(Math.sin(fa) * i) + (alongX ? w : 0);
            c.set(px, fg + (i < 2 ? 1 : 0), pz, CALCITE); // the fallen slab
            if (i < 2) c.set(px, fg, pz, CALCITE);
        }
        c.drift(x - rd(Math.cos(fa) * 3), z - rd(Math.sin(fa) * 3), 3.5, 2);
        // rubble apron: cobble + rock clusters scattered within ~6 blocks
        for (int i = 0; i < 6; i++) {
            double a = r() * Math.PI * 2, d = 2.5 + r() * 3.5;
            int px = rd(x + Math.cos(a) * d), pz = rd(z + Math.sin(a) * d);
            Blk b = r() < 0.5 ? WCOBBLE : facing(ROCK_S);
            c.set(px, c.top(px, pz) + 1, pz, b);
        }
    }

    // --- 6. colonnade -----------------------------------------------------------------------------

    /** A wall block mixing smooth quartz, quartz bricks and calcite by noise. */
    private Blk wallBlock(int px, int y, int pz) {
        double q = c.noise(px * 2, pz * 2 + y * 5, 2);
        return q < 0.40 ? SMOOTH_QUARTZ : q < 0.70 ? QUARTZ_BRICKS : CALCITE;
    }

    private void colonnade(int x, int z) {
        int g = c.P(x, z);
        // level the court with sand up to grade, with ivory floor patches
        for (int dx = -17; dx <= 17; dx++) for (int dz = -11; dz <= 11; dz++) {
            int px = x + dx, pz = z + dz, gg = c.G(px, pz);
            // Sand fills low columns up to g - 1; ivory goes at g only where the ground does not
            // rise above it.
            for (int y = gg + 1; y < g; y++) c.set(px, y, pz, SAND);
            if (gg <= g && c.noise(px, pz, 6) > 0.42) c.set(px, g, pz, IVORY);
        }
        // two long colonnades along ±z, tallest in the middle and wearing down toward the ends
        for (int zz : new int[]{-6, 6}) for (int k = 0; k < 7; k++) {
            int xx = x - 15 + k * 5;
            // mid is 1 for the centre pillar (k = 3) and about 0.14 at the ends.
            double mid = 1 - Math.abs(k - 3) / 3.5, q = r();
            if (q < 0.18) pillar2(xx, z + zz, g + 1, 2, "crumbled");
            else {
                // The centre pillar with a draw of 0.3 gets 4 + 12 = 16, and never less than 3.
                // This draw happens only in this branch.
                int h = Math.max(3, rd(4 + mid * 12 + (r() - 0.3) * 8));
                pillar2(xx, z + zz, g + 1, h, q < 0.55 ? "snapped" : q < 0.85 ? "crumbled" : "flat");
            }
        }
        // the lone single pillars down the centre
        for (int k = 0; k < 4; k++) if (r() < 0.75)
            pillar1(x - 9 + k * 6, z, g + 1, 2 + fl(r() * 6), r() < 0.5 ? "snapped" : "crumbled");
        // two low crumbling walls: one along z - 10 with a gap, one along x - 17
        for (int dx = -16; dx <= 5; dx++) {
            if (dx >= -7 && dx <= -5) continue; // the gap
            // Past dx = 0 the wall loses 0.6 per block; heights of zero or less leave the column
            // bare.
            int h = Math.max(0, rd(1 + c.noise(x + dx, z, 5) * 6 - (dx > 0 ? dx * 0.6 : 0)));
            for (int y = 1; y <= h; y++)
                c.set(x + dx, g + y, z - 10, y == h && r() < 0.5 ? WCOBBLE : wallBlock(x + dx, y, z - 10));
        }
        for (int dz = -10; dz <= 3; dz++) {
            int h = Math.max(0, rd(c.noise(x, z + dz, 4) * 5 - (dz + 10) * 0.25));
            for (int y = 1; y <= h; y++)
                c.set(x - 17, g + y, z + dz, y == h ? WCOBBLE : wallBlock(x - 17, y, z + dz));
        }
        // fallen quartz pillars lying on the floor
        for (int i = 0; i < 6; i++) c.set(x + 6 + i, g + 1, z + 9, QUARTZ_PILLAR_X); // a collapsed 6-run
        for (int i = 0; i < 3; i++) c.set(x + 14, g + 1, z + 1 + i, QUARTZ_PILLAR_Z);
        // sand drifts across the court
        for (double[] d : new double[][]{{-10, -8, 4.5, 3}, {7, -4, 3.5, 2}, {-3, 8, 4, 2},
                {14, 5, 3.5, 3}, {-15, 3, 3, 2}, {3, 0, 2.5, 1}})
            c.drift(x + d[0], z + d[1], d[2], d[3]);
        // scattered chunks
        for (int i = 0; i < 18; i++) {
            int px = x + rd((r() - 0.5) * 34), pz = z + rd((r() - 0.5) * 22);
            Blk b = r() < 0.7 ? WCOBBLE : facing(ROCK_S);
            c.set(px, c.top(px, pz) + 1, pz, b);
        }
    }

    // --- 7. buried box ----------------------------------------------------------------------------

    /** A buried box with a doorway, plus 0-2 shallow satellite boxes nearby. */
    private void buriedBox(int x, int z, Blk mat) {
        int f = fl(r() * 4), W = 9 + fl(r() * 3), D = 7 + fl(r() * 3), H = 8 + fl(r() * 3);
        int bury = 3 + fl(r() * 2);
        int doorU = r() < 0.5 ? 0 : (r() < 0.5 ? -1 : 1);
        int doorH = rd(H * 0.5) + (r() < 0.5 ? 0 : 1);
        Box b = sunkBox(x, z, W, D, H, bury, f, new int[]{doorU, doorH}, mat);
        boxDrifts(b, 1.0);
        // That is 30% none, 42% one and 28% two satellites.
        int ns = r() < 0.3 ? 0 : (r() < 0.6 ? 1 : 2);
        double a0 = r() * Math.PI * 2;
        for (int i = 0; i < ns; i++) {
            // The second satellite lies 0.6π to 1.4π around from the first.
            double a = a0 + i * (Math.PI * (0.6 + r() * 0.8));
            double d = 16 + r() * 8;
            int sx = rd(x + Math.cos(a) * d), sz = rd(z + Math.sin(a) * d);
            int sH = 2 + fl(r() * 2), sW = 7 + fl(r() * 4), sD = 5 + fl(r() * 3);
            // A satellite faces the main box's way or one quarter turn on.
            int sf = (f + fl(r() * 2)) % 4;
            int[] door = r() < 0.6 ? new int[]{0, sH - 1} : null;
            boxDrifts(sunkBox(sx, sz, sW, sD, sH, 4, sf, door, mat), 0.7);
        }
    }

    // --- 8. arch ----------------------------------------------------------------------------------

    private void arch(int x, int z) {
        double S = 18 + r() * 7, Ht = 11 + r() * 4, a = r() * Math.PI;
        double ca = Math.cos(a), sa = Math.sin(a);
        double rr = 2.1 + r() * 0.7; // base thickness of the arc
        // Grade is the lower of the two feet, so neither foot ends up above its ground.
        int g = Math.min(c.P(x + ca * S / 2, z + sa * S / 2),
                c.P(x - ca * S / 2, z - sa * S / 2));
        // horizontal bands by height above base, with per-column jitter
        Blk[] bands = {SANDSTONE, WSTONE, SANDSTONE, CALCITE};
        // Bands are 2.4 blocks tall, jittered by noise; floorMod keeps the index in 0..3 below the
        // base too.
        Pick band = (qx, y, qz) -> bands[Math.floorMod(fl((y - g + c.noise(qx, qz, 7) * 3) / 2.4), 4)];
        // There are 65 samples along a half-circle: t = 0 and π are the feet, and π / 2 is the
        // crown at g + Ht.
        for (int i = 0; i <= 64; i++) {
            double t = i / 64.0 * Math.PI;
            double s = Math.sin(t);
            double px = x + ca * Math.cos(t) * S / 2, pz = z + sa * Math.cos(t) * S / 2;
            double py = g + s * Ht;
            // The radius is 1.7 rr at the feet (s = 0) and rr at the crown.
            double rad = rr * (1 + 0.7 * Math.pow(1 - s, 1.5)); // swells toward the feet
            blob(px, py, pz, rad, rad * 1.35, rad * 0.95, a, band);
            if (s < 0.35) blob(px, py - 3, pz, rad * 1.1, rad * 1.45, 3.0, a, band); // the planted heel
        }
        c.drift(rd(x + ca * S / 2), rd(z + sa * S / 2), 4.5, 3); // heaped sand where
        c.drift(rd(x - ca * S / 2), rd(z - sa * S / 2), 4.5, 3); // the footings meet the dune
        for (int i = 0; i < 5; i++) {
            double t = r() - 0.5;
            int px = rd(x + ca * t * S * 0.6 + (r() - 0.5) * 4), pz = rd(z + sa * t * S * 0.6 + (r() - 0.5) * 4);
            c.set(px, c.top(px, pz) + 1, pz, r() < 0.5 ? WSTONE : SANDSTONE);
        }
    }

    // --- 9. tower stump ---------------------------------------------------------------------------

    private void towerStump(int x, int z) {
        double R = 5 + r() * 2, Rin = R - 1.8;
        int H = 11 + fl(r() * 13);
        int g = c.P(x, z);
        double a0 = r() * Math.PI * 2, aD = a0 + Math.PI + (r() - 0.5) * 1.2; // door azimuth, roughly opposite a0
        int ns = 4 + fl(r() * 3);
        int B = (int) Math.ceil(R) + 2;
        for (int dx = -B; dx <= B; dx++) for (int dz = -B; dz <= B; dz++) {
            double d = Math.hypot(dx, dz), ang = Math.atan2(dz, dx);
            double br = Math.max(0, Math.cos(ang - a0)); // broken crown: lowest toward a0
            int px = x + dx, pz = z + dz, gc = c.G(px, pz);
            // The crown loses up to 55% of H toward a0, where br = 1, and nothing across the far
            // half. Noise cuts up to 3 more.
            int topY = g + rd(H - br * br * H * 0.55 - c.noise(px * 2, pz * 2, 1.5) * 3);
            // Each column runs from 3 below grade, or below its own ground, up to the top or its
            // ground, so terrain inside the footprint is replaced.
            for (int y = Math.min(g - 3, gc - 1); y <= Math.max(topY, gc); y++) {
                int k = y - g;
                // The footing reaches R + 1.5 at and below grade, R + 1 at k = 1 and R + 0.5 at k
                // = 2.
                double rOut = R + (k <= 0 ? 1.5 : k == 1 ? 1.0 : k == 2 ? 0.5 : 0); // flared footing
                if (d > rOut) continue;
                if (d < Rin) {
                    if (y > g) c.clear(px, y, pz);
                    else c.set(px, y, pz, SAND);
                } else if (y > topY) c.clear(px, y, pz);
                else if (k < 1 || k > 4 || !(angDist(ang, aD) * R < 1.3)) { // the door gap is left as it is
                    boolean slit = false;
                    for (int i = 0; i < ns && !slit; i++) {
                        // Slits are evenly spaced starting half a step from the door, so none
                        // falls on it.
                        double as = aD + (i + 0.5) * Math.PI * 2 / ns;
                        // Slits open only at k = 6..8 and 13..15, with at least two blocks left
                        // above them.
                        if (angDist(ang, as) * R < 0.55 && ((k >= 6 && k <= 8) || (k >= 13 && k <= 15)) && (topY - y) >= 2)
                            slit = true;
                    }
                    if (slit) c.clear(px, y, pz);
                    else c.set(px, y, pz,
                            y == topY && c.rv(px, y, pz, 2) < 0.35 ? WCOBBLE // crumbled crown teeth
                                    : k <= 1 ? DRESSED : k % 7 == 5 ? ENAMEL : pale(px, y, pz));
                }
            }
        }
        heap(x, z, Rin - 0.3, 2.5, null, g);
        // rubble fallen toward a0 + one drift against the outside of the stump
        for (int i = 0; i < 6; i++) {
            double a = a0 + (r() - 0.5) * 1.4, d = R + 2 + r() * 5;
            rubble(x + Math.cos(a) * d, z + Math.sin(a) * d, 1.0);
        }
        // The skip keeps this drift off the tower itself.
        heap(x + Math.cos(a0 + 1.6) * (R + 1.5), z + Math.sin(a0 + 1.6) * (R + 1.5), 4.0, 3,
                (qx, qz) -> Math.hypot(qx - x, qz - z) < R + 0.5, null);
    }

    // --- 10. dome shell ---------------------------------------------------------------------------

    private void domeShell(int x, int z) {
        double R = 9 + r() * 3;
        double T = 1.4;
        int g = c.P(x, z);
        // For example, R = 10 puts the centre 3 below grade.
        int cy = g - rd(R * 0.3); // centre sits below grade: a little less than a hemisphere shows
        double aH = r() * Math.PI * 2, eH = 0.75 + r() * 0.10; // break azimuth + elevation
        int B = (int) Math.ceil(R) + 1;
        // hd is a unit vector, its horizontal part scaled by cos eH and its vertical by sin eH.
        double[] hd = {Math.cos(aH) * Math.cos(eH), Math.sin(eH), Math.sin(aH) * Math.cos(eH)}; // break dir
        for (int dx = -B; dx <= B; dx++) for (int dz = -B; dz <= B; dz++) {
            for (int y = g - 3; y <= cy + B; y++) {
                int dy = y - cy, px = x + dx, pz = z + dz;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d > R) continue;
                if (d < R - T) { if (y > g) c.clear(px, y, pz); continue; } // interior
                // dot is the cosine between the block's direction from the centre and hd; d = 0 is
                // guarded so nothing divides by zero.
                double dd = d == 0 ? 1 : d, dot = (dx * hd[0] + dy * hd[1] + dz * hd[2]) / dd;
                // With lim near 0.935, the break is a cap about 21 degrees around hd, opened only
                // above grade.
                double lim = 0.935 - c.noise(px * 2 + y, pz * 2 - y, 2) * 0.06; // ragged broken rim
                double up = dy / dd;
                if ((y > g && dot > lim) || up > 0.975) { c.clear(px, y, pz); continue; } // the break + apex hole
                c.set(px, y, pz,
                        (dot > lim - 0.04 && c.rv(px, y, pz, 3) < 0.55) ? WCOBBLE // the crumbled break band
                                : (up > 0.94 || Math.abs(dy - R * 0.5) < 0.7) ? ENAMEL // apex ring + belt band
                                        : pale(px, y, pz));
            }
        }
        // sand heaped inside the shell, under the break
        heap(x + hd[0] * R * 0.3, z + hd[2] * R * 0.3, 5.5, 2.2,
                (qx, qz) -> Math.hypot(qx - x, qz - z) > R - T - 0.5, g);
        // detached chunks lying outside the dome, below the break
        for (int i = 0; i < 5; i++) {
            double a = aH + (r() - 0.5) * 1.1, d = R + 1 + r() * 4;
            double px = x + Math.cos(a) * d, pz = z + Math.sin(a) * d, gg = c.P(px, pz);
            double ru = 1.8 + r() * 1.4, rv = 1.0 + r() * 0.8;
            blob(px, gg + 0.3, pz, ru, rv, 0.6, a + Math.PI / 2, this::pale);
        }
        // This drift lies opposite the break, outside the shell.
        heap(x - hd[0] * (R + 1), z - hd[2] * (R + 1), 5.0, 3, (qx, qz) -> Math.hypot(qx - x, qz - z) < R, null);
    }

    // --- 11. wall + gate --------------------------------------------------------------------------

    private void wallGate(int x, int z) {
        int L = 26 + fl(r() * 9), H = 11 + fl(r() * 5), T = 3, GW = 5, GH = 8;
        int f = fl(r() * 4), gu = rd((r() - 0.5) * 6); // gate centre along the wall
        int crum = r() < 0.5 ? -1 : 1; // which end of the wall is crumbled
        int u0 = -Math.floorDiv(L, 2), u1 = u0 + L - 1, g = c.P(x, z);
        Frame fr = new Frame(x, z, f);
        double[] out = rot4(f, 0, -1); // the wall's outward direction, for the cornice facing
        String outName = dirName(out[0], out[1]);
        // wall-top height along u: ramps down toward the crumbled end, broken stretch at the other end
        IntUnaryOperator hU = (u) -> {
            // e runs from -1 to 1 along the wall, with +1 at the crumbled end.
            double e = crum * u / (L / 2.0);
            // Past e = 0.3 the top drops 1.35 H per unit of e. For example, H = 12 at e = 1 loses
            // about 11.3 before noise.
            double h1 = H - Math.max(0, e - 0.3) * H * 1.35 - c.noise(u * 1.7 + x, z, 1.4) * 1.5
                    - (e > 0.3 ? c.noise(u * 5 + z, x, 1.0) * 3.5 : 0);
            // e below -0.86 covers roughly the last 7% of the wall at the far end.
            if (e < -0.86) h1 -= 3 + c.noise(u * 3, x, 1.0) * 3; // the broken far end
            return Math.max(0, rd(h1));
        };
        // the gate pillars stand one block proud of an intact wall
        int pilOff = (int) Math.ceil(GW / 2.0), gateHalf = GW / 2;
        LongOpenHashSet wallCells = new LongOpenHashSet(); // the wall footprint, kept free of drifts
        for (int u = u0; u <= u1; u++) {
            boolean pil = u == gu - pilOff || u == gu + pilOff, inGate = Math.abs(u - gu) <= gateHalf;
            // Pillars rise one above the wall only where it is intact.
            int hu = hU.applyAsInt(u), h = hu + ((pil && hu >= H - 1) ? 1 : 0);
            boolean intact = hu >= H - 1;
            for (int v = -1; v <= T; v++) {
                wallCells.add(fr.key(u, v)); // the footprint cell, even the carved gate throat
                // v 0..T-1 is the wall body; pillars also fill v = -1 and v = T.
                if ((v < 0 || v >= T) && !pil) continue; // only the gate pillars reach past the wall's thickness
                double[] p = fr.at(u, v);
                int px = rd(p[0]), pz = rd(p[1]);
                for (int y = Math.min(g - 2, c.G(px, pz) - 1); y <= g + h; y++) {
                    int k = y - g;
                    if (inGate && k >= 1 && k <= GH) c.clear(px, y, pz);
                    else if (!pil && !inGate && Math.abs(u - gu) > GW && (u - gu) % 5 == 0 && k >= GH + 2
                            && k <= GH + 3 && h - k >= 2) c.clear(px, y, pz);
                    else c.set(px, y, pz,
                            k == h && !intact && c.rv(px, y, pz, 4) < 0.5 ? WCOBBLE
                            : k <= 1 ? DRESSED : k == GH + 1 && Math.abs(u - gu) <= GW ? ENAMEL : pale(px, y, pz));
                }
                // Cornices sit only on intact stretches, one above the top at v = 0, facing out
                // along -v.
                if (intact && v == 0 && !pil)
                    c.set(px, g + h + 1, pz, new Blk("bleachcraft:las_noches_cornice", "facing=" + outName));
            }
        }
        // pale rubble beyond the crumbled end, + a few chunks behind the wall at the other end
        for (int i = 0; i < 9; i++) {
            // Rubble u falls from 2 inside the crumbled end to 5 beyond it; v leans toward the
            // back.
            double u = crum * (L / 2.0 + r() * 7) - crum * 2, v = (r() - 0.3) * 6;
            double[] p = fr.at(u, v);
            rubble(p[0], p[1], 1.0);
        }
        for (int i = 0; i < 3; i++) {
            double u = -crum * (L / 2.0 - 1) + crum * r() * 3, v2 = T + 1.5 + r() * 3;
            double[] p = fr.at(u, v2);
            rubble(p[0], p[1], 0.8);
        }
        // sand drifts behind the wall, clear of the wall itself and the gate
        Skip inner = (qx, qz) -> wallCells.contains(colKey(qx, qz));
        for (int u : new int[]{u0 + 4, u0 + 10, u1 - 9, u1 - 3}) {
            // Drift spots near the gate are dropped.
            if (Math.abs(u - gu) <= gateHalf || Math.abs(u - gu) < GW) continue;
            double[] p = fr.at(u, T + 1.5);
            heap(p[0], p[1], 4.0, 3 + r() * 1.5, inner, null);
        }
    }

    // --- 12. fallen tower -------------------------------------------------------------------------

    private void fallenTower(int x, int z) {
        double Rt = 4 + r(), Rin = Rt - 1.4, a = r() * Math.PI * 2;
        int L = 36 + fl(r() * 11), nSeg = 3 + fl(r() * 2);
        // The axis sits 0.6 Rt above grade, so the barrel sinks into the ground.
        int g = c.P(x, z), ay = g + rd(Rt * 0.6); // axis height of the fallen barrel
        double ca = Math.cos(a), sa = Math.sin(a);
        // smashed stub at the broken base, angled to meet the grade
        double sx = x - ca * (L / 2.0 + Rt + 1.5), sz = z - sa * (L / 2.0 + Rt + 1.5);
        double sR = Rt + 0.8;
        int sH = 4 + fl(r() * 4), sg = c.P(sx, sz);
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            int px = rd(sx) + dx, pz = rd(sz) + dz;
            double d = Math.hypot(px - sx, pz - sz);
            if (d > sR) continue;
            // The crown drops up to 3 on the side facing a, plus noise.
            int top = sg + sH - rd(Math.max(0, (dx * ca + dz * sa) / sR) * 3
                    + c.noise(px * 2, pz * 2, 1.5) * 2); // angled broken crown
            for (int y = sg - 2; y <= Math.max(top, c.G(px, pz)); y++) {
                if (d < sR - 1.5) {
                    if (y > sg) c.clear(px, y, pz);
                } else if (y > top) c.clear(px, y, pz);
                else c.set(px, y, pz, y == top && c.rv(px, y, pz, 5) < 0.4 ? WCOBBLE
                        : y - sg <= 1 ? DRESSED : pale(px, y, pz));
            }
        }
        // the fallen sections laid end to end along the axis, with gaps between them
        double u = -L / 2.0;
        for (int s = 0; s < nSeg; s++) {
            // Sections split L less 3 per gap, each scaled 0.8..1.2. For example, L = 40 and nSeg
            // = 3 give 11.3 each, ranging 9.1 to 13.6. The real gaps are 2..4, so the run length
            // varies.
            double len = (double) (L - (nSeg - 1) * 3) / nSeg * (0.8 + r() * 0.4);
            double gap = 2 + r() * 2, mid = u + len / 2.0;
            double off = (r() - 0.5) * 1.6, da = (r() - 0.5) * 0.16;
            // rd(r()) is 0 or 1, so a section drops at most one block.
            int drop = s == 0 ? 0 : -rd(r()); // later sections may sit a block lower
            double mx = x + ca * mid - sa * off, mz = z + sa * mid + ca * off;
            double cd = Math.cos(a + da), sd = Math.sin(a + da); // each section slightly twisted
            int E = (int) Math.ceil(len / 2.0 + Rt + 1);
            int yA = ay + drop;
            for (int dx = -E; dx <= E; dx++) for (int dz = -E; dz <= E; dz++) {
                int px = rd(mx) + dx, pz = rd(mz) + dz;
                double lx = px - mx, lz = pz - mz;
                double lu = lx * cd + lz * sd, lw = -lx * sd + lz * cd; // along / across the axis
                if (Math.abs(lw) > Rt + 0.5) continue;
                int gc = c.G(px, pz);
                for (int y = rd(yA - Rt - 1.0); y <= Math.max(rd(yA + Rt + 1.0), gc); y++) {
                    double rr = Math.hypot(lw, y - yA), jag = c.noise(lw * 3 + s * 17, y * 3, 1.5) * 1.2;
                    // jag makes section ends ragged; blocks beyond Rt are left alone.
                    if (Math.abs(lu) > len / 2.0 - jag || rr > Rt) continue;
                    if (rr < Rin) { // hollow bore, sand settled in the bottom
                        // Sand fills the bore only up to one block above its lowest point, yA -
                        // Rin.
                        if (y <= yA - Rin + 1) c.set(px, y, pz, SAND);
                        else c.clear(px, y, pz);
                    } else if (y < gc - 1) continue;
                    else {
                        // Enamel rings repeat every 7 blocks along the axis, offset 3 per section.
                        // The double modulo keeps negative positions in 0..7.
                        boolean ring = (((lu + len / 2.0 + s * 3) % 7) + 7) % 7 < 1, endEdge = Math.abs(lu) > len / 2.0 - jag - 1;
                        c.set(px, y, pz, endEdge && c.rv(px, y, pz, 6) < 0.2 ? WCOBBLE
                                : ring ? ENAMEL : pale(px, y, pz));
                    }
                }
            }
            // a drift against alternating sides of the sections
            double side = s % 2 != 0 ? 1 : -1;
            heap(mx - sa * (Rt + 1.5) * side, mz + ca * (Rt + 1.5) * side, 4.5, 2.5, null, null);
            u += len + gap;
        }
        for (int i = 0; i < 6; i++) { // pale rubble along the whole run
            double t = (r() - 0.5) * L, w = (r() < 0.5 ? -1 : 1) * (Rt + 2 + r() * 3);
            rubble(x + ca * t - sa * w, z + sa * t + ca * w, 0.8);
        }
    }

    // --- 13. corridor -----------------------------------------------------------------------------

    private void corridor(int x, int z) {
        int L = 22 + fl(r() * 9);
        int f = fl(r() * 4), v0 = -Math.floorDiv(L, 2), v1 = v0 + L - 1;
        Frame fr = new Frame(x, z, f);
        double[] mouth = fr.at(0, v0);
        // vc lands 55% along the length; the roof break centres there.
        int g = c.P(mouth[0], mouth[1]), vc = v0 + rd(L * 0.55);
        // For example, L = 25 gives v0 = -12, with the floor at g - 1 at the mouth and g - 1 -
        // rd(5.76) = g - 7 at v1.
        IntUnaryOperator flY = (v) -> g - 1 - rd((v - v0) * 0.24); // floor sloping down from the mouth
        for (int v = v0; v <= v1; v++) for (int u = -3; u <= 3; u++) {
            double[] p = fr.at(u, v);
            int px = rd(p[0]), pz = rd(p[1]), F = flY.applyAsInt(v), roof = F + 6, gc = c.G(px, pz);
            // The break spans vc ± 2, widening to ± 3 where noise exceeds 0.6.
            boolean wall = Math.abs(u) == 3, broken = Math.abs(v - vc) <= 2 + (c.noise(u * 2, v * 2, 1.5) > 0.6 ? 1 : 0);
            for (int y = F - 1; y <= Math.max(roof, gc); y++) {
                // Elsewhere, terrain above the roof stays, so the corridor stays buried.
                if (y > roof) { if (broken || v == v0) c.clear(px, y, pz); } // opened only at the break and the mouth
                else if (y == roof) {
                    if (broken) c.clear(px, y, pz); else c.set(px, y, pz, v == v0 ? DRESSED : pale(px, y, pz));
                } else if (y <= F) c.set(px, y, pz, y == F && !wall ? IVORY : DRESSED); // dressed floor, ivory core
                else if (wall) {
                    if (broken && y > roof - 2) { c.clear(px, y, pz); continue; }
                    // Windows open on wall columns where (v - v0) % 4 == 2, three high at F + 2..F
                    // + 4, and only where above the column's ground.
                    if ((v - v0) % 4 == 2 && y >= F + 2 && y <= F + 4 && y > gc) c.clear(px, y, pz); // windows
                    else c.set(px, y, pz, v == v0 ? DRESSED : pale(px, y, pz)); // every 4 blocks above ground
                } else c.clear(px, y, pz); // hollow interior above the floor
            }
        }
        int F0 = flY.applyAsInt(v0);
        // The k-th step outward holds sand up to F0 + k - 1, with air above it up to the ground.
        for (int k = 1; k <= 4; k++) for (int u = -2; u <= 2; u++) { // sand ramp leading down to the mouth
            double[] p = fr.at(u, v0 - k);
            int px = rd(p[0]), pz = rd(p[1]);
            for (int y = F0 + 1; y <= Math.max(c.G(px, pz), F0 + k); y++) {
                if (y <= F0 + k - 1) c.set(px, y, pz, SAND);
                else c.clear(px, y, pz);
            }
        }
        for (int u = -2; u <= 2; u++) {
            double[] p = fr.at(u, v0);
            c.set(p[0], F0 + 1, p[1], SAND);
        }
        // the corridor's interior columns
        LongOpenHashSet tube = new LongOpenHashSet();
        // tube holds the five inner columns u -2..2; the walls at u = ±3 are excluded.
        for (int v = v0; v <= v1; v++) for (int u = -2; u <= 2; u++) tube.add(fr.key(u, v));
        Skip outsideTube = (qx, qz) -> !tube.contains(colKey(qx, qz));
        // sand fallen in through the roof break, kept inside the corridor
        double[] hole = fr.at(0, vc);
        int flc = flY.applyAsInt(vc);
        // Base flc puts the heap on the corridor floor under the break.
        heap(hole[0], hole[1], 4.0, 2.5, outsideTube, flc);
        for (int i = 0; i < 4; i++) { // pale rubble scattered
            double[] p = fr.at((r() - 0.5) * 4, vc + (r() - 0.5) * 4);
            c.set(p[0], flc + 1 + fl(r() * 2), p[1], pale(p[0], 0, p[1]));
        }
        for (int s : new int[]{-1, 1}) { // side drifts against the outer walls near the mouth
            double[] p = fr.at(s * 5, v0 + 3 + r() * 3);
            heap(p[0], p[1], 5.0, 2.2, (qx, qz) -> tube.contains(colKey(qx, qz)), null);
        }
    }

    // --- 14. sunken plaza -------------------------------------------------------------------------

    private void sunkenPlaza(int x, int z) {
        // S is 15, 17 or 19, always odd, so -h..h spans exactly S: S = 17 gives h = 8.
        int S = 15 + 2 * fl(r() * 3), h = S / 2;
        int D1 = 4 + fl(r() * 2); // the floor sits D1 below grade
        int g = c.P(x, z), fy = g - D1;
        int f = fl(r() * 4);
        Frame fr = new Frame(x, z, f);
        for (int u = -h; u <= h; u++) for (int v = -h; v <= h; v++) {
            double[] p = fr.at(u, v);
            int px = rd(p[0]), pz = rd(p[1]), gc = c.G(px, pz);
            // Chebyshev distance h marks the perimeter wall.
            if (Math.max(Math.abs(u), Math.abs(v)) == h) {
                // The wall runs from one below the floor up to grade, capped with dressed stone;
                // noise adds a parapet above.
                for (int y = fy - 1; y <= g; y++) c.set(px, y, pz, y == g ? DRESSED : pale(px, y, pz));
                if (c.noise(px * 2, pz * 2, 2) > 0.42) c.set(px, g + 1, pz, pale(px, g + 1, pz));
                for (int y = g + 2; y <= gc; y++) c.clear(px, y, pz);
            } else {
                c.set(px, fy - 1, pz, DRESSED);
                c.set(px, fy, pz, c.noise(px * 1.5, pz * 1.5, 3) > 0.66 ? SAND : IVORY);
                // The interior is cleared to one above the higher of grade and local ground.
                for (int y = fy + 1; y <= Math.max(gc, g) + 1; y++) c.clear(px, y, pz);
            }
        }
        rot4(f, -1, 0);
        Blk stair = WSTONE;
        // There are D1 - 1 steps, three wide. Step i at u = -h + 1 + i tops out at g - 1 - i and
        // is filled down to the floor.
        for (int i = 0; i < D1 - 1; i++) for (int w = 1; w <= 3; w++) { // stair down along the -u side
            double[] p = fr.at(-h + 1 + i, -h + w);
            for (int y = fy + 1; y < g - 1 - i; y++) c.set(p[0], y, p[1], PALE);
            c.set(p[0], g - 1 - i, p[1], stair);
        }
        for (int w = 1; w <= 3; w++) { // the stair opening punched at grade
            double[] p = fr.at(-h, -h + w);
            // This clears the parapet level above the stair head.
            c.clear(p[0], g + 1, p[1]);
        }
        // a short dead-end passage out of the +v wall
        for (int v = h; v <= h + 5; v++) for (int u = -1; u <= 2; u++) {
            for (int y = fy; y <= fy + 4; y++) {
                double[] p = fr.at(u, v);
                // The hollow is two wide and three high. v = h cuts through the wall, and v < h +
                // 5 leaves the far end closed.
                boolean hollow = u >= 0 && u <= 1 && y >= fy + 1 && y <= fy + 3 && v < (h) + 5;
                if (hollow) c.clear(p[0], y, p[1]);
                else c.set(p[0], y, p[1], v == h && y == fy + 4 ? ENAMEL
                        : y == fy ? IVORY : pale(p[0], y, p[1]));
            }
        }
        // broken pillars near two corners
        double[] p1 = fr.at(h - 2, -h + 3);
        double[] p2 = fr.at(h - 2, h - 4);
        pillar2(p1[0], p1[1], fy + 1, 3 + fl(r() * 3), "crumbled");
        pillar2(p2[0], p2[1], fy + 1, 2 + fl(r() * 2), "snapped");
        // a sand drift in one corner of the pit, kept inside it
        LongOpenHashSet pit = new LongOpenHashSet();
        for (int u = -h + 1; u <= h - 1; u++) for (int v = -h + 1; v <= h - 1; v++)
            pit.add(fr.key(u, v));
        double[] corner = fr.at(-h + 1, h - 1);
        // The heap sits on the floor fy; its skip keeps it inside the pit.
        heap(corner[0], corner[1], 6.0, D1 + 1, (qx, qz) -> !pit.contains(colKey(qx, qz)), fy);
        // a few loose blocks on the plaza floor
        for (int i = 0; i < 4; i++) {
            double[] p = fr.at(rd((r() - 0.5) * (S - 6)), rd((r() - 0.2) * (S - 8)));
            Blk b = r() < 0.5 ? PALE : DRESSED;
            // Loose blocks go only where the floor is empty.
            if (!c.has(p[0], fy + 1, p[1])) c.set(p[0], fy + 1, p[1], b);
        }
        // a drift outside the -v edge, clear of the pit
        double[] front = fr.at(0, -h - 2);
        // The skip keeps this drift out of the pit.
        heap(front[0], front[1], 5.5, 1.8, (qx, qz) -> pit.contains(colKey(qx, qz)), null);
    }
}
