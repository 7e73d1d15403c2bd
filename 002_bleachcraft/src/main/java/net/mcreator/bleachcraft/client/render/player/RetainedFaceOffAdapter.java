/*
 * Draws the Off eye of retained faces through a mod-owned vertex shader, as a backend that the
 * retained face bridge can select instead of the installed one. beginReload installs selectBackend
 * as the bridge's selector and drops all compiled programs. finishReload then checks GL
 * capabilities, bridge policy and the SHA-256 digests of the vanilla entity shader sources and the
 * mod's own shader, and precompiles one pipeline per material into the shared static maps. Plans
 * record an epoch and the exact compiled program, and every later step compares them again. draw
 * publishes a DrawScope in `drawing` so afterSetup, called from the render pass hook, can still
 * veto the draw before any output.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalDouble;

import net.mcreator.bleachcraft.mixin.retained.RetainedGlRenderPassAccessor;
import net.mcreator.bleachcraft.mixin.retained.RetainedIrisMixinPlugin;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

public final class RetainedFaceOffAdapter implements RetainedFaceBridge.Backend {
	/**
	 * Name of the uniform block that carries the per-instance slice; the same name is used for the
	 * bind group layout and for setUniform in draw.
	 */
	public static final String BLOCK = "u_BcRetainedOffEye";
	/**
	 * Hex SHA-256 that the vanilla entity vertex shader must match byte for byte before anything
	 * is compiled.
	 */
	private static final String ENTITY_SOURCE_SHA256 = "cbcb78cbca26ffd6474191e9cc701a28f9ff798b5c17a195d97f66eb5d5d536e";
	private static final String OWN_SOURCE_SHA256 = "9017ca257f6a2b4ac84fd50cd60c23c885c3ad5bac1739c96aaf01fc22315e7c";
	private static final Identifier ENTITY_SOURCE = Identifier.withDefaultNamespace("shaders/core/entity.vsh");
	private static final Identifier OWN_SOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "shaders/core/retained_face_off.vsh");
	private static final Identifier OWN_SHADER = Identifier.fromNamespaceAndPath("bleachcraft", "core/retained_face_off");
	/**
	 * Each shader source the retained program depends on, with the hex SHA-256 it must have;
	 * supportedDependencySources also requires exactly this key set.
	 */
	static final Map<Identifier, String> SOURCE_DEPENDENCIES = Map.of(
			Identifier.withDefaultNamespace("shaders/core/entity.fsh"),
					"14cdae28f2a2e30029ef4278034a8d73f302b03a24f20aaf40afafd5d93bb620",
			Identifier.withDefaultNamespace("shaders/include/light.glsl"),
					"54190d6e376de13163c96d74e0cebb52ea2cbefdc8999b655253b1dad57cd52c",
			Identifier.withDefaultNamespace("shaders/include/fog.glsl"),
					"c1b47816bc9a3689ea815226c8ff2ba1b143ea40f094eb61cfede85c604ac8e6",
			Identifier.withDefaultNamespace("shaders/include/dynamictransforms.glsl"),
					"bb48ff3521e88334a0ff7c27fc9fc33c200cb45bcc4955790f7a1a8ea9a9ed8d",
			Identifier.withDefaultNamespace("shaders/include/projection.glsl"),
					"1a192328e4d691f127667f6e363b5c37b774605fa146e5808d2710d3f2950c85",
			Identifier.withDefaultNamespace("shaders/include/sample_lightmap.glsl"),
					"7886da1ba28d8d4bcdaf36778d2fbd771031da412123c2e29a58c1f6d3417deb");
	private static final RetainedFaceOffAdapter INSTANCE = new RetainedFaceOffAdapter();
	/**
	 * Sentinel returned by offContext when Iris is absent, so a non-null context always means the
	 * Off path may draw.
	 */
	private static final Object NO_IRIS = new Object();
	private static final RetainedFaceBridge.Scope NO_SCOPE = () -> {
	};
	/**
	 * Vertex layout of the retained geometry: rest position, an unsigned tint kind, UV0 and rest
	 * normal, in this order.
	 */
	private static final VertexFormat FORMAT = VertexFormat.builder(0).addAttribute("BcRestPosition", GpuFormat.RGB32_FLOAT)
			.addAttribute("BcTintKind", GpuFormat.R32_UINT).addAttribute("UV0", GpuFormat.RG32_FLOAT)
			.addAttribute("BcRestNormal", GpuFormat.RGB32_FLOAT).build();
	private static final BindGroupLayout INSTANCE_LAYOUT = BindGroupLayout.builder()
			.withUniform(BLOCK, UniformType.UNIFORM_BUFFER).build();
	/**
	 * Built pipelines are kept across reloads, because computeIfAbsent reuses them; only the
	 * compiled programs are cleared on invalidation.
	 */
	private static final Map<RetainedFaceOffMaterial, RenderPipeline> pipelines = new EnumMap<>(
			RetainedFaceOffMaterial.class);
	private static final Map<RetainedFaceOffMaterial, CompiledProgram> programs = new EnumMap<>(
			RetainedFaceOffMaterial.class);
	private static final Map<RetainedFaceOffMaterial, String> materialReloadResults = new EnumMap<>(
			RetainedFaceOffMaterial.class);
	/**
	 * Last value of offContext seen by epoch(); any change of identity bumps generation.
	 */
	private static Object lastContext;
	/**
	 * Raised by invalidation, by each finished compile pass and by context changes; observedEpoch
	 * follows it and never decreases.
	 */
	private static long generation;
	private static long observedEpoch;
	private static boolean selectorInstalled;
	private static boolean reloadReady;
	private static volatile ReloadEvidence lastReload = new ReloadEvidence("not_attempted", false, false, false);
	private static volatile String lastInvalidationReason = "none";
	/**
	 * Scope of the draw in progress, non-null only inside draw; afterSetup reads it to decide
	 * whether to allow the native draw.
	 */
	private static DrawScope drawing;

	private RetainedFaceOffAdapter() {
	}

	/**
	 * Must run on the render thread before finishReload; invalidating here makes every existing
	 * plan stale until the new programs are built.
	 */
	public static void beginReload() {
		RenderSystem.assertOnRenderThread();
		if (!selectorInstalled) {
			RetainedFaceBridge.setSelector(RetainedFaceOffAdapter::selectBackend);
			selectorInstalled = true;
		}
		invalidatePrograms("shader_reload");
	}

	public static void finishReload(ShaderManager shaders, ResourceManager resources) {
		RenderSystem.assertOnRenderThread();
		// Cleared first so that every early return below leaves the backend not ready with no
		// programs.
		reloadReady = false;
		programs.clear();
		materialReloadResults.clear();
		ReloadEvidence capabilities;
		try {
			// LWJGL throws IllegalStateException here when no GL context is current on this
			// thread.
			GLCapabilities caps = GL.getCapabilities();
			capabilities = new ReloadEvidence("checking", caps.OpenGL33,
					caps.GL_ARB_gpu_shader5, caps.GL_ARB_gpu_shader_fp64);
		} catch (IllegalStateException noOpenGl) {
			lastReload = new ReloadEvidence("no_gl_context", false, false, false);
			RetainedFaceAudit.reject("off_gl_capability");
			return;
		}
		lastReload = capabilities;
		try {
			if (!supportedCapabilities(capabilities.openGl33(), capabilities.gpuShader5(),
					capabilities.gpuShaderFp64())) {
				lastReload = capabilities.withResult("missing_capability");
				RetainedFaceAudit.reject("off_gl_capability");
				return;
			}
			// An unknown policy or fast math ends the reload without an audit rejection, only
			// recording the result.
			if (!RetainedFaceBridge.policyKnown()) {
				lastReload = capabilities.withResult("policy_unknown");
				return;
			}
			if (RetainedFaceBridge.fastMath()) {
				lastReload = capabilities.withResult("fast_math");
				return;
			}
			// Every source is read before any digest check; a missing resource makes orElseThrow
			// throw NoSuchElementException, which is reported as source_unavailable.
			byte[] original, owned;
			try (InputStream input = resources.getResource(ENTITY_SOURCE).orElseThrow().open()) {
				original = input.readAllBytes();
			}
			try (InputStream input = resources.getResource(OWN_SOURCE).orElseThrow().open()) {
				owned = input.readAllBytes();
			}
			Map<Identifier, byte[]> dependencies = new HashMap<>();
			for (Identifier source : SOURCE_DEPENDENCIES.keySet()) {
				try (InputStream input = resources.getResource(source).orElseThrow().open()) {
					dependencies.put(source, input.readAllBytes());
				}
			}
			// Only compile against the exact shader sources the retained program was written for
			if (!supportedSources(original, owned) || !supportedDependencySources(dependencies)
					|| shaders.getShader(OWN_SHADER, ShaderType.VERTEX) == null) {
				lastReload = capabilities.withResult("source_rejected");
				RetainedFaceAudit.reject("off_shader_source");
				return;
			}
			// Each material compiles on its own, so a failure in one is recorded and the loop goes
			// on with the next; a disabled EMISSIVE is skipped.
			for (RetainedFaceOffMaterial descriptor : RetainedFaceOffMaterial.values()) {
				if (descriptor == RetainedFaceOffMaterial.EMISSIVE && !descriptor.enabled()) {
					materialReloadResults.put(descriptor, "disabled");
					continue;
				}
				try {
					RenderPipeline retained = ownedPipeline(descriptor);
					GpuDevice device = RenderSystem.getDevice();
					CompiledRenderPipeline result = device.precompilePipeline(retained, shaders::getShader);
					// Only a valid GlRenderPipeline is kept, together with the device it was built
					// on, so a later device change makes the program unusable.
					if (result instanceof GlRenderPipeline actual && actual.isValid()) {
						programs.put(descriptor, new CompiledProgram(retained, actual, device));
						materialReloadResults.put(descriptor, "ready");
					} else {
						materialReloadResults.put(descriptor, "compile_rejected");
						RetainedFaceAudit.reject("off_shader_compile_" + descriptor.name());
					}
				} catch (RuntimeException failure) {
					materialReloadResults.put(descriptor, "exception:" + failure.getClass().getSimpleName());
					RetainedFaceAudit.reject("off_shader_unavailable_" + descriptor.name());
				}
			}
			// Ready when at least one material compiled; bumping generation stales plans made
			// against the previous programs.
			reloadReady = !programs.isEmpty();
			generation++;
			lastReload = capabilities.withResult(reloadReady ? "ready" : "compile_rejected");
		} catch (IOException | NoSuchElementException failure) {
			lastReload = capabilities.withResult("source_unavailable");
			RetainedFaceAudit.reject("off_shader_unavailable");
		} catch (RuntimeException failure) {
			lastReload = capabilities.withResult("exception:" + failure.getClass().getSimpleName());
			RetainedFaceAudit.reject("off_shader_unavailable");
		}
	}

	public static void invalidatePrograms() {
		invalidatePrograms("device_cache_clear");
	}

	/**
	 * Any reason is recorded for evidence(); clearing programs and bumping generation make
	 * planCurrent fail for every existing plan.
	 */
	private static void invalidatePrograms(String reason) {
		lastInvalidationReason = reason;
		reloadReady = false;
		programs.clear();
		materialReloadResults.clear();
		generation++;
	}

	/**
	 * Both the vanilla entity shader and the owned shader must match; a change to either rejects
	 * the whole reload.
	 */
	static boolean supportedSources(byte[] original, byte[] owned) {
		return ENTITY_SOURCE_SHA256.equals(digest(original)) && OWN_SOURCE_SHA256.equals(digest(owned));
	}

	static boolean supportedDependencySources(Map<Identifier, byte[]> sources) {
		// Extra or missing entries fail here, before any digest is computed.
		if (!sources.keySet().equals(SOURCE_DEPENDENCIES.keySet()))
			return false;
		for (Map.Entry<Identifier, String> expected : SOURCE_DEPENDENCIES.entrySet()) {
			byte[] content = sources.get(expected.getKey());
			if (content == null || !expected.getValue().equals(digest(content)))
				return false;
		}
		return true;
	}

	private static String digest(byte[] bytes) {
		try {
			// Produces lowercase hex, matching the form of the stored digests; SHA-256 is required
			// on every Java platform, hence the AssertionError.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}

	static boolean supportedCapabilities(boolean openGl33, boolean gpuShader5, boolean gpuShaderFp64) {
		return openGl33 && gpuShader5 && gpuShaderFp64;
	}

	/**
	 * With the system property bleachcraft.retainedFace.offEnabled unset, the installed backend
	 * stays; with it set, this backend is chosen when offContext is non-null, otherwise the Iris
	 * replay backend if one was found, otherwise the installed one.
	 */
	static RetainedFaceBridge.Backend selectBackend(RetainedFaceBridge.Backend installed) {
		if (!Boolean.getBoolean("bleachcraft.retainedFace.offEnabled"))
			return installed;
		if (offContext() != null)
			return INSTANCE;
		return OptionalIris.replay != null ? OptionalIris.replay : installed;
	}

	// Non-null while the Off eye path may draw: a sentinel without Iris, otherwise Iris' vanilla context token
	private static Object offContext() {
		// Without Iris the sentinel allows drawing; with Iris but no context handle, or when the
		// handle throws, null blocks the Off path.
		if (!OptionalIris.present)
			return NO_IRIS;
		if (OptionalIris.vanilla == null)
			return null;
		try {
			return (Object) OptionalIris.vanilla.invoke();
		} catch (Throwable unsupported) {
			return null;
		}
	}

	/**
	 * The device is kept as an Object and only compared by identity against
	 * RenderSystem.getDevice().
	 */
	private record CompiledProgram(RenderPipeline pipeline, GlRenderPipeline compiled, Object device) {
	}

	/**
	 * A plan pins the epoch, material and compiled program it was prepared with, so planCurrent
	 * can detect any reload, context or device change since.
	 */
	private record OffPlan(long epoch, RetainedFaceOffMaterial descriptor, RenderType material,
			PreparedRenderType original, CompiledProgram program) implements RetainedFaceBridge.Plan {
	}

	private record ReloadEvidence(String result, boolean openGl33, boolean gpuShader5, boolean gpuShaderFp64) {
		ReloadEvidence withResult(String next) {
			return new ReloadEvidence(next, openGl33, gpuShader5, gpuShaderFp64);
		}
	}

	/**
	 * Resolved once at class initialisation; when no loader or mod list exists, Iris counts as
	 * present but with no handles, so offContext returns null and the Off path stays off.
	 */
	private static final class OptionalIris {
		static final boolean present;
		static final MethodHandle vanilla;
		static final RetainedFaceBridge.Backend replay;
		static {
			boolean found = false;
			MethodHandle context = null;
			RetainedFaceBridge.Backend original = null;
			FMLLoader loader = FMLLoader.getCurrentOrNull();
			if (loader != null && loader.getLoadingModList() != null) {
				List<ModInfo> mods = loader.getLoadingModList().getMods();
				String iris = mods.stream().filter(m -> m.getModId().equals("iris"))
						.map(m -> m.getVersion().toString()).findFirst().orElse(null);
				found = iris != null;
				String sodium = mods.stream().filter(m -> m.getModId().equals("sodium"))
						.map(m -> m.getVersion().toString()).findFirst().orElse(null);
				String minecraft = mods.stream().filter(m -> m.getModId().equals("minecraft"))
						.map(m -> m.getVersion().toString()).findFirst().orElse(null);
				String neoforge = mods.stream().filter(m -> m.getModId().equals("neoforge"))
						.map(m -> m.getVersion().toString()).findFirst().orElse(null);
				// The helper is looked up reflectively only when the plugin accepts these
				// versions; any lookup failure leaves both handles null.
				if (RetainedIrisMixinPlugin.supports(true, iris, sodium, minecraft, neoforge)) {
					try {
						Class<?> helper = Class
								.forName("net.mcreator.bleachcraft.client.compat.retained.RetainedFaceIrisAdapter");
						context = MethodHandles.publicLookup()
								.unreflect(helper.getMethod("vanillaContextToken"));
						original = (RetainedFaceBridge.Backend) helper.getMethod("originalReplayBackend")
								.invoke(null);
					} catch (ReflectiveOperationException | LinkageError ignored) {
						context = null;
						original = null;
					}
				}
			} else {
				found = true;
			}
			present = found;
			vanilla = context;
			replay = original;
		}
	}

	@Override
	public RetainedFaceBridge.Schema schema() {
		return RetainedFaceBridge.Schema.OFF_EYE_V1;
	}

	@Override
	public VertexFormat retainedFormat() {
		return FORMAT;
	}

	@Override
	public VertexFormat currentReplayFormat(RenderType material) {
		return material.format();
	}

	@Override
	public boolean replayFormatSupported(VertexFormat candidate) {
		// Only the vanilla entity format is replayed, compared by identity.
		return candidate == DefaultVertexFormat.ENTITY;
	}

	@Override
	public RetainedFaceBridge.Ids capturedIds(CustomFeatureRenderer.Submit submit) {
		// Without an Iris replay backend there are no ids to capture, so all three are zero.
		return OptionalIris.replay == null ? new RetainedFaceBridge.Ids(0, 0, 0)
				: OptionalIris.replay.capturedIds(submit);
	}

	@Override
	public RetainedFaceBridge.Scope enterReplay(RetainedFaceBridge.Ids ids) {
		return NO_SCOPE;
	}

	@Override
	public boolean instanceSupported(RetainedFaceBridge.Instance instance) {
		// Requires an affine pose (bottom row 0, 0, 0, 1) with a finite, positive 3x3 determinant;
		// a mirrored pose, for example x scaled by -1, gives a determinant of -1 and is rejected.
		Matrix4f pose = instance.pose().pose();
		return instance.normalPolicyKnown() && Float.isFinite(instance.eyeOffset()) && pose.isFinite()
				&& instance.pose().normal().isFinite() && pose.m03() == 0.0F && pose.m13() == 0.0F
				&& pose.m23() == 0.0F && pose.m33() == 1.0F && Float.isFinite(pose.determinant3x3())
				&& pose.determinant3x3() > 0.0F;
	}

	@Override
	public Optional<RetainedFaceBridge.Plan> preparePlan(RetainedFaceBridge.Geometry geometry,
			RenderType material, RetainedFaceBridge.FrameState frame) {
		// Any failing condition yields no plan, including a pipeline that maps to no descriptor, a
		// missing program, another device, empty or non-finite geometry, or a non-entity format.
		RetainedFaceOffMaterial descriptor = RetainedFaceOffMaterial.fromOriginal(frame.original().pipeline());
		CompiledProgram program = descriptor == null ? null : programs.get(descriptor);
		if (!reloadReady || program == null || !descriptor.enabled()
				|| program.device != RenderSystem.getDevice() || offContext() == null
				|| !RetainedFaceBridge.policyKnown() || RetainedFaceBridge.fastMath()
				|| material.format() != DefaultVertexFormat.ENTITY || geometry.vertexCount() == 0
				|| !geometry.finite())
			return Optional.empty();
		return Optional.of(new OffPlan(epoch(), descriptor, material, frame.original(), program));
	}

	@Override
	public boolean planCurrent(RetainedFaceBridge.Plan plan) {
		// Recomputes epoch(), so a context change since preparePlan makes the plan stale even
		// without a reload.
		return plan instanceof OffPlan eye && reloadReady && eye.descriptor.enabled()
				&& eye.epoch == epoch()
				&& eye.program == programs.get(eye.descriptor)
				&& eye.original.pipeline() == eye.descriptor.originalPipeline()
				&& eye.program.device == RenderSystem.getDevice()
				&& offContext() != null;
	}

	@Override
	public long epoch() {
		// Example: generation is 3 and Iris' context token changes, so generation becomes 4; a
		// plan made at epoch 3 then fails planCurrent.
		Object context = offContext();
		if (lastContext != context) {
			lastContext = context;
			generation++;
		}
		if (observedEpoch < generation)
			observedEpoch = generation;
		return observedEpoch;
	}

	@Override
	public PreparedRenderType refreshOriginal(RenderType material, RetainedFaceBridge.FrameState frame) {
		// Takes pipeline, target and textures freshly from the material but keeps this frame's
		// transforms and scissor.
		PreparedRenderType fresh = material.prepare();
		return new PreparedRenderType(fresh.pipeline(), fresh.outputTarget(),
				frame.original().dynamicTransforms(), frame.original().scissorState(), fresh.textures());
	}

	@Override
	public RetainedFaceBridge.DrawResult drawRetained(RetainedFaceBridge.Plan plan,
			RetainedFaceBridge.DrawBuffers buffers, GpuBufferSlice instance,
			RetainedFaceBridge.FrameState frame, RetainedFaceBridge.FirstOutputGuard guard) {
		// The plan must still be current and must belong to this frame's original before anything
		// is prepared.
		if (!(plan instanceof OffPlan eye) || !planCurrent(plan) || eye.original != frame.original())
			return stale(guard);
		PreparedRenderType fresh = refreshOriginal(eye.material, frame);
		// Checked again after prepare, and the refreshed pipeline must still be the descriptor's
		// original one, or the draw is reported stale.
		if (!planCurrent(plan) || fresh.pipeline() != eye.descriptor.originalPipeline())
			return stale(guard);
		return draw(eye.descriptor, fresh, eye.program.pipeline, eye.program.compiled, buffers, instance,
				guard);
	}

	@Override
	public RetainedFaceBridge.DrawResult drawOriginal(PreparedRenderType prepared,
			RetainedFaceBridge.DrawBuffers buffers, RetainedFaceBridge.FirstOutputGuard guard) {
		RetainedFaceOffMaterial descriptor = RetainedFaceOffMaterial.fromOriginal(prepared.pipeline());
		if (offContext() == null || descriptor == null)
			return stale(guard);
		// No compiled program and no instance slice, so afterSetup only checks that the bound
		// pipeline is the original one.
		return draw(descriptor, prepared, descriptor.originalPipeline(), null, buffers, null, guard);
	}

	/**
	 * Before any output the caller gets STALE_BEFORE_OUTPUT and may fall back; once output has
	 * started, the group cannot be redrawn, so this throws.
	 */
	private static RetainedFaceBridge.DrawResult stale(RetainedFaceBridge.FirstOutputGuard guard) {
		if (guard.outputStarted())
			throw new IllegalStateException("Cannot replay a partially drawn Off eye group");
		return RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT;
	}

	private static RetainedFaceBridge.DrawResult draw(RetainedFaceOffMaterial descriptor,
			PreparedRenderType prepared, RenderPipeline pipeline, GlRenderPipeline program,
			RetainedFaceBridge.DrawBuffers buffers, GpuBufferSlice instance,
			RetainedFaceBridge.FirstOutputGuard guard) {
		// Only one scope may be published at a time, because afterSetup reads the single static
		// field.
		if (drawing != null)
			throw new IllegalStateException("Nested retained Off eye draw");
		DrawScope scope = new DrawScope(descriptor, pipeline, program, INSTANCE.epoch(), guard);
		drawing = scope;
		try {
			RenderTarget target = prepared.outputTarget().getRenderTarget();
			// Output texture overrides set on RenderSystem take precedence over the target's own
			// views; depth is bound only when the target uses depth.
			GpuTextureView color = RenderSystem.outputColorTextureOverride != null
					? RenderSystem.outputColorTextureOverride
					: target.getColorTextureView();
			GpuTextureView depth = target.useDepth
					? (RenderSystem.outputDepthTextureOverride != null
							? RenderSystem.outputDepthTextureOverride
							: target.getDepthTextureView())
					: null;
			try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
					() -> "BleachCraft retained Off eye", color, Optional.empty(), depth,
					OptionalDouble.empty())) {
				pass.setPipeline(pipeline);
				ScissorState scissor = prepared.scissorState();
				if (scissor.enabled())
					pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
				// The per-instance block is bound only for retained draws; original draws pass
				// null.
				if (instance != null)
					pass.setUniform(BLOCK, instance);
				pass.setVertexBuffer(0, buffers.vertices().slice());
				for (PreparedRenderType.Texture texture : prepared.textures())
					pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
				pass.setIndexBuffer(buffers.indices(), buffers.indexType());
				// The native setup for this call is where afterSetup runs and may veto the draw.
				pass.drawIndexed(buffers.indexCount(), 1, buffers.firstIndex(), buffers.baseVertex(), 0);
			}
			// If the hook never saw this draw, its result cannot be trusted, so the draw fails
			// loudly.
			if (!scope.seen)
				throw new IllegalStateException("Retained Off eye native setup guard missing");
			return scope.rejected ? RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT
					: RetainedFaceBridge.DrawResult.DRAWN;
		} finally {
			// Cleared even on exceptions so a later draw does not see a nested scope.
			drawing = null;
		}
	}

	// Runs after the render pass' native setup; vetoes the draw when the bound program is no longer current
	public static boolean afterSetup(RetainedGlRenderPassAccessor pass, boolean setup) {
		// Outside of draw the hook leaves the setup result unchanged.
		DrawScope scope = drawing;
		if (scope == null)
			return setup;
		scope.seen = true;
		if (!setup)
			throw new IllegalStateException("Retained Off eye native setup returned an empty draw");
		GlRenderPipeline actual = pass.bleachcraft$pipeline();
		// For retained draws the scope's pipeline and compiled program must still be the
		// registered ones on the current device; for original draws the pipeline must be the
		// descriptor's original; in both cases the bound GL program must be valid and the epoch
		// and context unchanged.
		boolean current = (scope.expectedProgram == null
				? scope.pipeline == scope.descriptor.originalPipeline()
				: scope.descriptor.enabled() && programs.get(scope.descriptor) != null
						&& programs.get(scope.descriptor).pipeline == scope.pipeline
						&& programs.get(scope.descriptor).compiled == scope.expectedProgram
						&& programs.get(scope.descriptor).device == RenderSystem.getDevice())
				&& actual != null && actual.info() == scope.pipeline && actual.isValid()
				&& actual.program() != GlProgram.INVALID_PROGRAM
				&& (scope.expectedProgram == null
						|| actual.program() == scope.expectedProgram.program())
				&& scope.epoch == INSTANCE.epoch() && offContext() != null;
		// Even when current, the guard gets the final say before the first draw.
		if (current && scope.guard.beforeDraw())
			return true;
		if (scope.guard.outputStarted())
			throw new IllegalStateException("Retained Off eye state changed after output");
		// Returning false skips the native draw, and draw then reports STALE_BEFORE_OUTPUT.
		scope.rejected = true;
		return false;
	}

	private static RenderPipeline ownedPipeline(RetainedFaceOffMaterial descriptor) {
		// Built once per material with the shared format, instance layout and owned shader, then
		// reused.
		return pipelines.computeIfAbsent(descriptor,
				material -> material.retainedPipeline(FORMAT, INSTANCE_LAYOUT, OWN_SHADER));
	}

	@Override
	public Map<String, Object> evidence() {
		// Read once so that the result and the capability flags come from the same reload record.
		ReloadEvidence reload = lastReload;
		Map<String, Object> materials = new LinkedHashMap<>();
		for (RetainedFaceOffMaterial material : RetainedFaceOffMaterial.values())
			materials.put(material.name(), Map.of("enabled", material.enabled(),
					"ready", programs.containsKey(material),
					"reloadResult", materialReloadResults.getOrDefault(material, "not_attempted")));
		// drawsPerGroupLimit and gpuParity are fixed values here, reported only.
		return Map.of("backend", "OFF_EYE_V1", "ready", reloadReady,
				"epoch", observedEpoch, "drawsPerGroupLimit", 64,
				"gpuParity", "UNPROVEN_SOURCE_CANDIDATE",
				"lastReloadResult", reload.result(),
				"lastInvalidationReason", lastInvalidationReason,
				"materials", materials,
				"reloadCapabilities", Map.of("OpenGL33", reload.openGl33(),
				"GL_ARB_gpu_shader5", reload.gpuShader5(),
				"GL_ARB_gpu_shader_fp64", reload.gpuShaderFp64()));
	}

	/**
	 * Per-draw state shared between draw and afterSetup; seen and rejected are written by
	 * afterSetup and read back by draw.
	 */
	private static final class DrawScope {
		final RetainedFaceOffMaterial descriptor;
		final RenderPipeline pipeline;
		final GlRenderPipeline expectedProgram;
		final long epoch;
		final RetainedFaceBridge.FirstOutputGuard guard;
		boolean seen;
		boolean rejected;

		DrawScope(RetainedFaceOffMaterial descriptor, RenderPipeline pipeline, GlRenderPipeline program,
				long epoch, RetainedFaceBridge.FirstOutputGuard guard) {
			this.descriptor = descriptor;
			this.pipeline = pipeline;
			this.expectedProgram = program;
			this.epoch = epoch;
			this.guard = guard;
		}
	}
}
