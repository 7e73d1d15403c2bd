package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;

/**
 * An arena's floor outline as a set of polygon loops in plan coordinates, with a rasterised
 * inside mask and the loop edges as segments.
 */
public final class ArenaOutline {
    private final List<double[][]> loops;
    private final List<Segment> segments;

    private final int x0, z0, w, d;
    private final boolean[] mask;


    /** One loop edge as a plan segment. */
    public record Segment(double x0, double z0, double x1, double z1) {
        public double length() {
            return Math.hypot(x1 - x0, z1 - z0);
        }
    }

    /** Loops of {x, z} points. */
    public ArenaOutline(List<double[][]> loops) {
        this.loops = List.copyOf(loops);
        List<Segment> segs = new ArrayList<>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (double[][] loop : loops)
            for (int a = 0; a < loop.length; a++) {
                double[] p = loop[a], q = loop[(a + 1) % loop.length];
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minZ = Math.min(minZ, p[1]);
                maxZ = Math.max(maxZ, p[1]);
                // Degenerate edges under 0.001 are dropped, but their points still widen the
                // bounds.
                if (Math.hypot(q[0] - p[0], q[1] - p[1]) >= 0.001)
                    segs.add(new Segment(p[0], p[1], q[0], q[1]));
            }
        this.segments = List.copyOf(segs);
        // Bounds snap outward to whole cells. x from -3.2 to 5.7 gives x0 = -4 and w = 10.
        this.x0 = (int) Math.floor(minX);
        this.z0 = (int) Math.floor(minZ);
        this.w = (int) Math.ceil(maxX) - x0;
        this.d = (int) Math.ceil(maxZ) - z0;
        this.mask = new boolean[w * d];
        for (int i = 0; i < w; i++)
            for (int j = 0; j < d; j++) {
                double px = x0 + i + 0.5, pz = z0 + j + 0.5;
                boolean in = false;
                for (double[][] loop : loops)
                    for (int a = 0, b = loop.length - 1; a < loop.length; b = a++) {
                        double xa = loop[a][0], za = loop[a][1], xb = loop[b][0], zb = loop[b][1];
                        // even-odd ray crossing test at the cell centre
                        if ((za > pz) != (zb > pz) && px < xa + (pz - za) * (xb - xa) / (zb - za)) in = !in;
                    }
                // Column-major by x: cell (i, j) sits at i·d + j.
                mask[i * d + j] = in;
            }
    }

    public List<double[][]> loops() {
        return loops;
    }

    public List<Segment> segments() {
        return segments;
    }

    public int minX() {
        return x0;
    }

    public int minZ() {
        return z0;
    }

    public int maxX() {
        // Inclusive last cell.
        return x0 + w - 1;
    }

    public int maxZ() {
        return z0 + d - 1;
    }

    /** Whether the block column is inside the outline. */
    public boolean inside(int x, int z) {
        int i = x - x0, j = z - z0;
        return i >= 0 && j >= 0 && i < w && j < d && mask[i * d + j];
    }

    public boolean inside(double x, double z) {
        // Floors, so -0.5 falls in column -1.
        return inside((int) Math.floor(x), (int) Math.floor(z));
    }

    /** An outside column with an inside neighbour, diagonals included. */
    public boolean barrierColumn(int x, int z) {
        if (inside(x, z)) return false;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if ((dx != 0 || dz != 0) && inside(x + dx, z + dz)) return true;
        return false;
    }

    /** {px, pz, distance}: the nearest point on any segment to the given plan position. */
    public double[] nearest(double x, double z) {
        // With no segments the input point comes back with distance Double.MAX_VALUE.
        double bx = x, bz = z, best = Double.MAX_VALUE;
        for (Segment s : segments) {
            double dx = s.x1() - s.x0(), dz = s.z1() - s.z0();
            double len2 = dx * dx + dz * dz;
            // The projection is clamped to the segment, so the result never lies past an endpoint.
            double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, ((x - s.x0()) * dx + (z - s.z0()) * dz) / len2));
            double px = s.x0() + dx * t, pz = s.z0() + dz * t;
            double dist = Math.hypot(x - px, z - pz);
            if (dist < best) {
                best = dist;
                bx = px;
                bz = pz;
            }
        }
        return new double[]{bx, bz, best};
    }

    /** Number of inside columns. */
    public int insideCount() {
        int n = 0;
        for (boolean b : mask) if (b) n++;
        return n;
    }
}
