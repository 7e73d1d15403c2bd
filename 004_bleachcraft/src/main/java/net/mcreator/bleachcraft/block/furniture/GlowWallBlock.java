/*
 * A block that stores a vertical colour gradient, where each cell holds a slice index within a
 * span of 32, 48 or 64 blocks. Placement continues a neighbouring wall's slice. Plain use steps
 * one cell's slice. Shift-use flood-fills the connected wall, picks the smallest span that covers
 * its height, and renumbers each cell by its height above the lowest cell.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public final class GlowWallBlock extends Block {
	/** The height, in blocks, the gradient is spread over. */
	public enum Span implements StringRepresentable {
		S32(32),
		S48(48),
		S64(64);

		public final int blocks;

		Span(int blocks) {
			this.blocks = blocks;
		}

		@Override
		public String getSerializedName() {
			return Integer.toString(blocks);
		}

		/**
		 * Picks the smallest span at least as tall as the given height, so 40 gives S48. Any
		 * height over 64 still gets S64, and at() clamps the upper cells.
		 */
		static Span fit(int height) {
			return height <= 32 ? S32 : height <= 48 ? S48 : S64;
		}
	}

	/**
	 * The range 0 to 63 covers the largest span; smaller spans use only the low end, which at()
	 * enforces.
	 */
	public static final IntegerProperty SLICE = IntegerProperty.create("slice", 0, 63);
	public static final EnumProperty<Span> SPAN = EnumProperty.create("span", Span.class);

	public static final MapCodec<GlowWallBlock> CODEC = simpleCodec(GlowWallBlock::new);

	/** Most blocks the shift-use flood fill collects. */
	private static final int MAX_WALL = 32768;

	public GlowWallBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(SLICE, 0).setValue(SPAN, Span.S64));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(SLICE, SPAN);
	}

	/**
	 * Clamps into 0 to span−1 of the state's own span: with span 32, slice 40 becomes 31 and slice
	 * -1 becomes 0.
	 */
	private static BlockState at(BlockState from, int slice) {
		return from.setValue(SLICE, Math.max(0, Math.min(from.getValue(SPAN).blocks - 1, slice)));
	}

	/**
	 * Continue whatever wall this is placed against: one slice up on top of a
	 * wall block, the same state beside one, one slice down beneath one, and the
	 * default state otherwise.
	 */
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState below = level.getBlockState(pos.below());
		// The cell below is checked first, so a block above one wall cell and beside another takes
		// the lower cell's slice plus one.
		if (below.is(this))
			return at(below, below.getValue(SLICE) + 1);
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockState side = level.getBlockState(pos.relative(d));
			if (side.is(this))
				return side;
		}
		BlockState above = level.getBlockState(pos.above());
		if (above.is(this))
			return at(above, above.getValue(SLICE) - 1);
		return defaultBlockState();
	}

	/**
	 * Use steps this block's slice, wrapping at the span; shift-use regrades the
	 * whole connected wall from its lowest block up.
	 */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (level.isClientSide())
			return InteractionResult.SUCCESS;
		if (!player.isSecondaryUseActive()) {
			int span = state.getValue(SPAN).blocks;
			// Wraps around the span: with span 48, slice 47 steps to 0.
			level.setBlock(pos, state.setValue(SLICE, (state.getValue(SLICE) + 1) % span), Block.UPDATE_ALL);
			return InteractionResult.SUCCESS;
		}
		// Shift: the whole of the wall, followed into every face, not just this block's own column.
		HashSet<BlockPos> wall = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		wall.add(pos.immutable());
		queue.add(pos.immutable());
		int minY = pos.getY(), maxY = pos.getY();
		// The limit is checked once per polled cell, and one poll can add up to six cells, so the
		// set may end a few cells past MAX_WALL. The message below treats that as stopped.
		while (!queue.isEmpty() && wall.size() < MAX_WALL) {
			BlockPos p = queue.poll();
			for (Direction d : Direction.values()) {
				BlockPos n = p.relative(d);
				if (wall.contains(n))
					continue;
				if (level.getBlockState(n).is(this)) {
					wall.add(n);
					queue.add(n);
					minY = Math.min(minY, n.getY());
					maxY = Math.max(maxY, n.getY());
				}
			}
		}
		// A wall from y 60 to 99 is 40 tall, so it gets S48 and slices 0 to 39.
		Span span = Span.fit(maxY - minY + 1);
		for (BlockPos p : wall)
			level.setBlock(p, at(defaultBlockState().setValue(SPAN, span), p.getY() - minY), Block.UPDATE_CLIENTS);
		player.sendOverlayMessage(Component.literal("Glow wall: " + wall.size() + " blocks, "
				+ (maxY - minY + 1) + " tall, gradient over " + span.blocks
				+ (wall.size() >= MAX_WALL ? " (stopped at " + MAX_WALL + ")" : "")));
		return InteractionResult.SUCCESS;
	}
}
