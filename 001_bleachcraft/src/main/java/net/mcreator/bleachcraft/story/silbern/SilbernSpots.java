package net.mcreator.bleachcraft.story.silbern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Fixed places in Silbern: where residents stand, training targets and dummies, courtyard positions and capture sites.
 */
public final class SilbernSpots {

    private SilbernSpots() {}

    /**
     * A block x/z and the yaw to face there.
     */
    public record Spot(int x, int z, float yaw) {
    }

    public static final Spot QUILGE_HALL = new Spot(-55, 1440, 270.0F);
    public static final Spot FORUM_GROUNDS = new Spot(-78, 978, 180.0F);
    public static final Spot ASKIN_DOOR = new Spot(-100, 858, 270.0F);
    public static final Spot[] ASKIN_TARGETS = { new Spot(-90, 850, 90.0F), new Spot(-90, 866, 90.0F), };
    public static final Spot BAZZ_B_COURT = new Spot(-230, 898, 270.0F);
    public static final Spot[] BAZZ_B_DUMMIES = { new Spot(-222, 892, 90.0F), new Spot(-222, 904, 90.0F), };
    public static final Spot COURTYARD_YHWACH = new Spot(0, -25, 0.0F);
    public static final Spot COURTYARD_HASCHWALTH = new Spot(0, 30, 180.0F);
    public static final Spot COURTYARD_QUILGE = new Spot(12, 30, 180.0F);
    public static final Spot[] CAPTURE_SITES = { new Spot(1061, 1021, 0.0F), new Spot(934, 1151, 0.0F), };

    public static final Spot BRANDT_FORUM = new Spot(-70, 975, 180.0F);
    public static final Spot BAMBIETTA_NORTH = new Spot(46, -975, 0.0F);
    public static final Spot LILTOTTO_NORTH = new Spot(43, -972, 0.0F);
    public static final Spot CANDICE_EAST = new Spot(1104, 787, 180.0F);
    public static final Spot MILA_HOUSE = new Spot(-555, -16, 90.0F);
    public static final Spot TOBIAS_INN = new Spot(99, 1220, 90.0F);
    public static final Spot RHEA_GATE = new Spot(20, 1505, 0.0F);

    /**
     * Standing heights are searched from just above FLOOR_TOP up to SEARCH_TOP.
     */
    public static final int FLOOR_TOP = 77;
    /**
     * Spot heights are only looked for between 78 and 96; nothing lower or higher is ever chosen.
     */
    public static final int SEARCH_TOP = 96;

    /**
     * Foot position at a spot, or null if there is no room to stand there.
     */
    public static @Nullable Vec3 feet(ServerLevel level, Spot spot) {
        return feet(level, spot.x(), spot.z());
    }

    /**
     * The lowest height in the search range with two free blocks over a block that has collision, centred on the block.
     */
    public static @Nullable Vec3 feet(ServerLevel level, int x, int z) {
        // This may load or generate the chunk, unlike loaded() which only checks.
        level.getChunk(x >> 4, z >> 4); // loads the chunk so the scan reads real blocks
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Needs two free blocks for the body over a block with collision, and returns the lowest
        // such height.
        for (int y = FLOOR_TOP + 1; y <= SEARCH_TOP; y++)
            if (free(level, pos.set(x, y, z)) && free(level, pos.set(x, y + 1, z)) && !level.getBlockState(pos.set(x, y - 1, z)).getCollisionShape(level, pos).isEmpty())
                return new Vec3(x + 0.5, y, z + 0.5);
        return null;
    }

    /**
     * A block is free if it has no collision shape.
     */
    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Whether the chunk holding this spot is loaded.
     */
    public static boolean loaded(ServerLevel level, Spot spot) {
        return level.hasChunk(spot.x() >> 4, spot.z() >> 4);
    }

    /**
     * One capture site for an index, cycling through CAPTURE_SITES, or null if there is no room to stand there.
     */
    public static int @Nullable [] captureSite(ServerLevel level, int index) {
        // floorMod lets any index, negative too, cycle through the sites: index 3 gives the second
        // of two.
        Spot spot = CAPTURE_SITES[Math.floorMod(index, CAPTURE_SITES.length)];
        // The site is given without its height; null means nowhere to stand there now.
        return feet(level, spot) == null ? null : new int[] { spot.x(), spot.z() };
    }

}
