package net.mcreator.bleachcraft.block.furniture;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/**
 * Tile layouts for floor areas: {@link #options} offers the layouts of one or
 * two floor blocks whose tiles exactly cover the given cells.
 */
public final class TilePatterns {

    private TilePatterns() {
    }

    /** A grid cell in x/z coordinates. */
    public record Cell(int x, int z) implements Comparable<Cell> {

        @Override
        public int compareTo(Cell o) {
            // The same x-then-z order as the grid's sorted keys.
            return x != o.x ? Integer.compare(x, o.x) : Integer.compare(z, o.z);
        }
    }

    /** A placed tile: which floor, and how many cells it spans per side. */
    public record Tile(String block, int n) {
    }

    /** Where a cell sits on its tile: the tile size and the cell's offset from the tile's corner. */
    public record Laid(int n, int ox, int oz) {
    }

    /** One offered layout with its per-cell tiles and laying. */
    public record Option(String kind, String label, int n, int cut, double big, Map<Cell, Tile> assign,
                         Map<Cell, Laid> laid) {
    }

    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Every connected run of the same tile lays one grid, aligned to the
     * run's minimum corner.
     */
    public static Map<Cell, Laid> lay(Map<Cell, Tile> cells) {
        Map<Cell, Laid> out = new HashMap<>(cells.size() * 2);
        Set<Cell> seen = new HashSet<>(cells.size() * 2);
        for (Cell start : cells.keySet()) {
            if (seen.contains(start)) {
                continue;
            }
            Tile t = cells.get(start);
            List<Cell> run = new ArrayList<>();
            ArrayDeque<Cell> q = new ArrayDeque<>();
            q.add(start);
            seen.add(start);
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            while (!q.isEmpty()) {
                Cell c = q.poll();
                run.add(c);
                minX = Math.min(minX, c.x());
                minZ = Math.min(minZ, c.z());
                for (int[] s : STEPS) {
                    Cell k = new Cell(c.x() + s[0], c.z() + s[1]);
                    // Tiles compare by block and size, so same-size runs in different floors stay
                    // apart; a cell missing from the map gives null and ends the run.
                    if (!seen.contains(k) && t.equals(cells.get(k))) {
                        seen.add(k);
                        q.add(k);
                    }
                }
            }
            int n = t.n();
            for (Cell c : run) {
                // Offsets run 0 to n-1 from the run's minimum corner, which need not be a cell of
                // the run; e.g. n = 2, x = 5, minX = 2 gives ox 1.
                out.put(c, new Laid(n, Math.floorMod(c.x() - minX, n), Math.floorMod(c.z() - minZ, n)));
            }
        }
        return out;
    }

    /** A tile instance identified by its corner cell. */
    private record TileKey(Tile tile, int tx, int tz) {
    }

    /** Number of tile instances the laying does not fully cover; 0 means every tile is whole. */
    public static int cut(Map<Cell, Tile> assign, Map<Cell, Laid> laid) {
        Map<TileKey, Integer> parts = new HashMap<>();
        for (Map.Entry<Cell, Laid> e : laid.entrySet()) {
            Cell c = e.getKey();
            Laid l = e.getValue();
            // Cells of one tile share its corner, found by stepping back by the offsets; the count
            // per corner is the number of that tile's cells laid.
            parts.merge(new TileKey(assign.get(c), c.x() - l.ox(), c.z() - l.oz()), 1, Integer::sum);
        }
        int bad = 0;
        for (Map.Entry<TileKey, Integer> p : parts.entrySet()) {
            // E.g. a 3x3 tile with only 6 of its cells laid counts as cut.
            if (p.getValue() < p.getKey().tile().n() * p.getKey().tile().n()) {
                bad++;
            }
        }
        return bad;
    }

    /** Drops the namespace and common id parts for labels. */
    public static String shortName(String fullId) {
        // Without a colon indexOf gives -1 and the whole id is kept.
        return fullId.substring(fullId.indexOf(':') + 1)
                .replace("las_noches_", "")
                .replace("_floor", "")
                .replace("_ceiling_tile", "")
                .replace('_', ' ');
    }

    private record Candidate(String kind, String label, int n, IntUnaryOperator code) {
    }

    private record Fit(Candidate c, double big) {
        /** Higher share of big tiles first, then the order of {@link #KINDS}. */
        int compareRank(Fit o) {
            // The larger share of big tiles ranks first.
            if (big != o.big) {
                return Double.compare(o.big, big);
            }
            return Integer.compare(KINDS.indexOf(c.kind()), KINDS.indexOf(o.c.kind()));
        }
    }

    // Tie-break order of the pattern kinds.
    static final List<String> KINDS = List.of(
            "uniform", "mix", "seam", "fill", "border", "rug", "checker", "stripes");

    public static final int MAX_OFFERS = 14;
    /** Tile size range. */
    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 6;

    /** Most mixed-band layouts offered. */
    public static final int MIXES = 3;

