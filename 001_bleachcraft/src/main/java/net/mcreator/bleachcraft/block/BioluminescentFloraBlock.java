/*
 * Underwater plant block that is one cell tall, or a three-cell column when the variant ends in
 * "_kelp", with SECTION numbering the cells upward from 0 at the root. Placement needs every cell
 * to be replaceable source water. setPlacedBy then writes the upper sections, and canSurvive and
 * updateShape keep each section linked to the one below, turning a cell to air once a link breaks.
 * Only the root holds a block entity, and the block itself uses the invisible render shape, so no
 * normal block model is drawn for it.
 */
package net.mcreator.bleachcraft.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class BioluminescentFloraBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Index of a cell inside its column; canSurvive rejects any value at or above height(), so
     * one-high variants only keep section 0.
     */
    public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, 2);
    /**
     * Serializes the variant string alongside the block properties and rebuilds the block through
     * the two-argument constructor.
     */
    public static final MapCodec<BioluminescentFloraBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(Codec.STRING.fieldOf("variant").forGetter(BioluminescentFloraBlock::variant), propertiesCodec())
            .apply(instance, BioluminescentFloraBlock::new));
    private final String variant;

    public BioluminescentFloraBlock(String variant, BlockBehaviour.Properties properties) {
        super(properties);
        this.variant = variant;
        // Default state is waterlogged because canSurvive rejects every non-waterlogged state.
        this.registerDefaultState(this.stateDefinition.any().setValue(WATERLOGGED, true).setValue(SECTION, 0));
    }

    public String variant() {
        return this.variant;
    }

    public int height() {
        // A variant such as "x_kelp" gives a three-cell column; every other variant stays one cell
        // tall.
        return this.variant.endsWith("_kelp") ? 3 : 1;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATERLOGGED, SECTION);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root cell gets an entity, so a three-cell column carries exactly one.
        return state.getValue(SECTION) == 0 ? new BioluminescentFloraBlockEntity(pos, state) : null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (this.variant.endsWith("_glowmat")) {
            // Glowmat variants are a flat, full-width slab six pixels high, whatever their
            // section.
            return Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 16.0);
        }
        double height = 16.0;
        // Only the top cell of a three-cell column is shortened to nine pixels; all other cells
        // are full height, inset one pixel on each side.
        if (this.height() == 3 && state.getValue(SECTION) == 2) {
            height = 9.0;
        }
        return Block.box(1.0, 0.0, 1.0, 15.0, height, 15.0);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Rejects columns that would poke above the build limit; with height 3 and a click at
        // getMaxY() - 1, the top cell lands at getMaxY() + 1.
        if (pos.getY() + this.height() - 1 > level.getMaxY()) {
            return null;
        }
        for (int above = 0; above < this.height(); above++) {
            BlockPos target = pos.above(above);
            FluidState fluid = level.getFluidState(target);
            // Each cell from the clicked position upward must already be source water and
            // replaceable.
            if (!fluid.is(FluidTags.WATER) || !fluid.isSource() || !level.getBlockState(target).canBeReplaced(context)) {
                return null;
            }
        }
        // The root must also rest on a sturdy upward face, checked through canSurvive.
        return this.defaultBlockState().canSurvive(level, pos) ? this.defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        // Writes the upper sections top-down with flags that skip neighbour shape updates, so
        // nothing is re-checked while the column is still incomplete.
        for (int above = this.height() - 1; above > 0; above--) {
            level.setBlock(pos.above(above), state.setValue(SECTION, above), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // Once every cell is in place, sends the shape and neighbour updates that were held back
        // above.
        for (int above = 0; above < this.height(); above++) {
            BlockPos target = pos.above(above);
            level.getBlockState(target).updateNeighbourShapes(level, target, Block.UPDATE_ALL);
            level.updateNeighborsAt(target, this);
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Dry states and sections beyond this variant's height can never stand.
        if (!state.getValue(WATERLOGGED) || state.getValue(SECTION) >= this.height()) {
            return false;
        }
        FluidState fluid = level.getFluidState(pos);
        if (!fluid.is(FluidTags.WATER) || !fluid.isSource()) {
            return false;
        }
        if (state.getValue(SECTION) > 0) {
            BlockState below = level.getBlockState(pos.below());
            // An upper section needs this same block directly below with a section one lower and
            // still waterlogged, so support chains down to the root.
            return below.is(this)
                    && below.getValue(SECTION) == state.getValue(SECTION) - 1
                    && below.getValue(WATERLOGGED);
        }
        // The root needs a sturdy top face beneath it.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            LevelReader level,
            ScheduledTickAccess ticks,
            BlockPos pos,
            Direction direction,
            BlockPos neighbourPos,
            BlockState neighbour,
            RandomSource random
    ) {
        if (state.getValue(WATERLOGGED)) {
            // Keeps the contained water ticking as a waterlogged block should.
            ticks.scheduleTick(
                    pos,
                    Fluids.WATER,
                    Fluids.WATER.getTickDelay(level)
            );
        }
        // True when a cell that should have a section above, such as a kelp root at section 0,
        // finds anything other than this block with the next section there. For example, water in
        // place of section 1 makes the root collapse.
        boolean severedAbove = this.height() > 1
                && direction == Direction.UP
                && state.getValue(SECTION) < this.height() - 1
                && (!neighbour.is(this) || neighbour.getValue(SECTION) != state.getValue(SECTION) + 1);
        if (severedAbove || !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbour, random);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED)
                ? Fluids.WATER.getSource(false)
                : super.getFluidState(state);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server, when a player who prevents drops breaks an upper section, the root is
        // replaced by its own fluid with drops suppressed, so the rest of the column loses its
        // support.
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(SECTION) > 0) {
            // The root lies SECTION cells down; breaking section 2 at y = 70 targets y = 68.
            BlockPos root = pos.below(state.getValue(SECTION));
            BlockState rootState = level.getBlockState(root);
            if (rootState.is(this)) {
                level.setBlock(root, rootState.getFluidState().createLegacyBlock(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
