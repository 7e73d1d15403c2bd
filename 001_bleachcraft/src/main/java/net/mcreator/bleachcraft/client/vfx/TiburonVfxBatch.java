/*
 * Builds every Tiburon water and toon-splash effect for one frame and draws them all together on
 * the main render target. queue turns each built frame into camera-relative vertices, stored in
 * CPU meshes: water quads go into one mesh per accent colour, and toon geometry goes into three
 * part meshes. All of them share one vertex budget in total. Once per frame, after the level
 * renders, afterLevel uploads the meshes into reused GPU buffers. It then draws a colour pass and
 * a glow pass against the level depth, runs a three-level downsample and blur chain over the glow
 * texture, and composites the bloom onto a copy of the scene. Every mesh is cleared afterwards
 * whatever happened. Any runtime failure disables the batch for the rest of the session and closes
 * all of its GPU objects.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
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
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * One batch for the whole Tiburon VFX stack: water quads grouped by accent colour and the toon splashes are
 * collected per frame, uploaded once, drawn in a colour pass and a glow pass, and finished with a bloom
 * chain and composite that reuse the explode screen passes.
 */
public final class TiburonVfxBatch {
    /**
     * The composite uniform is one vec4 of (BLOOM_STRENGTH, WEIGHTS[0..2]), with one weight per
     * bloom level. BLUR_RADIUS is scaled by screen height over 720 in draw: at 1080 rows it
     * becomes 1.95, and at level 0 (960 wide) the horizontal offset is 1.95 / 960.
     */
    static final float BLOOM_STRENGTH = 1.20f;
    static final float[] WEIGHTS = {0.55f, 0.75f, 1.00f};
    static final float BLUR_RADIUS = 1.3f;

    public static final int DEFAULT_ACCENT = 0x55F7FF;

    /**
     * Each water vertex is 21 ints. Position takes 3, Color 1, UV0 2, UV1 and UV2 one packed pair
     * of shorts each, Normal 3, LineWidth 1, and FlowAcross, FlowAlong and SmoothNormal 3 each.
     * put fills them in that order: UV0 carries the flow coordinates, UV1 the sheet size, UV2 the
     * scroll and salt, and LineWidth the quad's k value.
     */
    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Normal", GpuFormat.RGB32_FLOAT)
            .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
            .addAttribute("FlowAcross", GpuFormat.RGB32_FLOAT)
            .addAttribute("FlowAlong", GpuFormat.RGB32_FLOAT)
            .addAttribute("SmoothNormal", GpuFormat.RGB32_FLOAT)
            .build();
    /**
     * Must equal the int count of FORMAT above (3+1+2+1+1+3+1+3+3+3). put writes offsets 0 to 20
     * against it.
     */
    private static final int STRIDE = 21; // ints per vertex

    /** Toon vertex: position, uv, normal and a toon block {width, clock, speed, unused}. */
    static final VertexFormat TOON_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Normal", GpuFormat.RGB32_FLOAT)
            .addAttribute("Toon", GpuFormat.RGBA32_FLOAT)
            .build();
    /**
     * Must match TOON_FORMAT: 3 + 2 + 3 + 4 floats. ToonSink.vertex writes offsets 0 to 11.
     */
    private static final int TOON_STRIDE = 12; // floats per vertex

