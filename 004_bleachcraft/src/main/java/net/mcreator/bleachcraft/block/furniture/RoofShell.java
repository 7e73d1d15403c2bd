package net.mcreator.bleachcraft.block.furniture;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** The corner-tile roof shell. */
final class RoofShell {

	static final double BAND_LO = 11d / 16;
	static final double BAND_HI = 13d / 16;

	private RoofShell() {}

	/**
	 * Whether the tile folds along NW-SE: toward the lower diagonal when concave,
	 * otherwise the diagonal whose average is nearer the centre.
	 */
	static boolean foldNwSe(int[] rel, double cen, boolean concave) {
		// rel holds NW, NE, SE, SW, so a averages the NW-SE diagonal and b the NE-SW one.
		double a = (rel[0] + rel[2]) / 2.0, b = (rel[1] + rel[3]) / 2.0;
		if (concave && a != b) return a < b;
		// On a tie, NW-SE wins.
		return Math.abs(a - cen) <= Math.abs(b - cen);
	}

	/**
	 * Hypotenuse computed with fma-exact products and sums, so the result does
	 * not depend on the JVM's {@code Math.hypot}.
	 */
	static double hypot(double a, double b) {
		// ep is the exact rounding error of a * a, and eq that of b * b.
		double p = a * a, ep = Math.fma(a, a, -p);
		double q = b * b, eq = Math.fma(b, b, -q);
		// bb and es recover the exact rounding error of p + q.
		double s = p + q, bb = s - p;
		double es = (p - (s - bb)) + (q - bb);
		double lo = es + ep + eq;
		double hi = s + lo, r = Math.sqrt(hi);
		lo -= hi - s;
		// Returning here keeps the correction step below from dividing by zero.
		if (r == 0) return 0;
		// One Newton step on the exact residual corrects the rounded square root.
		double e = Math.fma(-r, r, hi) + lo;
		return r + e / (2 * r);
	}

	/**
	 * Whether a tile at height {@code h} in layer {@code b} belongs to a band,
	 * bands lying every {@code every} half-blocks above the eave.
	 */
	static boolean bandCell(double h, int b, double eave, int every) {
		if (every <= 0 || h < b || h > b + BAND_HI + 0.5) return false;
		// k is the nearest band index, and k - 1 to k + 1 are checked to absorb rounding. Since kk
		// >= 1, the eave itself is never a band. With eave 2 and every 4, the first band is layer
		// 4.
		int k = (int) Math.ceil((b - eave) * 2.0 / every - 1e-9);
		for (int kk = k - 1; kk <= k + 1; kk++)
			if (kk >= 1 && Math.floor(eave + kk * every / 2.0 + 1e-9) == b) return true;
		return false;
	}

	/**
	 * Turns one cell's corner heights (in half-blocks) into a roof tile, records
	 * it and any fill taken from the block below. @return the placed cell.
	 */
	static BlockPos lay(BlockGetter world, int x, int z, int[] k, double centre, Block shell, @Nullable Block band,
						int bandEvery, double eave, boolean concave, Set<BlockPos> drums, @Nullable BlockState fill,
						Map<BlockPos, BlockState> tiles, Map<BlockPos, BlockState> fills) {
		int low = Math.min(Math.min(k[0], k[1]), Math.min(k[2], k[3]));
		int b = Math.floorDiv(low, 2);
		// The lowest corner picks the layer: low = 5 gives b = 2, lift true and base 5. Corners
		// more than one block above base are capped at 2.
		boolean lift = Math.floorMod(low, 2) == 1;
		int base = 2 * b + (lift ? 1 : 0);
		int[] rel = new int[4];
		for (int q = 0; q < 4; q++) rel[q] = Math.min(2, Math.max(0, k[q] - base));
		boolean nwse = foldNwSe(rel, 2.0 * centre - base, concave);
		// Height in blocks of the fold diagonal: base 5 with corners 0 and 2 gives (5 + 1) / 2 =
		// 3.
		double drawn = (base + (nwse ? rel[0] + rel[2] : rel[1] + rel[3]) / 2.0) / 2;
		Block block = band != null && bandCell(drawn, b, eave, bandEvery) ? band : shell;
		BlockPos pos = new BlockPos(x, b, z), below = pos.below();
		// The block below is borrowed as fill only when none was given and that cell is not a
		// drum.
		if (fill == null && !drums.contains(below)) {
			BlockState under = world.getBlockState(below);
			if (RoofTileBlock.fillable(under, world, below)) fill = under;
		}
		tiles.put(pos, block.defaultBlockState()
				.setValue(RoofTileBlock.NW, rel[0]).setValue(RoofTileBlock.NE, rel[1])
				.setValue(RoofTileBlock.SE, rel[2]).setValue(RoofTileBlock.SW, rel[3])
				.setValue(RoofTileBlock.SPLIT, nwse ? RoofTileBlock.Fold.NW_SE : RoofTileBlock.Fold.NE_SW)
				.setValue(RoofTileBlock.LIFT, lift)
				.setValue(RoofTileBlock.CUSTOM, fill != null));
		if (fill != null) fills.put(pos, fill);
		return pos;
	}

