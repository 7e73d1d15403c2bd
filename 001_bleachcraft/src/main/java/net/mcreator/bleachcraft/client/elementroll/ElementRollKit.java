package net.mcreator.bleachcraft.client.elementroll;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Function;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Shared drawing helpers for the Element Reroll sequence, and the bitmap library its wordmarks
 * read from.
 *
 * <p>All of it works in <b>scene space</b>: {@link #X}, {@link #Y} and {@link #S} map the
 * 232 x 132 design scene onto the grid chosen by {@link #setSceneSize}, scaled uniformly and
 * centred.
 *
 * <p>Timings in seconds.
 */
public final class ElementRollKit {

    private ElementRollKit() {
    }

    // ─── clock ──────────────────────────────────────────────────────────────
    public static final double T_OPEN = 0.4;
    public static final double T_ROLL_START = 1.7;
    public static final double T_ROLL_END = 5.8;
    public static final double T_LOCK = 5.8;
    public static final double T_REVEAL = 6.45;
    public static final double T_PANEL = 6.95;
    public static final double T_DONE = 7.4;
    /** 2π */
    public static final double TAU = Math.PI * 2;

    // ─── palette ────────────────────────────────────────────────────────────
    /** ink: silhouette fills and dark outlines */
    public static final int[] INK = { 0x06, 0x07, 0x0A };
    public static final int[] WHITE = { 0xFF, 0xFF, 0xFF };
    /** the off-white of the whiteout burst */
    public static final int[] OFFWHITE = { 0xEE, 0xF1, 0xF5 };
    public static final int[] SILVER = { 0xB7, 0xBE, 0xC9 };
    public static final int[] SILVER_DIM = { 0x8B, 0x93, 0xA0 };
    public static final int[] REI = { 0x7D, 0x8F, 0xD6 };
    public static final int[] REI_BRIGHT = { 0xB9, 0xC6, 0xF2 };

    // ─── grid + per-frame scale ─────────────────────────────────────────────
    public static int SW = 232;
    public static int SH = 132;
    public static double K = 1.0;
    public static double OX = 0.0;
    public static double OY = 0.0;

    public static final double HELD_TILT = 33.0;

    // ─── generic helpers ────────────────────────────────────────────────────
    public static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    public static double easeOut(double t) {
        return 1 - Math.pow(1 - t, 3);
    }

    public static double easeInOut(double t) {
        return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }

    public static double easeIn(double u) {
        return u * u * u;
    }

    public static double smooth(double a, double b, double t) {
        // When a equals b, the division gives infinity or NaN. Infinity clamps to 0 or 1, but NaN
        // passes clamp01 unchanged.
        double u = clamp01((t - a) / (b - a));
        return u * u * (3 - 2 * u);
    }

    // ─── palette helpers ────────────────────────────────────────────────────
    /** {@code a} toward {@code b} by {@code t} */
    public static int[] mix(int[] a, int[] b, double t) {
        return ClanRollArt.mix(a, b, t);
    }

    /** the entry's colour a quarter of the way toward white */
    public static int[] rimOf(ElementRollData.Entry entry) {
        return mix(entry.colour(), WHITE, 0.25);
    }

    /** the {@link ClanRollArt.Rarity} tone family for a rarity name */
    public static ClanRollArt.Rarity rarityTone(String rarity) {
        return ElementRollData.rarityTone(rarity);
    }

    // ─── geometry ───────────────────────────────────────────────────────────
    public static double hypot(double a, double b) {
        return ClanRollArt.hypot(a, b);
    }

    // ─── deterministic noise ────────────────────────────────────────────────
    public static double hash(double i, double salt) {
        return ClanRollPortals.hash(i, salt);
    }

    public static double fbm(double x, double y) {
        return ClanRollPortals.fbm(x, y);
    }

    /** rounds half up, like JavaScript's Math.round */
    public static double jsRound(double v) {
        // Half values go toward +infinity: -2.5 gives -2, where Math.round on a double would also
        // give -2 but rint would give -2 too; 2.5 gives 3. Kept so pixel snapping matches the
        // design maths.
        return Math.floor(v + 0.5);
    }

    // ─── scene-space mapping ────────────────────────────────────────────────
    /**
     * Choose the grid to compose into. The 232 x 132 design scene is scaled by K to fit the
     * grid and centred in it.
     */
    public static void setSceneSize(int cols, int rows) {
        SW = cols;
        SH = rows;
        // The smaller ratio wins so the whole scene fits. For a 464x200 grid, K = min(200/132, 2)
        // ≈ 1.515, leaving side margins OX ≈ 56.2 and OY = 0.
        K = Math.min(rows / 132.0, cols / 232.0);
        OX = (cols - 232.0 * K) / 2;
        OY = (rows - 132.0 * K) / 2;
    }

    public static double X(double x) {
        return OX + x * K;
    }

    public static double Y(double y) {
        return OY + y * K;
    }

    public static double S(double v) {
        return v * K;
    }

    /** Sprite edge for a scene size {@code v}: scaled, snapped to a multiple of 4, kept within 8..248. */
    public static int SPR(double v) {
        // Example: v = 20 at K = 1.515 gives 30.3/4 = 7.575, rounded to 8, so 32. The clamp stops
        // extreme K from producing a zero-size or oversized sprite.
        return (int) Math.max(8, Math.min(248, jsRound(v * K / 4) * 4));
    }

    /** Map polygon points {@code [[x,y],…]} from scene to grid space. */
    public static double[][] poly(double[][] pts) {
        double[][] out = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) {
            out[i] = new double[] { X(pts[i][0]), Y(pts[i][1]) };
        }
        return out;
    }

    /**
     * A seeded RNG — mulberry32, returning values in [0, 1).
     */
    public static DoubleSupplier mulberry32(long seed) {
        // Only the low 32 bits of the seed are used, so seeds that differ only above bit 31 give
        // the same sequence. Java int arithmetic wraps the way 32-bit unsigned math does once
        // masked.
        int[] state = { (int) seed };
        return () -> {
            state[0] += 0x6D2B79F5;
            int t = (state[0] ^ (state[0] >>> 15)) * (1 | state[0]);
            t = t + (t ^ (t >>> 7)) * (0x3D | t) ^ t;
            // Masks to unsigned before dividing by 2^32, so the result stays in [0, 1) and is
            // never negative.
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        };
    }

    // ─── Roll: the strip emitter ────────────────────────────────────────────
    /**
     * The strip emitter. {@code slots} present means the reel draws from it modulo its size
     * (the {@code hogyoku} kind); otherwise {@code strip} is the reel.
     */
    public static final class Roll {
        public final String kind;
        public final List<ElementRollData.Entry> pool;
        public final ElementRollData.Entry entry;
        public final long seed;
        /** total ticks */
        public final int N;
        public final List<ElementRollData.Entry> strip;
        public final List<ElementRollData.Entry> slots;

        Roll(String kind, List<ElementRollData.Entry> pool, ElementRollData.Entry entry, long seed, int n,
                List<ElementRollData.Entry> strip, List<ElementRollData.Entry> slots) {
            this.kind = kind;
            this.pool = pool;
            this.entry = entry;
            this.seed = seed;
            this.N = n;
            this.strip = strip;
            this.slots = slots;
        }

        /** tick position at time t, 0→N */
        public double travel(double t) {
            // Fraction of the roll window elapsed, 0 before T_ROLL_START and 1 after T_ROLL_END.
            // The 2.2 power eases the reel down: it is fast early and slow at the end.
            double u = clamp01((t - T_ROLL_START) / (T_ROLL_END - T_ROLL_START));
            return N * (1 - Math.pow(1 - u, 2.2));
        }

        /** the tick the reel is on at time t */
        public int tickAt(double t) {
            // Tick k counts as landed once travel reaches k+1, so the result is -1 until the first
            // tick lands and N-1 at the end. The 1e-6 absorbs floating-point error at exact
            // landings, so tickTime(k) maps back to k.
            return (int) Math.min(N - 1, Math.floor(travel(t) + 1e-6) - 1);
        }

        /** what the reel shows at time t */
        public ElementRollData.Entry shownAt(double t) {
            if (slots != null) {
                // The slot reel reads the rounded travel modulo the slot count, not the strip.
                // Travel 0.5 is where rounding first reaches 1, so nothing shows before then.
                // Travel N rounds to N, and slot N mod slotCount is the wanted slot.
                return travel(t) >= 0.5 ? slots.get((int) jsRound(travel(t)) % slots.size()) : null;
            }
            int k = tickAt(t);
            return k >= 0 ? strip.get(k) : null;
        }

        /** when tick k lands */
        public double tickTime(int k) {
            // Inverse of travel solved for travel = k+1, keeping this and tickAt in step. The last
            // tick (k = N-1) lands at T_ROLL_END; with N = 9 the first lands about 0.21 s after
            // T_ROLL_START.
            return T_ROLL_START + (T_ROLL_END - T_ROLL_START) * (1 - Math.pow(1 - (k + 1.0) / N, 1 / 2.2));
        }
    }

    public static Roll makeRoll(String kind, List<ElementRollData.Entry> pool, ElementRollData.Entry entry,
            long seed) {
        DoubleSupplier rnd = mulberry32(seed);
        List<ElementRollData.Entry> strip = new ArrayList<>();
        List<ElementRollData.Entry> slots = null;
        int n;

        if (kind.equals("hogyoku")) {
            // the slots are two passes over the pool
            slots = new ArrayList<>(pool);
            slots.addAll(pool);
            int slotCount = slots.size();
            // the first slot holding the entry
            int want = -1;
            for (int i = 0; i < slotCount; i++) {
                if (slots.get(i).id().equals(entry.id())) {
                    want = i;
                    break;
                }
            }
            // Length of the hogyoku reel: at least 14 ticks, with its last tick on the entry's
            // first slot. Strip tick k holds slot (k+1), so tick n-1 holds slot n mod slotCount,
            // which equals want. With 10 slots and want 3, n = 14 + ((3-14) mod 10) = 14 + 9 = 23,
            // and 23 mod 10 = 3. The double modulo keeps a negative remainder in range.
            n = 14 + (((want - 14) % slotCount) + slotCount) % slotCount;
            for (int k = 0; k < n; k++) {
                strip.add(slots.get((k + 1) % slotCount));
            }
        } else if (kind.equals("zangetsu")) {
            // decoys never repeat their neighbour unless the pool offers nothing else
            n = 14;
            ElementRollData.Entry prev = null;
            for (int k = 0; k < n - 2; k++) {
                List<ElementRollData.Entry> choices = new ArrayList<>();
                for (ElementRollData.Entry e : pool) {
                    // Identity comparison: a pool holding the same entry object twice could still
                    // offer it next to itself. A one-entry pool leaves choices empty on the second
                    // pick, so the whole pool is offered again.
                    if (e != prev) {
                        choices.add(e);
                    }
                }
                if (choices.isEmpty()) {
                    choices.addAll(pool);
                }
                // rnd stays below 1, so the index stays below choices.size(). The same seed always
                // yields the same decoys.
                prev = choices.get((int) Math.floor(rnd.getAsDouble() * choices.size()));
                strip.add(prev);
            }
            // the second-to-last tick is the highest-ranked other entry
            List<ElementRollData.Entry> others = new ArrayList<>();
            for (ElementRollData.Entry e : pool) {
                if (!e.id().equals(entry.id())) {
                    others.add(e);
                }
            }
            // Sorts highest rank first. This gives the near-miss just before the real entry. With
            // no other entries, the entry itself fills the slot, so the final two ticks repeat.
            others.sort((a, b) -> ElementRollData.rank(b.rarity()) - ElementRollData.rank(a.rarity()));
            strip.add(others.isEmpty() ? entry : others.get(0));
            strip.add(entry);
        } else {
            n = 9;
            ElementRollData.Entry prev = null;
            for (int k = 0; k < n - 2; k++) {
                List<ElementRollData.Entry> choices = new ArrayList<>();
                for (ElementRollData.Entry e : pool) {
                    if (e != prev) {
                        choices.add(e);
                    }
                }
                if (choices.isEmpty()) {
                    choices.addAll(pool);
                }
                prev = choices.get((int) Math.floor(rnd.getAsDouble() * choices.size()));
                strip.add(prev);
            }
            List<ElementRollData.Entry> others = new ArrayList<>();
            for (ElementRollData.Entry e : pool) {
                if (!e.id().equals(entry.id())) {
                    others.add(e);
                }
            }
            others.sort((a, b) -> ElementRollData.rank(b.rarity()) - ElementRollData.rank(a.rarity()));
            strip.add(others.isEmpty() ? entry : others.get(0));
            strip.add(entry);
        }
        return new Roll(kind, pool, entry, seed, n, strip, slots);
    }

    // ─── layer washes ───────────────────────────────────────────────────────
    /** A flat veil over the whole layer in tone {@code c} at {@code a}. */
    public static void veil(Texels L, int[] c, double a) {
        if (a <= 0) {
            return;
        }
        for (int y = 0; y < SH; y++) {
            for (int x = 0; x < SW; x++) {
                L.dot(x, y, c, a, 6);
            }
        }
    }

    /** A soft glow about (cx,cy). */
    public static void glow(Texels L, double cx, double cy, double r, int[] c, double a, double squash) {
        if (a <= 0 || r <= 0) {
            return;
        }
        for (int y = (int) Math.floor(cy - r * squash); y <= cy + r * squash; y++) {
            for (int x = (int) Math.floor(cx - r); x <= cx + r; x++) {
                double d = hypot(x + 0.5 - cx, (y + 0.5 - cy) / squash) / r;
                if (d < 1) {
                    L.dot(x, y, c, a * (1 - d) * (1 - d), 5);
                }
            }
        }
    }

    public static void glow(Texels L, double cx, double cy, double r, int[] c, double a) {
        glow(L, cx, cy, r, c, a, 1);
    }

    /** A drifting ring of points — pixel-art sparkles, not stroked paths. */
    public static void dotRing(Texels L, double cx, double cy, double r, int[] c, double a, double t,
            double squash) {
        // At least 64 points, rising with radius, so small rings stay dense.
        int n = (int) Math.max(64, jsRound(r * 1.6));
        for (int i = 0; i < n; i++) {
            double ang = (double) i / n * TAU + t * 0.3;
            double rr = r + StrictMath.sin(t * 2 + i) * S(1.5);
            L.dot(jsRound(cx + StrictMath.cos(ang) * rr), jsRound(cy + StrictMath.sin(ang) * rr * squash), c, a, 4);
        }
    }

    public static void dotRing(Texels L, double cx, double cy, double r, int[] c, double a, double t) {
        dotRing(L, cx, cy, r, c, a, t, 0.9);
    }

    /**
     * The whiteout: an off-white flash about (cx,cy) whose reach grows while it drains to
     * nothing. No-op outside [0, dur].
     */
    public static void whiteBurst(Texels L, double cx, double cy, double since) {
        whiteBurst(L, cx, cy, since, 0.6);
    }

    /**
     * @param dur the burst's length in seconds
     */
    public static void whiteBurst(Texels L, double cx, double cy, double since, double dur) {
        if (since < 0 || since > dur) {
            return;
        }
        // k runs 0 to 1 over the burst. The reach grows while the (1-k) factor drains brightness,
        // so the flash fades to nothing at dur.
        double k = smooth(0, dur, since);
        double reach = S(30) + k * SW * 0.8;
        for (int y = 0; y < SH; y++) {
            for (int x = 0; x < SW; x++) {
                // The vertical distance is stretched by 1.6, making the flash wider than tall.
                // Alpha peaks at 1.3 near the centre and is capped at 0.92 below, so the layer is
                // never fully covered.
                double a = (1 - k) * 1.3 * (1 - hypot(x - cx, (y - cy) * 1.6) / reach);
                if (a > 0) {
                    L.dot(x, y, OFFWHITE, Math.min(0.92, a), 6);
                }
            }
        }
    }

    /**
     * Draw a sprite's opaque pixels (alpha of at least 128), clipped to rows
     * [clipTop, clipBottom).
     *
     * @param toward a tone every pixel is mixed toward, or {@code null} to keep the sprite's own
     * @param k      how far to mix toward it (0 = keep every pixel)
     */
    public static void blit(Texels L, Texels s, double x, double y, double a, double clipTop, double clipBottom,
            int[] toward, double k) {
        if (s == null || a <= 0) {
            return;
        }
        int ix = (int) jsRound(x);
        int iy = (int) jsRound(y);
        for (int j = 0; j < s.rows; j++) {
            int yy = iy + j;
            if (yy < clipTop || yy >= clipBottom || yy < 0 || yy >= SH) {
                continue;
            }
            for (int i = 0; i < s.cols; i++) {
                int p = s.argb[j * s.cols + i];
                // Alpha is thresholded, not blended, so half-transparent sprite edges vanish
                // instead of fringing.
                if ((p >>> 24) < 128) {
                    continue;
                }
                int xx = ix + i;
                if (xx < 0 || xx >= SW) {
                    continue;
                }
                int[] c = { (p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF };
                if (toward != null) {
                    c = mix(c, toward, k);
                }
                // Full opacity overwrites with set; anything lower blends through dot.
                if (a >= 1) {
                    L.set(xx, yy, c);
                } else {
                    L.dot(xx, yy, c, a, 4);
                }
            }
        }
    }

    public static void blit(Texels L, Texels s, double x, double y) {
        blit(L, s, x, y, 1, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null, 0);
    }

    public static void blit(Texels L, Texels s, double x, double y, double a) {
        blit(L, s, x, y, a, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null, 0);
    }

    /**
     * Fill the union of the polygons with {@link #INK} and ring it one pixel wide in
     * {@code rim}. Skipped when the bounding box is empty or larger than 400000 pixels.
     *
     * @param polys grid-space polygons, drawn as one silhouette
     * @param rim   the tone painted around the outside edge
     */
    public static void silhouette(Texels L, double[][][] polys, int[] rim, double a) {
        if (a <= 0) {
            return;
        }
        double x0 = Double.POSITIVE_INFINITY;
        double y0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY;
        double y1 = Double.NEGATIVE_INFINITY;
        for (double[][] p : polys) {
            for (double[] q : p) {
                x0 = Math.min(x0, q[0]);
                y0 = Math.min(y0, q[1]);
                x1 = Math.max(x1, q[0]);
                y1 = Math.max(y1, q[1]);
            }
        }
        int bx0 = (int) Math.floor(x0) - 2;
        int by0 = (int) Math.floor(y0) - 2;
        int bx1 = (int) Math.ceil(x1) + 2;
        int by1 = (int) Math.ceil(y1) + 2;
        int w = bx1 - bx0 + 1;
        int h = by1 - by0 + 1;
        // The bounding box is padded by 2 so the one-pixel rim fits outside the shape. The long
        // product guards the mask allocation against huge, off-screen or runaway polygons. An
        // empty polys array leaves infinite bounds, which cast to extreme ints and are rejected
        // here.
        if (w <= 0 || h <= 0 || (long) w * h > 400000) {
            return;
        }
        boolean[] mask = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (double[][] p : polys) {
                    // Samples each pixel centre. One hit in any polygon marks the pixel, giving
                    // the union; overlaps do not cancel each other out.
                    if (inside(p, bx0 + x + 0.5, by0 + y + 0.5)) {
                        mask[y * w + x] = true;
                        break;
                    }
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel is rim only if it lies outside the mask and touches it on a 4-neighbour
                // side, so diagonal corners get no rim.
                if (on(mask, w, h, x, y)) {
                    L.dot(bx0 + x, by0 + y, INK, a, 4);
                } else if (on(mask, w, h, x - 1, y) || on(mask, w, h, x + 1, y) || on(mask, w, h, x, y - 1)
                        || on(mask, w, h, x, y + 1)) {
                    L.dot(bx0 + x, by0 + y, rim, a, 4);
                }
            }
        }
    }

    private static boolean on(boolean[] mask, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && mask[y * w + x];
    }

    public static boolean inside(double[][] pts, double px, double py) {
        boolean hit = false;
        for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            double xi = pts[i][0];
            double yi = pts[i][1];
            double xj = pts[j][0];
            double yj = pts[j][1];
            // Even-odd ray cast to the right. The straddle test guarantees yj != yi, so the
            // division never divides by zero.
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                hit = !hit;
            }
        }
        return hit;
    }

    /**
     * The reveal burst: rarity-toned rays plus an expanding ring about (cx,cy). Common has no
     * rays, only the ring; {@code still} stops the rays turning.
     */
    public static void paintBurst(Texels L, String rarity, double since, double cx, double cy,
            boolean still) {
        // A zero or negative since draws nothing, so the burst starts strictly after the reveal
        // moment.
        if (since <= 0) {
            return;
        }
        double reach = Math.max(SW, SH) * 0.6;
        ClanRollArt.Rarity R = rarityTone(rarity);
        int rays = switch (rarity) {
            case "common" -> 0;
            case "legendary" -> 12;
            case "mythical" -> 16;
            case "epic" -> 10;
            default -> 8;
        };
        double grow = easeOut(clamp01(since / 0.6));
        double spin = still ? 0 : since * 0.12;
        double ringR = S(10) + easeOut(clamp01(since / 0.9)) * reach;
        double ringA = clamp01(1 - since / 0.9);
        for (int y = 0; y < SH; y++) {
            for (int x = 0; x < SW; x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                double r = hypot(dx, dy);
                if (r > reach) {
                    continue;
                }
                // Rays start just past S(8) from the centre and reach outward as grow eases to 1
                // over 0.6 s.
                if (rays > 0 && r > S(8) && r < reach * grow) {
                    double ang = StrictMath.atan2(dy, dx);
                    // Ray phase in [0,1); the double modulo folds atan2's negative angles. Each
                    // ray is lit over 32% of its period.
                    double u = ((ang / TAU * rays + spin) % 1 + 1) % 1;
                    if (u < 0.32) {
                        L.dot(x, y, r < S(34) ? R.light() : R.mid(),
                                0.22 * (1 - r / reach), 5);
                    }
                }
                if (Math.abs(r - ringR) < 1.2 && ringA > 0) {
                    L.dot(x, y, R.light(), ringA, 4);
                }
            }
        }
    }

    /**
     * The entry's motif particles about (cx,cy); nothing for the motif {@code "none"}.
     *
     * @param since seconds since the reveal started (motif fade-in)
     * @param still fewer particles
     * @param mini  multiplier on the particle size; below 1 it also halves the count
     */
    public static void paintMotif(Texels L, ElementRollData.Entry entry, double since, double cx, double cy,
            boolean still, double mini) {
        if (since <= 0 || entry.motif().equals("none")) {
            return;
        }
        double k = K * mini;
        int[] c = entry.colour();
        int[] lit = mix(c, WHITE, 0.55);
        double fade = clamp01(since / 0.25);
        // Base count 14 or 34, grown with K above 1.25 and halved for mini below 1. The loop runs
        // 1.4 times this count.
        long n = (long) jsRound((still ? 14 : 34) * Math.max(1, K * 0.8) * (mini < 1 ? 0.5 : 1));
        for (int i = 0; i < n * 1.4; i++) {
            double x;
            double y;
            double a = fade;
            // Every fourth particle uses the lit tone unless a motif overrides col.
            int[] col = i % 4 != 0 ? c : lit;
            switch (entry.motif()) {
                case "petal" -> {
                    double r = 12 + i * 37 % 80 + since * 10;
                    double ang = hash(i, 1) * TAU + since * (1 + hash(i, 2) * 0.7);
                    x = cx + StrictMath.cos(ang) * r * 1.35 * k;
                    y = cy + (StrictMath.sin(ang) * r * 0.62 + ((since * 14 + i * 5) % 30) - 12) * k;
                    col = i % 5 == 0 ? WHITE : i % 2 != 0 ? lit : c;
                    // Petals paint an extra dot here, offset by one pixel that flips with time and
                    // index, then the shared dot below.
                    L.dot(x + (Math.floor(since * 9) + i) % 2, y + 1, col, fade * 0.7, 4);
                }
                // "flame", "ember" and "flip" fall through to the shared dot below with rising,
                // fading particles.
                case "flame", "ember", "flip", "bubble" -> {
                    double rise = (since * (20 + hash(i, 5) * 24) + hash(i, 6) * 70) % 80;
                    x = cx + ((hash(i, 4) - 0.5) * 120 + StrictMath.sin(since * 4 + i) * 2) * k;
                    y = cy + (40 - rise) * k;
                    a = fade * (1 - rise / 80);
                    if (entry.motif().equals("bubble")) {
                        ClanRollPortals.paintRing(L, x, y, Math.max(1, (1 + hash(i, 15) * 2) * k * 0.7),
                                1, col, a * 0.8);
                        // Bubbles draw a ring instead of the shared dot, so the loop skips it.
                        continue;
                    }
                }
                case "shard" -> {
                    double ang = hash(i, 10) * TAU;
                    double d = 10 + easeOut(clamp01(since / 0.9)) * (40 + hash(i, 11) * 60);
                    x = cx + StrictMath.cos(ang) * d * k;
                    y = cy + StrictMath.sin(ang) * d * 0.75 * k;
                    // Shards fade on time alone, not on fade: full until about 1 s, gone by about
                    // 2.7 s.
                    a = clamp01(1.6 - since * 0.6);
                    L.dot(x + 1, y, c, a * 0.8, 4);
                    col = WHITE;
                }
                default -> { // particles
                    double ang = hash(i, 16) * TAU;
                    double life = (since * 1.4 + hash(i, 17)) % 1;
                    double d = 8 + life * 70;
                    x = cx + StrictMath.cos(ang) * d * k;
                    y = cy + StrictMath.sin(ang) * d * 0.8 * k;
                    a = fade * (1 - life);
                    col = i % 3 != 0 ? c : WHITE;
                }
            }
            L.dot(x, y, col, a * 0.95, 4);
        }
    }

    // ─── hand-cut type ──────────────────────────────────────────────────────
    public record Bitmap(int w, int h, boolean[] bits) {

        public boolean at(int x, int y) {
            return x >= 0 && y >= 0 && x < w && y < h && bits[y * w + x];
        }
    }

    /**
     * Filled once by load and never cleared, so calling setSource again after a successful load
     * adds to these maps without emptying them first.
     */
    private static final Map<String, Bitmap> UPHEAVAL = new HashMap<>();
    private static final Map<String, Bitmap> TEXT = new HashMap<>();
    /** letter -> height -> bitmap */
    private static final Map<String, Map<Integer, Bitmap>> SERIF = new HashMap<>();
    private static int serifMin = 48;
    private static int serifMax = 150;
    private static Texels pointer;
    private static boolean loaded;
    private static Function<String, InputStream> source;

    /**
     * Point the bitmap loader at an asset lookup — path to stream, or {@code null} when it isn't
     * there. Left unset, the bitmaps stay absent.
     */
    public static void setSource(Function<String, InputStream> open) {
        // Resetting loaded lets the next lookup read through the new source.
        source = open;
        loaded = false;
    }

    /** Opens an asset through the current source, or {@code null} when none is set. */
    static InputStream openAsset(String path) {
        return source == null ? null : source.apply(path);
    }

    /**
     * Load element_roll/bitmaps.json once: glyphs, words, serif letters and the pointer sprite.
     * Fails soft: a missing or broken file leaves them absent and {@link #drawTextMap} paints
     * nothing.
     */
    private static void load() {
        if (loaded || source == null) {
            return;
        }
        // Set before reading, so a failed load is not retried every frame. Only setSource clears
        // it.
        loaded = true;
        // A partial failure keeps whatever maps were filled before the exception.
        try (InputStream in = source.apply("element_roll/bitmaps.json")) {
            if (in == null) {
                return;
            }
            JsonObject root;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // Both keys are required; a missing one throws and is caught below.
            serifMin = root.get("serifMin").getAsInt();
            serifMax = root.get("serifMax").getAsInt();

            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("upheaval").entrySet()) {
                UPHEAVAL.put(e.getKey(), bitmap(e.getValue().getAsJsonObject()));
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("text").entrySet()) {
                TEXT.put(e.getKey(), bitmap(e.getValue().getAsJsonObject()));
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("serif").entrySet()) {
                Map<Integer, Bitmap> sizes = new HashMap<>();
                for (Map.Entry<String, JsonElement> s : e.getValue().getAsJsonObject().entrySet()) {
                    sizes.put(Integer.parseInt(s.getKey()), bitmap(s.getValue().getAsJsonObject()));
                }
                SERIF.put(e.getKey(), sizes);
            }

            JsonObject p = root.getAsJsonObject("pointer");
            int w = p.get("w").getAsInt();
            int h = p.get("h").getAsInt();
            byte[] rgba = Base64.getDecoder().decode(p.get("rgba").getAsString());
            pointer = new Texels(w, h);
            for (int i = 0; i < w * h; i++) {
                // The JSON stores RGBA bytes; this repacks them as ARGB. A short byte array throws
                // and leaves pointer null or half-filled.
                pointer.argb[i] = (rgba[i * 4 + 3] & 0xFF) << 24
                        | (rgba[i * 4] & 0xFF) << 16
                        | (rgba[i * 4 + 1] & 0xFF) << 8
                        | (rgba[i * 4 + 2] & 0xFF);
            }
        } catch (Exception error) {
            System.err.println("Element Reroll: bitmaps did not load (" + error + ")");
        }
    }

    private static Bitmap bitmap(JsonObject o) {
        int w = o.get("w").getAsInt();
        int h = o.get("h").getAsInt();
        byte[] bytes = Base64.getDecoder().decode(o.get("b").getAsString());
        boolean[] bits = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            // Bits are packed MSB-first, eight cells per byte, row-major.
            bits[i] = (bytes[i >> 3] & (0x80 >> (i & 7))) != 0;
        }
        return new Bitmap(w, h, bits);
    }

    public static Bitmap glyph(String ch) {
        load();
        return UPHEAVAL.get(ch);
    }

    public static Bitmap text(String str) {
        load();
        return TEXT.get(str);
    }

    /**
     * A serif letter at the exported height nearest {@code height} (clamped to the exported
     * range), nearest-neighbour scaled to the exact height. {@code null} when the letter or that
     * height isn't there.
     */
    public static Bitmap serif(String letter, int height) {
        load();
        Map<Integer, Bitmap> sizes = SERIF.get(letter);
        // Heights are exact keys. If the clamped height was not exported, the result is null, not
        // the nearest available height.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int h = Math.max(serifMin, Math.min(serifMax, height));
        Bitmap b = sizes.get(h);
        if (b == null) {
            return null;
        }
        if (h == height) {
            return b;
        }
        double k = height / (double) h;
        int scaledW = Math.max(1, (int) Math.round(b.w() * k));
        int scaledH = Math.max(1, (int) Math.round(b.h() * k));
        boolean[] bits = new boolean[scaledW * scaledH];
        for (int y = 0; y < scaledH; y++) {
            for (int x = 0; x < scaledW; x++) {
                // Nearest-neighbour: each output cell samples the source at its position divided
                // by k, truncated toward zero.
                bits[y * scaledW + x] = b.at((int) (x / k), (int) (y / k));
            }
        }
        return new Bitmap(scaledW, scaledH, bits);
    }

    public static Texels pointer() {
        load();
        return pointer;
    }

    /**
     * Paint a mask (glyph or word) with its top-left corner at (x,y), with a one-cell rim
     * around it.
     *
     * @param outline the rim tone, or {@code null} for no rim
     */
    public static void drawTextMap(Texels L, Bitmap m, double x, double y, int[] col, int[] outline, double a) {
        if (m == null) {
            return;
        }
        int ix = (int) jsRound(x);
        int iy = (int) jsRound(y);
        // Iterates one cell beyond each edge so the outline can surround the mask; at() treats
        // out-of-range cells as empty.
        for (int j = -1; j <= m.h(); j++) {
            for (int i = -1; i <= m.w(); i++) {
                if (m.at(i, j)) {
                    L.dot(ix + i, iy + j, col, a, 4);
                } else if (outline != null
                        && (m.at(i - 1, j) || m.at(i + 1, j) || m.at(i, j - 1) || m.at(i, j + 1))) {
                    L.dot(ix + i, iy + j, outline, a, 4);
                }
            }
        }
    }
}
