package net.mcreator.bleachcraft.ability.quincy;

import java.util.function.BooleanSupplier;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Runs Quincy ability damage with its hurt sound muted by {@link AbilityHurtSound}, and tracks on
 * the current thread which {@link Kind} of damage is in progress.
 */
public final class QuincyAbilityDamage {

    public enum Kind {
        ABILITY,
        GESCHOSS_ORB
    }

    /**
     * Per thread, so damage running on another thread never sees this scope.
     */
    private static final ThreadLocal<Kind> CURRENT = new ThreadLocal<>();

    private QuincyAbilityDamage() { }

    /** Generic single hit for any ability. */
    public static boolean hurt(
            final ServerLevel level,
            final LivingEntity target,
            final DamageSource damage,
            final float amount) {
        return hurt(Kind.ABILITY, level, target, damage, amount);
    }

    /** Single hurtServer over `target`, marked with the given Kind. */
    static boolean hurt(
            final Kind kind,
            final ServerLevel level,
            final LivingEntity target,
            final DamageSource damage,
            final float amount) {
        // A null target deals no damage and never enters a scope.
        if (target == null) {
            return false;
        }
        return within(kind, () -> target.hurtServer(level, damage, amount));
    }

    /**
     * Runs `damage` inside an ability scope, so {@link AbilityHurtSound} mutes the hurt sound
     * while it runs.
     */
    public static boolean within(final BooleanSupplier damage) {
        return within(Kind.ABILITY, damage);
    }

    /** Marks the damage with the given Kind and restores the previous one afterwards. */
    static boolean within(final Kind kind, final BooleanSupplier damage) {
        final Kind previous = CURRENT.get();
        // The previous Kind is saved before setting, so nested scopes unwind correctly.
        CURRENT.set(nested(previous, kind));
        try {
            return AbilityHurtSound.muted(damage);
        } finally {
            // The entry is removed rather than set to null so the thread-local holds nothing
            // outside a scope.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** The active Kind, or null outside any scope. */
    public static Kind current() {
        return CURRENT.get();
    }

    /** An outer GESCHOSS orb scope stays in effect for nested calls. */
    static Kind nested(final Kind outer, final Kind inner) {
        // Example: an ABILITY hit inside a GESCHOSS_ORB scope stays GESCHOSS_ORB, while an orb
        // inside ABILITY becomes GESCHOSS_ORB.
        return outer == Kind.GESCHOSS_ORB ? Kind.GESCHOSS_ORB : inner;
    }
}
