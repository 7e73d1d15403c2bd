/*
 * Tracks the current katana swing per player from server payloads and resets all state whenever
 * the client level object changes. accept records the newest token per player and keeps an action
 * only for names katana_1 to katana_4 with a duration of exactly 10 ticks, clearing it otherwise.
 * action drops a stored swing once more than its duration plus 8 ticks have passed.
 */
package net.mcreator.bleachcraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.KatanaCombatStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class KatanaCombatClient {
    public record Action(String name, long startGameTime, int durationTicks, long token) {
    }

    private static final Map<UUID, Action> ACTIONS = new HashMap<>();
    private static final Map<UUID, Long> TOKENS = new HashMap<>();
    private static ClientLevel level;

    private KatanaCombatClient() {
    }

    public static void accept(KatanaCombatStatePayload payload) {
        ensureLevel();
        // A token passes only if greater than the last one seen; unknown players start at -1, so
        // token 0 passes.
        if (payload.token() <= TOKENS.getOrDefault(payload.playerId(), -1L)) {
            return;
        }
        TOKENS.put(payload.playerId(), payload.token());
        if (payload.name().matches("katana_[1-4]") && payload.durationTicks() == 10) {
            ACTIONS.put(payload.playerId(), new Action(payload.name(), payload.startGameTime(),
                    payload.durationTicks(), payload.token()));
        } else {
            ACTIONS.remove(payload.playerId());
        }
    }

    public static Action action(UUID playerId) {
        ensureLevel();
        Action action = ACTIONS.get(playerId);
        if (action != null && level != null
                && level.getGameTime() - action.startGameTime() > action.durationTicks() + 8) {
            ACTIONS.remove(playerId);
            return null;
        }
        return action;
    }

    public static void clear(UUID playerId) {
        ACTIONS.remove(playerId);
        TOKENS.remove(playerId);
    }

    public static void clearAll() {
        ACTIONS.clear();
        TOKENS.clear();
        level = null;
    }

    /**
     * Compared by reference, so switching or leaving the level clears stale tokens that would
     * otherwise block new packets.
     */
    private static void ensureLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            ACTIONS.clear();
            TOKENS.clear();
            level = current;
        }
    }
}
