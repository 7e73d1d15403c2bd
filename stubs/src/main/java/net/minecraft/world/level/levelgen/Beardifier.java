// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import net.minecraft.util.KeyDispatchDataCodec;

/** How structures reshape the terrain around them; EMPTY where there are none (the stand-in places none). */
public final class Beardifier implements DensityFunctions.BeardifierOrMarker {
    public static final Beardifier EMPTY = new Beardifier();
    private static final KeyDispatchDataCodec<Beardifier> CODEC = KeyDispatchDataCodec.of(MapCodec.unit(EMPTY));

    private Beardifier() {
    }

    @Override
    public double compute(FunctionContext context) {
        return 0.0;
    }

    @Override
    public double minValue() {
        return 0.0;
    }

    @Override
    public double maxValue() {
        return 0.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
