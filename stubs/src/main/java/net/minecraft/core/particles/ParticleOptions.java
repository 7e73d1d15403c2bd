// Stand-in for the host (net.minecraft.core.particles): the members the mods call; not the real library.
package net.minecraft.core.particles;

/** A particle to show: its type and the values that type takes. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
