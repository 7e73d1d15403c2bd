/*
 * Defines a density function that depends only on horizontal distance from the world origin. It is
 * 1 inside the inner radius and 0 beyond the outer radius, and in between it follows a smoothstep
 * curve. Both radii are serialized through the map codec, and the dispatch codec is what codec()
 * returns to the density function registry.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Deterministic radial curve `1 - t^2(3 - 2t)`, equal to one until
 * `inner_radius` and zero from `outer_radius` onward.
 */
public record SoulSocietyRadialFalloff(double innerRadius, double outerRadius) implements DensityFunction.SimpleFunction {
    public static final MapCodec<SoulSocietyRadialFalloff> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.0, 30_000_000.0).fieldOf("inner_radius").forGetter(SoulSocietyRadialFalloff::innerRadius),
            Codec.doubleRange(0.0, 30_000_000.0).fieldOf("outer_radius").forGetter(SoulSocietyRadialFalloff::outerRadius)
    ).apply(instance, SoulSocietyRadialFalloff::new));

    public static final KeyDispatchDataCodec<SoulSocietyRadialFalloff> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

    public SoulSocietyRadialFalloff {
        if (!Double.isFinite(innerRadius) || !Double.isFinite(outerRadius)
                || innerRadius < 0.0 || outerRadius <= innerRadius || outerRadius > 30_000_000.0) {
            throw new IllegalArgumentException("Radial falloff requires 0 <= inner_radius < outer_radius <= 30000000");
        }
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // Measured in the XZ plane from block 0,0, ignoring y, so the value is the same for every
        // height in a column.
        double radius = Math.hypot(context.blockX(), context.blockZ());
        if (radius <= innerRadius) {
            return 1.0;
        }
        if (radius >= outerRadius) {
            return 0.0;
        }
        // With inner 100, outer 200 and radius 150, t = 0.5, and the result is 1 - 0.25 × 2 = 0.5.
        double t = (radius - innerRadius) / (outerRadius - innerRadius);
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    @Override
    public double minValue() {
        return 0.0;
    }

    @Override
    public double maxValue() {
        return 1.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
