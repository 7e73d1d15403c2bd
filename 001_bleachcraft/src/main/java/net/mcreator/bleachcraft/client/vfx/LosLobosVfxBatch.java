/*
 * Collects camera-relative quads for the Los Lobos effects into three float groups and, after the
 * level renders, uploads them and draws them in several passes. queue() turns one instance's
 * motion frame into vertices through put(), which fills the static groups and the shared vertex
 * counter. afterLevel() asks the client to queue the frame. Then draw() renders opaque quads into
 * the main target, additive quads into an add target, and every quad again into a glow target. It
 * then builds a blurred three-level pyramid from the glow and composites everything back onto the
 * main target. Queued quads last only until the end of the next AfterLevel handler, which clears
 * every group whether or not it drew.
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

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosMoveMath;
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
 * The Los Lobos effects <b>render path</b>: pixel effects, crescent cuts, shockwave bands, wolves and
 * debris queued for this frame are batched into three vertex groups and drawn after the level.
 *
 * <h3>Pipeline variants</h3>
 * <ul>
 *   <li>{@link #SOLID}: {@code RGBA8_UNORM} main target, depth write on.</li>
 *   <li>{@link #ADD}: additive into the {@code RGBA16_FLOAT} add target, depth test only.</li>
 *   <li>{@link #GLOW_SOLID} / {@link #GLOW_ADD}: the same shader with the {@code GLOW} define,
 *       drawn into the {@code RGBA16_FLOAT} bloom source target.</li>
 * </ul>
 *
 * <h3>Bloom</h3>
 * The glow target is downsampled into {@value LEVELS} levels, each blurred horizontally and
 * vertically twice, then composited with the scene copy and the add target onto the main target.
 *
 * <h3>Lifecycle</h3>
 * A frame with no quads hands target cleanup to the idle tracker. Any failure disables the batch for
 * the session and releases its resources.
 */
public final class LosLobosVfxBatch {
    /** Bloom strength handed to the composite shader. */
    static final float BLOOM_STRENGTH = 0.85f;
    /** Blur radius in level texels at a 720-pixel-high screen, scaled with the screen height. */
    static final float BLUR_RADIUS = 1.2f;
    /** Per-level bloom weights for the composite. */
    static final float[] WEIGHTS = {0.55f, 0.75f, 1.0f};
    /** Per-vertex program selector: pixel-effect sheet quads. */
    static final int MODE_PIXEL = 0;
    /** Per-vertex program selector: the crescent wedges. */
    static final int MODE_CRESCENT = 1;
    /** Per-vertex program selector: the soft sprite sheet. */
    static final int MODE_SOFT = 2;
    /** Per-vertex program selector: the shockwave bands. */
    static final int MODE_BAND = 3;
    /** Per-vertex program selector: lit wolf bodies and debris boxes. */
    static final int MODE_LIT = 4;
    /** Per-vertex program selector: the wolf glow map quads. */
    static final int MODE_WOLF_GLOW = 5;
    /** Wolf glow quads sit this far outward along the face normal, times the wolf scale. */
    static final double WOLF_GLOW_LIFT = 1.0 / 64.0;

