/*
 * Checks how the character screen's session accepts actions from a client, on the shared test
 * server. The sequence rule is first tested on its own. Then CLOSE_SELECTOR actions are fed to
 * Dev's open session through NetworkRegistry.receiveFromClient, and each is judged by whether the
 * session stays open and which snapshot was last sent.
 */
package net.mcreator.bleachcraft.characterflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The character screen's actions from Dev's client: only the next action of the open session counts. */
class CharacterFlowActionsTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void onlyTheNextSequenceOfTheCurrentNonceIsAccepted() {
		// The session's nonce and last accepted sequence come first, then the incoming action's
		// nonce and sequence: after 4, only 5 is accepted.
		assertTrue(CharacterFlowService.isValidSequence(7L, 4, 7L, 5));
		assertFalse(CharacterFlowService.isValidSequence(7L, 4, 7L, 4), "a replay");
		assertFalse(CharacterFlowService.isValidSequence(7L, 4, 7L, 6), "a skipped action");
		assertFalse(CharacterFlowService.isValidSequence(7L, 4, 8L, 5), "another session");
		// A zero nonce means no session is open, so even sequence 1 is refused.
		assertFalse(CharacterFlowService.isValidSequence(0L, 0, 0L, 1), "no session");
		// Integer.MAX_VALUE plus one overflows to Integer.MIN_VALUE, which must not count as the
		// next step.
		assertFalse(CharacterFlowService.isValidSequence(7L, Integer.MAX_VALUE, 7L, Integer.MIN_VALUE), "a wrapped sequence");
	}

	@Test
	void aStaleOrForeignActionFromTheClientIsDroppedAndTheNextOneClosesTheSelector() {
		host.onServer(() -> CharacterFlowService.open(host.dev(), false, CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU));
		CharacterFlowSnapshotPayload shown = NetworkRegistry.lastSent(host.dev(), CharacterFlowSnapshotPayload.TYPE);
		assertEquals(CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR, shown.stage());

		// Sequence 2 skips 1, and the next action has the right sequence under another nonce;
		// neither may close the selector.
		send(shown.sessionNonce(), 2);
		send(shown.sessionNonce() + 1, 1);
		assertTrue(host.onServer(() -> CharacterFlowService.isOpen(host.dev())));
		// Neither dropped action made the server send a new snapshot.
		assertEquals(shown, NetworkRegistry.lastSent(host.dev(), CharacterFlowSnapshotPayload.TYPE));

		send(shown.sessionNonce(), 1);
		assertFalse(host.onServer(() -> CharacterFlowService.isOpen(host.dev())));
		assertEquals(CharacterFlowSnapshotPayload.Stage.COMPLETE, NetworkRegistry.lastSent(host.dev(), CharacterFlowSnapshotPayload.TYPE).stage());
	}

	/** A new player still making his first character is carried to another world: the screen reopens and he stays held. */
	@Test
	void aTravelMidCreationReopensTheScreenWithTheHoldKept() {
		host.logIn("Drifter");
		host.awaitTicks(() -> NetworkRegistry.lastSent(host.player("Drifter"), CharacterFlowSnapshotPayload.TYPE) != null, "no character screen");
		// Kept so the wait below can tell when a new session has replaced this one after the
		// teleport.
		long first = NetworkRegistry.lastSent(host.player("Drifter"), CharacterFlowSnapshotPayload.TYPE).sessionNonce();
		host.onServer(() -> host.player("Drifter").teleportTo(host.server().getLevel(BleachDimensions.SOUL_SOCIETY), 0.5, 80.0, 0.5,
				Set.of(), 0.0F, 0.0F, false));
		host.awaitTicks(() -> NetworkRegistry.lastSent(host.player("Drifter"), CharacterFlowSnapshotPayload.TYPE).sessionNonce() != first,
				"the character screen did not reopen");
		assertTrue(host.onServer(() -> CharacterFlowService.isHeld(host.player("Drifter").getUUID())), "still held");
		// Drifter is taken off the server, which every test class shares.
		host.onServer(() -> host.server().getPlayerList().remove(host.player("Drifter")));
	}

	private void send(long nonce, int sequence) {
		NetworkRegistry.receiveFromClient(host.dev(), new CharacterFlowActionPayload(nonce, sequence,
				CharacterFlowActionPayload.Action.CLOSE_SELECTOR, 0, "", 0L));
		// The two ticks let the server handle the payload before the caller reads its state.
		host.ticks(2);
	}
}
