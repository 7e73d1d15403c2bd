/*
 * Collects reishi geometry that other client code queues during a level render and draws it at the
 * end of that render. The after-level listener first asks the move and release-cutscene effects to
 * queue their frames. queue and put append packed vertices into per-accent Groups and raise the
 * frame's sky dim. afterLevelBatch then either idles or calls draw, which writes the groups into
 * the staged buffer and runs the geometry, glow, sky, bloom and composite passes in a fixed order.
 * All of this lives in static fields, and afterLevel always clears the per-frame state afterwards,
 * so anything queued must be queued again in the next frame.
 */
package net.mcreator.bleachcraft.client.vfx;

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
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycle;
import net.mcreator.bleachcraft.client.render.StaticGpuResourceLifecycleClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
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

/**
 * Batches the Pantera reishi quads into one staged vertex buffer, one draw per
 * accent colour, and draws them opaque and see-through into the main target.
 *
 * <p>The same geometry is drawn again into an HDR glow map, which is downsampled
 * into three levels, blurred, and composited over a copy of the scene. When a
 * queued frame asks for it, a dimmed sky is drawn as one fullscreen triangle.</p>
 *
 * <p>Any per-frame failure disables the batch for the rest of the session and
 * releases its GPU resources rather than failing again every frame.</p>
 */
public final class PanteraVfxBatch {

    /**
     * Written as one vec4 into the composite uniform: the strength in x and one weight per bloom
     * level in y, z and w, so WEIGHTS must keep exactly LEVELS entries.
     */
    static final float BLOOM_STRENGTH = 1.2F;
    static final float[] WEIGHTS = {0.55F, 0.75F, 1.0F};
    /**
     * Scaled by screen height over 720 in draw. At 1080 rows the radius is 1.3 * 1.5 = 1.95, which
     * is then divided by each level's width or height to give a texture-space step.
     */
    static final float BLUR_RADIUS = 1.3F;

    /** Vertex layout: position, packed colour, UV0, sheet coordinates, height/salt, normal and width. */
    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
            .build();

    /**
     * A 24-bit RGB value with no alpha byte, the same shape queue gives every accent after masking
     * it.
     */
    public static final int DEFAULT_ACCENT = 0x48C8FF;

    /**
     * Used by the downsample pass, which reads one texture through "InSampler".
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
            .withSampler("InSampler").build();
    /**
     * One layout serves both blur directions; the direction comes from which blurUniforms buffer
     * is bound as "ExplodeBlur".
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    /**
     * These sampler and uniform names must match the bindTexture and setUniform calls in the
     * composite pass in draw.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("TiburonBloom", UniformType.UNIFORM_BUFFER).build();

    /** The reishi itself, drawn into the main target. */
    static final RenderPipeline SOLID = reishi("pantera_reishi_solid", false, false,
            Optional.empty(), GpuFormat.RGBA8_UNORM, true);
    /**
     * Uses the same shaders as SOLID with SEE_THROUGH defined, translucent blending and depth
     * writes off. It therefore leaves the depth buffer as SOLID left it for the glow and sky
     * passes.
     */
    static final RenderPipeline SEE = reishi("pantera_reishi_see", false, true,
            Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, false);
    /** The glow variants, drawn into the HDR glow map. */
    static final RenderPipeline GLOW = reishi("pantera_reishi_glow", true, false,
            Optional.empty(), GpuFormat.RGBA16_FLOAT, false);
    /**
     * GLOW has no blend function, while this variant blends with LIGHTNING into the RGBA16F glow
     * map.
     */
    static final RenderPipeline GLOW_SEE = reishi("pantera_reishi_glow_see", true, true,
            Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT, false);

