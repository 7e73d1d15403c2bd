// Stand-in for the host (net.minecraft.core.particles): the members the mods call; not the real library.
package net.minecraft.core.particles;

public class ParticleType<A> {
}
