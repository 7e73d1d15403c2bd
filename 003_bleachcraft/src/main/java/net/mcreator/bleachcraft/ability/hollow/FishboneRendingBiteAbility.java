/*
 * Casting checks the caster, picks a target with a forward ray, charges Reiryoku, starts the swing
 * animation, warning sound and effect, then schedules the bite for WINDUP_TICKS later. Only the
 * target's UUID crosses that delay. runBite looks the target up again, falls back to a fresh
 * forward pick if it no longer qualifies, and applies hitstun, slowness, push and impact sound
 * only after the damage call reports a hit.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.hollowform.HollowVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fishbone Hollow heavy: Rending Bite — a close chomp (20 damage) after a short windup, with a brief hitstun, slowness
 * and a push away from the caster.
 */
public final class FishboneRendingBiteAbility {
	public static final String ID = "fishbone_rending_bite";
	public static final float DAMAGE = 20f;
	/**
	 * 18 seconds at 20 server ticks per second, so 360 ticks.
	 */
	public static final int COOLDOWN_TICKS = 18 * 20;
	public static final int WINDUP_TICKS = 4;
	public static final int HITSTUN_TICKS = 8;
	public static final int SLOW_TICKS = 18;
	public static final int SLOW_AMPLIFIER = 0;
	/**
	 * Shared by the cast-time pick and the re-check in resolveTarget;
	 * HollowAbilityAim.stillInReach adds its own bonuses to this value.
	 */
	public static final double RANGE = 12.0;
	public static final double REI_COST = 8.0;
	public static final String ANIMATION = "rending_bite";
	public static final int ANIMATION_TICKS = 24;

	private static final String SOURCE = ID;
	private static final double HIT_RADIUS = 1.1;
	private static final double KNOCKBACK = 0.72;

	private FishboneRendingBiteAbility() {
	}

	/** Fixed server cooldown. */
	public static int cooldownTicks(ServerPlayer player) {
		return COOLDOWN_TICKS;
	}

	public static boolean isEligible(ServerPlayer player) {
		return DemiHollowProgressionRewards.isEligibleForAbility(player, ID);
	}

	/**
	 * Returns true as soon as the bite is scheduled, even if it later finds no victim or deals no
	 * damage.
	 */
	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		if (!isEligible(player) || !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
			return false;
		}
		// The target is found before Reiryoku is spent, so a swing at nothing costs nothing.
		LivingEntity target = DemiHollowAbilitySupport.raypickTargetForward(player, RANGE, HIT_RADIUS);
		if (target == null) {
			return false;
		}
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
			return false;
		}
		// The UUID is kept instead of the entity so the delayed bite looks the target up again
		// from the level.
		UUID targetId = target.getUUID();
		Vec3 shotFrom = player.getEyePosition(1f);
		Vec3 shotTo = target.getEyePosition();
		playAnimation(player);
		// The 12-tick ability lock outlasts the 4-tick windup.
		CombatControlService.lockAbilities(player, 12);
		emitBiteTrail(level, player, shotFrom, shotTo);
		HollowVfx.ability(player, "demi_rending_bite", target, null);
		KendoScheduler.runLater(level, WINDUP_TICKS, () -> runBite(level, player, targetId));
		return true;
	}

	private static void runBite(ServerLevel level, ServerPlayer player, UUID targetId) {
		// Eligibility is checked again because it can change during the windup.
		if (level == null || player == null || !player.isAlive() || !isEligible(player)) {
			return;
		}
		LivingEntity victim = resolveTarget(level, player, targetId);
		if (victim == null) {
			return;
		}
		// If the damage call returns false, hitstun, slowness, push and impact sound are all
		// skipped.
		if (!victim.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) {
			return;
		}
		DemiHollowAbilitySupport.applyHitstun(player, victim, HITSTUN_TICKS, ID);
		// Amplifier 0 is Slowness I; ambient and particles are off and the icon is shown.
		victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
		DemiHollowAbilitySupport.pushAway(player, victim, KNOCKBACK, 0.08);
		emitImpact(level, victim);
	}

	/**
	 * Prefers the UUID target while it is alive, not a spectator and within stillInReach.
	 * Otherwise it re-aims, so the bite can land on a different entity than the one targeted at
	 * cast time.
	 */
	private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player, UUID targetId) {
		Entity entity = targetId == null ? null : level.getEntity(targetId);
		if (entity instanceof LivingEntity living && !living.isSpectator()
				&& HollowAbilityAim.stillInReach(player, living, RANGE)) {
			return living;
		}
		return DemiHollowAbilitySupport.raypickTargetForward(player, RANGE, HIT_RADIUS);
	}

	private static void emitBiteTrail(ServerLevel level, ServerPlayer player, Vec3 shotFrom, Vec3 shotTo) {
		// The sound plays at 45% of the caster's height and is audible to all nearby players, the
		// caster included.
		level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.45, player.getZ(),
				SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 0.78f, 1.45f);
	}

	private static void playAnimation(ServerPlayer player) {
		// The animation is sent to players tracking the caster and to the caster.
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0f);
		AbilityUtils.forceSwing(player);
	}

	private static void emitImpact(ServerLevel level, LivingEntity victim) {
		double x = victim.getX();
		// Impact height is 55% of the victim's box height.
		double y = victim.getY() + victim.getBbHeight() * 0.55;
		double z = victim.getZ();
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.7f, 0.85f);
	}
}
