/*
 * Draws the Giralda beak bones and wind wisps on the GPU once per AfterLevel frame. Callers queue
 * wisps through submit during the frame. Then either the PanteraVfxBatch inset or the low-priority
 * AfterLevel listener runs afterLevel0, which builds the wind mesh from the drawn casters plus the
 * queue, uploads it and the beak mesh into reused GPU buffers, and draws beaks, then back wind
 * faces, then front wind faces into the main target. The glow inset redraws the uploaded wind into
 * the glow target only for the event recorded in windIn. A runtime or linkage failure sets
 * disabled, frees every buffer and stops all drawing for the session.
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
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaBeakMesh;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaWind;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the Giralda beaks and the wind tubes in one render pass: per beak its
 * upper and lower bone mesh, per wisp its tube mesh.
 *
 * <p>If a pipeline does not compile or a draw throws, the batch disables
 * itself for the session.</p>
 */
public final class GiraldaWindBatch {
	/** The wind tube vertex: 30 floats. */
	static final VertexFormat WIND_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("Wind", GpuFormat.RGBA32_FLOAT).addAttribute("Look", GpuFormat.RGBA32_FLOAT)
			.addAttribute("Tone", GpuFormat.R32_FLOAT).addAttribute("FrameN", GpuFormat.RGB32_FLOAT)
			.addAttribute("FrameB", GpuFormat.RGB32_FLOAT).addAttribute("Whirl", GpuFormat.RGBA32_FLOAT)
			.addAttribute("Layer", GpuFormat.RGBA32_FLOAT).addAttribute("Lead", GpuFormat.RGBA32_FLOAT).build();

	/** The beak vertex: position, UV and normal. */
	static final VertexFormat BEAK_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("Nrm", GpuFormat.RGB32_FLOAT).build();

	/**
	 * The wind pipelines' own binding: one std140 block whose first vec4 carries the clock in x.
	 */
	private static final BindGroupLayout WIND_IN = BindGroupLayout.builder()
			.withUniform("GiraldaWind", UniformType.UNIFORM_BUFFER).build();
	/**
	 * The beak pipeline binds the beak texture plus a block of three view-space directions: sky,
	 * key light and back light.
	 */
	private static final BindGroupLayout BEAK_IN = BindGroupLayout.builder().withSampler("Sampler0")
			.withUniform("GiraldaBeak", UniformType.UNIFORM_BUFFER).build();

	/** The main wind: front faces, alpha-blended into the main target. */
	static final RenderPipeline WIND = wind("giralda_wind", false, false);
	/** The same vertex buffer drawn over its back indices, without culling
	 * and with the BACK define. */
	static final RenderPipeline WIND_BACK = wind("giralda_wind_back", true, false);
	/** The wind drawn into the 16-bit float glow target. */
	static final RenderPipeline WIND_GLOW = wind("giralda_wind_glow", false, true);

