/*
 * Decides which chunks can hold a city cell start by asking SilbernCityLayout whether a cell
 * begins in that chunk, instead of using spacing maths. The codec reads the common placement
 * fields, and type() links this class to its registered placement type so the codec can be found.
 */
package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places a city cell in exactly those chunks where the layout says a cell
 * starts; no generator maths decides where anything goes.
 */
public final class SilbernCityPlacement extends StructurePlacement {
    public static final MapCodec<SilbernCityPlacement> CODEC = RecordCodecBuilder.mapCodec(
            instance -> placementCodec(instance).apply(instance, SilbernCityPlacement::new));

    public SilbernCityPlacement(Vec3i placement,
            net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.FrequencyReductionMethod reduction,
            float frequency, int salt, Optional<net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.ExclusionZone> exclusion) {
        super(placement, reduction, frequency, salt, exclusion);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState structureState, int sourceX, int sourceZ) {
        // Returns true exactly when SilbernCityLayout.cellStartingIn returns a cell for these
        // chunk coordinates; the structure state is not consulted.
        return SilbernCityLayout.cellStartingIn(sourceX, sourceZ) != null;
    }

    @Override
    public StructurePlacementType<?> type() {
        return BleachWorldgen.SILBERN_CITY_GRID.get();
    }
}
