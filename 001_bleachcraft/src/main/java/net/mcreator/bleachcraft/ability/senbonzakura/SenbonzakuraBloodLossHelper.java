/*
 * Tracks blood-loss stacks on living entities, separately for each attacker, and turns the
 * thirtieth stack into a burst of damage. Stacks live in the target's persistent data under one
 * root compound keyed by attacker UUID; each entry holds a count and an expiry game time. Every
 * change pushes an aggregate status through AbilityStackStatusService and sends an effect payload
 * for clients. addStack does the work, while addStackThrottled and bleedFromPetals gate it per
 * attacker, target and source. onLevelTick sweeps the static TRACKED_TARGETS map every five ticks
 * to drop expired entries, and both static maps are shared by all levels.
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

public final class SenbonzakuraBloodLossHelper {
	private static final String KEY_ROOT = "bc_senbon_blood_loss";
	private static final String KEY_STACKS = "stacks";
	private static final String KEY_EXPIRE = "expire";
	/**
	 * Stored counts never reach this value: the hit that would reach it triggers the hemorrhage
	 * burst and clears the stacks instead.
	 */
	public static final int MAX_STACKS = 30;
	/**
	 * Each new stack resets that attacker's expiry to now plus this, so 600 ticks without a fresh
	 * stack lets the entry lapse.
	 */
	public static final int STACK_DURATION_TICKS = 600;
	public static final int PETAL_M1_THROTTLE_TICKS = 12;
	public static final String PETAL_M1_SOURCE = "senbonzakura_petal_m1";
	/**
	 * Burst damage is this share of the target's max health, with a minimum of 1; a 40-health
	 * target takes 8.
	 */
	private static final float HEMORRHAGE_MAX_HEALTH_FRACTION = 0.20F;
	/**
	 * Maps a target UUID to the dimension it was stacked in, so the tick sweep visits only targets
	 * belonging to the level being ticked.
	 */
	private static final Map<UUID, TrackedBloodTarget> TRACKED_TARGETS = new ConcurrentHashMap<>();
	/**
	 * Maps the key owner|target|source to the earliest game time at which that source may add
	 * another stack.
	 */
	private static final Map<String, Long> NEXT_SOURCE_STACK_TICK = new ConcurrentHashMap<>();
	/**
	 * Last tick the throttle ledger was pruned; MIN_VALUE forces the first call to prune.
	 */
	private static long lastThrottleCleanupTick = Long.MIN_VALUE;

	private SenbonzakuraBloodLossHelper() {}

	/**
	 * On the server an expired entry is removed when read and reported as 0; client reads return
	 * the stored count unchanged.
	 */
	public static int getStacks(LivingEntity target, UUID ownerId) {
		if (target == null || ownerId == null) {
			return 0;
		}
		CompoundTag entry = getEntry(target, ownerId);
		if (entry.isEmpty()) {
			return 0;
		}
		if (!target.level().isClientSide() && isExpired(target, entry)) {
			clearStacks(target, ownerId);
			return 0;
		}
		return entry.getIntOr(KEY_STACKS, 0);
	}

	public static int getRemainingTicks(LivingEntity target, UUID ownerId) {
		if (target == null || ownerId == null) {
			return 0;
		}
		CompoundTag entry = getEntry(target, ownerId);
		if (entry.isEmpty()) {
			return 0;
		}
		// Clamped to int range and floored at 0, so a lapsed or missing expiry reports no time
		// left.
		long remaining = entry.getLongOr(KEY_EXPIRE, 0L) - target.level().getGameTime();
		return remaining > 0L ? (int) Math.min(Integer.MAX_VALUE, remaining) : 0;
	}

	public static void addStack(LivingEntity target, LivingEntity owner) {
		if (target == null || owner == null || target.level().isClientSide() || !target.isAlive()) {
			return;
		}
		if (!(target.level() instanceof ServerLevel level)) {
			return;
		}

		UUID ownerId = owner.getUUID();
		int current = getStacks(target, ownerId);
		// A current count of 29 means this hit would be the thirtieth, so the stacks are cleared
		// and burst damage is dealt instead of storing a new count.
		if (current >= MAX_STACKS - 1) {
			clearStacks(target, ownerId);
			float burst = Math.max(1.0F, target.getMaxHealth() * HEMORRHAGE_MAX_HEALTH_FRACTION);
			DamageSource source = owner instanceof ServerPlayer attacker
					? owner.damageSources().playerAttack(attacker)
					: owner.damageSources().mobAttack(owner);
			// Resetting invulnerability lets the burst land even when the target was just hit.
			target.invulnerableTime = 0;
			target.hurtServer(level, source, burst);
			// The burst path sends its payload with 1 and MAX_STACKS, while the normal path below
			// sends 0 and the new count.
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
					new SenbonzakuraFxPayload(1, target.getId(),
							target.position(), awayFromAttacker(owner, target), MAX_STACKS),
					new CustomPacketPayload[0]);
			level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
					BleachSounds.SENBON_HEMORRHAGE.get(), SoundSource.PLAYERS, 1.0F,
					0.95F + level.getRandom().nextFloat() * 0.10F);
			return;
		}

		// The root is rebuilt and written back explicitly; only this attacker's entry is replaced,
		// and other attackers' stacks stay as they were.
		CompoundTag root = root(target);
		CompoundTag entry = new CompoundTag();
		int stacks = current + 1;
		entry.putInt(KEY_STACKS, stacks);
		entry.putLong(KEY_EXPIRE, level.getGameTime() + STACK_DURATION_TICKS);
		root.put(ownerId.toString(), entry);
		target.getPersistentData().put(KEY_ROOT, root);
		// Registering the target here is what lets tickBloodParticles later expire its entries.
		TRACKED_TARGETS.put(target.getUUID(), new TrackedBloodTarget(level.dimension().identifier()));
		sync(target, stacks, STACK_DURATION_TICKS);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
				new SenbonzakuraFxPayload(0, target.getId(),
						target.position(), awayFromAttacker(owner, target), stacks),
				new CustomPacketPayload[0]);
	}

	public static boolean bleedFromPetals(LivingEntity target, LivingEntity owner) {
		return addStackThrottled(target, owner, PETAL_M1_SOURCE, PETAL_M1_THROTTLE_TICKS);
	}

	/**
	 * Horizontal unit vector from attacker to target; it is zero when the two are within about
	 * 0.001 blocks of each other horizontally.
	 */
	private static Vec3 awayFromAttacker(LivingEntity owner, LivingEntity target) {
		Vec3 delta = target.position().subtract(owner.position());
		delta = new Vec3(delta.x, 0.0D, delta.z);
		return delta.lengthSqr() > 1.0E-6D ? delta.normalize() : Vec3.ZERO;
	}

	public static boolean addStackThrottled(LivingEntity target, LivingEntity owner, String sourceId, int cooldownTicks) {
		if (target == null || owner == null || target.level().isClientSide() || !target.isAlive()) {
			return false;
		}
		// A missing source or a non-positive cooldown skips throttling entirely.
		if (sourceId == null || sourceId.isEmpty() || cooldownTicks <= 0) {
			addStack(target, owner);
			return true;
		}
		long now = target.level().getGameTime();
		cleanupThrottleLedger(now);
		// Example with the petal cooldown of 12: a stack at tick 100 stores 112, so a hit at 111
		// returns false, and one at 112 is accepted because the stored tick is no longer greater
		// than now.
		String key = owner.getUUID() + "|" + target.getUUID() + "|" + sourceId;
		Long next = NEXT_SOURCE_STACK_TICK.get(key);
		if (next != null && next > now) {
			return false;
		}
		NEXT_SOURCE_STACK_TICK.put(key, now + cooldownTicks);
		addStack(target, owner);
		return true;
	}

	/**
	 * After one attacker's entry is removed, the status is recomputed from the remaining
	 * attackers, so the display falls back to their stacks rather than vanishing.
	 */
	public static void clearStacks(LivingEntity target, UUID ownerId) {
		if (target == null || ownerId == null) {
			return;
		}
		CompoundTag root = root(target);
		root.remove(ownerId.toString());
		writeOrRemoveRoot(target, root);
		if (!target.level().isClientSide()) {
			syncAggregateStatus(target);
		}
	}

	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		tickBloodParticles(level, level.getGameTime());
	}

	public static void tickBloodParticles(ServerLevel level, long now) {
		// Runs only on every fifth game tick of each level.
		if (level == null || now % 5L != 0L) {
			return;
		}
		Identifier dimension = level.dimension().identifier();
		var it = TRACKED_TARGETS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, TrackedBloodTarget> tracked = it.next();
			// Targets stacked in another dimension are left for that dimension's own tick.
			if (!dimension.equals(tracked.getValue().dimension)) {
				continue;
			}
			Entity entity = level.getEntityInAnyDimension(tracked.getKey());
			// Anything that isn't a living, alive entity is dropped from tracking; its stored data
			// is left in place.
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
			// Expired keys are gathered first and removed after the loop, so the key set isn't
			// modified while it is being iterated.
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
			if (root.isEmpty()) {
				target.getPersistentData().remove(KEY_ROOT);
				it.remove();
				AbilityStackStatusService.clearSenbonzakuraBloodLoss(target);
				continue;
			}
			target.getPersistentData().put(KEY_ROOT, root);
			// Status is resent only when an entry actually expired; otherwise the last synced
			// values stand.
			if (!expiredOwners.isEmpty()) {
				syncAggregateStatus(target);
			}
		}
	}

	private static CompoundTag getEntry(LivingEntity target, UUID ownerId) {
		return root(target).getCompoundOrEmpty(ownerId.toString());
	}

	/**
	 * Missing data yields a fresh empty compound, which reaches the entity only if a caller puts
	 * it back.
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
		} else {
			target.getPersistentData().put(KEY_ROOT, root);
		}
	}

	/**
	 * A missing or zero expiry counts as never expiring.
	 */
	private static boolean isExpired(LivingEntity target, CompoundTag entry) {
		long expire = entry.getLongOr(KEY_EXPIRE, 0L);
		return expire > 0L && target.level().getGameTime() >= expire;
	}

	/**
	 * Prunes at most once per 200 ticks and drops keys whose allowed tick is more than 200 ticks
	 * in the past, so the ledger doesn't keep every attacker, target and source ever seen.
	 */
	private static void cleanupThrottleLedger(long now) {
		if (lastThrottleCleanupTick != Long.MIN_VALUE && now - lastThrottleCleanupTick < 200L) {
			return;
		}
		lastThrottleCleanupTick = now;
		Iterator<Map.Entry<String, Long>> it = NEXT_SOURCE_STACK_TICK.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			if (entry.getValue() < now - 200L) {
				it.remove();
			}
		}
	}

	private static void sync(LivingEntity target, int stacks, int remainingTicks) {
		if (target == null || target.level().isClientSide()) {
			return;
		}
		// Zero stacks or no time left clears the status instead of showing an empty one.
		if (stacks <= 0 || remainingTicks <= 0) {
			AbilityStackStatusService.clearSenbonzakuraBloodLoss(target);
			return;
		}
		AbilityStackStatusService.setSenbonzakuraBloodLoss(target, stacks, remainingTicks);
	}

	/**
	 * The status shows the highest count and the longest remaining time across attackers, which
	 * may come from different ones: A with 5 stacks and 100 ticks plus B with 12 stacks and 40
	 * ticks shows 12 stacks for 100 ticks.
	 */
	private static void syncAggregateStatus(LivingEntity target) {
		if (target == null || target.level().isClientSide()) {
			return;
		}
		CompoundTag root = root(target);
		int maxStacks = 0;
		int maxRemaining = 0;
		for (String key : root.keySet()) {
			CompoundTag entry = root.getCompoundOrEmpty(key);
			if (entry.isEmpty() || isExpired(target, entry)) {
				continue;
			}
			maxStacks = Math.max(maxStacks, entry.getIntOr(KEY_STACKS, 0));
			long remaining = entry.getLongOr(KEY_EXPIRE, 0L) - target.level().getGameTime();
			if (remaining > 0L) {
				maxRemaining = Math.max(maxRemaining, (int) Math.min(Integer.MAX_VALUE, remaining));
			}
		}
		sync(target, maxStacks, maxRemaining);
	}

	private record TrackedBloodTarget(Identifier dimension) {}
}
