package net.mcreator.bleachcraft.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.story.core.DialogueReplyPayload;
import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The dialogue a new character is shown after creation, answered through his client's reply payload. */
class CreationRewardDialogueTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void acceptingTheOfferGivesTheStatGiftOnce() {
		ServerPlayer player = host.join("Gifted", "Shinigami");
		double defense = host.onServer(() -> BleachcraftModVariables.get(host.player("Gifted")).Defense);
		DialogueSegmentPayload offer = offer("Gifted", 0);
		NetworkRegistry.receiveFromClient(player, new DialogueReplyPayload(offer.token(), 0));
		host.awaitTicks(() -> StoryState.of(host.player("Gifted")).flag("creation_reward.claimed"), "the gift was not claimed");
		assertEquals(defense + 5, host.onServer(() -> BleachcraftModVariables.get(host.player("Gifted")).Defense), 1e-9);
	}

	@Test
	void declinedOfferStaysWaitingAndComesBack() {
		ServerPlayer player = host.join("Undecided", "Shinigami");
		DialogueSegmentPayload first = offer("Undecided", 0);
		NetworkRegistry.receiveFromClient(player, new DialogueReplyPayload(first.token(), 1));
		host.ticks(5);
		assertFalse(host.onServer(() -> StoryState.of(host.player("Undecided")).flag("creation_reward.claimed")));
		offer("Undecided", first.token());
	}

	/** Waits for an offer other than the one of the given token to show on the player's client: two replies. */
	private DialogueSegmentPayload offer(String name, int shownBefore) {
		host.awaitTicks(() -> {
			DialogueSegmentPayload shown = NetworkRegistry.lastSent(host.player(name), DialogueSegmentPayload.TYPE);
			return shown != null && shown.token() != shownBefore && shown.kind() == DialogueSegmentPayload.Kind.OPEN
					&& shown.replies().size() == 2;
		}, "the creation reward was not offered");
		return host.onServer(() -> NetworkRegistry.lastSent(host.player(name), DialogueSegmentPayload.TYPE));
	}
}