    /**
     * Offers the layouts of the top and edge floor whose tiles exactly cover
     * the given cells.
     */
    public static List<Option> options(Collection<Cell> input, String topBlock, String edgeBlock) {
        List<Option> out = new ArrayList<>();
        // Grid needs at least one cell for its bounds.
        if (input.isEmpty()) {
            return out;
        }
        Grid g = new Grid(input);
        int size = g.size;
        String top = shortName(topBlock);
        String edge = shortName(edgeBlock);
        // With one floor for top and edge, E is 0, so edge codes equal top codes and the two-floor
        // patterns lay only the top floor.
        int E = edgeBlock.equals(topBlock) ? 0 : 1;
        Offers off = new Offers();

        /* Uniform layouts of the top floor at every size. */
        boolean[] uniform = new boolean[MAX_SIZE + 1];
        for (int n = MIN_SIZE; n <= MAX_SIZE; n++) {
            final int u = n;
            // True when the whole area lays exactly in n x n tiles; those sizes skip the seam and
            // fill layouts.
            uniform[n] = offer(g, off, new Candidate(
                    "uniform", top + " " + n + "x" + n, n, idx -> u));
        }
        // interior cells are the ones off the frame
        boolean[] ring = g.ring();
        boolean hasInterior = false;
        for (boolean r : ring) {
            hasInterior |= !r;
        }

        /* Frame + field: a 1x1 border in either floor around a field of the
           top floor. */
        if (hasInterior) {
            for (String f : new String[]{edgeBlock, topBlock}) {
                int fe = f.equals(topBlock) ? 0 : E;
                // Bit 3 picks the floor; low bits 1 make the frame 1x1.
                int inf = (fe << 3) | 1;
                for (int n = MIN_SIZE; n <= MAX_SIZE; n++) {
                    // A 1x1 top-floor frame around a 1x1 top field is just the uniform 1x1 layout.
                    if (n == MIN_SIZE && f.equals(topBlock)) {
                        continue;
                    }
                    final int fn = n;
                    offer(g, off, new Candidate("border",
                            shortName(f) + " border, " + top + " " + n + "x" + n + " field", n,
                            idx -> ring[idx] ? inf : fn));
                }
            }
        }

        /* Whether the cells fill their bounding rectangle. */
        int x0 = g.x0;
        int z0 = g.z0;
        int x1 = g.x1;
        int z1 = g.z1;
        // The long cast keeps the area from overflowing; the cells are distinct and inside the
        // bounds, so equal counts mean no holes.
        boolean rectangle = size == (long) (x1 - x0) * (z1 - z0);

        /* Centred fields split by a one-cell seam, offered when the field
           covers at least 60% of the cells. */
        boolean[] plus = new boolean[MAX_SIZE + 1];
        if (rectangle) {
            for (int n = 2; n <= MAX_SIZE; n++) {
                if (uniform[n]) {
                    continue;
                }
                Axis ax = axis(x1 - x0, n);
                Axis az = axis(z1 - z0, n);
                // At least one axis must need a seam; a plain centred field is left to the fill
                // layouts.
                if (ax == null || az == null || !(ax.seamed || az.seamed)) {
                    continue;
                }
                int fieldCells = 0;
                for (int i = 0; i < size; i++) {
                    if (ax.field[g.xs[i] - x0] && az.field[g.zs[i] - z0]) {
                        fieldCells++;
                    }
                }
                // E.g. 9 x 9 cells at n = 2: each axis has 8 field positions, so 64 of 81 cells
                // (79%) and the layout is offered.
                if (fieldCells < 0.60 * size) {
                    continue;
                }
                double cov = (double) fieldCells / size;
                plus[n] = true;
                // the seam and the cells outside the field are 1x1 tiles of either floor
                for (String f : new String[]{edgeBlock, topBlock}) {
                    int fe = f.equals(topBlock) ? 0 : E;
                    int inf = (fe << 3) | 1;
                    final int fn = n;
                    offer(g, off, new Candidate("seam",
                            top + " " + n + "x" + n + " (" + (long) Math.rint(cov * 100) + "%), centre seam in "
                                    + shortName(f) + " 1x1", n,
                            idx -> (ax.field[g.xs[idx] - x0] && az.field[g.zs[idx] - z0]) ? fn : inf));
                }
            }
        }

        /* Fill + edges: the best exact n x n fill covering at least 60% of
           the cells, edges in the largest tile size that stays exact. */
        for (int n = 2; n <= MAX_SIZE; n++) {
            if (uniform[n] || plus[n]) {
                continue;
            }
            boolean[] fill = g.fill(n);
            if (fill == null) {
                continue;
            }
            int coverCount = 0;
            for (boolean b : fill) {
                if (b) {
                    coverCount++;
                }
            }
            if (coverCount < 0.60 * size) {
                continue;
            }
            double cov = (double) coverCount / size;
            final int fn = n;
            for (String f : new String[]{edgeBlock, topBlock}) {
                int fe = f.equals(topBlock) ? 0 : E;
                // 1x1 edges always lay: they are never flooded and fill() already checked the fill
                // alone, so e falls back to 1.
                int e = 1;
                // Largest edge size first; the first exact one is kept.
                for (int k = MAX_SIZE; k >= 2; k--) {
                    if (k == n && f.equals(topBlock)) {
                        continue; // uniform, not an edge
                    }
                    int kk = k;
                    if (g.exact(g.codes(idx -> fill[idx] ? fn : ((fe << 3) | kk)))) {
                        e = k;
                        break;
                    }
                }
                int edgeCode = (fe << 3) | e;
                offer(g, off, new Candidate("fill",
                        top + " " + n + "x" + n + " (" + (long) Math.rint(cov * 100) + "%), edges in "
                                + shortName(f) + " " + e + "x" + e, n, idx -> fill[idx] ? fn : edgeCode));
            }
        }

        /* Mixed bands of two tile sizes, in both directions. */
        if (rectangle) {
            for (int depth = MAX_SIZE; depth >= 3; depth--) {
                for (int narrow = depth - 1; narrow >= 2; narrow--) {
                    // East-west bands span the x extent, one band width per z line.
                    int[] eastWest = bands(z1 - z0, x1 - x0, depth, narrow);
                    if (eastWest != null) {
                        offer(g, off, new Candidate("mix",
                                top + " " + depth + "x" + depth + " + " + narrow + "x" + narrow
                                        + " bands (east-west)", depth, idx -> eastWest[g.zs[idx] - z0]));
                    }
                    int[] northSouth = bands(x1 - x0, z1 - z0, depth, narrow);
                    if (northSouth != null) {
                        offer(g, off, new Candidate("mix",
                                top + " " + depth + "x" + depth + " + " + narrow + "x" + narrow
                                        + " bands (north-south)", depth, idx -> northSouth[g.xs[idx] - x0]));
                    }
                }
            }
        }

        /* Two-floor patterns for rectangles: rugs, checkers and stripes. */
        if (rectangle) {
            /* Rugs of the edge floor inside a margin of 1 to 3 cells. */
            for (int m = 1; m <= 3; m++) {
                int ix0 = x0 + m;
                int ix1 = x1 - m;
                int iz0 = z0 + m;
                int iz1 = z1 - m;
                // The rug needs an inner area of at least 4 cells; the long cast avoids overflow.
                if ((long) Math.max(0, ix1 - ix0) * Math.max(0, iz1 - iz0) < 4) {
                    continue;
                }
                for (int st = MIN_SIZE; st <= MAX_SIZE; st++) {
                    for (int rn = MIN_SIZE; rn <= MAX_SIZE; rn++) {
                        final int fs = st;
                        final int rug = (E << 3) | rn;
                        offer(g, off, new Candidate("rug",
                                edge + " " + rn + "x" + rn + " rug, margin " + m
                                        + ", in " + top + " " + st + "x" + st, rn,
                                idx -> {
                                    int x = g.xs[idx];
                                    int z = g.zs[idx];
                                    return (x >= ix0 && x < ix1 && z >= iz0 && z < iz1) ? rug : fs;
                                }));
                    }
                }
            }
            // checker and stripes at every size
            for (int n = 2; n <= MAX_SIZE; n++) {
                final int fn = n;
                offer(g, off, new Candidate("checker", top + " / " + edge + " checker " + n + "x" + n, n,
                        idx -> (((g.xs[idx] - x0) / fn + (g.zs[idx] - z0) / fn) % 2 == 0 ? 0 : E) << 3 | fn));
                // stripes in both directions
                offer(g, off, new Candidate("stripes", top + " / " + edge + " bands " + n + " deep (east-west)", n,
                        idx -> ((g.zs[idx] - z0) / fn % 2 == 0 ? 0 : E) << 3 | fn));
                offer(g, off, new Candidate("stripes", top + " / " + edge + " bands " + n + " wide (north-south)", n,
                        idx -> ((g.xs[idx] - x0) / fn % 2 == 0 ? 0 : E) << 3 | fn));
            }
        }

        List<Fit> chosen = new ArrayList<>();
        // per size: the best layout, plus the best one of a different kind
        for (int n = MAX_SIZE; n >= 2; n--) {
            List<Fit> front = new ArrayList<>();
            for (Fit fit : off.exact) {
                // Mixed bands are picked separately below.
                if (fit.c.n() == n && !fit.c.kind().equals("mix")) {
                    front.add(fit);
                }
            }
            if (front.isEmpty()) {
                continue;
            }
            // A stable sort: equal ranks keep their offer order.
            front.sort(Fit::compareRank);
            Fit crown = front.get(0);
            chosen.add(crown);
            // Falls back to the runner-up when every entry shares the crown's kind.
            Fit alt = front.size() > 1 ? front.get(1) : null;
            for (int j = 1; j < front.size(); j++) {
                if (!front.get(j).c.kind().equals(crown.c.kind())) {
                    alt = front.get(j);
                    break;
                }
            }
            if (alt != null) {
                chosen.add(alt);
            }
        }
        /* The first few mixed layouts. */
        int mixes = 0;
        for (Fit fit : off.exact) {
            // Post-increment: only the first MIXES mixed layouts in offer order are taken.
            if (fit.c.kind().equals("mix") && mixes++ < MIXES) {
                chosen.add(fit);
            }
        }
        // the uniform 1x1 layout
        for (Fit fit : off.exact) {
            // Size 1 is outside the per-size loop, so the uniform 1x1 layout comes last.
            if (fit.c.kind().equals("uniform") && fit.c.n() == 1) {
                chosen.add(fit);
            }
        }
        // tile per code: low bits the size, bit 3 the edge floor
        Tile[] byCode = new Tile[16];
        for (int n = MIN_SIZE; n <= MAX_SIZE; n++) {
            byCode[n] = new Tile(topBlock, n);
            byCode[8 | n] = new Tile(edgeBlock, n);
        }
        for (Fit fit : chosen) {
            Candidate c = fit.c;
            // Cloned because codes() returns the shared scratch buffer, which the next call
            // overwrites.
            byte[] code = g.codes(c.code).clone();
            byte[] laid = g.lay(code);
            // cut is 0 since only layouts that passed exact are collected.
            out.add(new Option(c.kind, c.label, c.n, 0, fit.big,
                    new Assign(g, code, byCode), new LaidMap(g, code, laid)));
        }
        return out;
    }

