/*
 * Draws three animated pixel-art portals into a circular hotbar slot, with the style picked from a
 * HUD portal icon by of(). draw visits each pixel whose centre lies inside radius ri around the
 * slot centre. For each one it asks the matching per-kind function for an RGB triple and writes it
 * fully opaque into the slot's pixel buffer; a null triple leaves the pixel alone. Time in
 * milliseconds becomes seconds and drives all motion. The Senkaimon kind also stamps a butterfly
 * sprite after the disc pass, so the sprite lies on top. Shared helpers supply 4x4 ordered
 * dithering, two-octave noise and dithered palette ramps.
 */
package net.mcreator.bleachcraft.client.hotbar;

/**
 * The three animated portal procedures drawn into a hotbar circle slot.
 */
public final class CirclePortals {

    public enum Kind {
        SCHATTEN, SENKAIMON, GARGANTA
    }

    /* =======================  PALETTES  ======================= */

    /* -- Shadow Step -- */
    private static final int[] LINE         = {8, 6, 14};
    /**
     * Holds each value 0..15 exactly once, so bayer() spreads sixteen distinct thresholds over
     * every 4x4 tile.
     */
    private static final int[] BAYER        = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    private static final int[] SHADOW_GROUND= {26, 18, 48};
    private static final int[] SHADOW_DOT   = {104, 82, 150};
    private static final int[] SHADOW_LIGHT = {170, 144, 210};
    private static final int[] SHADOW_MIST  = {214, 226, 255};
    private static final int[] SHADOW_BACK  = {78, 72, 110};

    /* -- Senkaimon -- */
    private static final int[][] DANGAI = {{54, 34, 96}, {116, 86, 176}, {196, 166, 226}, {255, 228, 198}, {255, 250, 240}};
    private static final int[] OAK_DARK = {64, 38, 20};
    private static final int[] OAK_GRAIN= {96, 60, 30};
    private static final int[] OAK_BASE = {124, 80, 42};
    private static final int[] OAK_LIGHT= {156, 104, 56};
    private static final int[] OAK_LIT  = {188, 134, 74};
    private static final int[] PAPER    = {238, 230, 208};
    private static final int[] PAPER_SHADE = {206, 196, 172};
    private static final int[] LATTICE  = {112, 74, 40};

    /**
     * Two 5x3 flap frames; 'x' cells get the dark body colour and 'v' cells the violet wing
     * colour, and the blank top row of the second frame reads as folded wings.
     */
    private static final String[][] BUTTERFLY = {
            {"x...x", "xvxvx", ".xxx."},
            {".....", "xxxxx", ".xvx."}
    };

    /* -- Garganta -- */
    private static final int[][] SMOKE = {
            {2, 2, 6}, {10, 10, 18}, {24, 23, 34}, {46, 44, 58}, {80, 78, 94}
    };
    private static final int[][] NIGHT = {{52, 60, 90}, {66, 76, 108}, {80, 92, 126}};
    private static final int[] HALO    = {190, 204, 242};

    private static final double TAU = Math.PI * 2.0;

    private CirclePortals() {}

    /**
     * Any icon other than SENKAIMON or GARGANTA falls to the default branch and draws the
     * shadow-step portal.
     */
    public static Kind of(BattlePortalHudMapping.PortalIcon icon) {
        switch (icon) {
            case SENKAIMON:
                return Kind.SENKAIMON;
            case GARGANTA:
                return Kind.GARGANTA;
            default:
                return Kind.SCHATTEN;
        }
    }

    /* ======================================================================== DRAW */

    /** Renders the animated portal into {@code s}'s pixels. */
    public static void draw(CirclePaint.Slot s, Kind kind, long now) {
        int ri = s.ri();
        double t = now / 1000.0;
        for (int y = -ri; y < ri; y++) {
            for (int x = -ri; x < ri; x++) {
                double dx = x + 0.5, dy = y + 0.5;
                double d = Math.hypot(dx, dy);
                if (d >= ri) continue;
                int[] c;
                switch (kind) {
                    case SENKAIMON: c = senkaimon(dx, dy, d, x, y, t, ri); break;
                    case GARGANTA:  c = garganta(x, y, t, ri); break;
                    default:        c = schatten(dx, dy, d, x, y, t, ri); break;
                }
                if (c != null) s.px().over(s.cx() + x, s.cy() + y, CirclePixels.argb(c));
            }
        }
        if (kind == Kind.SENKAIMON) butterfly(s, t);
    }

