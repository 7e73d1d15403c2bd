// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

/** Orders quads back to front for translucent drawing: returns the quad indices in drawing order. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(point -> -point.lengthSquared());
    VertexSorting ORTHOGRAPHIC_Z = byDistance(point -> -point.z());

    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> {
            Vector3f scratch = new Vector3f();
            float[] keys = new float[centroids.size()];
            for (int i = 0; i < keys.length; i++) keys[i] = function.apply(centroids.get(i, scratch));
            return IntStream.range(0, keys.length).boxed().sorted(Comparator.comparingDouble(i -> keys[i]))
                    .mapToInt(Integer::intValue).toArray();
        };
    }

    int[] sort(CompactVectorArray centroids);

    @FunctionalInterface
    interface DistanceFunction {
        float apply(Vector3f point);
    }
}
