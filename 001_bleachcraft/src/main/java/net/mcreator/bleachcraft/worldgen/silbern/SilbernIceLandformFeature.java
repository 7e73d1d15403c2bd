/*
 * Places ice spires, glacier sheets and scattered snow layers into one chunk of the Silbern
 * dimension while the world generates. place builds a height lookup and a biome-to-profile lookup.
 * It then gathers the ice plans of the grid cells near the chunk through the shared generation
 * cache and rasterizes them into per-column data. Last, it writes glacier columns on top of the
 * surface and then spire blocks, column by column. Every write goes through emit, which only swaps
 * out air, snow, ice or tree-replaceable blocks, so the result reports whether any block really
 * changed.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class SilbernIceLandformFeature extends Feature<NoneFeatureConfiguration> {
	public SilbernIceLandformFeature() {
		super(NoneFeatureConfiguration.CODEC);
	}

	@Override
	public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.level();
		ServerLevel server = level.getLevel();
		// Outside the Silbern dimension the feature does nothing.
		if (!server.dimension().equals(BleachDimensions.SILBERN))
			return false;
		ChunkGenerator generator = context.chunkGenerator();
		// A noise-based generator is required because the base height sampler is built from it.
		if (!(generator instanceof NoiseBasedChunkGenerator noiseGenerator))
			return false;
		RandomState randomState = server.getChunkSource().randomState();
		SilbernBaseHeightSampler heights = new SilbernBaseHeightSampler(noiseGenerator, level, randomState);
		SilbernIceLandformPlan.Terrain terrain = new SilbernIceLandformPlan.Terrain() {
			@Override
			public int firstAir(int x, int z) {
				return heights.firstAir(x, z);
			}

			@Override
			public SilbernIceLandformPlan.Profile profile(int x, int y, int z) {
				// Noise biomes are stored at quarter resolution, so block coordinates are shifted
				// right by 2; a biome without a key counts as NONE.
				return generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, randomState.sampler()).unwrapKey()
						.map(biome -> profileFor(biome.identifier().toString())).orElse(SilbernIceLandformPlan.Profile.NONE);
			}
		};
		// The origin lies inside the chunk being decorated, so shifting by 4 gives its chunk
		// coordinates.
		int chunkX = context.origin().getX() >> 4;
		int chunkZ = context.origin().getZ() >> 4;
		SilbernGenerationCache cache = SilbernGenerationCache.forState(randomState, generator.getBiomeSource());
		// Each nearby cell's plan is looked up in the cache under a key of seed, cell and build
		// height, and forCell is supplied to build it, so neighbouring chunks reuse the same cell
		// layout.
		SilbernIceLandformPlan.Plan plan = SilbernIceLandformPlan.forChunk(chunkX, chunkZ, (cellX, cellZ) -> {
			SilbernGenerationCache.Anchor key = new SilbernGenerationCache.Anchor(server.getSeed(), cellX, cellZ, level.getMinY(), level.getMaxY());
			return cache.plan(key, () -> SilbernIceLandformPlan.forCell(key.seed(), cellX, cellZ, terrain, key.minY(), key.maxY()));
		});
		// Skipping here avoids building the raster and preparing heights for chunks with no ice.
		if (plan.spires().isEmpty() && plan.glaciers().isEmpty())
			return false;
		SilbernIceRaster raster = new SilbernIceRaster(plan, chunkX, chunkZ);
		// The sampler is prepared with the raster's occupancy test before any firstAir call in the
		// loop below.
		heights.prepareChunk(chunkX, chunkZ, raster::occupied);
		boolean changed = false;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Nothing is placed above this line, which keeps the same clearance below the build limit
		// that the planner uses.
		int ceiling = level.getMaxY() - SilbernIceLandformPlan.CEILING_CLEARANCE;
		for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
			for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
				// Local x selects a row of 16 and local z the entry within it; for example local
				// (3, 5) gives 3 * 16 + 5 = 53, in the range 0 to 255.
				int column = (x - chunkX * 16) * 16 + z - chunkZ * 16;
				if (!raster.occupied(column))
					continue;
				int ground = terrain.firstAir(x, z);
				// Columns whose surface is below 63 or already above the ceiling get no ice at
				// all.
				if (ground < 63 || ground > ceiling)
					continue;
				int glacierHeight = raster.glacierHeight(column);
				// A glacier column is placed only if its whole height fits under the ceiling;
				// otherwise it is left out entirely rather than cut off.
				if (ground + glacierHeight - 1 <= ceiling) {
					for (int y = ground; y < ground + glacierHeight; y++) {
						pos.set(x, y, z);
						changed |= emit(context, pos, material(server.getSeed(), x, y, z));
					}
					// A snow layer tops about 1 in 32 glacier columns, chosen by the low 5 bits of
					// a hash of seed and column, and only if that block still lies under the
					// ceiling.
					if (glacierHeight > 0 && ground + glacierHeight <= ceiling
							&& (SilbernIceLandformPlan.mix(server.getSeed() ^ x * 73428767L ^ z * 912931L) & 31L) == 0L) {
						pos.set(x, ground + glacierHeight, z);
						changed |= emit(context, pos, Blocks.SNOW.defaultBlockState());
					}
				}
				for (SilbernIceRaster.SpireColumns shape : raster.spires()) {
					SilbernIceLandformPlan.Spire spire = shape.spire();
					// For each spire crossing this chunk, nextY is asked for the next y at or
					// after the given one, starting from the surface, and blocks are placed while
					// it stays at or below the spire's top.
					for (int y = shape.nextY(column, ground); y <= spire.topY(); y = shape.nextY(column, y + 1)) {
						pos.set(x, y, z);
						changed |= emit(context, pos, material(spire.salt(), x, y, z));
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Maps a full biome id to its ice profile; any other id, including vanilla biomes, yields
	 * NONE.
	 */
	public static SilbernIceLandformPlan.Profile profileFor(String id) {
		return switch (id) {
			case "bleachcraft:silbern/ice_spikes" -> SilbernIceLandformPlan.Profile.ORDINARY_SPIKES;
			case "bleachcraft:silbern/giant_ice_spikes" -> SilbernIceLandformPlan.Profile.GIANT_SPIRES;
			case "bleachcraft:silbern/glacier_fields" -> SilbernIceLandformPlan.Profile.GLACIER_FIELDS;
			case "bleachcraft:silbern/glacial_valleys" -> SilbernIceLandformPlan.Profile.GLACIAL_VALLEYS;
			case "bleachcraft:silbern/frozen_peaks" -> SilbernIceLandformPlan.Profile.CRYSTALLINE_PEAKS;
			default -> SilbernIceLandformPlan.Profile.NONE;
		};
	}

	/**
	 * Diagonal bands five blocks wide, stretched threefold in height, are hashed with the salt,
	 * and about one band in four (low two bits zero) becomes blue ice; glaciers pass the world
	 * seed while each spire passes its own salt, so their banding differs.
	 */
	private static BlockState material(long salt, int x, int y, int z) {
		long band = SilbernIceLandformPlan.mix(salt ^ Math.floorDiv(x + z + y / 3, 5));
		return (band & 3L) == 0L ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
	}

	/**
	 * Never replaces logs, leaves or any block with fluid in it (waterlogged blocks included), and
	 * otherwise replaces only air, snow, both ices or tree-replaceable blocks; writing an
	 * identical state is skipped so the returned flag counts real edits only.
	 */
	private boolean emit(FeaturePlaceContext<NoneFeatureConfiguration> context, BlockPos pos, BlockState replacement) {
		WorldGenLevel level = context.level();
		BlockState current = level.getBlockState(pos);
		if (current.is(BlockTags.LOGS) || current.is(BlockTags.LEAVES) || !current.getFluidState().isEmpty())
			return false;
		if (!(current.isAir() || current.is(Blocks.SNOW) || current.is(Blocks.PACKED_ICE) || current.is(Blocks.BLUE_ICE) || current.is(BlockTags.REPLACEABLE_BY_TREES)))
			return false;
		if (current.equals(replacement))
			return false;
		setBlock(level, pos, replacement);
		return true;
	}
}
