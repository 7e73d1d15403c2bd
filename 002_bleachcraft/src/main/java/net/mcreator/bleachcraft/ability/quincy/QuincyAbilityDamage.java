/*
 * Wraps Quincy damage calls so that each one runs with the hurt sound muted and with a
 * thread-local damage kind that code reached during the call can read through current(). The
 * amount is scaled before the call: hurt applies the heilig multiplier for player attackers, and
 * hurtRelease applies release scaling for living attackers. within saves and restores the previous
 * kind, so nested calls unwind correctly, and an outer GESCHOSS_ORB kind is never replaced by an
 * inner one.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
import net.mcreator.bleachcraft.combat.scaling.ReleaseDamage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Applies Quincy ability damage with a muted hurt sound and exposes the active damage kind. */
public final class QuincyAbilityDamage {
    public enum Kind {
        ABILITY,
        GESCHOSS_ORB
    }

    /**
     * Null whenever the thread is outside every within call.
     */
    private static final ThreadLocal<Kind> CURRENT = new ThreadLocal<>();

    private QuincyAbilityDamage() {}

    public static boolean hurt(ServerLevel level, LivingEntity target,
                               DamageSource source, float amount) {
        return hurt(Kind.ABILITY, level, target, source, amount);
    }

    static boolean hurt(Kind kind, ServerLevel level, LivingEntity target,
                        DamageSource source, float amount) {
        if (target == null) return false;
        // A null source, or a source with no entity, leaves the amount unscaled.
        float scaled = scaled(source == null ? null : source.getEntity(), amount);
        return within(kind, () -> target.hurtServer(level, source, scaled));
    }

    /** Applies the attacking Quincy's heilig multiplier. */
    public static float scaled(Entity attacker, float amount) {
        // Example: 10 with a heilig multiplier of 1.5 gives 15; attackers that are not players
        // keep 10.
        return attacker instanceof ServerPlayer sp
                ? (float) (amount * DamageScaling.heiligFor(sp))
                : amount;
    }

    /** Hurts with damage scaled by the attacker's release kit and move. */
    public static boolean hurtRelease(ServerLevel level, LivingEntity target,
                                      DamageSource source, float amount, String kit, String move) {
        if (target == null) return false;
        float scaled = release(source == null ? null : source.getEntity(), kit, move, amount);
        return within(Kind.ABILITY, () -> target.hurtServer(level, source, scaled));
    }

    /** Release scaling for living attackers; any other attacker keeps the amount. */
    public static float release(Entity attacker, String kit,
                                String move, float amount) {
        return attacker instanceof LivingEntity living
                ? ReleaseDamage.scale(living, kit, move, amount)
                : amount;
    }

    public static boolean within(BooleanSupplier damageCall) {
        return within(Kind.ABILITY, damageCall);
    }

    static boolean within(Kind kind, BooleanSupplier damageCall) {
        Kind previous = CURRENT.get();
        CURRENT.set(nested(previous, kind));
        try {
            return AbilityHurtSound.muted(damageCall);
        } finally {
            // The outermost call removes the entry instead of leaving a value on the thread;
            // nested calls restore the outer kind.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /** Returns the active Quincy damage category for the current call stack. */
    public static Kind current() {
        return CURRENT.get();
    }

    /**
     * Example: outer GESCHOSS_ORB with inner ABILITY stays GESCHOSS_ORB; outer ABILITY with inner
     * GESCHOSS_ORB gives GESCHOSS_ORB; an outer null gives the inner kind.
     */
    static Kind nested(Kind outer, Kind inner) {
        return outer == Kind.GESCHOSS_ORB ? Kind.GESCHOSS_ORB : inner;
    }
}
