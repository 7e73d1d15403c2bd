/*
 * Shared helpers for Adjuchas evolution abilities. They read move slots, normalize ability ids,
 * build look and side vectors, pick targets along a ray or beam, check block collisions, settle
 * points onto the ground, deal damage with finish credit, apply crowd control and knockback, and
 * draw particle lines. Most vector helpers fall back to +Z (0, 0, 1) when a vector is null or
 * shorter than 0.001, so callers get a usable unit direction. Target selection filters candidates
 * through the hostile-target check, then measures each one against the ray or segment by
 * projecting its center onto it.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AdjuchasEvolutionAbilitySupport {
	private AdjuchasEvolutionAbilitySupport() {
	}

	public static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	/**
	 * Only slots 1 to 5 map to stored moves; any other slot, like null variables, gives an empty
	 * string.
	 */
	public static String getMoveSlot(BleachcraftModVariables.PlayerVariables variables, int slot) {
		if (variables == null) return "";
		return switch (slot) {
			case 1 -> variables.Move1;
			case 2 -> variables.Move2;
			case 3 -> variables.Move3;
			case 4 -> variables.Move4;
			case 5 -> variables.Move5;
			default -> "";
		};
	}

	/**
	 * Strips quotes, trims, lowercases, drops everything up to the first colon when text follows
	 * it, and turns spaces into underscores. For example, "Mod:Big Move" becomes big_move, while a
	 * trailing colon as in abc: is kept.
	 */
	public static String normalize(String raw) {
		if (raw == null) return "";
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1) value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	public static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player == null ? Vec3.ZERO : player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0D, look.z);
		return flat.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize();
	}

	public static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player == null ? Vec3.ZERO : player.getLookAngle();
		return look.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
	}

	/**
	 * Crosses forward with world up, switching to +Z as up when the look is within about 23
	 * degrees of vertical so that the product does not vanish; forward (0, 0, 1) gives (−1, 0, 0).
	 */
	public static Vec3 rightVector(Vec3 look) {
		Vec3 forward = safeNormalize(look);
		Vec3 up = Math.abs(forward.y) > 0.92D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
		Vec3 right = forward.cross(up);
		return right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
	}

	public static Vec3 safeNormalize(Vec3 value) {
		return value == null || value.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : value.normalize();
	}

	/**
	 * Points horizontally from the given point toward the target. If that vector has zero length,
	 * the flattened fallback is used, and +Z if that is also zero.
	 */
	public static Vec3 horizontalAway(Vec3 from, LivingEntity target, Vec3 fallback) {
		Vec3 away = target == null || from == null ? Vec3.ZERO : target.position().subtract(from);
		away = new Vec3(away.x, 0.0D, away.z);
		if (away.lengthSqr() < 1.0E-6D) {
			Vec3 safe = fallback == null ? new Vec3(0.0D, 0.0D, 1.0D) : fallback;
			away = new Vec3(safe.x, 0.0D, safe.z);
		}
		return away.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : away.normalize();
	}

	public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
		return TargetAssistService.isHostileTarget(player, target);
	}

	/**
	 * Returns the valid target whose center projects nearest the eye along the look ray. A
	 * candidate is dropped if it lies behind the eye or past maxDist, sits farther from the ray
	 * than radius plus 0.45 of its width (radius 0.5 and width 0.6 allow 0.77), or is out of
	 * sight. Multipart entities use the clipped hit point and a block visibility test instead of
	 * their body center and line of sight.
	 */
	public static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return null;
		Vec3 start = player.getEyePosition(1.0F);
		Vec3 look = aimLook(player);
		Vec3 end = start.add(look.scale(maxDist));
		AABB sweep = new AABB(start, end).inflate(radius, radius, radius);
		List<LivingEntity> entities = CombatGeometry.livingEntities(level, player, sweep, target -> isValidTarget(player, target));
		LivingEntity best = null;
		double bestT = Double.MAX_VALUE;
		for (LivingEntity entity : entities) {
			Vec3 center = CombatGeometry.multipart(entity)
				? CombatGeometry.clip(entity, start, end, radius).orElse(null)
				: targetCenter(entity);
			if (center == null) continue;
			double t = center.subtract(start).dot(look);
			if (t < 0.0D || t > maxDist) continue;
			Vec3 closest = start.add(look.scale(t));
			double allowed = radius + entity.getBbWidth() * 0.45D;
			if (center.distanceToSqr(closest) > allowed * allowed) continue;
			if (CombatGeometry.multipart(entity) ? !CombatGeometry.visible(level, player, start, center) : !player.hasLineOfSight(entity)) continue;
			if (t < bestT) {
				bestT = t;
				best = entity;
			}
		}
		return best;
	}

	/**
	 * Collects every valid target touching the segment, nearest to the player first. The beam
	 * radius is at least 0.25, the tolerance adds 0.58 of the target's width, and the search box
	 * gets one extra block of padding. Null arguments or a segment shorter than 0.01 give an empty
	 * list, and a target hidden behind a collider block as seen from start is skipped.
	 */
	public static List<LivingEntity> beamTargets(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double radius) {
		List<LivingEntity> targets = new ArrayList<>();
		if (level == null || player == null || start == null || end == null) return targets;
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		if (length < 0.01D) return targets;
		Vec3 direction = segment.normalize();
		double beamRadius = Math.max(0.25D, radius);
		AABB box = new AABB(
			Math.min(start.x, end.x),
			Math.min(start.y, end.y),
			Math.min(start.z, end.z),
			Math.max(start.x, end.x),
			Math.max(start.y, end.y),
			Math.max(start.z, end.z)).inflate(beamRadius + 1.0D);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, target -> isValidTarget(player, target))) {
			Vec3 center = CombatGeometry.multipart(target)
				? CombatGeometry.clip(target, start, end, beamRadius).orElse(null)
				: targetCenter(target);
			if (center == null) continue;
			double along = center.subtract(start).dot(direction);
			if (along < 0.0D || along > length) continue;
			Vec3 closest = start.add(direction.scale(along));
			double allowed = beamRadius + target.getBbWidth() * 0.58D;
			if (center.distanceToSqr(closest) > allowed * allowed) continue;
			if (blocked(level, player, start, center)) continue;
			targets.add(target);
		}
		targets.sort(Comparator.comparingDouble(other -> CombatGeometry.distanceToSqr(other, player)));
		return targets;
	}

	/**
	 * Stops at the first collider block along the path; fluids never stop it.
	 */
	public static Vec3 blockAwareEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 direction, double range) {
		Vec3 end = start.add(safeNormalize(direction).scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	public static boolean blocked(ServerLevel level, Entity source, Vec3 start, Vec3 end) {
		// Missing points count as blocked, so beamTargets skips such a target.
		if (level == null || start == null || end == null) return true;
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
		return blockHit.getType() != HitResult.Type.MISS;
	}

	public static Vec3 targetCenter(LivingEntity target) {
		return target == null ? Vec3.ZERO : target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	/**
	 * Settles a point onto the floor below it. Starting 0.35 above the point, it climbs at most 6
	 * blocks out of solid blocks, then drops at most 32 until the block beneath blocks motion. A
	 * desired y of 64.0 over a solid block at 62 starts at 64, falls to 63 and returns 63.03.
	 */
	public static Vec3 grounded(ServerLevel level, Vec3 desired) {
		if (level == null || desired == null) return desired == null ? Vec3.ZERO : desired;
		BlockPos.MutableBlockPos pos = BlockPos.containing(desired.x, desired.y + 0.35D, desired.z).mutable();
		for (int i = 0; i < 6 && level.getBlockState(pos).blocksMotion(); i++) {
			pos.move(0, 1, 0);
		}
		for (int i = 0; i < 32 && !level.getBlockState(pos.below()).blocksMotion(); i++) {
			pos.move(0, -1, 0);
		}
		return new Vec3(desired.x, pos.getY() + 0.03D, desired.z);
	}

	/**
	 * Finish credit is recorded before the damage, and if the hit does not land, the credit just
	 * given is withdrawn. Zero or negative damage returns false and records nothing.
	 */
	public static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage, String abilityId) {
		if (level == null || player == null || target == null || damage <= 0.0F) return false;
		boolean credited = AdjuchasEvolutionService.recordAbilityHit(player, target, abilityId);
		boolean damaged = target.hurtServer(level, player.damageSources().playerAttack(player), damage);
		if (!damaged && credited) AdjuchasEvolutionService.clearAbilityFinishCredit(player, target);
		return damaged;
	}

	public static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
		CombatControlService.apply(player, target, CombatControlRequest.hitstun(ticks)
			.source(source)
			.debugCaster(player)
			.build());
	}

	public static void applySoftCc(ServerPlayer player, LivingEntity target, int ticks, boolean lockMovement, String source) {
		CombatControlService.apply(player, target, CombatControlRequest.softCc(ticks)
			.lockMovement(lockMovement)
			.source(source)
			.debugCaster(player)
			.build());
	}

	public static void pushAwayFrom(ServerPlayer player, LivingEntity target, Vec3 point, double horizontal, double vertical) {
		if (player == null || target == null) return;
		Vec3 direction = horizontalAway(point, target, flatLook(player));
		Vec3 motion = target.getDeltaMovement();
		// Horizontal speed is replaced outright, while vertical speed keeps the larger of the
		// current and requested values, so an upward motion is never cut.
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		// hurtMarked makes the server send the new velocity to clients, and stopping mob
		// navigation keeps pathing from overriding the push.
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	public static void pullToward(ServerPlayer player, LivingEntity target, Vec3 point, double horizontal, double vertical) {
		if (target == null || point == null) return;
		Vec3 direction = point.subtract(target.position());
		direction = new Vec3(direction.x, 0.0D, direction.z);
		// A target already at the point horizontally is pulled along the player's flat look
		// instead.
		if (direction.lengthSqr() < 1.0E-6D) direction = flatLook(player);
		direction = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
		Vec3 motion = target.getDeltaMovement();
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	public static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob) mob.getNavigation().stop();
	}

	public static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int steps, double spread, double speed) {
		if (level == null || particle == null || start == null || end == null || steps <= 0) return;
		// Emits steps + 1 particles, including both ends; steps 4 places them at t = 0, 0.25, 0.5,
		// 0.75 and 1.
		for (int i = 0; i <= steps; i++) {
			double t = (double) i / (double) steps;
			Vec3 point = start.lerp(end, t);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}
}
