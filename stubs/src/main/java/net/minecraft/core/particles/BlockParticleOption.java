// Stand-in for the host (net.minecraft.core.particles): the members the mods call; not the real library.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle that shows a block state (block dust, falling dust, ...). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