    // Bind group layouts of the water and toon shaders.
    private static final BindGroupLayout WATER_IN = BindGroupLayout.builder()
            .withSampler("SceneBehind").withUniform("TiburonWater", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout WATER_GLOW_IN = BindGroupLayout.builder()
            .withUniform("TiburonWater", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout TOON_IN = BindGroupLayout.builder()
            .withSampler("ToonBase").withSampler("ToonMask").withSampler("ToonDis").withSampler("SceneBehind")
            .withUniform("TiburonWater", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout TOON_GLOW_IN = BindGroupLayout.builder()
            .withSampler("ToonBase").withSampler("ToonMask").withSampler("ToonDis")
            .withUniform("TiburonWater", UniformType.UNIFORM_BUFFER).build();
    /**
     * The sprite layout serves both the colour sprite and the glow sprite. It samples only the
     * particle and noise textures, never the scene copy.
     */
    private static final BindGroupLayout SPRITE_IN = BindGroupLayout.builder()
            .withSampler("ToonParticle").withSampler("ToonNoise")
            .withUniform("TiburonWater", UniformType.UNIFORM_BUFFER).build();
    // Bloom/composite layouts for the explode_screen passes, reused here.
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
            .withSampler("InSampler").build();
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler").withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("TiburonBloom", UniformType.UNIFORM_BUFFER).build();

    /**
     * SOLID is the only water pipeline that writes depth. The see-through and glow variants test
     * against the depth it leaves without changing it. Glow variants target the RGBA16_FLOAT glow
     * texture with write mask 15, while colour variants use mask 7.
     */
    static final RenderPipeline SOLID = water("tiburon_water_solid", false, false,
            Optional.empty(), GpuFormat.RGBA8_UNORM, true);
    static final RenderPipeline SEE = water("tiburon_water_see", false, true,
            Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, false);
    static final RenderPipeline GLOW = water("tiburon_water_glow", true, false,
            Optional.empty(), GpuFormat.RGBA16_FLOAT, false);
    static final RenderPipeline GLOW_SEE = water("tiburon_water_glow_see", true, true,
            Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT, false);
    /** Toon layers: bowl and ground are unblended; the sprite is additive. */
    static final RenderPipeline TOON_BOWL = toon("tiburon_toon_bowl", false, false,
            Optional.empty(), true);
    static final RenderPipeline TOON_GROUND = toon("tiburon_toon_ground", false, false,
            Optional.empty(), false);
    static final RenderPipeline TOON_SPRITE = toon("tiburon_toon_glow_sprite", false, true,
            Optional.of(BlendFunction.LIGHTNING), false);
    // Glow-target twins of the toon layers.
    static final RenderPipeline TOON_BOWL_GLOW = toon("tiburon_toon_bowl_glow", true, false,
            Optional.empty(), false);
    static final RenderPipeline TOON_SPRITE_GLOW = toon("tiburon_toon_glow_sprite_glow", true, true,
            Optional.of(BlendFunction.LIGHTNING), false);

    /**
     * These full-screen pipelines have no depth state and no vertex format. screenPass draws them
     * as three vertices with no buffers bound. DOWN and BLUR_PASS write half-float levels, and
     * COMPOSITE writes the RGBA8 main target.
     */
    static final RenderPipeline DOWN = screen("tiburon_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("tiburon_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline COMPOSITE = screen("tiburon_bloom_composite", "tiburon_bloom_composite",
            COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /** Toon textures: 0 base, 1 mask, 2 dissolve, 3 particle, 4 noise. */
    private static final Identifier[] TOON_TEXTURES = {
            tex("noise4"), tex("gradient_2"), tex("colornoise"), tex("particle1"), tex("noise2")};

    /**
     * One std140 vec4 is 16 bytes. Every uniform buffer here (blur, bloom, water) holds exactly
     * one vec4.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Each level is half the size of the one before, flooring and never going below 1. A 1920x1080
     * target gives 960x540, 480x270 and 240x135.
     */
    private static final int LEVELS = 3;
    /**
     * 1,048,576 vertices per frame, shared across all water groups and all toon parts through
     * total. Once it is reached, further quads and toon vertices are dropped for that frame.
     */
    private static final int MAX_VERTICES = 1 << 20;

    /**
     * registered stops register from adding its listeners twice. Once disabled is set, nothing in
     * this file clears it. checked records that precompile has run, even if the run threw.
     */
    private static boolean registered;
    private static boolean disabled;
    private static boolean checked;
    /**
     * The idle path hands closeTargets to this helper, and frames that draw call active.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Eight labels per kind; draw indexes them by bloom level, 0 to 2.
     */
    private static final String[] DOWN_LABELS = PassLabels.of("down ", 8);
    private static final String[] BLUR_H_LABELS = PassLabels.of("blur h ", 8);
    private static final String[] BLUR_V_LABELS = PassLabels.of("blur v ", 8);
    /**
     * The blur offsets depend only on level sizes and target height, so they are rewritten only
     * after ensureTargets has recreated the targets.
     */
    private static boolean blurUniformsDirty = true;

    /**
     * Keyed by 24-bit accent colour. Insertion order keeps both the upload layout and the draw
     * order of groups stable from frame to frame.
     */
    private static final Map<Integer, Mesh> GROUPS = new LinkedHashMap<>();
    /** Toon part order: 0 bowl, 1 ground, 2 sprite — each its own draw under its own pipeline. */
    private static final Mesh[] TOON = {new Mesh(TOON_STRIDE), new Mesh(TOON_STRIDE), new Mesh(TOON_STRIDE)};
    /**
     * Vertices queued this frame across every mesh; clearFrame resets it to zero.
     */
    private static int total;

    /**
     * Index 0 holds vertices and index 1 holds indices. All water groups share one concatenated
     * pair, while each toon part has its own pair in toonBuffers.
     */
    private static final GpuBuffer[] waterBuffers = new GpuBuffer[2];
    private static final GpuBuffer[][] toonBuffers = new GpuBuffer[3][2];
    private static GpuBuffer waterUniform;

    /**
     * Size of the current offscreen targets; closeTargets sets it to 0 so the next ensureTargets
     * rebuilds them.
     */
    private static int width;
    private static int height;
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * level[l][0] and level[l][1] are ping-pong targets for the blur. After the chain, each
     * level's result is in [0].
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;

    private TiburonVfxBatch() {
    }

    /** Growable vertex/index buffer, filled in place and uploaded once per frame. */
    private static final class Mesh {
        final int stride;
        int[] v;
        int nv;
        int[] idx = new int[1536];
        int ni;
        int firstIndex;

        Mesh(int stride) {
            this.stride = stride;
            v = new int[stride * 1024];
        }

        /**
         * With stride 21 and nv = 84, this gives 4 vertices.
         */
        int vertices() {
            return nv / stride;
        }

        /**
         * Reserves one vertex and returns its int offset, growing by doubling when full. The
         * caller divides the offset by stride to get the vertex index: with stride 21 and nv = 42,
         * it returns 42, which is vertex 2.
         */
        int open() {
            if (nv + stride > v.length) {
                v = Arrays.copyOf(v, Math.max(v.length * 2, nv + stride));
            }
            int at = nv;
            nv += stride;
            return at;
        }

        /**
         * idx starts at 1536 entries and doubles, so one growth step always makes room for three
         * more.
         */
        void tri(int a, int b, int c) {
            if (ni + 3 > idx.length) {
                idx = Arrays.copyOf(idx, idx.length * 2);
            }
            idx[ni++] = a;
            idx[ni++] = b;
            idx[ni++] = c;
        }

        /**
         * Keeps both arrays allocated so the next frame refills them without reallocating.
         */
        void clear() {
            nv = 0;
            ni = 0;
        }
    }

    /**
     * Idempotent. It hooks the per-frame draw and also clears queued geometry on logout, so a
     * half-built frame is not carried into the next session.
     */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(TiburonVfxBatch::afterLevel);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clearFrame());
    }

    /** False once a failure has disabled the batch for the session. */
    public static boolean enabled() {
        return !disabled;
    }

    /**
     * Queues one frame of water and toon splashes, placed at origin/yaw relative to the camera; quads of the
     * same accent share one draw.
     */
    static void queue(TiburonWaterLook.Built built, Vec3 origin, float yaw, int accent, Vec3 camera, Vector3f up) {
        if (built == null) {
            return;
        }
        TiburonMovesMotion.Frame frame = built.frame();
        // The view basis for sprites and bands comes from the camera.
        double[] eye = TiburonMoveMath.toFrame(camera, origin, yaw);
        double[] eyeUp = TiburonMoveMath.toFrame(origin.add(up.x(), up.y(), up.z()), origin, yaw);
        // Maps move-space coordinates to camera-relative render positions.
        double y = Math.toRadians(yaw);
        // The rotation terms are rx = -cos(yaw), rz = -sin(yaw), fx = -sin(yaw) and fz = cos(yaw).
        // At yaw 0, a move point (16, 0, 0) lands one block toward -x from the origin, and (0, 0,
        // 16) lands one block toward -z. Positions stay relative to the camera.
        Placement at = new Placement(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z,
                -Math.cos(y), -Math.sin(y), -Math.sin(y), Math.cos(y));
        // Collect every quad: plain quads (row-continuous), camera-facing sprites and bands.
        List<TiburonWaterMotion.Quad> all = new ArrayList<>(
                frame.quads().size() + frame.sprites().size() + frame.bands().size() * 8);
        for (TiburonWaterMotion.Quad q : frame.quads()) {
            all.add(rowContinuous(q));
        }
        for (TiburonWaterMotion.Sprite s : frame.sprites()) {
            all.add(TiburonWaterMotion.spriteQuad(s, eye, eyeUp));
        }
        for (TiburonWaterMotion.Band b : frame.bands()) {
            all.addAll(TiburonWaterMotion.bandQuads(b, eye));
        }
        // Masking to 24 bits means accents that differ only above the RGB bits share one group and
        // one draw. The group is created even if the budget later rejects every quad.
        Mesh group = GROUPS.computeIfAbsent(accent & 0xFFFFFF, a -> new Mesh(STRIDE));
        // Smoothing looks only at the quads of this call, so normals are never averaged with
        // another frame or another queue call.
        Map<Long, double[]> smooth = smoothNormals(all);
        for (TiburonWaterMotion.Quad q : all) {
            // put refuses once the shared budget is full, and every remaining quad of this frame
            // is then skipped.
            if (!put(group, q, at, smooth)) {
                break;
            }
        }
        // Toon splashes share the same vertex budget.
        TiburonToonSplash.emit(built.splashes(), new ToonSink(at));
    }

    /** Move-to-render-space transform of one frame (move positions are in 1/16 block units). */
    private record Placement(double ox, double oy, double oz, double rx, double rz, double fx, double fz) {
        /**
         * Move units are 1/16 of a block. The first axis maps onto (rx, rz), the negated third
         * axis maps onto (fx, fz), and height is only scaled. For example, p = (32, 8, 0) at yaw 0
         * gives (ox - 2, oy + 0.5, oz).
         */
        float[] point(double[] p) {
            double r = p[0] / 16.0;
            double a = -p[2] / 16.0;
            return new float[] {(float) (ox + rx * r + fx * a), (float) (oy + p[1] / 16.0), (float) (oz + rz * r + fz * a)};
        }

        /** Maps a move-space direction (no translation). */
        float[] dir(double[] n) {
            // Uses the same rotation as point, without the 1/16 scale or the offset, so unit
            // normals stay unit length.
            return new float[] {(float) (rx * n[0] - fx * n[2]), (float) n[1], (float) (rz * n[0] - fz * n[2])};
        }
    }

    /**
     * Writes toon vertices into the part mesh picked by the emitter. It uses the same placement
     * and the same vertex budget as the water.
     */
    private record ToonSink(Placement at) implements TiburonToonSplash.Sink {
        @Override
        public int vertex(int part, double[] p, float u, float v, double[] n, float w, float clock, float speed) {
            Mesh m = TOON[part];
            if (total + 1 > MAX_VERTICES) {
                return 0;
            }
            int o = m.open();
            float[] pos = at.point(p);
            float[] nn = at.dir(n);
            int[] d = m.v;
            d[o] = Float.floatToRawIntBits(pos[0]);
            d[o + 1] = Float.floatToRawIntBits(pos[1]);
            d[o + 2] = Float.floatToRawIntBits(pos[2]);
            d[o + 3] = Float.floatToRawIntBits(u);
            d[o + 4] = Float.floatToRawIntBits(v);
            d[o + 5] = Float.floatToRawIntBits(nn[0]);
            d[o + 6] = Float.floatToRawIntBits(nn[1]);
            d[o + 7] = Float.floatToRawIntBits(nn[2]);
            d[o + 8] = Float.floatToRawIntBits(w);
            d[o + 9] = Float.floatToRawIntBits(clock);
            d[o + 10] = Float.floatToRawIntBits(speed);
            // The fourth component of the Toon attribute is always written as 0.
            d[o + 11] = 0;
            total++;
            return o / TOON_STRIDE;
        }

        @Override
        public void triangle(int part, int a, int b, int c) {
            TOON[part].tri(a, b, c);
        }
    }

    /**
     * Rescales a row quad's across flow coordinate so its cells span the row's actual width; quads that
     * already carry sheet data, kinds above 2 and zero-width quads pass through unchanged.
     */
    static TiburonWaterMotion.Quad rowContinuous(TiburonWaterMotion.Quad q) {
        int kind = q.kind();
        // The negated comparison also lets a NaN s[0] pass through unchanged.
        if (q.sv() != null || kind > 2 || !(q.s()[0] > 1e-6)) {
            return q;
        }
        double[][] p = q.p();
        double[][] f = q.f();
        // The top edge runs from corner 0 to corner 1 and the bottom edge from corner 3 to corner
        // 2, both in increasing flow order.
        double wTop = rowWidth(q, p[0], p[1], f[0][0], f[1][0]);
        double wBot = rowWidth(q, p[3], p[2], f[3][0], f[2][0]);
        // When neither of the two low edge bits is set, the row wraps, and its width is raised to
        // at least s[1].
        boolean wraps = (q.edges() & 3) == 0;
        double[] w = {wTop, wTop, wBot, wBot};
        double[][] nf = new double[4][];
        double[][] sv = new double[4][];
        for (int i = 0; i < 4; i++) {
            if (wraps) {
                w[i] = Math.max(w[i], q.s()[1]);
            }
            nf[i] = new double[] {f[i][0] / q.s()[0] * w[i], f[i][1]};
            sv[i] = new double[] {w[i], q.s()[1]};
        }
        return new TiburonWaterMotion.Quad(p, q.n(), nf, q.s(), sv, kind,
                q.cell(), q.scroll(), q.edges(), q.r(), q.k(), q.g(), q.a(), q.nv());
    }

    /** Width of a row edge: its length scaled by s[0] per unit of flow coordinate along it. */
    private static double rowWidth(TiburonWaterMotion.Quad q, double[] a, double[] b, double fa, double fb) {
        double l = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
        double df = fb - fa;
        return l > 1e-6 && df > 1e-9 ? q.s()[0] * l / df : 0.0;
    }

    /** Position key quantised to 1/64 of a move unit, 21 bits per axis. */
    private static long key(double[] p) {
        long x = Math.round(p[0] * 64.0);
        long y = Math.round(p[1] * 64.0);
        long z = Math.round(p[2] * 64.0);
        return ((x & 0x1FFFFFL) << 42) | ((y & 0x1FFFFFL) << 21) | (z & 0x1FFFFFL);
    }

    /**
     * Accumulates the normals of all quad corners sharing a position, giving smooth vertex normals. Each
     * entry holds the summed normal followed by the first normal seen at that position.
     */
    private static Map<Long, double[]> smoothNormals(List<TiburonWaterMotion.Quad> quads) {
        // Entry layout: [summed x, y, z, first x, y, z]. put reads both halves, taking the sum for
        // direction and the first normal for orientation.
        Map<Long, double[]> acc = new HashMap<>(quads.size() * 4);
        for (TiburonWaterMotion.Quad q : quads) {
            for (int k = 0; k < 4; k++) {
                double[] n = q.normal(k);
                double[] a = acc.computeIfAbsent(key(q.p()[k]), x -> new double[] {0, 0, 0, n[0], n[1], n[2]});
                // Flip normals facing away from the position's first normal before summing.
                double s = a[3] * n[0] + a[4] * n[1] + a[5] * n[2] < 0 ? -1 : 1;
                a[0] += s * n[0];
                a[1] += s * n[1];
                a[2] += s * n[2];
            }
        }
        return acc;
    }

    /**
     * Appends one quad as four vertices and two triangles. If the quad would push total past
     * MAX_VERTICES, it adds nothing and returns false.
     */
    private static boolean put(Mesh g, TiburonWaterMotion.Quad q, Placement at, Map<Long, double[]> smooth) {
        if (total + 4 > MAX_VERTICES) {
            return false;
        }
        int colour = packColour(q);
        // The salt is r scaled by 1024 and rounded. It shares UV2 with the rounded scroll, each
        // clamped to a signed 16-bit half.
        int salt = (int) Math.floor(q.r() * 1024.0 + 0.5);
        int uv2 = shorts((int) Math.floor(q.scroll() + 0.5), salt);
        double[][] p = q.p();
        double[][] f = q.f();
        // Surface directions along the two flow coordinates, solved from the quad's edges and flow deltas.
        double[] e1 = sub(p[1], p[0]);
        double[] e2 = sub(p[3], p[0]);
        double d1x = f[1][0] - f[0][0];
        double d1y = f[1][1] - f[0][1];
        double d2x = f[3][0] - f[0][0];
        double d2y = f[3][1] - f[0][1];
        double det = d1x * d2y - d2x * d1y;
        double[] across = {1, 0, 0};
        double[] along = {0, 1, 0};
        // When the flow deltas are parallel (|det| <= 1e-9), the fixed axes (1, 0, 0) and (0, 1,
        // 0) are used instead.
        if (Math.abs(det) > 1e-9) {
            across = new double[] {(e1[0] * d2y - e2[0] * d1y) / det, (e1[1] * d2y - e2[1] * d1y) / det, (e1[2] * d2y - e2[2] * d1y) / det};
            along = new double[] {(e2[0] * d1x - e1[0] * d2x) / det, (e2[1] * d1x - e1[1] * d2x) / det, (e2[2] * d1x - e1[2] * d2x) / det};
        }
        float[] ta = at.dir(across);
        float[] tb = at.dir(along);
        int base = g.vertices();
        for (int k = 0; k < 4; k++) {
            double[] sv = q.sheet(k);
            double[] n = q.normal(k);
            float[] pos = at.point(p[k]);
            float[] nn = at.dir(n);
            double[] a = smooth.get(key(p[k]));
            float[] sn = {0, 0, 0};
            // The summed normal is normalised, and a near-zero sum is left unscaled to avoid
            // dividing by zero. It is then flipped to face the same side as this corner's own
            // normal. A corner with no entry keeps a zero smooth normal.
            if (a != null) {
                double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
                if (l < 1e-9) {
                    l = 1;
                }
                double s = a[3] * n[0] + a[4] * n[1] + a[5] * n[2] < 0 ? -1 : 1;
                sn = at.dir(new double[] {s * a[0] / l, s * a[1] / l, s * a[2] / l});
            }
            int o = g.open();
            int[] d = g.v;
            d[o] = Float.floatToRawIntBits(pos[0]);
            d[o + 1] = Float.floatToRawIntBits(pos[1]);
            d[o + 2] = Float.floatToRawIntBits(pos[2]);
            d[o + 3] = colourBytes(colour);
            d[o + 4] = Float.floatToRawIntBits((float) f[k][0]);
            d[o + 5] = Float.floatToRawIntBits((float) f[k][1]);
            // Sheet size is stored in sixteenths as signed shorts, so values beyond about ±2047.9
            // clamp.
            d[o + 6] = shorts((int) Math.round(sv[0] * 16.0), (int) Math.round(sv[1] * 16.0));
            d[o + 7] = uv2;
            d[o + 8] = Float.floatToRawIntBits(nn[0]);
            d[o + 9] = Float.floatToRawIntBits(nn[1]);
            d[o + 10] = Float.floatToRawIntBits(nn[2]);
            // The LineWidth slot carries the quad's k value as a float.
            d[o + 11] = Float.floatToRawIntBits((float) q.k());
            d[o + 12] = Float.floatToRawIntBits(ta[0]);
            d[o + 13] = Float.floatToRawIntBits(ta[1]);
            d[o + 14] = Float.floatToRawIntBits(ta[2]);
            d[o + 15] = Float.floatToRawIntBits(tb[0]);
            d[o + 16] = Float.floatToRawIntBits(tb[1]);
            d[o + 17] = Float.floatToRawIntBits(tb[2]);
            d[o + 18] = Float.floatToRawIntBits(sn[0]);
            d[o + 19] = Float.floatToRawIntBits(sn[1]);
            d[o + 20] = Float.floatToRawIntBits(sn[2]);
        }
        // Winding is not significant because every pipeline here disables culling.
        g.tri(base, base + 1, base + 2);
        g.tri(base, base + 2, base + 3);
        // total goes up only after all four vertices are written, so a rejected quad leaves the
        // count unchanged.
        total += 4;
        return true;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * Packs per-quad data into one int: kind (low nibble) and edges (high nibble) in the top byte, then
     * cell, glow and alpha. Alpha 255 is reserved for fully opaque quads.
     */
    static int packColour(TiburonWaterMotion.Quad q) {
        int kind = q.kind() & 15;
        int edges = q.edges() & 15;
        int cell = Math.clamp(Math.round(q.cell()), 0, 255);
        int glowByte = Math.clamp(Math.round(q.g() * 100.0), 0, 255);
        // Only a >= 0.999 maps to 255. Every other alpha is clamped to 254 at most, so shaders can
        // treat 255 as "opaque" and nothing else.
        int alpha = q.a() >= 0.999 ? 255 : Math.clamp(Math.round(q.a() * 255.0), 0, 254);
        return (kind | (edges << 4)) << 24 | (cell << 16) | (glowByte << 8) | alpha;
    }

    /** Reorders the packed int into RGBA8 byte order: R = kind/edges, G = cell, B = glow, A = alpha. */
    private static int colourBytes(int c) {
        // Reverses the four bytes so that kind/edges sits in the lowest byte and alpha in the
        // highest. 0x520A3280 becomes 0x80320A52.
        return (c >>> 24) | (((c >>> 16) & 0xFF) << 8) | (((c >>> 8) & 0xFF) << 16) | ((c & 0xFF) << 24);
    }

    /**
     * Clamps each value to a signed 16-bit range, with lo in the low half. shorts(-1, 3) is
     * 0x0003FFFF.
     */
    private static int shorts(int lo, int hi) {
        return (Math.clamp(lo, -32768, 32767) & 0xFFFF) | ((Math.clamp(hi, -32768, 32767) & 0xFFFF) << 16);
    }

    private static void clearFrame() {
        // Drop groups that stayed empty this frame, then reset the rest for reuse.
        GROUPS.values().removeIf(g -> g.nv == 0);
        for (Mesh g : GROUPS.values()) {
            g.clear();
        }
        for (Mesh m : TOON) {
            m.clear();
        }
        total = 0;
    }

    /**
     * The finally block resets the meshes and total even when drawing is skipped, disabled or
     * throws. Without it, the next frame would draw stale geometry and start with a used-up
     * budget.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        try {
            afterLevelBatch(event);
        } finally {
            clearFrame();
        }
    }

    /**
     * Geometry queued by the two queueFrame calls is counted in total before the empty check.
     * Frames with nothing to draw still precompile the pipelines once, so a shader that does not
     * compile disables the batch early.
     */
    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        try {
            CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
            Vector3f up = cameraState.orientation.transform(new Vector3f(0, 1, 0));
            TiburonMovesClient.queueFrame(cameraState.pos, up);
            TiburonReleaseCutsceneFx.queueFrame(cameraState.pos, up);
            if (total == 0) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                IDLE.idle(TiburonVfxBatch::closeTargets);
                return;
            }
            IDLE.active();
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Tiburon VFX batch disabled for this session (the water is not drawn): {}",
                    failure.toString());
        }
    }

    /**
     * Game time is taken modulo 72000 ticks, plus the partial tick, and divided by 20, giving
     * seconds in [0, 3600). This keeps the float precise. Time 72010 with partial 0.5 gives 0.525.
     */
    private static float clock(Minecraft minecraft) {
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return (minecraft.level.getGameTime() % 72000L + partial) / 20.0f;
    }

    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // The scene copy and the colour pipelines are RGBA8, so a main target in another format,
        // or one without colour or depth views, is skipped for the frame.
        if (color == null || colorView == null || depthView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        if (!checked) {
            precompile(device);
        }
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        List<Mesh> groups = new ArrayList<>();
        List<Integer> accents = new ArrayList<>();
        // Groups with no indices are left out. accents is built in step with groups, so
        // transforms[i] always belongs to groups[i].
        for (Map.Entry<Integer, Mesh> e : GROUPS.entrySet()) {
            if (e.getValue().ni == 0) {
                continue;
            }
            groups.add(e.getValue());
            accents.add(e.getKey());
        }
        boolean toon = TOON[0].ni + TOON[1].ni + TOON[2].ni > 0;
        if (groups.isEmpty() && !toon) {
            return;
        }
        // This runs before any uniform writes because ensureTargets also creates the water, bloom
        // and blur uniform buffers.
        ensureTargets(device, w, h);
        CommandEncoder encoder = device.createCommandEncoder();
        upload(device, encoder, groups, waterBuffers, "water");
        for (int i = 0; i < TOON.length; i++) {
            upload(device, encoder, List.of(TOON[i]), toonBuffers[i], "toon " + i);
        }
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
        List<GpuBufferSlice> transforms = new ArrayList<>();
        // Each group's accent is passed as the colour in its dynamic transform. 0x55F7FF becomes
        // (0.333, 0.969, 1.0, 1.0). The toon draws use plain white.
        for (int rgb : accents) {
            transforms.add(RenderSystem.getDynamicUniforms().writeTransform(modelView,
                    new Vector4f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f)));
        }
        GpuBufferSlice plain = RenderSystem.getDynamicUniforms().writeTransform(modelView, new Vector4f(1f, 1f, 1f, 1f));
        float radius = BLUR_RADIUS * (h / 720f);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (blurUniformsDirty) {
                for (int l = 0; l < LEVELS; l++) {
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(blurUniforms[l][0].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(radius / lw, 0f, 0f, 0f).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(0f, radius / lh, 0f, 0f).get());
                }
                blurUniformsDirty = false;
            }
            encoder.writeToBuffer(bloomUniform.slice(),
                    Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
            // The water uniform is (clock seconds, target width, target height, 1.8).
            encoder.writeToBuffer(waterUniform.slice(),
                    Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(clock(minecraft), w, h, 1.8f).get());
        }
        // Snapshot the scene so the water passes can sample what lies behind them.
        encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
        GpuTextureView[] toonTex = toonTextures(minecraft);
        // Colour pass: solid water, toon bowl and ground, see-through water, then the toon sprite.
        RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Tiburon water")
                .withColorAttachment(colorView)
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
        // The order matters for depth. SOLID and the toon bowl write depth first, and the later
        // translucent water and additive sprite are tested against it without writing.
        try (RenderPass pass = encoder.createRenderPass(base)) {
            water(pass, SOLID, projection, groups, transforms, true);
            if (toonTex != null) {
                toonDraw(pass, TOON_BOWL, projection, plain, 0, toonTex, true);
                toonDraw(pass, TOON_GROUND, projection, plain, 1, toonTex, true);
            }
            water(pass, SEE, projection, groups, transforms, true);
            if (toonTex != null) {
                toonDraw(pass, TOON_SPRITE, projection, plain, 2, toonTex, false);
            }
        }
        // The glow texture is cleared to transparent black each frame and shares the level depth,
        // which now includes the depth written by the colour pass.
        RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Tiburon water glow")
                .withColorAttachment(glowView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
        try (RenderPass pass = encoder.createRenderPass(glowPass)) {
            water(pass, GLOW, projection, groups, transforms, false);
            if (toonTex != null) {
                toonDraw(pass, TOON_BOWL_GLOW, projection, plain, 0, toonTex, false);
                toonDraw(pass, TOON_BOWL_GLOW, projection, plain, 1, toonTex, false);
            }
            water(pass, GLOW_SEE, projection, groups, transforms, false);
            if (toonTex != null) {
                toonDraw(pass, TOON_SPRITE_GLOW, projection, plain, 2, toonTex, false);
            }
        }
        // Bloom chain over the glow target, using the shared explode passes.
        for (int l = 0; l < LEVELS; l++) {
            int lv = l;
            GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
            screenPass(encoder, DOWN_LABELS[l], DOWN, levelView[l][0],
                    pass -> pass.bindTexture("InSampler", source, linear()));
            for (int k = 0; k < 2; k++) {
                screenPass(encoder, BLUR_H_LABELS[l], BLUR_PASS, levelView[l][1], pass -> {
                    pass.bindTexture("InSampler", levelView[lv][0], linear());
                    pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                });
                screenPass(encoder, BLUR_V_LABELS[l], BLUR_PASS, levelView[l][0], pass -> {
                    pass.bindTexture("InSampler", levelView[lv][1], linear());
                    pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                });
            }
        }
        // Re-copy the scene, now with the water, as the composite's base.
        encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
        screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
            pass.bindTexture("SceneSampler", sceneView, nearest());
            pass.bindTexture("Bloom0", levelView[0][0], linear());
            pass.bindTexture("Bloom1", levelView[1][0], linear());
            pass.bindTexture("Bloom2", levelView[2][0], linear());
            pass.setUniform("TiburonBloom", bloomUniform);
        });
    }

    /**
     * Concatenates the meshes into one vertex/index buffer pair and adds each mesh's starting
     * vertex to its indices. For example, if group A has 4 vertices and 6 indices, group B's
     * indices are raised by 4 and its firstIndex is 6. With no indices it returns early and leaves
     * the buffers untouched, and the draw methods then skip because ni is 0.
     */
    private static void upload(GpuDevice device, CommandEncoder encoder, List<Mesh> meshes, GpuBuffer[] buffers,
                              String name) {
        int vInts = 0;
        int iInts = 0;
        for (Mesh m : meshes) {
            vInts += m.nv;
            iInts += m.ni;
        }
        if (iInts == 0) {
            return;
        }
        buffers[0] = ensure(device, buffers[0], name + " vertices", 40, vInts * 4L);
        buffers[1] = ensure(device, buffers[1], name + " indices", 72, iInts * 4L);
        // Off-heap allocations, freed in the finally block even if a buffer write throws.
        ByteBuffer vb = MemoryUtil.memAlloc(vInts * 4);
        ByteBuffer ib = MemoryUtil.memAlloc(iInts * 4);
        try {
            IntBuffer vi = vb.asIntBuffer();
            IntBuffer ii = ib.asIntBuffer();
            int vertexBase = 0;
            int first = 0;
            for (Mesh m : meshes) {
                vi.put(m.v, 0, m.nv);
                m.firstIndex = first;
                for (int i = 0; i < m.ni; i++) {
                    ii.put(m.idx[i] + vertexBase);
                }
                vertexBase += m.vertices();
                first += m.ni;
            }
            encoder.writeToBuffer(buffers[0].slice(0, (long) vInts * 4), vb);
            encoder.writeToBuffer(buffers[1].slice(0, (long) iInts * 4), ib);
        } finally {
            MemoryUtil.memFree(vb);
            MemoryUtil.memFree(ib);
        }
    }

    /**
     * Reuses a live buffer that is large enough. Otherwise it closes the buffer and allocates the
     * next power of two at or above size, never less than 4096 bytes. Size 5000 gives 8192, and
     * size 4096 stays 4096.
     */
    private static GpuBuffer ensure(GpuDevice device, GpuBuffer buffer, String name, int usage, long size) {
        if (buffer != null && !buffer.isClosed() && buffer.size() >= size) {
            return buffer;
        }
        if (buffer != null && !buffer.isClosed()) {
            buffer.close();
        }
        long cap = Math.max(4096L, Long.highestOneBit(Math.max(1L, size - 1L)) << 1);
        return device.createBuffer(() -> "BleachCraft Tiburon " + name, usage, cap);
    }

    /**
     * Binds the pipeline, uniforms and shared buffers once, then issues one indexed draw per
     * accent group with that group's transform. The base vertex is 0 because upload has already
     * rebased the indices.
     */
    private static void water(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice projection,
                             List<Mesh> groups, List<GpuBufferSlice> transforms, boolean behind) {
        if (groups.isEmpty()) {
            return;
        }
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        pass.setUniform("TiburonWater", waterUniform);
        // Only colour-pass water samples the scene copy; the glow layouts have no SceneBehind
        // slot.
        if (behind) {
            pass.bindTexture("SceneBehind", sceneView, nearest());
        }
        pass.setVertexBuffer(0, waterBuffers[0].slice());
        pass.setIndexBuffer(waterBuffers[1], IndexType.INT);
        for (int i = 0; i < groups.size(); i++) {
            Mesh g = groups.get(i);
            pass.setUniform("DynamicTransforms", transforms.get(i));
            pass.drawIndexed(g.ni, 1, g.firstIndex, 0, 0);
        }
    }

    /**
     * Draws one toon part from its own buffer pair, starting at index 0. The sprite binds particle
     * and noise textures. Bowl and ground bind base, mask and dissolve, and only bind the scene
     * copy when behind is set.
     */
    private static void toonDraw(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice projection,
                                GpuBufferSlice transform, int part, GpuTextureView[] tex, boolean behind) {
        Mesh m = TOON[part];
        if (m.ni == 0) {
            return;
        }
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("TiburonWater", waterUniform);
        if (part == 2) {
            pass.bindTexture("ToonParticle", tex[3], RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            pass.bindTexture("ToonNoise", tex[4], RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
        } else {
            pass.bindTexture("ToonBase", tex[0], RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            // The mask repeats along its first axis and clamps along its second, while the other
            // toon textures repeat along both.
            pass.bindTexture("ToonMask", tex[1], RenderSystem.getSamplerCache()
                    .getSampler(AddressMode.REPEAT, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, false));
            pass.bindTexture("ToonDis", tex[2], RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR));
            if (behind) {
                pass.bindTexture("SceneBehind", sceneView, nearest());
            }
        }
        pass.setVertexBuffer(0, toonBuffers[part][0].slice());
        pass.setIndexBuffer(toonBuffers[part][1], IndexType.INT);
        pass.drawIndexed(m.ni, 1, 0, 0, 0);
    }

    /**
     * Returns null when there is no toon geometry or any texture view is missing, and draw then
     * skips every toon layer for the frame.
     */
    private static GpuTextureView[] toonTextures(Minecraft minecraft) {
        if (TOON[0].ni + TOON[1].ni + TOON[2].ni == 0) {
            return null;
        }
        GpuTextureView[] views = new GpuTextureView[TOON_TEXTURES.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = minecraft.getTextureManager().getTexture(TOON_TEXTURES[i]).getTextureView();
            if (views[i] == null) {
                return null;
            }
        }
        return views;
    }

    /**
     * checked is set before compiling, so this runs only once per session. An invalid pipeline
     * throws, and the exception reaches the catch that disables the batch.
     */
    private static void precompile(GpuDevice device) {
        checked = true;
        for (RenderPipeline pipeline : List.of(SOLID, SEE, GLOW, GLOW_SEE, TOON_BOWL, TOON_GROUND, TOON_SPRITE,
                TOON_BOWL_GLOW, TOON_SPRITE_GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /**
     * Each call opens its own pass over the whole output. The inputs callback binds samplers and
     * uniforms after the pipeline is set, then three vertices are drawn with no vertex or index
     * buffer.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
                                  GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Tiburon bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Both helpers clamp to the edge. The bloom levels are sampled with linear filtering, and the
     * scene copy with nearest filtering at full resolution.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /**
     * Everything is rebuilt only when the glow texture is missing or closed, or the size has
     * changed. Rebuilding marks the blur offsets dirty, because they depend on the new level sizes
     * and height.
     */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        blurUniformsDirty = true;
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Tiburon glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Tiburon scene copy",
                5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Level sizes are halved before the first level is created, so level 0 is already half
            // resolution.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Tiburon bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Tiburon blur",
                        136, UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Tiburon bloom",
                136, UNIFORM_SIZE);
        waterUniform = device.createBuffer(() -> "BleachCraft Tiburon water",
                136, UNIFORM_SIZE);
    }

    /**
     * The fields are set to null so that the glow != null check in ensureTargets forces a rebuild.
     * The water and bloom uniform buffers are closed here too, so they are rebuilt along with the
     * targets.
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
                closeBuffer(blurUniforms[l][k]);
                blurUniforms[l][k] = null;
            }
        }
        closeBuffer(bloomUniform);
        closeBuffer(waterUniform);
        waterUniform = null;
        bloomUniform = null;
        height = 0;
        width = 0;
    }

    /**
     * Also releases the geometry buffers, which closeTargets keeps. It is called from the failure
     * path.
     */
    private static void close() {
        closeTargets();
        for (int i = 0; i < 2; i++) {
            closeBuffer(waterBuffers[i]);
            waterBuffers[i] = null;
            for (GpuBuffer[] t : toonBuffers) {
                closeBuffer(t[i]);
                t[i] = null;
            }
        }
    }

    private static void closeBuffer(GpuBuffer buffer) {
        if (buffer != null && !buffer.isClosed()) {
            buffer.close();
        }
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) {
            view.close();
        }
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) {
            texture.close();
        }
    }

    /**
     * GLOW switches to the half-float target and the layout without the scene sampler. SEE_THROUGH
     * only adds a shader define, and blending and depth writes come from the caller. Culling is
     * off, and depth is tested with GREATER_THAN_OR_EQUAL.
     */
    private static RenderPipeline water(String name, boolean glowPass, boolean seeThrough,
                                       Optional<BlendFunction> blend, GpuFormat format, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/tiburon_water"))
                .withFragmentShader(id("core/tiburon_water"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        if (seeThrough) {
            builder = builder.withShaderDefine("SEE_THROUGH");
        }
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(glowPass ? WATER_GLOW_IN : WATER_IN)
                .withColorTargetState(new ColorTargetState(blend, format, glowPass ? 15 : 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * When both flags are set, sprite takes precedence in choosing the layout. The glow sprite
     * therefore uses SPRITE_IN, while the glow format still comes from glowPass.
     */
    private static RenderPipeline toon(String name, boolean glowPass, boolean sprite,
                                      Optional<BlendFunction> blend, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/tiburon_toon"))
                .withFragmentShader(id("core/tiburon_toon"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        if (sprite) {
            builder = builder.withShaderDefine("SPRITE");
        }
        GpuFormat format = glowPass ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA8_UNORM;
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(sprite ? SPRITE_IN : glowPass ? TOON_GLOW_IN : TOON_IN)
                .withColorTargetState(new ColorTargetState(blend, format,
                        glowPass ? 15 : 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, TOON_FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * The vertex shader core/explode_screen is shared by all three screen passes. They have no
     * depth state and no blending.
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

    /**
     * Resolves to textures/vfx/tiburon_toon/<name>.png in the bleachcraft namespace.
     */
    private static Identifier tex(String name) {
        return id("textures/vfx/tiburon_toon/" + name + ".png");
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
