/*
 * Emits a sword mesh to a Sink along a ShinsoBlade.Line. The mesh has fixed faces, body faces and
 * point faces. On a straight line the body is tiled upward in copies of its own height, the last
 * copy is clipped at the run's end, and the point is lifted by the extension. On a curved line the
 * body is emitted once, and the extension is cut into short slices, each clipped from the body,
 * rotated onto the line's tangent and centred on the line's point. The point then goes to the
 * line's end. Clipping against y planes carries UVs along, and turnOnto supplies the rotations.
 */
package net.mcreator.bleachcraft.client.render.shinso;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.ability.shinso.ShinsoBlade;

/**
 * <p>Builds the sword's quads, stretching the blade body along a straight or curved line.</p>
 */
public final class ShinsoSwordQuads {

    /**
     * Part ids are passed through to the Sink unchanged.
     */
    public static final int GUARD = 0;
    public static final int HANDLE = 1;
    public static final int BLADE = 2;

    /**
     * MAX_SLICES caps both the straight copies and the curved slices. SLICE is the longest curved
     * slice in mesh units.
     */
    public static final int MAX_SLICES = 1600;
    public static final double SLICE = 2.0;
    public static final double MAX_EXT = 120.0;

    /**
     * Cap faces are dropped wherever the body is cut or repeated.
     */
    public record Face(double[][] p, float[][] uv, double[] n, boolean cap, int part) {
    }

    public record Mesh(List<Face> fixed, List<Face> body, List<Face> point, double y0, double y1) {
        public double height() {
            return y1 - y0;
        }
    }

    public interface Sink {
        /**
         * extended is false only for the fixed faces.
         */
        void quad(double[][] p, float[][] uv, double[] n, int part, boolean extended);
    }

    private ShinsoSwordQuads() {
    }

    /**
     * <p>Emits the mesh along the line; returns the number of extra body copies or curved slices emitted.</p>
     */
    public static int build(final Mesh mesh, final ShinsoBlade.Line line, final double unit, final Sink out) {
        // Fixed faces are always emitted once, unmoved, even when the method returns 0 below.
        for (Face f : mesh.fixed) out.quad(f.p, f.uv, f.n, f.part, false);

        double h = mesh.height();
        // A non-positive height or unit emits only the fixed faces, with no body or point.
        if (!(h > 1.0e-6 && unit > 1.0e-9)) return 0;

        // ext is how far the line runs past the shape's top. Non-finite values become 0.
        double ext = Math.max(0.0, line.run - line.shape.y1());
        if (!Double.isFinite(ext)) ext = 0.0;

        // With y0 0, h 10 and ext 25, runEnd is 35. The loop emits cuts of 10, 10, 10 and 5 at
        // shifts 0, 10, 20 and 30, returns 3, and lifts the point by 25.
        if (!line.curved) {
            double runEnd = mesh.y1 + ext;
            int copies = 0;
            for (int i = 0; i < MAX_SLICES; i++) {
                double y = mesh.y0 + i * h;
                if (y >= runEnd - 1.0e-6) break;
                double cut = Math.min(h, runEnd - y);
                // Caps stay only on an uncut first copy, since every other copy is cut open or
                // joins a neighbour.
                boolean noCaps = i > 0 || cut < h;
                double[] shift = {0.0, i * h, 0.0};
                for (Face f : mesh.body) {
                    if (noCaps && f.cap) continue;
                    emitCut(f, mesh.y0, mesh.y0 + cut, null, shift, null, out);
                }
                if (i > 0) copies++;
            }
            double[] shift = {0.0, ext, 0.0};
            for (Face f : mesh.point) emitMoved(f, null, shift, null, out);
            return copies;
        }

        // On curves the unextended body is emitted once in place, with no caps.
        for (Face f : mesh.body) {
            if (!f.cap) out.quad(f.p, f.uv, f.n, f.part, true);
        }

        double[] up = {0.0, 1.0, 0.0};
        final double lineTop = line.shape.y1();
        int slices = 0;
        // ext 25 with h 10 gives 3 segments: [0,10], [10,20] and [20,25]. With SLICE 2 these split
        // into 5, 5 and 3 slices, the last being [24,25].
        int copies = (int) Math.min(MAX_SLICES, Math.ceil(ext / h - 1.0e-9));
        for (int j = 0; j < copies; j++) {
            double from = j * h;
            double to = Math.min(ext, (j + 1) * h);
            int n = (int) Math.ceil((to - from) / SLICE - 1.0e-9);
            for (int m = 0; m < n && slices < MAX_SLICES; m++) {
                double a = from + m * SLICE;
                double b = Math.min(to, a + SLICE);
                // Slivers thinner than 1e-4 are skipped and do not count toward MAX_SLICES.
                if (b - a < 1.0e-4) continue;
                slices++;
                // Each slice is cut from the same offset within the body, so the texture repeats
                // once per segment.
                double y = mesh.y0 + (a - from);
                double cut = b - a;
                // s is the slice's midpoint as arc length from the line's top. The line point is
                // scaled by 1/unit into mesh units.
                double s = lineTop + a + cut / 2.0;
                double[] here = ShinsoBlade.mul(line.point(s), 1.0 / unit);
                double[][] turn = turnOnto(up, line.tangent(s));
                // Rotating about the slice's middle puts that middle exactly on the line point.
                double[] pivot = {0.0, y + cut / 2.0, 0.0};
                for (Face f : mesh.body) {
                    if (f.cap) continue;
                    emitCut(f, y, y + cut, pivot, here, turn, out);
                }
            }
        }

        // The point rotates about mesh.y1 onto the line's end and its tangent.
        double[] end = ShinsoBlade.mul(line.point(line.run), 1.0 / unit);
        double[][] turn = turnOnto(up, line.tangent(line.run));
        double[] pivot = {0.0, mesh.y1, 0.0};
        for (Face f : mesh.point) emitMoved(f, pivot, end, turn, out);
        // Curved lines return the slice count, and straight lines return the extra copy count.
        return slices;
    }

