// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Terrain from the final density of its settings: the default block where the density is above 0, the default
 * fluid below sea level, air above it. The stand-in evaluates the density at every block (no cell interpolation)
 * and adds no surface, carvers or structures.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            RegistryFileCodec.create(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC).fieldOf("settings")
                    .forGetter(NoiseBasedChunkGenerator::generatorSettings)).apply(instance, NoiseBasedChunkGenerator::new));
    private final Holder<NoiseGeneratorSettings> settings;
    /** The fluid of open space below the surface: the settings' default fluid up to their sea level. */
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        // Only the sea status is given here, while Minecraft's picker gives lava below y -54, or
        // below sea level if that is lower.
        this.globalFluidPicker = Suppliers.memoize(() -> {
            Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), settings.value().defaultFluid());
            return (x, y, z) -> sea;
        });
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    private BlockState stateAt(int x, int y, int z, RandomState randomState) {
        double density = randomState.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z));
        // The global fluid is always used here, while Minecraft uses local aquifers and ore veins
        // when the settings enable them.
        return density > 0.0 ? settings.value().defaultBlock() : globalFluidPicker.get().computeFluid(x, y, z).at(y);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
            ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = Math.max(chunk.getMinY(), getMinY());
        int maxY = Math.min(chunk.getMaxY(), getMinY() + getGenDepth() - 1);
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                for (int y = minY; y <= maxY; y++) {
                    chunk.setBlockState(pos.set(x, y, z), stateAt(x, y, z, randomState));
                }
            }
        }
        // The future is complete at once on the calling thread, while Minecraft fills the chunk on
        // a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        int minY = Math.max(height.getMinY(), getMinY());
        int top = Math.min(height.getMaxY(), getMinY() + getGenDepth() - 1);
        BlockState[] column = new BlockState[Math.max(0, top - minY + 1)];
        for (int i = 0; i < column.length; i++) {
            column[i] = stateAt(x, minY + i, z, randomState);
        }
        return new NoiseColumn(minY, column);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState randomState) {
        int minY = Math.max(height.getMinY(), getMinY());
        for (int y = Math.min(height.getMaxY(), getMinY() + getGenDepth() - 1); y >= minY; y--) {
            if (type.isOpaque().test(stateAt(x, y, z, randomState))) {
                return y + 1;
            }
        }
        return minY;
    }

    @Override
    public int getGenDepth() {
        return settings.value().noiseSettings().height();
    }

    @Override
    public int getMinY() {
        return settings.value().noiseSettings().minY();
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    /**
     * No lines are added, while Minecraft lists noise router values at the position.
     */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager,
            ChunkAccess chunk) {
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    /**
     * Nothing spawns here, while Minecraft spawns the biome's creatures unless the settings
     * disable mob generation.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }
}
