/*
 * Holds the latest inventory snapshot and message on the client, behind synchronized static
 * methods so a reader never sees one half of an update.
 */
package net.mcreator.bleachcraft.inventory;

import net.minecraft.nbt.CompoundTag;

public final class BleachInventoryClientState {
    private static CompoundTag lastSnapshot = new CompoundTag();
    private static String lastMessage = "";

    private BleachInventoryClientState() {
    }

    public static synchronized void acceptSnapshot(CompoundTag snapshot, String message) {
        // Copied on store and again on every read, so no caller holds the stored tag; null becomes
        // empty.
        lastSnapshot = snapshot == null ? new CompoundTag() : snapshot.copy();
        lastMessage = message == null ? "" : message;
    }

    public static synchronized CompoundTag getLastSnapshot() {
        return lastSnapshot.copy();
    }

    public static synchronized String getLastMessage() {
        return lastMessage;
    }

    public static synchronized void clear() {
        lastSnapshot = new CompoundTag();
        lastMessage = "";
    }
}
