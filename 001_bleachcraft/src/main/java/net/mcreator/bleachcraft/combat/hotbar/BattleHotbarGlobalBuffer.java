/*
 * Keeps one shared per-player cooldown for battle hotbar actions. start stores the world game time
 * plus 20 ticks under the player's UUID. isBuffered reports true until game time reaches that
 * mark, and clear removes the entry. Entries stay in the concurrent map until they are cleared or
 * overwritten by the next start.
 */
package net.mcreator.bleachcraft.combat.hotbar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleHotbarGlobalBuffer {
	private static final int GLOBAL_BUFFER_TICKS = 20;
	private static final Map<UUID, Long> NEXT_READY_BY_PLAYER = new ConcurrentHashMap<>();

	private BattleHotbarGlobalBuffer() {
	}

	public static boolean isBuffered(ServerPlayer player) {
		if (player == null || player.level() == null)
			return false;
		Long ready = NEXT_READY_BY_PLAYER.get(player.getUUID());
		// With no entry the player is not buffered. For example, start at tick 100 stores 120, so
		// ticks 100 through 119 are buffered and tick 120 is not.
		return ready != null && player.level().getGameTime() < ready;
	}

	public static void start(ServerPlayer player) {
		if (player == null || player.level() == null)
			return;
		NEXT_READY_BY_PLAYER.put(player.getUUID(), player.level().getGameTime() + GLOBAL_BUFFER_TICKS);
	}

	public static void clear(ServerPlayer player) {
		if (player == null)
			return;
		clear(player.getUUID());
	}

	public static void clear(UUID uuid) {
		if (uuid == null)
			return;
		NEXT_READY_BY_PLAYER.remove(uuid);
	}
}
