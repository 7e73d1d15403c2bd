package net.mcreator.bleachcraft.client.espada;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The numerals, cut once from an alpha mask and cached as text rows.
 *
 * <p>The image holds digits on two rows: 0-4 over 5-9. The split between
 * the rows is found as the emptiest line near the middle.
 */
public final class EspadaPickerDigits {

    private final int w;
    private final int[] alpha;
    private final int[][] cells = new int[10][]; // per digit: x0, x1, y0, y1
    private final Map<Integer, String[]> cache = new HashMap<>();

    public EspadaPickerDigits(int w, int h, int[] alpha) {
        this.w = w;
        this.alpha = alpha;
        // The row gap, looked for between the rows.
        int split = h / 2, least = Integer.MAX_VALUE;
        for (int y = (int) Math.floor(h * 0.40); y <= (int) Math.floor(h * 0.60); y++) {
            int n = 0;
            for (int x = 0; x < w; x++) if (ink(x, y)) n++;
            if (n < least) { least = n; split = y; }
        }
        int k = 0;
        for (int[] band : new int[][] {{0, split}, {split, h}}) {
            int y0 = band[0], y1 = band[1];
            List<int[]> runs = new ArrayList<>();
            int start = -1;
            // x runs one past the edge, where no ink is read, so a run touching the right border
            // is still closed.
            for (int x = 0; x <= w; x++) {
                boolean any = false;
                for (int y = y0; y < y1 && x < w; y++) if (ink(x, y)) { any = true; break; }
                if (any && start < 0) start = x;
                if (!any && start >= 0) { runs.add(new int[] { start, x }); start = -1; }
            }
            // Too many runs: merge across the smallest gap until five
            // remain. Too few: fall back to even fifths.
            while (runs.size() > 5) {
                // Gap i lies between runs i-1 and i; the first smallest gap wins ties.
                int best = 1;
                for (int i = 2; i < runs.size(); i++)
                    if (runs.get(i)[0] - runs.get(i - 1)[1] < runs.get(best)[0] - runs.get(best - 1)[1])
                        best = i;
                int[] merged = { runs.get(best - 1)[0], runs.get(best)[1] };
                runs.remove(best);
                runs.set(best - 1, merged);
            }
            // Fewer than five inked runs means the digits could not be told apart, so the band is
            // cut into equal columns.
            if (runs.size() < 5) {
                runs.clear();
                for (int i = 0; i < 5; i++)
                    runs.add(new int[] { (int) Math.floor(i * w / 5.0), (int) Math.floor((i + 1) * w / 5.0) });
            }
            for (int[] r : runs) {
                // Tight ink bounds inside the column; a column without ink
                // keeps its whole span.
                int x0 = r[1], x1 = r[0] - 1, yy0 = y1, yy1 = y0 - 1;
                for (int y = y0; y < y1; y++) for (int x = r[0]; x < r[1]; x++) if (ink(x, y)) {
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                    yy0 = Math.min(yy0, y); yy1 = Math.max(yy1, y);
                }
                // The cells fill 0-4 from the top band and 5-9 from the bottom, in left-to-right
                // order.
                cells[k++] = x1 < x0 ? new int[] { r[0], r[1] - 1, y0, y1 - 1 } : new int[] { x0, x1, yy0, yy1 };
            }
        }
    }

    private boolean ink(int x, int y) {
        return alpha[y * w + x] >= 128;
    }

    /** Digit {@code dg} fitted to {@code height} rows, sampled by
     * coverage over a 4x4 grid per output cell. */
    public String[] digit(int dg, int height) {
        // The key is unique while height stays below 1000.
        return cache.computeIfAbsent(dg * 1000 + height, key -> {
            int[] c = cells[dg];
            int x0 = c[0], x1 = c[1], y0 = c[2], y1 = c[3];
            int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
            double s = (double) height / bh;
            // Width follows the cell's aspect; at least one column.
            int tw = Math.max(1, (int) Math.round(bw * s));
            String[] rows = new String[height];
            StringBuilder row = new StringBuilder(tw);
            for (int j = 0; j < height; j++) {
                row.setLength(0);
                for (int i = 0; i < tw; i++) {
                    int sum = 0;
                    for (int sy = 0; sy < 4; sy++) for (int sx = 0; sx < 4; sx++) {
                        // Each output cell reads a 4x4 grid of sample points at sub-cell centres,
                        // clamped into the cell; half coverage or more gives '#'.
                        int px = Math.min(x1, x0 + (int) Math.floor((i + (sx + 0.5) / 4) / s));
                        int py = Math.min(y1, y0 + (int) Math.floor((j + (sy + 0.5) / 4) / s));
                        sum += alpha[py * w + px];
                    }
                    row.append(sum / 16.0 >= 128 ? '#' : '.');
                }
                rows[j] = row.toString();
            }
            return rows;
        });
    }

    /** Numeral {@code n}; anything from 10 up is drawn as "10", its two
     * digits joined by one blank column. */
    public String[] numeral(int n, int height) {
        // Negative n is passed straight to digit, where cells has no such entry.
        if (n < 10) return digit(n, height);
        String[] a = digit(1, height), b = digit(0, height);
        String[] out = new String[height];
        for (int j = 0; j < height; j++) out[j] = a[j] + "." + b[j];
        return out;
    }
}
