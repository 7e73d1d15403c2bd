package net.mcreator.bleachcraft.client.menu;

/**
 * Paints the boss bar's pixels: the fill, the trail behind it, the empty track, the motes
 * and the notches, into an ARGB array. A pure function of its inputs.
 */
final class BossBarPainter {

    private BossBarPainter() {
    }

    /** Near-black used to darken the ramps and cut the notches. */
    private static final int[] INK = {0x06, 0x07, 0x0A};
    private static final int[] WHITE = {0xFF, 0xFF, 0xFF};

    /**
     * One frame's bitmap: fill up to {@code health}, the trail out to {@code trail}, empty
     * track after. While a heal's glow lasts, the part of the fill gained by the heal is
     * drawn brighter.
     * @param health where the bar really is, in {@code [0, 1]}
     * @param trail where the trail is drawn; never drawn short of the health
     * @param notches the number of sections, split by notches
     * @param t seconds, driving the shimmer and the motes
     */
    static int[] paint(BossFrame frame, double health, double trail, int notches, double t,
            boolean flash, double healFrom, double heal, boolean low) {
        int w = frame.slot().w();
        int h = frame.slot().h();
        int[] out = new int[w * h];
        int grain = frame.grain();
        // Coarser grain gets a two-cell bright cap at the fill's tip, fine grain three.
        int cap = grain > 1 ? 2 : 3;
        // A six-step ramp from the darkened deep fill up to the light fill.
        int[] deep = frame.fillDeep();
        int[] mid = frame.fillMid();
        int[] light = frame.fillLight();
        int[][] tube = {
                mix(deep, INK, 0.35),
                deep,
                mix(deep, mid, 0.5),
                mid,
                mix(mid, light, 0.5),
                light,
        };
        int[] core = mix(light, WHITE, 0.75);
        int[][] trailRamp = {
                mix(frame.trail(), INK, 0.45),
                mix(frame.trail(), INK, 0.2),
                frame.trail(),
                mix(frame.trail(), WHITE, 0.6),
        };
        int[][] trackRamp = {
                mix(frame.track(), INK, 0.5),
                frame.track(),
                mix(frame.track(), mid, 0.18),
                mix(frame.track(), WHITE, 0.1),
        };
        // Tips are in cells of the slot's width; e.g. health 0.5 on a 200-wide slot gives 100.
        int fillTip = (int) Math.round(clamp01(health) * w);
        int trailTip = Math.max(fillTip, (int) Math.round(clamp01(trail) * w));
        // Where the fill stood before the current heal began.
        int healTip = (int) Math.round(clamp01(Math.min(healFrom, health)) * w);
        double shimmer = Math.floor(t / 0.08);
        // At least row 1, so the bright core line never lands on the top row.
        int coreRow = Math.max(1, (int) Math.round(h * 0.22));
        int[] fillEnds = new int[h];
        for (int y = 0; y < h; y++) {
            double v = (y + 0.5) / h;
            // Brightness down the bar: peaks near the top, darkening toward the bottom.
            double profile = v < 0.28 ? 0.62 + (v / 0.28) * 0.38 : 1.0 - ((v - 0.28) / 0.72) * 0.95;
            int inset = inset(frame, y);
            int last = w - inset;
            // fillTip counts from the left edge, so the inset is subtracted; a row may end before
            // its inset and draw no fill.
            int fillEnd = Math.min(last, fillTip - inset);
            int trailEnd = Math.min(last, Math.max(fillEnd, trailTip - inset));
            int healEdge = healTip - inset;
            // Kept per row so the motes below land only on the fill.
            fillEnds[y] = fillEnd;
            for (int x = inset; x < last; x++) {
                int[] colour;
                if (x < fillEnd) {
                    // Two slow waves drifting opposite ways shimmer along the fill.
                    double fx = x * grain;
                    double wave = StrictMath.sin((fx - shimmer * 3.0) / 9.0) * 0.07
                            + StrictMath.sin((fx + shimmer * 2.0) / 23.0) * 0.05;
                    double level = clamp01(profile + wave + (low ? 0.18 : 0.0));
                    if (healFrom < health && heal < 1.0 && x >= healEdge) {
                        // The newly healed part glows, fading as the heal completes.
                        level = clamp01(level + (1.0 - heal) * 0.6);
                    }
                    if (frame.ribs() > 0 && y > h / 2.0 && (x + inset) % frame.ribs() == 0) {
                        // Darker ribs in the lower half.
                        level -= 0.22;
                    }
                    colour = y == coreRow ? core : pick(tube, level);
                    int back = fillEnd - 1 - x;
                    if (back < cap) {
                        // Brightens the last cap cells toward white; with cap 3 the tip cell mixes
                        // 3/3.5 white.
                        colour = mix(colour, WHITE, (cap - back) / (cap + 0.5));
                    }
                    if (flash) {
                        colour = mix(colour, WHITE, 0.7);
                    }
                } else if (x < trailEnd) {
                    colour = flash ? WHITE : pick(trailRamp, clamp01(profile));
                } else {
                    // Empty track, lighter toward the top.
                    colour = pick(trackRamp, clamp01(1.0 - v) * 0.85);
                }
                out[y * w + x] = argb(255, colour);
            }
        }
        // A few white motes over the upper fill, moving every 0.35 s.
        long beat = (long) Math.floor(t / 0.35);
        for (int i = 0; i < Math.max(2, (int) Math.round(w / 60.0)); i++) {
            int x = (int) Math.floor(hash(i, beat, 41L) * w);
            // Rows start at 1 and stay within the upper 45% of the bar.
            int y = 1 + (int) Math.floor(hash(i, beat, 43L) * Math.max(1.0, h * 0.45));
            // The mote must sit inside the row and at least two cells short of the fill's tip.
            if (x >= inset(frame, y) && x < fillEnds[y] - 2) {
                out[y * w + x] = argb(255, WHITE);
            }
        }
        // Notches between the sections: a dark groove with a faint light edge.
        for (int i = 1; i < notches; i++) {
            // Notch i sits at i/notches of the width; notches of 0 or 1 draw none.
            int x = (int) Math.round((double) i / notches * w);
            for (int y = 0; y < h; y++) {
                if (x >= inset(frame, y) && x < w - inset(frame, y)) {
                    blend(out, w, h, x, y, INK, 230);
                    // The light edge is one cell right of the groove; blend skips it past the
                    // right edge.
                    blend(out, w, h, x + 1, y, WHITE, 60);
                }
            }
        }
        return out;
    }

