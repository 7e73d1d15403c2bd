package net.mcreator.bleachcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.client.ArchitectClient;
import net.mcreator.bleachcraft.block.furniture.client.ArchitectRadialScreen;
import net.mcreator.bleachcraft.client.division.DivisionPickerScreen;
import net.mcreator.bleachcraft.client.espada.EspadaPickerScreen;
import net.mcreator.bleachcraft.client.evolution.HollowEvolutionScreen;
import net.mcreator.bleachcraft.client.menu.BleachMainMenuScreen;
import net.mcreator.bleachcraft.client.menu.BleachOptionsScreen;
import net.mcreator.bleachcraft.client.menu.BleachPauseScreen;
import net.mcreator.bleachcraft.client.menu.BleachStartScreen;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.mcreator.bleachcraft.client.travel.TravelSelectorScreen;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload;
import net.mcreator.bleachcraft.network.DaigurenPayload;
import net.mcreator.bleachcraft.network.DivisionPickerOpenPayload;
import net.mcreator.bleachcraft.network.EspadaPickerOpenPayload;
import net.mcreator.bleachcraft.network.EvolutionPagePayload;
import net.mcreator.bleachcraft.network.SenbonzakuraReleasePayload;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.ClientPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import com.mojang.blaze3d.platform.InputConstants;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client start: what the mods register on the client, their keys, the menus they open and the server's payloads. */
class ClientStartTest {
	private final ClientHost client = ClientHost.get();

	@Test
	void theClientStartListsWhatEachModRegistered() {
		assertListed("RegisterKeyMappingsEvent", "bleachcraft: key mapping key.bleachcraft.flashstep",
				"bleachcraft_blocks: key mapping key.bleachcraft.architect_radial");
		assertListed("EntityRenderersEvent.RegisterRenderers", "bleachcraft: entity renderer bleachcraft:bawa_bawa",
				"bleachcraft_blocks: block entity renderer bleachcraft:weapon_rack");
		assertListed("EntityRenderersEvent.AddLayers",
				"bleachcraft: layer net.mcreator.bleachcraft.client.render.layer.VizardMaskLayer on player renderer WIDE");
		assertListed("RegisterMenuScreensEvent", "bleachcraft_blocks: menu screen bleachcraft:build_planner");
		assertListed("RegisterGuiLayersEvent", "bleachcraft: gui layer bleachcraft:battle_hotbar (above minecraft:hotbar)");
		assertListed("RegisterParticleProvidersEvent", "bleachcraft: particle provider bleachcraft:dangai_mote");
		// Pipelines drawn by the release cutscene, the ink meditation and the burn text, each registered by its owner.
		assertListed("RegisterRenderPipelinesEvent", "bleachcraft: render pipeline bleachcraft:pipeline/screen_ink",
				"bleachcraft: render pipeline bleachcraft:pipeline/screen_release_lashes",
				"bleachcraft: render pipeline bleachcraft:pipeline/burn_text");
		assertListed("RegisterFeatureRenderersEvent",
				"feature renderer BleachCraft inner world set pieces -> net.mcreator.bleachcraft.client.inner.SetPieceLayer$CachedRenderer");
		assertTrue(client.printed().contains("[client] RegisterClientCommandsEvent: client command bcreiatsu"), client.printed());
	}

	@Test
	void theLevelPageKeyTogglesTheStatSheet() {
		client.join();
		KeyMapping levelPage = levelPageKey();
		client.press(levelPage);
		assertInstanceOf(BleachStatSheetScreen.class, Minecraft.getInstance().gui.screen());
		client.press(levelPage);
		assertNull(Minecraft.getInstance().gui.screen());
	}

	@Test
	void theTitleAndPauseScreensOpenAsTheModsMenus() {
		Minecraft minecraft = Minecraft.getInstance();
		minecraft.gui.setScreen(new TitleScreen());
		assertInstanceOf(BleachStartScreen.class, minecraft.gui.screen());
		minecraft.gui.setScreen(new TitleScreen());
		assertInstanceOf(BleachMainMenuScreen.class, minecraft.gui.screen());
		minecraft.gui.setScreen(new PauseScreen(true));
		assertInstanceOf(BleachPauseScreen.class, minecraft.gui.screen());
		minecraft.gui.setScreen(null);
	}

	@Test
	void onlyTheVanillaScreensTheMenusKnowAreReplaced() {
		Minecraft minecraft = Minecraft.getInstance();
		// A pause screen without its menu (the game paused by a lost focus) stays vanilla.
		minecraft.gui.setScreen(new PauseScreen(false));
		assertEquals(PauseScreen.class, minecraft.gui.screen().getClass());
		// The options are wrapped where they are shown, and reopening them from the wrapper reuses it.
		minecraft.gui.setScreen(new OptionsScreen(null, minecraft.options, false));
		Screen options = minecraft.gui.screen();
		assertInstanceOf(BleachOptionsScreen.class, options);
		minecraft.gui.setScreen(new OptionsScreen(options, minecraft.options, false));
		assertSame(options, minecraft.gui.screen());
		minecraft.gui.setScreen(null);
	}

	@Test
	void theLevelPageKeyNeverReplacesAnotherScreen() {
		client.join();
		Minecraft minecraft = Minecraft.getInstance();
		KeyMapping levelPage = levelPageKey();
		Screen open = new PauseScreen(false);
		minecraft.gui.setScreen(open);
		client.press(levelPage);
		assertSame(open, minecraft.gui.screen());
		minecraft.gui.setScreen(null);
	}

