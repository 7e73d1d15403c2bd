package net.mcreator.bleachcraft.ability.deathdealing;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.status.AbilityStackStatusService;
import net.mcreator.bleachcraft.combat.status.CombatDebuffService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stack management helper for Lethal Dosage ability. Stacks are stored in
 * entity
 * persistent data. Each stack has a 30-second timer that resets on hit. When
 * a target reaches 10 stacks, they are stunned for 7 seconds (140 ticks) and
 * the stack counter is cleared.
 */
public final class LethalDosageHelper {
	private static final String KEY_STACKS = "bc_lethal_dosage_stacks";
	private static final String KEY_EXPIRE_TIME = "bc_lethal_dosage_expire";
	private static final String KEY_GRACE_UNTIL = "bc_lethal_dosage_grace_until";

	private static final int MAX_STACKS = 10;
	private static final int STUN_DURATION = 140; // 7 seconds (20 ticks/sec)
	private static final int POST_STUN_GRACE = 100;
	private static final int STACK_DURATION = 600; // 30 seconds (20 ticks/sec)

	private LethalDosageHelper() {
	}

	// Returns the current stack count; expired stacks are cleared on the server,
	// and a target in post-stun grace always reports zero.
	public static int getStacks(LivingEntity entity) {
		// A null entity passes through clearVisibleStacks, which returns early on null, so this
		// branch is safe for both cases.
		if (entity == null || isInGrace(entity)) {
			clearVisibleStacks(entity);
			return 0;
		}
		if (entity.level() instanceof ServerLevel serverLevel) {
			long expireTime = entity.getPersistentData().getLong(KEY_EXPIRE_TIME).orElse(0L);
			// An expire time of 0 means no timer is set, so stacks without a recorded expiry never
			// lapse here.
			if (expireTime > 0 && serverLevel.getGameTime() >= expireTime) {
				// Stacks have expired
				entity.getPersistentData().remove(KEY_STACKS);
				entity.getPersistentData().remove(KEY_EXPIRE_TIME);
				syncStatus(entity, 0, 0);
				return 0;
			}
			return entity.getPersistentData().getInt(KEY_STACKS).orElse(0);
		}
		// On the client no expiry check runs; the stored count is returned as is.
		return entity.getPersistentData().getInt(KEY_STACKS).orElse(0);
	}

	/**
	 * Gets the remaining time in ticks before Lethal Dosage stacks expire.
	 */
	public static int getRemainingTicks(LivingEntity entity) {
		if (entity == null || !(entity.level() instanceof ServerLevel serverLevel))
			return 0;
		long expireTime = entity.getPersistentData().getLong(KEY_EXPIRE_TIME).orElse(0L);
		long remaining = expireTime - serverLevel.getGameTime();
		// Expired or unset timers give 0 rather than a negative count.
		return remaining > 0 ? (int) remaining : 0;
	}

	/**
	 * Adds a stack to the target. If stacks reach max (10), the target is stunned
	 * and stacks are cleared.
	 *
	 * @return true if the target was stunned (reached max stacks)
	 */
	public static boolean addStack(LivingEntity entity, @Nullable Entity source) {
		if (entity == null || entity.level().isClientSide())
			return false;
		if (isInGrace(entity)) {
			clearVisibleStacks(entity);
			return false;
		}

		int currentStacks = getStacks(entity);

		// Hitting 9 or more stacks means this stack is the tenth, so the stun fires here and the
		// count is never written as 10; hasMaxStacks only sees 10 after setStacks.
		if (currentStacks >= MAX_STACKS - 1) {
			// Add the final stack and trigger stun
			applyStun(entity, source);
			// Grace must start after applyStun, because applyStun sends the max-stack visual first
			// and enterPostStunGrace then overwrites the count with 0.
			enterPostStunGrace(entity);
			return true;
		}

		// Increment stack count
		int newStacks = currentStacks + 1;
		entity.getPersistentData().putInt(KEY_STACKS, newStacks);

		// Reset expiration timer
		if (entity.level() instanceof ServerLevel serverLevel) {
			entity.getPersistentData().putLong(KEY_EXPIRE_TIME, serverLevel.getGameTime() + STACK_DURATION);
		}
		syncStatus(entity, newStacks, STACK_DURATION);

		return false;
	}

	/**
	 * Adds multiple stacks to the target at once. If stacks reach max (10), the
	 * target is stunned and stacks are cleared. Used for abilities that inject
	 * multiple stacks simultaneously.
	 *
	 * @param amount stacks to add
	 * @return true if the target was stunned (reached max stacks)
	 */
	public static boolean addStacks(LivingEntity entity, @Nullable Entity source, int amount) {
		if (entity == null || entity.level().isClientSide() || amount <= 0)
			return false;
		if (isInGrace(entity)) {
			clearVisibleStacks(entity);
			return false;
		}

		int currentStacks = getStacks(entity);
		int newStacks = currentStacks + amount;

		// Overflow is dropped: at 7 stacks, adding 5 gives 12, which stuns and resets to 0 rather
		// than keeping 2.
		if (newStacks >= MAX_STACKS) {
			// Excess stacks beyond 10 are LOST (do NOT carry over)
			applyStun(entity, source);
			enterPostStunGrace(entity);
			return true;
		}

		// Apply the stacks
		entity.getPersistentData().putInt(KEY_STACKS, newStacks);

		// Reset expiration timer
		if (entity.level() instanceof ServerLevel serverLevel) {
			entity.getPersistentData().putLong(KEY_EXPIRE_TIME, serverLevel.getGameTime() + STACK_DURATION);
		}
		syncStatus(entity, newStacks, STACK_DURATION);

		return false;
	}

