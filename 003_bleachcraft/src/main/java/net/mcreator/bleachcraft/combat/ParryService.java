package net.mcreator.bleachcraft.combat;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Tick-counted parry state kept in the entity's persistent data.
 *
 * Only direct melee can be parried. A parried hit is cancelled outright, the
 * defender gets a short invincibility and status-negation window, and the
 * attacker is stunned.
 */
public final class ParryService {
	public static final int PARRY_WINDOW_TICKS = 5;
	private static final int SUCCESS_IFRAME_TICKS = 2;

	private static final String NBT_ACTIVE_UNTIL = "bc_parry_active_until";
	private static final String NBT_SUCCEEDED = "bc_parry_succeeded";
	private static final String NBT_KP_AWARDED = "bc_parry_kp_awarded";
	private static final String NBT_EFFECT_NEGATE_UNTIL = "bc_parry_effect_negate_until";

	/**
	 * Nesting depth of the ability hits currently being resolved; while it is
	 * positive no hit can be parried. Server-thread only; a counter (not a
	 * boolean) so nested hits cannot clear the guard early.
	 */
	private static int abilityHitDepth;

	private ParryService() {}

	public static void startNpcParry(LivingEntity entity, int ticks) {
		if (entity == null || entity.level().isClientSide()) return;
		CompoundTag nbt = entity.getPersistentData();
		// At least one tick, so a zero or negative duration still opens a window that
		// isNpcParryActive sees on the same tick (until > now).
		nbt.putLong(NBT_ACTIVE_UNTIL, entity.level().getGameTime() + Math.max(1, ticks));
		nbt.putBoolean(NBT_SUCCEEDED, false);
		// Marked as already awarded, so an NPC parry opened here is never treated as owed a
		// reward.
		nbt.putBoolean(NBT_KP_AWARDED, true);
	}

	public static void clearNpcParry(LivingEntity entity) {
		if (entity == null) return;
		CompoundTag nbt = entity.getPersistentData();
		// Removes every parry key, including the negation window; tryNpcParry writes its negation
		// window after calling this.
		nbt.remove(NBT_ACTIVE_UNTIL);
		nbt.remove(NBT_SUCCEEDED);
		nbt.remove(NBT_KP_AWARDED);
		nbt.remove(NBT_EFFECT_NEGATE_UNTIL);
	}

	/**
	 * Runs one ability hit so that the damage dealt inside it cannot be
	 * parried. Returns whether the hit landed. The guard is always released,
	 * even if the hit throws.
	 */
	public static boolean unparryable(BooleanSupplier hit) {
		abilityHitDepth++;
		try {
			return hit.getAsBoolean();
		} finally {
			abilityHitDepth--;
		}
	}

	/**
	 * Direct melee only: attacker entity and direct damage entity are the same
	 * living entity, and the damage is not projectile-tagged.
	 */
	static boolean isDirectMelee(DamageSource source) {
		// The attacker must be the same living entity as the direct damage entity; an arrow or
		// thrown entity makes the sources differ.
		if (source == null || !(source.getEntity() instanceof LivingEntity attacker)) return false;
		return source.getDirectEntity() == attacker
				&& !source.is(DamageTypeTags.IS_PROJECTILE);
	}

	public static boolean isNpcParryActive(LivingEntity entity) {
		if (entity == null || entity.level().isClientSide()) return false;
		long until = entity.getPersistentData().getLongOr(NBT_ACTIVE_UNTIL, 0L);
		return until > entity.level().getGameTime();
	}

	/**
	 * Consumes an active NPC parry window when the hit comes from someone
	 * else, granting brief invincibility and status negation.
	 */
	public static boolean tryNpcParry(LivingEntity entity, DamageSource source, float amount) {
		// Self-inflicted hits are rejected so that an entity cannot use up its own parry window.
		if (!isNpcParryActive(entity) || !isParryRelevant(entity, source)) return false;
		CompoundTag nbt = entity.getPersistentData();
		long now = entity.level().getGameTime();
		nbt.putBoolean(NBT_SUCCEEDED, true);
		InvincibilityFrameService.grant(entity, SUCCESS_IFRAME_TICKS, "parry");

		CombatEffekseerVfx.emitParrySparks(entity, source, false);
		// Clearing ends the window after one parry, so a second hit on the same tick is not
		// parried.
		clearNpcParry(entity);
		// Written after the clear, which would remove it. The negation window is inclusive
		// (until >= now), so with 2 ticks a parry at tick 100 negates statuses through tick 102.
		nbt.putLong(NBT_EFFECT_NEGATE_UNTIL, now + SUCCESS_IFRAME_TICKS);
		return true;
	}

