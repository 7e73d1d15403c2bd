package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure geometry and timing of the Senbonzakura release sequence: the sealed katana sinks into
 * the ground, rings spread from its entry point, two rows of giant blades rise, scatter into
 * petals and the petals gather back to the chest. No Minecraft or GPU types.
 */
public final class SenbonzakuraReleaseMotion {

    private SenbonzakuraReleaseMotion() {}

    // ────────── timeline (ticks) ──────────
    public static final int TOTAL = 190;
    public static final int DROP = 18;
    public static final int SINK = 34;

    // ────────── hero sword: sinking into the ground ──────────
    public static final double SINK_DEPTH = 2.3;
    public static final double[] SWORD_AT = {0.313543, 1.528404, -0.528904};
    public static final double[][] SWORD_AXES = {{-0.0401497, -0.0003969, -0.0263885},
                                                 { 0.0003981, -0.0480451,  0.0001169},
                                                 {-0.0263884, -0.0001209,  0.0401515}};
    /* Where the blade meets the ground; the rings spread from here. */
    public static final double[] ENTRY_AT = {0.310757, 0.020000, -0.512145};

    // ────────── the rings and the darkness ──────────
    public static final int[] RING_AT = {1, 7, 14, 22};
    public static final double RING_R = 4.2;
    public static final double RING_STEP = 0.5;     // each later ring grows this much wider
    public static final int RING_LIFE = 36;
    public static final int DARK_FROM = 30;
    public static final int DARK_IN = 20;
    public static final int LIGHT_FROM = 150;
    public static final int DARK_OUT = 25;
    public static final float DARK_NEAR = 6f;
    public static final float DARK_FAR = 18f;

    // ────────── the two rows of blades ──────────
    public static final int PER_ROW = 12;
    public static final double ROW_X = 3.2;
    public static final double ROW_SPREAD = 0.08;
    public static final double ROW_Z0 = -0.5;
    public static final double ROW_DZ = 2.3;
    public static final double HEIGHT = 10;
    public static final double HEIGHT_VAR = 0.8;
    public static final int RISE_FROM = 50, RISE_GAP = 3, RISE = 10;
    public static final int SCATTER_FROM = 106, SCATTER_GAP = 1, DISSOLVE = 16;
    public static final int PER_TICK = 24;
    public static final double JAG = 0.12;
    public static final double COL = 0.4;
    public static final double BLADE_RING_R = 1.4;
    public static final int BLADE_RING_LIFE = 16;

    // ────────── the blades' petals ──────────
    public static final double SHEET = 0.15;
    public static final double DOWN = 0.03, DOWN_SPREAD = 0.07;
    public static final double PEEL = 0.09, SPREAD = 0.06, OUT = 0.03;
    public static final double DRAG = 0.95, FALL = 0.003, FLOOR = 0.1;
    public static final double PULL = 0.07;
    public static final double SWIRL = 0.04;
    public static final double NEAR = 2.0;

    // ────────── gather — every petal runs back to the chest ──────────
    public static final int GATHER = 140, GATHER_IN = 24, GATHER_END = 184;
    public static final double[] CHEST = {0, 1.3, 0};
    public static final double SIZE = 1.5;
    public static final int TEX = 64;

    /** The katana model path and the names of its whole tree and of its blade subtree. */
    public static final String KATANA_MODEL = "geo/sealed_katana_master.geo.json";
    public static final String KATANA_ROOT = "senbonzakura_sealed";
    public static final String KATANA_BLADE = "senbonzakura_blade";
    public static final String KATANA_TEXTURE = "textures/items/customizable_zanpakutokatana_default.png";

    private static final double[] ORIGIN = {0, 0, 0};

    // ────────── records ──────────

    /** A particle pose: where, at what scale, and which animation frame. */
    public record Pose(double[] pos, double size, int frame) {}

    /** One placed cube: model-space corners (x mirrored), the pivot its rotation turns about,
     * its rotation in degrees (null when unturned) and its per-face uv rects. */
    public record Box(double[] lo, double[] hi, double[] pivot, double[] rot, Map<String, double[]> uv) {}

    /** The loaded katana: every cube, the blade subset, the bottom centre of the lowest blade
     * box and the highest blade corner. */
    public record Katana(List<Box> boxes, List<Box> blade, double[] base, double[] tip) {}

    /** The whole-model placement for one tick: origin and axis rows. */
    public record Placement(double[] origin, double[][] axes) {}

