/*
 * A facing furniture block for tables; it adds only a codec that writes the design id and reads it
 * back through FurnitureDesign.get, which throws on an id it does not know.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A table that keeps the facing it was placed with, shaped, seated and lit by its design. */
public final class OrientedTableBlock extends FacingFurnitureBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<OrientedTableBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new OrientedTableBlock(FurnitureDesign.get(id), p)));

    /**
     * Shape, seats and light come from FacingFurnitureBlock, through the design passed here.
     */
    public OrientedTableBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
