/*
 * Builds a swamp arena into an ArenaContext that is symmetric through the origin. One pass over
 * the square from -ext to ext lays a mud base and picks each column's surface from a noise pool
 * test. Boardwalks, tree pairs and lantern posts are then added in pairs mirrored through the
 * origin. Pools, trees and spawns all use sp = round(0.45 * R) as the spawn distance along z. Tree
 * pairs and posts become named props whose lambdas stamp later, while scenery trees are stamped at
 * once; both tree passes share one card deck and the placed list.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** KATEN KYOKOTSU. A shallow swamp: noise-shaped pools of walkable water, kept
 *  clear around the centre and both spawns, mud ground with moss patches,
 *  mirrored boardwalks, dead-tree stands and lantern posts. */
public final class DarkSwampArena implements InnerWorldArena {

    /** Shallow walkable water block used for the pools inside the play field. */
    private static final String WALKABLE_WATER = "bleachcraft:inner_world_water";

    @Override public String themeId() { return "katen_kyokotsu"; }

    @Override public String labId() { return "dark_swamp"; }

    @Override public int margin() { return 48; }

    @Override public int hexTint() { return 0xFF7FC4; }

    @Override public Map<String, Object> options() {
        return Map.of("floor", "silbern", "walk", true, "posts", true);
    }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0x264049, 0.028f, InnerWorldAtmosphere.Weather.NONE);
    }

    @Override public void generate(ArenaContext ctx) {
        int R = ctx.R, ext = ctx.ext;
        // Banded floor when the "silbern" floor option is set.
        boolean silbern = "silbern".equals(ctx.optString("floor"));
        ArenaContext.BandFloor band = silbern
            ? ctx.bandFloor("mud", "moss_block", "packed_mud", "rooted_dirt", "coarse_dirt") : null;
        int sp = LabJs.round(0.45 * R);

        for (int x = -ext; x < ext; x++) {
            for (int z = -ext; z < ext; z++) {
                boolean play = ctx.inPlay(x, z);
                boolean wet = pool(ctx, sp, x, z);
                // Outside the play field every block carries the SC data tag; inside it none does.
                ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
                double n = ctx.noise(x * 3, z * 3, 8, 1);

                // The mud base at y = -1 is laid for every column before the play check, so both
                // branches stand on it.
                ctx.set(x, -1, z, "mud", sc);
                if (!play) {
                    // Outskirts keep the swamp impression.
                    if (wet) { ctx.set(x, -1, z, "mud", sc); ctx.set(x, 0, z, "water", sc);
                        if (ctx.rand() < 0.05) ctx.set(x, 1, z, "lily_pad", sc); }
                    else ctx.set(x, 0, z, n > 0.6 ? "moss_block" : "mud", sc);
                    continue;
                }
                // A dry column with a wet 4-neighbour becomes a root rim, so every pool inside the
                // play field is bordered.
                boolean edge = !wet && (pool(ctx, sp, x + 1, z) || pool(ctx, sp, x - 1, z)
                    || pool(ctx, sp, x, z + 1) || pool(ctx, sp, x, z - 1));
                ctx.set(x, 0, z, wet ? WALKABLE_WATER
                    : edge ? "muddy_mangrove_roots"
                    : band != null ? band.at(x, z) : n > 0.62 ? "packed_mud" : n < 0.34 ? "mud" : "moss_block");
                // One random draw per play column: below 0.05 adds a lily pad on water, below 0.08
                // adds a moss carpet on dry ground.
                double p = ctx.rand();
                if (wet && p < 0.05) ctx.set(x, 1, z, "lily_pad");
                else if (!wet && p < 0.08) ctx.set(x, 1, z, "moss_carpet");
            }
        }

        // Wooden walkway — one boardwalk path, mirrored through the centre.
        if (ctx.opt("walk")) {
            int[][] path = { {-4, -sp + 2}, {-4, -sp + 12}, {-16, -sp + 18},
                             {-16, -18}, {-6, -14} };
            // s = -1 maps each point (x, z) to (-x, -z), so the second walk is the first turned
            // half a turn about the centre.
            for (int s : new int[] {1, -1}) {
                for (int idx = 0; idx < path.length - 1; idx++) {
                    int ax = path[idx][0], az = path[idx][1];
                    int bx = path[idx + 1][0], bz = path[idx + 1][1];
                    // n is the longer axis delta, so every step moves at most one block per axis.
                    // For example, (-4, -sp+2) to (-4, -sp+12) gives n = 10 and horiz = false, so
                    // the planks widen in x from -5 to -3.
                    int n = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
                    boolean horiz = Math.abs(bx - ax) > Math.abs(bz - az);
                    for (int k = 0; k <= n; k++) {
                        int x = LabJs.round(ax + (bx - ax) * k / (double) n);
                        int z = LabJs.round(az + (bz - az) * k / (double) n);
                        for (int w = -1; w <= 1; w++)
                            ctx.set(s * (horiz ? x : x + w), 0, s * (horiz ? z + w : z), "dark_oak_planks");
                    }
                }
            }
        }

        // Dead-tree stands — set card game.
        List<ArenaTrees.Tree> SET = ArenaTrees.set("swamp");
        List<double[]> placed = new ArrayList<>();   // {x, z, canopyR}
        LabJs.Deck cards = new LabJs.Deck(ctx, SET.size());
        int count = 0;
        // Up to 12 pairs in at most 1200 tries; each try needs a spot 10 + r/2 from the centre, 8
        // from both spawns, and clear of earlier trees at both the spot and its mirror.
        for (int t = 0; t < 1200 && count < 12; t++) {
            int x = LabJs.round((ctx.rand() * 2 - 1) * (R - 4));
            int z = LabJs.round((ctx.rand() * 2 - 1) * (R - 4));
            int card = cards.draw();
            ArenaTrees.Tree tr = SET.get(card);
            boolean ok = LabJs.hypot(x, z) >= 10 + tr.r() * 0.5
                && LabJs.hypot(x, z - sp) >= 8 && LabJs.hypot(x, z + sp) >= 8
                && clearOf(placed, x, z, tr.r())
                && clearOf(placed, -x, -z, tr.r())
                && LabJs.hypot(x, z) >= 0.7 * tr.r() + 1;
            // A rejected draw returns its card, so failed tries do not use up the deck.
            if (!ok) { cards.putBack(card); continue; }
            placed.add(new double[] { x, z, tr.r() }); placed.add(new double[] { -x, -z, tr.r() });
            count++;
            int rot = (int) Math.floor(ctx.rand() * 4);
            // count changes on later tries, so the lambdas capture this fixed copy for the prop
            // names.
            int n = count;
            ctx.prop("swamp_tree_" + n + "a", "Swamp tree " + n + "a (" + tr.id() + ")",
                () -> ctx.stamp(tr, x, z, rot));
            // The mirrored copy's turn index is offset by two from the original's.
            ctx.prop("swamp_tree_" + n + "b", "Swamp tree " + n + "b (" + tr.id() + ")",
                () -> ctx.stamp(tr, -x, -z, rot + 2));
        }
        // Scenery trees outside the ring, so no trunk sits in the fight field.
        for (int t = 0; t < 1500; t++) {
            int x = LabJs.round((ctx.rand() * 2 - 1) * (ext - 3));
            int z = LabJs.round((ctx.rand() * 2 - 1) * (ext - 3));
            int card = cards.draw();
            ArenaTrees.Tree tr = SET.get(card);
            // Only spots whose larger coordinate exceeds R + 3 are kept, and their spacing radius
            // shrinks to 0.8 r.
            if (Math.max(Math.abs(x), Math.abs(z)) > R + 3 && clearOf(placed, x, z, tr.r() * 0.8)) {
                placed.add(new double[] { x, z, tr.r() * 0.8 });
                ctx.stamp(tr, x, z, (int) Math.floor(ctx.rand() * 4), ArenaContext.Data.SC, null);
            } else cards.putBack(card);
        }

        // Lantern posts.
        if (ctx.opt("posts")) {
            int[][] posts = { {18, -6, 2}, {22, -14, 4}, {12, -24, 6}, {30, -30, 3},
                              {-24, -22, 5}, {-30, -6, 2} };
            for (int s : new int[] {1, -1}) {
                ctx.prop("posts_" + (s > 0 ? "a" : "b"), "Lantern posts " + (s > 0 ? "a" : "b"), () -> {
                    for (int[] post : posts) {
                        // Post offsets are given for R = 50 and scaled by R / 50; with R = 50,
                        // {18, -6, 2} stands at (18, -6) two blocks tall with no lantern, and at
                        // (-18, 6) in the b set.
                        int x = s * LabJs.round(post[0] * (double) R / 50);
                        int z = s * LabJs.round(post[1] * (double) R / 50);
                        int ph = post[2];
                        for (int y = 1; y <= ph; y++) ctx.set(x, y, z, "mud_bricks");
                        if (ph >= 4) ctx.set(x, ph + 1, z, "soul_lantern");
                    }
                });
            }
        }

        ctx.spawns.player = new double[] { 0, 1, -sp };
        ctx.spawns.spirit = new double[] { 0, 1, sp };
        ctx.voice(LabJs.round(-0.6 * R), LabJs.round(-0.10 * R), "dead tree");
        ctx.voice(6, -14, "open centre");
        ctx.voice(LabJs.round(0.24 * R), LabJs.round(0.48 * R), "lantern post");
    }

    private static boolean pool(ArenaContext ctx, int sp, double x, double z) {
        // Averaging the noise with its value at (-x, -z) makes the pool test symmetric through the
        // origin.
        double n = (ctx.noise(x, z, 14, 3) + ctx.noise(-x, -z, 14, 3)) / 2;
        // Lift cones near both spawns (weight 0.5) and the centre (weight 0.6) push the value
        // above 0.47 toward dry. For example, an average of 0.3 exactly at a spawn becomes 0.8.
        n += lift(x, z, 0, -sp, 9) * 0.5 + lift(x, z, 0, sp, 9) * 0.5 + lift(x, z, 0, 0, 12) * 0.6;
        return n < 0.47;
    }

    private static double lift(double x, double z, double cx, double cz, double rad) {
        // A linear cone: 1 at the centre, 0 at rad and beyond; at distance 4.5 with rad 9 it gives
        // 0.5.
        return Math.max(0, 1 - LabJs.hypot(x - cx, z - cz) / rad);
    }

    private static boolean clearOf(List<double[]> placed, double x, double z, double rr) {
        for (double[] p : placed)
            if (LabJs.hypot(p[0] - x, p[1] - z) < 0.7 * (p[2] + rr) + 2) return false;
        return true;
    }
}
