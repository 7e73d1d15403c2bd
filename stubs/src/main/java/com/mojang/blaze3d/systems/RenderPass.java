// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.HashMap;
import java.util.Map;

/**
 * A pass of draws into the attachments of its descriptor. The stand-in checks what the draws rely on
 * (a pipeline set, the pass still open) and counts them; nothing is drawn.
 */
public class RenderPass implements AutoCloseable {
    private final RenderPassDescriptor descriptor;
    private final Map<String, Object> bindings = new HashMap<>();
    private final ScissorState scissor = new ScissorState();
    private RenderPipeline pipeline;
    private GpuBufferSlice[] vertexBuffers = new GpuBufferSlice[4];
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private int drawCount;
    private boolean closed;

    public RenderPass(RenderPassDescriptor descriptor) { this.descriptor = descriptor; }

    public RenderPassDescriptor descriptor() { return descriptor; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }

    /**
     * The sampler argument is ignored and only the view is recorded, whereas the host binds the
     * sampler together with the view.
     */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { bindings.put(name, view); }

    public void setUniform(String name, GpuBuffer buffer) { bindings.put(name, buffer.slice()); }

    public void setUniform(String name, GpuBufferSlice slice) { bindings.put(name, slice); }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) { vertexBuffers[slot] = slice; }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void enableScissor(int x, int y, int width, int height) { scissor.enable(x, y, width, height); }

    public void disableScissor() { scissor.disable(); }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { recordDraw(); }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (indexBuffer == null) throw new IllegalStateException("drawIndexed without an index buffer");
        recordDraw();
    }

    private void recordDraw() {
        if (closed) throw new IllegalStateException("Draw on a closed render pass");
        if (pipeline == null) throw new IllegalStateException("Draw without a pipeline");
        drawCount++;
    }

    public int drawCount() { return drawCount; }

    @Override
    public void close() { closed = true; }

    /** The rectangle a pass draws into. */
    public record RenderArea(int x, int y, int width, int height) {
    }
}
