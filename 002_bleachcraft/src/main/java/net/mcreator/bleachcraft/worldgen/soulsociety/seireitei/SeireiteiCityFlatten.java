/*
 * Ties the shared terrain-flattening density function to the Seireitei layout. city() names the
 * layout that the parent flattens around, and copy() rebuilds an instance around a new input
 * function.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityFlatten;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** The Seireitei's terrain flattening — see {@link OriginCityFlatten}. */
public final class SeireiteiCityFlatten extends OriginCityFlatten {
	public static final MapCodec<SeireiteiCityFlatten> MAP_CODEC = codec(SeireiteiCityFlatten::new);
	/**
	 * Wraps MAP_CODEC for density-function dispatch, and it is what codec() returns.
	 */
	public static final KeyDispatchDataCodec<SeireiteiCityFlatten> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	public SeireiteiCityFlatten(DensityFunction argument, int floorTop, boolean height, double ramp,
			Optional<Integer> depth) {
		super(argument, floorTop, height, ramp, depth);
	}

	@Override protected OriginCity city() { return SeireiteiCityLayout.CITY; }

	/**
	 * Carries floor top, height flag, ramp and depth over from the getters, so a copy differs from
	 * this instance only in its noise argument.
	 */
	@Override protected OriginCityFlatten copy(DensityFunction noise) {
		return new SeireiteiCityFlatten(noise, floorTop(), height(), ramp(), depth());
	}

	@Override public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
