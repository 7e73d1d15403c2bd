/*
 * Rolls a percentage chance for eligible hollow NPCs to parry an incoming hit, hands the actual
 * parry to ParryService, and plays a matching clip when the parry lands. The chance comes from the
 * hollow's static definition or procedural tier, ranging from 0 for MENOS up to 18. Players,
 * target dummies, static hollows with a guard kit and all other entity types never roll. A
 * successful roll opens a fresh window and at once tries to consume it against the same hit; if
 * that fails, the window is cleared so none stays open.
 */
package net.mcreator.bleachcraft.combat;

import java.util.Locale;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared random-parry roller for NPC combatants.
 */
public final class NpcParryChanceService
{
    /**
     * Chances are whole percentages compared against nextInt(100), so 5 means rolls 0 to 4
     * succeed.
     */
    private static final int DEMI_CHANCE = 5;
    private static final int BEAST_CHANCE = 7;
    private static final int MENOS_CHANCE = 0; // never parries
    private static final int ADJUCHAS_CHANCE = 15;
    private static final int VASTO_CHANCE = 18;

    private NpcParryChanceService()
    {
    }

    /**
     * Rolls and executes an NPC parry for a pending hit.
     * Returns true when the hit should be canceled by parry.
     */
    public static boolean tryRandomParry(LivingEntity defender, DamageSource source, float amount)
    {
        if(defender == null || defender.level().isClientSide() || !defender.isAlive()) return false;
        if(defender instanceof Player) return false;
        // An already open window is left for ParryService's normal window check instead of being
        // rolled again.
        if(ParryService.isNpcParryActive(defender)) return false;
        if(!isEligibleCombatNpc(defender)) return false;
        // Sources whose message id starts with parry_ or combat_parried are skipped, which keeps
        // parry-generated damage from rolling new parries.
        if(isInternalParrySource(source)) return false;

        int chance = resolveChancePercent(defender);
        if(chance <= 0) return false;
        // Example: with the adjuchas chance of 15, a roll of 14 parries and a roll of 15 does not.
        if(defender.getRandom().nextInt(100) >= chance) return false;

        // The window has to be open first, because tryNpcParry returns false without one.
        ParryService.startNpcParry(defender, ParryService.PARRY_WINDOW_TICKS);
        if(!ParryService.tryNpcParry(defender, source, amount))
        {
            ParryService.clearNpcParry(defender);
            return false;
        }

        playNpcParryAnimation(defender);
        return true;
    }

    private static boolean isEligibleCombatNpc(LivingEntity entity)
    {
        if(entity instanceof TargetDummyEntity) return false;
        if(entity instanceof AbstractStaticHollowEntity hollow)
        {
            // Hollows with a guard kit don't roll random parries.
            return hollow.kit().guard() == null;
        }
        // Eligibility admits only these two hollow kinds, so the final fallback in
        // resolveChancePercent is never reached from tryRandomParry.
        return entity instanceof ProceduralHollowEntity.CustomEntity;
    }

    private static int resolveChancePercent(LivingEntity entity)
    {
        if(entity instanceof AbstractStaticHollowEntity hollow)
        {
            return resolveStaticHollowChance(hollow.getDefinition());
        }
        if(entity instanceof ProceduralHollowEntity.CustomEntity procedural)
        {
            return resolveProceduralHollowChance(procedural);
        }
        return DEMI_CHANCE;
    }

    private static int resolveStaticHollowChance(StaticHollowDefinition definition)
    {
        // A missing definition falls back to the demi chance instead of reaching the switch.
        if(definition == null) return DEMI_CHANCE;
        // This switch expression has no default, so any new definition constant must be given a
        // chance here before the code compiles.
        return switch(definition)
        {
            case DEMI_MINDLESS -> DEMI_CHANCE;
            case MOSQUITO, SCORPION, CYCLOPS -> BEAST_CHANCE;
            case ADJUCHA_HORNED, ADJUCHA_TENTACLES, ADJUCHA_MASKED, ADJUCHA_PANTHER -> ADJUCHAS_CHANCE;
            case VASTO_WHITE, VASTO_WATER, BOSS_DEMON -> VASTO_CHANCE;
        };
    }

