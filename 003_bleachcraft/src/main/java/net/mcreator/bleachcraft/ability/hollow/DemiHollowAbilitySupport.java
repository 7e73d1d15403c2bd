/*
 * Helpers shared by the four Demi-Hollow specials and their dispatcher. They use the stored race,
 * migrated rank and Hollow form type to decide whether a player is a Fishbone or Spider
 * Demi-Hollow. They also check whether the player's level reaches SHAPE_LEVEL and which second
 * ability that form unlocks. Move-slot helpers read, search and blank the five string fields Move1
 * to Move5, matching ids through normalize. Geometry and combat helpers build unit direction
 * vectors with a fixed +Z fallback and apply knockback, hitstun and particle lines to targets.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Shared runtime helpers for the four Demi-Hollow combat specials.
 *
 * A Demi-Hollow is a Hollow at rank index 0; the form comes from the Hollow
 * form type, and both are re-read at cast time.
 */
final class DemiHollowAbilitySupport {
	/**
	 * The level the player must reach before the form's second ability becomes available;
	 * hasEarnedShape compares it against the floored level.
	 */
	public static final int SHAPE_LEVEL = 3;

	private DemiHollowAbilitySupport() {
	}

	static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	static boolean isDemiHollow(ServerPlayer player) {
		return isDemiHollow(variables(player));
	}

