/*
 * Selects structure start chunks from the fixed Las Noches city grid instead of from random
 * spacing. The codec and constructor carry the base class's standard fields so the placement
 * serializes like any other, and type links it to its registered placement type.
 */
package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Fires in every chunk where an occupied cell of the Las Noches grid starts. */
public final class LasNochesCityPlacement extends StructurePlacement {
	/**
	 * placementCodec yields locate offset, frequency reduction, frequency, salt and exclusion zone
	 * in that order, and the constructor's parameters must follow that same order.
	 */
	public static final MapCodec<LasNochesCityPlacement> CODEC = RecordCodecBuilder.mapCodec(i ->
			placementCodec(i).apply(i, LasNochesCityPlacement::new));

	public LasNochesCityPlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod,
			float frequency, int salt, Optional<ExclusionZone> exclusionZone) {
		super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
	}

	@Override
	protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int sourceX, int sourceZ) {
		// Only the layout decides; seed, salt and frequency play no part.
		return LasNochesCityLayout.CITY.cellStartingIn(sourceX, sourceZ) != null;
	}

	@Override
	public StructurePlacementType<?> type() {
		return BleachWorldgen.LAS_NOCHES_CITY_GRID.get();
	}
}
