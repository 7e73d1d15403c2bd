package net.mcreator.bleachcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.client.ArchitectClient;
import net.mcreator.bleachcraft.block.furniture.client.ArchitectRadialScreen;
import net.mcreator.bleachcraft.block.furniture.MapTableMenu;
import net.mcreator.bleachcraft.block.furniture.client.ChiselScreen;
import net.mcreator.bleachcraft.block.furniture.client.MapTableScreen;
import net.mcreator.bleachcraft.client.division.DivisionPickerScreen;
import net.mcreator.bleachcraft.client.espada.EspadaPickerScreen;
import net.mcreator.bleachcraft.client.evolution.HollowEvolutionScreen;
import net.mcreator.bleachcraft.client.menu.BleachLoadingScreen;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.menu.BleachDeathScreen;
import net.mcreator.bleachcraft.client.menu.BleachMainMenuScreen;
import net.mcreator.bleachcraft.client.menu.BleachMultiplayerScreen;
import net.mcreator.bleachcraft.client.menu.BleachOptionsScreen;
import net.mcreator.bleachcraft.client.menu.BleachPauseScreen;
import net.mcreator.bleachcraft.client.menu.BleachStatSheetScreen;
import net.mcreator.bleachcraft.client.menu.BleachWorldsScreen;
import net.mcreator.bleachcraft.client.mount.BawaMountClientState;
import net.mcreator.bleachcraft.client.travel.TravelSelectorScreen;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BlutVeneAnhabenPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.network.DaigurenPayload;
import net.mcreator.bleachcraft.network.DivisionPickerOpenPayload;
import net.mcreator.bleachcraft.network.EspadaPickerOpenPayload;
import net.mcreator.bleachcraft.network.EvolutionPagePayload;
import net.mcreator.bleachcraft.network.SenbonzakuraReleasePayload;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.SafetyScreen;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import com.mojang.blaze3d.platform.InputConstants;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The client start as a player plays it: what the mods register, the world it opens, the keys and clicks of its
 * console, the menus and screens they open, the server's payloads reaching the client, and the entities it mirrors.
 */
class ClientStartTest {
	private final ClientHost client = ClientHost.get();

	@Test
	void theClientStartListsWhatEachModRegisteredAndOpensTheModsStartScreen() {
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
		// The title screen opened as the game opens it, and the menus put their start screen in its place.
		assertTrue(client.printed().contains("[screen] net.mcreator.bleachcraft.client.menu.BleachStartScreen: "), client.printed());
	}

	@Test
	void theLevelPageKeyTogglesTheStatSheet() {
		bindLevelPageKey();
		try {
			client.type("key key.bleachcraft.level_up_page");
			assertInstanceOf(BleachStatSheetScreen.class, screen());
			client.type("key key.bleachcraft.level_up_page");
			assertNull(screen());
		} finally {
			closeScreen();
		}
	}

	@Test
	void theLevelPageKeyNeverReplacesAnotherScreen() {
		bindLevelPageKey();
		try {
			Screen open = client.onClient(() -> {
				Minecraft.getInstance().gui.setScreen(new PauseScreen(false));
				return Minecraft.getInstance().gui.screen();
			});
			client.type("key key.bleachcraft.level_up_page");
			assertSame(open, screen());
		} finally {
			closeScreen();
		}
	}

	@Test
	void onlyTheVanillaScreensTheMenusKnowAreReplaced() {
		try {
			client.onClient(() -> {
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
			});
		} finally {
			closeScreen();
		}
	}

	@Test
	void payloadsFromTheServerOpenTheirScreensThroughTheClientsHandlers() {
		try {
			sendToDev(new TravelSelectorOpenPayload(7, 1, List.of(new TravelSelectorOpenPayload.Segment("karakura", TravelSelectorOpenPayload.OPEN, "", "", "")), 1));
			assertInstanceOf(TravelSelectorScreen.class, screen());
			sendToDev(new DivisionPickerOpenPayload(3));
			assertInstanceOf(DivisionPickerScreen.class, screen());
			sendToDev(new EspadaPickerOpenPayload(4));
			assertInstanceOf(EspadaPickerScreen.class, screen());
			// The evolution page opens, and closes itself for a player who is no Hollow.
			int from = client.printed().length();
			sendToDev(new EvolutionPagePayload());
			assertTrue(client.printed().substring(from).contains("[screen] " + HollowEvolutionScreen.class.getName()), client.printed().substring(from));
		} finally {
			closeScreen();
		}
	}

