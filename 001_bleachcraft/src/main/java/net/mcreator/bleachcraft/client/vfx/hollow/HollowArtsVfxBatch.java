/*
 * Runs once per frame after the level is drawn. The client fills a shared draw list. Its three
 * meshes are packed into one vertex buffer and one index buffer, and per-item palette blocks are
 * packed into one uniform buffer. Three render passes then draw onto the frame, the light target
 * and the glow target. The glow target is halved and blurred through three levels, and a composite
 * mixes a copy of the frame, the light target and those levels back onto the main target. All
 * buffers and targets are static: they grow or are rebuilt on demand, are handed to IDLE on quiet
 * frames, and are all released when a failure disables the batch.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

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
import com.mojang.blaze3d.platform.BlendFactor;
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
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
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
import org.lwjgl.system.MemoryUtil;

/**
 * The Hollow Arts VFX batch. Pixel, soft and strip meshes are appended into one
 * vertex/index buffer and drawn after the level in three passes: solid onto the
 * frame, the light target and the glow target. Registered {@link HollowArtsPass}es
 * draw into the phases they ask for. The glow target feeds a three-level bloom
 * chain, and a composite lays the light target and the bloom over the frame.
 * Any runtime failure disables the batch for the session and is logged once.
 */
public final class HollowArtsVfxBatch {
	// Bloom settings and the shared bind-group layouts.
	static final float BLOOM_STRENGTH = 0.85F;
	/**
	 * The blur radius at a 720-pixel frame height. draw scales it by h / 720 and divides it by
	 * each level's width or height. At 1080 pixels it becomes 1.8, so a 960-wide level gets 1.8 /
	 * 960 as its horizontal offset.
	 */
	static final float BLUR_RADIUS = 1.2F;
	/**
	 * One weight per bloom level, finest first. draw packs them after BLOOM_STRENGTH into the
	 * single vec4 of bloomUniform, so the array needs at least LEVELS entries.
	 */
	static final float[] WEIGHTS = {0.55F, 0.75F, 1.0F};

