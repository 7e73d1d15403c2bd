/*
 * Keeps timed combat statuses on living entities and applies their effects on the server. Statuses
 * are stored as NBT entries under the bc_statuses compound of each entity's persistent data, with
 * one entry per type and source pair. apply and replace write entries, and clearExpired drops
 * entries whose end tick has passed; the queries call it first, so an expired entry is not
 * counted. The entity-tick handler drives the per-tick effects: speed and attack-speed modifiers,
 * vertical motion control, glowing, periodic damage, and motion clamping while an entry locks
 * movement. Changes to the stored entries on the server are followed by sync, which sends the
 * visible entries to clients.
 */
package net.mcreator.bleachcraft.combat.status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.network.BleachStatusSyncS2CPayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BleachStatusService {
	/**
	 * Persistent-data key of the compound that holds all status entries; onEntityTick uses its
	 * presence to decide whether an entity needs any work.
	 */
	public static final String STATUS_ROOT_KEY = "bc_statuses";
	private static final String TYPE_KEY = "type";
	private static final String SOURCE_KEY = "source";
	private static final String DISPLAY_NAME_KEY = "display";
	private static final String ICON_KEY = "icon";
	private static final String COLOR_KEY = "color";
	private static final String STACKS_KEY = "stacks";
	private static final String UNTIL_KEY = "until";
	private static final String VISIBLE_KEY = "visible";
	private static final String MOVEMENT_LOCK_KEY = "movement_lock";
	private static final String ACTION_LOCK_KEY = "action_lock";
	/**
	 * Marker kept in persistent data while REVEALED has switched glowing on, so the glow is only
	 * switched off when this class set it.
	 */
	private static final String STATUS_SET_GLOWING_KEY = "bc_status_set_glowing";
	/**
	 * Game tick at which the next poison or decay hit may fire; stored per entity and removed once
	 * no stacks of that type remain.
	 */
	private static final String NEXT_POISON_TICK_KEY = "bc_status_next_poison_tick";
	private static final String NEXT_DECAY_TICK_KEY = "bc_status_next_decay_tick";
	/**
	 * Fixed modifier ids let the per-tick code update or remove the same modifier instead of
	 * adding a new one each tick.
	 */
	private static final Identifier SLOW_MODIFIER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "custom_slow");
	private static final Identifier FATIGUE_MODIFIER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "custom_fatigue");

	private BleachStatusService() {
	}

	/**
	 * Merges with an existing entry of the same type and source: stacks and end tick each keep the
	 * larger of the old and new values, so a weaker or shorter request never shortens a running
	 * status, while the other fields take the new values.
	 */
	public static void apply(LivingEntity entity, BleachStatusRequest request) {
		applyInternal(entity, request, false);
	}

	/**
	 * Overwrites stacks and end tick with the request's values even when they are lower, e.g.
	 * replacing a 3-stack entry with a 1-stack request leaves 1 stack.
	 */
	public static void replace(LivingEntity entity, BleachStatusRequest request) {
		applyInternal(entity, request, true);
	}

	private static void applyInternal(LivingEntity entity, BleachStatusRequest request, boolean replace) {
		// Statuses are only written in a server level; on the client or with null input nothing
		// happens.
		if (entity == null || request == null || !(entity.level() instanceof ServerLevel level))
			return;

		// When ParryService returns true the request is dropped before any stored data is read or
		// written.
		if (ParryService.tryNegateIncomingStatus(entity, request.getSource()))
			return;

		// The entry and root are put back explicitly at the end, so the write does not depend on
		// whether these lookups return the stored tag or a new empty one.
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		String entryKey = entryKey(request.getType(), request.getSource());
		CompoundTag entry = root.getCompoundOrEmpty(entryKey);
		// The duration is at least one tick: at game time 1000 a 0-tick request ends at 1001 and a
		// 40-tick request at 1040.
		long until = level.getGameTime() + Math.max(1, request.getTicks());

		entry.putString(TYPE_KEY, request.getType().getId());
		entry.putString(SOURCE_KEY, request.getSource());
		entry.putString(DISPLAY_NAME_KEY, request.getDisplayName());
		entry.putString(ICON_KEY, request.getIcon());
		entry.putInt(COLOR_KEY, request.getColor());
		entry.putInt(STACKS_KEY, replace ? request.getStacks() : Math.max(entry.getIntOr(STACKS_KEY, 0), request.getStacks()));
		entry.putLong(UNTIL_KEY, replace ? until : Math.max(entry.getLongOr(UNTIL_KEY, 0L), until));
		entry.putBoolean(VISIBLE_KEY, request.isVisible());
		entry.putBoolean(MOVEMENT_LOCK_KEY, request.locksMovement());
		entry.putBoolean(ACTION_LOCK_KEY, request.locksActions());
		root.put(entryKey, entry);
		entity.getPersistentData().put(STATUS_ROOT_KEY, root);
		sync(entity);
	}

	/**
	 * Removes the one entry for this type and source; a null or empty source addresses the
	 * "default" entry, matching entryKey.
	 */
	public static void clear(LivingEntity entity, BleachStatusType type, String source) {
		if (entity == null || type == null)
			return;
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		root.remove(entryKey(type, source));
		// An empty root is deleted rather than stored, which lets onEntityTick skip the entity.
		writeOrRemoveRoot(entity, root);
		if (!entity.level().isClientSide())
			sync(entity);
	}

	/**
	 * Removes entries of this type from every source. Keys are collected first and removed
	 * afterwards, so the key set is not changed while it is being iterated.
	 */
	public static void clearType(LivingEntity entity, BleachStatusType type) {
		if (entity == null || type == null)
			return;
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		List<String> remove = new ArrayList<>();
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			if (type.getId().equals(entry.getStringOr(TYPE_KEY, "")))
				remove.add(key);
		}
		for (String key : remove)
			root.remove(key);
		writeOrRemoveRoot(entity, root);
		if (!entity.level().isClientSide())
			sync(entity);
	}

	/**
	 * Besides dropping every entry, this removes both managed modifiers and any glow set for
	 * REVEALED at once, instead of waiting for the next tick.
	 */
	public static void clearAll(LivingEntity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().remove(STATUS_ROOT_KEY);
		removeManagedModifiers(entity);
		updateRevealedGlow(entity, false);
		if (!entity.level().isClientSide())
			sync(entity);
	}

	public static boolean isActive(LivingEntity entity, BleachStatusType type) {
		if (entity == null || type == null)
			return false;
		clearExpired(entity);
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			if (type.getId().equals(entry.getStringOr(TYPE_KEY, "")))
				return true;
		}
		return false;
	}

	/**
	 * Returns the highest stack count among entries of this type, counting a present entry as at
	 * least 1, so an entry stored with 0 stacks still reads as active; with no entries it returns
	 * 0. Sources holding 2 and 4 stacks give 4.
	 */
	public static int getMaxStacks(LivingEntity entity, BleachStatusType type) {
		if (entity == null || type == null)
			return 0;
		clearExpired(entity);
		int max = 0;
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			if (type.getId().equals(entry.getStringOr(TYPE_KEY, "")))
				max = Math.max(max, Math.max(1, entry.getIntOr(STACKS_KEY, 0)));
		}
		return max;
	}

	public static boolean hasMovementLock(LivingEntity entity) {
		return hasFlag(entity, MOVEMENT_LOCK_KEY);
	}

	public static boolean hasActionLock(LivingEntity entity) {
		return hasFlag(entity, ACTION_LOCK_KEY);
	}

	/**
	 * Builds snapshots for entries marked visible, with the remaining ticks taken from the end
	 * tick and the current game time: an end of 1040 at time 1000 gives 40, and a past end gives
	 * 0. Off the server the list is empty.
	 */
	public static List<BleachStatusSnapshot> getVisibleSnapshots(LivingEntity entity) {
		List<BleachStatusSnapshot> snapshots = new ArrayList<>();
		if (entity == null || !(entity.level() instanceof ServerLevel level))
			return snapshots;

		clearExpired(entity);
		long now = level.getGameTime();
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			if (!entry.getBooleanOr(VISIBLE_KEY, false))
				continue;
			long until = entry.getLongOr(UNTIL_KEY, 0L);
			// The difference is capped at Integer.MAX_VALUE before the int cast, so a very distant
			// end tick cannot wrap to a negative value.
			int remaining = until > now ? (int) Math.min(Integer.MAX_VALUE, until - now) : 0;
			snapshots.add(snapshot(key, entry, remaining));
		}
		return snapshots;
	}

	/**
	 * Sends the entity's visible snapshots to players tracking it and to the entity itself when it
	 * is a player. getVisibleSnapshots calls clearExpired again, but after a prune nothing is left
	 * to remove, so this chain of calls ends there.
	 */
	public static void sync(LivingEntity entity) {
		if (entity == null || entity.level().isClientSide() || !(entity.level() instanceof ServerLevel))
			return;
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new BleachStatusSyncS2CPayload(entity.getId(), getVisibleSnapshots(entity)));
	}

	/**
	 * An entry expires once its end tick is at or before now, and entries without an end tick (0)
	 * are kept. At time 1040 an entry ending at 1040 is removed and one ending at 1041 stays.
	 */
	public static void clearExpired(LivingEntity entity) {
		if (entity == null || !(entity.level() instanceof ServerLevel level))
			return;
		long now = level.getGameTime();
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		if (root.isEmpty())
			return;
		boolean changed = false;
		List<String> remove = new ArrayList<>();
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			long until = entry.getLongOr(UNTIL_KEY, 0L);
			if (until > 0L && until <= now)
				remove.add(key);
		}
		for (String key : remove) {
			root.remove(key);
			changed = true;
		}
		if (changed) {
			writeOrRemoveRoot(entity, root);
			sync(entity);
		}
	}

	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide() || !(entity.level() instanceof ServerLevel level))
			return;
		net.minecraft.nbt.CompoundTag _data = entity.getPersistentData();
		if (!_data.contains(STATUS_ROOT_KEY)) {
			// Skip entities without statuses, unless they just lost their last status or still
			// carry leftover glow/damage-tick data that needs one more pass to be cleaned up.
			boolean leftovers = HAD_STATUS.remove(entity)
					|| _data.contains(STATUS_SET_GLOWING_KEY)
					|| _data.contains(NEXT_POISON_TICK_KEY)
					|| _data.contains(NEXT_DECAY_TICK_KEY);
			if (!leftovers)
				return;
		} else {
			// The entity is recorded here so that, on the tick after its root disappears, the
			// check above lets it run once more.
			HAD_STATUS.add(entity);
		}
		// Expired entries are pruned before the effects run, so an entry that just ended no longer
		// applies this tick. With an empty root every stack lookup returns 0, so tickCustomDebuffs
		// removes the modifiers, the glow and the damage timers.
		clearExpired(entity);
		tickCustomDebuffs(entity, level.getGameTime());

		// This runs after tickCustomDebuffs, so a movement lock overrides any lift or fall change
		// made there by zeroing all motion.
		if (hasMovementLock(entity))
			clampRootedMotion(entity);
	}

	// Entities that carried statuses on a previous tick, so the tick after the last status is gone
	// still runs once to remove modifiers and glow. Weak keys let unloaded entities be reclaimed.
	private static final Set<LivingEntity> HAD_STATUS = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Fires for the victim's incoming damage but reads the attacker's WEAKENED stacks; only damage
	 * whose source entity is a living entity is scaled.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F)
			return;

		LivingEntity victim = event.getEntity();
		if (victim == null || victim.level().isClientSide())
			return;

		// Weakened reduces the damage a status holder deals: 15% per stack, capped at 75%.
		Entity causing = event.getSource() == null ? null : event.getSource().getEntity();
		if (causing instanceof LivingEntity attacker) {
			int weakenedStacks = getMaxStacks(attacker, BleachStatusType.WEAKENED);
			if (weakenedStacks <= 0)
				return;
			// Two stacks give a multiplier of 0.70, and five or more reach the 0.25 floor.
			float multiplier = (float) (1.0D - Math.min(0.75D, 0.15D * weakenedStacks));
			event.setAmount(event.getAmount() * multiplier);
		}
	}

	/**
	 * Any SLOW_FALLING stack cancels the fall event outright and also zeroes its distance and
	 * damage multiplier, so no fall damage is taken.
	 */
	public static void onLivingFall(LivingFallEvent event) {
		LivingEntity entity = event == null ? null : event.getEntity();
		if (entity == null || entity.level().isClientSide())
			return;
		if (getMaxStacks(entity, BleachStatusType.SLOW_FALLING) <= 0)
			return;

		event.setDistance(0.0D);
		event.setDamageMultiplier(0.0F);
		event.setCanceled(true);
	}

	public static void onDeath(LivingDeathEvent event) {
		clearAll(event == null ? null : event.getEntity());
	}

	/**
	 * True when any remaining entry has the flag set, whatever its type.
	 */
	private static boolean hasFlag(LivingEntity entity, String flagKey) {
		if (entity == null)
			return false;
		clearExpired(entity);
		CompoundTag root = entity.getPersistentData().getCompoundOrEmpty(STATUS_ROOT_KEY);
		for (String key : root.keySet()) {
			if (root.getCompoundOrEmpty(key).getBooleanOr(flagKey, false))
				return true;
		}
		return false;
	}

	/**
	 * Sprinting is stopped every tick. Motion under 0.0001 on every axis counts as already still
	 * and is left alone; otherwise it is zeroed and hurtMarked is set so the new velocity is sent
	 * to clients.
	 */
	private static void clampRootedMotion(LivingEntity entity) {
		if (entity.isSprinting())
			entity.setSprinting(false);
		Vec3 motion = entity.getDeltaMovement();
		if (Math.abs(motion.x) < 0.0001D && Math.abs(motion.y) < 0.0001D && Math.abs(motion.z) < 0.0001D)
			return;
		entity.setDeltaMovement(Vec3.ZERO);
		entity.hurtMarked = true;
		entity.fallDistance = 0.0D;
	}

	/**
	 * Each effect reads its own stack count, so a type with no entries resets its effect: the
	 * modifier is removed, the glow is cleared or the damage timer is deleted.
	 */
	private static void tickCustomDebuffs(LivingEntity entity, long now) {
		applySlowModifier(entity, getMaxStacks(entity, BleachStatusType.SLOW));
		applyFatigueModifier(entity, getMaxStacks(entity, BleachStatusType.FATIGUED));
		if (getMaxStacks(entity, BleachStatusType.SLOW_FALLING) > 0)
			applySlowFalling(entity);
		int airborneStacks = getMaxStacks(entity, BleachStatusType.AIRBORNE_HOLD);
		if (airborneStacks > 0)
			applyAirborneHold(entity, airborneStacks);
		updateRevealedGlow(entity, getMaxStacks(entity, BleachStatusType.REVEALED) > 0);
		tickDamageOverTime(entity, now, BleachStatusType.POISONED, NEXT_POISON_TICK_KEY, false);
		tickDamageOverTime(entity, now, BleachStatusType.DECAYING, NEXT_DECAY_TICK_KEY, true);
	}

	private static void applySlowModifier(LivingEntity entity, int stacks) {
		AttributeInstance attr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attr == null)
			return;
		if (stacks <= 0) {
			attr.removeModifier(SLOW_MODIFIER_ID);
			return;
		}
		// 15% slower per stack, capped at 85%: 3 stacks give -0.45 and 6 or more give -0.85. With
		// ADD_MULTIPLIED_TOTAL the speed is scaled by 1 plus the amount.
		double amount = -Math.min(0.85D, 0.15D * Math.max(1, stacks));
		AttributeModifier current = attr.getModifier(SLOW_MODIFIER_ID);
		// Nothing is re-added when the current modifier already matches, which avoids rewriting
		// the attribute every tick.
		if (current != null && current.amount() == amount && current.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
			return;
		attr.addOrUpdateTransientModifier(new AttributeModifier(SLOW_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void applyFatigueModifier(LivingEntity entity, int stacks) {
		AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_SPEED);
		if (attr == null)
			return;
		if (stacks <= 0) {
			attr.removeModifier(FATIGUE_MODIFIER_ID);
			return;
		}
		// 12% per stack, capped at 75%: 2 stacks give -0.24 and 7 or more give -0.75.
		double amount = -Math.min(0.75D, 0.12D * Math.max(1, stacks));
		AttributeModifier current = attr.getModifier(FATIGUE_MODIFIER_ID);
		if (current != null && current.amount() == amount && current.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
			return;
		attr.addOrUpdateTransientModifier(new AttributeModifier(FATIGUE_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void applySlowFalling(LivingEntity entity) {
		Vec3 motion = entity.getDeltaMovement();
		// Downward speed is capped at 0.08 per tick, and rising or slower falling motion is left
		// untouched; fall distance is reset every tick either way.
		if (motion.y < -0.08D) {
			entity.setDeltaMovement(motion.x, -0.08D, motion.z);
			entity.hurtMarked = true;
		}
		entity.fallDistance = 0.0D;
	}

	private static void applyAirborneHold(LivingEntity entity, int stacks) {
		Vec3 motion = entity.getDeltaMovement();
		// Lift starts at 0.045 and adds 0.015 per stack past the first, with at most 0.06 extra: 1
		// stack gives 0.045, 3 give 0.075 and 5 or more give 0.105. Horizontal speed is damped to
		// 65% each tick.
		double lift = 0.045D + Math.min(0.06D, 0.015D * Math.max(0, stacks - 1));
		entity.setDeltaMovement(motion.x * 0.65D, lift, motion.z * 0.65D);
		entity.hurtMarked = true;
		entity.fallDistance = 0.0D;
	}

	/**
	 * When the entity is not revealed, the glowing tag is only cleared if the marker shows this
	 * method set it; without the marker nothing changes.
	 */
	private static void updateRevealedGlow(LivingEntity entity, boolean revealed) {
		net.minecraft.nbt.CompoundTag _data = entity.getPersistentData();
		if (revealed) {
			entity.setGlowingTag(true);
			_data.putBoolean(STATUS_SET_GLOWING_KEY, true);
			return;
		}
		if (_data.getBooleanOr(STATUS_SET_GLOWING_KEY, false)) {
			entity.setGlowingTag(false);
			_data.remove(STATUS_SET_GLOWING_KEY);
		}
	}

	/**
	 * A hit fires when the stored next tick is missing or reached, and the next tick is then
	 * scheduled. With no stacks the timer key is dropped, so a fresh application hits on its first
	 * tick.
	 */
	private static void tickDamageOverTime(LivingEntity entity, long now, BleachStatusType type, String nextTickKey, boolean canKill) {
		int stacks = getMaxStacks(entity, type);
		if (stacks <= 0) {
			entity.getPersistentData().remove(nextTickKey);
			return;
		}
		net.minecraft.nbt.CompoundTag _data = entity.getPersistentData();
		long next = _data.getLongOr(nextTickKey, 0L);
		if (next > now)
			return;

		// Poison hits every 25 ticks at 1 stack, 5 fewer per extra stack, never below 10 (3 stacks
		// give 15). Decay starts at 40 ticks, 6 fewer per extra stack, with the same floor of 10
		// (3 stacks give 28).
		int interval = type == BleachStatusType.POISONED ? Math.max(10, 25 - ((stacks - 1) * 5)) : Math.max(10, 40 - ((stacks - 1) * 6));
		_data.putLong(nextTickKey, now + interval);
		// Poison deals 1 per hit; decay deals 1 plus 0.5 per extra stack, so 3 stacks deal 2.0.
		float amount = type == BleachStatusType.POISONED ? 1.0F : (float) (1.0D + 0.5D * Math.max(0, stacks - 1));
		// When canKill is false the hit is trimmed to leave at least 1 health: at 1.5 health a 1.0
		// hit becomes 0.5, and at 1 or less no hit lands. The timer has already moved on, so a
		// skipped hit still waits a full interval.
		if (!canKill && entity.getHealth() <= 1.0F)
			return;
		if (!canKill) {
			amount = Math.min(amount, Math.max(0.0F, entity.getHealth() - 1.0F));
			if (amount <= 0.0F)
				return;
		}
		if (entity.level() instanceof ServerLevel level) {
			// Decay deals wither damage and poison deals magic damage.
			DamageSource source = type == BleachStatusType.DECAYING ? entity.damageSources().wither() : entity.damageSources().magic();
			// The copy is effectively final, which the lambda below requires.
			float finalAmount = amount;
			InvincibilityFrameService.runIgnoringIFrames(() -> entity.hurtServer(level, source, finalAmount));
		}
	}

	/**
	 * Missing fields fall back to empty strings, color -1 and 0 stacks.
	 */
	private static BleachStatusSnapshot snapshot(String key, CompoundTag entry, int remainingTicks) {
		return new BleachStatusSnapshot(key, entry.getStringOr(TYPE_KEY, ""), entry.getStringOr(SOURCE_KEY, ""), entry.getStringOr(DISPLAY_NAME_KEY, ""),
				entry.getStringOr(ICON_KEY, ""), entry.getIntOr(COLOR_KEY, -1), entry.getIntOr(STACKS_KEY, 0), remainingTicks, entry.getBooleanOr(VISIBLE_KEY, false));
	}

	/**
	 * Joins the type id and the source with '|', mapping a null or empty source to "default";
	 * POISONED from source "x" gives "poisoned|x".
	 */
	private static String entryKey(BleachStatusType type, String source) {
		String safeSource = source == null || source.isEmpty() ? "default" : source;
		return type.getId() + "|" + safeSource;
	}

	private static void writeOrRemoveRoot(LivingEntity entity, CompoundTag root) {
		if (root == null || root.isEmpty())
			entity.getPersistentData().remove(STATUS_ROOT_KEY);
		else
			entity.getPersistentData().put(STATUS_ROOT_KEY, root);
	}

	private static void removeManagedModifiers(LivingEntity entity) {
		AttributeInstance movement = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movement != null)
			movement.removeModifier(SLOW_MODIFIER_ID);
		AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
		if (attackSpeed != null)
			attackSpeed.removeModifier(FATIGUE_MODIFIER_ID);
	}
}
