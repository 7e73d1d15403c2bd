/*
 * Keeps parry state on entities in persistent NBT and decides on the server whether incoming
 * damage is parried. onIncomingDamage lets WeaponGuardService handle the hit first and drops
 * damage wrapped in unparryable or not dealt as direct melee. It then tries a random NPC parry and
 * then any window opened by startNpcParry, cancelling the event on a parry. A successful parry
 * grants two invincibility ticks and an effect-negation window that tryNegateIncomingStatus
 * checks; onDeath clears the state.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ParryService {
	/**
	 * Window length that NpcParryChanceService opens just before testing the same hit against it.
	 */
	public static final int PARRY_WINDOW_TICKS = 5;
	// Invincibility ticks granted after a successful parry (0.10s at 20 TPS).
	private static final int SUCCESS_IFRAME_TICKS = 2;

	private static final String NBT_ACTIVE_UNTIL = "bc_parry_active_until";
	private static final String NBT_SUCCEEDED = "bc_parry_succeeded";
	private static final String NBT_KP_AWARDED = "bc_parry_kp_awarded";
	private static final String NBT_EFFECT_NEGATE_UNTIL = "bc_parry_effect_negate_until";

	/**
	 * Re-entrancy depth for damage that must NOT be parryable.
	 * > 0 makes ParryService ignore the incoming damage.
	 */
	private static int abilityHitDepth = 0;

	private ParryService() {
	}

	/** Wraps {@code hit} so any melee damage applied inside can't be parried. */
	public static boolean unparryable(BooleanSupplier hit) {
		// A counter rather than a flag, so nested unparryable calls stay unparryable until the
		// outermost returns; the finally keeps it balanced if hit throws.
		abilityHitDepth++;
		try {
			return hit.getAsBoolean();
		} finally {
			abilityHitDepth--;
		}
	}

	static boolean isDirectMelee(DamageSource source) {
		if (source == null || !(source.getEntity() instanceof LivingEntity attacker))
			return false;
		// Only hits whose direct entity is the living attacker itself count: an arrow's direct
		// entity is the arrow, and anything tagged as a projectile is excluded.
		return source.getDirectEntity() == attacker && !source.is(DamageTypeTags.IS_PROJECTILE);
	}

	public static void startNpcParry(LivingEntity entity, int ticks) {
		if (entity == null || entity.level().isClientSide())
			return;
		CompoundTag nbt = entity.getPersistentData();
		// The window lasts at least one tick and is active while its end is strictly after now.
		// Example: started at tick 100 for 5 ticks, it ends at 105 and covers ticks 100 to 104.
		nbt.putLong(NBT_ACTIVE_UNTIL, entity.level().getGameTime() + Math.max(1, ticks));
		nbt.putBoolean(NBT_SUCCEEDED, false);
		nbt.putBoolean(NBT_KP_AWARDED, true);
	}

	public static void clearNpcParry(LivingEntity entity) {
		if (entity == null)
			return;
		CompoundTag nbt = entity.getPersistentData();
		nbt.remove(NBT_ACTIVE_UNTIL);
		nbt.remove(NBT_SUCCEEDED);
		nbt.remove(NBT_KP_AWARDED);
		nbt.remove(NBT_EFFECT_NEGATE_UNTIL);
	}

	public static boolean isNpcParryActive(LivingEntity entity) {
		return entity != null && !entity.level().isClientSide()
				&& entity.getPersistentData().getLongOr(NBT_ACTIVE_UNTIL, 0L) > entity.level().getGameTime();
	}

	public static boolean tryNpcParry(LivingEntity entity, DamageSource source, float amount) {
		if (!isNpcParryActive(entity) || !isParryRelevant(entity, source))
			return false;

		CompoundTag nbt = entity.getPersistentData();
		long now = entity.level().getGameTime();
		nbt.putBoolean(NBT_SUCCEEDED, true);
		InvincibilityFrameService.grant(entity, SUCCESS_IFRAME_TICKS, "parry");
		CombatEffekseerVfx.emitParrySparks(entity, source, false);
		clearNpcParry(entity);
		// Written after clearNpcParry, which also removes this key; swapping the order would wipe
		// the negation window just granted.
		nbt.putLong(NBT_EFFECT_NEGATE_UNTIL, now + SUCCESS_IFRAME_TICKS);
		return true;
	}

	public static void markSuccessfulGuardParry(LivingEntity defender) {
		if (defender == null || defender.level().isClientSide())
			return;
		// Guard parries get the same negation window and invincibility ticks without touching any
		// NPC parry window.
		defender.getPersistentData().putLong(NBT_EFFECT_NEGATE_UNTIL, defender.level().getGameTime() + SUCCESS_IFRAME_TICKS);
		InvincibilityFrameService.grant(defender, SUCCESS_IFRAME_TICKS, "parry");
	}

	public static boolean tryNegateIncomingStatus(LivingEntity entity, String source) {
		if (entity == null || isInternalParrySource(source))
			return false;
		// The end tick is inclusive, so a parry at tick 200 negates statuses on ticks 200 to 202;
		// parry-generated sources are never negated.
		return isRecentlyNegatingEffects(entity);
	}

	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F)
			return;
		LivingEntity defender = event.getEntity();
		if (defender == null || defender.level().isClientSide())
			return;
		// A true result means the weapon guard has dealt with this hit, so parry checks are
		// skipped.
		if (WeaponGuardService.onIncomingDamage(event))
			return;

		// Ability-applied damage (abilityHitDepth > 0) is unparryable. Non-melee never parries.
		if (abilityHitDepth > 0 || !isDirectMelee(event.getSource()))
			return;

		// Random NPC parry roll first, then any parry window that is already open.
		if (!NpcParryChanceService.tryRandomParry(defender, event.getSource(), event.getAmount())
				&& !tryNpcParry(defender, event.getSource(), event.getAmount()))
			return;

		event.setAmount(0.0F);
		event.setCanceled(true);
	}

	public static void onDeath(LivingDeathEvent event) {
		clearNpcParry(event == null ? null : event.getEntity());
		WeaponGuardService.resetRuntimeState(event == null ? null : event.getEntity());
	}

	private static boolean isParryRelevant(LivingEntity defender, DamageSource source) {
		// A missing source counts as parryable; otherwise a hit whose causing or direct entity is
		// the defender itself is rejected.
		if (source == null)
			return true;
		Entity causing = source.getEntity();
		Entity direct = source.getDirectEntity();
		return causing != defender && direct != defender;
	}

	private static boolean isRecentlyNegatingEffects(LivingEntity entity) {
		return entity != null && !entity.level().isClientSide()
				&& entity.getPersistentData().getLongOr(NBT_EFFECT_NEGATE_UNTIL, 0L) >= entity.level().getGameTime();
	}

	private static boolean isInternalParrySource(String source) {
		String type = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
		return type.startsWith("parry_") || type.startsWith("combat_parried");
	}

}