    /**
     * Reads one texture and writes into a level that ensureTargets made half the size of its
     * source.
     */
    static final RenderPipeline DOWN =
            screen("pantera_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    /**
     * Each blur pass reads one texture of a level's pair and writes the other.
     */
    static final RenderPipeline BLUR_PASS =
            screen("pantera_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    /**
     * Its RGBA8_UNORM output matches the only main-target format draw accepts.
     */
    static final RenderPipeline COMPOSITE =
            screen("pantera_bloom_composite", "tiburon_bloom_composite",
                    COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /**
     * Holds one vec4: the sky colour in xyz and the clamped dim in w.
     */
    private static final BindGroupLayout SKY_LAYOUT = BindGroupLayout.builder()
            .withUniform("PanteraSky", UniformType.UNIFORM_BUFFER).build();
    /**
     * Reuses the fullscreen vertex shader with a three-vertex draw. The EQUAL test without depth
     * writes limits the tint to pixels whose stored depth equals the depth that shader emits, and
     * the depth buffer is left unchanged.
     */
    static final RenderPipeline SKY = RenderPipeline.builder()
            .withLocation(id("pipeline/pantera_sky"))
            .withVertexShader(id("core/explode_screen"))
            .withFragmentShader(id("core/pantera_sky"))
            .withBindGroupLayout(SKY_LAYOUT)
            .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT),
                    GpuFormat.RGBA8_UNORM, 7))
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false).build();

    /**
     * The std140 size of one vec4. Every uniform buffer made here (blur, bloom and sky) holds
     * exactly one vec4.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * The texture, view and uniform arrays, WEIGHTS and the three Bloom samplers of the composite
     * all assume three levels.
     */
    private static final int LEVELS = 3;
    /** floats per vertex. */
    private static final int STRIDE = 12;
    /** Upper bound on the vertices queued in one frame. */
    private static final int MAX_VERTICES = 1 << 20;

    /**
     * Guards register so the listeners and the lifecycle callback are added only once.
     */
    private static boolean registered;
    /**
     * Set when a per-frame failure is caught. afterLevelBatch then returns at once, and nothing in
     * this class clears the flag again.
     */
    private static boolean disabled;
    /**
     * True once the pipelines have been precompiled. releaseGpuResources clears it, so they are
     * checked again the next time the batch runs.
     */
    private static boolean checked;

    /** The dry-spell guard — see {@link IdleTargetFree}. */
    private static final IdleTargetFree IDLE = new IdleTargetFree();

    /**
     * Created on the first draw with an initial size of 65536, and handed to the lifecycle in
     * releaseGpuResources.
     */
    private static StagedVertexBuffer staged;
    /**
     * Keyed by the 24-bit accent. Insertion order fixes the draw order, and a group that is used
     * every frame keeps its array from frame to frame.
     */
    private static final Map<Integer, Group> GROUPS = new LinkedHashMap<>();
    /**
     * Vertices queued this frame across all groups. put checks it against MAX_VERTICES, and
     * clearFrame zeroes it.
     */
    private static int total;

    /**
     * The main-target size the current targets were built for. Zero means none exist, which forces
     * ensureTargets to rebuild them.
     */
    private static int width;
    private static int height;
    /**
     * A full-size HDR map that is cleared and refilled each frame; scene is the copy of the main
     * colour that the composite reads.
     */
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * Per level, index 0 receives the downsample and ends up with the blurred result, while index
     * 1 is the in-between target for the horizontal blur.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Per level, index 0 holds the horizontal step and index 1 holds the vertical step.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;
    private static GpuBuffer skyUniform;
    /**
     * These fields hold the strongest sky queued this frame. clearFrame zeroes skyDim, so the sky
     * pass is skipped unless some frame queues a sky again.
     */
    private static int skyRgb;
    private static float skyDim;

    /**
     * Vertices of one accent, stored STRIDE floats apiece. count counts vertices, not floats.
     */
    private static final class Group {
        final int accent;
        /**
         * Room for 1024 vertices to start with; put grows the array when it is full.
         */
        float[] data = new float[STRIDE * 1024];
        int count;

        Group(int accent) {
            this.accent = accent;
        }
    }

    /**
     * A sibling effect that draws into the shared glow map after the reishi glow,
     * before the glow map is blurred and composited.
     */
    public interface GlowInset {

        /** Whether this inset has something to draw in the current frame. */
        boolean wants();

        /**
         * Runs after the glow pass has ended and before downsampling, once per registered inset in
         * registration order. It runs for every inset whenever the batch reaches this point, not
         * only for those whose wants() returned true.
         */
        void draw(RenderLevelStageEvent.AfterLevel event, GpuTextureView glow,
                GpuTextureView depth, int width, int height);
    }

    /**
     * Only static members; never instantiated.
     */
    private PanteraVfxBatch() {
    }

    static void register() {
        if (registered) {
            return;
        }
        // Set before anything is registered, so a repeated call returns without adding the
        // listeners twice.
        registered = true;
        StaticGpuResourceLifecycleClient.register(PanteraVfxBatch.class, "Pantera VFX",
                PanteraVfxBatch::releaseGpuResources);
        NeoForge.EVENT_BUS.addListener(PanteraVfxBatch::afterLevel);
        // Drops whatever is still queued when the player leaves the world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearFrame());
    }

    /**
     * Copy-on-write, so draw iterates a snapshot and a registration made meanwhile does not throw
     * ConcurrentModificationException.
     */
    private static final List<Inset> INSETS =
            new CopyOnWriteArrayList<>();

    /**
     * A sibling effect drawn into the main target between the opaque and the
     * see-through reishi passes.
     */
    @FunctionalInterface
    public interface Inset {
        /**
         * Called once per drawn frame, after the SOLID pass has ended and before the SEE pass. It
         * is also called when no reishi geometry exists, as long as some glow inset wants to draw.
         */
        void draw(RenderLevelStageEvent.AfterLevel event);
    }

    /** Registers {@code inset}; null and already registered insets are ignored. */
    public static void inset(Inset inset) {
        // contains compares with equals, so two separately created lambdas count as different
        // insets and are both kept.
        if (inset != null && !INSETS.contains(inset)) {
            INSETS.add(inset);
        }
    }

    private static final List<GlowInset> GLOW_INSETS =
            new CopyOnWriteArrayList<>();

    /** Registers a glow inset; null and already registered insets are ignored. */
    public static void glowInset(GlowInset inset) {
        if (inset != null && !GLOW_INSETS.contains(inset)) {
            GLOW_INSETS.add(inset);
        }
    }

    /**
     * A glow inset can keep the batch drawing in a frame with no queued quads. This is asked both
     * in afterLevelBatch and in draw, so wants() should answer the same both times.
     */
    private static boolean glowWanted() {
        for (GlowInset g : GLOW_INSETS) {
            if (g.wants()) {
                return true;
            }
        }
        return false;
    }

    /**
     * False from the first caught failure onwards.
     */
    public static boolean enabled() {
        return !disabled;
    }

    /**
     * Queues a reishi frame placed at {@code root} and turned by {@code axisYaw},
     * relative to the camera. Sprites and bands are turned towards the eye in the
     * frame's own space. {@code dimScale} scales the frame's sky dim. Queueing stops
     * once the frame's vertex budget is spent.
     */
    static void queue(PanteraReishi.Frame frame, Vec3 root, float axisYaw, int accent,
            Vec3 cameraPos, Vector3f up, float dimScale) {
        // A null frame queues nothing and leaves the sky untouched.
        if (frame == null) {
            return;
        }
        // The camera and the point root + up go through the same root and yaw as the quads.
        // Sprites and bands are thus turned using the eye and its up direction in frame space.
        double[] eye = PanteraMotion.toFrame(cameraPos, root, axisYaw);
        double[] eyeUp = PanteraMotion.toFrame(root.add(up.x(), up.y(), up.z()), root, axisYaw);

        // The strongest sky dim queued this frame wins.
        float dim = (float) (frame.skyDim * dimScale);
        // A negative sky means this frame queues no sky. With dims of 0.3 and then 0.6 the second
        // dim and its colour are kept; on a tie the first one stays, because the test is strict.
        if (frame.sky >= 0 && dim > skyDim) {
            skyDim = dim;
            skyRgb = frame.sky;
        }

        // Masking drops the top byte, so accents that differ only there share one group and one
        // draw.
        Group group = GROUPS.computeIfAbsent(accent & 0xFFFFFF, Group::new);
        // Camera-relative origin plus the yaw's horizontal axes.
        double c = Math.toRadians(axisYaw);
        // At yaw 0 the axes are rx = -1, rz = 0, fx = 0, fz = 1. put then maps a local point (16,
        // 0, 16) to the origin plus (-1, 0, -1) blocks. The origin is camera-relative, so the
        // stored floats stay small near the eye.
        Placement at = new Placement(root.x - cameraPos.x, root.y - cameraPos.y, root.z - cameraPos.z,
                -Math.cos(c), -Math.sin(c), -Math.sin(c), Math.cos(c));
        // Quads go first, then sprites, then bands. A false from put ends the whole frame, so the
        // later lists are dropped once the budget runs out, while the quads already appended stay
        // queued.
        for (PanteraReishi.Quad q : frame.quads) {
            if (!put(group, q, at)) {
                return;
            }
        }
        for (PanteraReishi.Sprite sp : frame.sprites) {
            if (!put(group, PanteraReishi.spriteQuad(sp, eye, eyeUp), at)) {
                return;
            }
        }
        // Reused for every band and cleared before each one.
        List<PanteraReishi.Quad> turned = new ArrayList<>();
        for (PanteraReishi.Band b : frame.bands) {
            turned.clear();
            PanteraReishi.bandQuads(b, eye, turned);
            for (PanteraReishi.Quad q : turned) {
                if (!put(group, q, at)) {
                    return;
                }
            }
        }
    }

    /** Camera-relative origin and the turned right/forward axes of a queued frame. */
    private record Placement(double ox, double oy, double oz,
                             double rx, double rz, double fx, double fz) {
    }

    /** Appends one quad; returns false once the frame's vertex budget is spent. */
    private static boolean put(Group g, PanteraReishi.Quad q, Placement at) {
        // The budget is shared by all groups and quads are added whole. 1 << 20 vertices allow
        // 262,144 quads per frame.
        if (total + 4 > MAX_VERTICES) {
            return false;
        }
        // Grows to double the current size, or to exactly enough if that is larger. A new group
        // holds 12288 floats, so the 1025th vertex grows it to 24576.
        if ((g.count + 4) * STRIDE > g.data.length) {
            g.data = Arrays.copyOf(g.data, Math.max(g.data.length * 2, (g.count + 4) * STRIDE));
        }
        int colour = packColour(q);
        // q.r * 1024 is rounded half up, so r = 0.25 gives a salt of 256. Height is clamped to
        // [-2, 2] and scaled by 16000, so it fits a short: h = 0.5 gives 8000.
        int salt = (int) Math.floor(q.r * 1024.0 + 0.5);
        int uv2 = shorts((int) Math.round(Math.clamp(q.h, -2.0, 2.0) * 16000.0), salt);
        // The normal is turned by the same yaw as the positions.
        double[] n = q.n;
        // Mirrors the position mapping below, where a is the negated z. The normal's z is
        // therefore negated in the same way before the yaw axes are applied.
        float nx = (float) (at.rx * n[0] - at.fx * n[2]);
        float ny = (float) n[1];
        float nz = (float) (at.rz * n[0] - at.fz * n[2]);
        // UV1 carries each vertex's sheet coordinates.
        for (int k = 0; k < 4; k++) {
            double[] p = q.p[k];
            double[] sv = q.sheetAt(k);
            // Local coordinates are in sixteenths of a block, so p[0] = 8 becomes r = 0.5 blocks.
            double r = p[0] / 16.0, a = -p[2] / 16.0; // block units
            // count advances once per vertex, so o is this vertex's first float.
            int o = g.count++ * STRIDE;
            float[] d = g.data;
            d[o] = (float) (at.ox + at.rx * r + at.fx * a);
            d[o + 1] = (float) (at.oy + p[1] / 16.0);
            d[o + 2] = (float) (at.oz + at.rz * r + at.fz * a);
            // Integer fields ride in float slots as raw bits, and write reads them back with
            // floatToRawIntBits. These slots must never go through float arithmetic.
            d[o + 3] = Float.intBitsToFloat(colour);
            d[o + 4] = (float) q.f[k][0];
            d[o + 5] = (float) q.f[k][1];
            // Sheet coordinates are scaled by 16 and rounded into two shorts: (1.5, -2) becomes
            // (24, -32).
            d[o + 6] = Float.intBitsToFloat(shorts((int) Math.round(sv[0] * 16.0), (int) Math.round(sv[1] * 16.0)));
            d[o + 7] = Float.intBitsToFloat(uv2);
            d[o + 8] = nx;
            d[o + 9] = ny;
            d[o + 10] = nz;
            // The quad's k value travels in the LineWidth attribute.
            d[o + 11] = (float) q.k;
        }
        // Counted only after all four vertices are written, so total always moves in steps of
        // four.
        total += 4;
        return true;
    }

    /**
     * Packs a quad into the colour channel: the kind in the low and the edge mask in
     * the high nibble of the top byte, then tone, glow and alpha.
     */
    static int packColour(PanteraReishi.Quad q) {
        // Only four bits of each survive: a kind of 0x13 is stored as 3.
        int kind = q.kind & 0xF;
        int edges = q.edges & 0xF;

        int tone = Math.clamp(q.tone, 0, 255);
        // The glow is scaled by 100: g = 1.5 gives 150, and any g above 2.55 saturates at 255.
        int glowByte = Math.clamp(Math.round(q.g * 100.0), 0, 255);
        // Only a fully opaque quad reaches 255; everything else tops out at 254.
        int alpha = q.a >= 0.999 ? 255
                : Math.clamp(Math.round(q.a * 255.0), 0, 254);
        // With kind 2, edges 0b0101, tone 200, glow 1.5 and alpha 1, the result is 0x52C896FF. A
        // top byte at or above 0x80 makes the int negative, which is why write unpacks it with
        // >>>.
        return (kind | (edges << 4)) << 24
                | tone << 16
                | glowByte << 8
                | alpha;
    }

    /**
     * Clamps each value to the signed 16-bit range and packs lo into the low half and hi into the
     * high half: shorts(-1, 2) is 0x0002FFFF. write's (short) casts sign-extend the halves back.
     */
    private static int shorts(int lo, int hi) {
        return (Math.clamp(lo, -32768, 32767) & 0xFFFF)
                | ((Math.clamp(hi, -32768, 32767) & 0xFFFF) << 16);
    }

    /**
     * Replays each vertex into the consumer in the order of FORMAT's attributes. c >>> 24 yields
     * the kind and edge byte unsigned, and the (short) casts restore the signed sheet, height and
     * salt values.
     */
    private static void write(VertexConsumer out, Group g) {
        float[] a = g.data;
        for (int i = 0; i < g.count; i++) {
            int o = i * STRIDE;
            int c = Float.floatToRawIntBits(a[o + 3]);
            int uv1 = Float.floatToRawIntBits(a[o + 6]);
            int uv2 = Float.floatToRawIntBits(a[o + 7]);
            out.addVertex(a[o], a[o + 1], a[o + 2])
                    .setColor(c >>> 24, (c >>> 16) & 0xFF, (c >>> 8) & 0xFF, c & 0xFF)
                    .setUv(a[o + 4], a[o + 5])
                    .setUv1((short) uv1, (short) (uv1 >>> 16))
                    .setUv2((short) uv2, (short) (uv2 >>> 16))
                    .setNormal(a[o + 8], a[o + 9], a[o + 10])
                    .setLineWidth(a[o + 11]);
        }
    }

    /**
     * Drops the groups that stayed empty, empties the rest and resets the sky dim.
     * Runs after every level render, even when nothing was drawn, and on logout.
     */
    private static void clearFrame() {
        // Removal runs before the counts are reset. Groups filled this frame survive with their
        // arrays, while a group left untouched since the last clear is dropped.
        GROUPS.values().removeIf(g -> g.count == 0);
        for (Group g : GROUPS.values()) {
            g.count = 0;
        }
        total = 0;
        skyDim = 0; // the sky must be queued again every frame
    }

    /**
     * The finally empties the queue even when the batch is disabled, returns early, or lets an
     * Error other than LinkageError escape.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        try {
            afterLevelBatch(event);
        } finally {
            clearFrame();
        }
    }

    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        if (disabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level nothing is queued or drawn; afterLevel still clears the frame.
        if (minecraft.level == null) {
            return;
        }
        try {
            CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
            // The camera's up direction in world space, passed on to the queuers so that sprites
            // and bands can turn towards the eye.
            Vector3f up = cameraState.orientation.transform(new Vector3f(0, 1, 0));
            // Queue this frame's geometry before deciding whether anything is drawn.
            PanteraMovesClient.queueFrame(cameraState.pos, up);
            PanteraReleaseCutsceneFx.queueFrame(cameraState.pos, up);
            // With nothing to draw, the pipelines are still precompiled once, so a broken shader
            // disables the batch before its first real use. closeTargets is handed to the idle
            // guard, and active() below tells the guard that this frame draws.
            if (total == 0 && !glowWanted()) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                IDLE.idle(PanteraVfxBatch::closeTargets);
                return;
            }
            IDLE.active();
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Pantera VFX batch disabled for this session"
                    + " (the reishi is not drawn): {}", failure.toString());
        }
    }

    /**
     * Returns quietly unless the main target has colour, colour-view and depth views, the colour
     * is RGBA8_UNORM, and a projection buffer exists. The queued geometry is then dropped by
     * afterLevel.
     */
    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        if (color == null || colorView == null || depthView == null) {
            return;
        }
        if (color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }

        GpuDevice device = RenderSystem.getDevice();
        // precompile throws on a pipeline that fails to compile; the exception is caught in
        // afterLevelBatch.
        if (!checked) {
            precompile(device);
        }

        int w = color.getWidth(0);
        int h = color.getHeight(0);
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft Pantera reishi", 65536);
        }

        List<Group> groups = new ArrayList<>();
        List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
        // groups and draws are filled in step, so index i of each refers to the same accent. The
        // bridge scope is closed before upload.
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            for (Group g : GROUPS.values()) {
                if (g.count == 0) {
                    continue;
                }
                // One QUADS draw per non-empty group, which gives one draw per accent.
                StagedVertexBuffer.Draw d = staged.appendDraw(FORMAT, PrimitiveTopology.QUADS);
                write(staged.getVertexBuilder(d), g);
                groups.add(g);
                draws.add(d);
            }
        }
        // Uploads once, after every group has been written.
        staged.upload();

        // endFrame in the finally pairs with this upload even when the method returns early or
        // throws.
        try {
            List<StagedVertexBuffer.ExecuteInfo> infos = new ArrayList<>();
            List<GpuBufferSlice> transforms = new ArrayList<>();
            Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
            for (int i = 0; i < draws.size(); i++) {
                // A group without execute info is skipped. infos and transforms stay parallel to
                // each other, though no longer to groups and draws.
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(draws.get(i));
                if (info == null) {
                    continue;
                }
                int rgb = groups.get(i).accent;
                infos.add(info);
                // The accent reaches the shader as the transform's colour with alpha 1: 0x48C8FF
                // becomes about (0.282, 0.784, 1.0, 1).
                transforms.add(RenderSystem.getDynamicUniforms().writeTransform(modelView,
                        new Vector4f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f)));
            }
            // This is false when every draw lacked execute info. A wanting glow inset still lets
            // the passes below run.
            boolean reishi = !infos.isEmpty();
            if (!reishi && !glowWanted()) {
                return;
            }

            // Must come before the uniform writes, which target buffers that ensureTargets
            // creates.
            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            // The blur radius scales with the screen height, authored at 720.
            float radius = BLUR_RADIUS * (h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    // At 1920x1080, level 0 is 960x540 and the radius is 1.95, so its horizontal
                    // step is about 0.00203.
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(blurUniforms[l][0].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(radius / lw, 0f, 0f, 0f).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(0f, radius / lh, 0f, 0f).get());
                }
                encoder.writeToBuffer(bloomUniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
                // Written even when the sky pass below is skipped; the dim is clamped to [0, 1].
                encoder.writeToBuffer(skyUniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4((skyRgb >> 16 & 0xFF) / 255f, (skyRgb >> 8 & 0xFF) / 255f,
                                (skyRgb & 0xFF) / 255f, Math.clamp(skyDim, 0f, 1f)).get());
            }

            // Opaque then see-through reishi into the main target.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Pantera water")
                    .withColorAttachment(colorView).withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Without insets, both reishi pipelines share one render pass. With insets, the
            // see-through pass gets its own render pass so the insets can draw between the two.
            if (INSETS.isEmpty()) {
                if (reishi) {
                    try (RenderPass pass = encoder.createRenderPass(base)) {
                        geometry(pass, SOLID, projection, infos, transforms);
                        geometry(pass, SEE, projection, infos, transforms);
                    }
                }
            } else {
                // Insets draw between the opaque and the see-through pass.
                if (reishi) {
                    try (RenderPass pass = encoder.createRenderPass(base)) {
                        geometry(pass, SOLID, projection, infos, transforms);
                    }
                }
                for (Inset inset : INSETS) {
                    inset.draw(event);
                }
                if (reishi) {
                    try (RenderPass pass = encoder.createRenderPass(base)) {
                        geometry(pass, SEE, projection, infos, transforms);
                    }
                }
            }

            // The glow map is cleared, then gets the reishi glow and the glow insets.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Pantera water glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0f, 0f, 0f, 0f)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Opened even without reishi, because its clear colour empties the glow map before the
            // glow insets draw into it.
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                if (reishi) {
                    geometry(pass, GLOW, projection, infos, transforms);
                    geometry(pass, GLOW_SEE, projection, infos, transforms);
                }
            }
            // Runs after the glow render pass has closed, so each inset opens its own passes on
            // glowView.
            for (GlowInset inset : GLOW_INSETS) {
                inset.draw(event, glowView, depthView, w, h);
            }

            // The sky: one fullscreen triangle, depth-tested with EQUAL.
            if (skyDim > 0.001f) {
                RenderPassDescriptor sky = RenderPassDescriptor.create(() -> "BleachCraft Pantera sky")
                        .withColorAttachment(colorView).withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(sky)) {
                    pass.setPipeline(SKY);
                    pass.setUniform("PanteraSky", skyUniform);
                    // Three vertices are drawn with no vertex buffer bound; the fullscreen
                    // triangle comes entirely from the vertex shader.
                    pass.draw(3, 1, 0, 0);
                }
            }

            // Bloom pyramid: each level halves the previous one and is blurred twice.
            for (int l = 0; l < LEVELS; l++) {
                // A final copy of l for the lambdas below.
                int lv = l;
                // Level 0 reads the glow map, and each later level reads the previous level's
                // blurred index-0 texture.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
                        pass -> pass.bindTexture("InSampler", source, linear()));
                // Each round reads index 0 into index 1, then index 1 back into index 0, so after
                // both rounds the result sits in index 0, where the composite and the next level
                // read it.
                for (int k = 0; k < 2; k++) {
                    // Horizontal then vertical blur.
                    screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1],
                            pass -> {
                                pass.bindTexture("InSampler", levelView[lv][0], linear());
                                pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                            });
                    screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0],
                            pass -> {
                                pass.bindTexture("InSampler", levelView[lv][1], linear());
                                pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                            });
                }
            }

            // The composite writes into the main colour target, so it reads the scene from a copy.
            SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
            // No blend is set, so the composite overwrites the whole main colour with the scene
            // copy plus the weighted bloom levels.
            screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
                pass.bindTexture("SceneSampler", sceneView, nearest());
                pass.bindTexture("Bloom0", levelView[0][0], linear());
                pass.bindTexture("Bloom1", levelView[1][0], linear());
                pass.bindTexture("Bloom2", levelView[2][0], linear());
                pass.setUniform("TiburonBloom", bloomUniform);
            });
        } finally {
            staged.endFrame();
        }
    }

    /**
     * checked is set before the loop, so a pipeline that fails is not compiled again; the
     * exception propagates to afterLevelBatch.
     */
    private static void precompile(GpuDevice device) {
        checked = true;
        for (RenderPipeline pipeline : List.of(SOLID, SEE, GLOW, GLOW_SEE,
                DOWN, BLUR_PASS, COMPOSITE, SKY)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation()
                        + " did not compile");
            }
        }
    }

    /**
     * Pipeline, default uniforms and projection are set once per call. Each draw then binds its
     * own transform slice, which carries that group's accent colour.
     */
    private static void geometry(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice projection,
                                 List<StagedVertexBuffer.ExecuteInfo> infos,
                                 List<GpuBufferSlice> transforms) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        for (int i = 0; i < infos.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = infos.get(i);
            pass.setUniform("DynamicTransforms", transforms.get(i));
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
    }

    /**
     * A fullscreen pass whose render area is the output's size. The inputs callback binds samplers
     * and uniforms after the pipeline is set and before the three-vertex draw.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
                                   GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Pantera bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Clamp-to-edge samplers from the shared cache. Linear is used for every read of the glow map
     * and bloom levels.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /**
     * Used for the scene copy, which matches the main target texel for texel.
     */
    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /**
     * Reuses the set when the glow map is open and the size is unchanged; otherwise rebuilds all
     * of it. Sizes halve with integer division and a floor of 1: 1920x1080 gives 960x540, 480x270
     * and 240x135, while 3x3 gives 1x1 three times.
     */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        // The glow map stands in for the whole set, because all of it is created and closed
        // together.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Pantera glow",
                usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Pantera scene copy",
                13,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);

        int lw = w, lh = h;
        for (int l = 0; l < LEVELS; l++) {
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l, fk = k;
                level[l][k] = device.createTexture(
                        () -> "BleachCraft Pantera bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(
                        () -> "BleachCraft Pantera blur", 136,
                        UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Pantera bloom",
                136, UNIFORM_SIZE);
        skyUniform = device.createBuffer(() -> "BleachCraft Pantera sky",
                136, UNIFORM_SIZE);
    }

    /**
     * Closes views before their textures and nulls every field. The size is zeroed so the next
     * ensureTargets rebuilds; the staged buffer is kept.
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
        if (bloomUniform != null && !bloomUniform.isClosed()) {
            bloomUniform.close();
        }
        bloomUniform = null;
        if (skyUniform != null && !skyUniform.isClosed()) {
            skyUniform.close();
        }
        skyUniform = null;
        height = 0;
        width = 0;
    }

    /**
     * Release goes through the lifecycle client instead of closing anything here.
     */
    private static void close() {
        StaticGpuResourceLifecycleClient.requestRelease();
    }

    /**
     * Each resource is handed to retire along with its close method rather than being closed here,
     * views before textures. checked is reset so pipelines are precompiled again, and the queue is
     * cleared; disabled is left as it is.
     */
    private static void releaseGpuResources(StaticGpuResourceLifecycle resources) {
        if (glowView != null) {
            GpuTextureView owned = glowView;
            resources.retire(owned, "Pantera glow view", owned::close);
            glowView = null;
        }
        if (sceneView != null) {
            GpuTextureView owned = sceneView;
            resources.retire(owned, "Pantera scene view", owned::close);
            sceneView = null;
        }
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (levelView[l][k] != null) {
                    GpuTextureView owned = levelView[l][k];
                    resources.retire(owned, "Pantera bloom view", owned::close);
                    levelView[l][k] = null;
                }
            }
        }
        if (glow != null) {
            GpuTexture owned = glow;
            resources.retire(owned, "Pantera glow texture", owned::close);
            glow = null;
        }
        if (scene != null) {
            GpuTexture owned = scene;
            resources.retire(owned, "Pantera scene texture", owned::close);
            scene = null;
        }
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (level[l][k] != null) {
                    GpuTexture owned = level[l][k];
                    resources.retire(owned, "Pantera bloom texture", owned::close);
                    level[l][k] = null;
                }
                if (blurUniforms[l][k] != null) {
                    GpuBuffer owned = blurUniforms[l][k];
                    resources.retire(owned, "Pantera blur uniform", owned::close);
                    blurUniforms[l][k] = null;
                }
            }
        }
        if (bloomUniform != null) {
            GpuBuffer owned = bloomUniform;
            resources.retire(owned, "Pantera bloomUniform buffer", owned::close);
            bloomUniform = null;
        }
        if (skyUniform != null) {
            GpuBuffer owned = skyUniform;
            resources.retire(owned, "Pantera skyUniform buffer", owned::close);
            skyUniform = null;
        }
        if (staged != null) {
            StagedVertexBuffer owned = staged;
            resources.retire(owned, "Pantera staged geometry", owned::close);
            staged = null;
        }
        height = 0;
        width = 0;
        checked = false;
        IDLE.active();
        clearFrame();
    }

    /**
     * Does nothing for a null or already closed view; closeTexture below does the same for
     * textures.
     */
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
     * All four reishi pipelines share one shader, and the defines pick the glow and see-through
     * variants. Each one uses the GREATER_THAN_OR_EQUAL depth test, QUADS and no culling, and only
     * depthWrite, blend and format vary.
     */
    private static RenderPipeline reishi(String name, boolean glowPass, boolean seeThrough,
                                         Optional<BlendFunction> blend, GpuFormat format, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/pantera_reishi"))
                .withFragmentShader(id("core/pantera_reishi"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        if (seeThrough) {
            builder = builder.withShaderDefine("SEE_THROUGH");
        }
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(new ColorTargetState(
                        blend,
                        format,
                        glowPass ? 15 : 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * A fullscreen pipeline with no blend and no depth state, fed by a three-vertex draw in
     * screenPass.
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
     * Every shader and pipeline location lives under the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