    /** Checks a candidate and collects it if its layout is exact and new; true if exact. */
    private static boolean offer(Grid g, Offers off, Candidate candidate) {
        // A repeated kind and label returns false without any check, even if the first one was
        // exact.
        if (!off.seen.add(candidate.kind + "\0" + candidate.label)) {
            return false;
        }
        byte[] code = g.codes(candidate.code);
        if (!g.exact(code)) {
            return false;
        }
        // hash buckets, full equality inside
        List<byte[]> bucket = off.layouts.computeIfAbsent(Arrays.hashCode(code), key -> new ArrayList<>());
        for (byte[] seen : bucket) {
            if (Arrays.equals(seen, code)) {
                return true;
            }
        }
        // Stored as a copy: code is the shared scratch buffer.
        bucket.add(code.clone());
        int on = 0;
        for (byte c : code) {
            // big is the share of cells in tiles larger than 1x1, in either floor.
            if ((c & 7) > 1) {
                on++;
            }
        }
        off.exact.add(new Fit(candidate, (double) on / g.size));
        return true;
    }

    /** The exact candidates collected so far. */
    private static final class Offers {
        final List<Fit> exact = new ArrayList<>();
        /** kind and label of every candidate already tried */
        final Set<String> seen = new HashSet<>();
        /** layouts already collected, bucketed by hash */
        final Map<Integer, List<byte[]>> layouts = new HashMap<>();
    }

