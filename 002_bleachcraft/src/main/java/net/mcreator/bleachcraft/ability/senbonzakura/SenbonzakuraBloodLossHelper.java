/*
 * Keeps Senbonzakura blood-loss stacks in each target's persistent NBT, under one root compound
 * whose children are keyed by caster UUID and hold a stack count and an expiry game tick. addStack
 * refreshes or adds a stack and, once a caster would reach MAX_STACKS, clears that caster's entry
 * and deals a burst hit. addStackThrottled gates stacking through a static ledger of the next
 * allowed tick per caster, target and source. A level tick every five ticks walks the tracked
 * targets, drops expired entries and untracks empty targets. Status display goes through
 * AbilityStackStatusService, fed by sync and syncAggregateStatus.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.combat.status.AbilityStackStatusService;
import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Per-caster stacking blood loss for Senbonzakura. Throttled stacks are
 * limited per caster/target/source; different casters stack independently
 * by caster UUID.
 */
public final class SenbonzakuraBloodLossHelper {
    /**
     * Child keys of this compound are caster UUID strings, which is what lets several casters
     * stack on one target independently.
     */
    private static final String KEY_ROOT = "bc_senbon_blood_loss";
    private static final String KEY_STACKS = "stacks";
    private static final String KEY_EXPIRE = "expire";

    /**
     * The burst fires when a stack is added at 29, so a stored count never reaches 30.
     */
    public static final int MAX_STACKS = 30;
    /**
     * 600 ticks, which is 30 seconds at 20 ticks per second; every new stack resets the whole
     * entry's expiry to this.
     */
    public static final int STACK_DURATION_TICKS = 20 * 30;
    public static final int PETAL_M1_THROTTLE_TICKS = 12;
    public static final String PETAL_M1_SOURCE = "senbonzakura_petal_m1";

    /**
     * For example, a target with 40 max health takes 8 burst damage; a floor of 1 applies for very
     * low max health.
     */
    private static final float HEMORRHAGE_MAX_HEALTH_FRACTION = 0.20F;
    /**
     * Entity UUID to dimension for every target given a stack, so tickBloodParticles can find and
     * expire it without scanning all entities.
     */
    private static final Map<UUID, TrackedBloodTarget> TRACKED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Key is casterUUID|targetUUID|sourceId; the value is the earliest game tick at which that
     * source may stack again.
     */
    private static final Map<String, Long> NEXT_SOURCE_STACK_TICK = new ConcurrentHashMap<>();
    /**
     * Long.MIN_VALUE marks that no ledger cleanup has run yet, so the first call always cleans.
     */
    private static long lastThrottleCleanupTick = Long.MIN_VALUE;

    private SenbonzakuraBloodLossHelper() {}

    /**
     * On the server an expired entry is removed as a side effect and 0 returned; on the client the
     * stored count is returned unchecked.
     */
    public static int getStacks(LivingEntity target, UUID casterUuid) {
        if (target == null || casterUuid == null) return 0;
        CompoundTag entry = getEntry(target, casterUuid);
        if (entry.isEmpty()) return 0;
        if (!target.level().isClientSide() && isExpired(target, entry)) {
            clearStacks(target, casterUuid);
            return 0;
        }
        return entry.getIntOr(KEY_STACKS, 0);
    }

    public static int getRemainingTicks(LivingEntity target, UUID casterUuid) {
        if (target == null || casterUuid == null) return 0;
        CompoundTag entry = getEntry(target, casterUuid);
        if (entry.isEmpty()) return 0;
        // An expired or past expiry gives a non-positive difference, reported as 0; large values
        // are clamped to int range.
        long remaining = entry.getLongOr(KEY_EXPIRE, 0L) - target.level().getGameTime();
        return remaining > 0L ? (int) Math.min(Integer.MAX_VALUE, remaining) : 0;
    }

