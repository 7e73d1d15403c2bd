/*
 * Builds a block whose only state is a horizontal axis and precomputes one shape per axis from the
 * design at construction. Placement takes the axis from the player's horizontal facing, getShape
 * reads the cached shape, and rotate keeps the axis right under structure rotation. The codec
 * stores only the design id and restores the design from it.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A furniture piece aligned to a horizontal axis, laid along the placer's look. The design is
 * authored along X; along Z its shape is turned a quarter.
 */
public class AxisFurnitureBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<AxisFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new AxisFurnitureBlock(FurnitureDesign.get(id), p)));

    protected final FurnitureDesign design;
    /**
     * The constructor fills this map for both horizontal axes, so getShape never misses.
     */
    private final Map<Direction.Axis, VoxelShape> shapes = new EnumMap<>(Direction.Axis.class);

    public AxisFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        // X is the default because it is the axis the design is authored along.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
        // The design is asked with no level or position and a predicate that is false for every
        // name.
        VoxelShape shape = design.shape(null, null, k -> false);
        shapes.put(Direction.Axis.X, shape);
        // The Z shape is derived once from the X shape here rather than on each getShape call.
        shapes.put(Direction.Axis.Z, FurnitureDesign.rotate(shape, Direction.WEST));
    }

    public FurnitureDesign design() {
        return design;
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(AXIS));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Looking north or south gives Z, and looking east or west gives X, so the piece lies
        // along the look.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
    }

    /**
     * Half turns and no rotation leave the axis unchanged, because an axis has no direction to
     * reverse.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap X and Z.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X)
                : state;
    }
}
