package net.mcreator.bleachcraft.story.quest;

import java.util.Optional;
import java.util.Set;

import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * <b>Where you enter a mission area.</b> Picks a column to face toward the tracked quest's site when a
 * player lands in a dimension, or nothing when there is no such site or it is already near.
 */
public final class MissionArrival {

    /** Sites no farther than this from the usual spot get no facing column. */
    public static final double WITHIN = 500;
    /** How far off the site, toward the usual spot, the facing column sits. */
    public static final double APPROACH = 120;

    /** {@link #WITHIN} for {@link #MEET_MARKERS meeting markers}. */
    public static final double MEET_WITHIN = 64;
    /** {@link #APPROACH} for {@link #MEET_MARKERS meeting markers}. */
    public static final double MEET_APPROACH = 24;

    private MissionArrival() {}


    /**
     * The column (at y 0) to face toward the tracked quest's site in {@code dimension}, or empty when
     * there is no site there or it is already near {@code usual}.
     */
    public static Optional<BlockPos> column(@Nullable ServerPlayer player, @Nullable ResourceKey<Level> dimension,
                                            @Nullable BlockPos usual) {
        if (player == null || dimension == null) {
            return Optional.empty();
        }
        // The dimension is compared as its identifier string, the same form the quest records
        // store.
        int[] site = site(player, dimension.identifier().toString());
        if (site == null) {
            return Optional.empty();
        }
        // Meeting markers use the closer distances.
        boolean meet = site[2] != 0;
        // With no usual spot, aim puts the column on the site's +Z side at the full approach
        // distance.
        int[] at = aim(site[0], site[1], usual == null ? null : new int[]{usual.getX(), usual.getZ()},
                meet ? MEET_WITHIN : WITHIN, meet ? MEET_APPROACH : APPROACH);
        // Only x and z matter for facing, so y is left at 0.
        return at == null ? Optional.<BlockPos>empty() : Optional.of(new BlockPos(at[0], 0, at[1]));
    }

    /** {@link #aim(int, int, int[], double, double)} with {@link #WITHIN} and {@link #APPROACH}. */
    static int @Nullable [] aim(int sx, int sz, int @Nullable [] usual) {
        return aim(sx, sz, usual, WITHIN, APPROACH);
    }

    /**
     * @param within distance from the site within which no column is given
     * @param approach how far off the site, toward {@code usual}, the column sits
     * @return the column's x and z, or null when {@code usual} is within {@code within} of the site
     */
    static int @Nullable [] aim(int sx, int sz, int @Nullable [] usual,
                                double within, double approach) {
        if (usual == null) {
            // No usual spot: take the column on the site's +Z side.
            return new int[]{sx, (int) Math.round(sz + approach)};
        }
        double dx = usual[0] - sx;
        double dz = usual[1] - sz;
        double d = Math.hypot(dx, dz);
        // The test includes equality, so a usual spot exactly `within` away gets no column. With a
        // non-negative `within`, it also catches d == 0, so the division below never divides by
        // zero.
        if (d <= within) {
            return null; // already near the site
        }
        // Moves from the site toward `usual` by `approach` blocks. Site (0,0) and usual (600,800)
        // give d = 1000 and a column at (72,96) with the defaults.
        return new int[]{(int) Math.round(sx + dx / d * approach), (int) Math.round(sz + dz / d * approach)};
    }

    /**
     * The tracked quest's site in {@code dimension} as {x, z, meet}, where meet is 1 for a
     * {@link #MEET_MARKERS meeting marker} and 0 otherwise, or null when there is none.
     */
    static int @Nullable [] site(ServerPlayer player, String dimension) {
        QuestLog log = QuestService.log(player);
        String id = QuestWaypoints.trackedQuest(log);
        QuestDefinition quest = id == null ? null : QuestRegistry.get(id);
        QuestLog.Progress progress = id == null ? null : log.get(id);
        if (quest == null || progress == null) {
            return null;
        }
        // Order records carry their own site and never count as meeting markers.
        if (progress.isOrder()) {
            return dimension.equals(progress.siteDimension()) ? new int[]{progress.siteX(), progress.siteZ(), 0} : null;
        }
        QuestWaypoints.Goal goal = QuestWaypoints.goal(quest, progress);
        if (goal == null) {
            return null;
        }
        return switch (goal.kind()) {
            // Floor, not a cast, so negative coordinates round down: -0.5 becomes -1.
            case POSITION -> dimension.equals(goal.dimension())
                    ? new int[]{(int) Math.floor(goal.x()), (int) Math.floor(goal.z()), 0} : null;
            case MARKER -> {
                var marker = QuestMarkers.get(StoryState.of(player), goal.key());
                if (marker == null) {
                    yield null;
                }
                // A marker without its own dimension lies in the goal's.
                String where = !marker.dimension().isEmpty() ? marker.dimension() : goal.dimension();
                // Only the listed meeting markers get meet = 1, and so the shorter MEET_
                // distances.
                yield dimension.equals(where) ? new int[]{marker.x(), marker.z(), MEET_MARKERS.contains(goal.key()) ? 1 : 0} : null;
            }
            default -> null;
        };
    }

    /** Markers that stand for meeting a person; they use {@link #MEET_WITHIN} and {@link #MEET_APPROACH}. */
    static final Set<String> MEET_MARKERS = Set.of("arc6.shop", "arc6.askin");
}