    public static void addStack(LivingEntity target, LivingEntity caster) {
        if (target == null || caster == null || target.level().isClientSide() || !target.isAlive()) return;
        if (!(target.level() instanceof ServerLevel level)) return;
        UUID casterUuid = caster.getUUID();
        // getStacks clears an expired entry first, so stacking after expiry restarts at 1 rather
        // than continuing.
        int current = getStacks(target, casterUuid);
        // Adding the 30th stack is the trigger: with current at 29 the entry is cleared and the
        // burst replaces the increment.
        if (current >= MAX_STACKS - 1) {
            clearStacks(target, casterUuid);
            float damage = Math.max(1.0F, target.getMaxHealth() * HEMORRHAGE_MAX_HEALTH_FRACTION);
            DamageSource source = caster instanceof net.minecraft.server.level.ServerPlayer player
                    ? caster.damageSources().playerAttack(player)
                    : caster.damageSources().mobAttack(caster);
            // The burst proc is the payoff hit, so it must not be eaten by
            // the normal i-frame guard.
            target.invulnerableTime = 0;
            target.hurtServer(level, source, damage);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new SenbonzakuraFxPayload(1, target.getId(), target.position(), away(caster, target), MAX_STACKS), new CustomPacketPayload[0]);
            level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    BleachSounds.SENBON_HEMORRHAGE.get(), SoundSource.PLAYERS, 1.0F, 0.95F + level.getRandom().nextFloat() * 0.10F);
            return;
        }
        CompoundTag root = root(target);
        // A fresh entry replaces the old one, so the count and expiry are rewritten together.
        CompoundTag entry = new CompoundTag();
        int stacks = current + 1;
        entry.putInt(KEY_STACKS, stacks);
        entry.putLong(KEY_EXPIRE, level.getGameTime() + STACK_DURATION_TICKS);
        root.put(casterUuid.toString(), entry);
        // root may be a new detached compound when none existed, so it must be put back to
        // persist.
        target.getPersistentData().put(KEY_ROOT, root);
        // Registering here is what lets tickBloodParticles expire the stacks later.
        TRACKED_TARGETS.put(target.getUUID(), new TrackedBloodTarget(level.dimension().identifier()));
        // Passes this caster's new count and the full duration, not the aggregate across casters.
        sync(target, stacks, STACK_DURATION_TICKS);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new SenbonzakuraFxPayload(0, target.getId(), target.position(), away(caster, target), stacks), new CustomPacketPayload[0]);
    }

    /**
     * Applies a blood loss stack from a petal hit, throttled per caster and target.
     */
    public static boolean bleedFromPetals(LivingEntity target, LivingEntity caster) {
        return addStackThrottled(target, caster, PETAL_M1_SOURCE, PETAL_M1_THROTTLE_TICKS);
    }

    private static Vec3 away(LivingEntity caster, LivingEntity target) {
        // Push blood away from the caster, horizontal only.
        Vec3 d = target.position().subtract(caster.position());
        d = new Vec3(d.x, 0, d.z);
        // A near-zero horizontal offset, such as a caster standing on the target, yields a zero
        // direction instead of normalizing a zero vector.
        return d.lengthSqr() > 1.0E-6 ? d.normalize() : Vec3.ZERO;
    }

    public static boolean addStackThrottled(LivingEntity target, LivingEntity caster, String sourceId, int minimumIntervalTicks) {
        if (target == null || caster == null || target.level().isClientSide() || !target.isAlive()) return false;
        // Without a source id or with a non-positive interval the throttle is bypassed and a stack
        // is always attempted.
        if (sourceId == null || sourceId.isEmpty() || minimumIntervalTicks <= 0) {
            addStack(target, caster);
            return true;
        }
        long now = target.level().getGameTime();
        cleanupThrottleLedger(now);
        String key = caster.getUUID() + "|" + target.getUUID() + "|" + sourceId;
        Long next = NEXT_SOURCE_STACK_TICK.get(key);
        // A stack at tick 100 with a 12-tick interval stores 112; tick 111 is refused and tick 112
        // is allowed.
        if (next != null && next > now) return false;
        // The next allowed tick is recorded before addStack runs, so the window starts from this
        // accepted hit.
        NEXT_SOURCE_STACK_TICK.put(key, now + minimumIntervalTicks);
        addStack(target, caster);
        return true;
    }

    public static void clearAll(LivingEntity target) {
        if (target == null || target.level().isClientSide()) return;

        // Returns early when no root exists, so no status sync is sent for untouched targets.
        if (!target.getPersistentData().contains(KEY_ROOT)) return;
        target.getPersistentData().remove(KEY_ROOT);
        TRACKED_TARGETS.remove(target.getUUID());
        sync(target, 0, 0);
    }

    public static void clearStacks(LivingEntity target, UUID casterUuid) {
        if (target == null || casterUuid == null) return;
        CompoundTag root = root(target);
        root.remove(casterUuid.toString());
        writeOrRemoveRoot(target, root);
        // Recomputes the shown status from the remaining casters rather than clearing it outright.
        if (!target.level().isClientSide()) syncAggregateStatus(target);
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            tickBloodParticles(level, level.getGameTime());
        }
    }

    public static void tickBloodParticles(ServerLevel level, long now) {
        // Work runs only on game ticks divisible by 5, such as 0, 5 and 10.
        if (level == null || now % 5L != 0L) return;
        Identifier dimension = level.dimension().identifier();
        Iterator<Map.Entry<UUID, TrackedBloodTarget>> it = TRACKED_TARGETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrackedBloodTarget> tracked = it.next();
            // Only targets tracked in this level's dimension are handled here.
            if (!dimension.equals(tracked.getValue().dimension)) continue;
            Entity entity = level.getEntityInAnyDimension(tracked.getKey());
            // Dead or missing entities are untracked through the iterator, which the concurrent
            // map's entry set supports.
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                it.remove();
                continue;
            }
            CompoundTag root = root(target);
            if (root.isEmpty()) {
                it.remove();
                continue;
            }
            int maxStacks = 0;
            // Expired keys are collected and removed after the loop so the key set is not changed
            // while it is iterated.
            List<String> expiredOwners = new ArrayList<>();
            for (String key : root.keySet()) {
                CompoundTag entry = root.getCompoundOrEmpty(key);
                if (entry.isEmpty() || isExpired(target, entry)) {
                    expiredOwners.add(key);
                    continue;
                }
                maxStacks = Math.max(maxStacks, entry.getIntOr(KEY_STACKS, 0));
            }
            for (String key : expiredOwners) {
                root.remove(key);
            }
            // When every caster's entry has expired, the root is deleted, the target untracked and
            // the status cleared.
            if (root.isEmpty()) {
                target.getPersistentData().remove(KEY_ROOT);
                it.remove();
                AbilityStackStatusService.clearSenbonzakuraBloodLoss(target);
                continue;
            }
            target.getPersistentData().put(KEY_ROOT, root);
            // Status is resent only when something expired, avoiding a sync every five ticks for
            // unchanged targets.
            if (!expiredOwners.isEmpty()) syncAggregateStatus(target);
        }
    }

    private static CompoundTag getEntry(LivingEntity target, UUID casterUuid) {
        return root(target).getCompoundOrEmpty(casterUuid.toString());
    }

    /**
     * Returns the stored compound when present, otherwise a new empty one that is not attached
     * until written back.
     */
    private static CompoundTag root(LivingEntity target) {
        return target.getPersistentData().contains(KEY_ROOT)
                ? target.getPersistentData().getCompoundOrEmpty(KEY_ROOT)
                : new CompoundTag();
    }

    private static void writeOrRemoveRoot(LivingEntity target, CompoundTag root) {
        if (root.isEmpty()) {
            target.getPersistentData().remove(KEY_ROOT);
            TRACKED_TARGETS.remove(target.getUUID());
        }
        else target.getPersistentData().put(KEY_ROOT, root);
    }

    /**
     * An entry with no expiry, or an expiry of 0, is treated as never expiring.
     */
    private static boolean isExpired(LivingEntity target, CompoundTag entry) {
        long expire = entry.getLongOr(KEY_EXPIRE, 0L);
        return expire > 0L && target.level().getGameTime() >= expire;
    }

    private static void cleanupThrottleLedger(long now) {
        // Runs at most once per 200 ticks; at tick 1000 it removes ledger entries whose next tick
        // is below 800.
        if (lastThrottleCleanupTick != Long.MIN_VALUE && now - lastThrottleCleanupTick < 200L) return;
        lastThrottleCleanupTick = now;
        NEXT_SOURCE_STACK_TICK.entrySet().removeIf(entry -> entry.getValue() < now - 200L);
    }

    private static void sync(LivingEntity target, int stacks, int remainingTicks) {
        if (target == null || target.level().isClientSide()) return;
        // Zero stacks or zero remaining time clears the status instead of setting it.
        if (stacks > 0 && remainingTicks > 0) AbilityStackStatusService.setSenbonzakuraBloodLoss(target, stacks, remainingTicks);
        else AbilityStackStatusService.clearSenbonzakuraBloodLoss(target);
    }

    /**
     * Maximum stacks and maximum remaining time are taken independently, so with caster A at 5
     * stacks and 100 ticks left and caster B at 2 stacks and 500 ticks, the status shows 5 stacks
     * and 500 ticks.
     */
    private static void syncAggregateStatus(LivingEntity target) {
        if (target == null || target.level().isClientSide()) return;
        CompoundTag root = root(target);
        int maxStacks = 0;
        int maxRemaining = 0;
        for (String key : root.keySet()) {
            CompoundTag entry = root.getCompoundOrEmpty(key);
            if (entry.isEmpty() || isExpired(target, entry)) continue;
            maxStacks = Math.max(maxStacks, entry.getIntOr(KEY_STACKS, 0));
            long remaining = entry.getLongOr(KEY_EXPIRE, 0L) - target.level().getGameTime();
            if (remaining > 0L) maxRemaining = Math.max(maxRemaining, (int) Math.min(Integer.MAX_VALUE, remaining));
        }
        sync(target, maxStacks, maxRemaining);
    }

    private record TrackedBloodTarget(Identifier dimension) {}
}
