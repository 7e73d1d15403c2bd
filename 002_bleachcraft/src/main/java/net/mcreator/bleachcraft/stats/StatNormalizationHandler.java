/*
 * Event hooks that route every player event they receive to BleachStatService.normalize, but only
 * for server players. Login, respawn and dimension change cover the moments a player's state is
 * loaded or rebuilt, and the per-tick hook catches anything written between them.
 */
package net.mcreator.bleachcraft.stats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps every server player's stored stats inside their caps: on login, respawn and dimension
 * change, and on each tick for values written without going through the stat service.
 */
public final class StatNormalizationHandler {
	private StatNormalizationHandler() {
	}

	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		normalize(event.getEntity());
	}

	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		normalize(event.getEntity());
	}

	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		normalize(event.getEntity());
	}

	/**
	 * Fires after every tick of every player, so normalize runs once per player per tick.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		normalize(event.getEntity());
	}

	private static void normalize(Player player) {
		// Client-side player objects are skipped; only ServerPlayer instances are normalised.
		if (player instanceof ServerPlayer serverPlayer)
			BleachStatService.normalize(serverPlayer);
	}
}
