package net.mcreator.bleachcraft.client.clanroll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;

/**
 * The three mechanism doors of a clan's roll cutscene — Senkaimon, Garganta,
 * Schatten — plus the shared motion layers and dithered fades drawn around
 * them.
 *
 * <p>The module is STATELESS: every door is a pure function of the
 * {@link Frame} and a few explicitly-passed parameters, so the same frame
 * always paints the same pixels.
 *
 * <p>The Senkaimon GATE itself is the authored pixel art in
 * {@link ClanRollArt}; this module only paints the far-side colour it is
 * drawn over.
 */
public final class ClanRollPortals {
    private ClanRollPortals() {}

    public static final double TAU = Math.PI * 2;

    /** An emissive accent blend: {@code colour} at strength {@code a}. */
    public record Glow(int[] colour, double a) {}

    /** Per-frame inputs to the door painters. */
    public record Frame(
            String kind,
            Geo geo,
            double t,         // animation clock (s)
            double travel,    // camera travel; drives speed lines and the Schatten spin
            double speed,
            double open,      // mechanism extent, 0 → 1
            int under,
            double sinceTick,
            Glow glow,        // accent colour for the halos around a door
            Glow tint,        // tint blended into a door's body
            double k,
            double phase,     // drift clock for rings, smoke and swirl
            double light,     // reach of the lit colours, 0 fogged → 1 full
            boolean calm      // no spin and no swirl arcs
    ) {}

    // ------------------------------------------------------------------
    // Dither thresholds and a deterministic hash
    // ------------------------------------------------------------------

    /** A fixed 4×4 ordered-dither matrix. */
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private static double bayer(int x, int y) {
        // Thresholds are (n + 0.5) / 16 for n in 0..15, so they lie strictly inside (0, 1) and
        // never equal 0 or 1. The & 3 keeps negative coordinates in the tile as well.
        return (BAYER[((y & 3) * 4) + (x & 3)] + 0.5) / 16.0;
    }

    /**
     * Ordered-dither a {@code 0..1} value to one of {@code levels} steps, at
     * pixel ({@code x}, {@code y}). Deterministic in the pixel, so a portal can
     * be dithered twice (over and under a mask) without shimmering between.
     */
    public static double screen(double value, int levels, int x, int y) {
        double v = ClanRollArt.clamp01(value) * levels;
        double floor = Math.floor(v);
        double frac = v - floor;
        // The fraction rounds up only where it beats this pixel's threshold, so across a 4×4 tile
        // the share of pixels stepped up matches the fraction.
        double step = frac > bayer(x, y) ? 1 : 0;
        // The min only bites when value is exactly 1: v equals levels, floor equals levels and
        // frac is 0, so no step is added. Example: value 0.6, levels 4 gives v 2.4; pixels with a
        // threshold under 0.4 return 0.75, the rest return 0.5.
        return Math.min(levels, floor + step) / levels;
    }

    /** A double truncated to 32 bits; NaN and infinities give 0. */
    private static int int32(double v) {
        // Through long so out-of-range values wrap mod 2^32 instead of
        // clamping to ±Integer.MAX like a bare double→int cast.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0;
        // Example: 4294967297.0 becomes long 4294967297, whose low 32 bits give int 1, where a
        // direct cast would give Integer.MAX_VALUE.
        return (int) (long) v;
    }

    static double hash2(double ix, double iy) {
        // Both coordinates go through int32, so lattice points a multiple of 2^32 apart hash the
        // same; int multiplication overflow here is intended wrapping.
        int h = int32(ix) * 374761393 + int32(iy) * 668265263;
        // Murmur-style avalanche: xor-shift then multiply spreads every input bit across the word,
        // so neighbouring lattice cells give unrelated values.
        h = (h ^ (h >>> 13)) * 1274126177;
        // Masking to unsigned before dividing by 2^32 maps the hash into [0, 1); a negative int
        // would otherwise give a negative result.
        return ((h ^ (h >>> 16)) & 0xFFFFFFFFL) / 4294967296.0;
    }

    /** 1D hash of an index, {@code 0..1}. */
    public static double hash(double i, double salt) {
        // The salt is spread by a prime so that salts 0, 1, 2, … land on rows far apart in the 2D
        // hash and give independent 1D sequences.
        return hash2(i, salt * 7919.0 + 13.0);
    }

    /** 2D value noise, {@code 0..1}. */
    public static double noise(double x, double y) {
        double ix = Math.floor(x);
        double iy = Math.floor(y);
        double fx = x - ix;
        double fy = y - iy;
        // Smoothstep weights make the value continuous across cell edges with zero slope there, so
        // no grid seams show.
        double sx = fx * fx * (3 - 2 * fx);
        double sy = fy * fy * (3 - 2 * fy);
        double a = hash2(ix, iy);
        double b = hash2(ix + 1, iy);
        double c = hash2(ix, iy + 1);
        double d = hash2(ix + 1, iy + 1);
        // Bilinear blend in expanded form.
        return a + (b - a) * sx + (c - a) * sy + (a - b - c + d) * sx * sy;
    }

    /** Two-octave fbm, {@code 0..1}. */
    public static double fbm(double x, double y) {
        // The weights add up to 1, so the result stays within 0..1. The offsets move the second
        // octave off the first one's lattice.
        return noise(x, y) * 0.66 + noise(x * 2.1 + 31.7, y * 2.1 - 17.3) * 0.34;
    }

    // ------------------------------------------------------------------
    // The three mechanism doors
    // ------------------------------------------------------------------

    /** Senkaimon far-side palette — black plum → violet → icy → near-white hot centre. */
    private static final int[][] DANGAI = {
            {20, 12, 40}, {54, 34, 96}, {116, 86, 176}, {196, 166, 226}, {255, 228, 198}, {255, 250, 240},
    };

    /** Garganta smoke palette — near-black → grey-violet smoke. */
    private static final int[][] SMOKE = {
            {2, 2, 6}, {10, 10, 18}, {24, 23, 34}, {46, 44, 58}, {80, 78, 94}, {118, 116, 132},
    };

