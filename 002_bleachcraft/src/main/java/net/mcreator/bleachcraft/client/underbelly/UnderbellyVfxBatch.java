package net.mcreator.bleachcraft.client.underbelly;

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
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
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

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The batched renderer for the Underbelly VFX system. Each effect is recorded once per frame through
 * {@link #model} / {@link #trail}: its geometry goes into a group keyed by texture and blend, its look into a
 * per-record uniform slice that one shader ({@code core/underbelly_vfx}) reads.
 *
 * After the level, every group is drawn in a base pass (opaque groups, then additive ones) onto the main
 * color and again in a glow pass into a separate target, which is bloomed through a three-level pyramid and
 * composited back onto the main color.
 */
public final class UnderbellyVfxBatch {
    // Bloom strength and base blur radius (scaled with the screen height above 720 pixels).
    static final float BLOOM_STRENGTH = 0.8f;
    static final float BLUR_RADIUS = 1.2f;

    /** Records per draw. Past it, a group splits into another draw. */
    static final int RECORDS_PER_DRAW = 64;
    /** vec4s of state per record, exactly as {@link #record} fills a record slice. */
    static final int RECORD_VEC4 = 8;
    /** Floats per record. */
    private static final int RECORD_FLOATS = RECORD_VEC4 * 4;
    /** Bytes of one group's record buffer. */
    private static final int RECORD_BYTES = RECORDS_PER_DRAW * RECORD_FLOATS * Float.BYTES;
    /** Hard cap on emitted records per frame; past it, excess effects are dropped for the frame. */
    static final int MAX_RECORDS = 4096;

    /** Blend modes of a group. */
    static final int BLEND_OPAQUE = 0, BLEND_ADD = 1;
    /** Mirrors the baked box coordinates along X; toggled by the system property {@code bleachcraft.underbelly.mirrorX}. */
    static final boolean MIRROR_X = Boolean.getBoolean("bleachcraft.underbelly.mirrorX");
    private static final BindGroupLayout RECORDS =
            BindGroupLayout.builder().withUniform("UnderbellyRecords", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout SCREEN_IN =
            BindGroupLayout.builder().withSampler("InSampler").build();
    private static final BindGroupLayout BLUR =
            BindGroupLayout.builder().withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout COMPOSITE_LAYOUT =
            BindGroupLayout.builder().withSampler("SceneSampler").withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
                    .withUniform("KidoBloom", UniformType.UNIFORM_BUFFER).build();
    private static final BlendFunction ADD = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);

    // Base pass: opaque pipeline (writes depth) and additive pipeline (doesn't); the glow pipeline draws the
    // same geometry additively into the glow target. Depth is tested reversed-Z.
    static final RenderPipeline BASE_OPAQUE = geometry("underbelly_vfx_opaque", false, Optional.empty(), true);
    static final RenderPipeline BASE_ADD = geometry("underbelly_vfx_add", false, Optional.of(ADD), false);
    static final RenderPipeline GLOW = geometry("underbelly_vfx_glow", true, Optional.of(ADD), false);
    static final RenderPipeline DOWN = screen("underbelly_vfx_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("underbelly_vfx_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline COMPOSITE = screen("underbelly_vfx_bloom_composite", "kido_vfx_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    private static final int VEC4_SIZE = new Std140SizeCalculator().putVec4().get();
    private static final int LEVELS = 3;
    private static boolean disabled;
    private static boolean checked;
    private static RenderLevelStageEvent.AfterLevel lastFrame;

    /** The look a record carries into the shader: mode, a fifteen-float palette and the scalar parameters. */
    record Look(int mode, float[] palette, float fade, float power, float dissolve, float seed, float unformed, float burn) {
        /**
         * The palette array is shared with the original, not copied.
         */
        Look withFade(float f) { return new Look(mode, palette, f, power, dissolve, seed, unformed, burn); }
    }

    private static final IdleTargetFree IDLE = new IdleTargetFree();
    private static StagedVertexBuffer staged;

    // Per-frame camera position. Vertices are emitted camera-relative.
    static double camX, camY, camZ;

    /** Viewport-cull frustum (this frame's); null outside a frame, in which case nothing is culled. */
    private static Frustum frustum;

    private static float pixelSize = 0.002f;
    private static float time;
    private static int records;

    /** One draw's accumulated geometry and records; a new group opens every {@link #RECORDS_PER_DRAW} records. */
    private static final class Group {
        final Identifier texture;
        final boolean linear;
        final int blend;
        float[] verts = new float[2816]; // 11 floats: 256 vertices, grown on demand
        int vertexCount;
        final float[] recs = new float[RECORDS_PER_DRAW * RECORD_FLOATS];
        int count;

        Group(Identifier texture, boolean linear, int blend) {
            this.texture = texture;
            this.linear = linear;
            this.blend = blend;
        }

        void room(int vertices) {
            // Grows to double or to the exact need, whichever is larger. Example: 250 vertices
            // plus 10 need 2860 floats, more than 2816, so the array grows to 5632.
            if ((vertexCount + vertices) * 11 > verts.length) {
                verts = Arrays.copyOf(verts, Math.max(verts.length * 2, (vertexCount + vertices) * 11));
            }
        }

        // 11 floats per vertex: position, uv, colour, record index with flag, uv2, normal. Integer fields
        // are stored as raw float bits and written back as ints in write().
        void put(float x, float y, float z, float u, float v, int colour, int record, int flag,
                 int uv2, float nx, float ny, float nz) {
            int o = vertexCount++ * 11;
            float[] a = verts;
            a[o] = x; a[o + 1] = y; a[o + 2] = z;
            a[o + 3] = u; a[o + 4] = v;
            a[o + 5] = Float.intBitsToFloat(colour);
            // Record index takes the low 16 bits and the flag the high 16. A record index is
            // always below RECORDS_PER_DRAW (64), so it fits. Example: record 5 with flag 1 packs
            // to 0x00010005.
            a[o + 6] = Float.intBitsToFloat((record & 0xFFFF) | ((flag & 0xFFFF) << 16));
            a[o + 7] = Float.intBitsToFloat(uv2);
            a[o + 8] = nx; a[o + 9] = ny; a[o + 10] = nz;
        }
    }

    private static final List<Group> GROUPS = new ArrayList<>();
    private static final Map<String, Group> OPEN = new HashMap<>();
    private static final List<GpuBuffer> RECORD_BUFFERS = new ArrayList<>();
    private static ByteBuffer recordBytes;

    private static int width, height;
    private static GpuTexture glow, scene;
    private static GpuTextureView glowView, sceneView;
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;

    private UnderbellyVfxBatch() {
    }

    /** Whether the batched path is still live this session. */
    public static boolean enabled() {
        return !disabled;
    }

    /** A failure disables the renderer for the session, frees its resources and logs once. */
    static void fail(String what, Throwable failure) {
        // Only the first failure logs and frees.
        if (disabled) return;
        disabled = true;
        close();
        BleachcraftMod.LOGGER.warn("Underbelly VFX batch disabled for this session ({}): {}", what, failure.toString());
    }

    private static Group group(Identifier texture, boolean linear, int blend) {
        String key = texture + "|" + blend;
        Group g = OPEN.get(key);
        // Groups are keyed by texture and blend only. The linear flag is taken from the call that
        // opened the group. Once a group holds RECORDS_PER_DRAW records, a fresh group replaces it
        // in OPEN, while the full one stays in GROUPS and still draws.
        if (g == null || g.count >= RECORDS_PER_DRAW) {
            g = new Group(texture, linear, blend);
            OPEN.put(key, g);
            GROUPS.add(g);
        }
        return g;
    }

    /** Writes one record slice and returns its index. Layout:
     *  [0..2] center, kind | [4..6] size, mode | [8..10] palette 0-2, fade | [12..14] palette 3-5, power |
     *  [16..18] palette 6-8, dissolve | [20..22] palette 9-11, seed | [24..26] palette 12-14, unformed |
     *  [28..31] time, burn, flag, cube seed. */
    private static int record(Group g, int kind, float cx, float cy, float cz, float sx, float sy, float sz,
                               Look look, int flag, float cubeSeed) {
        // The index is local to this group's record block (0..63) and matches its slot in the
        // group's buffer. Call group() right before record() so the group cannot be full.
        int r = g.count++;
        int o = r * RECORD_FLOATS;
        float[] a = g.recs;
        float[] p = look.palette();
        a[o] = cx; a[o + 1] = cy; a[o + 2] = cz; a[o + 3] = kind;
        a[o + 4] = sx; a[o + 5] = sy; a[o + 6] = sz; a[o + 7] = look.mode();
        a[o + 8] = p[0]; a[o + 9] = p[1]; a[o + 10] = p[2]; a[o + 11] = look.fade();
        a[o + 12] = p[3]; a[o + 13] = p[4]; a[o + 14] = p[5]; a[o + 15] = look.power();
        a[o + 16] = p[6]; a[o + 17] = p[7]; a[o + 18] = p[8]; a[o + 19] = look.dissolve();
        a[o + 20] = p[9]; a[o + 21] = p[10]; a[o + 22] = p[11]; a[o + 23] = look.seed();
        a[o + 24] = p[12]; a[o + 25] = p[13]; a[o + 26] = p[14]; a[o + 27] = look.unformed();
        a[o + 28] = time; a[o + 29] = look.burn(); a[o + 30] = flag; a[o + 31] = cubeSeed;
        // A frame-wide count across all groups, checked against MAX_RECORDS.
        records++;
        return r;
    }

    /** Packs a [0,1] coordinate triple and a scalar into one ARGB vertex colour, eight bits each. */
    private static int boxColour(float bx, float by, float bz, float a) {
        // Example: (0.5, 0, 1, 1) packs to 0xFF8000FF, since 127.5 rounds to 128.
        int r = Math.round(Math.clamp(bx, 0f, 1f) * 255f);
        int g = Math.round(Math.clamp(by, 0f, 1f) * 255f);
        int b = Math.round(Math.clamp(bz, 0f, 1f) * 255f);
        int al = Math.round(Math.clamp(a, 0f, 1f) * 255f);
        return (al << 24) | (r << 16) | (g << 8) | b;
    }

    private static final Vector3f TMP = new Vector3f();

    /**
     * Emits one baked model clip at a position with a rotation and scale, interpolated between the two baked
     * steps around the given time. Every routed cube becomes a record.
     */
    static void model(String model, String clip, double seconds, boolean loop, Vec3 at, Quaternionf rotation,
                      float scale, Look look) {
        // A fade at or below 0.002 is treated as invisible and emits nothing.
        if (disabled || at == null || look.fade() <= 0.002f) {
            return;
        }
        // Hard clamp: overflow is a dropped effect for one frame, never a crash
        if (records >= MAX_RECORDS) {
            return;
        }
        // Viewport cull with a generous reach around the anchor; burst models reach further.
        double reach = (BURST_MODEL(model) ? 6 : 3) * scale + 2.0f;
        if (frustum != null && !frustum.isVisible(new AABB(at, at).inflate(reach))) {
            return;
        }
        UnderbellyBakedClips.Baked baked = UnderbellyBakedClips.get(model, clip);
        if (baked == null || baked.empty()) {
            return;
        }
        int[] pair = new int[2];
        float[] blend = new float[1];
        // Fills pair with the two steps around the time and blend with the fraction between them.
        baked.stepAt(seconds, loop, pair, blend);
        // A null rotation means identity.
        Quaternionf rot = rotation == null ? new Quaternionf() : rotation;
        // Camera-relative — every emitted vertex is emitted this way.
        float hx = (float) (at.x - camX);
        float hy = (float) (at.y - camY);
        float hz = (float) (at.z - camZ);
        UnderbellyBakedClips.Cube[] cubes = baked.cubes();
        for (int c = 0; c < cubes.length; c++) {
            int route = cubes[c].route();
            // A negative route means the cube is not emitted.
            if (route < 0) {
                continue;
            }
            cube(model, baked, c, pair[0], pair[1], blend[0], hx, hy, hz, rot, scale, look,
                    UnderbellyModels.kindOf(route), UnderbellyModels.flagOfRoute(route));
            // Each cube adds at most one record, so this check keeps the count at or under
            // MAX_RECORDS.
            if (records >= MAX_RECORDS) {
                return;
            }
        }
    }

    /** Models whose effect spreads well past their anchor, culled with a wider reach. */
    private static boolean BURST_MODEL(String model) {
        return "underbelly_opium_burst".equals(model) || "underbelly_epithet_giant".equals(model);
    }

    /** Places one cube: interpolates its baked vertices, solves its axes and centre from them, then emits it
     *  either through the shared mesh or as its own quads with a record. */
    private static void cube(String model, UnderbellyBakedClips.Baked baked, int cubeIndex, int i0, int i1,
                             float k, float hx, float hy, float hz, Quaternionf rot, float scale,
                             Look look, int kind, int flag) {
        UnderbellyBakedClips.Cube cube = baked.cubes()[cubeIndex];
        int n = cube.count();
        // Fewer than four vertices cannot form a quad.
        if (n < 4) {
            return;
        }
        float[] a = baked.steps()[i0], b = baked.steps()[i1];
        // camera-relative cube vertices, interpolated in model space, then rotated and translated
        float[] wld = new float[n * 3];
        for (int v = 0; v < n; v++) {
            int o = (cube.first() + v) * 3;
            // Linear blend of the two steps, then scaled. Example: 1 and 3 at k = 0.25 give 1.5.
            float ox = (a[o] + (b[o] - a[o]) * k) * scale;
            float oy = (a[o + 1] + (b[o + 1] - a[o + 1]) * k) * scale;
            float oz = (a[o + 2] + (b[o + 2] - a[o + 2]) * k) * scale;
            rot.transform(TMP.set(ox, oy, oz));
            wld[v * 3] = TMP.x + hx;
            wld[v * 3 + 1] = TMP.y + hy;
            wld[v * 3 + 2] = TMP.z + hz;
        }
        float[] box = new float[n * 3];
        for (int v = 0; v < n; v++) {
            int s = (cube.first() + v) * 3;
            // Only box coordinates are mirrored and world positions are not. The solved X axis
            // therefore points the other way.
            box[v * 3] = MIRROR_X ? 1 - baked.box()[s] : baked.box()[s]; // the mirror is applied in box space
            box[v * 3 + 1] = baked.box()[s + 1];
            box[v * 3 + 2] = baked.box()[s + 2];
        }
        // The cube's axes, solved from its own geometry.
        float[][] axis = new float[3][3]; // axis x/y/z: world delta across the corresponding box axis
        for (int ax = 0; ax < 3; ax++) {
            float[] lo = new float[3], hi = new float[3];
            int nl = 0, nh = 0;
            for (int v = 0; v < n; v++) {
                float c = box[v * 3 + ax];
                // Box coordinates below 0.25 count as the low face and above 0.75 as the high
                // face; those in between are ignored. The axis is mean(high) minus mean(low).
                // Example: box x 0 at world x 3 and box x 1 at world x 5 give an x axis of length
                // 2.
                if (c < 0.25f) {
                    for (int d = 0; d < 3; d++) lo[d] += wld[v * 3 + d];
                    nl++;
                } else if (c > 0.75f) {
                    for (int d = 0; d < 3; d++) hi[d] += wld[v * 3 + d];
                    nh++;
                }
            }
            if (nl > 0 && nh > 0) {
                for (int d = 0; d < 3; d++) axis[ax][d] = hi[d] / nh - lo[d] / nl;
            }
            // else: a collapsed axis keeps the zero column; it is repaired below.
        }
        // wc = c + L(box − ½): the centre is the mean of each vertex minus its axis offset.
        float cx = 0, cy = 0, cz = 0;
        for (int v = 0; v < n; v++) {
            float bx = box[v * 3] - .5f, by = box[v * 3 + 1] - .5f, bz = box[v * 3 + 2] - .5f;
            cx += wld[v * 3] - bx * axis[0][0] - by * axis[1][0] - bz * axis[2][0];
            cy += wld[v * 3 + 1] - bx * axis[0][1] - by * axis[1][1] - bz * axis[2][1];
            cz += wld[v * 3 + 2] - bx * axis[0][2] - by * axis[1][2] - bz * axis[2][2];
        }
        // n is at least 4 here, so the division is defined.
        cx /= n; cy /= n; cz /= n;
        float[] size = new float[3];
        float[][] unit = new float[3][3];
        for (int ax = 0; ax < 3; ax++) {
            size[ax] = (float) Math.sqrt(axis[ax][0] * axis[ax][0] + axis[ax][1] * axis[ax][1] + axis[ax][2] * axis[ax][2]);
            // Near-zero axes keep a zero unit vector until the repair below.
            if (size[ax] > 1e-6f) {
                for (int d = 0; d < 3; d++) unit[ax][d] = axis[ax][d] / size[ax];
            }
        }
        // Tiny cubes and cubes with more than one collapsed axis are dropped.
        float maxSize = Math.max(size[0], Math.max(size[1], size[2]));
        // A cube is dropped when its longest axis is under 2e-4, or when one axis is exactly zero
        // and two or more are at most 1e-6. Example: sizes (1, 0, 0) are dropped, while (1, 1, 0)
        // are kept and repaired below.
        if (maxSize < 2e-4f || (Math.min(size[0], Math.min(size[1], size[2])) <= 0f
                && countZero(size) > 1)) {
            return;
        }
        // A collapsed axis (flat cube) borrows the missing normal from the cross of the live two.
        for (int ax = 0; ax < 3; ax++) {
            if (size[ax] > 1e-6f) continue;
            // Cyclic order keeps the frame right-handed: x = y × z, y = z × x, z = x × y.
            float[] p = unit[(ax + 1) % 3], q = unit[(ax + 2) % 3];
            unit[ax] = new float[]{p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2], p[0] * q[1] - p[1] * q[0]};
        }
        // The negated centre expressed in the cube's own axes.
        float lx = -(cx * unit[0][0] + cy * unit[0][1] + cz * unit[0][2]);
        float ly = -(cx * unit[1][0] + cy * unit[1][1] + cz * unit[1][2]);
        float lz = -(cx * unit[2][0] + cy * unit[2][1] + cz * unit[2][2]);

        // per-cube seed in [0, 10) from the golden-ratio sequence
        float cubeSeed = (((cubeIndex * 0.6180339f) % 1f) * 10f);
        // Kind 0 uses the shared mesh. Kind 2 is atlas and opaque, kind 3 is atlas and additive,
        // and other kinds use the SDF additively.
        if (kind == 0) {
            mesh(cx, cy, cz, axis, unit, size, lx, ly, lz, look, cubeSeed);
            return;
        }
        boolean atlas = kind == 2 || kind == 3;
        int blendMode = kind == 2 ? BLEND_OPAQUE : BLEND_ADD;
        // Atlas textures are sampled nearest and the SDF linear.
        Group g = group(atlas ? UnderbellyModels.texture(model) : UnderbellyModels.SDF, !atlas, blendMode);
        int r = record(g, kind, lx, ly, lz, size[0], size[1], size[2], look, flag, cubeSeed);
        g.room(n);
        float[] uv = baked.uv();
        for (int v = 0; v < n; v++) {
            int src = cube.first() + v;
            g.put(wld[v * 3], wld[v * 3 + 1], wld[v * 3 + 2], uv[src * 2], uv[src * 2 + 1],
                    boxColour(box[v * 3], box[v * 3 + 1], box[v * 3 + 2], 1f), r, 0, 0, 0f, 1f, 0f);
        }
    }

    private static int countZero(float[] s) {
        int z = 0;
        for (float v : s) if (v <= 1e-6f) z++;
        return z;
    }

    /**
     * The mesh route: the shared mesh is normalized to its bounding box and stamped into the cube's frame,
     * normals rotated by the cube's unit axes. Each triangle's last vertex is repeated so it draws as a quad.
     */
    private static void mesh(float cx, float cy, float cz, float[][] axis, float[][] unit, float[] size,
                             float lx, float ly, float lz, Look look, float cubeSeed) {
        UnderbellyModels.Mesh m = UnderbellyModels.mesh();
        if (m == null) {
            return;
        }
        Group g = group(UnderbellyModels.SDF, true, BLEND_OPAQUE);
        int r = record(g, 0, lx, ly, lz, size[0], size[1], size[2], look, 0, cubeSeed);
        int verts = m.triangles() * 3;
        // Each triangle emits four vertices because its last vertex is repeated. Example: 100
        // triangles are 300 source vertices and 400 emitted ones.
        g.room(m.triangles() * 4);
        float[] min = m.min(), max = m.max();
        // The 1e-6 floor keeps a flat mesh extent from dividing by zero.
        float ex = Math.max(1e-6f, max[0] - min[0]), ey = Math.max(1e-6f, max[1] - min[1]),
              ez = Math.max(1e-6f, max[2] - min[2]);
        float[] pos = m.pos(), nrm = m.nrm(), uv = m.uv();
        for (int i = 0; i < verts; i++) {
            float bx = (pos[i * 3] - min[0]) / ex, by = (pos[i * 3 + 1] - min[1]) / ey, bz = (pos[i * 3 + 2] - min[2]) / ez;
            float ox = bx - .5f, oy = by - .5f, oz = bz - .5f;
            float wx = cx + ox * axis[0][0] + oy * axis[1][0] + oz * axis[2][0];
            float wy = cy + ox * axis[0][1] + oy * axis[1][1] + oz * axis[2][1];
            float wz = cz + ox * axis[0][2] + oy * axis[1][2] + oz * axis[2][2];
            float nx = nrm[i * 3], ny = nrm[i * 3 + 1], nz = nrm[i * 3 + 2];
            float wnx = nx * unit[0][0] + ny * unit[1][0] + nz * unit[2][0];
            float wny = nx * unit[0][1] + ny * unit[1][1] + nz * unit[2][1];
            float wnz = nx * unit[0][2] + ny * unit[1][2] + nz * unit[2][2];
            float tilt = 1f - Math.abs(nz); // alpha falls off as the mesh normal turns to z
            int colour = boxColour(bx, by, bz, tilt);
            g.put(wx, wy, wz, uv[i * 2], uv[i * 2 + 1], colour, r, 0, 0, wnx, wny, wnz);
            // A repeated third vertex closes each triangle as a degenerate quad, since the
            // pipelines draw QUADS.
            if (i % 3 == 2) {
                g.put(wx, wy, wz, uv[i * 2], uv[i * 2 + 1], colour, r, 0, 0, wnx, wny, wnz);
            }
        }
    }

    /**
     * A trail, drawn additively under one record. Each emitted segment becomes a quad facing the camera:
     * motes are square billboards, segments stretch along their direction.
     */
    static void trail(UnderbellyTrail.Spec spec, double seconds, Look look) {
        if (disabled || records >= MAX_RECORDS) {
            return;
        }
        Group g = group(UnderbellyModels.SDF, true, BLEND_ADD);
        // A trail is one kind-7 record with zero centre and size, taken before emit. A trail that
        // emits no segment still uses a record.
        int r = record(g, 7, 0, 0, 0, 0, 0, 0, look, 0, 0f);
        float px = pixelSize;
        UnderbellyTrail.emit(spec, seconds,
                (x, y, z, dx, dy, dz, length, thickness, age, heat, seed, mote) -> {
                    float cx = (float) (x - camX), cy = (float) (y - camY), cz = (float) (z - camZ);
                    float dist = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    if (dist < 1e-4f) {
                        return;
                    }
                    // Unit vector from the segment toward the camera.
                    float tx = -cx / dist, ty = -cy / dist, tz = -cz / dist;
                    float ax, ay, az, bx, by, bz;
                    if (mote) {
                        // billboard: across = world-up × view, falling back to +x
                        ax = tz + 0.0001f; ay = 0; az = -tx;
                        float al = (float) Math.sqrt(ax * ax + az * az);
                        if (al < 1e-6f) { ax = 1; az = 0; al = 1; }
                        ax /= al; az /= al;
                        bx = ty * az - tz * ay; by = tz * ax - tx * az; bz = tx * ay - ty * ax;
                    } else {
                        // tangent runs along the segment, and across = tangent × view
                        ax = (float) dx; ay = (float) dy; az = (float) dz;
                        bx = ay * tz - az * ty; by = az * tx - ax * tz; bz = ax * ty - ay * tx;
                        float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
                        if (bl < 1e-4f) { // tangent ‖ view: fall back to a horizontal across
                            bx = -az; by = 0; bz = ax;
                            bl = (float) Math.sqrt(bx * bx + bz * bz) + 1e-6f;
                        }
                        bx /= bl; by /= bl; bz /= bl;
                    }
                    // Clamp every quad to about 1.3 px at this distance, and dim what was thinner than that.
                    float minW = dist * px * 1.3f;
                    float th = Math.max((float) thickness, minW);
                    float len = mote ? th : Math.max((float) length, minW); // motes are square
                    // The ratio is 1 when the quad kept its own width. Example: thickness 0.01
                    // widened to 0.026 gives 0.38, which is alpha 98 in the colour.
                    float thin = (float) thickness / Math.max(th, 1e-6f);
                    int colour = boxColour((float) age, (float) heat, (float) seed, thin);
                    // Length and thickness are in 1/2048 units, 15 bits each, capped at 32767
                    // (about 16 units). Example: len 0.5 is stored as 1024.
                    int uv2 = Math.min(32767, Math.round(len * 2048f)) | (Math.min(32767, Math.round(th * 2048f)) << 16);
                    g.room(4);
                    // Corners go (−½,−½), (½,−½), (½,½), (−½,½) around the quad. The uv carries
                    // this local corner.
                    for (int c = 0; c < 4; c++) {
                        float qx = (c == 0 || c == 3) ? -.5f : .5f;
                        float qy = c < 2 ? -.5f : .5f;
                        g.put(cx + ax * qx * len + bx * qy * th, cy + ay * qx * len + by * qy * th, cz + az * qx * len + bz * qy * th,
                                qx, qy, colour, r, mote ? 1 : 0, uv2, 0f, 1f, 0f);
                    }
                });
    }

    private static void write(VertexConsumer out, Group g) {
        float[] a = g.verts;
        for (int i = 0; i < g.vertexCount; i++) {
            int o = i * 11;
            // The ENTITY vertex slots are reused for other data. The record|flag word goes in the
            // overlay slot and uv2 goes in the light slot, and both are read back as the raw bits
            // put() stored.
            out.addVertex(a[o], a[o + 1], a[o + 2], Float.floatToRawIntBits(a[o + 5]),
                    a[o + 3], a[o + 4], Float.floatToRawIntBits(a[o + 6]), Float.floatToRawIntBits(a[o + 7]),
                    a[o + 8], a[o + 9], a[o + 10]);
        }
    }

    // ——— The frame: effects are collected, then everything draws once. ———

    /** Once per level frame; a repeated event for the same frame is ignored. */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // Compared by identity: the same event object means the same frame.
        if (event == lastFrame) {
            return;
        }
        lastFrame = event;
        // Reset before the disabled check so stale groups never carry into a later frame.
        GROUPS.clear();
        OPEN.clear();
        records = 0;
        if (disabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        try {
            if (SenbonzakuraMaterials.renderingShadowPass()) {
                return;
            }
            if (!UnderbellyClient.hasVisuals()) {
                // nothing alive: free the targets once idle
                if (!checked) precompile(RenderSystem.getDevice());
                // Freeing the targets is left to IDLE; ensureTargets recreates them on the next
                // active frame.
                IDLE.idle(UnderbellyVfxBatch::closeTargets);
                return;
            }
            IDLE.active();
            CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
            Vec3 cam = camera.pos;
            camX = cam.x; camY = cam.y; camZ = cam.z;
            frustum = camera.cullFrustum;
            float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double now = minecraft.level.getGameTime() + partial;
            // 20 ticks per second. Example: 24000 ticks is 1200 s, which folds to 200. Time jumps
            // back to 0 every 1000 s.
            time = (float) ((now / 20f) % 1000.0); // seconds, folded to keep float precision
            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            GpuTexture color = target.getColorTexture();
            GpuTextureView colorView = target.getColorTextureView();
            GpuTextureView depthView = target.getDepthTextureView();
            // The base and composite pipelines are declared for RGBA8_UNORM, so any other main
            // color format skips the frame.
            if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
                return;
            }
            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            if (projection == null) {
                return;
            }
            // World units per pixel at depth 1, from the projection's vertical scale; trails use it to stay
            // at least about a pixel wide.
            float m11 = camera.projectionMatrix.m11();
            // Example: m11 of 1.732 and a height of 1080 give 2 / 1870.6, about 0.00107 per pixel.
            pixelSize = 2f / Math.max(1f, Math.abs(m11) * color.getHeight(0));
            GpuDevice device = RenderSystem.getDevice();
            if (!checked) {
                precompile(device); // a pipeline that won't compile throws and disables the batch before collection
            }
            // Must run after the camera, frustum, time and pixelSize are set, because model() and
            // trail() read them.
            UnderbellyClient.buildBatch(minecraft.level, now, partial);
            UnderbellyInscriptions.buildBatch(minecraft.level, now, partial);
            if (GROUPS.isEmpty()) {
                return;
            }
            if (staged == null) {
                staged = new StagedVertexBuffer(() -> "BleachCraft Underbelly VFX", 65_536);
            }
            List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
            try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
                for (Group g : GROUPS) {
                    // Draws are appended in GROUPS order, so draws.get(i) and infos[i] belong to
                    // GROUPS.get(i).
                    StagedVertexBuffer.Draw draw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
                    write(staged.getVertexBuilder(draw), g);
                    draws.add(draw);
                }
            }
            draw(event, device, color, colorView, depthView, projection, draws);
        } catch (RuntimeException | LinkageError failure) {
            fail("draw", failure);
            return;
        } finally {
            // Clearing frustum here keeps it null outside a frame, so emits outside afterLevel are
            // never culled.
            GROUPS.clear();
            OPEN.clear();
            records = 0;
            frustum = null;
        }
    }

    private static void draw(RenderLevelStageEvent.AfterLevel event, GpuDevice device, GpuTexture color,
                             GpuTextureView colorView, GpuTextureView depthView, GpuBufferSlice projection,
                             List<StagedVertexBuffer.Draw> draws) {
        int w = color.getWidth(0), h = color.getHeight(0);
        // Uploading inside an open pass would not be allowed, so it happens before the base pass.
        staged.upload(); // upload before any render pass opens
        try {
            int n = GROUPS.size();
            StagedVertexBuffer.ExecuteInfo[] infos = new StagedVertexBuffer.ExecuteInfo[n];
            boolean any = false;
            for (int i = 0; i < n; i++) {
                // a group without a full quad draws nothing
                infos[i] = GROUPS.get(i).vertexCount >= 4 ? staged.getExecuteInfo(draws.get(i)) : null;
                any |= infos[i] != null;
            }
            if (!any) {
                return; // nothing to draw: no pass, no submit
            }
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(event.getModelViewMatrix()));
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();
            // per-group record buffers (grown on demand): upload everything BEFORE the pass opens
            if (recordBytes == null) {
                // Allocated once at RECORD_BYTES (64 × 32 × 4 = 8192) in native order and freed in
                // close().
                recordBytes = MemoryUtil.memAlloc(RECORD_BYTES).order(ByteOrder.nativeOrder());
            }
            // Record buffer i serves GROUPS.get(i) this frame. The list only grows, so a frame
            // with fewer groups reuses the first buffers and leaves the rest untouched.
            while (RECORD_BUFFERS.size() < n) {
                final int k = RECORD_BUFFERS.size();
                RECORD_BUFFERS.add(device.createBuffer(() -> "BleachCraft Underbelly VFX records " + k,
                        136, RECORD_BYTES));
            }
            for (int i = 0; i < n; i++) {
                if (infos[i] != null) {
                    Group g = GROUPS.get(i);
                    recordBytes.clear();
                    int floats = g.count * RECORD_FLOATS;
                    // The whole 8192-byte block is written on every frame. Slots past this group's
                    // count are zeroed, so records left in the shared buffer by an earlier frame
                    // never reach the shader.
                    for (int f = 0; f < RECORDS_PER_DRAW * RECORD_FLOATS; f += 1)
                        recordBytes.putFloat(f * Float.BYTES, f < floats ? g.recs[f] : 0f);
                    recordBytes.position(0).limit(RECORD_BYTES);
                    encoder.writeToBuffer(RECORD_BUFFERS.get(i).slice(), recordBytes);
                }
            }
            // Example: height 1440 gives 1.2 × 2 = 2.4; heights of 720 or less keep 1.2.
            float radius = BLUR_RADIUS * Math.max(1f, h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    int lw = levelView[l][0].getWidth(0), lh = levelView[l][0].getHeight(0);
                    // The step is in UV units of this level. Example: radius 2.4 over a width of
                    // 960 is 0.0025.
                    encoder.writeToBuffer(blurUniforms[l][0].slice(), Std140Builder.onStack(stack, VEC4_SIZE).putVec4(radius / lw, 0f, 0f, 0f).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(), Std140Builder.onStack(stack, VEC4_SIZE).putVec4(0f, radius / lh, 0f, 0f).get());
                }
                // x = bloom strength
                encoder.writeToBuffer(bloomUniform.slice(), Std140Builder.onStack(stack, VEC4_SIZE)
                        .putVec4(BLOOM_STRENGTH, 0.55f, 0.75f, 1f).get());
            }
            // Base pass: every group's geometry, opaque groups first, then additive ones.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Underbelly VFX base")
                    .withColorAttachment(colorView).withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(base)) {
                // Opaque groups write depth first, so additive groups behind them are depth-tested
                // against them.
                for (int blend : new int[]{BLEND_OPAQUE, BLEND_ADD}) {
                    for (int i = 0; i < n; i++) {
                        if (infos[i] != null && GROUPS.get(i).blend == blend) {
                            drawGroup(pass, blend == BLEND_OPAQUE ? BASE_OPAQUE : BASE_ADD, transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
                        }
                    }
                }
            }
            // Glow pass: every group again, into the glow target cleared to zero.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Underbelly VFX glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                for (int i = 0; i < n; i++) {
                    if (infos[i] != null) {
                        drawGroup(pass, GLOW, transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
                    }
                }
            }
            // Bloom: downsample each level from the one above, then blur it twice horizontally and vertically.
            for (int l = 0; l < LEVELS; l++) {
                // A fixed copy of l for the lambdas below.
                int lv = l;
                // Example: a 1920×1080 glow feeds levels of 960×540, 480×270 and 240×135.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
                        pass -> pass.bindTexture("InSampler", source, linear()));
                // Ping-pong: horizontal writes b from a, vertical writes a from b, done twice. The
                // result ends in a, which the next level and the composite read.
                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1], pass -> {
                        pass.bindTexture("InSampler", levelView[lv][0], linear());
                        pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                    });
                    screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0], pass -> {
                        pass.bindTexture("InSampler", levelView[lv][1], linear());
                        pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                    });
                }
            }
            // Snapshot the scene so the composite can write the main color back while reading its source.
            SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
            screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
                pass.bindTexture("SceneSampler", sceneView, nearest());
                pass.bindTexture("Bloom0", levelView[0][0], linear());
                pass.bindTexture("Bloom1", levelView[1][0], linear());
                pass.bindTexture("Bloom2", levelView[2][0], linear());
                pass.setUniform("KidoBloom", bloomUniform);
            });
        } finally {
            // Runs even on the early return when nothing draws, so the staged buffer always closes
            // its frame.
            staged.endFrame();
        }
    }

    private static void drawGroup(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
                                  GpuBufferSlice projection, StagedVertexBuffer.ExecuteInfo info, Group g,
                                  GpuBuffer recs) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        pass.setUniform("UnderbellyRecords", recs);
        // Looked up on each draw by the group's texture id.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(g.texture);
        pass.bindTexture("Sampler0", texture.getTextureView(), g.linear ? linear() : nearest());
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    private static void precompile(GpuDevice device) {
        // Set before compiling, so a failed pipeline is not compiled again. The throw reaches
        // afterLevel's catch and disables the batch.
        checked = true;
        for (RenderPipeline pipeline : List.of(BASE_OPAQUE, BASE_ADD, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline, GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Underbelly VFX bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    // ——— Targets: created on first active frame, recreated per size, closed when idle. ———

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Targets are reused while the size is unchanged and the glow texture is open.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Underbelly VFX glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Underbelly VFX scene copy", 13, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        int lw = w, lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Halved with a floor of 1, so tiny screens still get valid levels.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                final int fl = l, fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Underbelly VFX bloom " + fl + (fk == 0 ? "a" : "b"), usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Underbelly VFX blur", 136, VEC4_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Underbelly VFX bloom", 136, VEC4_SIZE);
    }

    private static void closeTargets() {
        closeView(glowView);
        closeTexture(glow);
        closeView(sceneView);
        closeTexture(scene);
        glow = scene = null;
        glowView = sceneView = null;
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
        if (bloomUniform != null && !bloomUniform.isClosed()) {
            bloomUniform.close();
        }
        bloomUniform = null;
        width = height = 0;
    }

    private static void close() {
        try {
            // Runtime failures while freeing are swallowed, and the fields are nulled afterwards
            // regardless.
            closeTargets();
            for (GpuBuffer b : RECORD_BUFFERS) {
                if (!b.isClosed()) {
                    b.close();
                }
            }
            RECORD_BUFFERS.clear();
            if (staged != null) {
                staged.close();
            }
            if (recordBytes != null) {
                MemoryUtil.memFree(recordBytes);
            }
        } catch (RuntimeException ignored) {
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

    // ——— Pipelines. ———

    private static RenderPipeline geometry(String name, boolean glowPass, Optional<BlendFunction> blend, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder();
        builder = builder.withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/underbelly_vfx"))
                .withFragmentShader(id("core/underbelly_vfx"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        // Culling is off, so quads draw from either side whatever their winding.
        return builder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(RECORDS)
                .withColorTargetState(glowPass
                        ? new ColorTargetState(blend, GpuFormat.RGBA16_FLOAT, 15)
                        : new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * Full-screen passes draw three vertices with no depth attachment.
     */
    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
