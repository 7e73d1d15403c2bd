// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;

/** Records work for the device: render passes, buffer writes and copies. */
public class CommandEncoder {
    private final TransientMemory transientMemory = new TransientMemory();

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) { return new RenderPass(descriptor); }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) { slice.write(data); }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
        if (source.isClosed() || destination.isClosed()) throw new IllegalStateException("Copy with a closed texture");
    }

    public void copyBufferToTexture(GpuBufferSlice source, int sourceX, int sourceY, int width, int height, GpuTexture destination,
            int mipLevel, int destX, int destY, int destZ, int copyWidth, int copyHeight) {
        if (destination.isClosed()) throw new IllegalStateException("Copy into a closed texture");
    }

    public TransientMemory transientMemory() { return transientMemory; }

    /** Short-lived upload memory for one frame. */
    public static class TransientMemory {
        public GpuBufferSlice uploadStaging(ByteBuffer data, long alignment, int usage) {
            GpuBuffer staging = new GpuBuffer("staging", GpuBuffer.USAGE_COPY_SRC | usage, data.remaining());
            GpuBufferSlice slice = staging.slice();
            slice.write(data);
            return slice;
        }
    }
}
