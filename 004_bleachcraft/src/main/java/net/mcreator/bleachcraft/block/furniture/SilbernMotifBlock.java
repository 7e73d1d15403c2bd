/*
 * Declares a motif block that takes its shape and facing behaviour from FacingFurnitureBlock and
 * adds only a codec that serializes it as a design id plus block properties.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A Silbern relief motif, shaped by its design and turned to its facing; wall designs hang on the clicked wall. */
public final class SilbernMotifBlock extends FacingFurnitureBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<SilbernMotifBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new SilbernMotifBlock(FurnitureDesign.get(id), p)));

    /**
     * The design goes straight to the parent class; nothing is kept in this class.
     */
    public SilbernMotifBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The record codec makes the design id round-trip along with the properties.
        return CODEC;
    }
}
