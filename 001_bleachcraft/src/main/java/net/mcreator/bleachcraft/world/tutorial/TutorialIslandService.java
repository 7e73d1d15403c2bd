package net.mcreator.bleachcraft.world.tutorial;

import java.util.Set;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.worldgen.tutorial.TutorialIslandLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * Moves players onto and off the tutorial island, and assigns each player their own slot (copy of
 * the island) on it.
 */
public final class TutorialIslandService {

    private TutorialIslandService() {
    }

    public static boolean isOnIsland(ServerPlayer player) {
        // Null gives false instead of throwing.
        return player != null && BleachDimensions.TUTORIAL_ISLAND.equals(player.level().dimension());
    }

    /** The island level, or a hard failure if it is not loaded. */
    public static ServerLevel level(MinecraftServer server) {
        ServerLevel level = server == null ? null : server.getLevel(BleachDimensions.TUTORIAL_ISLAND);
        if (level == null) {
            throw new IllegalStateException("TUTORIAL ISLAND IS UNAVAILABLE.");
        }
        return level;
    }

    /**
     * Claims the player's slot. A player standing on the island prefers the slot under them.
     */
    public static int slot(ServerPlayer player) {
        // -1 means no preference; claim then takes the lowest free slot. A player who already
        // holds a slot keeps it whatever is under them.
        int standing = isOnIsland(player)
                ? TutorialIslandLayout.get().slotAt(player.getBlockX())
                : -1;
        return TutorialSlots.get(player.level().getServer()).claim(player.getUUID(), standing);
    }

    /** Drops the player at the spawn point of their own slot. */
    public static void sendToArrival(ServerPlayer player) {
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        int slot = slot(player);
        send(player, layout.spawn(slot), layout.spawnYaw());
    }

    /** Teleports onto the island and sets the respawn point there at the same time. */
    public static void send(ServerPlayer player, Vec3 at, float yaw) {
        ServerLevel island = level(player.level().getServer());
        // Set before the teleport, so dying on the island brings the player back inside it.
        setRespawn(player, at, yaw);
        player.fallDistance = 0;
        if (!player.teleportTo(island, at.x, at.y, at.z, Set.of(),
                yaw, 0.0F, false)) {
            throw new IllegalStateException("THE TUTORIAL ISLAND COULD NOT BE REACHED.");
        }
    }

    public static void setRespawn(ServerPlayer player, Vec3 at, float yaw) {
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(BleachDimensions.TUTORIAL_ISLAND,
                BlockPos.containing(at), yaw, 0.0F), true), false);
    }

    /**
     * Sends the player back to their home dimension, falling back to the main world's spawn.
     */
    public static void sendHome(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Cleared first so a failed or partial return cannot respawn the player on the island.
        player.setRespawnPosition(null, false);
        player.fallDistance = 0;
        if (DimensionTravelHelper.teleportToHomeDimension(player)) {
            // Released only after a successful move; on the fallback path sendToMainWorld releases
            // it.
            TutorialSlots.get(server).release(player.getUUID());
            ArrivalBonfire.afterArrival(player);
            return;
        }
        sendToMainWorld(player);
        ArrivalBonfire.afterArrival(player);
    }

    public static void sendToMainWorld(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        LevelData.RespawnData world = server.getRespawnData();
        ServerLevel target = server.getLevel(world.dimension());
        // Also covers a configured spawn dimension that is not loaded.
        if (target == null || BleachDimensions.TUTORIAL_ISLAND.equals(world.dimension())) {
            // A world spawn on the island falls back to the overworld.
            target = server.getLevel(Level.OVERWORLD);
        }
        if (target == null) {
            throw new IllegalStateException("THE MAIN WORLD COULD NOT BE REACHED.");
        }
        // Never land in the void: snap to the surface under the spawn and refuse anything without
        // ground.
        BlockPos column = target.dimension().equals(world.dimension()) ? world.pos() : BlockPos.ZERO;
        // Loads the chunk so the heightmap read sees real terrain.
        target.getChunk(column.getX() >> 4, column.getZ() >> 4);
        BlockPos arrival = target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (arrival.getY() <= target.getMinY()) {
            throw new IllegalStateException("THE MAIN WORLD'S SPAWN HAS NO GROUND.");
        }
        // Clear the island respawn point.
        player.setRespawnPosition(null, false);
        player.fallDistance = 0;
        if (!player.teleportTo(target, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                Set.of(), world.yaw(), 0.0F, false)) {
            throw new IllegalStateException("THE MAIN WORLD COULD NOT BE REACHED.");
        }
        // Released last, so any earlier throw leaves the player's slot held.
        TutorialSlots.get(server).release(player.getUUID());
    }
}
