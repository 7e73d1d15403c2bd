/*
 * Plays Urahara's shop end to end on the shared server. Dev summons Urahara by command, and a
 * player placed beside him right-clicks him; the open payload sent back proves the shop opened.
 * Buys then arrive as client payloads, and the player's souls and virtual item count are compared
 * before and after. Urahara is found by scanning around Dev each time and is removed after every
 * test.
 */
package net.mcreator.bleachcraft.merchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.MerchantBuyPayload;
import net.mcreator.bleachcraft.network.MerchantOpenPayload;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Urahara's shop as a player uses it: a right click on the shopkeeper opens it, his client's buy spends souls for the goods. */
class UraharaShopTest {
	private static final String REROLL = "item:element_reroll";
	private final ServerHost host = ServerHost.get();

	/** Urahara goes again, so that Dev's surroundings are as other tests found them. */
	@AfterEach
	void dismissUrahara() {
		host.onServer(() -> urahara().discard());
	}

	@Test
	void buyingARerollSpendsItsPriceAndGivesIt() {
		ServerPlayer shopper = visit("Shopper", 20_000);
		int before = host.onServer(() -> BleachInventoryService.getVirtualItemCount(shopper, REROLL));
		buy(shopper);
		// 20 000 souls less the 15 000 price leaves 5 000, and the wait ends once the server has
		// handled the buy.
		host.awaitTicks(() -> Souls.get(shopper) == 5_000, "the price was not taken");
		assertEquals(before + 1, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(shopper, REROLL)));
	}

	@Test
	void aBuyBeyondThePlayersSoulsTakesNothing() {
		ServerPlayer poor = visit("Pauper", 100);
		int before = host.onServer(() -> BleachInventoryService.getVirtualItemCount(poor, REROLL));
		buy(poor);
		// 100 souls cannot pay 15 000, so after five ticks the souls and the item count must both
		// be unchanged.
		host.ticks(5);
		assertEquals(100, (long) host.onServer(() -> Souls.get(poor)));
		assertEquals(before, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(poor, REROLL)));
	}

	/** Dev calls Urahara up; the player, holding that many souls, walks up and right-clicks him, and the shop opens. */
	private ServerPlayer visit(String name, long souls) {
		ServerPlayer player = host.player(name) != null ? host.player(name) : host.join(name, "Shinigami");
		host.type("/bcmerchant urahara");
		host.onServer(() -> {
			Entity urahara = urahara();
			// He stands 1.5 blocks east of Urahara, facing west toward him at yaw 90.
			player.teleportTo(host.dev().level(), urahara.getX() + 1.5, urahara.getY(), urahara.getZ(), Set.of(), 90.0F, 0.0F, false);
			Souls.set(player, souls);
			player.interactOn(urahara, InteractionHand.MAIN_HAND, urahara.position());
		});
		MerchantOpenPayload shop = host.onServer(() -> NetworkRegistry.lastSent(player, MerchantOpenPayload.TYPE));
		assertTrue(shop != null, "the shop did not open");
		return player;
	}

	private void buy(ServerPlayer player) {
		int urahara = host.onServer(() -> urahara().getId());
		// The buy is sent from the test thread with Urahara's entity id, the merchant and item
		// ids, the price of 15 000 and a 1.
		NetworkRegistry.receiveFromClient(player, new MerchantBuyPayload(urahara, "urahara", "element_reroll", 15_000, 1));
	}

	private Entity urahara() {
		// Searches Dev's bounding box, grown by 8 blocks, for the entity whose merchant id is
		// urahara. getFirst throws when none is in range, which also makes the after-each cleanup
		// fail.
		return host.dev().level().getEntities((Entity) null, host.dev().getBoundingBox().inflate(8.0),
				entity -> "urahara".equals(MerchantService.merchantIdOf(entity))).getFirst();
	}
}
