/*
 * Grants, reads and spends timed armor stored in the entity's persistent data as a type name, an
 * absolute expiry tick, a source tag and a damage budget. Every grant method funnels into one
 * private grant that enforces tier order. Every query goes through getType, which treats an
 * expired or unreadable record as NONE. The damage event drains plain armor's budget, and death,
 * logout and dimension change wipe the record; the control service asks rejectsControl to decide
 * what a hit may do.
 */
package net.mcreator.bleachcraft.combat.armor;

import net.mcreator.bleachcraft.combat.control.CombatActionImmunity;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Timed armor kept in the entity's persistent data. Damage always lands; armor only refuses hit
 * reactions and knockback. Plain armor does so while its damage budget lasts, hyper armor for its
 * whole time, and super armor also refuses soft and hard control.
 */
public final class CombatArmorService {
	public static final String NBT_TYPE = "bc_armor_type";
	public static final String NBT_UNTIL = "bc_armor_until";
	public static final String NBT_SOURCE = "bc_armor_source";
	public static final String NBT_BUDGET = "bc_armor_budget";
	/** The budgets of the light and medium armor the target dummy offers. */
	public static final float LIGHT_BUDGET = 45.0F;
	public static final float MEDIUM_BUDGET = 75.0F;

	private CombatArmorService() {
	}

	public static void grantArmor(LivingEntity entity, int ticks, float budget, String source) {
		grant(entity, CombatArmorType.ARMOR, ticks, budget, source);
	}

	public static void grantLightArmor(LivingEntity entity, int ticks, String source) {
		grantArmor(entity, ticks, LIGHT_BUDGET, source);
	}

	public static void grantMediumArmor(LivingEntity entity, int ticks, String source) {
		grantArmor(entity, ticks, MEDIUM_BUDGET, source);
	}

	public static void grantHyperArmor(LivingEntity entity, int ticks, String source) {
		grant(entity, CombatArmorType.HYPER_ARMOR, ticks, 0.0F, source);
	}

	public static void grantSuperArmor(LivingEntity entity, int ticks, String source) {
		grant(entity, CombatArmorType.SUPER_ARMOR, ticks, 0.0F, source);
	}

	/**
	 * A weaker tier never replaces a live stronger one. The same or a stronger tier takes over with
	 * its own source and a full budget, and never shortens the time left.
	 */
	private static void grant(LivingEntity entity, CombatArmorType type, int ticks, float budget, String source) {
		// Armor is written only on the server and never onto a dead entity; a duration of zero or
		// less grants nothing.
		if (entity == null || ticks <= 0 || entity.level().isClientSide() || !entity.isAlive())
			return;
		CombatArmorType current = getType(entity);
		// Tiers compare by declaration order, with a higher ordinal counting as stronger; an
		// expired record reads as NONE, so any grant replaces it.
		if (current.ordinal() > type.ordinal())
			return;
		CompoundTag nbt = entity.getPersistentData();
		long until = entity.level().getGameTime() + ticks;
		// The same tier keeps the later expiry: with 1100 stored, at tick 1000 a 40-tick grant
		// gives 1040, so 1100 stays.
		if (current == type)
			until = Math.max(until, nbt.getLongOr(NBT_UNTIL, 0L));
		nbt.putString(NBT_TYPE, type.name());
		nbt.putLong(NBT_UNTIL, until);
		nbt.putString(NBT_SOURCE, source == null || source.isBlank() ? "unknown" : source);
		// Hyper and super armor store a budget of 0, because only plain armor ever reads the
		// budget.
		nbt.putFloat(NBT_BUDGET, Math.max(0.0F, budget));
	}

	/** NONE once the armor has run out. */
	public static CombatArmorType getType(LivingEntity entity) {
		// On the client the remaining time is 0, so the client always sees NONE.
		if (getRemainingTicks(entity) <= 0)
			return CombatArmorType.NONE;
		try {
			return CombatArmorType.valueOf(entity.getPersistentData().getStringOr(NBT_TYPE, "NONE"));
		} catch (IllegalArgumentException unknown) {
			return CombatArmorType.NONE;
		}
	}

