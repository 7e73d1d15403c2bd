/*
 * Applies, queries and clears crowd control stored as expiry ticks in the entity's persistent
 * data. apply runs a request through rejects, then extends the type key and each lock asked for.
 * It also records the source and may zero motion or break a guard. canAct and the is-methods
 * compare those ticks with the current game time, so control lapses with no cleanup; the clear
 * methods remove keys early. onPlayerTick mirrors the movement lock into a speed modifier every
 * tick.
 */
package net.mcreator.bleachcraft.combat.control;

import java.util.EnumSet;
import java.util.Set;

import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side crowd control, kept in the entity's persistent data as absolute game-time ticks:
 * one expiry per control type, plus the ability, movement, evasive and global locks the requests
 * ask for. Every grant only lengthens what is stored; the clear methods shorten it.
 */
public final class CombatControlService {
	public static final String NBT_ABILITY_LOCK_UNTIL = "bc_cc_ability_lock_until";
	public static final String NBT_MOVEMENT_LOCK_UNTIL = "bc_cc_movement_lock_until";
	public static final String NBT_EVASIVE_LOCK_UNTIL = "bc_cc_evasive_lock_until";
	public static final String NBT_GLOBAL_UNTIL = "bc_cc_global_until";
	public static final String NBT_LAST_SOURCE = "bc_cc_last_source";
	/**
	 * Identifies the speed modifier so the root can be replaced or removed without touching other
	 * modifiers.
	 */
	private static final Identifier ROOT_MODIFIER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "combat_control_root");
	/**
	 * Actions that move the body. They stay open under an ability lock unless a request forbade
	 * evasion, and close under a movement lock.
	 */
	private static final Set<CombatAction> MOVEMENT_ACTIONS = EnumSet.of(CombatAction.MOVEMENT_ABILITY,
			CombatAction.FLASHSTEP, CombatAction.HIRENKYAKU, CombatAction.AIR_WALK);

	private CombatControlService() {
	}

	public static void apply(LivingEntity target, CombatControlRequest request) {
		apply(null, target, request);
	}

	/**
	 * The target's own protections are asked first (a protection may end a breakout as a side
	 * effect), then immunity, boss policy, movement-impairment immunity, guard, armor and a fresh
	 * parry. A refused request leaves no trace, so callers read the state back to see whether it
	 * took.
	 */
	public static void apply(LivingEntity caster, LivingEntity target, CombatControlRequest request) {
		// Requests of zero or fewer ticks, dead targets and client-side targets are ignored.
		if (target == null || request == null || request.getTicks() <= 0 || !target.isAlive()
				|| !(target.level() instanceof ServerLevel level))
			return;
		if (rejects(caster, target, request))
			return;
		// The expiry is absolute: at game time 1000 a 40-tick request stores 1040, but extend
		// keeps a stored 1100.
		long until = level.getGameTime() + request.getTicks();
		CompoundTag nbt = target.getPersistentData();
		extend(nbt, typeKey(request.getType()), until);
		if (request.locksAbilities())
			extend(nbt, NBT_ABILITY_LOCK_UNTIL, until);
		if (request.locksMovement())
			extend(nbt, NBT_MOVEMENT_LOCK_UNTIL, until);
		// Evasion is locked only when the request does not allow it.
		if (!request.allowsEvasive())
			extend(nbt, NBT_EVASIVE_LOCK_UNTIL, until);
		if (request.isGlobal())
			extend(nbt, NBT_GLOBAL_UNTIL, until);
		// Each accepted request overwrites the last source; AirHoldService reads it to decide
		// whether the current soft lock is still its own.
		nbt.putString(NBT_LAST_SOURCE, request.getSource());
		if (request.zeroesMotion()) {
			target.setDeltaMovement(Vec3.ZERO);
			target.hurtMarked = true;
		}
		// Hard control breaks a raised guard at once rather than on its next check.
		if (request.getType() == CombatControlType.HARD_CC)
			WeaponGuardService.stopGuard(target);
	}

	public static void applyHardCc(LivingEntity target, int ticks, boolean lockAbilities, String source) {
		applyHardCc(target, target, ticks, lockAbilities, source);
	}

	public static void applyHardCc(LivingEntity caster, LivingEntity target, int ticks, boolean lockAbilities, String source) {
		apply(caster, target, CombatControlRequest.hardCc(ticks).lockAbilities(lockAbilities).source(source)
				.debugCaster(caster).build());
	}

	/**
	 * A root is soft control that locks movement, so movement-impairment immunity can refuse it.
	 */
	public static void lockMovement(LivingEntity caster, LivingEntity target, int ticks, String source) {
		apply(caster, target, CombatControlRequest.softCc(ticks).lockMovement(true).source(source)
				.debugCaster(caster).build());
	}

	public static void lockMovement(LivingEntity target, int ticks, String source) {
		lockMovement(target, target, ticks, source);
	}

	/**
	 * A caster's own lock: it is no control request, so no protection refuses it.
	 */
	public static void lockAbilities(LivingEntity entity, int ticks) {
		if (entity == null || ticks <= 0 || entity.level().isClientSide())
			return;
		// This extends rather than sets, so it never shortens a longer ability lock already
		// stored.
		extend(entity.getPersistentData(), NBT_ABILITY_LOCK_UNTIL, entity.level().getGameTime() + ticks);
	}

	/**
	 * Hard control stops every action. A raised guard admits only guarding (and NPC decisions),
	 * a global stun admits only movement, and an ability lock leaves melee, guard and movement
	 * open. An entity whose immunity refuses control acts through any lock.
	 */
	public static boolean canAct(LivingEntity entity, CombatAction action) {
		if (entity == null || !entity.isAlive())
			return false;
		// The order matters: immunity overrides everything, hard control comes before guard, and
		// movement actions are checked before the global stun, so a global stun still admits them.
		if (immune(entity))
			return true;
		if (isHardCc(entity))
			return false;
		// A guarding entity may only keep guarding or run NPC decisions.
		if (action != CombatAction.GUARD && action != CombatAction.NPC_ABILITY && WeaponGuardService.isGuarding(entity))
			return false;
		if (MOVEMENT_ACTIONS.contains(action))
			return !isMovementLocked(entity) && !active(entity, NBT_EVASIVE_LOCK_UNTIL);
		if (active(entity, NBT_GLOBAL_UNTIL))
			return false;
		// Under an ability lock, melee and guard stay open; every other action needs no ability
		// lock.
		if (action == CombatAction.MELEE || action == CombatAction.GUARD)
			return true;
		return !isAbilityLocked(entity);
	}

	public static boolean isMovementLocked(LivingEntity entity) {
		// An immune entity reports no lock, so callers that read this back treat the control as
		// refused.
		return entity != null && !immune(entity) && active(entity, NBT_MOVEMENT_LOCK_UNTIL);
	}

	public static boolean isAbilityLocked(LivingEntity entity) {
		return entity != null && !immune(entity) && active(entity, NBT_ABILITY_LOCK_UNTIL);
	}

	public static boolean isControlled(LivingEntity entity, CombatControlType type) {
		// There is no immunity check here: the stored state is reported as it is.
		return entity != null && type != null && active(entity, typeKey(type));
	}

	public static boolean isHardCc(LivingEntity entity) {
		return isControlled(entity, CombatControlType.HARD_CC);
	}

	/**
	 * The stored stun, read without any immunity: a global stun, stagger, hitstun or hard control.
	 */
	public static boolean isStunnedRaw(LivingEntity entity) {
		return entity != null && (active(entity, NBT_GLOBAL_UNTIL) || isControlled(entity, CombatControlType.HITSTUN)
				|| isControlled(entity, CombatControlType.STAGGER) || isHardCc(entity));
	}

	/** The stored expiry tick of the type, 0 when none was ever set. */
	public static long getControlUntil(LivingEntity entity, CombatControlType type) {
		// Returns the raw stored value, which may already lie in the past.
		return entity == null || type == null ? 0L : entity.getPersistentData().getLongOr(typeKey(type), 0L);
	}

	public static long getAbilityLockUntil(LivingEntity entity) {
		return entity == null ? 0L : entity.getPersistentData().getLongOr(NBT_ABILITY_LOCK_UNTIL, 0L);
	}

	/**
	 * Removes the type and every lock that ends no later than it did, so the locks it brought go
	 * with it while a longer lock from another source stays.
	 */
	public static void clearType(LivingEntity entity, CombatControlType type) {
		if (entity == null || type == null)
			return;
		CompoundTag nbt = entity.getPersistentData();
		// As an example, hitstun until 120 with an ability lock until 120 and a movement lock
		// until 200 removes the ability lock and keeps the movement lock. A type never set reads
		// 0, so then only locks stored at 0 or below go.
		long until = nbt.getLongOr(typeKey(type), 0L);
		nbt.remove(typeKey(type));
		for (String key : new String[] { NBT_ABILITY_LOCK_UNTIL, NBT_MOVEMENT_LOCK_UNTIL, NBT_EVASIVE_LOCK_UNTIL, NBT_GLOBAL_UNTIL }) {
			if (nbt.contains(key) && nbt.getLongOr(key, 0L) <= until)
				nbt.remove(key);
		}
	}

	/** Ends hitstun and stagger with the locks they brought. */
	public static void clearHitReaction(LivingEntity entity) {
		clearType(entity, CombatControlType.HITSTUN);
		clearType(entity, CombatControlType.STAGGER);
	}

	public static void clearMovementLock(LivingEntity entity) {
		if (entity != null)
			entity.getPersistentData().remove(NBT_MOVEMENT_LOCK_UNTIL);
	}

	public static void clearAbilityLock(LivingEntity entity) {
		if (entity != null)
			entity.getPersistentData().remove(NBT_ABILITY_LOCK_UNTIL);
	}

	public static void clearAll(LivingEntity entity) {
		if (entity == null)
			return;
		CompoundTag nbt = entity.getPersistentData();
		for (CombatControlType type : CombatControlType.values())
			nbt.remove(typeKey(type));
		nbt.remove(NBT_ABILITY_LOCK_UNTIL);
		nbt.remove(NBT_MOVEMENT_LOCK_UNTIL);
		nbt.remove(NBT_EVASIVE_LOCK_UNTIL);
		nbt.remove(NBT_GLOBAL_UNTIL);
		nbt.remove(NBT_LAST_SOURCE);
		// Also removes the root modifier at once instead of waiting for the next player tick.
		setRooted(entity, false);
	}

	/**
	 * A player moves on its own client, so a movement lock roots it through a speed modifier that
	 * reaches the client, and the modifier goes once the lock ends.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs every tick so the modifier follows the lock both on and off; an immune player is
		// never rooted.
		if (event.getEntity() instanceof ServerPlayer player)
			setRooted(player, isMovementLocked(player));
	}

	private static boolean rejects(LivingEntity caster, LivingEntity target, CombatControlRequest request) {
		CombatControlType type = request.getType();
		boolean reaction = type == CombatControlType.HITSTUN || type == CombatControlType.STAGGER;
		// The target's own protection is asked before immunity, so its side effect runs even when
		// a later check would refuse anyway.
		if (target instanceof CombatControlProtection protection && protection.rejectControl(request))
			return true;
		if (immune(target) || BossControlPolicy.rejects(target, request) || MovementImpairmentImmunity.rejects(target, request))
			return true;
		// A request that bypasses armor skips both the guard check against hit reactions and the
		// armor check.
		if (!request.bypassesArmor()) {
			if (reaction && WeaponGuardService.isGuarding(target))
				return true;
			if (CombatArmorService.rejectsControl(target, type))
				return true;
		}
		// A fresh parry is tried last and never against a caster's own request; a successful
		// negation refuses the request.
		return caster != target && ParryService.tryNegateIncomingStatus(target, request.getSource());
	}

	private static boolean immune(LivingEntity entity) {
		return entity instanceof CombatActionImmunity immunity && immunity.rejectsCombatControl();
	}

	private static void setRooted(LivingEntity entity, boolean rooted) {
		AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed == null)
			return;
		// ADD_MULTIPLIED_TOTAL with -1 multiplies the final speed by 0, so the player cannot walk;
		// the update form keeps a single modifier rather than stacking them.
		if (rooted)
			speed.addOrUpdateTransientModifier(new AttributeModifier(ROOT_MODIFIER_ID, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		else
			speed.removeModifier(ROOT_MODIFIER_ID);
	}

	private static boolean active(LivingEntity entity, String key) {
		// On the client nothing is ever active, so client-side reads all see no control.
		return !entity.level().isClientSide() && entity.getPersistentData().getLongOr(key, 0L) > entity.level().getGameTime();
	}

	private static void extend(CompoundTag nbt, String key, long until) {
		// A missing key reads as 0, so the first grant stores its expiry as given.
		nbt.putLong(key, Math.max(nbt.getLongOr(key, 0L), until));
	}

	private static String typeKey(CombatControlType type) {
		// HARD_CC, for example, gives the key bc_cc_hard_cc_until.
		return "bc_cc_" + type.name().toLowerCase(java.util.Locale.ROOT) + "_until";
	}
}
