package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Flattens the terrain inside the wall to a level floor at {@code floorTop},
 * blending smoothly back into the wrapped density function over {@code ramp}
 * blocks outside the wall. With {@code height} set it yields a surface height
 * instead of a density.
 */
public record SeireiteiCityFlatten(DensityFunction argument, int floorTop, boolean height, double ramp)
        implements DensityFunction {

    public static final MapCodec<SeireiteiCityFlatten> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.CODEC.fieldOf("argument").forGetter(SeireiteiCityFlatten::argument),
            Codec.INT.fieldOf("floor_top").forGetter(SeireiteiCityFlatten::floorTop),
            Codec.BOOL.optionalFieldOf("height", false).forGetter(SeireiteiCityFlatten::height),
            Codec.doubleRange(1.0, 1024.0).fieldOf("ramp").forGetter(SeireiteiCityFlatten::ramp))
            .apply(i, SeireiteiCityFlatten::new));

    public static final KeyDispatchDataCodec<SeireiteiCityFlatten> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    @Override
    public double compute(FunctionContext context) {
        double past = SeireiteiCityLayout.pastWall(context.blockX(), context.blockZ());
        // At or beyond the ramp the wrapped function is returned untouched, so the city has no
        // effect on terrain further out.
        if (past >= ramp) {
            return argument.compute(context);
        }
        double flat = ground(context.blockY(), floorTop);

        // On or inside the wall the floor ignores the wrapped function entirely.
        if (past <= 0.0) {
            return flat;
        }

        // With ramp 32, a point 16 blocks out gives smooth(0.5) = 0.5, so floor and natural
        // terrain weigh equally.
        double keep = 1.0 - smooth(past / ramp);
        double natural = argument.compute(context);
        double blended = flat * keep + natural * (1.0 - keep);

        // Over the first half of the ramp, keep at least a ground that sinks
        // gradually from the floor down to six blocks below it.
        double footing = 1.0 - smooth(past / (ramp * 0.5));
        // Footing reaches zero at half the ramp; past that only the blend applies. Taking the max
        // means the sinking ground can only add solid, never remove it.
        if (footing > 0.0) {
            double drop = ground(context.blockY(), floorTop - 6.0 * (1.0 - footing));
            return Math.max(blended, drop);
        }
        return blended;
    }

    private double ground(int y, double top) {
        // As density the value is positive below the top and negative above, clamped to [-1, 1];
        // for floorTop 77, y 77 gives 1.0 and y 78 gives -1.0. As height it is the top plus one.
        return height ? top + 1 : Math.max(-1.0, Math.min(1.0, (top + 0.5 - y) * 2.0));
    }

    private static double smooth(double t) {
        if (t <= 0.0) {
            return 0.0;
        }
        if (t >= 1.0) {
            return 1.0;
        }
        // Smoothstep: 0 at t 0, 1 at t 1, with zero slope at both ends so the blend has no visible
        // crease.
        return t * t * (3.0 - 2.0 * t);
    }

    @Override
    public void fillArray(double[] values, ContextProvider contextProvider) {
        contextProvider.fillAllDirectly(values, this);
    }

    @Override
    public DensityFunction mapChildren(Visitor visitor) {
        return new SeireiteiCityFlatten(argument.mapAll(visitor), floorTop, height, ramp);
    }

    @Override
    public double minValue() {
        // The floor sinks at most six blocks, so the lowest height is floorTop - 5 after the +1 in
        // ground.
        return Math.min(argument.minValue(), height ? floorTop - 5.0 : -1.0);
    }

    @Override
    public double maxValue() {
        return Math.max(argument.maxValue(), height ? floorTop + 1.0 : 1.0);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
