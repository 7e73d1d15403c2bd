package net.mcreator.bleachcraft.block.furniture;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Declares which cells a block occupies when placed, each with its own state.
 */
public interface PlacementFootprint {
	/**
	 * One occupied cell and the state to set there.
	 */
	record Cell(BlockPos pos, BlockState state) {
	}

	/**
	 * The cells the piece occupies when placed at {@code context.getClickedPos()},
	 * given the resolved state at that origin.
	 */
	List<Cell> footprint(BlockPlaceContext context, BlockState state);

	/**
	 * A state to show when placement is blocked; null by default.
	 */
	default @Nullable BlockState blockedState(BlockPlaceContext context) {
		// Null means no special state is shown.
		return null;
	}

	/**
	 * Whether placing this block shows a hologram preview.
	 */
	static boolean hasHologram(Block block) {
		// Besides implementers, these block types also get a preview, whether or not they
		// implement this interface.
		return block instanceof PlacementFootprint
				|| block instanceof MultiFurnitureBlock
				|| block instanceof TwinFurnitureBlock
				|| block instanceof SlidingDoorBlock
				|| block instanceof TallDoorBlock
				|| block instanceof RailingBlock
				|| block instanceof RoofRidgeBlock
				|| block instanceof SlidingGateBlock;
	}
}
