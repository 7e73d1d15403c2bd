/*
 * Draws the Los Lobos cero effect on the client once the level has been drawn. Other code calls
 * submit each frame, either directly or through the frame source that afterLevel runs first, and
 * afterLevel turns those submissions into GPU work. For each submission, draw keeps a
 * LosLobosCeroModel under the caller's key, poses it in a yaw frame around the camera-relative
 * origin, and queues draws for static beam, orb and ring meshes and for per-frame strip and
 * particle geometry, each with its own packed CeroDraw uniform block. The ceros are drawn
 * additively into an RGBA16 float target that is depth-tested against the main depth buffer,
 * spread into three half-size bloom levels, and composited with a copy of the scene back onto the
 * main colour target. All state is static and shared: submissions last one frame, models last
 * while their key keeps arriving, and any failure turns the effect off and closes its GPU
 * resources.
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
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosCeroMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Client-side renderer for Los Lobos ceros: draws the submitted ceros into an offscreen
 * target, blooms it over three levels and composites the result onto the main target.
 */
public final class LosLobosCeros {
    /**
     * Kind ids passed to LosLobosCeroMath.style; draw rebuilds a key's model when the kind
     * submitted under that key changes.
     */
    public static final int SHOT = 0;
    public static final int TRIGGER = 1;
    public static final int METRA = 2;

    public static final int DEFAULT_ACCENT = 0x5AA8FF;

    /**
     * Goes into the x component of the LosLobosBloom vec4, with the three WEIGHTS filling y, z and
     * w.
     */
    static final float BLOOM_STRENGTH = 0.85F;
    /** Blur radius in pixels at 720p, scaled with height. */
    static final float BLUR_RADIUS = 1.2F;
    /**
     * One weight per bloom level, in level order; draw reads indices 0 to 2 directly, so the
     * length must stay equal to LEVELS.
     */
    static final float[] WEIGHTS = {0.55F, 0.75F, 1.00F};
    /**
     * Passed through gainOnly into parameter slot 17, for the strip draw and the particle draw
     * respectively.
     */
    static final float STRIP_GAIN = 1.8F;
    static final float POINT_GAIN = 1.6F;

