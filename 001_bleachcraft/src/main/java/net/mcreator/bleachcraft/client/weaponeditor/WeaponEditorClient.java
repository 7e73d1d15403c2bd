/*
 * Opens the weapon editor as a pushed screen layer over the Bleach inventory screen and forwards
 * fresh snapshots to the editor while it is the current screen.
 */
package net.mcreator.bleachcraft.client.weaponeditor;

import net.mcreator.bleachcraft.client.customization.InventoryCustomizationTransition;
import net.mcreator.bleachcraft.client.inventory.BleachInventoryScreen;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class WeaponEditorClient {
    private WeaponEditorClient() {}

    public static void openFromInventory(BleachInventoryScreen previous) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || previous == null) return;
        // One transition instance, stamped with the current wall-clock time, is handed to both the
        // editor and the previous screen.
        InventoryCustomizationTransition transition = new InventoryCustomizationTransition(
                System.currentTimeMillis());
        // Starts from the last cached inventory snapshot and message rather than fetching new
        // data.
        WeaponEditorScreen screen = new WeaponEditorScreen(
                BleachInventoryClientState.getLastSnapshot(), BleachInventoryClientState.getLastMessage(),
                previous, transition, true);
        previous.beginCustomizationTransition(transition);
        minecraft.gui.pushScreenLayer(screen);
    }

    public static boolean updateIfOpen(CompoundTag snapshot, String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return false;
        // A false result tells the caller the snapshot was not delivered because the editor is not
        // the current screen.
        if (!(minecraft.gui.screen() instanceof WeaponEditorScreen editorScreen)) return false;
        editorScreen.setSnapshot(snapshot, message);
        return true;
    }
}