	@Test
	void payloadsFromTheServerOpenTheirScreens() {
		client.join();
		Minecraft minecraft = Minecraft.getInstance();
		receive(new TravelSelectorOpenPayload(7, 1, List.of(new TravelSelectorOpenPayload.Segment("karakura", TravelSelectorOpenPayload.OPEN, "", "", "")), 1));
		assertInstanceOf(TravelSelectorScreen.class, minecraft.gui.screen());
		receive(new DivisionPickerOpenPayload(3));
		assertInstanceOf(DivisionPickerScreen.class, minecraft.gui.screen());
		receive(new EspadaPickerOpenPayload(4));
		assertInstanceOf(EspadaPickerScreen.class, minecraft.gui.screen());
		receive(new EvolutionPagePayload());
		assertInstanceOf(HollowEvolutionScreen.class, minecraft.gui.screen());
		minecraft.gui.setScreen(null);
	}

	@Test
	void theArchitectKeyOpensTheRadialOnlyWithTheToolInHand() {
		LocalPlayer dev = client.join();
		Minecraft minecraft = Minecraft.getInstance();
		client.press(ArchitectClient.RADIAL);
		assertNull(minecraft.gui.screen());
		dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArchitectsToolItem.ITEM.get()));
		try {
			client.press(ArchitectClient.RADIAL);
			assertInstanceOf(ArchitectRadialScreen.class, minecraft.gui.screen());
		} finally {
			minecraft.gui.setScreen(null);
			dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		}
	}

	@Test
	void theToolUndoAndRedoKeysAskTheServerOnlyWithNoScreenOpen() {
		client.join();
		Minecraft minecraft = Minecraft.getInstance();
		client.press(ArchitectClient.UNDO);
		assertEquals(new ArchitectPayload("undo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
		client.press(ArchitectClient.REDO);
		assertEquals(new ArchitectPayload("redo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
		minecraft.gui.setScreen(new PauseScreen(false));
		client.press(ArchitectClient.UNDO);
		assertEquals(new ArchitectPayload("redo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
		minecraft.gui.setScreen(null);
	}

	@Test
	void aBankaiReleaseRunsItsCutsceneForTheCasterUntilItIsCancelled() {
		LocalPlayer dev = client.join();
		Minecraft minecraft = Minecraft.getInstance();
		CameraType before = minecraft.options.getCameraType();
		long now = minecraft.level.getGameTime();
		// Another caster's release is seen, but the camera stays the player's own.
		receive(new SenbonzakuraReleasePayload(SenbonzakuraReleasePayload.START, dev.getId() + 1, 1, now, dev.position(), 0f, ItemStack.EMPTY));
		assertFalse(SenbonzakuraCutsceneClient.ownsCamera());
		receive(SenbonzakuraReleasePayload.cancel(dev.getId() + 1));
		receive(new SenbonzakuraReleasePayload(SenbonzakuraReleasePayload.START, dev.getId(), 1, now, dev.position(), 0f, ItemStack.EMPTY));
		minecraft.tick();
		assertTrue(SenbonzakuraCutsceneClient.cutsceneActive());
		assertEquals(CameraType.THIRD_PERSON_BACK, minecraft.options.getCameraType());
		receive(SenbonzakuraReleasePayload.cancel(dev.getId()));
		assertFalse(SenbonzakuraCutsceneClient.ownsCamera());
		assertEquals(before, minecraft.options.getCameraType());
		// Hyorinmaru's release plays its own cutscene through the same camera.
		receive(new DaigurenPayload(DaigurenPayload.RELEASE, dev.getId(), now, 0, dev.position(), 0f));
		minecraft.tick();
		assertTrue(SenbonzakuraCutsceneClient.cutsceneActive());
		receive(new DaigurenPayload(DaigurenPayload.CLEAR, dev.getId(), now, 0, dev.position(), 0f));
		assertFalse(SenbonzakuraCutsceneClient.ownsCamera());
	}

	@Test
	void aBlutVeneAnhabenCastTethersItsTargetOnTheClient() {
		LocalPlayer dev = client.join();
		long now = Minecraft.getInstance().level.getGameTime();
		Vec3 feet = dev.position();
		receive(new BlutVeneAnhabenPayload(dev.getId(), BlutVeneAnhabenPayload.Phase.CAST, now, now, feet, 0f, -1, feet, Vec3.ZERO, 0));
		receive(new BlutVeneAnhabenPayload(dev.getId(), BlutVeneAnhabenPayload.Phase.TARGET, now, now, feet, 0f, 7, feet.add(3, 0, 2),
				Vec3.ZERO, 0));
		Minecraft.getInstance().tick();
		receive(new BlutVeneAnhabenPayload(dev.getId(), BlutVeneAnhabenPayload.Phase.CLEAR, now, now, feet, 0f, -1, feet, Vec3.ZERO, 0));
	}

	/** The mod's level page key, bound to L as a player binds it in the controls (it starts unbound). */
	private static KeyMapping levelPageKey() {
		KeyMapping levelPage = Arrays.stream(Minecraft.getInstance().options.keyMappings)
				.filter(mapping -> mapping.getName().equals("key.bleachcraft.level_up_page")).findFirst().orElseThrow();
		levelPage.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_L));
		KeyMapping.resetMapping();
		return levelPage;
	}

	/** A payload from the server reaching the client's handler, whose work must not fail. */
	private static void receive(CustomPacketPayload payload) {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
		try {
			NetworkRegistry.receiveFromServer(payload, new ClientPayloadContext(Minecraft.getInstance()));
		} finally {
			System.setErr(err);
			err.print(errors.toString(StandardCharsets.UTF_8));
		}
		assertFalse(errors.toString(StandardCharsets.UTF_8).contains("a payload's work failed"), errors::toString);
	}

	private void assertListed(String event, String... lines) {
		List<String> registered = client.registered(event);
		for (String line : lines)
			assertTrue(registered.stream().anyMatch(entry -> entry.startsWith(line)), event + " lacks " + line + ": " + registered);
	}
}
