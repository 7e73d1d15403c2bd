/*
 * Places a block lying along a horizontal axis taken from the player's look direction. When across
 * is set, the axis is turned a quarter so the block lies perpendicular to the look direction. The
 * across flag is kept in a field and round-trips through the codec beside the block properties.
 * rotate() swaps X and Z on quarter turns.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Block oriented along a horizontal axis, placed along or across the
 * player's look direction.
 */
public final class HorizontalAxisBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * across is serialised with the properties, so a block built from the codec keeps its
     * placement rule.
     */
    public static final MapCodec<HorizontalAxisBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.fieldOf("across").forGetter(b -> b.across),
            propertiesCodec()).apply(i, HorizontalAxisBlock::new));

    private final boolean across;

    public HorizontalAxisBlock(boolean across, BlockBehaviour.Properties properties) {
        super(properties);
        this.across = across;
        // X is only the default; placement always overwrites it.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // across turns the axis perpendicular to the look direction.
        Direction look = context.getHorizontalDirection();
        // Example: looking north gives Z. With across, north turns clockwise to east, which gives
        // X.
        return defaultBlockState().setValue(AXIS, (across ? look.getClockWise() : look).getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A quarter turn swaps X and Z, while a half turn or no turn keeps the axis.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X)
                : state;
    }
}