    // ------------------------------------------------------------------
    // Pixel geometry, so the stages can DRAW the portals
    // ------------------------------------------------------------------

    /** A Garganta drip: its column and length. */
    public record Step(int x, int len) {}

    /** A Garganta lip spike — which lip ({@code side}: -1 top, +1 bottom), its length and flicker phase. */
    public record Spike(int x, int side, int len, double phase) {}

    /** A Garganta forked tail — which end, how far off centre, its length, its flicker phase. */
    public record Tip(int side, int dy, int len, double phase) {}

    /**
     * Shape of one portal: centre and radius for the round doors, the gate art
     * for the Senkaimon, and lip rasters, drips, spikes and tail tips for the
     * Garganta.
     */
    public static final class Geo {
        public final String kind;
        public final int cx;
        public final int cy;
        /** Radius of the round doors. */
        public final double R;
        public final int ring;
        /** The Senkaimon gate art; null for the other kinds. */
        public final ClanRollArt.MoonGate gate;
        public final int[] top;
        public final int[] bottom;
        /** Drip positions along the lips. */
        public final List<Step> steps;
        /** Its lip spikes — where, which lip, how far out. */
        public final List<Spike> spikes;
        /** Its forked tail tips — which end, how far off centre, how far out. */
        public final List<Tip> tips;
        public final int x0;
        public final int y0;
        public final int w;
        public final int h;

        Geo(String kind, int cx, int cy, double R, int ring, ClanRollArt.MoonGate gate,
                int x0, int y0, int w, int h, int[] top, int[] bottom,
                List<Step> steps, List<Spike> spikes, List<Tip> tips) {
            this.kind = kind;
            this.cx = cx;
            this.cy = cy;
            this.R = R;
            this.ring = ring;
            this.gate = gate;
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
            this.h = h;
            this.top = top;
            this.bottom = bottom;
            this.steps = steps;
            this.spikes = spikes;
            this.tips = tips;
        }
    }

    /** An alpha field over a fade texture's pixels, 0 clear → 1 full colour. */
    @FunctionalInterface
    public interface Edge {
        double at(int x, int y);
    }

    /**
     * Build the Geo for a kind, fitted to a {@code cols × rows} canvas and
     * centred at {@code (cols/2, round(rows*0.56))}.
     */
    public static Geo portalGeometry(String kind, int cols, int rows) {
        // Half columns round up, so a 641-wide canvas centres at 321.
        final int cx = (int) Math.round(cols / 2.0);
        final int cy = (int) Math.round(rows * 0.56);
        if ("senkaimon".equals(kind)) {
            ClanRollArt.MoonGate gate = ClanRollArt.moonGateGeometry();
            return new Geo(kind, cx, cy, gate.R(), gate.ring(), gate,
                    cx - gate.cx(), cy - gate.cy(), 0, 0, null, null,
                    List.of(), List.of(), List.of());
        }
        if ("garganta".equals(kind)) return gargantaGeometry(cx, cy, cols);
        return new Geo(kind, cx, cy, 112, 0, null, 0, 0, 0, 0, null, null,
                List.of(), List.of(), List.of());
    }

    /** Senkaimon {@link Geo} for the given gate at an explicit centre. */
    public static Geo senkaimonAt(ClanRollArt.MoonGate gate, int cx, int cy) {
        return new Geo("senkaimon", cx, cy, gate.R(), gate.ring(), gate,
                cx - gate.cx(), cy - gate.cy(), 0, 0, null, null,
                List.of(), List.of(), List.of());
    }

    /** Schattenwirbel {@link Geo} at an explicit centre and radius. */
    public static Geo schattenAt(int cx, int cy, double R) {
        return new Geo("schatten", cx, cy, R, 0, null, 0, 0, 0, 0, null, null,
                List.of(), List.of(), List.of());
    }

    /** Garganta {@link Geo} from given lip rasters, drips, spikes and tips. */
    public static Geo gargantaOf(int cx, int cy, int x0, int w, int h,
            int[] top, int[] bottom, List<Step> steps, List<Spike> spikes, List<Tip> tips) {
        return new Geo("garganta", cx, cy, 0, 0, null, x0, 0, w, h, top, bottom,
                Collections.unmodifiableList(steps),
                Collections.unmodifiableList(spikes),
                Collections.unmodifiableList(tips));
    }

