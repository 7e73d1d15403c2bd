/*
 * Holds the latest state payload per player on the client and answers queries about it. The static
 * methods all delegate to one shared Store, which keeps a payload only when its token is strictly
 * greater than the stored one, so repeated or out-of-order packets are ignored. Queries for
 * unknown players fall back to not owned, not equipped, not open and the UNEQUIPPED phase.
 */
package net.mcreator.bleachcraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.DenreishinkiStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;

public final class DenreishinkiClient {
    /**
     * Backed by an unsynchronized HashMap.
     */
    private static final Store STORE = new Store();

    private DenreishinkiClient() {
    }

    public static void accept(DenreishinkiStatePayload payload) {
        STORE.accept(payload);
    }

    public static void clear() {
        STORE.clear();
    }

    public static void remove(UUID playerId) {
        STORE.remove(playerId);
    }

    public static DenreishinkiStatePayload state(UUID playerId) {
        return STORE.state(playerId);
    }

    /**
     * Returns null unless the stored state is equipped; the action copies name, start time,
     * duration, looping flag and token from the payload.
     */
    public static Action action(UUID playerId) {
        DenreishinkiStatePayload state = state(playerId);
        if (state == null || !state.equipped()) {
            return null;
        }
        return new Action(state.actionName(), state.startGameTime(), state.durationTicks(),
                state.looping(), state.token());
    }

    public static boolean isOwned(UUID playerId) {
        DenreishinkiStatePayload state = state(playerId);
        return state != null && state.owned();
    }

    public static boolean isEquipped(UUID playerId) {
        DenreishinkiStatePayload state = state(playerId);
        return state != null && state.equipped();
    }

    public static boolean isOpen(UUID playerId) {
        DenreishinkiStatePayload state = state(playerId);
        return state != null && state.open();
    }

    public static DenreishinkiService.Phase phase(UUID playerId) {
        DenreishinkiStatePayload state = state(playerId);
        return state == null ? DenreishinkiService.Phase.UNEQUIPPED : state.phase();
    }

    public record Action(String name, long startGameTime, int durationTicks, boolean looping, long token) {
    }

    /** Keeps the latest state per player, dropping packets whose token is not newer than the stored one. */
    public static final class Store {
        private final Map<UUID, DenreishinkiStatePayload> states = new HashMap<>();

        public void accept(DenreishinkiStatePayload payload) {
            // Payloads without a player id are dropped.
            if (payload == null || payload.playerId() == null) {
                return;
            }
            DenreishinkiStatePayload current = states.get(payload.playerId());
            // Equal tokens are rejected too; e.g. with token 7 stored, incoming 6 and 7 are
            // dropped and 8 replaces it. After remove or clear any token is accepted again.
            if (current != null && payload.token() <= current.token()) {
                return;
            }
            states.put(payload.playerId(), payload);
        }

        public DenreishinkiStatePayload state(UUID playerId) {
            // A null id gives null without touching the map.
            return playerId == null ? null : states.get(playerId);
        }

        public Action action(UUID playerId) {
            DenreishinkiStatePayload state = state(playerId);
            if (state == null || !state.equipped()) {
                return null;
            }
            return new Action(state.actionName(), state.startGameTime(), state.durationTicks(),
                    state.looping(), state.token());
        }

        public void remove(UUID playerId) {
            if (playerId != null) {
                states.remove(playerId);
            }
        }

        public void clear() {
            states.clear();
        }
    }
}
