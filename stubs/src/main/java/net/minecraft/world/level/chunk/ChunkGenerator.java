// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Generates a level's chunks: its terrain, surface, carvers and first mobs, over its biome source. */
public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatchStable(ChunkGenerator::codec,
            Function.identity());
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /**
     * Structure placement and feature decoration, such as createStructures and
     * applyBiomeDecoration, which the game's generator implements, are absent from this stub.
     */
    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
            ChunkAccess chunk);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState);

    /** The highest y the heightmap type counts in the column (one below its height). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState) {
        return getBaseHeight(x, z, type, height, randomState) - 1;
    }

    public abstract int getGenDepth();

    public abstract int getMinY();

    public abstract int getSeaLevel();

    public int getSpawnHeight(LevelHeightAccessor height) {
        return 64;
    }

    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos);

    public abstract void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    public abstract void spawnOriginalMobs(WorldGenRegion level);
}
