/*
 * Swaps whatever screen the client has open for a new Division picker built from the payload's
 * token.
 */
package net.mcreator.bleachcraft.client.division;

import net.mcreator.bleachcraft.network.DivisionPickerOpenPayload;
import net.minecraft.client.Minecraft;

/** Opens the Division picker the server asked for; reached by name from the payload's handler. */
public final class DivisionPickerClient {
	private DivisionPickerClient() {
	}

	public static void accept(DivisionPickerOpenPayload payload) {
		Minecraft.getInstance().gui.setScreen(new DivisionPickerScreen(payload.token()));
	}
}
