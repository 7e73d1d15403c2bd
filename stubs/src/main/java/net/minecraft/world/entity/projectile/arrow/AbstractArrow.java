// Stand-in for the host (net.minecraft.world.entity.projectile.arrow): the members the mods call; not the real library.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow {
    public static class Pickup {
    }
}
