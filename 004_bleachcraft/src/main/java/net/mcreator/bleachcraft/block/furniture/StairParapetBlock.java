/*
 * Shapes a parapet segment to the bottom-half stair beside it and keeps the neighbouring segments
 * of the same flight in step. A static block samples each section's height profile through top()
 * into four-pixel collision columns for an east-facing segment and derives the other three facings
 * from it. fit() finds the adjacent stair, copies its facing and picks a section from whether the
 * flight goes on one step down and one step up. Placement, shape updates and neighbour changes all
 * call fit(), and refreshAlong() passes a change to the segments directly above-ahead and
 * below-behind.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The parapet that rises beside a flight of stairs.
 *
 * <p>The shapes are precomputed from a height profile per {@link StackSection} and turned for all
 * four facings.
 */
public final class StairParapetBlock extends Block implements SimpleWaterloggedBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<StackSection> SECTION = StackSection.PROPERTY;
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	/**
	 * Saves only the design's id string beside the block properties, so decoding depends on
	 * FurnitureDesign.get resolving that same id.
	 */
	public static final MapCodec<StairParapetBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
			.apply(i, (id, p) -> new StairParapetBlock(FurnitureDesign.get(id), p)));

	// Heights (in pixels) the wall rises to along the segment, per section.
	static final double LIFT = 22;
	static final double KNEE_LOW = 19;
	static final double KNEE_HIGH = 35;
	/**
	 * Caps collision height at two blocks: MIDDLE and BOTTOM reach 38 at u=16, and those columns
	 * are cut to 32 in the shape, while top() still reports the uncapped height.
	 */
	static final double COLLIDE_MAX = 32;

	/**
	 * Each section lists (u, height) points in rising u from 0 to 16 across the segment, and top()
	 * interpolates linearly between neighbouring points. BOTTOM stays at 19 up to u=4 and then
	 * climbs to 38 at u=16, while SINGLE holds flat ends at 19 and 35.
	 */
	private static final Map<StackSection, double[][]> PROFILE = new EnumMap<>(Map.of(
			StackSection.MIDDLE, new double[][]{{0, LIFT}, {16, 38}},
			StackSection.BOTTOM, new double[][]{{0, KNEE_LOW}, {4, KNEE_LOW}, {16, 38}},
			StackSection.TOP, new double[][]{{0, LIFT}, {13, KNEE_HIGH}, {16, KNEE_HIGH}},
			StackSection.SINGLE, new double[][]{{0, KNEE_LOW}, {3, KNEE_LOW}, {13, KNEE_HIGH}, {16, KNEE_HIGH}}
	));

	// Collision boxes in four-pixel segments following the profile, capped at COLLIDE_MAX.
	private static final Map<StackSection, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(StackSection.class);

	static {
		// Builds every section's shapes once at class load, so getShape only does two map lookups.
		for (StackSection s : StackSection.values()) {
			VoxelShape east = Shapes.empty();
			// Each four-pixel column takes the higher of the profile at its two edges, then the
			// cap; for MIDDLE the columns come out 26, 30, 32 (from 34) and 32 (from 38) pixels
			// tall.
			for (int u = 0; u < 16; u += 4)
				east = FurnitureDesign.or(east, Block.box(u, 0, 0, u + 4, Math.min(COLLIDE_MAX, Math.max(top(s, u), top(s, u + 4))), 16));
			Map<Direction, VoxelShape> turned = new EnumMap<>(Direction.class);
			for (Direction f : Direction.Plane.HORIZONTAL)
				turned.put(f, BleachStairBlock.turn(east.optimize(), f));
			SHAPES.put(s, turned);
		}
	}

	private final FurnitureDesign design;

	public StairParapetBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(properties);
		this.design = design;
		// The default faces east as a dry, lone SINGLE segment; placement replaces facing and
		// section through fit().
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST).setValue(SECTION, StackSection.SINGLE).setValue(WATERLOGGED, false));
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
		builder.add(FACING, SECTION, WATERLOGGED);
	}

	/** The parapet's top at position {@code u} along the segment, interpolated from the section's profile. */
	public static double top(StackSection section, double u) {
		double[][] pts = PROFILE.get(section);
		// Walks the segments in order and interpolates within the first whose right end is at or
		// past u; the 1e-9 slack keeps a u lying exactly on a point in the earlier segment. For
		// example, BOTTOM at u=10 gives 19 + 19 × (10 − 4) / 12 = 28.5.
		for (int i = 0; i + 1 < pts.length; i++)
			if (u <= pts[i + 1][0] + 1e-9)
				return pts[i][1] + (pts[i + 1][1] - pts[i][1]) * (u - pts[i][0]) / (pts[i + 1][0] - pts[i][0]);
		// Past the last point the height stays at the last value.
		return pts[pts.length - 1][1];
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// FACING only takes horizontal values and every section was filled in the static block, so
		// both lookups find an entry.
		return SHAPES.get(state.getValue(SECTION)).get(state.getValue(FACING));
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		return false;
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		// A waterlogged parapet reports a non-falling water source as its fluid.
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	/** Whether the block at {@code at} is a bottom-half stair facing {@code facing}. */
	private static boolean flight(LevelReader level, BlockPos at, Direction facing) {
		BlockState s = level.getBlockState(at);
		// Checks the block type before reading HALF and FACING, since getValue needs properties
		// that only stairs have.
		return s.getBlock() instanceof StairBlock && s.getValue(StairBlock.HALF) == Half.BOTTOM
				&& s.getValue(StairBlock.FACING) == facing;
	}

	/**
	 * A bottom-half stair beside {@code pos} that runs across the side it is on, preferring one
	 * facing {@code prefer}.
	 */
	private static @Nullable BlockPos stairBeside(LevelReader level, BlockPos pos, Direction prefer) {
		BlockPos found = null;
		// Sides are tried in Direction.Plane.HORIZONTAL order, so without a preferred match the
		// first qualifying stair in that order wins.
		for (Direction side : Direction.Plane.HORIZONTAL) {
			BlockPos at = pos.relative(side);
			BlockState s = level.getBlockState(at);
			if (!(s.getBlock() instanceof StairBlock) || s.getValue(StairBlock.HALF) != Half.BOTTOM)
				continue;
			Direction f = s.getValue(StairBlock.FACING);
			// Skips stairs whose facing lies on the same axis as the side they are on, that is,
			// ones climbing toward or away from the parapet; only stairs climbing past its side
			// count.
			if (f.getAxis() == side.getAxis())
				continue;
			if (f == prefer)
				return at;
			// Keep looking for the preferred facing; this is only the fallback.
			if (found == null)
				found = at;
		}
		return found;
	}

	/**
	 * Matches the flight: the stair's facing becomes the segment's, and the section tells whether
	 * the flight continues below and above.
	 */
	BlockState fit(BlockState state, LevelReader level, BlockPos pos) {
		// The current facing is only a preference, so a parapet keeps following the same stair
		// when two qualify.
		BlockPos stair = stairBeside(level, pos, state.getValue(FACING));
		// With no stair alongside, the facing is kept and the segment stands alone.
		if (stair == null)
			return state.setValue(SECTION, StackSection.SINGLE);

		Direction f = level.getBlockState(stair).getValue(StairBlock.FACING);
		// Looks one step back and down from the stair for a lower stair with the same facing, and
		// one step forward and up for a higher one; both answers go to StackSection.of.
		boolean down = flight(level, stair.relative(f.getOpposite()).below(), f);
		boolean up = flight(level, stair.relative(f).above(), f);
		return state.setValue(FACING, f).setValue(SECTION, StackSection.of(down, up));
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
		BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection())
				.setValue(WATERLOGGED, fluid.is(Fluids.WATER));
		// fit may replace the player's facing with the stair's.
		return fit(state, context.getLevel(), context.getClickedPos());
	}

	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// A waterlogged parapet schedules a water tick on every shape update, before the refit.
		if (state.getValue(WATERLOGGED))
			ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		// Only horizontal neighbours affect the fit.
		return direction.getAxis().isHorizontal() ? fit(state, level, pos) : state;
	}

	/**
	 * Refits the parapets one step up along the flight and one step down behind it, so a change
	 * to one segment reaches its neighbours.
	 */
	private void refreshAlong(Level level, BlockPos pos, Direction facing) {
		// These are the two cells where the next segment up the flight and the previous one down
		// would sit.
		for (BlockPos at : new BlockPos[]{pos.relative(facing).above(), pos.relative(facing.getOpposite()).below()}) {
			BlockState s = level.getBlockState(at);
			if (!(s.getBlock() instanceof StairParapetBlock p))
				continue;
			BlockState next = p.fit(s, level, at);
			// Block states are shared instances, so != spots a real change; unchanged states are
			// not written, and UPDATE_CLIENTS alone sends the new state without notifying
			// neighbours.
			if (next != s)
				level.setBlock(at, next, Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean moved) {
		super.neighborChanged(state, level, pos, block, orientation, moved);
		// Reads the state afresh after the superclass call instead of using the passed-in one, and
		// stops if the block is no longer a parapet.
		BlockState now = level.getBlockState(pos);
		if (!now.is(this))
			return;
		BlockState fitted = fit(now, level, pos);
		if (fitted != now)
			level.setBlock(pos, fitted, Block.UPDATE_CLIENTS);
		// Refreshes along the fitted facing, which may differ from the one before.
		refreshAlong(level, pos, fitted.getValue(FACING));
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// Only placing a parapet where another block stood triggers a refresh; a state change of
		// an existing parapet, such as one written by fit, does not refresh again.
		if (!old.is(this))
			refreshAlong(level, pos, state.getValue(FACING));
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// Uses the removed state's facing to refit the segments that were above-ahead and
		// below-behind it.
		refreshAlong(level, pos, state.getValue(FACING));
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Rotation turns only FACING and leaves the section as it was.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation the mirror gives for the current facing.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
