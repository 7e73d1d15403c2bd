package net.mcreator.bleachcraft.client.customization;

import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class HumanoidCustomizationClient {
	private static boolean openOnWeaponOnce;
	// How long a request blocks further requests while waiting for its answer.
	private static final long PENDING_TIMEOUT_MS = 2000L;
	// Set when a request is sent; cleared when the answer arrives.
	private static long pendingSince = -1L;
	// The screen that was open when the request was sent.
	private static Screen pendingFrom;

	private HumanoidCustomizationClient() {
	}

	/**
	 * The inventory's customize button: asks the server to open the builder; the screen only
	 * changes when the server's answer arrives.
	 */
	public static void requestOpenFromInventory(boolean weaponSection) {
		final long now = Util.getMillis();
		// A request older than the timeout no longer blocks; this guards against an answer that
		// never comes.
		if (pendingSince >= 0L && now - pendingSince < PENDING_TIMEOUT_MS) {
			return; // One request in flight is enough; the first answer opens the screen.
		}
		pendingSince = now;
		// Stored so that an answer arriving after the player left this screen can be ignored.
		pendingFrom = Minecraft.getInstance().gui.screen();
		if (weaponSection) {
			HumanoidCustomizationClient.requestWeaponSectionOnce();
		}
		ClientPacketDistributor.sendToServer(HumanoidCustomizationActionPayload.openFromInventory());
	}

	/** Makes the next builder that opens start on the weapon section. */
	public static void requestWeaponSectionOnce() {
		HumanoidCustomizationClient.openOnWeaponOnce = true;
	}

	public static void open(boolean firstJoin, OpenHumanoidCustomizationPayload.ReturnDestination destination, long sessionNonce) {
		// While the race picker is open it may defer the builder until it closes.
		if (Minecraft.getInstance().gui.screen() instanceof RacePickerScreen picker
				&& picker.deferOpen(() -> HumanoidCustomizationClient.open(firstJoin, destination, sessionNonce))) {
			return;
		}
		final boolean openOnWeapon = HumanoidCustomizationClient.openOnWeaponOnce;
		// This is consumed before any early return, so a dropped or ignored answer still clears
		// the one-shot weapon request.
		HumanoidCustomizationClient.openOnWeaponOnce = false;

		Minecraft minecraft = Minecraft.getInstance();
		Screen open = minecraft.gui.screen();
		boolean requested = HumanoidCustomizationClient.pendingSince >= 0L;
		Screen requester = HumanoidCustomizationClient.pendingFrom;
		// Cleared before the checks, so even a rejected answer unblocks new requests.
		HumanoidCustomizationClient.pendingSince = -1L;
		HumanoidCustomizationClient.pendingFrom = null;

		// A zero nonce is rejected along with a missing player.
		if (minecraft.player == null || sessionNonce == 0L) {
			return;
		}
		// An answer to a request is dropped if the screen changed since the request was sent;
		// the first-join open is never dropped.
		if (requested && !firstJoin && open != requester) {
			return;
		}

		BleachInventoryScreen returnScreen = open instanceof BleachInventoryScreen inventory ? inventory : null;
		// The weapon focus is not applied on first join.
		boolean focusWeapon = openOnWeapon && !firstJoin;

		BleachCharacterScreen screen = new BleachCharacterScreen(
				firstJoin, destination, sessionNonce, returnScreen, focusWeapon);
		if (returnScreen != null) {
			// Runs before setScreen so the inventory can start its transition while it is still
			// the open screen.
			returnScreen.beginCustomizationTransition(null);
		}
		minecraft.gui.setScreen(screen);
	}
}
