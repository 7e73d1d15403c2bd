package net.mcreator.bleachcraft.ability.kido;

import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Lands Kido Bakudo hits from a caster on a target. */
public final class KidoBakudoHit {
    private KidoBakudoHit() {}

    /** Hurts target as if from caster at the spell point. Returns false when the
     *  target guards frontally or negates the status; the damage applies either way. */
    public static boolean land(LivingEntity caster, LivingEntity target, Vec3 at, float damage) {
        // No damage is dealt for a missing or dead target or on the client.
        if (caster == null || target == null || !target.isAlive()) return false;
        if (!(target.level() instanceof ServerLevel level)) return false;
        Vec3 from = at != null ? at : caster.position();
        // Guarding is checked before the hit, against the direction the spell came from.
        boolean guarded = WeaponGuardService.isGuarding(target)
                && GuardRules.frontal(target.getLookAngle(), from.subtract(target.position()));
        Holder.Reference<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(DamageTypes.MOB_PROJECTILE);
        // Player casters are set as the causing entity only, with no direct entity; other casters
        // are the direct entity.
        DamageSource source = caster instanceof Player
                ? new DamageSource(type, null, caster, from)
                : new DamageSource(type, caster, null, from);
        // Zero or negative damage still lands a 0.5 hit so the hurt effects and status still run.
        float amount = damage > 0.0F
                ? KidoDamageScaling.scaleDamage(caster, damage)
                : 0.5F;
        // Clear the hurt cooldown so the hit lands, and keep the target's motion
        // so the hit causes no knockback.
        target.invulnerableTime = 0;
        // Saving the motion and restoring it after hurtServer undoes any knockback the hit
        // applied.
        Vec3 motion = target.getDeltaMovement();
        AbilityHurtSound.muted(() -> target.hurtServer(level, source, amount));
        target.setDeltaMovement(motion);
        // Makes the server send the restored motion to clients.
        target.hurtMarked = true;
        if (guarded) return false;
        // Negation runs only when not guarded, so a guarded hit never uses up a parry.
        return !ParryService.tryNegateIncomingStatus(target, "kido_bakudo");
    }
}
