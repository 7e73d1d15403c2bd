/*
 * Receives melee combat state payloads, validates them into one current action per player, and on
 * acceptance fires the client visual effects matched to the animation name. Store does the
 * filtering: it rejects a missing id or name, an unsupported animation, a duration outside 1 to
 * 1200 ticks, or a speed that is not finite or lies outside (0, 100]; an empty name acts as a
 * cancel. Tokens must rise per player. State resets whenever the client level object changes, and
 * action lookups expire entries lazily against game time.
 */
package net.mcreator.bleachcraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.vfx.KatanaMeleeVfxClient;
import net.mcreator.bleachcraft.client.vfx.LosLobosMovesClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalsClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraShukeiSlashMotion;
import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.mcreator.bleachcraft.client.vfx.ZangetsuVfxClient;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.melee.ZanpakutoRootMotion;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class MeleeCombatClient {
    public record Action(String name, long startGameTime, int durationTicks, double speed, long token) {
    }

    static final class Store {
        private final Map<UUID, Action> actions = new HashMap<>();
        private final Map<UUID, Long> tokens = new HashMap<>();

        boolean accept(MeleeCombatStatePayload payload) {
            if (payload.playerId() == null || payload.name() == null) {
                return false;
            }
            // An empty name skips validation but still needs a newer token before it removes the
            // action.
            boolean cancel = payload.name().isEmpty();
            if (!cancel && (!MeleeCombatClient.supportedAnimation(payload.name())
                    || payload.durationTicks() <= 0 || payload.durationTicks() > 1200
                    || !Double.isFinite(payload.speed()) || payload.speed() <= 0.0D || payload.speed() > 100.0D)) {
                return false;
            }
            // The Long.MIN_VALUE default lets the first payload for a player through unless its
            // token is also Long.MIN_VALUE.
            if (payload.token() <= tokens.getOrDefault(payload.playerId(), Long.MIN_VALUE)) {
                return false;
            }
            tokens.put(payload.playerId(), payload.token());
            if (cancel) {
                actions.remove(payload.playerId());
            } else {
                actions.put(payload.playerId(), new Action(payload.name(), payload.startGameTime(),
                        payload.durationTicks(), payload.speed(), payload.token()));
            }
            // Returns false for a cancel, so the caller plays no effects for it.
            return !cancel;
        }

        /**
         * Returns null before the start tick and removes the entry at start plus duration, plus 24
         * for Shikai combos; e.g. shikai_combo_2 started at 100 with duration 20 is kept through
         * tick 143.
         */
        Action action(UUID playerId, long tick) {
            Action action = actions.get(playerId);
            if (action == null || tick < action.startGameTime()) {
                return null;
            }
            // Only Shikai combos keep the action through a recovery window after the stroke.
            int recovery = action.name().matches("shikai_combo_[1-5]") ? 24 : 0;
            if (tick - action.startGameTime() >= action.durationTicks() + recovery) {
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

    private static final Store STATE = new Store();
    /**
     * Level the store belongs to; null until ensureLevel sees a loaded level.
     */
    private static ClientLevel level;

    private MeleeCombatClient() {
    }

    public static void accept(MeleeCombatStatePayload payload) {
        ensureLevel();
        // Without a level no effects run, which caster relies on, since it reads the level
        // directly.
        if (level == null || !STATE.accept(payload)) {
            return;
        }
        // Each effect client is checked on its own, so one name can trigger several effects.
        int stroke = SenbonzakuraPetalsClient.strokeOf(payload.name());
        if (stroke >= 0) {
            Entity caster = caster(payload.playerId());
            if (caster != null) {
                // The petal stroke is scheduled 3 ticks after the payload's start time.
                SenbonzakuraPetalsClient.stroke(caster, stroke, payload.startGameTime() + 3L);
            }
        }
        if (KatanaMelee.isAnySlash(payload.name())) {
            KatanaMeleeVfxClient.swing(payload.playerId(), payload.name(), payload.startGameTime());
        }
        if (ZangetsuVfxClient.hasCues(payload.name())) {
            ZangetsuVfxClient.play(payload.playerId(), payload.name(), payload.startGameTime());
        }
        if (TiburonMovesClient.swingOf(payload.name()) >= 0) {
            TiburonMovesClient.swing(payload.playerId(), payload.name(), payload.startGameTime());
        }
        if (LosLobosMovesClient.swingOf(payload.name()) >= 0) {
            LosLobosMovesClient.swing(payload.playerId(), payload.name(), payload.startGameTime());
        }
        int slash = SenbonzakuraShukeiSlashMotion.strokeOf(payload.name());
        if (slash >= 0) {
            Entity caster = caster(payload.playerId());
            if (caster != null) {
                SenbonzakuraShukeiSlashClient.stroke(caster, slash, payload.startGameTime());
            }
        }
    }

    private static Entity caster(UUID id) {
        // Real players are looked up by UUID first.
        Player player = level.getPlayerByUUID(id);
        if (player != null) {
            return player;
        }
        // Fall back to NPC puppets whose UUID matches.
        for (AbstractClientPlayer puppet : HumanoidNpcPuppets.players()) {
            if (puppet.getUUID().equals(id)) {
                // The puppet is resolved through the level by entity id, so a puppet not in this
                // level gives null.
                return level.getEntity(puppet.getId());
            }
        }
        return null;
    }

    public static Action action(UUID playerId) {
        ensureLevel();
        return level == null ? null : STATE.action(playerId, level.getGameTime());
    }

    /**
     * Accepts names MeleeProfiles lists for players or NPCs, Shikai combos 1 to 5, their
     * transitions into katana_idle, idle, fresh_walk or fresh_run, and names that map to a parried
     * set.
     */
    public static boolean supportedAnimation(String name) {
        return name != null && (MeleeProfiles.isSupportedAnimation(name) || MeleeProfiles.isNpcAnimation(name)
                || name.matches("shikai_combo_[1-5]")
                || name.matches("shikai_combo_[1-5]_to_(katana_idle|idle|fresh_walk|fresh_run)")
                // Parried hold animations.
                || KatanaMelee.parriedSet(name) != null);
    }

    public static void clear(UUID playerId) {
        STATE.clear(playerId);
    }

    public static void clearAll() {
        STATE.clear();
        level = null;
    }

    /** Checks whether a displacement fits the Shikai root-motion clip near the given tick. */
    public static boolean smoothRootIncrement(Action action, long tick, Vec3 delta) {
        // Only Shikai combos with a finite, non-negligible displacement are checked; anything else
        // is rejected.
        if (action == null || !action.name().matches("shikai_combo_[1-5]")
                || delta == null || !Double.isFinite(delta.lengthSqr()) || delta.lengthSqr() < 1.0e-12) {
            return false;
        }
        long elapsed = tick - action.startGameTime();
        // Allows up to 3 ticks past the duration so slightly late movement still matches.
        if (elapsed < 0 || elapsed > action.durationTicks() + 3) {
            return false;
        }
        ZanpakutoRootMotion.Clip clip = ZanpakutoRootMotion.get(action.name());
        if (clip == null) {
            return false;
        }
        double maxHorizontal = 0.0;
        double minY = 0.0;
        double maxY = 0.0;
        // Sample the per-tick increments within three ticks of the current one.
        for (long index = Math.max(1L, elapsed - 3); index <= Math.min((long) action.durationTicks(), elapsed + 3); index++) {
            // Each increment spans one tick of the clip in seconds, from (index - 1) / 20 to index
            // / 20; index 1 covers 0 to 0.05 s.
            ZanpakutoRootMotion.Vector part = clip.increment((index - 1) / 20.0, index / 20.0, 0.0);
            maxHorizontal = Math.max(maxHorizontal, Math.hypot(part.x(), part.z()));
            // minY and maxY start at 0, so the allowed vertical band always includes zero.
            minY = Math.min(minY, part.y());
            maxY = Math.max(maxY, part.y());
        }
        // e.g. if nearby increments peak at 0.3 horizontally and range from -0.1 to 0.2
        // vertically, a delta of 0.25 horizontal and 0.1 up passes, while 0.35 horizontal fails.
        return delta.horizontalDistance() <= maxHorizontal + 1.0e-5
                && delta.y >= minY - 1.0e-5 && delta.y <= maxY + 1.0e-5;
    }

    private static void ensureLevel() {
        ClientLevel current = Minecraft.getInstance().level;
        // Compared by reference, so any level switch or disconnect wipes actions and tokens before
        // the new level is used.
        if (current != level) {
            STATE.clear();
            level = current;
        }
    }
}
