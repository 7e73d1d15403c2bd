package net.mcreator.bleachcraft.client.adaptation;

import net.mcreator.bleachcraft.network.ArrancarAdaptationActionPayload;
import net.mcreator.bleachcraft.network.ArrancarAdaptationsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side home for the adaptation screen: the payload router and the
 * open request.
 */
public final class ArrancarAdaptationClient {

	/**
	 * How long after a request its reply may arrive and still return to the
	 * screen the request was made from.
	 */
	private static final long REQUEST_MILLIS = 5000;

	/** The screen the pending open request was made from, to return to. */
	private static Screen requestParent;
	/**
	 * 0 means no request is pending; that is treated as long expired.
	 */
	private static long requestedAt;

	private ArrancarAdaptationClient() {
	}

	/**
	 * Opens or refreshes the adaptation screen for an inbound payload. A
	 * payload with no cards is ignored. If the screen is already open, the
	 * payload is handed to it; otherwise a new screen opens, returning to the
	 * requesting screen if the request is recent, else with no parent.
	 */
	public static void accept(ArrancarAdaptationsPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		// An empty card list never opens or refreshes the screen.
		if (mc == null || mc.player == null || payload == null || payload.cards().isEmpty()) return;
		// An open screen takes the new cards in place and keeps its own parent.
		if (mc.gui.screen() instanceof ArrancarAdaptationScreen open) {
			open.accept(payload);
			return;
		}
		// A reply arriving long after the request that asked for it does not
		// return to that request's parent.
		Screen parent = System.currentTimeMillis() - requestedAt <= REQUEST_MILLIS ? requestParent : null;
		// Cleared so a request's parent is used at most once, even when it is too stale to use.
		requestParent = null;
		requestedAt = 0;
		mc.gui.setScreen(new ArrancarAdaptationScreen(parent, payload));
	}

	/**
	 * Asks the server for the adaptation screen and remembers the screen it
	 * was asked from, so the reply can return the player there.
	 */
	public static void requestOpen(Screen parent) {
		// A newer request replaces any pending one, so only its reply's parent is remembered.
		requestParent = parent;
		requestedAt = System.currentTimeMillis();
		ClientPacketDistributor.sendToServer(ArrancarAdaptationActionPayload.request());
	}

	/** Requests the screen with no parent screen to return to. */
	public static void requestOpen() {
		requestOpen(null);
	}
}
