// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.util.KeyDispatchDataCodec;

/** The plain density functions. */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction zero() {
        return new Constant(0.0);
    }

    /** What stands in a noise chunk where structures reshape terrain, or a marker for none. */
    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
    }

    /** The same value everywhere. */
    record Constant(double value) implements DensityFunction.SimpleFunction {
        /**
         * Any double is read here, while Minecraft rejects constants outside ±1,000,000.
         */
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }
}
