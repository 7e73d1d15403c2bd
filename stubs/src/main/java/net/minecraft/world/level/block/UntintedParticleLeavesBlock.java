// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Leaves that drop a particle now and then. */
public class UntintedParticleLeavesBlock extends LeavesBlock {
    private final float leafParticleChance;
    private final ParticleOptions leafParticle;

    /**
     * Chance and particle only feed the codec here; the game's leaves also spawn that particle.
     */
    public UntintedParticleLeavesBlock(float leafParticleChance, ParticleOptions leafParticle, BlockBehaviour.Properties properties) {
        super(properties);
        this.leafParticleChance = leafParticleChance;
        this.leafParticle = leafParticle;
    }

    @Override
    protected MapCodec<? extends UntintedParticleLeavesBlock> codec() {
        return simpleCodec(properties -> new UntintedParticleLeavesBlock(leafParticleChance, leafParticle, properties));
    }
}
