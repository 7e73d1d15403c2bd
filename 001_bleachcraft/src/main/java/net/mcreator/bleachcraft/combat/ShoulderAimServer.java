package net.mcreator.bleachcraft.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Last shoulder-aim point reported by each player. Effects use it while it is fresh and consistent
 * with the player's look; otherwise they fall back to the player's look vector.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ShoulderAimServer {
    /** Reports older than this many ticks are ignored. */
    static final int STALE_TICKS = 40; // 2 s

    /**
     * Concurrent because update may run off the server thread when aim reports arrive over the
     * network.
     */
    private static final Map<UUID, Aim> AIMS = new ConcurrentHashMap<>();

    private ShoulderAimServer() {
    }

    private record Aim(Vec3 point, long gameTime) {
    }

    /** Stores a finite aim point, or clears the aim when the point is {@code null} or not finite. */
    public static void update(ServerPlayer player, @Nullable Vec3 point) {
        if (point == null || !point.isFinite()) {
            AIMS.remove(player.getUUID());
        } else {
            // The game time is stamped here so aimPoint can age the report.
            AIMS.put(player.getUUID(), new Aim(point, player.level().getGameTime()));
        }
    }

    /** The reported aim point, or {@code null} when there is no fresh, plausible one to use. */
    public static @Nullable Vec3 aimPoint(ServerPlayer player) {
        Aim aim = AIMS.get(player.getUUID());
        if (aim == null) {
            return null;
        }

        long age = player.level().getGameTime() - aim.gameTime();
        // A negative age means game time went backwards since the report, so it cannot be trusted.
        if (age < 0 || age > STALE_TICKS
                || player.isPassenger()
                || !ShoulderAimMath.consistent(player.getEyePosition(1.0F), aim.point(), player.getLookAngle())) {
            return null;
        }

        return aim.point();
    }

    /** Direction from the eye toward the reported aim point, or the player's look vector when
     *  there is no usable one. */
    public static Vec3 aimDirection(ServerPlayer player) {
        return aimFrom(player, player.getEyePosition(1.0F), player.getLookAngle());
    }

    /** Same as {@link #aimDirection} but from the given origin, falling back to {@code look}. */
    public static Vec3 aimFrom(ServerPlayer player, Vec3 origin, Vec3 look) {
        return ShoulderAimMath.converge(origin, aimPoint(player), look);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Aims are cleared on logout, dimension change and respawn, since a stored point would not
        // belong to the player's new position or world.
        AIMS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        AIMS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        AIMS.remove(event.getEntity().getUUID());
    }
}
