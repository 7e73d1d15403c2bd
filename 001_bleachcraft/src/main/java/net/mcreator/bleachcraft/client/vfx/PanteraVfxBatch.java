/*
 * Collects the reishi geometry of each queued body into float arrays, one array per accent colour,
 * and turns them into GPU draws once the level has rendered. queue places each body's quads,
 * camera-facing sprites and bands relative to the camera through put. put packs colour, sheet UV
 * and height/salt as int bits inside float slots, and write unpacks them into a staged vertex
 * buffer. afterLevel drives each frame: it lets the two client effect classes queue, draws only if
 * a vertex was queued, and always ends with clearFrame so GROUPS, total and skyDim start empty
 * next time. All GPU objects are static; closeTargets releases the offscreen ones, and close also
 * releases the staged buffer after a failure.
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
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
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
 * Batches every queued Pantera reishi body into one staged vertex buffer per
 * frame and draws it after the level: geometry, an offscreen glow target with a
 * three-level bloom chain composited over the scene, and an optional sky tint.
 * Any failure disables the batch for the session.
 */
public final class PanteraVfxBatch {

    public static final int DEFAULT_ACCENT = 0x48C8FF;

    /**
     * Goes into x of the composite's TiburonBloom vec4, beside the three level weights.
     */
    static final float BLOOM_STRENGTH = 1.2F;

    /**
     * One weight per bloom level, index matching the level; the array needs exactly LEVELS
     * entries, because draw reads indices 0 to 2 directly.
     */
    static final float[] WEIGHTS = {0.55F, 0.75F, 1.0F};

    /**
     * Blur step in pixels at a framebuffer height of 720; draw scales it by h/720, so a 1440-high
     * frame blurs with a 2.6-pixel step before it is divided by each level's size.
     */
    static final float BLUR_RADIUS = 1.3F;

    /**
     * One group per accent: queued vertices, refilled every frame and drawn with
     * the accent as tint.
     */
    private static final class Group {
        /**
         * Always the low 24 bits, since queue masks the key before creating the group.
         */
        final int accent;
        /**
         * Room for 1024 vertices of STRIDE floats; put grows it, and nothing in this class ever
         * shrinks it.
         */
        float[] data = new float[12 * 1024];
        /**
         * Counts vertices, not floats; the float offset of vertex i is i * STRIDE.
         */
        int count;

        Group(int accent) {
            this.accent = accent;
        }
    }

    /** 40 bytes: position, packed colour, UV0, sheet uv, height and salt, normal, line width. */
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
     * Floats per vertex in Group.data, a CPU layout distinct from FORMAT: slots 0 to 2 hold
     * position, 3 colour bits, 4 and 5 UV0, 6 UV1 bits, 7 UV2 bits, 8 to 10 the normal, 11 line
     * width.
     */
    private static final int STRIDE = 12;

