package net.mcreator.bleachcraft.story.silbern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Fixed spots in Silbern. Feet are snapped to standable ground between
 * {@link #FLOOR_TOP} + 1 and {@link #SEARCH_TOP}.
 */
public final class SilbernSpots {
    private SilbernSpots() {
    }

    public record Spot(int x, int z, float yaw) {
    }

    public static final Spot QUILGE_HALL = new Spot(-55, 1440, 270);
    public static final Spot FORUM_GROUNDS = new Spot(-78, 978, 180);
    public static final Spot ASKIN_DOOR = new Spot(-100, 858, 270);
    /**
     * ASKIN_TARGETS, BAZZ_B_DUMMIES and the COURTYARD_* spots other than Haschwalth are not used
     * by the residents in these files.
     */
    public static final Spot[] ASKIN_TARGETS = {
        new Spot(-90, 850, 90), new Spot(-90, 866, 90)};
    public static final Spot BAZZ_B_COURT = new Spot(-230, 898, 270);
    public static final Spot[] BAZZ_B_DUMMIES = {new Spot(-222, 892, 90), new Spot(-222, 904, 90)};

    public static final Spot COURTYARD_YHWACH = new Spot(0, -25, 0);
    public static final Spot COURTYARD_HASCHWALTH = new Spot(0, 30, 0);
    public static final Spot COURTYARD_QUILGE = new Spot(12, 30, 0);
    public static final Spot[] CAPTURE_SITES = {
        new Spot(1061, 1021, 0), new Spot(934, 1151, 0)};

    /** Capture site pairs; the first is {@link #CAPTURE_SITES}. */
    public static final Spot[][] CAPTURE_PAIRS = {
        CAPTURE_SITES,
        {new Spot(1005, 931, 0), new Spot(841, 1025, 0)},
        {new Spot(1154, 690, 0), new Spot(622, 1290, 0)},
        {new Spot(1167, 794, 0), new Spot(529, 1135, 0)}};

    public static final Spot BRANDT_FORUM = new Spot(-70, 975, 0);
    public static final Spot BAMBIETTA_NORTH = new Spot(46, -975, 0);
    public static final Spot LILTOTTO_NORTH = new Spot(43, -972, 0);
    public static final Spot CANDICE_EAST = new Spot(1104, 787, 180);
    public static final Spot MILA_HOUSE = new Spot(-555, -16, 270);
    public static final Spot TOBIAS_INN = new Spot(99, 1220, 180);
    public static final Spot RHEA_GATE = new Spot(20, 1505, 0);

    // Feet are searched from FLOOR_TOP + 1 up to SEARCH_TOP.
    public static final int FLOOR_TOP = 77;
    public static final int SEARCH_TOP = 96;

    /** Lowest standable spot in the column (solid below, two free blocks); null if none. */
    public static @Nullable Vec3 feet(ServerLevel level, Spot spot) {
        return feet(level, spot.x(), spot.z());
    }

    public static @Nullable Vec3 feet(ServerLevel level, int x, int z) {
        // Make sure the column's chunk is loaded before reading blocks.
        level.getChunk(x >> 4, z >> 4);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The first match from the bottom wins, so a low cave floor in the band beats a roof
        // higher up.
        for (int y = FLOOR_TOP + 1; y <= SEARCH_TOP; y++) {
            if (free(level, pos.set(x, y, z)) && free(level, pos.set(x, y + 1, z))
                    && !level.getBlockState(pos.set(x, y - 1, z)).getCollisionShape(level, pos).isEmpty()) {
                // Centred on the block; y is the feet height, one above the solid block.
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Whether the spot's chunk column is loaded, regardless of height. */
    public static boolean loaded(ServerLevel level, Spot spot) {
        // Checks whether the chunk is present without loading it, unlike feet.
        return level.hasChunk(spot.x() >> 4, spot.z() >> 4);
    }

    /**
     * The x and z of the {@code index}-th capture site of the given pair, or null when it has
     * no standable ground.
     */
    public static int @Nullable [] captureSite(ServerLevel level, int index) {
        // Pair 0 is CAPTURE_SITES.
        return captureSite(level, index, 0);
    }

    public static int @Nullable [] captureSite(ServerLevel level, int index, int pair) {
        // floorMod wraps any pair or index, negatives too: pair -1 gives the last pair, index 3
        // gives the second site.
        Spot[] sites = CAPTURE_PAIRS[Math.floorMod(pair, CAPTURE_PAIRS.length)];
        Spot spot = sites[Math.floorMod(index, sites.length)];
        // The site counts only if it has standable ground; the returned x and z are the raw spot,
        // not the found feet.
        return feet(level, spot) == null ? null : new int[] {spot.x(), spot.z()};
    }
}
