/*
 * Keeps a client-side list of short-lived bow-shot bursts and draws each one through the GeckoLib
 * renderer. Bursts enter through accept or emit, which cap admissions per game tick and in total,
 * and move the origin to the shooter's bow when the shooter holds it; tick drops bursts older than
 * 0.42 seconds. Each frame, extract turns visible live bursts into render states stored under a
 * context key on the level render state, and submit reads that list back and runs one render pass
 * per burst. The list belongs to one client level and is emptied on a level change, a resource
 * reload, logout, or when no level exists.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.render.player.EromielBowClips;
import net.mcreator.bleachcraft.client.render.player.EromielBowFloat;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.QuincyBowShotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client owner for the bow-shot event VFX: admits short-lived bursts,
 * extracts their render states each frame and submits them as custom geometry.
 */
public final class QuincyBowShotClient {
	public static final Identifier TEXTURE = id("textures/vfx/quincy_bow_shot.png");
	public static final Identifier GEOMETRY = id("quincy_bow_shot");
	public static final Identifier ANIMATION = id("quincy_bow_shot");

	/**
	 * Carries the per-frame list from extract to submit on the level render state; it is null
	 * whenever nothing is to be drawn.
	 */
	private static final ContextKey<List<RenderBurst>> FRAMES = new ContextKey<>(id("quincy_bow_shot_frames"));
	/**
	 * Shared by emit, tick and extract, in insertion order, so the oldest bursts come first.
	 */
	private static final List<Burst> ACTIVE = new ArrayList<>();
	private static final int MAX_ACTIVE = 64;
	private static final int MAX_PER_TICK = 12;
	private static final QuincyBowShotRenderer RENDERER = new QuincyBowShotRenderer();

	/**
	 * Level whose bursts ACTIVE holds; ensureLevel empties the list when a different level shows
	 * up.
	 */
	private static ClientLevel activeLevel;
	/**
	 * Game tick that the admitted count refers to; the initial Long.MIN_VALUE makes the first emit
	 * start a fresh count.
	 */
	private static long admissionTick = Long.MIN_VALUE;
	private static int admitted;
	private static boolean registered;

