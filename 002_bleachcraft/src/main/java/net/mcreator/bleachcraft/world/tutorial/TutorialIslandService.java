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
 * The Tutorial Island in one place: which level, whose slot, and moving players onto and off it.
 */
public final class TutorialIslandService {
    private TutorialIslandService() {
    }

    /** Whether the player is currently in the Tutorial Island dimension. */
    public static boolean isOnIsland(final ServerPlayer player) {
        return player != null && BleachDimensions.TUTORIAL_ISLAND.equals(player.level().dimension());
    }

    /**
     * The island level; throws if it is missing.
     */
    public static ServerLevel level(final MinecraftServer server) {
        final ServerLevel level = server == null ? null : server.getLevel(BleachDimensions.TUTORIAL_ISLAND);
        if (level == null) {
            throw new IllegalStateException("TUTORIAL ISLAND IS UNAVAILABLE.");
        }
        return level;
    }

    /**
     * The player's island slot. In shared mode any held slot is released and slot 0 is used;
     * otherwise a slot is claimed, preferring the one the player stands in.
     */
    public static int slot(final ServerPlayer player) {
        if (TutorialInstancing.shared()) {
            // Switching to shared mode frees any slot the player held.
            TutorialSlots.get(player.level().getServer()).release(player.getUUID());
            return 0;
        }
        // -1 means no preferred slot.
        final int standing = TutorialIslandService.isOnIsland(player)
                ? TutorialIslandLayout.get().slotAt(player.getBlockX())
                : -1;
        return TutorialSlots.get(player.level().getServer()).claim(player.getUUID(), standing);
    }

    /** Sends the player to the spawn of their slot. */
    public static void sendToArrival(final ServerPlayer player) {
        final TutorialIslandLayout layout = TutorialIslandLayout.get();
        final int slot = TutorialIslandService.slot(player);
        TutorialIslandService.send(player, layout.spawn(slot), layout.spawnYaw());
    }

    /**
     * Sets the respawn point on the island first, then teleports the player there; throws if the
     * teleport fails.
     */
    public static void send(final ServerPlayer player, final Vec3 at, final float yaw) {
        final ServerLevel island = TutorialIslandService.level(player.level().getServer());
        // The respawn point is set before the teleport, so it is already on the island when the
        // player arrives.
        TutorialIslandService.setRespawn(player, at, yaw);
        // Clears fall distance so a fall in progress does not carry through the teleport.
        player.fallDistance = 0.0F;
        // An empty flag set makes the coordinates absolute; pitch is levelled to 0.
        if (!player.teleportTo(island, at.x, at.y, at.z, Set.of(), yaw, 0.0F, false)) {
            throw new IllegalStateException("THE TUTORIAL ISLAND COULD NOT BE REACHED.");
        }
    }

    public static void setRespawn(final ServerPlayer player, final Vec3 at, final float yaw) {
        // Forced, so it holds without a bed or anchor; false sends no message to the player.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
                BleachDimensions.TUTORIAL_ISLAND, BlockPos.containing(at), yaw, 0.0F), true), false);
    }

    /** Sends the player to their home dimension, or to the main world's spawn if that fails. */
    public static void sendHome(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        // Clears the island respawn before leaving it.
        player.setRespawnPosition(null, false);
        player.fallDistance = 0.0F;
        if (DimensionTravelHelper.teleportToHomeDimension(player)) {
            // The slot is freed only after a successful trip; the fallback frees it in
            // sendToMainWorld.
            TutorialSlots.get(server).release(player.getUUID());
            ArrivalBonfire.afterArrival(player);
            return;
        }
        TutorialIslandService.sendToMainWorld(player);
        // Skipped if sendToMainWorld throws.
        ArrivalBonfire.afterArrival(player);
    }

    /**
     * Sends the player to the top of the main world's spawn column, falling back to the Overworld
     * if the spawn dimension is missing or is the island; throws if no ground can be reached.
     */
    public static void sendToMainWorld(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        final LevelData.RespawnData world = server.getRespawnData();
        ServerLevel target = server.getLevel(world.dimension());
        if (target == null || BleachDimensions.TUTORIAL_ISLAND.equals(world.dimension())) {
            target = server.getLevel(Level.OVERWORLD);
        }
        if (target == null) {
            throw new IllegalStateException("THE MAIN WORLD COULD NOT BE REACHED.");
        }
        // The spawn column only applies in the spawn dimension; the chunk is loaded for the heightmap.
        final BlockPos column = target.dimension().equals(world.dimension()) ? world.pos() : BlockPos.ZERO;
        // Block to chunk coordinates: x = -20 gives chunk -2.
        target.getChunk(column.getX() >> 4, column.getZ() >> 4);
        final BlockPos arrival = target.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        // A heightmap at the minimum Y means the column has no blocks.
        if (arrival.getY() <= target.getMinY()) {
            throw new IllegalStateException("THE MAIN WORLD'S SPAWN HAS NO GROUND.");
        }
        player.setRespawnPosition(null, false);
        player.fallDistance = 0.0F;
        // Adding 0.5 centres the player on the block.
        if (!player.teleportTo(target, arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D,
                Set.of(), world.yaw(), 0.0F, false)) {
            throw new IllegalStateException("THE MAIN WORLD COULD NOT BE REACHED.");
        }
        // Released only once the teleport has succeeded.
        TutorialSlots.get(server).release(player.getUUID());
    }
}
