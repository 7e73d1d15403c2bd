// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBuffer;

/** A buffer of the OpenGL backend, with its object name. */
public class GlBuffer extends GpuBuffer {
    private final int handle;

    public GlBuffer(String label, int usage, long size, int handle) {
        super(label, usage, size);
        this.handle = handle;
    }

    public int handle() { return handle; }
}
