/*
 * Redirects Reiatsu drawing into private offscreen layers while an Iris shader pack is active on
 * the OpenGL backend, then blends those layers onto the main image at the end of the scene. Each
 * world or first-person context gets its own colour, normalized-depth and raster-depth textures,
 * created lazily and resized in mapOutputColor. During a frame the caller runs beginScene, then
 * opaqueDepthReady, then draws inside open scopes that save and restore framebuffer, viewport,
 * scissor and Iris immediate-mode flags, and finally runs finishScene. A frame-flip listener
 * resets the layers' per-frame flags and writes a JSON report every 60 frames when one is
 * requested. Toggling the active state or resizing the window drops every GPU resource so it is
 * rebuilt on next use.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.gl.blending.BlendModeStorage;
import net.irisshaders.iris.gl.blending.DepthColorStorage;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuPassProfiler;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.WindowResizeEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * Renders Reiatsu through one scoped forward path into private mod-owned layers.
 */
public final class IrisReiatsuBridge implements ReiatsuRenderBridge.Provider {
    /**
     * Read by the static light-volume accessors below, which return neutral defaults while this is
     * null.
     */
    public static IrisReiatsuBridge instance;

    /**
     * The sampler names here must match the names bound in finishScene: Layer, LayerDepth and
     * SceneDepth.
     */
    private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
            .withSampler("Layer").withSampler("LayerDepth").withSampler("SceneDepth").build();
    /**
     * Both composite variants are built once; finishScene picks one per draw from reverseDepth.
     */
    private static final RenderPipeline COMPOSITE =
            compositePipeline(false);
    private static final RenderPipeline COMPOSITE_REVERSE =
            compositePipeline(true);

