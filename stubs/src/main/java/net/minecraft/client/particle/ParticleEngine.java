// Stand-in for the host (net.minecraft.client.particle): the members the mods call; not the real library.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** The live particles: added by the game and the mods, ticked until they are removed. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        // Added at once here; Minecraft queues new particles and takes them in on its next tick.
        if (particle != null) particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
            if (!particle.isAlive()) particles.remove(particle);
        }
    }

    public int countParticles() { return particles.size(); }

    /** Makes a particle type's provider from its sprites. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends net.minecraft.core.particles.ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
