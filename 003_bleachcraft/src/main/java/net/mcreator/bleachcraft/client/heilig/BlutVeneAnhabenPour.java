/*
 * Builds a blood stream as elliptical cross-section rings that a renderer can join into a tube.
 * rings lays a polyline from the forearm to the palm, then along sampled points of a quadratic
 * Bezier from the palm to a ground point, and measures its running arc length. It then spaces a
 * fixed number of rings between a tail and a head distance along that path. Both distances move
 * with time s against the timing fields of BlutVeneAnhabenData, and visible gives the window in
 * which the stream exists at all.
 */
package net.mcreator.bleachcraft.client.heilig;

/**
 * The blood poured from each hand onto the ground, as a tube of rings in the
 * cast's local frame: it coats the forearm down to the palm, then falls in an
 * arc to the hand's ground contact. The stream grows from the forearm while it
 * pours (its head), drains away from the top, and ends in a rounded cap.
 * Widths come from {@link BlutVeneAnhabenData}'s stream settings.
 */
public final class BlutVeneAnhabenPour {

    private BlutVeneAnhabenPour() {}

    /** Samples along the fall's curve when measuring the path. */
    private static final int FALL_SAMPLES = 16;

    /**
     * One cross-section: its centre, two unit directions across the stream, half-width and
     * half-depth along them, and {@code s}, its place along the whole path from 0 to 1.
     */
    public record Ring(double[] centre, double[] u, double[] w, double hw, double hd, double s) {
        /** The point of the ring at {@code angle} radians. */
        public double[] point(double angle) {
            // The cos and sin terms, scaled by the two half-axes, trace an ellipse in the plane of
            // u and w: angle 0 lies hw along u from the centre, and pi/2 lies hd along w.
            double a = Math.cos(angle) * hw, b = Math.sin(angle) * hd;
            return new double[] {centre[0] + u[0] * a + w[0] * b, centre[1] + u[1] * a + w[1] * b,
                    centre[2] + u[2] * a + w[2] * b};
        }
    }

    /** The pour shows from the coat's start until it has drained. */
    public static boolean visible(BlutVeneAnhabenData d, double s) {
        return s >= d.coat0 && s < d.drain1;
    }

    /** How far the pour has reached along its path, 0 at the coat's start to 1 on landing. */
    public static double head(BlutVeneAnhabenData d, double s) {
        return BlutVeneAnhabenFallback.smooth((s - d.coat0) / Math.max(1e-3, d.land - d.coat0));
    }

    /** Where a tether to a target at (x, z) leaves the ground: the nearer hand's contact. */
    public static float[] tetherStart(BlutVeneAnhabenData d, float x, float z) {
        float[] c = d.contacts;
        // contacts holds one hand's x,z in slots 0 and 1 and the other's in 2 and 3; on a tie the
        // first pair wins.
        boolean right = Math.hypot(x - c[0], z - c[1]) <= Math.hypot(x - c[2], z - c[3]);
        return right ? new float[] {c[0], c[1]} : new float[] {c[2], c[3]};
    }

