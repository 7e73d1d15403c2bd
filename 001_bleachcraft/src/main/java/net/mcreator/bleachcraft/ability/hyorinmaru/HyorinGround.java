package net.mcreator.bleachcraft.ability.hyorinmaru;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds the surface height of the column under a position. Measures up first
 * (a rise of a few blocks) and only then drops to find the surface beneath.
 */
public final class HyorinGround {
	public static final int RISE = 4; // blocks it looks upward first
	public static final int DROP = 32; // blocks it looks down when nothing is at the feet

	private HyorinGround() {
	}

	/**
	 * The surface height of the column at {@code x}, {@code z}. If something stands
	 * at the feet it climbs up to {@link #RISE} blocks and takes the top of the last
	 * standing block; otherwise it scans down up to {@link #DROP} blocks. Heights are
	 * measured at the top of the collision shape or fluid, not the full block.
	 */
	public static double height(BlockGetter level, double x, double feetY, double z) {
		// The 0.01 nudge lets feet that sit just under a block boundary through rounding count as
		// the block above. For example, 63.995 becomes 64.005 and floors to 64.
		int y0 = Mth.floor(feetY + 0.01D);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), y0, Mth.floor(z));

		if (stands(level, pos)) {
			// Climb - step up only while the block above also stands.
			int y = y0;
			// This rises at most RISE blocks and stops at the first gap. The result is therefore
			// never above y0 + RISE plus that block's top.
			while (y < y0 + RISE && stands(level, pos.setY(y + 1)))
				y++;

			// pos must be reset here, because the last check in the loop may have left it at y +
			// 1, the block that failed.
			return y + top(level, pos.setY(y));
		}

		// Feet in open space: drop to the surface.
		for (int y = y0 - 1; y >= y0 - DROP; y--) {
			// stands has just moved pos to y, so the following top call reads the same block.
			if (stands(level, pos.setY(y)))
				return y + top(level, pos);
		}
		// No ground within reach - report the lowest scanned height.
		return feetY - DROP;
	}

	/** Has a collision shape, or holds a fluid. */
	private static boolean stands(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Fluids count as ground too, so a water or lava surface stops the scan like a solid
		// block.
		return !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty();
	}

	/** Local height of a block's surface - its highest collision edge, or a fluid. */
	private static double top(BlockGetter level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		VoxelShape shape = state.getCollisionShape(level, pos);
		// The larger of the shape top and the fluid height wins. For a waterlogged bottom slab,
		// the fluid height beats the slab's 0.5.
		double solid = shape.isEmpty() ? 0.0D : shape.max(Direction.Axis.Y);
		double fluid = state.getFluidState().isEmpty() ? 0.0D : state.getFluidState().getHeight(level, pos);
		return Math.max(solid, fluid);
	}
}