    /** Which positions along one axis belong to the field, and whether a seam splits it. */
    private record Axis(boolean[] field, boolean seamed) {
    }

    @FunctionalInterface
    public interface CellSink {
        void accept(int x, int z, Tile tile, int n, int ox, int oz);
    }

    /**
     * Field positions along an axis of length {@code w}: whole tiles of
     * {@code n} centred, split by a one-cell seam when the rest is odd and the
     * tile count even; null if no tile fits.
     */
    private static Axis axis(int w, int n) {
        // E.g. w = 9, n = 2: 4 tiles, rest 1, field 0-3, seam at 4, field 5-8. For w = 7, n = 2
        // the 3 tiles give no seam: field 0-5, position 6 outside.
        int cells = w / n;
        int rest = w % n;
        if (cells == 0) {
            return null;
        }
        boolean[] field = new boolean[w];
        if (rest % 2 == 1 && cells % 2 == 0) {
            // The seam takes one cell of the odd rest; the even remainder splits into equal
            // margins, e.g. rest 3 leaves 1 on each side.
            int lo = (rest - 1) / 2;
            int mid = (cells / 2) * n;
            for (int i = 0; i < w; i++) {
                field[i] = (i >= lo && i < lo + mid) || (i >= lo + mid + 1 && i < lo + 2 * mid + 1);
            }
            return new Axis(field, true);
        }
        int lo = rest / 2;
        for (int i = 0; i < w; i++) {
            field[i] = i >= lo && i < lo + cells * n;
        }
        return new Axis(field, false);
    }

