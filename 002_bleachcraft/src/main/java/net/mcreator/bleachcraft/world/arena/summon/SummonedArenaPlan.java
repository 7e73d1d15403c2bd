package net.mcreator.bleachcraft.world.arena.summon;

import java.util.Arrays;

/**
 * A summoned arena's floor plan and its timeline, as pure functions: the floor level, the work the
 * survey implies, the phase timeline and the floor tiling.
 */
public final class SummonedArenaPlan {

    // ---- the ring's blocks --------------------------------------------------------------------

    /** Blocks from centre to the arena's edge. */
    public static final int RING = 24;
    /** How far the floor sits above the chosen ground level. */
    public static final int RAISE = 2;
    /** Half-width of the cleared area, in blocks. */
    public static final int CLEAR = RING + 4;
    public static final int MARGIN = 4;

    public static final int PILLAR_INSET = 2;
    public static final int PILLAR_HEIGHT = 9;
    /** A grout line crosses the floor every this many columns. */
    public static final int GROUT_EVERY = 7;

    public static final int WALL_HEIGHT = 24;

    // ---- phase lengths, in ticks --------------------------------------------------------------

    public static final int SURVEY = 8;
    public static final int CLEARING = 24;
    public static final int RISE = 40;
    public static final int WALL = 12;
    public static final int LOWER = 40;
    public static final int RESTORE = 20;

    public enum Phase { SURVEY, CLEAR, RISE, WALL, HOLD, LOWER, RESTORE, DONE }

    /** The block a stamp should place, by role. */
    public enum Tile { TILE, TILE2, GROUT, EDGE }

    /**
     * The chosen floor, the surveyed span, and the blocks to fill below and cut above the floor.
     */
    public record Plan(int floor, int median, int minFeet, int maxFeet, long fill, long cut, int ring) {
        public int tallest() { return floor - minFeet; }
    }

    private SummonedArenaPlan() {}

    /**
     * The median of the values (the upper-middle one... for an even count, the lower of the two middle
     * values), or 0 for an empty array. Sorts a copy, leaving the caller's array untouched.
     */
    public static int median(int[] heights) {
        if (heights.length == 0) return 0;
        int[] sorted = heights.clone();
        Arrays.sort(sorted);
        // Subtraction binds before the shift, so the index is (n-1)/2. For 4 values it is index 1,
        // the lower middle; for 5 values it is index 2.
        return sorted[sorted.length - 1 >> 1];
    }

    /**
     * Plan the floor: the higher of the surveyed median and one below the summoner's feet, raised by
     * {@link #RAISE}, with the fill and cut each surveyed column needs to meet it.
     */
    public static Plan plan(int[] feet, int summonerFeet, int ring) {
        int median = median(feet);
        // For feet {60, 62, 70} and summonerFeet 66, the median is 62, max(62, 65) is 65, and the
        // floor is 67. Fill is 7+5 = 12 and cut is 3.
        int floor = Math.max(median, summonerFeet - 1) + RAISE;
        long fill = 0;
        long cut = 0;

        // With no surveyed columns, min and max keep these starting values in the plan.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int f : feet) {
            min = Math.min(min, f);
            max = Math.max(max, f);
            // A column exactly at floor falls to the cut branch and adds 0.
            if (f < floor) fill += floor - f;
            else cut += f - floor;
        }
        return new Plan(floor, median, min, max, fill, cut, ring);
    }

    /**
     * The timeline as phase starts: {@code starts[p]} is where phase {@code p} begins, the last entry is
     * where the arena is done. Derived from the phase lengths so starts cannot drift from them.
     */
    public static int[] timeline(int hold) {
        // This order must match Phase's declaration, because phaseAt indexes Phase.values() by
        // position. A negative hold counts as 0.
        int[] lengths = {SURVEY, CLEARING, RISE, WALL, Math.max(0, hold), LOWER, RESTORE};
        int[] starts = new int[lengths.length + 1];
        // With hold 400, starts are 0, 8, 32, 72, 84, 484, 524, 544.
        for (int i = 0; i < lengths.length; i++) starts[i + 1] = starts[i] + lengths[i];
        return starts;
    }

    /** The phase a tick falls in. */
    public static Phase phaseAt(int age, int[] starts) {
        // Ages at or past the last start are DONE. Negative ages fall through to SURVEY.
        if (age >= starts[starts.length - 1]) return Phase.DONE;
        // Scanning from the end picks the latest phase starting at or before age. An empty HOLD is
        // therefore skipped, since LOWER starts on the same tick.
        for (int i = starts.length - 2; i >= 0; i--) if (age >= starts[i]) return Phase.values()[i];
        return Phase.SURVEY;
    }

    /** Progress through {@code phase}, clamped to 0..1; 1 for an empty phase. */
    public static double progress(int age, int[] starts, int phase) {
        int begins = starts[phase];
        int ends = starts[phase + 1];
        // A zero-length phase reports 1 rather than dividing by zero.
        if (ends <= begins) return 1.0;
        return Math.clamp((age - begins) / (double) (ends - begins), 0.0, 1.0);
    }

    /** A smoothstep over the clamped input. */
    public static double ease(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        // ease(0.5) is 0.5, and the slope is 0 at both ends, so motion starts and stops gently.
        return t * t * (3 - 2 * t);
    }

    /**
     * The block role for a floor position: edge on the border, grout every {@link #GROUT_EVERY} columns,
     * otherwise one of two tiles chosen by a hash of the position, so every caller gets the same floor.
     */
    public static Tile tileAt(int lx, int lz, int ring) {
        // lx and lz run from -ring to ring, so the border is where either one reaches ±ring.
        if (Math.abs(lx) == ring || Math.abs(lz) == ring) return Tile.EDGE;
        // Offsetting by ring counts grout from the edge. With ring 24, the lines fall at -17, -10,
        // -3, 4, 11 and 18.
        if (Math.floorMod(lx + ring, GROUT_EVERY) == 0 || Math.floorMod(lz + ring, GROUT_EVERY) == 0) {
            return Tile.GROUT;
        }
        // Integer overflow wraps, and the hash depends only on the position, so every caller sees
        // the same tiles without a Random.
        int h = (lx * 73856093) ^ (lz * 19349663);
        h *= -1640531535;
        // The unsigned remainder keeps the value in 0..99 even when h is negative, so about a
        // quarter of the tiles become TILE2.
        return Integer.remainderUnsigned(h, 100) < 25 ? Tile.TILE2 : Tile.TILE;
    }
}
