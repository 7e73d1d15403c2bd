// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public GpuBufferSlice slice(long offset, long length) { return buffer.slice(this.offset + offset, length); }

    /** Writes the bytes at the start of this slice. */
    public void write(ByteBuffer bytes) {
        if (bytes.remaining() > length) throw new IllegalArgumentException("Writing " + bytes.remaining() + " bytes into " + length);
        buffer.data().put((int) offset, bytes.duplicate(), bytes.position(), bytes.remaining());
    }

    /** Mapped bytes of a buffer, released when closed. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        /**
         * Closing releases nothing in this stub, unlike the game's mapped view, which unmaps the
         * buffer.
         */
        @Override
        public void close() { }
    }
}
