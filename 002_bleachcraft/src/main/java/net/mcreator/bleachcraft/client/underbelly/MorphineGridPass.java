package net.mcreator.bleachcraft.client.underbelly;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.render.IdleTargetFree;
import net.mcreator.bleachcraft.client.render.SceneColorCopy;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * The rendering of Morphine's scan grid (see {@link MorphineGridMath} for the
 * model).
 *
 * <p>A full-screen post-process pass run from
 * {@code RenderLevelStageEvent.AfterLevel}: the scene colour is copied to a
 * scratch texture, the grid fragment shader reads it together with the depth
 * buffer and writes the result either straight to the main target or, while
 * the scanning display is shown, to a second scratch texture that the overlay
 * pass then draws onto the main target. Per frame it uploads one uniform
 * block for the grid and one small block for the overlay.
 */
public final class MorphineGridPass {
	/**
	 * Read once when the class loads. The value reaches the shader as the third component of the
	 * flags vec4.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("bleachcraft.morphineGridDebug");

	/** On/off fades, ticks. */
	private static final double FADE_IN_TICKS = 4.0;
	/**
	 * onClientTick drops a turned-off grid once more than FADE_OUT_TICKS + 1 = 9 ticks have passed
	 * since offTick.
	 */
	private static final double FADE_OUT_TICKS = 8.0;
	/** Largest distance, in ticks, a start tick may lie from the client clock
	 * before it is replaced by the client's current time. */
	private static final long CLOCK_SLACK = 200L;

	private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withSampler("DepthSampler")
			.withUniform("MorphineGrid", UniformType.UNIFORM_BUFFER)
			.build();

	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(id("pipeline/morphine_grid"))
			.withVertexShader(id("core/morphine_grid"))
			.withFragmentShader(id("core/morphine_grid"))
			.withBindGroupLayout(LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	/** The scanning display drawn over the grid pass's output. It reads the
	 * filtered scratch texture the grid pass wrote and writes the main target. */
	private static final BindGroupLayout OVERLAY_LAYOUT = BindGroupLayout.builder()
			.withSampler("SceneSampler")
			.withUniform("MorphineOverlay", UniformType.UNIFORM_BUFFER)
			.build();
	private static final RenderPipeline OVERLAY_PIPELINE = RenderPipeline.builder()
			.withLocation(id("pipeline/morphine_grid_overlay"))
			.withVertexShader(id("core/morphine_grid"))
			.withFragmentShader(id("core/morphine_grid_overlay"))
			.withBindGroupLayout(OVERLAY_LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 7))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	/**
	 * Must stay a multiple of 4, because los and cells are packed four slots per vec4 as SLOTS / 4
	 * vec4s.
	 */
	private static final int SLOTS = 8;
	/**
	 * Capacity for all bodies together, not per body. Holes past this count are not uploaded in
	 * that frame.
	 */
	private static final int HOLES = 24;
	// std140 layout of the grid block:
	//   mat4f invProj
	//   mat4f invView
	//   14 vec4: sphere, front, cam, ground rgb, meta rgb, flags, viewport,
	//            camera cell, five palette colours, counts
	//   76 vec4: slot min / max / ellipse (SLOTS each), los and cells
	//            (SLOTS / 4 each), holeA / holeB (HOLES each)
	private static final int UNIFORM_SIZE;

	static {
		// The result is 2 × 64 + 90 × 16 = 1568 bytes. The loops must match the putVec4 calls in
		// draw one for one.
		Std140SizeCalculator calc = new Std140SizeCalculator().putMat4f().putMat4f();
		for (int i = 0; i < 14; i++) {
			calc.putVec4();
		}
		// 76 = 3 × 8 slot vec4s + 2 × (8 / 4) for los and cells + 2 × 24 hole vec4s. Changing
		// SLOTS or HOLES changes this count.
		for (int i = 0; i < 76; i++) {
			calc.putVec4();
		}
		UNIFORM_SIZE = calc.get();
	}

	/** Overlay block: a vec4 of parameters and a vec4 viewport. */
	private static final int OVERLAY_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();

	/** What one grid instance is. The origin starts at the cast point and,
	 * once the wave has finished, follows the caster while he is loaded. */
	private static final class Grid {
		final int casterId;
		final int mode;
		final float[] palette;
		/**
		 * Not final because draw moves it onto the caster once the wave has run.
		 */
		Vec3 origin;
		final double radius;
		final double waveSeconds;
		final long startTick;
		/** Negative while on; otherwise the client game time it was turned off. */
		long offTick = -1;

