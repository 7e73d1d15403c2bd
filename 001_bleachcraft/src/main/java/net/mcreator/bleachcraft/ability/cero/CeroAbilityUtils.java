/*
 * Shared helpers for the Cero abilities: player-variable lookup, Reiatsu spending that reports
 * failure on the action bar, muzzle points placed around the eye along the look direction, and
 * crowd-control wrappers. It also holds a beam trace that stops at the first block or living
 * target, radial damage with falloff, and particle and sound effects. The direction helpers
 * replace near-zero vectors with fixed unit vectors before normalizing, so a degenerate look angle
 * still yields a usable direction. trace and damageAround both filter candidates through canDamage
 * and aim at the same body point, 55% of hitbox height, for ordinary entities.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CeroAbilityUtils {
	private CeroAbilityUtils() {
	}

	static BleachcraftModVariables.PlayerVariables vars(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	static boolean isVizard(ServerPlayer player) {
		return CeroSkills.isVizard(vars(player));
	}

	static boolean isVizardMaskActive(ServerPlayer player) {
		return VizardSystem.isMaskActive(player, vars(player));
	}

	/**
	 * Returns false and shows the failure message when AbilityUtils.spendRei refuses the cost.
	 */
	static boolean spendRei(ServerPlayer player, double cost, String failureMessage) {
		if (AbilityUtils.spendRei(player, cost)) {
			return true;
		}
		sendActionBar(player, failureMessage);
		return false;
	}

	static int reiatsuColor(ServerPlayer player) {
		return CeroVfx.reiatsuColor(player);
	}

	/**
	 * A null player or a near-zero look vector falls back to +Z, so the callers below always get a
	 * unit vector.
	 */
	static Vec3 look(ServerPlayer player) {
		Vec3 look = player == null ? new Vec3(0.0, 0.0, 1.0) : player.getLookAngle();
		return look.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	static Vec3 eyeOrigin(ServerPlayer player) {
		Vec3 direction = look(player);
		return player.getEyePosition(1.0F).add(direction.scale(0.36)).add(0.0, 0.02, 0.0);
	}

	/**
	 * A negative side shifts 0.44 along the negated right vector; zero or positive shifts along
	 * +right.
	 */
	static Vec3 miradaSideOrigin(ServerPlayer player, int side) {
		Vec3 direction = look(player);
		Vec3 right = rightVector(direction);
		double sign = side < 0 ? -1.0 : 1.0;
		return player.getEyePosition(1.0F).add(direction.scale(0.16)).add(right.scale(0.44 * sign)).add(0.0, -0.03, 0.0);
	}

	static Vec3 mouthOrigin(ServerPlayer player) {
		Vec3 direction = look(player);
		return player.getEyePosition(1.0F).add(direction.scale(0.56)).add(0.0, -0.18, 0.0);
	}

	static Vec3 fingerOrigin(ServerPlayer player) {
		Vec3 direction = look(player);
		Vec3 right = rightVector(direction);
		return player.getEyePosition(1.0F).add(direction.scale(0.74)).add(right.scale(0.30)).add(0.0, -0.42, 0.0);
	}

	/**
	 * Flattens forward to the horizontal plane before crossing with up, so pitch never tilts the
	 * result. If forward is +Z, or the player looks straight up or down, the result is (-1,0,0).
	 */
	static Vec3 rightVector(Vec3 forward) {
		Vec3 flat = new Vec3(forward.x, 0.0, forward.z);
		if (flat.lengthSqr() < 1.0E-6) {
			flat = new Vec3(0.0, 0.0, 1.0);
		} else {
			flat = flat.normalize();
		}
		Vec3 right = flat.cross(new Vec3(0.0, 1.0, 0.0));
		return right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
	}

	/**
	 * A soft crowd-control that locks abilities and movement and zeroes motion for the given
	 * ticks, tagged with the source.
	 */
	static void rootAndSilence(ServerPlayer player, int ticks, String source) {
		CombatControlService.apply(player, CombatControlRequest.softCc(ticks)
				.lockAbilities(true)
				.lockMovement(true)
				.zeroMotion(true)
				.source(source)
				.build());
	}

	static void lockAbilities(ServerPlayer player, int ticks) {
		CombatControlService.lockAbilities(player, ticks);
	}

	/**
	 * The reach starts at range, then a block hit shortens it to the block distance. Each
	 * candidate is projected onto the segment, and a candidate is accepted only if it is within
	 * that reach and close enough sideways. An accepted target becomes the new reach, so the final
	 * target is the nearest along the beam, and ties keep the first.
	 */
	static LineTrace trace(ServerLevel level, ServerPlayer caster, Vec3 start, Vec3 direction, double range, double entityRadius) {
		Vec3 dir = direction.lengthSqr() < 1.0E-6 ? look(caster) : direction.normalize();
		Vec3 end = start.add(dir.scale(range));
		double nearest = range;
		Vec3 impact = end;
		LivingEntity direct = null;

		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		if (blockHit.getType() != HitResult.Type.MISS) {
			nearest = start.distanceTo(blockHit.getLocation());
			impact = blockHit.getLocation();
		}

		// Inflating by entityRadius + 1 keeps entities whose centers lie beside the segment inside
		// the search box.
		AABB box = new AABB(
				Math.min(start.x, end.x),
				Math.min(start.y, end.y),
				Math.min(start.z, end.z),
				Math.max(start.x, end.x),
				Math.max(start.y, end.y),
				Math.max(start.z, end.z)).inflate(entityRadius + 1.0);
		List<LivingEntity> targets = CombatGeometry.livingEntities(level, caster, box, candidate -> canDamage(caster, candidate));
		for (LivingEntity target : targets) {
			// Multipart entities use a clip against their parts; when the clip misses, the entity
			// is skipped.
			Vec3 center = CombatGeometry.multipart(target)
					? CombatGeometry.clip(target, start, end, entityRadius).orElse(null)
					: targetCenter(target);
			if (center == null) {
				continue;
			}
			Vec3 closest = closestPointOnSegment(center, start, end);
			double along = start.distanceTo(closest);
			if (along > nearest) {
				continue;
			}
			// For example, entityRadius 0.5 and width 0.6 allow 0.5 + 0.348 = 0.848 blocks of
			// sideways distance.
			double allowed = entityRadius + target.getBbWidth() * 0.58;
			if (center.distanceTo(closest) <= allowed) {
				nearest = along;
				impact = closest;
				direct = target;
			}
		}

		// The impact is the closest target point, else the block hit, else the segment end;
		// directTarget is null when no entity qualified.
		return new LineTrace(impact, direct);
	}

	/**
	 * The search box is squashed to 65% height vertically. Hits counts only targets whose
	 * hurtServer call succeeded.
	 */
	static int damageAround(ServerLevel level, ServerPlayer caster, Vec3 center, double radius, LivingEntity exclude, float maxDamage) {
		AABB box = new AABB(center, center).inflate(radius, radius * 0.65, radius);
		int hits = 0;
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, box, entity -> entity != exclude && canDamage(caster, entity))) {
			Vec3 targetCenter = CombatGeometry.multipart(target)
					? CombatGeometry.closestPoint(target, center)
					: targetCenter(target);
			double distance = targetCenter.distanceTo(center);
			// Ordinary entities get half their width as slack; multipart entities already measure
			// to their nearest point.
			if (distance > radius + (CombatGeometry.multipart(target) ? 0.0 : target.getBbWidth() * 0.5)) {
				continue;
			}
			// Damage scales linearly to 40% at the radius and is floored at 35%. For example,
			// radius 4 and distance 2 give 0.7. Math.max(0.1, radius) avoids dividing by zero.
			float falloff = (float) Math.max(0.35, 1.0 - (distance / Math.max(0.1, radius)) * 0.6);
			if (target.hurtServer(level, caster.damageSources().playerAttack(caster), maxDamage * falloff)) {
				target.hurtMarked = true;
				hits++;
			}
		}
		return hits;
	}

	static boolean canDamage(ServerPlayer caster, LivingEntity target) {
		return caster != null
				&& target != null
				&& target.isAlive()
				&& !target.isSpectator()
				&& !ExplodeUtils.isSameTeamOrSelf(caster, target);
	}

	static void spawnBurst(ServerLevel level, Vec3 pos, double radius, int count) {
		level.sendParticles(BleachParticleTypes.REISHI_IMPACT, pos.x, pos.y, pos.z, Math.max(1, count / 3),
				radius * 0.22, radius * 0.16, radius * 0.22, 0.0);
		level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, pos.x, pos.y + 0.08, pos.z, count,
				radius * 0.42, radius * 0.22, radius * 0.42, 0.04);
		level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), pos.x, pos.y, pos.z,
				1, 0.0, 0.0, 0.0, 0.0);
	}

	/**
	 * Points are spaced evenly from start to end inclusive, with at least 2 points. For example,
	 * steps 5 gives t = 0, 0.25, 0.5, 0.75, 1, and END_ROD particles appear on even indices only.
	 */
	static void spawnLineParticles(ServerLevel level, Vec3 start, Vec3 end, int steps, double spread) {
		Vec3 delta = end.subtract(start);
		int count = Math.max(2, steps);
		for (int i = 0; i < count; i++) {
			double t = count == 1 ? 0.0 : (double) i / (double) (count - 1);
			Vec3 point = start.add(delta.scale(t));
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, point.x, point.y, point.z, 1,
					spread, spread, spread, 0.0);
			if ((i & 1) == 0) {
				level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 1,
						spread * 0.35, spread * 0.35, spread * 0.35, 0.0);
			}
		}
	}

	/**
	 * Uses the mod's Cero sound when it is bound, else a pitched-down vanilla beacon sound. The
	 * null player argument sends the sound to everyone nearby, the caster included.
	 */
	static void playCeroCharge(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		if (BleachSounds.CERO_BASIC.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.CERO_BASIC.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.55f);
		}
	}

	static void playCeroFire(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		if (BleachSounds.CERO_SHORT.isBound()) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.CERO_SHORT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
		} else {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.9f, 0.75f);
		}
	}

	static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	private static Vec3 targetCenter(LivingEntity target) {
		return target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
	}

	/**
	 * Clamps the projection to the segment, so points beyond either end map to that endpoint. A
	 * near-zero segment returns start.
	 */
	private static Vec3 closestPointOnSegment(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSq = segment.lengthSqr();
		if (lengthSq < 1.0E-6) {
			return start;
		}
		double t = point.subtract(start).dot(segment) / lengthSq;
		t = Math.max(0.0, Math.min(1.0, t));
		return start.add(segment.scale(t));
	}

	record LineTrace(Vec3 impact, LivingEntity directTarget) {
	}
}
