/*
 * Decides on the server whether a player may start an ability, measuring time in level game ticks.
 * checkStart runs lockout, profile, active-guard, input-cooldown and global-cooldown checks in
 * that order, and the first denial wins. begin, beginTimedGuard and recordSuccessfulCast then
 * write absolute ready-at ticks and at most one active guard per player into three static
 * concurrent maps keyed by UUID. Expired entries are dropped lazily whenever they are read. clear
 * wipes all three maps, and the player event handlers call it on logout, dimension change and
 * respawn.
 */
package net.mcreator.bleachcraft.combat.cooldown;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.ability.quincy.QuincyLichtSchild;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.network.FlashstepCooldownPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-authoritative cast gate for ordinary ability buttons.
 *
 * <p>Per player we track:</p>
 * <ul>
 *   <li><b>inputReadyAt</b>: normal ability-specific cooldown, keyed by ability input key.</li>
 *   <li><b>globalReadyAt</b>: shared cooldown, keyed by global cooldown group.</li>
 *   <li><b>activeGuard</b>: movestacking window, keyed by ability key.  Instant abilities get
 *       this through {@link AbilityCooldownRegistry}; channel abilities get a capped failsafe
 *       window that ends on {@link #endChannel}.</li>
 * </ul>
 */
public final class AbilityCastGateService {
    /**
     * Per player, maps an ability key to the absolute game tick at which that ability's input
     * cooldown ends.
     */
    private static final Map<UUID, Map<String, Long>> INPUT_READY_AT = new ConcurrentHashMap<>();
    /**
     * Same layout as the input map, but keyed by global cooldown group, so every ability in a
     * group shares one deadline.
     */
    private static final Map<UUID, Map<String, Long>> GLOBAL_READY_AT = new ConcurrentHashMap<>();
    /**
     * Holds at most one guard per player; starting any new guard replaces the previous one
     * whatever ability it belonged to.
     */
    private static final Map<UUID, ActiveGuard> ACTIVE_GUARD = new ConcurrentHashMap<>();

    private AbilityCastGateService() {}

    public static boolean canStart(ServerPlayer player, String abilityKey) {
        return checkStart(player, abilityKey).isAllowed();
    }

    /**
     * Read-only apart from pruning expired entries. Example: a guard ending at tick 105, read at
     * tick 100, denies with MOVESTACKING_GUARD and 5 remaining, and no cooldowns are checked at
     * all.
     */
    public static AbilityUseResult checkStart(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null || player.level().isClientSide())
            return AbilityUseResult.deny(AbilityUseDenyReason.INVALID);
        if (ControlledGrabService.isHeld(player))
            return AbilityUseResult.deny(AbilityUseDenyReason.LOCKOUT);
        if (QuincyLichtSchild.locksAbilities(player))
            return AbilityUseResult.deny(AbilityUseDenyReason.LOCKOUT);

        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        // A profile whose key is empty is treated as an unknown ability and rejected before any
        // player state is read.
        if (profile.getAbilityKey().isEmpty())
            return AbilityUseResult.deny(AbilityUseDenyReason.INVALID);

        UUID uuid = player.getUUID();
        long now = player.level().getGameTime();
        ActiveGuard active = ACTIVE_GUARD.get(uuid);
        if (active != null) {
            if (active.untilTick > now)
                return AbilityUseResult.deny(AbilityUseDenyReason.MOVESTACKING_GUARD, remainingTicks(now, active.untilTick));
            // An expired guard is removed here, so later reads and canContinueChannel skip it.
            ACTIVE_GUARD.remove(uuid);
        }

        int inputRemaining = remaining(player, INPUT_READY_AT, profile.getAbilityKey());
        AbilityUseResult inputResult = AbilityUsePolicyService.checkInputCooldown(inputRemaining);
        if (!inputResult.isAllowed()) return inputResult;

        if (profile.hasGlobalCooldown()) {
            int globalRemaining = remaining(player, GLOBAL_READY_AT, profile.getGlobalCooldownGroup());
            AbilityUseResult globalResult = AbilityUsePolicyService.checkGlobalCooldown(globalRemaining);
            if (!globalResult.isAllowed()) return globalResult;
        }
        return AbilityUseResult.ALLOW;
    }

    /**
     * Starts an instant ability only when no active move window exists.
     */
    public static AbilityUseResult beginInstant(ServerPlayer player, String abilityKey) {
        return begin(player, abilityKey, false);
    }

    /**
     * Starts a channel and marks it active right away.  The guard stays until {@link #endChannel}
     * is called or the channel failsafe window runs out.
     */
    public static AbilityUseResult beginChannel(ServerPlayer player, String abilityKey) {
        return begin(player, abilityKey, true);
    }

    /** False while grabbed or while a different ability (or a non-channel guard) holds the active guard. */
    public static boolean canContinueChannel(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) return false;
        if (ControlledGrabService.isHeld(player)) return false;
        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        if (active == null) return true;
        long now = player.level().getGameTime();
        // An expired guard counts as no guard, so a channel whose failsafe ran out may still
        // continue.
        if (active.untilTick <= now) {
            ACTIVE_GUARD.remove(player.getUUID());
            return true;
        }
        // Continues only when the guard is a channel guard for the same normalized key, so an
        // instant guard, even from the same ability, stops the channel.
        return active.channel && active.abilityKey.equals(AbilityCooldownRegistry.normalizeKey(abilityKey));
    }

    public static int inputCooldownRemaining(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) return 0;
        return remaining(player, INPUT_READY_AT, AbilityCooldownRegistry.normalizeKey(abilityKey));
    }

    public static int globalCooldownRemaining(ServerPlayer player, String globalCooldownGroup) {
        if (player == null || player.level() == null) return 0;
        String group = AbilityCooldownRegistry.normalizeGroup(globalCooldownGroup);
        return group == null ? 0 : remaining(player, GLOBAL_READY_AT, group);
    }

    /**
     * Reports the larger of the two cooldowns and ignores the active guard. Example: input 20
     * ticks and global 40 ticks gives 40.
     */
    public static int gateCooldownRemaining(ServerPlayer player, String abilityKey) {
        if (player == null || player.level() == null) return 0;
        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        int remaining = inputCooldownRemaining(player, profile.getAbilityKey());
        if (profile.hasGlobalCooldown())
            remaining = Math.max(remaining, globalCooldownRemaining(player, profile.getGlobalCooldownGroup()));
        return remaining;
    }

    /**
     * Starts a normal ability cooldown only if no cooldown is already running, so a running timer
     * is never reset.
     */
    public static boolean startInputCooldownIfReady(ServerPlayer player, String abilityKey, int ticks) {
        if (player == null || player.level() == null || player.level().isClientSide() || ticks <= 0) return false;
        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        if (key.isEmpty()) return false;
        // A running timer is left alone: with 30 ticks still to go, a call with ticks = 100
        // returns false and the deadline stays put.
        if (inputCooldownRemaining(player, key) > 0) return false;
        readyMap(INPUT_READY_AT, player.getUUID()).put(key, player.level().getGameTime() + ticks);
        return true;
    }

    public static int startGlobalCooldown(ServerPlayer player, String globalCooldownGroup, int ticks) {
        if (player == null || player.level() == null || player.level().isClientSide() || ticks <= 0) return 0;
        String group = AbilityCooldownRegistry.normalizeGroup(globalCooldownGroup);
        if (group == null) return 0;
        long now = player.level().getGameTime();
        Map<String, Long> byGroup = readyMap(GLOBAL_READY_AT, player.getUUID());
        long until = now + ticks;
        Long existing = byGroup.get(group);
        // Only ever extends the group deadline. Example: existing 150 with a new until of 130
        // keeps 150, and the method returns the remaining ticks of whichever deadline stands.
        if (existing == null || existing.longValue() < until) byGroup.put(group, until);
        return remaining(player, GLOBAL_READY_AT, group);
    }

    public static void recordSuccessfulCast(ServerPlayer player, String abilityKey) {
        recordSuccessfulCast(player, abilityKey, -1);
    }

    /** Records a completed instant ability, starts its cooldown windows and its movestacking guard. */
    public static void recordSuccessfulCast(ServerPlayer player, String abilityKey, int explicitGuardTicks) {
        // Writes cooldowns and the guard without calling checkStart, so the caller decides whether
        // the cast was allowed.
        if (player == null || player.level() == null || player.level().isClientSide()) return;
        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        startCooldownWindows(player.getUUID(), profile, now);
        // The one-argument overload passes -1, so any value of 0 or less falls back to the
        // profile's movestack guard length.
        int guardTicks = explicitGuardTicks > 0 ? explicitGuardTicks : profile.getMovestackGuardTicks();
        startGuard(player.getUUID(), profile.getAbilityKey(), now, guardTicks, false);
    }

    /**
     * Starts the cooldown windows and a movestacking guard of the given length instead of the
     * profile's default guard.
     */
    public static AbilityUseResult beginTimedGuard(ServerPlayer player, String abilityKey, int guardTicks) {
        // A non-positive length falls back to the profile's default guard, as an instant cast does.
        if (guardTicks <= 0) return beginInstant(player, abilityKey);
        // Same flow as begin, but with the caller's guard length and a non-channel guard, so
        // endChannel will not clear it.
        AbilityUseResult result = checkStart(player, abilityKey);
        if (!result.isAllowed()) return result;
        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        startCooldownWindows(uuid, profile, now);
        startGuard(uuid, profile.getAbilityKey(), now, guardTicks, false);
        return AbilityUseResult.ALLOW;
    }

    public static void endActiveGuard(ServerPlayer player, String abilityKey) {
        if (player == null) return;
        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        // Clears any guard, channel or not, but only when it belongs to this ability, so ending
        // some other ability's guard does nothing.
        if (active != null && active.abilityKey.equals(key))
            ACTIVE_GUARD.remove(player.getUUID());
    }

    public static void endChannel(ServerPlayer player, String abilityKey) {
        if (player == null) return;
        ActiveGuard active = ACTIVE_GUARD.get(player.getUUID());
        String key = AbilityCooldownRegistry.normalizeKey(abilityKey);
        // Also requires the channel flag, so a timed or instant guard under the same key survives
        // this call.
        if (active != null && active.channel && active.abilityKey.equals(key))
            ACTIVE_GUARD.remove(player.getUUID());
    }

    public static void clear(ServerPlayer player) {
        if (player != null) clear(player.getUUID());
    }

    public static void clear(UUID uuid) {
        if (uuid == null) return;
        // All three maps are cleared together, so a player comes back with no cooldowns and no
        // guard.
        INPUT_READY_AT.remove(uuid);
        GLOBAL_READY_AT.remove(uuid);
        ACTIVE_GUARD.remove(uuid);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) clear(sp);
    }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) clear(sp);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Clears this gate first, then the hotbar buffer, hotbar cooldowns and flashstep state
            // that live outside this class.
            clear(sp);
            // Reset custom-ability memory and cooldowns on the server and sync the cleared state to the client.
            BattleHotbarGlobalBuffer.clear(sp.getUUID());
            BattleHotbarCooldownService.resetAndSync(sp);
            FlashstepAbility.resetState(sp);
            FlashstepCooldownPayload.send(sp, 0, 0);
        }
    }

    private static AbilityUseResult begin(ServerPlayer player, String abilityKey, boolean channel) {
        // All begin paths go through checkStart, so a denied start writes no cooldowns and no
        // guard.
        AbilityUseResult result = checkStart(player, abilityKey);
        if (!result.isAllowed()) return result;
        AbilityCooldownProfile profile = AbilityCooldownRegistry.get(abilityKey);
        long now = player.level().getGameTime();
        UUID uuid = player.getUUID();
        startCooldownWindows(uuid, profile, now);
        // Channels get the failsafe length so that a channel never closed by endChannel still
        // expires on its own.
        int guardTicks = channel ? profile.getChannelFailsafeTicks() : profile.getMovestackGuardTicks();
        startGuard(uuid, profile.getAbilityKey(), now, guardTicks, channel);
        return AbilityUseResult.ALLOW;
    }

    private static void startCooldownWindows(UUID uuid, AbilityCooldownProfile profile, long now) {
        // put overwrites any earlier deadline, unlike startGlobalCooldown, which only extends. A
        // cooldown of 0 or less writes nothing.
        if (profile.getInputCooldownTicks() > 0)
            readyMap(INPUT_READY_AT, uuid).put(profile.getAbilityKey(), now + profile.getInputCooldownTicks());
        if (profile.hasGlobalCooldown() && profile.getGlobalCooldownTicks() > 0)
            readyMap(GLOBAL_READY_AT, uuid).put(profile.getGlobalCooldownGroup(), now + profile.getGlobalCooldownTicks());
    }

    private static void startGuard(UUID uuid, String abilityKey, long now, int ticks, boolean channel) {
        // A length of 0 or less leaves any existing guard in place rather than removing it.
        if (ticks <= 0) return;
        ACTIVE_GUARD.put(uuid, new ActiveGuard(abilityKey, now + ticks, channel));
    }

    private static int remaining(ServerPlayer player, Map<UUID, Map<String, Long>> store, String key) {
        Map<String, Long> byKey = store.get(player.getUUID());
        if (byKey == null) return 0;
        Long readyAt = byKey.get(key);
        if (readyAt == null) return 0;
        long now = player.level().getGameTime();
        // A deadline equal to now counts as ready. Example: readyAt 200 at tick 200 removes the
        // entry and returns 0; at tick 190 it returns 10.
        if (readyAt <= now) {
            byKey.remove(key);
            return 0;
        }
        return remainingTicks(now, readyAt);
    }

    private static int remainingTicks(long now, long until) {
        long remaining = Math.max(0L, until - now);
        // Clamps to Integer.MAX_VALUE so that a very distant deadline cannot overflow into a
        // negative int.
        return remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining;
    }

    private static Map<String, Long> readyMap(Map<UUID, Map<String, Long>> store, UUID uuid) {
        // computeIfAbsent on the concurrent map creates each player's inner map once, and callers
        // write straight into it.
        return store.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>());
    }

    private static final class ActiveGuard {
        private final String abilityKey;
        private final long untilTick;
        private final boolean channel;

        private ActiveGuard(String abilityKey, long untilTick, boolean channel) {
            // Normalizing here keeps stored keys comparable with the normalizeKey results used by
            // canContinueChannel, endActiveGuard and endChannel.
            this.abilityKey = AbilityCooldownRegistry.normalizeKey(abilityKey);
            this.untilTick = untilTick;
            this.channel = channel;
        }
    }
}