	static boolean isDemiHollow(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null || !"hollow".equals(normalize(variables.Race)))
			return false;
		// Rank index 0 marks a Demi-Hollow. Race is normalized, and the rank is mapped through
		// migrateRank before the index lookup.
		return RankData.getRankIndex("hollow", RankData.migrateRank("hollow", variables.Rank)) == 0;
	}

	static boolean isFishboneDemi(ServerPlayer player) {
		// Rank and form are re-read from stored data on each call, so a change takes effect at the
		// next check.
		return isDemiHollow(player) && "fishbone".equals(form(player));
	}

	static boolean isSpiderDemi(ServerPlayer player) {
		return isDemiHollow(player) && "spider".equals(form(player));
	}

	static String form(ServerPlayer player) {
		AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
		// Missing appearance data defaults to fishbone. Otherwise the form is only normalized, not
		// validated, so any other value makes both isFishboneDemi and isSpiderDemi false.
		return appearance == null ? "fishbone" : HollowFormTypes.normalize(appearance.HollowFormType);
	}

	static boolean hasEarnedShape(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = variables(player);
		// The fractional part of Level is dropped, so 2.99 fails and 3.0 passes; missing variables
		// never pass.
		return variables != null && Math.floor(variables.Level) >= SHAPE_LEVEL;
	}

	/**
	 * The second ability of the player's current Demi-Hollow form, or "" when the
	 * player is not a Demi-Hollow, has no matching form, or (if required) has not
	 * reached the shape level yet.
	 */
	static String slotTwoAbilityForCurrentForm(ServerPlayer player, boolean requireShape) {
		if (!isDemiHollow(player))
			return "";
		if (requireShape && !hasEarnedShape(player))
			return "";
		// The form is consulted only after the rank and level checks, so a Hollow of another rank
		// gets "" whatever its form.
		String form = form(player);
		if ("fishbone".equals(form))
			return "fishbone_rending_bite";
		if ("spider".equals(form))
			return "spider_venom_thread";
		return "";
	}

	/**
	 * Slots 1 to 5 map to Move1 to Move5. Other numbers, including hotbar slots 6 to 9, and null
	 * variables give "".
	 */
	static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
		if (variables == null)
			return "";
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			default -> "";
		};
	}

	static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		if (variables == null)
			return;
		// A null value is stored as "", and slot numbers outside 1 to 5 are ignored.
		String safe = value == null ? "" : value;
		switch (slot) {
			case 1 -> variables.Move1 = safe;
			case 2 -> variables.Move2 = safe;
			case 3 -> variables.Move3 = safe;
			case 4 -> variables.Move4 = safe;
			case 5 -> variables.Move5 = safe;
			default -> {
			}
		}
	}

	/**
	 * Returns the lowest matching slot, or -1 when none of the five holds the id.
	 */
	static int findAbilitySlot(BleachcraftModVariables.PlayerVariables variables, String abilityId) {
		for (int slot = 1; slot <= 5; slot++) {
			if (isAbility(getMoveSlot(variables, slot), abilityId))
				return slot;
		}
		return -1;
	}

	/**
	 * A slot counts as blank when it is null or only whitespace; -1 means all five are filled.
	 */
	static int firstBlankBasicSlot(BleachcraftModVariables.PlayerVariables variables) {
		for (int slot = 1; slot <= 5; slot++) {
			if (isBlank(getMoveSlot(variables, slot)))
				return slot;
		}
		return -1;
	}

	/**
	 * Blanks every copy except the one in protectedSlot, so a slot number outside 1 to 5 clears
	 * all copies. Returns true when at least one slot was written.
	 */
	static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables variables, String abilityId, int protectedSlot) {
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			if (slot == protectedSlot)
				continue;
			if (isAbility(getMoveSlot(variables, slot), abilityId)) {
				setMoveSlot(variables, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	static boolean clearAnyAbility(BleachcraftModVariables.PlayerVariables variables, String... abilityIds) {
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			String current = getMoveSlot(variables, slot);
			// The break stops after the first matching id, so each slot is cleared at most once;
			// with no ids given, nothing changes.
			for (String abilityId : abilityIds) {
				if (isAbility(current, abilityId)) {
					setMoveSlot(variables, slot, "");
					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * Returns true as soon as any listed id matches after normalization; an empty list gives
	 * false.
	 */
	static boolean isAnyAbility(String value, String... abilityIds) {
		for (String abilityId : abilityIds) {
			if (isAbility(value, abilityId))
				return true;
		}
		return false;
	}

	static boolean isAbility(String value, String abilityId) {
		// Both sides are normalized, so null and "" are equal, and case, quotes and a namespace
		// prefix are ignored.
		return normalize(abilityId).equals(normalize(value));
	}

	static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	static String normalize(String raw) {
		if (raw == null)
			return "";
		// Removes double quotes, trims and lowercases, then cuts everything up to the first colon
		// unless that colon is the last character, and finally swaps spaces for underscores. For
		// example, Mod:Venom Thread becomes venom thread and then venom_thread, while abc: keeps
		// its colon.
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1)
			value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		// A squared horizontal length under 0.000001 means the player looks nearly straight up or
		// down, so +Z is returned instead of normalizing a near-zero vector.
		return flat.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
	}

	static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		return look.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		// When player and target overlap horizontally, the flattened look is used instead; if that
		// is also near zero, the direction falls back to +Z.
		if (away.lengthSqr() < 0.000001) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0, look.z);
		}
		return away.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
	}

	static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		// The predicate accepts every entity, so HollowAbilityAim.pick alone decides the target
		// within the given distance and radius.
		return HollowAbilityAim.pick(player, maxDist, radius, entity -> true);
	}

	static void clearMobNavigation(LivingEntity target) {
		// Stopping the current path keeps a mob from walking straight back against the knockback
		// or hitstun just applied.
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
		// The request carries the source tag and the player as debug caster; CombatControlService
		// decides how the hitstun is applied.
		CombatControlService.apply(player, target,
				CombatControlRequest.hitstun(ticks).source(source).debugCaster(player).build());
	}

	static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double vertical) {
		Vec3 direction = horizontalAway(player, target);
		Vec3 motion = target.getDeltaMovement();
		// Horizontal velocity is replaced, while vertical keeps the larger of the current vertical
		// speed and the requested lift. hurtMarked flags the entity so the new motion is sent to
		// clients.
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int steps, double spread, double speed) {
		if (level == null || particle == null || start == null || end == null || steps <= 0)
			return;
		// The loop includes both ends, so steps + 1 particles are sent; steps = 2 gives points at
		// t = 0, 0.5 and 1.
		for (int i = 0; i <= steps; i++) {
			double t = steps == 0 ? 0.0 : (double) i / steps;
			Vec3 point = start.lerp(end, t);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}
}
