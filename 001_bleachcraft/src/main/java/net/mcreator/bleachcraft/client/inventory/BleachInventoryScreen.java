package net.mcreator.bleachcraft.client.inventory;

import net.mcreator.bleachcraft.client.menu.BleachInventoryMenu;
import net.minecraft.nbt.CompoundTag;

/**
 * Client inventory screen that requests fresh snapshots through {@link BleachInventoryClient}.
 */
public final class BleachInventoryScreen extends BleachInventoryMenu {
	public BleachInventoryScreen(CompoundTag snapshot, String message) { super(snapshot, message); }
	/**
	 * Passes false on every request from this screen; the flag's meaning lies in
	 * BleachInventoryClient.
	 */
	@Override protected void requestSnapshot() { BleachInventoryClient.requestSnapshot(false); }
}
