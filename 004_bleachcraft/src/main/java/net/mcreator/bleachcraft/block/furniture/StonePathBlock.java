package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A flat stone path.
 *
 * <p>The {@code tile} block state picks one of sixteen tiles in a 4x4 grid. It continues the grid
 * of an adjacent path block, or is derived from the block's position when there is none.
 */
public final class StonePathBlock extends Block {
	/**
	 * The low two bits are the grid column (x) and the next two are the row (z).
	 */
	public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 15);

	public static final MapCodec<StonePathBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
			.apply(i, (id, p) -> new StonePathBlock(FurnitureDesign.get(id), p)));

	// Two pixels high.
	private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

	private final FurnitureDesign design;

	public StonePathBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		registerDefaultState(stateDefinition.any().setValue(TILE, 0));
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
		builder.add(TILE);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		// Only land mobs may path over it.
		return type == PathComputationType.LAND;
	}

	/**
	 * The tile for {@code pos}: the next cell of the first adjacent path block's 4x4 grid, or
	 * one taken from the block's coordinates when no path block is adjacent.
	 */
	public int tileAt(BlockGetter level, BlockPos pos) {
		// The first path block found in horizontal order decides the tile. Other neighbours may
		// belong to a different grid.
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockState other = level.getBlockState(pos.relative(side));
			if (other.is(this)) {
				int t = other.getValue(TILE);
				// The neighbour is one step along side, so this block's cell is one step back,
				// wrapped into 0..3. floorMod keeps negative results in range. For example, a
				// neighbour to the east with tile 0 gives x = floorMod(-1, 4) = 3, which is tile
				// 3.
				int x = Math.floorMod((t & 3) - side.getStepX(), 4);
				int z = Math.floorMod((t >> 2) - side.getStepZ(), 4);
				return x + 4 * z;
			}
		}
		// & 3 also wraps negative coordinates (x = -1 gives 3), matching floorMod, so a fresh
		// block lines up with the same world-aligned grid.
		return (pos.getX() & 3) + 4 * (pos.getZ() & 3);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState().setValue(TILE, tileAt(context.getLevel(), context.getClickedPos()));
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}
}
