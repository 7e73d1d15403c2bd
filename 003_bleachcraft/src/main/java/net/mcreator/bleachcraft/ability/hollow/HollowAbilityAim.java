package net.mcreator.bleachcraft.ability.hollow;

import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.lockon.LockOnServerState;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Target picking shared by the Hollow abilities. A hostile, visible lock-on target inside the facing cone wins;
 * otherwise the best candidate inside a cone ahead of the caster is chosen, the cone widening with distance. Gaps are
 * measured from the ray to the closest point of the target's body.
 */
public final class HollowAbilityAim {
	/** Thickness added to every cone width. */
	static final double LEEWAY = 0.6;

	/** Flat reach added to every ability range. */
	static final double REACH_BONUS = 1.0;

	/** The cone widens by this much per block of distance. */
	static final double CONE_SLOPE = 0.2;

	/** The cone never widens past this. */
	static final double CONE_MAX_SLACK = 3.0;

	/** Facing cone (60 degrees) a locked target must sit inside. */
	static final double LOCK_MIN_DOT = Math.cos(Math.toRadians(60.0));

	/** Extra lateral tolerance for beam hits. */
	static final double BEAM_LEEWAY = 0.45;

	/** Reach credit per block of eye height above a standing player's. */
	static final double TALL_BODY_REACH = 0.6;

	private static final double PERSON_EYE = 1.62;

	private HollowAbilityAim() {
	}

	/** The shared reach of every ability raycast: the range plus REACH_BONUS plus the caster's eye-height credit. */
	public static double reach(ServerPlayer player, double range) {
		// Only eye height above a standing player's counts, so smaller bodies never lose reach. An
		// eye 3.62 high gives 2 extra blocks, times 0.6, so 1.2 reach.
		double tall = player == null ? 0 : Math.max(0, player.getEyeHeight() - PERSON_EYE);
		return range + REACH_BONUS + TALL_BODY_REACH * tall;
	}