    /* ------------------------------------------------------------------ primitives */

    /** 4x4 ordered-dither threshold in 0..1 for a pixel. */
    private static double bayer(int x, int y) {
        // The & 3 masks keep the index in 0..3 for negative coordinates too, so the pattern tiles
        // every 4 pixels; the threshold is (v + 0.5) / 16, e.g. 0 gives 0.03125 and 15 gives
        // 0.96875.
        return (BAYER[((y & 3) * 4) + (x & 3)] + 0.5) / 16.0;
    }

    private static double fbm(double x, double y) {
        // The second octave runs at 2.1 times the frequency, with offsets so it does not line up
        // with the first, and the weights 0.66 + 0.34 sum to 1.
        return CircleArt.vnoise(x, y) * 0.66 + CircleArt.vnoise(x * 2.1 + 31.7, y * 2.1 - 17.3) * 0.34;
    }

    private static int[] ramp(int[][] stops, double v, int x, int y) {
        double s = CircleArt.clamp01(v) * (stops.length - 1);
        int i = (int) Math.floor(s);
        double f = s - i;
        // Dithers between neighbouring stops by the fractional part: with 5 stops and v = 0.6, s =
        // 2.4, so pixels whose Bayer threshold is below 0.4 take stop 3 and the rest take stop 2.
        return stops[Math.min(stops.length - 1, i + (f > bayer(x, y) ? 1 : 0))];
    }

    private static double mod(double a, double m) {
        // Unlike %, this stays non-negative for negative input, e.g. mod(-0.25, 1) = 0.75.
        return ((a % m) + m) % m;
    }

    /* =============================================================== I. SHADOW STEP */

    private static int[] schatten(double dx, double dy, double d, int x, int y, double t, int ri) {
        double spin = t * 0.7;
        double ca = dx / (d == 0 ? 1 : d), sa = dy / (d == 0 ? 1 : d);
        double c = Math.cos(spin), s = Math.sin(spin);
        // Rotates the pixel's unit direction by the spin, so the noise that roughens the ring edge
        // turns with time.
        double rx = ca * c + sa * s;
        double ry = sa * c - ca * s;
        double r0 = ri * 0.62;
        double edge = r0 + (CircleArt.vnoise(rx * 2.2 + 40, ry * 2.2 + 40) - 0.5) * 3.0;

        // Only pixels more than 2 px inside the wobbly edge get ground; the 2 px band up to the
        // edge becomes the inked ring below.
        if (d < edge - 2.0) {
            // swirling ground, brightened as dots on a 3x3 lattice
            double swirl = t * 0.9 + (1.8 * (1.0 - d / r0));
            double sx = dx * Math.cos(swirl) - dy * Math.sin(swirl);
            double sy = dx * Math.sin(swirl) + dy * Math.cos(swirl);
            double bri = fbm(sx * 0.22 + 50, sy * 0.22 + 50) * (0.55 + 0.45 * (1.0 - d / r0)) + 0.10;
            // hx and hy run -1..1 across each 3x3 cell; the double modulo handles negatives, e.g.
            // x = -1 gives 2 before the -1, so hx = 1.
            int hx = ((x % 3) + 3) % 3 - 1, hy = ((y % 3) + 3) % 3 - 1;
            boolean centre = hx == 0 && hy == 0, arm = Math.abs(hx) + Math.abs(hy) == 1;
            // The centre pixel lights first, and the four arm pixels join only above 0.55, so dots
            // grow into plus shapes as brightness rises.
            if (centre && bri > 0.24) return bri > 0.62 ? SHADOW_LIGHT : SHADOW_DOT;
            if (arm && bri > 0.55) return SHADOW_DOT;
            return SHADOW_GROUND;
        }
        if (d < edge) return LINE; // inked ring

        // jagged teeth outside the ring, turning with the spin
        int teeth = 14;
        double a = mod(Math.atan2(dy, dx) / TAU, 1.0);
        double local = mod((a - spin / TAU) * teeth, 1.0);
        double out = d - edge;
        double len = 2.6 + 1.6 * CircleArt.hash(Math.floor(mod((a - spin / TAU) * teeth % teeth, teeth)), 3.0);
        // Each of the 14 teeth is inked where its local phase lies in a window that narrows with
        // distance: at out = 0 it is (0.15, 0.75), at out = len/2 it is (0.4, 0.75), which gives a
        // slanted saw shape.
        if (out < len && local > 0.15 + 0.5 * (out / len) && local < 0.75) return LINE;

        // mist motes drifting inward towards the ring
        for (int k = 0; k < 5; k++) {
            // Each mote has its own hashed phase; its radius shrinks from ri - 1 at life 0 to r0 -
            // 1 at life 1 while its angle advances 2.2 rad, and it covers a square about 1.2 px
            // wide.
            double life = (t * 0.55 + CircleArt.hash(k, 7)) % 1.0;
            double r = (ri - 1) - life * (ri - r0);
            double ang = CircleArt.hash(k, 9) * TAU + life * 2.2;
            if (Math.abs(dx - Math.cos(ang) * r) < 0.6 && Math.abs(dy - Math.sin(ang) * r) < 0.6)
                return CirclePixels.mix(SHADOW_MIST, SHADOW_LIGHT, life);
        }
        // bayer-dithered glow fading away from the ring
        double glow = Math.pow(CircleArt.clamp01(1.0 - out / 5.0), 1.5) * (0.85 + 0.15 * Math.sin(t * 3.0));
        // Glow falls from full at the ring to zero 5 px out, and pulses by up to 15%.
        return glow > bayer(x, y) * 0.95 ? CirclePixels.mix(SHADOW_BACK, SHADOW_MIST, 0.45 + 0.35 * glow) : SHADOW_BACK;
    }