	/** The beak: opaque and depth-writing, into the RGBA8 main target. */
	static final RenderPipeline BEAK = RenderPipeline.builder().withLocation(id("pipeline/giralda_beak"))
			.withVertexShader(id("core/giralda_beak")).withFragmentShader(id("core/giralda_beak"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(BEAK_IN)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0b111))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			.withVertexBinding(0, BEAK_FORMAT).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false)
			.build();

	/**
	 * Bound with a clamp-to-edge, nearest-filtered sampler in the beak pass.
	 */
	private static final Identifier BEAK_TEXTURE = id("gear/giralda_beak.png");

	/**
	 * These sizes create the uniform buffers and the on-stack builders, so they must match the
	 * putVec4 calls in draw: one vec4 for wind, three for beak.
	 */
	private static final int WIND_UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
	private static final int BEAK_UNIFORM_SIZE = new Std140SizeCalculator().putVec4().putVec4().putVec4().get();

	/** World up, handed to the beak shader in view space. */
	private static final Vector3f SKY_UP = new Vector3f(0f, 1f, 0f);
	/** The beak key light and its opposite, turned into view space each frame. */
	private static final Vector3f KEY = new Vector3f(0.2f, 1f, -0.7f).normalize();
	/**
	 * Mirrors KEY in x and z and keeps the same upward y.
	 */
	private static final Vector3f BACK = new Vector3f(-0.2f, 1f, 0.7f).normalize();
	/** Beaks whose head is closer to the eye than this are not drawn. */
	private static final double EYE_NEAR = 0.3;

	/** Casters farther than this from the camera are skipped. */
	private static final double WIND_VIEW = 96;

	/**
	 * Makes register run its hooks only once.
	 */
	private static boolean registered;
	/**
	 * Only ever set to true in this class, by a caught failure; once set, submit, afterLevel0 and
	 * glow all return early.
	 */
	private static boolean disabled;
	/**
	 * Set by precompile before it compiles, so a failed compile is attempted only once.
	 */
	private static boolean checked;

	/**
	 * Given closeBuffers on frames with nothing to draw and told active on frames that draw; when
	 * the buffers are actually freed is up to IdleTargetFree.
	 */
	private static final IdleTargetFree IDLE = new IdleTargetFree();

	/**
	 * Rebuilt from scratch in draw each frame. uploadWind reads its vertex and index arrays, and
	 * both the main and glow passes read its index counts.
	 */
	private static final GiraldaWind.Mesh MESH = new GiraldaWind.Mesh();
	/**
	 * Wisps for the current frame only; emptied in afterLevel's finally block and on logout.
	 */
	private static final List<Queued> QUEUE = new ArrayList<>();

	/** The beak model the GPU mesh was built from. */
	private static GiraldaBeakMesh.Model beakModel;
	/** The AfterLevel that uploaded the wind mesh; the glow draws only in that event. */
	private static RenderLevelStageEvent.AfterLevel windIn;

	/**
	 * Off-heap staging memory, grown by staging and freed in closeBuffers.
	 */
	private static ByteBuffer stagingV, stagingI;
	/**
	 * Reused across frames and grown by ensure when a mesh outgrows them.
	 */
	private static final GpuBuffer[] windBuffers = new GpuBuffer[2]; // vertex, index
	private static final GpuBuffer[] beakBuffers = new GpuBuffer[2];
	/**
	 * Created on first draw and recreated whenever closeBuffers has closed them.
	 */
	private static GpuBuffer windUniform, beakUniform;
	/** The index ranges the beak mesh is drawn over: upper, then lower. */
	private static int upperFirst, upperCount, lowerFirst, lowerCount;
	/** The AfterLevel already drawn through the inset; {@code afterLevel} skips it so the pass does not run twice. */
	private static RenderLevelStageEvent.AfterLevel drawnIn;

	private GiraldaWindBatch() {
	}

	/**
	 * Ties a wisp to its caster so draw can place it after that caster's neck tubes.
	 */
	private record Queued(int casterId, GiraldaWind.Tube tube) {
	}

	/** A wisp to draw this frame, keyed to the caster whose spread it is. */
	public static void submit(int casterId, GiraldaWind.Tube tube) {
		// Null tubes are dropped, and nothing is queued while disabled, so the queue cannot grow
		// when no draw will clear it.
		if (tube != null && !disabled)
			QUEUE.add(new Queued(casterId, tube));
	}

	/**
	 * Hooks three entry points: the main inset, the glow inset and a LOW-priority AfterLevel
	 * listener that also does the per-frame cleanup.
	 */
	static void register() {
		if (registered)
			return;
		registered = true;
		PanteraVfxBatch.inset(GiraldaWindBatch::inset);
		PanteraVfxBatch.glowInset(new PanteraVfxBatch.GlowInset() {
			// Asks for a glow pass whenever beaks or wisps exist; glow itself still returns early
			// unless this event uploaded a wind mesh.
			public boolean wants() {
				return !disabled && (!GiraldaBeaksClient.drawn().isEmpty() || !QUEUE.isEmpty());
			}

			public void draw(RenderLevelStageEvent.AfterLevel e, GpuTextureView v, GpuTextureView d, int w, int h) {
				glow(e, v, d, w, h);
			}
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.LOW, GiraldaWindBatch::afterLevel);
		// Only the CPU-side mesh and queue are cleared on logout; GPU buffers are left as they
		// are.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
			MESH.clear();
			QUEUE.clear();
		});
	}

	/**
	 * Runs inside {@link PanteraVfxBatch}'s {@code AfterLevel} pass and marks
	 * the event so {@code afterLevel} does not draw it again.
	 */
	private static void inset(RenderLevelStageEvent.AfterLevel event) {
		// Recorded before drawing so afterLevel can recognise this same event object and skip it.
		drawnIn = event;
		afterLevel0(event);
	}

	/**
	 * The standalone path for events the inset did not draw. Always resets
	 * the per-frame state and the queue afterwards.
	 */
	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		try {
			// Identity comparison: only the exact event object the inset handled is skipped.
			if (drawnIn != event)
				afterLevel0(event);
		} finally {
			// Runs whether the draw happened, was skipped or threw, so queued wisps and the event
			// markers last a single frame.
			drawnIn = null;
			windIn = null;
			QUEUE.clear();
		}
	}

	public static boolean enabled() {
		return !disabled;
	}

	/**
	 * Seconds of game time including the partial tick, wrapped every 72,000
	 * ticks.
	 */
	static double clock(Minecraft mc) {
		// Example: game time 144,010 with partial 0.5 gives (10 + 0.5) / 20 = 0.525 seconds.
		// Results stay below 3600.05.
		var level = mc.level;
		// When the tick rate is not running normally the partial tick is pinned at 1.
		float partial = level.tickRateManager().runsNormally() ? mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)
				: 1f;
		return (level.getGameTime() % 72000 + partial) / 20.0;
	}

	private static void afterLevel0(RenderLevelStageEvent.AfterLevel e) {
		if (disabled)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		try {
			// Casters whose beaks are drawn this frame; together with the queue they decide
			// whether any work exists.
			var drawn = GiraldaBeaksClient.drawn();
			if (drawn.isEmpty() && QUEUE.isEmpty()) {
				// Nothing to draw: still compile the pipelines once beaks are
				// live, and let the idle tracker free the buffers.
				if (!checked && GiraldaBeaksClient.live() > 0)
					precompile(RenderSystem.getDevice());
				// Empty frame: report idleness and pass closeBuffers as the release action.
				IDLE.idle(GiraldaWindBatch::closeBuffers);
				return;
			}
			IDLE.active();
			draw(mc, e, drawn);
		} catch (RuntimeException | LinkageError ex) {
			// LinkageError is caught too, so a failed class link disables the batch instead of
			// escaping the render event.
			disabled = true;
			closeBuffers();
			BleachcraftMod.LOGGER.warn(
					"Giralda wind batch disabled for this session (the beaks and the wind are not drawn): {}",
					ex.toString());
		}
	}

	private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel e,
			List<GiraldaBeaksClient.Drawn> drawn) {
		CameraRenderState camera0 = e.getLevelRenderState().cameraRenderState;
		if (camera0 == null)
			return;
		Vec3 camera = camera0.pos;
		double clock = clock(mc);

		// Cleared here so the mesh holds only this frame's tubes.
		MESH.clear();
		for (GiraldaBeaksClient.Drawn d : drawn) {
			// Squared distance against 96 squared (9216). A caster 100 blocks away is skipped, and
			// so are its queued wisps, because drawnHas still finds it in the list below.
			if (camera.distanceToSqr(d.x(), d.y(), d.z()) > 96.0 * 96.0)
				continue;
			List<GiraldaWind.Tube> tubes = d.tubes();
			// The neck tubes first, then this caster's queued tubes, then
			// the remaining tubes.
			int necks = Math.min(d.necks(), tubes.size());
			for (int i = 0; i < necks; i++)
				MESH.add(tubes.get(i), clock, camera.x, camera.y, camera.z);
			for (Queued q : QUEUE)
				if (q.casterId() == d.casterId())
					MESH.add(q.tube(), clock, camera.x, camera.y, camera.z);
			for (int i = necks; i < tubes.size(); i++)
				MESH.add(tubes.get(i), clock, camera.x, camera.y, camera.z);
		}
		// Queued wisps whose caster has no drawn entry are appended after all casters.
		for (Queued q : QUEUE)
			if (!drawnHas(drawn, q.casterId()))
				MESH.add(q.tube(), clock, camera.x, camera.y, camera.z);

		GiraldaBeakMesh.Model model = GiraldaBeakMesh.model();
		// Each beak adds one transform for its upper and one for its lower
		// bone; a head right at the eye is skipped.
		List<double[]> heads = new ArrayList<>();
		// Both bones must exist; otherwise no beak transforms are made, though the wind may still
		// draw.
		if (model != null && model.bone("beakUpper") != null && model.bone("beakLower") != null) {
			for (GiraldaBeaksClient.Drawn d : drawn) {
				for (GiraldaBeaks.Beak b : d.beaks()) {
					double[] h = b.head();
					double ex = h[0] - camera.x, ey = h[1] - camera.y, ez = h[2] - camera.z;
					// Compares squared distances: EYE_NEAR squared is 0.09, so a head 0.2 blocks
					// from the eye (0.04) is skipped.
					if (ex * ex + ey * ey + ez * ez < EYE_NEAR * EYE_NEAR)
						continue;
					// Upper then lower for every beak, so in the draw loop even positions are
					// upper and odd positions are lower.
					heads.add(GiraldaBeakMesh.matrix(model, b, "beakUpper", camera.x, camera.y, camera.z));
					heads.add(GiraldaBeakMesh.matrix(model, b, "beakLower", camera.x, camera.y, camera.z));
				}
			}
		}
		if (MESH.indices == 0 && heads.isEmpty())
			return;

		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		GpuTexture mainTex = main.getColorTexture();
		GpuTextureView mainView = main.getColorTextureView();
		GpuTextureView depthView = main.getDepthTextureView();
		// The main target must be RGBA8, the color format both the beak and main wind pipelines
		// are built for.
		if (mainTex == null || mainView == null || depthView == null || mainTex.getFormat() != GpuFormat.RGBA8_UNORM)
			return;

		GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
		if (projection == null)
			return;
		GpuDevice device = RenderSystem.getDevice();
		// A compile failure throws here and is caught in afterLevel0, disabling the batch.
		if (!checked)
			precompile(device);

		int w = mainTex.getWidth(0), h = mainTex.getHeight(0);
		CommandEncoder encoder = device.createCommandEncoder();

		if (windUniform == null || windUniform.isClosed())
			windUniform = device.createBuffer(() -> "BleachCraft Giralda wind", 136, WIND_UNIFORM_SIZE);
		if (beakUniform == null || beakUniform.isClosed())
			beakUniform = device.createBuffer(() -> "BleachCraft Giralda beak", 136, BEAK_UNIFORM_SIZE);

		// Each bone and wind transform below multiplies a further copy, so this matrix stays as
		// taken from the event.
		Matrix4f modelView = new Matrix4f(e.getModelViewMatrix());
		// Beaks draw only when there are heads and uploadBeak succeeds; it returns false for a
		// model with no faces.
		boolean beaks = !heads.isEmpty() && uploadBeak(device, encoder, model);
		boolean wind = MESH.indices > 0;
		if (wind) {
			uploadWind(device, encoder);
			// Lets glow draw only with the mesh uploaded for this exact event.
			windIn = e;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			encoder.writeToBuffer(windUniform.slice(),
					Std140Builder.onStack(stack, WIND_UNIFORM_SIZE).putVec4((float) clock, 0, 0, 0).get());
			// Directions are turned into view space with w ignored, renormalised, and padded with
			// 0 to vec4.
			Vector3f sky = modelView.transformDirection(new Vector3f(SKY_UP)).normalize();
			Vector3f key = modelView.transformDirection(new Vector3f(KEY)).normalize();
			Vector3f back = modelView.transformDirection(new Vector3f(BACK)).normalize();
			encoder.writeToBuffer(beakUniform.slice(),
					Std140Builder.onStack(stack, BEAK_UNIFORM_SIZE).putVec4(sky.x, sky.y, sky.z, 0)
							.putVec4(key.x, key.y, key.z, 0).putVec4(back.x, back.y, back.z, 0).get());
		}
		// One transform slice per bone, all written before the pass opens.
		List<GpuBufferSlice> headTransforms = new ArrayList<>(heads.size());
		// Every bone matrix is narrowed to float, read by Matrix4f.set as column-major, and
		// premultiplied by the view before being written as a dynamic transform.
		if (beaks) {
			float[] f = new float[16];
			for (double[] m : heads) {
				for (int i = 0; i < 16; i++)
					f[i] = (float) m[i];
				headTransforms.add(RenderSystem.getDynamicUniforms()
						.writeTransform(new Matrix4f(modelView).mul(new Matrix4f().set(f))));
			}
		}
		// Null only when there is no wind, and then the wind pass never reads it.
		GpuBufferSlice windTransform = wind
				? RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(modelView))
				: null;

		var pb = RenderPassDescriptor
				.create(() -> "BleachCraft Giralda beaks and wind").withColorAttachment(mainView)
				.withDepthAttachment(depthView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		// One pass shares color and depth. Beaks draw first and write depth; the wind tests depth
		// without writing it, so beaks can hide wind behind them.
		try (var pass = encoder.createRenderPass(pb)) {
			if (beaks) {
				pass.setPipeline(BEAK);
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("Projection", projection);
				pass.setUniform("GiraldaBeak", beakUniform);
				AbstractTexture tex = mc.getTextureManager().getTexture(BEAK_TEXTURE);
				pass.bindTexture("Sampler0", tex.getTextureView(),
						RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
				pass.setVertexBuffer(0, beakBuffers[0].slice());
				pass.setIndexBuffer(beakBuffers[1], IndexType.INT);
				for (int i = 0; i < headTransforms.size(); i++) {
					pass.setUniform("DynamicTransforms", headTransforms.get(i));
					// Example: slot 3 is a lower bone, drawing lowerCount indices from lowerFirst.
					boolean lower = (i & 1) == 1; // upper, lower, repeated per slot
					pass.drawIndexed(lower ? lowerCount : upperCount, 1, lower ? lowerFirst : upperFirst, 0, 0);
				}
			}
			if (wind) {
				// The back faces first, then the front over them.
				for (RenderPipeline p : new RenderPipeline[]{WIND_BACK, WIND}) {
					pass.setPipeline(p);
					RenderSystem.bindDefaultUniforms(pass);
					pass.setUniform("Projection", projection);
					pass.setUniform("GiraldaWind", windUniform);
					pass.setUniform("DynamicTransforms", windTransform);
					pass.setVertexBuffer(0, windBuffers[0].slice());
					pass.setIndexBuffer(windBuffers[1], IndexType.INT);
					if (p == WIND_BACK)
						pass.drawIndexed(MESH.backIndices, 1, MESH.indices, 0, 0);
					else
						pass.drawIndexed(MESH.indices, 1, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Linear scan over the drawn casters; called once per queued wisp.
	 */
	private static boolean drawnHas(List<GiraldaBeaksClient.Drawn> drawn, int casterId) {
		for (GiraldaBeaksClient.Drawn d : drawn)
			if (d.casterId() == casterId)
				return true;
		return false;
	}

	/**
	 * Draws the wind into the shared glow target, only in the event that
	 * uploaded the wind mesh and only while its buffers are open.
	 */
	private static void glow(RenderLevelStageEvent.AfterLevel e, GpuTextureView view, GpuTextureView depth, int w,
			int h) {
		// Uses only the mesh this event uploaded; any other event, or an empty mesh, draws no
		// glow.
		if (disabled || windIn != e || MESH.indices == 0 || view == null || depth == null)
			return;
		// closeBuffers may have closed the buffers since the upload; drawing would then read
		// closed buffers.
		if (windBuffers[0] == null || windBuffers[0].isClosed() || windBuffers[1] == null || windBuffers[1].isClosed()
				|| windUniform == null || windUniform.isClosed())
			return;
		try {
			GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
			if (projection == null)
				return;
			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			// Builds a fresh transform from the event's own model-view matrix, rather than reusing
			// the one written in draw.
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(e.getModelViewMatrix()));
			var pb = RenderPassDescriptor
					.create(() -> "BleachCraft Giralda wind glow").withColorAttachment(view)
					.withDepthAttachment(depth)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (var pass = encoder.createRenderPass(pb)) {
				pass.setPipeline(WIND_GLOW);
				RenderSystem.bindDefaultUniforms(pass);
				pass.setUniform("Projection", projection);
				pass.setUniform("GiraldaWind", windUniform);
				pass.setUniform("DynamicTransforms", transform);
				pass.setVertexBuffer(0, windBuffers[0].slice());
				pass.setIndexBuffer(windBuffers[1], IndexType.INT);
				// Only the front index range goes into the glow; the back range is not drawn here.
				pass.drawIndexed(MESH.indices, 1, 0, 0, 0);
			}
		} catch (RuntimeException | LinkageError ex) {
			// A glow failure disables the whole batch in the same way as a main-draw failure.
			disabled = true;
			closeBuffers();
			BleachcraftMod.LOGGER.warn(
					"Giralda wind batch disabled for this session (its glow failed): {}",
					ex.toString());
		}
	}

	private static void uploadWind(GpuDevice device, CommandEncoder encoder) {
		// 30 floats per wind vertex. Example: 100 vertices give 3000 floats, or 12,000 bytes.
		int vFloats = MESH.verts * 30;
		// One index buffer holds the front indices followed by the back indices.
		int iInts = MESH.indices + MESH.backIndices;
		long vBytes = vFloats * 4L, iBytes = iInts * 4L;
		windBuffers[0] = ensure(device, windBuffers[0], "wind vertices", 40, vBytes);
		windBuffers[1] = ensure(device, windBuffers[1], "wind indices", 72, iBytes);
		stagingV = staging(stagingV, vBytes);
		stagingI = staging(stagingI, iBytes);
		// Position is reset to 0 and limit set to the exact byte count, so writeToBuffer uploads
		// only this frame's data. The float and int views below write from offset 0 without moving
		// this position.
		stagingV.clear().limit((int) vBytes);
		stagingI.clear().limit((int) iBytes);
		stagingV.asFloatBuffer().put(MESH.v, 0, vFloats);
		IntBuffer ii = stagingI.asIntBuffer();
		ii.put(MESH.idx, 0, MESH.indices);
		// Continues in the same IntBuffer right after the front indices, matching the offset the
		// back draw uses.
		ii.put(MESH.back, 0, MESH.backIndices);
		encoder.writeToBuffer(windBuffers[0].slice(0, vBytes), stagingV);
		encoder.writeToBuffer(windBuffers[1].slice(0, iBytes), stagingI);
	}

	private static ByteBuffer staging(ByteBuffer b, long bytes) {
		if (b != null && b.capacity() >= bytes)
			return b;
		// Rounds up to a power of two with a 65,536-byte floor. 12,000 bytes gives 65,536; 100,000
		// gives 131,072; exactly 131,072 stays 131,072. memRealloc keeps the old contents, or
		// allocates fresh when b is null.
		long cap = Math.max(65536, Long.highestOneBit(Math.max(1, bytes - 1)) << 1);
		return MemoryUtil.memRealloc(b, (int) cap);
	}

	/** Uploaded once per model. */
	private static boolean uploadBeak(GpuDevice device, CommandEncoder encoder,
			GiraldaBeakMesh.Model model) {
		// Cache hit: the same model instance with both buffers still open keeps the stored index
		// ranges.
		if (beakModel == model && beakBuffers[0] != null && !beakBuffers[0].isClosed() && beakBuffers[1] != null
				&& !beakBuffers[1].isClosed())
			return true;
		GiraldaBeakMesh.Bone upper = model.bone("beakUpper"), lower = model.bone("beakLower");
		int verts = upper.vertices() + lower.vertices();
		int faces = upper.faces() + lower.faces();
		if (faces == 0)
			return false;
		// 8 floats per beak vertex, matching BEAK_FORMAT (3 position + 2 UV + 3 normal), and 6
		// indices per four-vertex face.
		long vBytes = verts * 8L * 4L, iBytes = faces * 6L * 4L;
		beakBuffers[0] = ensure(device, beakBuffers[0], "beak vertices", 40, vBytes);
		beakBuffers[1] = ensure(device, beakBuffers[1], "beak indices", 72, iBytes);
		// Temporary off-heap copies, freed in finally even if a write throws.
		ByteBuffer vb = MemoryUtil.memAlloc((int) vBytes), ib = MemoryUtil.memAlloc((int) iBytes);
		try {
			FloatBuffer fv = vb.asFloatBuffer();
			fv.put(upper.v(), 0, upper.vertices() * 8);
			fv.put(lower.v(), 0, lower.vertices() * 8);
			IntBuffer ii = ib.asIntBuffer();
			// Face f becomes triangles over vertices 4f to 4f+3; for f = 2 that is 8,9,10 and
			// 8,10,11. One counter spans both bones, so lower's faces land on lower's vertices
			// only when upper holds exactly four vertices per face.
			for (int f = 0; f < faces; f++) {
				int a = f * 4;
				ii.put(a).put(a + 1).put(a + 2).put(a).put(a + 2).put(a + 3);
			}
			encoder.writeToBuffer(beakBuffers[0].slice(0, vBytes), vb);
			encoder.writeToBuffer(beakBuffers[1].slice(0, iBytes), ib);
		} finally {
			MemoryUtil.memFree(vb);
			MemoryUtil.memFree(ib);
		}
		// Upper's indices start at 0, and lower's start right after them, matching the order the
		// faces were written.
		upperFirst = 0;
		upperCount = upper.faces() * 6;
		lowerFirst = upperCount;
		lowerCount = lower.faces() * 6;
		// Stored last, so an upload that threw is not treated as cached.
		beakModel = model;
		return true;
	}

	private static GpuBuffer ensure(GpuDevice device, GpuBuffer current, String label, int usage, long size) {
		// Reuses an open buffer that is large enough. Otherwise it closes the old one and
		// allocates a power of two with a 4096-byte floor; 5000 bytes gives 8192.
		if (current != null && !current.isClosed() && current.size() >= size)
			return current;
		if (current != null && !current.isClosed())
			current.close();
		long cap = Math.max(4096, Long.highestOneBit(Math.max(1, size - 1)) << 1);
		return device.createBuffer(() -> "BleachCraft Giralda " + label, usage, cap);
	}

	/** Compiles all four pipelines once, throwing if one fails. */
	private static void precompile(GpuDevice device) {
		// Set first, so a compile failure does not run this again; the exception reaches
		// afterLevel0's catch.
		checked = true;
		for (RenderPipeline p : List.of(WIND, WIND_BACK, WIND_GLOW, BEAK))
			if (!device.precompilePipeline(p).isValid())
				throw new IllegalStateException("pipeline " + p.getLocation() + " did not compile");
	}

	/**
	 * Releases all GPU buffers and staging memory. Clearing beakModel forces a beak re-upload, and
	 * clearing windIn stops glow until the next wind upload.
	 */
	private static void closeBuffers() {
		for (GpuBuffer[] pair : new GpuBuffer[][]{windBuffers, beakBuffers})
			for (int i = 0; i < pair.length; i++) {
				if (pair[i] != null && !pair[i].isClosed())
					pair[i].close();
				pair[i] = null;
			}
		if (windUniform != null && !windUniform.isClosed())
			windUniform.close();
		if (beakUniform != null && !beakUniform.isClosed())
			beakUniform.close();
		windUniform = beakUniform = null;
		beakModel = null;
		if (stagingV != null)
			MemoryUtil.memFree(stagingV);
		if (stagingI != null)
			MemoryUtil.memFree(stagingI);
		stagingV = stagingI = null;
		windIn = null;
	}

	/**
	 * Glow variants write RGBA16F with no blending; the others blend translucently into RGBA8.
	 * Every variant tests depth without writing it, and backFaces turns off culling and adds the
	 * BACK define.
	 */
	private static RenderPipeline wind(String name, boolean backFaces, boolean glow) {
		RenderPipeline.Builder b = RenderPipeline.builder().withLocation(id("pipeline/" + name))
				.withVertexShader(id("core/giralda_wind")).withFragmentShader(id("core/giralda_wind"))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(WIND_IN)
				.withColorTargetState(glow
						? new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 0b1111)
						: new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 0b111))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
				.withVertexBinding(0, WIND_FORMAT).withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.withCull(!backFaces);
		if (backFaces)
			b = b.withShaderDefine("BACK");
		if (glow)
			b = b.withShaderDefine("GLOW");
		return b.build();
	}

	/**
	 * All resources live in the bleachcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
