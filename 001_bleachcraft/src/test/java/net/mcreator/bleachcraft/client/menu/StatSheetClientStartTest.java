/*
 * Drives a live client through ClientHost: every game call runs on the client or server thread via
 * onClient/onServer, keys are typed as text commands, and results are read back as the screen now
 * shown or the last payload of a type the client sent. Tests that change player variables save the
 * old values first, then restore them and close the screen in a finally block, so a failed
 * assertion leaves no state behind for the next test. Screens are opened through open(), which
 * waits two ticks so the screen has been drawn before input is sent.
 */
package net.mcreator.bleachcraft.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.ClientHost;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

/** The stat sheet and the skill tree, opened as the player opens them, over their data files. */
class StatSheetClientStartTest {
	/**
	 * A single host is shared by all tests, so each test must undo what it changes.
	 */
	private final ClientHost client = ClientHost.get();

	@Test
	void theStatSheetAndTheSkillTreeLeadToEachOtherAlongTheCatalogsPages() {
		// The level-page key opens this sheet; C steps to the catalog's next page (skills), Z back to stats.
		open(new BleachStatSheetScreen(null));
		client.type("key c");
		assertInstanceOf(BleachSkillTreeScreen.class, screen());
		client.type("key z");
		assertInstanceOf(BleachStatSheetScreen.class, screen());
		// Closes the screen so the next test starts with none open.
		client.onClient(() -> Minecraft.getInstance().gui.setScreen(null));
	}

	@Test
	void theSoulweaversSheetBuysALevelOfTheStatUnderTheCursor() {
		// The variables object is fetched on the client thread and then mutated there through
		// later onClient calls.
		BleachcraftModVariables.PlayerVariables vars = client.onClient(() -> BleachcraftModVariables.get(Minecraft.getInstance().player));
		long souls = client.onClient(() -> vars.CarriedSouls);
		// A balance of one million souls gives the purchase souls to spend.
		client.onClient(() -> vars.CarriedSouls = 1_000_000L);
		try {
			// The sheet takes input once it has arrived, that is once it has been drawn with the ground still.
			open(BleachStatSheetScreen.bySoulweaver(null));
			// Enter buys a level of whatever stat the cursor is on.
			client.type("key enter");
			// The cursor starts on the sheet's third stat: Kido.
			assertEquals(new SoulsLevelUpPayload("kido"), ClientPacketDistributor.lastSent(SoulsLevelUpPayload.TYPE));
		} finally {
			// Restores the saved balance even when the assertion fails.
			client.onClient(() -> {
				vars.CarriedSouls = souls;
				Minecraft.getInstance().gui.setScreen(null);
			});
		}
	}

	@Test
	void theSkillTreePutsAnUnlockedSkillOfTheCatalogInABattleSlot() {
		// Dev has learnt Sho, and his Kido is too low to learn more: the server tells his client so.
		BleachcraftModVariables.PlayerVariables vars = client.onServer(() -> BleachcraftModVariables.get(client.serverDev()));
		String unlocked = client.onServer(() -> vars.KidoUnlocked);
		String move = client.onServer(() -> vars.Move1);
		double kido = client.onServer(() -> vars.Kido);
		// Setting the variables alone is not enough: syncPlayerVariables must push them to the
		// client, or the screen would show the old state.
		client.onServer(() -> {
			vars.KidoUnlocked = "sho";
			vars.Kido = 0;
			vars.syncPlayerVariables(client.serverDev());
		});
		// Two ticks let the sync arrive before the tree is opened.
		client.ticks(2);
		try {
			// The chart opens on the Kido tab, the Hado tree first; with nothing ready to unlock its first node is selected.
			open(new BleachSkillTreeScreen(null));
			// Key 1 assigns the selected skill to battle slot 1.
			client.type("key 1");
			assertEquals(new LoadoutAssignPayload("sho", 1), ClientPacketDistributor.lastSent(LoadoutAssignPayload.TYPE));
		} finally {
			// Puts back the unlocked list, slot and Kido, then syncs again so the client matches
			// the server.
			client.onServer(() -> {
				vars.KidoUnlocked = unlocked;
				vars.Move1 = move;
				vars.Kido = kido;
				vars.syncPlayerVariables(client.serverDev());
			});
			client.onClient(() -> Minecraft.getInstance().gui.setScreen(null));
		}
	}

	/** Opens the screen, and waits until the client has drawn it. */
	private void open(Screen screen) {
		client.onClient(() -> Minecraft.getInstance().gui.setScreen(screen));
		// Two ticks are enough for the screen to be drawn, and input sent earlier could be
		// ignored.
		client.ticks(2);
	}

	private Screen screen() {
		return client.onClient(() -> Minecraft.getInstance().gui.screen());
	}
}
