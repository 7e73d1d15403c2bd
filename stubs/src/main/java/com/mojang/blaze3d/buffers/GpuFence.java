// Stand-in for the host (com.mojang.blaze3d.buffers): the members the mods call; not the real library.
package com.mojang.blaze3d.buffers;

/** Signals when the device has finished earlier work; the stand-in device finishes at once. */
public class GpuFence implements AutoCloseable {
    public boolean awaitCompletion(long timeoutMs) { return true; }

    @Override
    public void close() { }
}
