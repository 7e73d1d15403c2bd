package net.mcreator.bleachcraft.worldgen.hueco.ruins;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Places a ruin into the chunk generation is feeding through {@code postProcess}. It runs once
 * per chunk under the ruin and writes only inside that chunk.
 *
 * <p>The plan height under every column is computed from the (x, z) alone, so two chunks that
 * both see a column agree on it, and each chunk trims its own ground to the line.
 */
public final class HuecoRuinPiece extends StructurePiece {
	/** How far terrain may deviate from the plan before it is cut to it. */
	static final int GROUND_SLACK = 10;

	private final HuecoRuinKind kind;
	private final int x;
	private final int z;
	private final long seed;
	private final int gx0;
	private final int gz0;
	private final int step;
	private final int n;
	private final int[] grid;

	public HuecoRuinPiece(HuecoRuinKind kind, int x, int z, long seed, int gx0, int gz0, int step, int n, int[] grid) {
		super(BleachWorldgen.HUECO_RUIN_PIECE.get(), 0, box(kind, x, z, grid));
		this.kind = kind;
		this.x = x;
		this.z = z;
		this.seed = seed;
		this.gx0 = gx0;
		this.gz0 = gz0;
		this.step = step;
		this.n = n;
		this.grid = grid;
	}

	public HuecoRuinPiece(CompoundTag tag) {
		super(BleachWorldgen.HUECO_RUIN_PIECE.get(), tag);
		this.kind = HuecoRuinKind.byId(tag.getStringOr("Kind", ""), HuecoRuinKind.BURIED_BOX);
		this.x = tag.getIntOr("X", 0);
		this.z = tag.getIntOr("Z", 0);
		this.seed = tag.getLongOr("Seed", 0L);
		this.gx0 = tag.getIntOr("GX", 0);
		this.gz0 = tag.getIntOr("GZ", 0);
		// Step and n are at least 1, so plan never divides by zero and always has a grid[0] to
		// fall back on.
		this.step = Math.max(1, tag.getIntOr("Step", HuecoRuinStructure.STEP));
		this.n = Math.max(1, tag.getIntOr("N", 1));
		int[] stored = tag.getIntArray("Heights").orElse(new int[0]);
		// The grid is kept only if it holds exactly n*n heights, because plan reads cells up to
		// index (n-1)*n + n-1; otherwise a zeroed grid of that size is used.
		this.grid = stored.length == n * n ? stored : new int[n * n];
	}

	private static BoundingBox box(HuecoRuinKind kind, int x, int z, int[] grid) {
		int lo = Integer.MAX_VALUE;
		int hi = Integer.MIN_VALUE;
		for (int h : grid) {
			lo = Math.min(lo, h);
			hi = Math.max(hi, h);
		}
		// The box spans the lowest plan height minus slack and 8 more, up to the highest plus
		// slack and 34 more. For heights 60..70 that gives y 42..114.
		return new BoundingBox(x - kind.radius, lo - GROUND_SLACK - 8, z - kind.radius, x + kind.radius,
				hi + GROUND_SLACK + 34, z + kind.radius);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putString("Kind", this.kind.getSerializedName());
		tag.putInt("X", this.x);
		tag.putInt("Z", this.z);
		tag.putLong("Seed", this.seed);
		tag.putInt("GX", this.gx0);
		tag.putInt("GZ", this.gz0);
		tag.putInt("Step", this.step);
		tag.putInt("N", this.n);
		tag.putIntArray("Heights", this.grid);
	}

	/**
	 * Plan ground height at a column, from a coarse grid bilinearly interpolated. Pure in
	 * (x, z), so chunks that share an edge compute the same line.
	 */
	int plan(int px, int pz) {
		return plan(this.grid, this.n, this.gx0, this.gz0, this.step, px, pz);
	}

