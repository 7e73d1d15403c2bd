package net.mcreator.bleachcraft.worldgen.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * The biome field of an Origin City, as a wrapper around a fallback source: the city biome inside
 * the footprint, the outskirts biome in a band around it, and the fallback everywhere else and below
 * {@code min_y}.
 *
 * <p>Subclasses only supply the city.</p>
 */
public abstract class OriginCityBiomeSource extends BiomeSource {
	private final BiomeSource fallback;
	private final Holder<Biome> city;
	private final Holder<Biome> outskirts;
	private final double width;
	private final Optional<Integer> minY;

	protected OriginCityBiomeSource(BiomeSource fallback, Holder<Biome> city, Holder<Biome> outskirts, double width,
			Optional<Integer> minY) {
		this.fallback = fallback;
		this.city = city;
		this.outskirts = outskirts;
		this.width = width;
		this.minY = minY;
	}

	/**
	 * An outskirts_width of 0 gives no outskirts band: negative distances are already city, and
	 * nothing else is below 0.
	 */
	public static <S extends OriginCityBiomeSource> MapCodec<S> codec(Factory<S> factory) {
		return RecordCodecBuilder.mapCodec(instance -> instance.group(
				BiomeSource.CODEC.fieldOf("fallback").forGetter(o -> ((OriginCityBiomeSource) o).fallback),
				Biome.CODEC.fieldOf("city_biome").forGetter(o -> ((OriginCityBiomeSource) o).city),
				Biome.CODEC.fieldOf("outskirts_biome").forGetter(o -> ((OriginCityBiomeSource) o).outskirts),
				Codec.doubleRange(0.0D, 4096.0D).fieldOf("outskirts_width")
						.forGetter(o -> ((OriginCityBiomeSource) o).width),
				Codec.INT.optionalFieldOf("min_y").forGetter(o -> ((OriginCityBiomeSource) o).minY))
				.apply(instance, factory::create));
	}

	/** The city this field colours, supplied by the subclass. */
	protected abstract OriginCity origin();

	/** The source being wrapped. */
	public BiomeSource fallback() {
		return this.fallback;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// The city and outskirts biomes must be listed even when the fallback never yields them.
		// distinct drops any overlap.
		return Stream.concat(this.fallback.possibleBiomes().stream(), Stream.of(this.city, this.outskirts)).distinct();
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// Below min_y the wrapped source decides.
		if (this.minY.isPresent() && QuartPos.toBlock(quartY) < this.minY.get()) {
			return this.fallback.getNoiseBiome(quartX, quartY, quartZ, sampler);
		}
		OriginCity origin = this.origin();
		// With no sections listed, the whole field is the fallback.
		if (!origin.present()) {
			return this.fallback.getNoiseBiome(quartX, quartY, quartZ, sampler);
		}
		// Sample at the quart's centre, not its corner.
		int x = QuartPos.toBlock(quartX) + 2;
		int z = QuartPos.toBlock(quartZ) + 2;
		double past = origin.past(x, z);
		// A point exactly on the boundary (0) falls to the outskirts when width is above 0.
		if (past < 0.0D) {
			return this.city;
		}
		if (past < this.width) {
			return this.outskirts;
		}
		return this.fallback.getNoiseBiome(quartX, quartY, quartZ, sampler);
	}

	@FunctionalInterface
	public interface Factory<S extends OriginCityBiomeSource> {
		S create(BiomeSource fallback, Holder<Biome> city, Holder<Biome> outskirts, double width,
				Optional<Integer> minY);
	}
}
