/*
 * Thread strike: casting picks a target along the aim ray from a chest-height point, spends
 * Reiryoku, plays the stab animation, locks the caster and schedules the hit after WINDUP_TICKS.
 * The scheduled hit gets only the target's UUID and looks the entity up again. It picks a new
 * target if the first one is gone, out of sight or too far. Eligibility is checked both at cast
 * and at hit. Damage is followed by hitstun, poison, slowness and a stop to mob pathing, and only
 * if the damage landed.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.List;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpiderVenomThreadAbility {
    public static final String ID = "spider_venom_thread";
    public static final float DAMAGE = 10.0f;
    /**
     * Durations are in server ticks. At 20 ticks per second, 360 is 18 seconds.
     */
    public static final int COOLDOWN_TICKS = 360;
    public static final int WINDUP_TICKS = 4;
    public static final int HITSTUN_TICKS = 6;
    public static final int POISON_TICKS = 45;
    public static final int POISON_AMPLIFIER = 0;
    public static final int SLOW_TICKS = 20;
    public static final int SLOW_AMPLIFIER = 0;
    public static final double RANGE = 10.0;
    public static final double REI_COST = 8.0;
    public static final String ANIMATION = "stab_left";
    public static final int ANIMATION_TICKS = 12;

    private static final String SOURCE = "spider_venom_thread";
    /**
     * raypickThreadTarget compares squared distances against 0.3364, which is this radius squared.
     */
    private static final double HIT_RADIUS = 0.58;

    private SpiderVenomThreadAbility() {
    }

    public static boolean isEligible(ServerPlayer player) {
        return DemiHollowProgressionRewards.isEligibleForAbility(player, ID);
    }

    public static boolean tryUse(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        if (!isEligible(player)) return false;
        if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) return false;

        // The target is found before Reiryoku is spent, so a cast with nothing in line costs
        // nothing.
        LivingEntity target = raypickThreadTarget(player, RANGE);
        if (target == null) return false;

        if (!AbilityUtils.spendRei(player, REI_COST)) {
            player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
            return false;
        }

        Vec3 start = threadOrigin(player);
        Vec3 end = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
        playAnimation(player);
        // Abilities stay locked for the 4-tick windup plus 4 more (8 ticks), while movement is
        // locked for the full 12-tick animation.
        CombatControlService.lockAbilities(player, WINDUP_TICKS + 4);
        CombatControlService.lockMovement(player, ANIMATION_TICKS, "spider_venom_thread_cast");
        spawnThread(level, start, end);
        HollowVfx.ability(player, ID, target, null);

        // Only the UUID is captured, so the delayed hit reads the entity's state at that moment
        // rather than at cast time.
        KendoScheduler.runLater(level, WINDUP_TICKS, () -> runThreadHit(level, player, target.getUUID()));
        return true;
    }

    private static void runThreadHit(ServerLevel level, ServerPlayer player, UUID targetId) {
        // A caster who died or lost eligibility during the windup gets no hit. The Reiryoku spent
        // at cast is not returned.
        if (level == null || player == null || !player.isAlive() || !isEligible(player)) return;
        LivingEntity target = null;
        if (targetId != null && level.getEntity(targetId) instanceof LivingEntity livingTarget) {
            target = livingTarget;
        }
        // Re-pick if the original target is gone, hidden, or drifted past 11 blocks during the windup
        if (target == null || !target.isAlive() || !(CombatGeometry.multipart(target) ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition())) : player.hasLineOfSight(target)) || CombatGeometry.distanceToSqr(player, target) > 121.0) {
            target = raypickThreadTarget(player, RANGE);
        }
        if (target == null) return;

        // When hurtServer reports no damage, for example on an invulnerable target, no hitstun,
        // effects or wrap sound follow.
        if (!target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) return;
        DemiHollowAbilitySupport.applyHitstun(player, target, HITSTUN_TICKS, SOURCE);
        target.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, POISON_AMPLIFIER, false, false, true), player);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
        DemiHollowAbilitySupport.clearMobNavigation(target);
        spawnTargetWrap(level, target);
    }

    /**
     * Accepts any living, non-spectator entity other than the caster, without the hostility check
     * that the Menos helper uses. Visibility is tested before the aim point is worked out.
     * Non-multipart targets are measured at 52% of their height rather than at the eyes.
     */
    private static LivingEntity raypickThreadTarget(ServerPlayer player, double range) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return null;
        Vec3 start = threadOrigin(player);
        Vec3 look = DemiHollowAbilitySupport.aimLook(player);
        Vec3 end = start.add(look.scale(range));
        AABB scanBox = new AABB(start, end).inflate(HIT_RADIUS, HIT_RADIUS, HIT_RADIUS);
        List<LivingEntity> targets = CombatGeometry.livingEntities(level, player, scanBox, target ->
                target != player && target.isAlive() && !target.isSpectator());

        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity target : targets) {
            if (!(CombatGeometry.multipart(target) ? CombatGeometry.visible(player.level(), player, player.getEyePosition(), CombatGeometry.aimPoint(target, player.getEyePosition())) : player.hasLineOfSight(target))) continue;
            Vec3 targetPoint = CombatGeometry.multipart(target)
                    ? CombatGeometry.clip(target, start, end, HIT_RADIUS).orElse(null)
                    : target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
            if (targetPoint == null) continue;
            Vec3 toTarget = targetPoint.subtract(start);
            double along = toTarget.dot(look);
            if (along < 0.0 || along > range) continue;
            Vec3 closest = start.add(look.scale(along));
            if (targetPoint.subtract(closest).lengthSqr() > 0.3364) continue;
            if (along < bestDistance) {
                bestDistance = along;
                best = target;
            }
        }
        return best;
    }

    /**
     * The thread starts 58% of the caster's height up and 0.52 blocks forward along the aim. The
     * cast, the sound and the target pick all use this point.
     */
    private static Vec3 threadOrigin(ServerPlayer player) {
        Vec3 look = DemiHollowAbilitySupport.aimLook(player);
        return player.position()
                .add(0.0, player.getBbHeight() * 0.58, 0.0)
                .add(look.scale(0.52));
    }

    private static void spawnThread(ServerLevel level, Vec3 start, Vec3 end) {
        level.playSound(null, start.x, start.y, start.z, SoundEvents.SPIDER_STEP, SoundSource.PLAYERS, 0.72f, 1.55f);
    }

    private static void playAnimation(ServerPlayer player) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0f);
        AbilityUtils.forceSwing(player);
    }

    private static void spawnTargetWrap(ServerLevel level, LivingEntity target) {
        Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.52, 0.0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.48f, 1.85f);
    }
}
