// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

/** A float function with known bounds of its results. */
public interface BoundedFloatFunction<C> {
    BoundedFloatFunction<Float> IDENTITY = new BoundedFloatFunction<>() {
        @Override
        public float apply(Float value) {
            return value;
        }

        @Override
        public float minValue() {
            return Float.NEGATIVE_INFINITY;
        }

        @Override
        public float maxValue() {
            return Float.POSITIVE_INFINITY;
        }
    };

    float apply(C context);

    float minValue();

    float maxValue();
}