    /** One rising blade: index, side (−1/+1), row slot, height, ground base, axis rows, the
     * distance it rises from, its per-column jag and its rise and scatter ticks. */
    public record Blade(int n, int s, int i, double height, double[] base, double[][] axes, double rise, double[] jag,
                        int riseAt, int scatterAt) {}

    /** A blade at one tick: where it stands, how much is still underground and its dissolve front. */
    public record BladeState(double[] origin, double lo, double front) {}

    /** One textured quad: four corners, their uvs and the face normal. */
    public record Quad(double[][] p, double[][] uv, double[] n) {}

    /** Darkness from 0 to 1: eases in from {@code DARK_FROM}, out from {@code LIGHT_FROM}. */
    public static double darkness(double t) {
        // Product of a rise over ticks 30..50 and a fall over 150..175; at t = 40 it is 0.5.
        return ease((t - DARK_FROM) / DARK_IN) * (1 - ease((t - LIGHT_FROM) / DARK_OUT));
    }

    // ────────── model loading ──────────

    /** Loads the cubes under {@code root}, marking those under {@code bladeRoot} as the blade.
     * Bones must be listed parent-first; a rotated bone is rejected. */
    public static Katana katana(JsonObject json, String root, String bladeRoot) {
        // Only the first geometry entry is read.
        JsonObject geo = json.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject desc = geo.has("description") ? geo.getAsJsonObject("description") : new JsonObject();
        // number() treats a zero texture size as absent, so rect never divides by zero.
        double tw = number(desc, "texture_width", 64), th = number(desc, "texture_height", 64);
        Set<String> parts = new HashSet<>(), blade = new HashSet<>();
        parts.add(root);
        blade.add(bladeRoot);
        List<Box> boxes = new ArrayList<>(), bladeBoxes = new ArrayList<>();
        for (JsonElement be : geo.getAsJsonArray("bones")) {
            JsonObject bone = be.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
            // Bones are visited once in file order, so a bone listed before its parent is left out
            // of the tree and its cubes are skipped.
            if (parent != null && parts.contains(parent)) parts.add(name);
            if (parent != null && blade.contains(parent)) blade.add(name);
            if (!parts.contains(name)) continue;
            // Only cube rotations are applied; a bone rotation would be lost, so it is rejected.
            if (turned(vector(bone, "rotation")))
                throw new IllegalArgumentException("katana bone " + name + " is turned");
            if (!bone.has("cubes")) continue;
            for (JsonElement ce : bone.getAsJsonArray("cubes")) {
                JsonObject cube = ce.getAsJsonObject();
                double[] size = orZero(vector(cube, "size")), origin = orZero(vector(cube, "origin"));
                double[] cr = vector(cube, "rotation");
                // x is mirrored: origin x 1 with size 2 gives x from −3 to −1, and inflate g
                // widens every side.
                double g = number(cube, "inflate", 0);
                double[] pv = vector(cube, "pivot");
                // cube rotations are kept, with x and y negated for the x mirror
                Box box = new Box(
                        new double[]{-(origin[0] + size[0]) - g, origin[1] - g, origin[2] - g},
                        new double[]{-origin[0] + g, origin[1] + size[1] + g, origin[2] + size[2] + g},
                        mirror(pv != null ? pv : vector(bone, "pivot")),
                        turned(cr) ? new double[]{-cr[0], -cr[1], cr[2]} : null,
                        faceUvs(cube, size, tw, th));
                boxes.add(box);
                if (blade.contains(name)) bladeBoxes.add(box);
            }
        }
        // base = bottom centre of the lowest blade box, tip = highest turned blade corner
        Box low = bladeBoxes.get(0);
        double[] tip = null;
        for (Box b : bladeBoxes) {
            if (b.lo()[1] < low.lo()[1]) low = b;
            // All eight corners are turned, so a rotated box's real top can become the tip.
            for (int[] c : CORNERS) {
                double[] p = turn(b, new double[]{
                        c[0] == 1 ? b.hi()[0] : b.lo()[0],
                        c[1] == 1 ? b.hi()[1] : b.lo()[1],
                        c[2] == 1 ? b.hi()[2] : b.lo()[2]}, false);
                if (tip == null || p[1] > tip[1]) tip = p;
            }
        }
        // The base uses the unturned bounds of the box with the lowest unturned bottom.
        double[] base = {(low.lo()[0] + low.hi()[0]) / 2, low.lo()[1], (low.lo()[2] + low.hi()[2]) / 2};
        return new Katana(boxes, bladeBoxes, base, tip);
    }

    public static Katana katana(JsonObject json) { return katana(json, KATANA_ROOT, KATANA_BLADE); }

