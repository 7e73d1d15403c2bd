// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** Decides whom an explosion hurts, how much, and how hard it pushes them. */
public class ExplosionDamageCalculator {
    public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
        return true;
    }

    public float getKnockbackMultiplier(Entity entity) {
        return 1.0F;
    }

    /** The damage at an exposure (0 hidden to 1 in full view) falls off with distance from the centre. */
    public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
        double diameter = explosion.radius() * 2.0;
        double distance = Math.sqrt(entity.distanceToSqr(explosion.center())) / diameter;
        double impact = (1.0 - distance) * exposure;
        return (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
    }
}
