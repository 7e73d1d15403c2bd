/*
 * Generates the Hyorinmaru snow desert: a frozen floor with an optional ice lake inside the play
 * area, rising snow-and-ice banks outside it, up to five pairs of random ice spikes and two great
 * spikes, then the spawns and voice markers. The lake, the spike pairs and the great spikes are
 * mirrored through the centre, so both spawns face a matching field. Random numbers come from
 * ctx.rand in a fixed order, so reordering steps changes the layout.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@code snow_desert} (Hyorinmaru). */
public final class SnowDesertArena implements InnerWorldArena {
    @Override
    public String themeId() {
        return "hyorinmaru";
    }

    @Override
    public String labId() {
        return "snow_desert";
    }

    @Override
    public int margin() {
        return 56;
    }

    @Override
    public int hexTint() {
        return 0x6FD3FF;
    }

    @Override
    public Map<String, Object> options() {
        return Map.of("floor", "silbern", "lake", true, "pillars", true);
    }

    @Override
    public InnerWorldAtmosphere atmosphere() {
        // With density 0.016, fogEnd is 1.7320508 / 0.016 ≈ 108.3 and fogStart ≈ 59.5.
        return new InnerWorldAtmosphere(0xeef4fa, 0.016f,
                new InnerWorldAtmosphere.Weather(InnerWorldAtmosphere.Weather.Kind.SNOW,
                        0xffffff, 7000, 1.6f, 0.35f, 7.0f, 0.20f));
    }

    /** A height / irregularity field. */
    private interface Field { double at(double x, double z); }

    /** A cell predicate. */
    private interface Test { boolean at(double x, double z); }

    /** A spike shape sample (dx,y,dz relative to the base centre). */
    private record Cell(int dx, int y, int dz, String block) { }

    private static String band(ArenaContext.BandFloor bands, int x, int z) {
        // Without a silbern band floor, every dry floor cell and bank top falls back to plain
        // snow.
        return bands == null ? "snow_block" : bands.at(x, z);
    }

    private static boolean crack(double x, double z) {
        double v = LabJs.sin(x * 0.4 + z * 0.9) + LabJs.sin(z * 0.35 - x * 0.2);
        // Keeps only the thin strips where the two wave terms nearly cancel, drawing crack lines
        // of blue ice through the packed-ice lake.
        return Math.abs(v) < 0.12;
    }

    private static boolean tooClose(List<int[]> placed, int x, int z) {
        for (int[] p : placed) {
            // The second test measures against the mirrored partner at (-p[0], -p[1]), so a new
            // spike keeps 14 blocks from both spikes of every earlier pair.
            if (LabJs.hypot(p[0] - x, p[1] - z) < 14 || LabJs.hypot(p[0] + x, p[1] + z) < 14) return true;
        }
        return false;
    }

