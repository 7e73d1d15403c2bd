/*
 * Binds the shared column piece to the Las Noches layout and its registered piece type. The
 * constructor without a tag is for new pieces, and the tag constructor rebuilds a saved one.
 */
package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.worldgen.city.OriginCityPiece;
import net.minecraft.nbt.CompoundTag;

/**
 * One Las Noches city column.
 */
public final class LasNochesCityPiece extends OriginCityPiece {
	public LasNochesCityPiece(int gx, int gz, int mask) {
		super(BleachWorldgen.LAS_NOCHES_CITY_PIECE.get(), LasNochesCityLayout.CITY, gx, gz, mask);
	}

	public LasNochesCityPiece(CompoundTag tag) {
		super(BleachWorldgen.LAS_NOCHES_CITY_PIECE.get(), LasNochesCityLayout.CITY, tag);
	}
}
