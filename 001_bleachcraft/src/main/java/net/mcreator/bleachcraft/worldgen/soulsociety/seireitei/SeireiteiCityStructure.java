/*
 * Structure whose generation point exists only in the chunk the layout names as a cell's start,
 * where it anchors at the layout's position for that cell and adds one SeireiteiCityPiece carrying
 * the cell coordinates and the layout's column mask.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places one city piece per grid cell, started from the chunk the layout assigns to that cell.
 */
public final class SeireiteiCityStructure extends Structure {
	public static final MapCodec<SeireiteiCityStructure> CODEC = simpleCodec(SeireiteiCityStructure::new);

	public SeireiteiCityStructure(StructureSettings settings) {
		super(settings);
	}

	@Override
	public Optional<GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
		// A null cell means no cell starts in this chunk, so no structure begins here.
		int[] cell = SeireiteiCityLayout.cellStartingIn(context.chunkPos().x(), context.chunkPos().z());
		if (cell == null)
			return Optional.empty();
		int mask = SeireiteiCityLayout.column(cell[0], cell[1]);
		BlockPos anchor = SeireiteiCityLayout.anchor(cell[0], cell[1]);
		return Optional.of(new GenerationStub(
			anchor, builder -> builder.addPiece(new SeireiteiCityPiece(cell[0], cell[1], mask))));
	}

	@Override
	public StructureType<?> type() {
		return BleachWorldgen.SEIREITEI_CITY.get();
	}
}