	public static int getRemainingTicks(LivingEntity entity) {
		if (entity == null || entity.level().isClientSide())
			return 0;
		long remaining = entity.getPersistentData().getLongOr(NBT_UNTIL, 0L) - entity.level().getGameTime();
		// The value is clamped to 0..Integer.MAX_VALUE, so a far expiry never overflows the int
		// and a past one reads as 0.
		return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
	}

	/** Damage plain armor can still take; a broken armor keeps its type with a budget of 0. */
	public static float getCurrentBudget(LivingEntity entity) {
		return getType(entity) == CombatArmorType.ARMOR ? entity.getPersistentData().getFloatOr(NBT_BUDGET, 0.0F) : 0.0F;
	}

	public static boolean hasArmor(LivingEntity entity) {
		// Broken plain armor, with a budget of 0, no longer counts as armor.
		return getCurrentBudget(entity) > 0.0F;
	}

	public static boolean hasHyperArmor(LivingEntity entity) {
		return getType(entity) == CombatArmorType.HYPER_ARMOR;
	}

	public static boolean hasSuperArmor(LivingEntity entity) {
		return getType(entity) == CombatArmorType.SUPER_ARMOR;
	}

	public static boolean hasAnyArmor(LivingEntity entity) {
		return hasArmor(entity) || hasHyperArmor(entity) || hasSuperArmor(entity);
	}

	public static boolean protectsMeleeAttack(LivingEntity entity) {
		return hasAnyArmor(entity);
	}

	/**
	 * Knockback is refused by any live armor, and by an entity whose own immunity refuses it.
	 */
	public static boolean blocksKnockback(LivingEntity target, LivingEntity attacker) {
		if (target == null)
			return false;
		// && binds tighter than ||, so the immunity check matters only when no armor is live.
		return hasAnyArmor(target) || target instanceof CombatActionImmunity immunity && immunity.rejectsCombatKnockback();
	}

	/** Whether armor refuses a control of this type; asked by the combat control service. */
	public static boolean rejectsControl(LivingEntity target, CombatControlType type) {
		if (hasSuperArmor(target))
			return true;
		boolean reaction = type == CombatControlType.HITSTUN || type == CombatControlType.STAGGER;
		// Plain armor refuses hitstun and stagger only while its budget is above 0.
		return reaction && (hasHyperArmor(target) || hasArmor(target));
	}

	public static void clear(LivingEntity entity) {
		if (entity == null)
			return;
		CompoundTag nbt = entity.getPersistentData();
		nbt.remove(NBT_TYPE);
		nbt.remove(NBT_UNTIL);
		nbt.remove(NBT_SOURCE);
		nbt.remove(NBT_BUDGET);
	}

	/** Clears only armor this source granted, so one ability cannot end another's. */
	public static void clearIfSource(LivingEntity entity, String source) {
		// A null source never matches the stored tag.
		if (entity != null && entity.getPersistentData().getStringOr(NBT_SOURCE, "").equals(source))
			clear(entity);
	}

	/** Plain armor pays for each hit from its budget; at 0 it is broken until it runs out. */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Canceled or zero-damage events leave the budget untouched.
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F)
			return;
		LivingEntity entity = event.getEntity();
		if (!hasArmor(entity))
			return;
		CompoundTag nbt = entity.getPersistentData();
		// The damage itself is never reduced. A 45 budget hit for 30 keeps 15, and a further hit
		// of 20 floors it at 0, breaking the armor.
		nbt.putFloat(NBT_BUDGET, Math.max(0.0F, nbt.getFloatOr(NBT_BUDGET, 0.0F) - event.getAmount()));
	}

	public static void onDeath(LivingDeathEvent event) {
		// Armor must not outlive the entity, its session or its dimension, so each of these events
		// wipes every armor key.
		clear(event.getEntity());
	}

	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		clear(event.getEntity());
	}

	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		clear(event.getEntity());
	}
}
