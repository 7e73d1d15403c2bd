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

    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color,
            java.util.Optional<org.joml.Vector4fc> clearColor) {
        return createRenderPass(RenderPassDescriptor.create(label).withColorAttachment(color, clearColor));
    }

    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color,
            java.util.Optional<org.joml.Vector4fc> clearColor, com.mojang.blaze3d.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(label).withColorAttachment(color, clearColor);
        return createRenderPass(depth == null ? descriptor : descriptor.withDepthAttachment(depth, clearDepth));
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) { slice.write(data); }

    /**
     * Like the clear and writeToTexture calls below, this only checks that the textures are open
     * and changes no texels. The game's encoder does the copy on the GPU.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
        checkOpen(source);
        checkOpen(destination);
    }

    public void copyBufferToTexture(GpuBufferSlice source, int sourceX, int sourceY, int width, int height, GpuTexture destination,
            int mipLevel, int destX, int destY, int destZ, int copyWidth, int copyHeight) {
        checkOpen(destination);
    }

    public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice destination) {
        ByteBuffer bytes = source.buffer().map(source.offset(), source.length(), true, false).data();
        destination.write(bytes);
    }

    public void clearColorTexture(GpuTexture texture, org.joml.Vector4fc color) { checkOpen(texture); }

    public void clearDepthTexture(GpuTexture texture, double depth) { checkOpen(texture); }

    public void writeToTexture(GpuTexture texture, com.mojang.blaze3d.platform.NativeImage image) { checkOpen(texture); }

    public void writeTimestamp(GpuQueryPool pool, int index) { pool.getValue(index); }

    public com.mojang.blaze3d.buffers.GpuFence createFence() { return new com.mojang.blaze3d.buffers.GpuFence(); }

    private static void checkOpen(GpuTexture texture) {
        if (texture.isClosed()) throw new IllegalStateException("Texture " + texture.getLabel() + " is closed");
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
