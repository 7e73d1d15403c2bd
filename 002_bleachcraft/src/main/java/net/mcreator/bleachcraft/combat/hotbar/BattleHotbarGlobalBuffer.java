/*
 * Tracks, per player UUID, the game tick at which Battle Mode hotbar input is accepted again.
 * start records that tick, isBuffered compares the current game time against it, and clear drops
 * the entry. Expired entries stay in the concurrent map until clear removes them or a later start
 * overwrites them.
 */
package net.mcreator.bleachcraft.combat.hotbar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player window, at most GLOBAL_BUFFER_TICKS long, during which Battle Mode hotbar input is held back.
 */
public final class BattleHotbarGlobalBuffer {
	private static final int GLOBAL_BUFFER_TICKS = 20;
	private static final Map<UUID, Long> NEXT_READY_BY_PLAYER = new ConcurrentHashMap<>();

	private BattleHotbarGlobalBuffer() {
	}

	public static boolean isBuffered(ServerPlayer player) {
		if (player == null || player.level() == null)
			return false;
		Long ready = NEXT_READY_BY_PLAYER.get(player.getUUID());
		return ready != null && player.level().getGameTime() < ready;
	}

	public static void start(ServerPlayer player) {
		if (player == null || player.level() == null)
			return;
		NEXT_READY_BY_PLAYER.put(player.getUUID(), player.level().getGameTime() + GLOBAL_BUFFER_TICKS);
	}

	public static void start(ServerPlayer player, int ticks) {
		if (player == null || player.level() == null)
			return;
		// Clamps the requested hold into 1..GLOBAL_BUFFER_TICKS. A request of 50 becomes 20, and 0
		// or a negative value becomes 1, so the buffer always lasts at least one tick.
		int hold = Math.max(1, Math.min(GLOBAL_BUFFER_TICKS, ticks));
		NEXT_READY_BY_PLAYER.put(player.getUUID(), player.level().getGameTime() + hold);
	}

	public static void clear(ServerPlayer player) {
		if (player != null)
			clear(player.getUUID());
	}

	public static void clear(UUID uuid) {
		if (uuid != null)
			NEXT_READY_BY_PLAYER.remove(uuid);
	}
}