	/**
	 * Stuns the attacker that was parried and, if the attacker is a player
	 * currently mid-katana-slash, cuts that slash via
	 * {@link MeleeCombatService#parried}.
	 */
	public static void stunParriedAttacker(LivingEntity defender, DamageSource source) {
		if (defender == null || source == null || defender.level().isClientSide()) return;
		LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
		if (attacker == null || attacker == defender) return;
		if (attacker instanceof TacticalCombatant parried)
			parried.onAttackDefended(true);
		// Players are only stunned when the parried hit was direct melee, not a
		// projectile or an explosion.
		boolean directMelee = source.getDirectEntity() == attacker
				&& !source.is(DamageTypeTags.IS_PROJECTILE)
				&& !source.is(DamageTypeTags.IS_EXPLOSION);
		// Non-player attackers are stunned for any parried source. Players are only stunned for
		// direct melee that is neither projectile nor explosion damage.
		if (attacker instanceof Player && !directMelee) return;

		// Checked before the stun is applied, because the stun can change the player's slash
		// state.
		boolean mastery = attacker instanceof ServerPlayer plr
				&& MeleeCombatService.inKatanaSlash(plr);

		CombatControlRequest request = CombatControlRequest.hitstun(4)
				.source("combat_parried").debugCaster(defender).build();
		// The request source marks this as an internal parry stun.
		CombatControlService.apply(defender, attacker, request);

		if (mastery) MeleeCombatService.parried((ServerPlayer) attacker);
	}

	/**
	 * Opens the short status-negation window and invincibility after a
	 * successful guard parry.
	 */
	public static void markSuccessfulGuardParry(LivingEntity defender) {
		if (defender == null || defender.level().isClientSide()) return;
		defender.getPersistentData().putLong(NBT_EFFECT_NEGATE_UNTIL,
				defender.level().getGameTime() + SUCCESS_IFRAME_TICKS);
		InvincibilityFrameService.grant(defender, SUCCESS_IFRAME_TICKS, "parry");
	}

	/**
	 * Whether an incoming status is negated by a recent successful parry.
	 * Internal parry stuns are never negated.
	 */
	public static boolean tryNegateIncomingStatus(LivingEntity entity, String source) {
		if (entity == null || isInternalParrySource(source)) return false;
		return isRecentlyNegatingEffects(entity);
	}

	/**
	 * Incoming damage handler. The weapon guard is consulted first; after
	 * that, direct melee outside ability hits may be parried, which cancels
	 * the damage and stuns the attacker.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0f) return;
		LivingEntity entity = event.getEntity();
		if (entity == null || entity.level().isClientSide()) return;
		// A guard that has handled the hit ends processing here, so a hit is never both guarded
		// and parried.
		if (WeaponGuardService.onIncomingDamage(event)) return;

		// Ability hits cannot be parried.
		if (abilityHitDepth > 0) return;
		// Only direct melee is parryable.
		if (!isDirectMelee(event.getSource())) return;

		// The random parry is tried first; the scheduled window is only consumed if that fails.
		boolean parried = NpcParryChanceService.tryRandomParry(entity, event.getSource(), event.getAmount())
				|| tryNpcParry(entity, event.getSource(), event.getAmount());
		if (!parried) return;

		// The amount is zeroed as well as cancelled, so a later handler that ignores cancellation
		// still sees no damage.
		event.setAmount(0.0f);
		event.setCanceled(true);
		stunParriedAttacker(entity, event.getSource());
	}

	public static void onDeath(LivingDeathEvent event) {
		clearNpcParry(event == null ? null : event.getEntity());
		WeaponGuardService.resetRuntimeState(event == null ? null : event.getEntity());
	}

	private static boolean isParryRelevant(LivingEntity defender, DamageSource source) {
		// With no source there is no attacker to compare, so the hit counts as coming from someone
		// else.
		if (source == null) return true;
		Entity causing = source.getEntity();
		Entity direct = source.getDirectEntity();
		return causing != defender && direct != defender;
	}

	private static boolean isRecentlyNegatingEffects(LivingEntity entity) {
		if (entity == null || entity.level().isClientSide()) return false;
		long until = entity.getPersistentData().getLongOr(NBT_EFFECT_NEGATE_UNTIL, 0L);
		return until >= entity.level().getGameTime();
	}

	private static boolean isInternalParrySource(String source) {
		String type = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
		// Matches any source starting with "parry_" or "combat_parried" after trimming, in any
		// case.
		return type.startsWith("parry_") || type.startsWith("combat_parried");
	}
}
