// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A buffer on the device; the stand-in keeps its bytes in memory. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;
    public static final int USAGE_UNIFORM_TEXEL_BUFFER = 256;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocate(Math.toIntExact(size));
    }

    public long size() { return data.capacity(); }
    public int usage() { return usage; }
    public String getLabel() { return label; }
    public boolean isClosed() { return closed; }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size())
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " is outside a buffer of " + size());
        return new GpuBufferSlice(this, offset, length);
    }

    /** The bytes from offset to offset + length, for reading or writing. */
    public GpuBufferSlice.MappedView map(long offset, long length, boolean read, boolean write) {
        // The read and write flags, the usage and the closed state go unchecked in this stub; the
        // game's mapping refuses a closed buffer or one whose usage lacks the matching map flag.
        ByteBuffer view = data.duplicate().position((int) offset).limit((int) (offset + length)).slice();
        return new GpuBufferSlice.MappedView(view);
    }

    ByteBuffer data() { return data; }

    @Override
    public void close() { closed = true; }
}
