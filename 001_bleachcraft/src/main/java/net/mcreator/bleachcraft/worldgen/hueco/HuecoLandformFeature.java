/*
 * Turns the planned Hueco Mundo landforms that reach one chunk into blocks. `place` checks the
 * dimension and density, then gets the formations for the origin chunk from a shared cache. It
 * rasterizes them into a `HuecoLandformRaster` and walks each occupied voxel from bottom to top,
 * writing a palette block when the layout allows it and the existing block may be replaced.
 * `terrain` builds the callbacks the planner uses, and its base-column probes are cached. When the
 * profiling property is on, static counters total the calls, time and work across every placement.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.neoforge.common.Tags;

/**
 * Renders the primitives of each HuecoLandformPlan formation touching a chunk as real blocks
 * in Hueco Mundo, replacing only terrain-like blocks.
 */
public final class HuecoLandformFeature extends Feature<NoneFeatureConfiguration> {
	/**
	 * Totals since class load: the three nanosecond fields time planning, rasterizing and writing,
	 * and `calls` counts placements that got past the density check, including ones that found no
	 * formations.
	 */
	public record Profile(long calls, long planNanos, long rasterNanos, long writeNanos, long baseColumnProbes,
			long candidateVoxels, long blockWrites) {
	}

	/**
	 * Read once at class load, so toggling the system property later has no effect; when false, no
	 * counter is touched and `profile()` reports zeros.
	 */
	private static final boolean PROFILE = Boolean.getBoolean("bleachcraft.hueco.profileLandforms");
	/**
	 * `LongAdder` lets concurrent placements add to the totals without losing counts.
	 */
	private static final LongAdder CALLS = new LongAdder();
	private static final LongAdder PLAN_NANOS = new LongAdder();
	private static final LongAdder RASTER_NANOS = new LongAdder();
	private static final LongAdder WRITE_NANOS = new LongAdder();
	private static final LongAdder PROBES = new LongAdder();
	private static final LongAdder CANDIDATES = new LongAdder();
	private static final LongAdder WRITES = new LongAdder();

	/**
	 * Each `sum()` is read separately, so the fields are not one atomic snapshot while placements
	 * are still running.
	 */
	public static Profile profile() {
		return new Profile(CALLS.sum(), PLAN_NANOS.sum(), RASTER_NANOS.sum(), WRITE_NANOS.sum(), PROBES.sum(),
				CANDIDATES.sum(), WRITES.sum());
	}

