package net.mcreator.bleachcraft.client.zombie;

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
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.PassLabels;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderBridge;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Batches the pixel VFX geometry of the zombie client and of registered {@link Source}s
 * into one draw per texture group at the AfterLevel stage.
 *
 * <p>Every vertex carries its own UVs and the index of a record in its group; a record
 * holds six palette colors plus a fade and a glow factor. Groups with glowing records are
 * drawn a second time into a glow target, which a downsample/blur chain spreads and a
 * composite pass mixes back over the scene.
 *
 * <p>Any failure disables the batch for the rest of the session with a single warning.
 */
public final class ZombieVfxBatch {
	// ───────── the record codec (must match zombie_vfx.glsl) ─────────
	/** Records per group; a full group opens a new one for the same texture. */
	static final int RECORDS_PER_DRAW = 64;
	/** Vec4 slots per record: six palette colors, then fade and glow. */
	static final int RECORD_VEC4 = 8;
	private static final int RECORD_FLOATS = RECORD_VEC4 * 4;
	/**
	 * Each group's uniform block is 32 floats times 64 records times 4 bytes, so 8192 bytes, and
	 * every record buffer and the staging buffer have exactly this size.
	 */
	private static final int RECORD_BYTES = RECORD_FLOATS * RECORDS_PER_DRAW * 4;

	/** Per-frame record budget across all groups. */
	static final int MAX_RECORDS = 32 * RECORDS_PER_DRAW;

	private static final BindGroupLayout RECORDS = BindGroupLayout.builder()
			.withUniform("ZombieRecords", UniformType.UNIFORM_BUFFER).build();

	private static final BindGroupLayout SCREEN_IN = BindGroupLayout.builder()
			.withSampler("InSampler").build();

	private static final BindGroupLayout BLUR = BindGroupLayout.builder()
			.withSampler("InSampler").withUniform("ExplodeBlur", UniformType.UNIFORM_BUFFER).build();

	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler").withSampler("Bloom0").withSampler("Bloom1")
			.withSampler("Bloom2").withUniform("KidoBloom", UniformType.UNIFORM_BUFFER).build();

