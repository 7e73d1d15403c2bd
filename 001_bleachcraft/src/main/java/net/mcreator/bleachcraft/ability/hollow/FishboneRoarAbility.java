/*
 * Casts the Fishbone roar. After the eligibility, combat and Rei checks, it plays the animation
 * and locks abilities and movement. It then finds, at once, which entities fall inside a widening
 * wave ahead and schedules a delayed strike for each. Because the wave front speeds up, waveTicks
 * turns each target's forward distance into an arrival time and ringRadius widens the wave with
 * that time.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachSounds;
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
 * Fishbone roar: one cast sends an expanding wave forward that damages, slows and
 * knocks back each target it reaches.
 */
public final class FishboneRoarAbility {
	public static final String ID = "fishbone_roar";
	public static final int COOLDOWN_TICKS = 360;
	public static final double REI_COST = 4.0;

	private static final String SOURCE = "fishbone_roar";

	private static final double RADIUS = 4.0;
	private static final double RANGE = 12.0;
	private static final int WAVE_DELAY = 5;
	private static final double WAVE_SPEED = 0.75;
	private static final double WAVE_ACCEL = 0.03;
	private static final float DAMAGE = 15.0F;
	private static final int SLOW_TICKS = 20;
	private static final int SLOW_AMPLIFIER = 0;
	private static final double KNOCKBACK = 1.15;
	private static final int LOCK_TICKS = 20;
	private static final String ANIMATION = "roar";
	private static final int ANIMATION_TICKS = 30;

	private FishboneRoarAbility() {}

	public static boolean isEligible(ServerPlayer player) {
		return DemiHollowAbilitySupport.isFishboneDemi(player);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !isEligible(player)
				|| !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
			return false;
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0F);
		AbilityUtils.forceSwing(player);
		CombatControlService.lockAbilities(player, LOCK_TICKS);
		CombatControlService.lockMovement(player, ANIMATION_TICKS, "fishbone_roar_cast");
		level.playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.HOLLOW_ROAR.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		emitRoar(level, player);
		applyPressure(level, player, player.getEyePosition(), player.getLookAngle().normalize());
		return true;
	}

	/**
	 * Eligible players get the roar in its existing slot or in the first blank basic slot.
	 * Ineligible players lose it from every slot. Cooldowns are cleared and variables synced only
	 * on a change.
	 */
	public static void sanitizeHotbar(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = DemiHollowAbilitySupport.variables(player);
		if (variables == null)
			return;
		boolean changed;
		if (isEligible(player))
			changed = assignDefaultSlot(variables);
		else
			changed = DemiHollowAbilitySupport.clearAnyAbility(variables, ID);
		if (changed) {
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	private static void applyPressure(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 aim) {
		// The search box runs from the eye to 12 blocks along the aim and is grown by 5.5 on every
		// side, wider than the largest ring radius of 4. The filters below then decide the real
		// shape.
		AABB query = new AABB(eye, eye.add(aim.scale(RANGE))).inflate(RADIUS + 1.5);
		List<LivingEntity> candidates = CombatGeometry.livingEntities(level, player, query,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator());
		for (LivingEntity entity : candidates) {
			Vec3 target = CombatGeometry.aimPoint(entity, eye);
			Vec3 offset = target.subtract(eye);
			double progress = offset.dot(aim);
			if (progress < 0.0 || progress > RANGE)
				continue;
			double age = waveTicks(progress);
			double lateral = offset.subtract(aim.scale(progress)).length();
			// Example: a player-sized entity 12 blocks out is reached at about 11.1 ticks, when
			// the ring radius is about 2.37. It is hit if its side offset is at most about 2.37 +
			// 0.3 + 0.5 = 3.17.
			if (lateral > ringRadius(age) + entity.getBbWidth() * 0.5 + 0.5)
				continue;
			boolean seen;
			if (CombatGeometry.multipart(entity))
				seen = CombatGeometry.visible(level, player, eye, target);
			else
				seen = player.hasLineOfSight(entity);
			if (!seen)
				continue;
			// The arrival time is rounded up, so the 12-block target above is struck 5 + 12 = 17
			// ticks after the cast, and one level with the caster's eye after 5 ticks.
			int delay = WAVE_DELAY + (int) Math.ceil(age);
			KendoScheduler.runLater(level, delay, () -> strike(level, player, entity));
		}
	}

	private static void strike(ServerLevel level, ServerPlayer player, LivingEntity entity) {
		// Only liveness and level are checked again; range and line of sight are not retested at
		// impact. The hurt sound is muted, and slowness and knockback apply only when the damage
		// lands.
		if (!player.isAlive() || !entity.isAlive() || entity.level() != level)
			return;
		boolean hit = AbilityHurtSound.muted(() -> entity.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE));
		if (!hit)
			return;
		entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
		DemiHollowAbilitySupport.pushAway(player, entity, KNOCKBACK, 0.22);
	}

	// Ticks for the accelerating wave front to travel the given distance.
	static double waveTicks(double distance) {
		// Solves distance = 0.75t + 0.03t² for t with the quadratic formula: 0.12 is 4 × 0.03 and
		// 0.06 is 2 × 0.03. For 12 blocks, sqrt(0.5625 + 1.44) ≈ 1.415, giving (1.415 − 0.75) /
		// 0.06 ≈ 11.1 ticks.
		double value = WAVE_SPEED * WAVE_SPEED + 0.12 * distance;
		return (-WAVE_SPEED + Math.sqrt(value)) / 0.06;
	}

	static double ringRadius(double ticks) {
		// Time is capped at 18 ticks. The radius grows from a floor of 1 (the raw value at 0 ticks
		// is 0.06) up to exactly RADIUS at 18 ticks, since (0.12 + 7.88) × 4 / 8 = 4.
		double capped = Math.min(18.0, ticks);
		double progress = capped / 18.0;
		return Math.max(1.0, (0.12 + 7.88 * Math.pow(progress, 1.1)) * RADIUS / 8.0);
	}

	private static void emitRoar(ServerLevel level, ServerPlayer player) {
		Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.45, 0.0);
		level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.28F, 1.45F);
		HollowVfx.aimed(player, "fishbone_roar");
	}

	/**
	 * If the roar already sits in a slot, only copies in other slots are removed. If there is no
	 * blank basic slot, nothing is assigned and false is returned.
	 */
	private static boolean assignDefaultSlot(BleachcraftModVariables.PlayerVariables variables) {
		int existing = DemiHollowAbilitySupport.findAbilitySlot(variables, ID);
		if (existing > 0)
			return DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, existing);
		int blank = DemiHollowAbilitySupport.firstBlankBasicSlot(variables);
		if (blank <= 0)
			return false;
		DemiHollowAbilitySupport.setMoveSlot(variables, blank, ID);
		DemiHollowAbilitySupport.clearDuplicateAbility(variables, ID, blank);
		return true;
	}
}