    /**
     * The single input sampler read by the downsample pass.
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
            .withSampler("InSampler").build();
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
    /**
     * The sampler and uniform names must match the bindTexture and setUniform calls in draw and
     * the composite shader's declarations.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler").withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
            .withUniform("TiburonBloom", UniformType.UNIFORM_BUFFER).build();

    /**
     * Opaque and depth-writing, so the see-through and glow passes that follow test against its
     * depth.
     */
    static final RenderPipeline SOLID = reishi("pantera_reishi_solid", false, false, Optional.empty(),
            GpuFormat.RGBA8_UNORM, true);
    /**
     * See-through variant, blended translucently over the main colour without writing depth.
     */
    static final RenderPipeline SEE = reishi("pantera_reishi_see", false, true, Optional.of(BlendFunction.TRANSLUCENT),
            GpuFormat.RGBA8_UNORM, false);
    /**
     * Writes into the RGBA16_FLOAT glow target, not the main colour target.
     */
    static final RenderPipeline GLOW = reishi("pantera_reishi_glow", true, false, Optional.empty(),
            GpuFormat.RGBA16_FLOAT, false);
    static final RenderPipeline GLOW_SEE = reishi("pantera_reishi_glow_see", true, true,
            Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT, false);
    /**
     * Downsample and blur read and write only the half-float bloom levels, while the composite
     * writes the RGBA8 main target; draw therefore skips any other main format.
     */
    static final RenderPipeline DOWN = screen("pantera_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("pantera_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline COMPOSITE = screen("pantera_bloom_composite", "tiburon_bloom_composite",
            COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    private static final BindGroupLayout SKY_LAYOUT = BindGroupLayout.builder()
            .withUniform("PanteraSky", UniformType.UNIFORM_BUFFER).build();
    /** Fullscreen sky tint pass. */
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
     * Std140 size of one vec4; every uniform buffer in this class holds exactly one vec4.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Bloom levels; the composite layout binds exactly three of them, so a change here needs
     * matching samplers, weights and shader.
     */
    private static final int LEVELS = 3;
    /**
     * 1,048,576 vertices, which is 262,144 quads, shared by all groups in one frame.
     */
    private static final int MAX_VERTICES = 1 << 20;

    /**
     * Guards register against adding the listeners twice.
     */
    private static boolean registered;
    /**
     * Set on any caught failure and never cleared in this class, so the batch stays off for the
     * session.
     */
    private static boolean disabled;
    /**
     * Set before compiling, so pipelines are checked at most once even when a compile throws.
     */
    private static boolean checked;

    /** Frees the offscreen targets once nothing has been drawn for a while. */
    private static final IdleTargetFree IDLE = new IdleTargetFree();

    /**
     * Created lazily on the first frame that has geometry, and closed only by close.
     */
    private static StagedVertexBuffer staged;
    /** One group per accent; kept across frames while in use. */
    private static final Map<Integer, Group> GROUPS = new LinkedHashMap<>();
    /**
     * Vertices queued this frame across all groups, checked against MAX_VERTICES.
     */
    private static int total;

    // offscreen bloom chain, recreated only when the framebuffer size changes
    private static int width;
    /**
     * Size the bloom chain was built for; zero while no targets exist, so the next ensureTargets
     * rebuilds.
     */
    private static int height;
    /**
     * Full-size half-float target that the glow pipelines draw into and level 0 downsamples from.
     */
    private static GpuTexture glow;
    /**
     * Same size and format as the main colour texture, as copyTextureToTexture requires.
     */
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * Per level, index 0 holds the downsample and the final blurred result, and index 1 is the
     * scratch for the horizontal blur.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Index 0 holds the horizontal step and index 1 the vertical one, in UV units of that level.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;
    private static GpuBuffer skyUniform;

    /** Strongest sky request this frame and its colour. */
    private static int skyRgb;
    /**
     * Reset to zero every frame, so a body's request must exceed zero to count.
     */
    private static float skyDim;

    /**
     * Only static members; never instantiated.
     */
    private PanteraVfxBatch() {}

    /** Registers the per-frame draw once. */
    static void register() {
        // A second call returns here, so the listeners are added only once.
        if (registered) return;
        registered = true;
        // The listener's event type comes from the method's parameter,
        // RenderLevelStageEvent.AfterLevel.
        NeoForge.EVENT_BUS.addListener(PanteraVfxBatch::afterLevel);
        // Drop queued frames on logout.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearFrame());
    }

    /**
     * False from the first caught failure onward.
     */
    public static boolean enabled() {
        return !disabled;
    }

    /**
     * Queues one body's frame. The body is placed at {@code origin}, yawed about
     * up; sprites and bands are turned to face the camera on the CPU.
     *
     * @param dimScale scales the frame's sky dim request
     */
    static void queue(PanteraReishi.Frame frame, Vec3 origin, float yaw,
                      int accent, Vec3 cameraPos, Vector3f up, float dimScale) {
        // A null frame queues nothing and places no sky request.
        if (frame == null) return;
        // Camera position and camera-up in the body's frame.
        double[] eye = PanteraMotion.toFrame(cameraPos, origin, yaw);
        // Runs the point one up-vector above the origin through the same transform as the eye, so
        // sprites and bands can use both in the body's own frame.
        double[] eyeUp = PanteraMotion.toFrame(
                origin.add(up.x(), up.y(), up.z()), origin, yaw);
        // dimScale scales only the sky request, never the geometry.
        float dim = (float) (frame.skyDim * dimScale);
        // A negative sky colour means no request. Only the largest dim of the frame is kept, with
        // its colour: bodies asking 0.3 and 0.6 leave 0.6 and the second body's colour, and on a
        // tie the first one stays.
        if (frame.sky >= 0 && dim > skyDim) {
            skyDim = dim;
            skyRgb = frame.sky;
        }
        // Keys are masked to 24 bits, so 0xFF48C8FF and 0x48C8FF share one group; insertion order
        // in the LinkedHashMap sets the draw order.
        Group group = GROUPS.computeIfAbsent(accent & 0xFFFFFF, Group::new);

        // Body placement relative to the camera, yawed about up.
        double y = Math.toRadians(yaw);
        // The offset is camera-relative, so the float positions stay small far from the world
        // origin. With yaw 0 the basis is rx = -1, rz = 0, fx = 0, fz = 1, and put maps model
        // point (16, 0, 16) to one block below ox and one block below oz.
        Placement at = new Placement(origin.x - cameraPos.x, origin.y - cameraPos.y, origin.z - cameraPos.z,
                -Math.cos(y), -Math.sin(y), -Math.sin(y), Math.cos(y));

        // Once put refuses, this body stops; quads already appended stay and are drawn. Later
        // bodies are refused as well, because total can only grow until clearFrame.
        for (PanteraReishi.Quad quad : frame.quads) {
            if (!put(group, quad, at)) return; // vertex budget spent
        }
        for (PanteraReishi.Sprite sprite : frame.sprites) {
            // Sprites are rebuilt every call from the current eye, so they keep facing the camera
            // as it moves.
            if (!put(group, PanteraReishi.spriteQuad(sprite, eye, eyeUp), at)) return;
        }
        // One list is reused for all bands and cleared before each, so each band's quads are put
        // only once.
        List<PanteraReishi.Quad> turned = new ArrayList<>();
        for (PanteraReishi.Band band : frame.bands) {
            turned.clear();
            PanteraReishi.bandQuads(band, eye, turned);
            for (PanteraReishi.Quad quad : turned) {
                if (!put(group, quad, at)) return;
            }
        }
    }

    /** The body mesh's place relative to the camera (its frame origin there, yawed about up). */
    private record Placement(double ox, double oy, double oz, double rx, double rz, double fx, double fz) {}

    /** Appends one quad's four vertices; false once the vertex budget is spent. */
    private static boolean put(Group g, PanteraReishi.Quad quad, Placement at) {
        // Checked before any write or growth, so a refused quad leaves neither the group nor total
        // changed.
        if (total + 4 > MAX_VERTICES) return false;
        // Doubles the array, or grows it to the exact need if that is larger: a full 12,288-float
        // array (1024 vertices) becomes 24,576.
        if ((g.count + 4) * STRIDE > g.data.length) {
            g.data = Arrays.copyOf(g.data, Math.max(g.data.length * 2, (g.count + 4) * STRIDE));
        }
        int colour = packColour(quad);
        // Height is clamped to ±2 and stored in 1/16000 steps; the salt keeps r in 1/1024 steps.
        int salt = (int) Math.floor(quad.r * 1024.0 + 0.5);
        // Height 0.75 is stored as 12000; height 3 is clamped to 2 and stored as 32000, which
        // still fits a signed short.
        int uv2 = shorts((int) Math.round(Math.clamp(quad.h, -2, 2) * 16000), salt);
        // Rotate the normal into the body's placement.
        double[] n = quad.n;
        // Uses the same basis as the positions, with n[2] negated as p[2] is; y is left alone
        // because yaw turns only about up.
        float nx = (float) (at.rx * n[0] - at.fx * n[2]);
        float ny = (float) n[1];
        float nz = (float) (at.rz * n[0] - at.fz * n[2]);
        for (int k = 0; k < 4; k++) {
            double[] p = quad.p[k];
            double[] sv = quad.sheetAt(k);
            // Dividing by 16 turns model pixels into blocks; a is negated so that model z runs
            // along the forward axis fx, fz.
            double r = p[0] / 16, a = -p[2] / 16; // model pixels → block units, about the origin
            // count grows per vertex, so o advances by one stride each time.
            int o = g.count++ * STRIDE;
            float[] d = g.data;
            d[o] = (float) (at.ox + at.rx * r + at.fx * a);
            d[o + 1] = (float) (at.oy + p[1] / 16);
            d[o + 2] = (float) (at.oz + at.rz * r + at.fz * a);
            // The int colour travels in a float slot as raw bits; write restores it with
            // floatToRawIntBits.
            d[o + 3] = Float.intBitsToFloat(colour);
            d[o + 4] = (float) quad.f[k][0];
            d[o + 5] = (float) quad.f[k][1];
            // Sheet coordinates are scaled by 16 and rounded into two signed shorts: (0.25, 1.5)
            // becomes (4, 24).
            d[o + 6] = Float.intBitsToFloat(shorts((int) Math.round(sv[0] * 16), (int) Math.round(sv[1] * 16)));
            d[o + 7] = Float.intBitsToFloat(uv2);
            d[o + 8] = nx;
            d[o + 9] = ny;
            d[o + 10] = nz;
            // quad.k feeds the LineWidth attribute.
            d[o + 11] = (float) quad.k;
        }
        total += 4;
        return true;
    }

    /**
     * Packs {@code kind|edges<<4}, tone, glow (×100) and alpha into one int,
     * high byte first.
     */
    static int packColour(PanteraReishi.Quad quad) {
        // kind and edges each keep 4 bits and share the top byte: kind 3 with edges 5 gives 0x53.
        int kind = quad.kind & 0xF;
        int edges = quad.edges & 0xF;
        int tone = Math.clamp(quad.tone, 0, 255);
        // Glow is stored in hundredths: 1.2 becomes 120, and anything above 2.55 saturates at 255.
        int g = Math.clamp(Math.round(quad.g * 100), 0, 255);
        // Only full opacity may carry 255.
        int a = quad.a >= 0.999 ? 0xFF : Math.clamp(Math.round(quad.a * 255), 0, 254);
        // Example: kind 3, edges 5, tone 200, glow 1.2 and full alpha give 0x53C878FF.
        return (kind | edges << 4) << 24 | tone << 16 | g << 8 | a;
    }

    /**
     * Each value is clamped to the signed 16-bit range and placed low then high; write's short
     * casts restore the signs, so (-1, 2) packs to 0x0002FFFF and comes back as (-1, 2).
     */
    private static int shorts(int v1, int v2) {
        return (Math.clamp(v1, -32768, 32767) & 0xFFFF)
                | (Math.clamp(v2, -32768, 32767) & 0xFFFF) << 16;
    }

    /**
     * The packed colour is split high byte first into red, green, blue and alpha, so kind and
     * edges go to red, tone to green, glow to blue and alpha to alpha.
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
     * Drops every group's frame. Groups that queued nothing are removed; the
     * rest keep their arrays for the next frame.
     */
    private static void clearFrame() {
        // A group that queued nothing in the frame just ended is dropped, so an unused accent
        // lasts at most one more frame; the survivors keep their grown arrays.
        GROUPS.values().removeIf(group -> group.count == 0); // dead accents should not sit empty forever
        for (Group g : GROUPS.values()) g.count = 0;
        // Counts are reset rather than arrays cleared; put overwrites the stale floats as it
        // refills them.
        total = 0; // the same bodies re-queue next frame
        // skyRgb is left as it was, but with skyDim at zero the sky pass is skipped.
        skyDim = 0.0F;
    }

    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // clearFrame runs even while disabled or after a throw, so the queues cannot grow across
        // frames.
        try {
            afterLevelBatch(event);
        } finally {
            // Whatever failed or drew, the frame is spent: no frame may be seen twice.
            clearFrame();
        }
    }

    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        // Disabled: nothing is queued or drawn, and afterLevel still clears.
        if (disabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
            // Turns world up by the camera orientation, giving the camera's up direction passed to
            // both queueFrame calls.
            Vector3f up = cameraState.orientation.transform(new Vector3f(0, 1, 0));
            // Both queueFrame calls run inside this frame, before the total check, so whatever
            // they add is drawn this frame.
            PanteraMovesClient.queueFrame(cameraState.pos, up);
            PanteraReleaseCutsceneFx.queueFrame(cameraState.pos, up);
            // Pipelines are compiled even on empty frames, so a driver failure disables the batch
            // before any body is queued.
            if (total == 0) {
                if (!checked) precompile(RenderSystem.getDevice());
                // Nothing queued: let the idle gate free the offscreen targets.
                IDLE.idle(PanteraVfxBatch::closeTargets);
                return;
            }
            IDLE.active();
            draw(mc, event);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Pantera VFX batch disabled for this session (the reishi is not drawn): {}",
                    failure.toString());
        }
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event) {
        // Each early return below skips the frame; clearFrame in afterLevel still drops what was
        // queued.
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        if (color == null || colorView == null || depthView == null) return;
        // RGBA8 only: the composite pipeline's colour target is RGBA8.
        if (color.getFormat() != GpuFormat.RGBA8_UNORM) return;
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) return;
        GpuDevice device = RenderSystem.getDevice();
        if (!checked) precompile(device);
        // Mip 0 size of the main colour texture, which sets the size of the glow and scene
        // targets.
        int w = color.getWidth(0);
        int h = color.getHeight(0);

        // Created on first use and reused; endFrame in the finally releases each frame's vertices.
        if (staged == null) staged = new StagedVertexBuffer(() -> "BleachCraft Pantera reishi", 65536);
        // One append per accent, remembering which group owns which draw.
        List<Group> groups = new ArrayList<>();
        List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
        // All appends happen inside the geometry scope, which closes before upload.
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            for (Group g : GROUPS.values()) {
                // Empty groups are skipped, so groups and draws stay index-aligned for the loop
                // below.
                if (g.count == 0) continue;
                StagedVertexBuffer.Draw d = staged.appendDraw(FORMAT, PrimitiveTopology.QUADS);
                write(staged.getVertexBuilder(d), g);
                groups.add(g);
                draws.add(d);
            }
        }
        // One upload covers every accent's draw.
        staged.upload();
        try {
            List<StagedVertexBuffer.ExecuteInfo> infos = new ArrayList<>();
            List<GpuBufferSlice> transforms = new ArrayList<>();
            // Copied so the same model-view is written into each group's transform.
            Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
            for (int i = 0; i < draws.size(); i++) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(draws.get(i));
                // A draw with no execute info is skipped for both lists together, keeping infos
                // and transforms aligned for geometry.
                if (info == null) continue;
                // The accent becomes a tint in 0 to 1: 0xFF8000 gives (1.0, about 0.502, 0.0,
                // 1.0).
                int rgb = groups.get(i).accent;
                infos.add(info);
                transforms.add(RenderSystem.getDynamicUniforms().writeTransform(modelView,
                        new Vector4f((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, 1.0F)));
            }
            // Returns before allocating targets; the finally still ends the staged frame.
            if (infos.isEmpty()) return;

            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();

            // At 1080 high the radius is 1.3 × 1.5 = 1.95 pixels.
            float radius = BLUR_RADIUS * (h / 720.0F);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    // Level sizes come from the views, so the steps match ensureTargets' halving:
                    // at 1920 wide, level 0 is 960 wide and the horizontal step is 1.95 / 960,
                    // about 0.002 in UV.
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    // All uniforms are written before any pass that reads them is recorded.
                    encoder.writeToBuffer(blurUniforms[l][0].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(radius / lw, 0F, 0F, 0F).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(),
                            Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(0F, radius / lh, 0F, 0F).get());
                }
                // x = strength, then TiburonBloom's three level weights (y,z,w).
                encoder.writeToBuffer(bloomUniform.slice(),
                        Std140Builder.onStack(stack, UNIFORM_SIZE)
                                .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2])
                                .get());
                // Sky colour and dim strength.
                encoder.writeToBuffer(skyUniform.slice(),
                        Std140Builder.onStack(stack, UNIFORM_SIZE)
                                .putVec4((skyRgb >> 16 & 0xFF) / 255.0F, (skyRgb >> 8 & 0xFF) / 255.0F,
                                        (skyRgb & 0xFF) / 255.0F, Math.clamp(skyDim, 0, 1))
                                .get());
            }

            // The base pass draws SOLID and then SEE into the main colour and depth, so SOLID's
            // depth writes are in place before SEE tests.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Pantera water")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(base)) {
                geometry(pass, SOLID, projection, infos, transforms);
                geometry(pass, SEE, projection, infos, transforms);
            }

            // The glow target is cleared to transparent black each frame but shares the main
            // depth, so the glow is hidden by the scene and by the solid reishi just written.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Pantera water glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0, 0, 0, 0)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                geometry(pass, GLOW, projection, infos, transforms);
                geometry(pass, GLOW_SEE, projection, infos, transforms);
            }

            // Sky tint, drawn before the bloom chain.
            if (skyDim > 0.001F) {
                RenderPassDescriptor sky = RenderPassDescriptor.create(() -> "BleachCraft Pantera sky")
                        .withColorAttachment(colorView)
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(sky)) {
                    pass.setPipeline(SKY);
                    pass.setUniform("PanteraSky", skyUniform);
                    pass.draw(3, 1, 0, 0);
                }
            }

            // Each level downsamples from the glow target (level 0) or the previous level's
            // result, then runs two rounds of horizontal blur into index 1 and vertical blur back
            // into index 0, leaving the result in index 0.
            for (int l = 0; l < LEVELS; l++) {
                // Copies the loop index into a local the lambdas can capture.
                int lv = l;
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
                        pass -> pass.bindTexture("InSampler", source, linear()));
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

            // Copy the scene so the composite can sample it while writing the colour target.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            // The composite pipeline has no blend, so its output replaces every pixel of the
            // colour target; the scene copy supplies the original image.
            screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
                pass.bindTexture("SceneSampler", sceneView, nearest());
                pass.bindTexture("Bloom0", levelView[0][0], linear());
                pass.bindTexture("Bloom1", levelView[1][0], linear());
                pass.bindTexture("Bloom2", levelView[2][0], linear());
                pass.setUniform("TiburonBloom", bloomUniform);
            });
        } finally {
            // Release this frame's staged vertices.
            staged.endFrame();
        }
    }

    /**
     * Compiles every pipeline before the first draw is recorded, so a failing
     * driver surfaces here instead of halfway through a pass.
     */
    private static void precompile(GpuDevice device) {
        // Set before compiling, so a pipeline that fails is not compiled again; the throw reaches
        // afterLevelBatch, which disables the batch.
        checked = true;
        for (RenderPipeline pipeline : List.of(SOLID, SEE, GLOW, GLOW_SEE, DOWN, BLUR_PASS, COMPOSITE, SKY)) {
            // Stops at the first invalid pipeline, naming its location in the message.
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /** Draws every group with the given pipeline and the current projection. */
    private static void geometry(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice projection,
                                 List<StagedVertexBuffer.ExecuteInfo> infos, List<GpuBufferSlice> transforms) {
        // Default uniforms and the projection are bound once per pipeline; only the transform and
        // buffers change per group.
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        for (int i = 0; i < infos.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = infos.get(i);
            // Each group carries its own tint in its transform slice.
            pass.setUniform("DynamicTransforms", transforms.get(i));
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            // Index count, first index and base vertex come from the staged execute info, so all
            // groups share one uploaded buffer.
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
    }

    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
                                   GpuTextureView output, Consumer<RenderPass> inputs) {
        // No depth attachment, and the render area is the output's own size, so each bloom level
        // draws at its own resolution.
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Pantera bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // No vertex buffer is bound; three vertices are drawn with the pipeline's vertex
            // shader.
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Clamp-to-edge keeps blur and composite taps at the borders from wrapping to the opposite
     * side.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Targets are reused unless the size changed or glow was closed, for instance by
        // closeTargets when idle.
        if (glow != null && !glow.isClosed() && width == w && height == h) return;
        // Everything is released before rebuilding, so no texture or buffer from the old size is
        // left behind.
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Pantera glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        // Sampled by the composite and filled each frame by copyTextureToTexture.
        scene = device.createTexture(() -> "BleachCraft Pantera scene copy",
                5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            // Each level halves the previous one, at least one pixel.
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Pantera bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                // Blur uniform buffers are rebuilt along with the targets and rewritten in every
                // drawn frame.
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Pantera blur", 136, UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Pantera bloom", 136, UNIFORM_SIZE);
        skyUniform = device.createBuffer(() -> "BleachCraft Pantera sky", 136, UNIFORM_SIZE);
    }

    /**
     * Takes nulls and already-closed objects, so it can run when nothing is allocated; every field
     * ends null and the size zero.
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
                if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed()) blurUniforms[l][k].close();
                blurUniforms[l][k] = null;
            }
        }
        if (bloomUniform != null && !bloomUniform.isClosed()) bloomUniform.close();
        bloomUniform = null;
        if (skyUniform != null && !skyUniform.isClosed()) skyUniform.close();
        skyUniform = null;
        // A zero size makes the next ensureTargets rebuild, even for the same framebuffer size.
        height = 0;
        width = 0;
    }

    /**
     * Used only after a failure; unlike closeTargets it also drops the staged buffer, which draw
     * recreates if needed.
     */
    private static void close() {
        closeTargets();
        if (staged != null) staged.close();
        staged = null;
    }

    private static void closeView(GpuTextureView view) {
        if (view != null && !view.isClosed()) view.close();
    }

    private static void closeTexture(GpuTexture texture) {
        if (texture != null && !texture.isClosed()) texture.close();
    }

    /**
     * All four reishi pipelines share one shader and differ by the GLOW and SEE_THROUGH defines,
     * blend, target format and depth writing.
     */
    private static RenderPipeline reishi(String id, boolean glow, boolean seeThrough, Optional<BlendFunction> blend,
                                         GpuFormat targetFormat, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + id))
                .withVertexShader(id("core/pantera_reishi"))
                .withFragmentShader(id("core/pantera_reishi"));
        if (glow) builder = builder.withShaderDefine("GLOW");
        if (seeThrough) builder = builder.withShaderDefine("SEE_THROUGH");
        // The depth compare is the same for every variant; only SOLID writes depth. Culling is
        // off, so both faces of a quad are drawn.
        return builder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(new ColorTargetState(blend, targetFormat,
                        glow ? 15 : 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * Screen pipelines have no depth state and no blend; each fully overwrites its output.
     */
    private static RenderPipeline screen(String id, String shader, BindGroupLayout layout, GpuFormat format) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + id))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + shader))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * Every pipeline location and shader path is in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
