package net.mcreator.bleachcraft.story.arrancar;

import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gate checks for the Arrancar arc.
 */
public final class ArrancarGates {
	private ArrancarGates() {
	}

	/** Whether the player's Resurrección has awakened. */
	public static boolean resurreccionEarned(ServerPlayer player) {
		// A null player counts as not awakened.
		return player != null && StoryState.of(player).flag(ArrancarFlags.AWAKENED);
	}
}
