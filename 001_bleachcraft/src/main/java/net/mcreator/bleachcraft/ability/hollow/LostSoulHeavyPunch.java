/*
 * Performs a close-range punch: it picks the nearest live entity along the player's look ray,
 * spends Reiryoku, deals damage, then drives a scripted slide and a later movement lock. tryUse
 * runs its checks in order and returns false at the first one that fails. Only a hit that
 * hurtServer accepts goes on to launchTarget, hitstun, the animation and the impact effects.
 * launchTarget queues nine decaying velocity pushes on KendoScheduler, and scheduleLandingRoot
 * queues ground checks that share one flag, so the lock is applied at most once.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.LostSoulBalance;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lost Soul Mission 2 reward: a close-range punch with strong horizontal knockback.
 * The impact starts a custom horizontal slide: strong at impact, easing down
 * to a 28% tail by the final slide tick.
 * The following landed-root pins the struck body for 0.7 seconds once it
 * touches the ground.
 */
public final class LostSoulHeavyPunch {
	public static final String ID = "heavy_punch";

	public static final float DAMAGE = 7.0F;
	public static final int COOLDOWN_TICKS = 240;
	public static final int HITSTUN_TICKS = 12;
	public static final double KNOCKBACK_HORIZONTAL = 4.8D;
	public static final double KNOCKBACK_UP = 0.16D;
	/**
	 * Number of follow-up pushes, one per tick on ticks 1 to 9 after impact; the landing checks
	 * start on the tick after the last push.
	 */
	public static final int KNOCKBACK_FOLLOWUP_TICKS = 9;
	/**
	 * Duration handed to lockMovement once the target is seen on the ground.
	 */
	public static final int POST_LAUNCH_ROOT_TICKS = 14;
	/**
	 * Length of the landing poll window in ticks; with 9 follow-ups the checks run on ticks 10
	 * through 33.
	 */
	public static final int POST_LAUNCH_ROOT_CHECK_TICKS = 24;
	public static final double REI_COST = 4.0D;
	public static final String ANIMATION = "punch_1";
	public static final int ANIMATION_TICKS = 20;

	private static final String SOURCE = "lost_soul_heavy_punch";
	/**
	 * Reach of the target ray measured from the eyes; RADIUS is how far sideways a candidate point
	 * may sit from that ray.
	 */
	private static final double RANGE = 4.5D;
	private static final double RADIUS = 0.85D;

	private LostSoulHeavyPunch() {}

	public static boolean isEligible(ServerPlayer player) {
		return LostSoulBalance.hasCompletedSecondMissionAsLostSoul(player);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return false;
		if (!isEligible(player)) return false;
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) return false;

