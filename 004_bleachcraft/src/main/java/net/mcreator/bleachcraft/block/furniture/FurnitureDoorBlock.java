/*
 * A door block tied to one furniture design, built on the game's door with the oak block set type,
 * that keeps its design so the design can be read back and serialised by id.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * A hinged door of a furniture design: a two-block door that opens by hand, so two of them side by
 * side with mirrored hinges pair up as linked double doors ({@link DoubleDoors}).
 */
public final class FurnitureDoorBlock extends DoorBlock {
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<FurnitureDoorBlock> DOOR_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new FurnitureDoorBlock(FurnitureDesign.get(id), p)));

    /**
     * Used only to be returned by design() and written by the codec.
     */
    private final FurnitureDesign design;

    public FurnitureDoorBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        // The oak set type supplies the door's sounds and lets hands open it.
        super(BlockSetType.OAK, properties);
        this.design = design;
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    protected MapCodec<? extends DoorBlock> codec() {
        return DOOR_CODEC;
    }
}