    /**
     * The origin is zero and each axis is scaled by unit.
     */
    public static ShinsoBlade.Frame localFrame(final double unit) {
        return new ShinsoBlade.Frame(new double[3], new double[]{unit, 0, 0}, new double[]{0, unit, 0}, new double[]{0, 0, unit});
    }

    /**
     * Moves a whole face without clipping, used for the point.
     */
    private static void emitMoved(final Face f,
            final double[] pivot, final double[] to, final double[][] turn, final Sink out) {
        double[][] p = new double[f.p.length][];
        for (int i = 0; i < p.length; i++) p[i] = place(f.p[i], pivot, to, turn);
        out.quad(p, f.uv, turn == null ? f.n : apply(turn, f.n), f.part, true);
    }

    /**
     * <p>Emits the part of the face between heights lo and hi, moved and turned into place.</p>
     */
    private static void emitCut(final Face f,
            final double lo, final double hi, final double[] pivot, final double[] to, final double[][] turn,
            final Sink out) {
        List<double[]> poly = new ArrayList<>(6);
        for (int i = 0; i < f.p.length; i++) {
            double[] c = f.p[i];
            poly.add(new double[]{c[0], c[1], c[2], f.uv[i][0], f.uv[i][1]});
        }
        // Keeps the part above lo, then the part below hi.
        poly = clip(poly, lo, false);
        poly = clip(poly, hi, true);
        // Fewer than 3 corners means the face lay outside the band.
        if (poly.size() < 3) return;

        double[] n = turn == null ? f.n : apply(turn, f.n);
        // Non-quads are fanned into triangles, each sent as a quad with its last corner doubled.
        int quads = poly.size() == 4 ? 1 : poly.size() - 2;
        for (int q = 0; q < quads; q++) {
            double[][] corners = poly.size() == 4
                    ? new double[][]{poly.get(0), poly.get(1), poly.get(2), poly.get(3)}
                    : new double[][]{poly.get(0), poly.get(q + 1), poly.get(q + 2), poly.get(q + 2)};
            double[][] p = new double[4][];
            float[][] uv = new float[4][];
            for (int k = 0; k < 4; k++) {
                p[k] = place(new double[]{corners[k][0], corners[k][1], corners[k][2]}, pivot, to, turn);
                uv[k] = new float[]{(float) corners[k][3], (float) corners[k][4]};
            }
            out.quad(p, uv, n, f.part, true);
        }
    }

