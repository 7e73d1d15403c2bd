/*
 * A check that returns the player a client play payload belongs to, or null when it cannot be tied
 * to that player.
 */
package net.mcreator.bleachcraft.network;

import org.jspecify.annotations.Nullable;

/**
 * Proves which player a client play payload belongs to before it is applied: the listener it came
 * through must be the player's own, still connected, and the client's level, the player's and the
 * listener's must be one and the same. Plain identity checks with no client types, so common code
 * can hold it.
 */
public final class ClientPlayReceiverOwnership {
	private ClientPlayReceiverOwnership() {
	}

	/** The player when every check holds, else null (the frame is dropped). */
	public static <P> @Nullable P resolve(Object listener, @Nullable Object playerListener, @Nullable P player,
			@Nullable Object clientLevel, @Nullable Object playerLevel, @Nullable Object listenerLevel, boolean connected) {
		// Compares by reference. The payload's listener must be the very object the player is
		// using, and the connection must still be up.
		if (player == null || !connected || listener != playerListener)
			return null;
		// All three levels must be the same non-null object. If every level is null, the check
		// still fails.
		if (clientLevel == null || clientLevel != playerLevel || clientLevel != listenerLevel)
			return null;
		return player;
	}
}
