/*
 * Gives each block in a vertical run of needles one of four sections, so the run shows a base, two
 * kinds of shaft and a tip. Both placement and vertical neighbour updates call the static section
 * method, which looks only at the needle blocks directly above, directly below and two above. Each
 * section maps to a fixed collision shape that the static block builds once.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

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

/**
 * The spire needle: base, lower shaft, upper shaft and tip, chosen from the needles stacked around
 * it.
 */
public final class SilbernNeedleBlock extends Block {
    public enum Section implements StringRepresentable {
        BASE, LOWER, UPPER, TIP;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);

    public static final MapCodec<SilbernNeedleBlock> CODEC = simpleCodec(SilbernNeedleBlock::new);

    /**
     * Shapes depend only on the section, so one shared map serves every state.
     */
    private static final Map<Section, VoxelShape> SHAPES = new EnumMap<>(Section.class);

    static {
        // Coordinates are in sixteenths of a block. The shaft is 5 wide and full height, BASE adds
        // an 8-by-8 plate 2.5 high, UPPER narrows to 3.4 wide in its top half, and TIP narrows
        // again to 1.6 wide.
        VoxelShape shaft = box(5.5, 0, 5.5, 10.5, 16, 10.5);
        SHAPES.put(Section.BASE, Shapes.or(box(4, 0, 4, 12, 2.5, 12), shaft));
        SHAPES.put(Section.LOWER, shaft);
        SHAPES.put(Section.UPPER, Shapes.or(box(5.5, 0, 5.5, 10.5, 8, 10.5), box(6.3, 8, 6.3, 9.7, 16, 9.7)));
        SHAPES.put(Section.TIP, Shapes.or(box(6.3, 0, 6.3, 9.7, 8, 9.7), box(7.2, 8, 7.2, 8.8, 16, 8.8)));
    }

    public SilbernNeedleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lone needle has nothing above it, so TIP matches what section would return for it.
        registerDefaultState(stateDefinition.any().setValue(SECTION, Section.TIP));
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
        return SHAPES.get(state.getValue(SECTION));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(SECTION, section(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // A change two blocks up still reaches this block, because the block in between changes
        // its own section and passes the update on.
        if (direction.getAxis().isVertical()) {
            return state.setValue(SECTION, section(level, pos));
        }
        return state;
    }

    public static Section section(BlockGetter level, BlockPos pos) {
        // Tip when nothing is above, base when nothing is below, otherwise upper just under the top.
        BlockState above = level.getBlockState(pos.above());
        if (!(above.getBlock() instanceof SilbernNeedleBlock)) {
            return Section.TIP;
        }
        if (!(level.getBlockState(pos.below()).getBlock() instanceof SilbernNeedleBlock)) {
            return Section.BASE;
        }
        // Worked stacks from the bottom: two needles give BASE, TIP; three give BASE, UPPER, TIP;
        // five give BASE, LOWER, LOWER, UPPER, TIP. A single needle is TIP, because the check for
        // a needle above comes first.
        return level.getBlockState(pos.above(2)).getBlock() instanceof SilbernNeedleBlock
                ? Section.LOWER : Section.UPPER;
    }
}
