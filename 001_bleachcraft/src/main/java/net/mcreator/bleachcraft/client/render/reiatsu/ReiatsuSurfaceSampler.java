/*
 * Acts as a throwaway vertex sink: geometry is drawn into it and only positions and normals are
 * kept. Every four vertices form a quad whose centre, pushed slightly outward along the fourth
 * vertex's normal, becomes one sparkle sample. Colour, UV and line-width calls are ignored, and
 * the collected points feed the emitter factories.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/** Converts submit-time custom geometry into clearance-padded sparkle surface samples. */
public final class ReiatsuSurfaceSampler implements VertexConsumer {
    private static final float SURFACE_CLEARANCE = 0.020F;
    private final List<ReiatsuSparkleEmitter.SurfacePoint> points = new ArrayList<>();
    private int vertexCount;
    private float sumX, sumY, sumZ;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        sumX += x; sumY += y; sumZ += z; ++vertexCount;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        // Only the normal set after the fourth vertex counts. Corners (0,0,0), (1,0,0), (1,1,0),
        // (0,1,0) with normal (0,0,2) give length 2 and clearance 0.01, so the sample is (0.5,
        // 0.5, 0.02); dividing by the length keeps the offset at 0.02 whatever the normal's
        // length.
        if (vertexCount == 4) {
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            // Quads with non-finite positions or a near-zero normal are dropped, but the counters
            // below still reset so the next quad starts clean.
            if (Float.isFinite(sumX) && Float.isFinite(sumY) && Float.isFinite(sumZ)
                    && Float.isFinite(length) && length > 1.0E-6F) {
                float clearance = SURFACE_CLEARANCE / length;
                points.add(new ReiatsuSparkleEmitter.SurfacePoint(
                        sumX * 0.25F + x * clearance,
                        sumY * 0.25F + y * clearance,
                        sumZ * 0.25F + z * clearance));
            }
            vertexCount = 0;
            sumX = sumY = sumZ = 0.0F;
        }
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setColor(int color) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }

    public ReiatsuSparkleEmitter emitter(int seed) {
        return ReiatsuSparkleEmitter.sampledSurface(seed, points);
    }

    /**
     * Keeps the template's seed and cap; a disabled template or no collected quads gives NONE.
     */
    public ReiatsuSparkleEmitter emitter(ReiatsuSparkleEmitter template) {
        return template.withSurfacePoints(points);
    }
}
