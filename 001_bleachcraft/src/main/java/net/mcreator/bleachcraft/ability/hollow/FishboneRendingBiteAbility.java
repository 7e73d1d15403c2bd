/*
 * Performs the Fishbone slot-two bite. A forward ray-pick chooses a target, Rei is spent, and the
 * animation, cue sound and effect play. After WINDUP_TICKS the scheduler finds the target again by
 * UUID and applies damage, hitstun, slowness and knockback. Eligibility comes from
 * DemiHollowProgressionRewards, so only a form that expects this ability can use it.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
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
 * Fishbone slot-two attack.  Fixed damage, fixed hitstun/slow.
 */
public final class FishboneRendingBiteAbility {
	public static final String ID = "fishbone_rending_bite";
	public static final float DAMAGE = 12.0F;
	public static final int COOLDOWN_TICKS = 360;
	public static final int WINDUP_TICKS = 4;
	public static final int HITSTUN_TICKS = 8;
	public static final int SLOW_TICKS = 18;
	public static final int SLOW_AMPLIFIER = 0;
	public static final double RANGE = 12.0;
	public static final double REI_COST = 8.0;
	public static final String ANIMATION = "rending_bite";
	public static final int ANIMATION_TICKS = 24;

	private static final String SOURCE = "fishbone_rending_bite";
	private static final double HIT_RADIUS = 0.95;
	private static final double KNOCKBACK = 0.72;

	private FishboneRendingBiteAbility() {}

	public static int cooldownTicks(ServerPlayer player) {
		return COOLDOWN_TICKS;
	}

	public static boolean isEligible(ServerPlayer player) {
		return DemiHollowProgressionRewards.isEligibleForAbility(player, ID);
	}

	public static boolean tryUse(ServerPlayer player) {
		if (player == null || !(player.level() instanceof ServerLevel level) || !isEligible(player)
				|| !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY))
			return false;
		// The target is picked before Rei is spent, so using the bite with nothing in front costs
		// no Rei.
		LivingEntity target = DemiHollowAbilitySupport.raypickTargetForward(player, RANGE, HIT_RADIUS);
		if (target == null)
			return false;
		if (!AbilityUtils.spendRei(player, REI_COST)) {
			player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
			return false;
		}
		UUID targetId = target.getUUID();
		Vec3 start = player.getEyePosition(1.0F);
		Vec3 end = target.getEyePosition();
		playAnimation(player);
		// Abilities stay locked for 12 ticks, covering the 4-tick windup plus 8 more.
		CombatControlService.lockAbilities(player, WINDUP_TICKS + 8);
		emitBiteTrail(level, player, start, end);
		HollowVfx.ability(player, "demi_rending_bite", target, null);
		// Only the UUID is captured, so the lambda holds no entity reference and runBite looks the
		// target up again when it fires.
		KendoScheduler.runLater(level, WINDUP_TICKS, () -> runBite(level, player, targetId));
		return true;
	}

	private static void runBite(ServerLevel level, ServerPlayer player, UUID targetId) {
		// Eligibility is checked again because the form may change during the windup. A changed
		// form cancels the bite, and the Rei is already spent.
		if (level == null || player == null || !player.isAlive() || !isEligible(player))
			return;
		LivingEntity target = resolveTarget(level, player, targetId);
		if (target == null)
			return;
		// If the damage is rejected, no hitstun, slowness, knockback or impact sound follows.
		if (!target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE))
			return;
		DemiHollowAbilitySupport.applyHitstun(player, target, HITSTUN_TICKS, ID);
		// Slowness at amplifier 0 is level I. The flags make it non-ambient, with hidden particles
		// but a visible icon.
		target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
		DemiHollowAbilitySupport.pushAway(player, target, KNOCKBACK, 0.08);
		emitImpact(level, target);
	}

	/**
	 * Keeps the original target while it is alive, not a spectator, within 13 blocks (169 is 13
	 * squared, one block past RANGE) and visible. Multipart entities are tested with a ray to
	 * their aim point, and others with line of sight. Otherwise a fresh forward ray-pick runs,
	 * which may return a different entity or null.
	 */
	private static LivingEntity resolveTarget(ServerLevel level, ServerPlayer player, UUID targetId) {
		Entity raw = targetId == null ? null : level.getEntity(targetId);
		if (raw instanceof LivingEntity living && living.isAlive() && !living.isSpectator()
				&& CombatGeometry.distanceToSqr(player, living) <= 169.0
				&& (CombatGeometry.multipart(living) ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(living, player.getEyePosition())) : player.hasLineOfSight(living)))
			return living;
		return DemiHollowAbilitySupport.raypickTargetForward(player, RANGE, HIT_RADIUS);
	}

	private static void emitBiteTrail(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
		level.playSound(null, player.getX(), player.getY() + player.getBbHeight() * 0.45, player.getZ(),
				SoundEvents.POLAR_BEAR_WARNING, SoundSource.PLAYERS, 0.78F, 1.45F);
	}

	private static void playAnimation(ServerPlayer player) {
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0F);
		AbilityUtils.forceSwing(player);
	}

	private static void emitImpact(ServerLevel level, LivingEntity target) {
		double x = target.getX();
		double y = target.getY() + target.getBbHeight() * 0.55;
		double z = target.getZ();
		level.playSound(null, x, y, z, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.7F, 0.85F);
	}
}
