// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

/** Built vertices (and, once sorted, indices) with the state needed to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private final DrawState drawState;
    private ByteBufferBuilder.Result indexBuffer;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer.byteBuffer(); }

    /**
     * Nothing in this stub assigns the index buffer, so this always returns null. The host fills
     * it when a mesh's quads are sorted.
     */
    public ByteBuffer indexBuffer() { return indexBuffer == null ? null : indexBuffer.byteBuffer(); }

    public DrawState drawState() { return drawState; }

    /** Reads the centre of each quad (the average of its four positions) into the array, from the given index on. */
    public static void decodeQuadCentroids(ByteBuffer vertices, int vertexCount, VertexFormat format, CompactVectorArray out, int outOffset) {
        int stride = format.getVertexSize();
        int position = format.getElement("Position").offset();
        for (int quad = 0; quad < vertexCount / 4; quad++) {
            float x = 0, y = 0, z = 0;
            for (int v = 0; v < 4; v++) {
                int at = (quad * 4 + v) * stride + position;
                x += vertices.getFloat(at);
                y += vertices.getFloat(at + 4);
                z += vertices.getFloat(at + 8);
            }
            out.set(outOffset + quad, x / 4, y / 4, z / 4);
        }
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) indexBuffer.close();
    }

    /** How many vertices and indices, in which layout and topology. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology topology, IndexType indexType) {
    }

    /** The quad centres of a mesh, from which a sorted index buffer is written. */
    public record SortState(CompactVectorArray centroids, IndexType indexType) {
        public ByteBufferBuilder.Result writeSortedIndexBuffer(ByteBufferBuilder memory, VertexSorting sorting) {
            int bytes = centroids.size() * 6 * indexType.bytes;
            writeSortedIndexBuffer(MemoryUtil.memByteBuffer(memory.reserve(bytes), bytes).order(java.nio.ByteOrder.nativeOrder()), sorting);
            return memory.build();
        }

        /** Writes six indices per quad, the quads in the sorting's order, from the buffer's position on. */
        public void writeSortedIndexBuffer(ByteBuffer out, VertexSorting sorting) {
            int[] pattern = {0, 1, 2, 2, 3, 0};
            for (int quad : sorting.sort(centroids)) {
                for (int corner : pattern) {
                    int index = quad * 4 + corner;
                    if (indexType == IndexType.SHORT) out.putShort((short) index);
                    else out.putInt(index);
                }
            }
        }
    }
}
