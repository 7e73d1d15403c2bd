/*
 * Static helpers shared by the Beast Hollow abilities. They read a player's stored variables,
 * appearance and evolution attachment, and decide whether the player is a Hollow at rank index 1
 * with a valid beast form. Move-slot helpers read and write the five string fields Move1 to Move5,
 * compare ids through a shared normalize step, and blank out duplicates or known signature moves,
 * reporting whether anything changed. Geometry helpers turn look angles and positions into unit
 * vectors with a fixed +Z fallback. The combat helpers feed those vectors into knockback, damage,
 * hitstun and particle lines.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only package-private static members and cannot be instantiated.
 */
final class BeastHollowAbilitySupport {
	private BeastHollowAbilitySupport() {
	}

	static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	static AppearanceVariables appearance(ServerPlayer player) {
		return player == null ? null : AppearanceVariables.get(player);
	}

	static BeastEvolutionProgress progress(ServerPlayer player) {
		return player == null ? null : player.getData(BleachAttachments.BEAST_EVOLUTION);
	}

	static boolean isBeastHollow(ServerPlayer player) {
		return isBeastHollow(variables(player));
	}

	/**
	 * Race is compared after normalize, so "Hollow" counts as well as "hollow". The stored rank
	 * string is mapped through migrateRank before its index is looked up.
	 */
	static boolean isBeastHollow(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null || !"hollow".equals(normalize(variables.Race)))
			return false;
		return RankData.getRankIndex("hollow", RankData.migrateRank("hollow", variables.Rank)) == 1;
	}

	static String form(ServerPlayer player) {
		AppearanceVariables appearance = appearance(player);
		return validBeastForm(appearance == null ? "" : appearance.HollowFormType);
	}

	static String progressVariant(ServerPlayer player) {
		BeastEvolutionProgress progress = progress(player);
		return validBeastForm(progress == null ? "" : progress.variant);
	}

	/**
	 * Any form that HollowFormTypes.isBeast rejects collapses to "", including the empty input
	 * used when appearance or progress data is missing, so callers test for the empty string
	 * rather than null.
	 */
	static String validBeastForm(String raw) {
		String normalized = HollowFormTypes.normalize(raw);
		return HollowFormTypes.isBeast(normalized) ? normalized : "";
	}

	static String normalize(String raw) {
		if (raw == null)
			return "";
		// Removes double quotes, trims and lowercases, then cuts everything up to the first colon
		// unless that colon is the last character, and finally turns spaces into underscores. For
		// example, Mod:Web Snare becomes web snare after the cut and then web_snare, while abc:
		// keeps its colon.
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1)
			value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	/**
	 * Slots 1 to 5 map onto Move1 to Move5; any other slot number, or null variables, yields "".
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

	static boolean isAbility(String value, String abilityId) {
		// Both sides go through normalize, so differently cased, quoted or namespaced spellings of
		// the same id match, and null equals "".
		return normalize(abilityId).equals(normalize(value));
	}

	static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables variables, String abilityId, int protectedSlot) {
		boolean changed = false;
		// Every copy outside protectedSlot is blanked, so passing a slot outside 1 to 5 clears all
		// copies. The result is true if at least one slot was written.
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

	static boolean clearKnownBeastAbilities(BleachcraftModVariables.PlayerVariables variables) {
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			// Blanks each slot whose id BeastHollowSignatureAbility.isAbilityId accepts and
			// reports whether any slot changed.
			if (BeastHollowSignatureAbility.isAbilityId(getMoveSlot(variables, slot))) {
				setMoveSlot(variables, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		// A squared length under 0.000001, meaning a length under 0.001, means the player looks
		// almost straight up or down. In that case +Z is returned instead of normalizing a
		// near-zero vector.
		return flat.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
	}

	static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		return look.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		// When player and target coincide horizontally, the player's flattened look is used
		// instead; if that is also near zero, the result falls back to +Z.
		if (away.lengthSqr() < 0.000001) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0, look.z);
		}
		return away.lengthSqr() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
	}

	static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		// The predicate accepts every entity, so the choice rests only on HollowAbilityAim.pick
		// with the given distance and radius.
		return HollowAbilityAim.pick(player, maxDist, radius, entity -> true);
	}

	static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
		// Returns false without hurting when any argument is null; otherwise it returns what
		// hurtServer reports for a player-attack damage source.
		return level != null && player != null && target != null
				&& target.hurtServer(level, player.damageSources().playerAttack(player), damage);
	}

	static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
		CombatControlService.apply(player, target,
				CombatControlRequest.hitstun(ticks).source(source).debugCaster(player).build());
	}

	static void pushAway(ServerPlayer player, LivingEntity target, double horizontal, double vertical) {
		Vec3 direction = horizontalAway(player, target);
		Vec3 motion = target.getDeltaMovement();
		// Horizontal velocity is replaced outright, while vertical keeps the larger of the current
		// vertical speed and the requested lift. hurtMarked flags the entity so the new motion is
		// sent to clients, and stopping mob navigation keeps pathfinding from steering the target
		// straight back.
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int steps, double spread, double speed) {
		if (level == null || particle == null || start == null || end == null || steps <= 0)
			return;
		// The loop includes both ends, so steps + 1 particles are sent; steps = 4 gives t = 0,
		// 0.25, 0.5, 0.75 and 1.
		for (int i = 0; i <= steps; i++) {
			double t = (double) i / steps;
			Vec3 point = start.lerp(end, t);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}

}