    /**
     * Bands of widths n1 and n2 filling a strip of the given length, as the
     * band width per line — null if the strip cannot be split that way.
     */
    private static int[] bands(int length, int across, int n1, int n2) {
        // both widths must divide the other side; n1 alone must not fill the length
        if (across % n1 != 0 || across % n2 != 0 || length % n1 == 0) {
            return null;
        }
        int c1 = 0;
        int c2 = 0;
        // Most n1 bands first; the first split is kept unless a later one has an even count. E.g.
        // length 10, n1 = 4, n2 = 3: a = 2 leaves 2, a = 1 leaves 6, b = 2, laid as 3, 4, 3.
        for (int a = length / n1; a >= 1; a--) {
            int rest = length - a * n1;
            if (rest >= n2 && rest % n2 == 0) {
                int b = rest / n2;
                if (c1 == 0) {
                    c1 = a;
                    c2 = b;
                }
                // prefer a split with an even count, which lays symmetrically
                if ((b % 2 == 0) || (a % 2 == 0)) {
                    c1 = a;
                    c2 = b;
                    break;
                }
            }
        }
        if (c1 == 0) {
            return null;
        }
        List<Integer> bands = new ArrayList<>();
        // n1 bands in the middle, n2 bands split around them
        if (c2 % 2 == 0) {
            repeat(bands, n2, c2 / 2);
            repeat(bands, n1, c1);
            repeat(bands, n2, c2 / 2);
        } else if (c1 % 2 == 0) {
            // n1 bands split around the n2 bands
            repeat(bands, n1, c1 / 2);
            repeat(bands, n2, c2);
            repeat(bands, n1, c1 / 2);
        } else {
            // Both counts odd: the extra n2 band goes after the n1 bands.
            repeat(bands, n2, c2 / 2);
            repeat(bands, n1, c1);
            repeat(bands, n2, c2 - c2 / 2);
        }
        int[] out = new int[length];
        int i = 0;
        for (int width : bands) {
            for (int j = 0; j < width; j++) {
                // Each line holds its band width, which is also the top-floor code for that size.
                out[i++] = width;
            }
        }
        return out;
    }

    private static void repeat(List<Integer> bands, int width, int times) {
        for (int j = 0; j < times; j++) {
            bands.add(width);
        }
    }

    /** Enumerates an option's cells as (x, z, tile, n, ox, oz). */
    public static void cells(Option o, CellSink sink) {
        // options of this class: read straight from their code grid
        if (o.assign() instanceof Assign a && o.laid() instanceof LaidMap l && a.g == l.g) {
            Grid g = a.g;
            for (int i = 0; i < g.size; i++) {
                if (a.code[i] == 0) {
                    continue;
                }
                // Low three bits are the size; the laying byte unpacks as ox << 3 | oz.
                int n = a.code[i] & 7;
                sink.accept(g.xs[i], g.zs[i], a.tiles[a.code[i]], n,
                        (l.laid[i] >> 3) & 7, l.laid[i] & 7);
            }
            return;
        }
        // other maps: entry by entry
        for (Map.Entry<Cell, Laid> e : o.laid().entrySet()) {
            Cell c = e.getKey();
            Laid l = e.getValue();
            sink.accept(c.x(), c.z(), o.assign().get(c), l.n(), l.ox(), l.oz());
        }
    }

    /** One entry per tile of an option: ({@code block}, corner x, corner z, n). */
    public static List<Object[]> tiles(Option o) {
        List<Object[]> out = new ArrayList<>();
        if (o.assign() instanceof Assign && o.laid() instanceof LaidMap) {
            cells(o, (x, z, tile, n, ox, oz) -> {
                // Only a tile's corner cell has offsets 0, 0, so each tile is listed once; every
                // 1x1 cell is its own corner.
                if (ox == 0 && oz == 0) {
                    out.add(new Object[]{tile.block(), x, z, n});
                }
            });
            return out;
        }
        Set<TileKey> seen = new HashSet<>();
        for (Map.Entry<Cell, Laid> e : o.laid().entrySet()) {
            Cell c = e.getKey();
            Laid l = e.getValue();
            TileKey t = new TileKey(o.assign().get(c), c.x() - l.ox(), c.z() - l.oz());
            if (seen.add(t)) {
                out.add(new Object[]{t.tile().block(), t.tx(), t.tz(), l.n()});
            }
        }
        return out;
    }

    private static final class Grid {
        final int size;
        final int x0, z0, x1, z1;
        final long[] keys;
        final int[] xs;
        final int[] zs;
        final int[] east;
        final int[] west;
        final int[] south;
        final int[] north;
        private final int[] seen;
        private final int[] checked;
        private final int[] stack;
        private final int[] field;
        private final byte[] buffer;
        private int epoch;

