/*
 * Event handlers that keep clients' copies of per-player attachments current. Login, dimension
 * change and respawn each send the player's public view to the player and to everyone tracking
 * them, and the private view to the player alone. When one player starts tracking another, the
 * watcher gets the subject's public view. onPlayerClone copies the attachments onto the new player
 * entity before the respawn sync sends them.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps each client's copy of the per-player attachments current: the owner gets the public and
 * private views whenever the server hands it a fresh player, and a player who starts seeing
 * another gets that player's public view.
 */
public final class BleachPlayerSyncEvents {
	private BleachPlayerSyncEvents() {
	}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// On login the player has a fresh client, so both views are sent in full.
		syncSelf(event.getEntity());
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		// Only a player watching another player gets state. Tracking other entities sends nothing.
		if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer subject)
			BleachNetwork.sendPublicPlayerStateTo(watcher, subject);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// A dimension change gives the client a new player entity, so state is sent again.
		syncSelf(event.getEntity());
	}

	public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
		// Sent after the clone handler has filled the new entity, so the synced values are the
		// copied ones.
		syncSelf(event.getEntity());
	}

	/**
	 * The attachments are copied from the discarded entity, on death as well as on leaving the End,
	 * so the new player starts from the same character.
	 */
	public static void onPlayerClone(PlayerEvent.Clone event) {
		Player original = event.getOriginal();
		Player clone = event.getEntity();
		// Each attachment is copied rather than shared, so the new entity holds its own objects,
		// apart from those of the discarded one.
		clone.setData(BleachAttachments.PLAYER_VARIABLES, BleachcraftModVariables.get(original).copy());
		clone.setData(BleachAttachments.APPEARANCE_VARIABLES, AppearanceVariables.get(original).copy());
		// The four evolution attachments are read straight from the original and copied onto the
		// clone.
		clone.setData(BleachAttachments.BEAST_EVOLUTION, original.getData(BleachAttachments.BEAST_EVOLUTION).copy());
		clone.setData(BleachAttachments.MENOS_EVOLUTION, original.getData(BleachAttachments.MENOS_EVOLUTION).copy());
		clone.setData(BleachAttachments.ADJUCHAS_EVOLUTION, original.getData(BleachAttachments.ADJUCHAS_EVOLUTION).copy());
		clone.setData(BleachAttachments.VASTO_EVOLUTION, original.getData(BleachAttachments.VASTO_EVOLUTION).copy());
	}

	private static void syncSelf(Player player) {
		if (player instanceof ServerPlayer serverPlayer) {
			// The public view goes to trackers and the player. The private view goes only to the
			// player.
			BleachNetwork.sendPublicPlayerStateToTrackingAndSelf(serverPlayer);
			BleachNetwork.sendPrivatePlayerStateToSelf(serverPlayer);
		}
	}
}
