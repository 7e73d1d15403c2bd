// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import org.joml.Vector4fc;

/** What a render pass draws into: its color attachments (with optional clear colors), depth, and area. */
public record RenderPassDescriptor(Supplier<String> label, List<ColorAttachment> colorAttachments,
        GpuTextureView depthAttachment, java.util.OptionalDouble clearDepth, RenderPass.RenderArea renderArea) {
    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor(label, List.of(), null, java.util.OptionalDouble.empty(), null);
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view) { return withColorAttachment(view, Optional.empty()); }

    public RenderPassDescriptor withColorAttachment(GpuTextureView view, Optional<Vector4fc> clearColor) {
        List<ColorAttachment> attachments = new ArrayList<>(colorAttachments);
        attachments.add(new ColorAttachment(view, clearColor));
        return new RenderPassDescriptor(label, List.copyOf(attachments), depthAttachment, clearDepth, renderArea);
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view) { return withDepthAttachment(view, java.util.OptionalDouble.empty()); }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView view, java.util.OptionalDouble clearDepth) {
        return new RenderPassDescriptor(label, colorAttachments, view, clearDepth, renderArea);
    }

    public RenderPassDescriptor withRenderArea(RenderPass.RenderArea area) {
        return new RenderPassDescriptor(label, colorAttachments, depthAttachment, clearDepth, area);
    }

    public record ColorAttachment(GpuTextureView view, Optional<Vector4fc> clearColor) {
    }
}
