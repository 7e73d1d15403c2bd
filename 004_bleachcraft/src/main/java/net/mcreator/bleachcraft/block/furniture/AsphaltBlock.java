/*
 * Asphalt block whose only state property is its road marking. On placement, RoadMarking.continued
 * picks a marking that carries on from the surroundings. Rotate and mirror pass the stored marking
 * to the marking's own rotate and mirror, so rotating or mirroring a structure turns the painted
 * lines along with the block.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Asphalt surface that carries a {@link RoadMarking}.
 *
 * <p>
 * On placement the marking is continued from the surroundings; rotating and
 * mirroring the block turns the marking with it.
 */
public final class AsphaltBlock extends Block {
    public static final MapCodec<AsphaltBlock> CODEC = simpleCodec(AsphaltBlock::new);

    public AsphaltBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NONE is the starting marking. The property is already registered here because the Block
        // constructor calls createBlockStateDefinition before this line runs.
        registerDefaultState(defaultBlockState().setValue(RoadMarking.PROPERTY, RoadMarking.NONE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RoadMarking.PROPERTY);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(RoadMarking.PROPERTY, RoadMarking.continued(context));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The marking is the only state to turn, since this block has no facing property of its
        // own.
        return state.setValue(RoadMarking.PROPERTY, state.getValue(RoadMarking.PROPERTY).rotate(rotation));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(RoadMarking.PROPERTY, state.getValue(RoadMarking.PROPERTY).mirror(mirror));
    }
}