        Grid(Collection<Cell> input) {
            long[] in = new long[input.size()];
            int i = 0;
            for (Cell c : input) {
                in[i++] = key(c.x(), c.z());
            }
            // sort and dedupe in place
            Arrays.sort(in);
            int uniq = 0;
            for (int j = 0; j < in.length; j++) {
                if (j == 0 || in[j] != in[j - 1]) {
                    in[uniq++] = in[j];
                }
            }
            // Copies only when duplicates were dropped; size counts distinct cells.
            this.keys = uniq == in.length ? in : Arrays.copyOf(in, uniq);
            this.size = uniq;
            xs = new int[uniq];
            zs = new int[uniq];
            int mnx = Integer.MAX_VALUE;
            int mnz = Integer.MAX_VALUE;
            int mxx = Integer.MIN_VALUE;
            int mxz = Integer.MIN_VALUE;
            for (int j = 0; j < uniq; j++) {
                xs[j] = (int) (keys[j] >> 32);
                // The cast binds before the xor, so this undoes key's sign flip on the low 32
                // bits.
                zs[j] = (int) keys[j] ^ Integer.MIN_VALUE;
                mnx = Math.min(mnx, xs[j]);
                mnz = Math.min(mnz, zs[j]);
                // Upper bounds are exclusive, so x1 - x0 is the width in cells.
                mxx = Math.max(mxx, xs[j] + 1);
                mxz = Math.max(mxz, zs[j] + 1);
            }
            x0 = mnx;
            z0 = mnz;
            x1 = mxx;
            z1 = mxz;
            east = new int[uniq];
            west = new int[uniq];
            south = new int[uniq];
            north = new int[uniq];
            for (int j = 0; j < uniq; j++) {
                // Keys sort by x then z, so the cell one step south, if present, sits right after
                // this one and the cell north right before it; east and west need a search.
                south[j] = j + 1 < uniq && keys[j + 1] == key(xs[j], zs[j] + 1) ? j + 1 : -1;
                north[j] = j > 0 && keys[j - 1] == key(xs[j], zs[j] - 1) ? j - 1 : -1;
                east[j] = index(xs[j] + 1, zs[j]);
                west[j] = index(xs[j] - 1, zs[j]);
            }
            seen = new int[uniq];
            checked = new int[uniq];
            stack = new int[uniq];
            field = new int[uniq];
            buffer = new byte[uniq];
        }

        static long key(int x, int z) {
            // Flipping z's sign bit makes its unsigned low half sort like a signed int, so sorted
            // keys order cells by x, then z, as Cell.compareTo does; e.g. z = -1 packs to
            // 0x7FFFFFFF and z = 0 to 0x80000000.
            return ((long) x << 32) | ((z ^ Integer.MIN_VALUE) & 0xFFFFFFFFL);
        }

        int index(int x, int z) {
            int at = Arrays.binarySearch(keys, key(x, z));
            return at < 0 ? -1 : at;
        }

        Cell cell(int i) {
            return new Cell(xs[i], zs[i]);
        }

        /** Scratch codes from a per-cell rule — valid until the next call. */
        byte[] codes(IntUnaryOperator f) {
            for (int i = 0; i < size; i++) {
                buffer[i] = (byte) f.applyAsInt(i);
            }
            return buffer;
        }

        /** Cells missing any of their eight neighbours — the frame. */
        boolean[] ring() {
            boolean[] r = new boolean[size];
            for (int i = 0; i < size; i++) {
                // Short-circuiting rejects a missing east or west neighbour before its index is
                // used for the diagonal checks.
                r[i] = east[i] < 0 || west[i] < 0 || south[i] < 0 || north[i] < 0
                        || north[east[i]] < 0 || south[east[i]] < 0
                        || north[west[i]] < 0 || south[west[i]] < 0;
            }
            return r;
        }

        /**
         * True if the n x n tile whose corner lies {@code ox} cells west and
         * {@code oz} cells north of cell {@code c} is all code {@code cd}.
         * Each corner is checked once per epoch.
         */
        private boolean squareFrom(byte[] code, int c, int cd, int n, int ox, int oz) {
            int o = c;
            // Walks back to the tile's corner through cells of the same code; a gap or another
            // code on the way means the cell's tile is not whole.
            for (int k = 0; k < ox; k++) {
                if ((o = west[o]) < 0 || code[o] != cd) {
                    return false;
                }
            }
            for (int k = 0; k < oz; k++) {
                if ((o = north[o]) < 0 || code[o] != cd) {
                    return false;
                }
            }
            // A corner already marked in this epoch passed its check. A failed check ends the
            // whole exact pass, so a marked corner never needs a second look.
            if (checked[o] == epoch) {
                return true;
            }
            checked[o] = epoch;
            int r = o;
            for (int row = 0; row < n; row++) {
                if (r < 0) {
                    return false;
                }
                int q = r;
                for (int col = 0; col < n; col++) {
                    if (q < 0 || code[q] != cd) {
                        return false;
                    }
                    q = east[q];
                }
                r = south[r];
            }
            return true;
        }

