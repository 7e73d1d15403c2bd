// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import java.util.OptionalLong;

/** Timestamp queries; the stand-in device has no clock on the GPU, so none has a value. */
public class GpuQueryPool implements AutoCloseable {
    private final int size;

    public GpuQueryPool(int size) { this.size = size; }

    public OptionalLong getValue(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        return OptionalLong.empty();
    }

    @Override
    public void close() { }
}
