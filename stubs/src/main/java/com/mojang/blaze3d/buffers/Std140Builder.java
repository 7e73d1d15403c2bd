// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

/** Writes values into a byte buffer with std140 alignment. */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) { return new Std140Builder(buffer); }

    /**
     * This stub takes the block from the stack with calloc, so any padding that alignment skips
     * reads as zero; Minecraft takes it with malloc, which leaves that padding as whatever the
     * stack held.
     */
    public static Std140Builder onStack(MemoryStack stack, int size) { return new Std140Builder(stack.calloc(size)); }

    private Std140Builder align(int alignment) {
        int at = buffer.position() - start;
        buffer.position(start + (at + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(float value) { align(4).buffer.putFloat(value); return this; }
    public Std140Builder putInt(int value) { align(4).buffer.putInt(value); return this; }
    public Std140Builder putVec2(float x, float y) { align(8).buffer.putFloat(x).putFloat(y); return this; }
    public Std140Builder putVec3(float x, float y, float z) { align(16).buffer.putFloat(x).putFloat(y).putFloat(z); return this; }
    public Std140Builder putVec4(float x, float y, float z, float w) { align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w); return this; }

    public Std140Builder putIVec4(int x, int y, int z, int w) { align(16).buffer.putInt(x).putInt(y).putInt(z).putInt(w); return this; }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    /** The bytes written so far. */
    public ByteBuffer get() { return buffer.duplicate().flip().position(start); }
}
