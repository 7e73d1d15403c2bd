// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block that falls when nothing holds it (sand, gravel), with its dust colour. */
public class ColoredFallingBlock extends Block {
    protected final ColorRGBA dustColor;

    /**
     * Unlike Minecraft's, it extends Block, not FallingBlock, so it does not fall.
     */
    public ColoredFallingBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(properties);
        this.dustColor = dustColor;
    }

    @Override
    protected MapCodec<? extends ColoredFallingBlock> codec() {
        return simpleCodec(properties -> new ColoredFallingBlock(dustColor, properties));
    }
}