	/** Additive blend for the glow pass. */
	private static final BlendFunction ADD =
			new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);

	static final RenderPipeline BASE = geometry("zombie_vfx_base", false, Optional.empty(), true);

	static final RenderPipeline GLOW = geometry("zombie_vfx_glow", true, Optional.of(ADD), false);

	/** Downsamples the previous level into the bloom chain. */
	static final RenderPipeline DOWN = screen("zombie_vfx_bloom_down", "explode_bloom_down",
			SCREEN_IN, GpuFormat.RGBA16_FLOAT);

	/** Separable blur of one bloom level. */
	static final RenderPipeline BLUR_PASS = screen("zombie_vfx_bloom_blur", "explode_bloom_blur",
			BLUR, GpuFormat.RGBA16_FLOAT);

	/** Mixes the bloom levels back over the scene copy. */
	static final RenderPipeline COMPOSITE = screen("zombie_vfx_bloom_composite", "kido_vfx_composite",
			COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM);

	/** Bloom strength written to the composite uniform. */
	static final float BLOOM_STRENGTH = 0.80F;
	/** Blur radius in texels, scaled up for screens taller than 720 pixels. */
	static final float BLUR_RADIUS = 1.20F;
	private static final int VEC4_SIZE = new Std140SizeCalculator().putVec4().get();
	private static final int LEVELS = 3;

	// ───────── lifecycle ─────────
	private static boolean disabled;
	private static boolean checked;
	private static RenderLevelStageEvent.AfterLevel lastFrame;
	/** Releases the glow targets while nothing draws; see {@link IdleTargetFree}. */
	private static final IdleTargetFree IDLE = new IdleTargetFree();
	private static StagedVertexBuffer staged;

	private ZombieVfxBatch() {}

	// ───────── the producer hook ─────────

	/**
	 * A producer feeding the same VFX pass. Sources run inside {@link #afterLevel} after
	 * the zombie batch and emit through {@link #quads} or {@link #model}; a throwing source
	 * is logged and skipped instead of killing the frame.
	 */
	public interface Source {
		/** Is there anything to emit this frame. */
		boolean active();

		/** Emit this frame's geometry. */
		void build(ClientLevel level, double gameTime, float partialTick);
	}

	private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

	/** Register a pixel-VFX producer (see {@link Source}); duplicate registrations no-op. */
	public static void addSource(Source source) {
		// Duplicates are detected by equals.
		if (source != null && !SOURCES.contains(source))
			SOURCES.add(source);
	}

	/** Warms the bake cache for the given clips of a kit. */
	public static void prefetch(PixelKit kit, Map<String, ? extends Map<String, Double>> clips) {
		ZombieBakedClips.prefetch(kit, clips);
	}

	/** The camera position of the current or last frame. */
	public static Vec3 camera() {
		// Outside a frame this returns the position of the last frame that drew.
		return new Vec3(camX, camY, camZ);
	}

	/** True if any registered source has something to emit; a throwing source counts as inactive. */
	private static boolean sourcesActive() {
		// A source that throws is logged on every check, not only once.
		for (Source s : SOURCES) {
			try {
				if (s.active())
					return true;
			} catch (RuntimeException failure) {
				BleachcraftMod.LOGGER.warn("Pixel VFX source failed: {}", failure.toString());
			}
		}
		return false;
	}

	public static boolean enabled() {
		return !disabled;
	}

	// ───────── the kit contract ─────────

	/** A content model drawn through the pixel codec with its own baked clips and texture. */
	public interface PixelKit {
		/** The kit's id. */
		String id();

		/** The geometry source of a model. */
		String geo(String model);

		/** The source a model's clips are baked from; defaults to {@link #geo}. */
		default String bakeTexture(String model) {
			return geo(model);
		}

		/** The texture the model's cubes sample. */
		Identifier texture(String model);

		/** The model's own route. */
		int ownRoute(String model);

		/** A clip's length in seconds. */
		double length(String model, String clip);
	}

	/** The camera position of the current frame; stored vertices are relative to it. */
	static double camX, camY, camZ;

	/** The current frame's cull frustum, or {@code null} outside a frame. */
	private static Frustum frustum;

	// ───────── the per-frame accumulator ─────────
	/**
	 * One draw's worth of geometry for a texture: camera-relative vertices, up to
	 * {@link #RECORDS_PER_DRAW} records, and whether any record glows.
	 */
	private static final class Group {
		final Identifier texture;
		float[] verts = new float[256 * 6];
		int vertexCount;
		final float[] recs = new float[RECORD_FLOATS * RECORDS_PER_DRAW];
		int count;
		boolean glows;

		Group(Identifier texture) {
			this.texture = texture;
		}

		// Amortized doubling, so repeated emits don't copy quadratically.
		void room(int vertices) {
			// Growth example: the initial 1536 floats hold 256 vertices. Emitting 300 more into a
			// group holding 10 grows the array to max(3072, 1860) = 3072 floats.
			if ((vertexCount + vertices) * 6 > verts.length)
				verts = Arrays.copyOf(verts, Math.max(verts.length * 2, (vertexCount + vertices) * 6));
		}

		/** Vertex stride is 6 floats: pos xyz, uv, record index. */
		void put(float x, float y, float z, float u, float v, int record) {
			int o = vertexCount++ * 6;
			float[] data = verts;
			data[o] = x;
			data[o + 1] = y;
			data[o + 2] = z;
			data[o + 3] = u;
			data[o + 4] = v;
			// The record index is stored as a float, which is exact because it is always below 64.
			data[o + 5] = record;
		}
	}

	/** Groups in emit order; OPEN maps each texture to the group still taking records. */
	private static final List<Group> GROUPS = new ArrayList<>();
	private static final Map<Identifier, Group> OPEN = new HashMap<>();
	private static int records;

	/** The open group for a texture, or a new one when it is full. */
	private static Group group(Identifier texture) {
		// Two records are reserved because the first model overload can register both a blood
		// record and a palette record in one group.
		return group(texture, 2);
	}

	private static Group group(Identifier texture, int records) {
		Group g = OPEN.get(texture);
		// A new group is opened when the requested record count no longer fits. Math.max(1,
		// records) makes a request of zero still reserve one slot, and the old group stays in
		// GROUPS and is still drawn.
		if (g == null || g.count + Math.max(1, records) > RECORDS_PER_DRAW) {
			g = new Group(texture);
			OPEN.put(texture, g);
			GROUPS.add(g);
		}
		return g;
	}

	/** Register one record (six palette colors, fade and glow) in the group; returns its index. */
	private static int record(Group g, int[] palette, float fade, float glowK) {
		final int r = g.count++;
		int o = r * RECORD_FLOATS;
		float[] recArray = g.recs;
		for (int i = 0; i < 6; i++) {
			// A palette with fewer than six colors repeats its last color for the remaining slots.
			int color = palette[Math.min(i, palette.length - 1)];
			// Colors are read as 0xRRGGBB and the alpha byte is ignored. For example, 0xFF8040
			// becomes (1.0, 0.502, 0.251, 0).
			recArray[o + i * 4] = ((color >> 16) & 0xFF) / 255.0F;
			recArray[o + i * 4 + 1] = ((color >> 8) & 0xFF) / 255.0F;
			recArray[o + i * 4 + 2] = (color & 0xFF) / 255.0F;
			recArray[o + i * 4 + 3] = 0.0F;
		}
		// Fade and glow sit in the x and y of vec4 slot 6. The rest of that slot and all of slot 7
		// stay zero, because each group's array is new for the frame.
		recArray[o + 24] = fade;
		recArray[o + 25] = glowK;
		if (glowK > 0.0001F)
			g.glows = true;
		records++;
		return r;
	}

	// ───────── the builders: cube vertices flown through the clip ─────────
	/** Scratch: one vertex's flown position, reused (render thread only). */
	private static final Vector3f TMP = new Vector3f();

	/**
	 * Draw a baked model clip at a world position: the clip's two nearest steps are
	 * blended, scaled, rotated and moved to {@code at}. Blood cubes (route 1) use the
	 * blood palette, the other non-negative routes share one record with {@code palette}.
	 */
	static void model(String model, String clip, double seconds, boolean loop,
			Vec3 at, Quaternionf rotation, float scale,
			int[] palette, float fade, float glowK) {
		// A limit of MAX_RECORDS - 2 leaves room for the two records this overload can register.
		if (disabled || at == null || fade <= 0.002F || scale <= 0.0001F || records >= MAX_RECORDS - 2)
			return;
		// cull off-screen models before touching the bake
		if (frustum != null && !frustum.isVisible(new AABB(at, at).inflate(3.0F * scale + 1.0F)))
			return;
		ZombieBakedClips.Baked baked = ZombieBakedClips.get(model, clip);
		if (baked == null || baked.empty())
			return;
		int[] pair = new int[2];
		float[] blend = new float[1];
		baked.stepAt(seconds, loop, pair, blend);
		if (rotation == null)
			rotation = new Quaternionf();
		// The subtraction is done in double before narrowing to float, which keeps precision at
		// large world coordinates.
		float hx = (float) (at.x - camX), hy = (float) (at.y - camY), hz = (float) (at.z - camZ);
		Group g = group(ZombieModels.texture(model));
		int recPx = -1;
		int recBl = -1;
		final float[] fromSteps = baked.steps()[pair[0]];
		final float[] toSteps = baked.steps()[pair[1]];
		final float t = blend[0];
		final float[] uv = baked.uv();
		for (ZombieBakedClips.Cube cube : baked.cubes()) {
			int route = cube.route();
			// Cubes with a negative route, or with fewer than four vertices, emit nothing.
			if (route < 0 || cube.count() < 4)
				continue;
			final int rec;
			if (route == 1) {
				if (recBl < 0)
					recBl = record(g, ZombieModels.BLOOD, fade, 0.0F);
				rec = recBl;
			} else {
				if (recPx < 0)
					recPx = record(g, palette, fade, glowK);
				rec = recPx;
			}
			int n = cube.count();
			g.room(n);
			for (int v = 0; v < n; v++) {
				// Steps hold 3 floats per baked vertex and uv holds 2, both indexed by
				// cube.first() + v.
				int o = (cube.first() + v) * 3;
				// Linear blend between the two nearest steps, with t taken from stepAt.
				float ox = (fromSteps[o] + (toSteps[o] - fromSteps[o]) * t) * scale;
				float oy = (fromSteps[o + 1] + (toSteps[o + 1] - fromSteps[o + 1]) * t) * scale;
				float oz = (fromSteps[o + 2] + (toSteps[o + 2] - fromSteps[o + 2]) * t) * scale;
				rotation.transform(TMP.set(ox, oy, oz));
				int src = cube.first() + v;
				g.put(TMP.x + hx, TMP.y + hy, TMP.z + hz,
						uv[src * 2], uv[src * 2 + 1], rec);
			}
		}
	}

	/**
	 * Draw a kit's baked clip with per-axis scale: each cube's route picks a palette, fade
	 * and glow from the given arrays, with one record per used route. Cubes whose route has
	 * no palette or is fully faded are skipped.
	 */
	public static void model(PixelKit kit, String model, String clip, double seconds, boolean loop,
			Vec3 at, Quaternionf rotation, float sx, float sy, float sz,
			int[][] palettes, float[] fades, float[] glows, double reach) {
		if (disabled || kit == null || at == null || palettes == null || fades == null || glows == null)
			return;
		if (Math.max(Math.abs(sx), Math.max(Math.abs(sy), Math.abs(sz))) <= 0.0001F
				|| records >= MAX_RECORDS - 8)
			return;
		// reach is the model's extent around `at`
		double hull = Math.max(1.0, reach);
		if (frustum != null && !frustum.isVisible(new AABB(at, at).inflate(hull)))
			return;
		ZombieBakedClips.Baked baked = ZombieBakedClips.get(kit, model, clip);
		if (baked == null || baked.empty())
			return;
		int[] pair = new int[2];
		float[] blend = new float[1];
		baked.stepAt(seconds, loop, pair, blend);
		if (rotation == null)
			rotation = new Quaternionf();
		float hx = (float) (at.x - camX), hy = (float) (at.y - camY), hz = (float) (at.z - camZ);
		// All of the baked routes are reserved up front, so this model's records all land in one
		// group.
		Group g = group(kit.texture(model), baked.routes());
		// Routes at or beyond the shortest of the three arrays are skipped.
		int[] recs = new int[Math.min(palettes.length, Math.min(fades.length, glows.length))];
		Arrays.fill(recs, -1);
		final float[] fromSteps = baked.steps()[pair[0]];
		final float[] toSteps = baked.steps()[pair[1]];
		final float t = blend[0];
		final float[] uv = baked.uv();
		for (ZombieBakedClips.Cube cube : baked.cubes()) {
			int route = cube.route();
			if (route < 0 || route >= recs.length || cube.count() < 4 || palettes[route] == null)
				continue;
			float fade = Math.clamp(fades[route], 0.0F, 1.0F);
			// Fade is clamped to 0..1 first, so a negative fade is skipped here as well.
			if (fade <= 0.01F)
				continue; // a fully faded route registers no record
			if (recs[route] < 0)
				recs[route] = record(g, palettes[route], fade, glows[route]);
			int rec = recs[route];
			int n = cube.count();
			g.room(n);
			for (int v = 0; v < n; v++) {
				int o = (cube.first() + v) * 3;
				float ox = (fromSteps[o] + (toSteps[o] - fromSteps[o]) * t) * sx;
				float oy = (fromSteps[o + 1] + (toSteps[o + 1] - fromSteps[o + 1]) * t) * sy;
				float oz = (fromSteps[o + 2] + (toSteps[o + 2] - fromSteps[o + 2]) * t) * sz;
				rotation.transform(TMP.set(ox, oy, oz));
				int src = cube.first() + v;
				g.put(TMP.x + hx, TMP.y + hy, TMP.z + hz, uv[src * 2], uv[src * 2 + 1], rec);
			}
		}
	}

	/**
	 * Emit a quad run on a texture under ONE record: {@code corners} holds
	 * {@code 5 * 4 * count} floats, world xyz + uv per corner.
	 */
	public static void quads(Identifier texture, float[] corners, int count,
			int[] palette, float fade, float glow) {
		if (disabled || texture == null || corners == null || count <= 0 || palette == null) return;
		if (fade <= 0.01F || records >= MAX_RECORDS - 2) return;
		// A quad needs 20 floats, and a short array limits the count. For example, 50 floats with
		// count 5 draws 2 quads and ignores the last 10 floats.
		int n = Math.min(count, corners.length / 20);
		if (n <= 0) return;
		Group g = group(texture, 1);
		// Fade is capped at 1. Any value above 0.01 passes unchanged.
		int rec = record(g, palette, Math.min(1.0F, fade), glow);
		g.room(n * 4);
		for (int q = 0; q < n * 4; q++) {
			int o = q * 5;
			g.put((float) (corners[o] - camX), (float) (corners[o + 1] - camY),
					(float) (corners[o + 2] - camZ), corners[o + 3], corners[o + 4], rec);
		}
	}

	// ───────── the AfterLevel draw ─────────

	private static void write(VertexConsumer out, Group g) {
		float[] data = g.verts;
		for (int i = 0; i < g.vertexCount; i++) {
			int o = i * 6;
			// white color; the light slot carries the record index
			out.addVertex(data[o], data[o + 1], data[o + 2], 0xFFFFFFFF,
					data[o + 3], data[o + 4], (int) data[o + 5] & 0xFFFF, 0, 0.0F, 1.0F, 0.0F);
		}
	}

	/** Close at AfterLevel: one draw per group plus the shared bloom chain. */
	static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		// The same AfterLevel event can arrive more than once, and only the first delivery draws.
		if (event == lastFrame)
			return;
		lastFrame = event;
		// reset per-frame state before any early return
		GROUPS.clear();
		OPEN.clear();
		records = 0;
		if (disabled) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null)
			return;
		try {
			// skip shadow passes
			if (SenbonzakuraMaterials.renderingShadowPass()) return;
			boolean zombie = ZombieClient.hasPixelVisuals();
			if (!zombie && !sourcesActive()) {
				// nothing to draw: let the glow targets be released once idle
				if (!checked)
					precompile(RenderSystem.getDevice());
				IDLE.idle(ZombieVfxBatch::closeTargets);
				return;
			}
			IDLE.active();
			CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
			Vec3 cam = camera.pos;
			// The camera and frustum must be set before the builders run, because emitted vertices
			// are stored relative to camX/Y/Z and culled against this frustum.
			camX = cam.x;
			camY = cam.y;
			camZ = cam.z;
			frustum = camera.cullFrustum;
			float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
			double now = minecraft.level.getGameTime() + partial;
			RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
			GpuTexture color = target.getColorTexture();
			GpuTextureView colorView = target.getColorTextureView();
			GpuTextureView depthView = target.getDepthTextureView();
			// The base pipeline and the scene copy are both RGBA8_UNORM, so any other main target
			// format skips the frame.
			if (color == null || colorView == null || depthView == null
					|| color.getFormat() != GpuFormat.RGBA8_UNORM) {
				return;
			}
			GpuBufferSlice projection = RenderSystem.getProjectionMatrixBuffer();
			if (projection == null)
				return;
			GpuDevice device = RenderSystem.getDevice();
			if (!checked)
				precompile(device);

			if (zombie)
				ZombieClient.buildBatch(minecraft.level, now, partial);
			// a throwing source is logged and skipped
			for (Source source : SOURCES) {
				try {
					// active() is called a second time here. The earlier check in sourcesActive
					// only decides whether the frame runs at all.
					if (source.active())
						source.build(minecraft.level, now, partial);
				} catch (RuntimeException exception) {
					BleachcraftMod.LOGGER.warn(
							"Pixel VFX source failed: {}", exception.toString());
				}
			}
			if (GROUPS.isEmpty())
				return;

			// staged is created lazily. After close() it is null, but a disabled batch never
			// reaches this line again.
			if (staged == null)
				staged = new StagedVertexBuffer(() -> "BleachCraft Zombie VFX", 64 * 1024);
			List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
			// vertices are written inside the reiatsu bridge's geometry scope
			try (ReiatsuRenderBridge.Scope ignored = ReiatsuRenderBridge.openGeometry()) {
				for (Group g : GROUPS) {
					StagedVertexBuffer.Draw draw = staged.appendDraw(
							DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS);
					write(staged.getVertexBuilder(draw), g);
					draws.add(draw);
				}
			}
			draw(event, device, color, colorView, depthView, projection, draws);
		} catch (RuntimeException | LinkageError exception) {
			// any failure disables the batch for the session
			fail("draw", exception);
		} finally {
			GROUPS.clear();
			OPEN.clear();
			records = 0;
			// With frustum cleared, model calls made outside a frame skip culling.
			frustum = null;
		}
	}

	private static void draw(
			RenderLevelStageEvent.AfterLevel event,
			GpuDevice device, GpuTexture color, GpuTextureView colorView, GpuTextureView depthView,
			GpuBufferSlice projection, List<StagedVertexBuffer.Draw> draws) {
		int w = color.getWidth(0), h = color.getHeight(0);
		staged.upload();
		try {
			int n = GROUPS.size();
			StagedVertexBuffer.ExecuteInfo[] infos = new StagedVertexBuffer.ExecuteInfo[n];
			boolean any = false, glows = false;
			for (int i = 0; i < n; i++) {
				// Groups with fewer than four vertices (less than one quad) get a null entry and
				// are skipped in every pass; infos, draws, GROUPS and RECORD_BUFFERS all share the
				// same index.
				infos[i] = GROUPS.get(i).vertexCount >= 4 ? staged.getExecuteInfo(draws.get(i)) : null;
				any |= infos[i] != null;
				glows |= infos[i] != null && GROUPS.get(i).glows;
			}
			if (!any)
				return;
			// The model-view matrix is copied before writeTransform receives it.
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(event.getModelViewMatrix()));
			CommandEncoder encoder = device.createCommandEncoder();
			// upload this frame's records, one buffer per group
			if (recordBytes == null)
				recordBytes = MemoryUtil.memAlloc(RECORD_BYTES).order(ByteOrder.nativeOrder());
			// Record buffers grow to the largest group count seen so far and are reused on later
			// frames. They are released only by close().
			while (RECORD_BUFFERS.size() < n) {
				int k = RECORD_BUFFERS.size();
				RECORD_BUFFERS.add(device.createBuffer(() -> "BleachCraft Zombie VFX records " + k,
						136, (long) RECORD_BYTES));
			}
			for (int i = 0; i < n; i++) {
				if (infos[i] == null)
					continue;
				Group g = GROUPS.get(i);
				// The whole 8192-byte block is rewritten for every drawn group, with slots past
				// g.count zeroed, so records left from an earlier frame in a reused buffer are
				// never visible.
				recordBytes.clear();
				int floats = g.count * RECORD_FLOATS;
				for (int f = 0; f < RECORD_FLOATS * RECORDS_PER_DRAW; f++)
					recordBytes.putFloat(f * 4, f < floats ? g.recs[f] : 0.0F);
				// The absolute putFloat calls leave position and limit unchanged, so both are set
				// here to hand the full block to writeToBuffer.
				recordBytes.position(0).limit(RECORD_BYTES);
				encoder.writeToBuffer(RECORD_BUFFERS.get(i).slice(), recordBytes);
			}

			// ── base geometry into the main target ──
			RenderPassDescriptor base = RenderPassDescriptor
					.create(() -> "BleachCraft Zombie VFX base")
					.withColorAttachment(colorView).withDepthAttachment(depthView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = encoder.createRenderPass(base)) {
				for (int i = 0; i < n; i++)
					if (infos[i] != null)
						drawGroup(pass, BASE, transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
			}
			if (!glows)
				return;

			ensureTargets(device, w, h);
			// The radius grows with screen height above 720 pixels, so at 1440 pixels it is 1.2 *
			// 2 = 2.4 texels.
			float radius = BLUR_RADIUS * Math.max(1.0F, h / 720.0F);
			try (MemoryStack stack = MemoryStack.stackPush()) {
				for (int l = 0; l < LEVELS; l++) {
					// Levels halve the screen each time. For 1920x1080 this gives 960x540, 480x270
					// and 240x135.
					int lw = levelView[l][0].getWidth(0), lh = levelView[l][0].getHeight(0);
					// Each uniform holds a step in UV units, horizontal in [l][0] and vertical in
					// [l][1]. For example 2.4 / 960 = 0.0025 for level 0 at 1080p.
					encoder.writeToBuffer(blurUniforms[l][0].slice(),
							Std140Builder.onStack(stack, VEC4_SIZE).putVec4(radius / lw, 0.0F, 0.0F, 0.0F).get());
					encoder.writeToBuffer(blurUniforms[l][1].slice(),
							Std140Builder.onStack(stack, VEC4_SIZE).putVec4(0.0F, radius / lh, 0.0F, 0.0F).get());
				}
				encoder.writeToBuffer(bloomUniform.slice(),
						Std140Builder.onStack(stack, VEC4_SIZE).putVec4(BLOOM_STRENGTH, 0.55F, 0.75F, 1.0F).get());
			}
			RenderPassDescriptor glowPass = RenderPassDescriptor
					.create(() -> "BleachCraft Zombie VFX glow")
					.withColorAttachment(glowView, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
					.withDepthAttachment(depthView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = encoder.createRenderPass(glowPass)) {
				for (int i = 0; i < n; i++)
					if (infos[i] != null && GROUPS.get(i).glows)
						drawGroup(pass, GLOW, transform, projection, infos[i], GROUPS.get(i), RECORD_BUFFERS.get(i));
			}
			for (int l = 0; l < LEVELS; l++) {
				final int lv = l;
				// Level 0 downsamples the glow target, and each later level downsamples the
				// blurred [l-1][0] of the level before it.
				GpuTextureView source = l == 0 ? glowView : levelView[l - 1][0];
				// PassLabels.DOWN, BLUR_H and BLUR_V are indexed by level and need at least LEVELS
				// entries.
				screenPass(encoder, PassLabels.DOWN[l], DOWN, levelView[l][0],
						pass -> pass.bindTexture("InSampler", source, linear()));
				// Two rounds of horizontal then vertical blur per level. The horizontal pass reads
				// [l][0] into [l][1] and the vertical pass reads it back, so the blurred result
				// always ends in [l][0].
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
			// The composite writes into colorView while sampling the scene, so it samples a copy
			// instead of the texture it renders to.
			SceneColorCopy.copy(encoder, color, colorView, scene, sceneView);
			screenPass(encoder, "composite", COMPOSITE, colorView, pass -> {
				pass.bindTexture("SceneSampler", sceneView, nearest());
				pass.bindTexture("Bloom0", levelView[0][0], linear());
				pass.bindTexture("Bloom1", levelView[1][0], linear());
				pass.bindTexture("Bloom2", levelView[2][0], linear());
				pass.setUniform("KidoBloom", bloomUniform);
			});
		} finally {
			// endFrame runs on every path after upload, including the early returns for no
			// drawable group and no glow.
			staged.endFrame();
		}
	}

	private static void drawGroup(RenderPass pass, RenderPipeline pipeline, GpuBufferSlice transform,
			GpuBufferSlice projection, StagedVertexBuffer.ExecuteInfo info, Group g, GpuBuffer recs) {
		pass.setPipeline(pipeline);
		RenderSystem.bindDefaultUniforms(pass);
		pass.setUniform("DynamicTransforms", transform);
		pass.setUniform("Projection", projection);
		pass.setUniform("ZombieRecords", recs);
		AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(g.texture);
		// Model textures are sampled with nearest filtering, so texels stay hard-edged.
		pass.bindTexture("Sampler0", texture.getTextureView(), nearest());
		pass.setVertexBuffer(0, info.vertexBuffer().slice());
		pass.setIndexBuffer(info.indexBuffer(), info.indexType());
		pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
	}

	private static void precompile(GpuDevice device) {
		// checked is set before compiling, so a failing pipeline throws once into afterLevel's
		// catch and is not retried every frame.
		checked = true;
		for (RenderPipeline pipeline : List.of(BASE, GLOW, DOWN, BLUR_PASS, COMPOSITE)) {
			if (!device.precompilePipeline(pipeline).isValid())
				throw new IllegalStateException("pipeline " + pipeline.getLocation() + " did not compile");
		}
	}

	private static void screenPass(CommandEncoder encoder, String label, RenderPipeline pipeline,
			GpuTextureView output, Consumer<RenderPass> inputs) {
		RenderPassDescriptor descriptor = RenderPassDescriptor
				.create(() -> "BleachCraft Zombie VFX bloom " + label)
				.withColorAttachment(output)
				.withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(pipeline);
			inputs.accept(pass);
			// Three vertices are drawn with no vertex buffer bound, so the screen vertex shader
			// must produce the covering triangle from the vertex index.
			pass.draw(3, 1, 0, 0);
		}
	}

	private static GpuSampler linear() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	private static GpuSampler nearest() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	// ───────── bloom chain targets (reallocated on resize) ─────────
	private static final List<GpuBuffer> RECORD_BUFFERS = new ArrayList<>();
	private static ByteBuffer recordBytes;
	private static int width, height;
	private static GpuTexture glow, scene;
	private static GpuTextureView glowView, sceneView;
	private static final GpuTexture[][] level = new GpuTexture[LEVELS][2];
	private static final GpuTextureView[][] levelView = new GpuTextureView[LEVELS][2];
	private static final GpuBuffer[][] blurUniforms = new GpuBuffer[LEVELS][2];
	private static GpuBuffer bloomUniform;

	private static void ensureTargets(GpuDevice device, int w, int h) {
		// Targets are reused while they are open and the size is unchanged. Any resize rebuilds
		// the whole set.
		if (glow != null && !glow.isClosed() && width == w && height == h)
			return;
		closeTargets();
		width = w;
		height = h;
		int usage = 12;
		glow = device.createTexture(() -> "BleachCraft Zombie VFX glow", usage, GpuFormat.RGBA16_FLOAT, w, h, 1, 1);
		glowView = device.createTextureView(glow);
		scene = device.createTexture(() -> "BleachCraft Zombie VFX scene copy",
				13,
				GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		sceneView = device.createTextureView(scene);
		int lw = w, lh = h;
		for (int l = 0; l < LEVELS; l++) {
			// Halving is clamped at 1, so tiny windows still get valid level textures.
			lw = Math.max(1, lw / 2);
			lh = Math.max(1, lh / 2);
			for (int k = 0; k < 2; k++) {
				int fl = l, fk = k;
				level[l][k] = device.createTexture(() -> "BleachCraft Zombie VFX bloom " + fl + (fk == 0 ? "a" : "b"),
						usage, GpuFormat.RGBA16_FLOAT, lw, lh, 1, 1);
				levelView[l][k] = device.createTextureView(level[l][k]);
				blurUniforms[l][k] = device.createBuffer(() -> "BleachCraft Zombie VFX blur",
						136, (long) VEC4_SIZE);
			}
		}
		bloomUniform = device.createBuffer(() -> "BleachCraft Zombie VFX bloom",
				136, (long) VEC4_SIZE);
	}

	private static void closeTargets() {
		closeView(glowView);
		closeTexture(glow);
		closeView(sceneView);
		closeTexture(scene);
		scene = glow = null;
		sceneView = glowView = null;
		for (int l = 0; l < LEVELS; l++) {
			for (int k = 0; k < 2; k++) {
				closeView(levelView[l][k]);
				closeTexture(level[l][k]);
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

	/** Disable the batch for the rest of the session, warning once. */
	static void fail(String op, Throwable error) {
		// Only the first failure logs and releases resources.
		if (disabled) return;
		disabled = true;
		close();
		BleachcraftMod.LOGGER.warn(
				"Zombie VFX batch disabled for this session ({}): {}", op, error.toString());
	}

	private static void close() {
		try {
			closeTargets();
			for (GpuBuffer b : RECORD_BUFFERS)
				if (!b.isClosed()) b.close();
			RECORD_BUFFERS.clear();
			if (staged != null) staged.close();
			if (recordBytes != null) MemoryUtil.memFree(recordBytes);
		} catch (RuntimeException ignored) {}
		recordBytes = null;
		staged = null;
	}

	private static void closeView(GpuTextureView view) {
		if (view != null && !view.isClosed()) view.close();
	}

	private static void closeTexture(GpuTexture texture) {
		if (texture != null && !texture.isClosed()) texture.close();
	}

	// ───────── pipeline builders ─────────
	private static RenderPipeline geometry(String name, boolean glowPass,
			Optional<BlendFunction> blend, boolean depthWrite) {
		var builder = RenderPipeline.builder()
			.withLocation(id("pipeline/" + name))
			.withVertexShader(id("core/zombie_vfx"))
			.withFragmentShader(id("core/zombie_vfx"));
		if (glowPass)
			builder = builder.withShaderDefine("GLOW");
		return builder
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withBindGroupLayout(RECORDS)
			.withColorTargetState(glowPass
					? new ColorTargetState(blend, GpuFormat.RGBA16_FLOAT, 15)
					: new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 7))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, depthWrite))
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withCull(false)
			.build();
	}

	private static RenderPipeline screen(String name, String fragment, BindGroupLayout layout, GpuFormat format) {
		return RenderPipeline.builder()
			.withLocation(id("pipeline/" + name))
			.withVertexShader(id("core/explode_screen"))
			.withFragmentShader(id("core/" + fragment))
			.withBindGroupLayout(layout)
			.withColorTargetState(new ColorTargetState(Optional.empty(), format, 15))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false).build();
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
