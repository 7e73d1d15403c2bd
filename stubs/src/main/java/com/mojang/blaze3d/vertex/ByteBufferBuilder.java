// Stand-in for the host (com.mojang.blaze3d.vertex): the members the mods call; not the real library.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.lwjgl.system.MemoryUtil;

/** Growable native memory that vertices are written into; build() hands out what was written since the last build. */
public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;

    public ByteBufferBuilder(int capacity) {
        this.capacity = Math.max(1, capacity);
        this.pointer = MemoryUtil.nmemAlloc(this.capacity);
    }

    public static ByteBufferBuilder exactlySized(int size) { return new ByteBufferBuilder(size); }

    /** Makes room for size more bytes and returns their address. */
    public long reserve(int size) {
        int start = writeOffset;
        int end = Math.addExact(start, size);
        if (end > capacity) {
            int grown = Math.max(end, capacity * 2);
            pointer = MemoryUtil.nmemRealloc(pointer, grown);
            capacity = grown;
        }
        writeOffset = end;
        return pointer + start;
    }

    public Result build() {
        int start = nextResultOffset;
        int size = writeOffset - start;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        return new Result(start, size);
    }

    public void clear() {
        writeOffset = 0;
        nextResultOffset = 0;
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
        }
    }

    /** A built range of the memory. */
    public class Result implements AutoCloseable {
        private final int offset;
        private final int size;

        Result(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }

        public int size() { return size; }

        public ByteBuffer byteBuffer() { return MemoryUtil.memByteBuffer(pointer + offset, size); }

        /**
         * Closing does nothing in this stub, so built ranges stay taken until clear() rewinds the
         * builder. In the host, closing a result lets the builder reuse that memory.
         */
        @Override
        public void close() { }
    }
}
