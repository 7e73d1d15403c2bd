/*
 * Slab version of the asphalt block. It keeps the vanilla slab type and waterlogged properties and
 * adds the road marking beside them. Only a fresh slab gets a marking on placement, and rotate and
 * mirror turn the stored marking the same way the full block does.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/** The slab form of {@link AsphaltBlock}, carrying the same road marking. */
public final class AsphaltSlabBlock extends SlabBlock {
    public static final MapCodec<AsphaltSlabBlock> CODEC = simpleCodec(AsphaltSlabBlock::new);

    public AsphaltSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(RoadMarking.PROPERTY, RoadMarking.NONE));
    }

    @Override
    public MapCodec<? extends SlabBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call registers the slab's own type and waterlogged properties, which the
        // inherited slab placement and shape logic read.
        super.createBlockStateDefinition(builder);
        builder.add(RoadMarking.PROPERTY);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // When the click lands in an existing slab of this block, the parent builds the double
        // slab from that slab's state, so the old marking comes along with it. The null check
        // guards the parent's nullable result.
        BlockState state = super.getStateForPlacement(context);
        /* Only a new slab gets a marking; completing a double slab keeps the
         * existing one. */
        return state != null && !context.getLevel().getBlockState(context.getClickedPos()).is(this)
                ? state.setValue(RoadMarking.PROPERTY, RoadMarking.continued(context))
                : state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(RoadMarking.PROPERTY, state.getValue(RoadMarking.PROPERTY).rotate(rotation));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(RoadMarking.PROPERTY, state.getValue(RoadMarking.PROPERTY).mirror(mirror));
    }
}
