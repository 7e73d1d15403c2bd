/*
 * Opens the travel selector screen on the client from the server's payload, replacing whatever
 * screen is showing; the class holds no state and cannot be instantiated.
 */
package net.mcreator.bleachcraft.client.travel;

import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.minecraft.client.Minecraft;

/** Opens the travel selector the server asked for; reached by name from the payload's handler. */
public final class TravelSelectorClient {
	private TravelSelectorClient() {
	}

	public static void accept(TravelSelectorOpenPayload payload) {
		Minecraft.getInstance().gui.setScreen(new TravelSelectorScreen(payload));
	}
}