	@Test
	void theArchitectKeyOpensTheRadialWhileHeldOnlyWithTheToolInHand() {
		String radial = "[screen] " + ArchitectRadialScreen.class.getName();
		assertFalse(client.type("key key.bleachcraft.architect_radial 5").stream().anyMatch(line -> line.startsWith(radial)));
		holdOnServer(new ItemStack(ArchitectsToolItem.ITEM.get()));
		try {
			assertTrue(client.type("key key.bleachcraft.architect_radial 5").stream().anyMatch(line -> line.startsWith(radial)),
					client.printed());
		} finally {
			closeScreen();
			holdOnServer(ItemStack.EMPTY);
		}
	}

	@Test
	void theToolUndoAndRedoKeysAskTheServerOnlyWithNoScreenOpen() {
		try {
			client.type("key key.bleachcraft.tool_undo");
			assertEquals(new ArchitectPayload("undo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
			client.type("key key.bleachcraft.tool_redo");
			assertEquals(new ArchitectPayload("redo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
			client.onClient(() -> Minecraft.getInstance().gui.setScreen(new PauseScreen(false)));
			client.type("key key.bleachcraft.tool_undo");
			assertEquals(new ArchitectPayload("redo_last", "", 0), ClientPacketDistributor.lastSent(ArchitectPayload.TYPE));
		} finally {
			closeScreen();
		}
	}

	@Test
	void theBattleModeKeyAsksTheServerWhoseAnswerReachesTheClientsVariables() {
		client.type("key key.bleachcraft.CombatMode");
		client.await(() -> battleMode(), "the client never heard of battle mode");
		// Once the weapon is drawn and the toggle has cooled down, the key ends battle mode again.
		for (int press = 0; press < 10 && battleMode(); press++) {
			client.ticks(20);
			client.type("key key.bleachcraft.CombatMode");
		}
		assertFalse(battleMode(), "the client never heard battle mode end");
	}

	private boolean battleMode() {
		return client.onClient(() -> BleachcraftModVariables.get(Minecraft.getInstance().player).BattleMode);
	}

	@Test
	void commandsRunOnTheClientWhenTheyAreItsOwnElseOnTheServerAndAnswerInTheChat() {
		double level = client.onServer(() -> BleachcraftModVariables.get(client.serverDev()).Level);
		try {
			assertTrue(client.type("/setlevel 5").contains("[chat] Dev is now level 5"), client.printed());
		} finally {
			client.onServer(() -> BleachcraftModVariables.get(client.serverDev()).Level = level);
		}
		assertTrue(client.type("/bcreiatsu status").stream().anyMatch(line -> line.startsWith("[chat] Reiatsu Shader diagnostics")),
				client.printed());
		// Other lines are said in chat: the server's answer names Dev (after the mark of his race).
		assertTrue(client.type("hello").stream().anyMatch(line -> line.startsWith("[chat] ") && line.endsWith("Dev: hello")), client.printed());
	}

	@Test
	void anAttackWithTheEmptyHandOfTheSlotPickedHitsTheEntityDevLooksAtThroughTheServer() {
		Identifier damageFeedback = Identifier.fromNamespaceAndPath("bleachcraft", "damage_feedback");
		AtomicReference<GuiLayer> feedbackLayer = new AtomicReference<>();
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Post event) -> {
			if (event.getName().equals(damageFeedback))
				feedbackLayer.set(event.getLayer());
		});
		TargetDummyEntity dummy = client.onServer(() -> {
			ServerPlayer dev = client.serverDev();
			TargetDummyEntity spawned = BleachEntities.TARGET_DUMMY.get().create(dev.level(), EntitySpawnReason.COMMAND);
			// Two blocks south of Dev, at his eye's height: in his sight when he looks south.
			spawned.snapTo(dev.getX(), dev.getY(), dev.getZ() + 2, 0, 0);
			dev.level().addFreshEntity(spawned);
			return spawned;
		});
		int slot = client.onServer(() -> client.serverDev().getInventory().getSelectedSlot());
		try {
			// The last hotbar slot holds nothing: the server hears of the pick.
			client.type("slot 9");
			assertEquals(8, client.onServer(() -> client.serverDev().getInventory().getSelectedSlot()));
			assertTrue(client.onServer(() -> client.serverDev().getMainHandItem().isEmpty()));
			float health = client.onServer(dummy::getHealth);
			client.type("look 0 20");
			client.ticks(2);
			client.type("attack");
			client.await(() -> client.onServer(dummy::getHealth) < health || client.onServer(dummy::isRemoved), "the dummy was not hit");
			// The server sends Dev the dummy's stats, which the damage feedback layer shows in its panel (its blue diamond).
			client.ticks(2);
			assertTrue(client.onClient(() -> {
				GuiRenderState drawn = new GuiRenderState();
				feedbackLayer.get().render(new GuiGraphicsExtractor(drawn, 480, 270), Minecraft.getInstance().getDeltaTracker());
				return drawn.strata().stream().flatMap(List::stream)
						.anyMatch(element -> element instanceof ColoredRectangleRenderState fill && fill.col1() == 0xFF2B52F0);
			}), "the dummy's stats panel was not drawn");
		} finally {
			client.onServer(dummy::discard);
			client.type("look 0 0");
			client.type("slot " + (slot + 1));
		}
	}

	@Test
	void aRightClickWithTheChiselOpensTheScreenOfTheMenuTheServerOpened() {
		holdOnServer(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", "chisel"))));
		try {
			client.type("look 0 -90");
			client.type("use");
			client.await(() -> screen() instanceof ChiselScreen, "the chisel's screen did not open");
			client.type("key escape");
			client.await(() -> client.onServer(() -> client.serverDev().containerMenu == client.serverDev().inventoryMenu),
					"the server did not close the chisel's menu");
		} finally {
			closeScreen();
			holdOnServer(ItemStack.EMPTY);
			client.type("look 0 0");
		}
	}

	@Test
	void aRightClickOnAMapTableOpensTheMapThatTheServerPaintedAndSent() {
		BlockPos table = client.onServer(() -> {
			BlockPos pos = client.serverDev().blockPosition().south(2);
			client.serverDev().level().setBlock(pos, BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("bleachcraft",
					"seireitei_map_table")).defaultBlockState(), 3);
			return pos;
		});
		int slot = client.onServer(() -> client.serverDev().getInventory().getSelectedSlot());
		try {
			// With an empty hand, Dev looks down at the table's top, two blocks south, and clicks it.
			client.type("slot 9");
			client.type("look 0 19");
			client.type("use");
			client.await(() -> screen() instanceof MapTableScreen, "the map table's screen did not open");
			// The client's copy of the menu learns the map's id from the server, and the client has the map's picture.
			client.await(() -> client.onClient(() -> Minecraft.getInstance().player.containerMenu instanceof MapTableMenu menu
					&& menu.mapId() == ((MapTableMenu) client.onServer(() -> client.serverDev().containerMenu)).mapId()
					&& Minecraft.getInstance().level.getMapData(new MapId(menu.mapId())) != null), "the map did not reach the client");
		} finally {
			closeScreen();
			client.onServer(() -> client.serverDev().level().removeBlock(table, false));
			client.type("look 0 0");
			client.type("slot " + (slot + 1));
		}
	}

	@Test
	void theHudLayersDrawEachFrameWhileAWorldIsOpen() {
		AtomicInteger drawn = new AtomicInteger();
		Identifier battleHotbar = Identifier.fromNamespaceAndPath("bleachcraft", "battle_hotbar");
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Post event) -> {
			if (event.getName().equals(battleHotbar))
				drawn.incrementAndGet();
		});
		client.ticks(5);
		assertTrue(drawn.get() >= 3, "the battle hotbar was drawn " + drawn.get() + " times in 5 ticks");
	}

