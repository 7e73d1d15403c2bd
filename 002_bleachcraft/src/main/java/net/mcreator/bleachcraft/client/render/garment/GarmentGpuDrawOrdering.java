/*
 * Maps a render pipeline to the way its garment quads are ordered and builds execute info for
 * sequential quad draws. The translucent entity pipeline maps to SORTED, the cutout one to
 * SEQUENTIAL, and any other pipeline to null, so callers must handle a pipeline with no ordering.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;

/**
 * How garment quads are ordered for a render pipeline.
 * Translucent buffers are sorted on upload;
 * cutout buffers draw with the shared sequential quad index buffer.
 */
public enum GarmentGpuDrawOrdering {
    SORTED,
    SEQUENTIAL;

    static GarmentGpuDrawOrdering pipeline(RenderPipeline actual) {
        if (actual == RenderPipelines.ENTITY_TRANSLUCENT) {
            return SORTED;
        }
        if (actual == RenderPipelines.ENTITY_CUTOUT) {
            return SEQUENTIAL;
        }
        return null;
    }

    boolean sortOnUpload() {
        return this == SORTED;
    }

    static StagedVertexBuffer.ExecuteInfo sequential(
            GpuBuffer vertices, int vertexCount) {
        // The index buffer is the render system's shared sequential one for quads.
        return sequential(RenderSystem.getSequentialBuffer(
                PrimitiveTopology.QUADS), vertices, vertexCount);
    }

    static StagedVertexBuffer.ExecuteInfo sequential(
            RenderSystem.AutoStorageIndexBuffer indices, GpuBuffer vertices,
            int vertexCount) {
        // The count must be a non-negative multiple of 6, the index count of whole quads: 24
        // passes for four quads, 20 throws.
        if (vertexCount < 0 || vertexCount % 6 != 0) {
            throw new IllegalArgumentException("Incomplete sequential quad indices");
        }
        // The storage is checked before use. Example: 24 indices of a 2-byte type need at least 48
        // bytes, or the call throws.
        GpuBuffer buffer = indices.getBuffer(vertexCount);
        IndexType type = indices.type();
        if (buffer == null
                || buffer.isClosed()
                || type == null
                || buffer.size() < (long) vertexCount * type.bytes) {
            throw new IllegalStateException(
                    "Native sequential index storage unavailable");
        }
        return new StagedVertexBuffer.ExecuteInfo(vertices, buffer, type, 0, 0, vertexCount);
    }
}
