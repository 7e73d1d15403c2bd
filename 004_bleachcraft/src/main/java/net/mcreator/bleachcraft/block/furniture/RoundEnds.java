package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Geometry of the round-ended council table pieces. A round end is a half ellipse with half-axes
 * (a, 7a/6), where a is half the piece's width, in the piece's local frame relative to its root cell.
 * Coordinates are in 1/16 block units.
 */
public final class RoundEnds {

	private RoundEnds() {}

	private record Ellipse(BlockPos root, int turns, double a, double b) {}

	private static @Nullable Ellipse ellipse(BlockGetter level, BlockPos at) {
		BlockState state = level.getBlockState(at);
		if (!(state.getBlock() instanceof FacingFurnitureBlock block)
				|| !block.design().id().startsWith("las_noches_v3_council_table_round_end")) return null;
		Direction facing = state.getValue(FacingFurnitureBlock.FACING);
		// Quarter turns from SOUTH: WEST 1, NORTH 2, EAST 3.
		int turns = switch (facing) {
			case WEST -> 1;
			case NORTH -> 2;
			case EAST -> 3;
			default -> 0;
		};
		int width = block instanceof MultiFurnitureBlock multi ? multi.assembly().width() : 1;
		BlockPos root = block instanceof MultiFurnitureBlock multi ? multi.root(at, facing) : at;
		// A width of 1 gives a=8 and b≈9.33. A width of 3 gives a=24 and b=28. The arc runs from
		// local (2a, 0) to (0, 0) around the centre (a, 0).
		double a = 8.0 * width;
		return new Ellipse(root, turns, a, a * 7.0 / 6.0);
	}

	/** World point to the piece's local frame, relative to its root cell. */
	private static double[] local(Ellipse e, double px, double pz) {
		double x = px - e.root().getX() * 16;
		double z = pz - e.root().getZ() * 16;
		// Each turn maps (x, z) to (z, 16 - x) inside the root cell's 16-unit square.
		for (int i = 0; i < e.turns(); i++) {
			double nx = z;
			z = 16.0 - x;
			x = nx;
		}
		return new double[]{ x, z };
	}

	/** Local vector back to world orientation. */
	private static double[] world(Ellipse e, double x, double z) {
		// This rotates a vector, not a point, so no 16 offset is added. Each step is the inverse
		// of one turn in local.
		for (int i = 0; i < e.turns(); i++) {
			double nx = -z;
			z = x;
			x = nx;
		}
		return new double[]{ x, z };
	}

	/** World direction from the point toward the nearest edge point (reversed inside the ellipse), and the
	 * distance to that point; null if not a round end. The arc is sampled in 96 steps. */
	public static double @Nullable [] aim(BlockGetter level, BlockPos at, double px, double pz) {
		var e = ellipse(level, at);
		if (e == null) return null;
		double[] q = local(e, px, pz);
		double a = e.a(), b = e.b();
		double bestD = Double.MAX_VALUE, bx = 0, bz = 0;
		// Samples 97 arc points, from t=0 to π inclusive.
		for (int i = 0; i <= 96; i++) {
			double t = Math.PI * i / 96.0;
			double x = a + a * Math.cos(t);
			double z = b * Math.sin(t);
			double d = Math.hypot(x - q[0], z - q[1]);
			if (d < bestD) { bestD = d; bx = x; bz = z; }
		}
		// Only points in front of the flat side count as inside.
		boolean inside = q[1] >= 0 && Math.pow((q[0] - a) / a, 2) + Math.pow(q[1] / b, 2) < 1;
		double dx = bx - q[0], dz = bz - q[1];
		// Reversing keeps the result pointing into the table, whether the point is outside or
		// inside. The vector is not normalised.
		if (inside) { dx = -dx; dz = -dz; }
		// On the edge itself, fall back to the direction toward the centre.
		if (Math.hypot(dx, dz) < 1e-6) { dx = a - q[0]; dz = -q[1]; }
		double[] w = world(e, dx, dz);
		return new double[]{ w[0], w[1], bestD };
	}

	/** True for the straight council table pieces. */
	public static boolean straight(BlockGetter level, BlockPos at) {
		Block block = level.getBlockState(at).getBlock();
		String id = block instanceof ConnectedFurnitureBlock c ? c.design().id()
				: block instanceof FacingFurnitureBlock f ? f.design().id() : "";
		return id.equals("las_noches_v3_council_table") || id.equals("las_noches_v3_council_table_center");
	}

	/** True for any round-end piece. */
	public static boolean is(BlockGetter level, BlockPos at) {
		return ellipse(level, at) != null;
	}

	/**
	 * Steps outward from the arc point nearest to (px, pz) and returns the first cell that is not a round end
	 * and that {@code free} accepts; null if not a round end or no such cell is found.
	 */
	public static @Nullable BlockPos tuck(BlockGetter level, BlockPos at, double px, double pz,
			Predicate<BlockPos> free) {
		var e = ellipse(level, at);
		if (e == null) return null;
		double[] q = local(e, px, pz);
		double a = e.a(), b = e.b();
		double bx = a, bz = b, bestD = Double.MAX_VALUE;
		for (int i = 0; i <= 96; i++) {
			double t = Math.PI * i / 96.0;
			double x = a + a * Math.cos(t);
			double z = b * Math.sin(t);
			double d = Math.hypot(x - q[0], z - q[1]);
			if (d < bestD) { bestD = d; bx = x; bz = z; }
		}
		// Direction from the ellipse centre out through the nearest arc point.
		double ox = bx - a, oz = bz;
		double n = Math.hypot(ox, oz);
		if (n < 1e-6) { ox = 0; oz = 1; n = 1; }
		ox /= n; oz /= n;
		// Tries up to 3 blocks outward in quarter-block steps.
		for (double step = 4.0; step <= 48.0; step += 4.0) {
			double x = bx + ox * step, z = bz + oz * step;
			// This is the inverse of the point mapping in local.
			for (int i = 0; i < e.turns(); i++) { double nx = 16.0 - z; z = x; x = nx; }
			// floor before floorDiv keeps negative coordinates in the right cell. The Y of at is
			// kept.
			var cell = new BlockPos(Math.floorDiv((int) Math.floor(e.root().getX() * 16 + x), 16),
					at.getY(), Math.floorDiv((int) Math.floor(e.root().getZ() * 16 + z), 16));
			if (ellipse(level, cell) == null && free.test(cell)) return cell;
		}
		return null;
	}

	/** Approximate inward distance from (px, pz) to the table edge; NaN if not a round end. */
	public static double margin(BlockGetter level, BlockPos at, double px, double pz) {
		var e = ellipse(level, at);
		if (e == null) return Double.NaN;
		double[] q = local(e, px, pz);
		double a = e.a(), b = e.b();
		if (q[1] < 0) return q[1]; // behind the flat side of the half ellipse
		// Normalised radius: 0 at the centre and 1 on the arc.
		double r = Math.sqrt(Math.pow((q[0] - a) / a, 2) + Math.pow(q[1] / b, 2));
		double edge = (1 - r) * Math.min(a, b); // rough inward distance to the arc
		// With a=8 and b≈9.33, point (8, 4) gives r≈0.43 and about 4.57. The flat side caps the
		// result at q[1] + 16.
		return Math.min(edge, q[1] + 16);
	}
}
