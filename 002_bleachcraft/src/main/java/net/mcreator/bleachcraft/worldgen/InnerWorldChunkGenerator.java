/*
 * Generates a void dimension where blocks appear only on themed islands looked up through
 * InnerWorldThemeCatalog. fillFromNoise and getBaseColumn both convert a world column to
 * theme-local coordinates and feed it to ArenaPlans: the theme's arena plan, or the boundary when
 * the theme has none. ArenaPlans hands back each y and block state through a callback.
 * fillFromNoise writes those states into the chunk and its two worldgen heightmaps, while
 * getBaseColumn writes them into a detached array that getBaseHeight scans. Carvers, surface
 * building, debug info and mob spawning do nothing.
 */
package net.mcreator.bleachcraft.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * A generator for empty space with themed islands, each island's columns written from the
 * {@link InnerWorldThemeCatalog}'s arena plan or, without an arena, its boundary. It stores only the
 * seed and the theme id, and places no carvers, surface rules, decor or mobs.
 */
public final class InnerWorldChunkGenerator extends ChunkGenerator {
	private static final long DEFAULT_SEED = 10001000L;

	/**
	 * biome_source is required, while seed and theme fall back to DEFAULT_SEED and "islands" when
	 * absent; theme is stored as profileId.
	 */
	public static final MapCodec<InnerWorldChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
			.group(
					BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource),
					Codec.LONG.optionalFieldOf("seed", DEFAULT_SEED).forGetter(generator -> generator.seed),
					Codec.STRING.optionalFieldOf("theme", "islands").forGetter(generator -> generator.profileId)
			)
			.apply(instance, instance.stable(InnerWorldChunkGenerator::new)));

	/**
	 * Reported as the generation depth, so with getMinY of 0 the generator covers y 0 to 255.
	 */
	private static final int COLUMN_HEIGHT = 256;

	private static final BlockState AIR = Blocks.AIR.defaultBlockState();

	private final long seed;
	private final String profileId;

	public InnerWorldChunkGenerator(BiomeSource biomeSource, long seed, String profileId) {
		super(biomeSource);
		this.seed = seed;
		// A null or blank theme id gets the same "islands" default as the codec.
		this.profileId = profileId == null || profileId.trim().isEmpty() ? "islands" : profileId;
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	@Override
	public void applyCarvers(
			WorldGenRegion level,
			long seed,
			RandomState randomState,
			BiomeManager biomeManager,
			StructureManager structureManager,
			ChunkAccess chunk
	) {
	}

	@Override
	public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(
			Blender blender,
			RandomState randomState,
			StructureManager structureManager,
			ChunkAccess centerChunk
	) {
		ChunkPos chunkPos = centerChunk.getPos();
		int baseX = chunkPos.getMinBlockX();
		int baseZ = chunkPos.getMinBlockZ();
		// A non-null theme means the whole chunk belongs to one island, so the per-column lookup
		// is skipped. A null theme with no possible island returns the chunk untouched, which
		// leaves it all air.
		InnerWorldTheme chunkTheme = InnerWorldThemeCatalog.themeForCompleteChunk(baseX, baseZ);
		boolean completeIslandChunk = chunkTheme != null;
		if (!completeIslandChunk && !InnerWorldThemeCatalog.mayContainIslandInChunk(baseX, baseZ)) {
			return CompletableFuture.completedFuture(centerChunk);
		}

		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		// These heightmaps are updated block by block in placeState, so they reflect the island
		// once filling ends.
		Heightmap oceanFloor = centerChunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		Heightmap worldSurface = centerChunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		for (int localChunkX = 0; localChunkX < 16; localChunkX++) {
			for (int localChunkZ = 0; localChunkZ < 16; localChunkZ++) {
				int worldX = baseX + localChunkX;
				int worldZ = baseZ + localChunkZ;
				// In a partial chunk each column is looked up on its own, and columns outside any
				// island are skipped.
				InnerWorldTheme theme = completeIslandChunk ? chunkTheme : InnerWorldThemeCatalog.themeAt(worldX, worldZ);
				if (theme == null) {
					continue;
				}
				int localX = theme.toLocalX(worldX);
				int localZ = theme.toLocalZ(worldZ);
				InnerWorldArena arena = InnerWorldThemeCatalog.arena(theme);
				// Loop counters are not effectively final, so the lambdas capture copies.
				int cx = localChunkX;
				int cz = localChunkZ;
				if (arena != null) {
					// Blocks are placed at chunk-local cx and cz, while the plan is queried with
					// the theme-local localX and localZ.
					ArenaPlans.writeColumn(arena, localX, localZ, (y, state) -> placeState(
							centerChunk,
							oceanFloor,
							worldSurface,
							mutable,
							cx,
							y,
							cz,
							state
					));
				} else {
					ArenaPlans.writeBoundary(localX, localZ, (y, state) -> placeState(
							centerChunk,
							oceanFloor,
							worldSurface,
							mutable,
							cx,
							y,
							cz,
							state
					));
				}
			}
		}
		// All work happens synchronously, so the future is already complete.
		return CompletableFuture.completedFuture(centerChunk);
	}

	@Override
	public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
		return 73;
	}

	@Override
	public int getGenDepth() {
		return COLUMN_HEIGHT;
	}

	@Override
	public int getSeaLevel() {
		return 0;
	}

	@Override
	public int getMinY() {
		return 0;
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
		// Scans down from the top of the range the generator and the level share, returning one
		// above the first block the heightmap counts as opaque. For example, a top solid block at
		// y 64 gives 65, and an empty column gives getMinY, which is 0.
		NoiseColumn column = this.getBaseColumn(x, z, level, randomState);
		int minY = Math.max(this.getMinY(), level.getMinY());
		int maxY = Math.min(this.getMinY() + this.getGenDepth(), level.getMaxY());
		for (int y = maxY - 1; y >= minY; y--) {
			if (type.isOpaque().test(column.getBlock(y))) {
				return y + 1;
			}
		}
		return this.getMinY();
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
		// Index 0 is level.getMinY(), and entries not written by the plan stay air.
		BlockState[] states = new BlockState[level.getHeight()];
		Arrays.fill(states, AIR); // columns outside any island stay empty
		int minY = level.getMinY();
		InnerWorldTheme theme = InnerWorldThemeCatalog.themeAt(x, z);
		if (theme == null) {
			return new NoiseColumn(minY, states);
		}
		int localX = theme.toLocalX(x);
		int localZ = theme.toLocalZ(z);
		InnerWorldArena arena = InnerWorldThemeCatalog.arena(theme);
		if (arena != null) {
			// Uses the same plan writers as fillFromNoise, so height queries see the blocks a
			// generated chunk would hold.
			ArenaPlans.writeColumn(arena, localX, localZ, (y, state) -> setColumnState(states, minY, y, state));
			return new NoiseColumn(minY, states);
		}
		ArenaPlans.writeBoundary(localX, localZ, (y, state) -> setColumnState(states, minY, y, state));
		return new NoiseColumn(minY, states);
	}

	@Override
	public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
	}

	private static void setColumnState(BlockState[] states, int minY, int y, BlockState state) {
		// With minY -64, a state at y 10 lands at index 74. States outside the array and air
		// states are ignored.
		int index = y - minY;
		if (index >= 0 && index < states.length && !state.isAir()) {
			states[index] = state;
		}
	}

	private static void placeState(
			ChunkAccess chunk,
			Heightmap oceanFloor,
			Heightmap worldSurface,
			BlockPos.MutableBlockPos mutable,
			int x,
			int y,
			int z,
			BlockState state
	) {
		// Air is skipped because the chunk starts empty, and y outside the chunk's height range is
		// dropped.
		if (state.isAir() || y < chunk.getMinY() || y >= chunk.getMaxY()) {
			return;
		}
		mutable.set(x, y, z);
		chunk.setBlockState(mutable, state);
		oceanFloor.update(x, y, z, state);
		worldSurface.update(x, y, z, state);
	}
}