    /**
     * Vertex layout for the staged buffer: position, an RGBA byte colour, texture UV, two
     * signed-short pairs in UV1 and UV2, and a float line width. write() fills it from the nine
     * floats put() stores per vertex, which hold the same values in a different order.
     */
    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_SINT)
            .addAttribute("UV2", GpuFormat.RG16_SINT)
            .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
            .build();
    /**
     * Single input sampler for the downsample pass.
     */
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Blur input plus one uniform block whose vec4 holds the per-texel UV step; the horizontal and
     * vertical buffers differ only in which component is set.
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Composite inputs: the scene copy, the add target, the three blurred pyramid levels, and one
     * vec4 uniform of strength and weights.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("AddSampler")
            .withSampler("Bloom0")
            .withSampler("Bloom1")
            .withSampler("Bloom2")
            .withUniform("LosLobosBloom", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Opaque pipeline and the only one that writes depth, so later passes test against the quads
     * it drew.
     */
    static final RenderPipeline SOLID = geometry("loslobos_vfx_solid", null, Optional.empty(),
            GpuFormat.RGBA8_UNORM, true);
    /**
     * Additive pipeline into the half-float add target; with no depth write, overlapping additive
     * quads all accumulate.
     */
    static final RenderPipeline ADD = geometry("loslobos_vfx_add", "ADD", Optional.of(BlendFunction.ADDITIVE),
            GpuFormat.RGBA16_FLOAT, false);
    /**
     * With no blending, later glow quads replace earlier ones where they overlap in the glow
     * target.
     */
    static final RenderPipeline GLOW_SOLID = geometry("loslobos_vfx_glow", "GLOW", Optional.empty(),
            GpuFormat.RGBA16_FLOAT, false);
    static final RenderPipeline GLOW_ADD = geometry("loslobos_vfx_glow_add", "GLOW",
            Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, false);
    /**
     * The screen pipelines share one vertex shader and draw a single three-vertex triangle; only
     * the fragment shader and bound inputs differ.
     */
    static final RenderPipeline DOWN = screen("loslobos_bloom_down", "explode_bloom_down", SCREEN_IN,
            GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("loslobos_bloom_blur", "explode_bloom_blur", BLUR,
            GpuFormat.RGBA16_FLOAT);
    /**
     * Writes the 8-bit main target, the format draw() requires before it renders anything.
     */
    static final RenderPipeline COMPOSITE = screen("loslobos_bloom_composite", "loslobos_bloom_composite",
            COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /** One std140 block holding a single vec4, used by every blur and bloom uniform buffer. */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
    /**
     * Number of bloom pyramid levels, each half the size of the one above; matches the three
     * WEIGHTS entries and the three Bloom samplers in COMPOSITE_LAYOUT.
     */
    private static final int LEVELS = 3;
    /**
     * Floats stored per vertex in a group: x, y, z, u, v, packed colour, packed UV1, packed UV2,
     * line width.
     */
    private static final int STRIDE = 9;
    /**
     * Vertex budget shared by all groups and counted by total: 1,048,576 vertices, or 262,144
     * quads.
     */
    private static final int MAX_VERTICES = 1 << 20;

    /** Three vertex groups: {@link #SOLID_GROUP} (opaque atlas quads: pixel sheets, crescents, wolf
     *  bodies, debris), {@link #ADD_ATLAS} (additive atlas quads: wolf glow) and {@link #ADD_SOFT}
     *  (additive soft-sheet quads: soft pixel layers, bands). */
    private static final Group SOLID_GROUP = new Group();
    private static final Group ADD_ATLAS = new Group();
    private static final Group ADD_SOFT = new Group();

    /**
     * Growable vertex store holding count vertices of STRIDE floats each. It starts at 1024
     * vertices and room() grows it; clearFrame() resets count without shrinking data.
     */
    private static final class Group {
        float[] data = new float[1024 * STRIDE];
        int count;
    }

    /**
     * Guards register() so the listeners are added once.
     */
    private static boolean registered;
    /**
     * Set on the first failure and cleared nowhere in this class, so once true the batch neither
     * queues nor draws for the rest of the session.
     */
    private static boolean disabled;
    /** Whether the pipelines have been precompiled. */
    private static boolean checked;
    /**
     * Receives closeTargets on frames with no quads and active() on frames that draw.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    /**
     * Created on the first drawn frame and reused; close() releases it and clears the reference.
     */
    private static StagedVertexBuffer staged;
    /**
     * Vertices queued across all three groups this frame; room() compares it to MAX_VERTICES, and
     * a zero skips drawing.
     */
    private static int total;
    /**
     * Size the offscreen targets were built at, zero after closeTargets(); ensureTargets()
     * rebuilds the targets when this differs from the main target.
     */
    private static int width;
    private static int height;
    /** Full-resolution glow, additive and scene-copy targets. */
    private static GpuTexture glow;
    private static GpuTexture add;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView addView;
    private static GpuTextureView sceneView;
    /**
     * Ping-pong pair per level: index 0 holds the downsample and the finished blur, index 1 the
     * horizontal intermediate.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Per-level uniform buffers: index 0 holds the horizontal step, index 1 the vertical.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;

    /** Reused per-frame scratch for the pixel effects and the band quads. */
    private static final LosLobosPixelFx PFX = new LosLobosPixelFx();
    /**
     * Band quad scratch of 22 doubles per quad; queue() grows it when a frame has more quads and
     * never shrinks it.
     */
    private static double[] bandScratch = new double[22 * 256];

    /**
     * Static-only holder; never instantiated.
     */
    private LosLobosVfxBatch() {
    }

    /**
     * Adds the AfterLevel handler and a logout handler, at most once.
     */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(LosLobosVfxBatch::afterLevel);
        // Drop any batched quads when leaving the world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clearFrame());
    }

    /**
     * Returns false once the batch has disabled itself after a failure.
     */
    public static boolean enabled() {
        return !disabled;
    }

    /** Maps yaw-rotated object coordinates to camera-relative positions. */
    record Placement(double ox, double oy, double oz,
                     double rx, double rz, double fx, double fz) {
        /**
         * Builds the transform for a yaw in degrees. For yaw 0 the axes are rx = -1, rz = 0, fx =
         * 0, fz = 1, so object point (1, 2, 3) lands at (ox - 1, oy + 2, oz - 3) relative to the
         * camera.
         */
        static Placement of(Vec3 origin, float yaw, Vec3 camera) {
            double y = Math.toRadians(yaw);
            return new Placement(origin.x - camera.x, origin.y - camera.y, origin.z - camera.z,
                    -Math.cos(y), -Math.sin(y), -Math.sin(y), Math.cos(y));
        }

        /**
         * x mixes object x along the right axis and object z along the forward axis; y() only
         * shifts, since yaw does not tilt.
         */
        float x(double[] p) {
            return (float) (ox + rx * p[0] - fx * p[2]);
        }

        float y(double[] p) {
            return (float) (oy + p[1]);
        }

        float z(double[] p) {
            return (float) (oz + rz * p[0] - fz * p[2]);
        }
    }

    /**
     * Batches one instance's effects for this frame, relative to the camera. Stops once the vertex
     * budget is exhausted.
     */
    static void queue(LosLobosMovesMotion.Frame frame, double t, Vec3 origin, float yaw, int accent,
                      Vec3 camera, Vector3f right, Vector3f up) {
        // Nothing is queued while disabled, for a null frame, or when the VFX textures are not
        // ready.
        if (disabled || frame == null || !LosLobosVfxTextures.ensure()) {
            return;
        }
        // One placement maps every vertex of this instance from object space to camera-relative
        // space.
        Placement at = Placement.of(origin, yaw, camera);
        // Eye and camera axes in object space.
        double[] eye = LosLobosMoveMath.toFrame(camera, origin, yaw);
        double[] r = LosLobosMoveMath.dirToFrame(new Vec3(right.x(), right.y(), right.z()), yaw);
        double[] u = LosLobosMoveMath.dirToFrame(new Vec3(up.x(), up.y(), up.z()), yaw);
        // PFX is reset for this instance and then filled by the frame's effect callback, so its
        // layers hold only this instance's quads.
        PFX.begin(eye, r, u);
        frame.fx.accept(PFX);
        // Each pixel-effect quad takes 18 doubles: four corners of three coordinates, then u0, u1,
        // an RGB tint and alpha. Soft layers go to the additive soft group; the rest go to the
        // solid group with a sheet region.
        for (int layer = 0; layer < LosLobosPixelFx.NAMES.length; layer++) {
            boolean soft = LosLobosPixelFx.soft(layer);
            double[] d = PFX.layer(layer);
            LosLobosVfxTextures.Region region = soft ? null : LosLobosVfxTextures.sheet(layer);
            for (int i = 0; i < PFX.count(layer); i++) {
                int o = i * 18;
                double u0 = d[o + 12];
                double u1 = d[o + 13];
                double[] tint = {d[o + 14], d[o + 15], d[o + 16]};
                double a = d[o + 17];
                // Corners pair u0 and u1 with v = 1 at the first two and v = 0 at the last two;
                // sheet regions flip v to 1 - v, while the soft sheet uses it as is.
                double[][] uv = {{u0, 1}, {u1, 1}, {u1, 0}, {u0, 0}};
                Group g = soft ? ADD_SOFT : SOLID_GROUP;
                // When the budget is full this returns from queue() entirely, so this instance's
                // crescents, bands, wolves and debris are skipped too.
                if (!room(g)) {
                    return;
                }
                for (int k = 0; k < 4; k++) {
                    double[] p = {d[o + 3 * k], d[o + 3 * k + 1], d[o + 3 * k + 2]};
                    // Soft layers index the soft sheet with layer - 4. Pixel layers put their GLOW
                    // entry in the UV1 high short; soft layers put zero there.
                    float tu = soft ? LosLobosVfxTextures.softU(layer - 4, uv[k][0]) : region.u(uv[k][0]);
                    float tv = soft ? LosLobosVfxTextures.softV(uv[k][1]) : region.v(1 - uv[k][1]);
                    put(g, at, p, tu, tv, tint, a,
                            soft ? 0.0 : LosLobosPixelFx.GLOW[layer], soft ? MODE_SOFT : MODE_PIXEL, 1.0);
                }
            }
        }
        // Crescent cut wedges from the atlas tiles, tinted by the accent.
        double[] cutTint = once(accent);
        // A wedge whose tile has no region is skipped, and so is every later wedge once the budget
        // is full, since room() keeps failing.
        for (LosLobosCrescent.Wedge w : LosLobosCrescent.show(frame.fits, t)) {
            LosLobosVfxTextures.Region region = LosLobosVfxTextures.tile(w.tile());
            if (region == null || !room(SOLID_GROUP)) {
                continue;
            }
            double[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            for (int k = 0; k < 4; k++) {
                // Crescents are opaque with alpha 1 and 0.7 in the UV1 high short, and pass their
                // grey value through the line-width slot.
                put(SOLID_GROUP, at, w.p()[k],
                        region.u(uv[k][0]), region.v(uv[k][1]),
                        cutTint, 1.0, 0.7, MODE_CRESCENT, w.grey());
            }
        }
        // Live shockwave bands as quads on the soft sheet.
        List<LosLobosMovesMotion.Band> live = frame.bands.stream().filter(b -> !b.frozen()).toList();
        if (!live.isEmpty()) {
            // A band of k points yields k - 1 quads; bands of 5 and 1 points give 4 + 0 = 4 quads
            // and 88 scratch doubles.
            int quads = 0;
            for (LosLobosMovesMotion.Band b : live) {
                quads += Math.max(0, b.pts().length - 1);
            }
            if (bandScratch.length < quads * 22) {
                bandScratch = new double[quads * 22];
            }
            // At most 6000 quads are requested, and n bounds the quads read back. Each quad is 22
            // doubles: four corners of x, y, z, u, v, then alpha at 20 and the UV1 high value at
            // 21.
            int n = LosLobosMovesMotion.bandQuads(live, eye, bandScratch, Math.min(quads, 6000));
            double[] bandTint = twice(accent);
            // The loop stops at the first quad that does not fit, but unlike the pixel section the
            // later sections still run.
            for (int q = 0; q < n && room(ADD_SOFT); q++) {
                int o = q * 22;
                for (int k = 0; k < 4; k++) {
                    double[] p = {bandScratch[o + 5 * k], bandScratch[o + 5 * k + 1], bandScratch[o + 5 * k + 2]};
                    put(ADD_SOFT, at, p, (float) bandScratch[o + 5 * k + 3], (float) bandScratch[o + 5 * k + 4],
                            bandTint, bandScratch[o + 20], bandScratch[o + 21], MODE_BAND, 1.0);
                }
            }
        }
        // Wolves: lit body quads facing the eye, plus an additive glow layer lifted along the normal.
        if (!frame.wolves.isEmpty()) {
            // The model, both regions and the glow tint are fetched once for all wolves in the
            // frame.
            LosLobosWolfModel m = LosLobosWolfModel.get();
            LosLobosVfxTextures.Region body = LosLobosVfxTextures.wolf();
            LosLobosVfxTextures.Region glow = LosLobosVfxTextures.wolfGlow();
            double[] glowTint = once(accent);
            for (LosLobosMovesMotion.WolfDraw wd : frame.wolves) {
                // Glow quads are pushed out along the face normal by WOLF_GLOW_LIFT times the
                // scale; scale 2 gives 2/64 = 0.03125.
                double lift = WOLF_GLOW_LIFT * wd.scale();
                // The callback gets four corners, their UVs and a face normal; returning early
                // from it only skips that call.
                m.pose(wd.pos(), wd.yaw(), wd.scale(), wd.clip(), wd.time(),
                        wd.from(), wd.fromTime(), wd.mix(), 1.0, (p, uv, n) -> {
                            // Skip faces turned away from the eye.
                            if (!facing(p, n, eye)) {
                                return;
                            }
                            if (room(SOLID_GROUP)) {
                                // Body quads use the white albedo lit by the face normal as their
                                // tint, with alpha 1 and MODE_LIT.
                                double[] light = light(n, WHITE);
                                for (int k = 0; k < 4; k++) {
                                    put(SOLID_GROUP, at, p[k], body.u(uv[k][0]), body.v(uv[k][1]),
                                            light, 1.0, 0, MODE_LIT, 1.0);
                                }
                            }
                            // Checked separately because both groups share total: a face can keep
                            // its body quad even when its glow quad no longer fits.
                            if (room(ADD_ATLAS)) {
                                for (int k = 0; k < 4; k++) {
                                    double[] q = {p[k][0] + n[0] * lift, p[k][1] + n[1] * lift, p[k][2] + n[2] * lift};
                                    put(ADD_ATLAS, at, q, glow.u(uv[k][0]), glow.v(uv[k][1]),
                                            glowTint, wd.glow(), 0, MODE_WOLF_GLOW, 1.0);
                                }
                            }
                        });
            }
        }
        // Debris: lit rubble boxes.
        if (!frame.debris.isEmpty()) {
            // Every debris face samples the centre of the white region and gets its colour from
            // light().
            LosLobosVfxTextures.Region white = LosLobosVfxTextures.white();
            for (LosLobosMovesMotion.Debris d : frame.debris) {
                box(at, d, white);
            }
        }
    }

    /** Lighting colours, linear. */
    private static final double[] WHITE = {1, 1, 1};
    /**
     * Linear albedo for debris, then the sky and ground hemisphere colours used by light().
     */
    private static final double[] RUBBLE = {0.10224173307914941, 0.08865558627723595, 0.06480326668529614};
    private static final double[] SKY = {0.7379104087672317, 0.8227857543924378, 1.0};
    private static final double[] GROUND = {0.2541520943200296, 0.19461783043107173, 0.11697066774917994};
    /**
     * Sun direction, computed once from (40, 80, 25) by LosLobosPixelFx.norm.
     */
    private static final double[] SUN = LosLobosPixelFx.norm(new double[]{40, 80, 25});

    /** True when the face normal points toward the eye. */
    static boolean facing(double[][] p, double[] n, double[] eye) {
        // Uses the first corner as the face's point; a face seen exactly edge-on gives zero and
        // counts as not facing.
        return n[0] * (eye[0] - p[0][0]) + n[1] * (eye[1] - p[0][1]) + n[2] * (eye[2] - p[0][2]) > 0;
    }

    /** Hemisphere sky/ground light plus a sun term from the face normal, times the albedo, linear. */
    static double[] light(double[] n, double[] albedo) {
        // h blends from GROUND at n.y = -1 to SKY at n.y = 1. For a normal pointing straight down
        // with no sun term, a white albedo gives half of GROUND, about (0.127, 0.097, 0.058).
        double h = 0.5 * n[1] + 0.5;
        // The sun term is clamped at zero for faces turned away and scaled by 0.9 before it is
        // added to the hemisphere colour.
        double dl = Math.max(0, n[0] * SUN[0] + n[1] * SUN[1] + n[2] * SUN[2]) * 0.9;
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            out[k] = albedo[k] * (GROUND[k] + (SKY[k] - GROUND[k]) * h + dl) * 0.5;
        }
        return out;
    }

    // Outward face normals of a box.
    private static final int[][] BOX = {
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /**
     * Emits the six lit faces of a rotated box with half extents size/2, size*0.35 and size/2,
     * stopping at the first face that does not fit.
     */
    private static void box(Placement at, LosLobosMovesMotion.Debris d, LosLobosVfxTextures.Region white) {
        double[] r = d.rot();
        double cx = Math.cos(r[0]), sx = Math.sin(r[0]);
        double cy = Math.cos(r[1]), sy = Math.sin(r[1]);
        double cz = Math.cos(r[2]), sz = Math.sin(r[2]);
        // rx * ry * rz, row-major, applied to local points
        double[][] m = {
                {cy * cz, -cy * sz, sy},
                {cx * sz + sx * sy * cz, cx * cz - sx * sy * sz, -sx * cy},
                {sx * sz - cx * sy * cz, sx * cz + cx * sy * sz, cx * cy}};
        double[] scale = {d.size(), d.size() * 0.7, d.size()};
        for (int[] f : BOX) {
            // Face normals rotate with the same matrix as the corners, so lighting follows the
            // tumbling box.
            double[] n = {
                    m[0][0] * f[0] + m[0][1] * f[1] + m[0][2] * f[2],
                    m[1][0] * f[0] + m[1][1] * f[1] + m[1][2] * f[2],
                    m[2][0] * f[0] + m[2][1] * f[1] + m[2][2] * f[2]};
            double[] light = light(n, RUBBLE);
            // a is a tangent not parallel to the face normal, and b = f × a is the second tangent.
            // For the +z face, a = (1, 0, 0) and b = (0, 1, 0), so corner (-1, -1) sits at local
            // (-0.5, -0.5, 0.5) before scaling.
            int[] a = f[0] != 0 ? new int[]{0, 1, 0} : new int[]{1, 0, 0};
            int[] b = {f[1] * a[2] - f[2] * a[1], f[2] * a[0] - f[0] * a[2], f[0] * a[1] - f[1] * a[0]};
            if (!room(SOLID_GROUP)) {
                return;
            }
            double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            for (double[] c : corners) {
                double[] local = new double[3];
                for (int k = 0; k < 3; k++) {
                    local[k] = (f[k] * 0.5 + a[k] * 0.5 * c[0] + b[k] * 0.5 * c[1]) * scale[k];
                }
                // Each corner is rotated by m and offset by the debris position, still in object
                // space; put() then applies the placement.
                double[] p = new double[3];
                for (int k = 0; k < 3; k++) {
                    p[k] = d.pos()[k] + m[k][0] * local[0] + m[k][1] * local[1] + m[k][2] * local[2];
                }
                put(SOLID_GROUP, at, p, white.u(0.5), white.v(0.5), light, 1.0, 0, MODE_LIT, 1.0);
            }
        }
    }

    /** The accent colour as linear RGB: once() through the sRGB decode, twice() through the
     *  pixel-effect tint. */
    static double[] once(int rgb) {
        // Channels come from bits 16 to 23, 8 to 15 and 0 to 7 of rgb, each divided by 255; any
        // higher byte is ignored.
        return new double[]{LosLobosPixelFx.srgbToLinear(((rgb >> 16) & 0xFF) / 255.0),
                LosLobosPixelFx.srgbToLinear(((rgb >> 8) & 0xFF) / 255.0),
                LosLobosPixelFx.srgbToLinear((rgb & 0xFF) / 255.0)};
    }

    /**
     * Keeps the first three components of LosLobosPixelFx.tint(rgb, 1.0).
     */
    static double[] twice(int rgb) {
        double[] t = LosLobosPixelFx.tint(rgb, 1.0);
        return new double[]{t[0], t[1], t[2]};
    }

    /**
     * Makes room for one quad but reserves nothing; callers put exactly four vertices after each
     * true result. Growth at least doubles the array: the starting 9216 floats hold 256 quads, and
     * the 257th quad grows it to 18432.
     */
    private static boolean room(Group g) {
        if (total + 4 > MAX_VERTICES) {
            return false;
        }
        if ((g.count + 4) * STRIDE > g.data.length) {
            g.data = Arrays.copyOf(g.data, Math.max(g.data.length * 2, (g.count + 4) * STRIDE));
        }
        return true;
    }

    /** Encodes a linear channel as an sRGB byte for the vertex colour. */
    private static int srgbByte(double linear) {
        // Clamps to [0, 1] and applies the sRGB encode: linear 0.5 becomes 0.7354, byte 188, and
        // linear 1.0 becomes byte 255.
        double c = Math.max(0, Math.min(1, linear));
        double s = c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        return (int) Math.round(s * 255);
    }

    private static void put(Group g, Placement at, double[] p, float u, float v, double[] tint, double a,
                            double p1, int mode, double p2) {
        // Advances both the group's count and the shared total for every vertex written.
        int o = g.count++ * STRIDE;
        total++;
        float[] d = g.data;
        d[o] = at.x(p);
        d[o + 1] = at.y(p);
        d[o + 2] = at.z(p);
        d[o + 3] = u;
        d[o + 4] = v;
        // Packed from the high byte down as R, G, B and opaque alpha, then kept as float bits in
        // the float array; write() reads it back with floatToRawIntBits.
        int colour = srgbByte(tint[0]) << 24 | srgbByte(tint[1]) << 16 | srgbByte(tint[2]) << 8 | 0xFF;
        d[o + 5] = Float.intBitsToFloat(colour);
        // Alpha and p1 become fixed point at 8192 per unit: 1.0 stores 8192, 0.7 stores 5734, and
        // anything above about 4.0 clamps at 32767.
        d[o + 6] = Float.intBitsToFloat(shorts((int) Math.round(a * 8192), (int) Math.round(p1 * 8192)));
        // UV2 carries the mode in its low short and zero in its high short; p2 rides in the
        // line-width attribute.
        d[o + 7] = Float.intBitsToFloat(shorts(mode, 0));
        d[o + 8] = (float) p2;
    }

    /** Packs two values, clamped to signed 16 bits, into one int (low, high). */
    private static int shorts(int lo, int hi) {
        // shorts(-1, 2) gives 0x0002FFFF; write() gets -1 back by casting the low half to short
        // and 2 from the top half.
        return (Math.clamp(lo, -32768, 32767) & 0xFFFF) | ((Math.clamp(hi, -32768, 32767) & 0xFFFF) << 16);
    }

    /**
     * Replays a group's stored vertices into the consumer, unpacking the colour bytes and both
     * short pairs in FORMAT's attribute order.
     */
    private static void write(VertexConsumer out, Group g) {
        float[] a = g.data;
        for (int i = 0; i < g.count; i++) {
            int o = i * STRIDE;
            int c = Float.floatToRawIntBits(a[o + 5]);
            int uv1 = Float.floatToRawIntBits(a[o + 6]);
            int uv2 = Float.floatToRawIntBits(a[o + 7]);
            out.addVertex(a[o], a[o + 1], a[o + 2])
                    .setColor(c >>> 24, (c >>> 16) & 0xFF, (c >>> 8) & 0xFF, c & 0xFF)
                    .setUv(a[o + 3], a[o + 4])
                    .setUv1((short) uv1, (short) (uv1 >>> 16))
                    .setUv2((short) uv2, (short) (uv2 >>> 16))
                    .setLineWidth(a[o + 8]);
        }
    }

    /** Drops everything batched for the current frame. */
    private static void clearFrame() {
        // The data arrays keep their grown size; only the counts reset.
        SOLID_GROUP.count = ADD_ATLAS.count = ADD_SOFT.count = 0;
        total = 0;
    }

    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        // The finally clears the groups even when drawing fails, is skipped or the batch is
        // disabled, so no quads carry into the next frame.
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
        if (minecraft.level == null) {
            return;
        }
        try {
            // Camera right and up are the orientation applied to the unit x and y axes, passed
            // with the camera position when the client is asked to queue this frame.
            CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
            Vector3f right = camera.orientation.transform(new Vector3f(1, 0, 0));
            Vector3f up = camera.orientation.transform(new Vector3f(0, 1, 0));
            LosLobosMovesClient.queueFrame(camera.pos, right, up);
            // Pipelines are precompiled even on empty frames, so a shader that fails to compile
            // disables the batch before any effect shows.
            if (total == 0) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                // Nothing to draw: hand target cleanup to the idle tracker.
                IDLE.idle(LosLobosVfxBatch::closeTargets);
                return;
            }
            // Reports the targets as in use, then flushes the VFX textures and draws.
            IDLE.active();
            LosLobosVfxTextures.flush();
            draw(minecraft, event);
        } catch (RuntimeException | LinkageError failure) {
            // Any runtime failure or linkage error disables the batch, frees every GPU resource it
            // owns and logs once, since later frames return early; the finally in afterLevel still
            // clears the groups.
            disabled = true;
            close();
            BleachcraftMod.LOGGER.warn("Los Lobos VFX batch disabled for this session "
                            + "(its pixel effects, cuts and wolves are not drawn): {}",
                    failure.toString());
        }
    }

    /**
     * Draws the batched groups and runs the bloom chain; its early returns upload nothing and
     * leave the targets untouched.
     */
    private static void draw(Minecraft minecraft, RenderLevelStageEvent.AfterLevel event) {
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        GpuTextureView depthView = target.getDepthTextureView();
        // SOLID and COMPOSITE declare an RGBA8_UNORM colour target, so any other main-target
        // format is skipped.
        if (color == null || colorView == null || depthView == null
                || color.getFormat() != GpuFormat.RGBA8_UNORM) {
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
        // The offscreen targets follow the main target's mip-0 size.
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        if (staged == null) {
            staged = new StagedVertexBuffer(() -> "BleachCraft Los Lobos VFX", 64 * 1024);
        }
        // One draw per non-empty group, in group order.
        StagedVertexBuffer.Draw[] draws;
        try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
            draws = new StagedVertexBuffer.Draw[]{
                    appendSpan(SOLID_GROUP), appendSpan(ADD_ATLAS), appendSpan(ADD_SOFT)};
        }
        // The upload must follow every appendDraw and precede getExecuteInfo; a null draw leaves
        // its info null, and the passes skip it.
        staged.upload();
        try {
            StagedVertexBuffer.ExecuteInfo[] infos = new StagedVertexBuffer.ExecuteInfo[draws.length];
            for (int i = 0; i < draws.length; i++) {
                if (draws[i] != null) {
                    infos[i] = staged.getExecuteInfo(draws[i]);
                }
            }
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()),
                            new Vector4f(1, 1, 1, 1));
            GpuTextureView atlas = LosLobosVfxTextures.atlas().getTextureView();
            GpuTextureView soft = LosLobosVfxTextures.softSheet().getTextureView();
            // Indexed like draws: both atlas groups use the atlas with nearest filtering, and the
            // soft group uses the soft sheet with linear filtering.
            GpuTextureView[] textures = {atlas, atlas, soft};
            GpuSampler[] samplers = {nearest(), nearest(), linear()};

            // Built or rebuilt before the encoder records any pass that writes them.
            ensureTargets(device, w, h);

            CommandEncoder encoder = device.createCommandEncoder();
            // Per-level blur step in UV units, horizontal and vertical.
            float radius = BLUR_RADIUS * (h / 720f);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(blurUniforms[l][0].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(radius / lw, 0, 0, 0).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                            .putVec4(0, radius / lh, 0, 0).get());
                }
                // The bloom vec4 is the strength followed by the three level weights.
                encoder.writeToBuffer(bloomUniform.slice(), Std140Builder.onStack(stack, UNIFORM_SIZE)
                        .putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
            }
            // Opaque quads straight into the main target.
            if (infos[0] != null) {
                // No clear is given, so the quads draw over the rendered scene and both test and
                // write its depth.
                RenderPassDescriptor base = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos VFX")
                        .withColorAttachment(colorView)
                        .withDepthAttachment(depthView)
                        .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
                try (RenderPass pass = encoder.createRenderPass(base)) {
                    draw(pass, SOLID, projection, transform, infos[0], textures[0], samplers[0]);
                }
            }
            // Additive quads into the add target, cleared to transparent black first.
            RenderPassDescriptor addPass = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos VFX add")
                    .withColorAttachment(addView, Optional.of(new Vector4f(0, 0, 0, 0)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Only groups 1 and 2 are additive; the solid group was already drawn.
            try (RenderPass pass = encoder.createRenderPass(addPass)) {
                for (int i = 1; i < draws.length; i++) {
                    if (infos[i] != null) {
                        draw(pass, ADD, projection, transform, infos[i], textures[i], samplers[i]);
                    }
                }
            }
            // Every group again into the cleared glow target as the bloom source.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos VFX glow")
                    .withColorAttachment(glowView, Optional.of(new Vector4f(0, 0, 0, 0)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            // Depth now includes the solid VFX quads, so glow fragments behind them are rejected.
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                if (infos[0] != null) {
                    draw(pass, GLOW_SOLID, projection, transform, infos[0], textures[0], samplers[0]);
                }
                for (int i = 1; i < draws.length; i++) {
                    if (infos[i] != null) {
                        draw(pass, GLOW_ADD, projection, transform, infos[i], textures[i], samplers[i]);
                    }
                }
            }
            // Downsample pyramid: each level is downsampled from the one above, then blurred
            // horizontally and vertically twice.
            for (int l = 0; l < LEVELS; l++) {
                // lv is an effectively final copy of l for the lambdas.
                int lv = l;
                // Level 0 reads the full-size glow target; each deeper level reads the finished
                // index-0 view of the level above.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
                        pass -> pass.bindTexture("InSampler", source, linear()));
                // Each round blurs index 0 horizontally into index 1 and then vertically back into
                // index 0. After two rounds the result is again in index 0, which the next level
                // and the composite read.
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
            // Copy the scene so the composite can sample it while writing the main target.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            // Composite scene, add target and bloom levels back onto the main target.
            screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
                // The scene copy and add target are full size and sampled nearest, the smaller
                // bloom levels linearly. The scene copy was taken after the solid pass, so it
                // holds the opaque VFX quads.
                pass.bindTexture("SceneSampler", sceneView, nearest());
                pass.bindTexture("AddSampler", addView, nearest());
                pass.bindTexture("Bloom0", levelView[0][0], linear());
                pass.bindTexture("Bloom1", levelView[1][0], linear());
                pass.bindTexture("Bloom2", levelView[2][0], linear());
                pass.setUniform("LosLobosBloom", bloomUniform);
            });
        } finally {
            // Released on every path, including a throw after the upload.
            staged.endFrame();
        }
    }

    private static void draw(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice projection,
                             GpuBufferSlice transform, StagedVertexBuffer.ExecuteInfo info,
                             GpuTextureView texture, GpuSampler sampler) {
        // Binds the pipeline, default and camera uniforms, the group's texture and the staged
        // vertex and index buffers, then issues one indexed draw for the whole group.
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("Projection", projection);
        pass.setUniform("DynamicTransforms", transform);
        pass.bindTexture("Sampler0", texture, sampler);
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /** Appends the group's quads to the staged buffer as one draw, or returns null when it is empty. */
    private static StagedVertexBuffer.Draw appendSpan(Group group) {
        if (group.count == 0) {
            return null;
        }
        // Each non-empty group becomes its own QUADS draw in the shared staged buffer, in the
        // order appendSpan is called.
        StagedVertexBuffer.Draw draw = staged.appendDraw(FORMAT, PrimitiveTopology.QUADS);
        write(staged.getVertexBuilder(draw), group);
        return draw;
    }

    private static void precompile(GpuDevice device) {
        // checked is set before compiling, so a failed pipeline is not retried; the exception
        // reaches afterLevelBatch and disables the batch.
        checked = true;
        for (RenderPipeline pipeline : List.of(SOLID, ADD, GLOW_SOLID, GLOW_ADD, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /**
     * Full-target pass with no depth attachment and no clear; it draws three vertices with no
     * vertex buffer bound, so the positions come from the vertex shader.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
                                   GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Los Lobos bloom " + label)
                .withColorAttachment(output)
                .withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(pipeline);
            inputs.accept(pass);
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Both samplers clamp to edge, so blur taps past the border repeat the edge texels.
     */
    private static GpuSampler linear() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearest() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static void ensureTargets(GpuDevice device, int w, int h) {
        // Reuses the targets while the glow texture is open and the size matches; in any other
        // case every target is rebuilt.
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        // Closing first frees the old textures and buffers and resets the stored size before the
        // new ones are made.
        closeTargets();
        width = w;
        height = h;
        // render attachment | texture binding
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Los Lobos glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        add = device.createTexture(() -> "BleachCraft Los Lobos add", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        addView = device.createTextureView(add);
        // Scene copy sampled by the composite (texture binding | copy destination).
        scene = device.createTexture(() -> "BleachCraft Los Lobos scene copy", 5,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        // Level sizes halve with a floor of 1: a 1920 by 1080 target gives 960 by 540, 480 by 270
        // and 240 by 135.
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Los Lobos bloom " + fl + (fk == 0 ? "a" : "b"),
                        usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                // Each level gets two one-vec4 uniform buffers, rewritten on every drawn frame.
                blurUniforms[l][k] = device.createBuffer(
                        () -> "BleachCraft Los Lobos blur", 136, UNIFORM_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Los Lobos bloom", 136, UNIFORM_SIZE);
    }

    /**
     * Closes views before their textures and nulls every reference, so a second call, or a call
     * with nothing built, does nothing; the zero size makes the next ensureTargets() rebuild.
     */
    private static void closeTargets() {
        for (GpuTextureView v : new GpuTextureView[]{ glowView, addView, sceneView }) {
            if (v != null && !v.isClosed()) {
                v.close();
            }
        }
        for (GpuTexture t : new GpuTexture[]{ glow, add, scene }) {
            if (t != null && !t.isClosed()) {
                t.close();
            }
        }
        glow = add = scene = null;
        glowView = addView = sceneView = null;
        for (int l = 0; l < LEVELS; l++) {
            for (int k = 0; k < 2; k++) {
                if (levelView[l][k] != null && !levelView[l][k].isClosed()) {
                    levelView[l][k].close();
                }
                if (level[l][k] != null && !level[l][k].isClosed()) {
                    level[l][k].close();
                }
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

    /**
     * On failure, frees all GPU state this batch holds: the targets, the staged buffer and the VFX
     * textures.
     */
    private static void close() {
        closeTargets();
        if (staged != null) {
            staged.close();
        }
        staged = null;
        LosLobosVfxTextures.close();
    }

    /**
     * Builds a quad pipeline for the VFX shader; define selects the shader variant, and depthWrite
     * is true only for SOLID.
     */
    private static RenderPipeline geometry(String name, String define, Optional<BlendFunction> blend,
                                           GpuFormat format, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/loslobos_vfx"))
                .withFragmentShader(id("core/loslobos_vfx"));
        if (define != null) {
            builder = builder.withShaderDefine(define);
        }
        // The matrix and sampler layouts match the Projection, DynamicTransforms and Sampler0
        // bindings that draw() sets.
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                // RGB only on the 8-bit main target, RGBA elsewhere.
                .withColorTargetState(new ColorTargetState(blend, format,
                        format == GpuFormat.RGBA8_UNORM ? 7 : 15))
                // Reverse-z depth test against the scene; only the solid pipeline writes depth.
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
                .withVertexBinding(0, FORMAT)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * Builds a full-screen pipeline with no depth state that writes all four channels of the given
     * format.
     */
    private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout,
                                         GpuFormat format) {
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
     * Resolves paths in the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