	/** The plan lookup itself, on explicit grid parameters. */
	static int plan(int[] grid, int n, int gx0, int gz0, int step, int px, int pz) {
		// A one-cell grid has no neighbour to interpolate with, so the plan is flat.
		if (n == 1) {
			return grid[0];
		}
		double fx = Math.clamp((double) (px - gx0) / step, 0.0, n - 1);
		double fz = Math.clamp((double) (pz - gz0) / step, 0.0, n - 1);
		// The cell index is capped at n-2 so that i+1 and j+1 stay in the grid. At the far edge fx
		// = n-1, which gives i = n-2 and u = 1, so the last row is read exactly.
		int i = Math.min((int) fx, n - 2);
		int j = Math.min((int) fz, n - 2);
		double u = fx - i;
		double v = fz - j;
		double h00 = grid[i * n + j];
		double h10 = grid[(i + 1) * n + j];
		double h01 = grid[i * n + j + 1];
		double h11 = grid[(i + 1) * n + j + 1];
		// For example, with h00=60, h10=64, h01=60, h11=64, u=0.5 and v=0, this gives 62.
		return (int) Math.round(h00 + (h10 - h00) * u + (h01 - h00) * v + (h00 - h10 - h01 + h11) * u * v);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
			BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
		int cx0 = chunkBB.minX();
		int cz0 = chunkBB.minZ();
		final int w = chunkBB.getXSpan();
		final int d = chunkBB.getZSpan();

		// Real ground, clamped to within GROUND_SLACK of the plan.
		final int[] real = new int[w * d];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < d; j++) {
				int px = cx0 + i;
				int pz = cz0 + j;
				int p = plan(px, pz);
				// The heightmap gives the first free cell, so subtracting 1 gives the surface
				// block. That value is then clamped to the plan ±GROUND_SLACK. A reading of 80
				// over a plan of 64 becomes 79, then 74.
				real[i * d + j] = Math.clamp(level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, px, pz) - 1,
						p - GROUND_SLACK, p + GROUND_SLACK);
			}
		}

		HuecoBuildCanvas.Heights ground = (px, pz) -> {
			int lx = px - cx0;
			int lz = pz - cz0;
			// Outside this chunk the ground falls back to the plan, so the result never depends on
			// what a neighbouring chunk holds.
			if (lx < 0 || lx >= w || lz < 0 || lz >= d) {
				return plan(px, pz);
			}
			return real[lx * d + lz];
		};

		HuecoBuildCanvas canvas = new HuecoBuildCanvas(HuecoRuinPiece.this::plan, ground, this.seed);
		HuecoRuinBuilders.build(this.kind, canvas, this.x, this.z, this.seed);
		write(level, canvas, chunkBB);
	}

	/** Writes the canvas inside the given bounds, then drops blocks left unsupported above cleared cells. */
	static void write(WorldGenLevel level, HuecoBuildCanvas canvas, BoundingBox chunkBB) {
		BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
		LongArrayList cleared = new LongArrayList();
		BlockState air = Blocks.AIR.defaultBlockState();
		canvas.forEach((bx, by, bz, blk) -> {
			// Only cells inside this chunk and within build height are written; the rest belong to
			// other chunks' passes.
			if (!chunkBB.isInside(bx, by, bz) || level.isOutsideBuildHeight(by)) {
				return;
			}
			mp.set(bx, by, bz);
			if (blk == HuecoBuildCanvas.AIR) {
				// Only cells that really change from solid to air are recorded, so the support
				// pass only looks above actual cuts.
				if (!level.getBlockState(mp).isAir()) {
					level.setBlock(mp, air, 2);
					cleared.add(mp.asLong());
				}
				return;
			}
			BlockState st = HuecoRuinPalette.of(blk.id(), blk.state());
			if (st != null) {
				level.setBlock(mp, st, 2);
			}
		});
		// A block resting on a cleared cell that can no longer survive there is removed too.
		for (int i = 0; i < cleared.size(); i++) {
			long c = cleared.getLong(i);
			mp.set(BlockPos.getX(c), BlockPos.getY(c) + 1, BlockPos.getZ(c));
			// The cell above may lie outside this chunk's bounds, and is left alone there.
			if (chunkBB.isInside(mp)) {
				BlockState above = level.getBlockState(mp);
				if (!above.isAir() && !above.canSurvive(level, mp)) {
					level.setBlock(mp, air, 2);
				}
			}
		}
	}
}
