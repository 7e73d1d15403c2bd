// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A curve through points (location, value, derivative) over a coordinate function: cubic Hermite
 * between points, straight along the end derivative outside them.
 */
public final class CubicSpline<I extends BoundedFloatFunction<Float>> {
    private final I coordinate;
    private final float[] locations;
    private final float[] values;
    private final float[] derivatives;

    private CubicSpline(I coordinate, float[] locations, float[] values, float[] derivatives) {
        this.coordinate = coordinate;
        this.locations = locations;
        this.values = values;
        this.derivatives = derivatives;
    }

    public static <I extends BoundedFloatFunction<Float>> Builder<I> builder(I coordinate) {
        return new Builder<>(coordinate);
    }

    public static BoundedFloatFunction<Float> asSampler(CubicSpline<? extends BoundedFloatFunction<Float>> spline) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (float v : spline.values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float lo = min;
        float hi = max;
        return new BoundedFloatFunction<>() {
            @Override
            public float apply(Float input) {
                return spline.apply(input);
            }

            @Override
            public float minValue() {
                return lo;
            }

            @Override
            public float maxValue() {
                return hi;
            }
        };
    }

    /**
     * Here the input is always a Float and each point value a plain number, whereas the game's
     * spline takes any context type and can also use nested splines as point values.
     */
    public float apply(Float input) {
        float x = coordinate.apply(input);
        int n = locations.length;
        if (x <= locations[0]) {
            return values[0] + derivatives[0] * (x - locations[0]);
        }
        if (x >= locations[n - 1]) {
            return values[n - 1] + derivatives[n - 1] * (x - locations[n - 1]);
        }
        int i = 0;
        while (x > locations[i + 1]) {
            i++;
        }
        float width = locations[i + 1] - locations[i];
        float t = (x - locations[i]) / width;
        float t2 = t * t;
        float t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * values[i] + (t3 - 2 * t2 + t) * width * derivatives[i]
                + (-2 * t3 + 3 * t2) * values[i + 1] + (t3 - t2) * width * derivatives[i + 1];
    }

    /** Collects the points in order of location. */
    public static final class Builder<I extends BoundedFloatFunction<Float>> {
        private final I coordinate;
        private final List<float[]> points = new ArrayList<>();

        private Builder(I coordinate) {
            this.coordinate = coordinate;
        }

        public Builder<I> addPoint(float location, float value, float derivative) {
            if (!points.isEmpty() && location <= points.get(points.size() - 1)[0]) {
                throw new IllegalArgumentException("Please register points in ascending order");
            }
            points.add(new float[] {location, value, derivative});
            return this;
        }

        public CubicSpline<I> build() {
            if (points.isEmpty()) {
                throw new IllegalStateException("No elements added");
            }
            float[] l = new float[points.size()];
            float[] v = new float[points.size()];
            float[] d = new float[points.size()];
            for (int i = 0; i < l.length; i++) {
                l[i] = points.get(i)[0];
                v[i] = points.get(i)[1];
                d[i] = points.get(i)[2];
            }
            return new CubicSpline<>(coordinate, l, v, d);
        }
    }
}
