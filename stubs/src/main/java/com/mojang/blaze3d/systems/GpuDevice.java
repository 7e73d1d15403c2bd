// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Supplier;

/**
 * The graphics device, named as the game's OpenGL backend. The stand-in makes buffers (kept in
 * memory), textures and views (sizes and formats only) and accepts every pipeline; no window or GPU
 * is involved.
 */
public class GpuDevice {
    /**
     * These limits are fixed values. The game's device reads its backend name and limits from the
     * driver.
     */
    private final DeviceInfo info = new DeviceInfo("OpenGL", new DeviceLimits(8, 256, Integer.MAX_VALUE), true, 1.0);

    public DeviceInfo getDeviceInfo() { return info; }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(label.get(), usage, size); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.slice().write(data);
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return new GpuTexture(usage, label.get(), format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return createTexture(() -> label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture, 0, texture.getMipLevels()); }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    /** Accepts the pipeline: the stand-in compiles no shaders, so every pipeline with both shaders named is valid. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        boolean valid = pipeline.getVertexShader() != null && pipeline.getFragmentShader() != null;
        return () -> valid;
    }

    /** As precompilePipeline, and a pipeline whose shader sources the given source lacks is invalid. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, com.mojang.blaze3d.shaders.ShaderSource sources) {
        boolean valid = sources.get(pipeline.getVertexShader(), com.mojang.blaze3d.shaders.ShaderType.VERTEX) != null
                && sources.get(pipeline.getFragmentShader(), com.mojang.blaze3d.shaders.ShaderType.FRAGMENT) != null;
        return () -> valid;
    }

    public GpuQueryPool createTimestampQueryPool(int size) { return new GpuQueryPool(size); }

    /**
     * Always empty here. The game's device returns the debug messages the driver last reported.
     */
    public List<String> getLastDebugMessages() { return List.of(); }
}