	public HuecoLandformFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel world = context.level();
		ServerLevel level = world.getLevel();
		if (!level.dimension().equals(BleachDimensions.HUECO_MUNDO))
			return false;
		var random = level.getChunkSource().randomState();
		HuecoDensity density = HuecoDensity.from(random);
		// No placement is possible without a density for this random state.
		if (density == null)
			return false;
		var generator = context.chunkGenerator();
		HuecoLandformCache cache = HuecoLandformCache.forState(random, generator.getBiomeSource());
		long started = PROFILE ? System.nanoTime() : 0L;
		HuecoLandformPlan.Terrain terrain = terrain(level);
		// The arithmetic shift floors for negative coordinates: block x -1 gives chunk -1, not 0.
		int originChunkX = context.origin().getX() >> 4, originChunkZ = context.origin().getZ() >> 4;
		long seed = density.layoutSeed();
		// Each planning cell is memoized in the cache, so neighbouring chunks that share a cell
		// reuse one plan instead of recomputing it.
		List<HuecoLandformPlan.Formation> formations = HuecoLandformPlan.forChunk(originChunkX, originChunkZ,
				(layer, cellX, cellZ) -> cache.plan(new HuecoLandformCache.Cell(layer, cellX, cellZ),
						() -> HuecoLandformPlan.forCell(seed, layer, cellX, cellZ, terrain)));
		long afterPlan = PROFILE ? System.nanoTime() : 0L;
		if (formations.isEmpty()) {
			if (PROFILE) {
				CALLS.increment();
				PLAN_NANOS.add(afterPlan - started);
			}
			return false;
		}
		HuecoLandformRaster raster = new HuecoLandformRaster(formations, originChunkX, originChunkZ);
		long afterRaster = PROFILE ? System.nanoTime() : 0L;
		// Only columns with at least one occupied voxel need their layout column.
		HuecoLayout.Column[] columns = new HuecoLayout.Column[256];
		int minX = originChunkX * 16, minZ = originChunkZ * 16;
		for (int column = 0; column < 256; column++)
			if (raster.occupied(column))
				columns[column] = density.column(minX + (column >> 4), minZ + (column & 15));
		BlockState[] palette = materials();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int written = 0;
		for (int column = 0; column < 256; column++) {
			HuecoLayout.Column layout = columns[column];
			if (layout == null)
				continue;
			int x = minX + (column >> 4), z = minZ + (column & 15);
			// `nextY` returns `Integer.MAX_VALUE` once the column has no further voxel, which ends
			// the loop through the `<= 311` test.
			for (int y = raster.nextY(column, -40); y <= 311; y = raster.nextY(column, y + 1)) {
				if (layout.blocksDecoration(y))
					continue;
				// The palette is indexed by material ordinal, so `materials()` must list its
				// states in enum order. `nextY` only yields set voxels, so the material here is
				// not null.
				BlockState state = palette[raster.material(column, y).ordinal()];
				cursor.set(x, y, z);
				BlockState existing = world.getBlockState(cursor);
				// A write is skipped when it would change nothing, so `written` counts only real
				// changes.
				if (!replaceable(existing, state) || existing.equals(state))
					continue;
				setBlock(world, cursor, state);
				written++;
			}
		}
		if (PROFILE) {
			CALLS.increment();
			PLAN_NANOS.add(afterPlan - started);
			RASTER_NANOS.add(afterRaster - afterPlan);
			WRITE_NANOS.add(System.nanoTime() - afterRaster);
			CANDIDATES.add(raster.candidateVoxels());
			WRITES.add(written);
		}
		// Reports success only if at least one block actually changed.
		return written > 0;
	}

	/**
	 * Terrain queries used by landform planning: surface, layout columns and routes come from
	 * HuecoDensity; ground and cave probes read the generator's base column and are cached.
	 */
	public static HuecoLandformPlan.Terrain terrain(ServerLevel level) {
		var random = level.getChunkSource().randomState();
		// Unlike `place`, which returns false, this throws when the level has no Hueco density.
		HuecoDensity density = Objects.requireNonNull(HuecoDensity.from(random));
		var generator = level.getChunkSource().getGenerator();
		HuecoLandformCache cache = HuecoLandformCache.forState(random, generator.getBiomeSource());
		return new HuecoLandformPlan.Terrain() {
			@Override
			public int surface(int x, int z) {
				return density.surfaceAt(x, z);
			}

			@Override
			public HuecoLayout.Column column(int x, int z) {
				return density.column(x, z);
			}

			@Override
			public boolean reserved(int x, int z, double clearance) {
				return density.nearRoute(x, z, clearance);
			}

			@Override
			public String biome(int x, int y, int z) {
				// Noise biomes are sampled in 4-block cells, hence the >> 2. An unkeyed holder
				// yields "".
				var holder = generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler());
				return holder.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
			}

			@Override
			public HuecoLandformPlan.Ground ground(int x, int z) {
				// Scans down from the build top to the first non-air block (`top`), then down to
				// the lowest block of that solid run (`bottom`). With solid 60..70 and air above,
				// the result is (70, 60). An all-air column gives (-41, -41).
				return cache.ground(x, z, () -> {
					if (PROFILE)
						PROBES.increment();
					NoiseColumn column = generator.getBaseColumn(x, z, level, random);
					int top = level.getMaxY();
					while (top >= -40 && column.getBlock(top).isAir())
						top--;
					int bottom = top;
					while (bottom > -40 && !column.getBlock(bottom - 1).isAir())
						bottom--;
					return new HuecoLandformPlan.Ground(top, bottom);
				});
			}

			@Override
			public HuecoLandformPlan.Cave cave(int x, int z) {
				// Scans up from -40 to min(200, surface - 8) for air gaps, where `floor` is the
				// solid block just below a gap and `y` is the first solid block above it. It keeps
				// the tallest gap of at least 16 whose midpoint biome is dripstone caverns. For
				// floor 10 and ceiling 30, the height is 20 and the midpoint is 20. A gap still
				// open at `maximum` is never closed, so it is ignored.
				return cache.cave(x, z, () -> {
					if (PROFILE)
						PROBES.increment();
					NoiseColumn column = generator.getBaseColumn(x, z, level, random);
					HuecoLandformPlan.Cave best = null;
					int floor = Integer.MIN_VALUE, maximum = Math.min(200, surface(x, z) - 8);
					for (int y = -40; y <= maximum; y++) {
						BlockState state = column.getBlock(y);
						if (state.isAir()) {
							if (floor == Integer.MIN_VALUE)
								floor = y - 1;
							continue;
						}
						if (floor != Integer.MIN_VALUE) {
							if (y - floor >= 16 && biome(x, (floor + y) / 2, z).equals("dripstone_caverns")
									&& (best == null || y - floor > best.height())) {
								best = new HuecoLandformPlan.Cave(floor, y);
							}
							floor = Integer.MIN_VALUE;
						}
					}
					return Optional.ofNullable(best);
				});
			}
		};
	}

	/**
	 * Fluids and leaves are never replaced. A log is replaced only by the same block. Anything
	 * else must be air, tree-replaceable, base stone, dirt, ore, or one of the listed sand,
	 * quartz, red and white geology blocks.
	 */
	private static boolean replaceable(BlockState existing, BlockState plan) {
		if (!existing.getFluidState().isEmpty() || existing.is(BlockTags.LEAVES))
			return false;
		if (existing.is(BlockTags.LOGS) && !existing.is(plan.getBlock()))
			return false;
		return existing.isAir() || existing.is(BlockTags.REPLACEABLE_BY_TREES)
				|| existing.is(BlockTags.BASE_STONE_OVERWORLD) || existing.is(BlockTags.DIRT) || existing.is(Tags.Blocks.ORES)
				|| existing.is(Blocks.GRAVEL) || existing.is(Blocks.CALCITE) || existing.is(Blocks.BONE_BLOCK)
				|| existing.is(Blocks.CONCRETE.pick(DyeColor.RED))
				|| existing.is(Blocks.DYED_TERRACOTTA.pick(DyeColor.RED)) || existing.is(BleachBlocks.WHITE_SAND.get())
				|| existing.is(BleachBlocks.WHITE_SANDSTONE.get()) || existing.is(BleachBlocks.WEATHERED_QUARTZ.get())
				|| existing.is(HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get()) || HuecoGeologyBlocks.isWhiteGeology(existing);
	}

	/**
	 * The order must match `HuecoLandformPlan.Material` ordinals: wood on Y, X and Z axes, bone on
	 * Y, X and Z, then the single-state materials. A new array is built on each call.
	 */
	private static BlockState[] materials() {
		BlockState wood = Blocks.STRIPPED_PALE_OAK_WOOD.defaultBlockState();
		BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();
		return new BlockState[]{
				wood.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y),
				wood.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
				wood.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z),
				bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y),
				bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X),
				bone.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z),
				HuecoGeologyBlocks.WHITE_STONE.get().defaultBlockState(),
				HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get().defaultBlockState(),
				BleachBlocks.WEATHERED_QUARTZ.get().defaultBlockState(),
				Blocks.CONCRETE.pick(DyeColor.RED).defaultBlockState(),
				Blocks.DYED_TERRACOTTA.pick(DyeColor.RED).defaultBlockState()};
	}
}
