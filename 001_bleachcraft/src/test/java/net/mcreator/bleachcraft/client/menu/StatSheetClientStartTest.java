package net.mcreator.bleachcraft.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.ClientHost;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The stat sheet and the skill tree, opened as the player opens them, over their data files. */
class StatSheetClientStartTest {
	private final ClientHost client = ClientHost.get();

	@Test
	void theStatSheetAndTheSkillTreeLeadToEachOtherAlongTheCatalogsPages() {
		client.join();
		Minecraft minecraft = Minecraft.getInstance();
		// The level-page key opens this sheet; C steps to the catalog's next page (skills), Z back to stats.
		minecraft.gui.setScreen(new BleachStatSheetScreen(null));
		press(GLFW.GLFW_KEY_C);
		assertInstanceOf(BleachSkillTreeScreen.class, minecraft.gui.screen());
		press(GLFW.GLFW_KEY_Z);
		assertInstanceOf(BleachStatSheetScreen.class, minecraft.gui.screen());
		minecraft.gui.setScreen(null);
	}

	@Test
	void theSoulweaversSheetBuysALevelOfTheStatUnderTheCursor() {
		Minecraft minecraft = Minecraft.getInstance();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(client.join());
		long souls = vars.CarriedSouls;
		vars.CarriedSouls = 1_000_000L;
		try {
			minecraft.gui.setScreen(BleachStatSheetScreen.bySoulweaver(null));
			// The sheet takes input once it has arrived, that is once it has been drawn with the ground still.
			minecraft.options.panoramaSpeed().set(0.0);
			draw();
			press(GLFW.GLFW_KEY_ENTER);
			// The cursor starts on the sheet's third stat: Kido.
			assertEquals(new SoulsLevelUpPayload("kido"), ClientPacketDistributor.lastSent(SoulsLevelUpPayload.TYPE));
		} finally {
			minecraft.options.panoramaSpeed().set(1.0);
			vars.CarriedSouls = souls;
			minecraft.gui.setScreen(null);
		}
	}

	@Test
	void theSkillTreePutsAnUnlockedSkillOfTheCatalogInABattleSlot() {
		Minecraft minecraft = Minecraft.getInstance();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(client.join());
		String unlocked = vars.KidoUnlocked;
		vars.KidoUnlocked = "sho";
		try {
			minecraft.gui.setScreen(new BleachSkillTreeScreen(null));
			// The chart opens on the Kido tab, the Hado tree first; with nothing ready to unlock its first node is selected.
			draw();
			press(GLFW.GLFW_KEY_1);
			assertEquals(new LoadoutAssignPayload("sho", 1), ClientPacketDistributor.lastSent(LoadoutAssignPayload.TYPE));
		} finally {
			vars.KidoUnlocked = unlocked;
			minecraft.gui.setScreen(null);
		}
	}

	private static void draw() {
		Screen screen = Minecraft.getInstance().gui.screen();
		screen.extractRenderState(new GuiGraphicsExtractor(new GuiRenderState(), screen.width, screen.height), 0, 0, 0f);
	}

	private static void press(int key) {
		Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(key, 0, 0));
	}
}
