/*
 * A facing furniture block for designs with ember spots; it adds only a codec that stores the
 * design id beside the block properties.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** An effect emitter: a facing piece whose design's ember spots give off embers while it is loaded. */
public final class FxEmitterBlock extends FacingFurnitureBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<FxEmitterBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new FxEmitterBlock(FurnitureDesign.get(id), p)));

    /**
     * Everything except the codec lives in FacingFurnitureBlock, including the design field that
     * the codec reads.
     */
    public FxEmitterBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
