/*
 * Connects the shared city structure to Las Noches. The base class finds the cell starting in each
 * chunk and asks piece for that column's LasNochesCityPiece.
 */
package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.registry.BleachWorldgen;
import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityPiece;
import net.mcreator.bleachcraft.worldgen.city.OriginCityStructure;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Las Noches city structure: one {@link LasNochesCityPiece} per city cell column.
 */
public final class LasNochesCityStructure extends OriginCityStructure {
	/**
	 * The codec only carries the structure settings. The city and its piece are fixed by the
	 * overrides below.
	 */
	public static final MapCodec<LasNochesCityStructure> CODEC = simpleCodec(LasNochesCityStructure::new);

	public LasNochesCityStructure(Structure.StructureSettings settings) {
		super(settings);
	}

	@Override
	protected OriginCity city() {
		return LasNochesCityLayout.CITY;
	}

	@Override
	protected OriginCityPiece piece(int gx, int gz, int mask) {
		return new LasNochesCityPiece(gx, gz, mask);
	}

	@Override
	public StructureType<?> type() {
		return BleachWorldgen.LAS_NOCHES_CITY.get();
	}
}
