package net.mcreator.bleachcraft.client.characterflow;

import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.client.menu.TutorialChoiceScreen;
import net.mcreator.bleachcraft.network.BleachInventoryOpenRequestPayload;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowOpenRequestPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the character flow: applies server snapshots, opens the screen for the current
 * stage and sends the player's choices back to the server.
 */
public final class CharacterFlowClient {
	/** Accepts only newer snapshot revisions and hands out action sequence numbers. */
	private static final CharacterFlowSession SESSION = new CharacterFlowSession();
	/** Latest accepted server snapshot. */
	private static CharacterFlowSnapshotPayload snapshot;
	/** Session whose player finish has been sent, awaiting the server's customization response. */
	private static long finishedNonce;
	/** A snapshot arrived before a player existed; it is routed on a later client tick. */
	private static boolean pendingOpen;
	/** Session whose close request is waiting to return to the pause menu. */
	private static long pendingPauseReturnNonce;
	/**
	 * Wall-clock time the close request went out; measured against PAUSE_RETURN_TIMEOUT_MILLIS in
	 * returnToPauseMenu.
	 */
	private static long pendingPauseReturnAt;
	private static final long PAUSE_RETURN_TIMEOUT_MILLIS = 3000L;

	/** Whether a forced character selection is currently being held. */
	private static boolean held;
	/** The screen the hold opened, so releasing the hold closes only that one. */
	private static Screen cover;

	private CharacterFlowClient() {
	}

