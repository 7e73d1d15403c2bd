/*
 * Implements a four-hit melee combo. tryUse checks eligibility, combat-control permission, a
 * target in front and the Reiryoku cost, then schedules every punch animation and hit through
 * KendoScheduler and returns at once. Each scheduled hit later re-checks the player, the control
 * state and the target on its own, so the combo can stop partway. The parallel arrays are indexed
 * by step, and each must hold at least HIT_COUNT entries.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.LostSoulBalance;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LostSoulFuryCombo {

	public static final String ID = "fury_combo";
	public static final String LEGACY_ID = "fury_kick";

	public static final float DAMAGE_PER_HIT = 4.0F;
	public static final int HIT_COUNT = 4;
	public static final int COOLDOWN_TICKS = 320;
	public static final float SPEED_MULTIPLIER = 3.0F;

	public static final String[] ANIMATIONS = {"fury_punch_1", "fury_punch_2", "fury_punch_3", "fury_punch_4"};
	/**
	 * Each hit is scheduled one tick after its animation: step 2 plays at tick 8 and strikes at
	 * tick 9.
	 */
	public static final int[] ANIMATION_DELAYS = {0, 4, 8, 12};
	public static final int[] HIT_DELAYS = {1, 5, 9, 13};
	public static final int ANIMATION_TICKS = 20;

	public static final double REI_COST = 6.0;

	private static final String SOURCE = "lost_soul_fury_combo";
	private static final double RANGE = 4.25;
	private static final double RADIUS = 0.9;

	private LostSoulFuryCombo() {
	}

	/**
	 * Accepts both the current id and the legacy one, so either stored value triggers this combo.
	 */
	public static boolean matches(String id) {
		return ID.equals(id) || LEGACY_ID.equals(id);
	}

	public static boolean isEligible(ServerPlayer player) {
		return LostSoulBalance.hasCompletedThirdMissionAsLostSoul(player);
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
		// Reiryoku is spent only after a target is found, and tryUse reports success once the hits
		// are scheduled, even if later hits find nothing.
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (6 needed)."), true);
			return false;
		}

		// Storing only the UUID lets each hit look the target up again in the level.
		final UUID targetId = target.getUUID();
		for (int i = 0; i < HIT_COUNT; i++) {
			// step is copied into a final local because the lambdas run later and must capture a
			// fixed value, not the loop counter.
			final int step = i;
			KendoScheduler.runLater(level, ANIMATION_DELAYS[step], () -> playComboAnimation(player, ANIMATIONS[step]));
			KendoScheduler.runLater(level, HIT_DELAYS[step], () -> runComboHit(level, player, targetId, step));
		}
		return true;
	}

	private static void runComboHit(ServerLevel level, ServerPlayer player, UUID targetId, int stepIndex) {
		if (level == null || player == null || !player.isAlive())
			return;
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return;
		LivingEntity target = resolveTarget(level, player, targetId);
		if (target == null || PartyRelations.shouldBlockHostilePlayerInteraction(player, target))
			return;
		// Hits land closer together than the damage-immunity window, so it is cleared for each hit.
		target.invulnerableTime = 0;
		// Impact effects play only when the damage is accepted.
		if (target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE_PER_HIT))
			emitImpact(level, target, stepIndex);
	}

	/**
	 * Keeps the original target while it still exists, is living, is not a spectator and is within
	 * RANGE. Otherwise it picks whoever is in front now, so later hits may land on a different
	 * entity.
	 */
	private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player, UUID targetId) {
		Entity entity = targetId == null ? null : level.getEntity(targetId);
		if (entity instanceof LivingEntity target && isStillComboTarget(player, target))
			return target;
		return raypickTargetForward(player, RANGE, RADIUS);
	}

	private static boolean isStillComboTarget(ServerPlayer player, LivingEntity target) {
		return target != null && !target.isSpectator() && HollowAbilityAim.stillInReach(player, target, RANGE);
	}

	private static void playComboAnimation(ServerPlayer player, String animation) {
		if (player == null || !player.isAlive())
			return;
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, ANIMATION_TICKS, false, SPEED_MULTIPLIER);
		AbilityUtils.forceSwing(player);
	}

	private static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		return HollowAbilityAim.pick(player, maxDist, radius, e -> true);
	}

	private static void emitImpact(ServerLevel level, LivingEntity target, int step) {
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.55;
		double z = target.getZ();
		// Pitch rises with each hit: step 0 gives 1.0 and step 3 gives 1.24.
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.55F, 1.0F + step * 0.08F);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 2, 0.2, 0.12, 0.2, 0.0);
		level.sendParticles(ParticleTypes.CRIT, x, y, z, 6, 0.22, 0.16, 0.22, 0.12);
	}
}