    /** How many cells a pointed bar takes off each end of this row. */
    static int inset(BossFrame frame, int row) {
        if (!frame.pointed()) {
            return 0;
        }
        int h = frame.slot().h();
        // Grows one cell per row away from the middle; the 0.01 keeps the centre rows of an even
        // height at 0.
        return (int) Math.ceil(Math.abs(row - (h - 1) / 2.0) - 0.01);
    }

    /** A repeatable pseudo-random value in {@code [0, 1)} for three integers. */
    static double hash(long a, long b, long c) {
        // Overflow in the int cast is expected; it mixes the inputs.
        int h = (int) (a * 374761393L + b * 668265263L + c * 2147483647L);
        h = (h ^ h >>> 13) * 1274126177;
        h ^= h >>> 16;
        // Dividing the unsigned value by 2^32 keeps the result below 1.
        return Integer.toUnsignedLong(h) / 4294967296.0;
    }

    static double clamp01(double value) {
        return value < 0.0 ? 0.0 : value > 1.0 ? 1.0 : value;
    }

    static int[] mix(int[] from, int[] to, double f) {
        return new int[]{
                (int) Math.round(from[0] + (to[0] - from[0]) * f),
                (int) Math.round(from[1] + (to[1] - from[1]) * f),
                (int) Math.round(from[2] + (to[2] - from[2]) * f)
        };
    }

    static int argb(int alpha, int[] rgb) {
        return alpha << 24 | (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | (rgb[2] & 0xFF);
    }

    private static int[] pick(int[][] ramp, double level) {
        // Rounds the level to the nearest ramp entry; e.g. 0.5 in a six-entry ramp picks index 3.
        return ramp[(int) Math.round(clamp01(level) * (ramp.length - 1))];
    }

    /** Blends a colour over one pixel; pixels outside the image are skipped. */
    private static void blend(int[] out, int w, int h, int x, int y, int[] rgb, int alpha) {
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int dest = out[y * w + x];
        int da = dest >>> 24;
        // Opaque colours and empty pixels are written straight; only translucent over inked pixels
        // is mixed.
        if (alpha < 255 && da != 0) {
            // Over an existing colour: weight the two by coverage.
            double s = alpha / 255.0;
            double d = (da / 255.0) * (1.0 - s);
            double total = s + d;
            int red = (int) Math.round((rgb[0] * s + ((dest >> 16) & 0xFF) * d) / total);
            int green = (int) Math.round((rgb[1] * s + ((dest >> 8) & 0xFF) * d) / total);
            int blue = (int) Math.round((rgb[2] * s + (dest & 0xFF) * d) / total);
            // Resulting coverage is s + d, so 230 alpha over an opaque pixel stays opaque.
            out[y * w + x] = (int) Math.round(total * 255.0) << 24 | red << 16 | green << 8 | blue;
            return;
        }
        // Over nothing, or fully opaque: the colour lands at its own alpha.
        out[y * w + x] = argb(alpha, rgb);
    }
}
