/*
 * Static helpers shared by Adjuchas hollow abilities: move-slot lookup and id normalizing,
 * direction vectors with +Z fallbacks, hostile-target picking and beam hit collection, block-aware
 * ray ends and ground snapping, damage with evolution-credit bookkeeping, crowd-control requests,
 * knockback or pull, and particle lines. The helpers keep no state; they defend against null or
 * near-zero inputs by returning empty results, false or a default direction. The beam and aim
 * helpers build on each other: assistedLook uses raypickTargetForward, and beamTargets uses
 * isValidTarget and blocked.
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
	 * Only slots 1 to 5 map to moves; any other slot or missing variables yields an empty string.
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

	/**
	 * Strips quotes, trims, lowercases, drops any namespace before the first colon and turns
	 * spaces into underscores, e.g. "\"Mod:Cero Blast\"" becomes "cero_blast"; a trailing colon
	 * such as "abc:" is kept.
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
	 * Looking straight up or down leaves no horizontal part, so +Z is returned.
	 */
	public static Vec3 flatLook(ServerPlayer player) {
		Vec3 look = player == null ? Vec3.ZERO : player.getLookAngle();
		Vec3 flat = new Vec3(look.x, 0.0D, look.z);
		return flat.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : flat.normalize();
	}

	public static Vec3 aimLook(ServerPlayer player) {
		Vec3 look = player == null ? Vec3.ZERO : player.getLookAngle();
		return look.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : look.normalize();
	}

	/**
	 * A near-vertical forward vector (|y| > 0.92) is crossed with +Z instead of +Y to keep the
	 * cross product non-zero; forward (0,0,1) gives right (−1,0,0).
	 */
	public static Vec3 rightVector(Vec3 look) {
		Vec3 forward = safeNormalize(look);
		Vec3 up = Math.abs(forward.y) > 0.92D ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
		Vec3 right = forward.cross(up);
		return right.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : right.normalize();
	}

	public static Vec3 safeNormalize(Vec3 value) {
		return value == null || value.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : value.normalize();
	}

	/**
	 * Points from the given point to the target, flattened; a coincident target uses the flattened
	 * fallback, and +Z is used if that is also zero.
	 */
	public static Vec3 horizontalAway(Vec3 from, LivingEntity target, Vec3 fallback) {
		Vec3 away = target == null || from == null ? Vec3.ZERO : target.position().subtract(from);
		away = new Vec3(away.x, 0.0D, away.z);
		if (away.lengthSqr() < 1.0E-6D) {
			Vec3 safe = fallback == null ? new Vec3(0, 0, 1) : fallback;
			away = new Vec3(safe.x, 0.0D, safe.z);
		}
		return away.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : away.normalize();
	}

	public static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
		return TargetAssistService.isHostileTarget(player, target);
	}

	public static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		return HollowAbilityAim.pick(player, maxDist, radius, entity -> isValidTarget(player, entity));
	}

	/**
	 * Aims at the picked target's aim point from origin; with no target, or a zero offset, the
	 * plain look is returned.
	 */
	public static Vec3 assistedLook(ServerPlayer player, Vec3 origin, double range, double radius) {
		Vec3 look = aimLook(player);
		LivingEntity target = raypickTargetForward(player, range, radius);
		if (target != null && origin != null) {
			Vec3 to = CombatGeometry.aimPoint(target, origin).subtract(origin);
			return to.lengthSqr() < 1.0E-6D ? look : to.normalize();
		}
		return look;
	}

	public static List<LivingEntity> beamTargets(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double radius) {
		List<LivingEntity> targets = new ArrayList<>();
		if (level == null || player == null || start == null || end == null)
			return targets;
		Vec3 segment = end.subtract(start);
		double length = segment.length();
		if (length < 0.01D)
			return targets;
		segment.normalize();
		double beamRadius = Math.max(0.25D, radius);

		// The segment's box is padded by the beam radius plus 1.45 so entities whose bodies reach
		// the beam are still gathered.
		AABB box = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z), Math.max(start.x, end.x),
				Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(beamRadius + 0.45D + 1.0D);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box, entity -> isValidTarget(player, entity))) {
			// A negative value means the target lies outside the beam.
			double along = HollowAbilityAim.beamAlong(target, start, end, beamRadius);
			if (along < 0.0D)
				continue;
			Vec3 center = CombatGeometry.aimPoint(target, start);
			// Targets behind a solid block, seen from the beam start, are skipped.
			if (blocked(level, player, start, center))
				continue;
			targets.add(target);
		}
		// Nearest to the caster first.
		targets.sort(Comparator.comparingDouble(target -> CombatGeometry.distanceToSqr(target, player)));
		return targets;
	}

	/**
	 * Fluids are ignored; the end is the first collider hit, or the full range on a miss.
	 */
	public static Vec3 blockAwareEnd(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 direction, double range) {
		Vec3 end = start.add(safeNormalize(direction).scale(range));
		BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
	}

	/**
	 * Missing level or points count as blocked.
	 */
	public static boolean blocked(ServerLevel level, Entity source, Vec3 start, Vec3 end) {
		if (level == null || start == null || end == null)
			return true;
		BlockHitResult blockHit = level
				.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
		return blockHit.getType() != HitResult.Type.MISS;
	}

	public static Vec3 targetCenter(LivingEntity target) {
		return target == null ? Vec3.ZERO : target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
	}

	/**
	 * Starts 0.35 above the point, climbs at most 6 blocks out of solid blocks, then drops at most
	 * 32 until a block below stops motion; a point at y 64.0 over solid ground at 63 returns y
	 * 64.03.
	 */
	public static Vec3 grounded(ServerLevel level, Vec3 desired) {
		if (level == null || desired == null)
			return desired == null ? Vec3.ZERO : desired;
		BlockPos.MutableBlockPos pos = BlockPos.containing(desired.x, desired.y + 0.35D, desired.z).mutable();
		for (int i = 0; i < 6 && level.getBlockState(pos).blocksMotion(); i++)
			pos.move(0, 1, 0);
		for (int i = 0; i < 32 && !level.getBlockState(pos.below()).blocksMotion(); i++)
			pos.move(0, -1, 0);
		return new Vec3(desired.x, pos.getY() + 0.03D, desired.z);
	}

	/** As {@link #grounded(ServerLevel, Vec3)}, searched from the caster's feet height rather than the point's own. */
	public static Vec3 grounded(ServerLevel level, LivingEntity caster, Vec3 desired) {
		// Without a caster, the point's own height is used.
		if (caster == null || desired == null)
			return grounded(level, desired);
		return grounded(level, new Vec3(desired.x, caster.getY(), desired.z));
	}

	/**
	 * Zero or negative damage returns false before any credit is recorded.
	 */
	public static boolean hurt(ServerLevel level, ServerPlayer player, LivingEntity target, float damage, String abilityId) {
		if (level == null || player == null || target == null || damage <= 0.0F)
			return false;
		boolean credited = AdjuchasEvolutionService.recordAbilityHit(player, target, abilityId);
		boolean damaged = target.hurtServer(level, player.damageSources().playerAttack(player), damage);
		// A credit recorded for a hit that did no damage is withdrawn.
		if (!damaged && credited)
			AdjuchasEvolutionService.clearAbilityFinishCredit(player, target);
		return damaged;
	}

	public static void applyHitstun(ServerPlayer player, LivingEntity target, int ticks, String source) {
		CombatControlService.apply(player, target, CombatControlRequest.hitstun(ticks).source(source)
				.debugCaster(player).build());
	}

	public static void applySoftCc(ServerPlayer player, LivingEntity target, int ticks, boolean lockMovement, String source) {
		CombatControlService.apply(player, target, CombatControlRequest.softCc(ticks)
				.lockMovement(lockMovement)
				.source(source)
				.debugCaster(player)
				.build());
	}

	/**
	 * Sets horizontal velocity away from the point, falling back to the player's flat look when
	 * they coincide.
	 */
	public static void pushAwayFrom(ServerPlayer player, LivingEntity target, Vec3 point, double horizontal, double vertical) {
		if (player == null || target == null)
			return;
		Vec3 direction = horizontalAway(point, target, flatLook(player));
		Vec3 motion = target.getDeltaMovement();
		// The target keeps its own upward speed if that is already higher than the requested
		// vertical value.
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		// hurtMarked makes the server send the new velocity to clients, and stopping mob
		// navigation keeps pathing from overriding it.
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	/**
	 * Falls back to the player's flat look when the target already stands at the point
	 * horizontally.
	 */
	public static void pullToward(ServerPlayer player, LivingEntity target, Vec3 point, double horizontal, double vertical) {
		if (target == null || point == null)
			return;
		Vec3 direction = point.subtract(target.position());
		direction = new Vec3(direction.x, 0.0D, direction.z);
		if (direction.lengthSqr() < 1.0E-6D)
			direction = flatLook(player);
		direction = direction.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : direction.normalize();
		Vec3 motion = target.getDeltaMovement();
		target.setDeltaMovement(direction.x * horizontal, Math.max(motion.y, vertical), direction.z * horizontal);
		target.hurtMarked = true;
		clearMobNavigation(target);
	}

	public static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	/**
	 * Draws steps + 1 points including both ends; steps 4 gives t = 0, 0.25, 0.5, 0.75 and 1.
	 */
	public static void sendLineParticles(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int steps, double spread,
			double speed) {
		if (level == null || particle == null || start == null || end == null || steps <= 0)
			return;
		for (int i = 0; i <= steps; i++) {
			double t = (double) i / steps;
			Vec3 point = start.lerp(end, t);
			level.sendParticles(particle, point.x, point.y, point.z, 1, spread, spread, spread, speed);
		}
	}
}