        /**
         * Floods each connected field of tiles larger than 1x1 and hands it
         * (code, cell count, min x, min z) to the sink; stops once the sink
         * returns false.
         */
        private boolean fields(byte[] code, FieldSink sink) {
            for (int node = 0; node < size; node++) {
                int cd = code[node];
                // Empty cells and 1x1 tiles are never flooded, because a 1x1 tile is always whole.
                // Fields compare the full code, so one size in the two floors makes separate
                // fields.
                if ((cd & 7) <= 1 || seen[node] == epoch) {
                    continue;
                }
                int top = 0;
                int n = 0;
                int mnx = Integer.MAX_VALUE;
                int mnz = Integer.MAX_VALUE;
                stack[top++] = node;
                // Cells are marked when pushed, so each is pushed once per flood and the stack of
                // size entries cannot overflow.
                seen[node] = epoch;
                while (top > 0) {
                    int s = stack[--top];
                    field[n++] = s;
                    mnx = Math.min(mnx, xs[s]);
                    mnz = Math.min(mnz, zs[s]);
                    int e;
                    if ((e = east[s]) >= 0 && seen[e] != epoch && code[e] == cd) {
                        seen[e] = epoch;
                        stack[top++] = e;
                    }
                    if ((e = west[s]) >= 0 && seen[e] != epoch && code[e] == cd) {
                        seen[e] = epoch;
                        stack[top++] = e;
                    }
                    if ((e = south[s]) >= 0 && seen[e] != epoch && code[e] == cd) {
                        seen[e] = epoch;
                        stack[top++] = e;
                    }
                    if ((e = north[s]) >= 0 && seen[e] != epoch && code[e] == cd) {
                        seen[e] = epoch;
                        stack[top++] = e;
                    }
                }
                if (!sink.field(cd, n, mnx, mnz)) {
                    return false;
                }
            }
            return true;
        }

        @FunctionalInterface
        private interface FieldSink {
            boolean field(int cd, int n, int mnx, int mnz);
        }

        /**
         * True if every field is covered by whole tiles on a grid aligned to
         * the field's minimum corner.
         */
        boolean exact(byte[] code) {
            // Bumping the epoch voids every seen and checked mark at once, without clearing the
            // arrays; exact and lay each start their own pass.
            epoch++;
            return fields(code, (cd, count, mnx, mnz) -> {
                int n = cd & 7;
                for (int j = 0; j < count; j++) {
                    int c = field[j];
                    // Offsets from the field's minimum corner are never negative, so % is enough;
                    // e.g. n = 3 and a cell 7 east of mnx lies 1 cell east of its tile's corner.
                    if (!squareFrom(code, c, cd, n, (xs[c] - mnx) % n, (zs[c] - mnz) % n)) {
                        return false;
                    }
                }
                return true;
            });
        }

        /**
         * Each cell's offset on its tile, packed as {@code ox << 3 | oz}, from
         * the minimum corner of its field (see {@link #lay(Map)}); 1x1 cells stay 0.
         */
        byte[] lay(byte[] code) {
            byte[] out = new byte[size];
            epoch++;
            fields(code, (cd, count, mnx, mnz) -> {
                int n = cd & 7;
                for (int j = 0; j < count; j++) {
                    int c = field[j];
                    out[c] = (byte) ((((xs[c] - mnx) % n) << 3) | ((zs[c] - mnz) % n));
                }
                return true;
            });
            return out;
        }

        /**
         * The mask of aligned n x n tiles covering the most cells, then the
         * most centred, that still lays exactly; null if none.
         */
        boolean[] fill(int n) {
            int[] allDown = new int[size];
            int[] allAcross = new int[size];
            // The east neighbour (x + 1) sorts later, so walking down the indices fills it first;
            // allDown[i] is the run of cells eastward from i, capped at n.
            for (int i = size - 1; i >= 0; i--) {
                int e = east[i];
                allDown[i] = Math.min(n, 1 + (e < 0 ? 0 : allDown[e]));
            }
            // South is the next index; allAcross[i] reaches n only when i is the north-west corner
            // of a full n x n block of cells.
            for (int i = size - 1; i >= 0; i--) {
                int s = south[i];
                allAcross[i] = allDown[i] < n ? 0 : Math.min(n, 1 + (s < 0 ? 0 : allAcross[s]));
            }
            int[] vote = new int[n * n];
            for (int i = 0; i < size; i++) {
                if (allAcross[i] >= n) {
                    // Corners sharing a phase lie n apart, so their squares never overlap and one
                    // phase covers votes * n * n cells, e.g. 5 corners at n = 2 cover 20.
                    vote[((xs[i] - x0) % n) * n + ((zs[i] - z0) % n)]++;
                }
            }
            boolean[] best = null;
            long bestSize = -1;
            int bestGeo = 0;
            for (int ax = 0; ax < n; ax++) {
                for (int az = 0; az < n; az++) {
                    long ext = (long) vote[ax * n + az] * n * n;
                    // A phase covering every cell is the uniform layout, offered elsewhere; covers
                    // below the best are dropped before the costlier checks.
                    if (ext == 0 || ext == size || (best != null && ext < bestSize)) {
                        continue;
                    }
                    boolean[] core = new boolean[size];
                    int mnx = Integer.MAX_VALUE;
                    int mnz = Integer.MAX_VALUE;
                    int mxx = Integer.MIN_VALUE;
                    int mxz = Integer.MIN_VALUE;
                    for (int i = 0; i < size; i++) {
                        if (allAcross[i] < n || (xs[i] - x0) % n != ax || (zs[i] - z0) % n != az) {
                            continue;
                        }
                        mnx = Math.min(mnx, xs[i]);
                        mnz = Math.min(mnz, zs[i]);
                        mxx = Math.max(mxx, xs[i] + n);
                        mxz = Math.max(mxz, zs[i] + n);
                        // No bounds checks: allAcross[i] >= n guarantees all n x n cells exist.
                        for (int r = i, row = 0; row < n; row++, r = south[r]) {
                            for (int q = r, col = 0; col < n; col++, q = east[q]) {
                                core[q] = true;
                            }
                        }
                    }
                    // difference between the opposite margins
                    int geo = Math.abs(mnx - x0 - (x1 - mxx)) + Math.abs(mnz - z0 - (z1 - mxz));
                    if (best != null && ext == bestSize && geo >= bestGeo) {
                        continue;
                    }
                    for (int i = 0; i < size; i++) {
                        // Uses the shared scratch buffer, overwriting any array codes() handed out
                        // before.
                        buffer[i] = (byte) (core[i] ? n : 0);
                    }
                    // Squares of one phase can join into a field whose minimum corner lies off the
                    // phase, so the mask must still lay from that corner.
                    if (!exact(buffer)) {
                        continue;
                    }
                    best = core;
                    bestSize = ext;
                    bestGeo = geo;
                }
            }
            return best;
        }
    }