		Grid(int casterId, int mode, float[] palette, Vec3 origin, double radius, double waveSeconds, long startTick) {
			this.casterId = casterId;
			this.mode = mode;
			this.palette = palette;
			this.origin = origin;
			this.radius = radius;
			this.waveSeconds = waveSeconds;
			this.startTick = startTick;
		}
	}

	/** Current holes for one (caster, target) pair. */
	private static final class HoleSet {
		final int targetId;
		int count;
		long seed;
		/** Client game time after which the hole set is dropped. */
		long untilTick;
		/** Client game time of the latest emerge. */
		long emergeTick = Long.MIN_VALUE;
		/** Index of the newest hole, or -1 when no hole has emerged. */
		int emergeIndex = -1;

		HoleSet(int targetId) {
			this.targetId = targetId;
		}
	}

	private MorphineGridPass() {
	}

	/**
	 * Keyed by key(caster, target). One set per pair, so a new setHoles for the pair overwrites
	 * the old set.
	 */
	private static final Map<Long, HoleSet> HOLE_SETS = new LinkedHashMap<>();
	/** Decides which nearby bodies count as targets; when none is installed the
	 * grid's mode decides through {@link #defaultTarget}. */
	private static BiPredicate<Entity, LivingEntity> targetFilter;
	private static Grid grid;
	/** The level the grid and hole sets belong to; a change of level drops them. */
	private static ClientLevel activeLevel;

	private static boolean registered;
	private static boolean disabled;
	private static boolean pipelineChecked;

	private static final IdleTargetFree IDLE = new IdleTargetFree();
	/**
	 * Sized to the main colour target. ensureTargets recreates them when that size changes.
	 */
	private static GpuTexture scratch, filtered;
	private static GpuTextureView scratchView, filteredView;
	private static GpuBuffer uniforms, overlayUniforms;

