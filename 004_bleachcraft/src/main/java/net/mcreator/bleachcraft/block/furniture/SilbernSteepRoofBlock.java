/*
 * Declares a roof slope whose outline is built once, when the class loads, for the south facing
 * and then rotated into a map holding each horizontal direction. getShape only looks up that map.
 * Placement, rotation and mirroring all act on the single FACING property, so any change to the
 * slope's form must be made to the south shape in the static block.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A steep Silbern roof slope: one block rising a full block over a half-block run, in four steps,
 * its high side toward the facing.
 */
public final class SilbernSteepRoofBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<SilbernSteepRoofBlock> CODEC = simpleCodec(SilbernSteepRoofBlock::new);

    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Facing south the slope rises toward +z: a full back half, and four steps of 2 pixels
        // deep and 4 high in front of it.
        VoxelShape south = box(0, 0, 8, 16, 16, 16);
        // Step i spans z from 2i to 2i+2 and rises to 4(i+1): i=0 covers z 0–2 at height 4, and
        // i=3 covers z 6–8 at height 16, meeting the full back half at z 8.
        for (int i = 0; i < 4; i++)
            south = Shapes.or(south, box(0, 0, 2 * i, 16, 4 * (i + 1), 2 * i + 2));
        // The five boxes are merged by optimize before rotation, and every horizontal facing gets
        // an entry, so getShape never finds a missing key for a valid state.
        for (Direction facing : Direction.Plane.HORIZONTAL)
            SHAPES.put(facing, FurnitureDesign.rotate(south.optimize(), facing));
    }

    public SilbernSteepRoofBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, before the constructor sets its default value.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The slope climbs away from the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that carries the current facing to its mirrored direction,
        // and rotate applies that rotation.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
