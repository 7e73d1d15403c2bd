// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

/** Lets mods give their particle types providers, made from the types' sprites. */
public class RegisterParticleProvidersEvent extends RecordingRegistrationEvent {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        // Built at once from a set whose every frame is the missing sprite. NeoForge fills the set
        // with the type's own sprites once the particle atlas has loaded.
        ParticleProvider<T> provider = registration.create(new MissingSprites());
        providers.put(type, provider);
        record("particle provider", BuiltInRegistries.PARTICLE_TYPE.getKey(type), provider);
    }

    public Map<ParticleType<?>, ParticleProvider<?>> providers() { return Map.copyOf(providers); }

    /** A particle type's sprites: no sprite sheets are stitched here, so every frame is the missing sprite. */
    private static final class MissingSprites implements SpriteSet {
        private final TextureAtlasSprite missing = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(TextureAtlas.LOCATION_PARTICLES).missingSprite();

        @Override
        public TextureAtlasSprite get(int age, int lifetime) { return missing; }

        @Override
        public TextureAtlasSprite get(RandomSource random) { return missing; }

        @Override
        public TextureAtlasSprite first() { return missing; }
    }
}
