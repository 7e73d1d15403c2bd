/*
 * Implements a single heavy punch that damages a target in front, drives it away over several
 * ticks and roots it once it lands. tryUse runs the checks and spends Reiryoku, then deals damage.
 * Only when the damage is accepted does it launch the target, apply hitstun and play the animation
 * and impact effects. The launch is a chain of delayed KendoScheduler tasks: a first push with
 * lift, nine decaying horizontal pushes, then up to 24 ground checks that lock movement on the
 * first landing.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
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
import net.minecraft.world.phys.Vec3;

public final class LostSoulHeavyPunch {

	public static final String ID = "heavy_punch";
	public static final float DAMAGE = 7.0F;
	public static final int COOLDOWN_TICKS = 240;
	public static final int HITSTUN_TICKS = 12;
	public static final double KNOCKBACK_HORIZONTAL = 4.8;
	public static final double KNOCKBACK_UP = 0.16;
	public static final int KNOCKBACK_FOLLOWUP_TICKS = 9;
	public static final int POST_LAUNCH_ROOT_TICKS = 14;
	public static final int POST_LAUNCH_ROOT_CHECK_TICKS = 24;
	public static final double REI_COST = 4.0;

	public static final String ANIMATION = "punch_1";
	public static final int ANIMATION_TICKS = 20;

	private static final String SOURCE = "lost_soul_heavy_punch";
	private static final double RANGE = 4.5;
	private static final double RADIUS = 0.85;

	private LostSoulHeavyPunch() {
	}

	public static boolean isEligible(ServerPlayer player) {
		return LostSoulBalance.hasCompletedSecondMissionAsLostSoul(player);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		if (!isEligible(player))
			return false;
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return false;
		LivingEntity target = raypickTargetForward(player, RANGE, RADIUS);
		if (target == null || PartyRelations.shouldBlockHostilePlayerInteraction(player, target))
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (4 needed)."), true);
			return false;
		}

		// A refused hit ends the use here, after Reiryoku was spent, with no knockback, hitstun or
		// effects.
		if (!target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE))
			return false;

		// The direction is fixed at hit time, so every follow-up push uses it even if the target
		// or the player moves.
		Vec3 knock = horizontalAway(player, target);
		launchTarget(level, player, target, knock);
		CombatControlService.apply(player, target,
				CombatControlRequest.hitstun(HITSTUN_TICKS).source(SOURCE).debugCaster(player).build());
		playPunchAnimation(player);
		emitImpact(level, target);
		return true;
	}

	private static void launchTarget(ServerLevel level, ServerPlayer player, LivingEntity target, Vec3 direction) {
		applyPunchKnockback(target, direction, KNOCKBACK_HORIZONTAL, KNOCKBACK_UP, true);
		for (int tick = 1; tick <= KNOCKBACK_FOLLOWUP_TICKS; tick++) {
			final int delay = tick;
			KendoScheduler.runLater(level, delay, () -> {
				if (!player.isAlive() || !target.isAlive())
					return;
				// Each follow-up resets horizontal speed on a falling curve: with t = delay / 9
				// the speed is 4.8 * (1 - 0.72t), about 4.42 at tick 1 and 1.34 at tick 9.
				double t = delay / (double) KNOCKBACK_FOLLOWUP_TICKS;
				double horizontal = KNOCKBACK_HORIZONTAL * (1.0 - t * 0.72);
				// Follow-ups pass no lift, so the target's own vertical motion carries on.
				applyPunchKnockback(target, direction, horizontal, 0.0, false);
			});
		}
		scheduleLandingRoot(level, player, target);
	}

	private static void applyPunchKnockback(LivingEntity target, Vec3 direction, double horizontalStrength,
			double liftStrength, boolean applyLift) {
		Vec3 motion = target.getDeltaMovement();
		// Lift only raises upward speed to at least liftStrength and never cuts a faster rise that
		// is already under way.
		double y = applyLift ? Math.max(motion.y, liftStrength) : motion.y;
		target.setDeltaMovement(direction.x * horizontalStrength, y, direction.z * horizontalStrength);
		// hurtMarked marks the entity so its changed velocity is sent to clients.
		target.hurtMarked = true;
		// Stopping a mob's path keeps its AI from steering against the push.
		clearMobNavigation(target);
	}

	private static void scheduleLandingRoot(ServerLevel level, ServerPlayer player, LivingEntity target) {
		// A one-element array is shared by all the scheduled checks so the root is applied once; a
		// plain local could not be changed from inside the lambdas.
		final boolean[] rooted = {false};
		// Checks run at ticks 10 through 33, after the last knockback push at tick 9.
		for (int tick = KNOCKBACK_FOLLOWUP_TICKS + 1; tick <= KNOCKBACK_FOLLOWUP_TICKS + POST_LAUNCH_ROOT_CHECK_TICKS; tick++) {
			KendoScheduler.runLater(level, tick, () -> {
				if (rooted[0] || !player.isAlive() || !target.isAlive())
					return;
				clearMobNavigation(target);
				// Until the target touches the ground, each check only clears navigation and waits
				// for the next tick.
				if (!target.onGround())
					return;
				rooted[0] = true;
				CombatControlService.lockMovement(player, target, POST_LAUNCH_ROOT_TICKS, "lost_soul_heavy_punch_landing_root");
			});
		}
	}

	private static void clearMobNavigation(LivingEntity target) {
		if (target instanceof Mob mob)
			mob.getNavigation().stop();
	}

	private static void playPunchAnimation(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		return HollowAbilityAim.pick(player, maxDist, radius, e -> true);
	}

	private static Vec3 horizontalAway(ServerPlayer player, LivingEntity target) {
		Vec3 away = target.position().subtract(player.position());
		away = new Vec3(away.x, 0.0, away.z);
		// If the two positions nearly coincide, this falls back to the player's flat look
		// direction, and then to +Z when the player looks straight up or down.
		if (away.lengthSqr() < 1.0E-6) {
			Vec3 look = player.getLookAngle();
			away = new Vec3(look.x, 0.0, look.z);
		}
		return away.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : away.normalize();
	}

	private static void emitImpact(ServerLevel level, LivingEntity target) {
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.55;
		double z = target.getZ();
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.9F, 0.8F);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 3, 0.25, 0.15, 0.25, 0.0);
		level.sendParticles(ParticleTypes.CRIT, x, y, z, 12, 0.35, 0.25, 0.35, 0.18);
		level.sendParticles(ParticleTypes.CLOUD, x, target.getY() + 0.15, z, 10, 0.35, 0.08, 0.35, 0.09);
	}
}
