package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;

/** SOGYO NO KOTOWARI. An endless still ocean over a shallow bed. Inside the play
 *  ring the surface is walkable water over a layer of waterlogged barriers, so
 *  the bed stays in sight but cannot be reached. Outside the ring the bed slopes
 *  deeper as scenery, and a barrier wall closes the whole area.
 *
 *  A noise field carves the bed depth; the bed block steps with depth
 *  (tuff near the top → deepslate where deep). */
public final class InfiniteOceanArena implements InnerWorldArena {

    /** Walkable water block for the surface of the play field. */
    private static final String WALKABLE_WATER = "bleachcraft:inner_world_water";

    @Override public String themeId() { return "sogyo_no_kotowari"; }

    @Override public String labId() { return "infinite_ocean"; }

    @Override public int margin() { return 64; }

    @Override public int hexTint() { return 0x8A52FF; }

    @Override public Map<String, Object> options() {
        return Map.of("lanterns", true);
    }

    @Override public InnerWorldAtmosphere atmosphere() {
        return new InnerWorldAtmosphere(0xDCB6E2, 0.0095f, InnerWorldAtmosphere.Weather.NONE);
    }

    @Override public void generate(ArenaContext ctx) {
        int R = ctx.R, ext = ctx.ext;
        boolean lanterns = ctx.opt("lanterns");
        int sp = LabJs.round(0.45 * R);

        for (int x = -ext; x < ext; x++) {
            for (int z = -ext; z < ext; z++) {
                if (ctx.inPlay(x, z)) {
                    double d = bedD(ctx, x, z);
                    // bedD gives 0 to 16 when the noise is in [-1, 1]; the bed sits that far below
                    // y = 0.
                    int y = -LabJs.round(d);
                    // Lantern ring: a faint glow on the bed.
                    ctx.set(x, y, z, lanterns && ring(R, x, z) ? "sea_lantern" : bedBlock(d));
                    ctx.set(x, y - 1, z, "deepslate");
                    // Water fills only from above the bed up to y = -2; y = -1 takes the barrier
                    // and y = 0 the walkable surface.
                    for (int w = y + 1; w < -1; w++) ctx.set(x, w, z, "water");
                    // Waterlogged barrier under the walkable surface.
                    ctx.set(x, -1, z, "barrier", ArenaContext.Data.st("waterlogged=true"));
                    ctx.set(x, 0, z, WALKABLE_WATER);
                } else {
                    // The seabed continues outside the ring, sloping deeper.
                    double e = Math.max(Math.abs(x + 0.5), Math.abs(z + 0.5)) - R;
                    // Beyond 2 blocks past the ring the bed deepens 0.3 per block and is capped at
                    // 26.
                    double depth = Math.min(26, bedD(ctx, x, z) + Math.max(0, e - 2) * 0.30);
                    int bed = -LabJs.round(depth);
                    ctx.set(x, bed, z, bedBlock(depth), ArenaContext.Data.SC);
                    for (int w = bed + 1; w < 0; w++) ctx.set(x, w, z, "water", ArenaContext.Data.SC);
                    ctx.set(x, 0, z, "water", ArenaContext.Data.SC);
                }
            }
        }

        // Barrier walls around the whole area, down to below the deepest bed.
        for (int i = -ext - 1; i <= ext; i++) {
            for (int[] c : new int[][] { {i, -ext - 1}, {i, ext}, {-ext - 1, i}, {ext, i} })
                for (int y = -27; y <= 0; y++) ctx.set(c[0], y, c[1], "barrier");
        }

        ctx.spawns.player = new double[] { 0, 1, -sp };
        ctx.spawns.spirit = new double[] { 0, 1, sp };
        ctx.voice(LabJs.round(0.30 * R), LabJs.round(-0.30 * R), "still water");
        ctx.voice(LabJs.round(0.40 * R), 2, "open water");
        ctx.voice(LabJs.round(-0.50 * R), LabJs.round(0.60 * R), "lantern ring");
    }

    private static double bedD(ArenaContext ctx, double x, double z) {
        return 8 + 8 * ctx.noise(x + 500, z - 200, 26, 3);
    }

    private static String bedBlock(double d) {
        return d < 10 ? "tuff" : d < 12.5 ? "dark_prismarine" : d < 15 ? "cobbled_deepslate" : "deepslate";
    }

    private static boolean ring(int R, double x, double z) {
        // A one-block-wide circle at 0.75 R, kept only where the rounded angle × 20 is a multiple
        // of 3; this gives dashed segments.
        return Math.abs(LabJs.hypot(x, z) - 0.75 * R) < 0.5 && Math.round(LabJs.atan2(z, x) * 20) % 3 == 0;
    }
}
