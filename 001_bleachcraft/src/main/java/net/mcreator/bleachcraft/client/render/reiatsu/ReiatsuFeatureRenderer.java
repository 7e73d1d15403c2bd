/*
 * Renders reiatsu energy submits in two stages. prepareGroup stages each submit's quads, transform
 * and screen bounds into a PreparedGroup, and executeGroup later draws those groups by index, so
 * groups must be prepared and executed in the same order. Drawing writes the visible surface and,
 * when outline, bloom or the Vulkan MRT backend needs it, also fills emission, object-depth and
 * policy capture targets. The capture and the deferred sparkle points carry across groups until
 * composite runs for their render context, which applies an outline or bloom post pass and then
 * draws the sparkles. endFrame publishes the frame's counters as PipelineStats, resets them and
 * rolls the uniform storages; close releases targets and storages once.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class ReiatsuFeatureRenderer implements FeatureRenderer<ReiatsuSubmitNode> {
	private static final Identifier ENERGY_ATLAS = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/effect/energy_atlas.png");
	private static final Identifier HOTSPOT_NOISE = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/effect/reiatsu_hotspot_noise.png");
	/**
	 * Transparent black, the clear value for capture targets and the first bloom blur pass, so
	 * emission from an earlier capture cannot show through.
	 */
	private static final Vector4f CLEAR_COLOR = new Vector4f(0f, 0f, 0f, 0f);
	/**
	 * Bound by bindLabTextures to every pass that uses the energy atlas; entries with rankData set
	 * are sampled with nearest filtering so their texel values are not blended, while the others
	 * use linear filtering.
	 */
	private static final List<LabTexture> LAB_TEXTURES = List.of(
			new LabTexture("LabStar1", "star_layer1.png", false),
			new LabTexture("LabStar2", "star_layer2.png", false),
			new LabTexture("LabStar3", "star_layer3.png", false),
			new LabTexture("LabStarSingle", "star_single.png", false),
			new LabTexture("LabStarRank1", "star_layer1_rank.png", true),
			new LabTexture("LabStarRank2", "star_layer2_rank.png", true),
			new LabTexture("LabStarRank3", "star_layer3_rank.png", true));

	static final int BLUR_PASSES = 16;
	/**
	 * Passed unchanged as the last field of every Post uniform built by CaptureState.post.
	 */
	private static final float EXTRACTION_INTENSITY = 0.5f;
	static final float DEPTH_EPSILON = 0.0005f;

	private record LabTexture(String sampler, Identifier texture, boolean rankData) {
		/**
		 * Resolves a bare file name under the mod's reiatsu_lab effect texture folder.
		 */
		LabTexture(String sampler, String file, boolean rankData) {
			this(sampler, Identifier.fromNamespaceAndPath("bleachcraft", "textures/effect/reiatsu_lab/" + file),
					rankData);
		}
	}

	private final ReiatsuBackendPolicy backend;
	/**
	 * Filled in prepare order and read by executeGroup through groupIndex. prepare adds an entry
	 * even when it skips, so the indices stay aligned; finishExecute and close clear it.
	 */
	private final List<PreparedGroup> groups = new ArrayList<>();
	private final ReiatsuTargetPool targetPool = new ReiatsuTargetPool();
	/**
	 * Each storage takes a label, a per-entry size and an initial entry count; endFrame rolls
	 * every one of them once per frame.
	 */
	private final DynamicUniformStorage<ReiatsuUniforms.Water> waterUniforms = new DynamicUniformStorage<>(
			"BleachCraft Reiatsu Water", 80, 32);
	private final DynamicUniformStorage<ReiatsuUniforms.Material> materialUniforms = new DynamicUniformStorage<>(
			"BleachCraft Reiatsu Material", ReiatsuUniforms.MATERIAL_SIZE, 32);
	private final DynamicUniformStorage<ReiatsuPatternUniforms> patternUniforms = new DynamicUniformStorage<>(
			"BleachCraft Reiatsu Pattern", ReiatsuPatternUniforms.SIZE, 32);
	private final DynamicUniformStorage<ReiatsuUniforms.Sparkle> sparkleUniforms = new DynamicUniformStorage<>(
			"BleachCraft Reiatsu Sparkle", ReiatsuUniforms.SPARKLE_SIZE, 16);
	private final DynamicUniformStorage<ReiatsuUniforms.Post> postUniforms = new DynamicUniformStorage<>(
			"BleachCraft Reiatsu Post", ReiatsuUniforms.POST_SIZE, 48);
	/**
	 * Created lazily by bindCustom only when a custom material needs the small or the large
	 * layout, so either may stay null; endFrame and close check for null.
	 */
	private DynamicUniformStorage<CustomUniform> customUniforms;
	private DynamicUniformStorage<CustomUniform> largeCustomUniforms;

	/**
	 * Open capture for one render context, set by the first capturing draw and cleared by
	 * composite, invalidateTargets or close. Later groups with the same context, output and
	 * targets extend it instead of clearing the targets.
	 */
	private CaptureState capture;
	/**
	 * Sparkle points queued during geometry drawing and drawn only when their context is finished,
	 * after the outline or bloom pass; tied to one context and one set of targets.
	 */
	private DeferredSparkleState deferredSparkles;
	private boolean closed;
	/**
	 * Lifetime counters read through geometryPasses() and postPasses(). Unlike the frame* counters
	 * below, which endFrame zeroes after taking a snapshot, these are never reset.
	 */
	private long geometryPasses;
	private long postPasses;
	private long frameSerial;
	private long frameGeometryPasses;
	private long frameGeometryDraws;
	private long frameSparkleDraws;
	private long frameLightDraws;
	private long framePostPasses;
	private long frameSubmissions;
	/**
	 * Composite counts indexed by ReiatsuRenderContext ordinal, one slot per context value.
	 */
	private final long[] frameComposites = new long[ReiatsuRenderContext.values().length];
	/**
	 * Volatile, so a read from another thread sees the snapshot most recently published by
	 * endFrame.
	 */
	private volatile PipelineStats lastFrameStats = PipelineStats.empty();

	public ReiatsuFeatureRenderer(ReiatsuBackendPolicy backend) {
		// UNSUPPORTED is rejected here, so every instance holds a concrete backend and the backend
		// comparisons below have no fallback case.
		if (backend == ReiatsuBackendPolicy.UNSUPPORTED) {
			throw new IllegalArgumentException("Unsupported Reiatsu renderer backend");
		}
		this.backend = Objects.requireNonNull(backend);
	}

	@Override
	public void prepareGroup(FeatureFrameContext context, List<ReiatsuSubmitNode> submits, boolean strictlyOrdered) {
		// Both scopes are try-with-resources, so the profiler scope and the bridge geometry scope
		// close even if staging throws.
		try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.beginCpu("material_prepare");
				ReiatsuRenderBridge.Scope ignored2 = ReiatsuRenderBridge.openGeometry()) {
			prepareNativeGeometry(context, submits);
		}
	}

	/**
	 * Stages one entity-format quad draw per submit and records what execution needs later: the
	 * staged-draw handle, the transform and projection slices, screen bounds and the field-of-view
	 * factor.
	 */
	private void prepareNativeGeometry(FeatureFrameContext context, List<ReiatsuSubmitNode> submits) {
		List<PreparedDraw> draws = new ArrayList<>(submits.size());
		// Copies the scissor active at prepare time; executeGroup applies this copy, not whatever
		// scissor is set when it runs.
		ScissorState scissor = new ScissorState(RenderSystem.getScissorStateForRenderTypeDraws());
		// A skipped group still adds an empty PreparedGroup so that the index executeGroup
		// receives points at the right entry.
		if (!ReiatsuLifecyclePolicy.shouldRunPasses(submits.size())) {
			groups.add(new PreparedGroup(List.of(), scissor));
			return;
		}
		for (ReiatsuSubmitNode node : submits) {
			// The draw handle is kept and resolved to real buffers only at execute time through
			// getExecuteInfo.
			StagedVertexBuffer.Draw draw = context.stagedVertexBuffer().appendDraw(
					DefaultVertexFormat.ENTITY,
					PrimitiveTopology.QUADS);
			VertexConsumer builder = context.stagedVertexBuffer().getVertexBuilder(draw);
			Matrix4f modelView = RenderSystem.getModelViewMatrixCopy();
			// The projection buffer is mapped back to a matrix by ReiatsuProjectionTracker; when
			// the lookup yields null, the screen bounds are built with a null matrix.
			Matrix4f projection = ReiatsuProjectionTracker.lookup(RenderSystem.getProjectionMatrixBuffer());
			// fovFactor must be read before the next line, because JOML's mul writes the product
			// into projection itself.
			float fovFactor = ReiatsuOutlinePolicy.fovFactor(projection);
			ReiatsuScreenBounds bounds = new ReiatsuScreenBounds(projection == null ? null : projection.mul(modelView));
			// Vertices pass through the bounds wrapper on their way to the staged builder, and
			// bounds.snapshot() below is taken afterwards; that snapshot later shapes the capture
			// scissor.
			node.geometry().render(node.pose(), bounds.wrap(builder));
			// The transform uniform is written now so its slice can be bound during execute
			// without recomputing the model-view matrix.
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(modelView);
			draws.add(new PreparedDraw(node, draw, transform, RenderSystem.getProjectionMatrixBuffer(),
					bounds.snapshot(), fovFactor));
			// Counts staged submits, not draws that actually execute.
			frameSubmissions++;
		}
		groups.add(new PreparedGroup(List.copyOf(draws), scissor));
	}

	@Override
	public void executeGroup(FeatureFrameContext context, int groupIndex, List<ReiatsuSubmitNode> submits,
			boolean strictlyOrdered) {
		// When the bridge says nothing should render, the group is not drawn; its entry stays in
		// groups until finishExecute clears it.
		if (!ReiatsuRenderBridge.shouldRender()) {
			return;
		}
		PreparedGroup group = groups.get(groupIndex);
		List<ExecutableDraw> executableDraws = new ArrayList<>(group.draws().size());
		for (PreparedDraw prepared : group.draws()) {
			// Draws that return no ExecuteInfo are dropped, and the rest of the group still runs.
			StagedVertexBuffer.ExecuteInfo info = context.stagedVertexBuffer().getExecuteInfo(prepared.draw());
			if (info != null) {
				executableDraws.add(new ExecutableDraw(prepared, info));
			}
		}
		if (executableDraws.isEmpty()) {
			return;
		}
		// Splits the draws into runs keyed by their submit node. Each run is drawn inside a bridge
		// scope for the render context of its first node, and drawGeometryGroup also takes its
		// sparkle context from the first draw.
		ReiatsuCaptureBatches.forEach(
				executableDraws,
				draw -> draw.prepared().node(),
				run -> {
					try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.open(run.getFirst().prepared().node()
							.context())) {
						drawGeometryGroup(context, run, group.scissor());
					}
				});
	}

	@Override
	public void finishExecute(FeatureFrameContext context) {
		// Prepared groups live for one prepare/execute cycle. Only GUI work is composited here;
		// other contexts wait for a call to composite.
		groups.clear();
		if (hasPending(ReiatsuRenderContext.GUI)) {
			composite(ReiatsuRenderContext.GUI);
		}
	}

	/**
	 * Finishes the context: resolves its capture and also draws its deferred sparkles.
	 */
	public void composite(ReiatsuRenderContext expectedContext) {
		compositeCapture(expectedContext, true);
	}

	/**
	 * With finishContext false, only the outline or bloom capture is resolved and the deferred
	 * sparkles stay queued; flushIncompatibleBloomCapture uses this form.
	 */
	private void compositeCapture(ReiatsuRenderContext expectedContext, boolean finishContext) {
		if (!ReiatsuRenderBridge.shouldRender() || !hasPending(expectedContext)) {
			return;
		}
		try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.open(expectedContext)) {
			compositeCaptureInScope(expectedContext, finishContext);
		}
	}

	private void compositeCaptureInScope(ReiatsuRenderContext expectedContext, boolean finishContext) {
		CaptureState current = capture;
		// A capture owned by another context makes this call return at once, leaving both that
		// capture and any sparkles for expectedContext pending.
		if (current != null && current.context != expectedContext) {
			return;
		}
		boolean composited = false;
		if (current != null) {
			// Outline runs as its own pass only when bloom is off; with bloom on, the Post
			// uniforms carry the outline flag into the bloom passes instead.
			if (current.outlineEnabled && !current.bloomEnabled) {
				try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_outline")) {
					drawOutline(current);
				}
			}
			if (current.bloomEnabled) {
				try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_bloom")) {
					drawBloom(current);
				}
			}
			// Cleared after drawing, so the next capturing draw starts a new capture and clears
			// the capture targets.
			capture = null;
			composited = true;
		}
		if (finishContext && deferredSparkles != null && deferredSparkles.context == expectedContext) {
			// The field is taken and cleared before drawing, so groups that follow queue into a
			// fresh list.
			DeferredSparkleState sparkles = deferredSparkles;
			deferredSparkles = null;
			try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_sparkles")) {
				drawDeferredSparkles(sparkles);
			}
			composited = true;
		}
		// Counted once per call, even when both the capture and the sparkles were resolved.
		if (composited) {
			frameComposites[expectedContext.ordinal()]++;
		}
	}

	/**
	 * Publishes the finished frame's counters and then resets them. Deferred sparkles not yet
	 * composited are dropped here, but an open capture is kept.
	 */
	public void endFrame() {
		targetPool.endFrame();
		lastFrameStats = new PipelineStats(
				frameSerial,
				frameGeometryDraws,
				frameSparkleDraws,
				frameLightDraws,
				frameGeometryPasses,
				framePostPasses,
				frameComposites[ReiatsuRenderContext.WORLD.ordinal()],
				frameComposites[ReiatsuRenderContext.FIRST_PERSON.ordinal()],
				frameComposites[ReiatsuRenderContext.GUI.ordinal()],
				targetPool.size(),
				targetPool.allocationCount(),
				frameSubmissions,
				targetPool.estimatedBytes());
		// Incremented after the snapshot, so PipelineStats.frame is the serial of the frame that
		// just ended.
		frameSerial++;
		frameGeometryDraws = 0;
		frameSparkleDraws = 0;
		frameLightDraws = 0;
		frameGeometryPasses = 0;
		framePostPasses = 0;
		frameSubmissions = 0;
		Arrays.fill(frameComposites, 0);
		deferredSparkles = null;
		// Rolls each uniform storage for the next frame.
		materialUniforms.endFrame();
		waterUniforms.endFrame();
		patternUniforms.endFrame();
		sparkleUniforms.endFrame();
		postUniforms.endFrame();
		if (customUniforms != null) {
			customUniforms.endFrame();
		}
		if (largeCustomUniforms != null) {
			largeCustomUniforms.endFrame();
		}
		ReiatsuPassProfiler.poll();
	}

	public void invalidateTargets() {
		// Pending work refers to pooled targets, so it is dropped before the pool is closed and no
		// later composite reads closed textures.
		capture = null;
		deferredSparkles = null;
		targetPool.close();
	}

	public boolean hasPending(ReiatsuRenderContext context) {
		// True when either an open capture or queued sparkles belong to this context.
		return (capture != null && capture.context == context)
				|| (deferredSparkles != null && deferredSparkles.context == context);
	}

	long geometryPasses() {
		return geometryPasses;
	}

	long postPasses() {
		return postPasses;
	}

	PipelineStats pipelineStats() {
		return lastFrameStats;
	}

	@Override
	public void close() {
		// Idempotent through the closed flag, so a second call releases nothing twice.
		if (closed) {
			return;
		}
		closed = true;
		// Unregisters first, then drops pending state before its targets and storages are closed.
		ReiatsuShaderClient.unregisterRenderer(this);
		capture = null;
		deferredSparkles = null;
		groups.clear();
		targetPool.close();
		materialUniforms.close();
		waterUniforms.close();
		patternUniforms.close();
		sparkleUniforms.close();
		postUniforms.close();
		if (customUniforms != null) {
			customUniforms.close();
		}
		if (largeCustomUniforms != null) {
			largeCustomUniforms.close();
		}
		largeCustomUniforms = null;
		// The shared pass profiler is cleaned up only once the shader client is no longer active.
		if (!ReiatsuShaderClient.isActive()) {
			ReiatsuPassProfiler.cleanup();
		}
	}

	/**
	 * Draws one run of executable draws. Each draw first gets a post policy, then capture, sparkle
	 * and light bookkeeping is done, and finally the geometry is drawn either as one MRT pass or
	 * as ordered single-target OpenGL passes.
	 */
	private void drawGeometryGroup(
			FeatureFrameContext context,
			List<ExecutableDraw> draws,
			ScissorState scissor) {
		GpuTextureView outputColor = outputColor();
		GpuTextureView sceneDepth = outputDepth();
		// Throws unless color is RGBA8_UNORM and depth is D32_FLOAT.
		validateAttachments(outputColor, sceneDepth);
		GpuDevice device = RenderSystem.getDevice();
		// Debug flags are read once, so every draw in this run sees the same outline and bloom
		// settings.
		ReiatsuDebugState.Snapshot debug = ReiatsuDebugState.snapshot();
		List<PolicyDraw> policyDraws = new ArrayList<>(draws.size());
		for (ExecutableDraw draw : draws) {
			ReiatsuSubmitNode node = draw.prepared().node();
			// Occluder-only materials draw a depth-only pass, and only on the OpenGL-ordered
			// backend with an offscreen bridge surface, using an all-zero policy. They never enter
			// policyDraws, so they add no capture, sparkles or light.
			if (node.geometry() instanceof ReiatsuCustomMaterial occluder && occluder.occluderOnly()) {
				if (backend == ReiatsuBackendPolicy.OPENGL_ORDERED && ReiatsuRenderBridge.offscreenSurface()) {
					drawCustomPass(
							"custom occluder depth",
							outputColor,
							sceneDepth,
							Optional.empty(),
							scissor,
							ReiatsuCustomMaterial.Pass.BRIDGE_DEPTH,
							draw,
							occluder,
							new ReiatsuPostPolicy(0f, 0f, 0f, 0f));
				}
				continue;
			}
			// A custom material whose prepare returns false is skipped entirely for this run.
			if (node.geometry() instanceof ReiatsuCustomMaterial custom && !custom.prepare()) {
				continue;
			}
			ReiatsuPostPolicy policy = ReiatsuPostPolicy.resolve(
					node.material(),
					node.context(),
					node.distance(),
					debug.enabled(ReiatsuDebugState.Feature.OUTLINE),
					debug.enabled(ReiatsuDebugState.Feature.BLOOM),
					draw.prepared().fovFactor());
			policyDraws.add(new PolicyDraw(draw, policy));
		}
		if (policyDraws.isEmpty()) {
			return;
		}
		// Must run before any capture is begun or extended: it composites an open capture in this
		// context whose bloom radius differs, and it throws if this run's own bloom draws disagree
		// on radius.
		flushIncompatibleBloomCapture(policyDraws);
		// The MRT backend always writes the capture attachments; the OpenGL path needs them only
		// when outline or bloom debugging is on.
		boolean needsCapture = backend == ReiatsuBackendPolicy.VULKAN_MRT
				|| debug.enabled(ReiatsuDebugState.Feature.OUTLINE)
				|| debug.enabled(ReiatsuDebugState.Feature.BLOOM);
		ReiatsuTargets targets = targetPool.acquire(device, outputColor, needsCapture);
		boolean clearCapture = false;
		List<SparkleDraw> sparkleDraws = new ArrayList<>(draws.size());
		for (PolicyDraw policyDraw : policyDraws) {
			ExecutableDraw draw = policyDraw.draw();
			ReiatsuSubmitNode node = draw.prepared().node();
			ReiatsuPostPolicy policy = policyDraw.policy();
			// clearCapture ends up true only when this run created the capture; runs that extend
			// an open capture keep what it already holds.
			if (needsCapture && captures(node)) {
				clearCapture |= beginOrExtendCapture(
						node,
						policy,
						outputColor,
						sceneDepth,
						targets,
						scissor,
						draw.prepared().bounds());
			}
			// Sparkle points are only counted here; they are queued and drawn when the context is
			// composited.
			int pointCount = ReiatsuAuxiliaryPolicy.sparklePointCount(
					node.material(),
					node.sparkleEmitter(),
					node.distance(),
					debug);
			if (pointCount > 0) {
				sparkleDraws.add(new SparkleDraw(draw.prepared(), pointCount));
			}
			// Light sources are submitted during bookkeeping, before any geometry is drawn.
			submitLightSource(node, debug);
		}
		// Uses the first draw's context for the whole run; deferSparkles throws if pending
		// sparkles belong to other targets.
		deferSparkles(
				policyDraws.getFirst().draw().prepared().node().context(),
				outputColor,
				sceneDepth,
				targets,
				scissor,
				sparkleDraws);
		AbstractTexture atlasTexture = context.textureManager().getTexture(ENERGY_ATLAS);
		AbstractTexture hotspotTexture = context.textureManager().getTexture(HOTSPOT_NOISE);
		float time = animationTime();
		// The OpenGL-ordered path uses separate passes and returns here; the rest of the method is
		// the single MRT pass.
		if (backend == ReiatsuBackendPolicy.OPENGL_ORDERED) {
			try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("material_geometry")) {
				drawOpenGlGeometry(
						context,
						policyDraws,
						scissor,
						outputColor,
						sceneDepth,
						targets,
						clearCapture,
						debug,
						atlasTexture,
						hotspotTexture,
						time);
			}
			return;
		}
		// Four color attachments in a fixed order: scene color (loaded), then emission, object
		// depth and post policy, which are cleared only for a new capture. Scene depth is loaded,
		// not cleared.
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Reiatsu Shader geometry")
				.withColorAttachment(outputColor)
				.withColorAttachment(targets.emissionView(), clearCapture ? Optional.of(CLEAR_COLOR) : Optional.empty())
				.withColorAttachment(
						targets.objectDepthView(),
						clearCapture ? Optional.of(CLEAR_COLOR) : Optional.empty())
				.withColorAttachment(
						targets.postPolicyView(),
						clearCapture ? Optional.of(CLEAR_COLOR) : Optional.empty())
				.withDepthAttachment(sceneDepth, OptionalDouble.empty())
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, outputColor.getWidth(0), outputColor.getHeight(0)));
		int executedDraws = 0;
		try (
				ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("material_geometry");
				RenderPass pass = device.createCommandEncoder().createRenderPass(descriptor)) {
			// An empty scissor returns before any draw, which also skips the custom scene-depth
			// passes and the counters below.
			if (!applyScissor(pass, scissor, targets.width(), targets.height())) {
				return;
			}
			// Shared textures are bound once for the whole pass, not once per draw.
			pass.bindTexture("EnergyAtlas", atlasTexture.getTextureView(), clampLinear());
			pass.bindTexture(
					"HotspotNoise",
					hotspotTexture.getTextureView(),
					repeatLinear());
			bindLabTextures(pass);
			for (PolicyDraw policyDraw : policyDraws) {
				ExecutableDraw draw = policyDraw.draw();
				PreparedDraw prepared = draw.prepared();
				ReiatsuSubmitNode node = prepared.node();
				StagedVertexBuffer.ExecuteInfo info = draw.info();
				// Custom materials use their MRT pipeline and their own uniform block through
				// bindCustom, bypassing the material storage.
				if (node.geometry() instanceof ReiatsuCustomMaterial custom) {
					pass.setPipeline(custom.pipeline(ReiatsuCustomMaterial.Pass.MRT));
					bindCustom(pass, custom, prepared, policyDraw.policy(), targets.width(), targets.height());
					pass.setVertexBuffer(0, info.vertexBuffer().slice());
					pass.setIndexBuffer(info.indexBuffer(), info.indexType());
					pass.drawIndexed(
							info.indexCount(),
							1,
							info.firstIndex(),
							info.baseVertex(),
							0);
					executedDraws++;
					continue;
				}
				AbstractTexture baseTexture = context.textureManager().getTexture(node.texture());
				// A fresh material uniform per draw carries the viewport size, time, context,
				// debug flags and resolved policy.
				GpuBufferSlice material = materialUniforms.writeUniform(
						new ReiatsuUniforms.Material(
								node.material(),
								targets.width(),
								targets.height(),
								time,
								node.context(),
								debug,
								policyDraw.policy()));
				pass.setPipeline(ReiatsuPipelines.material(node.material().descriptor(), debug));
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("DynamicTransforms", prepared.transform());
				pass.setUniform("Projection", prepared.projection());
				pass.setUniform("ReiatsuMaterial", material);
				pass.setUniform(
						"ReiatsuWater",
						waterUniforms.writeUniform(
								new ReiatsuUniforms.Water(ReiatsuRenderBridge.waterState(node.context()))));
				pass.setUniform(
						"ReiatsuPattern",
						patternUniforms.writeUniform(ReiatsuPatternUniforms.forViewport(
								targets.width(),
								targets.height(),
								node.material().profile().patternSize())));
				pass.bindTexture("Sampler0", baseTexture.getTextureView(), baseTexture.getSampler());
				pass.setVertexBuffer(0, info.vertexBuffer().slice());
				pass.setIndexBuffer(info.indexBuffer(), info.indexType());
				pass.drawIndexed(
						info.indexCount(),
						1,
						info.firstIndex(),
						info.baseVertex(),
						0);
				executedDraws++;
			}
		}
		// Scene depth for custom materials is written in extra single-target passes after the MRT
		// pass has closed.
		for (PolicyDraw policyDraw : policyDraws) {
			if (policyDraw.draw().prepared().node().geometry() instanceof ReiatsuCustomMaterial custom
					&& custom.writesSceneDepth()) {
				drawCustomPass(
						"custom scene depth",
						outputColor,
						sceneDepth,
						Optional.empty(),
						scissor,
						ReiatsuCustomMaterial.Pass.BRIDGE_DEPTH,
						policyDraw.draw(),
						custom,
						policyDraw.policy());
			}
		}
		// One MRT pass counts as one geometry pass however many draws it held.
		geometryPasses++;
		frameGeometryPasses++;
		frameGeometryDraws += executedDraws;
	}

	/**
	 * Each output is a separate single-attachment pass, so one draw can cost up to six passes:
	 * surface, bridge depth, scene depth and three capture passes.
	 */
	private void drawOpenGlGeometry(
			FeatureFrameContext context,
			List<PolicyDraw> draws,
			ScissorState scissor,
			GpuTextureView outputColor,
			GpuTextureView sceneDepth,
			ReiatsuTargets targets,
			boolean clearCapture,
			ReiatsuDebugState.Snapshot debug,
			AbstractTexture atlasTexture,
			AbstractTexture hotspotTexture,
			float time) {
		// On an offscreen bridge surface, depth for overlay materials is drawn in a first loop
		// before any surface pass.
		if (ReiatsuRenderBridge.offscreenSurface()) {
			for (PolicyDraw policyDraw : draws) {
				ExecutableDraw draw = policyDraw.draw();
				ReiatsuSubmitNode node = draw.prepared().node();
				if (node.geometry() instanceof ReiatsuCustomMaterial custom) {
					if (custom.bridgeDepthPrepass()) {
						drawCustomPass(
								"custom overlay depth",
								outputColor,
								sceneDepth,
								Optional.empty(),
								scissor,
								ReiatsuCustomMaterial.Pass.BRIDGE_DEPTH,
								draw,
								custom,
								policyDraw.policy());
					}
					continue;
				}
				// Only additive overlays with a bow, spirit-weapon or vollstandig role get this
				// depth prepass.
				if (!needsBridgeDepthPrepass(node.material().descriptor())) {
					continue;
				}
				GpuBufferSlice material = materialUniforms.writeUniform(
						new ReiatsuUniforms.Material(
								node.material(),
								targets.width(),
								targets.height(),
								time,
								node.context(),
								debug,
								policyDraw.policy()));
				drawOpenGlPass(
						"solid overlay depth",
						outputColor,
						sceneDepth,
						Optional.empty(),
						scissor,
						ReiatsuPipelines.GL_BRIDGE_SOLID_DEPTH,
						draw,
						material,
						context.textureManager().getTexture(node.texture()),
						null,
						null);
			}
		}
		for (PolicyDraw policyDraw : draws) {
			ExecutableDraw draw = policyDraw.draw();
			ReiatsuSubmitNode node = draw.prepared().node();
			if (node.geometry() instanceof ReiatsuCustomMaterial custom) {
				ReiatsuPostPolicy policy = policyDraw.policy();
				drawCustomPass(
						"custom surface",
						outputColor,
						sceneDepth,
						Optional.empty(),
						scissor,
						ReiatsuCustomMaterial.Pass.SURFACE,
						draw,
						custom,
						policy);
				if (custom.writesSceneDepth()) {
					drawCustomPass(
							"custom scene depth",
							outputColor,
							sceneDepth,
							Optional.empty(),
							scissor,
							ReiatsuCustomMaterial.Pass.BRIDGE_DEPTH,
							draw,
							custom,
							policy);
				}
				// The bridge surface depth target may be absent; its extra pass runs only when it
				// exists.
				GpuTextureView bridgeDepth = ReiatsuRenderBridge.surfaceDepthTarget();
				if (bridgeDepth != null) {
					drawCustomPass(
							"custom bridge surface depth",
							bridgeDepth,
							sceneDepth,
							Optional.empty(),
							scissor,
							ReiatsuCustomMaterial.Pass.SURFACE_DEPTH,
							draw,
							custom,
							policy);
				}
				// Custom captures go into the three capture targets only while outline or bloom
				// debugging is on.
				if (custom.captures()
						&& (debug.enabled(ReiatsuDebugState.Feature.OUTLINE)
								|| debug.enabled(ReiatsuDebugState.Feature.BLOOM))) {
					// Only the first capturing draw of a new capture clears; after it clearCapture
					// is false, so with three capturing draws the first clears emission, depth and
					// policy and the other two draw over them.
					Optional<Vector4fc> customClear = clearCapture ? Optional.of(CLEAR_COLOR) : Optional.empty();
					drawCustomPass(
							"custom emission",
							targets.emissionView(),
							sceneDepth,
							customClear,
							scissor,
							ReiatsuCustomMaterial.Pass.EMISSION,
							draw,
							custom,
							policy);
					drawCustomPass(
							"custom depth",
							targets.objectDepthView(),
							sceneDepth,
							customClear,
							scissor,
							ReiatsuCustomMaterial.Pass.DEPTH,
							draw,
							custom,
							policy);
					drawCustomPass(
							"custom policy",
							targets.postPolicyView(),
							sceneDepth,
							customClear,
							scissor,
							ReiatsuCustomMaterial.Pass.POLICY,
							draw,
							custom,
							policy);
					clearCapture = false;
				}
				continue;
			}
			ReiatsuShaderDescriptor materialDescriptor = node.material().descriptor();
			AbstractTexture baseTexture = context.textureManager().getTexture(node.texture());
			GpuBufferSlice material = materialUniforms.writeUniform(
					new ReiatsuUniforms.Material(
							node.material(),
							targets.width(),
							targets.height(),
							time,
							node.context(),
							debug,
							policyDraw.policy()));
			// OUTLINE_BLOOM_ONLY materials draw no visible surface or bridge depth, yet can still
			// fill the capture targets below.
			if (materialDescriptor.surfaceMode() != ReiatsuShaderDescriptor.SurfaceMode.OUTLINE_BLOOM_ONLY) {
				drawOpenGlPass(
						"surface",
						outputColor,
						sceneDepth,
						Optional.empty(),
						scissor,
						ReiatsuPipelines.material(materialDescriptor, debug, backend),
						draw,
						material,
						baseTexture,
						atlasTexture,
						hotspotTexture);
				GpuTextureView bridgeDepth = ReiatsuRenderBridge.surfaceDepthTarget();
				if (bridgeDepth != null) {
					drawOpenGlPass(
							"bridge surface depth",
							bridgeDepth,
							sceneDepth,
							Optional.empty(),
							scissor,
							ReiatsuPipelines.GL_CAPTURE_DEPTH_MAX,
							draw,
							material,
							baseTexture,
							null,
							null);
				}
			}
			// Same three capture passes as for custom materials, using pipelines chosen from the
			// descriptor and debug flags.
			if (captures(node) && (debug.enabled(ReiatsuDebugState.Feature.OUTLINE)
					|| debug.enabled(ReiatsuDebugState.Feature.BLOOM))) {
				Optional<Vector4fc> clear = clearCapture ? Optional.of(CLEAR_COLOR) : Optional.empty();
				drawOpenGlPass(
						"emission",
						targets.emissionView(),
						sceneDepth,
						clear,
						scissor,
						ReiatsuPipelines.captureEmission(materialDescriptor, debug),
						draw,
						material,
						baseTexture,
						null,
						null);
				drawOpenGlPass(
						"depth",
						targets.objectDepthView(),
						sceneDepth,
						clear,
						scissor,
						ReiatsuPipelines.GL_CAPTURE_DEPTH,
						draw,
						material,
						baseTexture,
						null,
						null);
				drawOpenGlPass(
						"policy",
						targets.postPolicyView(),
						sceneDepth,
						clear,
						scissor,
						ReiatsuPipelines.capturePolicy(materialDescriptor, debug),
						draw,
						material,
						baseTexture,
						null,
						null);
				clearCapture = false;
			}
		}
	}

	/**
	 * Custom materials decide for themselves; any other material is captured unless its role is
	 * TRANSLUCENT_SHELL.
	 */
	static boolean captures(ReiatsuSubmitNode node) {
		if (node.geometry() instanceof ReiatsuCustomMaterial custom) {
			return custom.captures();
		}
		return node.material().descriptor().consumerRole()
				!= ReiatsuConsumerRole.TRANSLUCENT_SHELL;
	}

	static boolean needsBridgeDepthPrepass(ReiatsuShaderDescriptor descriptor) {
		return descriptor.surfaceMode() == ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY
				&& (descriptor.consumerRole() == ReiatsuConsumerRole.BOW
						|| descriptor.consumerRole() == ReiatsuConsumerRole.SPIRIT_WEAPON
						|| descriptor.consumerRole() == ReiatsuConsumerRole.VOLLSTANDIG);
	}

	/**
	 * One single-color pass with depth from ReiatsuRenderBridge.rasterDepth and no depth clear. An
	 * empty scissor returns before drawing and also skips the counters after the try block.
	 */
	private void drawOpenGlPass(
			String label,
			GpuTextureView output,
			GpuTextureView sceneDepth,
			Optional<Vector4fc> clear,
			ScissorState scissor,
			RenderPipeline pipeline,
			ExecutableDraw draw,
			GpuBufferSlice material,
			AbstractTexture baseTexture,
			AbstractTexture atlasTexture,
			AbstractTexture hotspotTexture) {
		RenderPassDescriptor passDescriptor = RenderPassDescriptor.create(
				() -> "BleachCraft Reiatsu OpenGL " + label)
				.withColorAttachment(output, clear)
				.withDepthAttachment(ReiatsuRenderBridge.rasterDepth(sceneDepth), OptionalDouble.empty())
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(passDescriptor)) {
			pass.setPipeline(pipeline);
			if (!applyScissor(pass, scissor, output.getWidth(0), output.getHeight(0))) {
				return;
			}
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("DynamicTransforms", draw.prepared().transform());
			pass.setUniform("Projection", draw.prepared().projection());
			pass.setUniform("ReiatsuMaterial", material);
			pass.setUniform(
					"ReiatsuWater",
					waterUniforms.writeUniform(
							new ReiatsuUniforms.Water(ReiatsuRenderBridge.waterState(
									draw.prepared().node().context()))));
			pass.bindTexture("Sampler0", baseTexture.getTextureView(), baseTexture.getSampler());
			// A non-null atlas also requires a non-null hotspot texture, since both are bound
			// together along with the lab textures and the pattern uniform.
			if (atlasTexture != null) {
				pass.setUniform(
						"ReiatsuPattern",
						patternUniforms.writeUniform(ReiatsuPatternUniforms.forViewport(
								output.getWidth(0),
								output.getHeight(0),
								draw.prepared().node().material().profile().patternSize())));
				pass.bindTexture("EnergyAtlas", atlasTexture.getTextureView(), clampLinear());
				pass.bindTexture(
						"HotspotNoise",
						hotspotTexture.getTextureView(),
						repeatLinear());
				bindLabTextures(pass);
			}
			StagedVertexBuffer.ExecuteInfo info = draw.info();
			pass.setVertexBuffer(0, info.vertexBuffer().slice());
			pass.setIndexBuffer(info.indexBuffer(), info.indexType());
			// Draws the staged indices once; the vertex offset comes from the staged buffer
			// through baseVertex.
			pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
		}
		geometryPasses++;
		frameGeometryPasses++;
		frameGeometryDraws++;
	}

	/**
	 * Same single-target pass shape as drawOpenGlPass, but the pipeline comes from the custom
	 * material for the given pass kind and bindCustom supplies all uniforms.
	 */
	private void drawCustomPass(
			String label,
			GpuTextureView output,
			GpuTextureView sceneDepth,
			Optional<Vector4fc> clear,
			ScissorState scissor,
			ReiatsuCustomMaterial.Pass kind,
			ExecutableDraw draw,
			ReiatsuCustomMaterial custom,
			ReiatsuPostPolicy policy) {
		RenderPassDescriptor passDescriptor = RenderPassDescriptor.create(
				() -> "BleachCraft Reiatsu OpenGL " + label)
				.withColorAttachment(output, clear)
				.withDepthAttachment(ReiatsuRenderBridge.rasterDepth(sceneDepth), OptionalDouble.empty())
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
				.createRenderPass(passDescriptor)) {
			pass.setPipeline(custom.pipeline(kind));
			if (!applyScissor(pass, scissor, output.getWidth(0), output.getHeight(0))) {
				return;
			}
			bindCustom(pass, custom, draw.prepared(), policy, output.getWidth(0), output.getHeight(0));
			StagedVertexBuffer.ExecuteInfo info = draw.info();
			pass.setVertexBuffer(0, info.vertexBuffer().slice());
			pass.setIndexBuffer(info.indexBuffer(), info.indexType());
			pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
		}
		geometryPasses++;
		frameGeometryPasses++;
		frameGeometryDraws++;
	}

	private void bindCustom(
			RenderPass pass,
			ReiatsuCustomMaterial custom,
			PreparedDraw prepared,
			ReiatsuPostPolicy policy,
			int width,
			int height) {
		// A uniformCapacity above 2048 selects the large storage with 8192 per entry. For example,
		// 3000 uses the large one and exactly 2048 uses the small one.
		boolean large = custom.uniformCapacity() > 2048;
		if (!large && customUniforms == null) {
			customUniforms = new DynamicUniformStorage<>("BleachCraft Reiatsu Custom", 2048, 8);
		}
		if (large && largeCustomUniforms == null) {
			largeCustomUniforms = new DynamicUniformStorage<>(
					"BleachCraft Reiatsu Custom (large)",
					8192,
					4);
		}
		DynamicUniformStorage<CustomUniform> storage = large ? largeCustomUniforms : customUniforms;
		RenderSystem.bindDefaultUniforms(pass);
		pass.setUniform("DynamicTransforms", prepared.transform());
		pass.setUniform("Projection", prepared.projection());
		pass.setUniform(
				"ReiatsuWater",
				waterUniforms.writeUniform(
						new ReiatsuUniforms.Water(ReiatsuRenderBridge.waterState(prepared.node().context()))));
		pass.setUniform(
				"ReiatsuPattern",
				patternUniforms.writeUniform(ReiatsuPatternUniforms.forViewport(
						width,
						height,
						prepared.node().material().profile().patternSize())));
		// The material binds its own textures; this method binds only the shared uniforms and the
		// material's block.
		custom.bindTextures(pass);
		// The block is filled by the material from the policy's outline and bloom values, the
		// bridge forward-depth setting and the output size.
		pass.setUniform(
				custom.uniformBlock(),
				storage.writeUniform(new CustomUniform(
						custom,
						new ReiatsuCustomMaterial.DrawContext(
								policy.outlineWidth(),
								policy.outlineIntensity(),
								policy.bloomIntensity(),
								ReiatsuRenderBridge.forwardDepth(),
								width,
								height))));
	}

	/**
	 * Adapts a custom material to DynamicUniformStorage by delegating write to the material.
	 */
	private record CustomUniform(
			ReiatsuCustomMaterial material,
			ReiatsuCustomMaterial.DrawContext context) implements DynamicUniformStorage.DynamicUniform {
		@Override
		public void write(ByteBuffer buffer) {
			material.writeUniform(buffer, context);
		}

		@Override
		public boolean equals(Object other) {
			// Equality uses material identity plus DrawContext equality, and hashCode mirrors it
			// with identityHashCode, so equal uniforms always share a hash.
			return other instanceof CustomUniform that
					&& that.material == material
					&& that.context.equals(context);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(material) * 31 + context.hashCode();
		}
	}

	/**
	 * Keeps one bloom radius per capture. The run's context comes from its first draw and its
	 * radius from its bloom draws; an open capture in that context with a different radius is
	 * composited early so the new run starts a fresh one.
	 */
	private void flushIncompatibleBloomCapture(List<PolicyDraw> draws) {
		float groupRadius = 0f;
		ReiatsuRenderContext groupContext = null;
		for (PolicyDraw draw : draws) {
			if (groupContext == null) {
				groupContext = draw.draw().prepared().node().context();
			}
			if (!draw.policy().hasBloom()) {
				continue;
			}
			// 0f means no radius yet, so a bloom draw whose radius is exactly 0 never sets it and
			// is never compared.
			if (groupRadius == 0f) {
				groupRadius = draw.policy().bloomRadius();
			} else if (Float.floatToIntBits(groupRadius)
					!= Float.floatToIntBits(draw.policy().bloomRadius())) {
				throw new IllegalStateException(
						"Reiatsu Shader batch mixed incompatible glow radii; the submit batch key must include the profile glow radius");
			}
		}
		// Returns unless there is an open bloom capture in this context and the run has a positive
		// radius that differs. For example, a capture at 0.5 and a run at 0.75 is flushed, while a
		// run at 0.5 or without bloom is not.
		if (capture == null || capture.context != groupContext || !capture.bloomEnabled || !(groupRadius > 0f)
				|| Float.floatToIntBits(capture.bloomRadius) == Float.floatToIntBits(groupRadius)) {
			return;
		}
		// finishContext false keeps the deferred sparkles queued, so they still draw over the
		// final result.
		compositeCapture(groupContext, false);
	}

	private void deferSparkles(
			ReiatsuRenderContext context,
			GpuTextureView outputColor,
			GpuTextureView sceneDepth,
			ReiatsuTargets targets,
			ScissorState scissor,
			List<SparkleDraw> draws) {
		// An empty list leaves the existing state as it is and creates none.
		if (draws.isEmpty()) {
			return;
		}
		if (deferredSparkles == null) {
			// The scissor is copied, so later widening through includeScissor does not change the
			// caller's object.
			deferredSparkles = new DeferredSparkleState(
					context,
					outputColor,
					sceneDepth,
					targets,
					new ScissorState(scissor));
		} else if (deferredSparkles.context != context
				|| deferredSparkles.outputColor != outputColor
				|| deferredSparkles.sceneDepth != sceneDepth
				|| deferredSparkles.targets != targets) {
			// Sparkles from another context or other targets must be composited before new ones
			// are queued; mixing them throws.
			throw new IllegalStateException(
					"Reiatsu Shader sparkle overlap: deferred " + deferredSparkles.context
							+ " particles were not resolved before " + context);
		} else {
			// Grows the stored scissor to also cover this run's scissor.
			ReiatsuLifecyclePolicy.includeScissor(deferredSparkles.scissor, scissor);
		}
		deferredSparkles.draws.addAll(draws);
	}

	private void submitLightSource(ReiatsuSubmitNode node, ReiatsuDebugState.Snapshot debug) {
		// Only materials with a visible light in this context and debug state reach the colored
		// light engine; each submission adds one to frameLightDraws.
		if (!ReiatsuAuxiliaryPolicy.hasVisualLight(node.material(), node.context(), debug)) {
			return;
		}
		try (ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.beginCpu("light_submit")) {
			ReiatsuColoredLightEngine.submitRendered(
					node.material(),
					node.context(),
					node.lightSource(),
					node.lightAnchor(),
					node.pose().pose());
		}
		frameLightDraws++;
	}

	/**
	 * Returns true only when a new capture is created, which tells the caller to clear the capture
	 * targets on the first capturing pass.
	 */
	private boolean beginOrExtendCapture(
			ReiatsuSubmitNode node,
			ReiatsuPostPolicy policy,
			GpuTextureView outputColor,
			GpuTextureView sceneDepth,
			ReiatsuTargets targets,
			ScissorState scissor,
			ReiatsuScreenBounds.Snapshot bounds) {
		if (capture == null) {
			capture = new CaptureState(
					node.context(),
					outputColor,
					sceneDepth,
					targets,
					new ScissorState(scissor),
					policy.hasOutline(),
					policy.hasBloom(),
					policy.bloomRadius(),
					bounds);
			return true;
		}
		if (capture.context == node.context() && capture.outputColor == outputColor
				&& capture.sceneDepth == sceneDepth && capture.targets == targets) {
			// Extending merges the outline and bloom flags, scissor and screen bounds into the
			// open capture.
			capture.include(policy, scissor, bounds);
			return false;
		}
		// A capture in another context or on other targets must be composited first; overlapping
		// captures throw.
		throw new IllegalStateException(
				"Reiatsu Shader capture overlap: " + capture.context
						+ " was not composited before " + node.context());
	}

	/**
	 * Draws a full-screen triangle (three vertices, no vertex buffer) over the output color
	 * without clearing it, clipped by finalScissor; no blur offsets are used.
	 */
	private void drawOutline(CaptureState current) {
		ReiatsuTargets targets = current.targets;
		ReiatsuUniforms.Post values = current.post(targets.width(), targets.height(), 0f, 0f);
		GpuBufferSlice uniform = postUniforms.writeUniform(values);
		try (RenderPass pass = singleColorPass(
				"BleachCraft Reiatsu Shader outline",
				current.outputColor,
				Optional.empty())) {
			pass.setPipeline(ReiatsuPipelines.OUTLINE);
			if (!applyScissor(pass, current.finalScissor(), targets.width(), targets.height())) {
				return;
			}
			pass.bindTexture(
					"EmissionSampler",
					targets.emissionView(),
					clampNearest());
			pass.bindTexture(
					"ObjectDepthSampler",
					targets.objectDepthView(),
					clampNearest());
			pass.bindTexture(
					"PolicySampler",
					targets.postPolicyView(),
					clampNearest());
			pass.bindTexture(
					"SceneDepthSampler",
					ReiatsuRenderBridge.sceneDepth(current.sceneDepth),
					clampNearest());
			pass.setUniform("ReiatsuPost", uniform);
			pass.draw(3, 1, 0, 0);
		}
		postPasses++;
		framePostPasses++;
	}

	private void drawBloom(CaptureState current) {
		ReiatsuTargets targets = current.targets;
		// Clamps the final scissor to the target size; an enabled but empty clip skips bloom, and
		// the capture is still cleared by the caller.
		ScissorState finalClip = scaledScissor(
				current.finalScissor(),
				targets.width(),
				targets.height(),
				targets.width(),
				targets.height());
		if (finalClip.enabled() && (finalClip.width() <= 0 || finalClip.height() <= 0)) {
			return;
		}
		if (current.bloomMode == ReiatsuBloomMode.ENHANCED) {
			drawEnhancedBloom(current);
			return;
		}
		// The reference bloom's half-size ping-pong targets are ensured only here, when the
		// reference path is first needed.
		targets.ensureReferenceBloom(RenderSystem.getDevice());
		GpuBufferSlice extractUniform = postUniforms.writeUniform(
				current.post(
						targets.width(),
						targets.height(),
						0f,
						0f));
		// Extracts bright capture data into the half-size ping target, cleared first, using the
		// working scissor scaled to half size.
		try (
				ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_bloom_extract");
				RenderPass pass = singleColorPass(
						"BleachCraft Reiatsu Shader bloom extract",
						targets.bloomPingView(),
						Optional.of(CLEAR_COLOR))) {
			pass.setPipeline(ReiatsuPipelines.BLOOM_EXTRACT);
			if (!applyHalfScissor(pass, current.workingScissor(), targets)) {
				return;
			}
			pass.bindTexture(
					"EmissionSampler",
					targets.emissionView(),
					clampLinear());
			pass.bindTexture(
					"ObjectDepthSampler",
					targets.objectDepthView(),
					clampNearest());
			pass.bindTexture(
					"PolicySampler",
					targets.postPolicyView(),
					clampLinear());
			pass.bindTexture(
					"SceneDepthSampler",
					ReiatsuRenderBridge.sceneDepth(current.sceneDepth),
					clampNearest());
			pass.setUniform("ReiatsuPost", extractUniform);
			pass.draw(3, 1, 0, 0);
		}
		postPasses++;
		framePostPasses++;

		GpuTextureView input = targets.bloomPingView();
		// Both blur uniforms are written once and reused by every blur pass; only the direction
		// differs.
		float blurStep = ReiatsuQuality.blurStepScale();
		GpuBufferSlice horizontalBlurUniform = postUniforms.writeUniform(
				current.post(
						targets.halfWidth(),
						targets.halfHeight(),
						1f,
						0f,
						blurStep));
		GpuBufferSlice verticalBlurUniform = postUniforms.writeUniform(
				current.post(
						targets.halfWidth(),
						targets.halfHeight(),
						0f,
						1f,
						blurStep));
		int blurPasses = ReiatsuQuality.blurPasses();
		// Ping-pong blur: even passes blur horizontally into pong and odd passes vertically into
		// ping. With four passes the chain runs ping to pong, pong to ping, ping to pong, pong to
		// ping and ends in ping; with zero passes the extracted image is used unblurred.
		for (int passIndex = 0; passIndex < blurPasses; passIndex++) {
			boolean horizontal = (passIndex & 1) == 0;
			GpuTextureView output = horizontal ? targets.bloomPongView() : targets.bloomPingView();
			GpuBufferSlice blurUniform = horizontal ? horizontalBlurUniform : verticalBlurUniform;
			try (
					ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_bloom_blur");
					RenderPass pass = singleColorPass(
							"BleachCraft Reiatsu Shader bloom blur " + passIndex,
							output,
							passIndex == 0 ? Optional.of(CLEAR_COLOR) : Optional.empty())) {
				pass.setPipeline(ReiatsuPipelines.BLOOM_BLUR);
				if (!applyHalfScissor(pass, current.workingScissor(), targets)) {
					// An empty half-size scissor stops the whole bloom, skipping the composite.
					return;
				}
				pass.bindTexture("InputSampler", input, clampLinear());
				pass.setUniform("ReiatsuPost", blurUniform);
				pass.draw(3, 1, 0, 0);
			}
			// The result of this pass becomes the input of the next pass and, after the loop, of
			// the composite.
			input = output;
			postPasses++;
			framePostPasses++;
		}

		// The composite runs at full size over the output color; the half-size bloom is sampled
		// with linear filtering to scale it up.
		GpuBufferSlice finalUniform = postUniforms.writeUniform(
				current.post(
						targets.width(),
						targets.height(),
						0f,
						0f));
		try (
				ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_bloom_composite");
				RenderPass pass = singleColorPass(
						"BleachCraft Reiatsu Shader bloom composite",
						current.outputColor,
						Optional.empty())) {
			pass.setPipeline(ReiatsuPipelines.BLOOM_COMPOSITE);
			if (!applyScissor(pass, current.finalScissor(), targets.width(), targets.height())) {
				return;
			}
			pass.bindTexture("BloomSampler", input, clampLinear());
			pass.bindTexture(
					"EmissionSampler",
					targets.emissionView(),
					clampNearest());
			pass.bindTexture(
					"ObjectDepthSampler",
					targets.objectDepthView(),
					clampNearest());
			pass.bindTexture(
					"PolicySampler",
					targets.postPolicyView(),
					clampNearest());
			pass.bindTexture(
					"SceneDepthSampler",
					ReiatsuRenderBridge.sceneDepth(current.sceneDepth),
					clampNearest());
			pass.setUniform("ReiatsuPost", finalUniform);
			pass.draw(3, 1, 0, 0);
		}
		postPasses++;
		framePostPasses++;
	}

	/**
	 * Delegates the blur chain to the targets' enhanced bloom, passing the capture's merged
	 * scissor rather than the padded working scissor, then composites its color and source depth
	 * with nearest sampling.
	 */
	private void drawEnhancedBloom(CaptureState current) {
		ReiatsuTargets targets = current.targets;
		ReiatsuUniforms.Post values = current.post(targets.width(), targets.height(), 0f, 0f);
		ReiatsuBloomChain.Result bloom = targets.enhancedBloom().render(
				targets.emissionView(),
				targets.objectDepthView(),
				targets.postPolicyView(),
				ReiatsuRenderBridge.sceneDepth(current.sceneDepth),
				values,
				current.scissor);
		// Adds the chain's own pass count so the stats include its internal passes.
		postPasses += bloom.passCount();
		framePostPasses += bloom.passCount();

		GpuBufferSlice compositeUniform = postUniforms.writeUniform(values);
		try (
				ReiatsuPassProfiler.Scope ignored = ReiatsuPassProfiler.begin("post_bloom_composite");
				RenderPass pass = singleColorPass(
						"BleachCraft Reiatsu enhanced bloom composite",
						current.outputColor,
						Optional.empty())) {
			pass.setPipeline(ReiatsuBloomChain.compositePipeline());
			if (!applyScissor(pass, current.finalScissor(), targets.width(), targets.height())) {
				return;
			}
			pass.bindTexture("BloomSampler", bloom.color(), clampNearest());
			pass.bindTexture("BloomDepthSampler", bloom.sourceDepth(), clampNearest());
			pass.bindTexture(
					"EmissionSampler",
					targets.emissionView(),
					clampNearest());
			pass.bindTexture(
					"ObjectDepthSampler",
					targets.objectDepthView(),
					clampNearest());
			pass.bindTexture(
					"PolicySampler",
					targets.postPolicyView(),
					clampNearest());
			pass.bindTexture(
					"SceneDepthSampler",
					ReiatsuRenderBridge.sceneDepth(current.sceneDepth),
					clampNearest());
			pass.setUniform("ReiatsuPost", compositeUniform);
			pass.draw(3, 1, 0, 0);
		}
		postPasses++;
		framePostPasses++;
	}

	/**
	 * Draws every queued sparkle set in one pass over the output color against scene depth. Each
	 * draw emits pointCount vertices with no vertex buffer bound, using per-draw sparkle, water
	 * and transform uniforms.
	 */
	private void drawDeferredSparkles(DeferredSparkleState current) {
		float time = animationTime();
		ReiatsuDebugState.Snapshot debug = ReiatsuDebugState.snapshot();
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(
				() -> "BleachCraft Reiatsu Shader isolated sparkles")
				.withColorAttachment(current.outputColor)
				.withDepthAttachment(current.sceneDepth, OptionalDouble.empty())
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, current.targets.width(), current.targets.height()));
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor)) {
			// The pipeline is set before the scissor check; an empty scissor returns without
			// drawing and without counting a post pass.
			pass.setPipeline(ReiatsuPipelines.OUTER_SPARKLE);
			RenderSystem.bindDefaultUniforms(pass);
			if (!applyScissor(pass, current.scissor, current.targets.width(), current.targets.height())) {
				return;
			}
			for (SparkleDraw sparkleDraw : current.draws) {
				PreparedDraw prepared = sparkleDraw.prepared();
				ReiatsuSubmitNode node = prepared.node();
				GpuBufferSlice sparkle = sparkleUniforms.writeUniform(
						new ReiatsuUniforms.Sparkle(
								node.pose().pose(),
								node.material(),
								node.sparkleEmitter(),
								time,
								current.outputColor.getHeight(0),
								node.context(),
								debug));
				pass.setUniform("DynamicTransforms", prepared.transform());
				pass.setUniform("ReiatsuSparkle", sparkle);
				pass.setUniform(
						"ReiatsuWater",
						waterUniforms.writeUniform(
								new ReiatsuUniforms.Water(ReiatsuRenderBridge.waterState(node.context()))));
				pass.setUniform("Projection", prepared.projection());
				pass.draw(sparkleDraw.pointCount(), 1, 0, 0);
				frameSparkleDraws++;
			}
		}
		postPasses++;
		framePostPasses++;
	}

	/**
	 * Builds a color-only pass with no depth attachment covering the whole output; the caller owns
	 * the pass and must close it.
	 */
	private static RenderPass singleColorPass(
			String label,
			GpuTextureView output,
			Optional<Vector4fc> clear) {
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> label)
				.withColorAttachment(output, clear)
				.withRenderArea(
						new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		return encoder.createRenderPass(descriptor);
	}

	/**
	 * Maps a full-size scissor onto the half-size bloom targets before applying it.
	 */
	private static boolean applyHalfScissor(
			RenderPass pass,
			ScissorState scissor,
			ReiatsuTargets targets) {
		return applyScissor(
				pass,
				scaledScissor(
						scissor,
						targets.width(),
						targets.height(),
						targets.halfWidth(),
						targets.halfHeight()),
				targets.halfWidth(),
				targets.halfHeight());
	}

	/**
	 * Returns false when the clipped scissor is enabled but empty, and callers then skip drawing.
	 * A disabled scissor returns true and leaves the pass unclipped.
	 */
	private static boolean applyScissor(RenderPass pass, ScissorState scissor, int width, int height) {
		ScissorState clipped = scaledScissor(scissor, width, height, width, height);
		if (!clipped.enabled()) {
			return true;
		}
		if (clipped.width() <= 0 || clipped.height() <= 0) {
			return false;
		}
		pass.enableScissor(clipped.x(), clipped.y(), clipped.width(), clipped.height());
		return true;
	}

	/**
	 * Clamps a scissor to the source size and rescales it to the target size, rounding outward.
	 * For example, (10,20,100,50) from 1920x1080 to 960x540 gives (5,10,50,25), and (11,20,100,50)
	 * gives (5,10,51,25) because 5.5 floors to 5 and 55.5 ceils to 56.
	 */
	static ScissorState scaledScissor(
			ScissorState scissor,
			int sourceWidth,
			int sourceHeight,
			int targetWidth,
			int targetHeight) {
		ScissorState result = new ScissorState();
		// Any non-positive size yields an enabled zero-size scissor, so applyScissor reports
		// nothing to draw.
		if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
			result.enable(0, 0, 0, 0);
			return result;
		}
		if (!scissor.enabled()) {
			return result;
		}
		// Long arithmetic keeps x plus width from overflowing int before clamping.
		long x = Math.clamp(scissor.x(), 0L, sourceWidth);
		long y = Math.clamp(scissor.y(), 0L, sourceHeight);
		long right = Math.clamp((long) scissor.x() + scissor.width(), x, sourceWidth);
		long top = Math.clamp((long) scissor.y() + scissor.height(), y, sourceHeight);
		// A scissor lying fully outside the source also becomes enabled and zero-size rather than
		// disabled.
		if (right <= x || top <= y) {
			result.enable(0, 0, 0, 0);
			return result;
		}
		int scaledX = (int) Math.floor((double) x * targetWidth / sourceWidth);
		int scaledY = (int) Math.floor((double) y * targetHeight / sourceHeight);
		int scaledRight = (int) Math.ceil((double) right * targetWidth / sourceWidth);
		int scaledTop = (int) Math.ceil((double) top * targetHeight / sourceHeight);
		result.enable(scaledX, scaledY, scaledRight - scaledX, scaledTop - scaledY);
		return result;
	}

	/**
	 * Prefers the render system's color override over the main render target; both go through the
	 * bridge's color mapping.
	 */
	private static GpuTextureView outputColor() {
		if (RenderSystem.outputColorTextureOverride != null) {
			return ReiatsuRenderBridge.mapOutputColor(RenderSystem.outputColorTextureOverride);
		}
		RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		return ReiatsuRenderBridge.mapOutputColor(
				Objects.requireNonNull(target.getColorTextureView(), "Main color texture is unavailable"));
	}

	/**
	 * The depth override is returned as is, without bridge mapping; without one, the main target's
	 * depth is required.
	 */
	private static GpuTextureView outputDepth() {
		if (RenderSystem.outputDepthTextureOverride != null) {
			return RenderSystem.outputDepthTextureOverride;
		}
		RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
		return Objects.requireNonNull(target.getDepthTextureView(), "Main depth texture is unavailable");
	}

	private static void validateAttachments(GpuTextureView outputColor, GpuTextureView sceneDepth) {
		if (outputColor.texture().getFormat() != GpuFormat.RGBA8_UNORM) {
			throw new IllegalStateException("Reiatsu Shader requires RGBA8_UNORM output, found "
					+ outputColor.texture().getFormat());
		}
		if (sceneDepth.texture().getFormat() != GpuFormat.D32_FLOAT) {
			throw new IllegalStateException(
					"Reiatsu Shader requires D32_FLOAT reverse-Z depth, found "
							+ sceneDepth.texture().getFormat());
		}
	}

	/**
	 * An audit system property pins the time, by default to 12.0. Otherwise it counts game ticks
	 * at 0.05 per tick with the partial tick added, so tick 200 at partial 0.5 gives 10.025, and
	 * it is 0 when no level is loaded.
	 */
	private static float animationTime() {
		if (Boolean.getBoolean("bleachcraft.reiatsuAudit")) {
			return Float.parseFloat(System.getProperty("bleachcraft.reiatsuAuditTime", "12.0"));
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return 0f;
		}
		float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		return (minecraft.level.getGameTime() + partial) * 0.05f;
	}

	/**
	 * Every lab texture is bound with repeat wrapping, nearest for rank data and linear for the
	 * rest.
	 */
	private static void bindLabTextures(RenderPass pass) {
		for (LabTexture binding : LAB_TEXTURES) {
			AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(binding.texture());
			pass.bindTexture(
					binding.sampler(),
					texture.getTextureView(),
					RenderSystem.getSamplerCache().getRepeat(
							binding.rankData() ? FilterMode.NEAREST : FilterMode.LINEAR));
		}
	}

	private static GpuSampler clampNearest() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	private static GpuSampler clampLinear() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	private static GpuSampler repeatLinear() {
		return RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
	}

	/**
	 * Everything captured at prepare time for one submit; the staged draw is resolved to buffers
	 * only in executeGroup.
	 */
	private record PreparedDraw(
			ReiatsuSubmitNode node,
			StagedVertexBuffer.Draw draw,
			GpuBufferSlice transform,
			GpuBufferSlice projection,
			ReiatsuScreenBounds.Snapshot bounds,
			float fovFactor) {
	}

	/**
	 * Pairs a prepared draw with its resolved execute info.
	 */
	private record ExecutableDraw(
			PreparedDraw prepared,
			StagedVertexBuffer.ExecuteInfo info) {
	}

	private record PolicyDraw(ExecutableDraw draw, ReiatsuPostPolicy policy) {
	}

	/**
	 * pointCount is always positive, since only draws with a count above zero are queued.
	 */
	private record SparkleDraw(PreparedDraw prepared, int pointCount) {
	}

	private record PreparedGroup(List<PreparedDraw> draws, ScissorState scissor) {
	}

	/**
	 * Pending sparkle work for one context; the targets are compared by identity when later runs
	 * are queued.
	 */
	private static final class DeferredSparkleState {
		private final ReiatsuRenderContext context;
		private final GpuTextureView outputColor;
		private final GpuTextureView sceneDepth;
		private final ReiatsuTargets targets;
		private final ScissorState scissor;
		private final List<SparkleDraw> draws = new ArrayList<>();

		private DeferredSparkleState(
				ReiatsuRenderContext context,
				GpuTextureView outputColor,
				GpuTextureView sceneDepth,
				ReiatsuTargets targets,
				ScissorState scissor) {
			this.context = context;
			this.outputColor = outputColor;
			this.sceneDepth = sceneDepth;
			this.targets = targets;
			this.scissor = scissor;
		}
	}

	/**
	 * Per-frame counters published by endFrame; target-pool fields reflect the pool at the moment
	 * of the snapshot.
	 */
	public record PipelineStats(
			long frame,
			long geometryDraws,
			long sparkleDraws,
			long lightDraws,
			long geometryPasses,
			long postPasses,
			long worldComposites,
			long firstPersonComposites,
			long guiComposites,
			int cachedOutputs,
			long targetAllocations,
			long submissions,
			long targetBytes) {
		static PipelineStats empty() {
			return new PipelineStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		}

		/**
		 * Combines two snapshots, keeping the later frame serial and summing every counter.
		 */
		PipelineStats plus(PipelineStats other) {
			return new PipelineStats(
					Math.max(frame, other.frame),
					geometryDraws + other.geometryDraws,
					sparkleDraws + other.sparkleDraws,
					lightDraws + other.lightDraws,
					geometryPasses + other.geometryPasses,
					postPasses + other.postPasses,
					worldComposites + other.worldComposites,
					firstPersonComposites + other.firstPersonComposites,
					guiComposites + other.guiComposites,
					cachedOutputs + other.cachedOutputs,
					targetAllocations + other.targetAllocations,
					submissions + other.submissions,
					targetBytes + other.targetBytes);
		}
	}

	/**
	 * Accumulated capture for one context and one set of targets. The bloom flag and radius may
	 * only move from unset to one fixed radius, and the screen bounds and scissor grow as runs
	 * join.
	 */
	private static final class CaptureState {
		private final ReiatsuRenderContext context;
		private final GpuTextureView outputColor;
		private final GpuTextureView sceneDepth;
		private final ReiatsuTargets targets;
		private final ScissorState scissor;
		private boolean outlineEnabled;
		private boolean bloomEnabled;
		private float bloomRadius;
		private ReiatsuScreenBounds.Snapshot bounds;
		/**
		 * The bloom mode is fixed when the capture starts, so a mode change takes effect only at
		 * the next capture.
		 */
		private final ReiatsuBloomMode bloomMode = ReiatsuBloomMode.current();

		private CaptureState(
				ReiatsuRenderContext context,
				GpuTextureView outputColor,
				GpuTextureView sceneDepth,
				ReiatsuTargets targets,
				ScissorState scissor,
				boolean outlineEnabled,
				boolean bloomEnabled,
				float bloomRadius,
				ReiatsuScreenBounds.Snapshot bounds) {
			this.context = context;
			this.outputColor = outputColor;
			this.sceneDepth = sceneDepth;
			this.targets = targets;
			this.scissor = scissor;
			this.outlineEnabled = outlineEnabled;
			this.bloomEnabled = bloomEnabled;
			// The radius is stored as 0 when bloom is off, so a later bloom draw sets it in
			// include without a mismatch.
			this.bloomRadius = bloomEnabled ? bloomRadius : 0f;
			this.bounds = bounds;
		}

		/**
		 * Merges one more draw into the capture; a bloom draw with a different radius than the
		 * current bloom throws.
		 */
		private void include(
				ReiatsuPostPolicy policy,
				ScissorState incomingScissor,
				ReiatsuScreenBounds.Snapshot incomingBounds) {
			outlineEnabled |= policy.hasOutline();
			if (policy.hasBloom()) {
				if (bloomEnabled
						&& Float.floatToIntBits(bloomRadius)
								!= Float.floatToIntBits(policy.bloomRadius())) {
					throw new IllegalStateException(
							"Reiatsu Shader capture mixed incompatible glow radii");
				}
				bloomEnabled = true;
				bloomRadius = policy.bloomRadius();
			}
			ReiatsuLifecyclePolicy.includeScissor(scissor, incomingScissor);
			bounds = bounds.union(incomingBounds);
		}

		private ScissorState workingScissor() {
			// Pads the bounds scissor so blur can spread past the object: ceil(96 × radius + 20)
			// with bloom (68 for radius 0.5), 16 without, or the enhanced chain's own padding in
			// enhanced mode.
			int padding = bloomEnabled ? (int) Math.ceil(96.0f * bloomRadius + 20.0f) : 16;
			if (bloomEnabled && bloomMode == ReiatsuBloomMode.ENHANCED) {
				padding = ReiatsuBloomChain.supportPadding(bloomRadius);
			}
			return bounds.scissor(targets.width(), targets.height(), padding);
		}

		/**
		 * Intersects the working scissor with the capture's merged scissor, so that with working
		 * (0,0,100,100) and scissor (50,60,200,200) the result is (50,60,50,40). A disjoint pair
		 * gives an empty clip.
		 */
		private ScissorState finalScissor() {
			ScissorState result = workingScissor();
			if (!scissor.enabled()) {
				return result;
			}
			if (!result.enabled()) {
				return new ScissorState(scissor);
			}
			int x = Math.max(result.x(), scissor.x());
			int y = Math.max(result.y(), scissor.y());
			int right = Math.min(result.x() + result.width(), scissor.x() + scissor.width());
			int top = Math.min(result.y() + result.height(), scissor.y() + scissor.height());
			result.enable(x, y, Math.max(0, right - x), Math.max(0, top - y));
			return result;
		}

		/**
		 * Builds the Post uniform with outline and bloom as 1 or 0, the blur direction, and the
		 * radius times radiusScale; this form uses a scale of 1.
		 */
		private ReiatsuUniforms.Post post(int width, int height, float blurX, float blurY) {
			return post(width, height, blurX, blurY, 1f);
		}

		private ReiatsuUniforms.Post post(
				int width,
				int height,
				float blurX,
				float blurY,
				float radiusScale) {
			return new ReiatsuUniforms.Post(
					width,
					height,
					outlineEnabled ? 1f : 0f,
					bloomEnabled ? 1f : 0f,
					blurX,
					blurY,
					bloomRadius * radiusScale,
					EXTRACTION_INTENSITY);
		}
	}
}
