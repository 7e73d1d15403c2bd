/*
 * Casts a short-range web that hits living entities in a flat cone in front of a spider demi
 * hollow player. tryUse checks eligibility and action locks, spends 6 Reiryoku, and starts the
 * animation and locks. It then schedules releaseWeb four ticks later with the look direction taken
 * at cast time. collectTargets does a coarse box search sorted nearest first, canHit narrows it
 * with cone, height and sight checks, and releaseWeb damages up to four of the results.
 * sanitizeHotbar puts the ability in the first move slot or removes it, depending on eligibility.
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

/**
 *
 * Spider demis get one front 35-degree line cone: 7 blocks, damage, 0.4s lock, and Slowness 2.
 */
public final class SpiderWebSnareAbility {
	public static final String ID = "spider_web_snare";
	public static final float DAMAGE = 15.0F;
	/**
	 * 480 ticks, which is 24 seconds at 20 ticks per second.
	 */
	public static final int COOLDOWN_TICKS = 20 * 24;
	public static final int WINDUP_TICKS = 4;
	public static final int HITSTUN_TICKS = 8;
	public static final int SLOW_TICKS = 35;
	/**
	 * Amplifiers count from zero, so 1 is Slowness II in game terms.
	 */
	public static final int SLOW_AMPLIFIER = 1;
	public static final int MAX_TARGETS = 4;
	public static final double RANGE = 7.0;
	public static final double HALF_ANGLE_DEGREES = 35.0;
	public static final double REI_COST = 6.0;
	public static final String ANIMATION = "stab_both";
	public static final int ANIMATION_TICKS = 18;
	private static final String SOURCE = ID;
	/**
	 * Allowed height gap, in blocks, between the web origin and a target; it both grows the search
	 * box and rejects targets too far above or below.
	 */
	private static final double VERTICAL_TOLERANCE = 2.75;

	private SpiderWebSnareAbility() {
	}

	public static boolean isEligible(ServerPlayer player) {
		return DemiHollowAbilitySupport.isSpiderDemi(player);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		// All refusal checks run before spendRei, so a blocked or ineligible player keeps their
		// Reiryoku.
		if (!isEligible(player) || !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (6 needed)."), true);
			return false;
		}

		Vec3 look = DemiHollowAbilitySupport.flatLook(player);
		playWebAnimation(player);
		// Abilities are locked for 8 ticks, while movement stays locked for the full 18-tick
		// animation.
		CombatControlService.lockAbilities(player, 8);
		CombatControlService.lockMovement(player, ANIMATION_TICKS, SOURCE + "_cast");

		// The web starts 0.65 blocks ahead of the feet and slightly above the ground; releaseWeb
		// recomputes it the same way from the player's position at release time.
		Vec3 webOrigin = player.position().add(look.scale(0.65)).add(0.0, 0.08, 0.0);
		// This only picks a target for the cast visual: the nearest entity that currently passes
		// canHit, or null when none does; no damage is dealt here.
		LivingEntity aim = collectTargets(level, player, webOrigin, look).stream()
				.filter(entity -> canHit(player, entity, webOrigin, look))
				.findFirst()
				.orElse(null);
		HollowVfx.ability(player, SOURCE, aim, null);
		// Returning true only means the cast started; releaseWeb may still do nothing if the
		// player dies or loses eligibility during the windup.
		KendoScheduler.runLater(level, WINDUP_TICKS, () -> releaseWeb(level, player, look));
		return true;
	}

