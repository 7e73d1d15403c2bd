package net.mcreator.bleachcraft.world.arena.summon;

import java.util.function.BiPredicate;

import org.jspecify.annotations.Nullable;

/**
 * Site picking for a summoned arena.
 *
 * <p>Pure: the probe arrives as a predicate so the pick is testable off-server.
 */
public final class ArenaSite {

    /** The number of candidate columns tried by {@link #pick}. */
    public static final int TRIES = 48;

    /** The golden angle, in radians: successive tries land at well-spread bearings. */
    private static final double GOLDEN = 2.399963229728653;

    private ArenaSite() {}

    /**
     * Try columns around {@code (cx, cz)} and return the first one the predicate calls clear, or
     * {@code null} when none is found. Each try turns by the golden angle, and the distance cycles
     * through six steps from {@code innerReach} to {@code farReach}.
     */
    public static int @Nullable [] pick(int cx, int cz, int innerReach, int farReach, double angle,
                                        BiPredicate<Integer, Integer> clear) {
        for (int i = 0; i < TRIES; i++) {
            // Turning by about 137.5 degrees each time means no two of the 48 bearings coincide.
            double facing = angle + i * GOLDEN;
            // i % 6 runs 0..5, so the reach climbs in five equal steps. With innerReach 10 and
            // farReach 35 the reaches are 10, 15, 20, 25, 30, 35, then repeat.
            double reach = innerReach + (farReach - innerReach) * ((i % 6) / 5.0);
            // Math.floor rounds negative coordinates down. A plain cast would turn -3.7 into -3.
            int x = (int) Math.floor(cx + Math.cos(facing) * reach);
            int z = (int) Math.floor(cz + Math.sin(facing) * reach);
            if (clear.test(x, z)) return new int[] {x, z};
        }
        return null;
    }

    /**
     * The given column if it is clear, otherwise the first clear column found by stepping outward in
     * the eight compass directions in {@code step}-block increments up to {@code maxShift}, or
     * {@code null} when none is clear.
     */
    public static int @Nullable [] nudge(int cx, int cz, int maxShift, int step,
                                         BiPredicate<Integer, Integer> clear) {
        if (clear.test(cx, cz)) return new int[] {cx, cz};
        // Axis directions are tried before diagonals. A diagonal at step d lies about 1.41·d
        // blocks away.
        int[][] ring = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        // A step of 0 or less counts as 1, so the loop always advances. If maxShift is below the
        // step, only the centre column is tried.
        for (int d = Math.max(1, step); d <= maxShift; d += Math.max(1, step)) {
            for (int[] off : ring) {
                int x = cx + off[0] * d;
                int z = cz + off[1] * d;
                if (clear.test(x, z)) return new int[] {x, z};
            }
        }
        return null;
    }

    /**
     * Whether {@code (x, z)} lies within {@code ring} blocks, on both axes, of the centre of column
     * {@code (cx, cz)}.
     */
    public static boolean inside(int cx, int cz, int ring, double x, double z) {
        // The test is a square, not a circle, and its edge is inclusive.
        return Math.abs(x - (cx + 0.5)) <= ring && Math.abs(z - (cz + 0.5)) <= ring;
    }

}
