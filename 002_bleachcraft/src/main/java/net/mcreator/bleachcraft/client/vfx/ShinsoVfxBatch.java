/*
 * Gathers each wielder's Shinso light into per-colour vertex arrays and draws them once per frame
 * at the after-level stage. queue and put turn local quads into camera-relative vertices in the
 * Group and Layer arrays, and a shared budget, total, limits them. afterLevel has
 * ShinsoMovesClient.queueFrame fill those arrays, then draw stages them. draw renders solid and
 * see-through light into the main target, renders glow into a float target, blurs that target down
 * three levels and composites the result over a scene copy, with an optional flash before the
 * composite. clearFrame always runs afterwards, and a failure turns the batch off for the session.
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
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoLight;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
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
 * Batches every wielder's Shinso light of a frame into one staged vertex
 * stream per accent colour, draws it over the level, and runs a shared bloom
 * chain and an optional fullscreen flash over the result.
 */
public final class ShinsoVfxBatch {

    /**
     * Bloom strength; draw writes it into the first component of the composite uniform, and the
     * three WEIGHTS go into the other three, one per bloom level.
     */
    static final float BLOOM_STRENGTH = 1.2F;
    /**
     * Per-level bloom weights for levels 0, 1 and 2, in that order. Exactly three are read, so the
     * array must hold as many entries as LEVELS.
     */
    static final float[] WEIGHTS = {0.55F, 0.75F, 1.0F};
    /**
     * Blur step at a 720-pixel-high target. draw scales it by height, so at 1080 it becomes 1.95,
     * and then divides it by each level's width or height to get a texture-space offset.
     */
    static final float BLUR_RADIUS = 1.30F;
    /**
     * Flash colour as 0xRRGGBB. draw writes the same three channels as literal bytes over 255, so
     * a change here must also be made there.
     */
    public static final int FLASH_RGB = 0xB0101C;

    /**
     * GPU vertex layout shared by all four light pipelines and by the staged draws. Its attribute
     * order is the order in which write feeds each vertex to the builder.
     */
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
     * Strongest flash requested this frame, from 0 to 1. flash() only raises it, and clearFrame
     * sets it back to zero, so it has to be requested again every frame it should show.
     */
    private static float flash;
    private ShinsoVfxBatch() {}

    /**
     * Opaque light: no blending, writes to the colour target and is the only light pipeline that
     * writes depth. It runs first, so SEE then tests against its depth.
     */
    static final RenderPipeline SOLID =
            light("shinso_light_solid", false, false, Optional.empty(), GpuFormat.RGBA8_UNORM, true);
    /**
     * Same shader with SEE_THROUGH and translucent blending, drawn right after SOLID in the same
     * pass.
     */
    static final RenderPipeline SEE =
            light("shinso_light_see", false, true, Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, false);
    /**
     * Glow variants render into the RGBA16_FLOAT glow target, with no depth writes, and feed the
     * bloom chain.
     */
    static final RenderPipeline GLOW =
            light("shinso_light_glow", true, false, Optional.empty(), GpuFormat.RGBA16_FLOAT, false);
    static final RenderPipeline GLOW_SEE =
            light("shinso_light_glow_see", true, true, Optional.of(BlendFunction.LIGHTNING), GpuFormat.RGBA16_FLOAT, false);

