/*
 * Runs the Lost Soul fury combo. After finding a target straight ahead and spending Reiryoku, it
 * schedules four punch animations and four hits through KendoScheduler. The target is remembered
 * by UUID and looked up again before every hit, with a fresh forward ray pick as the fallback when
 * it has died, moved too far or left sight. Each hit deals 4 damage, so a full combo that connects
 * does 16; the dispatcher applies COOLDOWN_TICKS.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LostSoulFuryCombo {
	public static final String ID = "fury_combo";
	public static final String LEGACY_ID = "fury_kick";
	public static final float DAMAGE_PER_HIT = 4.0F;
	public static final int HIT_COUNT = 4;
	public static final int COOLDOWN_TICKS = 320;
	public static final float SPEED_MULTIPLIER = 3.0F;
	public static final String[] ANIMATIONS = { "fury_punch_1", "fury_punch_2", "fury_punch_3", "fury_punch_4" };
	/**
	 * Delays pair by index with ANIMATIONS, so each hit lands one tick after its punch animation
	 * starts (0/1, 4/5, 8/9, 12/13). All three arrays need at least HIT_COUNT entries, or the
	 * scheduling loop indexes past their end.
	 */
	public static final int[] ANIMATION_DELAYS = { 0, 4, 8, 12 };
	public static final int[] HIT_DELAYS = { 1, 5, 9, 13 };
	public static final int ANIMATION_TICKS = 20;
	/**
	 * The not-enough-Reiryoku message repeats this cost as a literal, so both must change
	 * together.
	 */
	public static final double REI_COST = 6.0;

	private static final String SOURCE = "lost_soul_fury_combo";
	/**
	 * RANGE is the ray length in blocks; a scheduled hit keeps its target up to RANGE + 1, that is
	 * 5.25 blocks.
	 */
	private static final double RANGE = 4.25;
	private static final double RADIUS = 0.9;

	private LostSoulFuryCombo() {
	}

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
		// The target is found before Reiryoku is spent, so swinging at nothing costs nothing.
		LivingEntity target = raypickTargetForward(player, RANGE, RADIUS);
		if (target == null || PartyRelations.shouldBlockHostilePlayerInteraction(player, target))
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (6 needed)."), true);
			return false;
		}
		// Only the UUID is captured, so each delayed hit resolves the live entity again.
		UUID targetId = target.getUUID();
		for (int i = 0; i < HIT_COUNT; i++) {
			final int hit = i;
			KendoScheduler.runLater(level, ANIMATION_DELAYS[hit],
					() -> playComboAnimation(player, ANIMATIONS[hit]));
			KendoScheduler.runLater(level, HIT_DELAYS[hit],
					() -> runComboHit(level, player, targetId, hit));
		}
		return true;
	}

	private static void runComboHit(ServerLevel level, ServerPlayer player, UUID targetId, int hit) {
		// Each hit re-checks the player and combat control, so dying or being locked out mid-combo
		// makes the remaining hits return without effect.
		if (level == null || player == null || !player.isAlive())
			return;
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return;
		LivingEntity target = resolveTarget(level, player, targetId);
		if (target == null || PartyRelations.shouldBlockHostilePlayerInteraction(player, target))
			return;
		// Hits land closer together than the damage-immunity window, so it is cleared for each hit.
		target.invulnerableTime = 0;
		if (target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE_PER_HIT))
			emitImpact(level, target, hit);
	}

	private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player, UUID targetId) {
		Entity entity = targetId == null ? null : level.getEntity(targetId);
		if (entity instanceof LivingEntity target && isStillComboTarget(player, target))
			return target;
		// If the first target is no longer valid, later hits go to whoever is now nearest along
		// the aim, so the combo can switch targets partway.
		return raypickTargetForward(player, RANGE, RADIUS);
	}

	private static boolean isStillComboTarget(ServerPlayer player, LivingEntity target) {
		return target != null
				&& target.isAlive()
				&& !target.isSpectator()
				&& CombatGeometry.distanceToSqr(player, target) <= (RANGE + 1.0) * (RANGE + 1.0)
				&& (CombatGeometry.multipart(target)
						? CombatGeometry.visible(player.level(), player, player.getEyePosition(),
								CombatGeometry.aimPoint(target, player.getEyePosition()))
						: player.hasLineOfSight(target));
	}

	private static void playComboAnimation(ServerPlayer player, String animation) {
		if (player == null || !player.isAlive())
			return;
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, animation, ANIMATION_TICKS, false, SPEED_MULTIPLIER);
		AbilityUtils.forceSwing(player);
	}

	/**
	 * Picks the nearest visible living entity whose aim point lies within radius of the eye ray.
	 * Example with radius 0.9: a point 3 blocks ahead and 0.5 to the side gives t = 3 and offset²
	 * 0.25 ≤ 0.81, so it counts. At 1.0 to the side, 1.0 > 0.81 and it is skipped.
	 */
	private static LivingEntity raypickTargetForward(ServerPlayer player, double maxDist, double radius) {
		ServerLevel level = player.level();
		Vec3 start = player.getEyePosition(1.0F);
		// Normalizing makes t below a distance in blocks.
		Vec3 look = player.getLookAngle().normalize();
		Vec3 end = start.add(look.scale(maxDist));
		AABB sweep = new AABB(start, end).inflate(radius, radius, radius);
		List<LivingEntity> entities = CombatGeometry.livingEntities(level, player, sweep,
				candidate -> candidate != player && candidate.isAlive() && !candidate.isSpectator());
		LivingEntity best = null;
		double bestT = Double.MAX_VALUE;
		for (LivingEntity entity : entities) {
			// Multipart entities use the point where the ray clips their parts; no clip gives null
			// and the candidate is skipped.
			Vec3 center = CombatGeometry.multipart(entity)
					? CombatGeometry.clip(entity, start, end, radius).orElse(null)
					: entity.getEyePosition();
			if (center == null)
				continue;
			double t = center.subtract(start).dot(look);
			if (t < 0.0 || t > maxDist)
				continue;
			Vec3 closest = start.add(look.scale(t));
			if (center.subtract(closest).lengthSqr() > radius * radius)
				continue;
			if (CombatGeometry.multipart(entity)
					? !CombatGeometry.visible(player.level(), player, player.getEyePosition(),
							CombatGeometry.aimPoint(entity, player.getEyePosition()))
					: !player.hasLineOfSight(entity))
				continue;
			if (t < bestT) {
				bestT = t;
				best = entity;
			}
		}
		return best;
	}

	private static void emitImpact(ServerLevel level, LivingEntity target, int hit) {
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.55;
		double z = target.getZ();
		// Pitch rises 0.08 per hit: 1.0, 1.08, 1.16, 1.24.
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.55F, 1.0F + hit * 0.08F);
		level.sendParticles(ParticleTypes.SWEEP_ATTACK, x, y, z, 2, 0.2, 0.12, 0.2, 0.0);
		level.sendParticles(ParticleTypes.CRIT, x, y, z, 6, 0.22, 0.16, 0.22, 0.12);
	}
}
