/*
 * Sends a player a tutorial music cue, either a named track or the STOP value, skipping a null
 * player.
 */
package net.mcreator.bleachcraft.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side cues for the tutorial's music: switch the player's track, or stop it. */
public final class TutorialMusicCue {
	private TutorialMusicCue() {
	}

	public static void send(ServerPlayer player, String track) {
		// A null player is ignored instead of being passed to the distributor.
		if (player != null)
			PacketDistributor.sendToPlayer(player, new TutorialMusicPayload(track));
	}

	public static void stop(ServerPlayer player) {
		// Stopping is just sending the STOP track through send().
		send(player, TutorialMusicPayload.STOP);
	}
}
