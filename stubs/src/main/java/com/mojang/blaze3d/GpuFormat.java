// Stand-in for the host (com.mojang.blaze3d): the members the mods call; not the real library.
package com.mojang.blaze3d;

/** Texel and vertex attribute formats, with their size in bytes. */
public enum GpuFormat {
    R32_FLOAT(4), R32_UINT(4), RG16_SINT(4), RG32_FLOAT(8), RGB32_FLOAT(12), RGBA8_UNORM(4), RGBA8_SNORM(4),
    RGBA16_FLOAT(8), RGBA16_UINT(8), RGBA32_FLOAT(16), D32_FLOAT(4);

    private final int size;

    GpuFormat(int size) { this.size = size; }

    public int size() { return size; }
}
