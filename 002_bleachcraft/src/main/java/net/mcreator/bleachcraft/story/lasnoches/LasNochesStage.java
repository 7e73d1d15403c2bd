package net.mcreator.bleachcraft.story.lasnoches;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Whether the fixed Las Noches story coordinates can be used in this world.
 * <p>
 * {@link #palaceLevel} checks the dimension and that the city layout is present, and {@link #at}
 * checks per spot that there is actually floor to stand on.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class LasNochesStage {
    private LasNochesStage() {
    }

    /**
     * Whether the level is Hueco Mundo and the Las Noches layout is present.
     */
    public static boolean palaceLevel(@Nullable Level level) {
        return level != null
                && BleachDimensions.HUECO_MUNDO.equals(level.dimension())
                && LasNochesSpots.present();
    }

    /**
     * Keyed by "x,y,z". The value is Boolean.TRUE for a found floor, or the game time, as a Long,
     * at which a missing floor was seen.
     */
    private static final Map<String, Object> CHECKED = new ConcurrentHashMap<>();

    /**
     * How long, in game ticks, a spot found without floor is not checked again. A found floor is
     * remembered until the server stops.
     */
    static final long RECHECK_TICKS = 6000L;

    /** Forgets all spot checks when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHECKED.clear();
    }

    /**
     * How far up and down from the given height {@link #floor} searches.
     */
    public static final int FLOOR_GAP = 12;

    /**
     * Whether a spot in the palace level has floor to stand on. The result is cached, a miss only
     * for {@link #RECHECK_TICKS}.
     */
    public static boolean at(@Nullable ServerLevel level, LasNochesSpots.Spot spot) {
        if (!palaceLevel(level)) {
            return false;
        }
        String key = spot.x() + "," + spot.y() + "," + spot.z();
        Object seen = CHECKED.get(key);
        if (Boolean.TRUE.equals(seen)) {
            return true;
        }
        long now = level.getGameTime();
        // For example, a miss seen at game time 1000 answers false until 7000 and is checked again
        // from then on.
        if (seen instanceof Long missingAt && now - missingAt < RECHECK_TICKS) {
            return false;
        }
        /*
         * A spot whose chunk is not loaded cannot be checked yet: it counts as standing and
         * nothing is cached, so it is checked once the chunk is loaded.
         */
        if (level.getChunkSource().getChunkNow(spot.x() >> 4, spot.z() >> 4) == null) {
            return true;
        }
        boolean stands = standable(level, spot.pos());
        // A miss stores its time rather than FALSE, so it expires. A hit stays until the server
        // stops.
        CHECKED.put(key, stands ? Boolean.TRUE : now);
        if (!stands) {
            // The result is cached, so this logs once per check rather than on every call.
            BleachcraftMod.LOGGER.warn("Las Noches: no floor at the story spot {} {} {} in this world ({} under it); the story keeps its old placement there", spot.x(), spot.y(), spot.z(), level.getBlockState(spot.pos().below()).getBlock());
        } else {
            BleachcraftMod.LOGGER.info("Las Noches: story spot {} {} {} stands on {}", spot.x(), spot.y(), spot.z(), level.getBlockState(spot.pos().below()).getBlock());
        }
        return stands;
    }

    /**
     * Whether a body can stand at {@code feet}: a sturdy top face below, no collision at the feet
     * or the block above, and no fluid at the feet.
     */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty();
    }

    /**
     * The standable height nearest {@code nearY} in the column at x, z, searching up to
     * {@link #FLOOR_GAP} blocks away, below before above at each distance. Falls back to
     * {@code nearY} when the chunk is not loaded or nothing standable is found.
     */
    public static Vec3 floor(ServerLevel level, double x, double z, int nearY) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // An unloaded chunk is not read, so no chunk is loaded just for this.
        if (level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) != null) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int d = 0; d <= FLOOR_GAP; d++) {
                // The search order is nearY, nearY - 1, nearY + 1, nearY - 2 and so on. With nearY
                // 116 and both 115 and 117 standable, 115 is chosen.
                for (int y : d == 0 ? new int[]{nearY} : new int[]{nearY - d, nearY + d}) {
                    if (standable(level, at.set(bx, y, bz))) {
                        // x and z are kept as given and are not centred on the block.
                        return new Vec3(x, y, z);
                    }
                }
            }
        }
        return new Vec3(x, nearY, z);
    }

    /**
     * Inside the palace, points the waypoint at the next door on the {@link LasNochesRoute} toward
     * it; otherwise, or when the hub has no floor in this world, returns the waypoint unchanged.
     */
    public static QuestWaypointPayload guide(ServerPlayer player, QuestWaypointPayload waypoint) {
        if (waypoint == null || !waypoint.present() || !(player.level() instanceof ServerLevel level)
                || !palaceLevel(level)
                || !waypoint.dimension().equals(level.dimension().identifier().toString())) {
            return waypoint;
        }

        // Without floor at the hub the layout is taken as unusable in this world, and the route is
        // not applied.
        if (!at(level, LasNochesSpots.HUB)) {
            return waypoint;
        }

        BlockPos next = LasNochesRoute.next(player.getX(), player.getY(), player.getZ(),
                waypoint.x(), waypoint.y(), waypoint.z());
        // The same block means no door was found beyond SKIP. The original payload is then
        // returned as it is.
        if (next.getX() == waypoint.x() && next.getY() == waypoint.y() && next.getZ() == waypoint.z()) {
            return waypoint;
        }

        // Only the position changes. The dimension and engaged carry over, and present is true
        // because the input was present.
        return new QuestWaypointPayload(true, waypoint.dimension(),
                next.getX(), next.getY(), next.getZ(), waypoint.engaged());
    }
}
