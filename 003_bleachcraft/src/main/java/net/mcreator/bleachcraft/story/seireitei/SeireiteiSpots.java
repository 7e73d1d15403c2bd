package net.mcreator.bleachcraft.story.seireitei;

import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Fixed spots in the Seireitei. Ground finding and chunk checks are shared with
 * {@link SilbernSpots}.
 */
public final class SeireiteiSpots {
    private SeireiteiSpots() {
    }

    /**
     * Yaw is in degrees and kept as given.
     */
    public record Spot(int x, int z, float yaw) {
        public Spot beside(int blocks) {
            double rad = Math.toRadians(yaw);
            // Moves along the yaw's axis: at yaw 0 beside(2) gives x - 2, same z; at yaw 180 it
            // gives x + 2. A negative count goes the other way.
            return new Spot((int) Math.round(x - Math.cos(rad) * blocks),
                (int) Math.round(z - Math.sin(rad) * blocks), yaw);
        }

        // Lets the Silbern chunk check be reused.
        SilbernSpots.Spot asSilbern() {
            // The two Spot records have the same fields, so this copies x, z and yaw unchanged.
            return new SilbernSpots.Spot(x, z, yaw);
        }
    }

    /** The thirteen Division centres, indexed by Division; index 0 is unused. */
    public static final Spot[] DIVISIONS = {
        null,
        new Spot(0, 420, 0),          // 1st
        new Spot(-74, -934, 27),      // 2nd
        new Spot(660, -440, 32),      // 3rd
        new Spot(258, 595, 180),      // 4th
        new Spot(107, -537, 27),      // 5th
        new Spot(-456, -898, 9),      // 6th
        new Spot(805, -174, 59),      // 7th
        new Spot(626, 902, 157),      // 8th
        new Spot(633, 367, 119),      // 9th
        new Spot(-201, 938, 188),     // 10th
        new Spot(-784, 110, 286),     // 11th
        new Spot(939, -354, 41),      // 12th
        new Spot(-811, -322, 306),    // 13th
    };

    /** Two blocks beside the 4th Division's centre. */
    public static final Spot ISANE = DIVISIONS[4].beside(2);

    /**
     * RUKONGAI_* and KIDO_CORPS are not used by the residents in these files.
     */
    public static final Spot KIDO_CORPS = new Spot(595, -729, 38);

    /** The academy grounds. */
    public static final Spot ACADEMY = new Spot(210, 928, 180);

    public static final Spot RUKONGAI_DISTRICT = new Spot(-60, 1320, 0);
    public static final Spot RUKONGAI_CHILD = new Spot(70, 1330, 0);
    public static final Spot RUKONGAI_HUNT = new Spot(0, 1400, 0);
    public static final Spot RUKONGAI_EXAM = new Spot(-40, 1290, 0);

    public static Spot division(int squad) {
        // Any squad outside 1 to 13, 0 included, gives the 1st Division, so callers never get null
        // or an index error.
        return DIVISIONS[squad >= 1 && squad <= 13 ? squad : 1];
    }

    public static @Nullable Vec3 feet(ServerLevel level, Spot spot) {
        // Only x and z are used; the height comes from the Silbern ground search between FLOOR_TOP
        // + 1 and SEARCH_TOP.
        return SilbernSpots.feet(level, spot.x(), spot.z());
    }

    public static boolean loaded(ServerLevel level, Spot spot) {
        return SilbernSpots.loaded(level, spot.asSilbern());
    }
}
