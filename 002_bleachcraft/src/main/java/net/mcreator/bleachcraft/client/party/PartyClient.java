package net.mcreator.bleachcraft.client.party;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side party wiring: clears the local party view when the player logs out.
 */
public final class PartyClient {
	private static boolean registered;

	private PartyClient() {
	}

	/**
	 * Guarded so repeated calls add only one logout listener; the mod bus argument is not used
	 * here.
	 */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> PartyClientState.clear());
	}
}