    @Override
    public void generate(ArenaContext ctx) {
        final int R = ctx.R;
        final int ext = ctx.ext;
        final boolean lake = ctx.opt("lake");
        final ArenaContext.BandFloor bands = "silbern".equals(ctx.optString("floor"))
                ? ctx.bandFloor("snow_block", "white_concrete", "calcite",
                "bleachcraft:silbern_frosted_ice", "bleachcraft:silbern_glacial_ice")
                : null;

        double rx = 0.34 * R;
        double rz = 0.22 * R;
        final Field shore = (x, z) -> {
            // Averaging noise at a point with noise at its negation gives the same offset at (x,
            // z) and (-x, -z), so the lake shore is symmetric through the centre; broad scale-18
            // lobes carry a finer scale-6 wiggle at 0.45 weight.
            double a = (ctx.noise(x + 300, z + 300, 18, 3) + ctx.noise(300 - x, 300 - z, 18, 3)) / 2 - 0.5;
            double b = (ctx.noise(x + 90, z - 40, 6, 2) + ctx.noise(90 - x, -40 - z, 6, 2)) / 2 - 0.5;
            return a + b * 0.45;
        };
        // An ellipse of semi-axes 0.34R by 0.22R whose limit the shore offset widens or narrows:
        // with R = 64 and a zero offset, (10, 0) gives 100 / 473.5 ≈ 0.21 ≤ 1, so it is lake.
        final Test inLake = (x, z) -> lake && ((x * x) / (rx * rx) + (z * z) / (rz * rz) <= 1 + shore.at(x, z) * 2.4);

        for (int x = -ext; x < ext; x++)
            for (int z = -ext; z < ext; z++) {
                if (ctx.inPlay(x, z)) {
                    boolean wet = inLake.at(x, z);
                    ctx.set(x, 0, z, wet ? (crack(x, z) ? "blue_ice" : "packed_ice") : band(bands, x, z));
                    ctx.set(x, -1, z, wet ? "packed_ice" : "snow_block");
                } else {
                    // e is the Chebyshev distance of the cell centre past R, so the banks form a
                    // square ring.
                    double e = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) - R;
                    // Height stays near zero for two blocks past R, then grows as ((e - 2) /
                    // 10)^1.6 times a noisy factor, capped at 28; e = 12 with that noise at 0.5
                    // gives 1 × 4.5 = 4.5. The second term adds jitter faded in over the first six
                    // blocks.
                    double hd = Math.min(28, LabJs.pow(Math.max(0, e - 2) / 10, 1.6)
                            * (2.5 + ctx.noise(x * 2, z * 2, 14, 2) * 4)) + (ctx.noise(x, z, 22, 3) - 0.5) * 2 * Math.min(1, e / 6);
                    // Clamping at 0 means every column still fills y -1 and 0.
                    int h = Math.max(0, LabJs.round(hd));
                    for (int y = -1; y <= h; y++) {
                        // Columns taller than 3 get diagonal blue-ice stripes where x + z + y is a
                        // multiple of 7, those taller than 6 are packed ice below the top, and the
                        // top cell takes the floor band.
                        ctx.set(x, y, z,
                                (h > 3 && y < h - 1 && (x + z + y) % 7 == 0) ? "blue_ice"
                                        : (h > 6 && y < h) ? "packed_ice"
                                        : (y == h ? band(bands, x, z) : "snow_block"),
                                ArenaContext.Data.SC);
                    }
                }
            }

        // Up to five pairs of ice spikes, each mirrored through the centre and
        // kept away from the spawns, the lake, the x = 0 strip and each other.
        int sp = LabJs.round(0.45 * R); // must match the spawn offset below
        // Cells within 10 blocks of either spawn, inside the lake or within 4 of the x = 0 line
        // are off limits.
        final Test avoid = (x, z) -> LabJs.hypot(x, z - sp) < 10 || LabJs.hypot(x, z + sp) < 10
                || inLake.at(x, z) || Math.abs(x) < 4;
        List<int[]> placed = new ArrayList<>();
        // The 300-try cap means fewer than five pairs can result when space runs out.
        for (int tries = 0; placed.size() < 5 && tries < 300; tries++) {
            // The angle covers only 0 to π and the sign of z is drawn separately; the radius lies
            // between 0.40R and 0.82R.
            double a = ctx.rand() * Math.PI;
            double rad = (0.40 + ctx.rand() * 0.42) * R;
            int x = LabJs.round(LabJs.cos(a) * rad);
            int z = LabJs.round(LabJs.sin(a) * rad * (ctx.rand() < 0.5 ? 1 : -1));
            // Both the spot and its mirror must pass, since the pair fills both.
            if (avoid.at(x, z) || avoid.at(-x, -z)) continue;
            if (tooClose(placed, x, z)) continue;
            placed.add(new int[]{x, z});
            // Variety: fatter/slimmer, 8-15 tall, with 0-2 splinters.
            List<Cell> shape = spikeShape(ctx, 1.6 + ctx.rand() * 1.4, ctx.randInt(8, 15),
                    0.04 + ctx.rand() * 0.08, ctx.randInt(0, 2));
            // Both spikes of a pair share one shape, placed as props `spire_{n}a` / `spire_{n}b`.
            int n = placed.size();
            // The shape is already built, and placeSpike only sets cells, so both copies get
            // identical cells; s = -1 flips every offset, making spike b the half-turn of spike a.
            for (int s : new int[]{1, -1})
                ctx.prop("spire_" + n + (s > 0 ? "a" : "b"), "Ice spike " + n + (s > 0 ? "a" : "b"),
                        () -> placeSpike(ctx, shape, s * x, s * z, s));
        }
        // Two matching great spikes mirrored east and west (s = -1 => west).
        List<Cell> great = ctx.opt("pillars") ? spikeShape(ctx, 3.8, 26, 0.05, 3) : null;
        // great is null when the pillars option is off, and then neither great spike is placed.
        if (great != null) {
            for (int s : new int[]{-1, 1})
                ctx.prop("pillar_" + (s > 0 ? "e" : "w"), "Great ice spike " + (s > 0 ? "east" : "west"),
                        () -> placeSpike(ctx, great, s * LabJs.round(0.62 * R), 0, s));
        }

