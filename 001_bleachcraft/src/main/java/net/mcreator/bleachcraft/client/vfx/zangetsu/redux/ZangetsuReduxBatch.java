/*
 * Gathers the redux Getsuga's vertices for each frame and draws them as scene geometry plus bloom.
 * On each after-level event, afterLevel stores the camera position and right/up axes in static
 * fields, then calls ZangetsuReduxClient.build, which is expected to call room() and then vertex()
 * to fill two float arrays: puffs and effects. Those arrays go into a StagedVertexBuffer as two
 * quad draws. draw() renders them into the main target and into a cleared half-float glow target,
 * builds a three-level blurred mip chain from the glow, and composites it over a copy of the
 * scene. Any runtime or linkage failure disables the batch for the rest of the session.
 */
package net.mcreator.bleachcraft.client.vfx.zangetsu.redux;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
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
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * One world-stage batch for the redux Getsuga: geometry is drawn into the scene and a
 * glow target, which is then downsampled, blurred and composited back as bloom.
 */
public final class ZangetsuReduxBatch {

    /**
     * Sent to the composite shader as the first component of the bloom uniform.
     */
    static final float BLOOM_STRENGTH = 1.1F;
    /**
     * Base blur step in texels at 720 pixels of screen height. draw() scales it up on taller
     * screens and never scales it down.
     */
    static final float BLUR_RADIUS = 1.2F;

    /**
     * Material codes 1 to 12 fit in the low five bits, so DARK_BIT (value 32) never overlaps any
     * of them.
     */
    static final int BODY_SHEET = 1;
    static final int BODY_BAND = 2;
    static final int TRAIL = 3;
    static final int AURA = 4;
    static final int SCAR = 5;
    static final int FLAME = 6;
    static final int RING = 7;
    static final int WAKE = 8;
    static final int PILLAR = 9;
    static final int PILLAR_RING = 10;
    static final int PUFF = 11;
    static final int SPARK = 12;
    static final int DARK_BIT = 1 << 5;

