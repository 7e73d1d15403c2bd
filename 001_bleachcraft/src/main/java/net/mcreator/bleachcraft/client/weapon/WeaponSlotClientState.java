/*
 * Keeps a client-side record, keyed by entity id, of each entity's main and offhand weapon stacks,
 * drawn flag and drawn slot as delivered through accept. Each accept also pushes drawn or sheathed
 * state into WeaponDrawStateManager under the player's UUID when the id resolves to a Player. That
 * UUID is remembered in the entry so remove, clear, logout and entity-leave handling can drop the
 * matching manager entry too.
 */
package net.mcreator.bleachcraft.client.weapon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public final class WeaponSlotClientState {
    /**
     * Keyed by network entity id, not UUID; entries are replaced whole on each accept and never
     * changed in place.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    private WeaponSlotClientState() {
    }

    /**
     * Hooks logout and entity-leave cleanup onto the NeoForge game bus so stale entries and their
     * draw-manager entries are dropped.
     */
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(WeaponSlotClientState::onLogout);
        NeoForge.EVENT_BUS.addListener(WeaponSlotClientState::onEntityLeaveLevel);
    }

    public static void accept(int entityId, ItemStack weapon, ItemStack offhandWeapon, boolean drawn, int drawnSlot) {
        // Stacks are copied and null becomes EMPTY, so later changes to the caller's stacks do not
        // reach the cache and getters never see null.
        ItemStack stored = weapon == null ? ItemStack.EMPTY : weapon.copy();
        ItemStack storedOffhand = offhandWeapon == null ? ItemStack.EMPTY : offhandWeapon.copy();
        // The draw manager is updated before the put; playerId is null when no Player could be
        // resolved, and then remove and clear cannot clean the manager for this entry.
        UUID playerId = updateDrawCache(entityId, stored, drawn, drawnSlot);
        STATES.put(entityId, new State(stored, storedOffhand, drawn, drawnSlot, playerId));
    }

    public static ItemStack getWeapon(int entityId) {
        State state = STATES.get(entityId);
        // Returns a copy so callers cannot change the cached stack; EMPTY when no state is known.
        return state == null ? ItemStack.EMPTY : state.weapon().copy();
    }

    public static ItemStack getOffhandWeapon(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? ItemStack.EMPTY : state.offhandWeapon().copy();
    }

    public static boolean isDrawn(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.drawn();
    }

    public static int getDrawnSlot(int entityId) {
        State state = STATES.get(entityId);
        // -1 signals that no state is known for this entity.
        return state == null ? -1 : state.drawnSlot();
    }

    public static boolean hasState(int entityId) {
        return STATES.containsKey(entityId);
    }

    public static void remove(int entityId) {
        State state = STATES.remove(entityId);
        // Manager cleanup happens only when accept managed to resolve a player UUID.
        if (state != null && state.playerId() != null) WeaponDrawStateManager.remove(state.playerId());
    }

    public static void clear() {
        for (State state : STATES.values()) {
            if (state.playerId() != null) WeaponDrawStateManager.remove(state.playerId());
        }
        STATES.clear();
    }

    private static UUID updateDrawCache(int entityId, ItemStack weapon, boolean drawn, int drawnSlot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return null;

        Entity entity = mc.level.getEntity(entityId);
        // Falls back to the local player when the level lookup misses but the id is the client's
        // own.
        if (entity == null && mc.player != null && mc.player.getId() == entityId) {
            entity = mc.player;
        }
        if (!(entity instanceof Player player)) return null;

        UUID playerId = player.getUUID();
        // A drawn flag with an empty weapon still counts as sheathed: accept(id, EMPTY, EMPTY,
        // true, 2) ends in setSheathed.
        if (!drawn || weapon == null || weapon.isEmpty()) {
            WeaponDrawStateManager.setSheathed(playerId);
        } else {
            WeaponDrawStateManager.setDrawn(playerId, weapon, drawnSlot);
        }
        return playerId;
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Server-side leave events are ignored; only client-level entities have entries here.
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof Player player) {
            remove(player.getId());
            // Also removes by UUID directly, covering entries whose stored playerId is null
            // because the player could not be resolved at accept time.
            WeaponDrawStateManager.remove(player.getUUID());
        }
    }

    private record State(ItemStack weapon, ItemStack offhandWeapon, boolean drawn, int drawnSlot, UUID playerId) {}
}
