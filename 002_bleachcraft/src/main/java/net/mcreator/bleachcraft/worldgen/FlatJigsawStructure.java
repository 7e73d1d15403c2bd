package net.mcreator.bleachcraft.worldgen;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * A {@link JigsawStructure} that only starts on flat, dry ground: columns sampled every
 * {@link #STEP} blocks within {@link #REACH} of the chunk's middle must have no water above the
 * floor, no fluid at the surface, and a surface-height spread of at most {@link #MAX_RELIEF}.
 */
public final class FlatJigsawStructure extends Structure {

    /**
     * Reads and writes exactly the jigsaw structure format. Decoding wraps it, and encoding
     * unwraps it back to the inner structure.
     */
    public static final MapCodec<FlatJigsawStructure> CODEC = JigsawStructure.CODEC
            .xmap(FlatJigsawStructure::new, s -> s.inner);

    /** Maximum surface-height spread (blocks) across the sampled area. */
    static final int MAX_RELIEF = 3;

    /** Sampling radius around the center. */
    static final int REACH = 20;
    /**
     * Offsets -20, -15, ... 20 give 9 per axis, so 81 columns are sampled.
     */
    static final int STEP = 5;

    private final JigsawStructure inner;

    public FlatJigsawStructure(JigsawStructure inner) {
        // Reuses the inner structure's settings so placement rules stay those of the wrapped
        // jigsaw.
        super(inner.getModifiedStructureSettings());
        this.inner = inner;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Only x and z of this position are used. The heights come from the generator.
        BlockPos center = context.chunkPos().getMiddleBlockPosition(0);
        ChunkGenerator generator = context.chunkGenerator();
        RandomState random = context.randomState();
        // The ground check runs first, so jigsaw assembly is never attempted on rejected chunks.
        if (!isFlat(generator, context.heightAccessor(), random, center)) {
            return Optional.empty();
        }
        return inner.findGenerationPoint(context);
    }

    /**
     * Whether the sampled columns around {@code center} share a surface height within
     * {@link #MAX_RELIEF}, with no water above the floor and no fluid at the surface.
     */
    public static boolean isFlat(
            ChunkGenerator generator,
            LevelHeightAccessor heightAccessor,
            RandomState random,
            BlockPos center
    ) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int ox = -REACH; ox <= REACH; ox += STEP) {
            for (int oz = -REACH; oz <= REACH; oz += STEP) {
                int x = center.getX() + ox;
                int z = center.getZ() + oz;
                // Differing surface and floor heights mean water stands over the ground.
                int surface = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, random);
                int floor = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, random);
                if (surface != floor) {
                    return false;
                }
                NoiseColumn column = generator.getBaseColumn(x, z, heightAccessor, random);
                // Surface is the first free height, so surface - 1 is the top block. This catches
                // fluid where both heightmaps agree.
                if (!column.getBlock(surface - 1).getFluidState().isEmpty()) {
                    return false;
                }
                min = Math.min(min, surface);
                max = Math.max(max, surface);
                if (max - min > MAX_RELIEF) {
                    return false; // early out, the rest cannot un-spread it
                }
            }
        }
        // For example, heights 64 to 67 pass with a spread of 3, while any 68 fails.
        return max - min <= MAX_RELIEF;
    }

    @Override
    public StructureType<?> type() {
        return BleachWorldgen.FLAT_JIGSAW.get();
    }
}
