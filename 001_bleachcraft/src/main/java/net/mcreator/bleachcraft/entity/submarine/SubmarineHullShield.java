package net.mcreator.bleachcraft.entity.submarine;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.SubmarinePartEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Protects an occupant behind the hull. Explosion damage is cancelled; hits from other causes are
 * passed to the hull instead of reducing the occupant's health.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SubmarineHullShield {
    public enum Outcome {
        NONE, ABSORB, SHIELD
    }

    private SubmarineHullShield() {
    }

    /**
     * Runs at high priority so the hull takes the hit before normal-priority listeners see the
     * damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity rider = event.getEntity();
        if (!(rider.level() instanceof ServerLevel level)
                || !(rider.getVehicle() instanceof SubmarineEntity submarine)) {
            return;
        }

        DamageSource source = event.getSource();
        Outcome outcome = outcome(
                source.getEntity(), source.getDirectEntity(), rider, submarine,
                source.is(DamageTypeTags.BYPASSES_INVULNERABILITY), source.is(DamageTypeTags.IS_EXPLOSION)
        );
        if (outcome == Outcome.NONE) {
            return;
        }
        // Shielded and absorbed hits are both cancelled; only absorbed ones pass their amount to
        // the hull.
        event.setCanceled(true);
        if (outcome == Outcome.ABSORB) {
            submarine.absorbRiderHit(level, event.getAmount());
        }
    }

    /**
     * Damage caused by the occupant or the occupied submersible is not absorbed; explosions are
     * shielded whatever their cause unless they bypass invulnerability.
     */
    public static Outcome outcome(
            @Nullable Entity attacker, @Nullable Entity direct, Entity rider, Entity submarine,
            boolean bypassesInvulnerability, boolean explosion
    ) {
        // The attacker is preferred, falling back to the direct entity when there is none.
        Entity cause = attacker != null ? attacker : direct;
        boolean own = cause == rider || cause == submarine
                || cause instanceof SubmarinePartEntity part && part.getParent() == submarine;
        return rule(cause != null, own, bypassesInvulnerability, explosion);
    }

    /** Decides the outcome from the damage properties alone. */
    static Outcome rule(boolean hasCause, boolean ownCause, boolean bypassesInvulnerability, boolean explosion) {
        // Damage that bypasses invulnerability always reaches the occupant.
        if (bypassesInvulnerability) {
            return Outcome.NONE;
        }
        if (explosion) {
            return Outcome.SHIELD;
        }
        // Causeless and self-caused non-explosive damage reaches the occupant unchanged.
        return hasCause && !ownCause ? Outcome.ABSORB : Outcome.NONE;
    }
}