    /**
     * The two variants differ only in their location and the BC_REVERSE_Z shader define.
     */
    private static RenderPipeline compositePipeline(boolean reverseDepth) {
        RenderPipeline.Builder builder = RenderPipeline.builder().withLocation(id(reverseDepth
                        ? "pipeline/composite_reverse"
                        : "pipeline/composite"))
                .withVertexShader(id("core/screen")).withFragmentShader(id("core/composite"))
                .withBindGroupLayout(LAYOUT)
                .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
                        GpuFormat.RGBA8_UNORM, 7))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false);
        if (reverseDepth) {
            builder.withShaderDefine("BC_REVERSE_Z");
        }
        return builder.build();
    }

    /**
     * Selects the composite pipeline and is passed to the lighting pass; when true, forwardDepth
     * reports false.
     */
    private final boolean reverseDepth;

    /**
     * Holds one context's offscreen surfaces; used is set once the layer has been cleared this
     * frame and stays set until the layer is composited or the frame flips.
     */
    private static final class Layer implements AutoCloseable {
        private GpuTexture texture;
        private GpuTextureView view;
        private GpuTexture depth;
        private GpuTextureView depthView;
        private GpuTexture rasterDepth;
        private GpuTextureView rasterDepthView;
        private boolean used;

        /**
         * Views are closed before their textures, and every field is nulled so mapOutputColor sees
         * a null view and reallocates; calling this twice does nothing more.
         */
        @Override public void close() {
            if (view != null) view.close();
            if (texture != null) texture.close();
            if (depthView != null) depthView.close();
            if (depth != null) depth.close();
            if (rasterDepthView != null) rasterDepthView.close();
            if (rasterDepth != null) rasterDepth.close();
            rasterDepth = null; rasterDepthView = null;
            depth = null; depthView = null; view = null; texture = null; used = false;
        }
    }

    /**
     * Keyed by render context; entries appear on first mapOutputColor for a context, but
     * finishScene composites only WORLD and FIRST_PERSON.
     */
    private final EnumMap<ReiatsuRenderContext, Layer> layers = new EnumMap<>(ReiatsuRenderContext.class);
    private final ColoredLightVolume lights = new ColoredLightVolume();
    /**
     * Context of the innermost open scope, or null outside any scope; each scope restores the
     * previous value on close, so nested scopes unwind correctly.
     */
    private ReiatsuRenderContext context;
    /**
     * The view is recreated only when Iris hands back a different texture object, and it is closed
     * in invalidate.
     */
    private GpuTexture opaqueDepthTexture;
    private GpuTextureView opaqueDepthView;
    /**
     * True only between opaqueDepthReady and the next beginScene or invalidate, so a stale depth
     * from an earlier scene is never sampled.
     */
    private boolean opaqueDepthReady;
    /**
     * Counts frame flips and doubles as the stamp that keys the cached water state.
     */
    private long frames;
    private long sceneComposites;
    private long scopes;
    private long guiScopes;
    private long shadowSkips;
    private long allocations;
    private long materialLightingFrames;
    private long lockedBlendScopes;
    private long lockedDepthScopes;
    private boolean previousActive;
    private boolean capturedDiagnostic;
    /**
     * Starts at -1 so the first waterState call in any frame computes a fresh value.
     */
    private long waterStateFrame = -1L;
    private ReiatsuRenderBridge.WaterState waterState = ReiatsuRenderBridge.WaterState.NONE;

    public IrisReiatsuBridge(boolean reverseDepth) {
        this.reverseDepth = reverseDepth;
    }

    /**
     * Pipelines go on the mod bus for registration; the frame-flip and resize listeners go on the
     * global NeoForge bus.
     */
    public void register(IEventBus modEventBus) {
        modEventBus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(COMPOSITE);
            event.registerPipeline(COMPOSITE_REVERSE);
            event.registerPipeline(ColoredLightVolume.PIPELINE);
            event.registerPipeline(ColoredLightVolume.PIPELINE_REVERSE);
        });
        NeoForge.EVENT_BUS.addListener((FlipFrameEvent event) -> {
            frames++;
            boolean current = active();
            // A change of pack state invalidates every resource, because layers and depth views
            // built for one state must not survive into the other.
            if (current != previousActive) {
                invalidate();
                previousActive = current;
                LogUtils.getLogger().info("BleachCraft Iris bridge: active={}, pack={}",
                        current, Iris.getCurrentPackName());
            }
            // Clearing used here makes the first mapOutputColor of the next frame wipe each layer
            // before drawing into it.
            layers.values().forEach(layer -> layer.used = false);
            lights.endFrame();
            // The report is written on frames 60, 120, 180 and so on, and only when the report
            // property names a file.
            if (frames % 60L == 0L) {
                writeReport();
            }
        });
        // Invalidating on resize also drops the opaque depth view, which the size check in
        // mapOutputColor would not reach.
        NeoForge.EVENT_BUS.addListener((WindowResizeEvent event) -> invalidate());
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft_shader_compatibility", path);
    }

    /**
     * Requires both an active shader pack and the OpenGL device backend.
     */
    public boolean active() {
        // Only the OpenGL backend is supported.
        return IrisApi.getInstance().isShaderPackInUse()
                && "OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName());
    }

    /**
     * Drawing is suppressed only during an Iris shadow pass while the bridge is active; each
     * suppressed call is counted.
     */
    @Override public boolean shouldRender() {
        boolean skip = active() && IrisApi.getInstance().isRenderingShadowPass();
        if (skip) shadowSkips++;
        return !skip;
    }

    /**
     * Uses Iris's quick pack check rather than active(), so this also applies on backends other
     * than OpenGL; the returned scope puts back both saved Iris flags and must be closed in
     * reverse order of opening.
     */
    @Override public ReiatsuRenderBridge.Scope openGeometry() {
        if (!Iris.isPackInUseQuick()) return ReiatsuRenderBridge.Scope.NONE;
        boolean previous = ImmediateState.skipExtension.get();
        boolean renderingLevel = ImmediateState.isRenderingLevel;
        ImmediateState.isRenderingLevel = false;
        ImmediateState.skipExtension.set(true);
        return () -> {
            ImmediateState.skipExtension.set(previous);
            ImmediateState.isRenderingLevel = renderingLevel;
        };
    }

    /**
     * Captures GL bindings, viewport, scissor and Iris flags when opened and restores them on
     * close; locked blend or depth-colour state is only counted and does not change the behaviour.
     */
    @Override public ReiatsuRenderBridge.Scope open(ReiatsuRenderContext next) {
        if (!active()) return ReiatsuRenderBridge.Scope.NONE;
        if (BlendModeStorage.isBlendLocked()) lockedBlendScopes++;
        if (DepthColorStorage.isDepthColorLocked()) lockedDepthScopes++;
        boolean bypass = ImmediateState.bypass;
        boolean multiply = ImmediateState.safeToMultiply;
        int previousRead = GlStateManager.getFrameBuffer(GL30.GL_READ_FRAMEBUFFER);
        int previousDraw = GlStateManager.getFrameBuffer(GL30.GL_DRAW_FRAMEBUFFER);
        // Each array receives x, y, width and height as read straight from GL.
        int[] viewport = new int[4];
        int[] scissor = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        ReiatsuRenderContext prior = context;
        // The Iris immediate-mode flags are overridden only for the lifetime of the scope.
        ImmediateState.bypass = true;
        ImmediateState.safeToMultiply = false;
        context = next;
        scopes++;
        if (next == ReiatsuRenderContext.GUI) guiScopes++;
        return () -> {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GlStateManager._scissorBox(scissor[0], scissor[1], scissor[2], scissor[3]);
            if (scissorEnabled) GlStateManager._enableScissorTest();
            else GlStateManager._disableScissorTest();
            context = prior;
            ImmediateState.bypass = bypass;
            ImmediateState.safeToMultiply = multiply;
        };
    }

    /**
     * Run before drawing each scene: it resets the opaque-depth flag and, while active, refreshes
     * the underwater environment and the light volume.
     */
    public void beginScene() {
        opaqueDepthReady = false;
        if (active()) {
            UnderwaterEnvironment.update();
            lights.update();
            // Counts frames where a pack handles material lighting itself and the light field is
            // enabled.
            if (PackMaterialLighting.handlesCurrentPack() && lights.enabled()) {
                materialLightingFrames++;
            }
        }
    }

    /**
     * Returns 0 while no bridge instance exists.
     */
    public static int lightTextureId() {
        return instance == null ? 0 : instance.lights.textureId();
    }

    public static int previousLightTextureId() {
        return instance == null ? 0 : instance.lights.previousTextureId();
    }

    public static org.joml.Vector3f lightVolumeOrigin() {
        return instance == null ? new org.joml.Vector3f() : instance.lights.cameraInVolume();
    }

    /**
     * Defaults to 1.0 without an instance.
     */
    public static float lightVolumeBlend() {
        return instance == null ? 1.0F : instance.lights.blend();
    }

    public static org.joml.Vector3f previousLightVolumeOffset() {
        return instance == null ? new org.joml.Vector3f() : instance.lights.previousOffset();
    }

    /**
     * Also requires the bridge to be active, not merely instantiated.
     */
    public static boolean lightVolumeEnabled() {
        return instance != null && instance.active() && instance.lights.enabled();
    }

    /**
     * Skipped during shadow passes, so the shadow-pass depth never replaces the scene's
     * pre-translucent depth.
     */
    public void opaqueDepthReady(RenderTargets targets) {
        if (!active() || IrisApi.getInstance().isRenderingShadowPass()) return;
        GpuTexture texture = targets.getDepthTextureNoTranslucents();
        if (texture != opaqueDepthTexture) {
            if (opaqueDepthView != null) opaqueDepthView.close();
            opaqueDepthTexture = texture;
            opaqueDepthView = RenderSystem.getDevice().createTextureView(texture);
        }
        opaqueDepthReady = true;
    }

    /**
     * Substitutes the opaque depth only for offscreen contexts, and only after opaqueDepthReady in
     * the current scene; otherwise the caller's own depth is returned.
     */
    @Override public GpuTextureView sceneDepth(GpuTextureView nativeDepth) {
        return offscreenSurface() && opaqueDepthReady && opaqueDepthView != null ? opaqueDepthView : nativeDepth;
    }

    @Override public boolean forwardDepth() { return active() && !reverseDepth; }

    /**
     * Returns NONE when inactive or disabled, or when the surface offset is not above the bottom
     * offset, for example surface 2 and bottom 3. Otherwise it builds the value once per frame: a
     * copy of the captured gbuffer model-view is inverted so the captured matrix is left
     * unchanged.
     */
    @Override public ReiatsuRenderBridge.WaterState waterState() {
        if (!active() || !UnderwaterEnvironment.enabled() || UnderwaterEnvironment.surfaceOffset() <= UnderwaterEnvironment.bottomOffset()) {
            return ReiatsuRenderBridge.WaterState.NONE;
        }
        if (waterStateFrame != frames) {
            waterStateFrame = frames;
            waterState = new ReiatsuRenderBridge.WaterState(new Matrix4f(CapturedRenderingState.INSTANCE.getGbufferModelView()).invert(),
                    UnderwaterEnvironment.surfaceOffset(), UnderwaterEnvironment.bottomOffset(), true);
        }
        return waterState;
    }

    /**
     * True inside a non-GUI scope while active; GUI drawing always stays on the native target.
     */
    public boolean offscreenSurface() { return active() && context != null && context != ReiatsuRenderContext.GUI; }

    /**
     * Returns null until mapOutputColor has created a layer for the current context.
     */
    public GpuTextureView surfaceDepthTarget() {
        Layer layer = offscreenSurface() ? layers.get(context) : null;
        return layer == null ? null : layer.depthView;
    }

    /**
     * Falls back to the given occlusion depth when no layer exists yet.
     */
    public GpuTextureView rasterDepth(GpuTextureView occlusionDepth) {
        // Offscreen layers rasterize against their own private depth buffer.
        Layer layer = offscreenSurface() ? layers.get(context) : null;
        return layer == null ? occlusionDepth : layer.rasterDepthView;
    }

    /**
     * Sizes the layer to match the native output and returns the layer's colour view instead of
     * that output. For example, a resize from 1920x1080 to 1280x720 makes all three textures be
     * recreated at the new size.
     */
    @Override public GpuTextureView mapOutputColor(GpuTextureView nativeOutput) {
        if (!active() || context == null || context == ReiatsuRenderContext.GUI) return nativeOutput;
        Layer layer = layers.computeIfAbsent(context, ignored -> new Layer());
        if (layer.view == null || layer.view.getWidth(0) != nativeOutput.getWidth(0)
                || layer.view.getHeight(0) != nativeOutput.getHeight(0)) {
            // Closing first releases the old textures and resets used to false, so the new
            // textures are cleared below.
            layer.close();
            layer.texture = RenderSystem.getDevice().createTexture("BleachCraft Iris " + context,
                    15,
                    GpuFormat.RGBA8_UNORM, nativeOutput.getWidth(0), nativeOutput.getHeight(0), 1, 1);
            layer.view = RenderSystem.getDevice().createTextureView(layer.texture);
            layer.depth = RenderSystem.getDevice().createTexture("BleachCraft Iris normalized surface depth " + context,
                    13,
                    GpuFormat.R32_FLOAT, nativeOutput.getWidth(0), nativeOutput.getHeight(0), 1, 1);
            layer.depthView = RenderSystem.getDevice().createTextureView(layer.depth);
            layer.rasterDepth = RenderSystem.getDevice().createTexture("BleachCraft Iris private raster depth " + context,
                    13,
                    GpuFormat.D32_FLOAT, nativeOutput.getWidth(0), nativeOutput.getHeight(0), 1, 1);
            layer.rasterDepthView = RenderSystem.getDevice().createTextureView(layer.rasterDepth);
            // Counts each time a layer's textures are (re)created, shown in the report as
            // targetAllocations.
            allocations++;
        }
        // The first request of a frame clears colour to transparent black and both depths to zero;
        // later requests in the same frame keep drawing on top.
        if (!layer.used) {
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(layer.texture,
                    new Vector4f(0.0F, 0.0F, 0.0F, 0.0F));
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(layer.depth,
                    new Vector4f(0.0F, 0.0F, 0.0F, 0.0F));
            // The raster depth is cleared to 0.0 whatever reverseDepth holds.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(layer.rasterDepth, 0.0D);
            layer.used = true;
        }
        return layer.view;
    }

    /**
     * Skipped in shadow passes. Opening a WORLD scope restores GL state afterwards and makes
     * offscreenSurface true, so sceneDepth can return the opaque depth for the composite.
     */
    public void finishScene(RenderTargets targets) {
        if (!active() || IrisApi.getInstance().isRenderingShadowPass()) return;
        ReiatsuShaderClient.compositeWorld();
        try (ReiatsuPassProfiler.Scope timing = ReiatsuPassProfiler.begin("iris_composite");
             ReiatsuRenderBridge.Scope ignored = open(ReiatsuRenderContext.WORLD)) {
        GpuTextureView output = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView();
        // A diagnostic capture needs the system property, must not have run before, needs more
        // than 60 composites so far, and needs at least one layer waiting to be composited.
        boolean diagnostic = Boolean.getBoolean("bleachcraft.irisBridgeCapture") && !capturedDiagnostic
                && sceneComposites > 60L && layers.values().stream().anyMatch(layer -> layer.used);
        if (diagnostic) dump("scene_before", output);
        // Packs with their own material lighting already sample the light field;
        // only the others get the late screen-space lighting pass.
        if (!PackMaterialLighting.handlesCurrentPack()) lights.draw(output, targets, reverseDepth);
        if (diagnostic) dump("scene_lit", output);
        // World is blended before first person, so first-person Reiatsu ends up over world
        // Reiatsu.
        for (ReiatsuRenderContext key : List.of(ReiatsuRenderContext.WORLD, ReiatsuRenderContext.FIRST_PERSON)) {
            Layer layer = layers.get(key);
            if (layer == null || !layer.used) continue;
            if (diagnostic) dump("layer_" + key.name().toLowerCase(Locale.ROOT), layer.view);
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "BleachCraft Iris final Reiatsu " + key, output, Optional.empty())) {
                pass.setPipeline(reverseDepth ? COMPOSITE_REVERSE : COMPOSITE);
                pass.bindTexture("Layer", layer.view, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.bindTexture("LayerDepth", layer.depthView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                pass.bindTexture("SceneDepth", sceneDepth(Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView()), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
                // Draws one triangle of three vertices per layer, sampling each texture with
                // nearest filtering and clamp-to-edge.
                pass.draw(3, 1, 0, 0);
            }
            sceneComposites++;
            // Clearing used stops a second finishScene in the same frame from compositing the
            // layer again.
            layer.used = false;
        }
        // The glass display overlay is drawn after both Reiatsu layers.
        GlassDisplayCompatibility.drawOverFinalImage();
        // Setting the flag makes the capture run once per bridge lifetime.
        if (diagnostic) { dump("scene_after", output); capturedDiagnostic = true; }
        }
    }

    /**
     * Writes diagnostic_<name>.png next to the report file; with direct state access it also
     * writes a raw_ copy read straight from the GL texture. A failure of the raw read throws,
     * while a screenshot failure is only logged.
     */
    private void dump(String name, GpuTextureView view) {
        String report = System.getProperty("bleachcraft.irisBridgeReport", "");
        if (report.isEmpty()) return;
        Path destination = Path.of(report).toAbsolutePath().getParent().resolve("diagnostic_" + name + ".png");
        // Read the texture directly as well, when direct state access is available.
        if (view.texture() instanceof GlTexture texture && GL.getCapabilities().GL_ARB_direct_state_access) {
            try (NativeImage raw = new NativeImage(view.getWidth(0), view.getHeight(0), false)) {
                GL45.glGetTextureImage(texture.glId(), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, raw.getPixelBytes());
                raw.writeToFile(destination.resolveSibling("raw_" + destination.getFileName()));
            } catch (Exception exception) { throw new IllegalStateException("Raw Iris diagnostic failed", exception); }
        }
        // An anonymous RenderTarget is pointed at the existing texture and view so Screenshot can
        // read it without a new allocation.
        RenderTarget borrowed = new RenderTarget("Reiatsu diagnostic", false, view.texture().getFormat()) { { colorTexture = view.texture(); colorTextureView = view; width = view.getWidth(0); height = view.getHeight(0); } };
        Screenshot.takeScreenshot(borrowed, image -> { try (image) { image.writeToFile(destination); } catch (Exception e) { LogUtils.getLogger().error("Could not capture Iris diagnostic", e); } });
    }

    /**
     * Releases every GPU resource and resets the cached state; layers and the depth view are
     * rebuilt lazily on next use.
     */
    public void invalidate() {
        UnderwaterEnvironment.clear();
        waterStateFrame = -1L;
        waterState = ReiatsuRenderBridge.WaterState.NONE;
        opaqueDepthReady = false;
        if (opaqueDepthView != null) opaqueDepthView.close();
        opaqueDepthView = null;
        opaqueDepthTexture = null;
        layers.values().forEach(Layer::close);
        layers.clear();
        lights.close();
    }

    /**
     * Builds an ordered map so the JSON fields keep this order, creates missing parent
     * directories, and throws IllegalStateException on failure, which leaves the frame-flip
     * listener that called it.
     */
    private void writeReport() {
        String output = System.getProperty("bleachcraft.irisBridgeReport", "");
        if (output.isEmpty()) return;
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("irisVersion", Iris.getVersion());
        report.put("apiRevision", IrisApi.getInstance().getMinorApiRevision());
        report.put("active", active());
        report.put("activePack", Iris.getCurrentPackName());
        report.put("frames", frames);
        report.put("sceneComposites", sceneComposites);
        report.put("scopedPasses", scopes);
        report.put("guiScopes", guiScopes);
        report.put("shadowSkips", shadowSkips);
        report.put("lockedBlendScopes", lockedBlendScopes);
        report.put("lockedDepthScopes", lockedDepthScopes);
        report.put("targetAllocations", allocations);
        report.put("coloredLightPasses", lights.draws);
        report.put("faceEmission", FaceEmissiveCompatibility.diagnostics());
        report.put("glassDisplay", GlassDisplayCompatibility.diagnostics());
        report.put("underwater", UnderwaterEnvironment.diagnostics());
        report.put("reverseDepth", reverseDepth);
        report.put("coloredLightUploads", lights.uploads);
        report.put("materialLightingFrames", materialLightingFrames);
        report.put("materialLighting", PackMaterialLighting.diagnostics());
        // A fixed description of the depth source, not a measured value.
        report.put("occlusionDepth", "Iris pre-translucent depth including solid hand; live depth before snapshot");
        report.put("opaqueDepthReady", opaqueDepthReady);
        // Reports which lighting path finishScene takes, using the same check that decides whether
        // lights.draw runs.
        report.put("lightingContract", PackMaterialLighting.handlesCurrentPack()
                ? "Continuous RGB field sampled inside verified pack material lighting before tonemapping"
                : "Fallback late screen lighting; no native material adapter for this pack");
        try {
            Path file = Path.of(output);
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot write requested Iris bridge evidence", exception);
        }
    }
}
