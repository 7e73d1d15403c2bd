package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Silbern frieze: a connected piece whose occlusion follows its connections. */
public final class SilbernFriezeBlock extends ConnectedFurnitureBlock {

    /** The block's id. */
    public static final String ID = "silbern_slot_frieze";

    public static final MapCodec<SilbernFriezeBlock> FRIEZE_CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec())
            .apply(instance, (id, props) -> new SilbernFriezeBlock(FurnitureDesign.get(id), props)));

    /** Occlusion shapes, indexed by which sides connect. */
    private final VoxelShape[] occlusion = new VoxelShape[16];

    public SilbernFriezeBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);

        // Each side is inset by one pixel unless it connects (bits: 1 north, 2 east, 4 south, 8 west).
        for (int m = 0; m < 16; m++) {
            // Example: m = 5 (north and south connect) gives box(1, 0, 0, 15, 16, 16), with only
            // east and west inset. m = 0 is inset on all four sides, and m = 15 is a full cube.
            occlusion[m] = Block.box(
                (m & 8) != 0 ? 0.0 : 1.0, 0.0, (m & 1) != 0 ? 0.0 : 1.0,
                (m & 2) != 0 ? 16.0 : 15.0, 16.0, (m & 4) != 0 ? 16.0 : 15.0);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return FRIEZE_CODEC;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // These bits must match the ones used to fill the array in the constructor.
        return occlusion[
            (state.getValue(NORTH) ? 1 : 0)
            | (state.getValue(EAST) ? 2 : 0)
            | (state.getValue(SOUTH) ? 4 : 0)
            | (state.getValue(WEST) ? 8 : 0)];
    }
}