	@Test
	void aBankaiReleaseRunsItsCutsceneForTheCasterUntilItIsCancelled() {
		int dev = client.onClient(() -> Minecraft.getInstance().player.getId());
		Vec3 feet = client.onClient(() -> Minecraft.getInstance().player.position());
		CameraType before = client.onClient(() -> Minecraft.getInstance().options.getCameraType());
		long now = client.onServer(() -> client.serverDev().level().getGameTime());
		// Another caster's release is seen, but the camera stays the player's own.
		sendToDev(new SenbonzakuraReleasePayload(SenbonzakuraReleasePayload.START, dev + 1, 1, now, feet, 0f, ItemStack.EMPTY));
		assertFalse(client.onClient(SenbonzakuraCutsceneClient::ownsCamera));
		sendToDev(SenbonzakuraReleasePayload.cancel(dev + 1));
		sendToDev(new SenbonzakuraReleasePayload(SenbonzakuraReleasePayload.START, dev, 1, now, feet, 0f, ItemStack.EMPTY));
		assertTrue(client.onClient(SenbonzakuraCutsceneClient::cutsceneActive));
		assertEquals(CameraType.THIRD_PERSON_BACK, client.onClient(() -> Minecraft.getInstance().options.getCameraType()));
		sendToDev(SenbonzakuraReleasePayload.cancel(dev));
		assertFalse(client.onClient(SenbonzakuraCutsceneClient::ownsCamera));
		assertEquals(before, client.onClient(() -> Minecraft.getInstance().options.getCameraType()));
		// Hyorinmaru's release plays its own cutscene through the same camera.
		sendToDev(new DaigurenPayload(DaigurenPayload.RELEASE, dev, now, 0, feet, 0f));
		assertTrue(client.onClient(SenbonzakuraCutsceneClient::cutsceneActive));
		sendToDev(new DaigurenPayload(DaigurenPayload.CLEAR, dev, now, 0, feet, 0f));
		assertFalse(client.onClient(SenbonzakuraCutsceneClient::ownsCamera));
	}

