/*
 * Swaps whatever screen the client has open for a new Espada picker, passing along the payload's
 * current() value.
 */
package net.mcreator.bleachcraft.client.espada;

import net.mcreator.bleachcraft.network.EspadaPickerOpenPayload;
import net.minecraft.client.Minecraft;

/** Opens the Espada picker the server asked for; reached by name from the payload's handler. */
public final class EspadaPickerClient {
	private EspadaPickerClient() {
	}

	public static void accept(EspadaPickerOpenPayload payload) {
		Minecraft.getInstance().gui.setScreen(new EspadaPickerScreen(payload.current()));
	}
}
