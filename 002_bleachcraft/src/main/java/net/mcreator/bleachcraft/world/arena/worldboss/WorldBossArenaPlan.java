package net.mcreator.bleachcraft.world.arena.worldboss;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Geometry of the World Boss arena. Nothing here touches a block: {@link #plan(Side)} is pure data.
 *
 * <p>The arena is a half dome of {@link #RADIUS} over a floor layer and a support layer, with a
 * flower inlay at the centre, a ring walk and an approach path to the gate, a torii at the gate,
 * swords around the wall, lanterns, {@link #TREES} pines and scattered petals.
 */
public final class WorldBossArenaPlan {

    /** Centre to outer wall, in blocks. */
    public static final int RADIUS = 64;

    public static final int MARGIN = 0;

    /**
     * Tile arrays are 2 * FOOTPRINT + 1 = 129 cells a side, one for each offset from -64 to 64.
     */
    public static final int FOOTPRINT = RADIUS + MARGIN;

    public static final int OPEN = 40;

    public static final int FLOOR_LAYERS = 2;

    public static final int SHELL_GAP = 1;

    /** Radius of the flower inlay at the centre, and the inner and outer edges of the ring walk. */
    public static final int INLAY = 19;
    /**
     * WALK_IN is 51 and WALK_OUT is 57. The walk covers distances from 50.5 up to 57.5, with one
     * edge row on each side.
     */
    public static final int WALK_IN = INLAY + 32;
    public static final int WALK_OUT = WALK_IN + 6;
    public static final int PATH_HALF = 2;

    public static final int TREE_RING = 47;
    /**
     * Tree slots are 45 degrees apart and trees fill slots 1 to 7, which leaves the gate slot
     * empty.
     */
    public static final int TREES = 7;

    public static final int LANTERN_RING = 53;
    public static final int LANTERNS = 24;

    public static final int SWORD_RING = 59;
    /**
     * Sword angles are 7.5 degrees plus 15 degrees times k, halfway between the 15-degree spokes.
     */
    public static final int SWORDS = 24;
    public static final int SWORD_MIN = 10;
    public static final int SWORD_MAX = 14;

    /** The torii stands here on the gate axis. */
    public static final int GATE_RING = 54;

    /** The column just inside the gate. */
    public static final int ENTRANCE_RING = 49;

    /** A point outside the arena, beyond the gate. */
    public static final int EXIT_RING = WALK_OUT + 14;

    public static final int LIGHT_STEP = 5;
    public static final int LIGHT_LEVEL = 15;

    /** Number of grout spokes in the floor. */
    public static final int SPOKES = 24;

    /** Returned by {@link Plan#want} for a cell the plan does not cover. */
    public static final int KEEP = -1;

    /** Radii of the grout rings in the floor. */
    static final int[] RINGS = {RADIUS - 37, RADIUS - 30, RADIUS - 24, RADIUS - 17, RADIUS - 3};

    /** The side of the arena the gate faces. */
    public enum Side {
        /**
         * For SOUTH, dx = -u and dz = v.
         */
        SOUTH(0, 1),
        WEST(-1, 0),
        NORTH(0, -1),
        EAST(1, 0);

        /** Unit vector from the centre toward the gate. */
        public final int x;
        public final int z;

        Side(int x, int z) {
            this.x = x;
            this.z = z;
        }

        /** Maps gate-relative coordinates (u across, v toward the gate) to world offsets. */
        public int dx(int u, int v) {
            return v * x - u * z;
        }

        public int dz(int u, int v) {
            return v * z + u * x;
        }

        /** Maps world offsets back to gate-relative coordinates. */
        public int u(int dx, int dz) {
            // This inverts dx and dz only because x * x + z * z = 1 for every side.
            return dz * x - dx * z;
        }

        public int v(int dx, int dz) {
            return dx * x + dz * z;
        }
    }

    /**
     * What a planned block <em>is</em>. Ordinal order is {@link #ALL}'s decoding table;
     * {@link #passable} and {@link #gate} are layout predicates.
     */
    public enum Piece {
        /**
         * Cells store the ordinal in one byte, so there can be at most 256 pieces, and reordering
         * changes how cells decode.
         */
        AIR, LIGHT, PETALS, CALCITE, DIORITE, QUARTZ, GROUT,
        INLAY, INLAY_EDGE,
        WALK, WALK_EDGE,
        APRON,
        SUPPORT, FACE,
        LOG, WOOD, LEAVES,
        LANTERN_BASE, LANTERN_POST, LANTERN, LANTERN_CAP,
        BLADE, EDGE, GUARD, GRIP, POMMEL,
        GATE_FOOT, GATE_PILLAR, GATE_BEAM, GATE_ROOF, GATE_TIP, GATE_PLAQUE;

        private static final Piece[] ALL = values();

        /** Air, light and petals: nothing to walk into. */
        public boolean passable() {
            return this == AIR || this == LIGHT || this == PETALS;
        }

        /** The gate-frame pieces, which come last in the ordinal order. */
        public boolean gate() {
            // Any piece added after GATE_PLAQUE would also count as gate.
            return ordinal() >= GATE_FOOT.ordinal();
        }
    }

    private WorldBossArenaPlan() {
    }

    /** {@link Piece} in the low byte, {@code variant} above it. */
    public static int cell(Piece piece, int variant) {
        // The ordinal must stay below 256. A non-negative variant keeps the cell non-negative, so
        // it never equals KEEP. For example, cell(LIGHT, 15) = 1 | 15 << 8 = 3841.
        return piece.ordinal() | variant << 8;
    }

    public static Piece piece(int cell) {
        return Piece.ALL[cell & 255];
    }

    /** The variant that {@link #cell} folded in. */
    public static int variant(int cell) {
        return cell >>> 8;
    }

    public static long key(int dx, int dy, int dz) {
        // Each axis gets 21 bits, offset by 1024, so every offset must be at least -1024. Below
        // that the low field sign-extends and corrupts the upper fields.
        return ((long) (dx + 1024) << 42) | ((long) (dy + 1024) << 21) | (dz + 1024);
    }

    public static int keyX(long key) {
        return (int) (key >>> 42) - 1024;
    }

    public static int keyY(long key) {
        return (int) ((key >>> 21) & 0x1FFFFFL) - 1024;
    }

    public static int keyZ(long key) {
        return (int) (key & 0x1FFFFFL) - 1024;
    }

    /** Whether a column lies under the dome. */
    public static boolean footprint(int dx, int dz) {
        return top(dx, dz) >= 0;
    }

    /** Highest cell under the dome in a column, or -1 outside it. */
    public static int top(int dx, int dz) {
        // This measures to the nearest point of the column, so a column counts if any part of it
        // lies within RADIUS. The centre gives ceil(sqrt(4096)) - 1 = 63, dx = 64 gives 7, and dx
        // = 65 gives -1, so the footprint spans -64 to 64.
        double hx = Math.max(Math.abs(dx) - 0.5, 0);
        double hz = Math.max(Math.abs(dz) - 0.5, 0);
        double remaining = RADIUS * RADIUS - hx * hx - hz * hz;
        return remaining <= 0 ? -1 : (int) Math.ceil(Math.sqrt(remaining)) - 1;
    }

    /** Whether a block lies fully inside a shell one block smaller than the dome. */
    public static boolean insideShell(int dx, int dy, int dz) {
        // This measures to the farthest corner and the top face, so the whole block must lie
        // within RADIUS - 1 = 63.
        double x = Math.abs(dx) + 0.5;
        double y = dy + 1;
        double z = Math.abs(dz) + 0.5;
        return x * x + y * y + z * z <= (RADIUS - 1) * (double) (RADIUS - 1);
    }

    /** Relative columns ordered by distance from the centre, then by angle. */
    public record Columns(int[] dx, int[] dz) {
        public int size() {
            return dx.length;
        }
    }

    private static final Columns COLUMNS = columns(RADIUS, true);

    public static Columns columns() {
        return COLUMNS;
    }

    static Columns columns(int reach) {
        return columns(reach, false);
    }

    private static Columns columns(int reach, boolean dome) {
        // Sort key: squared distance, then angle in milliradians, then the offsets themselves.
        int count = 0;
        // The offset fields are 10 bits each, so reach must stay below 512. The squared distance
        // sits above bit 40 and dominates the sort.
        long[] packed = new long[(2 * reach + 1) * (2 * reach + 1)];
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++)
                if (dome ? footprint(dx, dz) : dx * dx + dz * dz <= reach * (reach + 1)) {
                    // Adding π moves the angle into 0 to 2π, so milliradians run 0 to 6283, fit in
                    // 20 bits and sort as non-negative values.
                    long angle = Math.round((Math.atan2(dz, dx) + Math.PI) * 1000);
                    packed[count++] = (long) (dx * dx + dz * dz) << 40 | angle << 20
                            | (long) (dx + 512) << 10 | (dz + 512);
                }
        var sorted = java.util.Arrays.copyOf(packed, count);
        java.util.Arrays.sort(sorted);
        var xs = new int[count];
        var zs = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = (int) (sorted[i] >> 10 & 0x3FF) - 512;
            zs[i] = (int) (sorted[i] & 0x3FF) - 512;
        }
        return new Columns(xs, zs);
    }

    /** Builds the plan for an arena whose gate faces {@code gate}. */
    public static Plan plan(Side gate) {
        return new Builder(gate).build();
    }

    public static final class Plan {
        private final Side gate;
        private final Map<Long, Integer> cells;

        /** Floor pieces indexed by world offset; columns outside the footprint hold null. */
        private final Piece[] tiles;

        private Plan(Side gate, Map<Long, Integer> cells, Piece[] tiles) {
            this.gate = gate;
            this.cells = Collections.unmodifiableMap(cells);
            this.tiles = tiles;
        }

        public Side gate() {
            return gate;
        }

        /** The explicit cells, keyed via {@link #key}. */
        public Map<Long, Integer> cells() {
            return cells;
        }

        /** The floor piece at a column, or {@code null} outside the footprint. */
        public @Nullable Piece floor(int dx, int dz) {
            // The footprint guard also keeps the index inside the tile array.
            if (!footprint(dx, dz)) return null;
            return tiles[(dx + RADIUS) * (2 * FOOTPRINT + 1) + dz + RADIUS];
        }

        /** The layer below the floor: {@code SUPPORT} where all four neighbours are in the footprint,
         * {@code FACE} at the rim. */
        public Piece support(int dx, int dz) {
            return footprint(dx + 1, dz) && footprint(dx - 1, dz)
                    && footprint(dx, dz + 1) && footprint(dx, dz - 1) ? Piece.SUPPORT : Piece.FACE;
        }

        /** The cell the plan wants at an offset, or {@link #KEEP} outside the dome and its floor. */
        public int want(int dx, int dy, int dz) {
            // Explicit cells override the floor and support layers, which sword blades reach down
            // into.
            if (dy < -FLOOR_LAYERS || !footprint(dx, dz)) return KEEP;
            var explicit = cells.get(key(dx, dy, dz));
            if (explicit != null) return explicit;
            if (dy == -1) return cell(floor(dx, dz), 0);
            if (dy == -FLOOR_LAYERS) return cell(support(dx, dz), 0);
            // Above the floor, air is planned up to the dome height and everything higher is left
            // as it is.
            return dy <= top(dx, dz) ? cell(Piece.AIR, 0) : KEEP;
        }

        public Piece pieceAt(int dx, int dy, int dz) {
            int c = want(dx, dy, dz);
            return c == KEEP ? Piece.AIR : piece(c);
        }

        /** The column just inside the gate. */
        public int[] entrance() {
            return new int[]{gate.dx(0, ENTRANCE_RING), gate.dz(0, ENTRANCE_RING)};
        }

        /** Yaw looking inward from the gate. */
        public float entranceYaw() {
            // SOUTH gives atan2(0, -1) = 180 degrees and EAST gives 90 degrees.
            return (float) Math.toDegrees(Math.atan2(gate.x, -gate.z));
        }

        /** A point outside the arena, beyond the gate. */
        public int[] exit() {
            return new int[]{gate.dx(0, EXIT_RING), gate.dz(0, EXIT_RING)};
        }
    }

    private static final class Builder {
        private final Side gate;
        private final Map<Long, Integer> cells = new HashMap<>();
        /**
         * Indexed by world offset, not by u and v.
         */
        private final Piece[] tiles =
                new Piece[(2 * FOOTPRINT + 1) * (2 * FOOTPRINT + 1)];

        Builder(Side gate) {
            this.gate = gate;
        }

        Plan build() {
            // The floor tiles, then the scenery.
            for (int u = -FOOTPRINT; u <= FOOTPRINT; u++)
                for (int v = -FOOTPRINT; v <= FOOTPRINT; v++) {
                    // The footprint is symmetric under the sides' quarter turns, so testing u and
                    // v is the same as testing the world offset.
                    if (footprint(u, v))
                        tiles[(gate.dx(u, v) + RADIUS) * (2 * FOOTPRINT + 1)
                                + gate.dz(u, v) + RADIUS] = tile(u, v);
                }

            // Order matters because free() and putFree yield to earlier cells. The torii, swords
            // and lanterns win over leaves and petals, and the lights are placed last so they see
            // everything.
            torii();
            for (int k = 0; k < SWORDS; k++) sword(k);
            for (int k = 1; k < LANTERNS; k++) {
                // k = 0 would stand on the path at the gate.
                double t = 2 * Math.PI * k / LANTERNS;
                int lu = (int) Math.round(LANTERN_RING * Math.sin(t));
                int lv = (int) Math.round(LANTERN_RING * Math.cos(t));
                lantern(lu, lv);
            }

            // Lantern pairs flanking the approach path.
            for (int v : new int[]{43, 47}) {
                lantern(-4, v);
                lantern(4, v);
            }

            for (int k = 1; k <= TREES; k++) tree(k);

            scatterPetals();

            lights();
            return new Plan(gate, cells, tiles);
        }

        private long at(int u, int dy, int v) {
            return key(gate.dx(u, v), dy, gate.dz(u, v));
        }

        private boolean free(int u, int dy, int v) {
            return !cells.containsKey(at(u, dy, v));
        }

        private void put(int u, int dy, int v, Piece piece, int variant) {
            int dx = gate.dx(u, v);
            int dz = gate.dz(u, v);
            // Cells outside the footprint are dropped. Cells above the floor that leave the shell
            // one block inside the dome are dropped too. A later put replaces an earlier one.
            if (!footprint(dx, dz)) return;
            if (dy >= 0 && !insideShell(dx, dy, dz)) return;
            cells.put(key(dx, dy, dz), cell(piece, variant));
        }

        /** {@link #put} that yields to anything already there. */
        private void putFree(int u, int dy, int v, Piece piece, int variant) {
            if (free(u, dy, v)) {
                put(u, dy, v, piece, variant);
            }
        }

        /** Angle measured from the +v (gate) axis, in [0, 2π). */
        private static double angle(int u, int v) {
            // atan2(u, v) measures the angle from the +v axis.
            double a = Math.atan2(u, v);
            return a < 0 ? a + 2 * Math.PI : a;
        }

        /** The floor piece at a gate-relative column. */
        private Piece tile(int u, int v) {
            double d = Math.sqrt(u * u + v * v);
            // The test order sets precedence: inlay, grout ring at 20, walk, path, grout rings,
            // spokes, then stone.
            if (d <= INLAY + 0.5) return inlay(u, v);
            if (Math.abs(d - (INLAY + 1)) < 0.5) return Piece.GROUT;
            // The ring walk, edged on both sides.
            if (d >= WALK_IN - 0.5 && d < WALK_OUT + 0.5)
                return d >= WALK_IN + 0.5 && d < WALK_OUT - 0.5 ? Piece.WALK : Piece.WALK_EDGE;
            // The approach path toward the gate.
            if (v > 0 && Math.abs(u) <= PATH_HALF && d > OPEN + 0.5)
                return Math.abs(u) == PATH_HALF ? Piece.WALK_EDGE : Piece.WALK;
            // RINGS are 27, 34, 40, 47 and 61.
            for (int ring : RINGS)
                if (Math.abs(d - ring) < 0.5) return Piece.GROUT;
            // Grout along the spokes.
            double a = angle(u, v);
            double step = 2 * Math.PI / SPOKES;
            // d * |sin| is the perpendicular distance to the nearest spoke line.
            if (d * Math.abs(Math.sin(a - Math.round(a / step) * step)) < 0.5) return Piece.GROUT;
            // Each band between rings and spokes gets one stone.
            int band = 0;
            for (int ring : RINGS)
                if (d > ring) band++;
            // band runs 0 to 5 and the sector 0 to 23, so one stone covers each whole cell. h in 0
            // to 99 gives 45% calcite, 30% diorite and 25% quartz.
            int h = hash(band, (int) Math.floor(a / step) % SPOKES, 7) % 100;
            return h < 45 ? Piece.CALCITE : h < 75 ? Piece.DIORITE : Piece.QUARTZ;
        }

        /** The five-petal flower at the centre: edged petals with stamens, on quartz. */
        private static Piece inlay(int u, int v) {
            // Equals 0.17 * INLAY, the heart disc radius in petal.
            double heart = 3.2300000000000004;
            if (Math.hypot(u, v) <= heart) return Piece.INLAY_EDGE;
            if (!petal(u, v)) return Piece.QUARTZ;
            if (stamen(u, v, heart)) return Piece.INLAY_EDGE;
            // Cells with all four neighbours inside a petal are its fill; the rest are its outline.
            if (petal(u + 1, v) && petal(u - 1, v) && petal(u, v + 1) && petal(u, v - 1)) return Piece.INLAY;
            return Piece.INLAY_EDGE;
        }

        /** Whether a point lies on the flower: a small heart plus five elliptic petals, each with a
         * round notch cut at its tip. */
        static boolean petal(double u, double v) {
            double r = INLAY;
            if (Math.hypot(u, v) <= 0.17 * r) return true;
            for (int p = 0; p < 5; p++) {
                double t = p * Math.PI * 2 / 5;
                // Rotate into petal p's frame, with a along its axis and b across it. p = 0 points
                // toward the gate.
                double a = v * Math.cos(t) + u * Math.sin(t);
                double b = u * Math.cos(t) - v * Math.sin(t);
                if (a <= 0) continue;
                // With r = 19 the ellipse is centred 10.45 out, with semi-axes 8.93 along and 6.46
                // across. It reaches 19.38, inside the inlay test at 19.5.
                double shank = (a - 0.55 * r) / (0.47 * r);
                double low = b / (0.34 * r);
                if (shank * shank + low * low > 1) continue;
                a -= r;
                // The notch is 3.23 in radius and centred on the axis at a = 19.
                if (a * a + b * b <= 0.17 * r * 0.17 * r) continue;
                return true;
            }
            return false;
        }

        /** Thin lines from the heart out along each petal's axis. */
        private static boolean stamen(double u, double v, double heart) {
            double width = 0.5;
            for (int p = 0; p < 5; p++) {
                double t = p * Math.PI * 2 / 5;
                double a = v * Math.cos(t) + u * Math.sin(t);
                double b = u * Math.cos(t) - v * Math.sin(t);
                if (a >= heart && a <= 7.9799999999999995 && Math.abs(b) < width) return true;
            }
            return false;
        }

        /** The torii over the approach path: two-deep pillars, beams, plaque, roof and tips. */
        private void torii() {
            for (int depth = 0; depth <= 1; depth++) {
                // v is 54 and 55, and the first of these is GATE_RING.
                int v = WALK_IN + 3 + depth;
                for (int side = -1; side <= 1; side += 2) {
                    // The pillars stand at |u| 6 and 7.
                    for (int w = PATH_HALF + 4; w <= PATH_HALF + 5; w++) {
                        put(side * w, 0, v, Piece.GATE_FOOT, 0);
                        for (int dy = 1; dy <= 12; dy++)
                            put(side * w, dy, v, Piece.GATE_PILLAR, 0);
                    }
                }
                // The lower beam yields to the pillars it crosses.
                for (int u = -9; u <= 9; u++) putFree(u, 10, v, Piece.GATE_BEAM, 0);
                // The plaque hangs between the beams at heights 10 and 13.
                for (int dy = 11; dy <= 12; dy++) put(0, dy, v, Piece.GATE_PLAQUE, 0);
                for (int u = -10; u <= 10; u++) put(u, 13, v, Piece.GATE_BEAM, 0);
                for (int u = -11; u <= 11; u++) put(u, 14, v, Piece.GATE_ROOF, 0);
                // The tips sit at |u| 11 and 12, which is the roof end and one column beyond it.
                for (int u : new int[]{-PATH_HALF - 10, -PATH_HALF - 9, PATH_HALF + 9, PATH_HALF + 10})
                    put(u, 15, v, Piece.GATE_TIP, 0);
            }
        }

        /** A vertical greatsword planted on the sword ring, offset half a step from the spokes. */
        private void sword(int k) {
            double t = Math.toRadians(180.0 / SWORDS + 360.0 * k / SWORDS);
            int u = (int) Math.round(SWORD_RING * Math.sin(t));
            int v = (int) Math.round(SWORD_RING * Math.cos(t));
            // The height runs from 10 to 14 and is fixed per k.
            int height = SWORD_MIN + hash(k, 11, 3) % (SWORD_MAX - SWORD_MIN + 1);
            int haft = 3;
            // The blade lies across the radius; the guard spans along it.
            double au = Math.cos(t);
            double av = -Math.sin(t);
            double nu = Math.sin(t);
            double nv = Math.cos(t);
            for (int du = -haft; du <= haft; du++)
                for (int dv = -haft; dv <= haft; dv++) {
                    double along = Math.abs(du * au + dv * av);
                    double across = Math.abs(du * nu + dv * nv);
                    // Starting at -2 sinks the blade through the floor and support layers, where
                    // put skips the shell test.
                    for (int dy = -2; dy < height; dy++) {
                        var p = swordPiece(along, across, dy, height);
                        if (p != null) put(u + du, dy, v + dv, p, 0);
                    }
                }
        }

        /** Blade and edge up to {@code height - 5}, the guard at {@code height - 4}, then grip and a
         * pommel on top. {@code null}: outside every profile. */
        private static @Nullable Piece swordPiece(double along, double across, int dy, int height) {
            double core = 0.55;
            // With height 12, the blade runs from -2 to 7, the guard is at 8, the grip at 9 and
            // 10, and the pommel at 11.
            if (dy <= height - 5) {
                if (across > core) return null;
                return along <= core ? Piece.BLADE : along <= 1.6 ? Piece.EDGE : null;
            }
            if (dy == height - 4)
                return across <= core && along <= 2.6 || along <= core && across <= 1.6
                        ? Piece.GUARD : null;
            if (along > core || across > core) return null;
            return dy == height - 1 ? Piece.POMMEL : Piece.GRIP;
        }

        /** A four-block standing lantern. */
        private void lantern(int u, int v) {
            put(u, 0, v, Piece.LANTERN_BASE, 0);
            put(u, 1, v, Piece.LANTERN_POST, 0);
            put(u, 2, v, Piece.LANTERN, 0);
            put(u, 3, v, Piece.LANTERN_CAP, 0);
        }

        /**
         * A pine: a short trunk, three branches angled out and up, and a crown of leaf blobs around
         * them, with petals fallen beneath.
         */
        private void tree(int k) {
            // Eight slots around the ring, slot 0 (the gate) left empty, each jittered a little.
            double t = Math.toRadians(360.0 * k / 8 + hash(k, 21, 5) % 13 - 6);
            // The radius runs from 46 to 48.
            int r = TREE_RING + hash(k, 22, 5) % 3 - 1;
            int tu = (int) Math.round(r * Math.sin(t));
            int tv = (int) Math.round(r * Math.cos(t));
            // The trunk is 5 or 6 blocks tall.
            int trunk = 5 + hash(k, 23, 5) % 2;
            for (int dy = 0; dy < trunk; dy++)
                put(tu, dy, tv, Piece.LOG, 0);
            // Leaf blobs as {u, y, v, radius}: one over the trunk, one at the end of each branch.
            double[][] n = new double[4][];
            n[0] = new double[]{0, trunk + 1, 0, 3};
            double spin = hash(k, 24, 5) % 120;
            for (int b = 0; b < 3; b++) {
                double phi =
                        Math.toRadians(spin + 120.0 * b + hash(k, 25 + b, 5) % 31 - 15);
                double ou = Math.cos(phi);
                double ov = Math.sin(phi);
                for (int s = 1; s <= 2; s++)
                    put(tu + (int) Math.round(s * ou), trunk - 1 + s,
                            tv + (int) Math.round(s * ov), Piece.WOOD, 0);
                double y = trunk + 1.5;
                // The blob radius runs from 2.6 to 3.2.
                double r0 = 2.6 + hash(k, 28 + b, 5) % 7 / 10.0;
                n[b + 1] = new double[]{2 * ou, y, 2 * ov, r0};
            }
            for (int du = -6; du <= 6; du++)
                for (int dv = -6; dv <= 6; dv++) {
                    // Columns within about 5.2 of the trunk.
                    if (du * du + dv * dv > 27) continue;
                    int u = tu + du;
                    int v = tv + dv;
                    // Keep the crown off the inner field.
                    if (Math.hypot(u, v) <= TREE_RING - 6) continue;
                    int lowest = Integer.MAX_VALUE;
                    for (int dy = trunk - 1; dy <= trunk + 5; dy++) {
                        double g = Double.MAX_VALUE;
                        for (double[] lobe : n) {
                            double hu = (du - lobe[0]) / lobe[3];
                            double hv = (dv - lobe[2]) / lobe[3];
                            // Blobs are flattened to 0.62 of their radius vertically.
                            double haa = (dy - lobe[1]) / (lobe[3] * 0.62);
                            g = Math.min(g, hu * hu + hv * hv + haa * haa);
                        }
                        // Solid inside the blobs, thinned near their outer skin.
                        if (g <= 1) {
                            // The skin between 0.6 and 1 keeps about 70% of its leaves.
                            if (g <= 0.6
                                    || hash(u, v, dy * 31 + 3) % 100 >= 30) {
                                // Leaves never replace trunk, branches, other trees or earlier
                                // scenery.
                                if (free(u, dy, v)) {
                                    put(u, dy, v, Piece.LEAVES, 0);
                                    lowest = Math.min(lowest, dy);
                                }
                            }
                        }
                    }
                    // Now and then a leaf hangs one below the crown, if it stays well above ground.
                    if (lowest != Integer.MAX_VALUE) {
                        int sky = lowest - 1;
                        // A hanging leaf stays at least 3 blocks above the floor.
                        if (sky >= 3 && hash(u, v, 41) % 100 < 25)
                            putFree(u, sky, v, Piece.LEAVES, 0);
                    }
                    if (du * du + dv * dv <= 36 && free(u, 0, v)
                            && hash(u, v, 43) % 100 < 40)
                        putFree(u, 0, v, Piece.PETALS, petals(u, v));
                }
        }

        /** Petal variant: two 2-bit fields taken from the hash. */
        private static int petals(int u, int v) {
            int h = hash(u, v, 47);
            // The variant runs from 0 to 15, which fits above the piece byte.
            return (h & 3) | ((h >>> 2 & 3) << 2);
        }

        /** Sparse petals on free floor, thinner inside the inner field. */
        private void scatterPetals() {
            for (int u = -FOOTPRINT; u <= FOOTPRINT; u++)
                for (int v = -FOOTPRINT; v <= FOOTPRINT; v++) {
                    // top < 2 skips the rim, where the dome is barely above the floor. The check
                    // at -1 keeps petals off sword blades sunk into the floor.
                    if (top(u, v) < 2 || !free(u, 0, v) || !free(u, -1, v)) {
                        continue;
                    }
                    double d = Math.hypot(u, v);
                    // The chance is 2.5% within 40 of the centre and 5% beyond.
                    if (hash(u, v, 45) % 1000 < (d <= 40 ? 25 : 50))
                        put(u, 0, v, Piece.PETALS, petals(u, v));
                }
        }

        /** Light blocks on a grid one above the floor, wherever nothing solid stands below. */
        private void lights() {
            // 5 * (64 / 5) = 60, so the grid runs from -60 to 60 in steps of 5.
            int from = LIGHT_STEP * (RADIUS / LIGHT_STEP);
            for (int u = -from; u <= from; u += LIGHT_STEP) {
                for (int v = -from; v <= from; v += LIGHT_STEP) {
                    if (top(u, v) < 3 || !free(u, 1, v)) continue;
                    var below = cells.get(at(u, 0, v));
                    // Lights go only above air or a passable piece. The variant carries the light
                    // level.
                    if (below == null || piece(below).passable()) put(u, 1, v, Piece.LIGHT, LIGHT_LEVEL);
                }
            }
        }
    }

    /** Deterministic scatter: the same cells every build. */
    static int hash(int a, int b, int c) {
        int h = a * 0x27D4EB2D ^ b * 0x165667B1 ^ c * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // Clearing the sign bit keeps results non-negative, so hash % n falls in 0 to n - 1.
        return h & Integer.MAX_VALUE;
    }
}
