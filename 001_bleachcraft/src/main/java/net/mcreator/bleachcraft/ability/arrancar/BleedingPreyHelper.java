/*
 * Tracks a "bleeding prey" stack count that one owner builds on one living target at a time. The
 * count, the owner's UUID, an expiry game time and the last cast id live in the target's
 * persistent NBT. The owner's NBT holds the tracked target's UUID and its last two hotbar slots.
 * Each stack call first drops this owner's stacks from any earlier target and then adds one stack
 * with a fresh 400-tick expiry. The fifth hit consumes the stacks instead, and for a player owner
 * it halves the remaining cooldown of an earlier move. Every change is pushed to
 * AbilityStackStatusService for display.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.UUID;

import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.status.AbilityStackStatusService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BleedingPreyHelper {
    private static final String COOLDOWN_DOMAIN = "arrancar_pantera";
    private static final String KEY_OWNER = "bc_pantera_bleeding_owner";
    private static final String KEY_STACKS = "bc_pantera_bleeding_stacks";
    private static final String KEY_EXPIRE = "bc_pantera_bleeding_expire";
    private static final String KEY_CAST = "bc_pantera_bleeding_cast";
    private static final String KEY_OWNER_TARGET = "bc_pantera_bleeding_target";
    private static final String KEY_LAST_SLOT = "bc_pantera_last_slot";
    private static final String KEY_PREV_SLOT = "bc_pantera_prev_slot";
    private static final int MAX_STACKS = 5;
    private static final int DURATION_TICKS = 400;

    private BleedingPreyHelper() {}

    /**
     * Moves the previous last slot into the prev key, or -1 when none was recorded, so that
     * refundLastMove can skip the move that landed the consuming hit.
     */
    public static void rememberMoveUse(ServerPlayer owner, int slot1to9) {
        if (owner == null) return;
        CompoundTag data = owner.getPersistentData();
        int last = data.contains(KEY_LAST_SLOT) ? data.getIntOr(KEY_LAST_SLOT, -1) : -1;
        data.putInt(KEY_PREV_SLOT, last);
        data.putInt(KEY_LAST_SLOT, slot1to9);
    }

    /**
     * A cast id of 0 turns off per-cast deduplication, so every call adds a stack.
     */
    public static int addStack(LivingEntity target, ServerPlayer owner, int triggeringSlot) {
        return addStack(target, owner, triggeringSlot, 0);
    }

    public static int addStack(LivingEntity target, ServerPlayer owner, int triggeringSlot, int castId) {
        return stack(target, owner, triggeringSlot, castId);
    }

    /**
     * Player owners get 0 here, so their stacks go through addStack with a real slot. NPC owners
     * pass slot -1 and never get a refund.
     */
    public static int addNpcStack(LivingEntity target, LivingEntity owner, int castId) {
        if (owner instanceof ServerPlayer) return 0;
        return stack(target, owner, -1, castId);
    }

    /**
     * Shared stack logic for player abilities and NPC owners. Only player owners
     * get a hotbar cooldown refund when the stacks are consumed.
     */
    private static int stack(LivingEntity target, LivingEntity owner, int triggeringSlot, int castId) {
        // Works only on the server, and never when the owner hits itself or either side is dead.
        if (target == null || owner == null || target.level().isClientSide() || target == owner
                || !target.isAlive() || !owner.isAlive()) return 0;

        // An owner tracks one target at a time, so hitting a new target wipes this owner's stacks
        // from the old one.
        LivingEntity previous = resolveTrackedTarget(owner);
        if (previous != null && previous != target) {
            clearStacks(previous, owner.getUUID());
        }
        writeUuid(owner.getPersistentData(), KEY_OWNER_TARGET, target.getUUID());

        CompoundTag data = target.getPersistentData();
        UUID storedOwner = readUuid(data, KEY_OWNER);
        // A different or unreadable stored owner means this owner takes over the target and starts
        // again from zero stacks.
        if (storedOwner == null || !storedOwner.equals(owner.getUUID())) {
            writeUuid(data, KEY_OWNER, owner.getUUID());
            data.putInt(KEY_STACKS, 0);
        }

        // getStacks may clear expired stacks here, which also removes the owner key; the owner is
        // written back below before the new count is stored.
        int current = getStacks(target, owner.getUUID());
        // Several hits from one cast share a nonzero castId. Only the first adds a stack, and the
        // rest return the current count unchanged.
        if (castId != 0) {
            int lastCast = data.getIntOr(KEY_CAST, 0);
            if (lastCast == castId) return current;
            data.putInt(KEY_CAST, castId);
        }
        // A target already at 4 stacks is consumed instead of reaching 5, so counts go 1, 2, 3, 4
        // and the fifth hit clears the target, drops the owner's marker and returns 0.
        if (current >= MAX_STACKS - 1) {
            clearStacks(target, owner.getUUID());
            owner.getPersistentData().remove(KEY_OWNER_TARGET);
            if (owner instanceof ServerPlayer serverOwner) refundLastMove(serverOwner, triggeringSlot);
            return 0;
        }

        int next = Math.min(MAX_STACKS, current + 1);
        writeUuid(data, KEY_OWNER, owner.getUUID());
        data.putInt(KEY_STACKS, next);
        // Each new stack restarts the 400-tick window (20 s at 20 ticks per second) for the whole
        // count.
        data.putLong(KEY_EXPIRE, target.level().getGameTime() + DURATION_TICKS);
        sync(target, next, DURATION_TICKS);
        return next;
    }

    /**
     * Returns 0 when another owner holds the target. On the server, stacks past their expiry are
     * cleared here on read, not by a timer. An expiry of 0 means none was written.
     */
    public static int getStacks(LivingEntity target, UUID ownerId) {
        if (target == null || ownerId == null) return 0;
        CompoundTag data = target.getPersistentData();
        UUID storedOwner = readUuid(data, KEY_OWNER);
        if (storedOwner == null || !storedOwner.equals(ownerId)) return 0;
        long expireAt = data.getLongOr(KEY_EXPIRE, 0L);
        if (expireAt > 0L && !target.level().isClientSide() && target.level().getGameTime() >= expireAt) {
            clearStacks(target, ownerId);
            return 0;
        }
        return Math.max(0, data.getIntOr(KEY_STACKS, 0));
    }

    /**
     * Only the owner that holds the stacks can clear them, and the cast id key is left in place.
     */
    public static void clearStacks(LivingEntity target, UUID ownerId) {
        if (target == null || ownerId == null) return;
        CompoundTag data = target.getPersistentData();
        UUID storedOwner = readUuid(data, KEY_OWNER);
        if (storedOwner == null || !storedOwner.equals(ownerId)) return;
        data.remove(KEY_OWNER);
        data.remove(KEY_STACKS);
        data.remove(KEY_EXPIRE);
        sync(target, 0, 0);
    }

    /**
     * Resets everything the owner keeps, including its slot history. It also removes the owner's
     * stacks from the tracked target if that entity can still be found.
     */
    public static void clearOwner(LivingEntity owner) {
        if (owner == null) return;
        LivingEntity target = resolveTrackedTarget(owner);
        if (target != null) clearStacks(target, owner.getUUID());
        CompoundTag data = owner.getPersistentData();
        data.remove(KEY_OWNER_TARGET);
        data.remove(KEY_LAST_SLOT);
        data.remove(KEY_PREV_SLOT);
    }

    /**
     * If the triggering slot is also the last slot used, the previous slot is refunded instead.
     * Only slots 1 to 5 or staged slots qualify. The refund takes off half the remaining ticks, at
     * least one: 7 remaining drops by 3, and 1 remaining drops by 1.
     */
    private static void refundLastMove(ServerPlayer owner, int triggeringSlot) {
        CompoundTag data = owner.getPersistentData();
        int last = data.contains(KEY_LAST_SLOT) ? data.getIntOr(KEY_LAST_SLOT, -1) : -1;
        if (last == triggeringSlot) {
            last = data.contains(KEY_PREV_SLOT) ? data.getIntOr(KEY_PREV_SLOT, -1) : -1;
        }
        boolean eligible = (last >= 1 && last <= 5)
                || BattleHotbarSlots.isStagedSlot(last);
        if (!eligible) return;
        int remaining = BattleHotbarCooldownService.remainingTicks(owner, COOLDOWN_DOMAIN, last);
        if (remaining > 0) BattleHotbarCooldownService.reduce(owner, COOLDOWN_DOMAIN, last, Math.max(1, remaining / 2));
    }

    /**
     * Stacks live on the target entity; the owner only keeps a marker with the
     * target's UUID, which is resolved here.
     */
    private static LivingEntity resolveTrackedTarget(LivingEntity owner) {
        // Returns null on the client, when no marker is stored, or when the entity is not loaded
        // or is not a LivingEntity.
        if (owner == null || !(owner.level() instanceof ServerLevel level)) return null;
        UUID targetId = readUuid(owner.getPersistentData(), KEY_OWNER_TARGET);
        if (targetId == null) return null;
        Entity entity = level.getEntityInAnyDimension(targetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void sync(LivingEntity target, int stacks, int remainingTicks) {
        if (target == null || target.level().isClientSide()) return;
        // Zero stacks or zero time clears the status display instead of showing an empty one.
        if (stacks <= 0 || remainingTicks <= 0) AbilityStackStatusService.clearBleedingPrey(target);
        else AbilityStackStatusService.setBleedingPrey(target, stacks, remainingTicks);
    }

    private static void writeUuid(CompoundTag tag, String key, java.util.UUID value) {
        if (tag == null || value == null) return;
        tag.putString(key, value.toString());
    }

    /**
     * Missing, blank or malformed values read as null, so callers treat them as no owner.
     */
    private static java.util.UUID readUuid(CompoundTag tag, String key) {
        if (tag == null || !tag.contains(key)) return null;
        String value = tag.getStringOr(key, "");
        if (value.isBlank()) return null;
        try { return java.util.UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; }
    }
}
