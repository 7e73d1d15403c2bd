/*
 * Keeps the Bleach inventory hub in step with the server on the client. Server snapshots enter
 * through openOrUpdate, which caches them in BleachInventoryClientState and pushes them into
 * whichever known screen is showing. Game-bus listeners feed inventory key presses and screen
 * openings into one shared redirect policy, which decides whether vanilla's InventoryScreen is
 * swapped for the hub. A tick listener checks the player and level against a session identity;
 * when it reports true, cached state is cleared and a fresh snapshot is requested. Logout clears
 * the policy, the identity and the cached state together.
 */
package net.mcreator.bleachcraft.client.inventory;

import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.ClanRollScreen;
import net.mcreator.bleachcraft.client.menu.ElementRollScreen;
import net.mcreator.bleachcraft.client.menu.MenuSounds;
import net.mcreator.bleachcraft.client.portal.DangaiPortalClient;
import net.mcreator.bleachcraft.client.story.NpcPromptClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.client.weaponeditor.WeaponEditorClient;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.PartyActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client-side lifecycle and action flow for the Bleach Inventory. */
public final class BleachInventoryClient {
	/**
	 * One instance is shared by the key, opening, tick and logout handlers, so what the key
	 * handler and openVanillaInventory record is what onScreenOpening consults later.
	 */
	private static final BleachInventoryRedirectPolicy REDIRECT_POLICY = new BleachInventoryRedirectPolicy();
	private static final BleachInventorySessionIdentity SESSION_IDENTITY = new BleachInventorySessionIdentity();

	private BleachInventoryClient() {}

