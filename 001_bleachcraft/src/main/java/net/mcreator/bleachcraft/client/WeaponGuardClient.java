/*
 * Keeps, per player UUID, the latest guard animation action received from the server and answers
 * queries against the current client level's game time. Every public read and write first goes
 * through ensureLevel, so a change of level wipes all stored state before anything is stored or
 * returned. Store drops stale tokens per player, turns an empty clip name into a short idle
 * cancel, and expires finished one-shot clips when they are read. clearAll also forgets the level,
 * so the next call binds to the current level again.
 */
package net.mcreator.bleachcraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.network.WeaponGuardStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Client copy of the weapon guard animation state, per player. */
public final class WeaponGuardClient {
    /**
     * Only these clip names are accepted for non-cancel payloads.
     */
    public static final Set<String> CLIPS = Set.of(
            "katana_block_idle", "katana_block_hit", "katana_parry");
    private static final Store STATE = new Store();
    /**
     * The level the stored state belongs to, compared by identity in ensureLevel.
     */
    private static ClientLevel level;

    private WeaponGuardClient() {
    }

    public record Action(String name, long startGameTime, int durationTicks, long token,
            boolean looping,
            boolean guarding, long guardStart) {
    }

    /** A newer token replaces the current local action immediately; older tokens are ignored. */
    static final class Store {
        private final Map<UUID, Action> actions = new HashMap<>();
        /**
         * Highest token seen per player. It is kept apart from actions so that removing an expired
         * action still leaves its token blocking older payloads.
         */
        private final Map<UUID, Long> tokens = new HashMap<>();

        void accept(WeaponGuardStatePayload payload) {
            if (payload.playerId() == null || payload.name() == null) {
                return;
            }
            // An empty name means cancel and skips the clip and duration checks; other payloads
            // need a duration of 1 to 1200 ticks.
            boolean cancel = payload.name().isEmpty();
            if (!cancel && (!CLIPS.contains(payload.name()) || payload.durationTicks() <= 0
                    || payload.durationTicks() > 20 * 60)) {
                return;
            }
            // Tokens must strictly increase, so an equal token is dropped as a duplicate; a
            // player's first token is compared with Long.MIN_VALUE.
            if (payload.token() <= tokens.getOrDefault(payload.playerId(), Long.MIN_VALUE)) {
                return;
            }
            // Recorded before the cancel branch, so a cancel with no current action still advances
            // the token.
            tokens.put(payload.playerId(), payload.token());
            Action previous = actions.get(payload.playerId());
            if (cancel) {
                if (previous != null) {
                    // A 3-tick, non-looping, non-guarding idle, which action() removes once it
                    // ends.
                    actions.put(payload.playerId(), new Action(
                            "katana_block_idle", payload.startGameTime(), 3,
                            payload.token(), false, false, previous.guardStart()));
                }
                return;
            }
            // While already guarding, the new clip keeps the original guard start.
            long began = previous != null && previous.guarding()
                    ? previous.guardStart() : payload.startGameTime();
            actions.put(payload.playerId(), new Action(payload.name(),
                    payload.startGameTime(), payload.durationTicks(), payload.token(),
                    payload.looping(), payload.guarding(), began));
        }

        Action action(UUID playerId, long tick) {
            Action action = actions.get(playerId);
            // Actions scheduled for a later tick stay hidden until their start tick.
            if (action == null || tick < action.startGameTime()) {
                return null;
            }
            // Example: start 100 and duration 10 counts as finished from tick 110.
            if (!action.looping() && tick - action.startGameTime() >= action.durationTicks()) {
                if (action.guarding()) {
                    // A completed one-shot clip returns to the still-held block loop.
                    return new Action("katana_block_idle",
                            action.startGameTime() + action.durationTicks(), 60,
                            action.token(), true, true, action.guardStart());
                }
                // Only the action is removed; the player's token stays.
                actions.remove(playerId);
                return null;
            }
            return action;
        }

        void clear(UUID playerId) {
            actions.remove(playerId);
            tokens.remove(playerId);
        }

        void clear() {
            actions.clear();
            tokens.clear();
        }
    }

    public static void accept(WeaponGuardStatePayload payload) {
        ensureLevel();
        if (level != null) {
            STATE.accept(payload);
        }
    }

    public static Action action(UUID playerId) {
        ensureLevel();
        return level == null ? null : STATE.action(playerId, level.getGameTime());
    }

    public static boolean guarding(UUID playerId) {
        Action action = action(playerId);
        return action != null && action.guarding();
    }

    public static void clear(UUID playerId) {
        STATE.clear(playerId);
    }

    public static void clearAll() {
        STATE.clear();
        level = null;
    }

    private static void ensureLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        // Also fires when moving to or from no level.
        if (current != level) {
            STATE.clear();
            level = current;
        }
    }
}
