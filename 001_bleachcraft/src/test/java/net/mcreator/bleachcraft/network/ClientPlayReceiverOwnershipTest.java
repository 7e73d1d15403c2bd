/*
 * Calls resolve once with matching listeners, matching levels and a true flag, then changes one
 * argument per call. The player comes back only when the first two arguments are the same
 * listener, the fourth and fifth are the same level and the last is true; otherwise the result is
 * null.
 */
package net.mcreator.bleachcraft.network;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ClientPlayReceiverOwnershipTest {
	@Test
	void aFrameIsAppliedOnlyToThePlayerWhoseOwnListenerAndLevelItCameThrough() {
		Object listener = new Object(), level = new Object(), player = new Object();
		assertSame(player, ClientPlayReceiverOwnership.resolve(listener, listener, player, level, level, level, true));
		assertNull(ClientPlayReceiverOwnership.resolve(listener, new Object(), player, level, level, level, true));
		assertNull(ClientPlayReceiverOwnership.resolve(listener, listener, player, level, new Object(), level, true));
		assertNull(ClientPlayReceiverOwnership.resolve(listener, listener, player, level, level, level, false));
	}
}
