/*
 * Static helpers shared by the Menos evolution abilities. They read, write and de-duplicate
 * ability ids in a player's eight move slots (Move1 to Move8). Ids are compared only after
 * normalize, so spelling variants of one id count as equal. The rest turn the player's view and
 * position into safe unit directions and apply hits, hitstun, knockback and particle lines to a
 * chosen target. Direction helpers never return a zero vector: they fall back to +Z when no usable
 * direction exists.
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

	public static BleachcraftModVariables.PlayerVariables variables(ServerPlayer serverPlayer) {
		return serverPlayer == null ? null : BleachcraftModVariables.get(serverPlayer);
	}

	/**
	 * Slots 1 to 8 map to Move1 to Move8. Null vars or any other slot number give an empty string,
	 * so callers can treat such a slot as free.
	 */
	public static String getMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot) {
		if (vars == null)
			return "";
		return switch (slot) {
			case 1 -> vars.Move1;
			case 2 -> vars.Move2;
			case 3 -> vars.Move3;
			case 4 -> vars.Move4;
			case 5 -> vars.Move5;
			case 6 -> vars.Move6;
			case 7 -> vars.Move7;
			case 8 -> vars.Move8;
			default -> "";
		};
	}

	/**
	 * A null id is stored as an empty string, which clears the slot. A slot number outside 1 to 8
	 * changes nothing.
	 */
	public static void setMoveSlot(BleachcraftModVariables.PlayerVariables vars, int slot, String abilityId) {
		if (vars == null)
			return;
		String value = abilityId == null ? "" : abilityId;
		switch (slot) {
			case 1 -> vars.Move1 = value;
			case 2 -> vars.Move2 = value;
			case 3 -> vars.Move3 = value;
			case 4 -> vars.Move4 = value;
			case 5 -> vars.Move5 = value;
			case 6 -> vars.Move6 = value;
			case 7 -> vars.Move7 = value;
			case 8 -> vars.Move8 = value;
			default -> {
			}
		}
	}

	/**
	 * Clears every other slot whose id normalizes to the same value as keepId and reports whether
	 * any slot changed. For example, with keepSlot 3 and the same id in slots 3 and 6, only slot 6
	 * is emptied.
	 */
	public static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables vars, String keepId, int keepSlot) {
		boolean changed = false;
		for (int slot = 1; slot <= 8; slot++) {
			if (slot == keepSlot)
				continue;
			if (isAbility(getMoveSlot(vars, slot), keepId)) {
				setMoveSlot(vars, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Empties each slot whose stored id MenosEvolutionAbility.isAbilityId accepts, and returns
	 * true if at least one slot was cleared.
	 */
	public static boolean clearKnownMenosAbilities(BleachcraftModVariables.PlayerVariables vars) {
		boolean changed = false;
		for (int slot = 1; slot <= 8; slot++) {
			if (MenosEvolutionAbility.isAbilityId(getMoveSlot(vars, slot))) {
				setMoveSlot(vars, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Both sides go through normalize, so quotes, case, a namespace prefix and spaces do not
	 * affect the match.
	 */
	public static boolean isAbility(String sequenceId, String abilityId) {
		return normalize(abilityId).equals(normalize(sequenceId));
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Example: "\"Foo:Bar Baz\"" loses its quotes and is lowercased to "foo:bar baz". The text
	 * after the first colon, "bar baz", is kept, and spaces become underscores, giving "bar_baz".
	 * A colon that is the last character is left in place.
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
	 * Drops the vertical part of the look vector. Looking straight up or down leaves an almost
	 * zero horizontal part, so the method returns +Z instead of normalizing it.
	 */
	public static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		if (flat.lengthSqr() < 1.0e-6)
			return new Vec3(0.0, 0.0, 1.0);
		return flat.normalize();
	}

	public static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		if (look.lengthSqr() < 1.0e-6)
			return new Vec3(0.0, 0.0, 1.0);
		return look.normalize();
	}

	/**
	 * Uses the horizontal direction from player to target. When both stand at the same x and z, it
	 * falls back to the player's flattened look, then to +Z.
	 */
	public static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		if (away.lengthSqr() < 1.0e-6) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0, look.z);
		}
		if (away.lengthSqr() < 1.0e-6)
			return new Vec3(0.0, 0.0, 1.0);
		return away.normalize();
	}

	public static LivingEntity raypickTargetForward(ServerPlayer player, double range, double inflate) {
		return HollowAbilityAim.pick(player, range, inflate, entity -> isValidTarget(player, entity));
	}

	/**
	 * Returns false without dealing damage for any null argument or a non-positive amount.
	 * Otherwise it returns hurtServer's result with a player-attack damage source.
	 */
	public static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float amount) {
		if (level == null || player == null || target == null || amount <= 0.0F)
			return false;
		return target.hurtServer(level, player.damageSources().playerAttack(player), amount);
	}

	public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
		return TargetAssistService.isHostileTarget(player, target);
	}

	public static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String sourceId) {
		CombatControlService.apply(player, target,
				CombatControlRequest.hitstun(ticks).source(sourceId).debugCaster(player).build());
	}

	/**
	 * Horizontal velocity is replaced outright, while vertical velocity becomes the larger of the
	 * current and the given value. With motion.y -0.3 and upward 0.4 the target gets 0.4; with
	 * motion.y 0.6 it keeps 0.6.
	 */
	public static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double upward) {
		Vec3 away = horizontalAway(player, target);
		Vec3 motion = target.getDeltaMovement();
		target.setDeltaMovement(away.x * horizontal, Math.max(motion.y, upward), away.z * horizontal);
		// Flags the entity so the new velocity reaches clients, then stops any mob path that would
		// steer it back.
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	public static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	/**
	 * Emits segments + 1 points, with both ends included. With segments 4, p takes the values 0,
	 * 0.25, 0.5, 0.75 and 1, and each point gets one particle. A non-positive segment count sends
	 * nothing, which also avoids dividing by zero.
	 */
	public static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end,
			int segments, double spread, double speed) {
		if (level == null || particle == null || start == null || end == null || segments <= 0)
			return;
		for (int i = 0; i <= segments; i++) {
			double p = (double) i / (double) segments;
			Vec3 point = start.lerp(end, p);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}
}
