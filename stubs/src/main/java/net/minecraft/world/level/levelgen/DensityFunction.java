// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A number computed at each block position; generation combines them into terrain. */
public interface DensityFunction {
    /** Any kind of density function, written with its registered type. */
    Codec<DensityFunction> CODEC = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
            .dispatch(function -> function.codec().codec(), Function.identity());

    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider provider);

    /** The function with its children passed through the visitor. */
    DensityFunction mapChildren(Visitor visitor);

    /** The function with its children and then itself passed through the visitor. */
    default DensityFunction mapAll(Visitor visitor) {
        return visitor.apply(mapChildren(visitor));
    }

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** A block position to compute at. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** One position. */
    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** The positions of an array to fill, by index. */
    interface ContextProvider {
        FunctionContext forIndex(int index);

        default void fillAllDirectly(double[] array, DensityFunction function) {
            for (int i = 0; i < array.length; i++) {
                array[i] = function.compute(forIndex(i));
            }
        }
    }

    /** Rewrites the functions of a tree, and binds the noises in it. */
    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** A function with no children that fills arrays point by point. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] array, ContextProvider provider) {
            provider.fillAllDirectly(array, this);
        }

        @Override
        default DensityFunction mapChildren(Visitor visitor) {
            return this;
        }
    }

    /** A noise by its parameters, and the noise made from them once the seed is known (null before). */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public static final Codec<NoiseHolder> CODEC = RegistryFileCodec.create(Registries.NOISE, NormalNoise.NoiseParameters.DIRECT_CODEC)
                .xmap(data -> new NoiseHolder(data, null), NoiseHolder::noiseData);

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }
    }
}
