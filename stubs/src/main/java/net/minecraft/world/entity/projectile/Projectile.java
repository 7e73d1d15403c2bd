// Stand-in for the host (net.minecraft.world.entity.projectile): the members the mods call; not the real library.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