    /**
     * The rings of one hand's stream at {@code s} seconds, for the pour pose {@code row}
     * (forearm, palm, axisX, axisZ) and the contact (cx, cz); the first {@code minArc} blocks of
     * the path are left out. Null when nothing of the stream shows.
     */
    public static Ring[] rings(BlutVeneAnhabenData d, float[] row, float cx, float cz, double s, double minArc) {
        double[] forearm = {row[0], row[1], row[2]}, palm = {row[3], row[4], row[5]};
        double[] ground = {cx, d.contactLift, cz};
        // The fall bulges up and out before it drops.
        double[] control = {(palm[0] + cx) * 0.5, palm[1] + d.bulge, (palm[2] + cz) * 0.5};
        // Index 0 is the forearm and indices 1 to 17 are curve samples from t 0 (the palm itself)
        // to t 1 (the ground), so the first segment is the coat along the forearm.
        double[][] path = new double[FALL_SAMPLES + 2][];
        path[0] = forearm;
        for (int i = 0; i <= FALL_SAMPLES; i++) path[i + 1] = bezier(palm, control, ground, i / (double) FALL_SAMPLES);
        double[] at = new double[path.length];
        // at[i] is the arc length from the forearm to path[i], so at[1] is the coat length and the
        // last entry is the whole length.
        for (int i = 1; i < path.length; i++) at[i] = at[i - 1] + dist(path[i - 1], path[i]);
        double total = at[path.length - 1], coat = at[1];
        if (total < 1e-4) return null;
        double drain = BlutVeneAnhabenFallback.smooth((s - d.drain0) / Math.max(1e-3, d.drain1 - d.drain0));
        // The tail never starts before minArc, and the drain ratio moves it toward the ground,
        // while head pushes the far end out.
        double start = Math.max(minArc, drain * total), end = head(d, s) * total;
        int n = Math.max(2, d.pourRings);
        if (end - start < 1e-3) return null;
        Ring[] rings = new Ring[n];
        for (int i = 0; i < n; i++) {
            // Rings are evenly spaced in arc length: with start 0, end 3 and four rings they sit
            // at 0, 1, 2 and 3.
            double arc = start + (end - start) * i / (n - 1);
            int k = 1;
            while (k < path.length - 1 && at[k] < arc) k++;
            // f is how far between samples k-1 and k this arc falls; the 1e-9 guards samples that
            // coincide.
            double f = (arc - at[k - 1]) / Math.max(1e-9, at[k] - at[k - 1]);
            double[] c = lerp(path[k - 1], path[k], Math.clamp(f, 0, 1));
            double[] t = norm(sub(path[k], path[k - 1]));
            double hw, hd;
            // Up to the palm the section is round at the coat's half-width; beyond it the fall
            // profile takes over, with q running from 0 at the palm to 1 on landing.
            if (arc <= coat) {
                hw = hd = d.coatHalf;
            } else {
                double q = (arc - coat) / Math.max(1e-9, total - coat);
                hw = profile(d.fallHw, d.fallNeck, q);
                hd = profile(d.fallHd, d.fallNeck, q);
            }
            // A slow wobble runs down the stream; the head closes in a rounded cap.
            double wobble = 1 + d.wobble[0] * Math.sin(arc * d.wobble[1] - s * 10.0);
            // cap is 0 at the head and reaches 1 capLen behind it, following a square root. For
            // example, capLen 0.4 and a ring 0.1 behind the head give sqrt(0.25) = 0.5, which
            // rounds the end rather than pointing it.
            double cap = Math.sqrt(Math.clamp((end - arc) / Math.max(1e-3, d.capLen), 0, 1));
            // u is the horizontal across-stream axis. On a near-vertical tangent the cross product
            // with up vanishes, norm returns zero, and the pose's axis at indices 6 to 8 is used
            // instead.
            double[] u = norm(cross(t, new double[] {0, 1, 0}));
            if (dot(u, u) < 0.5) u = norm(new double[] {row[6], row[7], row[8]});
            double[] w = cross(u, t);
            rings[i] = new Ring(c, u, w, hw * wobble * cap, hd * wobble * cap, arc / total);
        }
        return rings;
    }

    /** A width at {@code q} along the fall: the first value at the palm, the second at the neck, the last on landing. */
    private static double profile(float[] v, float neck, double q) {
        // The width is linear on each side of the neck. With v {0.1, 0.05, 0.2} and neck 0.5, q
        // 0.25 gives 0.075 and q 0.75 gives 0.125.
        return q < neck ? v[0] + (v[1] - v[0]) * q / Math.max(1e-6, neck)
                : v[1] + (v[2] - v[1]) * (q - neck) / Math.max(1e-6, 1 - neck);
    }

    private static double[] bezier(double[] a, double[] b, double[] c, double t) {
        return lerp(lerp(a, b, t), lerp(b, c, t), t);
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double dist(double[] a, double[] b) {
        return Math.sqrt(dot(sub(a, b), sub(a, b)));
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // A near-zero vector comes back as the zero vector rather than NaN, and the
        // vertical-tangent test in rings relies on that.
        return l > 1e-12 ? new double[] {a[0] / l, a[1] / l, a[2] / l} : new double[3];
    }
}
