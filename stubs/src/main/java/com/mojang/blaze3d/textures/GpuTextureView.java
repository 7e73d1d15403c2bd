// Stand-in for the host (com.mojang.blaze3d.textures): the members the mods call; not the real library.
package com.mojang.blaze3d.textures;

/** A view of some mip levels of a texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() { return texture; }
    public int baseMipLevel() { return baseMipLevel; }
    public int mipLevels() { return mipLevels; }
    public int getWidth(int mipLevel) { return texture.getWidth(baseMipLevel + mipLevel); }
    public int getHeight(int mipLevel) { return texture.getHeight(baseMipLevel + mipLevel); }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
