/*
 * A VertexConsumer decorator that depends on call order. addVertex maps the posed position through
 * inversePose into model space, tests it against the cabin ellipsoid and stores the result in
 * inside. The setUv2 call that follows for the same vertex then raises its block light. Every
 * other attribute, and the posed position itself, goes to the delegate unchanged.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Passes the submarine's vertices on, lighting the cabin: while the lights are on, every vertex
 * inside the cabin gets the full block light of the indoor lamps, whatever the world light is.
 * Positions arrive posed, so the inverse pose brings each one back into the model's own space.
 */
final class SubmarineInteriorVertices implements VertexConsumer {
    /** The cabin, as an ellipsoid in model space (blocks): centre and radii. */
    static final float CABIN_Y = 2.3F;
    static final float RADIUS_X = 1.1F;
    static final float RADIUS_Y = 0.95F;
    static final float RADIUS_Z = 1.6F;
    /** Block light of a lit cabin, in the packed-light units of setUv2. */
    static final int LAMP_LIGHT = 240;

    private final VertexConsumer delegate;
    private final Matrix4f inversePose;
    private final Vector3f scratch = new Vector3f();
    private boolean inside;

    SubmarineInteriorVertices(VertexConsumer delegate, Matrix4f inversePose) {
        this.delegate = delegate;
        this.inversePose = inversePose;
    }

    /**
     * A point is scaled by each radius and tested against the unit sphere, and the boundary counts
     * as inside. For example, (0, 3.25, 0) gives dy = 1 and a sum of 1, so it is inside; (1.1,
     * 2.3, 1.6) gives 1 + 0 + 1 = 2, so it is outside.
     */
    static boolean inCabin(float x, float y, float z) {
        float dx = x / RADIUS_X, dy = (y - CABIN_Y) / RADIUS_Y, dz = z / RADIUS_Z;
        return dx * dx + dy * dy + dz * dz <= 1.0F;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        inversePose.transformPosition(x, y, z, scratch);
        // inside holds only the latest vertex's result and is overwritten by every addVertex.
        inside = inCabin(scratch.x, scratch.y, scratch.z);
        // Only the model-space copy in scratch is tested; the delegate still gets the posed
        // coordinates.
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        delegate.setColor(argb);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        // u is the block light; the sky light in v is left as the world gives it.
        delegate.setUv2(inside ? Math.max(u, LAMP_LIGHT) : u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }
}
