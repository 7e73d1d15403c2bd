/*
 * Binds the shared city biome decoration to the Seireitei layout. The constructor hands the
 * fallback source, the city and outskirts biomes, the edge distance and the optional floor top
 * straight to the parent, and origin() supplies the layout that the parent measures positions
 * against.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityBiomeSource;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * {@link SeireiteiCityLayout#CITY}'s biome decoration — see {@link OriginCityBiomeSource}.
 */
public final class SeireiteiCityBiomeSource extends OriginCityBiomeSource {
	/**
	 * The constructor is private, so within this class only this codec builds instances. codec()
	 * returns the same CODEC, so a decoded source serializes back as this subtype.
	 */
	public static final MapCodec<SeireiteiCityBiomeSource> CODEC = codec(SeireiteiCityBiomeSource::new);

	private SeireiteiCityBiomeSource(BiomeSource fallback, Holder<Biome> city, Holder<Biome> outskirts,
			double edge, Optional<Integer> floorTop) {
		super(fallback, city, outskirts, edge, floorTop);
	}

	@Override protected OriginCity origin() { return SeireiteiCityLayout.CITY; }

	@Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
}
