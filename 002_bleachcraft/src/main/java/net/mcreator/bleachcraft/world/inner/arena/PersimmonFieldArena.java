/*
 * Builds the Persimmon Field arena. generate first sweeps every column of the extent once, laying
 * a band floor over dirt that swells with height() outside play. It paves the snake-path traced by
 * pathX and scatters litter, grass and bushes, with litter denser where underTree holds. It then
 * places the paired persimmon trees and blades, a ring of huts, loose persimmons and two giant
 * spears outside play. persimmon grows its canopy through the recursive limb, which collects tip
 * points for fruit and leaves.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persimmon Field: a winding snake-path of concrete-powder pavers through leaf litter,
 * persimmon trees with resin-block fruit, slanted blades stuck in the ground, and beyond
 * the play area a ring of thatched huts, scattered persimmons and two giant spears.
 */
public final class PersimmonFieldArena implements InnerWorldArena {

    /**
     * A leaf-litter facing is picked from this array with floor(rand * 4).
     */
    private static final String[] FACES = {"north", "east", "south", "west"};

    /**
     * Tree bases as (x, z); underTree reads the same points to thicken the litter around them.
     */
    private static final int[][] TREES =
            {{-34, -36}, {-46, 4}, {-18, -12}, {-40, 38}};

    @Override public String themeId() { return "shinso"; }
    @Override public String labId() { return "persimmon_field"; }
    @Override public int margin() { return 60; }
    @Override public int hexTint() { return 0xe6ecf8; }