    private static final int[][] CORNERS = {{0,0,0},{1,0,0},{0,1,0},{1,1,0},{0,0,1},{1,0,1},{0,1,1},{1,1,1}};

    /** A cube's per-face uv rects, from either the per-face form or the box form. */
    private static Map<String, double[]> faceUvs(JsonObject cube, double[] size, double tw, double th) {
        Map<String, double[]> out = new HashMap<>();
        JsonElement uv = cube.get("uv");
        if (uv != null && uv.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : uv.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject f = e.getValue().getAsJsonObject();
                double[] at = vector(f, "uv");
                if (at == null) continue;
                double[] sz = orZero(vector(f, "uv_size"));
                // Degrees become quarter turns in 0..3, negatives included: −90 gives 3, 450 gives
                // 1, and 45 truncates to 0.
                int turns = (int) (((long) (number(f, "uv_rotation", 0) / 90) % 4 + 4) % 4);
                out.put(e.getKey(), rect(at[0], at[1], sz[0], sz[1], false, turns, tw, th));
            }
            return out;
        }
        double[] at = uv != null && uv.isJsonArray() ? vector(cube, "uv") : new double[]{0, 0};
        double u = at[0], v = at[1];
        double sx = size[0], sy = size[1], sz = size[2];
        boolean m = cube.has("mirror") && cube.get("mirror").getAsBoolean();
        // Box uv for size {2, 4, 1} at (0, 0) puts west at u 0, north at 1, east at 3 and south at
        // 4, all from v 1. Up sits at u 1 and down at u 3 on row 0. Mirroring swaps east and west
        // and flips each rect in u.
        double[] west = rect(u, v + sz, sz, sy, m, 0, tw, th), east = rect(u + sz + sx, v + sz, sz, sy, m, 0, tw, th);
        out.put("west", m ? east : west);
        out.put("east", m ? west : east);
        out.put("north", rect(u + sz, v + sz, sx, sy, m, 0, tw, th));
        out.put("south", rect(u + sz + sx + sz, v + sz, sx, sy, m, 0, tw, th));
        out.put("up", rect(u + sz, v, sx, sz, m, 0, tw, th));
        out.put("down", rect(u + sz + sx, v, sx, sz, m, 0, tw, th));
        return out;
    }

    private static double[] rect(double u, double v, double w, double h, boolean flip, int turns, double tw, double th) {
        // The result is {u0, v0, u1, v1, turns} as fractions of the texture, and flip swaps u0 and
        // u1.
        return new double[]{(flip ? u + w : u) / tw, v / th, (flip ? u : u + w) / tw, (v + h) / th, turns};
    }

    // ────────── meshing ──────────

    private static final String[] FACE_NAMES = {"north", "south", "west", "east", "up", "down"};
    private static final double[][] FACE_NORMALS = {
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /** Each face's four corners in uv order. */
    private static final int[][][] FACE_CORNERS = {
            {{0,1,0},{1,1,0},{1,0,0},{0,0,0}},   // north
            {{1,1,1},{0,1,1},{0,0,1},{1,0,1}},   // south
            {{0,1,1},{0,1,0},{0,0,0},{0,0,1}},   // west
            {{1,1,0},{1,1,1},{1,0,1},{1,0,0}},   // east
            {{0,1,1},{1,1,1},{1,1,0},{0,1,0}},   // up
            {{0,0,0},{1,0,0},{1,0,1},{0,0,1}}};  // down

    /** The four corner uvs of a rect, turned by its quarter turns. */
    private static double[] cornerUvs(double[] r) { // r = {u0, v0, u1, v1, quarter turns}
        // Unturned, the four corners get (u1,v0), (u0,v0), (u0,v1), (u1,v1). Each quarter turn
        // moves that list on by one corner.
        double au = r[2], av = r[1], fu = r[0], fv = r[3];
        return switch ((int) r[4]) {
            case 1 -> new double[]{fu, av, fu, fv, au, fv, au, av}; // 90°
            case 2 -> new double[]{fu, fv, au, fv, au, av, fu, av}; // 180°
            case 3 -> new double[]{au, fv, au, av, fu, av, fu, fv}; // 270°
            default -> new double[]{au, av, fu, av, fu, fv, au, fv};
        };
    }

    /** Turns a point by a box's rotation (X, then Y, then Z), about the box's pivot, or about
     * the model origin when {@code aboutOrigin} (used for normals). */
    private static double[] turn(Box box, double[] p, boolean aboutOrigin) {
        double[] r = box.rot();
        // An unturned box returns p itself, not a copy.
        if (r == null) return p;
        double[] o = aboutOrigin ? ORIGIN : box.pivot();
        double x = p[0] - o[0], y = p[1] - o[1], z = p[2] - o[2], c, s, ny, nz, nx;
        c = Math.cos(r[0] * Math.PI / 180); s = Math.sin(r[0] * Math.PI / 180);
        ny = y * c - z * s; nz = y * s + z * c; y = ny; z = nz;
        c = Math.cos(r[1] * Math.PI / 180); s = Math.sin(r[1] * Math.PI / 180);
        nx = x * c + z * s; nz = -x * s + z * c; x = nx; z = nz;
        c = Math.cos(r[2] * Math.PI / 180); s = Math.sin(r[2] * Math.PI / 180);
        nx = x * c - y * s; ny = x * s + y * c; x = nx; y = ny;
        return new double[]{x + o[0], y + o[1], z + o[2]};
    }

    /** Model point → world: its offset from {@code pivot} through the axis rows, added to {@code origin}. */
    private static double[] place(double[] origin, double[][] a, double[] pivot, double[] p) {
        // The pivot lands on origin, and axis row j is where model axis j goes.
        double lx = p[0] - pivot[0], ly = p[1] - pivot[1], lz = p[2] - pivot[2];
        return new double[]{
                origin[0] + a[0][0] * lx + a[1][0] * ly + a[2][0] * lz,
                origin[1] + a[0][1] * lx + a[1][1] * ly + a[2][1] * lz,
                origin[2] + a[0][2] * lx + a[1][2] * ly + a[2][2] * lz};
    }

    private static double[] at(int[] corner, double[] lo, double[] hi) {
        return new double[]{corner[0] == 1 ? hi[0] : lo[0], corner[1] == 1 ? hi[1] : lo[1], corner[2] == 1 ? hi[2] : lo[2]};
    }

    /** The faces of the part {@code lo..hi} of a box, placed in the world. UVs are taken from
     * the part's position on the whole box's face; normals go through the cofactor matrix. */
    private static void cube(Box box, double[] lo, double[] hi, double[] origin, double[][] axes,
                             double[] pivot, List<Quad> out) {
        double[] a0 = axes[0], a1 = axes[1], a2 = axes[2];
        // Rows of the cofactor matrix of the axis rows. Sending normals through it keeps them
        // perpendicular to the faces when the axes scale unevenly.
        double[][] cof = {cross(a1, a2), cross(a2, a0), cross(a0, a1)};
        for (int f = 0; f < FACE_NAMES.length; f++) {
            double[] r = box.uv().get(FACE_NAMES[f]);
            if (r == null) continue;
            int[][] c = FACE_CORNERS[f];
            double[] t = cornerUvs(r), o = at(c[0], box.lo(), box.hi());
            // The whole face's edges from corner 0 to corners 1 and 3 give its u and v directions.
            // Each corner of the part is projected onto them.
            double[] eu = at(c[1], box.lo(), box.hi()), ev = at(c[3], box.lo(), box.hi());
            double[] du = {eu[0] - o[0], eu[1] - o[1], eu[2] - o[2]};
            double[] dv = {ev[0] - o[0], ev[1] - o[1], ev[2] - o[2]};
            double uu = du[0] * du[0] + du[1] * du[1] + du[2] * du[2];
            double vv = dv[0] * dv[0] + dv[1] * dv[1] + dv[2] * dv[2];
            double[][] p = new double[4][], uv = new double[4][];
            for (int i = 0; i < 4; i++) {
                double[] v = at(c[i], lo, hi);
                double[] rel = {v[0] - o[0], v[1] - o[1], v[2] - o[2]};
                // A zero-length edge (a flat cube) gives fraction 0 instead of a division by zero.
                double fu = uu > 1e-12 ? (rel[0] * du[0] + rel[1] * du[1] + rel[2] * du[2]) / uu : 0;
                double fv = vv > 1e-12 ? (rel[0] * dv[0] + rel[1] * dv[1] + rel[2] * dv[2]) / vv : 0;
                // A part half the box high takes half the rect: fv = 0.5 lands midway between t[1]
                // and t[7].
                uv[i] = new double[]{t[0] + (t[2] - t[0]) * fu + (t[6] - t[0]) * fv,
                                     t[1] + (t[3] - t[1]) * fu + (t[7] - t[1]) * fv};
                // Points turn about the box pivot first, then the axes place them relative to
                // pivot.
                p[i] = place(origin, axes, pivot, turn(box, v, false));
            }
            // Normals are directions, so they turn about the origin, not the pivot.
            double[] n0 = turn(box, FACE_NORMALS[f], true);
            out.add(new Quad(p, uv, norm(new double[]{
                    n0[0] * cof[0][0] + n0[1] * cof[1][0] + n0[2] * cof[2][0],
                    n0[0] * cof[0][1] + n0[1] * cof[1][1] + n0[2] * cof[2][1],
                    n0[0] * cof[0][2] + n0[1] * cof[1][2] + n0[2] * cof[2][2]})));
        }
    }

    // ────────── the sinking sword ──────────

    /** The sword's placement for one tick, or null outside the sinking window. */
    public static Placement swordAt(double t) {
        double u = t - DROP;
        if (u < 0 || u > SINK) return null;
        double k = u / SINK;
        // Quadratic ease-out: at t = 35 the sword has sunk 0.75 of SINK_DEPTH, which is 1.725.
        // Outside ticks 18..52 the result is null.
        double eased = 1 - (1 - k) * (1 - k);
        return new Placement(new double[]{SWORD_AT[0], SWORD_AT[1] - SINK_DEPTH * eased, SWORD_AT[2]}, SWORD_AXES);
    }

    /**
     * 19 + RING_AT[0] = 20, the tick ringAt first shows ring 0, so the burn starts with the first
     * ring.
     */
    public static final int BURN_FROM = 19 + RING_AT[0];
    public static final int BURN_TICKS = 10;
    private static final double BURN_LEAD = 0.06;
    private static final double BURN_RUN = 0.60;

    /** The sword's world length, from its lowest box to its tip. */
    public static double swordLength(Katana k) {
        double lo = Double.MAX_VALUE;
        for (Box b : k.boxes()) lo = Math.min(lo, b.lo()[1]);
        // Model y becomes world length through the length of axis row 1, about 0.048.
        double yx = k.tip()[1], lenAxisPx = Math.sqrt(SWORD_AXES[1][0] * SWORD_AXES[1][0]
                + SWORD_AXES[1][1] * SWORD_AXES[1][1] + SWORD_AXES[1][2] * SWORD_AXES[1][2]);
        // The floor keeps later divisions by the length finite.
        return Math.max(1e-6, (yx - lo) * lenAxisPx);
    }

    /** The burn front as a fraction of the sword's length, or −1 before it starts: the sunk
     * part plus a lead, growing by a run after ignition. */
    public static double swordBurnFront(Katana k, double t) {
        if (t < BURN_FROM) return -1;
        double u = Math.max(0, t - DROP), k01 = Math.min(1, u / SINK);
        // Same ease as swordAt, less ENTRY_AT's height; at t = 20 this is about 0.24 world units.
        double sunk = SINK_DEPTH * (1 - (1 - k01) * (1 - k01)) - ENTRY_AT[1];
        // The fraction can pass 1: once the ease is done, the lead and run add 0.66 beyond the
        // sunk part.
        return Math.max(0, sunk) / swordLength(k) + BURN_LEAD + BURN_RUN * ease((t - BURN_FROM) / (double) BURN_TICKS);
    }

    /** A world point in sword-length units from the tip: how far down the blade and how far across. */
    public static double[] swordRest(Katana shape, Placement s, double[] p) {
        double[] tip = place(s.origin(), s.axes(), ORIGIN, shape.tip());
        // Axis row 1 points down in world y, so the tip enters the ground first. "along" grows
        // away from the tip, in the same units as swordBurnFront.
        double[] y = s.axes()[1], x = s.axes()[0];
        double ly = Math.sqrt(y[0] * y[0] + y[1] * y[1] + y[2] * y[2]);
        double lx = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
        double dx = p[0] - tip[0], dy = p[1] - tip[1], dz = p[2] - tip[2];
        double len = swordLength(shape);
        double along = -(dx * y[0] + dy * y[1] + dz * y[2]) / ly / len;
        double across = (dx * x[0] + dy * x[1] + dz * x[2]) / lx / len;
        return new double[]{along, across};
    }

    public static List<Quad> swordMesh(Katana shape, Placement s, List<Quad> out) {
        // Pivot ORIGIN puts the model origin at the placement origin.
        for (Box box : shape.boxes()) cube(box, box.lo(), box.hi(), s.origin(), s.axes(), ORIGIN, out);
        return out;
    }

    // ────────── rings ──────────

    /** Ring {@code k} at tick {@code t}, or null when it is not alive. */
    public static Pose ringAt(int k, int t) {
        // Ring k appears at 19 + RING_AT[k], that is at ticks 20, 26, 33 and 41, each living 36
        // ticks.
        int a = t - (19 + RING_AT[k]);
        if (a < 0 || a >= RING_LIFE) return null;
        double u = a / (double) RING_LIFE;
        // Ease-out radius; ring 3 ends at 4.2 + 1.5 = 5.7. The 0.15 floor keeps the first tick
        // visible, and the frame steps 0..3 by quarters of life.
        double r = (RING_R + RING_STEP * k) * (1 - (1 - u) * (1 - u));
        return new Pose(ENTRY_AT.clone(), Math.max(0.15, r), Math.min(3, (int) Math.floor(u * 4)));
    }

    /** The small ring at a blade's foot as it rises, or null when it is not alive. */
    public static Pose bladeRingAt(Blade b, int t) {
        int a = t - b.riseAt();
        if (a < 0 || a >= BLADE_RING_LIFE) return null;
        double u = a / (double) BLADE_RING_LIFE;
        return new Pose(new double[]{b.base()[0], 0.02, b.base()[2]},
                Math.max(0.15, BLADE_RING_R * (1 - (1 - u) * (1 - u))), Math.min(3, (int) Math.floor(u * 4)));
    }

    // ────────── the rising blades ──────────

    /** Both rows of blades, each a scaled copy of the katana's blade standing upright. */
    public static List<Blade> blades(int seed, Katana shape) {
        return blades(seed, shape, ROW_DZ);
    }

    /**
     * The row step, in frame units, for a release drawn in a frame scaled by a caster's move scale:
     * the blades grow with the scale, but the rows keep their reach in the world.
     */
    public static double rowStep(double scale) {
        return scale > 0 ? ROW_DZ / scale : ROW_DZ;
    }

    /** Both rows of blades, with {@code rowStep} between the slots of a row. */
    public static List<Blade> blades(int seed, Katana shape, double rowStep) {
        List<Blade> out = new ArrayList<>();
        // Only the y and z of base-to-tip count. The chord is the blade's length in the model's yz
        // plane, and cos and sin give its lean from upright.
        double dy = shape.tip()[1] - shape.base()[1], dz = shape.tip()[2] - shape.base()[2];
        double chord = Math.sqrt(dy * dy + dz * dz);
        double cos = dy / chord, sin = -dz / chord;
        for (int i = 0; i < PER_ROW; i++) {
            // Within a slot the left blade rises one tick before the right, but the right scatters
            // one tick before the left. Slot 11 rises at 83/84 and scatters at 117/118.
            for (int s : new int[]{-1, 1}) {
                // Left blades take even n and right blades odd, so n runs 0..23 with no repeats.
                int n = i * 2 + (s > 0 ? 1 : 0);
                double height = HEIGHT + HEIGHT_VAR * (SenbonzakuraPetalMotion.rand(seed, n, 400) * 2 - 1);
                double k = height / chord;
                double[] jag = new double[64];
                for (int q = 0; q < 64; q++) jag[q] = SenbonzakuraPetalMotion.rand(seed, n * 64 + q, 430);
                // The axis rows stand the chord upright and scale it by k = height/chord. The tip
                // lands height above the base with no x offset, since s·k·(sin·dy + cos·dz) = 0.
                // Model x runs along world z, and rise = cos·k is world height per model-y unit.
                out.add(new Blade(n, s, i, height, new double[]{s * (ROW_X + ROW_SPREAD * i), 0, ROW_Z0 + rowStep * i},
                        new double[][]{{0, 0, -s * k}, {s * sin * k, cos * k, 0}, {s * cos * k, -sin * k, 0}},
                        cos * k, jag, RISE_FROM + RISE_GAP * i + (s > 0 ? 1 : 0),
                        SCATTER_FROM + SCATTER_GAP * i + (s > 0 ? 0 : 1)));
            }
        }
        return out;
    }

    /** A blade at tick {@code t}, or null before it rises or after it has dissolved. */
    public static BladeState bladeAt(Blade b, double t) {
        if (t < b.riseAt()) return null;
        // u stays negative until scatterAt, and the blade is gone from scatterAt + DISSOLVE on.
        double u = (t - b.scatterAt()) / DISSOLVE;
        if (u >= 1) return null;
        double k = Math.min(1, (t - b.riseAt()) / RISE);
        // Cubic ease-out: halfway through the rise (k = 0.5), an eighth of the height is still
        // buried.
        double sink = b.height() * (1 - k) * (1 - k) * (1 - k);
        // sink/rise turns the buried world depth into model units, which bladeMesh adds to the
        // base y. The front goes from 1.06 to −0.06 at u = 1. The jag moves it by at most ±0.06,
        // so a blade is whole before it scatters and fully cut when done.
        return new BladeState(new double[]{b.base()[0], b.base()[1] - sink, b.base()[2]}, sink / b.rise(),
                1.06 - Math.max(0, u) * 1.12);
    }

    /** The jagged top of the blade column at {@code z}, as a fraction of the blade. */
    public static double columnTop(Blade b, double front, double z) {
        // Maps z to one of 64 jag slots in 0.4-wide columns, wrapping negatives: z = −0.1 gives
        // slot 63.
        int q = (int) ((Math.floor(z / COL) % 64 + 64) % 64);
        return Math.min(1, Math.max(0, front + JAG * (b.jag()[q] - 0.5)));
    }

    /** The visible part of a blade: above the ground and below its jagged front, cut in texel columns. */
    public static List<Quad> bladeMesh(Katana shape, Blade b, BladeState st, List<Quad> out) {
        double[] base = shape.base();
        double span = shape.tip()[1] - base[1];
        double lo = base[1] + st.lo();
        for (Box box : shape.blade()) {
            double x0 = box.lo()[0], y0 = box.lo()[1], z0 = box.lo()[2];
            double x1 = box.hi()[0], y1 = box.hi()[1], z1 = box.hi()[2];
            if (box.rot() != null) {
                // turned boxes are shown whole or not at all, by their centre
                double[] m = turn(box, new double[]{(x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2}, false);
                if (m[1] >= lo && m[1] <= base[1] + columnTop(b, st.front(), m[2]) * span)
                    cube(box, box.lo(), box.hi(), st.origin(), b.axes(), base, out);
                continue;
            }
            double[] side = box.uv().get("east") != null ? box.uv().get("east") : box.uv().get("west");
            // Side-face uv spans are texture fractions. Times 64, they count texel columns along z
            // and rows along y for a 64-texel texture, at least 1 each.
            long cols = side != null ? Math.max(1L, Math.round(Math.abs(side[2] - side[0]) * 64)) : 1L;
            long rows = side != null ? Math.max(1L, Math.round(Math.abs(side[3] - side[1]) * 64)) : 1L;
            for (int c = 0; c < cols; c++) {
                double za = z0 + (z1 - z0) * c / cols;
                double zb = z0 + (z1 - z0) * (c + 1) / cols;
                double top = base[1] + columnTop(b, st.front(), (za + zb) / 2) * span;
                // snap the cut down to whole texel rows
                if (top < y1) top = y0 + Math.floor((top - y0) / (y1 - y0) * rows) / rows * (y1 - y0);
                // The ground cut is not snapped.
                double ya = Math.max(y0, lo);
                double yb = Math.min(y1, top);
                if (!(yb - ya <= 1e-6))
                    cube(box, new double[]{x0, ya, za}, new double[]{x1, yb, zb}, st.origin(), b.axes(), base, out);
            }
        }
        return out;
    }

    /** The petals a blade sheds along its dissolve front, one batch per tick. */
    public static List<SenbonzakuraPetalMotion.Petal> bladePetals(int seed, Katana shape, Blade b) {
        List<SenbonzakuraPetalMotion.Petal> out = new ArrayList<>();
        double[] base = shape.base();
        double span = shape.tip()[1] - base[1];
        for (int j = 0; j < DISSOLVE; j++) {
            for (int q = 0; q < PER_TICK; q++) {
                // Per blade, j·32 + q reaches at most 503 (q < 24 < 32, j < 16), under the 4096
                // stride, so no two petals share an id.
                int n = 1000 + b.n() * 4096 + j * 32 + q;
                // Same front law as bladeAt with u = (j + draw)/DISSOLVE, so each petal starts on
                // the front somewhere within tick j of the dissolve.
                double front = 1.06 - (j + SenbonzakuraPetalMotion.rand(seed, n, 410)) / DISSOLVE * 1.12;
                double y = base[1] + Math.min(1, Math.max(0, front)) * span;
                // Falls back to the first blade box when no unturned box spans y.
                Box box = shape.blade().get(0);
                for (Box bx : shape.blade()) {
                    if (bx.rot() == null && bx.lo()[1] <= y && y <= bx.hi()[1]) {
                        box = bx;
                        break;
                    }
                }
                double z = box.lo()[2] + (box.hi()[2] - box.lo()[2]) * SenbonzakuraPetalMotion.rand(seed, n, 411);
                // The petal starts on the blade's middle plane (model x = base x), at the jagged
                // top of its column.
                double[] pos = place(b.base(), b.axes(), base,
                        new double[]{base[0], base[1] + columnTop(b, front, z) * span, z});
                int side = SenbonzakuraPetalMotion.rand(seed, n, 412) < 0.5 ? -1 : 1;
                // Model x maps to world z, so this pushes the petal off one flat face by part of
                // SHEET. The z velocity below carries it further to the same side.
                pos[2] += side * SHEET * (0.3 + 0.7 * SenbonzakuraPetalMotion.rand(seed, n, 413));
                double[] vel = {(SenbonzakuraPetalMotion.rand(seed, n, 414) - 0.5) * SPREAD
                                + b.s() * OUT * SenbonzakuraPetalMotion.rand(seed, n, 415),
                        -(DOWN + DOWN_SPREAD * SenbonzakuraPetalMotion.rand(seed, n, 416)),
                        side * PEEL * (0.4 + 0.6 * SenbonzakuraPetalMotion.rand(seed, n, 417))};
                SenbonzakuraPetalMotion.Petal p = new SenbonzakuraPetalMotion.Petal(seed, n, b.scatterAt() + j, pos,
                        vel, 0, 0, false);
                p.bloom = true;
                p.size *= SIZE;
                // Life is counted to GATHER_END whatever the birth tick: born at 110 with a draw
                // of 0.5, a petal lives 184 + 3 − 110 = 77 ticks.
                p.life = GATHER_END + (int) Math.floor(6 * SenbonzakuraPetalMotion.rand(seed, n, 418)) - p.born;
                out.add(p);
            }
        }
        return out;
    }

    /** One tick of petal motion: drifting in the flow field, then pulled and swirled to the chest. */
    static void stepPetal(int seed, SenbonzakuraPetalMotion.Petal p, int t) {
        if (t < GATHER) {
            double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
            // Before the gather: drag, a constant fall and a light push from the flow field.
            p.vx = p.vx * DRAG + f[0] * 0.02;
            p.vy = p.vy * DRAG - FALL + f[1] * 0.02;
            p.vz = p.vz * DRAG + f[2] * 0.02;
        } else {
            double k = Math.min(1, (t - GATHER) / (double) GATHER_IN);
            double dx = CHEST[0] - p.x, dy = CHEST[1] - p.y, dz = CHEST[2] - p.z;
            // The 0.3 floors on r and h keep the divisions finite at the chest.
            double r = Math.max(0.3, Math.sqrt(dx * dx + dy * dy + dz * dz));
            // The pull ramps in over GATHER_IN ticks and weakens linearly inside NEAR of the
            // chest, so petals slow as they arrive.
            double pull = PULL * k * Math.min(1, r / NEAR);
            double h = Math.max(0.3, Math.sqrt(dx * dx + dz * dz));
            // (−dz, dx)/h is horizontal and at right angles to the chest direction, which gives
            // the swirl.
            p.vx = p.vx * 0.9 + dx / r * pull + -dz / h * SWIRL * k;
            p.vy = p.vy * 0.9 + dy / r * pull;
            p.vz = p.vz * 0.9 + dz / r * pull + dx / h * SWIRL * k;
        }
        p.x += p.vx;
        p.y += p.vy;
        p.z += p.vz;
        if (p.y < FLOOR) {
            p.y = FLOOR;
            // Bounces off the floor with 30% of the downward speed.
            if (p.vy < 0) p.vy = -p.vy * 0.3;
        }
        // Heading follows velocity; a stopped petal points straight up.
        double[] hd = norm(new double[]{p.vx, p.vy, p.vz});
        p.hx = hd[0];
        p.hy = hd[1];
        p.hz = hd[2];
    }

    /**
     * Clamped smoothstep: 0 at or below 0, 1 at or above 1.
     */
    private static double ease(double u) { u = Math.min(1, Math.max(0, u)); return u * u * (3 - 2 * u); }

    private static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return l > 1e-9 ? new double[]{v[0] / l, v[1] / l, v[2] / l} : new double[]{0, 1, 0};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Flips x, matching the mirrored box corners. */
    private static double[] mirror(double[] v) { return v != null ? new double[]{-v[0], v[1], v[2]} : new double[]{0, 0, 0}; }

    private static boolean turned(double[] r) { return r != null && (r[0] != 0 || r[1] != 0 || r[2] != 0); }

    private static double[] orZero(double[] v) { return v != null ? v : new double[]{0, 0, 0}; }

    private static double number(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return fallback;
        double v = e.getAsDouble();
        return v == 0 && key.startsWith("texture_") ? fallback : v;
    }

    private static double[] vector(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsDouble();
        return out;
    }
}
