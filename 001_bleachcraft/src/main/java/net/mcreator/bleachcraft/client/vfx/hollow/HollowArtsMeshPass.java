/*
 * Collects an indexed triangle mesh on the CPU, uploads it with one uniform block into GPU
 * buffers, and draws it once for each phase whose pipeline is set. A user takes a pass from Pool,
 * calls setup, adds data with vertex, tri and uniforms, then prepare uploads it, draw binds it per
 * phase, and finish frees it for the pool again. Arrays and GPU buffers outlive each use so their
 * capacity is reused.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;

import org.lwjgl.system.MemoryUtil;

final class HollowArtsMeshPass implements HollowArtsPass {
    /**
     * Premultiplied-alpha blending: source colour and alpha are added at weight one and the
     * destination is scaled by one minus source alpha.
     */
    static final BlendFunction PREMULTIPLIED =
        new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);

    /**
     * A null pipeline turns that phase off: phases returns false and draw returns early.
     */
    RenderPipeline solid;
    RenderPipeline fx;
    RenderPipeline glow;
    String uniformName;
    double order = 7.0D;

    GpuTextureView texture;
    GpuSampler sampler;

    /**
     * Vertices packed flat, stride floats each; only the first vn * stride entries are live.
     */
    float[] v = new float[0];
    int vn;
    int stride;
    /**
     * Triangle indices, three per tri call; only the first in entries are live.
     */
    int[] idx = new int[0];
    int in;
    float[] u = new float[0];

    private GpuBuffer vertexBuffer;
    private GpuBuffer indexBuffer;
    private GpuBuffer uniformBuffer;
    /**
     * Set only after prepare finishes all three uploads and cleared by setup and finish, so draw
     * skips a pass not uploaded since its last setup.
     */
    private boolean ready;
    /**
     * Claimed by Pool.take and released by finish.
     */
    private boolean inUse;

    /**
     * Counts and texture are reset but the arrays, uniform block and GPU buffers are kept, so a
     * reused pass starts empty with its old capacity.
     */
    HollowArtsMeshPass setup(RenderPipeline solid, RenderPipeline fx, RenderPipeline glow, String uniformName,
            int stride, double order) {
        this.solid = solid;
        this.fx = fx;
        this.glow = glow;
        this.uniformName = uniformName;
        this.stride = stride;
        this.order = order;
        this.texture = null;
        this.sampler = null;
        this.vn = 0;
        this.in = 0;
        this.ready = false;
        return this;
    }

    /**
     * Grows each array to the larger of what is needed and double its length. With stride 5 from
     * empty: the first vertex needs 5 floats, giving 5; the second needs 10, giving 10; the third
     * needs 15, giving max(15, 20) = 20.
     */
    void ensure(int vertexNum, int indexNum) {
        if ((vn + vertexNum) * stride > v.length)
            v = Arrays.copyOf(v, Math.max((vn + vertexNum) * stride, v.length * 2));
        if (in + indexNum > idx.length)
            idx = Arrays.copyOf(idx, Math.max(in + indexNum, idx.length * 2));
    }

    /**
     * Copies exactly stride floats from f, so f needs at least that many, and returns the new
     * vertex's index for tri.
     */
    int vertex(float... f) {
        ensure(1, 0);
        System.arraycopy(f, 0, v, vn * stride, stride);
        return vn++;
    }

    void tri(int a, int b, int c) {
        ensure(0, 3);
        idx[in++] = a;
        idx[in++] = b;
        idx[in++] = c;
    }

    /**
     * Keeps the array itself, so edits before prepare are still uploaded; its length sets the
     * uniform size used by prepare and draw.
     */
    void uniforms(float[] block) {
        u = block;
    }

    @Override
    public double order() {
        return order;
    }

    @Override
    public boolean phases(Phase phase) {
        return switch (phase) {
            case SOLID -> solid != null;
            case FX -> fx != null;
            case GLOW -> glow != null;
        };
    }

    @Override
    public void prepare(Prepare ctx) {
        // An empty mesh leaves ready false, so draw skips it.
        if (vn == 0 || in == 0)
            return;

        GpuDevice device = ctx.device();
        // Casting to long first keeps the byte count from overflowing int.
        vertexBuffer = ensure(device, vertexBuffer, "vertices", 40,
            (long) vn * stride * Float.BYTES);
        indexBuffer = ensure(device, indexBuffer, "indices", 72,
            (long) in * Integer.BYTES);
        // At least 16 bytes; an empty block uploads 16 zero bytes because memCalloc zeroes the
        // memory.
        int ubytes = Math.max(16, u.length * Float.BYTES);
        uniformBuffer = ensure(device, uniformBuffer, "uniforms", 136, ubytes);

        ByteBuffer vertexBytes = MemoryUtil.memAlloc(vn * stride * Float.BYTES);
        ByteBuffer indexBytes = MemoryUtil.memAlloc(in * Integer.BYTES);
        ByteBuffer uniformBytes = MemoryUtil.memCalloc(ubytes);
        try {
            vertexBytes.asFloatBuffer().put(v, 0, vn * stride);
            indexBytes.asIntBuffer().put(idx, 0, in);
            uniformBytes.asFloatBuffer().put(u, 0, u.length);
            ctx.encoder().writeToBuffer(vertexBuffer.slice(0L, (long) vn * stride * Float.BYTES), vertexBytes);
            ctx.encoder().writeToBuffer(indexBuffer.slice(0L, in * (long) Integer.BYTES), indexBytes);
            ctx.encoder().writeToBuffer(uniformBuffer.slice(0L, ubytes), uniformBytes);
            ready = true;
        } finally {
            MemoryUtil.memFree(vertexBytes);
            MemoryUtil.memFree(indexBytes);
            MemoryUtil.memFree(uniformBytes);
        }
    }

    @Override
    public void draw(Phase phase, Target target) {
        if (!ready)
            return;
        RenderPipeline pipeline = switch (phase) {
            case SOLID -> solid;
            case FX -> fx;
            case GLOW -> glow;
        };
        if (pipeline == null)
            return;

        RenderPass pass = target.pass();
        pass.setPipeline(pipeline);
        target.bindCommon();
        // Same size as ubytes in prepare, so u must keep its length between the two calls.
        pass.setUniform(uniformName, uniformBuffer.slice(0L, Math.max(16, u.length * Float.BYTES)));
        if (texture != null) {
            // Falls back to the batch's nearest() sampler when none is set.
            pass.bindTexture("Sampler0", texture, sampler != null ? sampler : HollowArtsVfxBatch.nearest());
        }
        pass.setVertexBuffer(0, vertexBuffer.slice());
        pass.setIndexBuffer(indexBuffer, IndexType.INT);
        pass.drawIndexed(in, 1, 0, 0, 0);
    }

    @Override
    public void finish() {
        ready = false;
        inUse = false;
    }

    /**
     * Reuses an open buffer that is big enough, else closes it and makes a new one. Sizes: 100
     * bytes gives max(4096, 128) = 4096; 5000 gives highestOneBit(4999) = 4096, shifted to 8192;
     * 4096 gives highestOneBit(4095) = 2048, shifted to 4096.
     */
    private static GpuBuffer ensure(GpuDevice device, GpuBuffer buffer, String name, int usage, long size) {
        if (buffer != null && !buffer.isClosed() && buffer.size() >= size)
            return buffer;
        if (buffer != null && !buffer.isClosed())
            buffer.close();
        // Grow to the next power of two, at least 4 KiB.
        long cap = Math.max(4096L, Long.highestOneBit(Math.max(1L, size - 1L)) << 1);
        return device.createBuffer(() -> "BleachCraft Hollow Arts body " + name, usage, cap);
    }

    /**
     * Hands out the first free pass or adds a new one; passes are never removed, so the list keeps
     * the peak number used at once.
     */
    static final class Pool {
        private final List<HollowArtsMeshPass> all = new ArrayList<>();

        HollowArtsMeshPass take() {
            for (HollowArtsMeshPass p : all)
                if (!p.inUse) {
                    p.inUse = true;
                    return p;
                }
            HollowArtsMeshPass p = new HollowArtsMeshPass();
            p.inUse = true;
            all.add(p);
            return p;
        }
    }

    /**
     * Vertex and fragment shader share one id, and the projection layout is bound before the given
     * layouts. The solid phase targets RGBA8 and may write depth; other phases target RGBA16_FLOAT
     * without depth writes. Culling is off, so both faces draw.
     */
    static RenderPipeline pipeline(String name, String shader, Phase phase, Optional<BlendFunction> blend,
            boolean depthWrite, int writeMask, float biasScale, float biasConstant, VertexFormat format,
            List<String> defines, BindGroupLayout... layouts) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(HollowArtsVfxBatch.id("pipeline/" + name))
            .withVertexShader(HollowArtsVfxBatch.id("core/" + shader))
            .withFragmentShader(HollowArtsVfxBatch.id("core/" + shader));
        if (defines != null)
            for (String define : defines)
                builder = builder.withShaderDefine(define);
        builder = builder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION);
        for (BindGroupLayout layout : layouts)
            builder = builder.withBindGroupLayout(layout);
        boolean solidPhase = phase == Phase.SOLID;
        GpuFormat target = solidPhase ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT;
        return builder
            .withColorTargetState(new ColorTargetState(blend, target, writeMask))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL,
                solidPhase && depthWrite, biasScale, biasConstant))
            .withVertexBinding(0, format)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();
    }
}
