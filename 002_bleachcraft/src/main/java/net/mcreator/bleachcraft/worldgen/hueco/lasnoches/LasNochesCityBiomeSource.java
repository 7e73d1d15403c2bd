/*
 * Points the shared city biome source at the Las Noches layout. The fallback source, city and
 * outskirts biomes, width and optional minimum Y all come through the codec built by the base
 * class.
 */
package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityBiomeSource;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

/**
 * The city biome source bound to the Las Noches layout.
 */
public final class LasNochesCityBiomeSource extends OriginCityBiomeSource {
	/**
	 * codec() returns this same codec, so the source serializes back as this type.
	 */
	public static final MapCodec<LasNochesCityBiomeSource> CODEC = codec(LasNochesCityBiomeSource::new);

	private LasNochesCityBiomeSource(BiomeSource fallback, Holder<Biome> city, Holder<Biome> outskirts, double width, Optional<Integer> minY) {
		super(fallback, city, outskirts, width, minY);
	}

	@Override
	protected OriginCity origin() {
		return LasNochesCityLayout.CITY;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}
}