	public static void sanitizeHotbar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = DemiHollowAbilitySupport.variables(player);
		if (variables == null)
			return;
		boolean changed;
		if (isEligible(player)) {
			changed = assignDefaultSlot(variables);
		} else {
			changed = DemiHollowAbilitySupport.clearAnyAbility(variables, ID);
		}
		// Cooldown clearing and the client sync happen only when the slot contents actually
		// changed, so repeated calls with nothing to change send nothing.
		if (changed) {
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	/**
	 * Horizontal-only cone test: height is dropped from both the look and the offset, then the
	 * angle is compared through a dot product. With look (1,0,0) and offset (3,0,2), the flat
	 * distance squared is 13, within 49 for range 7. The normalized dot is about 0.832, above cos
	 * 35 degrees of about 0.819, so it passes.
	 */
	public static boolean isInWebCone(Vec3 origin, Vec3 look, Vec3 target,
			double range, double halfAngleDegrees) {
		if (origin == null || look == null || target == null || range <= 0.0)
			return false;
		Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
		// A look pointing straight up or down has no horizontal direction, so no cone exists.
		if (flatLook.lengthSqr() < 1.0E-6)
			return false;
		flatLook = flatLook.normalize();
		Vec3 toTarget = target.subtract(origin);
		Vec3 flatToTarget = new Vec3(toTarget.x, 0.0, toTarget.z);
		double distSq = flatToTarget.lengthSqr();
		// A target exactly on the origin column is rejected because its direction cannot be
		// normalized.
		if (distSq < 1.0E-6 || distSq > range * range)
			return false;
		double dot = flatToTarget.normalize().dot(flatLook);
		double minDot = Math.cos(Math.toRadians(halfAngleDegrees));
		return dot >= minDot;
	}

	private static void releaseWeb(ServerLevel level, ServerPlayer player, Vec3 castLook) {
		if (level == null || player == null || !player.isAlive() || !isEligible(player))
			return;
		// Falls back to the player's current flat look only when no usable cast direction was
		// kept.
		Vec3 look = castLook == null || castLook.lengthSqr() < 1.0E-6
				? DemiHollowAbilitySupport.flatLook(player)
				: castLook.normalize();
		Vec3 origin = player.position().add(look.scale(0.65)).add(0.0, 0.08, 0.0);
		playReleaseEffects(level, origin);
		List<LivingEntity> targets = collectTargets(level, player, origin, look);
		int hits = 0;
		for (LivingEntity target : targets) {
			// MAX_TARGETS limits successful hits, not examined targets; because the list is
			// nearest first, the closest valid entities are hit first.
			if (hits >= MAX_TARGETS)
				break;
			if (!canHit(player, target, origin, look))
				continue;
			// Hitstun, slowness and navigation clearing apply only when the damage call reports
			// success, so a target that ignores the hit is neither slowed nor counted.
			if (target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) {
				DemiHollowAbilitySupport.applyHitstun(player, target, HITSTUN_TICKS, SOURCE);
				// The flags hide the effect particles but keep the status icon.
				target.addEffect(new MobEffectInstance(
						MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
				DemiHollowAbilitySupport.clearMobNavigation(target);
				hits++;
			}
		}
	}

	private static List<LivingEntity> collectTargets(ServerLevel level, ServerPlayer player,
			Vec3 origin, Vec3 look) {
		// Coarse search box: the player's bounds grown by 7 blocks sideways and 2.75 up and down,
		// then stretched 3.5 blocks further along the look; candidates must still pass canHit.
		AABB area = player.getBoundingBox().inflate(RANGE, VERTICAL_TOLERANCE, RANGE)
				.expandTowards(look.x * RANGE * 0.5, 0.0, look.z * RANGE * 0.5);
		List<LivingEntity> targets = CombatGeometry.livingEntities(level, player, area,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator());
		// Sorting by squared distance to the player sets both the aim choice in tryUse and the hit
		// order in releaseWeb.
		targets.sort(Comparator.comparingDouble(target -> CombatGeometry.distanceToSqr(player, target)));
		return targets;
	}

	private static boolean canHit(ServerPlayer player, LivingEntity target,
			Vec3 origin, Vec3 look) {
		if (target == null || !target.isAlive() || target.isSpectator())
			return false;
		// Multipart entities are tested region by region against the same sector and height band,
		// then need a clear sight line from the eye to an aim point on the target.
		if (CombatGeometry.multipart(target)) {
			double minDot = Math.cos(Math.toRadians(HALF_ANGLE_DEGREES));
			return CombatGeometry.regions(target).stream().anyMatch(region ->
					region.intersectsHorizontalSector(origin, look, RANGE, minDot,
							origin.y - VERTICAL_TOLERANCE, origin.y + VERTICAL_TOLERANCE))
					&& CombatGeometry.visible(player.level(), player, player.getEyePosition(),
							CombatGeometry.aimPoint(target, player.getEyePosition()));
		}
		// Other entities are tested at a point 45% up their height; the height allowance grows
		// with target height, so tall mobs near the caster still qualify.
		Vec3 targetCenter = target.position().add(0.0, target.getBbHeight() * 0.45, 0.0);
		if (Math.abs(targetCenter.y - origin.y) > VERTICAL_TOLERANCE + target.getBbHeight())
			return false;
		return SpiderWebSnareAbility.isInWebCone(origin, look, targetCenter, RANGE, HALF_ANGLE_DEGREES)
				&& (CombatGeometry.multipart(target) ? CombatGeometry.visible(player.level(), player,
						player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition()))
						: player.hasLineOfSight(target));
	}

	private static void playWebAnimation(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static void spawnChargeHint(ServerLevel level, ServerPlayer player, Vec3 look) {
		Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.62, 0.0).add(look.scale(0.48));
		level.sendParticles(ParticleTypes.END_ROD,
				origin.x, origin.y, origin.z, 4, 0.12, 0.08, 0.12, 0.01);
	}

	private static void spawnWebVfx(ServerLevel level, Vec3 origin, Vec3 look) {
		Vec3 end = origin.add(look.scale(RANGE));
		DemiHollowAbilitySupport.sendLineParticles(level, ParticleTypes.END_ROD,
				origin, end, 22, 0.08, 0.01);
		DemiHollowAbilitySupport.sendLineParticles(level, ParticleTypes.CLOUD,
				origin, end, 10, 0.06, 0.02);
	}

	private static void spawnTargetWrap(ServerLevel level, LivingEntity target) {
		Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
		level.sendParticles(ParticleTypes.END_ROD,
				center.x, center.y, center.z, 10, target.getBbWidth() * 0.32,
				target.getBbHeight() * 0.2, target.getBbWidth() * 0.32, 0.012);
		level.sendParticles(ParticleTypes.CLOUD,
				center.x, center.y, center.z, 6, target.getBbWidth() * 0.25,
				target.getBbHeight() * 0.16, target.getBbWidth() * 0.25, 0.02);
	}

	private static void playReleaseEffects(ServerLevel level, Vec3 origin) {
		level.playSound(null, origin.x, origin.y, origin.z,
				SoundEvents.SPIDER_AMBIENT, SoundSource.PLAYERS, 0.72F, 1.35F);
		level.playSound(null, origin.x, origin.y, origin.z,
				SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.46F, 1.65F);
	}

	/**
	 * Fills the first move slot only when it is empty; a different ability already placed there is
	 * left alone and false is returned.
	 */
	private static boolean assignDefaultSlot(BleachcraftModVariables.PlayerVariables variables) {
		if (DemiHollowAbilitySupport.isBlank(variables.Move1)) {
			variables.Move1 = ID;
			DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, 1);
			return true;
		}
		// When the slot already holds this ability, the result reflects whether the duplicate
		// cleanup changed anything.
		if (DemiHollowAbilitySupport.isAbility(variables.Move1, ID))
			return DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, 1);
		return false;
	}
}
