/*
 * Registers an unbound key that toggles the stat sheet screen and drains its presses on each
 * client tick. Once per session, a check clears the binding if it sits on one specific key, then
 * rebuilds the key map and saves the options.
 */
package net.mcreator.bleachcraft.client.skilltree;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SkillTreeClient {
	private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;

	private static final KeyMapping OPEN_LEVEL_PAGE = new KeyMapping("key.bleachcraft.level_up_page", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);

	private static boolean migratedPhoneKey;

	private SkillTreeClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(SkillTreeClient::onRegisterKeyMappings);
		NeoForge.EVENT_BUS.addListener(SkillTreeClient::onClientTick);
	}

	private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(OPEN_LEVEL_PAGE);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		// Once per session, unbind the key if it still sits on key code 78
		if (!migratedPhoneKey) {
			migratedPhoneKey = true;
			if (OPEN_LEVEL_PAGE.getKey().equals(InputConstants.Type.KEYSYM.getOrCreate(78)))
            {
				OPEN_LEVEL_PAGE.setKey(InputConstants.UNKNOWN);
				// resetMapping rebuilds the key lookup so the cleared binding takes effect, and
				// save writes it to the options.
				KeyMapping.resetMapping();
				Minecraft.getInstance().options.save();
			}
		}
		Minecraft minecraft = Minecraft.getInstance();
		boolean consumed = false;
		// Drains every queued press, so several presses in one tick toggle only once.
		while (OPEN_LEVEL_PAGE.consumeClick())
			consumed = true;
		if (!consumed)
			return;
		if (minecraft.player == null || minecraft.level == null)
			return;
		Screen screen = minecraft.gui.screen();
		// Closes the stat sheet if it is open and opens it only when no screen is shown, leaving
		// any other screen alone.
		if (screen instanceof BleachStatSheetScreen)
			minecraft.gui.setScreen(null);
		else if (screen == null)
			minecraft.gui.setScreen(new BleachStatSheetScreen(null));
	}
}
