/*
 * Generates every block of the tutorial island dimension in one pass. fillFromNoise walks the 256
 * columns of a chunk. For each one, fillColumn builds a bottom-to-top array of bedrock, stone, a
 * gravel and sand seabed and water up to sea level, then lays the island sections over it wherever
 * the layout covers the column. getBaseColumn and getBaseHeight rebuild the same array on demand,
 * so height queries agree with what was written. The carver, surface and mob-spawn stages do
 * nothing, because fillFromNoise already leaves the terrain finished.
 */
package net.mcreator.bleachcraft.worldgen.tutorial;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jspecify.annotations.Nullable;

/**
 * Terrain for the tutorial island dimension: an ocean column with a slightly
 * uneven seabed, with the island's own sections stamped on top of it. All of
 * it is written in {@code fillFromNoise}.
 */
public final class TutorialIslandChunkGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialised; everything else comes from the shared island layout.
     */
    public static final MapCodec<TutorialIslandChunkGenerator> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                            BiomeSource.CODEC.fieldOf("biome_source").forGetter(generator -> generator.biomeSource))
                    .apply(instance, instance.stable(TutorialIslandChunkGenerator::new)));

    private static final int MIN_Y = 0;
    /**
     * Number of generated cells per column, from MIN_Y upward; cells above MIN_Y + GEN_DEPTH are
     * never written.
     */
    private static final int GEN_DEPTH = 256;
    /**
     * Nominal water depth above the seabed before seabedOffset shifts the floor by up to two
     * blocks either way.
     */
    private static final int SEA_DEPTH = 24;

    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState SAND = Blocks.SAND.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    public TutorialIslandChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        // No caves.
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState,
                             ChunkAccess protoChunk) {
        // The surface is already complete after fillFromNoise.
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        // The layout is loaded once and shared, so every chunk and query sees the same sea level
        // and island frame.
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Both world-gen heightmaps are updated block by block as states are placed, so they are
        // correct without a separate priming pass.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        // One section cache per chunk call, so the 256 columns reuse the few sections they touch
        // instead of fetching them again per cell.
        Columns columns = new Columns(layout, blocks());
        // Reused for every column; fillColumn clears it first, so nothing leaks from the previous
        // column.
        BlockState[] column = new BlockState[GEN_DEPTH];
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = baseX + localX;
                int z = baseZ + localZ;
                fillColumn(column, layout, columns, x, z);
                // Only the overlap of the generated range and the chunk's own height range is
                // written; for a chunk spanning -64 to 319 this is indices 0 to 255.
                int top = Math.min(GEN_DEPTH, chunk.getMaxY() + 1 - MIN_Y);
                for (int index = Math.max(0, chunk.getMinY() - MIN_Y); index < top; index++) {
                    BlockState state = column[index];
                    // Null cells are skipped, so empty cells above the water are left as the chunk
                    // already holds them.
                    if (state == null) {
                        continue;
                    }
                    int y = MIN_Y + index;
                    mutable.set(x, y, z);
                    chunk.setBlockState(mutable, state);
                    oceanFloor.update(localX, y, localZ, state);
                    worldSurface.update(localX, y, localZ, state);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** @param column [MIN_Y, MIN_Y + GEN_DEPTH) x@index; null = leave alone */
    private static void fillColumn(BlockState[] column, TutorialIslandLayout layout, Columns columns, int x, int z) {
        // Resetting to null marks every cell as "leave alone" unless a step below sets it.
        Arrays.fill(column, null);
        int sea = layout.seaLevel();
        // For example, with sea level 64 and an offset of +1, floor is 41: stone runs from 2 to
        // 38, gravel sits at 39, sand at 40 and water fills 41 to 64.
        int floor = sea - SEA_DEPTH + seabedOffset(x, z);
        boolean covered = layout.coversColumn(x, z);
        // A column counts as on the island only if a section actually has a block at sea level
        // there; covered columns with nothing at sea level still get seabed and water.
        boolean onIsland = covered && columns.at(x, sea, z) != null;

        // Bedrock always sits in the lowest cell, and the stone loop starts at 1 so it cannot
        // overwrite it.
        column[0 - MIN_Y] = BEDROCK;
        for (int y = 1; y < floor - 2; y++) {
            column[y - MIN_Y] = STONE;
        }
        // Under the island the gravel, sand and water are replaced by solid stone up to sea level
        // minus one, so the island stands on rock rather than over water.
        if (onIsland) {
            for (int y = Math.max(1, floor - 2); y < sea; y++) {
                column[y - MIN_Y] = STONE;
            }
        } else {
            column[floor - 2 - MIN_Y] = GRAVEL;
            column[floor - 1 - MIN_Y] = SAND;
            for (int y = floor; y <= sea; y++) {
                column[y - MIN_Y] = WATER;
            }
        }
        // Columns outside every slot's footprint stop here as plain ocean.
        if (!covered) {
            return;
        }
        // Island sections overwrite the column from sea level up to the
        // island's top; cells they leave empty keep what is already there.
        int islandTop = layout.origin().getY() + layout.sizeY();
        // The upper bound is clamped so island blocks above the generated range are dropped rather
        // than indexed past the array.
        for (int y = sea; y < Math.min(islandTop, MIN_Y + GEN_DEPTH); y++) {
            BlockState state = columns.at(x, y, z);
            if (state != null) {
                column[y - MIN_Y] = state;
            }
        }
    }

    /** Up to ~2 blocks of seabed relief, deterministic, cheap (two octaves). */
    static int seabedOffset(int x, int z) {
        // Two octaves: a broad wave 48 blocks across and a finer one 13 blocks across, each salted
        // differently so they don't line up. Each noise is in [-1, 1), so the weighted sum lies
        // within ±2.2 and rounds to -2 through 2.
        double broad = valueNoise(x / 48.0, z / 48.0, 1514L);
        double fine = valueNoise(x / 13.0, z / 13.0, 2845L);
        return (int) Math.round(broad * 1.6 + fine * 0.6);
    }

    private static double valueNoise(double x, double z, long salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep weights (3t² − 2t³) flatten the interpolation at lattice points so the seabed
        // has no creases along cell edges.
        double u = fx * fx * (3 - 2 * fx);
        double v = fz * fz * (3 - 2 * fz);
        double a = hash(x0, z0, salt);
        double b = hash(x0 + 1, z0, salt);
        double c = hash(x0, z0 + 1, salt);
        double d = hash(x0 + 1, z0 + 1, salt);
        // Bilinear blend of the four corner hashes, expanded into one expression; the result stays
        // within the corners' range.
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }

    private static double hash(int x, int z, long salt) {
        // Mixes both coordinates and the salt into one 64-bit value, then scrambles it with
        // shift-xor-multiply steps so neighbouring lattice points get unrelated values.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 53 bits are scaled to [0, 2) and shifted down to [-1, 1).
        return (h >>> 11) * (2.0 / (double) (1L << 53)) - 1.0;
    }

    /**
     * The block registry serves as the lookup the sections use to resolve their block states.
     */
    private static HolderGetter<Block> blocks() {
        return BuiltInRegistries.BLOCK;
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // One block above the water surface.
        return TutorialIslandLayout.get().seaLevel() + 1;
    }

    @Override
    public int getGenDepth() {
        return GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        return TutorialIslandLayout.get().seaLevel();
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
                             RandomState randomState) {
        // Scans the rebuilt column from the top down and returns one above the first block the
        // heightmap type treats as opaque, searching only where both the generated range and the
        // accessor's range overlap.
        NoiseColumn column = getBaseColumn(x, z, heightAccessor, randomState);
        int minY = Math.max(MIN_Y, heightAccessor.getMinY());
        int maxY = Math.min(MIN_Y + GEN_DEPTH, heightAccessor.getMaxY() + 1);
        for (int y = maxY - 1; y >= minY; y--) {
            if (type.isOpaque().test(column.getBlock(y))) {
                return y + 1;
            }
        }
        // With no matching block the lowest searched y is returned.
        return minY;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Rebuilds the same column fillFromNoise writes, from the layout directly.
        TutorialIslandLayout layout = TutorialIslandLayout.get();
        BlockState[] column = new BlockState[GEN_DEPTH];
        // A fresh section cache is built per call, so these queries share no state with chunk
        // generation.
        fillColumn(column, layout, new Columns(layout, blocks()), x, z);
        int minY = heightAccessor.getMinY();
        BlockState[] states = new BlockState[heightAccessor.getHeight()];
        // Anything outside the generated range, or left null by fillColumn, reads as air.
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
        for (int index = 0; index < states.length; index++) {
            // Converts an accessor index to a column index; for example, with a level minimum of
            // -64, index 64 maps to y 0, the bedrock cell.
            int y = minY + index - MIN_Y;
            if (y >= 0 && y < GEN_DEPTH && column[y] != null) {
                states[index] = column[y];
            }
        }
        return new NoiseColumn(minY, states);
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
        // No mobs are spawned at generation time.
    }

    /** The section owning each cell, cached per section. */
    private static final class Columns {
        private final TutorialIslandLayout layout;
        private final HolderGetter<Block> blocks;
        /**
         * Null values are cached as well, recording sections found to be absent.
         */
        private final Map<Long, TutorialIslandSections.@Nullable Section> sections = new HashMap<>();

        private Columns(TutorialIslandLayout layout, HolderGetter<Block> blocks) {
            this.layout = layout;
            this.blocks = blocks;
        }

        @Nullable BlockState at(int x, int y, int z) {
            int lx = layout.localX(x);
            int ly = layout.localY(y);
            int lz = layout.localZ(z);
            // Cells outside the island's box in every slot have no section and return null; localX
            // returns -1 outside any slot, so that case is caught here too.
            if (lx < 0 || ly < 0 || lz < 0 || lx >= layout.sizeX() || ly >= layout.sizeY() || lz >= layout.sizeZ()) {
                return null;
            }
            int cell = TutorialIslandLayout.CELL;
            // Local coordinates are non-negative at this point, so integer division gives the
            // section index directly; local 100 with 48-block cells is section 2, offset 4.
            int gx = lx / cell;
            int gy = ly / cell;
            int gz = lz / cell;
            long key = TutorialIslandLayout.key(gx, gy, gz);
            TutorialIslandSections.Section section;
            // containsKey is checked instead of a null from get, so an absent section is looked up
            // only once.
            if (sections.containsKey(key)) {
                section = sections.get(key);
            } else {
                section = TutorialIslandSections.get(layout, gx, gy, gz, blocks);
                sections.put(key, section);
            }
            // The offset within the section is the local coordinate minus the section's start; a
            // null section means the cell is empty.
            return section == null ? null : section.at(lx - gx * cell, ly - gy * cell, lz - gz * cell);
        }
    }
}