    /**
     * Binds the clock uniform that drawGroup sets for every geometry pipeline.
     */
    private static final BindGroupLayout REDUX_LAYOUT = BindGroupLayout.builder()
            .withUniform("ZangetsuRedux", UniformType.UNIFORM_BUFFER)
            .build();
    private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
    /**
     * Pairs the input sampler with a per-level, per-direction step vector written each frame in
     * draw().
     */
    private static final BindGroupLayout BLUR = BindGroupLayout.builder()
            .withSampler("InSampler")
            .withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER)
            .build();
    /**
     * Takes the scene copy, the three blurred levels and the bloom parameter vector.
     */
    private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withSampler("Bloom0")
            .withSampler("Bloom1")
            .withSampler("Bloom2")
            .withUniform("ZangetsuReduxBloom", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Base draws for effects leave depth unwritten. The puff variant below writes depth, so
     * effects drawn after it in the same pass are tested against the puffs.
     */
    static final RenderPipeline BASE = geometry("zangetsu_redux_base", false, false);
    static final RenderPipeline BASE_PUFF = geometry("zangetsu_redux_base_puff", false, true);
    /**
     * Glow geometry uses the GLOW shader define and a half-float target, so values above 1 can
     * reach the bloom chain.
     */
    static final RenderPipeline GLOW = geometry("zangetsu_redux_glow", true, false);
    static final RenderPipeline DOWN = screen("zangetsu_redux_bloom_down", "explode_bloom_down",
            SCREEN_IN, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline BLUR_PASS = screen("zangetsu_redux_bloom_blur", "explode_bloom_blur",
            BLUR, GpuFormat.RGBA16_FLOAT);
    static final RenderPipeline COMPOSITE = screen("zangetsu_redux_bloom_composite",
            "zangetsu_redux_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

    /**
     * Size of one std140 vec4, which is 16 bytes. Every uniform buffer here holds exactly one
     * vec4.
     */
    private static final int VEC4_SIZE = new Std140SizeCalculator().putVec4().get();
    private static final int LEVELS = 3;
    /**
     * Floats per stored vertex: position (3), uv (2), packed colour (1), packed i0/i1 (1), packed
     * material/param (1), normal (3).
     */
    private static final int STRIDE = 11;
    /**
     * Hard vertex caps enforced by room(). Past these, room() refuses instead of growing.
     */
    static final int MAX_VERTICES = 262_144;
    static final int MAX_PUFF_VERTICES = 16_384;

    /**
     * Set by the first fail() and never cleared, so a failure lasts for the whole session.
     */
    private static boolean disabled;
    /**
     * Set before precompiling so that a failed compile is not retried every frame.
     */
    private static boolean checked;
    /**
     * Gets closeTargets while the effect is inactive and active() on every frame that draws.
     */
    private static final IdleTargetFree IDLE = new IdleTargetFree();
    private static StagedVertexBuffer staged;
    // Initial capacities; room() grows them up to the vertex limits.
    private static float[] effects = new float[16_384 * STRIDE];
    /**
     * Grows independently of effects. Its cap is MAX_PUFF_VERTICES.
     */
    private static float[] puffs = new float[1_024 * STRIDE];
    private static int effectCount;
    private static int puffCount;
    /**
     * Camera position for the current frame. vertex() subtracts it in double precision before
     * casting to float, so coordinates stay precise far from the world origin.
     */
    static double camX;
    static double camY;
    static double camZ;
    /**
     * Camera right and up axes in world space, computed in afterLevel before build runs so that
     * the builder can read them.
     */
    static float rightX;
    static float rightY;
    static float rightZ;
    static float upX;
    static float upY;
    static float upZ;

    /**
     * Size the current targets were created at. Zero means no targets exist, which forces
     * ensureTargets to recreate them.
     */
    private static int width;
    private static int height;
    private static GpuTexture glow;
    private static GpuTexture scene;
    private static GpuTextureView glowView;
    private static GpuTextureView sceneView;
    /**
     * Index [l][0] is the downsample result and final blurred output of level l. Index [l][1] is
     * the scratch target for the horizontal blur.
     */
    private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
    private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
    /**
     * Index [l][0] holds the horizontal step and [l][1] the vertical step for level l.
     */
    private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
    private static GpuBuffer bloomUniform;
    private static GpuBuffer timeUniform;

    private ZangetsuReduxBatch() {
    }

    static boolean enabled() {
        return !disabled;
    }

    /**
     * Only the first failure is acted on. The batch is disabled before resources are closed, so a
     * failure during close cannot recurse, and only the throwable's toString is logged.
     */
    static void fail(String what, Throwable failure) {
        if (disabled) {
            return;
        }
        disabled = true;
        close();
        BleachcraftMod.LOGGER.warn(
                "Zangetsu Getsuga redux disabled for this session ({}): {}", what, failure.toString());
    }

    /**
     * Checks for space but does not reserve it: vertex() advances the count, so callers must ask
     * for exactly the vertices they then write. Example: with 16,380 effect vertices already in a
     * 16,384-vertex array, asking for 8 more grows it to max(360,448, 180,268) = 360,448 floats. A
     * request that would pass MAX_VERTICES returns false and leaves the array unchanged.
     */
    static boolean room(boolean puff, int vertices) {
        int count = puff ? puffCount : effectCount;
        if (count + vertices > (puff ? MAX_PUFF_VERTICES : MAX_VERTICES)) {
            return false;
        }
        float[] buffer = puff ? puffs : effects;
        if ((count + vertices) * STRIDE <= buffer.length) {
            return true;
        }
        float[] grown = Arrays.copyOf(buffer,
                Math.max(buffer.length * 2, (count + vertices) * STRIDE));
        if (puff) {
            puffs = grown;
        } else {
            effects = grown;
        }
        return true;
    }

    /**
     * Does no bounds check, so room() must have returned true first. It writes one STRIDE-sized
     * slot, with non-float fields stored as raw int bits through intBitsToFloat.
     */
    static void vertex(boolean puff, double x, double y, double z, int rgb, double alpha,
            double u, double v, double i0, double i1, int material, int param,
            float nx, float ny, float nz) {
        float[] buffer = puff ? puffs : effects;
        int vertex = puff ? puffCount++ : effectCount++;
        int o = vertex * STRIDE;
        // Alpha is clamped to 0..1 and rounded to a byte. For example, 0.5 becomes round(127.5) =
        // 128, and that byte sits in the top eight bits above the 24-bit RGB.
        int al = (int) Math.round(Math.clamp(alpha, 0.0D, 1.0D) * 255.0D);
        buffer[o] = (float) (x - camX);
        buffer[o + 1] = (float) (y - camY);
        buffer[o + 2] = (float) (z - camZ);
        buffer[o + 3] = (float) u;
        buffer[o + 4] = (float) v;
        buffer[o + 5] = Float.intBitsToFloat(al << 24 | (rgb & 0x00FF_FFFF));
        // Two signed 16-bit values packed into the raw bits of one float slot.
        buffer[o + 6] = Float.intBitsToFloat(short16(i0) | (short16(i1) << 16));
        // Material and param keep only their low 16 bits each, so larger values wrap instead of
        // spilling into the other half.
        buffer[o + 7] = Float.intBitsToFloat((material & 0xFFFF) | ((param & 0xFFFF) << 16));
        buffer[o + 8] = nx;
        buffer[o + 9] = ny;
        buffer[o + 10] = nz;
    }

    /**
     * Clamps to ±32,767, rounds, and keeps the two's-complement low half. For example, -1.0
     * becomes 0xFFFF and 1.6 becomes 2.
     */
    private static int short16(double value) {
        return (int) Math.round(Math.clamp(value, -32_767.0D, 32_767.0D)) & 0xFFFF;
    }

    /**
     * Feeds slots into the entity vertex layout. Packed colour goes to colour, i0/i1 goes to the
     * overlay int, and material/param goes to the light int. floatToRawIntBits returns the exact
     * bits stored by intBitsToFloat.
     */
    private static int write(VertexConsumer out, float[] a, int count) {
        for (int i = 0; i < count; i++) {
            int o = i * STRIDE;
            out.addVertex(a[o], a[o + 1], a[o + 2],
                    Float.floatToRawIntBits(a[o + 5]),
                    a[o + 3], a[o + 4],
                    Float.floatToRawIntBits(a[o + 6]),
                    Float.floatToRawIntBits(a[o + 7]),
                    a[o + 8], a[o + 9], a[o + 10]);
        }
        return count;
    }

    /**
     * Counts are reset on entry as well as in the finally block, so that each early return starts
     * the next frame empty.
     */
    static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        puffCount = 0;
        effectCount = 0;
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
            // While inactive, the pipelines are still precompiled once, so a compile failure
            // disables the batch before the effect is ever shown.
            if (!ZangetsuReduxClient.active()) {
                if (!checked) {
                    precompile(RenderSystem.getDevice());
                }
                IDLE.idle(ZangetsuReduxBatch::closeTargets);
                return;
            }
            IDLE.active();

            CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
            Vec3 cam = camera.pos;
            camX = cam.x;
            camY = cam.y;
            camZ = cam.z;
            Vector3f right = camera.orientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            Vector3f up = camera.orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
            rightX = right.x;
            rightY = right.y;
            rightZ = right.z;
            upX = up.x;
            upY = up.y;
            upZ = up.z;

            float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double now = minecraft.level.getGameTime() + partial;
            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            GpuTexture color = target.getColorTexture();
            GpuTextureView colorView = target.getColorTextureView();
            GpuTextureView depthView = target.getDepthTextureView();
            // Requires an 8-bit RGBA main target because the composite pipeline and the scene copy
            // both use that format.
            if (color == null || colorView == null || depthView == null
                    || color.getFormat() != GpuFormat.RGBA8_UNORM) {
                return;
            }
            GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
            if (projection == null) {
                return;
            }
            GpuDevice device = RenderSystem.getDevice();
            // precompile throws IllegalStateException on a bad pipeline, and the catch below turns
            // that into fail().
            if (!checked) {
                precompile(device);
            }
            if (staged == null) {
                staged = new StagedVertexBuffer(() -> "BleachCraft Zangetsu redux", 65536);
            }

            StagedVertexBuffer.Draw puffDraw = null;
            StagedVertexBuffer.Draw effectDraw = null;
            // Building happens inside the bridge scope. The puff draw is appended before the
            // effect draw, and draw() relies on that order for depth.
            try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
                ZangetsuReduxClient.build(minecraft.level, now, partial);
                if (puffCount > 0) {
                    puffDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
                    write(staged.getVertexBuilder(puffDraw), puffs, puffCount);
                }
                if (effectCount > 0) {
                    effectDraw = staged.appendDraw(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
                    write(staged.getVertexBuilder(effectDraw), effects, effectCount);
                }
            }
            if (puffDraw == null && effectDraw == null) {
                return;
            }
            draw(event, now, device, color, colorView, depthView, projection, puffDraw, effectDraw);
        } catch (RuntimeException | LinkageError failure) {
            fail("draw", failure);
        } finally {
            puffCount = 0;
            effectCount = 0;
        }
    }

    /**
     * Uploads staged vertices and always calls endFrame, even on an early return or exception. It
     * then runs the base pass, glow pass, downsample and blur chain, and composite, in that order.
     */
    private static void draw(RenderLevelStageEvent.AfterLevel event, double now, GpuDevice device,
            GpuTexture color, GpuTextureView colorView, GpuTextureView depthView,
            GpuBufferSlice projection, StagedVertexBuffer.Draw puffDraw,
            StagedVertexBuffer.Draw effectDraw) {
        int w = color.getWidth(0);
        int h = color.getHeight(0);
        staged.upload();
        try {
            StagedVertexBuffer.ExecuteInfo puffInfo = puffDraw == null ? null : staged.getExecuteInfo(puffDraw);
            StagedVertexBuffer.ExecuteInfo effectInfo = effectDraw == null ? null : staged.getExecuteInfo(effectDraw);
            if (puffInfo == null && effectInfo == null) {
                return;
            }
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(new Matrix4f(event.getModelViewMatrix()));

            ensureTargets(device, w, h);
            CommandEncoder encoder = device.createCommandEncoder();
            // Example: at 1080 pixels high, radius = 1.2 × 1.5 = 1.8. On a 1920-wide screen, level
            // 0 is 960 wide, so its horizontal step is 1.8 / 960 = 0.001875 in UV units.
            float radius = BLUR_RADIUS * Math.max(1.0F, h / 720.0F);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                for (int l = 0; l < LEVELS; l++) {
                    int lw = levelView[l][0].getWidth(0);
                    int lh = levelView[l][0].getHeight(0);
                    encoder.writeToBuffer(blurUniforms[l][0].slice(),
                            Std140Builder.onStack(stack, VEC4_SIZE)
                                    .putVec4(radius / lw, 0.0F, 0.0F, 0.0F).get());
                    encoder.writeToBuffer(blurUniforms[l][1].slice(),
                            Std140Builder.onStack(stack, VEC4_SIZE)
                                    .putVec4(0.0F, radius / lh, 0.0F, 0.0F).get());
                }
                encoder.writeToBuffer(bloomUniform.slice(),
                        Std140Builder.onStack(stack, VEC4_SIZE)
                                .putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1.0F).get());
                // Converts ticks to seconds at 20 ticks per second and wraps every hour to keep
                // float precision. For example, 72,020 ticks gives 3,601 seconds, which wraps to
                // 1.0.
                float seconds = (float) ((now / 20.0D) % 3600.0D);
                encoder.writeToBuffer(timeUniform.slice(),
                        Std140Builder.onStack(stack, VEC4_SIZE)
                                .putVec4(seconds, 0.0F, 0.0F, 0.0F).get());
            }

            // Has no clear, so geometry blends over the existing scene and is depth-tested against
            // the world depth.
            RenderPassDescriptor base = RenderPassDescriptor.create(
                            () -> "BleachCraft Zangetsu redux base")
                    .withColorAttachment(colorView)
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(base)) {
                // Puffs come first so the depth they write can hide effects behind them in the
                // next call.
                drawGroup(pass, BASE_PUFF, transform, projection, puffInfo);
                drawGroup(pass, BASE, transform, projection, effectInfo);
            }

            // Clears to transparent black, then reuses the scene depth, so glow is hidden behind
            // world geometry and behind puffs written in the base pass.
            RenderPassDescriptor glowPass = RenderPassDescriptor.create(
                            () -> "BleachCraft Zangetsu redux glow")
                    .withColorAttachment(glowView,
                            Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
                    .withDepthAttachment(depthView)
                    .withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
            try (RenderPass pass = encoder.createRenderPass(glowPass)) {
                drawGroup(pass, GLOW, transform, projection, puffInfo);
                drawGroup(pass, GLOW, transform, projection, effectInfo);
            }

            for (int l = 0; l < LEVELS; l++) {
                // A final copy of l for the lambdas below, which cannot capture the loop variable.
                int lv = l;
                // Each level after the first downsamples the blurred result of the previous level,
                // so blur widens with every level.
                GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
                screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
                        inputPass -> inputPass.bindTexture("InSampler", source, linear()));
                // Runs two horizontal-then-vertical rounds, ping-ponging through [l][1]. The final
                // result always ends up back in [l][0], which the next level and the composite
                // read.
                for (int k = 0; k < 2; k++) {
                    screenPass(encoder, PassLabels.BLUR_H[l], BLUR_PASS, levelView[l][1],
                            inputPass -> {
                                inputPass.bindTexture("InSampler", levelView[lv][0], linear());
                                inputPass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
                            });
                    screenPass(encoder, PassLabels.BLUR_V[l], BLUR_PASS, levelView[l][0],
                            inputPass -> {
                                inputPass.bindTexture("InSampler", levelView[lv][1], linear());
                                inputPass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
                            });
                }
            }

            // The composite writes into colorView, so it samples a copy of the scene instead of
            // reading its own output target.
            encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
            screenPass(encoder, "composite", COMPOSITE, colorView, inputPass -> {
                // The scene copy is the same size as the output, so nearest sampling reads exact
                // texels. Bloom levels are smaller and use linear sampling to upscale.
                inputPass.bindTexture("SceneSampler", sceneView, nearest());
                inputPass.bindTexture("Bloom0", levelView[0][0], linear());
                inputPass.bindTexture("Bloom1", levelView[1][0], linear());
                inputPass.bindTexture("Bloom2", levelView[2][0], linear());
                inputPass.setUniform("ZangetsuReduxBloom", bloomUniform);
            });
        } finally {
            staged.endFrame();
        }
    }

    /**
     * Skips groups that produced no vertices. Otherwise it binds transform, projection, the clock
     * uniform and the staged buffers, then issues one indexed draw.
     */
    private static void drawGroup(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
            GpuBufferSlice projection, StagedVertexBuffer.ExecuteInfo info) {
        if (info == null) {
            return;
        }
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        pass.setUniform("DynamicTransforms", transform);
        pass.setUniform("Projection", projection);
        pass.setUniform("ZangetsuRedux", timeUniform);
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }

    /**
     * Compiles all six pipelines and throws on the first one that fails.
     */
    private static void precompile(GpuDevice device) {
        checked = true;
        for (RenderPipeline pipeline : List.of(BASE, BASE_PUFF, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
            if (!device.precompilePipeline(pipeline).isValid()) {
                throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
            }
        }
    }

    /**
     * Draws three vertices with no vertex buffer, so the screen vertex shader is expected to
     * generate a full-screen triangle. The render area matches the output's own size, so it works
     * the same at every blur level.
     */
    private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
            GpuTextureView output, Consumer<RenderPass> inputs) {
        RenderPassDescriptor descriptor = RenderPassDescriptor.create(
                        () -> "BleachCraft Zangetsu redux bloom " + label)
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

    /**
     * Recreates everything only when glow is missing, closed, or the screen size has changed.
     * Level sizes halve with a floor of 1: for example, 1920×1080 gives 960×540, 480×270 and
     * 240×135.
     */
    private static void ensureTargets(GpuDevice device, int w, int h) {
        if (glow != null && !glow.isClosed() && width == w && height == h) {
            return;
        }
        closeTargets();
        width = w;
        height = h;
        int usage = 12;
        glow = device.createTexture(() -> "BleachCraft Zangetsu redux glow", usage,
                GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
        glowView = device.createTextureView(glow);
        scene = device.createTexture(() -> "BleachCraft Zangetsu redux scene copy",
                5,
                GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        sceneView = device.createTextureView(scene);
        int lw = w;
        int lh = h;
        for (int l = 0; l < LEVELS; l++) {
            lw = Math.max(1, lw / 2);
            lh = Math.max(1, lh / 2);
            for (int k = 0; k < 2; k++) {
                int fl = l;
                int fk = k;
                level[l][k] = device.createTexture(() -> "BleachCraft Zangetsu redux bloom "
                        + fl + (fk == 0 ? "a" : "b"), usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
                levelView[l][k] = device.createTextureView(level[l][k]);
                blurUniforms[l][k] = device.createBuffer(
                        () -> "BleachCraft Zangetsu redux blur", 136, VEC4_SIZE);
            }
        }
        bloomUniform = device.createBuffer(() -> "BleachCraft Zangetsu redux bloom", 136, VEC4_SIZE);
        timeUniform = device.createBuffer(() -> "BleachCraft Zangetsu redux clock", 136, VEC4_SIZE);
    }

    /**
     * Views are closed before their textures, and every handle is then cleared to null. Width and
     * height go back to zero so the next ensureTargets call rebuilds.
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
        if (timeUniform != null && !timeUniform.isClosed()) {
            timeUniform.close();
        }
        timeUniform = null;
        bloomUniform = null;
        width = 0;
        height = 0;
    }

    /**
     * Swallows runtime errors so fail() can still log. The staging buffer is set to null even if
     * closing it throws.
     */
    private static void close() {
        try {
            closeTargets();
            if (staged != null) {
                staged.close();
            }
        } catch (RuntimeException ignored) {
        }
        staged = null;
    }

    /**
     * The null and closed checks make repeated closes harmless, which closeTargets relies on after
     * partial creation or earlier release.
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
     * Both geometry variants share one shader. The glow flag switches the shader define, the
     * target format and the write mask (15 for glow, 7 for the main target). Depth uses a
     * greater-or-equal test, and depth is written only for puffs.
     */
    private static RenderPipeline geometry(String name, boolean glowPass, boolean depthWrite) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id("core/zangetsu_redux"))
                .withFragmentShader(id("core/zangetsu_redux"));
        if (glowPass) {
            builder = builder.withShaderDefine("GLOW");
        }
        return builder
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(REDUX_LAYOUT)
                .withColorTargetState(glowPass
                        ? new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15)
                        : new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL,
                        depthWrite))
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .build();
    }

    /**
     * All screen passes share one vertex shader and draw triangles. Only the fragment shader,
     * bindings and output format differ.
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
     * Every pipeline and shader location here is placed under the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
