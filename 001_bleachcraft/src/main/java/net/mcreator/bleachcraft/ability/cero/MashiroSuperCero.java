/*
 * Charges and fires a Vizard cero for a server player. tryUse checks the player, spends the
 * Reiryoku, starts the charge visuals and schedules fire for CHARGE_TICKS later through
 * KendoScheduler. fire then spawns a CeroEntity that carries the direct damage, the impact splash
 * and the hard crowd control. The class also holds tickProjectile, a step that reschedules itself:
 * it advances a ProjectileRuntime one step per tick, sweeps the projectile's whole body against
 * blocks and entities, and settles the nearest hit in finishImpact. Both routes use the same
 * damage, radius and crowd-control constants.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mashiro Vizard Super Cero.
 *
 * <p>A four-tick charge followed by a fast projectile with 18 direct damage,
 * radial splash, 16-tick hard crowd control, 24 Reiryoku cost, and a 50-block maximum.
 */
public final class MashiroSuperCero {
	public static final int CHARGE_TICKS = 4;
	public static final double REI_COST = 24.0D;
	public static final float DIRECT_DAMAGE = 18.0F;
	public static final float SECONDARY_DAMAGE = 6.0F;
	public static final int HARD_CC_TICKS = 16;
	public static final float PROJECTILE_SPEED = 2.5F;
	public static final float MAX_RANGE = 50.0F;

	private static final String SOURCE = "mashiro_super_cero";
	private static final double PROJECTILE_LENGTH = 3.1D;
	private static final double HIT_RADIUS = 0.92D;
	private static final double IMPACT_AOE_RADIUS = 4.0D;
	/**
	 * Lifetime is the number of ticks needed to cover MAX_RANGE at PROJECTILE_SPEED, plus three
	 * spare, and never below six; with 50 and 2.5 this is ceil(20) + 3 = 23.
	 */
	private static final int ACTIVE_TICKS = Math.max(6, (int) Math.ceil(MAX_RANGE / Math.max(0.1F, PROJECTILE_SPEED)) + 3);

	private MashiroSuperCero() {}

