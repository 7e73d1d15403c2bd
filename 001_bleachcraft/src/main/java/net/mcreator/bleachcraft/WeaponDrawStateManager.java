/*
 * Tracks, per player UUID, which sword stack is drawn and from which slot. The logical client and
 * server each keep separate maps, chosen through EffectiveSide, so a client and an integrated
 * server in one JVM do not overwrite each other. setDrawn fills both maps for the current side,
 * and setSheathed or remove empties both.
 */
package net.mcreator.bleachcraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.util.thread.EffectiveSide;

public final class WeaponDrawStateManager {
    private static final Side CLIENT = new Side();
    private static final Side SERVER = new Side();

    private WeaponDrawStateManager() {
    }

    private static Side side() {
        return EffectiveSide.get().isClient() ? CLIENT : SERVER;
    }

    public static void setDrawn(UUID playerUuid, ItemStack sword, int slot) {
        // The null guards also keep ConcurrentHashMap from throwing on a null key, and an empty
        // stack is ignored rather than recorded.
        if (playerUuid == null || sword == null || sword.isEmpty()) return;
        Side side = side();
        side.weapons.put(playerUuid, sword);
        side.slots.put(playerUuid, slot);
    }

    public static ItemStack setSheathed(UUID playerUuid) {
        if (playerUuid == null) return ItemStack.EMPTY;
        Side side = side();
        side.slots.remove(playerUuid);
        ItemStack sword = side.weapons.remove(playerUuid);
        return sword == null ? ItemStack.EMPTY : sword;
    }

    public static ItemStack getDrawnWeapon(UUID playerUuid) {
        if (playerUuid == null) return ItemStack.EMPTY;
        ItemStack stored = side().weapons.get(playerUuid);
        return stored == null ? ItemStack.EMPTY : stored;
    }

    public static boolean isDrawn(UUID playerUuid) {
        return playerUuid != null && side().weapons.containsKey(playerUuid);
    }

    public static int getDrawnSlot(UUID playerUuid) {
        // A result of -1 means no slot is recorded for this player on this side.
        return playerUuid == null ? -1 : side().slots.getOrDefault(playerUuid, -1);
    }

    public static void remove(UUID playerUuid) {
        if (playerUuid == null) return;
        Side side = side();
        side.weapons.remove(playerUuid);
        side.slots.remove(playerUuid);
    }

    /**
     * Only the server maps are emptied; client entries stay until they are removed.
     */
    public static void clearServer() {
        SERVER.weapons.clear();
        SERVER.slots.clear();
    }

    private static final class Side {
        final Map<UUID, ItemStack> weapons = new ConcurrentHashMap<>();
        final Map<UUID, Integer> slots = new ConcurrentHashMap<>();
    }
}