	/**
	 * Each vertex is 3 position, 2 UV0, 4 color and 2 UV1 floats: 11 floats, or 44 bytes. This is
	 * why draw sizes and fills the vertex buffer as vn * 11 * 4 bytes, and the meshes' float
	 * arrays must use the same layout.
	 */
	public static final VertexFormat FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT)
			.addAttribute("UV0", GpuFormat.RG32_FLOAT)
			.addAttribute("Color", GpuFormat.RGBA32_FLOAT)
			.addAttribute("UV1", GpuFormat.RG32_FLOAT)
			.build();
	/**
	 * In BlendFunction's source-color, destination-color, source-alpha, destination-alpha order,
	 * colors add while the target's existing alpha is kept.
	 */
	public static final BlendFunction BLEND_ADD = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE);
	public static final BlendFunction BLEND_OVER = BlendFunction.TRANSLUCENT;
	public static final BindGroupLayout DRAW_LAYOUT = BindGroupLayout.builder().withUniform("HollowDraw", UniformType.UNIFORM_BUFFER).build();
	/**
	 * The byte layout putDraw writes: four palette vec4s at bytes 0 to 63, the dark vec4 at 64,
	 * soft at 80 and gain at 84, with bytes 88 to 95 left zero. mesh binds exactly this many bytes
	 * at slot * stride.
	 */
	static final int DRAW_SIZE = 96; // 4 palette vec4 + dark vec4 + soft and gain
	/**
	 * The composite and bloom passes bind textures and uniforms by the exact names declared in
	 * these layouts, so a renamed entry here must be renamed in those bind calls too.
	 */
	private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder().withSampler("InSampler").build();
	private static final BindGroupLayout BLUR = BindGroupLayout.builder()
			.withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();
	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler").withSampler("FxSampler")
			.withSampler("Bloom0").withSampler("Bloom1").withSampler("Bloom2")
			.withUniform("HollowBloom", UniformType.UNIFORM_BUFFER).build();

	// --- Pipelines -------------------------------------------------------------

	static final RenderPipeline SOLID = own("hollow_vfx_solid", null,
			HollowArtsPass.Phase.SOLID, Optional.empty(), true);
	/** The light target's two blend modes: additive (light) and over (dark). */
	static final RenderPipeline FX_ADD = own("hollow_vfx_fx_add", "FX",
			HollowArtsPass.Phase.FX, Optional.of(BLEND_ADD), false);
	/**
	 * Uses the same shaders and define as FX_ADD and differs only in its blend. The light and glow
	 * passes pick it for items whose strip mode is DARK.
	 */
	static final RenderPipeline FX_OVER = own("hollow_vfx_fx_over", "FX",
			HollowArtsPass.Phase.FX, Optional.of(BLEND_OVER), false);
	/**
	 * Has no blend, so in the glow pass the pixel mesh's fragments replace whatever is beneath
	 * them.
	 */
	static final RenderPipeline GLOW_PIXEL = own("hollow_vfx_glow", "GLOW",
			HollowArtsPass.Phase.GLOW, Optional.empty(), false);
	/** Stamps strips with a BLACK glow pass into the glow target. */
	static final RenderPipeline GLOW_BLACK = own("hollow_vfx_black", "BLACK",
			HollowArtsPass.Phase.GLOW, Optional.empty(), false);
	/**
	 * DOWN and BLUR_PASS write RGBA16F to match the bloom level textures. BLUR_PASS serves both
	 * blur directions; the direction comes only from the offset in the uniform bound with it.
	 */
	static final RenderPipeline DOWN = screen("hollow_bloom_down", "explode_bloom_down",
			SCREEN_IN, GpuFormat.RGBA16_FLOAT);
	static final RenderPipeline BLUR_PASS = screen("hollow_bloom_blur", "explode_bloom_blur",
			BLUR, GpuFormat.RGBA16_FLOAT);
	/** The composite is a fullscreen pipeline in the main target's format. */
	static final RenderPipeline COMPOSITE = screen("hollow_bloom_composite", "hollow_bloom_composite",
			COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

	/**
	 * The size of one std140 vec4. Each blur uniform and the bloom uniform is a buffer of this
	 * size.
	 */
	private static final int UNIFORM_SIZE = new Std140SizeCalculator().putVec4().get();
	/** The bloom level depth. */
	private static final int LEVELS = 3;
	/** Pipelines registered from outside, precompiled alongside the owned ones. */
	private static final Set<RenderPipeline> EXTRA = new LinkedHashSet<>();

	// --- Frame state -----------------------------------------------------------

	private static final HollowArtsDraw DRAW = new HollowArtsDraw();
	/**
	 * Set by register, so a second call adds no second pair of listeners.
	 */
	private static boolean registered;
	/**
	 * Once true, afterLevel returns at once for the rest of the session; no shown code clears it.
	 */
	private static boolean disabled;
	/**
	 * False while some pipeline still awaits precompiling. registerPipelines clears it when it
	 * adds a new pipeline, and precompile sets it before compiling anything.
	 */
	private static boolean checked;
	/**
	 * Told on every frame that gets past the early returns whether the batch drew: active on
	 * drawing frames, idle with closeTargets on empty ones.
	 */
	private static final IdleTargetFree IDLE = new IdleTargetFree();
	private static int drawnFrames;
	private static String lastStats = "";
	/**
	 * An empty string means no failure; debugStats tests for this before appending the FAILED
	 * part.
	 */
	private static String failure = "";

	// --- GPU state ------------------------------------------------------------

	private static GpuBuffer verts;
	/**
	 * Holds the three meshes' indices back to back as 32-bit ints, in the same pixel, soft, strips
	 * order as verts.
	 */
	private static GpuBuffer index;
	/**
	 * Holds one stride-aligned HollowDraw block per slot: slot 0 is the default block, followed by
	 * one block for each styled item.
	 */
	private static GpuBuffer drawUniforms;
	/**
	 * The size the current targets were built for. closeTargets sets both to zero.
	 */
	private static int width;
	private static int height;
	/** The light target the FX pipelines draw into, read by the composite. */
	private static GpuTexture fx;
	/**
	 * Cleared and drawn in pass 3. Only the bloom chain's first downsample reads it.
	 */
	private static GpuTexture glow;
	/** A copy of the frame, sampled by the composite since the main target is
	 * also its output. */
	private static GpuTexture scene;
	private static GpuTextureView fxView;
	private static GpuTextureView glowView;
	private static GpuTextureView sceneView;
	/**
	 * Per bloom level, index 0 holds the downsample and, later, the finished blur; index 1 holds
	 * the horizontally blurred image between the two directions.
	 */
	private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
	private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
	/**
	 * Per level, index 0 holds the horizontal offset (radius / level width) and index 1 the
	 * vertical offset (radius / level height).
	 */
	private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
	/**
	 * Holds strength in x and the three level weights in y, z and w.
	 */
	private static GpuBuffer bloomUniform;

	private HollowArtsVfxBatch() {
	}

	/**
	 * Adds the per-frame listener and a logout listener. The logout listener resets DRAW to the
	 * origin with right (1,0,0) and up (0,1,0), so no draw state from the old world survives the
	 * disconnect.
	 */
	static void register() {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(HollowArtsVfxBatch::afterLevel);
		// reset the frame's draw state on disconnect
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> DRAW.beginFrame(Vec3.ZERO,
				new double[]{1, 0, 0}, new double[]{0, 1, 0}));
	}

	/** False once a failure disabled the batch for the session. */
	public static boolean enabled() {
		return !disabled;
	}

	/** Frames drawn + the last frame's batch sizes + the failure that disabled
	 * the batch, if any. */
	public static String debugStats() {
		// Yields, for example, "frames 12 last [pixel 40 soft 0 strips 8 items 2 passes 1]".
		// FAILED and the exception text are appended only when failure is non-empty.
		return "frames " + drawnFrames + " last [" + lastStats + "]"
				+ (failure.isEmpty() ? "" : " FAILED " + failure);
	}

	/** Number of frames the batch has drawn. */
	public static int drawnFrames() {
		return drawnFrames;
	}

	/** The failure that disabled the batch, or empty. */
	public static String failure() {
		return failure;
	}

	/**
	 * Registers extra pipelines to be precompiled alongside the batch's own; a
	 * pipeline that does not compile disables the batch for the session.
	 */
	public static synchronized void registerPipelines(RenderPipeline... pipelines) {
		// Null entries and pipelines already in the set are skipped. Only a pipeline new to the
		// set clears checked, which makes the next frame, whether drawing or quiet, precompile the
		// whole list again.
		for (RenderPipeline p : pipelines) {
			if (p != null && EXTRA.add(p))
				checked = false;
		}
	}

	// --- The shared pipeline vocabulary ----------------------------------------

	/**
	 * Builds a pipeline with the projection bind group plus the given layouts.
	 * Solid-phase pipelines target RGBA8 and may write depth; the others target
	 * the RGBA16F light and glow targets and never write depth.
	 */
	public static RenderPipeline pipeline(String name, Identifier vertex, Identifier fragment,
			HollowArtsPass.Phase phase, Optional<BlendFunction> blend, boolean depthWrite,
			VertexFormat format, PrimitiveTopology topology, List<String> defines,
			BindGroupLayout... layouts) {
		// Bind groups are declared in this order: the projection layout first, then the given
		// layouts, which for the batch's own pipelines are SAMPLER0 and DRAW_LAYOUT. A null
		// defines list adds no defines.
		RenderPipeline.Builder builder = RenderPipeline.builder()
				.withLocation(id("pipeline/" + name))
				.withVertexShader(vertex)
				.withFragmentShader(fragment);
		if (defines != null)
			for (String d : defines)
				builder = builder.withShaderDefine(d);
		builder = builder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION);
		for (BindGroupLayout l : layouts)
			builder = builder.withBindGroupLayout(l);
		// The phase chooses the color format and must match the pass that draws with the pipeline.
		// SOLID draws onto the RGBA8 frame; FX and GLOW draw onto the RGBA16F light and glow
		// targets.
		boolean solid = phase == HollowArtsPass.Phase.SOLID;
		GpuFormat colorFormat = solid ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT;
		// Every phase tests depth greater-or-equal against the frame's depth, but depth is written
		// only when solid and depthWrite are both true. Culling is off, so the winding of strips
		// and quads does not matter.
		return builder
				.withColorTargetState(new ColorTargetState(blend, colorFormat,
						solid ? 7 : 15))
				.withDepthStencilState(new DepthStencilState(
						CompareOp.GREATER_THAN_OR_EQUAL, solid && depthWrite))
				.withVertexBinding(0, format)
				.withPrimitiveTopology(topology)
				.withCull(false)
				.build();
	}

	// --- The frame ------------------------------------------------------------

	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		// An escaping runtime failure disables the batch for the session.
		List<HollowArtsPass> passes = new ArrayList<>();
		// passes is declared before the try so the finally can finish every pass collected, even
		// when a failure or an early return cuts the frame short.
		try {
			// Early returns still go through the finally, which resets DRAW.
			if (disabled)
				return;
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null)
				return;
			try {
				CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
				// The camera's right and up axes come from rotating unit X and unit Y by its
				// orientation. DRAW receives them as double triples together with the camera
				// position.
				Vector3f basisRight = cameraState.orientation.transform(new Vector3f(1F, 0F, 0F));
				Vector3f basisUp = cameraState.orientation.transform(new Vector3f(0F, 1F, 0F));
				// The textures are ensured before any drawing. A failure to make them throws into
				// the catch below, which disables the batch.
				if (!HollowArtsTextures.ensure())
					throw new IllegalStateException("the Hollow Arts textures could not be made");
				DRAW.beginFrame(cameraState.pos,
						new double[]{basisRight.x(), basisRight.y(), basisRight.z()},
						new double[]{basisUp.x(), basisUp.y(), basisUp.z()});
				// the client fills the frame's draw list
				float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
				HollowArtsClient.frame(DRAW, partial);
				// Only items carrying a pass are collected. Each collected pass is prepared and
				// drawn in draw, and finished in the finally.
				for (HollowArtsDraw.Item it : DRAW.items)
					if (it.pass() != null)
						passes.add(it.pass());
				// An empty frame still runs a pending precompile, so a bad registered pipeline
				// disables the batch even before anything is drawn. Its targets are handed to
				// IDLE.
				if (DRAW.empty()) {
					// quiet frames still run a pending precompile
					if (!checked)
						precompile(RenderSystem.getDevice());
					IDLE.idle(HollowArtsVfxBatch::closeTargets);
					return;
				}
				IDLE.active();
				draw(mc, event, passes);
				// Counts every call that reached draw, including one where draw returned early on
				// a missing target or projection.
				drawnFrames++;
				// Records the three mesh vertex counts and the item and pass counts for
				// debugStats.
				lastStats = "pixel " + DRAW.pixel.vn + " soft " + DRAW.soft.vn
						+ " strips " + DRAW.strips.vn + " items " + DRAW.items.size()
						+ " passes " + passes.size();
			} catch (RuntimeException | LinkageError failure) {
				// A RuntimeException or a LinkageError sets disabled, which stops all later
				// frames. close then releases every buffer, target and texture. The warning is
				// logged only once, because later frames return before they can reach it.
				disabled = true;
				HollowArtsVfxBatch.failure = failure.toString();
				close();
				BleachcraftMod.LOGGER.warn("Hollow Arts VFX batch disabled for this session (its effects are not drawn)", failure);
			}
		} finally {
			// every collected pass finishes, whether or not the frame drew
			for (HollowArtsPass p : passes) {
				// Each finish has its own try, so an exception from one pass still lets the
				// remaining passes finish.
				try {
					p.finish();
				} catch (RuntimeException ignored) {
					// one body's finish must not starve the others
				}
			}
			// DRAW is reset after every frame, so the next frame starts from an empty list and a
			// neutral camera.
			DRAW.beginFrame(Vec3.ZERO, new double[]{1, 0, 0}, new double[]{0, 1, 0});
		}
	}

	/**
	 * Requires DRAW to be filled and non-empty. The order is fixed: uploads and pass prepares on
	 * the encoder come first, then the three geometry passes, then the bloom chain that reads
	 * glow, then the scene copy and the composite, which overwrites the frame with the mix.
	 */
	private static void draw(Minecraft mc, RenderLevelStageEvent.AfterLevel event, List<HollowArtsPass> passes) {
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		GpuTexture color = target.getColorTexture();
		GpuTextureView colorView = target.getColorTextureView();
		GpuTextureView depthView = target.getDepthTextureView();
		// Draws only into an RGBA8 main target, since SOLID and COMPOSITE are built for that
		// format. Without color, depth or projection, nothing is drawn this frame.
		if (color == null || colorView == null || depthView == null
				|| color.getFormat() != GpuFormat.RGBA8_UNORM)
			return;
		GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
		if (projection == null)
			return;
		GpuDevice device = RenderSystem.getDevice();
		// Runs any pending precompile before a pipeline is first used. A failure throws into
		// afterLevel's catch.
		if (!checked)
			precompile(device);
		int w = color.getWidth(0);
		int h = color.getHeight(0);
		Vec3 cam = DRAW.camera();
		// Rebuilds every target when the frame size changes, for example after a window resize.
		ensureTargets(device, w, h);
		CommandEncoder encoder = device.createCommandEncoder();

		HollowArtsDraw.Mesh px = DRAW.pixel, so = DRAW.soft, st = DRAW.strips;
		// Totals over the three meshes. For example, pixel with 100 vertices and 150 indices plus
		// strips with 20 and 30 gives vn 120 and in 180, which makes 5280 vertex bytes and 720
		// index bytes.
		int vn = px.vn + so.vn + st.vn, in = px.in + so.in + st.in;
		if (vn > 0 && in > 0) {
			// Both buffers only grow. A smaller frame reuses them, and only the first vn * 44 and
			// in * 4 bytes are written and drawn.
			verts = ensureBuffer(device, verts, "vertices", 40, vn * 11L * 4L);
			index = ensureBuffer(device, index, "indices", 72, in * 4L);
			// The staging memory is off-heap and is freed in the finally, even when a put or an
			// upload throws.
			ByteBuffer vb = MemoryUtil.memAlloc(vn * 11 * 4);
			ByteBuffer ib = MemoryUtil.memAlloc(in * Integer.BYTES);
			try {
				FloatBuffer fb = vb.asFloatBuffer();
				// Floats and indices are appended in pixel, soft, strips order. Indices stay local
				// to their own mesh; base-vertex offsets at draw time point them at the right
				// vertices.
				fb.put(px.v, 0, px.vn * 11).put(so.v, 0, so.vn * 11).put(st.v, 0, st.vn * 11);
				ib.asIntBuffer().put(px.idx, 0, px.in).put(so.idx, 0, so.in).put(st.idx, 0, st.in);
				encoder.writeToBuffer(verts.slice(0, vn * 11L * 4L), vb);
				encoder.writeToBuffer(index.slice(0, in * 4L), ib);
			} finally {
				MemoryUtil.memFree(vb);
				MemoryUtil.memFree(ib);
			}
		}

		// The uniform array: slot 0 is the default block; each styled item gets
		// its own aligned palette/dark block.
		List<HollowArtsDraw.Item> items = new ArrayList<>(DRAW.items);
		// Each block must start on the device's uniform offset alignment, and never below 16
		// bytes. With an alignment of 256, each 96-byte block takes a 256-byte stride; with 16, it
		// takes 96.
		int align = Math.max(16, device.getDeviceInfo().limits().minUniformOffsetAlignment());
		int stride = (DRAW_SIZE + align - 1) / align * align;
		int slots = 1;
		int[] slotOf = new int[items.size()];
		// slotOf maps each item's index in items to its uniform slot, and unstyled items keep slot
		// 0, the default block. For example, three items with styles on items 0 and 2 get slots 1
		// and 2, leaving slots at 3.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).style() != null)
				slotOf[i] = slots++;
		drawUniforms = ensureBuffer(device, drawUniforms, "uniforms", 136, (long) stride * slots);
		// The calloc zeroes the padding between blocks and the unused tail of each block.
		ByteBuffer ub = MemoryUtil.memCalloc(stride * slots);
		try {
			putDraw(ub, 0, null);
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).style() != null)
					putDraw(ub, slotOf[i] * stride, items.get(i).style());
			encoder.writeToBuffer(drawUniforms.slice(0, (long) stride * slots), ub);
		} finally {
			MemoryUtil.memFree(ub);
		}

		// The bloom uniforms; the blur radius scales with the frame height.
		float radius = BLUR_RADIUS * (h / 720F);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			for (int l = 0; l < LEVELS; l++) {
				int lw = levelView[l][0].getWidth(0);
				int lh = levelView[l][0].getHeight(0);
				// Each level gets offsets in its own texel units, so the blur spans the same
				// screen distance at every level.
				encoder.writeToBuffer(blurUniforms[l][0].slice(),
						Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(radius / lw, 0, 0, 0).get());
				encoder.writeToBuffer(blurUniforms[l][1].slice(),
						Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(0, radius / lh, 0, 0).get());
			}
			// The composite reads strength and the three level weights from this one vec4.
			encoder.writeToBuffer(bloomUniform.slice(),
					Std140Builder.onStack(stack, UNIFORM_SIZE).putVec4(BLOOM_STRENGTH, WEIGHTS[0], WEIGHTS[1], WEIGHTS[2]).get());
		}

		// One prepare sweep before any render pass opens, so passes can upload
		// their own buffers.
		HollowArtsPass.Prepare prepare = new HollowArtsPass.Prepare(device, encoder, cam, w, h);
		for (HollowArtsPass p : passes)
			p.prepare(prepare);

		// --- Pass 1: the solid pixels straight onto the frame (over terrain) ---
		GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
				new Matrix4f(event.getModelViewMatrix()), new Vector4f(1F, 1F, 1F, 1F));
		// Both sheets come from HollowArtsTextures, which was ensured at the start of afterLevel.
		GpuTextureView atlas = HollowArtsTextures.atlas().getTextureView();
		GpuTextureView softTex = HollowArtsTextures.softSheet().getTextureView();
		// The soft sheet joins the sort as one item at order 9.
		List<HollowArtsDraw.Item> sorted = new ArrayList<>(items);
		// The soft mesh has no item of its own, so a bare item with a null pass and null style
		// represents it. Every loop recognises it by identity with softItem, not by its fields. It
		// is left out when the soft mesh has no indices.
		HollowArtsDraw.Item softItem = (so.in > 0) ? new HollowArtsDraw.Item(null, 0, 0, null, -1) : null;
		if (softItem != null)
			sorted.add(softItem);
		// Lower order draws first, and equal orders follow seq. For example, orders 3, 9 and 12
		// draw the first item, then the soft sheet, then the third item. The soft item's seq of -1
		// places it before any other item at order 9.
		sorted.sort(Comparator.comparingDouble((HollowArtsDraw.Item item)
				-> (item == softItem) ? 9D : item.order()).thenComparingInt(HollowArtsDraw.Item::seq));
		int pxFirst = 0;

		// These offsets locate each mesh in the shared buffers. With pixel at 100 vertices and 150
		// indices and soft at 40 and 60, soft draws start at index 150 with base vertex 100, and
		// strips at index 210 with base vertex 140.
		int soFirst = px.in;
		int stFirst = px.in + so.in;
		int soBase = px.vn;
		int stBase = px.vn + so.vn;

		// Draws bundles the bindings shared by every mesh draw this frame, together with the
		// uniform stride.
		Draws d = new Draws(projection, transform, atlas, softTex, cam, w, h, stride);

		RenderPassDescriptor solidDesc = RenderPassDescriptor.create(() -> "BleachCraft Hollow Arts VFX")
				.withColorAttachment(colorView)
				.withDepthAttachment(depthView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		// Loads the frame's color and depth without clearing them. It draws the pixel mesh with
		// the default block, then SOLID-mode strips in DRAW.items order rather than sort order,
		// then the passes that ask for the SOLID phase, in sort order.
		try (RenderPass pass = encoder.createRenderPass(solidDesc)) {
			if (px.in > 0)
				d.mesh(pass, HollowArtsVfxBatch.SOLID, atlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), 0, pxFirst, px.in, 0);
			for (int i = 0; i < items.size(); i++) {
				HollowArtsDraw.Item it = items.get(i);
				if (it.style() != null && it.style().mode == HollowArtsStrips.Mode.SOLID)
					d.mesh(pass, HollowArtsVfxBatch.SOLID, atlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
							slotOf[i], stFirst + it.firstIndex(), it.indexCount(), stBase);
			}
			for (HollowArtsDraw.Item it : sorted)
				if (it.pass() != null && it.pass().phases(HollowArtsPass.Phase.SOLID))
					it.pass().draw(HollowArtsPass.Phase.SOLID,
							new HollowArtsPass.Target(pass, projection, transform, cam, w, h));
		}

		// --- Pass 2: the light target (additive layers + the dark over layer) ---
		RenderPassDescriptor fxDesc = RenderPassDescriptor.create(() -> "BleachCraft Hollow Arts VFX light")
				.withColorAttachment(fxView, Optional.of(new Vector4f(0F, 0F, 0F, 0F)))
				.withDepthAttachment(depthView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		// The light target is cleared to transparent black each frame. The frame's depth is
		// attached for testing only, since FX pipelines never write depth.
		try (RenderPass pass = encoder.createRenderPass(fxDesc)) {
			for (HollowArtsDraw.Item it : sorted) {
				if (it == softItem) {
					// Draws the soft sheet additively at its place in the sort order.
					d.mesh(pass, HollowArtsVfxBatch.FX_ADD, softTex, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR), 0, soFirst, so.in, soBase);
				} else if (it.pass() != null) {
					if (it.pass().phases(HollowArtsPass.Phase.FX))
						it.pass().draw(HollowArtsPass.Phase.FX,
								new HollowArtsPass.Target(pass, projection, transform, cam, w, h));
				} else if (it.style().mode != HollowArtsStrips.Mode.SOLID) {
					GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
					// DARK strips blend over, so they cover whatever the light layers drew earlier
					// in the sort order; every other non-solid mode adds.
					RenderPipeline p = it.style().mode == HollowArtsStrips.Mode.DARK
							? HollowArtsVfxBatch.FX_OVER : HollowArtsVfxBatch.FX_ADD;
					// The slot is looked up by seq, so an item's seq must equal its index in
					// DRAW.items, where slotOf was built.
					d.mesh(pass, p, atlas, sampler, slotOf[it.seq()], stFirst + it.firstIndex(), it.indexCount(), stBase);
				}
			}
		}
		// --- Pass 3: glow — the bloom's feed ---
		RenderPassDescriptor glowDesc = RenderPassDescriptor.create(() -> "BleachCraft Hollow Arts VFX glow")
				.withColorAttachment(glowView, Optional.of(new Vector4f(0F, 0F, 0F, 0F)))
				.withDepthAttachment(depthView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		// The glow target is cleared and drawn in two sweeps: first the pixel mesh and black
		// stamps, then the sorted layers.
		try (RenderPass pass = encoder.createRenderPass(glowDesc)) {
			if (px.in > 0)
				d.mesh(pass, HollowArtsVfxBatch.GLOW_PIXEL, atlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), 0, pxFirst, px.in, 0);
			// Items with a BLACK glow pass stamp black first.
			for (HollowArtsDraw.Item it : sorted)
				if (it.style() != null && it.style().glowPass == HollowArtsStrips.GlowPass.BLACK)
					d.mesh(pass, HollowArtsVfxBatch.GLOW_BLACK, atlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
							slotOf[it.seq()], stFirst + it.firstIndex(), it.indexCount(), stBase);
			// Runs after every black stamp. The soft sheet adds again with its light-pass
			// pipeline, passes draw their GLOW phase, and only AS_IS non-solid strips are redrawn,
			// each with the pipeline it used in the light pass.
			for (HollowArtsDraw.Item it : sorted) {
				if (it == softItem) {
					d.mesh(pass, HollowArtsVfxBatch.FX_ADD, softTex, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR), 0, soFirst, so.in, soBase);
				} else if (it.pass() != null) {
					if (it.pass().phases(HollowArtsPass.Phase.GLOW))
						it.pass().draw(HollowArtsPass.Phase.GLOW,
								new HollowArtsPass.Target(pass, projection, transform, cam, w, h));
				} else if (it.style().glowPass == HollowArtsStrips.GlowPass.AS_IS
						&& it.style().mode != HollowArtsStrips.Mode.SOLID) {
					GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
					RenderPipeline p = it.style().mode == HollowArtsStrips.Mode.DARK
							? HollowArtsVfxBatch.FX_OVER : HollowArtsVfxBatch.FX_ADD;
					d.mesh(pass, p, atlas, sampler, slotOf[it.seq()], stFirst + it.firstIndex(), it.indexCount(), stBase);
				}
			}
		}

		// --- The bloom chain: downsample, then two horizontal/vertical blurs per level ---
		for (int l = 0; l < LEVELS; l++) {
			// lv is a final copy of l for the lambdas below.
			int lv = l;
			// Level 0 reads the glow target, and each deeper level reads the finished result of
			// the level above. The chain therefore runs from finest to coarsest; at 1920x1080 the
			// levels are 960x540, 480x270 and 240x135.
			GpuTextureView source = (l == 0) ? glowView : levelView[l - 1][0];
			screenPass(encoder, PassLabels.DOWN[l], HollowArtsVfxBatch.DOWN, levelView[l][0],
					pass -> pass.bindTexture("InSampler", source, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)));
			// Two rounds of horizontal then vertical blur. Each round reads index 0 into index 1
			// and back again, leaving the result in index 0 for the next level and for the
			// composite.
			for (int k = 0; k < 2; k++) {
				screenPass(encoder, PassLabels.BLUR_H[l], HollowArtsVfxBatch.BLUR_PASS, levelView[l][1], pass -> {
					pass.bindTexture("InSampler", levelView[lv][0], RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
					pass.setUniform("ExplodeBlur", blurUniforms[lv][0]);
				});
				screenPass(encoder, PassLabels.BLUR_V[l], HollowArtsVfxBatch.BLUR_PASS, levelView[l][0], pass -> {
					pass.bindTexture("InSampler", levelView[lv][1], RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
					pass.setUniform("ExplodeBlur", blurUniforms[lv][1]);
				});
			}
		}

		// --- Composite: the light target and the bloom over the frame ---
		encoder.copyTextureToTexture(color, scene, 0, 0, 0, 0, 0, w, h);
		// Samples the scene copy made just above, the light target, and the three bloom results,
		// and writes the whole frame.
		screenPass(encoder, "composite", HollowArtsVfxBatch.COMPOSITE, colorView, pass -> {
			pass.bindTexture("SceneSampler", sceneView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("FxSampler", fxView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("Bloom0", levelView[0][0], RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.bindTexture("Bloom1", levelView[1][0], RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.bindTexture("Bloom2", levelView[2][0], RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.setUniform("HollowBloom", bloomUniform);
		});
	}

	/** Per-frame draw state shared by the mesh draws. */
	private record Draws(GpuBufferSlice projection, GpuBufferSlice transform, GpuTextureView atlas,
			GpuTextureView soft, Vec3 camera, int w, int h, int stride) {

		/**
		 * Skips empty ranges. Each call rebinds the full state, so draws within one pass can
		 * switch pipeline and texture freely. HollowDraw gets a DRAW_SIZE-byte window at slot *
		 * stride, and drawIndexed reads count indices from firstIndex, adding baseVertex to each
		 * one.
		 */
		void mesh(RenderPass pass, RenderPipeline pipeline, GpuTextureView texture,
				GpuSampler sampler, int slot, int firstIndex, int count, int baseVertex) {
			if (count <= 0)
				return;
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform("Projection", projection);
			pass.setUniform("DynamicTransforms", transform);
			// Reads the static buffers, so draw must upload verts, index and drawUniforms before
			// any mesh call.
			pass.setUniform("HollowDraw", HollowArtsVfxBatch.drawUniforms.slice((long) slot * stride, DRAW_SIZE));
			pass.bindTexture("Sampler0", texture, sampler);
			pass.setVertexBuffer(0, HollowArtsVfxBatch.verts.slice());
			pass.setIndexBuffer(HollowArtsVfxBatch.index, IndexType.INT);
			pass.drawIndexed(count, 1, firstIndex, baseVertex, 0);
		}
	}

	/**
	 * Writes one HollowDraw block at byte offset at. A null style gives the default block: black
	 * palette and dark colors with alpha 1, soft 1.4 and gain 1.8. Palette entries are RGB
	 * triples, so a style needs at least 12 palette values and 3 dark values.
	 */
	private static void putDraw(ByteBuffer b, int at, HollowArtsStrips.Style s) {
		double[] pal = (s != null) ? s.palette : new double[12];
		double[] dark = (s != null) ? s.dark : new double[3];
		for (int i = 0; i < 4; i++) {
			for (int c = 0; c < 3; c++)
				b.putFloat(at + i * 16 + c * 4, (float) pal[i * 3 + c]);
			// Each palette vec4's alpha is fixed at 1; only RGB comes from the style.
			b.putFloat(at + i * 16 + 12, 1F);
		}
		for (int c = 0; c < 3; c++)
			b.putFloat(at + 64 + c * 4, (float) dark[c]);
		b.putFloat(at + 76, 1F);
		b.putFloat(at + 80, (float) (s != null ? s.soft : 1.4D));
		b.putFloat(at + 84, (float) (s != null ? s.gain : 1.8D));
	}

	// --- Precompile & shared helpers -------------------------------------------

	private static void precompile(GpuDevice device) {
		// checked is set first, so a pipeline that fails is not compiled again; the throw disables
		// the batch anyway.
		checked = true;
		List<RenderPipeline> all = new ArrayList<>(List.of(
				HollowArtsVfxBatch.SOLID, HollowArtsVfxBatch.FX_ADD, HollowArtsVfxBatch.FX_OVER, HollowArtsVfxBatch.GLOW_PIXEL, HollowArtsVfxBatch.GLOW_BLACK,
				HollowArtsVfxBatch.DOWN, HollowArtsVfxBatch.BLUR_PASS, HollowArtsVfxBatch.COMPOSITE));
		// Takes the same class lock as the synchronized registerPipelines, so EXTRA is not read
		// while it is being changed.
		synchronized (HollowArtsVfxBatch.class) {
			all.addAll(EXTRA);
		}
		for (RenderPipeline pipeline : all) {
			// Pipelines compile in list order. The first invalid one stops the loop and throws,
			// naming its location.
			if (!device.precompilePipeline(pipeline).isValid())
				throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
		}
	}

	/**
	 * Renders over the whole output texture, so each bloom level runs at its own size. There is no
	 * depth attachment or vertex buffer: three vertices are drawn after inputs binds the samplers
	 * and uniforms.
	 */
	private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
			GpuTextureView output, Consumer<RenderPass> inputs) {
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Hollow Arts bloom " + label)
				.withColorAttachment(output)
				.withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(pipeline);
			inputs.accept(pass);
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * Exposes the shared clamp-to-edge samplers that the batch's own draws use, so outside passes
	 * can use them too.
	 */
	public static GpuSampler linear() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	public static GpuSampler nearest() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	/**
	 * Returns the buffer unchanged when it is open and large enough. Otherwise the old buffer is
	 * closed and a larger one is created in its place, so callers must store the returned buffer.
	 */
	private static GpuBuffer ensureBuffer(GpuDevice device, GpuBuffer buffer, String name, int usage, long size) {
		if (buffer != null && !buffer.isClosed() && buffer.size() >= size)
			return buffer;
		if (buffer != null && !buffer.isClosed())
			buffer.close();
		// Rounds up to a power of two, with 4096 as the minimum. A request of 5000 bytes gives
		// 8192, 4096 gives 4096, and 1 gives 4096.
		long cap = Math.max(4096, Long.highestOneBit(Math.max(1, size - 1)) << 1);
		return device.createBuffer(() -> "BleachCraft Hollow Arts " + name, usage, cap);
	}

	private static void ensureTargets(GpuDevice device, int w, int h) {
		// Only fx is checked, because every target is created and closed together.
		if (fx != null && !fx.isClosed() && width == w && height == h)
			return;
		closeTargets();
		width = w;
		height = h;
		int usage = 12;
		fx = device.createTexture(() -> "BleachCraft Hollow Arts light", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
		fxView = device.createTextureView(fx);
		glow = device.createTexture(() -> "BleachCraft Hollow Arts glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
		glowView = device.createTextureView(glow);
		// Scene copy: the frame is copied in before the composite samples it.
		scene = device.createTexture(() -> "BleachCraft Hollow Arts scene copy",
				5, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		sceneView = device.createTextureView(scene);
		int lw = w;
		int lh = h;
		for (int l = 0; l < LEVELS; l++) {
			// Each level halves the previous one and never drops below 1 pixel, so a 3-pixel-high
			// frame gives level heights 1, 1 and 1.
			lw = Math.max(1, lw / 2);
			lh = Math.max(1, lh / 2);
			for (int k = 0; k < 2; k++) {
				final int fl = l;
				final int fk = k;
				level[l][k] = device.createTexture(() -> "BleachCraft Hollow Arts bloom " + fl + (fk == 0 ? "a" : "b"),
						usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
				levelView[l][k] = device.createTextureView(level[l][k]);
				// Each level and direction gets its own offset buffer, since all of them are
				// written before any bloom pass runs.
				blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Hollow Arts blur", 136, UNIFORM_SIZE);
			}
		}
		bloomUniform = device.createBuffer(() -> "BleachCraft Hollow Arts bloom", 136, UNIFORM_SIZE);
	}

	/**
	 * Closes views before their textures and nulls every field, so a repeated call finds nothing
	 * left to close. The zeroed size makes the next ensureTargets rebuild everything.
	 */
	private static void closeTargets() {
		for (GpuTextureView v : new GpuTextureView[]{fxView, glowView, sceneView})
			if (v != null && !v.isClosed())
				v.close();
		for (GpuTexture t : new GpuTexture[]{fx, glow, scene})
			if (t != null && !t.isClosed())
				t.close();
		fx = glow = scene = null;
		fxView = glowView = sceneView = null;
		for (int l = 0; l < LEVELS; l++) {
			for (int k = 0; k < 2; k++) {
				if (levelView[l][k] != null && !levelView[l][k].isClosed())
					levelView[l][k].close();
				if (level[l][k] != null && !level[l][k].isClosed())
					level[l][k].close();
				levelView[l][k] = null;
				level[l][k] = null;
				if (blurUniforms[l][k] != null && !blurUniforms[l][k].isClosed())
					blurUniforms[l][k].close();
				blurUniforms[l][k] = null;
			}
		}
		if (bloomUniform != null && !bloomUniform.isClosed())
			bloomUniform.close();
		bloomUniform = null;
		width = height = 0;
	}

	/**
	 * Releases the targets, the three shared buffers and the textures. afterLevel calls it once a
	 * failure has disabled the batch.
	 */
	private static void close() {
		closeTargets();
		for (GpuBuffer b : new GpuBuffer[]{verts, index, drawUniforms})
			if (b != null && !b.isClosed())
				b.close();
		drawUniforms = index = verts = null;
		HollowArtsTextures.close();
	}

	/**
	 * All owned pipelines share the core/hollow_vfx shaders and are told apart by their optional
	 * define. They bind the projection, then Sampler0, then HollowDraw.
	 */
	private static RenderPipeline own(String name, String define, HollowArtsPass.Phase phase,
			Optional<BlendFunction> blend, boolean depthWrite) {
		return pipeline(name, id("core/hollow_vfx"), id("core/hollow_vfx"), phase, blend, depthWrite,
				FORMAT, PrimitiveTopology.TRIANGLES, define == null ? List.of() : List.of(define),
				BindGroupLayouts.SAMPLER0, DRAW_LAYOUT);
	}

	/**
	 * Builds a fullscreen pipeline with no depth state and no vertex binding. It has a single bind
	 * group and draws with no blend.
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
	 * Places every pipeline location and shader path under the bleachcraft namespace.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