	@Test
	void aBlutVeneAnhabenCastTethersItsTargetOnTheClient() {
		int dev = client.onClient(() -> Minecraft.getInstance().player.getId());
		Vec3 feet = client.onClient(() -> Minecraft.getInstance().player.position());
		long now = client.onServer(() -> client.serverDev().level().getGameTime());
		int from = client.printed().length();
		sendToDev(new BlutVeneAnhabenPayload(dev, BlutVeneAnhabenPayload.Phase.CAST, now, now, feet, 0f, -1, feet, Vec3.ZERO, 0));
		sendToDev(new BlutVeneAnhabenPayload(dev, BlutVeneAnhabenPayload.Phase.TARGET, now, now, feet, 0f, 7, feet.add(3, 0, 2), Vec3.ZERO, 0));
		sendToDev(new BlutVeneAnhabenPayload(dev, BlutVeneAnhabenPayload.Phase.CLEAR, now, now, feet, 0f, -1, feet, Vec3.ZERO, 0));
		assertFalse(client.printed().substring(from).contains("a payload's work failed"), client.printed().substring(from));
	}

	@Test
	void thePauseMenusQuitLeavesTheWorldForTheTitleWhoseWorldsScreenOpensItAgain() {
		try {
			quitToTheTitle();
			assertNull(client.onClient(() -> Minecraft.getInstance().level));
			// The main menu's first entry, single player, lists the saved worlds; Enter plays the first, the one just left.
			// (A menu still arriving takes a first key as the end of its arrival.)
			pressUntil("key enter", () -> screen() instanceof BleachWorldsScreen, "the worlds screen did not open");
			pressUntil("key enter", () -> client.onClient(() -> Minecraft.getInstance().isLoadingWorld() || Minecraft.getInstance().player != null),
					"the world was not opened");
			client.await(() -> client.onClient(() -> Minecraft.getInstance().player) != null, "the world did not open again");
		} finally {
			playAgain();
		}
	}

	/** Dev plays again for the tests that follow, in a world opened as the quick-play start opens it. */
	private void reopenWorld() {
		if (client.onClient(() -> Minecraft.getInstance().level == null && !Minecraft.getInstance().isLoadingWorld()))
			client.onClient(() -> Minecraft.getInstance().createWorldOpenFlows().openWorld("Test", () -> { }));
		client.await(() -> client.onClient(() -> Minecraft.getInstance().player) != null, "the world did not open again");
	}

	private void pressUntil(String key, BooleanSupplier done, String failure) {
		for (int press = 0; press < 10 && !done.getAsBoolean(); press++)
			client.type(key);
		assertTrue(done.getAsBoolean(), failure);
	}

