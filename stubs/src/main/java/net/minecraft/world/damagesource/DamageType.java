// Stand-in for the host (net.minecraft.world.damagesource): the members the mods call; not the real library.
package net.minecraft.world.damagesource;

public class DamageType {
}