	private QuincyBowShotClient() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/**
	 * The guard keeps repeated calls from adding every listener twice; reload goes on the mod bus,
	 * the rest on the game bus.
	 */
	public static void register(IEventBus modBus) {
		if (registered) return;
		registered = true;
		modBus.addListener(QuincyBowShotClient::reload);
		NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::tick);
		NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::extract);
		NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::submit);
		NeoForge.EVENT_BUS.addListener(QuincyBowShotClient::logout);
	}

	/** Admits a burst received from the network payload. */
	public static void accept(QuincyBowShotPayload payload) {
		// Uses whatever level the client has now; emit drops the burst if that is null.
		emit(Minecraft.getInstance().level, payload.entityId(), payload.origin(),
				payload.direction(), payload.color());
	}

	/** Admits a burst, limited per tick and in total. */
	public static void emit(ClientLevel level, int ownerId, Vec3 origin, Vec3 direction, int color) {
		Minecraft mc = Minecraft.getInstance();
		// Bursts for a level other than the current one, while paused, or with bad vectors are
		// dropped before they count against the limits.
		if (level == null || level != mc.level || mc.isPaused() || !valid(origin, direction)) return;
		ensureLevel(level);
		long now = level.getGameTime();
		// The counter restarts on the first emit of each game tick: at tick 100 the first 12
		// bursts are admitted and the 13th is dropped, then tick 101 starts again at zero, still
		// subject to the 64-burst total.
		if (admissionTick != now) {
			admissionTick = now;
			admitted = 0;
		}
		if (admitted >= MAX_PER_TICK || ACTIVE.size() >= MAX_ACTIVE) return;
		admitted++;

		// With the bow in the main hand, the payload origin is replaced by a client-side one so
		// the shot leaves the visible bow.
		if (level.getEntity(ownerId) instanceof LivingEntity shooter
				&& EromielBowClips.holds(shooter.getMainHandItem())) {
			// In first person the local player's shot starts 1.05 blocks ahead of the camera and
			// 0.42 lower; otherwise the yaw comes from atan2(-x, z) in degrees, so direction
			// (0,0,1) gives 0 and (-1,0,0) gives 90.
			origin = shooter == mc.player && mc.options.getCameraType().isFirstPerson()
					? mc.gameRenderer.mainCamera().position()
							.add(direction.normalize().scale(1.05))
							.add(0, -0.42, 0)
					: EromielBowFloat.shotOrigin(shooter,
							(float) (Math.atan2(-direction.x, direction.z)
									* 180.0 / Math.PI), 0.0f);
		}
		// Prefer the owner's current appearance profile; fall back to the payload colour.
		ReiatsuProfileSnapshot profile = level.getEntity(ownerId) instanceof LivingEntity owner
				? ReiatsuProfileSnapshot.capture(AppearanceVariables.get(owner))
				: ReiatsuProfileSnapshot.parityColor(color);
		// Stores a unit direction and strips alpha from the colour; each burst gets its own
		// animatable object.
		ACTIVE.add(new Burst(origin, direction.normalize(), color & 0x00ffffff, profile, now, new QuincyBowShotObject()));
	}

	/**
	 * Rejects nulls, NaN or infinite components, and directions shorter than 1e-4 (squared length
	 * at most 1e-8), which normalize could not handle.
	 */
	static boolean valid(Vec3 origin, Vec3 direction) {
		return origin != null && direction != null && origin.isFinite()
				&& direction.isFinite() && direction.lengthSqr() > 1.0e-8;
	}

	private static void reload(AddClientReloadListenersEvent event) {
		// Nothing is prepared; apply only empties the list, so bursts built against old resources
		// are not drawn after a reload.
		event.addListener(id("quincy_bow_shot"), new SimplePreparableReloadListener<Boolean>() {
			@Override
			protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
				return true;
			}

			@Override
			protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
				QuincyBowShotClient.clear();
			}
		});
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		if (mc.isPaused()) return;
		double now = mc.level.getGameTime();
		// Age is measured in 20-tick seconds: a burst started at tick 100 survives tick 108 (0.40
		// s) and is removed at tick 109 (0.45 s); a start tick in the future is also removed.
		ACTIVE.removeIf(burst -> now < burst.startTick
				|| (now - burst.startTick) / 20.0 > 0.42F);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Clear the previous frame's data before any early return.
		event.getRenderState().setRenderData(FRAMES, null);
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
		// Adds the partial tick so the animation time advances smoothly between game ticks.
		double now = event.getLevel().getGameTime()
				+ event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<RenderBurst> frames = new ArrayList<>();
		for (Burst burst : ACTIVE) {
			float seconds = (float) ((now - burst.startTick) / 20.0);
			// Repeats the age window because a burst can outlive it by up to a tick before tick
			// removes it.
			if (seconds < 0.0f || seconds > 0.42F) continue;
			// Culls with a box reaching 3 blocks around the origin, not the full shot length.
			if (!event.getFrustum().isVisible(new AABB(burst.origin, burst.origin).inflate(3.0))) continue;
			// Each burst gets its own render state.
			QuincyBowShotRenderer.Frame frame = new QuincyBowShotRenderer.Frame(
					burst.origin, burst.direction, burst.color, burst.profile, seconds);
			// The partial tick passed here is 0 because the frame already carries the interpolated
			// seconds.
			GeoRenderState state = RENDERER.fillRenderState(burst.object, frame,
					RENDERER.createRenderState(burst.object, frame), 0f);
			frames.add(new RenderBurst(state));
		}
		// Only set when at least one burst survived, so submit sees null instead of an empty list.
		if (!frames.isEmpty()) event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		List<RenderBurst> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) return;
		for (RenderBurst frame : frames) {
			RENDERER.performRenderPass(frame.state, event.getPoseStack(), event.getSubmitNodeCollector(),
					event.getLevelRenderState().cameraRenderState);
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		activeLevel = null;
		admissionTick = Long.MIN_VALUE;
		admitted = 0;
	}

	private record Burst(Vec3 origin, Vec3 direction, int color, ReiatsuProfileSnapshot profile,
			long startTick, QuincyBowShotObject object) {
	}

	private record RenderBurst(GeoRenderState state) {
	}
}
