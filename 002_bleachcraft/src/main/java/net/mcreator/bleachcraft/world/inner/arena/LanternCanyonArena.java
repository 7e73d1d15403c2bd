/*
 * Builds the Lantern Canyon arena by writing blocks into the ArenaContext. generate visits each
 * column of the extent once and lays a band floor over dirt. Inside the play area it adds a
 * mud-brick ring when the circle option is on, and outside it stacks strata cliffs whose height
 * comes from cliffH. After that loop it places four lantern plants built by lanternPlant through
 * LabPieces.pair, sets the player and spirit spawns on opposite sides of the centre, and adds
 * three voice lines.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.List;
import java.util.Map;

/**
 * Lantern Canyon: a banded terracotta and mud floor ringed by layered-terracotta cliffs,
 * with bent bamboo lantern plants glowing with shroomlight.
 */
public final class LanternCanyonArena implements InnerWorldArena {

    /**
     * Each colour covers three block layers of cliff, so the twelve entries repeat every 36
     * layers.
     */
    private static final String[] STRATA = {
            "terracotta", "orange_terracotta", "terracotta", "red_terracotta", "brown_terracotta",
            "white_terracotta", "orange_terracotta", "light_gray_terracotta", "red_terracotta",
            "yellow_terracotta", "terracotta", "brown_terracotta",
    };

    @Override public String themeId() { return "hozukimaru"; }
    @Override public String labId() { return "lantern_canyon"; }
    @Override public int margin() { return 48; }
    @Override public int hexTint() { return 0xff5a2a; }