	/**
	 * Only CharacterFlowClient receives the mod bus; the four handlers here listen on the game
	 * bus, NeoForge.EVENT_BUS.
	 */
	public static void register(IEventBus modBus) {
		CharacterFlowClient.register(modBus);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onScreenOpening);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onKeyInput);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onLogout);
	}

	/**
	 * Stores the snapshot and updates whichever open screen shows it, opening the
	 * hub only when requested and no such screen is open.
	 */
	public static void openOrUpdate(CompoundTag snapshot, String message, boolean openScreen) {
		// The snapshot is cached before the player check, so it is kept even when nothing can be
		// shown yet, and later hub builds from getLastSnapshot see it.
		BleachInventoryClientState.acceptSnapshot(snapshot, message);
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) return;


		Screen current = minecraft.gui.screen();
		// When the weapon editor reports that it took the update, no other screen is touched and
		// no chat message is sent.
		if (WeaponEditorClient.updateIfOpen(snapshot, message)) return;
		if (current instanceof BleachInventoryScreen inventory) {
			inventory.setSnapshot(snapshot, message);
		} else if (current instanceof BleachVirtualCatalogScreen catalog) {
			catalog.setSnapshot(snapshot, message);
		} else if (current instanceof ClanRollScreen roll) {
			roll.setStatus(message);
			// The roll screen only shows the message, but the hub beneath it is refreshed too, so
			// going back shows current data.
			if (roll.parent() instanceof BleachInventoryScreen inventory) inventory.setSnapshot(snapshot, message);
		} else if (current instanceof ElementRollScreen roll) {
			roll.answer(message);
			if (roll.parent() instanceof BleachInventoryScreen inventory) inventory.setSnapshot(snapshot, message);
			else if (roll.parent() instanceof BleachVirtualCatalogScreen catalog) catalog.setSnapshot(snapshot, message);
		} else if (current instanceof CharacterCreatorScreen creator) {
			creator.setWeaponStatus(message);
		} else if (current instanceof BleachCharacterScreen editor) {
			// The editor is replaced only when opening was requested and it is waiting; otherwise
			// it keeps focus and just shows the message.
			if (openScreen && editor.awaitingInventory()) {
				// The editor is waiting for the inventory, so it is replaced by a new hub.
				minecraft.gui.setScreen(new BleachInventoryScreen(snapshot, message));
			} else {
				editor.setWeaponStatus(message);
			}
		} else if (openScreen) {
			// The open sound plays only when no screen was showing, so switching from another GUI
			// into the hub is silent.
			if (current == null) MenuSounds.inventoryOpen();
			minecraft.gui.setScreen(new BleachInventoryScreen(snapshot, message));
		} else if (message != null && !message.isEmpty()) {
			minecraft.player.sendSystemMessage(Component.literal(message));
		}
	}

	/**
	 * Reopens the given hub, or builds one from the last snapshot when none is
	 * given.
	 */
	public static boolean returnFromCustomization(BleachInventoryScreen previousScreen) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) return false;
		if (previousScreen == null) {
			minecraft.gui.setScreen(new BleachInventoryScreen(BleachInventoryClientState.getLastSnapshot(),
					BleachInventoryClientState.getLastMessage()));
		} else {
			minecraft.gui.setScreen(previousScreen);
		}
		return true;
	}

	/**
	 * Returns from the dress-up layer to the given hub instance: refreshes it from
	 * the last snapshot, pops the layer and requests a fresh snapshot.
	 */
	public static boolean returnFromCustomizationLayer(BleachInventoryScreen previousScreen) {
		Minecraft minecraft = Minecraft.getInstance();
		// Unlike returnFromCustomization, a null hub is refused here and no layer is popped.
		if (minecraft == null || minecraft.player == null || minecraft.level == null || previousScreen == null) return false;
		previousScreen.setSnapshot(BleachInventoryClientState.getLastSnapshot(),
				BleachInventoryClientState.getLastMessage());
		previousScreen.finishCustomizationTransition();
		minecraft.gui.popScreenLayer();
		// The hub is the current screen again, so the reply reaches its setSnapshot branch in
		// openOrUpdate instead of opening a new hub.
		requestSnapshot(false);
		return true;
	}

	static void requestSnapshot(boolean openScreen) {
		ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(openScreen));
	}

	static void sendAction(BleachInventoryActionPayload.Action action, CompoundTag args) {
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, args));
	}

	static void sendPartyAction(int action, String targetId) {
		ClientPacketDistributor.sendToServer(new PartyActionPayload(action, targetId));
	}

	/** Opens vanilla's inventory screen without redirecting it to the Bleach hub. */
	public static void openVanillaInventory() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			REDIRECT_POLICY.clear();
			return;
		}
		// setScreen fires ScreenEvent.Opening, so the policy must be armed first to tell this
		// opening apart from one caused by a key press.
		REDIRECT_POLICY.armVanillaBypass();
		minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
	}

	private static void onScreenOpening(ScreenEvent.Opening event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			REDIRECT_POLICY.clear();
			return;
		}
		Screen opening = event.getNewScreen();
		BleachInventoryRedirectPolicy.OpeningDecision decision = REDIRECT_POLICY.onScreenOpening(
				opening != null && opening.getClass() == InventoryScreen.class);
		if (decision == BleachInventoryRedirectPolicy.OpeningDecision.OPEN_BLEACH_INVENTORY) {
			if (minecraft.gui.screen() == null) MenuSounds.inventoryOpen();
			// The cached snapshot is shown, but its stored message is not, because an empty string
			// is passed.
			event.setNewScreen(new BleachInventoryScreen(BleachInventoryClientState.getLastSnapshot(), ""));
		}
	}

	private static void onKeyInput(InputEvent.Key event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.options == null
				|| minecraft.options.keyInventory == null || minecraft.gui.screen() != null
				|| event.getAction() != 1) return;
		// The exception below tests the raw E key, so an inventory binding moved to another key is
		// never held back by portal, tutorial or NPC focus.
		if (minecraft.options.keyInventory.matches(event.getKeyEvent())) {
			// E is left to a focused portal, tutorial or NPC prompt.
			if (event.getKeyEvent().key() == GLFW.GLFW_KEY_E && (DangaiPortalClient.hasInteractionFocus(minecraft)
					|| TutorialClient.hasInteractionFocus(minecraft)
					|| NpcPromptClient.hasInteractionFocus(minecraft)))
				return;
			// Holding Shift with the inventory key is passed to the policy as a separate case.
			REDIRECT_POLICY.onInventoryKeyPressed((event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0);
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
			// With no player or level, the policy is cleared on every tick, so nothing it recorded
			// carries over into menus.
			if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			REDIRECT_POLICY.clear();
			return;
		}
		// When observe reports true, the cached state is dropped and a snapshot is requested
		// without opening the hub; this runs before the policy tick.
		if (SESSION_IDENTITY.observe(minecraft.player, minecraft.level)) {
			BleachInventoryClientState.clear();
			requestSnapshot(false);
		}
		REDIRECT_POLICY.tick();
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// All three are cleared so the next session starts with no redirect, identity or snapshot
		// left over from the previous one.
		REDIRECT_POLICY.clear();
		SESSION_IDENTITY.reset();
		BleachInventoryClientState.clear();
	}
}
