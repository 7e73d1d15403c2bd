/*
 * Routes inventory snapshots from the server to the client screens. Each snapshot is first stored
 * in BleachInventoryClientState and then handed to the first known screen that is open. If none is
 * open, it opens a new BleachInventoryScreen or shows the message in chat. Listeners added in
 * register send vanilla inventory openings through REDIRECT_POLICY and report inventory key
 * presses to it. They also clear state and request a fresh snapshot when the player or level
 * changes, and reset everything on logout. REDIRECT_POLICY and SESSION_IDENTITY are the state
 * these listeners share.
 */
package net.mcreator.bleachcraft.client.inventory;

import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.ClanRollScreen;
import net.mcreator.bleachcraft.client.menu.ElementRollScreen;
import net.mcreator.bleachcraft.client.menu.MenuSounds;
import net.mcreator.bleachcraft.client.portal.DangaiPortalClient;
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

/**
 * Client entry point for the inventory feature.
 *
 * <p>This class is pure orchestration: it wires modded-screen replacement into the
 * menu framework, routes inventory actions to the server, and forwards snapshots into whichever
 * inventory-owned screen currently observes them.
 */
public final class BleachInventoryClient {
	/**
	 * Shared by the key, screen-opening, tick and logout listeners; openVanillaInventory arms its
	 * bypass.
	 */
	private static final BleachInventoryRedirectPolicy REDIRECT_POLICY = new BleachInventoryRedirectPolicy();
	/**
	 * Remembers which player and level the current session belongs to, so a change can be detected
	 * each tick.
	 */
	private static final BleachInventorySessionIdentity SESSION_IDENTITY = new BleachInventorySessionIdentity();

	private BleachInventoryClient() {
	}