    /* ========================================================================== II. SENKAIMON */

    private static int[] senkaimon(double dx, double dy, double d, int x, int y, double t, int ri) {
        double gate = ri * 0.66;
        // Pixels more than 1.4 px beyond the gate radius form the wall; the band between gate and
        // gate + 1.4 is the shaded frame.
        if (d >= gate + 1.4) {
            // oak wall: noisy grain with regular plank seams
            double g = CircleArt.vnoise(x * 0.18, y * 0.90 + 3.0);
            int[] col = g > 0.66 ? OAK_LIGHT : g > 0.36 ? OAK_BASE : OAK_GRAIN;
            // Every fifth row is forced to the seam colour whatever the grain.
            if ((y + 40) % 5 == 0) col = OAK_GRAIN; // horizontal plank seam
            return col;
        }
        if (d >= gate) {
            // This is the cosine between the pixel direction and the up-left diagonal, with y
            // pointing down: above 0.35 gives the lit rim at the top-left, below -0.3 gives ink at
            // the bottom-right.
            double l = -(dx + dy) / Math.sqrt(2.0) / (d == 0 ? 1 : d); // lit from the top-left
            return l > 0.35 ? OAK_LIT : l > -0.3 ? OAK_DARK : LINE;
        }

        // The opening's half-width breathes between 0.8 and 2.4 px.
        double gap = 0.8 + 1.6 * (0.5 + 0.5 * Math.sin(t * 1.3));
        double ax = Math.abs(dx);
        if (ax < gap) {
            // the Dangai glowing through the opening, with rings travelling along it
            double u = ax / gap;
            // At a fixed phase, |dy| grows as t grows, so the bright bands spaced 4 px apart
            // travel away from the horizontal centre line.
            double rings = mod(Math.abs(dy) * 0.25 - t * 1.4, 1.0);
            double v = 1.0 - u * 0.7 - Math.abs(dy) / (gate * 2.4) + (rings < 0.2 ? 0.15 : 0.0);
            v += 0.08 * Math.sin(t * 9.0 + dy); // flicker
            return ramp(DANGAI, v, x, y);
        }
        if (ax < gap + 0.9) return LATTICE; // door edge
        // the two paper doors with their lattice
        long lx = Math.round(ax - gap), ly = Math.round(dy);
        if (lx % 4 == 0 || (ly + 40) % 4 == 0) return LATTICE;
        // near falls from 1 at the door edge to 0 at 4 px away, warming the paper where the
        // opening's light falls, in step with the gap's breathing.
        double near = CircleArt.clamp01(1.0 - (ax - gap) / 4.0);
        return CirclePixels.mix(dy > 2 ? PAPER_SHADE : PAPER, new int[]{255, 236, 200}, near * (0.4 + 0.2 * Math.sin(t * 1.3)));
    }