    private static int resolveProceduralHollowChance(ProceduralHollowEntity.CustomEntity entity)
    {
        return switch(entity.getTier())
        {
            case MENOS -> MENOS_CHANCE;
            case DEMI -> DEMI_CHANCE;
            case ADJUCHAS -> ADJUCHAS_CHANCE;
            case VASTO -> VASTO_CHANCE;
        };
    }

    /**
     * Plays the parry animation: static hollows play the clip directly, others get it sent to
     * tracking clients.
     */
    private static void playNpcParryAnimation(LivingEntity defender)
    {
        String animation = resolveNpcParryAnimation(defender);

        if(defender instanceof AbstractStaticHollowEntity hollow)
        {
            hollow.playClip(animation);
            return;
        }

        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                defender,
                animation,
                animationTicks(animation),
                false,
                1.0F);
    }

    /**
     * Picks an attack clip to play as the parry animation.
     */
    private static String resolveNpcParryAnimation(LivingEntity defender)
    {
        if(defender instanceof AbstractStaticHollowEntity hollow)
        {
            StaticHollowDefinition definition = hollow.getDefinition();
            if(definition == StaticHollowDefinition.SCORPION) return "melee_1";
            if(definition == StaticHollowDefinition.MOSQUITO) return "melee";
            if(definition == StaticHollowDefinition.ADJUCHA_HORNED) return "right_punch";
            if(definition == StaticHollowDefinition.ADJUCHA_TENTACLES) return "right_sweep";
            if(definition == StaticHollowDefinition.ADJUCHA_MASKED) return "melee_claw_left";
            if(definition == StaticHollowDefinition.ADJUCHA_PANTHER) return "melee";
            if(definition == StaticHollowDefinition.VASTO_WATER) return "melee_1";
            if(definition == StaticHollowDefinition.VASTO_WHITE) return "wv_melee_1";
            if(definition == StaticHollowDefinition.DEMI_MINDLESS || definition == StaticHollowDefinition.CYCLOPS) return "attack1";
            if(definition == StaticHollowDefinition.BOSS_DEMON) return "punch";
            // A null definition also ends up here.
            return "attack_1"; // default
        }

        if(defender instanceof ProceduralHollowEntity.CustomEntity procedural)
        {
            return switch(procedural.getTier())
            {
                case MENOS -> "stomp_1";
                case DEMI, ADJUCHAS -> "attack_1";
                // Within the vasto tier, only the water variant uses the plain punch clip.
                case VASTO -> procedural.getVariant() == ProceduralHollowEntity.HollowVariant.VASTO_WATER
                        ? "punch_1"
                        : "white_punch_1";
            };
        }

        return "combat_parry_1";
    }

    /**
     * Clip lengths in ticks for the network broadcast; names are compared after trimming and
     * lower-casing, and unknown names get 10. Static hollows never use this, because they play
     * their clips directly.
     */
    private static int animationTicks(String animation)
    {
        String key = normalize(animation);
        if("combat_parry_1".equals(key)) return 9;
        if("stomp_1".equals(key)) return 14;
        if("right_punch".equals(key) || "right_sweep".equals(key)) return 12;
        if("white_punch_1".equals(key)
                || "punch_1".equals(key)
                || "punch".equals(key)) return 12;
        if("melee".equals(key)
                || "melee_1".equals(key)
                || "attack1".equals(key)
                || "attack_1".equals(key)) return 12;
        return 10;
    }

    private static boolean isInternalParrySource(DamageSource source)
    {
        if(source == null) return false;
        // A null message id becomes an empty string, which matches neither prefix.
        String type = normalize(source.getMsgId());
        return type.startsWith("parry_") || type.startsWith("combat_parried");
    }

    private static String normalize(String value)
    {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so the
        // prefix checks behave the same on every server.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