    /** Shared Laid instances, indexed by {@code n << 6 | ox << 3 | oz}. */
    private static final Laid[] LAID = new Laid[448];

    static {
        // The largest index, 6 << 6 | 5 << 3 | 5 = 429, fits within 448 = 7 << 6.
        for (int n = MIN_SIZE; n <= MAX_SIZE; n++) {
            for (int ox = 0; ox < n; ox++) {
                for (int oz = 0; oz < n; oz++) {
                    LAID[(n << 6) | (ox << 3) | oz] = new Laid(n, ox, oz);
                }
            }
        }
    }

    /** Tile assignment view over a code grid (0 = not part of the offer). */
    private static final class Assign extends AbstractMap<Cell, Tile> {
        final Grid g;
        final byte[] code;
        final Tile[] tiles;

        Assign(Grid g, byte[] code, Tile[] tiles) {
            this.g = g;
            this.code = code;
            this.tiles = tiles;
        }

        @Override
        public Tile get(Object key) {
            if (!(key instanceof Cell c)) {
                return null;
            }
            int i = g.index(c.x(), c.z());
            // Cells outside the grid or with code 0 map to null, so containsKey is false for them.
            return i >= 0 && code[i] != 0 ? tiles[code[i]] : null;
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public int size() {
            return g.size;
        }

        @Override
        public Set<Entry<Cell, Tile>> entrySet() {
            return new GridEntries<>(g, i -> tiles[code[i]]);
        }
    }

    /** Laid view over a code grid plus its laying (laying bytes are ox << 3 | oz). */
    private static final class LaidMap extends AbstractMap<Cell, Laid> {
        final Grid g;
        final byte[] code;
        final byte[] laid;

        LaidMap(Grid g, byte[] code, byte[] laid) {
            this.g = g;
            this.code = code;
            this.laid = laid;
        }

        private Laid at(int i) {
            // 1x1 cells keep laying 0 and map to the shared Laid(1, 0, 0).
            return LAID[((code[i] & 7) << 6) | laid[i]];
        }

        @Override
        public Laid get(Object key) {
            if (!(key instanceof Cell c)) {
                return null;
            }
            int i = g.index(c.x(), c.z());
            return i >= 0 && code[i] != 0 ? at(i) : null;
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public int size() {
            return g.size;
        }

        @Override
        public Set<Entry<Cell, Laid>> entrySet() {
            return new GridEntries<>(g, this::at);
        }
    }

    /** Entry view over every cell of a grid, value by index. */
    private static final class GridEntries<V> extends AbstractSet<Map.Entry<Cell, V>> {
        private final Grid g;
        private final IntFunction<V> value;

        GridEntries(Grid g, IntFunction<V> value) {
            this.g = g;
            this.value = value;
        }

        @Override
        public int size() {
            return g.size;
        }

        @Override
        public Iterator<Map.Entry<Cell, V>> iterator() {
            return new Iterator<>() {
                int i;

                @Override
                public boolean hasNext() {
                    return i < g.size;
                }

                @Override
                public Map.Entry<Cell, V> next() {
                    if (i >= g.size) {
                        throw new NoSuchElementException();
                    }
                    int at = i++;
                    return Map.entry(g.cell(at), value.apply(at));
                }
            };
        }
    }
}
