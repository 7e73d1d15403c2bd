/*
 * Decides on the server whether a player may start an ability and records the timers a cast leaves
 * behind. Three concurrent maps keyed by player UUID hold absolute game-tick deadlines: per-key
 * input cooldowns, per-group global cooldowns, and a single active guard that blocks every other
 * start until it runs out. checkStart tests lockouts, then the guard, then the input cooldown,
 * then the global cooldown, and returns the first denial. The begin methods run checkStart and
 * then write the cooldown windows and a guard, while recordSuccessfulCast writes them without
 * checking. Expired entries are removed lazily when read, and clear drops all of a player's state
 * at once.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AbilityCastGateService {
    /**
     * Player UUID to normalized ability key to the game tick at which that key may be used again;
     * values are absolute ticks, not countdowns.
     */
    private static final Map<UUID, Map<String, Long>> INPUT_READY_AT = new ConcurrentHashMap<>();
    /**
     * Player UUID to global cooldown group to ready tick, so every key registered with the same
     * group shares one deadline.
     */
    private static final Map<UUID, Map<String, Long>> GLOBAL_READY_AT = new ConcurrentHashMap<>();
    /**
     * At most one guard per player; startGuard replaces whatever guard was stored, whichever
     * ability it belonged to.
     */
    private static final Map<UUID, ActiveGuard> ACTIVE_GUARD = new ConcurrentHashMap<>();

    private AbilityCastGateService() {
    }

    /**
     * Runs the same checks as checkStart but drops the reason and the remaining ticks.
     */
    public static boolean canStart(ServerPlayer player, String abilityKey) {
        return checkStart(player, abilityKey).isAllowed();
    }

    /**
     * The first failing check wins, so a held player gets LOCKOUT even while on cooldown, and a
     * running guard hides any input or global cooldown. Nothing is written here except the removal
     * of expired entries.
     */
    public static AbilityUseResult checkStart(ServerPlayer player, String abilityKey) {
        // Client-side calls are refused because the maps are only ever filled by server-side
        // calls.
        if (player == null || player.level() == null || player.level().isClientSide()) {
            return AbilityUseResult.deny(AbilityUseDenyReason.INVALID);
        }

        if (ControlledGrabService.isHeld(player)) {
            return AbilityUseResult.deny(AbilityUseDenyReason.LOCKOUT);
        }

        if (QuincyLichtSchild.locksAbilities(player)) {
            return AbilityUseResult.deny(AbilityUseDenyReason.LOCKOUT);
        }

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        // AbilityCooldownRegistry.get never returns null; the profile key is empty only when the
        // raw key was null or whitespace.
        if (profile.getAbilityKey().isEmpty()) {
            return AbilityUseResult.deny(AbilityUseDenyReason.INVALID);
        }

        UUID uuid = player.getUUID();
        long now = player.level().getGameTime();
        ActiveGuard active = ACTIVE_GUARD.get(uuid);
        if (active != null) {
            // Any unexpired guard blocks, including one from the same ability; a guard ending at
            // tick 104 checked at tick 101 denies with 3 ticks left.
            if (active.untilTick > now) {
                return AbilityUseResult.deny(AbilityUseDenyReason.MOVESTACKING_GUARD, remainingTicks(now, active.untilTick));
            }

            // The expired guard is removed so later reads find no guard at all.
            ACTIVE_GUARD.remove(uuid);
        }

        int inputRemaining = remaining(player, INPUT_READY_AT, profile.getAbilityKey());
        AbilityUseResult inputResult = AbilityUsePolicyService.checkInputCooldown(inputRemaining);
        if (!inputResult.isAllowed()) {
            return inputResult;
        }

        // Profiles without a group skip the global check entirely.
        if (profile.hasGlobalCooldown()) {
            int globalRemaining = remaining(player, GLOBAL_READY_AT, profile.getGlobalCooldownGroup());
            AbilityUseResult globalResult = AbilityUsePolicyService.checkGlobalCooldown(globalRemaining);
            if (!globalResult.isAllowed()) {
                return globalResult;
            }
        }

        return AbilityUseResult.ALLOW;
    }

    public static AbilityUseResult beginInstant(ServerPlayer player, String abilityKey) {
        return begin(player, abilityKey, false);
    }

    public static AbilityUseResult beginChannel(ServerPlayer player, String abilityKey) {
        return begin(player, abilityKey, true);
    }

    /**
     * With no guard, or an expired one, the channel may go on; while a guard is live it may go on
     * only if that guard is a channel guard for the same normalized key, so an instant guard or
     * another ability's guard returns false.
     */
    public static boolean canContinueChannel(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) {
            return false;
        }

        if (ControlledGrabService.isHeld(player)) {
            return false;
        }

        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        if (active == null) {
            return true;
        }

        long now = player.level().getGameTime();
        if (active.untilTick <= now) {
            ACTIVE_GUARD.remove(player.getUUID());
            return true;
        }

        return active.channel && active.abilityKey.equals(AbilityCooldownRegistry.normalizeKey(abilityKey));
    }

    public static int inputCooldownRemaining(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) {
            return 0;
        }

        return remaining(player, INPUT_READY_AT, AbilityCooldownRegistry.normalizeKey(abilityKey));
    }

    public static int globalCooldownRemaining(ServerPlayer player, String globalCooldownGroup) {
        if (player == null || player.level() == null) {
            return 0;
        }

        String group = AbilityCooldownRegistry.normalizeGroup(globalCooldownGroup);
        // A null or blank group normalizes to null and reports 0.
        return group == null ? 0 : remaining(player, GLOBAL_READY_AT, group);
    }

    /**
     * Reports the longer of the input and global waits, e.g. 5 input ticks and 12 global ticks
     * give 12; the active guard and the lockouts are not counted.
     */
    public static int gateCooldownRemaining(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) {
            return 0;
        }

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        int remaining = inputCooldownRemaining(player, profile.getAbilityKey());
        if (profile.hasGlobalCooldown()) {
            remaining = Math.max(remaining, globalCooldownRemaining(player, profile.getGlobalCooldownGroup()));
        }

        return remaining;
    }

    /**
     * Writes only when no input cooldown is running, so it never extends or shortens an existing
     * one; the return value says whether a deadline was set.
     */
    public static boolean startInputCooldownIfReady(ServerPlayer player, String abilityKey, int ticks) {
        if (player == null || player.level() == null || player.level().isClientSide() || ticks <= 0) {
            return false;
        }

        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        if (key.isEmpty() || inputCooldownRemaining(player, key) > 0) {
            return false;
        }

        readyMap(INPUT_READY_AT, player.getUUID()).put(key, player.level().getGameTime() + ticks);
        return true;
    }

    public static int startGlobalCooldown(ServerPlayer player, String globalCooldownGroup, int ticks) {
        if (player == null || player.level() == null || player.level().isClientSide() || ticks <= 0) {
            return 0;
        }

        String group = AbilityCooldownRegistry.normalizeGroup(globalCooldownGroup);
        if (group == null) {
            return 0;
        }

        long now = player.level().getGameTime();
        var byGroup = readyMap(GLOBAL_READY_AT, player.getUUID());
        long until = now + ticks;
        Long existing = byGroup.get(group);
        // The later deadline wins: with a stored ready tick of 150, now at 100 and 20 ticks, 120
        // is dropped and the method returns 50.
        if (existing == null || existing < until) {
            byGroup.put(group, until);
        }

        return remaining(player, GLOBAL_READY_AT, group);
    }

    public static void recordSuccessfulCast(ServerPlayer player, String abilityKey) {
        // -1 makes the overload use the profile's default guard length.
        recordSuccessfulCast(player, abilityKey, -1);
    }

    /**
     * Unlike the begin methods this does not call checkStart; it always overwrites the cooldown
     * windows and, when the guard length is positive, installs a non-channel guard that replaces
     * any running one.
     */
    public static void recordSuccessfulCast(ServerPlayer player, String abilityKey, int explicitGuardTicks) {
        if (player == null || player.level() == null || player.level().isClientSide()) {
            return;
        }

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        startCooldownWindows(player.getUUID(), profile, now);

        // Only a positive explicit length overrides the profile, so 0 and -1 both fall back to the
        // default.
        int guardTicks = explicitGuardTicks > 0 ? explicitGuardTicks : profile.getMovestackGuardTicks();
        startGuard(player.getUUID(), profile.getAbilityKey(), now, guardTicks, false);
    }

    /**
     * A non-positive duration falls back to the profile's default guard, as an instant cast does.
     */
    public static AbilityUseResult beginTimedGuard(ServerPlayer player, String abilityKey, int guardTicks) {
        if (guardTicks <= 0) {
            return beginInstant(player, abilityKey);
        }

        AbilityUseResult result = checkStart(player, abilityKey);
        if (!result.isAllowed()) {
            return result;
        }

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        startCooldownWindows(uuid, profile, now);
        // The guard is non-channel, so canContinueChannel returns false while it runs, even for
        // this same key.
        startGuard(uuid, profile.getAbilityKey(), now, guardTicks, false);
        return AbilityUseResult.ALLOW;
    }

    /**
     * Removes the guard only if it belongs to this normalized key, whether instant or channel;
     * another ability's guard stays in place.
     */
    public static void endActiveGuard(ServerPlayer player, String abilityKey) {
        if (player == null) {
            return;
        }

        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        if (active != null && active.abilityKey.equals(key)) {
            ACTIVE_GUARD.remove(player.getUUID());
        }
    }

    /**
     * Leaves instant guards in place, so ending a channel cannot cut short a move-stack guard.
     */
    public static void endChannel(ServerPlayer player, String abilityKey) {
        if (player == null) {
            return;
        }

        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        if (active != null && active.channel && active.abilityKey.equals(key)) {
            ACTIVE_GUARD.remove(player.getUUID());
        }
    }

    public static void clear(ServerPlayer player) {
        if (player != null) {
            clear(player.getUUID());
        }
    }

    /**
     * Drops the input cooldowns, global cooldowns and guard for the player together.
     */
    public static void clear(UUID uuid) {
        if (uuid == null) {
            return;
        }

        INPUT_READY_AT.remove(uuid);
        GLOBAL_READY_AT.remove(uuid);
        ACTIVE_GUARD.remove(uuid);
    }

    /**
     * Logout, dimension change and respawn each reset the player's cooldowns and guard.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Shared path for instant and channel starts: check first, then write the cooldown windows,
     * then the guard.
     */
    private static AbilityUseResult begin(ServerPlayer player, String abilityKey, boolean channel) {
        AbilityUseResult result = checkStart(player, abilityKey);
        if (!result.isAllowed()) {
            return result;
        }

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        startCooldownWindows(uuid, profile, now);

        // A channel always gets a guard because the profile clamps the failsafe to at least 1
        // tick, while an instant cast whose move-stack guard is 0 gets none.
        int guardTicks = channel ? profile.getChannelFailsafeTicks() : profile.getMovestackGuardTicks();
        startGuard(uuid, profile.getAbilityKey(), now, guardTicks, channel);
        return AbilityUseResult.ALLOW;
    }

    /**
     * Writes new deadlines with put, replacing earlier ones even when those were later; zero tick
     * counts write nothing.
     */
    private static void startCooldownWindows(UUID uuid, AbilityCooldownProfile profile, long now) {
        if (profile.getInputCooldownTicks() > 0) {
            readyMap(INPUT_READY_AT, uuid).put(profile.getAbilityKey(), now + profile.getInputCooldownTicks());
        }

        if (profile.hasGlobalCooldown() && profile.getGlobalCooldownTicks() > 0) {
            readyMap(GLOBAL_READY_AT, uuid).put(profile.getGlobalCooldownGroup(), now + profile.getGlobalCooldownTicks());
        }
    }

    private static void startGuard(UUID uuid, String abilityKey, long now, int ticks, boolean channel) {
        // A non-positive length leaves any existing guard in place rather than clearing it.
        if (ticks <= 0) {
            return;
        }

        ACTIVE_GUARD.put(uuid, new ActiveGuard(abilityKey, now + ticks, channel));
    }

    /**
     * A missing entry means ready, and an entry whose tick has passed is removed and also counts
     * as ready; ready tick 110 read at tick 104 gives 6.
     */
    private static int remaining(ServerPlayer player, Map<UUID, Map<String, Long>> store, String key) {
        Map<String, Long> byKey = store.get(player.getUUID());
        if (byKey == null) {
            return 0;
        }

        Long readyAt = byKey.get(key);
        if (readyAt == null) {
            return 0;
        }

        long now = player.level().getGameTime();
        if (readyAt <= now) {
            byKey.remove(key);
            return 0;
        }

        return remainingTicks(now, readyAt);
    }

    private static int remainingTicks(long now, long until) {
        // Negative differences become 0, and values beyond int range are capped at
        // Integer.MAX_VALUE.
        long remaining = Math.max(0L, until - now);
        return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
    }

    private static Map<String, Long> readyMap(Map<UUID, Map<String, Long>> store, UUID uuid) {
        // Creates the per-player map on first write; it is concurrent like the outer map.
        return store.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>());
    }

    /**
     * Immutable record of the running guard; the key is normalized here so equality checks against
     * normalizeKey output match.
     */
    private static final class ActiveGuard {
        private final String abilityKey;
        private final long untilTick;
        private final boolean channel;

        private ActiveGuard(String abilityKey, long untilTick, boolean channel) {
            this.abilityKey = AbilityCooldownRegistry.normalizeKey(abilityKey);
            this.untilTick = untilTick;
            this.channel = channel;
        }
    }
}
