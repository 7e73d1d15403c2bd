package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Piece builders and mirror pairing shared by the lab arenas. Pieces dedupe
 * by cell, so overlapping puts place a cell once.
 */
final class LabPieces {
    private LabPieces() {}

    /** A piece-local block; {@code st} null means no state. */
    record B(int x, int y, int z, String b, String st) {}

    @FunctionalInterface
    interface Put {
        void at(double x, double y, double z, String b, String st);
    }

    /** Collects deduped pieces; the first put to a cell wins. */
    static final class Pieces {
        final List<B> out = new ArrayList<>();
        private final Set<Long> seen = new HashSet<>();

        void put(double x, double y, double z, String b, String st) {
            // Coordinates are rounded to cells before dedupe. Later puts to a taken cell are
            // dropped, even with a different block.
            int ix = LabJs.round(x), iy = LabJs.round(y), iz = LabJs.round(z);
            if (seen.add(ArenaContext.key(ix, iy, iz)))
                out.add(new B(ix, iy, iz, b, st));
        }

        void put(double x, double y, double z, String b) { put(x, y, z, b, null); }

        /** A log run from one point to another, with axis= taken from the dominant direction. */
        void log(double[] from, double[] to, String block, double density) {
            // Takes n+1 samples from t=0 to t=1. Since n≥1, from==to still divides safely and
            // places one cell. A 5-long run at density 1 gives n=6, so 7 samples.
            int n = (int) Math.ceil(Math.max(Math.abs(to[0] - from[0]),
                    Math.max(Math.abs(to[1] - from[1]), Math.abs(to[2] - from[2]))) * density) + 1;
            String st = "axis=" + axisOf(to[0] - from[0], to[1] - from[1], to[2] - from[2]);
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                put(from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t,
                        from[2] + (to[2] - from[2]) * t, block, st);
            }
        }
    }

    /** Log axis from the dominant extent direction. */
    static String axisOf(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Ties go to y, then x wins over z; a zero vector gives y.
        return ay >= ax && ay >= az ? "y" : ax >= az ? "x" : "z";
    }

    /** Places the piece and its point-mirrored copy as two props. */
    static void pair(ArenaContext ctx, String id, String label,
                     int cx, int cz, List<B> list) {
        pair(ctx, id, label, cx, cz, list, null);
    }

    static void pair(ArenaContext ctx, String id, String label,
                     int cx, int cz, List<B> list, UnaryOperator<String> flip) {
        ctx.prop(id + "a", label + " a", () -> {
            for (B c : list)
                ctx.set(cx + c.x(), c.y(), cz + c.z(), c.b(),
                        c.st() != null ? ArenaContext.Data.st(c.st()) : null);
        });
        ctx.prop(id + "b", label + " b", () -> {
            for (B c : list) {
                // Without flip the state is copied as is, so facings point the same way in both
                // copies.
                String st = c.st() == null ? null : flip == null ? c.st() : flip.apply(c.st());
                // Mirrors through (-0.5, -0.5) in x/z with y unchanged: cell 0 maps to -1 and cell
                // 5 maps to -6.
                ctx.set(-1 - cx - c.x(), c.y(), -1 - cz - c.z(), c.b(),
                        st != null ? ArenaContext.Data.st(st) : null);
            }
        });
    }

    /** Swaps north/south and east/west in a facing= state for the mirrored copy. */
    static String flipFacing(String st) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("facing=(\\w+)").matcher(st);
        if (!m.find()) return st;
        java.util.Map<String, String> to = java.util.Map.of(
                "north", "south", "south", "north", "east", "west", "west", "east");
        // Only the first facing= is changed. Values other than the four compass names, such as up,
        // become "undefined".
        String f = to.getOrDefault(m.group(1), "undefined");
        return st.substring(0, m.start()) + "facing=" + f + st.substring(m.end());
    }
}