	/** The mod's level page key, bound to L as a player binds it in the controls (it starts unbound). */
	private void bindLevelPageKey() {
		client.onClient(() -> {
			KeyMapping levelPage = Arrays.stream(Minecraft.getInstance().options.keyMappings)
					.filter(mapping -> mapping.getName().equals("key.bleachcraft.level_up_page")).findFirst().orElseThrow();
			levelPage.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_L));
			KeyMapping.resetMapping();
		});
	}

	/** The server sends Dev the payload; it reaches the client's handler, whose work must not fail. */
	private void sendToDev(CustomPacketPayload payload) {
		int from = client.printed().length();
		client.onServer(() -> PacketDistributor.sendToPlayer(client.serverDev(), payload));
		client.ticks(1);
		assertFalse(client.printed().substring(from).contains("a payload's work failed"), client.printed().substring(from));
	}

	/** Dev's main hand holds the stack on the server, and his client has been sent it. */
	private void holdOnServer(ItemStack stack) {
		client.onServer(() -> client.serverDev().setItemInHand(InteractionHand.MAIN_HAND, stack));
		client.ticks(2);
	}

	private void closeScreen() {
		client.onClient(() -> Minecraft.getInstance().gui.setScreen(null));
	}

	private Screen screen() {
		return client.onClient(() -> Minecraft.getInstance().gui.screen());
	}

	private void assertListed(String event, String... lines) {
		List<String> registered = client.registered(event);
		for (String line : lines)
			assertTrue(registered.stream().anyMatch(entry -> entry.startsWith(line)), event + " lacks " + line + ": " + registered);
	}

	@Test
	void theMainMenusMultiplayerWarnsThenListsTheServersAddedWhichAreJoinedAndDeleted() {
		try {
			quitToTheTitle();
			// The main menu's second entry (its strip blinks first) warns; proceeding opens the server list.
			client.type("key down");
			client.type("key enter");
			client.await(() -> screen() instanceof SafetyScreen, "the multiplayer entry did not warn");
			client.type("click gui.proceed");
			assertInstanceOf(BleachMultiplayerScreen.class, screen());
			// Down leaves the empty list for the actions, Right picks Add; its form takes a name, an address, and Done.
			for (String line : List.of("key down", "key right", "key enter", "Karakura", "key enter", "localhost:25599", "key enter",
					"key down", "key enter"))
				client.type(line);
			ServerList saved = savedServers();
			assertEquals(1, saved.size());
			assertEquals("Karakura", saved.get(0).name);
			assertEquals("localhost:25599", saved.get(0).ip);
			// The added server is selected: Enter joins it, which ends in the connect failure; Escape goes back to the list.
			assertTrue(client.type("key enter").contains("[client] cannot connect to localhost:25599 (no game protocol here)"),
					client.printed());
			client.type("key escape");
			assertInstanceOf(BleachMultiplayerScreen.class, screen());
			client.type("key delete");
			client.type("click selectServer.deleteButton");
			assertEquals(0, savedServers().size());
			client.type("key escape");
			client.await(() -> screen() instanceof BleachMainMenuScreen, "Escape did not go back to the main menu");
		} finally {
			playAgain();
		}
	}

	private ServerList savedServers() {
		return client.onClient(() -> {
			ServerList servers = new ServerList(Minecraft.getInstance());
			servers.load();
			return servers;
		});
	}

	/** Dev quits from the pause menu, and the game saves the world and goes back to the title. */
	private void quitToTheTitle() {
		client.type("key escape");
		assertInstanceOf(BleachPauseScreen.class, screen());
		client.type("key end");
		client.type("key enter");
		client.await(() -> screen() instanceof BleachMainMenuScreen, "the quit did not reach the title");
	}

	/** Dev plays again for the tests that follow, in a world opened as the quick-play start opens it. */
	private void playAgain() {
		reopenWorld();
		client.play();
	}

	@Test
	void theQuickPlayJoinShowsTheModsLoadingScreenUntilTheLevelAroundDevHasCome() {
		String printed = client.printed();
		int joined = printed.indexOf("[client] Dev joined ");
		assertTrue(joined >= 0 && printed.indexOf("[screen] " + BleachLoadingScreen.class.getName() + ": ", joined) > joined, printed);
		assertFalse(client.onClient(() -> Minecraft.getInstance().isLoadingWorld()), "the loading screen is still open");
	}

	@Test
	void aKeyBindingChangedOnTheOptionsScreenIsReadBackFromTheOptionsFileAsTheNextStartReadsIt() {
		try {
			client.onClient(() -> Minecraft.getInstance().gui.setScreen(new OptionsScreen(null, Minecraft.getInstance().options, false)));
			// E turns the tabs (general, world, video, sound, controls); the controls' second row opens the key binds.
			for (int tab = 0; tab < 4; tab++)
				client.type("key e");
			client.type("key down");
			client.type("key enter");
			assertInstanceOf(KeyBindsScreen.class, screen());
			client.type("click key.drop: key.keyboard.q");
			client.type("key k");
			assertEquals(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K),
					client.onClient(() -> new Options(new File(Minecraft.getInstance().gameDirectory, "options.txt")).keyDrop.getKey()));
		} finally {
			closeScreen();
			client.onClient(() -> {
				Options options = Minecraft.getInstance().options;
				options.keyDrop.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_Q));
				KeyMapping.resetMapping();
				options.save();
			});
		}
	}

	@Test
	void theInventoryKeyOpensTheModsBagWhoseWeaponSocketTradesWithTheHandThroughTheServer() {
		ItemStack asauchi = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", "asauchi")));
		holdOnServer(asauchi);
		try {
			client.type("key e");
			assertInstanceOf(BleachInventoryScreen.class, screen());
			// From the preview down to the sockets, right to the weapon's: Enter trades the socket with the hand on the server.
			client.type("key down");
			client.type("key right");
			client.type("key enter");
			client.await(() -> client.onServer(() -> BleachInventoryService.getData(client.serverDev()).getWeaponSlot().is(asauchi.getItem())),
					"the server did not put the weapon in its socket");
			// The server's snapshot reached the open bag.
			client.await(() -> client.onClient(() -> BleachInventoryData.fromNbt(BleachInventoryClientState.getLastSnapshot(),
					Minecraft.getInstance().level.registryAccess()).getWeaponSlot().is(asauchi.getItem())), "the bag did not hear of it");
			assertInstanceOf(BleachInventoryScreen.class, screen());
			// A second trade gives the socket back what it held.
			client.type("key enter");
			client.await(() -> client.onServer(() -> client.serverDev().getMainHandItem().is(asauchi.getItem())), "the weapon did not come back");
			client.type("key escape");
			client.await(() -> screen() == null, "Escape did not close the bag");
		} finally {
			closeScreen();
			holdOnServer(ItemStack.EMPTY);
		}
	}

	@Test
	void devDiesToTheModsDeathScreenWhoseRespawnBringsHimBackAndWhoseTitleButtonLeavesTheWorld() {
		boolean left = false;
		try {
			client.type("/kill");
			client.await(() -> screen() instanceof BleachDeathScreen, "no death screen opened");
			// The server keeps him dead until his client asks; the strip takes keys a second after it opened.
			client.ticks(25);
			assertTrue(client.onServer(() -> client.serverDev().isDeadOrDying()));
			client.type("key enter");
			client.await(() -> screen() == null, "the respawn did not close the death screen");
			assertTrue(client.onServer(() -> client.serverDev().getHealth() == client.serverDev().getMaxHealth()));
			client.type("/kill Dev");
			client.await(() -> screen() instanceof BleachDeathScreen, "no death screen opened after the second death");
			client.ticks(25);
			// The title button asks to confirm, the confirmation putting respawn under the selection; up picks the title.
			client.type("key down");
			client.type("key enter");
			client.type("key up");
			client.type("key enter");
			client.await(() -> screen() instanceof BleachMainMenuScreen, "the title button did not reach the title");
			left = true;
		} finally {
			if (screen() instanceof BleachDeathScreen)
				client.onClient(() -> Minecraft.getInstance().player.respawn());
			if (left) {
				// His character, saved dead, is restored dead when he rejoins: the server brings him back at once, and
				// the character screen asks again.
				reopenWorld();
				ServerPlayer joined = client.onServer(client::serverDev);
				client.await(() -> client.onServer(client::serverDev) != joined, "Dev, restored dead, did not come back");
				long asked = client.onServer(() -> NetworkRegistry.lastSent(client.serverDev(), CharacterFlowSnapshotPayload.TYPE)).sessionNonce();
				client.await(() -> client.onServer(() -> NetworkRegistry.lastSent(client.serverDev(), CharacterFlowSnapshotPayload.TYPE))
						.sessionNonce() != asked, "the character screen did not ask again");
				client.play();
			}
		}
	}

	@Test
	void aChangeOfDimensionShowsTheModsLoadingScreenInItsTravelModeUntilTheLevelAroundDevHasCome() {
		ServerLevel home = client.onServer(() -> client.serverDev().level());
		Vec3 at = client.onServer(() -> client.serverDev().position());
		List<String> closed = new CopyOnWriteArrayList<>();
		Consumer<ScreenEvent.Closing> closing = event -> {
			if (event.getScreen() instanceof BleachLoadingScreen loading) {
				Minecraft minecraft = Minecraft.getInstance();
				closed.add(mode(loading) + " " + minecraft.level.dimension().identifier()
						+ (minecraft.level.getBlockState(minecraft.player.blockPosition().below()).isAir() ? " in the air" : " on the ground"));
			}
		};
		NeoForge.EVENT_BUS.addListener(closing);
		try {
			for (String dimension : List.of("hueco_mundo", "overworld")) {
				assertTrue(client.type("/bcdim tp Dev " + dimension).contains("[screen] " + BleachLoadingScreen.class.getName() + ": connect.joining"),
						client.printed());
				client.await(() -> screen() == null, "the loading screen did not close");
			}
			// Each trip showed until the ground under Dev had come.
			assertEquals(List.of("TRAVEL bleachcraft:hueco_mundo on the ground", "TRAVEL minecraft:overworld on the ground"), closed);
		} finally {
			NeoForge.EVENT_BUS.unregister(closing);
			client.onServer(() -> client.serverDev().teleportTo(home, at.x, at.y, at.z, Set.of(), client.serverDev().getYRot(),
					client.serverDev().getXRot(), false));
			client.ticks(3);
			client.await(() -> !client.onClient(() -> Minecraft.getInstance().isLoadingWorld()), "Dev did not come back");
		}
	}

	/** The mode the mods' loading screen shows, which it keeps to itself. */
	private static String mode(BleachLoadingScreen screen) {
		try {
			Field mode = BleachLoadingScreen.class.getDeclaredField("mode");
			mode.setAccessible(true);
			return String.valueOf(mode.get(screen));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void thePauseMenuHoldsTheIntegratedServerWhoseClockThenAgreesWithTheClients() {
		try {
			client.type("key escape");
			assertInstanceOf(BleachPauseScreen.class, screen());
			long paused = serverGameTime();
			client.ticks(40);
			assertEquals(paused, serverGameTime(), "the server ticked while the game was paused");
			client.type("key escape");
			client.await(() -> screen() == null, "Escape did not close the pause menu");
			// Read on the client thread between two of its ticks; a console line's ticks apart at most.
			long behind = client.onClient(() -> client.server().overworld().getGameTime() - Minecraft.getInstance().level.getGameTime());
			assertTrue(Math.abs(behind) <= 3, "the client's clock is " + behind + " ticks behind the server's");
		} finally {
			closeScreen();
		}
	}

	private long serverGameTime() {
		return client.onServer(() -> client.server().overworld().getGameTime());
	}

	@Test
	void aBawaBawaDevBoardsIsHisVehicleOnTheClientWhoseHeldJumpAndSneakFlyItUpAndDownUntilHeGetsOff() {
		Vec3 feet = client.onServer(() -> client.serverDev().position());
		int slot = client.onServer(() -> client.serverDev().getInventory().getSelectedSlot());
		client.onServer(() -> client.serverDev().getInventory().setItem(8, bawaEgg()));
		try {
			// The egg, in the last hotbar slot, on the ground three blocks north, clear of the bonfire south of Dev; he bonds
			// the Bawa Bawa, and once it has appeared he looks at it and boards.
			client.type("slot 9");
			client.type("look 180 25");
			client.type("use");
			client.type("/tame bawa_bawa");
			BawaBawaEntity mount = client.onServer(() -> bawas().getFirst());
			client.await(() -> !client.onServer(mount::animationClip).equals("spawn"), "the Bawa Bawa did not finish appearing");
			client.type("look 180 60");
			client.type("use");
			client.await(() -> client.onClient(() -> Minecraft.getInstance().player.getVehicle() instanceof BawaBawaEntity copy
					&& copy.getId() == mount.getId() && copy.level() == Minecraft.getInstance().level), "the client did not hear Dev board");
			// Held jump reaches the mount through the mod's rider input: it takes off and climbs; held sneak brings it down.
			double ground = client.onServer(() -> mount.getY());
			client.type("key space 40");
			client.await(() -> client.onServer(mount::isMountFlying) && client.onServer(() -> mount.getY()) > ground + 2.0,
					"the rider's held jump did not make the mount climb");
			client.await(() -> client.onClient(() -> !Minecraft.getInstance().options.keyJump.isDown()), "jump was not let go");
			double top = client.onServer(() -> mount.getY());
			client.type("key left.shift 40");
			client.await(() -> client.onServer(() -> mount.getY()) < top - 1.0, "the rider's held sneak did not bring the mount down");
			// U stores the mount, and Dev's client hears that he got off.
			client.type("key u");
			client.await(() -> client.onClient(() -> Minecraft.getInstance().player.getVehicle() == null), "the client did not hear Dev get off");
			assertFalse(client.onServer(() -> client.serverDev().isPassenger()));
		} finally {
			unbondDev(feet);
			client.onServer(() -> client.serverDev().getInventory().setItem(8, ItemStack.EMPTY));
			client.type("look 0 0");
			client.type("slot " + (slot + 1));
		}
	}

	@Test
	void aBawaBawaStoredAndSummonedWithTheMountKeyComesBackWithTheHealthItHadWhenStored() {
		Vec3 feet = client.onServer(() -> client.serverDev().position());
		holdOnServer(bawaEgg());
		try {
			BawaBawaEntity placed = placeBawa();
			// Dev hits it where he looks, on one of its parts, before he bonds it (the mod spares a bonded mount his blows).
			float full = client.onServer(placed::getMaxHealth);
			pressUntil("attack", () -> client.onServer(placed::getHealth) < full, "Dev's attack did not hurt the Bawa Bawa");
			client.type("/tame bawa_bawa");
			float stored = client.onServer(placed::getHealth);
			BawaBawaEntity summoned = storeAndSummon();
			assertEquals(stored, client.onServer(summoned::getHealth));
		} finally {
			unbondDev(feet);
			holdOnServer(ItemStack.EMPTY);
			client.type("look 0 0");
		}
	}

	@Test
	void devWalksByTheMovementKeysToTheBawaBawaSummonedAwayFromHimAndBoardsIt() {
		Vec3 feet = client.onServer(() -> client.serverDev().position());
		holdOnServer(bawaEgg());
		try {
			placeBawa();
			holdOnServer(ItemStack.EMPTY);
			client.type("/tame bawa_bawa");
			BawaBawaEntity summoned = storeAndSummon();
			// Set down out of his reach, it is boarded once Dev, turned towards it, has walked to it with the forward key.
			Vec3 away = client.onServer(() -> summoned.position().subtract(client.serverDev().position()));
			client.type("look " + (float) Math.toDegrees(Math.atan2(-away.x, away.z)) + " 30");
			for (int step = 0; step < 20 && client.onClient(() -> Minecraft.getInstance().player.getVehicle()) == null; step++) {
				client.type("key w 10");
				client.type("use");
			}
			assertEquals(summoned.getId(), client.onClient(() -> Minecraft.getInstance().player.getVehicle() instanceof BawaBawaEntity copy
					? copy.getId() : -1), "Dev did not walk to the summoned Bawa Bawa and board it");
		} finally {
			unbondDev(feet);
			holdOnServer(ItemStack.EMPTY);
			client.type("look 0 0");
		}
	}

	@Test
	void onceDevStopsWalkingHisServerNoLongerTakesHimForMoving() {
		Vec3 feet = client.onServer(() -> client.serverDev().position());
		try {
			client.type("key w 10");
			// His client ends each tick with the server: a tick in which it reported no move leaves him with none known.
			client.await(() -> client.onServer(() -> client.serverDev().position().distanceTo(feet) > 0.5
					&& client.serverDev().getKnownMovement().equals(Vec3.ZERO)), "Dev stood still but the server kept his last step");
		} finally {
			client.onServer(() -> client.serverDev().teleportTo(feet.x, feet.y, feet.z));
		}
	}

	private static ItemStack bawaEgg() {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", "bawa_bawa_spawn_egg")));
	}

	/** The spawn egg in Dev's hand places a Bawa Bawa where he looks, down to the north; it is waited for until it has appeared. */
	private BawaBawaEntity placeBawa() {
		client.type("look 0 60");
		// A weapon left drawn takes the first right click.
		pressUntil("use", () -> client.onServer(() -> !bawas().isEmpty()), "the spawn egg placed no Bawa Bawa");
		BawaBawaEntity placed = client.onServer(() -> bawas().getFirst());
		client.await(() -> client.onServer(() -> !placed.animationClip().equals("spawn")), "the Bawa Bawa did not come up");
		return placed;
	}

	/** The mount key stores Dev's bonded Bawa Bawa, and pressed again summons it: the one summoned. */
	private BawaBawaEntity storeAndSummon() {
		client.type("key u");
		// The next toggle is built on the state the server sends back.
		client.await(() -> client.onClient(() -> BawaMountClientState.view().phase()) == BawaMountService.Phase.STORED,
				"key u did not store the Bawa Bawa");
		client.type("key u");
		client.await(() -> client.onServer(() -> !bawas().isEmpty()), "key u did not summon the Bawa Bawa");
		return client.onServer(() -> bawas().getFirst());
	}

	/**
	 * Dev gets off, loses his bond and its Bawa Bawas, and stands where he stood; a fresh mount session tells his client
	 * that he owns none, so a later bond starts its toggles anew.
	 */
	private void unbondDev(Vec3 feet) {
		client.onServer(() -> {
			ServerPlayer dev = client.serverDev();
			dev.stopRiding();
			BawaMountService.activeOwner(dev).ifPresent(BawaMountSavedData.get(dev.level())::remove);
			bawas().forEach(BawaBawaEntity::discard);
			BawaMountService.characterChanged(dev);
			dev.teleportTo(feet.x, feet.y, feet.z);
		});
	}

	/** The living Bawa Bawas around Dev; call on the server thread. */
	private List<BawaBawaEntity> bawas() {
		return client.serverDev().level().getEntitiesOfClass(BawaBawaEntity.class, client.serverDev().getBoundingBox().inflate(32.0),
				BawaBawaEntity::isAlive);
	}
}
