// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** The render thread's global state: the device, samplers, matrices and output overrides. */
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final ScissorState SCISSOR = new ScissorState();
    private static GpuBufferSlice projectionMatrixBuffer = DEVICE.createBuffer(() -> "projection", GpuBuffer.USAGE_UNIFORM, 64).slice();
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice savedProjectionMatrixBuffer;
    private static ProjectionType savedProjectionType;

    private RenderSystem() { }

    /**
     * Both getters return the one device built when this class loads. In the host, getDevice
     * throws and tryGetDevice returns null until a device has been initialized.
     */
    public static GpuDevice getDevice() { return DEVICE; }
    public static GpuDevice tryGetDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static boolean isOnRenderThread() { return Thread.currentThread() == RENDER_THREAD; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void bindDefaultUniforms(RenderPass pass) { pass.setUniform("Projection", projectionMatrixBuffer); }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }
    public static ProjectionType getProjectionType() { return projectionType; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrixBuffer = projectionMatrixBuffer;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() { setProjectionMatrix(savedProjectionMatrixBuffer, savedProjectionType); }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW_STACK); }
    public static ScissorState getScissorStateForRenderTypeDraws() { return SCISSOR; }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, t -> new AutoStorageIndexBuffer(t == PrimitiveTopology.QUADS ? 4 : 1,
                t == PrimitiveTopology.QUADS ? 6 : 1));
    }

    /** Samplers shared by everyone, one per address and filter mode. */
    public static class SamplerCache {
        private final Map<String, GpuSampler> samplers = new HashMap<>();

        public GpuSampler getSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
            return samplers.computeIfAbsent(u + "/" + v + "/" + min + "/" + mag + "/" + mipmaps,
                    k -> new GpuSampler(u, v, min, mag, 1, mipmaps ? OptionalDouble.empty() : OptionalDouble.of(0.0)));
        }

        public GpuSampler getClampToEdge(FilterMode filter) { return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false); }

        public GpuSampler getRepeat(FilterMode filter) { return getRepeat(filter, false); }

        public GpuSampler getRepeat(FilterMode filter, boolean mipmaps) { return getSampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, mipmaps); }
    }

    /** Per-draw transforms written into a uniform buffer. */
    public static class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView) {
            ByteBuffer bytes = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
            modelView.get(bytes);
            return DEVICE.createBuffer(() -> "DynamicTransforms", GpuBuffer.USAGE_UNIFORM, bytes).slice();
        }

        /**
         * The color modulator is ignored in this stub and only the model-view matrix is written.
         * The host packs it into the same uniform block.
         */
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
            return writeTransform(modelView);
        }

        /**
         * The color modulator, model offset and texture matrix are all ignored in this stub. The
         * host writes them alongside the model-view matrix.
         */
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
            return writeTransform(modelView);
        }
    }

    /** An index buffer that repeats one primitive's pattern, grown on demand. */
    public static class AutoStorageIndexBuffer {
        private final int vertexStride;
        private final int indexStride;
        private GpuBuffer buffer;

        AutoStorageIndexBuffer(int vertexStride, int indexStride) {
            this.vertexStride = vertexStride;
            this.indexStride = indexStride;
        }

        /**
         * This stub always reports INT. The host's buffer starts with short indices and switches
         * to int only when the index count needs it.
         */
        public IndexType type() { return IndexType.INT; }

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < indexCount * 4L) {
                int primitives = (indexCount + indexStride - 1) / indexStride;
                ByteBuffer bytes = ByteBuffer.allocate(primitives * indexStride * 4).order(ByteOrder.nativeOrder());
                for (int p = 0; p < primitives; p++) {
                    int base = p * vertexStride;
                    if (indexStride == 6) {
                        bytes.putInt(base).putInt(base + 1).putInt(base + 2).putInt(base + 2).putInt(base + 3).putInt(base);
                    } else {
                        bytes.putInt(base);
                    }
                }
                buffer = DEVICE.createBuffer(() -> "Auto Storage index buffer", GpuBuffer.USAGE_INDEX, bytes.flip());
            }
            return buffer;
        }
    }
}