    /**
     * Twenty bytes per static-mesh vertex: position xyz then one UV pair, the order in which
     * vertices() writes its floats.
     */
    static final VertexFormat MESH_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .build();
    /**
     * Twenty-eight bytes per dynamic vertex, seven floats matching DYN: position, UV0 and UV1, as
     * draw fills them for strips and particles.
     */
    static final VertexFormat DYN_FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG32_FLOAT)
            .build();

    private static final BindGroupLayout DRAW = BindGroupLayout.builder()
            .withUniform("CeroDraw", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler").withSampler("CeroSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("LosLobosBloom", UniformType.UNIFORM_BUFFER).build();

    /**
     * All five cero pipelines come from one builder and differ only in shader name and vertex
     * layout; being static constants, they are built when the class initialises.
     */
    static final RenderPipeline BEAM = cero("beam", MESH_FORMAT);
    static final RenderPipeline SURF = cero("surf", MESH_FORMAT);
    static final RenderPipeline RING = cero("ring", MESH_FORMAT);
    static final RenderPipeline STRIP = cero("strip", DYN_FORMAT);
    static final RenderPipeline POINT = cero("point", DYN_FORMAT);

    /**
     * The downsample and blur passes write the RGBA16 float bloom textures; the composite writes
     * RGBA8, matching the main colour format that draw insists on.
     */
    static final RenderPipeline DOWN = screen("loslobos_cero_bloom_down", "explode_bloom_down",
            SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("loslobos_cero_bloom_blur", "explode_bloom_blur",
            BLUR, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline COMPOSITE = screen("loslobos_cero_composite", "loslobos_cero_composite",
            COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /** Bytes of one CeroDraw block: 56 floats. */
    static final int DRAW_SIZE = 224;
    /**
     * One std140 vec4 (16 bytes), the size of every blur buffer and of the bloom buffer.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Sizes the level, levelView and blurUniforms arrays and the loops over them.
     */
    private static final int LEVELS = 3;
    /** Floats per dynamic vertex. */
    private static final int DYN = 7;

    /**
     * Holds one submit call's arguments until the end of the frame.
     */
    private record Submit(int kind, double t, Vec3 origin, Vec3 dir, float yaw, double length, int accent) {}

    /**
     * Iterated in insertion order by draw; a repeated key replaces the earlier value but keeps its
     * first position. Cleared in afterLevel's finally block every frame.
     */
    private static final Map<Long, Submit> FRAME = new LinkedHashMap<>();
    /**
     * Unlike FRAME, survives across frames for keys that keep being submitted; draw prunes it, and
     * empty frames, logout and close clear it.
     */
    private static final Map<Long, LosLobosCeroModel> MODELS = new HashMap<>();

    /**
     * Optional callback run at the start of each afterLevel, before FRAME is read.
     */
    private static Runnable frameSource;
    private static boolean registered;
    /**
     * Latched true by the first failure in afterLevel; while set, submit and afterLevel return at
     * once.
     */
    private static boolean disabled;
    /**
     * Set by precompile before it compiles anything, so pipelines are checked at most once.
     */
    private static boolean checked;
    private static float partial;

    /**
     * Static mesh buffers built once by ensureMeshes; the matching count fields hold index counts,
     * not vertex counts.
     */
    private static GpuBuffer beamVerts;
    private static GpuBuffer beamIndex;
    private static GpuBuffer orbVerts;
    private static GpuBuffer orbIndex;
    private static GpuBuffer ringVerts;
    private static GpuBuffer ringIndex;
    private static int beamCount;
    private static int orbCount;
    private static int ringCount;
    /**
     * Per-frame buffers, reused while large enough and otherwise replaced through ensureBuffer.
     */
    private static GpuBuffer dynVerts;
    private static GpuBuffer dynIndex;
    private static GpuBuffer drawUniforms;

    /**
     * Size the offscreen targets were built for; ensureTargets compares them with the current
     * colour size.
     */
    private static int width;
    private static int height;
    private static GpuTexture ceroTarget;
    private static GpuTexture scene;
    private static GpuTextureView ceroView;
    private static GpuTextureView sceneView;
    /**
     * Each bloom level holds a ping-pong pair; after the blur passes slot 0 holds the finished
     * level, which is what the next level and the composite read.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Per level, slot 0 holds the horizontal texel step and slot 1 the vertical one.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;

    private LosLobosCeros() {}

    /**
     * The guard makes repeated calls harmless, so the listeners are added only once.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(LosLobosCeros::afterLevel);
        // Forget all submissions and models when leaving the world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            FRAME.clear();
            MODELS.clear();
        });
    }

    /**
     * Records one cero for this frame. Ignored when disabled, when an input is missing,
     * or when the time lies outside the style's duration.
     */
    public static void submit(int kind, long key, double tSeconds, Vec3 originWorld,
                              Vec3 dirWorld, float frameYawDeg, double length, int accentRgb) {
        // Only NaN and infinite times are rejected here; the range check against the style
        // follows.
        if (disabled || originWorld == null || dirWorld == null || !Double.isFinite(tSeconds)) return;
        LosLobosCeroMath.Style s = LosLobosCeroMath.style(kind);
        // Both ends are inclusive: t = 0 and t = total() are both recorded.
        if (tSeconds < 0 || tSeconds > s.total()) return;
        // A second call with the same key in one frame overwrites the first, so each key yields at
        // most one cero.
        FRAME.put(key, new Submit(kind, tSeconds, originWorld, dirWorld, frameYawDeg, length, accentRgb));
    }

    public static void setFrameSource(Runnable source) { frameSource = source; }

    /**
     * Fraction of the current game tick elapsed, used to interpolate between ticks.
     */
    public static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    public static double ticksSince(long tick) {
        Minecraft mc = Minecraft.getInstance();
        // Game ticks since the given tick, with the partial tick added: tick 100, game time 103
        // and partial 0.25 give 3.25. Returns 0 when no level is loaded.
        return mc.level == null ? 0 : (mc.level.getGameTime() - tick) + partialTick();
    }

    public static boolean enabled() { return !disabled; }

    /** The four ramp colours (deep, body, hot, core) as RGB triples. */
    public static double[] palette(LosLobosCeroMath.Style s) {
        // Ramp colours in 0xRRGGBB form; for c = 0, 1, 2 the shift is 16, 8 or 0, picking red,
        // green or blue.
        int[] hex = {s.deep(), s.body(), s.hot(), s.core()};
        double[] out = new double[12];
        for (int i = 0; i < 4; i++) {
            for (int c = 0; c < 3; c++) {
                // For example, 0xFF8000 gives 255/255 = 1.0 for red, 128/255 ≈ 0.502 for green and
                // 0 for blue.
                double v = ((hex[i] >> (16 - 8 * c)) & 0xFF) / 255.0;
                // The value passes through srgbToLinear twice, and out is laid out colour by
                // colour: entries 0 to 2 are deep, 3 to 5 body, 6 to 8 hot, 9 to 11 core.
                out[i * 3 + c] = srgbToLinear(srgbToLinear(v));
            }
        }
        return out;
    }

    static double srgbToLinear(double c) {
        // The sRGB decoding curve with its divisions pre-inverted: 0.0773993808 is 1/12.92,
        // 0.9478672986 is 1/1.055 and 0.0521327014 is 0.055/1.055. An input of 1.0 maps to 1.0;
        // 0.02 maps to about 0.00155.
        return c < 0.04045 ? c * 0.0773993808 : Math.pow((c * 0.9478672986) + 0.0521327014, 2.4);
    }

    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // Any failure disables the effect for the session instead of propagating.
        try {
            // The outer try has only a finally block, so FRAME is cleared even on these early
            // returns.
            if (disabled) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            partial = partialTick();

            try {
                // Let the frame source submit this frame's ceros first.
                if (frameSource != null) frameSource.run();
                // With nothing to draw, the pipelines are still compiled once so shader failures
                // show up early, and all models are dropped because no key stayed live.
                if (FRAME.isEmpty()) {
                    if (!checked) precompile(RenderSystem.getDevice());
                    MODELS.clear();
                    return;
                }
                // Any exception from the frame source, precompile or draw reaches the catch below.
                draw(mc, event);
            } catch (RuntimeException | LinkageError failure) {
                // Because disabled stays true for the session, later frames return at the top of
                // this method, and submit ignores new calls.
                disabled = true;
                // Releases targets, buffers and models so that a half-built state is not reused.
                close();
                BleachcraftMod.LOGGER.warn("Los Lobos Ceros disabled for this session (they are not drawn): {}",
                        failure.toString());
            }
        } finally {
            // Submissions only live for one frame.
            FRAME.clear();
        }
    }

    /** One draw call: pipeline, geometry source, uniform slot and index range. */
    private record Draw(RenderPipeline pipeline, int geo, int slot, int firstIndex, int indexCount, int baseVertex) {}

    /**
     * Checks the frame can be drawn, builds one uniform block and one Draw per piece of geometry,
     * uploads them, renders the ceros into ceroTarget, builds the bloom levels and composites onto
     * the main target. When it returns early, nothing is written to the GPU.
     */
    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // A missing attachment skips the frame quietly rather than disabling the effect.
        if (color == null || colorView == null || depthView == null) return;
        // The composite reads the scene back out as RGBA8.
        if (color.getFormat() != GpuFormat.RGBA8_UNORM) return;
        // Bound as Projection for every cero pipeline; without it the frame is skipped.
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) return;

        GpuDevice device = RenderSystem.getDevice();
        // On this path precompile runs before any mesh or target is created.
        if (!checked) precompile(device);
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;

        ensureMeshes(device);
        int align = Math.max(16, device.getDeviceInfo().limits().minUniformOffsetAlignment());
        // Rounds DRAW_SIZE up to the device's uniform offset alignment: an alignment of 256 gives
        // a stride of 256, while the floor of 16 gives exactly 224.
        int stride = ((DRAW_SIZE + align - 1) / align) * align;

        List<float[]> uniforms = new ArrayList<>();
        List<Draw> draws = new ArrayList<>();

        // Starting capacity of 1024 dynamic vertices and 2048 indices; grow enlarges both as
        // needed.
        float[] dyn = new float[1024 * DYN];
        int[] dynIdx = new int[1024 * 2];
        int dynVertCount = 0;
        int dynIdxCount = 0;

        Set<Long> live = new HashSet<>();
        for (Map.Entry<Long, Submit> e : FRAME.entrySet()) {
            Submit sub = e.getValue();
            live.add(e.getKey());
            LosLobosCeroModel model = MODELS.get(e.getKey());
            // Reusing a model keeps whatever state it built up over earlier frames for this key.
            if (model == null || model.style.id() != sub.kind()) {
                // Rebuild when the key is new or now carries a different kind.
                model = new LosLobosCeroModel(LosLobosCeroMath.style(sub.kind()));
                MODELS.put(e.getKey(), model);
            }

            // Pose the shape in the yaw frame, translated by the camera-relative origin.
            double[] world = frameToWorld(sub.yaw(), sub.origin().subtract(cam));
            // Direction and camera offset are given in the shape's local frame.
            model.update(sub.t(), new double[]{0, 0, 0}, inFrame(sub.dir(), sub.yaw()), sub.length(),
                    inFrame(cam.subtract(sub.origin()), sub.yaw()));
            // Each mesh matrix below is built from this group matrix, so the whole cero shares one
            // placement.
            double[] group = LosLobosCeroModel.mul(world, model.groupMatrix());
            double[] pal = palette(model.style);

            for (LosLobosCeroModel.Mesh m : model.meshes) {
                if (m == null || !m.visible) continue;
                // mat 0 selects the beam pipeline and mesh, mat 1 the surface pipeline with the
                // orb mesh, and any other value the ring.
                RenderPipeline p = m.mat == 0 ? BEAM : (m.mat == 1 ? SURF : RING);
                int geo = m.mat == 0 ? 0 : (m.mat == 1 ? 1 : 2);
                // Ring meshes are always packed with layer 0; the others use their own layer.
                uniforms.add(pack(LosLobosCeroModel.mul(group, m.local()), m.u, pal,
                        m.mat == 2 ? 0 : m.layer, w, h));
                // For geo 0 to 2 the index fields are unused: mesh() always draws the full index
                // buffer from index 0.
                draws.add(new Draw(p, geo, uniforms.size() - 1, 0, 0, 0));
            }

            if (model.stripIndexCount > 0) {
                // The model's strip vertices hold five floats each and are spread over the
                // seven-float layout: xyz, UV0 = (fourth float, 0), UV1 = (fifth float, 0).
                int vn = model.stripVertCount;
                dyn = grow(dyn, (dynVertCount + vn) * DYN);
                dynIdx = grow(dynIdx, dynIdxCount + model.stripIndexCount);
                for (int i = 0; i < vn; i++) {
                    int o = (dynVertCount + i) * DYN;
                    int s = i * 5;
                    dyn[o] = model.stripVerts[s];
                    dyn[o + 1] = model.stripVerts[s + 1];
                    dyn[o + 2] = model.stripVerts[s + 2];
                    dyn[o + 3] = model.stripVerts[s + 3];
                    dyn[o + 4] = 0;
                    dyn[o + 5] = model.stripVerts[s + 4];
                    dyn[o + 6] = 0;
                }
                // Indices are copied without offset because the draw passes dynVertCount as the
                // base vertex; firstIndex likewise points at this strip's slice of dynIdx.
                System.arraycopy(model.stripIndex, 0, dynIdx, dynIdxCount, model.stripIndexCount);
                // Strips use the group matrix directly, at layer 0.
                uniforms.add(pack(group, gainOnly(STRIP_GAIN), pal, 0, w, h));
                draws.add(new Draw(STRIP, 3, uniforms.size() - 1, dynIdxCount, model.stripIndexCount, dynVertCount));
                dynVertCount += vn;
                dynIdxCount += model.stripIndexCount;
            }

            if (model.gatherOn) {
                // One quad per particle: n particles add 4n vertices and 6n indices, so 3
                // particles give 12 and 18.
                int n = model.style.particles();
                dyn = grow(dyn, (dynVertCount + n * 4) * DYN);
                dynIdx = grow(dynIdx, dynIdxCount + n * 6);
                // Each gather particle is a quad: four corners, two triangles.
                int[][] corner = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < 4; k++) {
                        int o = (dynVertCount + i * 4 + k) * DYN;
                        int s = i * 5;
                        // gather holds five values per particle: xyz centre, then two values
                        // copied into UV1; every corner of a quad shares them, and only the UV0
                        // corner differs.
                        dyn[o] = (float) model.gather[s];
                        dyn[o + 1] = (float) model.gather[s + 1];
                        dyn[o + 2] = (float) model.gather[s + 2];
                        dyn[o + 3] = corner[k][0];
                        dyn[o + 4] = corner[k][1];
                        dyn[o + 5] = (float) model.gather[s + 3];
                        dyn[o + 6] = (float) model.gather[s + 4];
                    }
                    int b = i * 4;
                    int o = dynIdxCount + i * 6;
                    // Triangles (0,1,2) and (0,2,3) relative to the quad's first vertex, with the
                    // base vertex added at draw time as for strips.
                    dynIdx[o] = b;
                    dynIdx[o + 1] = b + 1;
                    dynIdx[o + 2] = b + 2;
                    dynIdx[o + 3] = b;
                    dynIdx[o + 4] = b + 2;
                    dynIdx[o + 5] = b + 3;
                }
                uniforms.add(pack(group, gainOnly(POINT_GAIN), pal, 0, w, h));
                draws.add(new Draw(POINT, 4, uniforms.size() - 1, dynIdxCount, n * 6, dynVertCount));
                dynVertCount += n * 4;
                dynIdxCount += n * 6;
            }
        }
        // Drop models whose cero was not submitted this frame.
        MODELS.keySet().retainAll(live);
        // Reached when every model had nothing visible; the models have already been pruned.
        if (draws.isEmpty()) return;

        ensureTargets(device, w, h);
        CommandEncoder encoder = device.createCommandEncoder();

        // Sized for all blocks at one stride each; ensureBuffer grows it only when too small.
        drawUniforms = ensureBuffer(device, drawUniforms, "uniforms",
                GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_UNIFORM, (long) stride * uniforms.size());
        ByteBuffer ub = MemoryUtil.memAlloc(stride * uniforms.size());
        try {
            for (int i = 0; i < uniforms.size(); i++) {
                float[] f = uniforms.get(i);
                // Absolute puts leave the position at 0 and place block i at offset i·stride;
                // bytes between the 224 used and the stride are left as allocated.
                for (int k = 0; k < f.length; k++) ub.putFloat(i * stride + k * 4, f[k]);
            }
            // The position is already 0; the limit sets how many bytes the write copies.
            ub.position(0).limit(stride * uniforms.size());
            encoder.writeToBuffer(drawUniforms.slice(0, (long) stride * uniforms.size()), ub);
        } finally {
            MemoryUtil.memFree(ub);
        }
        // Dynamic buffers are only touched when a strip or particle draw exists; otherwise the
        // default branch below is never reached.
        if (dynVertCount > 0) {
            dynVerts = ensureBuffer(device, dynVerts, "dynamic vertices",
                    GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_VERTEX, dynVertCount * (long) DYN * 4);
            dynIndex = ensureBuffer(device, dynIndex, "dynamic indices",
                    GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_INDEX, dynIdxCount * 4L);
            ByteBuffer vb = MemoryUtil.memAlloc(dynVertCount * DYN * 4);
            ByteBuffer ib = MemoryUtil.memAlloc(dynIdxCount * 4);
            try {
                // The views write through to vb and ib without moving their positions, so both
                // still start at 0 for the upload.
                vb.asFloatBuffer().put(dyn, 0, dynVertCount * DYN);
                ib.asIntBuffer().put(dynIdx, 0, dynIdxCount);
                encoder.writeToBuffer(dynVerts.slice(0, (long) dynVertCount * DYN * 4), vb);
                encoder.writeToBuffer(dynIndex.slice(0, dynIdxCount * 4L), ib);
            } finally {
                MemoryUtil.memFree(vb);
                MemoryUtil.memFree(ib);
            }
        }

        // Scales the blur with screen height: at 1080 the radius is 1.8, divided by the level's
        // width or height to give a step in texture coordinates.
        float radius = BLUR_RADIUS * (h / 720.0f);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int l = 0; l < LEVELS; l++) {
                // Level sizes come from the views, so they follow the halving done in
                // ensureTargets.
                int lw = levelView[l][0].getWidth(0);
                int lh = levelView[l][0].getHeight(0);
                encoder.writeToBuffer(blurUniforms[l][0].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4(radius / lw, 0, 0, 0).get());
                encoder.writeToBuffer(blurUniforms[l][1].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4(0, radius / lh, 0, 0).get());
            }
            // The bloom buffer exists only after ensureTargets, which is why targets are ensured
            // before these writes.
            encoder.writeToBuffer(bloomUniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                    .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
        }
        // One transform from the event's model-view matrix with a white colour, bound for every
        // cero draw.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(event.getModelViewMatrix()), new Vector4f(1, 1, 1, 1));

        // The cero target is cleared to transparent black each frame; the main depth buffer is
        // attached so the ceros are hidden behind scene geometry.
        RenderPassDescriptor ceroPass = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos Ceros")
                .withColorAttachment(ceroView, Optional.of(new Vector4f(0, 0, 0, 0)))
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
        try (RenderPass pass = encoder.createRenderPass(ceroPass)) {
            RenderPipeline current = null;
            for (Draw d : draws) {
                // Pipeline and shared uniforms are rebound only when the pipeline changes; draws
                // stay in submission order, so alternating kinds rebind more often.
                if (d.pipeline != current) {
                    current = d.pipeline;
                    pass.setPipeline(current);
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("Projection", projection);
                    pass.setUniform("DynamicTransforms", transform);
                }
                // Each draw reads exactly its own 224-byte block, starting at its slot times the
                // stride.
                pass.setUniform("CeroDraw", drawUniforms.slice((long) d.slot * stride, DRAW_SIZE));
                switch (d.geo) {
                    case 0 -> mesh(pass, beamVerts, beamIndex, beamCount);
                    case 1 -> mesh(pass, orbVerts, orbIndex, orbCount);
                    case 2 -> mesh(pass, ringVerts, ringIndex, ringCount);
                    // Covers geo 3 and 4, strips and particles, which share the dynamic buffers
                    // and differ only in their index range and base vertex.
                    default -> {
                        pass.setVertexBuffer(0, dynVerts.slice());
                        pass.setIndexBuffer(dynIndex, IndexType.INT);
                        pass.drawIndexed(d.indexCount, 1, d.firstIndex, d.baseVertex, 0);
                    }
                }
            }
        }

        // Downsample each bloom level from the previous one, then blur it twice in both directions.
        for (int l = 0; l < LEVELS; l++) {
            // Copied into an effectively final local so the lambdas below can read it.
            final int level = l;
            // Level 0 reads the full-size cero target; each later level reads the finished slot 0
            // of the level before.
            GpuTextureView source = l == 0 ? ceroView : levelView[l - 1][0];
            screenPass(encoder, "down " + l, DOWN, levelView[l][0],
                    pass -> pass.bindTexture("InSampler", source, linear()));
            // Two rounds of horizontal then vertical blur: the horizontal pass reads slot 0 into
            // slot 1, the vertical reads slot 1 back into slot 0.
            for (int k = 0; k < 2; k++) {
                screenPass(encoder, "blur h " + l, BLUR_PASS, levelView[l][1], pass -> {
                    pass.bindTexture("InSampler", levelView[level][0], linear());
                    pass.setUniform("ExplodeBlur", blurUniforms[level][0]);
                });
                screenPass(encoder, "blur v " + l, BLUR_PASS, levelView[l][0], pass -> {
                    pass.bindTexture("InSampler", levelView[level][1], linear());
                    pass.setUniform("ExplodeBlur", blurUniforms[level][1]);
                });
            }
        }

        // Copying the scene colour first avoids binding the colour attachment
        // for both sampling and writing in one render pass.
        encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);

        // Reads the scene copy and the cero target with nearest sampling, the three bloom levels
        // with linear sampling, and writes the result over the main colour target.
        screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
            pass.bindTexture("SceneSampler", sceneView, nearest());
            pass.bindTexture("CeroSampler", ceroView, nearest());
            pass.bindTexture("Bloom0", levelView[0][0], linear());
            pass.bindTexture("Bloom1", levelView[1][0], linear());
            pass.bindTexture("Bloom2", levelView[2][0], linear());
            pass.setUniform("LosLobosBloom", bloomUniform);
        });
    }

    /** Column-major matrix: the yaw rotation of the cero frame plus the camera-relative origin. */
    static double[] frameToWorld(double yawDeg, Vec3 origin) {
        // With yaw 0 the local x and z axes map to world −x and −z; with yaw 90, local x maps to
        // world −z.
        double y = Math.toRadians(yawDeg);
        double cy = Math.cos(y), sy = Math.sin(y);
        // Local (x, y, z) -> world (-x*cy + z*sy, y, -x*sy - z*cy) + origin.
        return new double[]{
                -cy, 0, -sy, 0,
                0, 1, 0, 0,
                sy, 0, -cy, 0,
                origin.x, origin.y, origin.z, 1};
    }

    /** A world-space vector expressed in the cero frame's local axes. */
    static double[] inFrame(Vec3 v, double yawDeg) {
        // The transpose of the rotation in frameToWorld, so it undoes it: with yaw 90, world (0,
        // 0, −1) comes back as local (1, 0, 0).
        double y = Math.toRadians(yawDeg);
        double cy = Math.cos(y), sy = Math.sin(y);
        return new double[]{
                -cy * v.x - sy * v.z,
                v.y,
                sy * v.x - cy * v.z};
    }

    /**
     * Draws the whole index buffer from index 0 with base vertex 0, for the static meshes only.
     */
    private static void mesh(RenderPass pass, GpuBuffer verts, GpuBuffer index, int count) {
        pass.setVertexBuffer(0, verts.slice());
        pass.setIndexBuffer(index, IndexType.INT);
        pass.drawIndexed(count, 1, 0, 0, 0);
    }

    /** Draw parameters that only set the gain (slot 17) and slot 13 to 1. */
    private static double[] gainOnly(float gain) {
        // Twenty-one entries, enough for every index pack reads; pack never reads u[18], as the
        // layer replaces it.
        double[] u = new double[21];
        u[17] = gain;
        u[13] = 1;
        return u;
    }

    /**
     * Packs one CeroDraw block: the model matrix, 24 parameters and the four palette
     * colours, 56 floats or {@link #DRAW_SIZE} bytes.
     */
    static float[] pack(double[] model, double[] u, double[] pal, int layer, int w, int h) {
        // 16 matrix floats, 24 parameters and four RGBA colours: 56 floats, 224 bytes, the size of
        // DRAW_SIZE.
        float[] f = new float[16 + 24 + 4 * 4];
        for (int i = 0; i < 16; i++) f[i] = (float) model[i];
        int o = 16;
        // Slot 18 carries the layer; the last three are the height scale and the target size.
        double[] p = {u[0], u[1], u[2], u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10], u[11], u[12],
                u[13], u[14], u[15], u[16], u[17], layer, u[19], u[20], h / 720.0, w, h};
        // The 24 parameters are u[0] to u[17], the layer, u[19], u[20], h/720, w and h; at
        // 1920×1080 the last three are 1.5, 1920 and 1080.
        for (double v : p) f[o++] = (float) v;
        // Each palette colour becomes a vec4 with alpha fixed at 1.
        for (int i = 0; i < 4; i++) {
            f[o++] = (float) pal[i * 3];
            f[o++] = (float) pal[i * 3 + 1];
            f[o++] = (float) pal[i * 3 + 2];
            f[o++] = 1;
        }
        return f;
    }

    private static float[] grow(float[] a, int need) {
        // Grows to at least double, so a need of 7200 floats against 7168 gives 14336.
        return need <= a.length ? a : Arrays.copyOf(a, Math.max(need, a.length * 2));
    }

    private static int[] grow(int[] a, int need) {
        return need <= a.length ? a : Arrays.copyOf(a, Math.max(need, a.length * 2));
    }

    // GPU CREATION

    /** Compiles every pipeline once; throws if any of them fails. */
    private static void precompile(GpuDevice device) {
        // Set before compiling, so a failing pipeline is not retried; the exception reaches
        // afterLevel's catch, which disables the effect.
        checked = true;
        for (RenderPipeline pipeline : List.of(BEAM, SURF, RING, STRIP, POINT, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    private static void ensureMeshes(GpuDevice device) {
        // Only the beam buffer is checked because all six buffers are created together here and
        // closed together in close().
        if (beamVerts != null && !beamVerts.isClosed()) return;
        LosLobosCeroMeshes.Geo b = LosLobosCeroMeshes.beam();
        LosLobosCeroMeshes.Geo o = LosLobosCeroMeshes.orb();
        LosLobosCeroMeshes.Geo r = LosLobosCeroMeshes.ring();
        beamVerts = vertices(device, "beam", b);
        beamIndex = indices(device, "beam", b);
        beamCount = b.index().length;
        orbVerts = vertices(device, "orb", o);
        orbIndex = indices(device, "orb", o);
        orbCount = o.index().length;
        ringVerts = vertices(device, "ring", r);
        ringIndex = indices(device, "ring", r);
        ringCount = r.index().length;
    }

    private static GpuBuffer vertices(GpuDevice device, String name, LosLobosCeroMeshes.Geo g) {
        int n = g.vertices();
        // Five floats (20 bytes) per vertex, interleaved position then UV, to match MESH_FORMAT.
        ByteBuffer data = MemoryUtil.memAlloc(n * 5 * 4);
        try {
            for (int i = 0; i < n; i++) {
                data.putFloat(g.pos()[i * 3]).putFloat(g.pos()[i * 3 + 1]).putFloat(g.pos()[i * 3 + 2]);
                data.putFloat(g.uv()[i * 2]).putFloat(g.uv()[i * 2 + 1]);
            }
            // Sets the limit to the bytes written and rewinds, so the buffer is created from
            // exactly this data.
            data.flip();
            return device.createBuffer(() -> "BleachCraft Los Lobos Cero " + name, GpuBuffer.USAGE_VERTEX, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    private static GpuBuffer indices(GpuDevice device, String name, LosLobosCeroMeshes.Geo g) {
        ByteBuffer data = MemoryUtil.memAlloc(g.index().length * 4);
        try {
            // Writing through the view leaves the position at 0 and the limit at full capacity, so
            // all indices are uploaded.
            data.asIntBuffer().put(g.index());
            return device.createBuffer(() -> "BleachCraft Los Lobos Cero " + name + " indices", GpuBuffer.USAGE_INDEX, data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /** Powers of two from 4 KiB up - re-created only when more space is needed. */
    private static GpuBuffer ensureBuffer(GpuDevice device, GpuBuffer buffer, String name, int usage, long size) {
        // A buffer that is open and large enough is reused; old contents are not kept when
        // replacing, since every frame rewrites them.
        if (buffer != null && !buffer.isClosed() && buffer.size() >= size) return buffer;
        if (buffer != null && !buffer.isClosed()) buffer.close();
        // Next power of two at or above size, at least 4096: 5000 gives 8192, 8192 stays 8192, and
        // 224, 1 or 0 give 4096.
        long cap = Math.max(4096, Long.highestOneBit(Math.max(1, size - 1)) << 1);
        return device.createBuffer(() -> "BleachCraft Los Lobos Cero " + name, usage, cap);
    }

    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
                                   GpuTextureView output, Consumer<RenderPass> inputs) {
        // The render area always covers the whole output view, so every pass fills its full level
        // or target.
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos Cero bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Three vertices with no vertex or index buffer bound; positions come from the shared
            // explode_screen vertex shader.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static GpuSampler linear() {
        // Clamp-to-edge keeps the blur and upscaled bloom from sampling past the texture border.
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Targets are rebuilt only after a resize or after they were closed.
        if (ceroTarget != null && !ceroTarget.isClosed() && width == w && height == h) return;
        closeTargets();
        width = w;
        height = h;
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING;
        ceroTarget = device.createTexture(() -> "BleachCraft Los Lobos Ceros", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        ceroView = device.createTextureView(ceroTarget);
        scene = device.createTexture(() -> "BleachCraft Los Lobos Cero scene copy",
                GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Each level halves the previous one and never drops below 1: 1920×1080 gives 960×540,
            // 480×270 and 240×135.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int levelCopy = l;
                int slotCopy = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Los Lobos Cero bloom " + levelCopy
                        + (slotCopy == 0 ? "a" : "b"), usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                // Blur buffers are rebuilt with the targets; their contents are rewritten every
                // frame in draw.
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Los Lobos Cero blur",
                        GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Los Lobos Cero bloom",
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
    }

    private static void closeTargets() {
        // Each view is closed before its texture.
        closeView(ceroView); closeTexture(ceroTarget);
        closeView(sceneView); closeTexture(scene);
        ceroTarget = null; ceroView = null; scene = null; sceneView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                closeView(levelView[l][k]); closeTexture(level[l][k]);
                levelView[l][k] = null; level[l][k] = null;
                closeBuffer(blurUniforms[l][k]); blurUniforms[l][k] = null;
            }
        }
        closeBuffer(bloomUniform); bloomUniform = null;
        // Zeroing the size, together with the null target, makes the next ensureTargets rebuild.
        width = 0; height = 0;
    }

    private static void close() {
        closeTargets();
        // Mesh, dynamic and uniform buffers all go; ensureMeshes and ensureBuffer would recreate
        // them on a later draw.
        for (GpuBuffer b : new GpuBuffer[]{beamVerts, beamIndex, orbVerts, orbIndex, ringVerts, ringIndex,
                dynVerts, dynIndex, drawUniforms}) {
            closeBuffer(b);
        }
        beamVerts = beamIndex = orbVerts = orbIndex = ringVerts = ringIndex = dynVerts = dynIndex = drawUniforms = null;
        MODELS.clear();
    }

    private static void closeBuffer(GpuBuffer b) { if (b != null && !b.isClosed()) b.close(); }
    private static void closeView(GpuTextureView view) { if (view != null && !view.isClosed()) view.close(); }
    private static void closeTexture(GpuTexture texture) { if (texture != null && !texture.isClosed()) texture.close(); }

    private static RenderPipeline cero(String name, VertexFormat format) {
        // Vertex and fragment shader share one name; LIGHTNING blending accumulates the ceros into
        // the float target, and culling is off so both faces are drawn.
        return RenderPipeline.builder()
                .withLocation(id("pipeline/loslobos_cero_" + name))
                .withVertexShader(id("core/loslobos_cero_" + name))
                .withFragmentShader(id("core/loslobos_cero_" + name))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(DRAW)
                .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT, 15))
                // Reversed depth: GREATER_THAN_OR_EQUAL.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
        // No blending: each screen pass overwrites its output, with the format matching the
        // texture it writes.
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
        // Every pipeline and shader location lives in the bleachcraft namespace.
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
