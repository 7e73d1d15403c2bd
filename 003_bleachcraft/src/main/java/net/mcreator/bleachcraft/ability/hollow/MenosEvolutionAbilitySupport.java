/*
 * Shared helpers for Menos evolution abilities. They read and write the five move slots on a
 * player's stored variables, compare ability ids in normalized form, build aim directions, pick
 * hostile targets, and apply damage, hitstun, knockback and particle lines. The slot helpers all
 * go through getMoveSlot and setMoveSlot, so null variables or out-of-range slots are ignored
 * instead of throwing.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class MenosEvolutionAbilitySupport {

	private MenosEvolutionAbilitySupport() {
	}

	public static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	/**
	 * Slots are numbered 1 to 5; any other number, or null variables, reads as an empty string.
	 */
	public static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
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

	public static void setMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot, String value) {
		if (variables == null)
			return;
		// Null is stored as an empty string, so slot fields never receive null through this path.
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
	 * Empties every slot other than protectedSlot whose id matches abilityId after normalizing; a
	 * number outside 1 to 5 leaves no slot protected. Returns whether any slot was cleared.
	 */
	public static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables variables, String abilityId, int protectedSlot) {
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

	public static boolean clearKnownMenosAbilities(BleachcraftModVariables.PlayerVariables variables) {
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			String current = getMoveSlot(variables, slot);
			// MenosEvolutionAbility.isAbilityId decides which ids count, so every slot holding one
			// of them is emptied.
			if (MenosEvolutionAbility.isAbilityId(current)) {
				setMoveSlot(variables, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	public static boolean isAbility(String value, String abilityId) {
		return normalize(abilityId).equals(normalize(value));
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Strips double quotes, trims, lowercases with the root locale, drops a namespace before the
	 * first colon when text follows it, and turns spaces into underscores. A quoted "Mod:Cero
	 * Blast" becomes cero_blast, while a trailing colon is kept.
	 */
	public static String normalize(String raw) {
		if (raw == null)
			return "";
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1)
			value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	/**
	 * Drops the vertical part of the look; looking straight up or down leaves nearly zero length,
	 * so +Z is used instead of normalizing a zero vector.
	 */
	public static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
	}

	public static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		return look.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : look.normalize();
	}

	public static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		if (away.lengthSqr() < 1.0E-6) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0, look.z);
		}
		return away.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : away.normalize();
	}

	public static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		// Unlike the Lost Soul punches, which accept any entity, this pick only returns targets
		// that TargetAssistService treats as hostile.
		return HollowAbilityAim.pick(player, maxDist, radius, e -> isValidTarget(player, e));
	}

	public static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
		// Zero or negative damage, or any null argument, returns false without calling hurtServer.
		return level != null && player != null && target != null && damage > 0.0F
				&& target.hurtServer(level, player.damageSources().playerAttack(player), damage);
	}

	public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
		return TargetAssistService.isHostileTarget(player, target);
	}

	public static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
		CombatControlService.apply(player, target,
				CombatControlRequest.hitstun(ticks).source(source).debugCaster(player).build());
	}

	public static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double vertical) {
		Vec3 direction = horizontalAway(player, target);
		Vec3 motion = target.getDeltaMovement();
		// Horizontal speed is replaced, while vertical speed takes the larger of the current
		// motion and the given lift, so a rising target is not pulled down.
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	public static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	public static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end,
			int steps, double spread, double speed) {
		if (level == null || particle == null || start == null || end == null || steps <= 0)
			return;
		// Uses steps + 1 points with both ends included: steps 4 gives t = 0, 0.25, 0.5, 0.75 and
		// 1.
		for (int i = 0; i <= steps; i++) {
			double t = i / (double) steps;
			Vec3 point = start.lerp(end, t);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}
}
