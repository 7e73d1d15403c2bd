// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Vertices for several draws written in one frame, then uploaded to device buffers together; each
 * draw's buffers and index range are read back for drawing. endFrame() drops the frame's draws.
 */
public class StagedVertexBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final int initialCapacity;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<Draw, ExecuteInfo> uploaded = new HashMap<>();

    public StagedVertexBuffer(Supplier<String> label, int initialCapacity) {
        this.label = label;
        this.initialCapacity = initialCapacity;
    }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology) { return appendDraw(format, topology, null); }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting) {
        ByteBufferBuilder memory = new ByteBufferBuilder(initialCapacity);
        Draw draw = new Draw(format, topology, sorting, memory, new BufferBuilder(memory, topology, format));
        draws.add(draw);
        return draw;
    }

    public VertexConsumer getVertexBuilder(Draw draw) { return draw.builder; }

    /** Builds every draw and copies it into device buffers. */
    public void upload() {
        for (Draw draw : draws) {
            if (uploaded.containsKey(draw)) continue;
            try (MeshData mesh = draw.builder.build()) {
                if (mesh == null) continue;
                int vertices = mesh.drawState().vertexCount();
                GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(() -> label.get() + " vertices",
                        GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, mesh.vertexBuffer());
                GpuBuffer indexBuffer;
                IndexType indexType;
                if (draw.sorting != null && draw.topology == PrimitiveTopology.QUADS) {
                    CompactVectorArray centroids = new CompactVectorArray(vertices / 4);
                    MeshData.decodeQuadCentroids(mesh.vertexBuffer(), vertices, draw.format, centroids, 0);
                    indexType = IndexType.least(vertices);
                    ByteBuffer indices = new MeshData.SortState(centroids, indexType).writeSortedIndexBuffer(draw.memory, draw.sorting).byteBuffer();
                    indexBuffer = RenderSystem.getDevice().createBuffer(() -> label.get() + " indices", GpuBuffer.USAGE_INDEX, indices);
                } else {
                    RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(draw.topology);
                    indexBuffer = sequential.getBuffer(mesh.drawState().indexCount());
                    indexType = sequential.type();
                }
                uploaded.put(draw, new ExecuteInfo(vertexBuffer, indexBuffer, indexType, mesh.drawState().indexCount(), 0, 0));
            }
        }
    }

    /** The buffers and index range of an uploaded draw; null when it had no vertices. */
    public ExecuteInfo getExecuteInfo(Draw draw) { return uploaded.get(draw); }

    public void endFrame() {
        uploaded.values().forEach(info -> info.vertexBuffer().close());
        uploaded.clear();
        draws.forEach(draw -> draw.memory.close());
        draws.clear();
    }

    @Override
    public void close() { endFrame(); }

    /** One draw being written. */
    public static class Draw {
        private final VertexFormat format;
        private final PrimitiveTopology topology;
        private final VertexSorting sorting;
        private final ByteBufferBuilder memory;
        private final BufferBuilder builder;

        private Draw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting, ByteBufferBuilder memory, BufferBuilder builder) {
            this.format = format;
            this.topology = topology;
            this.sorting = sorting;
            this.memory = memory;
            this.builder = builder;
        }
    }

    /** What drawing an uploaded draw needs. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int indexCount, int firstIndex, int baseVertex) {
    }
}
