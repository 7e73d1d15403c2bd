/*
 * Marks the chunks where the city's structure starts may begin. isPlacementChunk is true only for
 * a chunk containing the corner of a grid cell whose column in the section index has at least one
 * occupied layer, as reported by SeireiteiCityLayout.cellStartingIn.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Fires in every chunk where an occupied cell of the city grid starts. */
public final class SeireiteiCityPlacement extends StructurePlacement {
    /**
     * The codec reads only the shared placement fields; this type adds no settings of its own.
     */
    public static final MapCodec<SeireiteiCityPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
            placementCodec(i).apply(i, SeireiteiCityPlacement::new));

    public SeireiteiCityPlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
                                  float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int sourceX, int sourceZ) {
        // With 48-block cells and 16-block chunks, each cell corner lies in exactly one chunk. For
        // example, chunk -78 starts at block -1248, the corner of cell 0.
        return SeireiteiCityLayout.cellStartingIn(sourceX, sourceZ) != null;
    }

    @Override
    public StructurePlacementType<?> type() {
        return BleachWorldgen.SEIREITEI_CITY_GRID.get();
    }
}
