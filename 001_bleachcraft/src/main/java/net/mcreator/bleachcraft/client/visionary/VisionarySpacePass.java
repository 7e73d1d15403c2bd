package net.mcreator.bleachcraft.client.visionary;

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
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Draws visionary spaces as pockets in the rendered frame.
 *
 * Each space has its own centre, radii and open/hold/close timing. In
 * AfterLevel a fullscreen pass per space copies the already-rendered frame
 * into a scratch texture and repaints the main colour target from it, with up
 * to {@link #MAX} spaces drawn farthest first so closer spaces carve over
 * farther ones. Screen masks for living entities inside a space are computed
 * on the CPU from their bounding boxes and passed to the shader.
 *
 * The main target's depth is sampled when available. The shader is probed on
 * the first client tick (or on the first draw if that has not happened); any
 * failure disables the pass for the session.
 */
public final class VisionarySpacePass {
	/** Most spaces open at once. */
	public static final int MAX = 4;

	/** Spaces farther than this (plus their reach) are not drawn. */
	private static final double RENDER_DISTANCE = 256.0;
	private static final boolean DEBUG = Boolean.getBoolean("bleachcraft.visionarySpaceDebug");

	private static final double CORE_TICKS = 5.0;
	private static final double LENS_XZ = 0.07;
	private static final double WARP_TICKS = 8.0;
	private static final double WARP = 0.9;
	/** Scale gained over the hold. */
	private static final double CREEP = 0.08;
	/** Breathe amplitude (fraction of scale). */
	private static final double BREATHE = 0.015;
	private static final double SPIN_PER_TICK = 0.003;

	private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("DepthSampler")
			.withUniform("VisionarySpace", UniformType.UNIFORM_BUFFER)
			.build();

	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(id("pipeline/visionary_space"))
			.withVertexShader(id("core/visionary_space"))
			.withFragmentShader(id("core/visionary_space"))
			.withBindGroupLayout(LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM,
					7))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	/**
	 * One std140 block: invProj, invView, centre (camera-relative) + time,
	 * radii + pixel angle, sxz/sy/star/spin, warp/core/ground/far plane,
	 * camera right, camera up, flags (depth, zero-to-one, debug, pack),
	 * body count, 8 body masks, 4 vec4s of body depth spans.
	 */
	private static final int UNIFORM_SIZE = new Std140SizeCalculator()
			.putMat4f().putMat4f()
			.putVec4().putVec4().putVec4().putVec4().putVec4().putVec4()
			.putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().putVec4()
			.putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().putVec4()
			.get();

	/** Entity masks per space. */
	private static final int MASKS = 8;

	/** Drawers run every AfterLevel, after the space pass. */
	private static final List<Consumer<RenderLevelStageEvent.AfterLevel>> AFTER_SPACE =
			new CopyOnWriteArrayList<>();

	/** Live spaces keyed by id; begin() re-opens in place. */
	private static final Map<Integer, Space> SPACES = new LinkedHashMap<>();
	/** The level the spaces were opened in; a new level clears them. */
	private static ClientLevel activeLevel;
	private static boolean registered;
	private static boolean disabled;
	private static final IdleTargetFree IDLE = new IdleTargetFree();
	private static boolean pipelineChecked;

	private static GpuTexture scratch;
	private static GpuTextureView scratchView;
	private static final GpuBuffer[] UNIFORMS = new GpuBuffer[MAX];

	private VisionarySpacePass() {}

	/**
	 * One space. Timing is positional (tick age since startTick); radii and
	 * the ground line are this space's own.
	 */
	private static final class Space {
		final int id;
		final Vec3 centre;
		final Vec3 radii;
		final long startTick;
		final int open;
		int life;
		final int close;
		/** World Y of this space's ground, refreshed every ten ticks. */
		double groundY;
		long groundAt = Long.MIN_VALUE;

		Space(int id, Vec3 centre, Vec3 radii, long startTick, int open, int life, int close) {
			this.id = id;
			this.centre = centre;
			this.radii = radii;
			this.startTick = startTick;
			this.open = Math.max(1, open);
			this.life = Math.max(0, life);
			this.close = Math.max(1, close);
			this.groundY = centre.y - radii.y;
		}

		/**
		 * The full lifetime in ticks. Since open and close are at least 1, it is always at least
		 * 2.
		 */
		int total() { return open + life + close; }
	}

	/** Per-stage renderer inputs at one instant; null means the space is
	 * over. sxz/sy are multipliers on the space's radii. core is the
	 * white core alpha. */
	record Envelope(double sxz, double sy, double star, double spin, double warp, double core) {}

	/** Registers the render, tick and logout listeners. Idempotent. */
	public static void register() {
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(VisionarySpacePass::afterLevel);
		NeoForge.EVENT_BUS.addListener(VisionarySpacePass::onClientTick);
		NeoForge.EVENT_BUS.addListener(VisionarySpacePass::onLogout);
	}

	/**
	 * Opens (or re-opens in place) one space. Radii are clamped to at least
	 * 0.1; the oldest spaces are dropped to stay within {@link #MAX}.
	 */
	public static void begin(int id, Vec3 centre, Vec3 radii, long startTick,
							 int open, int life, int close) {
		if (centre == null || radii == null || disabled) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null) return;
		ensureLevel(mc.level);
		SPACES.remove(id);
		// The map keeps insertion order, so the first key is the oldest opening. Removing the id
		// first means re-opening does not evict another space, and the space moves to the newest
		// slot.
		while (SPACES.size() >= MAX) {
			var oldest = SPACES.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		Space s = new Space(id, centre,
				new Vec3(Math.max(0.1, radii.x), Math.max(0.1, radii.y), Math.max(0.1, radii.z)),
				startTick, open, life, close);
		SPACES.put(id, s);
		refreshGround(mc.level, s, mc.level.getGameTime());
	}

	/** Ends one space early: the close animation starts from now, so the
	 * space never snaps shut. */
	public static void end(int id) {
		Space s = SPACES.get(id);
		if (s == null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.level == null) {
			SPACES.remove(id);
			return;
		}
		long age = mc.level.getGameTime() - s.startTick;
		if (age < 0) {
			SPACES.remove(id);
		} else if (age < s.open + s.life) {
			// Cutting the life to the current hold age makes the close start at this tick. A space
			// already closing keeps its schedule, and one not yet started is dropped.
			s.life = (int) Math.max(0, age - s.open);
		}
	}

	/** Drops every open space. */
	public static void clear() {
		SPACES.clear();
	}

	/** Whether any space is open right now. */
	public static boolean isActive() {
		return !SPACES.isEmpty();
	}

	private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }
	private static double smooth(double u) { u = clamp01(u); return u * u * (3.0 - 2.0 * u); }

	/** Overshooting ease-out: the boundary leaps past and settles. */
	private static double outBack(double u) {
		double c = 2.70158;
		double t = u - 1.0;
		return 1.0 + c * t * t * t + (c - 1.0) * t * t;
	}

	/** Evaluates one space's renderer inputs at age ticks: an overshooting
	 * open, a slowly growing, breathing hold, and a staged close. null when
	 * age is below zero or past the total. */
	static Envelope envelope(int open, int life, int close, double age) {
		// Ages beyond the total give null. Callers treat that as over. Open and close are at least
		// 1 through Space, so the divisions below are safe for those values.
		if (age < 0.0 || age > open + life + close) return null;
		double spin = age * SPIN_PER_TICK;
		if (age < open) {
			double u = clamp01(age / open);
			// Height opens over the first 55% of the open.
			double sy = outBack(clamp01(age / (open * 0.55)));
			// Width starts as a thin lens and only blooms after 1.5 ticks.
			double sxz = Math.max(LENS_XZ * clamp01(age / 1.5),
					outBack(clamp01((age - 1.5) / Math.max(0.5, open - 1.5))));
			// Settle from 0.15 into the resident scale (1.0).
			double star = 0.15 + 0.85 * (1.0 - Math.pow(1.0 - u, 3.0));
			// Warp ramps in over half a tick and fades out over WARP_TICKS.
			double warp = WARP * (1.0 - smooth(age / WARP_TICKS)) * clamp01(age / 0.5);
			return new Envelope(sxz, sy, star, spin, warp, 1.0 - clamp01(age / CORE_TICKS));
		}
		if (age < open + life) {
			// Held: slow creep over the hold plus a small breathing pulse.
			double base = (1.0 + CREEP * smooth((age - open) / Math.max(1, life)));
			double breathe = 1.0 + BREATHE * Math.sin((age - open) * 0.12);
			return new Envelope(base * breathe, base * breathe, base, spin, 0.0, 0.0);
		}
		// Close progress 0..1.
		double c = (age - open - life) / close;
		final double base = 1.08;
		// Width shrinks first, leaves a thin lens late, and is gone past 0.9.
		double sxz = c < 0.9 ? Math.max(LENS_XZ * (1.0 - smooth((c - 0.75) / 0.15)),
				base * (1.0 - smooth(c / 0.55))) : 0.0;
		// Height goes later than width.
		double sy = base * (1.0 - smooth((c - 0.3) / 0.6));
		double star = base * (1.0 - 0.85 * smooth(c / 0.85));
		// Inverted warp through the middle of the close.
		double warp = -WARP * smooth(c / 0.25) * (1.0 - smooth((c - 0.75) / 0.2));
		double core = smooth((c - 0.7) / 0.15) * (1.0 - smooth((c - 0.88) / 0.12));
		return new Envelope(sxz, sy, star, spin, warp, core);
	}

	/** Probes the shader once, refreshes ground lines and retires spaces that
	 * outlived their animation. */
	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (!pipelineChecked && !disabled) {
			pipelineChecked = true;
			try {
				boolean ok = RenderSystem.getDevice().precompilePipeline(PIPELINE).isValid();
				if (ok) {
					BleachcraftMod.LOGGER.info("Visionary space shader compiled.");
				} else {
					disabled = true;
					BleachcraftMod.LOGGER.warn("Visionary space shader did not compile; the space pocket is off.");
				}
			} catch (RuntimeException | LinkageError t) {
				disabled = true;
				BleachcraftMod.LOGGER.warn("Visionary space shader failed to precompile: {}", t.toString());
			}
		}
		if (mc.level == null) {
			// No level: whatever was open is gone.
			SPACES.clear();
			activeLevel = null;
			return;
		}
		ensureLevel(mc.level);
		if (SPACES.isEmpty()) return;
		long now = mc.level.getGameTime();
		var it = SPACES.values().iterator();
		while (it.hasNext()) {
			Space s = it.next();
			long age = now - s.startTick;
			// One tick of slack past the end of the close.
			if (age > s.total() + 1 || age < -200) {
				it.remove();
				continue;
			}
			// Ground refresh every ten ticks.
			if (now - s.groundAt >= 10) {
				refreshGround(mc.level, s, now);
			}
		}
	}

	/** Scans down from the centre to three blocks below the space's floor
	 * for the first solid block; falls back to the floor. */
	private static void refreshGround(ClientLevel level, Space s, long now) {
		s.groundAt = now;
		int top = (int) Math.floor(s.centre.y);
		int bottom = (int) Math.floor(s.centre.y - s.radii.y - 3.0);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int cx = (int) Math.floor(s.centre.x);
		int cz = (int) Math.floor(s.centre.z);
		for (int y = top; y >= bottom; y--) {
			pos.set(cx, y, cz);
			// Stops at unloaded chunks instead of reading empty state, and uses the floor fallback
			// in that case.
			if (!level.isLoaded(pos)) break;
			if (level.getBlockState(pos).blocksMotion()) {
				// The ground is the top face of the first solid block at or below the centre
				// column.
				s.groundY = y + 1.0;
				return;
			}
		}
		s.groundY = s.centre.y - s.radii.y;
	}

	private static void ensureLevel(ClientLevel level) {
		// Spaces belong to one level; a new level drops them.
		if (level != activeLevel) {
			SPACES.clear();
			activeLevel = level;
		}
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		SPACES.clear();
		activeLevel = null;
		closeTargets();
	}

	/**
	 * Registers a drawer run every AfterLevel after the space pass. Null and
	 * already registered drawers are ignored; a drawer that throws is removed.
	 */
	public static void afterSpace(Consumer<RenderLevelStageEvent.AfterLevel> drawer) {
		if (drawer != null && !AFTER_SPACE.contains(drawer)) AFTER_SPACE.add(drawer);
	}

	public static void removeAfterSpace(Consumer<RenderLevelStageEvent.AfterLevel> drawer) {
		AFTER_SPACE.remove(drawer);
	}

	/** Whether an external shader pack is in use. */
	public static boolean packActive() {
		return SenbonzakuraMaterials.shaderPackInUse();
	}

	/** Paints the spaces and runs the registered drawers. */
	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		// Scratch and uniform GPU resources are released through IdleTargetFree only while no
		// space is open. They are recreated on the next draw by ensureTargets.
		if (SPACES.isEmpty()) IDLE.idle(VisionarySpacePass::closeTargets);
		else IDLE.active();

		if (!disabled && !SPACES.isEmpty()) {
			try {
				draw(event.getLevelRenderState().cameraRenderState);
			} catch (RuntimeException | LinkageError t) {
				// Leave it closed: a broken pocket must never take the game view with it.
				disabled = true;
				SPACES.clear();
				closeTargets();
				BleachcraftMod.LOGGER.warn("Visionary space pass disabled for this session: {}", t.toString());
			}
		}

		// Run drawers independently: a fault in one must not discard the others' work.
		for (Consumer<RenderLevelStageEvent.AfterLevel> d : AFTER_SPACE) {
			try {
				d.accept(event);
			} catch (RuntimeException | LinkageError t) {
				// Removing during iteration is allowed here: CopyOnWriteArrayList iterates a
				// snapshot, so the remaining drawers still run this frame.
				AFTER_SPACE.remove(d);
				BleachcraftMod.LOGGER.warn("Visionary after-space drawer removed: {}", t.toString());
			}
		}
	}

	/** Screen masks for living entities inside ONE space, nearest to the
	 * centre first, at most {@link #MASKS}. out gets 4 floats per mask:
	 * centre xy and half extents xy in screen units (0..1), widened by 20%.
	 * depths gets the near (minus 10 cm) and far camera distance of each
	 * box. Returns the mask count. */
	private static int bodyMasks(Minecraft mc, Space space, Envelope env, Vec3 cam,
								 Matrix4f vp, float partial, float[] out, float[] depths) {
		// The search box uses the current envelope, widened by 25% and never below 5% of the
		// radii. Bodies are still found while the space is a thin lens or nearly closed.
		double sxz = Math.max(env.sxz(), 0.05) * 1.25;
		double sy = Math.max(env.sy(), 0.05) * 1.25;
		AABB box = new AABB(space.centre, space.centre).inflate(
				space.radii.x * sxz, space.radii.y * sy, space.radii.z * sxz);
		Entity view = mc.getCameraEntity();
		boolean firstPerson = !mc.gameRenderer.mainCamera().isDetached();
		List<LivingEntity> entities = new ArrayList<>(mc.level.getEntitiesOfClass(
				LivingEntity.class, box,
				e -> e.isAlive() && !e.isInvisible() && !(firstPerson && e == view)));
		// Sorting happens before the MASKS cap, so when more than eight bodies are inside, the
		// ones closest to the centre keep masks.
		entities.sort((a, b) -> Double.compare(
				a.position().distanceToSqr(space.centre), b.position().distanceToSqr(space.centre)));
		int n = 0;
		Vector4f clip = new Vector4f();
		for (LivingEntity e : entities) {
			if (n >= MASKS) break;
			// Move the box to the interpolated render position.
			Vec3 ro = e.getPosition(partial).subtract(e.position());
			AABB b = e.getBoundingBox().move(ro).inflate(0.08);
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			double zNear = Double.MAX_VALUE, zFar = 0.0;
			boolean clipped = false;
			for (int i = 0; i < 8; i++) {
				double x = ((i & 1) == 0 ? b.minX : b.maxX) - cam.x;
				double y = ((i & 2) == 0 ? b.minY : b.maxY) - cam.y;
				double z = ((i & 4) == 0 ? b.minZ : b.maxZ) - cam.z;
				double lin = Math.sqrt(x * x + y * y + z * z);
				zNear = Math.min(zNear, lin);
				zFar = Math.max(zFar, lin);
				vp.transform(clip.set((float) x, (float) y, (float) z, 1.0f));
				// A corner at or behind the near plane would make the division below flip or blow
				// up. Such a body gets no mask at all, instead of a wrong rectangle.
				if (clip.w <= 0.05f) { clipped = true; break; }
				double nx = clip.x / clip.w * 0.5 + 0.5;
				double ny = clip.y / clip.w * 0.5 + 0.5;
				minX = Math.min(minX, nx); maxX = Math.max(maxX, nx);
				minY = Math.min(minY, ny); maxY = Math.max(maxY, ny);
			}
			// Boxes lying wholly off screen are dropped. Partly visible ones keep coordinates
			// outside 0..1.
			if (clipped || maxX < 0 || minX > 1 || maxY < 0 || minY > 1) continue;
			out[n * 4] = (float) ((minX + maxX) * 0.5);
			out[n * 4 + 1] = (float) ((minY + maxY) * 0.5);
			out[n * 4 + 2] = (float) ((maxX - minX) * 0.5 * 1.2);
			out[n * 4 + 3] = (float) ((maxY - minY) * 0.5 * 1.2);
			depths[n * 2] = (float) Math.max(0.0, zNear - 0.1);
			depths[n * 2 + 1] = (float) zFar;
			n++;
		}
		return n;
	}

	private static void draw(CameraRenderState camera) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		GpuTexture color = main.getColorTexture();
		GpuTextureView colorView = main.getColorTextureView();
		// The scratch texture is created as RGBA8_UNORM and the pipeline targets that format, so
		// any other colour format is skipped rather than copied across formats.
		if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) return;
		GpuTextureView depthSample = main.getDepthTextureView();
		boolean depthOk = depthSample != null;

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		Vec3 cam = camera.pos;

		// Collect visible spaces and draw them farthest first; spaces with no
		// visible envelope contribute nothing.
		List<Object[]> passes = new ArrayList<>();
		for (Space s : SPACES.values()) {
			Envelope env = envelope(s.open, s.life, s.close, now - s.startTick);
			if (env == null) continue;
			double visible = Math.max(env.sxz(), Math.max(env.sy(), env.core()));
			if (visible <= 1e-3) continue;
			double outer = Math.max(s.radii.x, Math.max(s.radii.y, s.radii.z)) * 1.35
					* Math.max(1.0, Math.max(env.sxz(), env.sy()));
			double dist = s.centre.distanceTo(cam);
			double m = outer + 1.0;
			if (dist > RENDER_DISTANCE + m) continue;
			// Frustum-cull only once the camera is outside the space's reach.
			if (dist > m && camera.cullFrustum != null
					&& !camera.cullFrustum.isVisible(new AABB(s.centre, s.centre).inflate(m))) continue;
			passes.add(new Object[]{s, env, dist});
		}
		if (passes.isEmpty()) return;
		// Descending distance: the nearest space is drawn last, so it carves over the farther
		// ones. Because of the cap below, the nearest spaces are the ones skipped when more than
		// MAX pass the culling.
		passes.sort((a, b) -> Double.compare((Double) b[2], (Double) a[2]));

		GpuDevice device = RenderSystem.getDevice();
		// Probe the shader here if the tick hook has not done it yet.
		if (!pipelineChecked) {
			pipelineChecked = true;
			if (!device.precompilePipeline(PIPELINE).isValid()) {
				disabled = true;
				SPACES.clear();
				BleachcraftMod.LOGGER.warn("Visionary space shader did not compile; the space pocket is off.");
				return;
			}
		}
		int w = color.getWidth(0), h = color.getHeight(0);
		ensureTargets(device, w, h);

		Matrix4f invProj = new Matrix4f(camera.projectionMatrix).invert();
		// Only the rotation is inverted. The centre and ground are passed camera-relative, so no
		// translation is needed.
		Matrix4f invView = new Matrix4f().rotation(camera.orientation);
		Vector3f right = camera.orientation.transform(new Vector3f(1, 0, 0));
		Vector3f up = camera.orientation.transform(new Vector3f(0, 1, 0));
		// Angle one pixel spans vertically: m11 is cot(fov/2), so for a 90° field (m11 = 1) at h =
		// 1080 this gives about 0.00185 rad. Both factors are floored to avoid dividing by zero.
		float pixelAngle = 2.0f / (Math.max(1e-4f, camera.projectionMatrix.m11()) * Math.max(1, h));
		boolean zToOne = device.getDeviceInfo().isZZeroToOne();
		boolean packed = SenbonzakuraMaterials.shaderPackInUse();
		Matrix4f vp = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);

		float[] masks = new float[MASKS * 4];
		float[] zSpans = new float[MASKS * 2];
		CommandEncoder encoder = device.createCommandEncoder();

		int visible = 0;
		for (Object[] p : passes) {
			// At most MAX uniform buffers exist, one per pass, so a buffer is never rewritten
			// while an earlier pass in the same frame still reads it.
			if (visible >= MAX) break;
			Space s = (Space) p[0];
			Envelope env = (Envelope) p[1];
			double age = now - s.startTick;
			// Sixteen phase offsets spread by id, so spaces opened on the same tick do not pulse
			// in step.
			float phase = (float) (age / 20.0 + (s.id & 15) * 1.37);
			Vec3 rel = s.centre.subtract(cam);
			GpuBuffer uniform = UNIFORMS[visible++];
			try (MemoryStack stack = MemoryStack.stackPush()) {
				Std140Builder b = Std140Builder.onStack(stack, UNIFORM_SIZE);
				b.putMat4f(invProj);
				b.putMat4f(invView);
				b.putVec4((float) rel.x, (float) rel.y, (float) rel.z, phase);
				b.putVec4((float) s.radii.x, (float) s.radii.y, (float) s.radii.z, pixelAngle);
				b.putVec4((float) env.sxz(), (float) env.sy(), (float) env.star(), (float) env.spin());
				// warp, core, ground (camera-local), far plane
				b.putVec4((float) env.warp(), (float) env.core(), (float) (s.groundY - cam.y),
						camera.depthFar);
				b.putVec4(right.x, right.y, right.z, 0.0f);
				b.putVec4(up.x, up.y, up.z, 0.0f);
				b.putVec4(depthOk ? 1.0f : 0.0f, zToOne ? 1.0f : 0.0f,
						DEBUG ? 1.0f : 0.0f, packed ? 1.0f : 0.0f);
				Arrays.fill(masks, 0.0f);
				Arrays.fill(zSpans, 0.0f);
				int entityCount = bodyMasks(mc, s, env, cam, vp, partial, masks, zSpans);
				b.putVec4(entityCount, 0.0f, 0.0f, 0.0f);
				// All MASKS rows are written every time, with zeros past entityCount, so the
				// buffer layout never depends on how many bodies were found.
				for (int i = 0; i < MASKS; i++) {
					b.putVec4(masks[i * 4], masks[i * 4 + 1], masks[i * 4 + 2], masks[i * 4 + 3]);
				}
				for (int i = 0; i < MASKS; i += 2) {
					// Two spans per vec4: i steps by two masks, so each row holds the near/far
					// pair of mask i and of mask i+1. Eight masks fill exactly the four rows the
					// uniform size reserves.
					b.putVec4(zSpans[i * 2], zSpans[i * 2 + 1], zSpans[i * 2 + 2], zSpans[i * 2 + 3]);
				}
				encoder.writeToBuffer(uniform.slice(), b.get());
			}
			// Copy the current frame, including earlier passes, into the scratch texture.
			encoder.copyTextureToTexture(color, scratch, 0, 0, 0, 0, 0, w, h);
			RenderPassDescriptor desc = RenderPassDescriptor.create(
							() -> "BleachCraft Visionary space")
					.withColorAttachment(colorView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
			try (RenderPass pass = encoder.createRenderPass(desc)) {
				pass.setPipeline(PIPELINE);
				// Nearest sampling so the copied scene is read pixel-exact.
				GpuSampler nearest = RenderSystem.getSamplerCache()
						.getClampToEdge(FilterMode.NEAREST);
				pass.bindTexture("SceneSampler", scratchView, nearest);
				// The sampler slot must always be bound, so the scene view fills it when there is
				// no depth. The depth flag in the uniform tells the shader to ignore it.
				pass.bindTexture("DepthSampler", depthOk ? depthSample : scratchView,
						nearest);
				pass.setUniform("VisionarySpace", uniform);
				pass.draw(3, 1, 0, 0);
			}
		}
	}

	private static void ensureTargets(GpuDevice device, int w, int h) {
		// Recreated when closed or when the main target's size changes, such as after a window
		// resize. The view is closed before its texture.
		if (scratch == null || scratch.isClosed()
				|| scratch.getWidth(0) != w || scratch.getHeight(0) != h) {
			if (scratchView != null && !scratchView.isClosed()) scratchView.close();
			if (scratch != null && !scratch.isClosed()) scratch.close();
			scratch = device.createTexture(() -> "BleachCraft Visionary space scene",
					GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING,
					GpuFormat.RGBA8_UNORM, w, h, 1, 1);
			scratchView = device.createTextureView(scratch);
		}
		for (int i = 0; i < MAX; i++) {
			if (UNIFORMS[i] == null || UNIFORMS[i].isClosed()) {
				UNIFORMS[i] = device.createBuffer(
						() -> "BleachCraft Visionary space uniforms",
						GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_SIZE);
			}
		}
	}

	private static void closeTargets() {
		if (scratchView != null && !scratchView.isClosed()) scratchView.close();
		if (scratch != null && !scratch.isClosed()) scratch.close();
		scratchView = null;
		scratch = null;
		for (int i = 0; i < MAX; i++) {
			if (UNIFORMS[i] != null && !UNIFORMS[i].isClosed()) UNIFORMS[i].close();
			UNIFORMS[i] = null;
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
