/*
 * Furniture block with one horizontal facing whose shape, seats and ember spots all come from the
 * FurnitureDesign passed in. The constructor turns the design's shape once for each horizontal
 * facing, and getShape just looks it up. Placement takes the facing from the clicked wall face for
 * wall-mounted designs and otherwise turns it toward the placer; afterwards the block ignores
 * neighbours and never breaks for lack of support. Using it seats the player when the design has
 * seats, and the animation tick scatters ember particles around the design's ember spots.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Furniture piece facing one horizontal direction, shaped by its design.
 * Designs with seats seat the player; designs with embers give off ember
 * particles.
 */
public class FacingFurnitureBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Only the design id and the block properties are encoded; decoding looks the id up again
     * through FurnitureDesign.get.
     */
    public static final MapCodec<FacingFurnitureBlock> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                            propertiesCodec())
                    .apply(instance, (id, p) -> new FacingFurnitureBlock(FurnitureDesign.get(id), p)));

    protected final FurnitureDesign design;
    /**
     * Filled in the constructor with one shape per horizontal facing and only read afterwards.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public FacingFurnitureBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.SOUTH));
        // the design's shape, precomputed for each facing
        var shape = design.shape(null, null, k -> false);
        for (var facing : Direction.Plane.HORIZONTAL) shapes.put(facing, FurnitureDesign.rotate(shape, facing));
    }

    /** The design this block was built from. */
    public final FurnitureDesign design() {
        return design;
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // wall pieces need a clicked side face and take it as facing; other pieces face the placer
        var facing = context.getHorizontalDirection().getOpposite();
        if (design.mount().equals("wall")) {
            // Returning null refuses the placement, so a wall piece clicked onto a floor or
            // ceiling is not placed.
            if (!context.getClickedFace().getAxis().isHorizontal()) return null;
            facing = context.getClickedFace();
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    // pieces need no support and ignore neighbour changes
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    @Override protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) { return state; }

    private static final DustParticleOptions[] EMBERS = {
            new DustParticleOptions(0xFF6A2A, 0.55f),
            new DustParticleOptions(0xFFB040, 0.45f),
            new DustParticleOptions(0xE8401C, 0.5f),
    };

    /** Hook called whenever an ember-emitting piece animates; does nothing by default. */
    public static BiConsumer<Level, BlockPos> FLAME_SEEN = (level, pos) -> {};

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // pieces with seats seat the player unless sneaking
        if (!design.seats().isEmpty() && !player.isSecondaryUseActive()) {
            // Seating runs only on the server, yet SUCCESS is returned on both sides, so the
            // interaction counts as handled even on the client where no seating happens.
            if (!level.isClientSide()) FurnitureSeats.seat(player, level, pos, hit.getLocation());
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Designs without ember spots emit nothing and never call FLAME_SEEN.
        if (design.embers().isEmpty()) return;
        // multi-block pieces emit from their first part only
        if (this instanceof MultiFurnitureBlock m && m.part() != 0) return;
        var facing = state.getValue(FACING);
        // The hook fires once per animation tick of the piece, even when the random rolls below
        // skip every ember.
        FLAME_SEEN.accept(level, pos);
        // each ember spot fires one tick in three, its offset turned to the block's facing
        for (var e : design.embers()) {
            if (random.nextInt(3) != 0) continue;
            // Ember spots are given in pixels and shifted to offsets from the block centre; e.g. x
            // 12, z 4 gives 0.25 and -0.25.
            double x = e.x() / 16.0 - 0.5, z = e.z() / 16.0 - 0.5;
            double rx, rz;
            // South uses the offsets as they are, north turns them half way round, and west and
            // east each turn them a quarter turn; e.g. facing north, 0.25 and -0.25 become -0.25
            // and 0.25, putting the particle near pos plus (0.75, y, 0.75).
            switch (facing) {
                case WEST -> { rx = -z; rz = x; }
                case NORTH -> { rx = -x; rz = -z; }
                case EAST -> { rx = z; rz = -x; }
                default -> { rx = x; rz = z; }
            }
            // Each particle uses one of the three dust options at random, jitters up to 0.04 of a
            // block sideways and up to 0.1 upward, and gets an upward speed of 0.04.
            level.addParticle(EMBERS[random.nextInt(EMBERS.length)],
                    pos.getX() + 0.5 + rx + (random.nextDouble() - 0.5) * 0.08,
                    pos.getY() + e.y() / 16.0 + random.nextDouble() * 0.1,
                    pos.getZ() + 0.5 + rz + (random.nextDouble() - 0.5) * 0.08,
                    0, 0.04, 0);
        }
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * The mirror is turned into the rotation that maps the current facing, then applied through
     * rotate above.
     */
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
}
