package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * The client half of Explode's impact frame.
 *
 * <p>{@link #trigger} arms a short burst. While it is active, each frame after the level
 * has rendered the main color target is copied into a scratch texture, and a full-screen
 * pass samples that copy and draws the impact frame back over the target.
 *
 * <p>Any render-stage failure disables the effect for the session, {@code Hide Lightning
 * Flashes} suppresses it, and {@code /bcimpactframe} previews it.
 */
public final class ExplodeImpactFrameClient {
    private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
            .withSampler("SceneSampler")
            .withUniform("ImpactFrame", UniformType.UNIFORM_BUFFER)
            .build();

    private static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(id("pipeline/explode_impact_frame"))
            .withVertexShader(id("core/explode_impact_frame"))
            .withFragmentShader(id("core/explode_impact_frame"))
            .withBindGroupLayout(LAYOUT)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM,
                    7))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .build();

    /** Four vec4s as std140. */
    private static final int UNIFORM_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4().get();

    private static final int MODE_THRESHOLD = 1;
    private static final int MODE_INVERTED = 2;

    /** A burst behind the camera is still drawn (centred) when it is at most this far away. */
    private static final double BEHIND_GRACE = 3.0;

    private static boolean active;

    private static Vec3 position = Vec3.ZERO;
    private static float radius;
    /** World-space blast radius, projected to the shader's core radius. */
    private static float blast;
    private static int duration;
    private static int age;
    /** alternate flash mode: thresholded on even ticks, inverted on odd. */
    private static boolean alternate;
    /** Exact per-tick polarity bitmap, bit set = INVERTED that tick (ticks < 64). */
    private static long invertMask = -1L;
    /** Effect tint, 0xRRGGBB. */
    private static int tintRgb = 0xFFFFFF;
    /** Share of the tint blended in, 0..1. */
    private static float tintShare = 0f;
    /** Effect intensity, never below 0. */
    private static float intensity = 1f;
    /** Per-fire burst shape seed. */
    private static float burstSeed;
    /** Set on a render-stage failure; the effect stays off for the session after that. */
    private static boolean disabled;
    /**
     * Set after the first compile check, so precompilation runs only once.
     */
    private static boolean pipelineChecked;

    /** Same-size copy of the main color target, sampled by the pass. */
    private static GpuTexture scratch;
    private static GpuTextureView scratchView;
    private static GpuBuffer uniforms;

    private ExplodeImpactFrameClient() {
    }

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::afterLevel);
        NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onLogout);
        NeoForge.EVENT_BUS.addListener(ExplodeImpactFrameClient::onRegisterCommands);
    }

    /** Arm a burst at {@code worldPos} with the given {@code radius}, lasting
     *  {@code durationTicks} client ticks. */
    public static void trigger(Vec3 worldPos, float radius, int durationTicks) {
        trigger(worldPos, radius, durationTicks, false);
    }

    public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating) {
        // The default blast radius is a sixth of the range radius.
        trigger(worldPos, radius, durationTicks, alternating, radius / 6f);
    }

    public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating,
                               float blastRadius) {
        trigger(worldPos, radius, durationTicks, alternating, blastRadius, 1f);
    }

    public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating,
                               float blastRadius, float intensity) {
        // -1 means no mask, so polarity comes from the alternating flag.
        trigger(worldPos, radius, durationTicks, alternating, blastRadius, intensity, -1L);
    }

    public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating,
                               float blastRadius, float intensity, long invertMask) {
        trigger(worldPos, radius, durationTicks, alternating, blastRadius, intensity, invertMask,
                0xFFFFFF, 0f);
    }

    /**
     * Arm an impact at {@code worldPos} with the full knob set: {@code radius} (the burst is
     * skipped when the camera is farther away), {@code blastRadius} (projected to the shader's
     * core radius), {@code durationTicks} client ticks, the {@code invertMask} bitmap of
     * per-tick INVERTED polarity (bit N = tick N; -1 falls back to {@code alternating}), and
     * the {@code tintRgb} tint blended to {@code tintShare}.
     */
    public static void trigger(Vec3 worldPos, float radius, int durationTicks, boolean alternating,
                               float blastRadius, float intensity, long invertMask,
                               int tintRgb, float tintShare) {
        Minecraft minecraft = Minecraft.getInstance();
        // A burst with no level, a non-positive radius or duration, or after the effect was turned
        // off is dropped, and any burst already running keeps going.
        if (worldPos == null || minecraft == null || minecraft.level == null
                || minecraft.player == null || disabled || radius <= 0f || durationTicks <= 0) {
            return;
        }
        // Same flash-averse gate as the lightning flash
        if (minecraft.options.hideLightningFlash().get()) {
            return;
        }
        // Skip bursts farther from the camera than their radius
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        // The range check uses the camera at trigger time; draw then fades the burst by the camera
        // position each frame.
        if (camera.distanceTo(worldPos) > radius) {
            return;
        }
        // A new burst replaces any running one and starts it again at age 0.
        position = worldPos;
        ExplodeImpactFrameClient.radius = radius;
        // The blast radius has a floor of 0.1 so the projected core never falls to zero.
        blast = Math.max(0.1f, blastRadius);
        duration = durationTicks;
        age = 0;
        alternate = alternating;
        ExplodeImpactFrameClient.invertMask = invertMask;
        ExplodeImpactFrameClient.tintRgb = tintRgb;
        ExplodeImpactFrameClient.tintShare = Math.max(0f, Math.min(1f, tintShare));
        ExplodeImpactFrameClient.intensity = Math.max(0f, intensity);
        // Seed varies with the position and the game time
        burstSeed = 17f + (float)((position.x * 0.13 + position.z * 0.07
                + minecraft.level.getGameTime() * 0.731) % 13.0);
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level there is nothing to draw over; drop any pending burst
        if (minecraft.level == null || minecraft.player == null) {
            active = false;
            return;
        }
        // age advances per client tick, not per rendered frame. A paused game doesn't tick.
        if (!active || minecraft.isPaused()) {
            return;
        }
        age++;
        // The last tick drawn is age duration-1, so a burst shows for exactly durationTicks ticks.
        if (age >= duration) {
            active = false;
        }
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
        // The GPU objects are freed on logout; a later burst makes them again.
        closeTargets();
    }

    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        if (!active || disabled) {
            return;
        }
        // Any runtime or linkage failure while drawing turns the effect off for the rest of the
        // session and frees the GPU objects.
        try {
            draw(event.getLevelRenderState().cameraRenderState);
        } catch (RuntimeException | LinkageError failure) {
            disabled = true;
            active = false;
            closeTargets();
            BleachcraftMod.LOGGER.warn("Explode impact frame disabled for this session: {}",
                    failure.toString());
        }
    }

    private static void draw(CameraRenderState camera) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
        GpuTexture color = target.getColorTexture();
        GpuTextureView colorView = target.getColorTextureView();
        // A missing or other-format target skips this frame only; the effect stays armed.
        if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
            return; // the pipeline and scratch copy assume this format
        }
        GpuDevice device = RenderSystem.getDevice();

        // The pipeline is checked only once per session. If it fails, the effect stays off until
        // the next start.
        if (!pipelineChecked) {
            pipelineChecked = true;
            if (!device.precompilePipeline(PIPELINE).isValid()) {
                disabled = true;
                active = false;
                BleachcraftMod.LOGGER.warn("Explode impact frame shader did not compile; the effect is off.");
                return;
            }
        }

        // Camera-relative position of the burst
        Vec3 rel = position.subtract(camera.pos);
        double distance = rel.length();

        // Distance falloff: full strength within half the radius, nothing beyond it
        float strength = (float)Math.max(0.0, Math.min(1.0,
                (radius - distance) / (radius * 0.5)));
        if (strength <= 0f) {
            return;
        }

        Matrix4f viewProjection = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
        Vector4f clip = viewProjection.transform(
                new Vector4f((float)rel.x, (float)rel.y, (float)rel.z, 1f));
        // The 0.05 margin counts points almost on the camera plane as behind, so the divide by w
        // below never meets a value near zero.
        boolean inFront = clip.w > 0.05f;
        // Behind the camera the burst is still drawn if it is within BEHIND_GRACE; the core radius
        // then stays 0 and the centre stays in the middle of the screen.
        if (!inFront && distance > BEHIND_GRACE) {
            return;
        }

        int width = color.getWidth(0);
        int height = color.getHeight(0);
        float aspect = (float)width / Math.max(1, height);

        // Behind the camera the burst is centred on the screen
        float centreX = 0.5f;
        float centreY = 0.5f;
        // Screen-space blast radius: the world blast projected at the hit's depth,
        // 0.5 * proj[1][1] * blast / w, clamped
        float coreRadius = 0f;
        if (inFront) {
            // Maps NDC -1..1 to 0..1 screen coordinates.
            centreX = clip.x / clip.w * 0.5f + 0.5f;
            centreY = clip.y / clip.w * 0.5f + 0.5f;
            // The w floor of 0.5 keeps the core from growing without bound as the burst nears the
            // camera plane.
            coreRadius = 0.5f * camera.projectionMatrix.m11() * blast / Math.max(0.5f, clip.w);
            // The core radius is kept within 0.03 to 0.3 of the screen height.
            coreRadius = Math.max(0.03f, Math.min(0.3f, coreRadius));
        }
        // Exact per-tick bitmap when present (ticks < 64); the alternate flag otherwise
        boolean inverted = invertMask != -1L
                ? (age < 64 && ((invertMask >>> age) & 1L) == 1L)
                : (alternate ? (age % 2 == 1) : (age == 1));
        int mode = inverted ? MODE_INVERTED : MODE_THRESHOLD;
        float seed = burstSeed;
        // Linear 0->1 over the burst
        float progress = duration > 1 ? Math.min(1.0f, age / (float)(duration - 1)) : 1.0f;

        ensureTargets(device, width, height);
        CommandEncoder encoder = device.createCommandEncoder();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder builder = Std140Builder.onStack(stack, UNIFORM_SIZE);
            // The order of these four vec4s must match the ImpactFrame block in the shader;
            // UNIFORM_SIZE counts exactly four.
            builder.putVec4(centreX, centreY, aspect, inFront ? 1f : 0f);
            builder.putVec4(mode, strength, seed, coreRadius);
            builder.putVec4(progress, intensity, age, duration);
            // Splits 0xRRGGBB into 0..1 channels, e.g. 0xFF8000 gives 1, about 0.5, 0.
            builder.putVec4(((tintRgb >> 16) & 0xFF) / 255f, ((tintRgb >> 8) & 0xFF) / 255f,
                    (tintRgb & 0xFF) / 255f, tintShare);
            encoder.writeToBuffer(uniforms.slice(), builder.get());
        }
        // Copy the scene so the pass can sample it while drawing to the target
        encoder.copyTextureToTexture(color, scratch, 0, 0, 0, 0, 0, width, height);

        RenderPassDescriptor descriptor = RenderPassDescriptor.create(
                        () -> "BleachCraft Explode impact frame")
                .withColorAttachment(colorView)
                .withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(PIPELINE);
            pass.bindTexture("SceneSampler", scratchView,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setUniform("ImpactFrame", uniforms);
            // Three vertices and no vertex buffer: the vertex shader has to make the full-screen
            // triangle itself.
            pass.draw(3, 1, 0, 0);
        }
    }

    /** (Re)create the scratch target and uniform buffer on first use or a window resize. */
    private static void ensureTargets(GpuDevice device, int width, int height) {
        // When the size still matches, the texture is kept and only a missing uniform buffer is
        // made again; a resize rebuilds both.
        if (scratch != null && !scratch.isClosed()
                && scratch.getWidth(0) == width && scratch.getHeight(0) == height) {
            if (uniforms == null || uniforms.isClosed()) {
                uniforms = createUniforms(device);
            }
            return;
        }
        // Old objects are closed before new ones are made, so a resize leaves no texture in use.
        closeTargets();
        // usage 5: copy destination + texture binding
        scratch = device.createTexture(() -> "BleachCraft Explode impact frame scene",
                5,
                GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        scratchView = device.createTextureView(scratch);
        uniforms = createUniforms(device);
    }

    private static GpuBuffer createUniforms(GpuDevice device) {
        // usage 136: uniform + copy destination
        return device.createBuffer(() -> "BleachCraft Explode impact frame uniforms",
                136, UNIFORM_SIZE);
    }

    private static void closeTargets() {
        if (scratchView != null && !scratchView.isClosed()) {
            scratchView.close();
        }
        if (scratch != null && !scratch.isClosed()) {
            scratch.close();
        }
        if (uniforms != null && !uniforms.isClosed()) {
            uniforms.close();
        }
        // The fields are cleared so that ensureTargets builds everything again on the next draw.
        scratchView = null;
        scratch = null;
        uniforms = null;
    }

    private static void onRegisterCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("bcimpactframe")
                // Defaults: radius 24, 3 ticks
                .executes(context -> fire(context, 24f, 3))
                .then(Commands.argument("radius", FloatArgumentType.floatArg(1f, 256f))
                        .executes(context -> fire(context, FloatArgumentType.getFloat(context, "radius"), 3))
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 200))
                                .executes(context -> fire(context,
                                        FloatArgumentType.getFloat(context, "radius"),
                                        IntegerArgumentType.getInteger(context, "ticks"))))));
    }

    private static int fire(CommandContext<CommandSourceStack> context, float radius, int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return 0;
        }
        // Fire 6 blocks in front of the camera
        Camera camera = minecraft.gameRenderer.mainCamera();
        Vector3fc forward = camera.forwardVector();
        Vec3 at = camera.position().add(forward.x() * 6.0, forward.y() * 6.0, forward.z() * 6.0);
        trigger(at, radius, ticks);
        // This reads the state right after trigger: "skipped" also covers a burst that was dropped
        // for any other reason in trigger.
        final String state = disabled ? "disabled (see the log)"
                : active ? "fired" : "skipped (out of range or Hide Lightning Flashes)";
        context.getSource().sendSuccess(() -> Component.literal(
                "Explode impact frame " + state + ": radius " + radius
                        + ", " + ticks + " ticks"), false);
        // Returns 1 only when the burst was armed.
        return active ? 1 : 0;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
