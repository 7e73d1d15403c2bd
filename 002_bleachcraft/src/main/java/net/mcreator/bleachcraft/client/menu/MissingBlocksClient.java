package net.mcreator.bleachcraft.client.menu;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Shows the required-mod card in place of every other screen when "BleachCraft: Blocks" is not
 * installed.
 *
 * <p>Screens opened through {@code setScreen} are replaced in {@code ScreenEvent.Opening}; every
 * tick the current screen is checked as well, so a screen that got past that hook is replaced
 * too.</p>
 */
public final class MissingBlocksClient {
	private static final String REQUIRED_NAME = "BleachCraft: Blocks";
	private static final String REQUIRED_VERSION = "1.28.1";
	private static final String MOD_PAGE = "https://www.curseforge.com/minecraft/mc-mods/bleachcraft-rebirth";

	private static boolean logged;

	private MissingBlocksClient() {
	}

	public static void register() {
		// Lowest priority, so this runs after other listeners and decides the final screen.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MissingBlocksClient::onScreenOpening);
		NeoForge.EVENT_BUS.addListener(MissingBlocksClient::onClientTick);
	}

	/** Only a blocking letter and the link confirmation may stay on screen. */
	private static boolean allowed(Screen screen) {
		// Whatever card() returns must pass this test, or the tick handler opens a fresh card
		// every tick.
		return (screen instanceof BleachLetterScreen letter && letter.blocking())
				|| screen instanceof ConfirmLinkScreen;
	}

	private static void onScreenOpening(ScreenEvent.Opening event) {
		// Closing to no screen passes here. Because allowed(null) is false, the next tick brings
		// the card back.
		if (event.getNewScreen() != null && !allowed(event.getNewScreen()))
			event.setNewScreen(card());
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		// Left alone while an overlay is showing.
		if (minecraft.gui.overlay() != null || allowed(minecraft.gui.screen()))
			return;
		minecraft.gui.setScreen(card());
	}

	static Screen card() {
		// Logged once per session however often the card is rebuilt.
		if (!logged) {
			logged = true;
			BleachcraftMod.LOGGER.error("{} is not installed: showing the required-mod card",
					REQUIRED_NAME);
		}
		String site = MOD_PAGE.replaceFirst("^https?://(www\\.)?", "");
		return BleachLetterScreen.missingMod(
				Component.translatable("bleachcraft.menu.missing_mod.title").getString(),
				List.of(
						Component.translatable("bleachcraft.menu.missing_blocks.need",
								REQUIRED_NAME, REQUIRED_VERSION).getString(),
						Component.translatable("bleachcraft.menu.missing_blocks.get", site, MOD_PAGE)
								.getString()),
				MOD_PAGE);
	}
}