    private static void butterfly(CirclePaint.Slot s, double t) {
        // The butterfly is visible for the first 55% of each 7 s cycle, crosses 22 px left to
        // right along a 3 px arc with a 1 px bob, and flaps at 8 frames per second.
        double cycle = 7.0, p = (t % cycle) / cycle;
        if (p > 0.55) return;
        double u = p / 0.55;
        int x = (int) Math.round(s.cx() - 12 + u * 22);
        int y = (int) Math.round(s.cy() - 9 - Math.sin(u * Math.PI) * 3 + Math.sin(t * 6.0));
        String[] frame = BUTTERFLY[(int) (Math.floor(t * 8.0) % 2.0)];
        s.px().grid(frame, x, y, 'x', CirclePixels.argb(new int[]{10, 8, 16}));
        s.px().grid(frame, x, y, 'v', CirclePixels.argb(new int[]{150, 110, 200}));
    }

    /* =============================================================================== III. GARGANTA */

    /** Lip heights {@code ht/hb} + opening fraction {@code u} for a column. 0-width lips = shut. */
    private static double[] lips(int x, double t, int ri) {
        double w = ri - 1.5;
        double u = CircleArt.clamp01(1.0 - Math.abs(x) / w);
        // torn edge: hashed jags per two-column block, scaled by a slow breath
        double block = Math.floor((x + 40) / 2.0);
        // Both columns of each two-column block share one hashed jag, so the torn edge steps in
        // pairs.
        double jag = (CircleArt.hash(block, 1) - 0.5) * 2.2;
        double breath = 0.85 + 0.15 * Math.sin(t * 2.1);
        // With u = 1, jag = 0 and breath = 1, the top is round(5.5) = 6 and the bottom is
        // round(4.5) = 5; both are clamped at 0, and when both are 0 the mouth counts as shut.
        long top = Math.round((5.5 * Math.sqrt(u) + jag) * breath);
        long bottom = Math.round((4.5 * Math.sqrt(u) - jag * 0.6) * breath);
        return new double[]{Math.max(0, top), Math.max(0, bottom), u};
    }

    private static int[] garganta(int x, int y, double t, int ri) {
        double[] lim = lips(x, t, ri);
        double ht = lim[0], hb = lim[1], u = lim[2];
        boolean open = u > 0 && (ht + hb) > 0;

        // The smoke fills rows strictly between the two inked lip outlines.
        if (open && y > -ht && y < hb - 1) {
            // drifting dithered smoke, brighter near the lips
            double n = fbm(x * 0.2 - t * 0.5, y * 0.35 + t * 0.4);
            // depth is the distance to the nearer lip in thirds; the noise is scaled by 1.15 at a
            // lip and by less further in.
            double depth = Math.min(y + ht, (hb - 1) - y) / 3.0;
            return ramp(SMOKE, n * (1.15 - CircleArt.clamp01(depth) * 0.5), x, y);
        }
        // Each lip outline is two rows thick.
        if (open && (y == -ht || y == -ht - 1 || y == hb - 1 || y == hb)) return LINE;
        // Only hashed columns grow hairs, each 1 to 3.5 px long times a per-column wiggle.
        if (open && CircleArt.hash(x + 40, 5) > 0.45) {
            // hairs sticking out from the lip outline
            long len = Math.round((1.0 + 2.5 * CircleArt.hash(x + 40, 6)) * (0.7 + 0.3 * Math.sin(t * 6.0 + x)));
            if (y < -ht - 1 && (-ht - 1 - y) <= len) return LINE;
            if (y > hb && (y - hb) <= len) return LINE;
        }
        // night sky with a dithered halo around the mouth
        double gap = open ? (y < 0 ? (-ht - 1 - y) : (y - hb)) : Math.hypot(Math.abs(x) - (ri - 1.5), y);
        double halo = Math.pow(CircleArt.clamp01(1.0 - gap / 6.0), 2.0) * (0.75 + 0.25 * Math.sin(t * 2.1));
        int[] sky = ramp(NIGHT, 0.5 + 0.5 * CircleArt.vnoise(x * 0.3 + 9, y * 0.3), x, y);
        return halo > bayer(x, y) ? CirclePixels.mix(sky, HALO, 0.35 + 0.35 * halo) : sky;
    }

}
