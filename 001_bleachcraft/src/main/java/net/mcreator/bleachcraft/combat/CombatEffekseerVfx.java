/*
 * Builds a parry-spark cue and sends it from the server. The direction points toward the attacker,
 * falling back to the defender's look and then to its head yaw. The effect is placed just outside
 * the defender's box in that direction and sent to the defender and the players tracking it.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Sends combat Effekseer cues to the defender and the players tracking it. */
public final class CombatEffekseerVfx {
    private CombatEffekseerVfx() {
    }

    public static void emitParrySparks(LivingEntity defender, DamageSource source, boolean large) {
        // Only the server sends cues, so a null defender or a client level does nothing.
        if (defender == null || defender.level().isClientSide()) {
            return;
        }
        String effectId = CombatEffekseerEffects.sanitize(CombatEffekseerEffects.PARRY_SPARKS);
        if (effectId.isEmpty()) {
            return;
        }

        Vec3 direction = resolveParryDirection(defender, source);
        Vec3 position = resolveParryPosition(defender, source, direction);
        // Large parries pass 1.25 instead of 1 for the three scale values.
        float scale = large ? 1.25F : 1.0F;
        BleachNetwork.sendWorldEffekseerCueToTrackingAndSelf(
                defender,
                new WorldEffekseerCueS2CPayload(
                        effectId,
                        defender.getId(),
                        position,
                        new Vec3(0.0, Math.toRadians(defender.getYRot()), 0.0),
                        scale,
                        scale,
                        scale,
                        1.0F,
                        0.82F,
                        0.36F,
                        1.0F));
    }

    private static Vec3 resolveParryPosition(LivingEntity defender,
                                             DamageSource source,
                                             Vec3 direction) {
        // The vertical part is dropped so the offset is horizontal. The point sits at 55% of the
        // height and 0.08 beyond half the width, for example 1.07 up and 0.38 out for a defender
        // 1.95 high and 0.6 wide.
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z).normalize();
        return defender.position()
                .add(0.0, defender.getBbHeight() * 0.55, 0.0)
                .add(horizontal.scale(defender.getBbWidth() * 0.5 + 0.08));
    }

    private static Vec3 resolveParryDirection(LivingEntity defender, DamageSource source) {
        Entity attacker = resolveAttacker(defender, source);
        if (attacker != null) {
            Vec3 delta = attacker.position().subtract(defender.position());
            // A zero-length delta, with the attacker at the defender's position, falls through to
            // the look vector.
            if (delta.lengthSqr() > 1e-6) {
                return delta.normalize();
            }
        }
        Vec3 look = defender.getLookAngle();
        if (look.lengthSqr() > 1e-6) {
            return look.normalize();
        }
        double yaw = Math.toRadians(defender.getYHeadRot());
        // Horizontal unit vector built from the head yaw.
        return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
    }

    private static Entity resolveAttacker(LivingEntity defender, DamageSource source) {
        // Prefers the causing entity, then the direct entity. If the defender hurt itself, the
        // result is null, so the look vector is used.
        Entity attacker = source == null ? null : source.getEntity();
        if (attacker == null || attacker == defender) {
            attacker = source == null ? null : source.getDirectEntity();
        }
        return attacker == defender ? null : attacker;
    }
}
