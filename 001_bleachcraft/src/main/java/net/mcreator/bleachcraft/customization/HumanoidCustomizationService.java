/*
 * Tracks one server-side customization session per player and routes client action payloads into
 * HumanoidCustomizationActions. open stores a SessionState under the player's UUID with a random
 * nonzero nonce and sends that nonce to the client. Each later action must carry the nonce and a
 * sequence above the last accepted one; otherwise it is dropped and the server state is resent.
 * Every handled action ends by refreshing the reroll mirror and syncing appearance. Logout,
 * dimension change and respawn discard the session.
 */
package net.mcreator.bleachcraft.customization;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class HumanoidCustomizationService {
    /**
     * A new open overwrites any earlier entry, which invalidates the old nonce and resets
     * lastSequence to 0.
     */
    private static final Map<UUID, SessionState> SESSIONS = new ConcurrentHashMap<>();

    private HumanoidCustomizationService() {
    }

    public static long open(ServerPlayer player, boolean firstJoin,
                            OpenHumanoidCustomizationPayload.ReturnDestination returnDestination) {
        // Returns 0 when nothing was opened; nextNonce never produces 0.
        if (player == null || player.level().isClientSide())
            return 0;
        var destination = returnDestination == null
                ? OpenHumanoidCustomizationPayload.ReturnDestination.NONE
                : returnDestination;
        long nonce = nextNonce();
        SESSIONS.put(player.getUUID(), new SessionState(nonce, 0, firstJoin, destination));
        // Appearance is normalized and synced before the open packet is sent.
        var appearance = AppearanceVariables.get(player);
        if (appearance != null) {
            HumanoidAppearanceCatalog.normalize(appearance);
            syncRerollMirror(player, appearance);
            appearance.syncAppearance(player);
        }
        BleachNetwork.sendOpenHumanoidCustomization(player, firstJoin, destination, nonce);
        return nonce;
    }

    public static void handle(ServerPlayer player, HumanoidCustomizationActionPayload payload) {
        if (player == null || payload == null || player.level().isClientSide())
            return;
        if (payload.action() == HumanoidCustomizationActionPayload.Action.OPEN_FROM_INVENTORY) {
            // An inventory open must carry all-zero fields. It is ignored while a first-join
            // session is active, so that session is not replaced by a normal one.
            if (payload.sessionNonce() == 0 && payload.actionSequence() == 0
                    && payload.primary() == 0 && payload.secondary() == 0 && payload.tertiary() == 0
                    && !hasActiveFirstJoinSession(player)) {
                open(player, false, inventoryEntryReturnDestination());
            }
            return;
        }
        var appearance = AppearanceVariables.get(player);
        if (appearance == null)
            return;
        var session = SESSIONS.get(player.getUUID());
        // A missing session, wrong nonce or stale sequence gets a resync instead of being applied,
        // which brings the client back to server state.
        if (session == null || !isValidSequence(session.nonce, session.lastSequence, payload.sessionNonce(), payload.actionSequence())) {
            syncRerollMirror(player, appearance);
            appearance.syncAppearance(player);
            return;
        }
        // The sequence is recorded before the action is validated. A rejected action therefore
        // still uses up its number, and the same packet cannot be replayed.
        SESSIONS.put(player.getUUID(), session.withLastSequence(payload.actionSequence()));
        if (payload.action() == HumanoidCustomizationActionPayload.Action.CLOSE_SESSION) {
            // A close request that carries arguments, or arrives during a first-join session, is
            // refused. The session stays open and the client is resynced.
            if (payload.primary() != 0 || payload.secondary() != 0 || payload.tertiary() != 0
                    || session.firstJoin) {
                syncRerollMirror(player, appearance);
                appearance.syncAppearance(player);
            } else {
                close(player);
            }
            return;
        }
        var action = payload.action();
        // While the hollow form locks appearance, only reiatsu colour actions get through. A null
        // action is also refused here.
        if (HollowForms.appearanceLocked(player) && (action == null || !action.isReiatsuColor())) {
            syncRerollMirror(player, appearance);
            appearance.syncAppearance(player);
            return;
        }
        if (action == HumanoidCustomizationActionPayload.Action.SET_HOLLOW_HOLE
                || action == HumanoidCustomizationActionPayload.Action.SET_ARRANCAR_MASK) {
            applyHollowMark(player, appearance, payload);
            return;
        }
        var result = HumanoidCustomizationActions.apply(appearance,
                payload.action(), payload.primary(), payload.secondary(), payload.tertiary(),
                ThreadLocalRandom.current(),
                cost -> BleachInventoryService.tryConsumeCharacterCustomizationRerolls(player, cost)
                        .consumed());
        // Sync runs whatever the result, so a rejected or unpaid action still resets the client
        // view.
        syncRerollMirror(player, appearance);
        appearance.syncAppearance(player);
        if (result == HumanoidCustomizationActions.Result.APPLIED)
            CharacterFlowService.onCustomizationMutation(player);
    }


    /**
     * Hole and mask edits apply only to Arrancar players. For anyone else the result stays INVALID
     * and the player is only resynced. Player variables are synced as well, since the mask is
     * stored there.
     */
    private static void applyHollowMark(ServerPlayer player, AppearanceVariables appearance,
                                        HumanoidCustomizationActionPayload payload) {
        var variables = BleachcraftModVariables.get(player);
        var result = HumanoidCustomizationActions.Result.INVALID;
        if (variables != null && CeroSkills.isArrancar(variables)) {
            result = payload.action()
                    == HumanoidCustomizationActionPayload.Action.SET_ARRANCAR_MASK
                    ? HumanoidCustomizationActions.applyArrancarMask(variables,
                    payload.primary(), payload.secondary(), payload.tertiary())
                    : HumanoidCustomizationActions.apply(appearance,
                    payload.action(), payload.primary(), payload.secondary(), payload.tertiary(),
                    null, cost -> true);
        }
        syncRerollMirror(player, appearance);
        appearance.syncAppearance(player);
        if (variables != null)
            variables.syncPlayerVariables(player);
        if (result == HumanoidCustomizationActions.Result.APPLIED)
            CharacterFlowService.onCustomizationMutation(player);
    }


    static OpenHumanoidCustomizationPayload.ReturnDestination
    inventoryEntryReturnDestination() {
        return OpenHumanoidCustomizationPayload.ReturnDestination.NONE;
    }

    public static void close(ServerPlayer player) {
        if (player == null)
            return;
        SESSIONS.remove(player.getUUID());
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            close(player);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            close(player);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            close(player);
    }

    /**
     * Nonce 0 never matches, and gaps in the sequence are allowed. For example, with lastSequence
     * 4, sequence 5 or 9 passes, while 4 or 0 fails.
     */
    public static boolean isValidSequence(long expectedNonce, int lastSequence,
                                          long suppliedNonce, int suppliedSequence) {
        return expectedNonce != 0
                && suppliedNonce == expectedNonce
                && suppliedSequence > 0
                && suppliedSequence > lastSequence;
    }

    private static boolean hasActiveFirstJoinSession(ServerPlayer player) {
        var active = player == null ? null : SESSIONS.get(player.getUUID());
        return active != null && active.firstJoin;
    }

    /**
     * Copies the virtual reroll item count into appearance so the following syncAppearance carries
     * the current balance.
     */
    private static void syncRerollMirror(ServerPlayer player, AppearanceVariables appearance) {
        appearance.CharacterCreationRerolls =
                BleachInventoryService.getVirtualItemCount(player,
                        "item:character_customization_reroll");
    }

    /**
     * Redraws until the value is nonzero, because isValidSequence rejects an expected nonce of 0.
     */
    private static long nextNonce() {
        long nonce;
        do {
            nonce = ThreadLocalRandom.current().nextLong();
        } while (nonce == 0);
        return nonce;
    }

    private record SessionState(
            long nonce,
            int lastSequence,
            boolean firstJoin,
            OpenHumanoidCustomizationPayload.ReturnDestination returnDestination
    ) {
        /**
         * Records are immutable, so advancing the sequence builds a new state that keeps every
         * other field.
         */
        private SessionState withLastSequence(int sequence) {
            return new SessionState(nonce, sequence, firstJoin, returnDestination);
        }
    }
}
