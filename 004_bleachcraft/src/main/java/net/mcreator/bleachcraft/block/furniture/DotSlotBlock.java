/*
 * Binds one furniture design to a facing block with its own codec. Shapes and facing come from
 * FacingFurnitureBlock, and decoding rebuilds this class from the stored design id.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A Silbern wall piece pierced by a row of dot slots, shaped by its design and turned to its facing. */
public final class DotSlotBlock extends FacingFurnitureBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<DotSlotBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new DotSlotBlock(FurnitureDesign.get(id), p)));

    public DotSlotBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Returning this class's codec keeps a decoded block a DotSlotBlock rather than its
        // parent.
        return CODEC;
    }
}