    @Override public Map<String, Object> options() {
        // generate reads this flag back to decide whether to lay the mud-brick duelling ring.
        return Map.of("circle", true);
    }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0xe2b07a, 0.0055F, InnerWorldAtmosphere.Weather.NONE);
    }

    /**
     * e is how far the block centre lies past R in Chebyshev distance; for x = R+10, z = 0 it is
     * 10. The height stays 0 for the first 8 blocks. After that, t ramps from 0 to 1 over 9 blocks
     * (e = 10 gives 2/9), scaling a base of 22 plus 24 times coarse noise and a fine noise term.
     */
    private static int cliffH(ArenaContext ctx, int x, int z) {
        double e = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) - 0.5 - ctx.R;
        final int start = 8; // soft apron before the cliff wall
        if (e < start) return 0;
        double n = ctx.noise(x * 1.5, z * 1.5, 26, 3);
        double t = Math.min(1, (e - start) / 9);
        return LabJs.round(t * (22 + n * 24) + (ctx.noise(x * 5, z * 5, 6, 1) - 0.5) * 4 * t);
    }

    @Override public void generate(ArenaContext ctx) {
        final int R = ctx.R, ext = ctx.ext;
        ArenaContext.BandFloor band = ctx.bandFloor("terracotta", "packed_mud", "coarse_dirt",
                "brown_terracotta", "granite");
        final boolean circle = ctx.opt("circle");

        for (int x = -ext; x < ext; x++) for (int z = -ext; z < ext; z++) {
            final boolean play = ctx.inPlay(x, z);
            final ArenaContext.Data sc = play ? null : ArenaContext.Data.SC;
            var d = LabJs.hypot(x + 0.5, z + 0.5);
            // Inside the play area, block centres between 20 and 21.5 blocks from the origin
            // become the mud-brick ring; every other column takes the band floor.
            String b = circle && play && d >= 20 && d < 21.5 ? "mud_bricks" : band.at(x, z);
            ctx.set(x, 0, z, b, sc);
            ctx.set(x, -1, z, "dirt", sc);
            // Play columns never get a cliff, so the duelling floor stays flat.
            int H = play ? 0 : cliffH(ctx, x, z);
            if (H > 0) {
                // Filling starts one below the lowest of the four neighbouring cliff heights, but
                // not below 1. Layers that every neighbour covers are left unset, and only the
                // exposed face is placed.
                int lo = Math.max(1, Math.min(
                        Math.min(cliffH(ctx, x + 1, z), cliffH(ctx, x - 1, z)),
                        Math.min(cliffH(ctx, x, z + 1), cliffH(ctx, x, z - 1))) - 1);
                // A slow noise tilt shifts the strata bands so the colour rings wave along the cliff.
                int tilt = (int) Math.floor(ctx.noise(x, z, 60, 1) * 4);
                // Example: y = 10 with tilt 2 gives floorDiv(12, 3) = 4, which is
                // brown_terracotta.
                for (int y = lo; y <= H; y++)
                    ctx.set(x, y, z, STRATA[Math.floorDiv(y + tilt, 3) % STRATA.length], sc);
            } else {
                // The draw happens before the brick check, so every flat column takes one draw.
                // About 3% of columns get grass and 0.6% get a dead bush.
                double p = ctx.rand();
                // Tufts and bushes stay off the mud-brick circle.
                if (!b.equals("mud_bricks")) {
                    if (p < 0.03) ctx.set(x, 1, z, "short_grass", sc);
                    else if (p < 0.036) ctx.set(x, 1, z, "dead_bush", sc);
                }
            }
        }

        // Each row holds x, z, yaw, height and reach; the call below passes s[3] as the height and
        // s[2] as the yaw.
        double[][] plants = {{-40, -42, 0.6, 18, 16}, {-50, -6, -0.4, 16, 14},
                {-18, -20, 2.4, 14, 12}, {-36, 32, -1.2, 17, 14}};
        for (int i = 0; i < plants.length; i++) {
            double[] s = plants[i];
            LabPieces.pair(ctx, "lantern_" + (i + 1), "Lantern plant " + (i + 1),
                    (int) s[0], (int) s[1], lanternPlant(ctx, s[3], s[2], s[4]));
        }

        // The spawns sit 45% of R from the centre on opposite z sides; for example, R = 60 puts
        // them at z = -27 and 27.
        int sp = LabJs.round(0.45 * R);
        ctx.spawns.player = new double[]{0, 1, -sp};
        ctx.spawns.spirit = new double[]{0, 1, sp};
        ctx.voice(-34, -36, "under the lanterns");
        ctx.voice(20, 4, "the duelling circle");
        ctx.voice(0, -R + 4, "at the cliff foot");
    }

    /**
     * Bent bamboo stalk with an azalea leaf fringe and, under each outer joint, a hanging
     * shroomlight lantern ribbed with orange terracotta.
     */
    private static List<LabPieces.B> lanternPlant(ArenaContext ctx, double H, double yaw, double reach) {
        LabPieces.Pieces p = new LabPieces.Pieces();
        double cx = LabJs.cos(yaw), cz = LabJs.sin(yaw);
        // The stalk climbs to full height at 62% of the reach along the yaw direction, then droops
        // to 70% of H at the tip.
        double[][] pts = {
                {0, 1, 0},
                {cx * reach * 0.12, H * 0.55, cz * reach * 0.12},
                {cx * reach * 0.35, H * 0.92, cz * reach * 0.35},
                {cx * reach * 0.62, H, cz * reach * 0.62},
                {cx * reach * 0.85, H * 0.88, cz * reach * 0.85},
                {cx * reach, H * 0.7, cz * reach}};
        for (int i = 1; i < pts.length; i++) p.log(pts[i - 1], pts[i], "bamboo_block", 1.5);
        // These are the lantern radii from the top layer down; each layer sits one block below the
        // previous one.
        double[] prof = {1, 2, 2.6, 2.6, 2, 1};

        // Starting at index 2 hangs lanterns only from the four outer joints.
        for (int i = 2; i < pts.length; i++) {
            double px = pts[i][0], py = pts[i][1], pz = pts[i][2];
            // Azalea leaf fringe around the joint.
            for (int k = 0; k < 4; k++)
                if (ctx.rand() < 0.7)
                    p.put(px + LabJs.round((ctx.rand() - 0.5) * 4),
                            py + 1 + LabJs.round(ctx.rand()),
                            pz + LabJs.round((ctx.rand() - 0.5) * 4), "azalea_leaves");
            // Two bamboo blocks hang the lantern below the joint, then the ribbed shroomlight body.
            double top = py - 3;
            p.put(px, py - 1, pz, "bamboo_block", "axis=y");
            p.put(px, py - 2, pz, "bamboo_block", "axis=y");
            for (int j = 0; j < prof.length; j++) {
                double rad = prof[j], y = top - j;
                for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                    double q = LabJs.hypot(dx, dz);
                    // Only a shell between rad - 1.1 and rad + 0.25 is kept. For rad 2.6 that
                    // means distances 1.5 to 2.85, a hollow ring; for rad 1 it means the centre
                    // cell plus its four side neighbours.
                    if (q > rad + 0.25 || q < rad - 1.1) continue;
                    // Cells on the two axis lines and in the top and bottom layers become
                    // terracotta ribs, and the rest become shroomlight.
                    boolean rib = Math.abs(dx) < 0.5 || Math.abs(dz) < 0.5 || j == 0 || j == prof.length - 1;
                    p.put(px + dx, y, pz + dz, rib ? "orange_terracotta" : "shroomlight");
                }
            }
        }
        return p.out;
    }
}
