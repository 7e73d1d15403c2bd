// Stand-in for the host (net.minecraft.core.particles): the members the mods call; not the real library.
package net.minecraft.core.particles;

/** A kind of particle, registered by id. */
public class ParticleType<T extends ParticleOptions> {
    /** overrideLimiter: whether the particle shows even when the client limits particles. */
    protected ParticleType(boolean overrideLimiter) {
    }

}