	/**
	 * The four listeners go on the NeoForge game bus; the mod bus is only passed on to
	 * CharacterFlowClient.
	 */
	public static void register(IEventBus modEventBus) {
		CharacterFlowClient.register(modEventBus);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onScreenOpening);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onKeyInput);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(BleachInventoryClient::onLogout);
	}

	/**
	 * The snapshot is stored before the player check, so later screens built from getLastSnapshot
	 * see it even when it arrives with no player. The weapon editor gets the first chance at the
	 * update, then the first matching screen type wins and nothing new opens. For roll, creator
	 * and character screens, pendingGearId is used as status or result text.
	 */
	public static void openOrUpdate(CompoundTag tag, String pendingGearId, boolean openScreen) {
		BleachInventoryClientState.acceptSnapshot(tag, pendingGearId);
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			return;
		}
		Screen active = minecraft.gui.screen();
		if (WeaponEditorClient.updateIfOpen(tag, pendingGearId)) {
			return;
		}
		if (active instanceof BleachInventoryScreen inventory) {
			inventory.setSnapshot(tag, pendingGearId);
			return;
		}
		if (active instanceof BleachVirtualCatalogScreen catalog) {
			catalog.setSnapshot(tag, pendingGearId);
			return;
		}
		if (active instanceof ClanRollScreen rollScreen) {
			rollScreen.setStatus(pendingGearId);
			if (rollScreen.parent() instanceof BleachInventoryScreen parent) {
				parent.setSnapshot(tag, pendingGearId);
			}
			return;
		}
		// Update the open result screen and its parent instead of opening another screen.
		if (active instanceof ElementRollScreen elementRoll) {
			elementRoll.answer(pendingGearId);
			if (elementRoll.parent() instanceof BleachInventoryScreen parent) {
				parent.setSnapshot(tag, pendingGearId);
			} else if (elementRoll.parent() instanceof BleachVirtualCatalogScreen parent) {
				parent.setSnapshot(tag, pendingGearId);
			}
			return;
		}
		if (active instanceof CharacterCreatorScreen creator) {
			creator.setWeaponStatus(pendingGearId);
			return;
		}
		if (active instanceof BleachCharacterScreen character) {
			character.setWeaponStatus(pendingGearId);
			return;
		}
		if (openScreen) {
			// The open sound plays only when no screen was showing, so switching from another
			// screen is silent.
			if (active == null) MenuSounds.inventoryOpen();
			minecraft.gui.setScreen(new BleachInventoryScreen(tag, pendingGearId));
		} else if (pendingGearId != null && !pendingGearId.isEmpty()) {
			minecraft.player.sendSystemMessage(Component.literal(pendingGearId));
		}
	}

	/**
	 * Returns false outside a world; with no parent, a new inventory screen is rebuilt from the
	 * last stored snapshot and message.
	 */
	public static boolean returnFromCustomization(BleachInventoryScreen parent) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) return false;
		if (parent == null) {
			minecraft.gui.setScreen(new BleachInventoryScreen(BleachInventoryClientState.getLastSnapshot(),
							BleachInventoryClientState.getLastMessage()));
		} else {
			minecraft.gui.setScreen(parent);
		}
		return true;
	}

	/**
	 * The parent is refreshed from cached data before its layer is shown again. A snapshot is then
	 * requested with openScreen false, so the reply updates the parent through openOrUpdate
	 * instead of opening another screen.
	 */
	public static boolean returnFromCustomizationLayer(BleachInventoryScreen parent) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null || parent == null) return false;
		parent.setSnapshot(BleachInventoryClientState.getLastSnapshot(), BleachInventoryClientState.getLastMessage());
		parent.finishCustomizationTransition();
		minecraft.gui.popScreenLayer();
		requestSnapshot(false);
		return true;
	}

	static void requestSnapshot(boolean openScreen) {
		ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(openScreen));
	}

	static void sendAction(BleachInventoryActionPayload.Action action, CompoundTag data) {
		ClientPacketDistributor.sendToServer(new BleachInventoryActionPayload(action, data));
	}

	static void sendPartyAction(int action, String targetName) {
		ClientPacketDistributor.sendToServer(new PartyActionPayload(action, targetName));
	}

	public static void openVanillaInventory() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			// Outside a world any pending redirect state is dropped; the opening and tick handlers
			// do the same.
			REDIRECT_POLICY.clear();
			return;
		}
		// Arm bypass before replacing the screen; the replacement opening event is the
		// event that must be allowed through and must spend this bypass.
		REDIRECT_POLICY.armVanillaBypass();
		minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
	}

	/**
	 * Runs for every screen opening; when the policy returns OPEN_BLEACH_INVENTORY, the requested
	 * screen is swapped for the custom inventory, built from the last snapshot with an empty
	 * message.
	 */
	private static void onScreenOpening(ScreenEvent.Opening event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			REDIRECT_POLICY.clear();
			return;
		}
		Screen requested = event.getNewScreen();
		// Only the exact vanilla InventoryScreen class counts; subclasses pass through.
		boolean vanillaInventory = requested != null && requested.getClass() == InventoryScreen.class;
		BleachInventoryRedirectPolicy.OpeningDecision decision =
				REDIRECT_POLICY.onScreenOpening(vanillaInventory);
		if (decision == BleachInventoryRedirectPolicy.OpeningDecision.OPEN_BLEACH_INVENTORY) {
			if (minecraft.gui.screen() == null) MenuSounds.inventoryOpen();
			event.setNewScreen(new BleachInventoryScreen(BleachInventoryClientState.getLastSnapshot(), ""));
		}
	}

	private static void onKeyInput(InputEvent.Key event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null || minecraft.options == null
						|| minecraft.options.keyInventory == null) return;
		// Only a fresh press with no screen open counts; repeats, releases and presses inside
		// screens are ignored.
		if (minecraft.gui.screen() != null || event.getAction() != GLFW.GLFW_PRESS) return;
		if (minecraft.options.keyInventory.matches(event.getKeyEvent())) {
			// The E key is left to a focused dangai portal or tutorial interaction.
			if (event.getKeyEvent().key() == GLFW.GLFW_KEY_E
							&& (DangaiPortalClient.hasInteractionFocus(minecraft)
											|| TutorialClient.hasInteractionFocus(minecraft))) {
				return;
			}
			// The vanilla binding is not swallowed; only the shift modifier is passed on.
			REDIRECT_POLICY.onInventoryKeyPressed((event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0);
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			REDIRECT_POLICY.clear();
			return;
		}
		// observe reports true when the player or level differs from the one seen before.
		if (SESSION_IDENTITY.observe(minecraft.player, minecraft.level)) {
			// A new player or level starts a fresh inventory session: drop the old
			// snapshot and request a new one.
			BleachInventoryClientState.clear();
			requestSnapshot(false);
		}
		// Runs after the session check on every tick in which a player and level exist.
		REDIRECT_POLICY.tick();
	}

	/**
	 * All three pieces of state are reset, so the next session starts with no snapshot and no
	 * pending redirect.
	 */
	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		REDIRECT_POLICY.clear();
		SESSION_IDENTITY.reset();
		BleachInventoryClientState.clear();
	}
}
