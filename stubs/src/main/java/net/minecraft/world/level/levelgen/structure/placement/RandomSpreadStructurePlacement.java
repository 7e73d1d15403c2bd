// Stand-in for the host (net.minecraft.world.level.levelgen.structure.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Optional;
import java.util.Random;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Structures in a grid of cells of spacing chunks, one per cell, at a seeded random spot that keeps separation
 * chunks from the cell's far edges. Each kind of it says its type.
 */
public abstract class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency, int salt,
            Optional<ExclusionZone> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int spacing() {
        return spacing;
    }

    /** The chunk of the cell holding the given chunk where a structure may start. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        // The seed mixes the cell numbers into java.util.Random by XOR and leaves out the salt, so
        // the chosen chunks differ from Minecraft, whose random is seeded from the level seed,
        // both cell numbers and the placement's salt.
        Random random = new Random(seed ^ cellX * 341873128712L ^ cellZ * 132897987541L);
        int range = spacing - separation;
        int x = spreadType == RandomSpreadType.LINEAR ? random.nextInt(range) : (random.nextInt(range) + random.nextInt(range)) / 2;
        int z = spreadType == RandomSpreadType.LINEAR ? random.nextInt(range) : (random.nextInt(range) + random.nextInt(range)) / 2;
        return new ChunkPos(cellX * spacing + x, cellZ * spacing + z);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ).equals(new ChunkPos(chunkX, chunkZ));
    }
}
