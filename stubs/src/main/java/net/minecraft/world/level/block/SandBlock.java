// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Sand. */
public class SandBlock extends ColoredFallingBlock {
    public SandBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(dustColor, properties);
    }

    @Override
    protected MapCodec<? extends SandBlock> codec() {
        return simpleCodec(properties -> new SandBlock(dustColor, properties));
    }
}
