/*
 * Calls RaceHungerService.refresh for the client player when it logs into a server, and for the
 * new player object when the client player is cloned. Both listeners are added only by register.
 */
package net.mcreator.bleachcraft.client.stats;

import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class RaceHungerClient {
	private RaceHungerClient() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(RaceHungerClient::onLogin);
		NeoForge.EVENT_BUS.addListener(RaceHungerClient::onClone);
	}

	private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
		RaceHungerService.refresh(event.getPlayer());
	}

	private static void onClone(ClientPlayerNetworkEvent.Clone event) {
		RaceHungerService.refresh(event.getNewPlayer());
	}
}
