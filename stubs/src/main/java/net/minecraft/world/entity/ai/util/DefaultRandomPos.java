// Stand-in for the host (net.minecraft.world.entity.ai.util): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A place for a mob to go: the stand-in picks the point straight away from the one to avoid, at the range. */
public final class DefaultRandomPos {
    private DefaultRandomPos() {}

    /**
     * The vertical range is ignored here; the game picks at random and checks that the place can
     * be reached.
     */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 avoid) {
        Vec3 away = mob.position().subtract(avoid);
        if (away.horizontalDistanceSqr() < 1.0E-6) return null;
        return mob.position().add(new Vec3(away.x, 0.0, away.z).normalize().scale(horizontalRange));
    }
}
