/*
 * Folds the parts of multipart Bawas in an explosion's victim list into their owners, then handles
 * each owner once. apply scores every region of each owner by distance falloff times line-of-sight
 * exposure, and damages and pushes the owner from its best region. While the calculator computes
 * the damage amount, a thread-local override makes damageDistance return that region's squared
 * distance for that owner. normalizeVictims folds parts the same way but puts the owners back into
 * the list.
 */
package net.mcreator.bleachcraft.combat;

import java.util.LinkedHashMap;
import java.util.List;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** Applies explosions to each multipart Bawa once, using its most exposed region. */
public final class BawaExplosions {
    /**
     * Set only around the calculator call in apply and null at all other times on the thread.
     */
    private static final ThreadLocal<DamageDistance> DAMAGE_DISTANCE = new ThreadLocal<>();

    private BawaExplosions() {
    }

    /** Replaces Bawa parts in the victim list with their owners, each listed once. */
    public static void normalizeVictims(List<Entity> entities) {
        // Keyed by entity id in first-seen order, so an owner with several parts in the list is
        // added once.
        LinkedHashMap<Integer, LivingEntity> owners = new LinkedHashMap<>();
        entities.removeIf(entity -> {
            if (!CombatGeometry.multipart(entity)) {
                return false;
            }
            // The cast requires the owner of every multipart entity to be a LivingEntity.
            LivingEntity owner = (LivingEntity) CombatGeometry.owner(entity);
            owners.putIfAbsent(owner.getId(), owner);
            return true;
        });
        // Owners go to the end of the list, after the entities that were kept.
        entities.addAll(owners.values());
    }

    /** Squared distance used for explosion damage; the chosen region's distance while its owner is being damaged. */
    public static double damageDistance(Entity entity, Vec3 center) {
        DamageDistance context = DAMAGE_DISTANCE.get();
        // This is an identity check, so only the owner being damaged gets the region distance. Any
        // other entity, including that owner's own parts, gets the plain distance.
        return context != null && context.owner == entity
                ? context.squaredDistance
                : entity.distanceToSqr(center);
    }

    /**
     * Removes Bawa parts from the victim list, then damages and knocks back each owner once from the
     * region with the highest exposure-weighted power.
     */
    public static void apply(ServerLevel level, ServerExplosion explosion, Entity source,
                             DamageSource damageSource, ExplosionDamageCalculator calculator,
                             List<Entity> entities, List<BlockPos> blocks) {
        // Owners are not put back into the list, because this method damages them itself below.
        LinkedHashMap<Integer, LivingEntity> owners = new LinkedHashMap<>();
        entities.removeIf(entity -> {
            if (!CombatGeometry.multipart(entity)) {
                return false;
            }
            LivingEntity owner = (LivingEntity) CombatGeometry.owner(entity);
            owners.putIfAbsent(owner.getId(), owner);
            return true;
        });

        // Falloff reaches twice the explosion radius. With a zero radius the parts are still
        // removed from the list, but no owner is hit.
        double radius = explosion.radius() * 2.0;
        if (radius <= 0.0) {
            return;
        }
        for (LivingEntity owner : owners.values()) {
            if (owner == source || !owner.isAlive() || owner.ignoreExplosion(explosion)) {
                continue;
            }
            boolean damages = calculator.shouldDamageEntity(explosion, owner);
            float multiplier = calculator.getKnockbackMultiplier(owner);
            // An owner that would take neither damage nor knockback needs no region search.
            if (!damages && multiplier == 0.0F) {
                continue;
            }

            BawaBox best = null;
            // Starting at -1 lets an in-range region with zero power win, so best stays null only
            // when every region is beyond the radius.
            double bestPower = -1.0;
            double bestDistance = 0.0;
            float bestExposure = 0.0F;
            for (BawaBox region : CombatGeometry.regions(owner)) {
                double distance = Math.sqrt(region.distanceToSqr(explosion.center()));
                if (distance > radius) {
                    continue;
                }
                float exposure = exposure(level, owner, explosion.center(), region);
                // For example, with radius 8 and a region 2 blocks away with half its grid points
                // clear, power is (1 - 2/8) * 0.5 = 0.375. On a tie the earlier region is kept.
                double power = (1.0 - distance / radius) * exposure;
                if (power > bestPower) {
                    best = region;
                    bestPower = power;
                    bestDistance = distance;
                    bestExposure = exposure;
                }
            }
            if (best == null) {
                continue;
            }

            if (damages) {
                // The calculator's distance lookup sees the chosen region's distance during this call.
                DamageDistance previous = DAMAGE_DISTANCE.get();
                // The distance is squared because damageDistance returns squared distances.
                DAMAGE_DISTANCE.set(new DamageDistance(owner, bestDistance * bestDistance));
                float amount;
                try {
                    amount = calculator.getEntityDamageAmount(explosion, owner, bestExposure);
                } finally {
                    // Restoring rather than clearing keeps an outer override intact when calls are
                    // nested.
                    if (previous == null) {
                        DAMAGE_DISTANCE.remove();
                    } else {
                        DAMAGE_DISTANCE.set(previous);
                    }
                }
                owner.hurtServer(level, damageSource, amount);
            }

            // Knockback points from the explosion to the chosen region's center.
            Vec3 direction = best.center().subtract(explosion.center()).normalize();
            double resistance = owner.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
            // Knockback is applied even when damages is false. With power 0.375, multiplier 1 and
            // resistance 0.2, the impulse length is 0.3.
            Vec3 impulse = direction.scale(bestPower * multiplier * (1.0 - resistance));
            // The NeoForge hook may replace the impulse before it is pushed.
            owner.push(EventHooks.getExplosionKnockback(level, explosion, owner, impulse, blocks));
            owner.onExplosionHit(source);
        }
    }

    /**
     * Fraction of grid points over the region with a clear line to the center; the grid gets denser
     * as the region grows.
     */
    static float exposure(ServerLevel level, Entity owner, Vec3 center, BawaBox region) {
        Vec3 lengths = region.axisLengths();
        // Each axis gets two samples per block. A 1.2-block axis gives ceil(2.4) = 3 steps, so 4
        // points from face to face. Every axis has at least 2 points, so count is at least 8 and
        // the division below never divides by zero.
        int nx = Math.max(1, (int) Math.ceil(lengths.x * 2.0));
        int ny = Math.max(1, (int) Math.ceil(lengths.y * 2.0));
        int nz = Math.max(1, (int) Math.ceil(lengths.z * 2.0));
        int clear = 0;
        int count = 0;
        for (int x = 0; x <= nx; x++) {
            for (int y = 0; y <= ny; y++) {
                for (int z = 0; z <= nz; z++) {
                    Vec3 point = region.pointAt((double) x / nx, (double) y / ny, (double) z / nz);
                    if (CombatGeometry.visible(level, owner, point, center)) {
                        clear++;
                    }
                    count++;
                }
            }
        }
        return (float) clear / count;
    }

    private record DamageDistance(LivingEntity owner, double squaredDistance) {
    }
}
