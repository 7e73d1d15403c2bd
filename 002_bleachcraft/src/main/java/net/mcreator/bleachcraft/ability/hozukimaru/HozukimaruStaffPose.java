package net.mcreator.bleachcraft.ability.hozukimaru;

/**
 * The staff's pose for one moment: three segments, the chains between them when split, and the tassel.
 */
public record HozukimaruStaffPose(
        boolean split,
        // Start and end point of each of the three segments.
        double[][] a, double[][] b,
        // Unit up per segment, orthogonal to its axis.
        double[][] roll,
        // Chain points between segments 0-1 and 1-2; empty when joined.
        double[][][] chains,
        // The tassel's three points.
        double[][] tassel) {

    /** The at-rest pose: the segments stacked along the vertical axis from the layout's rest geometry. */
    public static HozukimaruStaffPose rest() {
        HozukimaruLayout.Spear spear = HozukimaruLayout.spear();
        int n = 3;
        double[][] f = new double[n][], t = new double[n][], roll = new double[n][];
        for (int i = 0; i < n; i++) {
            // Segments run straight up the y axis, shifted by y0, with x and z at 0.
            f[i] = new double[]{0, spear.from()[i] + spear.y0(), 0};
            t[i] = new double[]{0, spear.to()[i] + spear.y0(), 0};
            // +z is orthogonal to the vertical axis, as roll requires.
            roll[i] = new double[]{0, 0, 1};
        }
        // The tassel hangs down from its root. The second point sits 0.60 plus tasselSplit below
        // the root and the third 0.60 plus tasselLength below.
        double tx = 0, ty = spear.tasselRoot() + spear.y0(), tz = 0;
        double[][] tassel = new double[][]{
                {tx, ty, tz},
                {tx, spear.tasselRoot() - 0.60 - spear.tasselSplit() + spear.y0(), tz},
                {tx, spear.tasselRoot() - 0.60 - spear.tasselLength() + spear.y0(), tz}
        };
        // Two empty chains mean the staff is joined.
        return new HozukimaruStaffPose(false, f, t, roll, new double[][][]{{}, {}}, tassel);
    }

    /**
     * Per-segment lerp between two poses with roll re-projected orthonormal to the current axis, then the chains
     * re-anchored to the blended segment ends.
     */
    public static HozukimaruStaffPose blend(HozukimaruStaffPose a, HozukimaruStaffPose b, double t) {
        // At t >= 1 the result is b itself, even when a is null. The returned pose may share
        // arrays with its inputs.
        if (a == null || t >= 1) return b;
        if (b == null || t <= 0) return a;
        int n = 3;
        double[][] from = new double[n][], to = new double[n][], roll = new double[n][];
        for (int i = 0; i < n; i++) {
            from[i] = HozukimaruMath.lerp(a.a[i], b.a[i], t);
            to[i] = HozukimaruMath.lerp(a.b[i], b.b[i], t);
            double[] axis = HozukimaruMath.norm(HozukimaruMath.sub(to[i], from[i]));
            double[] up = HozukimaruMath.lerp(a.roll[i], b.roll[i], t);
            // The component of up along the axis is removed, keeping roll orthogonal to the
            // blended axis.
            roll[i] = HozukimaruMath.norm(HozukimaruMath.sub(up,
                    HozukimaruMath.scl(axis, HozukimaruMath.dot(up, axis))));
        }
        double[][][] chains = new double[2][][];
        for (int i = 0; i < 2; i++) {
            double[][] ca = a.chains[i], cb = b.chains[i];
            double[][] pts;
            // When only one pose has a chain, its points are used whole and then snapped onto the
            // blended ends. Chains of different lengths switch over at t = 0.5 instead of
            // blending.
            if (ca.length == 0 && cb.length == 0) pts = new double[0][];
            else if (ca.length == 0) pts = cb;
            else if (cb.length == 0) pts = ca;
            else if (ca.length == cb.length) {
                pts = new double[ca.length][];
                for (int k = 0; k < pts.length; k++) pts[k] = HozukimaruMath.lerp(ca[k], cb[k], t);
            } else pts = t < 0.5 ? ca : cb;
            // Hang from the end of this segment to the start of the next.
            chains[i] = reattach(pts, to[i], from[i + 1]);
        }
        double[][] tassel = new double[3][];
        for (int i = 0; i < 3; i++) tassel[i] = HozukimaruMath.lerp(a.tassel[i], b.tassel[i], t);
        // split is recomputed from the blended chains, not taken from a or b.
        return new HozukimaruStaffPose(chains[0].length > 0 || chains[1].length > 0, from, to, roll, chains, tassel);
    }

    /**
     * Move a chain's ends onto new anchors, spreading the shift linearly along its points so its shape is kept.
     */
    static double[][] reattach(double[][] pts, double[] anchor, double[] tip) {
        int n = pts.length;
        // An empty chain is returned as the same array.
        if (n == 0) return pts;
        double[][] out = new double[n][];
        double[] dStart = HozukimaruMath.sub(anchor, pts[0]);
        double[] dEnd = HozukimaruMath.sub(tip, pts[n - 1]);
        for (int i = 0; i < n; i++) {
            // u runs from 0 at the anchor to 1 at the tip, so three points get 0, 0.5 and 1. A
            // single point takes only the start shift.
            double u = n == 1 ? 0 : i / (double) (n - 1);
            out[i] = HozukimaruMath.add(pts[i], HozukimaruMath.lerp(dStart, dEnd, u));
        }
        return out;
    }
}
