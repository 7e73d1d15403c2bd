/*
 * Builds the arena by writing blocks through the shared ArenaContext in a fixed order: a floor
 * pass, an optional dripstone roof, up to five mirrored pairs of large quartz trees inside the
 * play area, up to fourteen smaller trees outside it, then the spawns and voice markers. The floor
 * pass lays a flat banded floor in play and stepped strata cliffs outside it. cliff() is shared by
 * the floor, the roof and the outer trees, so all three agree on the terrain surface. Every random
 * draw comes from ctx.rand(), so adding or moving a draw shifts the values seen by every later
 * step.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** {@code arrancar_menos}: pale quartz forest on white strata, with an optional dripstone roof around the open centre and smaller trees on the surrounding cliffs. */
public final class HuecoMenosForestArena implements InnerWorldArena {

    @Override public String themeId() { return "arrancar_menos"; }
    @Override public String labId() { return "hueco_menos_forest"; }
    @Override public int margin() { return 48; }
    @Override public int ceilingClear() { return 56; }
    @Override public int hexTint() { return 0x8DE0C8; }
    @Override public Map<String, Object> options() { return Map.of("roof", true); }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0x252833, 0.0135F, InnerWorldAtmosphere.Weather.NONE);
    }

    @Override public void generate(ArenaContext ctx) {
        int R = ctx.R, ext = ctx.ext;
        var band = ctx.bandFloor("bleachcraft:white_tuff", "bleachcraft:white_andesite", "bleachcraft:white_gravel", "bleachcraft:white_dripstone_block", "bleachcraft:white_deepslate");
        for (int x = -ext; x < ext; x++) for (int z = -ext; z < ext; z++) {
            boolean play = ctx.inPlay(x, z);
            var sc = play ? null : ArenaContext.Data.SC;
            // Play cells stay at height 0 with no state data, while cells outside take the cliff
            // height and the SC state.
            int h = play ? 0 : cliff(ctx, x, z);
            // Seam is a thin band where the noise lies within 0.006 of its midpoint; on flat
            // ground it becomes a froglight line instead of the banded floor.
            boolean seam = Math.abs(ctx.noise(x + 300, z, 23, 2) - 0.5) < 0.006;
            // Above 50 the cliff tops turn to sand, and height 0 takes a seam or the band floor.
            // Anything else takes the stratum for h, with layers 5 blocks thick cycling through
            // STRATA: h=23 gives floorDiv 4, which is white tuff.
            ctx.set(x, h, z, h > 50 ? "bleachcraft:white_sand" : (seam && h == 0 ? "pearlescent_froglight" : (h == 0 ? band.at(x, z) : STRATA[Math.floorDiv(h, 5) % STRATA.length])), sc);
            // Fills at most 8 blocks under the surface and never below y=-2, so cliffs are a shell
            // rather than solid to the floor.
            for (int y = h - 1; y >= Math.max(-2, h - 8); y--)
                ctx.set(x, y, z, y >= 0 ? STRATA[Math.floorDiv(y, 5) % STRATA.length] : "bleachcraft:white_tuff", sc);
            // Dead bushes grow only on flat, non-seam ground, on about 0.6% of cells.
            if (h == 0 && !seam && ctx.rand() < 0.006)
                ctx.set(x, 1, z, "bleachcraft:white_dead_bush", sc);
        }
        if (ctx.opt("roof")) {
            var tip = ArenaContext.Data.sc("thickness=tip,vertical_direction=down");
            for (int x = -ext; x < ext; x++) for (int z = -ext; z < ext; z++) {
                // The open-sky radius wobbles around 42 with the noise; for example, noise 0.75
                // gives 42 + 0.25*22 = 47.5.
                double rim = 42 + (ctx.noise(x * 0.8 + 50, z * 0.8, 20, 3) - 0.5) * 22;
                if (LabJs.hypot(x, z) < rim) continue;
                int base = 58 + LabJs.round(ctx.noise(x, z + 90, 11, 2) * 4);
                int thick = 4 + LabJs.round(ctx.noise(x + 40, z - 40, 9, 2) * 3);
                // Columns where the cliff already reaches the roof base are skipped, so the roof
                // never sits inside terrain.
                if (cliff(ctx, x, z) >= base) continue;
                for (int y = base; y < base + thick; y++)
                    ctx.set(x, y, z, y == base && ctx.rand() < 0.03 ? "pearlescent_froglight" : "bleachcraft:white_dripstone_block", ArenaContext.Data.SC);
                // One column in twenty gets a downward dripstone tip hung just under the slab.
                if (ctx.rand() < 0.05) ctx.set(x, base - 1, z, "bleachcraft:white_pointed_dripstone", tip);
            }
        }
        // sp is the spawn distance along z and also the centre of the spawn keep-out zones in
        // avoid(); R=40 gives 18.
        int sp = LabJs.round(0.45 * R);
        List<int[]> placed = new ArrayList<>();
        int tries = 0;
        while (placed.size() < 5 && tries++ < 400) {
            int x = LabJs.round((ctx.rand() * 2 - 1) * (R - 10)), z = LabJs.round((ctx.rand() * 2 - 1) * (R - 10));
            // Each tree is built both at (x,z) and at (-x,-z), so the mirrored point must also
            // pass avoid(). near() also measures against the mirrors of already placed trees.
            if (avoid(x, z, sp, R) || avoid(-x, -z, sp, R) || near(placed, x, z, 22)) continue;
            placed.add(new int[]{x, z});
            // Big trees are 30 to 47 blocks tall.
            int H = 30 + (int) Math.floor(ctx.rand() * 18);
            List<Cell> cells = treeShape(ctx, H, 2.2 + ctx.rand() * 1.2);
            int n = placed.size();
            // s=-1 negates both the position and every offset, turning the whole tree 180 degrees
            // about the centre. The two props get the suffixes a and b.
            for (int s : new int[]{1, -1})
                ctx.prop("trunk_" + n + (s > 0 ? "a" : "b"), "Quartz tree " + n + (s > 0 ? "a" : "b"), () -> {
                    for (Cell c : cells)
                        ctx.set(s * x + s * c.dx(), c.y(), s * z + s * c.dz(), c.block(), c.st() != null ? ArenaContext.Data.st(c.st()) : null);
                });
        }
        // Trees on the cliffs outside the play area
        for (int i = 0; i < 14; i++) {
            // Outer trees are tried on a ring R+6 to R+16 from the centre.
            double a = ctx.rand() * Math.PI * 2, d = R + 6 + ctx.rand() * 10;
            int x = LabJs.round(LabJs.cos(a) * d), z = LabJs.round(LabJs.sin(a) * d);
            // Keeps only points at least R+5 out on the larger axis, where cliff() has left its
            // flat zone.
            if (Math.max(Math.abs(x), Math.abs(z)) < R + 5) continue;
            int H = 20 + (int) Math.floor(ctx.rand() * 20);
            List<Cell> cells = treeShape(ctx, H, 1.6 + ctx.rand());
            // The cliff height is sampled once at the trunk, and the whole tree sits on it. Cells
            // that would fall inside the play area are dropped.
            int b = cliff(ctx, x, z);
            for (Cell c : cells)
                if (!ctx.inPlay(x + c.dx(), z + c.dz()))
                    ctx.set(x + c.dx(), b + c.y() - 1, z + c.dz(), c.block(), c.st() != null ? ArenaContext.Data.sc(c.st()) : ArenaContext.Data.SC);
        }
        // Player and spirit face each other across the centre at z=-sp and z=+sp, at y=1.
        ctx.spawns.player = new double[]{0, 1, -sp};
        ctx.spawns.spirit = new double[]{0, 1, sp};
        // The first marker sits 5 blocks along x from the first tree, or at (20,0) if no tree was
        // placed in 400 tries.
        ctx.voice(!placed.isEmpty() ? placed.get(0)[0] + 5 : 20, !placed.isEmpty() ? placed.get(0)[1] : 0, "quartz tree");
        ctx.voice(-LabJs.round(0.5 * R), LabJs.round(0.6 * R), "under the roof");
        ctx.voice(3, 5, "under the sky");
    }

    /**
     * Repeating 5-block layers used for cliff faces and the fill below.
     */
    private static final String[] STRATA = {"bleachcraft:white_stone", "bleachcraft:white_andesite", "bleachcraft:white_stone", "bleachcraft:white_dripstone_block", "bleachcraft:white_tuff", "bleachcraft:white_deepslate"};

    /**
     * e is how far past R the point lies on its larger axis. Height is 0 until e=4, then climbs
     * 3.2 per block up to 62, plus up to ±7 of noise whose weight ramps in over 6 blocks. For
     * example, e=10 with noise 0.5 gives 19.2, which rounds to 19.
     */
    private static int cliff(ArenaContext ctx, int x, int z) {
        int R = ctx.R;
        int e = Math.max(Math.abs(x), Math.abs(z)) - R;
        if (e < 4) return 0;
        return LabJs.round(Math.min(62, (e - 4) * 3.2) + (ctx.noise(x * 1.5, z * 1.5, 14, 2) - 0.5) * Math.min(1, (e - 4) / 6.0) * 14);
    }

    /**
     * Rejects points within 13 of either spawn, within 18 of the centre or within 6 of the x=0
     * line. It also rejects points with either coordinate beyond R-9.
     */
    private static boolean avoid(int x, int z, int sp, int R) {
        return LabJs.hypot(x, z - sp) < 13 || LabJs.hypot(x, z + sp) < 13 || LabJs.hypot(x, z) < 18 || Math.abs(x) < 6 || Math.max(Math.abs(x), Math.abs(z)) > R - 9;
    }

    private static boolean near(List<int[]> placed, int x, int z, double min) {
        for (int[] p : placed) if (LabJs.hypot(p[0] - x, p[1] - z) < min || LabJs.hypot(p[0] + x, p[1] + z) < min) return true;
        return false;
    }

    private static String axisOf(double[] d) {
        double a0 = Math.abs(d[0]), a1 = Math.abs(d[1]), a2 = Math.abs(d[2]);
        // Picks the largest component; ties favour y, then x.
        return a1 >= a0 && a1 >= a2 ? "y" : (a0 >= a2 ? "x" : "z");
    }

    private record Cell(int dx, int y, int dz, String block, String st) {}

    /**
     * The trunk disc shrinks from about R0+0.3 at the base to 0.4*R0+0.3 at the top. Six roots run
     * out from 0.6*R0 to L, dropping from y=3 to y=1. Four limbs start at 55%, 65%, 75% and 85% of
     * H.
     */
    private static List<Cell> treeShape(ArenaContext ctx, int H, double R0) {
        List<Cell> cells = new ArrayList<>();
        for (int y = 1; y <= H; y++) {
            double r = R0 * (1 - (double) y / H * 0.6) + 0.3;
            int n = (int) Math.ceil(r);
            for (int dx = -n; dx <= n; dx++) for (int dz = -n; dz <= n; dz++)
                if (dx * dx + dz * dz <= r * r) cells.add(new Cell(dx, y, dz, "bleachcraft:weathered_quartz", null));
        }
        for (int i = 0; i < 6; i++) {
            double a = (i / 6.0) * Math.PI * 2 + ctx.rand() * 0.5, L = R0 + 2 + ctx.rand() * 3;
            for (int t = 0; t <= 8; t++) {
                double d = R0 * 0.6 + (L - R0 * 0.6) * t / 8;
                cells.add(new Cell(LabJs.round(LabJs.cos(a) * d), 1 + LabJs.round((1 - t / 8.0) * 2), LabJs.round(LabJs.sin(a) * d), "bleachcraft:weathered_quartz", null));
            }
        }
        for (int i = 0; i < 4; i++)
            limb(ctx, cells, new double[]{0, LabJs.round(H * (0.55 + i * 0.1)), 0}, i * 1.7 + ctx.rand(), 0.35 + ctx.rand() * 0.3, 6 + ctx.rand() * 4, 2);
        return cells;
    }

    /**
     * Samples a straight pillar segment from p to e with ceil(1.5*len)+2 points, so the steps stay
     * under one block. Each child turns 0.4 to 0.9 radians either way, keeps a climb of at least
     * 0.15 and shrinks to 60 to 75% of the length. Depth 2 gives 7 segments per call.
     */
    private static void limb(ArenaContext ctx, List<Cell> cells, double[] p, double a, double up, double len, int depth) {
        double[] e = {p[0] + LabJs.cos(a) * len, p[1] + up * len, p[2] + LabJs.sin(a) * len};
        String st = "axis=" + axisOf(new double[]{e[0] - p[0], e[1] - p[1], e[2] - p[2]});
        int n = (int) Math.ceil(len * 1.5) + 1;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            cells.add(new Cell(LabJs.round(p[0] + (e[0] - p[0]) * t), LabJs.round(p[1] + (e[1] - p[1]) * t), LabJs.round(p[2] + (e[2] - p[2]) * t), "quartz_pillar", st));
        }
        if (depth <= 0) return;
        for (int i = 0; i < 2; i++)
            limb(ctx, cells, e, a + (i == 0 ? -1 : 1) * (0.4 + ctx.rand() * 0.5), Math.max(0.15, up + (ctx.rand() - 0.4) * 0.5), len * (0.6 + ctx.rand() * 0.15), depth - 1);
    }
}
