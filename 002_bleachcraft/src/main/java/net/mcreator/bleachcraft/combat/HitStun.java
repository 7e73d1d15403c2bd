/*
 * Two damage hooks form a stun loop: after a living attacker hits another entity for real damage,
 * the victim gets an 8-tick global hitstun through the combat control service. While an attacker
 * is stunned, its own direct hits are canceled before they land. Both hooks run only on the server
 * and ignore self-damage.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Brief global stun for any entity that takes damage from a living attacker.
 */
public final class HitStun
{
    /**
     * Source tag attached to every stun this class applies.
     */
    public static final String SOURCE = "hit_stun";

    private HitStun()
    {
    }

    /** Cancels direct hits from an attacker that is currently stunned. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event)
    {
        if(event.isCanceled() || event.getEntity().level().isClientSide()) return;

        DamageSource source = event.getSource();
        // A hit counts only when the causing entity and the direct entity are the same living
        // attacker, so projectiles and indirect damage from a stunned mob still go through.
        if(!(source.getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity()
                || source.getDirectEntity() != attacker) return;
        if(CombatControlService.isStunnedRaw(attacker)) event.setCanceled(true);
    }

    public static void onDamagePost(LivingDamageEvent.Post event)
    {
        LivingEntity victim = event.getEntity();
        if(victim == null || victim.level().isClientSide() || event.getInflictedDamage() <= 0.0F
                || !victim.isAlive()) return;
        if(!(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == victim) return;

        CombatControlService.apply(attacker, victim, CombatControlRequest.hitstun(8)
                .global(true)
                .source(SOURCE)
                .build());
    }
}