	/**
	 * The target an ability strike should hit: the active lock when it passes the {@code valid} filter, is hostile,
	 * in reach, visible and inside the facing cone; otherwise the best in-cone candidate by score (lateral gap vs. the
	 * widened slack, plus a small distance term). Null when nothing qualifies.
	 */
	public static LivingEntity pick(ServerPlayer player, double range, double radius, Predicate<LivingEntity> valid) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return null;
		}
		Vec3 eye = player.getEyePosition(1);
		Vec3 look = player.getLookAngle();
		// A near-zero look vector cannot be normalized, so it falls back to facing +Z.
		if (look.lengthSqr() < 1.0e-6) {
			look = new Vec3(0, 0, 1);
		} else {
			look = look.normalize();
		}
		double reach = reach(player, range);
		double slack = Math.max(0, radius) + LEEWAY;
		double tall = Math.max(0, player.getEyeHeight() - PERSON_EYE);
		Predicate<LivingEntity> usable = target -> target != player && target.isAlive() && !target.isSpectator()
				&& valid.test(target);

		// 1. The lock-on target wins when it is usable, hostile, in reach, visible and inside the facing cone.
		LivingEntity locked = LockOnServerState.getLockedTarget(player);
		if (locked != null && usable.test(locked) && TargetAssistService.isHostileTarget(player, locked)
				&& inReach(player, locked, reach) && visible(level, player, locked, eye, CombatGeometry.aimPoint(locked, eye))) {
			Vec3 toward = CombatGeometry.aimPoint(locked, eye).subtract(eye);
			// A lock whose aim point sits on the eye has no direction and is accepted as it is;
			// otherwise it must lie within 60 degrees of the look.
			if (toward.lengthSqr() < 1.0e-6 || toward.normalize().dot(look) >= LOCK_MIN_DOT) {
				return locked;
			}
		}

		// 2. Cone pick over a box swept ahead of the eye and stretched down by the caster's extra height.
		Vec3 end = eye.add(look.scale(reach));
		// The box is padded by the widest cone and stretched down by the extra height, so every
		// candidate the cone test could accept is collected.
		AABB sweep = new AABB(eye, end).inflate(slack + CONE_MAX_SLACK + 1).expandTowards(0, -tall, 0);
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, sweep, usable)) {
			Gap gap = gap(target, eye, look, reach, tall);
			if (gap == null || gap.distance > reach) {
				continue;
			}
			// With slack 1.7, a target 10 blocks out may sit 1.7 + 2.0 = 3.7 off the ray; beyond
			// 15 blocks the widening stops at 3.0.
			double allowed = slack + Math.min(CONE_MAX_SLACK, CONE_SLOPE * gap.distance);
			if (gap.lateral > allowed) {
				continue;
			}
			if (!visible(level, player, target, eye, gap.point)) {
				continue;
			}
			// Outside the strict slack only hostile targets may be picked.
			if (gap.lateral > slack && !TargetAssistService.isHostileTarget(player, target)) {
				continue;
			}
			// Targets inside the strict slack always outrank the widened band; distance breaks ties.
			double score = gap.lateral <= slack
					? -2.0 + gap.distance / reach
					: gap.lateral / allowed + 0.25 * gap.distance / reach;
			if (score < bestScore) {
				bestScore = score;
				best = target;
			}
		}
		return best;
	}

	/** Re-check for a target already chosen: alive, in the same level, in reach (plus one block) and visible. No
	 * facing test here. */
	public static boolean stillInReach(ServerPlayer player, LivingEntity target, double range) {
		if (player == null || target == null || !target.isAlive() || target.level() != player.level()) {
			return false;
		}
		// One extra block of tolerance stops a target chosen near the edge from being lost to
		// small movement during a windup.
		if (!inReach(player, target, reach(player, range) + 1.0)) {
			return false;
		}
		Vec3 eye = player.getEyePosition(1);
		// A player outside a server level gets a null level, which visible treats as not visible.
		return visible(player.level() instanceof ServerLevel level ? level : null, player, target, eye,
				CombatGeometry.aimPoint(target, eye));
	}

	/**
	 * A beam's hit test against the target body, measured the way the picker measures. Returns the distance along the
	 * beam to the target's closest point, or -1 on a miss.
	 */
	public static double beamAlong(LivingEntity target, Vec3 from, Vec3 to, double radius) {
		Vec3 span = to.subtract(from);
		double length = span.length();
		if (target == null || length < 1.0e-2) {
			return -1;
		}
		Gap gap = gap(target, from, span.scale(1.0 / length), length, 0);
		// A target up to 0.25 past the beam's end still counts.
		if (gap == null || gap.along > length + 0.25) {
			return -1;
		}
		return gap.lateral <= radius + BEAM_LEEWAY ? gap.along : -1;
	}

	private static boolean inReach(ServerPlayer player, LivingEntity target, double reach) {
		return CombatGeometry.distanceToSqr(target, player.getEyePosition(1)) <= reach * reach;
	}

	/** Occlusion gate: multipart bodies must be visible at their aim point; others pass on the plain sight line or a
	 * clear ray to the given point. */
	private static boolean visible(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 eye, Vec3 aim) {
		if (level == null) {
			return false;
		}
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.visible(level, player, eye, CombatGeometry.aimPoint(target, eye));
		}
		return player.hasLineOfSight(target) || CombatGeometry.visible(level, player, eye, aim);
	}

	private record Gap(Vec3 point, double along, double lateral, double distance) {
	}

	/**
	 * The target body's closest point to the ray and its perpendicular gap from it. A downward gap within
	 * {@code tallness} is forgiven. Null when the body lies behind the ray origin.
	 */
	private static Gap gap(LivingEntity target, Vec3 eye, Vec3 look, double maxAlong, double tallness) {
		Vec3 near = CombatGeometry.aimPoint(target, eye);
		// The first guess is clamped into the ray, from 0 to maxAlong, so points behind the eye or
		// past the reach snap to the ends.
		double along = clamp(near.subtract(eye).dot(look), 0, maxAlong);
		Vec3 point = near;
		// A few refinement rounds converge on the closest body point for long bodies.
		for (int round = 0; round < 3; round++) {
			Vec3 at = eye.add(look.scale(along));
			point = CombatGeometry.closestPoint(target, at);
			along = clamp(point.subtract(eye).dot(look), 0, maxAlong);
		}
		Vec3 on = eye.add(look.scale(along));
		// Bodies whose closest point lies more than 0.5 behind the eye are dropped, which lets a
		// body that overlaps the caster still count.
		if (point.subtract(eye).dot(look) < -0.5) {
			return null;
		}
		Vec3 gapVec = point.subtract(on);
		// Only the part of a downward gap beyond the caster's extra height counts.
		double dy = gapVec.y < 0 ? Math.max(0.0, -gapVec.y - tallness) : gapVec.y;
		double lateral = Math.sqrt(gapVec.x * gapVec.x + gapVec.z * gapVec.z + dy * dy);
		return new Gap(point, along, lateral, point.distanceTo(eye));
	}

	private static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}
}
