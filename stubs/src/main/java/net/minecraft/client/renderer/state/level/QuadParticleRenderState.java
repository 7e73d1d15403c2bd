// Stand-in for the host (net.minecraft.client.renderer.state.level): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.particle.SingleQuadParticle;

/** The quad particles of one frame, each as position, rotation, size, texture coordinates, color and light. */
public class QuadParticleRenderState {
    private final List<Quad> quads = new ArrayList<>();

    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot,
            float scale, float u0, float u1, float v0, float v1, int color, int lightCoords) {
        quads.add(new Quad(layer, x, y, z, xRot, yRot, zRot, wRot, scale, u0, u1, v0, v1, color, lightCoords));
    }

    public int particleCount() { return quads.size(); }

    public void clear() { quads.clear(); }

    private record Quad(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot,
            float scale, float u0, float u1, float v0, float v1, int color, int lightCoords) {
    }
}