	/** Subscribes the pass's listeners on {@code NeoForge.EVENT_BUS}.
	 * Idempotent. */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		NeoForge.EVENT_BUS.addListener(MorphineGridPass::afterLevel);
		NeoForge.EVENT_BUS.addListener(MorphineGridPass::onClientTick);
		NeoForge.EVENT_BUS.addListener(MorphineGridPass::onLogout);
	}

	/** Morphine cast the grid: records it, replacing any earlier one. Radius and
	 * wave length are clamped, with defaults for invalid values. */
	public static void scan(int casterId, int mode, int reiatsuRgb, Vec3 origin, double radius,
			double waveSeconds, long startTick) {
		register();
		// Nothing is recorded once the pass is disabled, and nothing is recorded for a missing or
		// non-finite origin.
		if (disabled || origin == null || !origin.isFinite()) {
			return;
		}
		// Any mode other than 2 becomes 0.
		int m = mode == 2 ? 2 : 0;
		// Example: 0.5 or NaN gives 32, 200 gives 128, 40 stays 40.
		double r = Double.isFinite(radius) && radius > 1.0 ? Math.min(radius, 128.0) : 32.0;
		// Example: 0.01 gives 0.6, 9 gives 5.
		double w = Double.isFinite(waveSeconds) && waveSeconds > 0.05 ? Math.min(waveSeconds, 5.0) : 0.6;
		// The previous grid is dropped at once, even during its fade-out.
		grid = new Grid(casterId, m, MorphineGridMath.palette(m, reiatsuRgb), origin, r, w, clock(startTick));
	}

	/** Starts the off fade of the current grid.
	 * @param mode the grid mode to turn off; a negative mode turns off any grid. */
	public static void gridOff(int mode) {
		// A grid that is already off keeps its first offTick, so repeated calls do not restart the
		// fade.
		if (grid == null || grid.offTick >= 0) {
			return;
		}
		if (mode >= 0 && mode != grid.mode) {
			return;
		}
		grid.offTick = now();
	}

	/** Whether a grid is present. */
	public static boolean gridOn() {
		return grid != null;
	}

	/** Whether the caster's live grid covers an entity (the radius is grown by
	 * the entity width). */
	public static boolean covers(int casterId, Entity target) {
		Grid g = grid;
		// A grid that is fading out covers nothing.
		if (g == null || g.offTick >= 0 || g.casterId != casterId || target == null) {
			return false;
		}
		return target.position().distanceTo(g.origin) <= g.radius + target.getBbWidth();
	}

	/** Holes for (caster, target): replaces the current set; a non-positive
	 * count or ticksLeft clears it instead. */
	public static void setHoles(int casterId, int targetId, int count, long seed, int ticksLeft) {
		register();
		long key = key(casterId, targetId);
		if (count <= 0 || ticksLeft <= 0) {
			HOLE_SETS.remove(key);
			return;
		}
		HoleSet set = HOLE_SETS.computeIfAbsent(key, k -> new HoleSet(targetId));
		// At most 5 holes per pair, matching the clamp in emerge.
		set.count = Math.min(count, 5);
		set.seed = seed;
		set.untilTick = now() + ticksLeft;
	}

	/** One hole emerged on a pair: marks the newest hole for the pop, raising
	 * the count (and extending a nearly expired set) when needed. */
	public static void emerge(int casterId, int targetId, int holesAfter) {
		register();
		HoleSet set = HOLE_SETS.computeIfAbsent(key(casterId, targetId), k -> new HoleSet(targetId));
		// Example: holesAfter 0 gives 1, 7 gives 5, 3 gives 3. The newest hole then has index n -
		// 1.
		int n = Math.max(1, Math.min(holesAfter, 5));
		if (set.count < n) {
			set.count = n;
			// The set is extended only when the count rises and fewer than 20 ticks remain. It
			// then gets 600 ticks.
			if (set.untilTick < now() + 20) {
				set.untilTick = now() + 600L;
			}
		}
		set.emergeTick = now();
		set.emergeIndex = n - 1;
	}

	/** Drops everything (grid and holes) for one caster, without a fade. */
	public static void clearCaster(int casterId) {
		if (grid != null && grid.casterId == casterId) {
			grid = null;
		}
		// The top 32 bits of the key are the caster id; see key.
		HOLE_SETS.keySet().removeIf(k -> (int) (k >> 32) == casterId);
	}

	public static void clearAll() {
		grid = null;
		HOLE_SETS.clear();
	}

	/** Installs the target classifier. */
	public static void setTargetFilter(BiPredicate<Entity, LivingEntity> filter) {
		targetFilter = filter;
	}

	private static long key(int casterId, int targetId) {
		// The target is masked so a negative id does not sign-extend into the caster half.
		// Example: caster 3, target -1 gives 0x0000_0003_FFFF_FFFF.
		return (((long) casterId) << 32) | (targetId & 0xFFFF_FFFFL);
	}

	private static long now() {
		Minecraft mc = Minecraft.getInstance();
		// 0 when there is no level, so ticks stamped then are relative to 0.
		return mc == null || mc.level == null ? 0L : mc.level.getGameTime();
	}

	/** Keeps a start tick that lies within {@link #CLOCK_SLACK} of
	 * {@link #now()}, and replaces any other with the current time. */
	private static long clock(long startTick) {
		long now = now();
		// Example: with now at 1000, a start of 900 is kept and 1300 becomes 1000.
		return Math.abs(startTick - now) > CLOCK_SLACK ? now : startTick;
	}

	/** Target choice used when no filter is installed: mode 2 picks the
	 * caster's teammates, every other mode whoever the caster can harm. */
	private static boolean defaultTarget(Entity caster, LivingEntity body, int mode) {
		try {
			if (mode == 2) {
				// Mode 2 needs two different players who are teammates. A non-player caster gets
				// no targets.
				return caster instanceof Player c && body instanceof Player p && p != c && Allies.isTeammate(c, p);
			}
			return Allies.canHarm(caster, body);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/** Precompiles both pipelines once, drops state on a level change, and
	 * retires finished grids and expired hole sets. */
	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Done once per session. Any failure turns the whole pass off.
		if (!pipelineChecked && !disabled) {
			pipelineChecked = true;
			try {
				GpuDevice device = RenderSystem.getDevice();
				boolean ok = device.precompilePipeline(PIPELINE).isValid()
						&& device.precompilePipeline(OVERLAY_PIPELINE).isValid();
				if (ok) {
					BleachcraftMod.LOGGER.info("Morphine grid shaders compiled.");
				} else {
					disabled = true;
					BleachcraftMod.LOGGER.warn("Morphine grid shaders did not compile; the Morphine grid is off.");
				}
			} catch (RuntimeException | LinkageError failure) {
				disabled = true;
				BleachcraftMod.LOGGER.warn("Morphine grid shaders failed to precompile: {}", failure.toString());
			}
		}
		if (mc.level == null) {
			// No level, no grid.
			clearAll();
			activeLevel = null;
			return;
		}
		if (mc.level != activeLevel) {
			// A different level: nothing from the previous one carries over.
			clearAll();
			activeLevel = mc.level;
		}
		long now = mc.level.getGameTime();
		if (grid != null) {
			// Only a grid that is turned off expires. A grid still on stays until gridOff,
			// clearCaster or clearAll.
			if (grid.offTick >= 0 && now - grid.offTick > FADE_OUT_TICKS + 1) {
				grid = null;
			} else if (now - grid.startTick < -CLOCK_SLACK) {
				// Start lies too far in the future of the client clock.
				grid = null;
			}
		}
		// Hole sets retire on their own clock, whether or not their target is seen.
		Iterator<HoleSet> it = HOLE_SETS.values().iterator();
		while (it.hasNext()) {
			if (it.next().untilTick < now) {
				it.remove();
			}
		}
	}

	/** Disconnects are full resets, GPU resources included. */
	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		clearAll();
		activeLevel = null;
		closeTargets();
	}

	private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
		boolean live = grid != null;
		if (!live) {
			// With no grid, closeTargets is handed to IDLE instead of running now.
			IDLE.idle(MorphineGridPass::closeTargets);
			return;
		}
		// Called before the disabled check, so a live grid counts as active even when drawing is
		// off.
		IDLE.active();
		if (disabled) {
			return;
		}
		try {
			draw(event.getLevelRenderState().cameraRenderState);
		} catch (RuntimeException | LinkageError failure) {
			// Any failure stops the pass for the rest of the session and drops grid, holes and GPU
			// resources.
			disabled = true;
			clearAll();
			closeTargets();
			BleachcraftMod.LOGGER.warn("Morphine grid pass disabled for this session: {}", failure.toString());
		}
	}

	/** One packed body slot: its slot facts plus the entity. */
	private record Body(MorphineGridMath.Slot slot, LivingEntity entity) {
	}

	private static void draw(CameraRenderState camera) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			return;
		}
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		GpuTexture color = target.getColorTexture();
		GpuTextureView colorView = target.getColorTextureView();
		// Both pipelines and both scratch textures are RGBA8_UNORM, so other colour formats are
		// skipped.
		if (color == null || colorView == null || color.getFormat() != GpuFormat.RGBA8_UNORM) {
			return;
		}
		GpuTextureView depthView = target.getDepthTextureView();
		// Without depth, the flags vec4 tells the shader so, and the scene copy is bound in the
		// depth slot.
		boolean useDepth = depthView != null;

		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Fractional game time in ticks, so fades and pops move smoothly between ticks.
		double now = level.getGameTime() + partial;
		Vec3 cam = camera.pos;
		Entity viewer = mc.getCameraEntity();
		// In first person the viewer's own body is left out of the candidates.
		boolean firstPerson = !mc.gameRenderer.mainCamera().isDetached();

		Grid g = grid;
		double fade = 0, front = -1, frontK = 0, waveT = -1;
		Entity caster = null;
		if (g != null) {
			double age = now - g.startTick;
			// The off moment is measured from startTick, on the same axis as age. -1 means still
			// on.
			double offAge = g.offTick < 0 ? -1 : g.offTick - g.startTick;
			fade = MorphineGridMath.fade(age, offAge, FADE_IN_TICKS, FADE_OUT_TICKS);
			// 20 ticks per second.
			waveT = age / 20.0;
			front = MorphineGridMath.front(waveT, g.waveSeconds, g.radius);
			frontK = MorphineGridMath.frontStrength(waveT, g.waveSeconds);
			caster = level.getEntity(g.casterId);
			if (caster != null && waveT >= g.waveSeconds) {
				// Once the wave has run out, the grid follows the caster.
				g.origin = caster.getPosition(partial);
			}
			// Only the local copy is cleared. onClientTick retires the field itself.
			if (fade <= 0.001 && g.offTick >= 0) {
				g = null;
			}
		}
		if (g == null) {
			// Faded out: nothing to draw.
			return;
		}

		// --- Targets inside the grid sphere ----------------------------------
		List<MorphineGridMath.Candidate> candidates = new ArrayList<>();
		Map<Integer, LivingEntity> byId = new HashMap<>();
		Map<Integer, List<HoleSet>> holesById = new HashMap<>();
		int ignoreId = -1;
		if (g != null) {
			// ignoreId stays -1 when there is no loaded caster or when the caster is the
			// first-person viewer.
			if (caster != null && !(firstPerson && caster == viewer)) {
				ignoreId = caster.getId();
			}
			// A cube around the origin. Bodies in its corners, outside the sphere, are still
			// candidates.
			AABB scanBox = new AABB(g.origin, g.origin).inflate(g.radius);
			int mode = g.mode;
			int casterId = g.casterId;
			Entity c = caster;
			BiPredicate<Entity, LivingEntity> filter = targetFilter;
			for (LivingEntity body : level.getEntitiesOfClass(LivingEntity.class, scanBox,
					e -> e.isAlive() && !e.isInvisible() && e.getId() != casterId && !(firstPerson && e == viewer))) {
				boolean wanted;
				try {
					// A filter that throws counts as "not a target" for that body only.
					wanted = filter != null ? filter.test(c, body) : defaultTarget(c, body, mode);
				} catch (RuntimeException ignored) {
					wanted = false;
				}
				if (!wanted) {
					continue;
				}
				byId.put(body.getId(), body);
				HoleSet set = HOLE_SETS.get(key(casterId, body.getId()));
				boolean holes = set != null && set.count > 0;
				if (holes) {
					holesById.computeIfAbsent(body.getId(), k -> new ArrayList<>()).add(set);
				}
				candidates.add(new MorphineGridMath.Candidate(body.getId(), body.position().distanceTo(cam), true, holes));
			}
			// The entity query excludes the caster, so it is added here so a slot naming the
			// caster can resolve.
			if (caster instanceof LivingEntity living) {
				byId.put(caster.getId(), living);
			}
		}

		List<Body> bodies = new ArrayList<>();
		// Slots whose entity is not in byId are dropped. A body's index in bodies is its slot
		// index below.
		for (MorphineGridMath.Slot slot : MorphineGridMath.packSlots(ignoreId, candidates)) {
			LivingEntity e = byId.get(slot.entityId());
			if (e != null) {
				bodies.add(new Body(slot, e));
			}
		}

		GpuDevice device = RenderSystem.getDevice();
		// Covers a draw that runs before the first client tick has done this check.
		if (!pipelineChecked) {
			pipelineChecked = true;
			if (!device.precompilePipeline(PIPELINE).isValid() || !device.precompilePipeline(OVERLAY_PIPELINE).isValid()) {
				disabled = true;
				clearAll();
				BleachcraftMod.LOGGER.warn("Morphine grid shaders did not compile; the Morphine grid is off.");
				return;
			}
		}

		int width = color.getWidth(0);
		int height = color.getHeight(0);

		// The scanning display is drawn while the grid is visibly faded in.
		boolean overlay = fade > 0.001;

		// Buffers and textures must exist before they are written and bound below.
		ensureTargets(device, width, height);

		Matrix4f invProj = new Matrix4f(camera.projectionMatrix).invert();
		// Rotation only, because every uploaded position is relative to the camera.
		Matrix4f invView = new Matrix4f().rotation(camera.orientation);
		// Projects camera-relative points to clip space.
		Matrix4f viewProjection = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix);
		// Angle covered by one pixel, from the vertical focal length.
		float pixelAngle = 2.0f / (Math.max(0.0001f, camera.projectionMatrix.m11()) * Math.max(1, height));
		// The device's own clip-Z convention.
		boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();
		boolean pack = SenbonzakuraMaterials.shaderPackInUse();

		// Slot and hole facts flattened in std140 vec4 array order.
		float[] boxMin = new float[SLOTS * 4];
		float[] boxMax = new float[SLOTS * 4];
		float[] ellipse = new float[SLOTS * 4];
		// One float per slot, uploaded as SLOTS / 4 vec4s.
		float[] los = new float[SLOTS];
		float[] cells = new float[SLOTS];
		float[] holeA = new float[HOLES * 4];
		float[] holeB = new float[HOLES * 4];
		int holeCount = 0;
		// Reused for every projection in this frame.
		Vector4f clip = new Vector4f();

		// s indexes arrays sized for SLOTS, so more than SLOTS bodies would run past them.
		for (int s = 0; s < bodies.size(); s++) {
			LivingEntity e = bodies.get(s).entity();
			MorphineGridMath.Slot slot = bodies.get(s).slot();
			// Camera-relative box at the interpolated render position; the
			// interpolated body yaw rides in boxMax's w.
			Vec3 shift = e.getPosition(partial).subtract(e.position());
			// Moves the tick-time box to the interpolated position, then grows it by 0.05 on each
			// side.
			AABB box = e.getBoundingBox().move(shift).inflate(0.05);
			boxMin[s * 4] = (float) (box.minX - cam.x);
			boxMin[s * 4 + 1] = (float) (box.minY - cam.y);
			boxMin[s * 4 + 2] = (float) (box.minZ - cam.z);
			// The slot's kind rides boxMin's w.
			boxMin[s * 4 + 3] = slot.kind();
			// wrapDegrees takes the short way round. Example: 170 to -170 at partial 0.5 gives
			// 180, not 0.
			float yawDeg = e.yBodyRotO + Mth.wrapDegrees(e.yBodyRot - e.yBodyRotO) * partial;
			double yaw = Math.toRadians(yawDeg);
			boxMax[s * 4] = (float) (box.maxX - cam.x);
			boxMax[s * 4 + 1] = (float) (box.maxY - cam.y);
			boxMax[s * 4 + 2] = (float) (box.maxZ - cam.z);
			boxMax[s * 4 + 3] = (float) yaw;
			screenEllipse(box, cam, viewProjection, clip, ellipse, s);
			// Line of sight from the camera to the box centre, once per frame.
			Vec3 centre = box.getCenter();
			// 1 when no visual block lies between the camera and the box centre. The body itself
			// is passed as the clip entity.
			los[s] = level.clip(new ClipContext(cam, centre, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, e)).getType() == HitResult.Type.MISS ? 1.0f : 0.0f;
			cells[s] = (float) UnderbellyScale.targetCell(e.getBbHeight(), e.getBbWidth());

			// Slots of kind -1 get no holes.
			List<HoleSet> sets = holesById.get(e.getId());
			if (sets == null || slot.kind() == -1) {
				continue;
			}
			Vec3 foot = new Vec3((box.minX + box.maxX) * 0.5, box.minY + 0.05, (box.minZ + box.maxZ) * 0.5);
			double w = e.getBbWidth();
			double h = e.getBbHeight();
			double sin = Math.sin(yaw);
			double cos = Math.cos(yaw);
			double holeRadius = UnderbellyScale.holeRadius(h, w);
			// Holes show only once the wave front has reached the body.
			double reveal = front < 0 ? 0 : MorphineGridMath.smooth(0, 1, front - centre.distanceTo(g.origin)) * fade;
			for (HoleSet set : sets) {
				// The shared HOLES cap can cut off holes of later bodies.
				for (int i = 0; i < set.count && holeCount < HOLES; i++) {
					// Body-local hole position from the seed and index, rotated by the yaw.
					double[] p = MorphineGridMath.holeLocal(set.seed, i);
					double ax = p[0] * w;
					double ay = p[1] * h;
					double az = p[2] * w;
					double wx = foot.x - cos * ax - sin * az;
					double wy = foot.y + ay;
					double wz = foot.z - sin * ax + cos * az;
					viewProjection.transform(clip.set((float) (wx - cam.x), (float) (wy - cam.y), (float) (wz - cam.z), 1.0f));
					// Points behind or very near the camera are skipped and take no hole entry.
					if (clip.w <= 0.05f) {
						continue;
					}
					int o = holeCount * 4;
					// Maps clip-space -1..1 to 0..1 screen coordinates.
					holeA[o] = clip.x / clip.w * 0.5f + 0.5f;
					holeA[o + 1] = clip.y / clip.w * 0.5f + 0.5f;
					// Hole radius in pixels. Example: m11 = 1, a height of 1000 gives pixelAngle
					// 0.002, so a 0.2 radius at w = 10 gives 10 pixels.
					holeA[o + 2] = (float) (holeRadius / (clip.w * pixelAngle));
					// Only the newest hole pops.
					holeA[o + 3] = i == set.emergeIndex ? (float) MorphineGridMath.pop(now - set.emergeTick) : 0f;
					// Links the hole to its body's slot.
					holeB[o] = s;
					// zw are left 0.
					holeB[o + 1] = (float) (MorphineGridMath.holeFade(set.untilTick - now) * reveal);
					holeCount++;
				}
			}
		}

		float[] pal = g != null ? g.palette : MorphineGridMath.palette(0, -1);
		// Grid origin relative to the camera.
		Vec3 origin = g.origin.subtract(cam);
		double cell = 2.0;

		CommandEncoder encoder = device.createCommandEncoder();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			Std140Builder b = Std140Builder.onStack(stack, UNIFORM_SIZE);
			b.putMat4f(invProj);
			b.putMat4f(invView);
			b.putVec4((float) origin.x, (float) origin.y, (float) origin.z, (float) g.radius);
			b.putVec4((float) front, (float) MorphineGridMath.fadeWidth(Math.max(0.0, front)),
					(float) frontK, (float) fade);
			b.putVec4((float) cell, 0.1875f, pixelAngle, camera.depthFar);
			// Fixed ground and meta colours.
			b.putVec4(0.58f, 0.7f, 1.0f, 1.0f);
			b.putVec4(1.0f, 1.0f, 0.0f, 0.0f);
			b.putVec4(useDepth ? 1.0f : 0.0f, zeroToOne ? 1.0f : 0.0f, DEBUG ? 1.0f : 0.0f, pack ? 1.0f : 0.0f);
			b.putVec4(width, height, 1.0f / Math.max(1, width), 1.0f / Math.max(1, height));
			b.putVec4((float) MorphineGridMath.cameraFold(cam.x, cell),
					(float) MorphineGridMath.cameraFold(cam.y, cell),
					(float) MorphineGridMath.cameraFold(cam.z, cell), 0.0f);
			for (int i = 0; i < 5; i++) {
				b.putVec4(pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2], 1.0f);
			}
			// The number of slots and holes the shader should read from the arrays below.
			b.putVec4(bodies.size(), holeCount, 0.0f, 0.0f);
			putArray(b, boxMin, SLOTS);
			putArray(b, boxMax, SLOTS);
			putArray(b, ellipse, SLOTS);
			putArray(b, los, SLOTS / 4);
			putArray(b, cells, SLOTS / 4);
			putArray(b, holeA, HOLES);
			putArray(b, holeB, HOLES);
			// The uniforms are written through the same encoder before the passes that read them.
			encoder.writeToBuffer(uniforms.slice(), b.get());
		}
		if (overlay) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// Strength, two shader parameters and a wrapped time in seconds;
				// then the viewport.
				Std140Builder b = Std140Builder.onStack(stack, OVERLAY_SIZE);
				// Time in seconds, wrapped every 3600 seconds to keep the float small.
				b.putVec4((float) fade, 0.12F, 0.03F, (float) (now / 20.0 % 3600.0));
				b.putVec4(width, height, 0.0F, 0.0F);
				encoder.writeToBuffer(overlayUniforms.slice(), b.get());
			}
		}

		GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		// Snapshot the scene; the grid pass reads only the scratch copy.
		SceneColorCopy.copy(encoder, color, colorView, scratch, scratchView);

		// With the overlay, the grid goes to filtered and the overlay pass then writes the main
		// target. Without it, the grid writes the main target directly.
		RenderPassDescriptor gridPass = RenderPassDescriptor.create(() -> "BleachCraft Morphine grid")
				.withColorAttachment(overlay ? filteredView : colorView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
		try (RenderPass pass = encoder.createRenderPass(gridPass)) {
			pass.setPipeline(PIPELINE);
			pass.bindTexture("SceneSampler", scratchView, sampler);
			// Without depth, the scene copy only fills the slot. The flags vec4 tells the shader
			// not to use it.
			pass.bindTexture("DepthSampler", useDepth ? depthView : scratchView, sampler);
			pass.setUniform("MorphineGrid", uniforms);
			pass.draw(3, 1, 0, 0);
		}

		if (overlay) {
			RenderPassDescriptor overPass = RenderPassDescriptor.create(() -> "BleachCraft Morphine scanning display")
					.withColorAttachment(colorView)
					.withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
			try (RenderPass pass = encoder.createRenderPass(overPass)) {
				pass.setPipeline(OVERLAY_PIPELINE);
				pass.bindTexture("SceneSampler", filteredView, sampler);
				pass.setUniform("MorphineOverlay", overlayUniforms);
				pass.draw(3, 1, 0, 0);
			}
		}
	}

	/**
	 * values must hold at least vec4s × 4 floats.
	 */
	private static void putArray(Std140Builder b, float[] values, int vec4s) {
		for (int i = 0; i < vec4s; i++) {
			b.putVec4(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
		}
	}

	/** Projects the box's corners and writes the screen ellipse (centre and
	 * radii, grown by 1.2) around the projected rectangle into slot {@code s}.
	 * If any corner lands behind the near plane, the slot is left untouched. */
	private static void screenEllipse(AABB box, Vec3 cam, Matrix4f viewProjection, Vector4f clip, float[] out, int s) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// Bits 0, 1 and 2 of i choose the x, y and z side, so the loop visits all 8 corners.
		for (int i = 0; i < 8; i++) {
			double x = (((i & 1) == 0) ? box.minX : box.maxX) - cam.x;
			double y = (((i & 2) == 0) ? box.minY : box.maxY) - cam.y;
			double z = (((i & 4) == 0) ? box.minZ : box.maxZ) - cam.z;
			viewProjection.transform(clip.set((float) x, (float) y, (float) z, 1.0f));
			// The slot keeps the zeros of the freshly allocated array.
			if (clip.w <= 0.05f) {
				return;
			}
			double px = clip.x / clip.w * 0.5 + 0.5;
			double py = clip.y / clip.w * 0.5 + 0.5;
			minX = Math.min(minX, px);
			maxX = Math.max(maxX, px);
			minY = Math.min(minY, py);
			maxY = Math.max(maxY, py);
		}
		// Example: corners spanning x 0.4 to 0.6 give centre 0.5 and radius 0.1 × 1.2 = 0.12.
		out[s * 4] = (float) ((minX + maxX) * 0.5);
		out[s * 4 + 1] = (float) ((minY + maxY) * 0.5);
		out[s * 4 + 2] = (float) ((maxX - minX) * 0.5 * 1.2);
		out[s * 4 + 3] = (float) ((maxY - minY) * 0.5 * 1.2);
	}

	private static void ensureTargets(GpuDevice device, int width, int height) {
		// Both scratch textures are recreated together whenever either is missing or the size
		// changes.
		if (scratch == null || scratch.isClosed() || scratch.getWidth(0) != width || scratch.getHeight(0) != height) {
			closeTextures();
			scratch = device.createTexture(() -> "BleachCraft Morphine grid scene", 13, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
			scratchView = device.createTextureView(scratch);
			filtered = device.createTexture(() -> "BleachCraft Morphine grid filtered", 13, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
			filteredView = device.createTextureView(filtered);
		}
		if (uniforms == null || uniforms.isClosed()) {
			uniforms = device.createBuffer(() -> "BleachCraft Morphine grid uniforms", 136, UNIFORM_SIZE);
		}
		if (overlayUniforms == null || overlayUniforms.isClosed()) {
			overlayUniforms = device.createBuffer(() -> "BleachCraft Morphine overlay uniforms", 136, OVERLAY_SIZE);
		}
	}

	private static void closeTextures() {
		if (scratchView != null && !scratchView.isClosed()) {
			scratchView.close();
		}
		if (scratch != null && !scratch.isClosed()) {
			scratch.close();
		}
		if (filteredView != null && !filteredView.isClosed()) {
			filteredView.close();
		}
		if (filtered != null && !filtered.isClosed()) {
			filtered.close();
		}
		// Nulling them makes ensureTargets recreate everything on the next draw.
		scratchView = null;
		scratch = null;
		filteredView = null;
		filtered = null;
	}

	private static void closeTargets() {
		// Releases every GPU resource of the pass, for logout, idle and failure.
		closeTextures();
		if (uniforms != null && !uniforms.isClosed()) {
			uniforms.close();
		}
		if (overlayUniforms != null && !overlayUniforms.isClosed()) {
			overlayUniforms.close();
		}
		uniforms = null;
		overlayUniforms = null;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
