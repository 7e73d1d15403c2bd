/*
 * Collects kido visual effects for one frame and renders them after the level. Producers call
 * cube, calloutQuad, zoneQuad and telegraph, and each call appends camera-relative vertices plus
 * one 12-vec4 record to a Group keyed by texture and blend mode; a fresh Group opens once 64
 * records fill the current one. afterLevel drives each frame: it clears old emissions, stores the
 * camera position and frustum that the emit methods read, runs the producers, stages every Group's
 * vertices and calls draw. draw uploads the record tables and renders a base pass ordered by
 * blend; when any group glows it adds a glow pass, a three-level downsample-and-blur chain and a
 * composite onto the main color target. All state is static and shared, and an exception in a
 * frame goes through fail, which releases GPU resources and makes every entry point a no-op for
 * the session.
 */
package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.kido.aim.KidoAimClient;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.telegraph.GroundTelegraphClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Batches every on-screen kido quad into staged vertex draws, one per group of
 * quads sharing a texture and blend mode.
 *
 * Every quad becomes 4 vertices carrying (position, uv, color, record, normal),
 * where {@code record} indexes a small per-group uniform table holding the
 * per-shape data (transform, tint, style params, bounds). The quads are written
 * into a {@link StagedVertexBuffer} via {@link VertexConsumer}, uploaded, and
 * drawn in a base pass followed by an optional glow/bloom chain.
 *
 * Positions are stored camera-relative in float.
 *
 * All pipelines are precompiled once; a failing pipeline or any runtime failure
 * disables the batch for the rest of the session with a log line.
 */
public final class KidoVfxBatch {
    /** Bloom strength written to the composite uniform. */
    static final float BLOOM_STRENGTH = 0.9F;

    /**
     * Blur step in pixels at a 720-pixel-tall frame; draw scales it by height/720 when the frame
     * is taller, so 1080 lines gives 1.8.
     */
    static final float BLUR_RADIUS = 1.2F;
    /**
     * Records per Group. group() opens a new Group once this many are taken, which also keeps
     * every record index within the 16 bits that write() extracts.
     */
    static final int RECORDS_PER_DRAW = 64;

    /** vec4 count per record. */
    static final int RECORD_VEC4 = 12;
    /**
     * Bytes of one uniform record table: 64 records × 12 vec4 × 16 bytes = 12288. This is the size
     * of each record buffer and of the host staging ByteBuffer.
     */
    private static final int RECORD_BYTES = RECORDS_PER_DRAW * RECORD_VEC4 * 16;
    /**
     * Each emitted vertex occupies ten floats in Group.verts, and the color and record ints are
     * kept as raw bits in float slots.
     */
    private static final int STRIDE = 10; // floats: x y z u v color record nx ny nz
    /** Safety cap: emissions beyond this count per frame are dropped. */
    static final int MAX_CUBES = 6144;

    /** Record kind for ground telegraph cells. */
    static final int KIND_TELEGRAPH = 42;

