package net.mcreator.bleachcraft.story.lasnoches;

import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Fixed story coordinates in Las Noches, kept in one place, each with the facing used for it.
 */
public final class LasNochesSpots {
    private LasNochesSpots() {
    }

    /** Whether the Las Noches city layout is present. */
    public static boolean present() {
        return LasNochesCityLayout.present();
    }

    /**
     * A place in the dimension's own coordinates, with a facing.
     */
    public record Spot(int x, int y, int z, float yaw) {
        public BlockPos pos() {
            return new BlockPos(x, y, z);
        }

        /**
         * Centred on the block, at its floor level.
         */
        public Vec3 feet() {
            // Spot holds block coordinates, so x and z are moved to the block's centre.
            return new Vec3(x + 0.5, y, z + 0.5);
        }

        /**
         * Moved {@code blocks} sideways, perpendicular to the facing, keeping the same facing.
         */
        public Spot beside(int blocks) {
            // With yaw 0 and blocks 3 the result is (x - 3, z). With yaw 90 it is (x, z - 3).
            // Rounding keeps it on whole blocks.
            double rad = Math.toRadians(yaw);
            return new Spot(
                    (int) Math.round(x - Math.cos(rad) * blocks),
                    y,
                    (int) Math.round(z - Math.sin(rad) * blocks),
                    yaw);
        }
    }

    /**
     * PORCH and STAIR_FOOT also place doors in LasNochesRoute, and HUB anchors the pressure zone
     * and the floor check, so moving them changes routing and triggers.
     */
    public static final Spot ARRIVAL = new Spot(0, 92, -480, 0f);

    /** The porch, where outside meets the entry. */
    public static final Spot PORCH = new Spot(1, 92, -305, 0f);

    /** Foot of the stair up from the gate. */
    public static final Spot STAIR_FOOT = new Spot(0, 100, -185, 0f);

    /** The centre of the hub. */
    public static final Spot HUB = new Spot(0, 116, -72, 0f);

    /** Inside the throne hall, just past its south door. */
    public static final Spot THRONE_HALL = new Spot(0, 116, 36, 0f);

    /** The throne's own block. */
    public static final BlockPos THRONE = new BlockPos(0, 157, 71);

    /** In front of the throne on the dais. */
    public static final Spot AIZEN_AT_THRONE = new Spot(0, 157, 76, 0f);

    /** Further out on the dais, facing back toward the throne. */
    public static final Spot AIZEN_TRIAL = new Spot(0, 157, 112, 180f);

    /** The west and east stairs to the dais. */
    public static final Spot DAIS_STAIR_WEST = new Spot(-40, 147, 128, 90f);
    public static final Spot DAIS_STAIR_EAST = new Spot(40, 147, 128, 270f);

    public static final Spot CENIZA_HEARTH = new Spot(16, 92, -458, 144f);

    /** Spots in the council room. */
    public static final Spot GIN_AT_TABLE = new Spot(-151, 108, 4, 0f);

    public static final Spot ESPADA_TABLE = new Spot(-151, 108, 17, 0f);

    public static final Spot GIN_TEST = new Spot(-151, 108, 52, 180f);

    public static final Spot DECREE_WALL = new Spot(-64, 117, -87, 270f);

    /** The porch position, facing the other way. */
    public static final Spot GARGANTA_GATE = new Spot(PORCH.x(), PORCH.y(), PORCH.z(), 180f);
}
