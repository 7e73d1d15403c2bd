/*
 * Runs a forward web cone for spider demi hollows that hits up to four of the nearest entities.
 * tryUse spends Reiryoku without needing any target. It captures a flattened look direction, locks
 * the caster, finds the first hittable entity to pass to the VFX hook and schedules releaseWeb
 * after WINDUP_TICKS with that cast-time direction. releaseWeb rebuilds the origin and gathers
 * candidates in a box, nearest first. It damages, stuns and slows each entity that passes canHit
 * until MAX_TARGETS hits are counted. sanitizeHotbar keeps the ability in the Move1 slot for
 * eligible players and strips it for everyone else, clearing cooldowns and syncing only when
 * something changed.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Comparator;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiderWebSnareAbility {
	public static final String ID = "spider_web_snare";

	public static final float DAMAGE = 15.0f;
	public static final int COOLDOWN_TICKS = 480;
	public static final int WINDUP_TICKS = 4;
	public static final int HITSTUN_TICKS = 8;
	public static final int SLOW_TICKS = 35;
	public static final int SLOW_AMPLIFIER = 1;
	/**
	 * Only hits accepted by hurtServer count toward this cap, so rejected candidates do not use up
	 * a slot.
	 */
	public static final int MAX_TARGETS = 4;
	public static final double RANGE = 8.5d;
	/**
	 * Gives a 90° cone in total, with a dot-product threshold of cos 45° ≈ 0.707.
	 */
	public static final double HALF_ANGLE_DEGREES = 45.0d;
	public static final double REI_COST = 6.0d;
	public static final String ANIMATION = "stab_both";
	public static final int ANIMATION_TICKS = 18;

	private static final String SOURCE = ID;
	/**
	 * Sets both the vertical inflate of the search box and the vertical bounds of the multipart
	 * sector test.
	 */
	private static final double VERTICAL_TOLERANCE = 2.75d;

	private SpiderWebSnareAbility() {
	}

	public static boolean isEligible(ServerPlayer player) {
		return DemiHollowAbilitySupport.isSpiderDemi(player);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) return false;
		if (!isEligible(player) || !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) return false;

		// Reiryoku is spent before any target is checked, so a cast with nobody in front still
		// costs 6.
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
			return false;
		}

		// This direction is captured once and handed to releaseWeb, so turning during the windup
		// does not redirect the web.
		Vec3 look = DemiHollowAbilitySupport.flatLook(player);
		playWebAnimation(player);
		CombatControlService.lockAbilities(player, 8);
		CombatControlService.lockMovement(player, ANIMATION_TICKS, SOURCE + "_cast");
		Vec3 webOrigin = player.position().add(look.scale(0.65d)).add(0.0d, 0.08d, 0.0d);
		// The first hittable entity only feeds the VFX call and may be null; damage is decided
		// later in releaseWeb.
		LivingEntity aim = collectTargets(level, player, webOrigin, look).stream()
				.filter(target -> canHit(player, target, webOrigin, look))
				.findFirst()
				.orElse(null);
		HollowVfx.ability(player, ID, aim, null);
		KendoScheduler.runLater(level, WINDUP_TICKS, () -> releaseWeb(level, player, look));
		return true;
	}

	public static void sanitizeHotbar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = DemiHollowAbilitySupport.variables(player);
		if (variables == null) return;
		boolean changed;
		if (isEligible(player)) {
			changed = assignDefaultSlot(variables);
		} else {
			// Ineligible players have the ability removed from every slot, and the call reports
			// whether anything was cleared.
			changed = DemiHollowAbilitySupport.clearAnyAbility(variables, ID);
		}
		if (changed) {
			// Cooldowns are reset and the variables re-synced only after an actual slot change.
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	public static boolean isInWebCone(Vec3 origin, Vec3 look, Vec3 target, double range, double halfAngleDegrees) {
		// A missing vector or a non-positive range always counts as outside the cone.
		if (origin == null || look == null || target == null || range <= 0.0d) {
			return false;
		}
		Vec3 flatLook = new Vec3(look.x, 0.0d, look.z);
		// A look straight up or down has no horizontal direction, so no cone can be formed.
		if (flatLook.lengthSqr() < 1.0e-6d) {
			return false;
		}
		flatLook = flatLook.normalize();
		Vec3 toTarget = target.subtract(origin);
		Vec3 flatToTarget = new Vec3(toTarget.x, 0.0d, toTarget.z);
		double distSq = flatToTarget.lengthSqr();
		// The target must not sit on the origin and must lie within range in the horizontal plane,
		// compared squared (8.5 gives 72.25).
		if (distSq < 1.0e-6d || distSq > range * range) {
			return false;
		}
		double dot = flatToTarget.normalize().dot(flatLook);
		// The test is inclusive at the edge. With look (0,0,1), a target offset (3,·,4) normalizes
		// to (0.6,0.8), giving dot 0.8 ≥ 0.707, so it is inside.
		double minDot = Math.cos(Math.toRadians(halfAngleDegrees));
		return dot >= minDot;
	}

	private static void releaseWeb(ServerLevel level, ServerPlayer player, Vec3 castLook) {
		if (level == null || player == null || !player.isAlive() || !isEligible(player)) return;

		// Falls back to the live look only when the captured direction is missing or near zero.
		Vec3 look = castLook == null || castLook.lengthSqr() < 1.0e-6d
				? DemiHollowAbilitySupport.flatLook(player)
				: castLook.normalize();
		Vec3 origin = player.position().add(look.scale(0.65d)).add(0.0d, 0.08d, 0.0d);
		playReleaseEffects(level, origin);

		List<LivingEntity> targets = collectTargets(level, player, origin, look);
		int hits = 0;
		for (LivingEntity target : targets) {
			if (hits >= MAX_TARGETS) break;
			if (!canHit(player, target, origin, look)) continue;
			// Targets that reject the damage receive no effects and do not count toward
			// MAX_TARGETS.
			if (!target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) continue;
			DemiHollowAbilitySupport.applyHitstun(player, target, HITSTUN_TICKS, SOURCE);
			target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
			DemiHollowAbilitySupport.clearMobNavigation(target);
			hits++;
		}
	}

	private static List<LivingEntity> collectTargets(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 look) {
		// Inflates 8.5 blocks horizontally and 2.75 vertically, then stretches 4.25 further in the
		// look direction, e.g. along +z for look (0,0,1).
		AABB area = player.getBoundingBox()
				.inflate(RANGE, VERTICAL_TOLERANCE, RANGE)
				.expandTowards(look.x * RANGE * 0.5d, 0.0d, look.z * RANGE * 0.5d);
		List<LivingEntity> targets = CombatGeometry.livingEntities(level, player, area, entity -> entity != player && entity.isAlive() && !entity.isSpectator());
		// Sorted by squared distance so that the MAX_TARGETS cap keeps the closest entities.
		targets.sort(Comparator.comparingDouble(target -> CombatGeometry.distanceToSqr(player, target)));
		return targets;
	}

	private static boolean canHit(ServerPlayer player, LivingEntity target, Vec3 origin, Vec3 look) {
		if (target == null || !target.isAlive() || target.isSpectator()) return false;
		// A multipart body qualifies if any region crosses the horizontal sector within ±2.75 of
		// the origin height and its aim point is visible from the caster's eyes.
		if (CombatGeometry.multipart(target)) {
			return CombatGeometry.regions(target).stream().anyMatch(region -> region.intersectsHorizontalSector(
							origin,
							look,
							RANGE,
							Math.cos(Math.toRadians(HALF_ANGLE_DEGREES)),
							origin.y - VERTICAL_TOLERANCE,
							origin.y + VERTICAL_TOLERANCE))
					&& CombatGeometry.visible(player.level(), player, player.getEyePosition(),
							CombatGeometry.aimPoint(target, player.getEyePosition()));
		}
		Vec3 targetCenter = target.position().add(0.0d, target.getBbHeight() * 0.45d, 0.0d);
		// The allowed height gap grows with the target's height, e.g. 2.75 + 1.8 = 4.55 for a
		// 1.8-tall body.
		if (Math.abs(targetCenter.y - origin.y) > VERTICAL_TOLERANCE + target.getBbHeight()) return false;
		// The cone range is widened by half the body width, and anything under 1.5 blocks (2.25
		// squared) passes regardless of angle. Line of sight is still required.
		return (isInWebCone(origin, look, targetCenter, RANGE + target.getBbWidth() * 0.5d, HALF_ANGLE_DEGREES)
				|| CombatGeometry.distanceToSqr(target, origin) < 2.25d)
				&& (CombatGeometry.multipart(target)
				? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition()))
				: player.hasLineOfSight(target));
	}

	private static void playWebAnimation(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0f);
		AbilityUtils.forceSwing(player);
	}

	private static void spawnChargeHint(ServerLevel level, ServerPlayer player, Vec3 look) {
		// Places 4 END_ROD particles at 62% of the caster's height, 0.48 blocks along the look.
		Vec3 origin = player.position().add(0.0d, player.getBbHeight() * 0.62d, 0.0d).add(look.scale(0.48d));
		level.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y, origin.z, 4, 0.12d, 0.08d, 0.12d, 0.01d);
	}

	private static void spawnWebVfx(ServerLevel level, Vec3 origin, Vec3 look) {
		// Draws the web from the origin to the full RANGE along the look, with 22 END_ROD and 10
		// CLOUD particles.
		Vec3 end = origin.add(look.scale(RANGE));
		DemiHollowAbilitySupport.sendLineParticles(level, ParticleTypes.END_ROD, origin, end, 22, 0.08d, 0.01d);
		DemiHollowAbilitySupport.sendLineParticles(level, ParticleTypes.CLOUD, origin, end, 10, 0.06d, 0.02d);
	}

	private static void spawnTargetWrap(ServerLevel level, LivingEntity target) {
		Vec3 center = target.position().add(0.0d, target.getBbHeight() * 0.52d, 0.0d);
		// The particle spread scales with the target's box, so larger bodies get a wider wrap.
		level.sendParticles(ParticleTypes.END_ROD, center.x, center.y, center.z, 10, target.getBbWidth() * 0.32d, target.getBbHeight() * 0.2d, target.getBbWidth() * 0.32d, 0.012d);
		level.sendParticles(ParticleTypes.CLOUD, center.x, center.y, center.z, 6, target.getBbWidth() * 0.25d, target.getBbHeight() * 0.16d, target.getBbWidth() * 0.25d, 0.02d);
	}

	private static void playReleaseEffects(ServerLevel level, Vec3 origin) {
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SPIDER_AMBIENT, SoundSource.PLAYERS, 0.72f, 1.35f);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.46f, 1.65f);
	}

	private static boolean assignDefaultSlot(BleachcraftModVariables.PlayerVariables variables) {
		// A blank Move1 receives the ability and counts as a change. If Move1 already holds it,
		// only the duplicate clean-up's result decides; any other content leaves the slots alone.
		if (DemiHollowAbilitySupport.isBlank(variables.Move1)) {
			variables.Move1 = ID;
			DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, 1);
			return true;
		} else if (DemiHollowAbilitySupport.isAbility(variables.Move1, ID)) {
			return DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, 1);
		}
		return false;
	}
}
