package net.mcreator.bleachcraft.client.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-side entry point for the clan roll: opens {@link ClanRollScreen} for a rolled result, or
 * restarts the one already open.
 */
public final class ClanRollClient {
	private ClanRollClient() {
	}

	public static void open(String pool, String clan, String rarity, long seed, int rerollsLeft) {
		Minecraft minecraft = Minecraft.getInstance();
		// Without a player there is no session to show a roll in, so the call is dropped.
		if (minecraft == null || minecraft.player == null) {
			return;
		}
		ClanRollScreen.Roll roll = new ClanRollScreen.Roll(pool, clan, rarity, seed, rerollsLeft);
		Screen screen = minecraft.gui.screen();
		// An open roll screen is restarted in place, keeping its original parent instead of
		// stacking another screen.
		if (screen instanceof ClanRollScreen open) {
			open.restart(roll);
			return;
		}
		// The current screen becomes the parent, presumably returned to on close.
		minecraft.gui.setScreen(new ClanRollScreen(screen, roll));
	}
}
