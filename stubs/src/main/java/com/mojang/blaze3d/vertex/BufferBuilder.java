// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import org.lwjgl.system.MemoryUtil;

/** Writes vertices in a format into native memory, attribute by attribute. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int vertexSize;
    private long vertexPointer = -1L;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.topology = topology;
        this.format = format;
        this.vertexSize = format.getVertexSize();
    }

    public MeshData build() {
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) return null;
        int indices = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        MeshData mesh = new MeshData(result, new MeshData.DrawState(format, vertices, indices, topology, IndexType.least(vertices)));
        vertices = 0;
        vertexPointer = -1L;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    private long attribute(String name) {
        if (vertexPointer == -1L) throw new IllegalStateException("Not building a vertex");
        VertexFormatElement element = format.getElement(name);
        return element == null ? -1L : vertexPointer + element.offset();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexPointer = buffer.reserve(vertexSize);
        // This stub zeroes each new vertex, so any attribute never set reads as zero; the game's
        // BufferBuilder instead throws an IllegalStateException listing the missing elements when
        // a vertex ends without every attribute of its format set.
        MemoryUtil.memSet(vertexPointer, 0, vertexSize);
        vertices++;
        long at = attribute("Position");
        if (at != -1L) {
            MemoryUtil.memPutFloat(at, x);
            MemoryUtil.memPutFloat(at + 4, y);
            MemoryUtil.memPutFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long at = attribute("Color");
        if (at != -1L) {
            MemoryUtil.memPutByte(at, (byte) red);
            MemoryUtil.memPutByte(at + 1, (byte) green);
            MemoryUtil.memPutByte(at + 2, (byte) blue);
            MemoryUtil.memPutByte(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) { return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24); }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long at = attribute("UV0");
        if (at != -1L) {
            MemoryUtil.memPutFloat(at, u);
            MemoryUtil.memPutFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) { return putShorts("UV1", u, v); }

    @Override
    public VertexConsumer setUv2(int u, int v) { return putShorts("UV2", u, v); }

    private VertexConsumer putShorts(String name, int u, int v) {
        long at = attribute(name);
        if (at != -1L) {
            MemoryUtil.memPutShort(at, (short) u);
            MemoryUtil.memPutShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long at = attribute("Normal");
        if (at != -1L) {
            MemoryUtil.memPutByte(at, (byte) (x * 127.0F));
            MemoryUtil.memPutByte(at + 1, (byte) (y * 127.0F));
            MemoryUtil.memPutByte(at + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        long at = attribute("LineWidth");
        if (at != -1L) MemoryUtil.memPutFloat(at, width);
        return this;
    }
}