    private static Geo gargantaGeometry(int cx, int cy, int cols) {
        // Leaves a 32 px margin on each side and caps the mouth at 540 px. & ~1 forces an even
        // width so x0 = cx − w/2 is exact. A canvas narrower than 64 gives a negative w, and the
        // Math.max below then keeps the arrays empty.
        final int w = (Math.min(cols - 64, 540) & ~1);
        final int h = 70;
        final int x0 = cx - (w / 2);
        // A fixed seed gives every Garganta the same lips, drips, spikes and tips, which keeps the
        // module stateless. The order of rand calls below is part of that shape, so reordering or
        // adding draws changes every later value.
        final DoubleSupplier rand = ClanRollArt.seeded(29L);
        final int[] top = new int[Math.max(0, w)];
        final int[] bottom = new int[Math.max(0, w)];
        final List<Step> steps = new ArrayList<>();
        // The lips are built from flat runs 3..11 px wide. Each run's height follows a (1 −
        // u²)^0.72 dome over u in −1..1, so the mouth is tallest mid-span and pinches at the ends.
        for (int x = 0; x < w;) {
            final int seg = 3 + (int) Math.floor(rand.getAsDouble() * 9);
            final double u = (x + seg / 2.0) / w * 2 - 1;
            final double base = h * StrictMath.pow(Math.max(0, 1 - u * u), 0.72);
            // The jitter dies out toward the ends (u = ±1), so the tips stay thin and unbroken.
            final double wobble = (1 - Math.abs(u)) * 8;
            // The min of 1 keeps every column open by at least a pixel, even at the ends where
            // base is near 0.
            final int ht = Math.max(1, (int) Math.round(base + (rand.getAsDouble() - 0.5) * wobble));
            final int hb = Math.max(1, (int) Math.round(base * 0.92 + (rand.getAsDouble() - 0.5) * wobble));
            // The last run is cut at w, so a seg that overshoots never writes past the arrays.
            for (int k = 0; k < seg && x + k < w; k++) {
                top[x + k] = ht;
                bottom[x + k] = hb;
            }
            steps.add(new Step(x, 4 + (int) Math.floor(rand.getAsDouble() * 12)));
            x += seg;
        }
        final List<Spike> spikes = new ArrayList<>();
        // Each side rolls about 50% per column. The spike length shrinks toward the ends by up to
        // 60%, and about 10% of spikes get an extra 10..22 px.
        for (int x = 1; x < w - 1; x++) {
            final double u = Math.abs((x / (double) w) * 2 - 1);
            for (int side = -1; side <= 1; side += 2) {
                if (rand.getAsDouble() > 0.5) continue;
                final double body = (3 + rand.getAsDouble() * 16) * (1 - u * 0.6);
                final double extra = rand.getAsDouble() < 0.1 ? 10 + rand.getAsDouble() * 12 : 0;
                spikes.add(new Spike(x, side, (int) Math.round(body + extra), rand.getAsDouble() * TAU));
            }
        }
        final List<Tip> tips = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 11; i++) {
                // Tail tips sit within ±4 px of the centre line and are 10..44 px long, 11 per
                // end.
                final int dy = (int) Math.round((rand.getAsDouble() - 0.5) * 8);
                final int len = (int) Math.round(10 + rand.getAsDouble() * 34);
                tips.add(new Tip(side, dy, len, rand.getAsDouble() * TAU));
            }
        }
        return new Geo("garganta", cx, cy, 0, 0, null, x0, 0, w, h,
                top, bottom,
                Collections.unmodifiableList(steps),
                Collections.unmodifiableList(spikes),
                Collections.unmodifiableList(tips));
    }

    /** A Garganta's current jaw lips for one column at open fraction {@code open}. */
    public static int[] lipsAt(Geo geo, int i, double open) {
        // Lip heights scale linearly with open. At open 0 both are 0 and the mouth is shut; i must
        // lie in 0..w−1.
        return new int[]{
                (int) Math.round(geo.top[i] * open),
                (int) Math.round(geo.bottom[i] * open)
        };
    }

    /** Whether (x, y) lies in this mechanism's opening at open fraction {@code open} (2 px in so the rim draws over it). */
    public static boolean insideOpening(Geo geo, double open, double x, double y) {
        if ("garganta".equals(geo.kind)) {
            final double u = x - geo.x0;
            if (u < 0 || u >= geo.w) return false;
            // The 2 px inset on both lips leaves the 3 px rim band drawn by paintGargantaLips
            // outside the test.
            final int[] lips = lipsAt(geo, (int) Math.floor(u), open);
            return y > geo.cy - lips[0] + 2 && y < geo.cy + lips[1] - 2;
        }
        // Only the Schatten grows with open, and its radius is also pulled in by 3 px; the
        // Senkaimon tests its full R no matter how open it is. Any kind that is not "schatten" or
        // "garganta" uses geo.R as is.
        final double r = "schatten".equals(geo.kind) ? geo.R * open - 3 : geo.R;
        return r > 0 && Texels.hypot(x - geo.cx, y - geo.cy) < r;
    }

    // ------------------------------------------------------------------
    // The three door rasterizers
    // ------------------------------------------------------------------

    /**
     * The Senkaimon's far side — a tunnel of streaming rings and streaks
     * inside radius {@code R}, lit at the centre and dark at the rim.
     */
    public static void paintDangai(Texels L, Geo geo, Frame f) {
        final int cx = geo.cx;
        final int cy = geo.cy;
        final double R = geo.R;
        for (double y = cy - R; y < cy + R; y++) {
            for (double x = cx - R; x < cx + R; x++) {
                final double dx = x + 0.5 - cx;
                final double dy2 = y + 0.5 - cy;
                final double d = Texels.hypot(dx, dy2);
                if (d >= R) continue;
                final double u = d / R;
                // The + 0.1 caps the depth at 10 at the centre, so no division by zero. Depth
                // rises steeply toward the middle, which crowds the rings there.
                final double z = 1 / (u + 0.1); // the vanishing tunnel depth
                // phase can be negative; Java % then gives a negative result, which still passes
                // the < 0.12 test.
                final double rings = (z * 1.35 + f.phase()) % 1;
                // At the exact centre d is 0, so the divisor falls back to 1 and the bearing
                // becomes (0, 0) instead of NaN.
                final double ca = dx / (d != 0 ? d : 1);
                final double sa = dy2 / (d != 0 ? d : 1);
                final double streak = noise(ca * 4.2 + 11, sa * 4.2 - z * 0.22 - f.phase() * 0.9);
                double b = StrictMath.pow(1 - u, 0.85) * 1.08; // lit at centre, black at rim
                if (rings < 0.12) b += 0.24 * (0.35 + u);     // a surface streaming toward you
                if (streak > 0.62) b += (streak - 0.62) * 1.6 * (0.3 + u);
                // With light at 0 every pixel sits at brightness 0.06, near the darkest ramp
                // colour.
                b = b * f.light() + (1 - f.light()) * 0.06;
                int[] c = ClanRollArt.ramp(DANGAI, b, x, y, 22);
                if (f.tint().a() > 0) c = ClanRollArt.mix(c, f.tint().colour(), f.tint().a() * (0.3 + 0.7 * u));
                L.set(x, y, c);
            }
        }
    }

    /**
     * The Garganta — a pixelated smoke opening between two jagged lips.
     *
     * <p>Draw order: halo → drips → {@code between} → smoke body.
     */
    public static void paintGarganta(Texels L, Geo geo, Frame f, Runnable between) {
        final int x0 = geo.x0;
        final int cy = geo.cy;
        final int w = geo.w;
        final int h = geo.h;
        final double k = f.open();
        // Below 1% open nothing is drawn, so a near-shut mouth does not leave a one-pixel sliver
        // or halo.
        if (k <= 0.01) return;

        // ---- halo, fading outward from the opening.
        int pad = 46;
        int[] halo = ClanRollArt.mix(new int[]{132, 150, 206}, f.glow().colour(), f.glow().a());
        // The halo reaches full strength at about 71% open (k × 1.4 = 1).
        double haloA = (0.42 + 0.25 * f.glow().a()) * ClanRollArt.clamp01(k * 1.4);
        for (int x = x0 - pad; x < x0 + w + pad; x++) {
            final int i = x - x0;
            final boolean inside = i >= 0 && i < w;
            int ht;
            int hb;
            if (inside) {
                final int[] lips = lipsAt(geo, i, k);
                ht = lips[0];
                hb = lips[1];
            } else {
                ht = 0;
                hb = 0;
            }
            for (int y = cy - h - pad; y < cy + h + pad; y++) {
                final double gap;
                if (inside) {
                    // Pixels inside the mouth are skipped, because the smoke body painted later
                    // covers them.
                    if (y >= cy - ht && y < cy + hb) continue; // the smoke is opaque
                    // The gap is the vertical distance in pixels from the nearer lip, 1 on the
                    // first row outside either lip.
                    gap = y < cy - ht ? (cy - ht) - y : y - (cy + hb) + 1;
                } else {
                    // Beyond the ends, distance is measured from the nearest end column, with
                    // vertical distance weighted ×1.8, so the halo is squashed to an ellipse.
                    gap = Texels.hypot(i < 0 ? -i : i - w + 1, (y - cy) * 1.8);
                }
                if (gap > pad) continue;
                final double a = haloA * StrictMath.pow(1 - gap / pad, 2.2);
                L.dot(x, y, halo, a, 6);
            }
        }

        // ---- drips trailing from the lips.
        final int[] drip = ClanRollArt.mix(halo, ClanRollArt.PAPER, 0.5);
        for (Step s : geo.steps) {
            // Drips within 2 px of either end are skipped, where the lips are thinnest.
            if (s.x() <= 2 || s.x() >= w - 2) continue;
            final int[] lips = lipsAt(geo, s.x(), k);
            final int len = (int) Math.round(s.len() * k);
            for (int j = 0; j < len; j++) {
                final double a = 0.55 * (1 - j / (double) len);
                L.dot(x0 + s.x(), cy - lips[0] - 1 - j, drip, a, 4);
                L.dot(x0 + s.x(), cy + lips[1] + j, drip, a * 0.8, 4);
            }
        }

        // ---- the smoke body, painted over whatever `between` adds.
        if (between != null) between.run();
        for (int i = 0; i < w; i++) {
            final int x = x0 + i;
            final int[] lips = lipsAt(geo, i, k);
            final int ht = lips[0];
            final int hb = lips[1];
            for (int y = cy - ht; y < cy + hb; y++) {
                // e is the distance to the nearer lip, 0 on a lip row.
                final int e = Math.min(y - (cy - ht), (cy + hb - 1) - y);
                final double n = fbm(x * 0.032 - f.phase() * 0.22, y * 0.058 + f.t() * 0.18);
                // brightest at the very lip, falling to mid-smoke by ~30px in
                final double depth = ClanRollArt.clamp01(e / 30.0);
                int[] c = ClanRollArt.ramp(SMOKE, n * (1.2 - depth * 0.6), x, y, 14);
                if (f.tint().a() > 0) c = ClanRollArt.mix(c, f.tint().colour(), f.tint().a() * 0.6 * (1 - depth * 0.5));
                L.set(x, y, c);
            }
        }
    }

    /** The opening's hard rim, spikes and tail tips, drawn over the smoke body. */
    public static void paintGargantaLips(Texels L, Geo geo, Frame f) {
        final int x0 = geo.x0;
        final int cy = geo.cy;
        final int w = geo.w;
        final double k = f.open();
        // Uses the same cut-off as paintGarganta, so the rim never appears without the body.
        if (k <= 0.01) return;
        for (int i = 0; i < w; i++) {
            final int x = x0 + i;
            final int[] lips = lipsAt(geo, i, k);
            final int ht = lips[0];
            final int hb = lips[1];
            // A 3 px band inside each lip, the same band that insideOpening's 2 px inset leaves
            // out.
            for (int j = 0; j < 3; j++) {
                L.set(x, cy - ht + j, ClanRollArt.LINE);
                L.set(x, cy + hb - 1 - j, ClanRollArt.LINE);
            }
            if (i > 0) {
                final int[] prev = lipsAt(geo, i - 1, k);
                final int pt = prev[0];
                final int pb = prev[1];
                // Filling from the previous column's lip to this one joins height steps into an
                // unbroken outline.
                for (int y = Math.min(cy - pt, cy - ht); y <= Math.max(cy - pt, cy - ht); y++) L.set(x, y, ClanRollArt.LINE);
                for (int y = Math.min(cy + pb, cy + hb) - 1; y <= Math.max(cy + pb, cy + hb) - 1; y++) L.set(x, y, ClanRollArt.LINE);
            }
        }
        // Spikes grow with the mouth.
        final double grow = ClanRollArt.clamp01(k * 1.3);
        for (Spike s : geo.spikes) {
            final int[] lips = lipsAt(geo, s.x(), k);
            // Top spikes start one row above the top lip and grow upward; bottom spikes start on
            // the row just below the mouth and grow downward.
            final int edge = s.side() < 0 ? cy - lips[0] - 1 : cy + lips[1];
            final int len = (int) Math.round(s.len() * grow * (0.86 + 0.14 * StrictMath.sin(f.t() * 6 + s.phase())));
            for (int j = 0; j < len; j++) {
                final double fade = j / (double) len;
                // Full strength for the first 55% of the length, then fading linearly to 0 at the
                // tip.
                L.dot(x0 + s.x(), edge + s.side() * j, ClanRollArt.LINE, fade < 0.55 ? 1 : 1 - (fade - 0.55) / 0.45, 3);
            }
        }
        // Forked tail tips at both ends.
        for (Tip s : geo.tips) {
            final int len = (int) Math.round(s.len() * grow * (0.82 + 0.18 * StrictMath.sin(f.t() * 5 + s.phase())));
            // Tips start one column past each end and grow outward along the side direction.
            final int x = s.side() < 0 ? x0 - 1 : x0 + w;
            for (int j = 0; j < len; j++) {
                final double fade = j / (double) len;
                L.dot(x + s.side() * j, cy + s.dy(), ClanRollArt.LINE, fade < 0.5 ? 1 : 1 - (fade - 0.5) / 0.5, 3);
            }
        }
    }

    // Schatten — ground, dots, lit dots, and the outer mist.
    private static final int[] SHADOW_GROUND = {26, 18, 48};
    private static final int[] SHADOW_DOT = {104, 82, 150};
    private static final int[] SHADOW_LIGHT = {170, 144, 210};
    private static final int[] SHADOW_MIST = {214, 226, 255};

    /** The Schattenwirbel's writhing rim noise, with time built in as axis offsets. */
    private static double rimAt(double ca, double sa, double t) {
        return noise(ca * 3.1 + t * 0.5 + 40, sa * 3.1 - t * 0.35 + 40);
    }

    /**
     * The rim spin, in radians — zero when the frame is calm. One source for
     * {@link #shadowEdge} and {@link #paintSchattenRim}, so the body, the
     * fangs and the arcs turn together or stand still together.
     */
    private static double spinOf(Frame f) {
        // Spin grows with both the clock and the camera travel; a calm frame returns 0, which
        // freezes every user of this spin at once.
        return f.calm() ? 0 : f.t() * 0.7 + f.travel() * 0.0015;
    }

    /** The wheel's edge at one bearing — shared by fill and rim so they cannot disagree. */
    private static double shadowEdge(Geo geo, Frame f, double ca, double sa) {
        final double spin = spinOf(f);
        final double c = StrictMath.cos(spin);
        final double sn = StrictMath.sin(spin);
        // Rotating the bearing by the spin before sampling noise turns the rim pattern. Rim wobble
        // is ±8.5 px when shut and ±2.5 px when fully open.
        return geo.R * f.open()
                + (rimAt(ca * c + sa * sn, sa * c - ca * sn, f.t()) - 0.5) * (5 + 12 * (1 - f.open()));
    }

    /**
     * The Schattenwirbel — a vortex of absence, rasterised in pixel space. The
     * body is a swirling halftone of dots over a dark ground; outside the edge
     * a mist glow fades out.
     */
    public static void paintSchatten(Texels L, Geo geo, Frame f) {
        final int cx = geo.cx;
        final int cy = geo.cy;
        final double R = geo.R;
        // Same 1% cut-off as the other doors, so a shut wheel paints nothing at all.
        if (f.open() <= 0.01) return;
        final int pad = 26;
        // Covers the radius plus the largest outward wobble plus the mist pad.
        final int span = (int) Math.ceil(R + 12 + pad);
        final int[] glow = ClanRollArt.mix(SHADOW_MIST, f.glow().colour(), f.glow().a());
        final double glowA = (0.34 + 0.3 * f.glow().a()) * f.open();
        for (int y = cy - span; y < cy + span; y++) {
            for (int x = cx - span; x < cx + span; x++) {
                final double dx = x + 0.5 - cx;
                final double dy = y + 0.5 - cy;
                final double d = Texels.hypot(dx, dy);
                final double ca = dx / (d != 0 ? d : 1);
                final double sa = dy / (d != 0 ? d : 1);
                final double edge = shadowEdge(geo, f, ca, sa);
                final double region = d - edge;
                if (region >= 0) {
                    // Mist fades quadratically over 26 px outside the wavy edge, and only there.
                    if (region < pad) L.dot(x, y, glow, glowA * StrictMath.pow(1 - region / pad, 2), 5);
                    continue;
                }
                // The twist is strongest at the centre (1.7 rad more than at R), which makes the
                // spiral, and phase drifts it round.
                final double swirl = f.phase() * 0.22 + 1.7 * (1 - d / R);
                final double cs = StrictMath.cos(swirl);
                final double sn = StrictMath.sin(swirl);
                final double rx = dx * cs - dy * sn;
                final double ry = dx * sn + dy * cs;
                double b = fbm(rx * 0.03 + 50, ry * 0.03 + 50);
                // The max keeps the division off values under 1, where a wheel just opening would
                // blow up the brightness.
                b = b * (0.5 + 0.5 * (1 - d / Math.max(1, edge))) + 0.08;
                // Double modulo keeps the cell position 0..3 for negative x or y too; minus 1.5
                // centres it.
                final double hx = ((x % 4) + 4) % 4 - 1.5;
                final double hy = ((y % 4) + 4) % 4 - 1.5;
                // The dot radius grows with brightness; b above 0.7 also switches to the lit
                // colour.
                final boolean inDot = Texels.hypot(hx, hy) < b * 3.3; // halftone dot on a 4px cell
                int[] c = inDot ? (b > 0.7 ? SHADOW_LIGHT : SHADOW_DOT) : SHADOW_GROUND;
                if (f.tint().a() > 0) c = ClanRollArt.mix(c, f.tint().colour(), f.tint().a() * (inDot ? 0.7 : 0.35));
                L.set(x, y, c);
            }
        }
    }

    /**
     * The shadow wheel's LINES: the rim band, the fangs around it, and the
     * swirl arcs drifting off it, all in one line colour.
     */
    public static void paintSchattenRim(Texels L, Geo geo, Frame f) {
        final int cx = geo.cx;
        final int cy = geo.cy;
        final double R = geo.R;
        if (f.open() <= 0.01) return;
        final double spin = spinOf(f);
        final double c = StrictMath.cos(spin);
        final double sn = StrictMath.sin(spin);
        final int span = (int) Math.ceil(R + 14);
        for (int y = cy - span; y < cy + span; y++) {
            for (int x = cx - span; x < cx + span; x++) {
                final double dx = x + 0.5 - cx;
                final double dy = y + 0.5 - cy;
                final double d = Texels.hypot(dx, dy);
                final double ca = dx / (d != 0 ? d : 1);
                final double sa = dy / (d != 0 ? d : 1);
                final double edge = shadowEdge(geo, f, ca, sa);
                // The band width, 7..13 px, uses a second noise lookup on a bearing turned a
                // quarter turn from the edge's, so width and edge wobble vary independently.
                final double width = 7 + rimAt(sa * c - ca * sn, -(ca * c + sa * sn), f.t() * 0.7) * 6;
                // The band lies inside the edge, so it shares the body's outer boundary exactly.
                if (d < edge && d >= edge - width) L.set(x, y, ClanRollArt.LINE);
            }
        }
        // The fangs: alternating long and short teeth, one wedge each.
        final int teeth = 48;
        for (int k = 0; k < teeth; k++) {
            final boolean big = k % 2 == 0;
            final double base = k / (double) teeth * TAU + hash(k, 3) * 0.05 + spin;
            final double reach = big ? 11 + hash(k, 4) * 17 : 4 + hash(k, 4) * 6;
            final double len = reach * f.open() * (0.85 + 0.15 * StrictMath.sin(f.t() * 4 + k * 1.7));
            final double w = TAU / teeth * (big ? 0.95 + 0.25 * hash(k, 6) : 0.5);
            final double lean = len / R * (1.2 + 0.5 * hash(k, 5));
            // Each fang's root starts 6 px inside the edge at its bearing, so it overlaps the rim
            // band and leaves no gap.
            final double r0 = shadowEdge(geo, f, StrictMath.cos(base), StrictMath.sin(base)) - 6;
            L.poly(
                    new double[][]{
                            at(cx, cy, r0, base - w),
                            at(cx, cy, r0 + len * 0.35, base - w * 0.9 - lean * 0.3),
                            at(cx, cy, r0 + len, base - w * 0.6 - lean),
                            at(cx, cy, r0 + len * 0.55, base + w * 0.2 - lean * 0.45),
                            at(cx, cy, r0, base + w),
                    },
                    ClanRollArt.LINE, 1, null);
        }
        // A calm frame keeps the fangs (with zero spin) but drops the drifting arcs.
        if (f.calm()) return;
        // The swirl arcs: short curved strokes that travel outward and fade.
        for (int i = 0; i < 12; i++) {
            // Each arc runs a 0.8 s cycle, with a hashed offset so the 12 arcs are out of step.
            final double life = (f.t() * 1.25 + hash(i, 8)) % 1;
            final double a0 = hash(i, 9) * TAU + spin;
            final double ang = a0 + life * 0.5;
            final double r = R * f.open() + 6 + life * (26 + hash(i, 10) * 26);
            final double len = 8 + hash(i, 11) * 10;
            for (int j = 0; j <= (int) Math.ceil(len * 1.5); j++) {
                final double u = j / Math.ceil(len * 1.5);
                // The angular step is arc length over radius, so len stays in pixels at any
                // radius.
                final double[] p = at(cx, cy, r + u * 3, ang - u * len / r);
                L.dot(p[0], p[1], ClanRollArt.LINE, (1 - life) * (u < 0.7 ? 1 : (1 - u) / 0.3), 4);
                if (u < 0.35) {
                    L.dot(p[0] + StrictMath.cos(ang), p[1] + StrictMath.sin(ang), ClanRollArt.LINE, (1 - life) * 0.8, 4);
                }
            }
        }
    }

    private static double[] at(double cx, double cy, double r, double ang) {
        return new double[]{cx + StrictMath.cos(ang) * r, cy + StrictMath.sin(ang) * r};
    }

    /**
     * The shadow particle bursts — an initial burst, waves at the rim, and an
     * outer bloom, each timed against the frame clock.
     *
     * @param pattern 8×8 sprite grid; null skips it
     */
    public static void paintShadowParticles(Texels L, Geo geo, Frame f, boolean[] pattern, int block) {
        if (pattern == null) return;
        final double R = geo.R;
        // initial burst, then staggered rim waves, then the outer bloom
        spawn(L, geo, f, pattern, block, 0.0, 16, 0, R * 0.6, 401, 0.5);
        // Seven rim waves, at p = 0, 0.15, …, 0.9, each 0.15 s later and a little denser.
        for (int k = 0; k * 0.15 <= 1; k++) {
            final double p = k * 0.15;
            // The rim never drops below 30% of R, so early waves do not collapse onto the centre.
            final double rim = Math.max(R * 0.3, R * f.open());
            spawn(L, geo, f, pattern, block, p, (int) Math.round(6 + 10 * p),
                    rim * 0.94, rim * 1.1, 500 + k * 7, 1);
        }
        // Eleven bloom waves born from 1.0 to 3.0 s. p is normalised to 0..1, so the later waves
        // are slightly bigger and further out.
        for (int k = 0; k * 0.2 <= 2; k++) {
            final double p = (k * 0.2) / 2;
            spawn(L, geo, f, pattern, block, 1 + k * 0.2, (int) Math.round(16 + 6 * p),
                    R * (0.98 + 0.12 * p), R * (1.08 + 0.2 * p), 700 + k * 7, 1);
        }
    }

    public static void paintShadowParticles(Texels L, Geo geo, Frame f, boolean[] pattern) {
        paintShadowParticles(L, geo, f, pattern, 2);
    }

    /**
     * @param span  scale on each particle's lifetime.
     */
    private static void spawn(Texels L, Geo geo, Frame f, boolean[] pattern, int block,
            double born, int n, double rMin, double rMax, int seed, double span) {
        for (int k = 0; k < n; k++) {
            final double life = (0.45 + hash(k, seed) * 0.55) * span;
            final double age = f.t() - born;
            // Outside its lifetime a particle is skipped, not hidden, so each frame draws only the
            // live ones.
            if (age < 0 || age > life) continue; // only while alive
            final double ang = hash(k, seed + 1) * TAU;
            // Particles drift outward at 10 px/s from their hashed spawn radius.
            final double r = rMin + (rMax - rMin) * hash(k, seed + 2) + age * 10;
            // late in life the sprite shrinks by one block size
            final int size = age > life * 0.75 ? Math.max(1, block - 1) : block;
            sprite(L, pattern, Math.round(geo.cx + StrictMath.cos(ang) * r),
                    Math.round(geo.cy + StrictMath.sin(ang) * r), size);
        }
    }

    /** A sprite grid is 8px in source art; the block size decides how thick it draws. */
    private static void sprite(Texels L, boolean[] pattern, long x, long y, int size) {
        for (int by = 0; by < 8; by++) {
            for (int bx = 0; bx < 8; bx++) {
                // The pattern must hold at least 64 cells in row-major order; sprites are centred
                // with a −4 cell offset.
                if (!pattern[by * 8 + bx]) continue;
                for (int j = 0; j < size; j++) {
                    for (int i = 0; i < size; i++) {
                        L.set(x + (bx - 4) * size + i, y + (by - 4) * size + j, ClanRollArt.LINE);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared motion layers
    // ------------------------------------------------------------------

    /** Horizontal speed streaks — the camera's forward push turned into wind. */
    public static void paintSpeedLines(Texels L, Frame f, int[] colour, int count, double k, int[] skip, double alpha) {
        if (k <= 0.02) return;
        final int cols = L.cols;
        final int rows = L.rows;
        // count is reached once k is about 0.71.
        final int n = (int) Math.round(count * Math.min(1, k * 1.4));
        for (int i = 0; i < n; i++) {
            final int y = (int) Math.floor(hash(i, 21) * rows);
            // skip is a half-open row range [skip[0], skip[1]).
            if (skip != null && y >= skip[0] && y < skip[1]) continue; // rows kept clear
            final double rate = 0.9 + hash(i, 22) * 1.3;
            final int len = (int) Math.round((10 + hash(i, 23) * 70) * k);
            final double span = cols + len + 40;
            // Wraps over cols + len + 40 so each streak leaves fully on the left before coming
            // back at the right. The double modulo keeps it non-negative as travel grows.
            final double x = (((hash(i, 24) * span - f.travel() * rate) % span) + span) % span - len;
            final double a = alpha * (0.35 + 0.65 * hash(i, 25)) * Math.min(1, k * 1.6);
            for (int j = 0; j < len; j++) L.dot(x + j, y, colour, a * (1 - j / (double) len), 4);
            if (hash(i, 26) > 0.8) {
                for (int j = 0; j < len * 0.6; j++) L.dot(x + j, y + 1, colour, a * 0.5 * (1 - j / (len * 0.6)), 4);
            }
        }
    }

    public static void paintSpeedLines(Texels L, Frame f, int[] colour, double k, double alpha) {
        paintSpeedLines(L, f, colour, 120, k, null, alpha);
    }

    /**
     * Action focus lines — radial strokes from the action point, re-rolled
     * twenty times a second.
     */
    public static void paintFocusLines(Texels L, double cx, double cy, double inner, double strength,
            int[] colour, double t, int count) {
        if (strength <= 0.02) return;
        // Hashing on a 1/20 s bucket keeps the lines the same within each bucket and re-rolls them
        // at the next.
        final double bucket = Math.floor(t * 20);
        // 0.62 of the canvas diagonal always reaches past the corners from a central point.
        final double outer = Texels.hypot(L.cols, L.rows) * 0.62;
        for (int i = 0; i < count; i++) {
            final double ang = hash(i, bucket * 3 + 1) * TAU;
            final double start = inner + hash(i, bucket * 3 + 2) * 70;
            final double wide = 1 + hash(i, bucket * 3 + 3) * 3.5;
            final double ca = StrictMath.cos(ang);
            final double sa = StrictMath.sin(ang);
            for (double r = start; r < outer; r++) {
                final double u = (r - start) / (outer - start);
                final double half = wide * u / 2;
                final double x = cx + ca * r;
                final double y = cy + sa * r;
                // Lines fade in over the first third of their length.
                final double a = strength * Math.min(1, u * 3);
                if (half < 0.6) {
                    L.dot(x, y, colour, a, 4);
                } else {
                    for (double s = -half; s <= half; s += 0.7) L.dot(x - sa * s, y + ca * s, colour, a, 4);
                }
            }
        }
    }

    /** An expanding shockwave ring. */
    public static void paintRing(Texels L, double cx, double cy, double r, double thick, int[] colour, double alpha) {
        if (alpha <= 0 || r <= 0) return;
        // About 1.4 samples per pixel of outer circumference, so the ring has no gaps.
        final int n = (int) Math.ceil(TAU * (r + thick) * 1.4);
        for (int k = 0; k < n; k++) {
            final double a = k / (double) n * TAU;
            for (double s = 0; s < thick; s += 0.6) {
                L.dot(cx + StrictMath.cos(a) * (r + s), cy + StrictMath.sin(a) * (r + s), colour,
                        alpha * (1 - s / (thick + 1)), 4);
            }
        }
    }

    /**
     * A lightning bolt — a jagged channel between two points with a core
     * line over a fringe.
     */
    public static void paintBolt(Texels L, double x0, double y0, double x1, double y1,
            int[] core, int[] fringe, double alpha, long seed) {
        final DoubleSupplier rand = ClanRollArt.seeded(seed);
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{x0, y0});
        pts.add(new double[]{x1, y1});
        // Five midpoint-displacement passes turn the 2 endpoints into 33 points. Each offset is up
        // to ±25% of its segment, so the jaggedness shrinks as the segments get shorter.
        for (int pass = 0; pass < 5; pass++) {
            List<double[]> next = new ArrayList<>();
            next.add(pts.get(0));
            for (int k = 1; k < pts.size(); k++) {
                final double ax = pts.get(k - 1)[0];
                final double ay = pts.get(k - 1)[1];
                final double bx = pts.get(k)[0];
                final double by = pts.get(k)[1];
                final double len = Texels.hypot(bx - ax, by - ay);
                final double off = (rand.getAsDouble() - 0.5) * len * 0.5;
                // Coincident points would make a zero length; 1 is used instead so the normal does
                // not divide by zero.
                final double l = len != 0 ? len : 1;
                next.add(new double[]{(ax + bx) / 2 + -(by - ay) / l * off, (ay + by) / 2 + (bx - ax) / l * off});
                next.add(pts.get(k));
            }
            pts = next;
        }
        // The fringe is drawn first, shifted 1 px right and 1 px down, so the core drawn next sits
        // on top.
        for (int k = 1; k < pts.size(); k++) {
            final double[] a = pts.get(k - 1);
            final double[] b = pts.get(k);
            L.line(a[0] + 1, a[1], b[0] + 1, b[1], fringe, alpha * 0.6);
            L.line(a[0], a[1] + 1, b[0], b[1] + 1, fringe, alpha * 0.6);
        }
        for (int k = 1; k < pts.size(); k++) {
            L.line(pts.get(k - 1)[0], pts.get(k - 1)[1], pts.get(k)[0], pts.get(k)[1], core, alpha);
        }
    }

    /**
     * Particles converging on a focal point.
     * {@code reach} is the outer radius particles spawn on; {@code rate} the
     * cycle speed; {@code spiral} how far they orbit in as they come.
     */
    public static void paintInflow(Texels L, double cx, double cy, double stop, Frame f,
            int[][] colours, int count, double reach, double rate, double spiral) {
        for (int i = 0; i < count; i++) {
            final double p = (f.t() * rate * (0.7 + hash(i, 41) * 0.6) + hash(i, 42)) % 1;
            final double ang = hash(i, 43) * TAU + p * spiral;
            final double r = stop + reach * (0.6 + hash(i, 44) * 0.4) * StrictMath.pow(1 - p, 1.3);
            // Near the end of its cycle a particle reaches the stop radius and is skipped until it
            // wraps round.
            if (r <= stop + 1) continue; // arrived
            final double x = cx + StrictMath.cos(ang) * r;
            // The vertical radius is 0.82 of the horizontal, so the paths are flattened ellipses.
            final double y = cy + StrictMath.sin(ang) * r * 0.82;
            final double a = Math.min(1, p * 6) * (0.55 + 0.45 * hash(i, 45));
            final int[] c = colours[i % colours.length];
            L.dot(x, y, c, a, 3);
            if (i % 3 == 0) L.dot(x - StrictMath.cos(ang) * 1.5, y - StrictMath.sin(ang) * 1.2, c, a * 0.6, 3);
        }
    }

    public static void paintInflow(Texels L, double cx, double cy, double stop, Frame f, int[][] colours) {
        paintInflow(L, cx, cy, stop, f, colours, 70, 260, 0.3, 1.6);
    }

    // ------------------------------------------------------------------
    // Offscreen assets, dithered
    // ------------------------------------------------------------------

    /**
     * A single-colour texture whose alpha is {@code edge} at each pixel,
     * ordered-dithered to {@code levels} steps.
     */
    public static Texels paintFade(int cols, int rows, int[] colour, Edge edge, int levels) {
        Texels tex = new Texels(cols, rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                final double a = screen(edge.at(x, y), levels, x, y);
                // Fully clear pixels are left unset, as they start.
                if (a <= 0) continue;
                tex.argb[(y * tex.cols) + x] = Texels.pack(colour[0], colour[1], colour[2], Texels.clampByte(a * 255));
            }
        }
        return tex;
    }

    /** A fade texture with its placement in pixel space. */
    public record Fade(Texels texels, int x, int y) {}

    /**
     * The fade for a reel's mechanism band: fading toward the flanks for the
     * Garganta, toward the rim for the round doors.
     */
    public static Fade reelFade(Geo geo) {
        final int rows = 70;
        final int top = geo.cy - rows / 2;
        if ("garganta".equals(geo.kind)) {
            final double reach = 48;
            Texels t = paintFade(geo.w, rows, SMOKE[1], (x, y) ->
                    StrictMath.pow(ClanRollArt.clamp01(1 - Math.min(x, geo.w - 1 - x) / reach), 1.5), 4);
            return new Fade(t, geo.x0, top);
        }
        final int R = (int) geo.R;
        final boolean schatten = "schatten".equals(geo.kind);
        final int[] colour = schatten ? SHADOW_GROUND : DANGAI[1];
        final double reach = schatten ? 26 : 22;
        Texels t = paintFade(R * 2, rows, colour, (x, y) -> {
            final double d = Texels.hypot(x + 0.5 - R, y + 0.5 - rows / 2.0);
            // For the round doors alpha is 0 toward the centre and rises to 1 at the rim over the
            // last 22 or 26 px; pixels at d ≥ R stay fully opaque.
            return StrictMath.pow(ClanRollArt.clamp01(1 - (R - d) / reach), 1.6);
        }, 4);
        return new Fade(t, geo.cx - R, top);
    }

    /** A radial darkening vignette with a coarse 12-level dither. */
    public static Texels paintDim(int cols, int rows, double level) {
        return paintFade(cols, rows, new int[]{3, 4, 9}, (x, y) -> {
            final double v = Texels.hypot((x / (double) cols - 0.5) * 1.5, (y / (double) rows - 0.54) * 1.9);
            // Level × 0.72 in the middle, rising to level × about 1.3 at the far corners; screen
            // clamps to 1.
            return level * (0.72 + 0.6 * ClanRollArt.clamp01(v - 0.25));
        }, 12);
    }
}
