// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.List;
import net.minecraft.client.renderer.StagedVertexBuffer;

/** A render type resolved for drawing now: pipeline, target, transforms, scissor and bound textures. */
public class PreparedRenderType {
    private final RenderPipeline pipeline;
    private final OutputTarget outputTarget;
    private final GpuBufferSlice dynamicTransforms;
    private final ScissorState scissorState;
    private final List<Texture> textures;

    public PreparedRenderType(RenderPipeline pipeline, OutputTarget outputTarget, GpuBufferSlice dynamicTransforms,
            ScissorState scissorState, List<Texture> textures) {
        this.pipeline = pipeline;
        this.outputTarget = outputTarget;
        this.dynamicTransforms = dynamicTransforms;
        this.scissorState = scissorState;
        this.textures = textures;
    }

    public RenderPipeline pipeline() { return pipeline; }
    public OutputTarget outputTarget() { return outputTarget; }
    public GpuBufferSlice dynamicTransforms() { return dynamicTransforms; }
    public ScissorState scissorState() { return scissorState; }
    public List<Texture> textures() { return textures; }

    /** Draws staged vertices with this type's state into its output target. */
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) {
        RenderTarget target = outputTarget.getRenderTarget();
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "prepared render type").withColorAttachment(target.getColorTextureView());
        if (target.useDepth) descriptor = descriptor.withDepthAttachment(target.getDepthTextureView());
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            if (scissorState.enabled()) pass.enableScissor(scissorState.x(), scissorState.y(), scissorState.width(), scissorState.height());
            for (Texture texture : textures) pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
    }

    public void drawFromBuffer(com.mojang.blaze3d.buffers.GpuBuffer vertexBuffer, com.mojang.blaze3d.buffers.GpuBuffer indexBuffer,
            com.mojang.blaze3d.IndexType indexType, int baseVertex, int firstIndex, int indexCount) {
        drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(vertexBuffer, indexBuffer, indexType, indexCount, firstIndex, baseVertex));
    }

    /** A texture bound to a sampler name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
