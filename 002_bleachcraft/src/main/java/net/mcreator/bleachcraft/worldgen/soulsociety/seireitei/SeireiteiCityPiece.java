package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.worldgen.city.OriginCityPiece;
import net.minecraft.nbt.CompoundTag;

/** The structure piece of one Seireitei city cell — see {@link OriginCityPiece}. */
public final class SeireiteiCityPiece extends OriginCityPiece {

	/**
	 * Builds a freshly placed piece. The piece type and CITY must match the saved-tag constructor
	 * so a reloaded piece reads the same grid.
	 */
	public SeireiteiCityPiece(final int gx, final int gz, final int layers) {
		super(BleachWorldgen.SEIREITEI_CITY_PIECE.get(), SeireiteiCityLayout.CITY, gx, gz, layers);
	}

	/** Rebuilds a saved piece. */
	public SeireiteiCityPiece(CompoundTag tag) {
		// Restores a saved piece with the same piece type and city as a new one.
		super(BleachWorldgen.SEIREITEI_CITY_PIECE.get(), SeireiteiCityLayout.CITY, tag);
	}
}