    /**
     * Layout of the per-group record table, bound as KidoRecords in every geometry pipeline.
     */
    private static final BindGroupLayout RECORDS = BindGroupLayout.builder()
        .withUniform("KidoRecords", UniformType.UNIFORM_BUFFER).build();
    /**
     * Downsample input: one sampler and no uniforms.
     */
    private static final BindGroupLayout SCREEN_IN =
        BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Blur passes sample one texture and read a vec4 whose first two components carry the
     * per-pixel step along x or y, as draw writes them.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
        .withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    /**
     * The composite reads the scene copy, the three bloom levels and the KidoBloom vec4.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
        .withSampler("SceneSampler").withSampler("Bloom0").withSampler("Bloom1")
        .withSampler("Bloom2").withUniform("KidoBloom", UniformType.UNIFORM_BUFFER).build();
    /**
     * Additive blending, used by the add base pipeline and by the glow pass that accumulates into
     * the HDR target.
     */
    private static final BlendFunction ADD = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);
    /** Premultiplied-alpha blending. */
    private static final BlendFunction PREMULTIPLIED =
        new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);

    // Geometry pipelines use the ENTITY vertex format: position, color, uv, uv2 (record), normal.
    static final RenderPipeline BASE_OPAQUE = geometry(
        "kido_vfx_opaque", false, Optional.empty(), CompareOp.GREATER_THAN_OR_EQUAL, true
    );
    /**
     * The alpha and add pipelines test depth but do not write it, so translucent quads neither
     * hide each other nor hide later geometry.
     */
    static final RenderPipeline BASE_ALPHA = geometry(
        "kido_vfx_alpha", false, Optional.of(PREMULTIPLIED), CompareOp.GREATER_THAN_OR_EQUAL, false
    );
    static final RenderPipeline BASE_ADD = geometry(
        "kido_vfx_add", false, Optional.of(ADD), CompareOp.GREATER_THAN_OR_EQUAL, false
    );
    /**
     * The veil skips the depth test entirely, so it draws even over geometry in front of it.
     */
    static final RenderPipeline BASE_VEIL = geometry(
        "kido_vfx_veil", false, Optional.of(PREMULTIPLIED), CompareOp.ALWAYS_PASS, false
    );
    /**
     * The glow variant compiles the same shader with GLOW defined and renders into the
     * RGBA16_FLOAT glow texture.
     */
    static final RenderPipeline GLOW = geometry(
        "kido_vfx_glow", true, Optional.of(ADD), CompareOp.GREATER_THAN_OR_EQUAL, false
    );
    /**
     * Screen passes: DOWN halves into a bloom level, BLUR_PASS runs one blur direction, and
     * COMPOSITE writes back to the 8-bit main color target.
     */
    static final RenderPipeline DOWN = screen(
        "kido_vfx_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT
    );
    static final RenderPipeline BLUR_PASS = screen(
        "kido_vfx_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT
    );
    static final RenderPipeline COMPOSITE = screen(
        "kido_vfx_bloom_composite", "kido_vfx_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM
    );

    /**
     * Byte size of one std140 vec4, used for the blur and bloom uniform buffers.
     */
    private static final int VEC4_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Depth of the bloom chain. Each level is half the previous one, e.g. 1920×1080 gives 960×540,
     * 480×270 and 240×135.
     */
    private static final int LEVELS = 3;

    /** true = permanently bypassed for this session (init/runtime failure). */
    private static boolean disabled;
    /**
     * Set by precompile. afterLevel compiles the pipelines on the first frame it reaches, whether
     * that frame is busy or idle.
     */
    private static boolean checked;
    /**
     * Told on each frame whether any effect is showing; idle frames hand it closeTargets.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Guards ensureRegistered so the listener is added to the event bus only once.
     */
    private static boolean listening;

    /** The last level-stage event handled, so a frame is only flushed once. */
    private static RenderLevelStageEvent.AfterLevel lastFrame;

    /** One batched draw: quads sharing a texture and blend mode. */
    private static final class Group {
        final Identifier texture;
        final int blend; // 0 = opaque, 1 = add, 2 = alpha, 3 = veil
        /**
         * Interleaved vertex data, STRIDE floats per vertex. It starts with room for 256 vertices
         * and is grown by room().
         */
        float[] verts = new float[STRIDE * 256];
        /**
         * Vertices written so far; put() advances it.
         */
        int vertexCount;
        /**
         * Record table mirrored into the GPU uniform buffer; record r occupies floats r*48 to
         * r*48+47.
         */
        final float[] records = new float[RECORDS_PER_DRAW * RECORD_VEC4 * 4];
        /**
         * Records taken so far, which is also the index the next emission receives.
         */
        int count;
        /**
         * Marks the group for the glow pass. cube sets it for non-veil blends, and telegraph sets
         * it when look[19] is positive; callouts and zones never set it.
         */
        boolean glows;

        Group(Identifier texture, int blend) {
            this.texture = texture;
            this.blend = blend;
        }

        /**
         * Grows verts to fit the extra vertices, at least doubling the array. With 2560 floats and
         * 254 vertices, adding 8 needs 2620 floats, so the array becomes 5120. put does no growing
         * itself, so callers reserve first.
         */
        void room(int vertices) {
            if ((vertexCount + vertices) * STRIDE > verts.length) {
                verts = Arrays.copyOf(verts, Math.max(verts.length * 2, (vertexCount + vertices) * STRIDE));
            }
        }
    }

    /**
     * Every Group of the frame in creation order. This order fixes the draw order within a blend
     * state and indexes RECORD_BUFFERS.
     */
    private static final List<Group> GROUPS = new ArrayList<>();
    /**
     * The Group currently open for each texture|blend key. A full Group is replaced here but stays
     * in GROUPS.
     */
    private static final Map<String, Group> OPEN = new HashMap<>();

    /**
     * One uniform buffer per Group index, kept across frames and only ever grown, so group i
     * always uploads into buffer i.
     */
    private static final List<GpuBuffer> RECORD_BUFFERS = new ArrayList<>();
    /**
     * Off-heap staging buffer in native byte order, reused for every group's upload.
     */
    private static ByteBuffer recordBytes;

    /**
     * Size the screen targets were built for. closeTargets zeroes it so ensureTargets rebuilds.
     */
    private static int width;
    private static int height;
    /**
     * HDR target that the glow pass renders into and the first downsample reads.
     */
    private static GpuTexture glow;

    /**
     * Copy of the main color taken before the composite, which samples it while writing the main
     * target.
     */
    private static GpuTexture scene;

    private static GpuTextureView glowView;

    private static GpuTextureView sceneView;

    /**
     * Bloom textures per level: [l][0] holds the downsampled and finally blurred image, and [l][1]
     * the horizontal-blur intermediate.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];

    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];

    /**
     * Per level, [0] holds the horizontal step and [1] the vertical step for the blur shader.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];

    /**
     * Bloom composite parameters, rewritten on each frame that reaches the bloom stage.
     */
    private static GpuBuffer bloomUniform;

    private KidoVfxBatch() {
    }

    /** False once the path has failed this session; producers then skip emitting. */
    public static boolean enabled() {
        return !disabled;
    }

    /** Registers the per-frame flush listener once. */
    public static void ensureRegistered() {
        if (listening) return;
        listening = true;
        NeoForge.EVENT_BUS.addListener(KidoVfxBatch::afterLevel);
    }

    /** Disables the batch for the rest of the session, with one log line. */
    static void fail(String what, Throwable failure) {
        // Only the first failure tears down resources and is logged; later calls return at once.
        if (disabled) return;
        disabled = true;
        // Releases targets, record buffers, staging and off-heap memory before logging, since
        // nothing draws again this session.
        close();
        BleachcraftMod.LOGGER.warn(
            "Kido VFX batch disabled for this session ({}): {}", what, failure.toString()
        );
    }

    /**
     * Looks up the open Group for this texture and blend, and opens a new one when there is none
     * or its 64 records are taken. For example, the 65th cube on one texture with additive blend
     * starts a second Group, drawn as a separate call.
     */
    private static Group group(Identifier texture, int blend) {
        // The key joins texture and blend as text, so one texture used with two blend modes yields
        // two Groups.
        String key = texture + "|" + blend;
        Group g = OPEN.get(key);
        if (g == null || g.count >= RECORDS_PER_DRAW) {
            g = new Group(texture, blend);
            OPEN.put(key, g);
            GROUPS.add(g);
        }
        return g;
    }

    /**
     * Shared scratch vector, reused for every corner of every cube.
     */
    private static final Vector3f TMP = new Vector3f();

    /**
     * Emit one animated model cube. Reads the interpolated vertices from the baked
     * clip, applies the scale, rotation and holder position, and stores
     * camera-relative world positions. Each quad's normal faces away from the
     * cube centre.
     */
    static void cube(
        Identifier texture, int kind, KidoBakedClips.Baked baked, int cubeIndex, int i0, int i1,
        float k, Vec3 holder, Quaternionf rotation, Vector3f scale, float[] tint, float fade,
        float age, float[] p, float[] p2
    ) {
        // Cheap rejects come first (disabled session, per-frame cap reached, cube faded to
        // nothing), so no record slot is taken.
        if (disabled || cubes >= MAX_CUBES || fade <= 0.002F) return;

        KidoBakedClips.Cube cube = baked.cubes()[cubeIndex];
        int n = cube.count();
        // Fewer than four corners cannot form a quad; the corners are consumed in groups of four
        // below.
        if (n < 4) return;

        // Two baked animation steps; each corner is linearly interpolated between them by k before
        // scaling.
        float[] a = baked.steps()[i0];
        float[] b = baked.steps()[i1];
        // Holder position relative to the camera, subtracted in double before narrowing so large
        // world coordinates keep their precision.
        float hx = (float) (holder.x - camX);
        float hy = (float) (holder.y - camY);
        float hz = (float) (holder.z - camZ);

        // Camera-relative world corners + the object-space bounds.
        float[] obj = new float[n * 3];
        float[] wld = new float[n * 3];
        float minX = Float.MAX_VALUE, minY = minX, minZ = minX;
        float maxX = -Float.MAX_VALUE, maxY = maxX, maxZ = maxX;
        for (int v = 0; v < n; v++) {
            int o = (cube.first() + v) * 3;
            // Example: a=1, b=3, k=0.25 gives 1.5, which is then multiplied by the scale on that
            // axis.
            float ox = (a[o] + (b[o] - a[o]) * k) * scale.x;
            float oy = (a[o + 1] + (b[o + 1] - a[o + 1]) * k) * scale.y;
            float oz = (a[o + 2] + (b[o + 2] - a[o + 2]) * k) * scale.z;
            obj[v * 3] = ox; obj[v * 3 + 1] = oy; obj[v * 3 + 2] = oz;
            // Rotation is applied after scale, about the holder origin; the min/max bounds stay in
            // the unrotated, scaled object space.
            rotation.transform(TMP.set(ox, oy, oz));
            wld[v * 3] = TMP.x + hx;
            wld[v * 3 + 1] = TMP.y + hy;
            wld[v * 3 + 2] = TMP.z + hz;
            minX = Math.min(minX, ox);
            minY = Math.min(minY, oy);
            minZ = Math.min(minZ, oz);
            maxX = Math.max(maxX, ox);
            maxY = Math.max(maxY, oy);
            maxZ = Math.max(maxZ, oz);
        }

        // Per local box axis: the vector from the mean of the corners on the low face
        // (box coordinate < 0.25) to the mean of those on the high face (> 0.75).
        float[] box = baked.box();
        // An axis with no corners on either face stays zero, which later gives it a zero
        // half-extent.
        float[][] axis = new float[3][3];
        for (int ax = 0; ax < 3; ax++) {
            float[] lo = new float[3], hi = new float[3];
            int nl = 0, nh = 0;
            for (int v = 0; v < n; v++) {
                // box holds each corner's 0..1 coordinates inside its cube; values between 0.25
                // and 0.75 count toward neither face.
                float c = box[(cube.first() + v) * 3 + ax];
                if (c < 0.25F) { for (int d = 0; d < 3; d++) lo[d] += wld[v * 3 + d]; nl++; }
                else if (c > 0.75F) { for (int d = 0; d < 3; d++) hi[d] += wld[v * 3 + d]; nh++; }
            }
            if (nl > 0 && nh > 0) {
                // The difference of the face means is the full edge vector in world space; a cube
                // scaled to width 2 along x gives a vector of length 2.
                for (int d = 0; d < 3; d++) axis[ax][d] = hi[d] / nh - lo[d] / nl;
            }
        }
        // Centre: each corner minus its offset along the recovered axes, averaged.
        float cx = 0.0F, cy = 0.0F, cz = 0.0F;
        for (int v = 0; v < n; v++) {
            // Offset of the corner from the box middle. A corner at box (1,0,1) sits (+0.5, −0.5,
            // +0.5) axis lengths away, and subtracting that leaves an estimate of the centre.
            float bx = box[(cube.first() + v) * 3] - 0.5F;
            float by = box[(cube.first() + v) * 3 + 1] - 0.5F;
            float bz = box[(cube.first() + v) * 3 + 2] - 0.5F;
            cx += wld[v * 3] - bx * axis[0][0] - by * axis[1][0] - bz * axis[2][0];
            cy += wld[v * 3 + 1] - bx * axis[0][1] - by * axis[1][1] - bz * axis[2][1];
            cz += wld[v * 3 + 2] - bx * axis[0][2] - by * axis[1][2] - bz * axis[2][2];
        }
        // n is at least 4 here, so the average is always defined.
        cx /= n;
        cy /= n;
        cz /= n;
        float[] half = new float[3];
        for (int ax = 0; ax < 3; ax++) {
            // The half-extent is half the edge length, so a length of 2 gives 1.
            half[ax] = 0.5F * (float) Math.sqrt(
                axis[ax][0] * axis[ax][0] + axis[ax][1] * axis[ax][1] + axis[ax][2] * axis[ax][2]
            );
        }

        float maxHalf = Math.max(half[0], Math.max(half[1], half[2]));
        if (maxHalf < 0.0001F) return; // fully collapsed — nothing to draw

        // Frustum cull against a box around the centre sized by the object-space extent.
        if (frustum != null) {
            // The sum of the three object-space extents is a generous bound on how far the rotated
            // cube reaches from its centre. The point box is inflated by it plus one block.
            float wx = maxX - minX + (maxY - minY) + (maxZ - minZ);
            // Centre moved back to absolute world coordinates for the frustum test.
            double ccx = cx + camX, ccy = cy + camY, ccz = cz + camZ;
            if (!frustum.isVisible(new AABB(ccx, ccy, ccz, ccx, ccy, ccz).inflate(wx + 1.0F))) return;
        }

        // li = the longest axis; radius = the shortest half-extent.
        int li = (half[0] >= half[1] && half[0] >= half[2]) ? 0
            : (half[1] >= half[2] ? 1 : 2);
        // Ties in the longest-axis pick go to the lower axis index. The shortest half-extent is
        // floored so that a flat cube still gets a positive radius.
        float radius = Math.max(0.0001F, Math.min(half[0], Math.min(half[1], half[2])));
        // Full length of the longest axis, floored so normalising its direction never divides by
        // zero.
        float axl = Math.max(0.000001F, half[li] * 2.0F);
        float axx = axis[li][0] / axl, axy = axis[li][1] / axl, axz = axis[li][2] / axl;

        // Blend comes from the model kind, so the group is chosen only after the cube has passed
        // every reject.
        int blend = KidoModels.blendOf(kind);
        Group g = group(texture, blend);
        // Record index within the group, shared by all of this cube's vertices.
        int r = g.count++;
        // records layout: holder/kind(0) rotation(1) tint/fade(2) age/radius/blend/side(3)
        // params(4-5) centre/halfLong(6) longAxis(7) min(8) max(9) size(10)
        // world centre mod 1024(11).
        float[] rec = g.records;
        int o = r * RECORD_VEC4 * 4;
        float[] size = baked.sizes();
        // The world centre is wrapped to 1024 to keep float precision far from the origin. Java's
        // % keeps the sign, so −1500 maps to −476.
        double wrap = 1024.0;
        float[][] vals = {
            {hx, hy, hz, kind},
            {rotation.x, rotation.y, rotation.z, rotation.w},
            {tint[0], tint[1], tint[2], fade},
            {age, radius, blend == 3 ? 3.0F : blend, KidoModels.sideOf(kind)},
            {p[0], p[1], p[2], p[3]},
            {p2[0], p2[1], p2[2], p2[3]},
            {cx, cy, cz, half[li]},
            {axx, axy, axz, 0.0F},
            {minX, minY, minZ, 0.0F},
            {maxX, maxY, maxZ, 0.0F},
            {size[cubeIndex * 3], size[cubeIndex * 3 + 1], size[cubeIndex * 3 + 2], 0.0F},
            {(float) ((cx + camX) % wrap), (float) ((cy + camY) % wrap), (float) ((cz + camZ) % wrap), 0.0F}
        };
        // Copies the twelve vec4 rows into the record in layout order; the row count must match
        // RECORD_VEC4.
        for (float[] vv : vals) {
            System.arraycopy(vv, 0, rec, o, 4);
            o += 4;
        }
        // Veil cubes alone stay out of the glow pass.
        if (blend != 3) g.glows = true;

        // Reserves space for every corner before the put calls.
        g.room(n);
        float[] uv = baked.uv();
        // Corners form consecutive quads; a trailing group of fewer than four is skipped.
        for (int q = 0; q + 4 <= n; q += 4) {
            // Face normal from the quad's edges, flipped to point away from the cube centre.
            float ax = wld[(q + 1) * 3] - wld[q * 3], ay = wld[(q + 1) * 3 + 1] - wld[q * 3 + 1];
            float az = wld[(q + 1) * 3 + 2] - wld[q * 3 + 2];
            float bx = wld[(q + 3) * 3] - wld[q * 3], by = wld[(q + 3) * 3 + 1] - wld[q * 3 + 1];
            float bz = wld[(q + 3) * 3 + 2] - wld[q * 3 + 2];
            // Cross product of the edge to the next corner and the edge to the fourth corner.
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (nl < 0.0000000001F) {
                // degenerate first corner — use the edges around the third corner
                ax = wld[(q + 2) * 3] - wld[(q + 1) * 3];
                ay = wld[(q + 2) * 3 + 1] - wld[(q + 1) * 3 + 1];
                az = wld[(q + 2) * 3 + 2] - wld[(q + 1) * 3 + 2];
                bx = wld[(q + 3) * 3] - wld[(q + 2) * 3];
                by = wld[(q + 3) * 3 + 1] - wld[(q + 2) * 3 + 1];
                bz = wld[(q + 3) * 3 + 2] - wld[(q + 2) * 3 + 2];
                nx = ay * bz - az * by; ny = az * bx - ax * bz; nz = ax * by - ay * bx;
                nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            }
            // Falls back to straight up when both edge pairs are degenerate.
            if (nl > 0.0000000001F) { nx /= nl; ny /= nl; nz /= nl; } else { nx = 0; ny = 1; nz = 0; }
            float fx = 0.0F, fy = 0.0F, fz = 0.0F;
            for (int c = 0; c < 4; c++) {
                fx += wld[(q + c) * 3];
                fy += wld[(q + c) * 3 + 1];
                fz += wld[(q + c) * 3 + 2];
            }
            // The face centre minus the cube centre, dotted with the normal; a negative result
            // means the normal points inward, so it is flipped.
            if ((fx * 0.25F - cx) * nx + (fy * 0.25F - cy) * ny + (fz * 0.25F - cz) * nz < 0.0F) {
                nx = -nx; ny = -ny; nz = -nz;
            }
            for (int c = 0; c < 4; c++) {
                int v = q + c;
                int src = cube.first() + v;
                // The vertex color encodes the corner's box coordinate per channel, e.g. 0.5
                // rounds to 128; alpha is always 255.
                int cr = Math.round(Math.clamp(box[src * 3], 0.0F, 1.0F) * 255.0F);
                int cg = Math.round(Math.clamp(box[src * 3 + 1], 0.0F, 1.0F) * 255.0F);
                int cb = Math.round(Math.clamp(box[src * 3 + 2], 0.0F, 1.0F) * 255.0F);
                put(g, wld[v * 3], wld[v * 3 + 1], wld[v * 3 + 2],
                    uv[src * 2], uv[src * 2 + 1], 0xFF000000 | (cr << 16) | (cg << 8) | cb, r, nx, ny, nz);
            }
        }
        // One cap unit per cube, whatever its quad count.
        cubes++;
    }

    /** Emit one speech-bubble quad (alpha-blended). */
    static void calloutQuad(Identifier texture, float[] corners, float[] uvs, float fade) {
        // Same rejects as cube; the callout takes one record slot and counts once toward the cap.
        if (disabled || cubes >= MAX_CUBES || fade <= 0.002F) return;
        Group g = group(texture, 2);
        int r = g.count++;
        int o = r * RECORD_VEC4 * 4;
        // Zeroes the record slot so every field not set below reads as zero.
        java.util.Arrays.fill(g.records, o, o + RECORD_VEC4 * 4, 0.0F);
        g.records[o + 3] = 40.0F;           // kind: callout
        g.records[o + 7] = 1.0F;            // identity rotation (w = 1)
        g.records[o + 11] = fade;           // tint/fade .w = fade
        g.records[o + 14] = 2.0F;           // blend: alpha
        // corners holds four xyz corners and uvs four uv pairs; the vertex color is a fixed grey
        // and the normal points up.
        g.room(4);
        for (int q = 0; q < 4; q++) {
            put(g, corners[q * 3], corners[q * 3 + 1], corners[q * 3 + 2],
                uvs[q * 2], uvs[q * 2 + 1], 0xFF808080, r, 0.0F, 1.0F, 0.0F);
        }
        cubes++;
    }

    /**
     * One coloured world quad on the zone texture. Four corner vertices in world
     * order; rgb is the tint, alpha the opacity. Camera-relative like every kido quad.
     */
    public static void zoneQuad(float[] corners, int rgb, float alpha) {
        // alpha doubles as the fade test; zone quads always land in the alpha-blended group on the
        // zone texture.
        if (disabled || cubes >= MAX_CUBES || alpha <= 0.002F) return;
        Group g = group(ZONE_TEXTURE, 2);
        int r = g.count++;
        int o = r * RECORD_VEC4 * 4;
        java.util.Arrays.fill(g.records, o, o + RECORD_VEC4 * 4, 0.0F);
        g.records[o + 3] = 41.0F;           // kind: zone
        g.records[o + 7] = 1.0F;
        // Unpacks 0xRRGGBB into a 0..1 tint, e.g. 0xFF8000 gives 1.0, about 0.502 and 0.0.
        g.records[o + 8] = ((rgb >> 16) & 0xFF) / 255.0F;
        g.records[o + 9] = ((rgb >> 8) & 0xFF) / 255.0F;
        g.records[o + 10] = (rgb & 0xFF) / 255.0F;
        g.records[o + 11] = alpha;          // tint/fade .w = fade
        g.records[o + 14] = 2.0F;
        g.room(4);
        for (int q = 0; q < 4; q++) {
            put(g, corners[q * 3], corners[q * 3 + 1], corners[q * 3 + 2], 0.0F, 0.0F, 0xFF808080, r, 0.0F, 1.0F, 0.0F);
        }
        cubes++;
    }

    /**
     * Shared by zone quads and telegraph cells, so both fall into the same alpha Group while it
     * has room.
     */
    private static final Identifier ZONE_TEXTURE = KidoModels.texture("kido_burst");

    /** Minimum telegraph look row length: tint/fade (4) + 20 parameter floats. */
    public static final int TELEGRAPH_LOOK = 24;

    /**
     * One baked ground-telegraph cell (KIND_TELEGRAPH): {@code quads} world quads
     * sharing one record built from the look row ({@link #TELEGRAPH_LOOK}). Returns
     * false when the cell is skipped (disabled, over the per-frame cap, invisible
     * or culled).
     */
    public static boolean telegraph(
        float[] corners, float[] uvs, int quads, float[] look, float age, net.minecraft.world.phys.AABB bounds
    ) {
        // The whole cell is rejected if its quads would pass the cap, counting every quad. look[3]
        // is the fade slot of the tint row.
        if (disabled || quads <= 0 || cubes + quads > MAX_CUBES
            || look.length < TELEGRAPH_LOOK || look[3] <= 0.002F) {
            return false;
        }
        // Culls with the caller's bounds in absolute world coordinates; with no bounds or no
        // frustum the cell is kept.
        if (frustum != null && bounds != null && !frustum.isVisible(bounds)) return false;
        Group g = group(ZONE_TEXTURE, 2);
        int r = g.count++;
        int o = r * RECORD_VEC4 * 4;
        java.util.Arrays.fill(g.records, o, o + RECORD_VEC4 * 4, 0.0F);
        g.records[o + 3] = KIND_TELEGRAPH;
        g.records[o + 7] = 1.0F;            // identity rotation (w = 1)
        // look[0..3] fill the tint/fade row, and look[4..23] fill record floats 16 to 35, i.e.
        // rows 4 through 8.
        System.arraycopy(look, 0, g.records, o + 8, 4);   // tint + fade
        g.records[o + 12] = age;            // age
        g.records[o + 14] = 2.0F;
        System.arraycopy(look, 4, g.records, o + 16, 20); // remaining look parameters
        // look[19] lands in the w of row 7; a positive value adds this group to the glow pass.
        if (look[19] > 0.0F) g.glows = true;
        g.room(quads * 4);
        for (int q = 0; q < quads; q++) {
            for (int c = 0; c < 4; c++) {
                int v = q * 4 + c;
                put(g, corners[v * 3], corners[v * 3 + 1], corners[v * 3 + 2],
                    uvs[v * 2], uvs[v * 2 + 1], 0xFF808080, r, 0.0F, 1.0F, 0.0F);
            }
        }
        // Counts every quad toward the cap, not one per cell.
        cubes += quads;
        return true;
    }

    /** Camera world position the latest batch is relative to. */
    public static Vec3 camera() {
        // Returns the camera stored by the latest afterLevel, which the emit paths subtract from
        // positions.
        return new Vec3(camX, camY, camZ);
    }

    /**
     * Camera position of the current frame, written by afterLevel before the producers run.
     */
    static double camX, camY, camZ;

    /** The active frame's frustum, used to cull each emission. */
    private static Frustum frustum;

    /** Cubes and telegraph quads emitted this frame. */
    private static int cubes;

    /**
     * Appends one vertex at vertexCount; the caller must have reserved space with room. Color and
     * record are kept as float bit patterns so one ten-float layout holds every field.
     */
    private static void put(Group g, float x, float y, float z, float u, float v, int color, int record, float nx, float ny, float nz) {
        int o = g.vertexCount++ * STRIDE;
        float[] a = g.verts;
        a[o] = x; a[o + 1] = y; a[o + 2] = z;
        a[o + 3] = u; a[o + 4] = v;
        // Stored via intBitsToFloat and read back in write with floatToRawIntBits.
        a[o + 5] = Float.intBitsToFloat(color);
        a[o + 6] = Float.intBitsToFloat(record);
        a[o + 7] = nx; a[o + 8] = ny; a[o + 9] = nz;
    }

    /** Write one group's vertices into the staging builder, record index in the UV2 slot. */
    private static void write(VertexConsumer out, Group g) {
        float[] a = g.verts;
        for (int i = 0; i < g.vertexCount; i++) {
            int o = i * STRIDE;
            // Record index as the low 16 bits of the stored bit pattern.
            int record = Float.floatToRawIntBits(a[o + 6]) & 0xFFFF;
            // Passes position, the stored color bits and uv, then the record index as the next int
            // with 0 after it, then the normal.
            out.addVertex(
                a[o], a[o + 1], a[o + 2], Float.floatToRawIntBits(a[o + 5]),
                a[o + 3], a[o + 4], record, 0, a[o + 7], a[o + 8], a[o + 9]
            );
        }
    }

    /** End-of-level flush — staged draws of every emitted quad, composited over the frame. */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The same event object can arrive more than once; the identity comparison gives one flush
        // per frame.
        if (event == lastFrame) return;
        lastFrame = event;

        // Emissions made outside a flush are discarded first, even when the batch is disabled.
        GROUPS.clear();
        OPEN.clear();
        cubes = 0;
        if (disabled) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        try {
            // Never draw into the shadow pass.
            if (SenbonzakuraMaterials.renderingShadowPass()) return;
            boolean zone = KidoAimClient.showing();
            // Ground telegraphs are drawn even when no cast is active.
            boolean telegraphs = GroundTelegraphClient.showing();
            // With nothing to show, the frame still compiles the pipelines once so failures
            // surface early, and passes closeTargets to IDLE. No staging or drawing happens.
            if (!KidoVfxClient.active() && !zone && !telegraphs) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                IDLE.idle(KidoVfxBatch::closeTargets);
                return;
            }
            // Reports to IDLE that this frame draws.
            IDLE.active();

            CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
            Vec3 cam = camera.pos;
            // The camera and frustum must be stored before the producers run, because every emit
            // method subtracts camX/Y/Z and culls against frustum.
            camX = cam.x; camY = cam.y; camZ = cam.z;
            frustum = camera.cullFrustum;
            // Fractional game time.
            float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Level time plus the partial tick; tick 1200 at 0.4 gives 1200.4, passed to the
            // producers as now.
            double now = minecraft.level.getGameTime() + partial;

            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            GpuTexture color = target.getColorTexture();
            GpuTextureView colorView = target.getColorTextureView();
            GpuTextureView depthView = target.getDepthTextureView();
            // The base pipelines and the scene copy are RGBA8_UNORM, so a main target in any other
            // format skips the frame.
            if (color == null || colorView == null || depthView == null
                || color.getFormat() != GpuFormat.RGBA8_UNORM) return;

            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            if (projection == null) return;
            GpuDevice device = RenderSystem.getDevice();
            // Compilation throws on failure, and the catch below turns that into a session
            // disable.
            if (!checked) precompile(device);

            // producers → groups (each emission culls itself)
            if (telegraphs) GroundTelegraphClient.emit(now);
            if (KidoVfxClient.active()) KidoVfxClient.buildBatch(minecraft.level, now, partial, camera);
            if (zone) KidoAimClient.emit();
            // Nothing survived the rejects and culls this frame.
            if (GROUPS.isEmpty()) return;

            if (staged == null) {
                // Created once and reused across frames; endFrame in draw finishes each frame's
                // use of it.
                staged = new StagedVertexBuffer(() -> "BleachCraft Kido VFX", 64 * 1024);
            }
            List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
            try (ReiatsuRenderBridge.Scope _bridge = ReiatsuRenderBridge.openGeometry()) {
                for (Group g : GROUPS) {
                    // One staged draw per Group in GROUPS order, so draws.get(i) matches
                    // GROUPS.get(i) in draw.
                    StagedVertexBuffer.Draw draw = staged.appendDraw(
                        DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS
                    );
                    write(staged.getVertexBuilder(draw), g);
                    draws.add(draw);
                }
            }

            // draw reads this frame's groups from GROUPS; the finally below clears them only
            // afterwards.
            draw(event, device, color, colorView, depthView, projection, draws);
        } catch (RuntimeException | LinkageError failure) {
            fail("draw", failure);
        } finally {
            // Resetting here keeps a failed or empty frame from carrying groups, the cap count or
            // a stale frustum into the next one.
            GROUPS.clear();
            OPEN.clear();
            cubes = 0;
            frustum = null;
        }
    }

    /** Staging buffer for the batch vertices. */
    private static StagedVertexBuffer staged;

    private static void draw(
        RenderLevelStageEvent.AfterLevel event, GpuDevice device, GpuTexture color, GpuTextureView colorView,
        GpuTextureView depthView, GpuBufferSlice projection, List<StagedVertexBuffer.Draw> draws
    ) {
        // Size at mip level 0 of the main color target, used for all full-size targets and render
        // areas.
        int w = color.getWidth(0);
        int h = color.getHeight(0);

        // upload the staged vertices before resolving the draw infos
        staged.upload();
        try {
            // n equals draws.size() because afterLevel appended one draw per group.
            int n = GROUPS.size();
            StagedVertexBuffer.ExecuteInfo[] infos = new StagedVertexBuffer.ExecuteInfo[n];
            boolean any = false;
            boolean glows = false;
            for (int i = 0; i < n; i++) {
                infos[i] = staged.getExecuteInfo(draws.get(i));
                // A null info means the draw has nothing to execute; that group is skipped in
                // every pass and its glow flag is ignored.
                if (infos[i] != null) {
                    any = true;
                    glows |= GROUPS.get(i).glows;
                }
            }
            // The finally still ends the staged frame on this early return.
            if (!any) return;

            // Model-view transform for this frame; bindDefaultUniforms binds the globals.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(new org.joml.Matrix4f(event.getModelViewMatrix()));

            // Rebuilds the glow, scene and bloom targets only when the size changed or they were
            // released.
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            if (recordBytes == null) {
                // Allocated off-heap once and freed only by close.
                recordBytes = MemoryUtil.memAlloc(RECORD_BYTES).order(ByteOrder.nativeOrder());
            }
            // Record buffers grow to the largest group count seen; k is captured for the label.
            while (RECORD_BUFFERS.size() < n) {
                int k = RECORD_BUFFERS.size();
                RECORD_BUFFERS.add(device.createBuffer(
                    () -> "BleachCraft Kido VFX records " + k,
                    136, (long) RECORD_BYTES
                ));
            }
            for (int i = 0; i < n; i++) {
                if (infos[i] == null) continue;
                Group g = GROUPS.get(i);
                recordBytes.clear();
                // Floats in use: each record is 48 floats, so 3 records fill 144 floats (576
                // bytes).
                int floats = g.count * RECORD_VEC4 * 4;
                // Absolute puts leave the position at 0. Only the first count records are
                // refreshed, and the full fixed-size table is uploaded.
                for (int f = 0; f < floats; f++) recordBytes.putFloat(f * 4, g.records[f]);
                recordBytes.position(0).limit(RECORD_BYTES);
                encoder.writeToBuffer(RECORD_BUFFERS.get(i).slice(), recordBytes);
            }

            // The radius scales with height above 720 lines: 1080 gives 1.2 × 1.5 = 1.8.
            float radius = BLUR_RADIUS * Math.max(1.0F, h / 720.0F);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    // Dividing by the level's size turns the pixel radius into a
                    // texture-coordinate step, e.g. 1.8 / 960 at level 0 of a 1920-wide frame.
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(
                        blurUniforms[l][0].slice(),
                        Std140Builder.onStack(stack, VEC4_SIZE).putVec4(radius / lw, 0.0F, 0.0F, 0.0F).get()
                    );
                    encoder.writeToBuffer(
                        blurUniforms[l][1].slice(),
                        Std140Builder.onStack(stack, VEC4_SIZE).putVec4(0.0F, radius / lh, 0.0F, 0.0F).get()
                    );
                }
                // The first component is BLOOM_STRENGTH; the other three are fixed values passed
                // to the composite shader.
                encoder.writeToBuffer(
                    bloomUniform.slice(),
                    Std140Builder.onStack(stack, VEC4_SIZE)
                        .putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1.0F).get()
                );
            }

            // 1. base scene — one pass, four blend states (opaque, add, alpha, veil)
            RenderPassDescriptor baseDescriptor = RenderPassDescriptor
                .create(() -> "BleachCraft Kido VFX base")
                .withColorAttachment(colorView)
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(baseDescriptor)) {
                // Blend codes in draw order: opaque, alpha, add, veil. pipes lists its pipelines
                // in the same order, so pipes[k] serves blend order[k]. Opaque runs first because
                // it alone writes depth.
                int[] order = { 0, 2, 1, 3 };
                RenderPipeline[] pipes = { BASE_OPAQUE, BASE_ALPHA, BASE_ADD, BASE_VEIL };
                for (int k = 0; k < order.length; k++) {
                    for (int i = 0; i < n; i++) {
                        if (infos[i] != null && GROUPS.get(i).blend == order[k]) {
                            drawGroup(pass, pipes[k], transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
                        }
                    }
                }
            }

            // Without a glowing group the base pass is the final output, and no bloom work runs.
            if (!glows) return;

            // 2. glow-only into the HDR bloom chain
            RenderPassDescriptor glowDescriptor = RenderPassDescriptor
                .create(() -> "BleachCraft Kido VFX glow")
                .withColorAttachment(glowView, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // glowView is cleared to transparent black, and the main depth buffer is attached so
            // glow stays hidden behind scene geometry.
            try (RenderPass pass = encoder.createRenderPass(glowDescriptor)) {
                for (int i = 0; i < n; i++) {
                    if (infos[i] != null && GROUPS.get(i).glows) {
                        drawGroup(pass, GLOW, transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
                    }
                }
            }

            // Each level is downsampled from the previous level's [0] texture (the glow target for
            // level 0). It is then blurred twice, as a horizontal pass into [1] and a vertical
            // pass back into [0].
            for (int l = 0; l < LEVELS; l++) {
                // Copies the loop index into an effectively final local for the lambdas.
                int lv = l;
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0], p -> {
                    p.bindTexture("InSampler", source, linear());
                });

                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1], p -> {
                        p.bindTexture("InSampler", levelView[lv][0], linear());
                        p.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0], p -> {
                        p.bindTexture("InSampler", levelView[lv][1], linear());
                        p.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
            }

            // Copies the finished base image first, because the composite renders into colorView
            // and reads the scene through sceneView.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);

            screenPass(encoder, "composite", COMPOSITE, colorView, p -> {
                p.bindTexture("SceneSampler", sceneView, nearest());
                p.bindTexture("Bloom0", levelView[0][0], linear());
                p.bindTexture("Bloom1", levelView[1][0], linear());
                p.bindTexture("Bloom2", levelView[2][0], linear());
                p.setUniform("KidoBloom", bloomUniform);
            });
        } finally {
            // Runs on every path out of draw, including the early returns.
            staged.endFrame();
        }
    }

    /**
     * Binds one pipeline, the frame globals, the group's record buffer and its texture, then
     * issues the indexed draw that the staged buffer resolved for it.
     */
    private static void drawGroup(
        RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform, GpuBufferSlice projection,
        StagedVertexBuffer.ExecuteInfo info, Group g, GpuBuffer records
    ) {
        pass.setPipeline(pipeline);
        // Default uniforms are bound after the pipeline is set, followed by the named transform,
        // projection and record buffers.
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        pass.setUniform("KidoRecords", records);

        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(g.texture);
        // The group texture is sampled with nearest filtering.
        pass.bindTexture("Sampler0", texture.getTextureView(), nearest());

        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /** Compile every pipeline once; a pipeline that fails to compile throws. */
    private static void precompile(GpuDevice device) {
        // Set before compiling, so a failure is not retried; the exception propagates to
        // afterLevel's catch.
        checked = true;
        for (RenderPipeline pipeline : List.of(
            BASE_OPAQUE, BASE_ALPHA, BASE_ADD, BASE_VEIL, GLOW, DOWN, BLUR_PASS, COMPOSITE
        )) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException(
                    "pipeline " + pipeline.getLocation() + " did not compile"
                );
            }
        }
    }

    /**
     * Renders one pass over the whole output, with no depth attachment; the callback binds the
     * inputs.
     */
    private static void screenPass(
        CommandEncoder encoder, String label, RenderPipeline pipeline,
        GpuTextureView output, Consumer<RenderPass> inputs
    ) {
        RenderPassDescriptor descriptor = RenderPassDescriptor
            .create(() -> "BleachCraft Kido VFX bloom " + label)
            .withColorAttachment(output)
            .withRenderArea(new RenderPass.RenderArea(
                0, 0, output.getWidth(0), output.getHeight(0)
            ));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Three vertices with no vertex buffer bound, so the explode_screen vertex shader
            // supplies the positions.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static GpuSampler linear() {
        // Clamp-to-edge keeps blur taps at the border from wrapping.
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Reuses the targets when the glow target exists, is open and matches the size; otherwise
        // everything is released and rebuilt together.
        if (glow != null && !glow.isClosed() && width == w && height == h) return;
        closeTargets();
        width = w;
        height = h;

        int usage = 12; // render attachment + texture binding
        glow = device.createTexture(
            () -> "BleachCraft Kido VFX glow",
            usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1
        );
        glowView = device.createTextureView(glow);
        scene = device.createTexture(
            () -> "BleachCraft Kido VFX scene copy",
            5, // copy destination + texture binding
            GpuFormat.RGBA8_UNORM, w, h, 1, 1
        );
        sceneView = device.createTextureView(scene);

        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Halving happens before the first level, so level 0 is already half size; max keeps a
            // 1-pixel minimum, e.g. width 3 becomes 1, 1, 1.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(
                    () -> "BleachCraft Kido VFX bloom " + fl + (fk == 0 ? "a" : "b"),
                    usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1
                );
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(
                    () -> "BleachCraft Kido VFX blur",
                    136, (long) VEC4_SIZE
                );
            }
        }
        bloomUniform = device.createBuffer(
            () -> "BleachCraft Kido VFX bloom",
            136, (long) VEC4_SIZE
        );
    }

    /**
     * Closes views before their textures and nulls every reference, so ensureTargets finds nothing
     * to reuse.
     */
    private static void closeTargets() {
        closeView(glowView);
        closeTexture(glow);
        closeView(sceneView);
        closeTexture(scene);
        scene = null;
        glow = null;
        sceneView = null;
        glowView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                closeView(levelView[l][k]);
                closeTexture(level[l][k]);
                levelView[l][k] = null;
                level[l][k] = null;
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) {
                    blurUniforms[l][k].close();
                }
                blurUniforms[l][k] = null;
            }
        }
        if (bloomUniform != null && !bloomUniform.isClosed()) bloomUniform.close();
        bloomUniform = null;
        // A zero size forces ensureTargets to rebuild.
        height = 0;
        width = 0;
    }

    /**
     * A throw ends the remaining teardown, but recordBytes and staged are dropped either way.
     */
    private static void close() {
        try {
            closeTargets();
            for (GpuBuffer b : RECORD_BUFFERS) {
                if (!b.isClosed()) b.close();
            }
            RECORD_BUFFERS.clear();
            if (staged != null) staged.close();
            if (recordBytes != null) MemoryUtil.memFree(recordBytes);
        } catch (RuntimeException ignored) {
            // best-effort teardown
        }
        recordBytes = null;
        staged = null;
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) view.close();
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) texture.close();
    }

    /**
     * Builds a kido_vfx pipeline on the ENTITY format with face culling off, so quads show from
     * both sides. Glow variants target the RGBA16_FLOAT glow texture and base variants the
     * RGBA8_UNORM main color.
     */
    private static RenderPipeline geometry(
        String name, boolean glowPass, Optional<BlendFunction> blend, CompareOp depthTest, boolean depthWrite
    ) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
            .withLocation(id("pipeline/" + name))
            .withVertexShader(id("core/kido_vfx"))
            .withFragmentShader(id("core/kido_vfx"));
        if (glowPass) builder = builder.withShaderDefine("GLOW");
        return builder
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withBindGroupLayout(RECORDS)
            .withColorTargetState(glowPass
                ? new ColorTargetState(blend, GpuFormat.RGBA16_FLOAT, 15)
                : new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(depthTest, depthWrite))
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withCull(false)
            .build();
    }

    /**
     * Builds a screen pipeline with no depth state; format must match the texture each pass
     * renders into.
     */
    private static RenderPipeline screen(
        String name, String fragment, BindGroupLayout layout, GpuFormat format
    ) {
        return RenderPipeline.builder()
            .withLocation(id("pipeline/" + name))
            .withVertexShader(id("core/explode_screen"))
            .withFragmentShader(id("core/" + fragment))
            .withBindGroupLayout(layout)
            .withColorTargetState(new ColorTargetState(
                Optional.empty(), format, 15
            ))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();
    }

    private static Identifier id(String path) {
        // Every pipeline and shader id lives under the bleachcraft namespace.
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