	/**
	 * Forces the Lethal Dosage stack count to a specific value. Used by abilities
	 * that override the stack count rather than adding to it.
	 * Setting to 0 clears the status; values above MAX are clamped to MAX (no stun
	 * is applied — caller is responsible for explicit stun flows).
	 */
	public static void setStacks(LivingEntity entity, int amount) {
		if (entity == null || entity.level().isClientSide()) return;
		// Clamps to 0..10, so -3 becomes 0 and 15 becomes 10.
		int clamped = Math.max(0, Math.min(MAX_STACKS, amount));
		entity.getPersistentData().putInt(KEY_STACKS, clamped);
		if (clamped > 0) {
			if (entity.level() instanceof ServerLevel serverLevel) {
				entity.getPersistentData().putLong(KEY_EXPIRE_TIME,
						serverLevel.getGameTime() + STACK_DURATION);
			}
			syncStatus(entity, clamped, STACK_DURATION);
		} else {
			entity.getPersistentData().remove(KEY_EXPIRE_TIME);
			syncStatus(entity, 0, 0);
		}
	}

	/**
	 * Clears all Lethal Dosage stacks from the target.
	 */
	public static void clearStacks(LivingEntity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().remove(KEY_STACKS);
		entity.getPersistentData().remove(KEY_EXPIRE_TIME);
		entity.getPersistentData().remove(KEY_GRACE_UNTIL);
		if (!entity.level().isClientSide())
			syncStatus(entity, 0, 0);
	}

	/**
	 * Check if entity has max stacks (would stun on next stack).
	 */
	public static boolean hasMaxStacks(LivingEntity entity) {
		return getStacks(entity) >= MAX_STACKS;
	}

	/**
	 * Gets the maximum number of Lethal Dosage stacks.
	 */
	public static int getMaxStacks() {
		return MAX_STACKS;
	}

	/**
	 * Gets the stun duration in ticks.
	 */
	public static int getStunDuration() {
		return STUN_DURATION;
	}

	/**
	 * Gets the stack duration in ticks (30 seconds).
	 */
	public static int getStackDuration() {
		return STACK_DURATION;
	}

	/**
	 * Sends the stun flag with 10 stacks before the count is cleared so clients can show the full
	 * marker first.
	 */
	private static void applyStun(LivingEntity entity, @Nullable Entity source) {
		// Update visuals BEFORE clearing the persistent stacks.
		LethalDosagePayload.sync(entity, MAX_STACKS, 0, true);

		// Apply the shared hard-CC requested by Lethal Dosage.
		CombatControlService.applyHardCc(entity, STUN_DURATION, true, "lethal_dosage_max_stack_stun");

		// Canonical Lethal Dosage max-stack debuffs.
		CombatDebuffService.weakened(entity, STUN_DURATION, 3, "lethal_dosage_max_stack");
		// Blindness lasts half the stun: 140 / 2 = 70 ticks.
		CombatDebuffService.blinded(entity, STUN_DURATION / 2, 0, "lethal_dosage_max_stack");

		// Play stun sound with fallback
		if (entity.level() instanceof ServerLevel serverLevel) {
			// Falls back to a vanilla sound when the mod sound is not registered.
			if (BleachSounds.LETHAL_DOSAGE_STUN.isBound()) {
				serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						BleachSounds.LETHAL_DOSAGE_STUN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			} else {
				serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
						SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 1.0F, 1.0F);
			}
		}
	}

	/**
	 * Only the server tracks grace; on the client this is always false. An elapsed grace key is
	 * removed on first check.
	 */
	private static boolean isInGrace(LivingEntity entity) {
		if (entity == null || !(entity.level() instanceof ServerLevel serverLevel))
			return false;
		long graceUntil = entity.getPersistentData().getLong(KEY_GRACE_UNTIL).orElse(0L);
		if (graceUntil <= 0L)
			return false;
		if (serverLevel.getGameTime() < graceUntil)
			return true;
		entity.getPersistentData().remove(KEY_GRACE_UNTIL);
		return false;
	}

	private static void enterPostStunGrace(LivingEntity entity) {
		entity.getPersistentData().putInt(KEY_STACKS, 0);
		entity.getPersistentData().remove(KEY_EXPIRE_TIME);
		if (entity.level() instanceof ServerLevel serverLevel) {
			entity.getPersistentData().putLong(KEY_GRACE_UNTIL,
					serverLevel.getGameTime() + STUN_DURATION + POST_STUN_GRACE);
		}
		syncStatus(entity, 0, 0);
	}

	private static void clearVisibleStacks(LivingEntity entity) {
		if (entity == null)
			return;
		entity.getPersistentData().putInt(KEY_STACKS, 0);
		entity.getPersistentData().remove(KEY_EXPIRE_TIME);
		syncStatus(entity, 0, 0);
	}

	private static void syncStatus(LivingEntity entity, int stacks, int remainingTicks) {
		if (entity == null || entity.level().isClientSide())
			return;
		LethalDosagePayload.sync(entity, stacks, remainingTicks, false);
		// The status entry is kept only while both stacks and time are positive; any zero clears
		// it.
		if (stacks > 0 && remainingTicks > 0) {
			AbilityStackStatusService.setLethalDosage(entity, stacks, remainingTicks);
		} else {
			AbilityStackStatusService.clearLethalDosage(entity);
		}
	}
}
