package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A trim block with a horizontal FACING that, like a stair, forms corners with matching
 * trims beside it. SHAPE gives the same answers as a stair:
 *
 * <ul>
 *   <li>STRAIGHT: no turned trim ahead or behind.</li>
 *   <li>OUTER: a joining trim ahead faces across this one's axis.</li>
 *   <li>INNER: a joining trim behind faces across this one's axis.</li>
 * </ul>
 */
public class TrimBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    /**
     * The design is saved by id and looked up again on load.
     */
    public static final MapCodec<TrimBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()).apply(i, (id, p) -> new TrimBlock(FurnitureDesign.get(id), p)));

    protected final FurnitureDesign design;
    private final ShapeTable shapes;

    public TrimBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(SHAPE, StairsShape.STRAIGHT));
        // Built after the default state is registered, so the table sees this block's final state
        // definition.
        this.shapes = ShapeTable.of(design.id(), this);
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
        builder.add(FACING, SHAPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows the state, corners included.
        return shapes.shape(state);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs no support; a trim stays when the block beside it goes.
        return true;
    }

    /** Whether another block counts as part of this trim's run for the corner test. */
    protected boolean joins(BlockState state, BlockState other) {
        // Only this exact block joins, so trims of another design never form a corner with it.
        return other.is(this);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // A clicked side face sets the facing; on a top or bottom face the trim faces the
        // player instead.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        // placed() runs before fitted() because Band.joins compares LEVEL, which placed() sets.
        return fitted(placed(this.defaultBlockState().setValue(FACING, facing), context), context.getLevel(), context.getClickedPos());
    }

    /** Hook for the banded sibling to adjust the placed state from the click. */
    protected BlockState placed(BlockState state, BlockPlaceContext context) {
        return state;
    }

    /** Sets SHAPE from the neighbouring trims. */
    public BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        return state.setValue(SHAPE, shape(state, level, pos));
    }

    /**
     * The corner rule. A joining trim ahead that faces across this one's axis makes an outer
     * corner, unless the side it would turn toward is already taken. Otherwise a joining trim
     * behind that faces across makes an inner corner on the same terms. Anything else is
     * straight.
     */
    StairsShape shape(BlockState state, BlockGetter level, BlockPos pos) {
        // s points opposite FACING. "Ahead" is the neighbour on side s and "behind" the one on the
        // FACING side. Facing SOUTH: ahead is north, behind is south.
        Direction s = state.getValue(FACING).getOpposite();
        BlockState front = level.getBlockState(pos.relative(s));
        if (joins(state, front)) {
            Direction fs = front.getValue(FACING).getOpposite();
            // A neighbour on the same axis, parallel or reversed, never makes a corner.
            if (fs.getAxis() != s.getAxis() && canTakeShape(state, level, pos, fs.getOpposite())) {
                // With s = NORTH, a front neighbour whose s is WEST gives OUTER_LEFT and one whose
                // s is EAST gives OUTER_RIGHT.
                return fs == s.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
            }
        }
        BlockState back = level.getBlockState(pos.relative(s.getOpposite()));
        if (joins(state, back)) {
            Direction bs = back.getValue(FACING).getOpposite();
            if (bs.getAxis() != s.getAxis() && canTakeShape(state, level, pos, bs)) {
                return bs == s.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
            }
        }
        return StairsShape.STRAIGHT;
    }

    /** Refuse a side where a joining trim with the same facing continues the line. */
    private boolean canTakeShape(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        BlockState n = level.getBlockState(pos.relative(side));
        // A block that does not join never blocks the corner.
        return !joins(state, n) || n.getValue(FACING) != state.getValue(FACING);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only horizontal neighbours can change the corner shape.
        return direction.getAxis().isHorizontal() ? fitted(state, level, pos) : state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        StairsShape shape = state.getValue(SHAPE);
        // A mirror along the facing axis turns the block around and swaps the corner's side.
        boolean swaps = mirror == Mirror.LEFT_RIGHT && facing.getAxis() == Direction.Axis.Z || mirror == Mirror.FRONT_BACK && facing.getAxis() == Direction.Axis.X;
        if (swaps) {
            BlockState turned = state.rotate(Rotation.CLOCKWISE_180);
            return switch(shape) {
                case INNER_LEFT -> turned.setValue(SHAPE, StairsShape.INNER_RIGHT);
                case INNER_RIGHT -> turned.setValue(SHAPE, StairsShape.INNER_LEFT);
                case OUTER_LEFT -> turned.setValue(SHAPE, StairsShape.OUTER_RIGHT);
                case OUTER_RIGHT -> turned.setValue(SHAPE, StairsShape.OUTER_LEFT);
                default -> turned;
            };
        }
        // Every other case leaves SHAPE unchanged and turns FACING by the mirror's rotation for
        // it.
        return state.rotate(mirror.getRotation(facing));
    }

    /** Where a banded trim sits in the block: 0, 4, 8 or 12 pixels up. */
    public enum Level implements StringRepresentable {
        L0("0"), L4("4"), L8("8"), L12("12");

        private final String name;

        Level(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * Tied to declaration order: L0=0, L4=4, L8=8, L12=12. Reordering the constants changes
         * both px and the band picked on placement.
         */
        public int px() {
            return ordinal() * 4;
        }

        @Override
        public String toString() {
            return getSerializedName();
        }
    }

    /**
     * The banded trim: the same corner logic plus a LEVEL. Placed on a side face, the band is
     * picked by the height of the click; placed on a top or bottom face it takes L4.
     */
    public static final class Band extends TrimBlock {
        public static final EnumProperty<Level> LEVEL = EnumProperty.create("level", Level.class);
        public static final MapCodec<Band> BAND_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()).apply(i, (id, p) -> new Band(FurnitureDesign.get(id), p)));

        public Band(FurnitureDesign design, BlockBehaviour.Properties properties) {
            super(design, properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return BAND_CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, LEVEL, SHAPE);
        }

        @Override
        protected boolean joins(BlockState state, BlockState other) {
            // Only its own band forms a corner; a run at another level is a different rail.
            return other.is(this) && other.getValue(LEVEL) == state.getValue(LEVEL);
        }

        @Override
        protected BlockState placed(BlockState state, BlockPlaceContext context) {
            if (!context.getClickedFace().getAxis().isHorizontal()) {
                // A top or bottom click gives no height to go by.
                return state.setValue(LEVEL, Level.L4);
            }
            // y is the click height within the block, 0 to 1. Example: y = 0.6 gives floor(2.4) =
            // 2, so L8. The clamp turns y = 1.0 (index 4) into L12.
            double y = context.getClickLocation().y - context.getClickedPos().getY();
            int i = Math.max(0, Math.min(3, (int) Math.floor(y * 4.0)));
            return state.setValue(LEVEL, Level.values()[i]);
        }
    }
}
