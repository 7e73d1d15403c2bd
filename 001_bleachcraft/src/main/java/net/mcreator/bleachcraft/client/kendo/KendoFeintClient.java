/*
 * Sends an empty KendoFeintPayload to the server on a right-button press during play; register
 * hooks the handler onto the NeoForge event bus, and the handler drops presses without a player or
 * level, while a screen is open or while the cursor is released.
 */
package net.mcreator.bleachcraft.client.kendo;

import net.mcreator.bleachcraft.network.KendoFeintPayload;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class KendoFeintClient {
	private KendoFeintClient() {
	}

	/**
	 * Each call adds another listener, so calling this twice would send two payloads per click.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener(KendoFeintClient::onMouseButton);
	}

	private static void onMouseButton(InputEvent.MouseButton.Post event) {
		// Right button pressed
		if (event.getAction() != 1 || event.getButton() != 1)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null)
			return;
		if (minecraft.gui.screen() != null || !minecraft.mouseHandler.isMouseGrabbed())
			return;
		ClientPacketDistributor.sendToServer(new KendoFeintPayload());
	}
}
