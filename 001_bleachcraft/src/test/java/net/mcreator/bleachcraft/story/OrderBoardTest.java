package net.mcreator.bleachcraft.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.story.quest.OrderActionPayload;
import net.mcreator.bleachcraft.story.quest.OrderBoardPayload;
import net.mcreator.bleachcraft.story.quest.OrderService;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The order board as a Shinigami works it: an order arrives and his client accepts or declines it. */
class OrderBoardTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void anOrderArrivesOnTheBoardAndTheClientsAcceptMakesItHisQuest() {
		ServerPlayer recruit = player("Recruit");
		OrderBoardPayload.Entry order = offered(recruit);
		NetworkRegistry.receiveFromClient(recruit, new OrderActionPayload(OrderActionPayload.Action.ACCEPT, order.questId()));
		host.awaitTicks(() -> QuestService.state(recruit, order.questId()) == QuestConditions.State.ACTIVE, "the order was not accepted");
		host.awaitTicks(() -> NetworkRegistry.lastSent(recruit, OrderBoardPayload.TYPE).entries().stream()
				.anyMatch(entry -> entry.key().equals(order.key()) && entry.accepted()), "the board does not show it accepted");
	}

	@Test
	void aDeclinedOrderLeavesTheBoard() {
		ServerPlayer cadet = player("Cadet");
		OrderBoardPayload.Entry order = offered(cadet);
		NetworkRegistry.receiveFromClient(cadet, new OrderActionPayload(OrderActionPayload.Action.DECLINE, order.questId()));
		host.awaitTicks(() -> NetworkRegistry.lastSent(cadet, OrderBoardPayload.TYPE).entries().stream()
				.noneMatch(entry -> entry.key().equals(order.key())), "the declined order stayed on the board");
		assertEquals(QuestConditions.State.NONE, host.onServer(() -> QuestService.state(cadet, order.questId())));
	}

	@Test
	void anAcceptedOrderThatFailsTellsItsHolder() {
		ServerPlayer holder = player("Holder");
		OrderBoardPayload.Entry order = offered(holder);
		NetworkRegistry.receiveFromClient(holder, new OrderActionPayload(OrderActionPayload.Action.ACCEPT, order.questId()));
		host.awaitTicks(() -> QuestService.state(holder, order.questId()) == QuestConditions.State.ACTIVE, "the order was not accepted");
		List<String> chat = ServerHost.chat(host.type("/bcorder fail Holder " + order.questId()));
		assertTrue(chat.contains("fail " + order.questId() + ": done"), String.join("\n", chat));
		assertTrue(chat.contains(Language.getInstance().getOrDefault("order.bleachcraft.failed")), "no failure notice: " + chat);
	}

	private ServerPlayer player(String name) {
		return host.player(name) != null ? host.player(name) : host.join(name, "Shinigami");
	}

	/** Brings the next order forward (as /bcorder soon does) and waits for it on the player's board. */
	private OrderBoardPayload.Entry offered(ServerPlayer player) {
		host.onServer(() -> OrderService.soon(player));
		host.awaitTicks(() -> {
			OrderBoardPayload board = NetworkRegistry.lastSent(player, OrderBoardPayload.TYPE);
			return board != null && board.entries().stream().anyMatch(entry -> !entry.accepted());
		}, "no order arrived");
		OrderBoardPayload.Entry order = host.onServer(() -> NetworkRegistry.lastSent(player, OrderBoardPayload.TYPE)).entries().stream()
				.filter(entry -> !entry.accepted()).findFirst().orElseThrow();
		assertTrue(order.need() > 0);
		return order;
	}
}
