/*
 * Makes a vertical run of pinnacle blocks show a plain shaft under every pinnacle and a capped top
 * on the highest one. The section is decided only by whether the block directly above is also a
 * pinnacle. Placement and updates from above both go through the static section method, and
 * getShape picks one of two fixed shapes from the stored section.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The pinnacle: a shaft under another pinnacle, otherwise the top. */
public final class SilbernPinnacleBlock extends Block {
    public enum Section implements StringRepresentable {
        SHAFT, TOP;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

    public static final MapCodec<SilbernPinnacleBlock> CODEC = simpleCodec(SilbernPinnacleBlock::new);

    /**
     * In sixteenths of a block: the shaft is an 8-wide square column. The top keeps that width up
     * to 9, adds a 10-wide collar from 9 to 12, and ends in a 5-wide point.
     */
    private static final VoxelShape SHAFT = box(4, 0, 4, 12, 16, 12);
    private static final VoxelShape TOP = Shapes.or(box(4, 0, 4, 12, 9, 12), box(3, 9, 3, 13, 12, 13), box(5.5, 12, 5.5, 10.5, 16, 10.5));

    public SilbernPinnacleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly created pinnacle with nothing above it is a TOP, which is also what section
        // returns in that case.
        registerDefaultState(stateDefinition.any().setValue(SECTION, Section.TOP));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SECTION);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(SECTION) == Section.SHAFT ? SHAFT : TOP;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(SECTION, section(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only the block above decides the section, so updates from other sides are ignored.
        // Removing the pinnacle above turns this one back into a TOP.
        if (direction == Direction.UP) {
            return state.setValue(SECTION, section(level, pos));
        }
        return state;
    }

    public static Section section(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos.above()).getBlock() instanceof SilbernPinnacleBlock
                ? Section.SHAFT : Section.TOP;
    }
}
