/*
 * Runs a single-target poison strike for an eligible demi hollow, entirely on the server. tryUse
 * checks eligibility and combat control, picks a target along the caster's aim and only then
 * spends Reiryoku. It then plays the stab animation and thread sound, locks the caster and
 * schedules runThreadHit through KendoScheduler. When runThreadHit fires WINDUP_TICKS later, it
 * looks the target up again by UUID and re-aims if that target is gone or out of reach. It applies
 * damage and, only if the damage lands, hitstun, poison, slowness, a navigation reset and an
 * impact sound.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spider demi — Venom Thread.
 *
 * <p>Picks a single target in range, spends Reiryoku and locks the caster, then
 * after the windup deals damage and applies poison plus a short slow.
 * Cooldown 360 ticks (18s).
 */
public final class SpiderVenomThreadAbility {
    /**
     * Also serves as the hitstun and movement-lock source tag, the progression-reward key and the
     * VFX key.
     */
    public static final String ID = "spider_venom_thread";

    public static final float DAMAGE = 10.0f;
    public static final int COOLDOWN_TICKS = 360;
    /**
     * The hit lands 4 ticks after the cast, while the 12-tick animation and movement lock are
     * still running.
     */
    public static final int WINDUP_TICKS = 4;
    public static final int HITSTUN_TICKS = 6;
    /** Poison debuff duration on hit (45 ticks ≈ 2.25s). */
    public static final int POISON_TICKS = 45;
    public static final int POISON_AMPLIFIER = 0;
    /** Brief slow applied together with the poison. */
    public static final int SLOW_TICKS = 20;
    public static final int SLOW_AMPLIFIER = 0;
    public static final double RANGE = 10.0d;
    public static final double REI_COST = 8.0d;
    public static final String ANIMATION = "stab_left";
    public static final int ANIMATION_TICKS = 12;

    private static final String SOURCE = ID;
    /**
     * Passed as the radius argument of HollowAbilityAim.pick for both the cast-time and the
     * fallback pick.
     */
    private static final double HIT_RADIUS = 0.85d;

    private SpiderVenomThreadAbility() {
    }

    public static boolean isEligible(ServerPlayer player) {
        // Checked again inside runThreadHit, so losing eligibility during the windup cancels the
        // hit.
        return DemiHollowProgressionRewards.isEligibleForAbility(player, ID);
    }

    public static boolean tryUse(ServerPlayer player) {
        // The pattern binding fails on a client level, so the ability can only start server-side.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!isEligible(player) || !CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
            return false;
        }

        // The target is chosen before Reiryoku is spent, so aiming at nothing costs nothing.
        LivingEntity target = raypickThreadTarget(player, RANGE);
        if (target == null) {
            return false;
        }
        if (!AbilityUtils.spendRei(player, REI_COST)) {
            // The true flag sends the text as an action-bar overlay rather than a chat line.
            player.sendSystemMessage(Component.literal("Not enough Reiryoku (" + (int) REI_COST + " needed)."), true);
            return false;
        }

        Vec3 origin = threadOrigin(player);
        // Aims at 52% of the target's box height, e.g. about 0.94 blocks above the feet of a
        // 1.8-tall body.
        Vec3 end = target.position().add(0.0d, target.getBbHeight() * 0.52d, 0.0d);
        playAnimation(player);
        // Abilities stay locked for 8 ticks and movement for the 12 animation ticks, so both
        // outlast the 4-tick windup.
        CombatControlService.lockAbilities(player, 8);
        CombatControlService.lockMovement(player, ANIMATION_TICKS, SOURCE + "_cast");
        // Play the thread cue now; damage lands after the windup.
        spawnThread(level, origin, end);
        HollowVfx.ability(player, ID, target, null);
        // The UUID is read when the task runs, and the level lookup in runThreadHit only succeeds
        // if the entity is still in that level.
        KendoScheduler.runLater(level, WINDUP_TICKS, () -> runThreadHit(level, player, target.getUUID()));
        return true;
    }

    private static void runThreadHit(ServerLevel level, ServerPlayer player, UUID targetId) {
        // The caster may have died or lost eligibility during the windup, and either case drops
        // the hit.
        if (level == null || player == null || !player.isAlive() || !isEligible(player)) {
            return;
        }
        LivingEntity target = null;
        if (targetId != null && level.getEntity(targetId) instanceof LivingEntity resolved) {
            target = resolved;
        }
        // If the original target is gone or outside RANGE, the current aim is picked again, so the
        // hit can land on a different entity or on none.
        if (target == null || !HollowAbilityAim.stillInReach(player, target, RANGE)) {
            target = raypickThreadTarget(player, RANGE);
        }
        // Effects follow only when hurtServer reports the damage as applied. A null target or a
        // rejected hit ends here.
        if (target == null || target.hurtServer(level, player.damageSources().playerAttack(player), DAMAGE)) {
            if (target == null) {
                return;
            }
        } else {
            return;
        }
        DemiHollowAbilitySupport.applyHitstun(player, target, HITSTUN_TICKS, SOURCE);
        // The arguments are duration, amplifier (0 is level I), ambient false, particles hidden
        // and icon shown, with the caster credited as the source.
        target.addEffect(new MobEffectInstance(MobEffects.POISON, POISON_TICKS, POISON_AMPLIFIER, false, false, true), player);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, false, false, true), player);
        DemiHollowAbilitySupport.clearMobNavigation(target);
        spawnTargetWrap(level, target);
    }

    private static LivingEntity raypickThreadTarget(ServerPlayer player, double maxDist) {
        // The predicate accepts every candidate, so this adds no filtering of its own.
        return HollowAbilityAim.pick(player, maxDist, HIT_RADIUS, entity -> true);
    }

    private static Vec3 threadOrigin(ServerPlayer player) {
        Vec3 look = DemiHollowAbilitySupport.aimLook(player);
        // Starts the thread at 58% of the caster's height (about 1.04 for a 1.8-tall player) and
        // 0.52 blocks along the aim direction.
        return player.position().add(0.0d, player.getBbHeight() * 0.58d, 0.0d).add(look.scale(0.52d));
    }

    private static void spawnThread(ServerLevel level, Vec3 origin, Vec3 end) {
        // A null player argument makes every nearby listener hear the sound, including the caster.
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.SPIDER_STEP, SoundSource.PLAYERS, 0.72f, 1.55f);
    }

    private static void playAnimation(ServerPlayer player) {
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, ANIMATION, ANIMATION_TICKS, false, 1.0f);
        // The animation packet goes to the caster and to players tracking the caster, and the
        // forced swing adds the vanilla arm swing.
        AbilityUtils.forceSwing(player);
    }

    private static void spawnTargetWrap(ServerLevel level, LivingEntity target) {
        // Impact sound at the target's body centre.
        Vec3 center = target.position().add(0.0d, target.getBbHeight() * 0.52d, 0.0d);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.48f, 1.85f);
    }
}
