/*
 * Keeps each stair's wall support matched to its place in a sideways run of these stairs. A run is
 * the straight line of this block with equal facing and half. It is read from the side
 * counter-clockwise of the facing. fitted measures one stair's index and the run length, and
 * support turns those into SUPPORT. Placement and shape updates fit a single stair. onPlace and
 * neighbour removal walk whole runs through refitRun and rewrite every member whose support is out
 * of date.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Floating stairs: a straight sideways run of stairs with the same facing and half. Every other stair of the
 * run, counted from its left end, gets a wall support (centred for odd-length runs, right-hand otherwise).
 * The supports are refitted on placement, neighbour updates and removal of a run mate.
 */
public final class FloatingStairBlock extends BleachStairBlock {
	public static final String ID = "stair_floating";

	public enum Support implements StringRepresentable {
		NONE, CENTER, RIGHT;

		@Override public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Added in createBlockStateDefinition; values serialize as lowercase enum names such as
	 * "center".
	 */
	public static final EnumProperty<Support> SUPPORT = EnumProperty.create("support", Support.class);

	/**
	 * Caps the scan on each side, so a longer run is measured as at most 64 stairs either way.
	 */
	private static final int MAX_RUN = 64;

	/**
	 * Stores the design only by its id string and rebuilds it through FurnitureDesign.get when
	 * decoding.
	 */
	public static final MapCodec<FloatingStairBlock> FLOATING_CODEC = RecordCodecBuilder
			.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()), propertiesCodec())
					.apply(i, (id, p) -> new FloatingStairBlock(FurnitureDesign.get(id), p)));

	public FloatingStairBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		// A lone stair gets CENTER, since support(0, 1) is CENTER.
		registerDefaultState(defaultBlockState().setValue(SUPPORT, Support.CENTER));
	}

	/**
	 * Only this same block with equal FACING and HALF joins a run; anything else ends it.
	 */
	private boolean continues(LevelReader level, BlockPos at, BlockState state) {
		BlockState other = level.getBlockState(at);
		return other.is(this) && other.getValue(FACING) == state.getValue(FACING) && other.getValue(HALF) == state.getValue(HALF);
	}

	/**
	 * i is the index from the left end and n the run length. For n = 4, indexes 0 and 2 get RIGHT
	 * and 1 and 3 get NONE; for n = 3, indexes 0 and 2 get CENTER.
	 */
	public static Support support(int i, int n) {
		if (i % 2 != 0) return Support.NONE;
		return (n % 2 == 1) ? Support.CENTER : Support.RIGHT;
	}

	/// Sets the wall support for this stair's place in its run while keeping the other stair properties.
	BlockState fitted(BlockState state, LevelReader level, BlockPos pos) {
		Direction left = state.getValue(FACING).getCounterClockWise();
		// l counts mates to the left, which makes it this stair's index, and r counts mates to the
		// right. With two mates left and one right, support(2, 4) gives RIGHT.
		int l = 0, r = 0;
		while (l < MAX_RUN && continues(level, pos.relative(left, l + 1), state))
			l++;
		while (r < MAX_RUN && continues(level, pos.relative(left.getOpposite(), r + 1), state))
			r++;
		return state.setValue(SUPPORT, support(l, l + r + 1));
	}

	/**
	 * Reads states from the level as they stand now and skips any position that no longer holds
	 * this block.
	 */
	private void refitRun(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!state.is(this))
			return;
		Direction left = state.getValue(FACING).getCounterClockWise();
		List<BlockPos> run = new ArrayList<>();
		run.add(pos);
		for (Direction d : new Direction[] {left, left.getOpposite()})
			for (int k = 1; k <= MAX_RUN; k++) {
				if (!continues(level, pos.relative(d, k), state))
					break;
				run.add(pos.relative(d, k));
			}
		for (BlockPos at : run) {
			BlockState s = level.getBlockState(at);
			BlockState next = fitted(s, level, at);
			// Block states are canonical, so identity shows whether anything changed. The flags
			// send the change to clients without shape updates to neighbours, which keeps this
			// from cascading through updateShape.
			if (next != s)
				level.setBlock(at, next, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
	}

	/**
	 * Also refits the neighbours' runs, because a stair that changed facing or half may have split
	 * or left the run they belong to.
	 */
	private void refitAround(Level level, BlockPos pos) {
		refitRun(level, pos);
		for (Direction d : Direction.Plane.HORIZONTAL)
			refitRun(level, pos.relative(d));
	}

	@Override @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		return state == null ? null : fitted(state, context.getLevel(), context.getClickedPos());
	}

	@Override protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
			BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		BlockState s = super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbour, random);
		return s.is(this) ? fitted(s, level, pos) : s;
	}

	@Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		// The setBlock calls in refitRun change only SUPPORT, so this test keeps them from
		// starting another refit.
		if (!old.is(this) || old.getValue(FACING) != state.getValue(FACING) || old.getValue(HALF) != state.getValue(HALF))
			refitAround(level, pos);
	}

	/**
	 * The removed position no longer holds this block, so each side's run is refit separately;
	 * refitRun ignores neighbours that are not floating stairs.
	 */
	@Override protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		for (Direction d : Direction.Plane.HORIZONTAL)
			refitRun(level, pos.relative(d));
	}

	@Override public MapCodec<? extends StairBlock> codec() {
		return FLOATING_CODEC;
	}

	/**
	 * With an empty occlusion shape, neighbouring faces that touch this stair are not culled.
	 */
	@Override protected VoxelShape getOcclusionShape(BlockState state) {
		return Shapes.empty();
	}

	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(new Property[] {SUPPORT});
	}
}
