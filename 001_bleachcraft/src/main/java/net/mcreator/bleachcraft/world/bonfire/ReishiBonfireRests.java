/*
 * Keeps, for each player UUID, the dimension and position of the Reishi Bonfire they rest at, in
 * memory only. begin stores a rest and replaces any earlier one for that player. interruptAt drops
 * every rest at one bonfire, and the listeners added by register drop a player's rest on logout
 * and clear all rests when the server stops.
 */
package net.mcreator.bleachcraft.world.bonfire;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Which Reishi Bonfire each player is currently resting at.
 */
public final class ReishiBonfireRests {
	/**
	 * The dimension is stored with the position because the same coordinates exist in every
	 * dimension.
	 */
	record Rest(ResourceKey<Level> dimension, BlockPos pos) {}

	private static final Map<UUID, Rest> RESTS = new ConcurrentHashMap<>();

	private ReishiBonfireRests() {}

	static void register() {
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
				RESTS.remove(event.getEntity().getUUID()));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> RESTS.clear());
	}

	/** Start resting: store the Reishi Bonfire this player rests at. */
	static void begin(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// The position is made immutable so a caller's later changes cannot move the stored rest
		// and break the equals check in interruptAt.
		RESTS.put(player.getUUID(), new Rest(level.dimension(), pos.immutable()));
	}

	/**
	 * Drop every rest at this bonfire, interrupting players who are still resting there.
	 */
	static void interruptAt(ServerLevel level, BlockPos pos) {
		RESTS.entrySet().removeIf(entry -> {
			Rest rest = entry.getValue();
			if (rest.dimension().equals(level.dimension()) && rest.pos().equals(pos)) {
				// The entry is removed even when the player is offline or no longer resting, so
				// stale rests at this bonfire go too.
				ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
				if (player != null && MaidenMeeting.resting(player)) MaidenMeeting.interrupt(player);
				return true;
			}
			return false;
		});
	}
}