    @Override public Map<String, Object> options() {
        return Map.of("path", true, "spears", true, "godspear", true);
    }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0xb06a46, 0.0065F, InnerWorldAtmosphere.Weather.NONE);
    }

    /**
     * Centre x of the path at row z: a sine with period 80 and amplitude 13 plus one with period
     * 26 and amplitude 4, so the path swings up to 17 blocks off the axis.
     */
    private static double pathX(double z) {
        return 13 * LabJs.sin((z + 0.5) * Math.PI / 40) + 4 * LabJs.sin((z + 0.5) * Math.PI / 13);
    }

    /** Gentle rolling ground whose swell grows over an 18-block apron past the play edge. */
    private static int height(ArenaContext ctx, int x, int z) {
        // The ramp is the Chebyshev distance past R divided by 18, capped at 1, so 9 blocks out
        // the swell is halved. Noise is centred on 0.45 and then scaled by 4; a noise of 0.7 at
        // full ramp gives round(1.0) = 1. Inside play the ramp is negative, but generate uses 0
        // there.
        return LabJs.round((ctx.noise(x * 2, z * 2, 38, 2) - 0.45)
                * Math.min(1, (Math.max(Math.abs(x), Math.abs(z)) - ctx.R) / 18.0) * 4);
    }

    @Override public void generate(ArenaContext ctx) {
        final int R = ctx.R, ext = ctx.ext;
        ArenaContext.BandFloor band = ctx.bandFloor(
                "coarse_dirt", "packed_mud", "dirt", "rooted_dirt", "gravel");
        final boolean path = ctx.opt("path");

        for (int x = -ext; x < ext; x++) for (int z = -ext; z < ext; z++) {
            final boolean play = ctx.inPlay(x, z);
            final ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
            int h = play ? 0 : height(ctx, x, z);
            String b = band.at(x, z);
            // Columns within 1.6 of the centre line become pavers, with white in the middle strip
            // under 0.5 and light gray at the edges.
            if (path && play && Math.abs(x + 0.5 - pathX(z)) < 1.6)
                b = Math.abs(x + 0.5 - pathX(z)) < 0.5
                        ? "white_concrete_powder" : "light_gray_concrete_powder";
            ctx.set(x, h, z, b, sc);
            ctx.set(x, h - 1, z, "dirt", sc);

            // Drawn before the paver skip, so every column uses one draw whether or not it is
            // paved.
            double p = ctx.rand();
            if (b.endsWith("powder")) continue; // the path stays clear of litter and plants
            // Columns near trees get litter 32% of the time, others 3.5%; further draws pick the
            // facing and a segment count from 1 to 4.
            if (p < (underTree(x, z) ? 0.32 : 0.035)) {
                String facing = FACES[(int) Math.floor(ctx.rand() * 4)];
                ctx.set(x, h + 1, z, "leaf_litter", ArenaContext.Data.withSt(sc,
                        "facing=" + facing + ",segment_amount="
                                + (1 + (int) Math.floor(ctx.rand() * 4))));
            } else if (p < 0.37 && p > 0.34) {
                ctx.set(x, h + 1, z, "short_grass", sc);
            } else if (p > 0.995) {
                ctx.set(x, h + 1, z, "dead_bush", sc);
            }
        }

        for (int i = 0; i < TREES.length; i++) {
            // Each tree gets a height of 7 to 9 and a limb spread of 5 to 7.
            int H = 7 + (int) Math.floor(ctx.rand() * 3);
            double spread = 5 + ctx.rand() * 2;
            LabPieces.pair(ctx, "persimmon_" + (i + 1), "Persimmon tree " + (i + 1),
                    TREES[i][0], TREES[i][1], persimmon(ctx, H, spread));
        }

        // Slanted blades stuck in the ground.
        if (ctx.opt("spears")) {
            // The call passes these rows to blade in the order length, yaw, pitch.
            double[][] blades = {       // [gx, gz, yaw, pitch, len]
                    {-24, -48, 0.90, 0.55, 22}, {-52, -24, 0.30, 0.42, 26},
                    {-30, 18, -0.60, 0.70, 18}};
            for (int i = 0; i < blades.length; i++) {
                double[] s = blades[i];
                LabPieces.pair(ctx, "blade_" + (i + 1), "Blade " + (i + 1),
                        (int) s[0], (int) s[1], blade(s[4], s[2], s[3]));
            }
        }

        // A ring of huts beyond the play area.
        for (int i = 0; i < 22; i++) {
            // Twenty-two evenly spaced angles with up to 0.15 rad of jitter, placed at R+16 to
            // R+38 and then stretched by 1.08.
            double a = (i / 22.0) * Math.PI * 2 + ctx.rand() * 0.15, d = R + 16 + ctx.rand() * 22;
            int x = LabJs.round(LabJs.cos(a) * d * 1.08), z = LabJs.round(LabJs.sin(a) * d * 1.08);
            if (Math.max(Math.abs(x), Math.abs(z)) < R + 12) continue;
            // Skip huts whose footprint would leave the extent.
            if (!ctx.inExt(x + 8, z + 8) || !ctx.inExt(x - 8, z - 8)) continue;
            // Huts where |sin a| > 0.7, toward the ends of the z axis, are laid long along x;
            // their base follows height().
            hut(ctx, x, z, Math.abs(LabJs.sin(a)) > 0.7, height(ctx, x, z));
        }

        // Persimmons scattered across the surround.
        for (int i = 0; i < 26; i++) {
            double a = ctx.rand() * Math.PI * 2;
            // The distance runs from R+10 to ext-4.
            double d = R + 10 + ctx.rand() * (ext - R - 14);
            int x = LabJs.round(LabJs.cos(a) * d), z = LabJs.round(LabJs.sin(a) * d);
            if (!ctx.inExt(x, z) || Math.max(Math.abs(x), Math.abs(z)) < R + 8) continue;
            int base = height(ctx, x, z);
            int H = 6 + (int) Math.floor(ctx.rand() * 3);
            double spread = 4 + ctx.rand() * 2;
            // Each piece goes in through setIfEmpty, offset by the tree's base. Pieces that carry
            // a state get it wrapped by Data.sc, and the rest take Data.SC.
            for (LabPieces.B c : persimmon(ctx, H, spread))
                ctx.setIfEmpty(x + c.x(), base + c.y(), z + c.z(), c.b(),
                        c.st() != null ? ArenaContext.Data.sc(c.st()) : ArenaContext.Data.SC);
        }

        // Two giant spears planted outside the play area.
        if (ctx.opt("godspear")) {
            // Arguments are ground x, z, yaw, pitch, length and half-width; yaw 0 runs along +x,
            // and PI runs along -x.
            spear(ctx, -70, -R - 36, 0, 0.8, 200, 2.5);
            spear(ctx, 69, R + 35, Math.PI, 0.9, 140, 1.5);
        }

        int sp = LabJs.round(0.45 * R);
        ctx.spawns.player = new double[]{0, 1, -sp};
        ctx.spawns.spirit = new double[]{0, 1, sp};
        ctx.voice(-30, -31, "under the persimmons");
        ctx.voice(LabJs.round(pathX(0)), 0, "the snake-path");
        ctx.voice(10, -R + 4, "toward the spear");
    }

    /**
     * True within 8 blocks of a tree or of that tree mirrored through the block-centre origin at
     * (-1 - tx, -1 - tz); for the tree at (-34, -36) the mirror point is (33, 35).
     */
    private static boolean underTree(int x, int z) {
        for (int[] t : TREES)
            if (LabJs.hypot(x - t[0], z - t[1]) < 8 || LabJs.hypot(-1 - x - t[0], -1 - z - t[1]) < 8)
                return true;
        return false;
    }

    /**
     * Persimmon tree: a dark-oak trunk with four base buttresses, recursively forking limbs,
     * resin-block fruit under and beside the limb tips, and oak leaf sprays above them.
     */
    private static List<LabPieces.B> persimmon(ArenaContext ctx, int H, double spread) {
        var p = new LabPieces.Pieces();
        // The trunk runs from y = 1 to H, and the four buttress logs sit at y = 1 beside it.
        for (int y = 1; y <= H; y++) p.put(0, y, 0, "dark_oak_log", "axis=y");
        for (var a : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}})
            p.put(a[0], 1, a[1], "dark_oak_log", "axis=y");

        var tips = new ArrayList<double[]>();
        // There are 4 or 5 main limbs, evenly spaced with jitter; odd-numbered limbs start one
        // block lower.
        int n = 4 + (ctx.rand() < 0.5 ? 1 : 0);
        for (int i = 0; i < n; i++) {
            double a = ((double) i / n) * Math.PI * 2 + ctx.rand() * 0.5;
            // With depth 2, each main limb forks into two and then two again, giving four tips
            // each and 16 or 20 per tree.
            limb(ctx, p, tips, new double[]{0, H - 1 - (i & 1), 0},
                    new double[]{LabJs.cos(a) * 0.85, 0.5, LabJs.sin(a) * 0.85}, spread, 2);
        }
        for (var t : tips) {
            if (ctx.rand() < 0.75) p.put(t[0], t[1] - 1, t[2], "resin_block");
            if (ctx.rand() < 0.35) p.put(t[0] + (ctx.rand() < 0.5 ? 1 : -1), t[1], t[2], "resin_block");
            for (int k = 0; k < 3; k++)
                if (ctx.rand() < 0.5)
                    p.put(t[0] + LabJs.round((ctx.rand() - 0.5) * 3), t[1] + 1,
                            t[2] + LabJs.round((ctx.rand() - 0.5) * 3), "oak_leaves");
        }
        return p.out;
    }

    private static void limb(ArenaContext ctx, LabPieces.Pieces p, List<double[]> tips,
                             double[] from, double[] dir, double len, int depth) {
        // The limb end is from + dir * len; dir has unit length for forks, while the main limbs
        // use (0.85, 0.5) components.
        double[] e = {from[0] + dir[0] * len, from[1] + dir[1] * len, from[2] + dir[2] * len};
        p.log(from, e, "dark_oak_log", 1.5);
        // Only depth-0 ends are recorded as tips, so fruit and leaves hang at the outermost twigs.
        if (depth <= 0) { tips.add(e); return; }
        for (int i = 0; i < 2; i++) {
            // Each child turns up to 0.8 rad either side of the parent's heading.
            double a = LabJs.atan2(dir[2], dir[0]) + (ctx.rand() - 0.5) * 1.6;
            // The child's rise is the parent's plus a jitter skewed upward, floored at 0.05.
            // Dividing by hypot(1, up) gives a unit direction, and each child is 60 to 75% of the
            // parent's length.
            double up = Math.max(0.05, dir[1] + (ctx.rand() - 0.45) * 0.7), m = LabJs.hypot(1, up);
            limb(ctx, p, tips, e, new double[]{LabJs.cos(a) / m, up / m, LabJs.sin(a) / m},
                    len * (0.6 + ctx.rand() * 0.15), depth - 1);
        }
    }

    /**
     * Straight blade slanted by yaw and pitch, sampled every half block: an iron spine with a
     * smooth-quartz edge beside it that stops short of the point.
     */
    private static List<LabPieces.B> blade(double len, double yaw, double pitch) {
        var out = new ArrayList<LabPieces.B>();
        Set<Long> seen = new HashSet<>();
        double dx = LabJs.cos(yaw) * LabJs.cos(pitch), dz = LabJs.sin(yaw) * LabJs.cos(pitch);
        double dy = LabJs.sin(pitch);
        for (double t = 0; t <= len; t += 0.5) for (int w = 0; w <= 1; w++) {
            // When w = 1 the cell shifts 0.9 blocks sideways, perpendicular to yaw in the
            // horizontal plane, forming the quartz edge.
            int x = LabJs.round(dx * t - LabJs.sin(yaw) * w * 0.9);
            int y = LabJs.round(1 + dy * t);
            int z = LabJs.round(dz * t + LabJs.cos(yaw) * w * 0.9);
            long k = ArenaContext.key(x, y, z);
            // Half-block steps often round to the same cell, so seen keeps only the first block
            // placed there; nothing goes below y = 1.
            if (y < 1 || seen.contains(k)) continue;
            // With len 22, the edge stops once t passes 20.
            if (w != 0 && t > len - 2) continue; // the point is single-rail
            seen.add(k);
            out.add(new LabPieces.B(x, y, z, w != 0 ? "smooth_quartz" : "iron_block", null));
        }
        return out;
    }

    /** Hut with spruce plank walls, log corners, door gaps, a hay roof and a fence frame hung with resin. */
    private static void hut(ArenaContext ctx, int cx, int cz, boolean alongX, int base) {
        // alongX gives a footprint of 9 by 7 from half sizes 4 and 3; otherwise it is 7 by 9.
        final int W = alongX ? 4 : 3, D = alongX ? 3 : 4;
        final var sc = ArenaContext.Data.SC;
        for (int dx = -W; dx <= W; dx++) for (int dz = -D; dz <= D; dz++) {
            boolean edge = Math.abs(dx) == W || Math.abs(dz) == D;
            boolean corner = Math.abs(dx) == W && Math.abs(dz) == D;
            for (int y = 1; y <= 4; y++) {
                if (!edge) continue;
                // Only rim cells get walls. At y = 2, the centre column of each wall receives null
                // in place of planks, which forms the door gaps.
                ctx.set(cx + dx, base + y, cz + dz,
                        corner ? "stripped_spruce_log"
                                : y == 2 && (dx == 0 || dz == 0) ? null : "spruce_planks",
                        corner ? ArenaContext.Data.sc("axis=y") : sc);
            }
        }
        // Hay roof rising from both sides to the ridge.
        int L = alongX ? D : W, span = alongX ? W : D;
        // Each slope starts one block past the wall at base+5 and rises one block per step to the
        // ridge over the centre. With alongX the offsets run ±4 down to 0 and reach y = base+9,
        // while a overhangs one block at each end.
        for (int s = 0; s <= L + 1; s++) for (int a = -span - 1; a <= span + 1; a++)
            for (int sg : new int[]{-1, 1}) {
                int off = sg * (L + 1 - s);
                ctx.set(cx + (alongX ? a : off), base + 5 + s, cz + (alongX ? off : a),
                        "hay_block", ArenaContext.Data.sc("axis=" + (alongX ? "x" : "z")));
            }
        // Fence posts and a log beam in front of the hut, hung with chains and resin.
        int fx = alongX ? 0 : -W - 3, fz = alongX ? -D - 3 : 0, ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        for (int k : new int[]{-3, 3}) for (int y = 1; y <= 4; y++)
            ctx.set(cx + fx + ax * k, base + y, cz + fz + az * k, "spruce_fence",
                    ArenaContext.Data.sc("east=false,north=false,south=false,waterlogged=false,west=false"));
        for (int k = -3; k <= 3; k++)
            ctx.set(cx + fx + ax * k, base + 5, cz + fz + az * k, "stripped_spruce_log",
                    ArenaContext.Data.sc("axis=" + (alongX ? "x" : "z")));
        // Chains hang at y+4 and resin at y+3 over k = -2..2; odd k (±1) get a second resin block
        // at y+2.
        for (int k = -2; k <= 2; k++) {
            ctx.set(cx + fx + ax * k, base + 4, cz + fz + az * k, "iron_chain", ArenaContext.Data.sc("axis=y"));
            ctx.set(cx + fx + ax * k, base + 3, cz + fz + az * k, "resin_block", sc);
            if ((k & 1) != 0) ctx.set(cx + fx + ax * k, base + 2, cz + fz + az * k, "resin_block", sc);
        }
    }

    /**
     * Giant spear from (gx, gz) along yaw and pitch, tapering to a point at its buried end:
     * iron body with a smooth-quartz edge, never placed inside the play area.
     */
    private static void spear(ArenaContext ctx, double gx, double gz, double yaw, double pitch,
                              double len, double half) {
        double dx = LabJs.cos(yaw) * LabJs.cos(pitch), dz = LabJs.sin(yaw) * LabJs.cos(pitch);
        double dy = LabJs.sin(pitch);
        // (nx, nz) is the horizontal normal to the yaw and sets the spear's width.
        double nx = -LabJs.sin(yaw), nz = LabJs.cos(yaw);
        // Starting at t = -4 with y = dy * t puts the point below ground.
        for (double t = -4; t <= len; t += 0.5) for (double w = -half; w <= half; w += 0.5) {
            double x = gx + dx * t + nx * w, y = dy * t, z = gz + dz * t + nz * w;
            int rx = LabJs.round(x), rz = LabJs.round(z);
            if (!ctx.inExt(rx, rz) || ctx.inPlay(rx, rz)) continue;
            // The point widens linearly from 0 at t = -4 to the full half-width at t = 6; for half
            // 2.5, t = 1 gives 1.25.
            double taper = t < 6 ? half * (t + 4) / 10 : half; // point then shaft
            if (Math.abs(w) > taper) continue;
            for (double v : new double[]{-0.5, 0, 0.5})
                ctx.set(x, y + v, z, w >= half - 0.5 ? "smooth_quartz" : "iron_block", ArenaContext.Data.SC);
        }
    }
}