    // ── the shared bloom chain ─────────────────────────────────────────────
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
            .withSampler("InSampler")
            .build();
    /**
     * Blur input plus one vec4 holding the step: x is set for the horizontal pass and y for the
     * vertical one.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * The composite samples the scene copy and the three bloom levels, and reads strength and
     * weights from one vec4.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("Bloom0")
            .withSampler("Bloom1")
            .withSampler("Bloom2")
            .withUniform("TiburonBloom", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Flash needs only one vec4 holding the colour and, in w, the strength.
     */
    private static final BindGroupLayout FLASH_LAYOUT = BindGroupLayout.builder()
            .withUniform("PanteraSky", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Screen pipelines share one vertex shader and differ in fragment shader, layout, output
     * format and blending. Only FLASH blends, and COMPOSITE overwrites the main target.
     */
    static final RenderPipeline DOWN =
            screen("shinso_bloom_down", "explode_bloom_down", SCREEN_IN, GpuFormat.RGBA16_FLOAT, Optional.empty());
    static final RenderPipeline BLUR_PASS =
            screen("shinso_bloom_blur", "explode_bloom_blur", BLUR, GpuFormat.RGBA16_FLOAT, Optional.empty());
    static final RenderPipeline COMPOSITE =
            screen("shinso_bloom_composite", "tiburon_bloom_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM, Optional.empty());
    /**
     * Translucent blending lets the flash's strength in w fade it over the scene.
     */
    static final RenderPipeline FLASH =
            screen("shinso_flash", "pantera_sky", FLASH_LAYOUT, GpuFormat.RGBA8_UNORM,
                    Optional.of(BlendFunction.TRANSLUCENT));
    /**
     * Size of one std140 vec4, which is 16 bytes. Every uniform buffer here holds exactly one
     * vec4.
     */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();

    /**
     * Downscale levels for the glow blur, and vertex STRIDE words per vertex.
     */
    private static final int LEVELS = 3;

    /**
     * Floats per vertex in a Layer array: position (0 to 2), packed colour (3), uv (4 and 5),
     * packed UV1 (6), packed UV2 (7), normal (8 to 10) and line width (11).
     */
    private static final int STRIDE = 12;
    /** Vertex budget per frame; quads past it are dropped. */
    private static final int MAX_VERTICES = 65536 * 8;

    /**
     * Wielder origin relative to the camera, plus the yaw rotation. rx and rz are where the local
     * x axis lands in world x and z, and fx and fz where local forward lands.
     */
    private record Placement(
            double ox, double oy, double oz,
            double rx, double rz, double fx, double fz) {}

    /** The vertex streams of one accent colour: the main light and its glow-only bands. */
    private static final class Group {
        /**
         * Colour key already masked to 24 bits. draw turns it into the tint of this group's
         * transform.
         */
        final int accent;
        final Layer main = new Layer();
        final Layer glowOnly = new Layer();

        Group(int accent) {
            this.accent = accent;
        }
    }

    /**
     * One aggregation stream: the array only ever grows (amortised growth),
     * {@code count} is the number of vertices written this frame.
     */
    private static final class Layer {
        /**
         * Starts with room for 4096 vertices, and put doubles it as needed. Entries past count are
         * stale and are never read.
         */
        float[] data = new float[4096 * STRIDE];
        int count;
    }

    /**
     * Guards register against adding the listeners twice.
     */
    private static boolean registered;
    private static boolean disabled;
    /** Set once the pipelines have been precompiled. */
    private static boolean checked;

    /** Hands the bloom targets back once frames stay empty. */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Created in draw on first use and reused every frame; close releases it.
     */
    private static StagedVertexBuffer staged;

    /**
     * One Group per accent, in insertion order, so draw order stays stable from frame to frame.
     * Groups that received nothing in a frame are removed by clearFrame.
     */
    private static final Map<Integer, Group> GROUPS = new LinkedHashMap<>();
    /**
     * Vertices queued this frame across every Layer, checked against MAX_VERTICES.
     */
    private static int total;

    /**
     * Size of the current targets. It is zero after closeTargets, which makes ensureTargets
     * rebuild them.
     */
    private static int width;
    private static int height;
    private static GpuTexture glow;
    private static GpuTexture scene;

    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * Per level, index 0 holds the downsample and final blur result and index 1 the horizontal
     * intermediate, so each blur round goes from 0 to 1 and back to 0.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Index 0 holds the horizontal step and index 1 the vertical step for that level's size.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;
    private static GpuBuffer flashUniform;

    /**
     * Must run once for anything to draw: afterLevel is the only caller of draw and clearFrame.
     * Logging out empties queued data.
     */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ShinsoVfxBatch::afterLevel);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearFrame());
    }

    /** Off for the session after a failed draw. */
    public static boolean enabled() {
        return !disabled;
    }

    /**
     * Appends one wielder's light frame to its accent's layers. It must be called before
     * afterLevel drains them, and a null or empty frame adds nothing. Once the budget runs out the
     * method returns, so the rest of this frame is lost, glow bands included.
     */
    static void queue(ShinsoLight.Frame frame, Vec3 origin, float yaw,
                      int accent, Vec3 camera, Vector3f upWorld) {
        if (frame == null || frame.isEmpty()) {
            return;
        }
        // The frame is in the wielder's local pixel space, so every corner is
        // placed into camera-relative world space here: the eye and its up are
        // brought into the wielder's frame for the billboards, and the yaw
        // turns the corners and normals.
        double[] eye = px(ShinsoCastBlade.toFrame(camera, origin, yaw));
        // The up vector is turned into a point above the origin, so the same toFrame mapping gives
        // its local direction.
        double[] eyeUp = ShinsoCastBlade.toFrame(
                origin.add(upWorld.x(), upWorld.y(), upWorld.z()), origin, yaw);
        // Accents that differ only in the top byte share one Group.
        Group group = GROUPS.computeIfAbsent(accent & 0xFFFFFF, Group::new);
        double a = Math.toRadians(yaw);
        // Worked case: at yaw 0 this gives rx = -1, rz = 0, fx = 0 and fz = 1, so put maps local
        // pixel x to world -x/16 and local z to world -z/16.
        Placement at = new Placement(
                origin.x - camera.x, origin.y - camera.y, origin.z - camera.z,
                -Math.cos(a), -Math.sin(a), -Math.sin(a), Math.cos(a));
        // Quads, sprites and bands go to the main layer, which is drawn both as light and as glow.
        // Only frame.glow goes to the glow-only layer.
        for (ShinsoLight.Quad q : frame.quads) {
            if (!put(group.main, q, at)) return;
        }
        for (ShinsoLight.Sprite sp : frame.sprites) {
            if (!put(group.main, ShinsoLight.spriteQuad(sp, eye, eyeUp), at)) return;
        }
        // One list is reused for every band; clearing it before each bandQuads call keeps an
        // earlier band's quads from being placed twice.
        List<ShinsoLight.Quad> turned = new ArrayList<>();
        for (ShinsoLight.Band b : frame.bands) {
            turned.clear();
            ShinsoLight.bandQuads(b, eye, turned);
            for (ShinsoLight.Quad q : turned) {
                if (!put(group.main, q, at)) return;
            }
        }
        for (ShinsoLight.Band b : frame.glow) {
            turned.clear();
            ShinsoLight.bandQuads(b, eye, turned);
            for (ShinsoLight.Quad q : turned) {
                if (!put(group.glowOnly, q, at)) return;
            }
        }
    }

    /**
     * Keeps the strongest request and caps it at 1. For example, 0.4 followed by 2.5 leaves 1.0,
     * while 0.3 after 0.4 is ignored.
     */
    static void flash(double k) {
        if (k > flash) {
            flash = (float) Math.min(1.0, k);
        }
    }

    /**
     * Scales a block-space point by 16 into the frame's pixel units. put divides by the same 16.
     */
    private static double[] px(double[] blocks) {
        return new double[]{blocks[0] * 16, blocks[1] * 16, blocks[2] * 16};
    }

    /**
     * Appends one quad as four vertices; returns false once the frame's vertex
     * budget is spent.
     */
    private static boolean put(Layer g, ShinsoLight.Quad q, Placement at) {
        // The budget is checked before any write, so a quad is either stored with all four
        // vertices or dropped whole.
        if (total + 4 > MAX_VERTICES) {
            return false;
        }
        // Growth example: a 49152-float array holding 4096 vertices needs 49200 floats for the
        // next quad and doubles to 98304. The max keeps the new size large enough even when
        // doubling would fall short.
        if ((g.count + 4) * STRIDE > g.data.length) {
            // A whole quad always fits after one growth.
            g.data = Arrays.copyOf(
                    g.data, Math.max(g.data.length * 2, (g.count + 4) * STRIDE));
        }
        int colour = packColour(q);
        // Rounded to the nearest 1/1024 of r; for example r = 0.5 gives 512. shorts later clamps
        // it to the signed 16-bit range.
        int salt = (int) Math.floor((q.r * 1024) + 0.5);
        // Clamping h to ±2 keeps h × 16000 within ±32000, so it fits a signed short. The low half
        // carries h and the high half the salt.
        int uv2 = shorts((int) Math.round(Math.clamp(q.h, -2.0, 2.0) * 16000), salt);
        // The normal is a direction, so the wielder's yaw is the only part
        // that matters (the offset only translates) - the same rotation the
        // corners got, applied to the emitter's normal.
        double[] n = q.n;
        // Same rotation as the corners, with the sign on the z term because forward is -z in the
        // frame. At yaw 0 this gives nx = -n[0] and nz = -n[2].
        float nx = (float) (at.rx * n[0] - at.fx * n[2]);
        float ny = (float) n[1];
        float nz = (float) (at.rz * n[0] - at.fz * n[2]);
        // Every corner of the quad gets the same colour, UV2 and normal; only position, uv, sheet
        // UV1 and line width are taken per corner.
        for (int k = 0; k < 4; k++) {
            double[] p = q.p[k];
            double[] sv = q.sheetAt(k);
            double r = p[0] / 16;
            double fwd = -p[2] / 16;
            // Claims the next vertex slot. count advances here, and total only after all four
            // corners are stored.
            int o = g.count++ * STRIDE;
            float[] d = g.data;
            d[o] = (float) (at.ox + at.rx * r + at.fx * fwd);
            d[o + 1] = (float) (at.oy + p[1] / 16);
            d[o + 2] = (float) (at.oz + at.rz * r + at.fz * fwd);
            // Integer fields are stored as raw float bits in the float array, and write reads them
            // back with floatToRawIntBits.
            d[o + 3] = Float.intBitsToFloat(colour);
            d[o + 4] = (float) q.f[k][0];
            d[o + 5] = (float) q.f[k][1];
            // The sheet coordinates are scaled by 16 and rounded into two signed shorts that share
            // one word.
            d[o + 6] = Float.intBitsToFloat(shorts(
                    (int) Math.round(sv[0] * 16), (int) Math.round(sv[1] * 16)));
            d[o + 7] = Float.intBitsToFloat(uv2);
            d[o + 8] = nx;
            d[o + 9] = ny;
            d[o + 10] = nz;
            // q.k is passed through as the LineWidth attribute.
            d[o + 11] = (float) q.k;
        }
        total += 4;
        return true;
    }

    /**
     * Packs the quad into the colour attribute: kind (low nibble) and edges
     * (high nibble) in the top byte, then tone, glow and alpha. Alpha is 255
     * only for a fully opaque quad.
     */
    static int packColour(ShinsoLight.Quad q) {
        // Only the low four bits of kind and edges are kept, so values above 15 wrap around.
        int kind = q.kind & 0xF;
        int edges = q.edges & 0xF;
        int tone = Math.clamp(q.tone, 0, 255);
        // Glow is stored in hundredths: 1.5 becomes 150, and anything above 2.55 saturates at 255.
        int glowByte = Math.clamp(Math.round(q.g * 100), 0, 255);
        // Alpha 255 is kept for a at 0.999 or above. Everything else is capped at 254, so a =
        // 0.998 gives 254, and the shader can tell opaque quads from nearly opaque ones.
        int alpha = q.a >= 0.999 ? 0xFF : Math.clamp(Math.round(q.a * 255), 0, 0xFE);
        // Byte order from the top down: kind and edges, tone, glow, alpha. write splits it back in
        // that order into the r, g, b and a channels.
        return (((kind | (edges << 4)) << 24)
                | (tone << 16)
                | (glowByte << 8) | alpha);
    }

    /**
     * Clamps each value to a signed short, then packs lo into the low 16 bits and hi into the high
     * 16 bits. For example, 40000 is stored as 32767.
     */
    private static int shorts(int lo, int hi) {
        return (Math.clamp(lo, -32768, 32767) & 0xFFFF) | ((Math.clamp(hi, -32768, 32767) & 0xFFFF) << 16);
    }

    /** Writes one aggregation stream into the staged builder. */
    private static void write(VertexConsumer out, Layer g) {
        float[] data = g.data;
        // Only the first count vertices are live; entries past that are left over from earlier
        // frames.
        for (int i = 0; i < g.count; i++) {
            int o = i * STRIDE;
            // The packed words are read back as raw bits, and casting to short recovers each
            // signed half.
            int c = Float.floatToRawIntBits(data[o + 3]);
            int uv1 = Float.floatToRawIntBits(data[o + 6]);
            int uv2 = Float.floatToRawIntBits(data[o + 7]);
            out.addVertex(data[o], data[o + 1], data[o + 2])
               .setColor(c >>> 24, (c >>> 16) & 0xFF, (c >>> 8) & 0xFF, c & 0xFF)
               .setUv(data[o + 4], data[o + 5])
               .setUv1((short) uv1, (short) (uv1 >>> 16))
               .setUv2((short) uv2, (short) (uv2 >>> 16))
               .setNormal(data[o + 8], data[o + 9], data[o + 10])
               .setLineWidth(data[o + 11]);
        }
    }

    private static void clearFrame() {
        // Groups that stayed empty through the last frame are dropped; the
        // rest are reset for the next one.
        GROUPS.values().removeIf(group -> group.main.count == 0 && group.glowOnly.count == 0);
        for (Group g : GROUPS.values()) {
            g.main.count = 0;
            g.glowOnly.count = 0;
        }
        // The budget is counted again from zero each frame.
        total = 0;
        flash = 0;
    }

    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The queued frame is discarded whatever the draw below does.
        try {
            // clearFrame runs even if the draw throws, so a failed frame never leaves vertices
            // queued for the next one.
            afterLevelBatch(event);
        } finally {
            clearFrame();
        }
    }

    private static void afterLevelBatch(RenderLevelStageEvent.AfterLevel event) {
        // Once disabled, nothing is queued or drawn; clearFrame still runs in afterLevel.
        if (disabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Both RuntimeException and LinkageError, including those from queueFrame, shut the batch
        // down for the session. Other Errors are not caught.
        try {
            CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
            Vector3f up = cameraState.orientation
                    .transform(new org.joml.Vector3f(0, 1, 0));
            // Queues this frame's light for every wielder.
            ShinsoMovesClient.queueFrame(cameraState.pos, up);
            // In an empty frame with no flash, the pipelines are still compiled once, so a bad
            // shader turns the batch off early. The targets go to IDLE to be freed.
            if (total == 0 && flash <= 0.001F) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                IDLE.idle(ShinsoVfxBatch::closeTargets);
                return;
            }
            IDLE.active();
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn(
                    "Shinso VFX batch disabled for this session (the light is not drawn): {}", failure.toString());
        }
    }

    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();

        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // Every pipeline that writes the main target is built for RGBA8_UNORM, so any other format
        // skips the frame.
        if (color == null || colorView == null || depthView == null
                || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return;
        }
        GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
        if (projection == null) {
            return;
        }
        GpuDevice device = RenderSystem.getDevice();

        // Also reached on the first non-empty frame, if no empty frame has compiled the pipelines
        // yet.
        if (!checked) {
            precompile(device);
        }

        // Sized to the main target actually rendered.
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        // Made once; endFrame in the finally below keeps its per-frame state in step.
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft Shinso light", 65536);
        }
        // The three lists stay index-aligned, one entry per non-empty group. A draw entry is null
        // when that layer is empty.
        List<Integer> accents = new ArrayList<>();
        List<StagedVertexBuffer.Draw> mainDraws = new ArrayList<>();
        List<StagedVertexBuffer.Draw> glowDraws = new ArrayList<>();
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            for (Group g : GROUPS.values()) {
                if (g.main.count == 0 && g.glowOnly.count == 0) continue;
                accents.add(g.accent);
                mainDraws.add(layerDraw(g.main));
                glowDraws.add(layerDraw(g.glowOnly));
            }
        }
        // Uploads everything appended above, before any execute info is read. Each return below
        // still reaches endFrame.
        staged.upload();

        try {
        List<StagedVertexBuffer.ExecuteInfo> mainInfos = new ArrayList<>();
        List<StagedVertexBuffer.ExecuteInfo> glowInfos = new ArrayList<>();
        List<GpuBufferSlice> mainTransforms = new ArrayList<>();
        List<GpuBufferSlice> glowTransforms = new ArrayList<>();
        // Every emitter is already camera-relative world space, so every group
        // draws under the SAME world->view matrix; only the tint differs per accent.
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix());
        for (int i = 0; i < accents.size(); i++) {
            int rgb = accents.get(i);
            // One transform per accent. For example, 0xFF8000 gives the tint (1.0, 0.502, 0.0,
            // 1.0). Main and glow-only layers of the same group share it.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(modelView,
                    new Vector4f((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F,
                            (rgb & 0xFF) / 255.0F, 1.0F));
            // Draws and execute infos are kept in parallel with their transforms, so geometry can
            // pair them by index.
            StagedVertexBuffer.ExecuteInfo main = mainDraws.get(i) == null
                    ? null : staged.getExecuteInfo(mainDraws.get(i));
            StagedVertexBuffer.ExecuteInfo glowOnly = glowDraws.get(i) == null
                    ? null : staged.getExecuteInfo(glowDraws.get(i));
            if (main != null) {
                mainInfos.add(main);
                mainTransforms.add(transform);
            }
            if (glowOnly != null) {
                glowInfos.add(glowOnly);
                glowTransforms.add(transform);
            }
        }
        // light covers glow-only layers too, which are drawn only into the glow target, never the
        // scene.
        boolean light = !mainInfos.isEmpty() || !glowInfos.isEmpty();
        if (!light && flash <= 0.001F) {
            return;
        }

        // Targets are created or resized only here, so a flash-only frame still allocates the
        // bloom chain.
        ensureTargets(device, w, h);
        CommandEncoder encoder = device.createCommandEncoder();

        // The blur, bloom and flash uniforms are written once per frame.
        float radius = BLUR_RADIUS * (h / 720.0F);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int l = 0; l < LEVELS; l++) {
                int lw = levelView[l][0].getWidth(0);
                int lh = levelView[l][0].getHeight(0);
                // The step is the radius divided by this level's size. At 1920×1080, level 0 is
                // 960 wide, so the horizontal step is about 0.00203.
                encoder.writeToBuffer(blurUniforms[l][0].slice(),
                        Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(radius / lw, 0, 0, 0).get());
                encoder.writeToBuffer(blurUniforms[l][1].slice(),
                        Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(0, radius / lh, 0, 0).get());
            }
            // Written with the full set of weights every frame, even when only the flash is drawn.
            encoder.writeToBuffer(bloomUniform.slice(),
                    Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
            // The flash colour (FLASH_RGB) and its strength.
            encoder.writeToBuffer(flashUniform.slice(),
                    Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(
                            0xB0 / 255F, 0x10 / 255F, 0x1C / 255F,
                            Math.clamp(flash, 0, 1)).get());
        }

        if (!mainInfos.isEmpty()) {
            // The solid light over real depth, then its see-through pass.
            RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Shinso light")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // SOLID fills depth first, so SEE, drawn in the same pass, can tell visible fragments
            // from hidden ones.
            try (RenderPass pass = encoder.createRenderPass(base)) {
                geometry(pass, SOLID, projection, mainInfos, mainTransforms);
                geometry(pass, SEE, projection, mainInfos, mainTransforms);
            }
        }
        // The flash goes onto the scene before the scene copy, so the composite keeps it under the
        // bloom.
        if (flash > 0.001F) {
            screenPass(encoder, "flash", FLASH, colorView, pass ->
                    pass.setUniform("PanteraSky", flashUniform));
        }
        // With only a flash, the glow and bloom passes are skipped.
        if (!light) {
            return;
        }

        // The glow geometry goes into its own cleared target, which feeds the
        // bloom chain.
        RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Shinso light glow")
                .withColorAttachment(glowView, Optional.of(new Vector4f(0, 0, 0, 0)))
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
        try (RenderPass pass = encoder.createRenderPass(glowPass)) {
           // Main and glow-only layers are both drawn, with and without SEE_THROUGH, but into this
           // target only.
           geometry(pass, GLOW, projection, mainInfos, mainTransforms);
           geometry(pass, GLOW, projection, glowInfos, glowTransforms);
           geometry(pass, GLOW_SEE, projection, mainInfos, mainTransforms);
           geometry(pass, GLOW_SEE, projection, glowInfos, glowTransforms);
        }

        // Each level reads the result of the level above it. After two horizontal-then-vertical
        // rounds, its blurred image is back in index 0, which is where the composite samples.
        for (int l = 0; l < LEVELS; l++) {
            // A final copy of l, for use inside the lambdas.
            int lv = l;
            // The first downsample reads the glow target, later ones the level above.
            GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
            screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0], pass ->
                    pass.bindTexture("InSampler", source, linear()));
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

        // Copies the scene, then composites it with the three bloom levels.
        SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
        // COMPOSITE does not blend, so it rewrites the whole main target. That is why the scene is
        // copied first rather than sampled while being written.
        screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
            pass.bindTexture("SceneSampler", sceneView, nearest());
            pass.bindTexture("Bloom0", levelView[0][0], linear());
            pass.bindTexture("Bloom1", levelView[1][0], linear());
            pass.bindTexture("Bloom2", levelView[2][0], linear());
            pass.setUniform("TiburonBloom", bloomUniform);
        });
        } finally {
            // Pairs with the upload above and runs even when the method returns early after
            // staging.
            staged.endFrame();
        }
    }

    /** Stages a layer's quads into an append draw, or null when empty. */
    private static StagedVertexBuffer.Draw layerDraw(Layer layer) {
        // An empty layer gets no draw, and draw then skips its execute info.
        if (layer.count == 0) {
            return null;
        }
        // Each layer is its own quad draw, so that it can be bound with its own transform.
        StagedVertexBuffer.Draw d = staged.appendDraw(FORMAT, PrimitiveTopology.QUADS);
        write(staged.getVertexBuilder(d), layer);
        return d;
    }

    /** Precompiles every pipeline; throws if one did not compile. */
    private static void precompile(GpuDevice device) {
        // Set before the checks, so a failed compile is not retried. The exception it throws is
        // the one that disables the batch.
        checked = true;
        for (RenderPipeline pipeline
                : List.of(SOLID, SEE, GLOW, GLOW_SEE, DOWN, BLUR_PASS, COMPOSITE, FLASH)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException(
                        "pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /** Draws every staged batch under its own transform. */
    private static void geometry(RenderPass pass, RenderPipeline pipeline,
            GpuBufferSlice projection,
            List<StagedVertexBuffer.ExecuteInfo> infos,
            List<GpuBufferSlice> transforms) {
        // An empty list skips even setting the pipeline, so a pass with no glow-only layers binds
        // nothing extra.
        if (infos.isEmpty()) {
            return;
        }
        pass.setPipeline(pipeline);
        // Default uniforms are bound first; Projection and the per-batch DynamicTransforms are set
        // after them.
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        for (int i = 0; i < infos.size(); i++) {
            StagedVertexBuffer.ExecuteInfo info = infos.get(i);
            // Each batch binds its own vertex and index slices and draws only its part of the
            // staged buffer.
            pass.setUniform("DynamicTransforms", transforms.get(i));
            pass.setVertexBuffer(0, info.vertexBuffer().slice());
            pass.setIndexBuffer(info.indexBuffer(), info.indexType());
            pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
        }
    }

    /** Runs one FULLSCREEN screen pipeline into a color view. */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
            GpuTextureView output, Consumer<RenderPass> inputs) {
        // The render area is the output's own size, so the same helper serves the full-size target
        // and each smaller bloom level.
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Shinso " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            // Three vertices without a bound vertex buffer; the screen vertex shader places the
            // triangle itself.
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Clamp-to-edge keeps the linear taps from wrapping across the edges of the screen.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    /** Samples the scene copy without filtering. */
    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Targets are kept while the glow texture is still open and the size is unchanged. Any
        // change rebuilds every target and uniform buffer.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Shinso glow", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Shinso scene copy", 13,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        // Each level halves the previous size, rounding down with a minimum of 1: 1920×1080 gives
        // 960×540, then 480×270, then 240×135.
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Shinso bloom " + fl + (fk == 0 ? "a" : "b"), usage,
                        GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                // The blur buffers are made in the same loop as their textures, so one buffer
                // exists for each level-and-direction pair.
                blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Shinso blur", 136, UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Shinso bloom", 136, UNIFORM_SIZE);
        flashUniform = device.createBuffer(() -> "BleachCraft Shinso flash", 136, UNIFORM_SIZE);
    }

    /**
     * Closes the bloom targets and uniform buffers. The staged buffer and the
     * pipelines stay.
     */
    private static void closeTargets() {
        // Each close checks for null and for already-closed resources, so this can run when
        // nothing exists or twice in a row.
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
        if (flashUniform != null && !flashUniform.isClosed()) {
            flashUniform.close();
        }
        flashUniform = null;
        // A zero size forces ensureTargets to rebuild on its next call.
        height = 0;
        width = 0;
    }

    /** Full retirement: the targets above, then the staged stream. */
    private static void close() {
        // Called once a failure has disabled the batch.
        closeTargets();
        if (staged != null) {
            staged.close();
        }
        // Cleared so that nothing later touches the closed buffer.
        staged = null;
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
     * All four light pipelines share one shader and are told apart by the GLOW and SEE_THROUGH
     * defines, blending, output format and depth writes.
     */
    private static RenderPipeline light(String name, boolean glowPass, boolean seeThrough,
            Optional<BlendFunction> blend, GpuFormat format, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/shinso_light"))
                .withFragmentShader(id("core/shinso_light"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        if (seeThrough) {
            builder = builder.withShaderDefine("SEE_THROUGH");
        }
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withColorTargetState(new ColorTargetState(blend, format, glowPass ? 15 : 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * Fullscreen pipelines with no vertex binding and no depth state. They read their inputs
     * through the bind group layout passed in.
     */
    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout,
            GpuFormat format, Optional<BlendFunction> blend) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/explode_screen"))
                .withFragmentShader(id("core/" + fragment))
                .withBindGroupLayout(layout)
                .withColorTargetState(new ColorTargetState(
                        blend, format, blend.isPresent() ? 7 : 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false)
                .build();
    }

    /**
     * Every pipeline and shader path lives under the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

}