	/**
	 * The shell tile and its band tile (null when there is no band).
	 */
	static Block[] blocks(String family, @Nullable String band, int every) {
		Block shell = RoofPlan.roofBlock("tile", family);
		Block bandTile = band == null || every <= 0 ? null : RoofPlan.roofBlock("tile", band);
		// The shell and any band must both be roof tiles; otherwise this throws.
		if (shell instanceof RoofTileBlock && (bandTile == null || bandTile instanceof RoofTileBlock))
			return new Block[]{shell, bandTile};
		throw new IllegalArgumentException("No roof colour " + family);
	}

	/**
	 * A drum's block and the full stone used for whole cells.
	 */
	record Drum(BlockState block, BlockState full) {

		/** The cut stone for a cell; chamfer walls shape it, other blocks leave tips empty. */
		@Nullable BlockState cut(ChamferRing.Cell c) {
			if (block.getBlock() instanceof WallChamferBlock chamfer) return chamfer.state(c);
			return c.tip() ? null : block;
		}

		@Nullable BlockState state(ChamferRing.Cell c) { return c.full() ? full : cut(c); }
	}

	/**
	 * The full stone paired with a chamfer wall, as a double slab where it has a
	 * {@code type} property; the chamfer itself when it has no pair.
	 */
	static BlockState chamferFull(Block chamfer) {
		String stone = switch (BuiltInRegistries.BLOCK.getKey(chamfer).getPath()) {
			case "las_noches_wall_chamfer" -> "las_noches_white";
			case "las_noches_wall_chamfer_night" -> "las_noches_night_stone_slab";
			default -> null;
		};
		if (stone == null) return chamfer.defaultBlockState();
		Identifier key = FurnitureBlockFactory.id(stone);
		if (!BuiltInRegistries.BLOCK.containsKey(key))
			throw new IllegalStateException("The drum's stone " + key + " is not installed");
		BlockState state = BuiltInRegistries.BLOCK.getValue(key).defaultBlockState();
		for (Property<?> p : state.getProperties())
			if (p.getName().equals("type")) state = withValue(state, p, "double");
		return state;
	}

	private static <T extends Comparable<T>> BlockState withValue(BlockState s, Property<T> p, String v) {
		return p.getValue(v).map(t -> s.setValue(p, t)).orElse(s);
	}

	static Drum drum(BlockState block, @Nullable BlockState full) {
		// A given full stone wins; otherwise a chamfer wall gets its paired stone, and any other
		// block stands for itself.
		return new Drum(block, full != null ? full : block.getBlock() instanceof WallChamferBlock
				? chamferFull(block.getBlock()) : block);
	}

	/**
	 * The chamfer cells within radius {@code t}: the disc radius shrinks until
	 * the farthest cell corner lies within {@code t}, for at most six tries.
	 * @return cells keyed by packed dx/dz.
	 */
	static Map<Long, ChamferRing.Cell> within(double t, boolean cxHalf, boolean czHalf) {
		int ox = cxHalf ? 8 : 0, oz = czHalf ? 8 : 0;
		double r = t;
		Map<Long, ChamferRing.Cell> d = null;
		for (int i = 0; i < 6; i++) {
			d = ChamferRing.disc(r, r, cxHalf, czHalf);
			double far = 0;
			for (ChamferRing.Cell c : d.values())
				for (int[] p : ChamferRing.poly(c))
					far = Math.max(far, hypot(c.dx() * 16 + p[0] - ox, c.dz() * 16 + p[1] - oz));
			far /= 16;
			// The disc is shrunk by its overshoot, but never below one pixel. After six tries the
			// last disc is returned even if it still overshoots; it is never null.
			if (far <= t + 1e-9 || r <= 0.0625) break;
			r = Math.max(0.0625, r - (far - t));
		}
		return d;
	}
}
