/*
 * Places, opens and breaks a door that stands as a column of blocks, one per layer of its design's
 * height. The column's height must be known while the state definition is built, and that happens
 * inside the superclass constructor, before any field is set. So create hands the height over
 * through a thread-local value that the constructor path reads back. Using any section toggles
 * OPEN on every section and schedules a tick on each. Each tick then moves STAGE one step toward
 * its target. Shape and pathfinding change only when STAGE reaches OPEN_STAGE, and a section that
 * loses its neighbour link turns to air, which clears the whole column.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A sliding door or window: one block per layer of the design's height, {@code section} 0 at the
 * bottom. Using any section slides the whole column open or shut, one {@link #STAGE} every two
 * ticks; only a fully open door lets anything through. The design's leaf pieces carry the flag
 * "!open" and its frame none.
 */
public final class SlidingDoorBlock extends FacingFurnitureBlock {
    /** How far the leaf has slid, 0 shut to {@link #OPEN_STAGE} open. */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 7);
    /**
     * Must equal the maximum of STAGE; tick, getShape and isPathfindable all compare against it.
     */
    public static final int OPEN_STAGE = 7;
    /**
     * OPEN is where the leaf is heading, while STAGE is where it is now; OPEN true with STAGE 3
     * means the leaf is still opening.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Decoding goes through create rather than the constructor, so the height is in place while
     * the state definition is built.
     */
    public static final MapCodec<SlidingDoorBlock> SLIDING_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> create(FurnitureDesign.get(id), p)));

    /** The height, handed to the state definition, which is built before the fields are set. */
    private static final ThreadLocal<Integer> BUILDING = new ThreadLocal<>();

    /**
     * Number of sections in the column, taken from the design.
     */
    private final int height;
    /**
     * Built per instance, with a range that depends on the height, so it is fetched by name from
     * the finished state definition.
     */
    private final IntegerProperty section;
    /**
     * Shapes are computed lazily, one per full block state, and kept for reuse; the concurrent map
     * lets several threads fill it.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    /** The only way to build the block; the height is cleared again even if building throws. */
    public static SlidingDoorBlock create(FurnitureDesign design, BlockBehaviour.Properties properties) {
        // Must be set before the constructor runs, because the superclass constructor calls
        // createBlockStateDefinition.
        BUILDING.set(design.height());
        try {
            return new SlidingDoorBlock(design, properties);
        } finally {
            BUILDING.remove();
        }
    }

    private SlidingDoorBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        this.height = design.height();
        // The cast holds because createBlockStateDefinition always registers "section" as an
        // IntegerProperty.
        this.section = (IntegerProperty) getStateDefinition().getProperty("section");
        // The default state is the root section, shut, with the leaf at stage 0.
        registerDefaultState(defaultBlockState().setValue(section, 0).setValue(STAGE, 0).setValue(OPEN, false));
    }

    public int height() {
        return height;
    }

    public IntegerProperty section() {
        return section;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return SLIDING_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Needs BUILDING to be set, which create ensures; building the block any other way leaves
        // it null, and unboxing it then fails.
        super.createBlockStateDefinition(builder);
        // An integer property needs a maximum above its minimum, so a height of 1 still gets 0..1.
        builder.add(STAGE, OPEN, IntegerProperty.create("section", 0, Math.max(1, BUILDING.get() - 1)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Takes the design's shape for the part named after the section number and reports the
        // flag "open" true only at OPEN_STAGE, then rotates the result to FACING. For example,
        // section 2 at stage 7 uses part "2" with open true, while stages 0 to 6 all give the shut
        // shape.
        return shapes.computeIfAbsent(state, s -> FurnitureDesign.rotate(design.shape(
                Integer.toString(s.getValue(section)), null,
                name -> name.equals("open") && s.getValue(STAGE) == OPEN_STAGE), s.getValue(FACING)));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs path through only on land, and only when the door is fully open and still targeting
        // open; a door that is closing from stage 7 is already refused.
        return type == PathComputationType.LAND && state.getValue(OPEN) && state.getValue(STAGE) == OPEN_STAGE;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Every block above, up to the full height, must be inside the build limit and replaceable.
        for (int k = 1; k < height; k++) {
            // For a height of 3 this checks pos+1 and pos+2, and for a height of 1 it checks
            // nothing; any failure cancels the placement.
            BlockPos at = pos.above(k);
            if (level.isOutsideBuildHeight(at) || !level.getBlockState(at).canBeReplaced(context))
                return null;
        }
        // The state returned here keeps the default section, 0, so the clicked block becomes the
        // root.
        return super.getStateForPlacement(context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies the root's placed state, facing included, to sections 1 through height-1, so the
        // whole column faces the same way.
        for (int k = 1; k < height; k++)
            level.setBlock(pos.above(k), state.setValue(section, k), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // A height of 3 with section 1 removed makes section 2 see air below and the root see air
        // above; both turn to air. The root of a one-high door meets neither check.
        int sec = state.getValue(section);
        // A section whose link below or above is wrong breaks, so removing any section clears the
        // whole column.
        if (direction == Direction.DOWN && sec > 0 && (!neighbour.is(this) || neighbour.getValue(section) != sec - 1))
            return Blocks.AIR.defaultBlockState();
        if (direction == Direction.UP && sec < height - 1 && (!neighbour.is(this) || neighbour.getValue(section) != sec + 1))
            return Blocks.AIR.defaultBlockState();
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        int sec = state.getValue(section);
        // Breaking an upper section breaks the root instead, so only the root drops.
        if (!level.isClientSide() && sec != 0) {
            // Before the root is destroyed, the code checks that it is still this block, so a
            // column that is already half gone is not broken twice. The root's removal then clears
            // the rest through updateShape.
            BlockPos root = pos.below(sec);
            if (level.getBlockState(root).is(this))
                level.destroyBlock(root, !player.isCreative(), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all state changes happen on the server.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // The clicked section's OPEN decides the new value for every section, so a column that is
        // out of step is brought back into line.
        BlockPos root = pos.below(state.getValue(section));
        boolean open = !state.getValue(OPEN);
        for (int k = 0; k < height; k++) {
            BlockPos at = root.above(k);
            BlockState s = level.getBlockState(at);
            if (s.is(this)) {
                // Only OPEN changes here. The flags send the new state to clients but skip
                // neighbour shape updates, and the leaf itself moves later in tick.
                level.setBlock(at, s.setValue(OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // Every section ticks with the same delay, so the column slides as one.
                level.scheduleTick(at, this, 1);
            }
        }
        // Both the sound and the game event are placed at the root, however tall the door is.
        level.playSound(null, root, open ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5f, 1.2f);
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, root);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int stage = state.getValue(STAGE);
        // The target is read fresh on every tick, so a use that flips OPEN reverses the slide at
        // the stage the leaf has reached.
        int target = state.getValue(OPEN) ? OPEN_STAGE : 0;
        if (stage == target)
            return;
        // One step toward the current target per tick, so a use mid-slide turns the leaf back.
        int next = stage + (target > stage ? 1 : -1);
        // Opening from 0, stage 1 arrives one tick after use and each later stage arrives two
        // ticks after the one before, so stage 7 comes 13 ticks after use. Closing at stage 4
        // gives 3.
        level.setBlock(pos, state.setValue(STAGE, next), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        // Stops rescheduling once the target is reached; the final setBlock at the target is what
        // changes the shape.
        if (next != target)
            level.scheduleTick(pos, this, 2);
    }
}