        // y = 1 stands on the floor layer at y 0; the spawns face each other across the centre
        // along z.
        ctx.spawns.player = new double[]{0, 1, -sp};
        ctx.spawns.spirit = new double[]{0, 1, sp};
        ctx.voice(-LabJs.round(0.2 * R), -LabJs.round(0.1 * R), "lake edge");
        // Sits three blocks inside the west great spike at x = -round(0.62R).
        ctx.voice(-LabJs.round(0.62 * R) + 3, 3, "great ice spike");
        ctx.voice(LabJs.round(0.3 * R), LabJs.round(0.5 * R), "open snow");
    }

    /** Cells of one irregular, tapered spike (leaning trunk with lumpy
     * outline) plus optional slimmer splinter spikes around its base.
     * Centred (0,0) on the base, starting at y 1. Shared by the spike pairs
     * and the great spikes. */
    private static List<Cell> spikeShape(ArenaContext ctx, double rr, double hh, double lean, int splinters) {
        List<Cell> cells = new ArrayList<>();
        // ang sets the trunk's lean direction; salt is shared by trunk and splinters so one shape
        // has one outline pattern.
        double ang = ctx.rand() * Math.PI * 2, salt = ctx.rand() * 1000;
        spike(ctx, cells, salt, 0, 0, rr, hh, lean, ang);
        // Splinters: slimmer, shorter spikes around the base, leaning outward.
        for (int k = 0; k < splinters; k++) {
            // Splinters sit 0.8 to 1.4 trunk radii out and lean along their own angle, that is,
            // outward.
            double a = ctx.rand() * Math.PI * 2, d = rr * (0.8 + ctx.rand() * 0.6);
            spike(ctx, cells, salt, LabJs.cos(a) * d, LabJs.sin(a) * d,
                    rr * (0.3 + ctx.rand() * 0.25), LabJs.round(hh * (0.25 + ctx.rand() * 0.3)),
                    0.12 + ctx.rand() * 0.15, a);
        }
        return cells;
    }

    private static void spike(ArenaContext ctx, List<Cell> cells, double salt,
                              double bx, double bz, double r0, double h0, double ln, double ang) {
        for (double y = 0; y <= h0; y++) {
            double t = y / h0;
            // Power taper from the base radius to a thin tip.
            double rad = r0 * LabJs.pow(1 - t, 1.15) + 0.45;
            double ox = LabJs.cos(ang) * ln * y, oz = LabJs.sin(ang) * ln * y; // lean
            // The scan square reaches one block beyond the radius on each side.
            double n = Math.ceil(rad + 1);
            for (double dx = -n; dx <= n; dx++)
                for (double dz = -n; dz <= n; dz++) {
                    double a = LabJs.atan2(dz, dx);
                    // Angular noise makes the outline lumpy; `salt` differs per shape.
                    double wob = 0.72 + 0.6 * ctx.noise(LabJs.cos(a) * 2.2 + salt, LabJs.sin(a) * 2.2 + y * 0.12, 1, 2);
                    // d is 1 on the wobbled outline, so the skip below keeps only cells inside it.
                    double d = LabJs.hypot(dx, dz) / (rad * wob);
                    if (d > 1) continue;
                    if (d > 0.78 && ctx.rand() < 0.4) continue; // ragged rim
                    // Blue ice veins.
                    boolean vein = Math.abs(LabJs.sin(a * 3 + salt + y * 0.05)) < 0.12 && d > 0.4;
                    // Layers shift up by 1 so a spike starts just above the floor at y 0.
                    cells.add(new Cell(LabJs.round(bx + ox + dx), 1 + (int) y, LabJs.round(bz + oz + dz),
                            vein ? "blue_ice" : "packed_ice"));
                }
        }
    }

    /** Place a spike cell list at (x,z), mirrored by `s`. */
    private static void placeSpike(ArenaContext ctx, List<Cell> cells, int x, int z, int s) {
        // Only dx and dz are mirrored; heights stay the same.
        for (Cell c : cells) ctx.set(x + s * c.dx, c.y, z + s * c.dz, c.block);
    }
}