    /**
     * <p>Clips a polygon of {x, y, z, u, v} corners against the plane y = at, keeping the part below it or above it.</p>
     */
    private static List<double[]> clip(final List<double[]> poly, final double at, final boolean below) {
        if (poly.isEmpty()) return poly;
        List<double[]> out = new ArrayList<>(poly.size() + 2);
        double[] prev = poly.get(poly.size() - 1);
        for (double[] cur : poly) {
            // A single-plane polygon clip, where corners within 1e-9 of the plane count as inside.
            // With prev y 0, cur y 10, at 4 and below, dp is 4 and dc is -6. That gives t = 0.4
            // and a new corner at y 4 with its UV blended the same way.
            double dp = below ? at - prev[1] : prev[1] - at;
            double dc = below ? at - cur[1] : cur[1] - at;
            boolean pin = dp >= -1.0e-9;
            boolean cin = dc >= -1.0e-9;
            if (pin != cin) {
                double t = dp / (dp - dc);
                double[] mix = new double[5];
                for (int i = 0; i < 5; i++) mix[i] = prev[i] + (cur[i] - prev[i]) * t;
                out.add(mix);
            }
            if (cin) out.add(cur);
            prev = cur;
        }
        return out;
    }

    /**
     * Subtracts the pivot, rotates, then adds the target position.
     */
    private static double[] place(final double[] m, final double[] pivot, final double[] to, final double[][] turn) {
        double[] d = pivot == null ? m : ShinsoBlade.sub(m, pivot);
        double[] r = turn == null ? d : apply(turn, d);
        return ShinsoBlade.add(r, to);
    }

    /**
     * <p>Rotation matrix that turns direction from onto direction to.</p>
     */
    static double[][] turnOnto(final double[] from, final double[] to) {
        double[] a = ShinsoBlade.norm(from);
        double[] b = ShinsoBlade.norm(to);
        double c = ShinsoBlade.dot(a, b);
        double[] v = ShinsoBlade.cross(a, b);
        double s = ShinsoBlade.len(v);
        if (s < 1.0e-9) {
            if (c > 0) return new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
            double[] p = ShinsoBlade.norm(
                    ShinsoBlade.cross(a, Math.abs(a[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}));
            return new double[][]{
                    {2 * p[0] * p[0] - 1, 2 * p[0] * p[1], 2 * p[0] * p[2]},
                    {2 * p[1] * p[0], 2 * p[1] * p[1] - 1, 2 * p[1] * p[2]},
                    {2 * p[2] * p[0], 2 * p[2] * p[1], 2 * p[2] * p[2] - 1}
            };
        }
        double[] k = ShinsoBlade.mul(v, 1.0 / s);
        // atan2 of sine and cosine keeps the angle exact near 0 and π.
        double ang = Math.atan2(s, c);
        double cs = Math.cos(ang);
        double sn = Math.sin(ang);
        double t = 1 - cs;
        return new double[][]{
                {cs + k[0] * k[0] * t, k[0] * k[1] * t - k[2] * sn, k[0] * k[2] * t + k[1] * sn},
                {k[1] * k[0] * t + k[2] * sn, cs + k[1] * k[1] * t, k[1] * k[2] * t - k[0] * sn},
                {k[2] * k[0] * t - k[1] * sn, k[2] * k[1] * t + k[0] * sn, cs + k[2] * k[2] * t}
        };
    }

    /**
     * Multiplies a row-major 3x3 matrix by a vector.
     */
    static double[] apply(final double[][] m, final double[] v) {
        return new double[]{
                m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }
}
