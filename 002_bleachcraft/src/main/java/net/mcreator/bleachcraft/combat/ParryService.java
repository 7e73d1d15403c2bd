/*
 * Keeps NPC parry windows and post-parry status negation in each entity's persistent NBT as
 * game-time deadlines, and cancels direct melee hits that a window or a random roll parries. The
 * damage hook gives weapon guards the hit first, then tries a random roll, then any open window. A
 * successful parry zeroes and cancels the event, grants two ticks of invincibility and stuns the
 * attacker. A static depth counter lets unparryable wrap ability hits so that the parry path is
 * skipped while they run. Death clears the parry NBT and the weapon guard runtime state.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ParryService
{
    /**
     * Window length used by random parries, in ticks.
     */
    public static final int PARRY_WINDOW_TICKS = 5;
    /**
     * Length of both the invincibility grant and the status-negation deadline after a parry.
     */
    private static final int SUCCESS_IFRAME_TICKS = 2;
    private static final String NBT_ACTIVE_UNTIL = "bc_parry_active_until";
    private static final String NBT_SUCCEEDED = "bc_parry_succeeded";
    private static final String NBT_KP_AWARDED = "bc_parry_kp_awarded";
    private static final String NBT_EFFECT_NEGATE_UNTIL = "bc_parry_effect_negate_until";
    /**
     * Counts nested unparryable calls; while it is above zero, the damage hook skips all parry
     * checks. It is one static value shared by all entities and levels.
     */
    private static int abilityHitDepth;

    private ParryService()
    {
    }
    public static void startNpcParry(LivingEntity entity, int ticks)
    {
        if(entity == null || entity.level().isClientSide()) return;
        CompoundTag nbt = entity.getPersistentData();
        // The deadline is exclusive: at game time 100 with 5 ticks it is stored as 105, and
        // isNpcParryActive holds through tick 104. Tick counts below 1 are raised to 1.
        nbt.putLong(NBT_ACTIVE_UNTIL, entity.level().getGameTime() + Math.max(1, ticks));
        nbt.putBoolean(NBT_SUCCEEDED, false);
        nbt.putBoolean(NBT_KP_AWARDED, true);
    }

    public static void clearNpcParry(LivingEntity entity)
    {
        if(entity == null) return;
        CompoundTag nbt = entity.getPersistentData();
        nbt.remove(NBT_ACTIVE_UNTIL);
        nbt.remove(NBT_SUCCEEDED);
        nbt.remove(NBT_KP_AWARDED);
        nbt.remove(NBT_EFFECT_NEGATE_UNTIL);
    }

    public static boolean unparryable(java.util.function.BooleanSupplier hit)
    {
        // The counter is raised before the hit runs and lowered in finally, so an exception from
        // the hit cannot leave parrying switched off.
        abilityHitDepth++;
        try
        {
            return hit.getAsBoolean();
        }
        finally
        {
            abilityHitDepth--;
        }
    }

    /** A hit dealt directly by a living attacker, not by a projectile. */
    static boolean isDirectMelee(DamageSource source)
    {
        return source != null && source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker && !source.is(DamageTypeTags.IS_PROJECTILE);
    }

    public static boolean isNpcParryActive(LivingEntity entity)
    {
        return entity != null
                && !entity.level().isClientSide()
                && entity.getPersistentData().getLongOr(NBT_ACTIVE_UNTIL, 0L) > entity.level().getGameTime();
    }

    /** Consumes an active NPC parry window against a hit not caused by the entity itself. */
    public static boolean tryNpcParry(LivingEntity entity, DamageSource source, float amount)
    {
        if(!isNpcParryActive(entity)) return false;
        if(!isParryRelevant(entity, source)) return false;

        CompoundTag nbt = entity.getPersistentData();
        long now = entity.level().getGameTime();
        nbt.putBoolean(NBT_SUCCEEDED, true);
        InvincibilityFrameService.grant(entity, SUCCESS_IFRAME_TICKS, "parry");
        CombatEffekseerVfx.emitParrySparks(entity, source, false);
        // Clearing the window means one window parries at most one hit. The effect-negation
        // deadline is written after it, so the parry still negates statuses.
        clearNpcParry(entity);
        nbt.putLong(NBT_EFFECT_NEGATE_UNTIL, now + SUCCESS_IFRAME_TICKS);
        return true;
    }

    public static void stunParriedAttacker(LivingEntity defender, DamageSource source)
    {
        if(defender == null
                || source == null
                || defender.level().isClientSide()) return;
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        if(attacker == null || attacker == defender) return;
        if(attacker instanceof TacticalCombatant tactical) tactical.onAttackDefended(true);
        // Players are only stunned for direct melee; other sources keep just the tactical callback.
        boolean melee = source.getDirectEntity() == attacker
                && !source.is(DamageTypeTags.IS_PROJECTILE)
                && !source.is(DamageTypeTags.IS_EXPLOSION);
        if(attacker instanceof Player && !melee) return;

        // Checked before the stun is applied.
        boolean slash = attacker instanceof ServerPlayer slasher
                && MeleeCombatService.inKatanaSlash(slasher);

        // The attacker gets a 4-tick hitstun that bypasses armor, credited to the defender. Its
        // combat_parried tag matches an internal-parry prefix, so tryNegateIncomingStatus does not
        // negate statuses carrying it.
        CombatControlService.apply(defender, attacker, CombatControlRequest.hitstun(4)
                .bypassArmor(true)
                .global(true)
                .source("combat_parried")
                .debugCaster(defender)
                .build());
        if(attacker instanceof ServerPlayer player)
        {
            // Player attackers are also passed to the melee and hollow-form parry hooks, with the
            // same 4-tick length.
            MeleeCombatService.holdForParry(player, 4);
            HollowFormCombat.parried(player, 4);
        }
        // The cast holds because slash can only be true for a ServerPlayer.
        if(slash) MeleeCombatService.parried((ServerPlayer) attacker);
    }
    public static void markSuccessfulGuardParry(LivingEntity defender)
    {
        if(defender == null || defender.level().isClientSide()) return;
        // Guard parries skip the window bookkeeping and set only the negation deadline and
        // invincibility, which matches what a window parry leaves behind.
        defender.getPersistentData().putLong(NBT_EFFECT_NEGATE_UNTIL, defender.level().getGameTime() + SUCCESS_IFRAME_TICKS);
        InvincibilityFrameService.grant(defender, SUCCESS_IFRAME_TICKS, "parry");
    }

    /**
     * Returns true when a status should be dropped: the entity parried within the last two ticks
     * and the status does not come from a parry source.
     */
    public static boolean tryNegateIncomingStatus(LivingEntity entity, String source)
    {
        if(entity == null
                || isInternalParrySource(source)) return false;
        return isRecentlyNegatingEffects(entity);
    }

    /**
     * Weapon guards in {@link WeaponGuardService} get the hit first; after that, direct melee hits
     * outside {@link #unparryable} can be parried by an NPC, which cancels the hit and stuns the
     * attacker.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event)
    {
        if(event == null || event.isCanceled() || event.getAmount() <= 0) return;
        LivingEntity defender = event.getEntity();
        if(defender == null || defender.level().isClientSide()) return;
        // When the guard service returns true, nothing below runs for this hit.
        if(WeaponGuardService.onIncomingDamage(event)) return;
        if(abilityHitDepth > 0 || !isDirectMelee(event.getSource())) return;
        // The random roll runs first; if it does not fire, a window opened earlier by
        // startNpcParry can still parry the hit.
        boolean parried = NpcParryChanceService.tryRandomParry(defender, event.getSource(), event.getAmount())
                || tryNpcParry(defender, event.getSource(), event.getAmount());
        if(!parried) return;
        event.setAmount(0);
        event.setCanceled(true);
        stunParriedAttacker(defender, event.getSource());
    }

    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event)
    {
        // A null event passes null to both resets; clearNpcParry returns early on null.
        clearNpcParry(event == null ? null : event.getEntity());
        WeaponGuardService.resetRuntimeState(event == null ? null : event.getEntity());
    }

    /** Hits without a source count; hits caused or dealt by the defender itself don't. */
    private static boolean isParryRelevant(LivingEntity defender, DamageSource source)
    {
        // A hit with a null source still counts as relevant, so an open window consumes it.
        if(source == null) return true;
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        return causing != defender
                && direct != defender;
    }

    private static boolean isRecentlyNegatingEffects(LivingEntity entity)
    {
        // The deadline is inclusive: a parry at time 100 stores 102, so statuses arriving at ticks
        // 100, 101 and 102 are negated.
        return entity != null
                && !entity.level().isClientSide()
                && entity.getPersistentData().getLongOr(NBT_EFFECT_NEGATE_UNTIL, 0L) >= entity.level().getGameTime();
    }

    private static boolean isInternalParrySource(String source)
    {
        // Uses the same trim and lower-casing as NpcParryChanceService, so both classes treat the
        // same ids as internal.
        String type = source == null ? "" : source.trim().toLowerCase(java.util.Locale.ROOT);
        return type.startsWith("parry_") || type.startsWith("combat_parried");
    }

}
