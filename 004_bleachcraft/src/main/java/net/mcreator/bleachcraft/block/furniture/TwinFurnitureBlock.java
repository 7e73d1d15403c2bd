package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A two-block furniture piece, made of a base cell and an extension cell. The design's {@code axis}
 * decides where the extension lies: {@code y} above the base, {@code x} to the side of the facing,
 * anything else along the facing. Designs that count as beds can be slept in.
 */
public class TwinFurnitureBlock extends FacingFurnitureBlock {

    public enum Part implements StringRepresentable {
        BASE,
        EXTENSION;

        @Override
        public String getSerializedName() {
            // The lowercase names serve both as the state values and as the shape keys looked up
            // in the design.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public static final MapCodec<TwinFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
            .apply(instance, (id, props) -> new TwinFurnitureBlock(FurnitureDesign.get(id), props)));

    /**
     * Shapes are built once per facing, indexed by Part ordinal. Only horizontal facings are
     * filled, so a state with a vertical facing would find no entry.
     */
    private final Map<Direction, VoxelShape[]> shapes = new EnumMap<>(Direction.class);

    public TwinFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        registerDefaultState(defaultBlockState().setValue(PART, Part.BASE));
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape[] pair = new VoxelShape[Part.values().length];
            for (Part part : Part.values()) {
                // each part's shape, rotated to this facing
                pair[part.ordinal()] = FurnitureDesign.rotate(design.shape(part.getSerializedName(), null,
                        each -> false), facing);
            }
            shapes.put(facing, pair);
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART);
    }

    /**
     * The way the extension cell lies from the base: up for axis {@code y}, counter-clockwise of the
     * facing for axis {@code x}, and along the facing otherwise.
     */
    public Direction extensionDirection(BlockState state) {
        return switch (design.axis()) {
            case "y" -> Direction.UP;
            case "x" -> state.getValue(FACING).getCounterClockWise();
            default -> state.getValue(FACING);
        };
    }

    /** The other cell of the twin, from either: the extension steps the {@link #extensionDirection opposite}. */
    public BlockPos companion(BlockState state, BlockPos pos) {
        Direction direction = extensionDirection(state);
        return pos.relative(state.getValue(PART) == Part.BASE ? direction : direction.getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The array slot is the part's ordinal, so the Part enum order must match the order used
        // when the shapes were built.
        return shapes.get(state.getValue(FACING))[state.getValue(PART).ordinal()];
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The piece faces the placer.
        BlockState state = defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
        BlockPos other = companion(state, context.getClickedPos());
        Level level = context.getLevel();
        // Returning null cancels the placement when the second cell would fall outside the build
        // height or cannot be replaced.
        return !level.isOutsideBuildHeight(other)
                && level.getBlockState(other).canBeReplaced(context)
                ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        BlockPos other = companion(state, pos);
        // This repeats the check from placement time because the second cell may have changed
        // since then. The base is broken with drops instead of leaving half a piece.
        if (!level.getBlockState(other).canBeReplaced()) {
            level.destroyBlock(pos, true); // the second cell already holds something: do not leave
            return;                        // this cell standing alone
        }
        // The extension copies the base's facing. A differing facing would make updateShape remove
        // both cells.
        level.setBlock(other, state.setValue(PART, Part.EXTENSION), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState,
            RandomSource random) {
        BlockPos other = companion(state, pos);
        // Only a change at the companion cell matters. The twin breaks if that cell is now another
        // block, holds the same part, or faces another way.
        if (neighbourPos.equals(other) && (!neighbourState.is(this)
                || neighbourState.getValue(PART) == state.getValue(PART)
                || neighbourState.getValue(FACING) != state.getValue(FACING))) {
            // Turning into air here gives no drop.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos,
            BlockState state, Player player) {
        // in creative, breaking the extension also removes the base without a drop
        if (!level.isClientSide() && player.isCreative() && state.getValue(PART) == Part.EXTENSION) {
            BlockPos other = companion(state, pos);
            // The base is cleared only if it is still this block, so an unrelated block in that
            // cell is never removed.
            if (level.getBlockState(other).is(this)) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        // beds are slept in unless the player is sneaking
        if (FurnitureBeds.isBed(state) && !player.isSecondaryUseActive()) {
            // Sleeping is handled on the server only. The client just reports success so the click
            // is consumed.
            if (level instanceof ServerLevel serverLevel) {
                return FurnitureBeds.sleep(state, serverLevel, pos, player);
            }
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos,
            LivingEntity sleeper) {
        return FurnitureBeds.isBed(state);
    }

    @Override
    public void setBedOccupied(BlockState state, Level level, BlockPos pos,
            LivingEntity sleeper, boolean occupied) {
        // no occupancy state is kept on the block
    }

    @Override
    public Direction getBedDirection(BlockState state, LevelReader level, BlockPos pos) {
        return FurnitureBeds.direction(state);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
        // the twin cell is not symmetric about the base: when the mirror flips the extension
        // direction, the two cells swap parts
        if (mirror.mirror(extensionDirection(state)) != extensionDirection(mirrored)) {
            // With axis x and facing NORTH, the extension lies WEST. FRONT_BACK keeps NORTH but
            // mirrors WEST to EAST, while the new state still expects WEST, so the two cells swap
            // parts. Axis y never swaps.
            mirrored = mirrored.setValue(PART, state.getValue(PART) == Part.BASE ? Part.EXTENSION : Part.BASE);
        }
        return mirrored;
    }
}