		// The target is chosen before Reiryoku is spent, so a punch with no valid target costs
		// nothing.
		LivingEntity target = raypickTargetForward(player, RANGE, RADIUS);
		if (target == null || PartyRelations.shouldBlockHostilePlayerInteraction(player, target)) {
			return false;
		}

		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
			return false;
		}

		if (!target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) return false;

		// The direction comes from the two positions rather than the look angle, so the target is
		// driven straight away from the caster.
		Vec3 knock = horizontalAway(player, target);
		launchTarget(level, player, target, knock);
		CombatControlService.apply(player, target, CombatControlRequest.hitstun(HITSTUN_TICKS)
			.source(SOURCE)
			.debugCaster(player)
			.build());
		playPunchAnimation(player);
		emitImpact(level, target);
		return true;
	}

	private static void launchTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
		applyPunchKnockback(target, direction, KNOCKBACK_HORIZONTAL, KNOCKBACK_UP, true);
		// Each closure captures its own delay, so t runs from 1/9 to 9/9. Speed falls linearly
		// from 4.8*(1-0.08)=4.416 on tick 1 to 4.8*0.28=1.344 on tick 9, which is the 28% tail.
		for (int tick = 1; tick <= KNOCKBACK_FOLLOWUP_TICKS; tick++) {
			int delay = tick;
			KendoScheduler.runLater(level, delay, () -> {
				// A dead caster or target cancels only this push; each remaining push checks again
				// on its own tick.
				if (!player.isAlive() || !target.isAlive()) return;
				double t = (double) delay / (double) KNOCKBACK_FOLLOWUP_TICKS;
				double horizontal = KNOCKBACK_HORIZONTAL * (1.0D - t * 0.72D);
				// Follow-ups pass no lift and keep the current vertical speed, so gravity acts
				// normally during the slide.
				applyPunchKnockback(target, direction, horizontal, 0.0D, false);
			});
		}
		// These checks are queued right away, but their delays start after the last push.
		scheduleLandingRoot(level, player, target);
	}

	private static void applyPunchKnockback(LivingEntity target, Vec3 direction, double horizontalStrength, double liftStrength, boolean applyLift) {
		Vec3 motion = target.getDeltaMovement();
		// Lift only raises vertical speed; a target already rising faster than liftStrength keeps
		// its own speed.
		double y = applyLift ? Math.max(motion.y, liftStrength) : motion.y;
		target.setDeltaMovement(direction.x * horizontalStrength, y, direction.z * horizontalStrength);
		// Marks the entity so its changed velocity is sent to clients.
		target.hurtMarked = true;
		// Stopping a mob's current path keeps its navigation from steering against the slide.
		clearMobNavigation(target);
	}

	private static void scheduleLandingRoot(ServerLevel level, ServerPlayer player, LivingEntity target) {
		// A one-element array lets every scheduled lambda share one mutable flag. The first check
		// that finds the target grounded sets it, and every later check returns at once.
		final boolean[] rooted = {false};
		for (int tick = KNOCKBACK_FOLLOWUP_TICKS + 1; tick <= KNOCKBACK_FOLLOWUP_TICKS + POST_LAUNCH_ROOT_CHECK_TICKS; tick++) {
			KendoScheduler.runLater(level, tick, () -> {
				if (rooted[0] || !player.isAlive() || !target.isAlive()) return;
				// Navigation is cleared on each pending check while the target is still airborne.
				clearMobNavigation(target);
				// If the target never touches ground within the window, no lock is applied.
				if (!target.onGround()) return;
				rooted[0] = true;
				CombatControlService.lockMovement(player, target, POST_LAUNCH_ROOT_TICKS, SOURCE + "_landing_root");
			});
		}
	}

	private static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob) {
			mob.getNavigation().stop();
		}
	}

	private static void playPunchAnimation(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		ServerLevel level = player.level();
		Vec3 start = player.getEyePosition(1.0F);
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(maxDist));
		// A broad box around the whole ray, widened by radius, gathers candidates before the exact
		// per-entity test below.
		AABB sweep = new AABB(start, end).inflate(radius);

		List<LivingEntity> entities = CombatGeometry.livingEntities(level, player, sweep,
			candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator());
		LivingEntity best = null;
		double bestT = Double.MAX_VALUE;
		for (LivingEntity entity : entities) {
			// Multipart entities are tested at the point where the widened ray clips their parts,
			// and other entities at their eye position. A multipart entity with no clip point is
			// skipped.
			Vec3 center = CombatGeometry.multipart(entity)
				? CombatGeometry.clip(entity, start, end, radius).orElse(null)
				: entity.getEyePosition();
			if (center == null) continue;
			// t is the distance along the look ray to the point's projection. For example, a point
			// 3 blocks ahead and 0.5 to the side gives t = 3 and a sideways distance of 0.5, which
			// is inside the 0.85 radius.
			double t = center.subtract(start).dot(look);
			if (t < 0 || t > maxDist) continue;

			Vec3 closest = start.add(look.scale(t));
			if (center.subtract(closest).lengthSqr() <= radius * radius) {
				// Multipart entities are checked for visibility toward an aim point on their
				// parts; other entities use the standard line-of-sight test.
				boolean blocked = CombatGeometry.multipart(entity)
					? !CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(entity, player.getEyePosition()))
					: !player.hasLineOfSight(entity);
				if (blocked) continue;
				// The entity nearest along the ray wins; on equal t the one found first is kept.
				if (t < bestT) {
					bestT = t;
					best = entity;
				}
			}
		}
		return best;
	}

	private static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0D, away.z);
		// When the two positions coincide horizontally, the caster's flattened look direction is
		// used instead. If that is vertical too, the push goes along +Z, so the result is always a
		// unit vector.
		if (away.lengthSqr() < 1.0E-6D) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0D, look.z);
		}
		return away.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : away.normalize();
	}

	private static void emitImpact(ServerLevel level, LivingEntity target) {
		double x = target.getX();
		// Sound and the sweep and crit particles sit at 55% of the target's height; the cloud sits
		// just above its feet.
		double y = target.getY() + target.getBbHeight() * 0.55D;
		double z = target.getZ();
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.9F, 0.8F);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 3, 0.25D, 0.15D, 0.25D, 0.0D);
		level.sendParticles(ParticleTypes.CRIT, x, y, z, 12, 0.35D, 0.25D, 0.35D, 0.18D);
		level.sendParticles(ParticleTypes.CLOUD, x, target.getY() + 0.15D, z, 10, 0.35D, 0.08D, 0.35D, 0.09D);
	}
}
