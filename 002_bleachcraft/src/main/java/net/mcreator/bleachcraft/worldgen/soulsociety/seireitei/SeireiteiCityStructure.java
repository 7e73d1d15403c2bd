/*
 * Specialises the shared city structure for the Seireitei. city() gives the parent the layout to
 * place cells from, piece() builds a SeireiteiCityPiece for the cell at grid gx, gz with its layer
 * count, and type() reports the registered structure type.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityPiece;
import net.mcreator.bleachcraft.worldgen.city.OriginCityStructure;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** The Seireitei city structure, built from {@link SeireiteiCityPiece}s. */
public final class SeireiteiCityStructure extends OriginCityStructure {
	/**
	 * simpleCodec reads only the standard structure settings, so this structure stores no fields
	 * of its own.
	 */
	public static final MapCodec<SeireiteiCityStructure> CODEC = simpleCodec(SeireiteiCityStructure::new);

	public SeireiteiCityStructure(Structure.StructureSettings settings) {
		super(settings);
	}

	@Override protected OriginCity city() { return SeireiteiCityLayout.CITY; }

	@Override protected OriginCityPiece piece(int gx, int gz, int layers) {
		return new SeireiteiCityPiece(gx, gz, layers);
	}

	@Override public StructureType<?> type() {
		return BleachWorldgen.SEIREITEI_CITY.get();
	}
}
