package net.mcreator.bleachcraft.story.quest;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.souls.SlotRespawn;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.HollowBonfire;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

import org.jspecify.annotations.Nullable;

/**
 * <b>A death resurfaces in the mission's dimension, not on the respawn pad.</b>
 *
 * <p>When the tracked mission lives in another dimension than the chosen respawn, the player is moved
 * there, beside the lit bonfire nearest the mission's waypoint. Without a mission, a respawn that is
 * not the player's own saved point is moved to their race's home dimension. The tutorial island, the
 * End fight's respawn and points kept by {@link HollowBonfire#keepsRespawn} are left alone.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MissionRespawn {

    /** How near a saved point the chosen respawn must be to count as the player's own. */
    static final double OWN_POINT_REACH = 8.0;

    /**
     * Players moved without a bonfire to land beside; they get {@link ArrivalBonfire#afterArrival}
     * once they have respawned.
     */
    private static final Set<UUID> MOVED = ConcurrentHashMap.newKeySet();

    private MissionRespawn() {}


    /**
     * Where this death resurfaces.
     *
     * @param mission the tracked mission's dimension, or null when there is none
     * @param chosen the dimension the normal respawn chose
     * @param own the chosen respawn is the player's own saved point ({@link #own})
     * @param home the player's race home dimension
     * @return the dimension to move the player to, or null to keep the normal respawn
     */
    static @Nullable ResourceKey<Level> respawnIn(@Nullable ResourceKey<Level> mission,
            @Nullable ResourceKey<Level> chosen, boolean own, @Nullable ResourceKey<Level> home) {
        // A respawn chosen on the tutorial island is never moved.
        if (chosen == null || BleachDimensions.TUTORIAL_ISLAND.equals(chosen)) {
            return null;
        }
        // A mission in a dimension that can't be respawned in counts as no mission and falls
        // through to the home rule below.
        if (mission != null && respawnable(mission)) {
            // Already respawning in the mission's dimension, so the normal spot is kept.
            return mission.equals(chosen) ? null : mission;
        }
        // Without a mission, only a respawn the player did not choose goes home.
        return !own && home != null && respawnable(home) && !home.equals(chosen) ? home : null;
    }

    /** A dimension a death may be moved to: not the tutorial island, the inner world or a sealed dimension. */
    static boolean respawnable(ResourceKey<Level> dimension) {
        return !BleachDimensions.TUTORIAL_ISLAND.equals(dimension)
                && !BleachDimensions.INNER_WORLD.equals(dimension)
                && !BleachDimensions.isSealed(dimension);
    }

    /**
     * LOW priority runs after normal-priority handlers, so this reads the transition they settled
     * on and can replace it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isFromEndFight()) {
            return;
        }
        // This is the dimension of death. Dying on the tutorial island keeps the normal respawn.
        if (BleachDimensions.TUTORIAL_ISLAND.equals(player.level().dimension())) {
            return;
        }
        TeleportTransition chosen = event.getTeleportTransition();
        if (chosen == null || chosen.newLevel() == null) {
            return;
        }
        // Points kept by HollowBonfire are left alone before any quest lookup.
        if (HollowBonfire.keepsRespawn(player, chosen.newLevel().dimension(), chosen.position())) {
            return;
        }
        try {
            QuestWaypointPayload waypoint = waypoint(player);
            ResourceKey<Level> mission = waypoint == null ? null : key(waypoint.dimension());
            ResourceKey<Level> target = respawnIn(mission, chosen.newLevel().dimension(), own(player, chosen),
                    BleachDimensions.getHomeDimension(race(player)));
            if (target == null) {
                return;
            }
            ServerLevel level = player.level().getServer().getLevel(target);
            if (level == null) {
                return;
            }
            // The waypoint is aimed at only when moving to the mission's dimension. A home move
            // takes the first standing bonfire.
            BlockPos near = waypoint != null && target.equals(mission)
                    ? new BlockPos(waypoint.x(), waypoint.y(), waypoint.z()) : null;
            Vec3 at = besideBonfire(level, near);
            boolean lit = at != null;
            if (at == null) {
                at = DimensionTravelHelper.arrivalFeet(player, level).orElse(null);
            }
            if (at == null) {
                BleachcraftMod.LOGGER.warn("[MissionRespawn] No arrival in {} for {}; normal respawn",
                        target.identifier(), player.getGameProfile().name());
                return;
            }
            // Keeps the chosen yaw, with no velocity and a pitch of 0.
            event.setTeleportTransition(new TeleportTransition(level, at, Vec3.ZERO, chosen.yRot(),
                    0F, TeleportTransition.DO_NOTHING));
            // Players landing beside a bonfire get no hand-off.
            if (!lit) {
                MOVED.add(player.getUUID()); // the hand-off runs once the player has respawned
            }
            BleachcraftMod.LOGGER.info("[MissionRespawn] {} respawns in {} ({})",
                    player.getGameProfile().name(), target.identifier(),
                    target.equals(mission) ? "the mission's dimension" : "their race's home");
        } catch (RuntimeException e) {
            // Any failure keeps the normal respawn.
            BleachcraftMod.LOGGER.warn("[MissionRespawn] Failed for {}; normal respawn",
                    player.getGameProfile().name(), e);
        }
    }

    /** Runs {@link ArrivalBonfire#afterArrival} for players moved without a bonfire to land beside. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // remove returns true only for a flagged player, so afterArrival runs once per move.
        if (event.getEntity() instanceof ServerPlayer player && MOVED.remove(player.getUUID())) {
            ArrivalBonfire.afterArrival(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the flag so it can't fire on a later, unrelated respawn.
        MOVED.remove(event.getEntity().getUUID());
    }


    private static @Nullable QuestWaypointPayload waypoint(ServerPlayer player) {
        QuestWaypointPayload mission = QuestWaypoints.mission(player);
        // A waypoint without a dimension counts as no mission.
        return mission.present() && !mission.dimension().isEmpty() ? mission : null;
    }

    /**
     * Whether the chosen respawn is a point the player made: within {@link #OWN_POINT_REACH} of their
     * bonfire slot or their respawn config, in the same dimension.
     */
    private static boolean own(ServerPlayer player, TeleportTransition chosen) {
        ResourceKey<Level> dimension = chosen.newLevel().dimension();
        SlotRespawn.Target bonfire = SlotRespawn.get(player);
        // Both checks need the same dimension. closerThan is strict, so the respawn must be under
        // 8 blocks from the block's centre.
        if (bonfire != null && bonfire.dimension().equals(dimension)
                && Vec3.atCenterOf(bonfire.pos()).closerThan(chosen.position(), OWN_POINT_REACH)) {
            return true;
        }
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        return config != null && config.respawnData().dimension().equals(dimension)
                && Vec3.atCenterOf(config.respawnData().pos()).closerThan(chosen.position(), OWN_POINT_REACH);
    }

    /**
     * A spot beside the standing bonfire nearest to {@code near} (the first standing one when
     * {@code near} is null), or null when the level has none.
     */
    private static @Nullable Vec3 besideBonfire(ServerLevel level, @Nullable BlockPos near) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : ArrivalBonfire.Data.get(level).bonfires()) {
            // With no `near`, every distance is 0, so no later bonfire beats the first standing
            // one.
            double d = near == null ? 0 : pos.distSqr(near);
            // Listed positions whose block is no longer a ReishiBonfireBlock are skipped.
            if (d < bestDistance && level.getBlockState(pos).getBlock() instanceof ReishiBonfireBlock) {
                bestDistance = d;
                best = pos;
            }
        }
        return best == null ? null : SlotRespawn.spotBeside(level, best, 0F);
    }

    private static @Nullable ResourceKey<Level> key(String dimension) {
        // A malformed identifier gives no key, and so no mission.
        Identifier id = dimension == null || dimension.isEmpty() ? null : Identifier.tryParse(dimension);
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    private static String race(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        // A missing race is passed on as an empty string.
        return vars != null && vars.Race != null ? vars.Race : "";
    }
}