	/**
	 * Returns false with no side effects when the player is not on a server level, is not a Vizard
	 * with the mask on, or cannot pay. Reiryoku is spent only after both checks pass. True means
	 * the shot was scheduled, not that it landed.
	 */
	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return false;
		if (!CeroAbilityUtils.isVizard(player) || !CeroAbilityUtils.isVizardMaskActive(player)) return false;
		if (!CeroAbilityUtils.spendRei(player, REI_COST, "Not enough Reiryoku for Mashiro Super Cero.")) return false;
		CeroAbilityUtils.rootAndSilence(player, CHARGE_TICKS, SOURCE);
		AbilityUtils.forceSwing(player);
		CeroAbilityUtils.playCeroCharge(player);
		scheduleChargeVisual(level, player);
		// The shot waits out the charge; the lambda keeps the player reference, so fire has to
		// check it again.
		KendoScheduler.runLater(level, CHARGE_TICKS, () -> fire(player));
		return true;
	}

	/**
	 * Window covering the charge, the projectile lifetime and eight ticks of slack: 4 + 23 + 8 =
	 * 35.
	 */
	public static int guardTicks() {
		return CHARGE_TICKS + ACTIVE_TICKS + 8;
	}

	private static void fire(ServerPlayer player) {
		// Checked again because the player may have died or changed level during the charge.
		if (player == null || !(player.level() instanceof ServerLevel level) || !player.isAlive()) return;
		Vec3 direction = CeroAbilityUtils.look(player);
		// The muzzle sits at 54% of body height and 0.7 blocks ahead along the look vector;
		// scheduleChargeVisual uses the same formula, so the charge effect and the shot start at
		// the same point.
		Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.54D, 0.0D).add(direction.scale(0.7D));
		CeroAbilityUtils.playCeroFire(player);
		CeroEntity entity = CeroEntity.spawnProjectileExplicit(level, player, origin, direction, 5, DIRECT_DAMAGE,
				0.42F, (float) HIT_RADIUS, (float) PROJECTILE_LENGTH, PROJECTILE_SPEED, MAX_RANGE,
				CeroVfx.color(player, CeroStyle.MASHIRO), 1.25F, 1.35F, false);
		// The spawn call can return null; in that case no style, splash or crowd control is
		// attached.
		if (entity != null) {
			entity.setVfxStyle(CeroStyle.MASHIRO);
			entity.setImpactAoE((float) IMPACT_AOE_RADIUS, SECONDARY_DAMAGE)
					.setProjectileHardCc(HARD_CC_TICKS, SOURCE);
		}
	}

	/**
	 * Per-shot mutable state for tickProjectile: the current tail position, the distance covered,
	 * the ticks lived and the UUIDs already struck directly, so one target is not hit directly
	 * twice.
	 */
	private static final class ProjectileRuntime {
		private final UUID ownerId;
		private final Vec3 direction;
		private final Set<UUID> hitTargets = new HashSet<>();
		private Vec3 position;
		private double traveled;
		private int age;

		private ProjectileRuntime(UUID ownerId, Vec3 position, Vec3 direction) {
			this.ownerId = ownerId;
			this.position = position;
			// The direction is stored normalized; a near-zero vector falls back to +Z so later
			// scaling stays finite.
			this.direction = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
		}
	}

	/**
	 * Ends quietly when the owner is offline, dead or in another level, or when the shot has
	 * outlived ACTIVE_TICKS or MAX_RANGE. Otherwise it either settles an impact and stops, or
	 * moves forward and reschedules itself one tick later.
	 */
	private static void tickProjectile(ServerLevel level, ProjectileRuntime projectile) {
		ServerPlayer owner = level.getServer().getPlayerList().getPlayer(projectile.ownerId);
		if (owner == null || owner.level() != level || !owner.isAlive()) return;
		// Post-increment means the check sees the old age, so steps with age 0 to 22 run and the
		// 24th call stops.
		if (projectile.age++ >= ACTIVE_TICKS || projectile.traveled >= MAX_RANGE) return;

		Vec3 tail = projectile.position;
		Vec3 head = tail.add(projectile.direction.scale(PROJECTILE_SPEED));
		// Evaluate the whole projectile body instead of only
		// the point it will be after the travel step.
		Vec3 newHead = head.add(projectile.direction.scale(PROJECTILE_LENGTH));
		// The segment runs from tail to newHead, 2.5 + 3.1 = 5.6 blocks, so each sweep overlaps
		// the next one by 3.1 blocks.
		Impact impact = firstImpact(blockImpact(level, owner, tail, newHead),
				entityImpact(level, owner, projectile, tail, newHead));
		if (impact != null) {
			finishImpact(level, owner, projectile, impact);
			return;
		}

		// Only the tail moves, by one speed step; the body length is added back each tick when
		// newHead is built.
		projectile.position = head;
		projectile.traveled += PROJECTILE_SPEED;
		spawnSlashTrail(level, owner, tail, newHead);
		KendoScheduler.runLater(level, 1, () -> tickProjectile(level, projectile));
	}

	/**
	 * Picks whichever hit lies nearer the segment start, and the block wins a tie. Both distances
	 * are measured from the same start along the same segment, so they can be compared directly.
	 */
	private static Impact firstImpact(Impact block, Impact entity) {
		if (block == null) return entity;
		if (entity == null) return block;
		return block.distance <= entity.distance ? block : entity;
	}

	private static Impact blockImpact(ServerLevel level, ServerPlayer owner, Vec3 start, Vec3 end) {
		// Clips against collider shapes only, ignores fluids, and uses the owner as the context
		// entity.
		BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		if (hit.getType() == HitResult.Type.MISS) return null;
		Vec3 position = hit.getLocation();
		return new Impact(position, null, start.distanceTo(position));
	}

	/**
	 * Returns the nearest eligible living target along the segment, or null. Targets the owner
	 * cannot damage, or that this projectile already struck, are filtered out before any geometry.
	 */
	private static Impact entityImpact(ServerLevel level, ServerPlayer owner, ProjectileRuntime projectile,
			Vec3 start, Vec3 end) {
		Vec3 delta = end.subtract(start);
		double deltaLength = delta.length();
		if (deltaLength < 0.01D) return null;
		Vec3 direction = delta.normalize();
		AABB swept = new AABB(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z),
				Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)).inflate(HIT_RADIUS + 1.0D);
		Impact best = null;
		for (LivingEntity target : CombatGeometry.livingEntities(level, owner, swept,
				entity -> CeroAbilityUtils.canDamage(owner, entity) && !projectile.hitTargets.contains(entity.getUUID()))) {
			// Multipart targets are tested by clipping their parts against the segment; other
			// targets by a single point at 55% of their height.
			Vec3 point = CombatGeometry.multipart(target)
					? CombatGeometry.clip(target, start, end, HIT_RADIUS).orElse(null)
					: target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
			if (point == null) continue;
			double along = point.subtract(start).dot(direction);
			// Projection onto the segment; points behind the start or past its end are rejected.
			if (along < 0.0D || along > deltaLength) continue;
			Vec3 closest = start.add(direction.scale(along));
			// The tolerance grows with target width: a target 0.6 wide gives 0.92 + 0.348 = 1.268
			// blocks from the line.
			double limit = HIT_RADIUS + target.getBbWidth() * 0.58D;
			if (point.distanceToSqr(closest) > limit * limit) continue;
			// The impact position is the closest point on the line, not the target point, and the
			// distance is the projected length so it compares with block hits.
			if (best == null || along < best.distance) best = new Impact(closest, target, along);
		}
		return best;
	}

	/**
	 * Direct damage applies only when the impact carries a target the owner can still damage. The
	 * UUID is recorded before the hurt call, so a failed hurt still counts as a hit. Crowd control
	 * and hit particles follow only when hurtServer reports damage. The splash and the burst run
	 * for every impact, block hits included, with directHit passed to damageAround.
	 */
	private static void finishImpact(ServerLevel level, ServerPlayer owner, ProjectileRuntime projectile, Impact impact) {
		LivingEntity directHit = impact.target;
		if (directHit != null && CeroAbilityUtils.canDamage(owner, directHit)) {
			projectile.hitTargets.add(directHit.getUUID());
			if (directHit.hurtServer(level, owner.damageSources().playerAttack(owner), DIRECT_DAMAGE)) {
				directHit.hurtMarked = true;
				CombatControlService.applyHardCc(owner, directHit, HARD_CC_TICKS, true, SOURCE);
				spawnDirectHit(level, directHit);
			}
		}
		CeroAbilityUtils.damageAround(level, owner, impact.position, IMPACT_AOE_RADIUS, directHit, SECONDARY_DAMAGE);
		spawnImpactVisual(level, impact.position);
	}

	private static void scheduleChargeVisual(ServerLevel level, ServerPlayer player) {
		Vec3 origin = player.position().add(0.0D, player.getBbHeight() * 0.54D, 0.0D)
				.add(CeroAbilityUtils.look(player).scale(0.7D));
		CeroVfx.charge(player, CeroStyle.MASHIRO, origin, CeroAbilityUtils.look(player), CHARGE_TICKS, 1.0F);
	}

	/**
	 * Spreads particles from the start to the end of the body, bowed sideways and upward by a sine
	 * arc that peaks mid-path: an arc of 0.92 gives 0.598 to the right and 0.322 up. It places 1.8
	 * points per block, at least 3, so a 5.6-block body gets ceil(10.08) = 11 points.
	 */
	private static void spawnSlashTrail(ServerLevel level, ServerPlayer owner, Vec3 from, Vec3 to) {
		Vec3 delta = to.subtract(from);
		int points = Math.max(3, (int) Math.ceil(delta.length() * 1.8D));
		Vec3 right = rightVector(owner);
		// up is perpendicular to both the travel direction and right; it falls back to world up
		// when delta is zero or parallel to right.
		Vec3 up = delta.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : delta.normalize().cross(right);
		if (up.lengthSqr() < 1.0E-6D) up = new Vec3(0.0D, 1.0D, 0.0D); else up = up.normalize();
		for (int i = 0; i < points; i++) {
			double progress = points == 1 ? 0.0D : i / (double) (points - 1);
			double arc = Math.sin(progress * Math.PI) * HIT_RADIUS;
			Vec3 point = from.lerp(to, progress).add(right.scale(arc * 0.65D)).add(up.scale(arc * 0.35D));
			level.sendParticles(BleachParticleTypes.REISHI_PARTICLE, point.x, point.y, point.z, 2, 0.045D, 0.035D, 0.045D, 0.012D);
			// Sweep particles appear on even indices only, so at about half the points.
			if ((i & 1) == 0) level.sendParticles(ParticleTypes.SWEEP_ATTACK, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
	}

	private static void spawnDirectHit(ServerLevel level, LivingEntity target) {
		RandomSource random = level.getRandom();
		Vec3 center = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
		// Eighteen damage-indicator particles in a 1.25 by 0.9 by 1.25 box around the target's
		// mid-body, each pushed outward along its own offset.
		for (int i = 0; i < 18; i++) {
			double x = (random.nextDouble() - 0.5D) * 1.25D;
			double y = (random.nextDouble() - 0.5D) * 0.90D;
			double z = (random.nextDouble() - 0.5D) * 1.25D;
			level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, center.x + x, center.y + y, center.z + z, 1,
					x * 0.08D, Math.abs(y) * 0.08D, z * 0.08D, 0.12D);
		}
	}

	private static void spawnImpactVisual(ServerLevel level, Vec3 center) {
		CeroAbilityUtils.spawnBurst(level, center, IMPACT_AOE_RADIUS, 58);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, center.x, center.y, center.z, 8, 0.85D, 0.50D, 0.85D, 0.0D);
		level.sendParticles(ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
	}

	/**
	 * Horizontal unit vector (cos, 0, sin) of the yaw, which is perpendicular to (-sin, 0, cos)
	 * for the same yaw.
	 */
	private static Vec3 rightVector(ServerPlayer player) {
		double radians = Math.toRadians(player.getYRot());
		Vec3 right = new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
		return right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
	}

	/**
	 * distance is measured in blocks along the segment from its start.
	 */
	private record Impact(Vec3 position, LivingEntity target, double distance) {}
}
