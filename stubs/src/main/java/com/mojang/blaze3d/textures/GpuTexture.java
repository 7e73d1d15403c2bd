// Stand-in for the host (com.mojang.blaze3d.textures): the members the mods call; not the real library.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A texture on the device: its label, usage, format and size (no texels are kept). */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.usage = usage;
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }
    public int getDepthOrLayers() { return depthOrLayers; }
    public int getMipLevels() { return mipLevels; }
    public GpuFormat getFormat() { return format; }
    public int usage() { return usage; }
    public String getLabel() { return label; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
