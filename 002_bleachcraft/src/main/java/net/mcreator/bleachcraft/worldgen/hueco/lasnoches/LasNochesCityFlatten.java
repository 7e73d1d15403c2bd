/*
 * Applies the shared city flattening density function to the Las Noches layout. The constructor
 * arguments are the floor top, height flag, ramp and optional depth used by the base class.
 */
package net.mcreator.bleachcraft.worldgen.hueco.lasnoches;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.mcreator.bleachcraft.worldgen.city.OriginCity;
import net.mcreator.bleachcraft.worldgen.city.OriginCityFlatten;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The Las Noches slice of the shared {@link OriginCityFlatten}.
 */
public final class LasNochesCityFlatten extends OriginCityFlatten {
	public static final MapCodec<LasNochesCityFlatten> MAP_CODEC = codec(LasNochesCityFlatten::new);
	public static final KeyDispatchDataCodec<LasNochesCityFlatten> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

	public LasNochesCityFlatten(DensityFunction argument, int floorTop, boolean height, double ramp, Optional<Integer> depth) {
		super(argument, floorTop, height, ramp, depth);
	}

	@Override
	protected OriginCity city() {
		return LasNochesCityLayout.CITY;
	}

	@Override
	protected OriginCityFlatten copy(DensityFunction argument) {
		// The copy keeps every setting and replaces only the wrapped argument, so a rebuilt copy
		// flattens exactly as the original did.
		return new LasNochesCityFlatten(argument, floorTop(), height(), ramp(), depth());
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
