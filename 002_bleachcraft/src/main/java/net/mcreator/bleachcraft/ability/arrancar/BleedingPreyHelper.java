/*
 * Counts stacks on a target, one set per owner, in a five-hit cycle stored in the target's
 * persistent data. Each qualifying hit adds one stack and renews a 400-tick expiry. The hit that
 * finds four stacks already there clears them instead, and for a player owner it halves the
 * remaining cooldown of a recently used hotbar move. The owner's own data holds the UUID of its
 * current target and its last two used slots, so moving to a new target wipes the old one's
 * stacks, and the refund can skip the slot that fired the finishing hit. Only rememberMoveUse
 * records those slots, so it must run as moves are used for the refund to find anything. Stack
 * writes and clears are pushed to AbilityStackStatusService through sync, and expired stacks are
 * dropped when read on the server.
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
   /**
    * Cooldown domain under which refundLastMove looks up and shortens slot cooldowns.
    */
   private static final String COOLDOWN_DOMAIN = "arrancar_pantera";
   /**
    * KEY_OWNER, KEY_STACKS, KEY_EXPIRE and KEY_CAST live on the target's persistent data;
    * KEY_OWNER_TARGET and the two slot keys live on the owner's.
    */
   private static final String KEY_OWNER = "bc_pantera_bleeding_owner";
   private static final String KEY_STACKS = "bc_pantera_bleeding_stacks";
   private static final String KEY_EXPIRE = "bc_pantera_bleeding_expire";
   private static final String KEY_CAST = "bc_pantera_bleeding_cast";
   private static final String KEY_OWNER_TARGET = "bc_pantera_bleeding_target";
   private static final String KEY_LAST_SLOT = "bc_pantera_last_slot";
   private static final String KEY_PREV_SLOT = "bc_pantera_prev_slot";
   /**
    * The stored count only ever reaches 4: the fifth qualifying hit consumes the stacks instead of
    * storing a fifth.
    */
   private static final int MAX_STACKS = 5;
   /**
    * Expiry window in game ticks, renewed by every added stack.
    */
   private static final int DURATION_TICKS = 400;

   private BleedingPreyHelper() {
   }

   public static void rememberMoveUse(ServerPlayer owner, int slot1to9) {
      if (owner != null) {
         CompoundTag data = owner.getPersistentData();
         // Shifts the old last slot into the previous slot, or -1 when none was recorded; the
         // literal keys match KEY_PREV_SLOT and KEY_LAST_SLOT.
         data.putInt("bc_pantera_prev_slot", data.contains("bc_pantera_last_slot") ? data.getIntOr("bc_pantera_last_slot", -1) : -1);
         data.putInt("bc_pantera_last_slot", slot1to9);
      }
   }

   public static int addStack(LivingEntity target, ServerPlayer owner, int triggeringSlot) {
      // castId 0 turns off the once-per-cast check, so every call may add a stack.
      return addStack(target, owner, triggeringSlot, 0);
   }

   public static int addStack(LivingEntity target, ServerPlayer owner, int triggeringSlot, int castId) {
      return stack(target, owner, triggeringSlot, castId);
   }

   // Non-player counterpart. Reuses the same stack/marker bookkeeping but never refunds a
   // cooldown, since refundLastMove only applies to player owners. castId lets a multi-hit
   // cast build one stack, not several.
   public static int addNpcStack(LivingEntity target, LivingEntity owner, int castId) {
      // Player owners are refused here and get 0; they go through addStack, which carries the
      // hotbar slot the refund needs.
      if (owner instanceof ServerPlayer) {
         return 0;
      }
      return stack(target, owner, -1, castId);
   }

   private static int stack(LivingEntity target, LivingEntity owner, int triggeringSlot, int castId) {
      // Returns 0 without touching any state on the client, for self-targeting, or when either
      // side is dead.
      if (target == null || owner == null || target.level().isClientSide() || target == owner || !target.isAlive() || !owner.isAlive()) {
         return 0;
      }
      // An owner tracks one target at a time; switching targets drops the stacks it had built on
      // the previous one.
      LivingEntity priorTarget = resolveTrackedTarget(owner);
      if (priorTarget != null && priorTarget != target) {
         clearStacks(priorTarget, owner.getUUID());
      }
      writeUuid(owner.getPersistentData(), KEY_OWNER_TARGET, target.getUUID());
      CompoundTag data = target.getPersistentData();
      UUID ownerId = readUuid(data, KEY_OWNER);
      // Another owner's marker is overwritten and the count reset, so only the latest owner's
      // stacks survive on a target.
      if (ownerId == null || !ownerId.equals(owner.getUUID())) {
         writeUuid(data, KEY_OWNER, owner.getUUID());
         data.putInt(KEY_STACKS, 0);
      }
      int stacks = getStacks(target, owner.getUUID());
      // The stored castId is not removed by clearing, so further hits from the same cast return
      // the unchanged count until a different nonzero id arrives.
      if (castId != 0) {
         if (data.getIntOr(KEY_CAST, 0) == castId) {
            return stacks;
         }
         data.putInt(KEY_CAST, castId);
      }
      // Worked trace: successive calls see 0, 1, 2, 3 stacks and return 1 to 4; the fifth sees 4,
      // clears the target and the owner's tracking, refunds, and returns 0, the same value a
      // rejected call returns.
      if (stacks >= MAX_STACKS - 1) {
         clearStacks(target, owner.getUUID());
         owner.getPersistentData().remove(KEY_OWNER_TARGET);
         if (owner instanceof ServerPlayer player) {
            refundLastMove(player, triggeringSlot);
         }
         return 0;
      }
      // The min cap never binds, since stacks is at most 3 by this point.
      int newStacks = Math.min(MAX_STACKS, stacks + 1);
      writeUuid(data, KEY_OWNER, owner.getUUID());
      data.putInt(KEY_STACKS, newStacks);
      // Expiry is absolute game time: a hit at tick 1000 expires at 1400.
      data.putLong(KEY_EXPIRE, target.level().getGameTime() + DURATION_TICKS);
      sync(target, newStacks, DURATION_TICKS);
      return newStacks;
   }

   public static int getStacks(LivingEntity target, UUID ownerId) {
      if (target == null || ownerId == null) {
         return 0;
      }
      CompoundTag data = target.getPersistentData();
      UUID storedOwner = readUuid(data, KEY_OWNER);
      if (storedOwner == null || !storedOwner.equals(ownerId)) {
         return 0;
      }
      long expireAt = data.getLongOr(KEY_EXPIRE, 0L);
      // Expiry is checked only on the server and only once set; an expired entry is cleared on
      // read, which also clears the status.
      if (expireAt > 0L && !target.level().isClientSide() && target.level().getGameTime() >= expireAt) {
         clearStacks(target, ownerId);
         return 0;
      }
      // A negative stored count reads as 0.
      return Math.max(0, data.getIntOr(KEY_STACKS, 0));
   }

   public static void clearStacks(LivingEntity target, UUID ownerId) {
      if (target == null || ownerId == null) {
         return;
      }
      CompoundTag data = target.getPersistentData();
      UUID storedOwner = readUuid(data, KEY_OWNER);
      // Stacks placed by another owner are left alone and no sync is sent for them.
      if (storedOwner != null && storedOwner.equals(ownerId)) {
         data.remove(KEY_OWNER);
         data.remove(KEY_STACKS);
         data.remove(KEY_EXPIRE);
         sync(target, 0, 0);
      }
   }

   public static void clearAll(LivingEntity target) {
      if (target == null || target.level().isClientSide()) {
         return;
      }
      CompoundTag data = target.getPersistentData();
      // Entities that carry no marker are left untouched, so no status sync is sent for them.
      if (!data.contains(KEY_OWNER) && !data.contains(KEY_STACKS)) {
         return;
      }
      data.remove(KEY_OWNER);
      data.remove(KEY_STACKS);
      data.remove(KEY_EXPIRE);
      sync(target, 0, 0);
   }

   public static void clearOwner(LivingEntity owner) {
      if (owner == null) {
         return;
      }
      // The tracked target is cleared first, while its UUID is still readable from the owner's
      // data.
      LivingEntity tracked = resolveTrackedTarget(owner);
      if (tracked != null) {
         clearStacks(tracked, owner.getUUID());
      }
      CompoundTag data = owner.getPersistentData();
      data.remove(KEY_OWNER_TARGET);
      data.remove(KEY_LAST_SLOT);
      data.remove(KEY_PREV_SLOT);
   }

   private static void refundLastMove(ServerPlayer owner, int triggeringSlot) {
      CompoundTag data = owner.getPersistentData();
      int slot = data.contains(KEY_LAST_SLOT) ? data.getIntOr(KEY_LAST_SLOT, -1) : -1;
      // When the last recorded slot is the one whose hit finished the cycle, the slot used before
      // it is refunded instead.
      if (slot == triggeringSlot) {
         slot = data.contains(KEY_PREV_SLOT) ? data.getIntOr(KEY_PREV_SLOT, -1) : -1;
      }
      // Only slots that BattleHotbarSlots classes as basic or staged get a refund.
      if (!BattleHotbarSlots.isBasicSlot(slot) && !BattleHotbarSlots.isStagedSlot(slot)) {
         return;
      }
      int remaining = BattleHotbarCooldownService.remainingTicks(owner, COOLDOWN_DOMAIN, slot);
      if (remaining > 0) {
         // Halves what remains, by at least one tick: 31 ticks left shortens by 15, and 1 tick
         // left by 1.
         BattleHotbarCooldownService.reduce(owner, COOLDOWN_DOMAIN, slot, Math.max(1, remaining / 2));
      }
   }

   private static LivingEntity resolveTrackedTarget(LivingEntity owner) {
      // Entity lookup needs a server level; on the client no target is resolved.
      if (owner == null || !(owner.level() instanceof ServerLevel level)) {
         return null;
      }
      UUID targetId = readUuid(owner.getPersistentData(), KEY_OWNER_TARGET);
      if (targetId == null) {
         return null;
      }
      Entity entity = level.getEntityInAnyDimension(targetId);
      // Returns null when no entity, or no living one, is found for the UUID, so callers skip the
      // clear.
      return entity instanceof LivingEntity living ? living : null;
   }

   private static void sync(LivingEntity target, int stacks, int remainingTicks) {
      if (target == null || target.level().isClientSide()) {
         return;
      }
      // A zero count or zero time clears the status instead of showing an empty one.
      if (stacks > 0 && remainingTicks > 0) {
         AbilityStackStatusService.setBleedingPrey(target, stacks, remainingTicks);
      } else {
         AbilityStackStatusService.clearBleedingPrey(target);
      }
   }

   private static void writeUuid(CompoundTag tag, String key, UUID value) {
      if (tag == null || value == null) {
         return;
      }
      // UUIDs are kept in string form and parsed back by readUuid.
      tag.putString(key, value.toString());
   }

   private static UUID readUuid(CompoundTag tag, String key) {
      if (tag == null || !tag.contains(key)) {
         return null;
      }
      String value = tag.getStringOr(key, "");
      // Missing, blank and malformed values all read as null, which callers treat as no owner or
      // no target.
      if (value.isBlank()) {
         return null;
      }
      try {
         return UUID.fromString(value);
      } catch (IllegalArgumentException ignored) {
         return null;
      }
   }
}
