// Stand-in for the host (com.geckolib.cache.model): the members the mods call; not the real library.
package com.geckolib.cache.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** One face of a cube. */
public record GeoQuad(GeoVertex[] vertices, float normalX, float normalY, float normalZ, Direction direction) {
    public Vector3f normalVec() {
        return new Vector3f(this.normalX, this.normalY, this.normalZ);
    }

    /** Hands the face's vertices, moved by {@code pose}, to the consumer. */
    public void render(Matrix4f pose, Vector3f normal, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        Vector3f position = new Vector3f();
        for (GeoVertex vertex : this.vertices) {
            pose.transformPosition(vertex.posX() / 16F, vertex.posY() / 16F, vertex.posZ() / 16F, position);
            consumer.addVertex(position.x, position.y, position.z, color, vertex.texU(), vertex.texV(), packedOverlay,
                    packedLight, normal.x, normal.y, normal.z);
        }
    }
}
