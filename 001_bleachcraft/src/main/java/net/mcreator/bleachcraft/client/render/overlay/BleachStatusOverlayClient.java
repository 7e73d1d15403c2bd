/*
 * Tints the whole HUD, drawn above the hotbar, for two status effects of the local player read
 * from BleachStatusClientCache: a dark fill for "blinded" and a pulsing purple fill for
 * "disoriented". register hooks the GUI layer onto the mod bus and a logout listener onto the game
 * bus, which empties the cache when the client leaves.
 */
package net.mcreator.bleachcraft.client.render.overlay;

import java.util.List;

import net.mcreator.bleachcraft.client.BleachStatusClientCache;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public final class BleachStatusOverlayClient {
	private static final Identifier LAYER_ID =
			Identifier.fromNamespaceAndPath("bleachcraft", "bleach_status_overlay");

	private BleachStatusOverlayClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(BleachStatusOverlayClient::onRegisterGuiLayers);
		NeoForge.EVENT_BUS.addListener(BleachStatusOverlayClient::onClientLogout);
	}

	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER_ID, BleachStatusOverlayClient::renderLayer);
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc == null ? null : mc.player;
		// Does nothing without a level or a player, or while the GUI has a zero size.
		if (mc == null || mc.level == null || player == null || graphics.guiWidth() <= 0 || graphics.guiHeight() <= 0) {
			return;
		}
		List<BleachStatusClientCache.Entry> statuses = BleachStatusClientCache.getVisibleStatuses(player.getId());
		if (statuses.isEmpty()) {
			return;
		}

		boolean blinded = false;
		boolean disoriented = false;
		// Null entries and any other type ids leave both flags unchanged.
		for (BleachStatusClientCache.Entry entry : statuses) {
			if (entry == null) {
				continue;
			}
			if ("blinded".equals(entry.getTypeId())) {
				blinded = true;
			} else if ("disoriented".equals(entry.getTypeId())) {
				disoriented = true;
			}
		}
		if (!blinded && !disoriented) {
			return;
		}

		int width = graphics.guiWidth();
		int height = graphics.guiHeight();
		// The blinded fill is drawn first, so when both effects are active the disoriented tint
		// layers over it.
		if (blinded) {
			graphics.fill(0, 0, width, height, 0xAA000000);
		}
		if (disoriented) {
			long tick = mc.level.getGameTime();
			// Alpha pulses between 0x22 and 0x34 with game time; for example, when sin is 0 it is
			// 0x22 + (int)(0x12 * 0.5) = 0x22 + 9 = 0x2B.
			int alpha = 0x22 + (int) (0x12 * (0.5D + 0.5D * Math.sin(tick * 0.45D)));
			// Shifts the alpha into the top byte of the ARGB color above the fixed RGB value.
			graphics.fill(0, 0, width, height, (alpha << 24) | 0x4B2D66);
		}
	}

	private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		BleachStatusClientCache.clear();
	}
}