	/**
	 * Sets the hold. While held, the forced selection opens if no screen is up; when released,
	 * only the screen the hold opened is closed.
	 */
	public static void applyHold(boolean next) {
		// The flag is stored before the player check so a later holdScreen call still sees a hold
		// set during login.
		held = next;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			// No player yet: the hold is only remembered for holdScreen.
			return;
		}
		Screen current = minecraft.gui.screen();
		if (held) {
			if (current == null) {
				// Opens only over an empty screen, so a hold never replaces a menu the player
				// already has open.
				minecraft.gui.setScreen(holdScreen());
			}
		} else {
			// Only the picker it opened; any other screen is left alone.
			if (current != null && current == cover) {
				minecraft.gui.setScreen(null);
			}
			cover = null;
		}
	}

	/** Forgets the hold entirely, without touching what is on screen. */
	public static void dropHold() {
		held = false;
		cover = null;
	}

	/**
	 * Builds the forced-selection screen for the current stage, or returns null when no hold is
	 * active or there is no living player in a level.
	 */
	public static Screen holdScreen() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!held || minecraft == null || minecraft.level == null || minecraft.player == null
				|| minecraft.player.isDeadOrDying()) {
			return null;
		}
		CharacterFlowSnapshotPayload current = snapshot;
		Screen screen;
		if (current == null) {
			// No snapshot yet: the select screen opens with null and fills in when the first
			// snapshot is routed.
			screen = new CharacterSelectScreen(null);
		} else {
			screen = switch (current.stage()) {
				case TUTORIAL_CHOICE -> new TutorialChoiceScreen(current);
				case RACE -> new RacePickerScreen(current);
				case SLOT_SELECTOR -> new CharacterSelectScreen(current);
				default -> new CharacterSelectScreen(null);
			};
		}
		// Remembered so applyHold(false) closes this exact instance and nothing else.
		cover = screen;
		return cover;
	}

	public static void register(IEventBus ignoredModBus) {
		CharacterFlowScale.register();
		NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onLogout);
		NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(CharacterFlowClient::onScreenInit);
	}

	/**
	 * Adds a "Switch Character" button beside the pause menu's "Back to Game" button. Only the
	 * pause menu is extended.
	 */
	private static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof PauseScreen pause) || !pause.showsPauseMenu()) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			return;
		}
		// Find vanilla's own "Back to Game" button by its label rather than by position.
		for (GuiEventListener listener : event.getListenersList()) {
			if (!(listener instanceof Button resume)
					|| !resume.getMessage().equals(Component.translatable("menu.returnToGame"))) {
				continue;
			}
			// Halve the resume button and put the new button beside it, 8 pixels apart.
			int buttonWidth = (resume.getWidth() - 8) / 2;
			resume.setWidth(buttonWidth);
			Button switchCharacter = Button.builder(Component.literal("Switch Character"), button -> {
				// Close the pause menu, then ask the server to open the flow.
				minecraft.gui.setScreen(null);
				ClientPacketDistributor.sendToServer(new CharacterFlowOpenRequestPayload(CharacterFlowOpenRequestPayload.Source.PAUSE_MENU));
			}).bounds(resume.getX() + buttonWidth + 8, resume.getY(), buttonWidth, resume.getHeight()).build();
			event.addListener(switchCharacter);
			// Only the first matching button is split, so the pause menu gets a single Switch
			// Character button.
			return;
		}
	}

	/**
	 * Accepts only the latest snapshot revision for the current session. With a player present
	 * the matching stage opens right away; otherwise it is kept until a player exists.
	 */
	public static void apply(CharacterFlowSnapshotPayload next) {
		// Stale or out-of-order snapshots are dropped here, before any marker or screen is
		// touched.
		if (next == null || !SESSION.accepts(next.sessionNonce(), next.revision())) {
			return;
		}
		snapshot = next;
		// Keep the pause return marker only for the completion of that same session.
		if (pendingPauseReturnNonce != next.sessionNonce()
				|| next.stage() != CharacterFlowSnapshotPayload.Stage.COMPLETE) {
			// Any other session or stage clears the marker, so a late COMPLETE from an old session
			// cannot reopen the pause menu.
			pendingPauseReturnNonce = 0L;
		}
		// Keep the finish marker only while the same session is past customization.
		if (finishedNonce != 0 && (finishedNonce != next.sessionNonce()
				|| next.stage() == CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION)) {
			// A new session, or the server sending the same session back to customization (for
			// example after refusing the name), allows the finish to be sent again.
			finishedNonce = 0;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null) {
			// No player yet; the client tick routes it once one exists.
			pendingOpen = true;
			return;
		}
		// Routed right away, so the tick handler must not route the same snapshot a second time.
		pendingOpen = false;
		route(minecraft, next);
	}

	private static void route(Minecraft minecraft, CharacterFlowSnapshotPayload next) {
		Screen current = minecraft.gui.screen();
		switch (next.stage()) {
			case SLOT_SELECTOR -> {
				if (current instanceof CharacterSelectScreen select) {
					select.applySnapshot(next);
				} else {
					minecraft.gui.setScreen(new CharacterSelectScreen(next));
				}
			}
			case RACE -> {
				if (current instanceof RacePickerScreen select) {
					select.applySnapshot(next);
				} else {
					minecraft.gui.setScreen(new RacePickerScreen(next));
				}
			}
			case TUTORIAL_CHOICE -> {
				if (current instanceof TutorialChoiceScreen choice) {
					choice.applySnapshot(next);
				} else {
					minecraft.gui.setScreen(new TutorialChoiceScreen(next));
				}
			}
			// Customization opens no screen here; only a non-blank status is passed to an open
			// editor, as a refusal.
			case CUSTOMIZATION -> {
				String status = next.status();
				if (current instanceof BleachCharacterScreen editor && status != null && !status.isBlank()) {
					editor.creationRefused(status);
				}
			}
			case COMPLETE -> complete(minecraft, next, current);
			case TUTORIAL -> complete(minecraft, next, current);
		}
	}

	/** Sends one action for the current session's latest snapshot. */
	static boolean send(CharacterFlowActionPayload.Action action, int slotIndex, String value, long confirmationToken) {
		CharacterFlowSnapshotPayload current = snapshot;
		// Actions are sent only for the session SESSION currently accepts; a snapshot left from an
		// older session sends nothing.
		if (current == null || action == null || current.sessionNonce() != SESSION.nonce()) {
			return false;
		}
		// A negative sequence means the session refused one, and nothing is sent.
		int sequence = SESSION.takeSequence(current.sessionNonce());
		if (sequence < 0) {
			return false;
		}
		ClientPacketDistributor.sendToServer(new CharacterFlowActionPayload(
				current.sessionNonce(), sequence, action, slotIndex, value == null ? "" : value, confirmationToken));
		return true;
	}

	public static boolean createSlot(int slotIndex) {
		return send(CharacterFlowActionPayload.Action.CREATE, slotIndex, "", 0L);
	}

	public static boolean selectSlot(int slotIndex) {
		return send(CharacterFlowActionPayload.Action.SELECT, slotIndex, "", 0L);
	}

	public static boolean selectRace(int slotIndex, String race) {
		return send(CharacterFlowActionPayload.Action.SELECT_RACE, slotIndex, race, 0L);
	}

	public static boolean chooseTutorial(int slotIndex, boolean yes) {
		return send(CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, slotIndex, yes ? "yes" : "no", 0L);
	}

	public static boolean backToSlots(int slotIndex) {
		return send(CharacterFlowActionPayload.Action.BACK_TO_SLOTS, slotIndex, "", 0L);
	}

	/**
	 * Sends the final name once per customization session; repeated calls for the same session
	 * are ignored.
	 */
	public static boolean finishCreationOnce(String name) {
		CharacterFlowSnapshotPayload current = snapshot;
		if (current == null
				|| current.stage() != CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION
				|| finishedNonce == current.sessionNonce()) {
			return false;
		}
		// The slot comes from the snapshot, not from the caller.
		boolean sent = send(CharacterFlowActionPayload.Action.FINISH_CREATION, current.activeSlot(),
				name == null ? "" : name, 0L);
		if (!sent) {
			return false;
		}
		// Set only after a successful send, so a refused send can be retried.
		finishedNonce = current.sessionNonce();
		return true;
	}

	/** Clears the finish marker so the finish can be sent again. */
	public static void releaseFinish() {
		finishedNonce = 0L;
	}

	static CharacterFlowSnapshotPayload snapshot() {
		return snapshot;
	}

	/** Asks the server to open the inventory and closes the current screen. */
	static void returnToInventory() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null) {
			return;
		}
		ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
		minecraft.gui.setScreen(null);
	}

	/**
	 * Returns to the pause menu when the snapshot asks for it. The first call sends a close
	 * request; the pause menu opens when the completion arrives, or on a later call once the
	 * timeout has passed.
	 */
	static void returnToPauseMenu() {
		CharacterFlowSnapshotPayload current = snapshot;
		if (current == null || current.returnDestination()
				!= CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU) {
			return;
		}
		// The same session already sent a close request; a second call only checks the timeout.
		if (pendingPauseReturnNonce == current.sessionNonce()) {
			// Still waiting for the server's answer to the close request.
			if (System.currentTimeMillis() - pendingPauseReturnAt < PAUSE_RETURN_TIMEOUT_MILLIS) {
				return;
			}
			// No answer within the timeout: open the pause menu anyway.
			pendingPauseReturnNonce = 0L;
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft != null) {
				minecraft.gui.setScreen(new PauseScreen(true));
			}
			return;
		}
		// Slot -1 because closing the selector applies to no slot.
		if (!send(CharacterFlowActionPayload.Action.CLOSE_SELECTOR, -1, "", 0L)) {
			return;
		}
		// The marker is set only after the request really goes out; complete() opens the pause
		// menu when the matching COMPLETE arrives.
		pendingPauseReturnNonce = current.sessionNonce();
		pendingPauseReturnAt = System.currentTimeMillis();
	}

	private static void complete(Minecraft minecraft, CharacterFlowSnapshotPayload completed, Screen current) {
		// A completed flow ends any hold (see dropHold for the disconnect case).
		held = false;
		cover = null;
		// Only flow screens are closed; any other screen the player has open stays.
		if (current instanceof HumanoidCustomizationScreen
				|| current instanceof CharacterCreatorScreen
				|| current instanceof BleachCharacterScreen
				|| current instanceof CharacterSelectScreen
				|| current instanceof RacePickerScreen
				|| current instanceof TutorialChoiceScreen) {
			minecraft.gui.setScreen(null);
		}
		if (completed.returnDestination()
				== CharacterFlowSnapshotPayload.ReturnDestination.INVENTORY) {
			// Reopen only after this complete snapshot has closed the picker.
			ClientPacketDistributor.sendToServer(new BleachInventoryOpenRequestPayload(true));
		} else if (completed.returnDestination()
				== CharacterFlowSnapshotPayload.ReturnDestination.PAUSE_MENU
				&& pendingPauseReturnNonce == completed.sessionNonce()) {
			minecraft.gui.setScreen(new PauseScreen(true));
		}
		pendingPauseReturnNonce = 0;
		// Stored here as well, since complete() can run from the tick handler as well as from
		// apply().
		snapshot = completed;
		pendingOpen = false;
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		// A snapshot received before the player existed is routed on the first tick that has both
		// a player and a level.
		if (!pendingOpen || snapshot == null) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) {
			return; // Not loaded into a level yet — keep waiting
		}
		pendingOpen = false;
		route(minecraft, snapshot);
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Everything is reset on logout, so nothing from one connection carries over into the next
		// server.
		SESSION.clear();
		snapshot = null;
		finishedNonce = 0L;
		pendingOpen = false;
		pendingPauseReturnNonce = 0;
		held = false;
		cover = null;
	}
}
