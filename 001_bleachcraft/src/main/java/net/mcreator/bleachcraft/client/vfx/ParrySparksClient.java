/*
 * Keeps the client's list of orange parry spark bursts and drives them through tick and render
 * events. emit admits a burst only while fewer than 8 have been added this game tick and fewer
 * than 96 are active. Each client tick that is not paused ages every burst by one tick and removes
 * it once its age passes the animation length from the loaded ParrySparksData. At render-state
 * extraction, bursts in the view frustum become frames stored on the level render state, unless
 * KatanaMeleeVfxClient draws them itself; a later geometry event submits those frames. The list
 * and counters reset on level change, logout, resource reload or missing data.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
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
 * Client manager for orange parry spark bursts: admits bursts within a per-tick
 * and an active budget, ages them each tick and hands the visible ones to the
 * renderer.
 */
public final class ParrySparksClient {
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
			"bleachcraft", "textures/vfx/orange_parry_sparks.png");
	public static final Identifier GEOMETRY = Identifier.fromNamespaceAndPath(
			"bleachcraft", "geo/orange_parry_sparks.geo.json");
	public static final Identifier ANIMATION = Identifier.fromNamespaceAndPath(
			"bleachcraft", "animations/orange_parry_sparks.animation.json");

	private static final Identifier RELOAD_LISTENER = Identifier.fromNamespaceAndPath(
			"bleachcraft", "orange_parry_sparks");
	/**
	 * Carries this frame's prepared bursts from extraction to geometry submission through the
	 * level render state.
	 */
	private static final ContextKey<List<ParrySparksRenderer.BurstFrame>> RENDER_FRAMES =
			new ContextKey<>(Identifier.fromNamespaceAndPath(
					"bleachcraft", "orange_parry_spark_frames"));
	private static final int MAX_BURSTS_PER_TICK = 8;
	private static final int MAX_ACTIVE_BURSTS = 96;
	private static final float MAX_SCALE = 3.0F;

	private static final List<ActiveBurst> ACTIVE = new ArrayList<>();
	/**
	 * Replaced by the reload listener; while it is null emit admits nothing, and the tick handler
	 * clears any active bursts.
	 */
	private static volatile ParrySparksData data;
	private static ClientLevel activeLevel;
	/**
	 * Game tick that admittedThisTick counts for; Long.MIN_VALUE makes the first emit start a
	 * fresh count.
	 */
	private static long admissionTick = Long.MIN_VALUE;
	private static int admittedThisTick;
	private static boolean registered;

	private ParrySparksClient() {}

	public static void register(IEventBus modBus) {
		// Guards against adding every listener a second time if register is called again.
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(ParrySparksClient::registerReloadListener);
		NeoForge.EVENT_BUS.addListener(ParrySparksClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(ParrySparksClient::extractRenderState);
		NeoForge.EVENT_BUS.addListener(ParrySparksClient::submitGeometry);
		NeoForge.EVENT_BUS.addListener(ParrySparksClient::onLogout);
	}

	public static void emit(ClientLevel level, Vec3 origin, float yawDegrees, float scale) {
		Minecraft minecraft = Minecraft.getInstance();
		// Bursts are refused for a level other than the current one, while paused, for non-finite
		// or non-positive inputs, or before data has loaded.
		if (level == null || level != minecraft.level || minecraft.isPaused()
				|| origin == null || !origin.isFinite() || !Float.isFinite(yawDegrees)
				|| !Float.isFinite(scale) || scale <= 0.0F || data == null) {
			return;
		}
		ensureLevel(level);
		long gameTime = level.getGameTime();
		// The first emit in a new game tick resets the count, so in one tick the ninth emit is
		// dropped, as is any emit while 96 bursts are active.
		if (admissionTick != gameTime) {
			admissionTick = gameTime;
			admittedThisTick = 0;
		}
		if (admittedThisTick >= MAX_BURSTS_PER_TICK || ACTIVE.size() >= MAX_ACTIVE_BURSTS) {
			return;
		}
		admittedThisTick++;
		// Yaw is wrapped into the -180 to 180 range and the scale is capped at 3.
		ACTIVE.add(new ActiveBurst(origin, Mth.wrapDegrees(yawDegrees), Math.min(scale, MAX_SCALE)));
	}

	private static void registerReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(RELOAD_LISTENER, new SimplePreparableReloadListener<ParrySparksData>() {
			@Override
			protected ParrySparksData prepare(
					ResourceManager resources, ProfilerFiller profiler) {
				try {
					return ParrySparksData.load(resources);
				} catch (IOException exception) {
					// A failed load surfaces as an unchecked exception, so this reload fails and
					// data keeps its previous value.
					throw new IllegalStateException(
							"Could not load orange parry sparks v3", exception);
				}
			}

			@Override
			protected void apply(ParrySparksData prepared,
					ResourceManager resources, ProfilerFiller profiler) {
				ParrySparksClient.data = prepared;
				// Bursts admitted under the previous data are discarded together with the
				// admission count.
				ParrySparksClient.clear();
			}
		});
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			clear();
			return;
		}
		ensureLevel(minecraft.level);
		// Paused frames skip aging, so bursts hold their age until play resumes.
		if (minecraft.isPaused() || ACTIVE.isEmpty()) {
			return;
		}
		ParrySparksData current = data;
		if (current == null) {
			clear();
			return;
		}
		Iterator<ActiveBurst> iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			ActiveBurst burst = iterator.next();
			burst.ageTicks++;
			// Age in seconds at 20 ticks each; with a 0.5 s animation a burst survives age 10 (0.5
			// is not greater) and is removed at age 11 (0.55).
			if (burst.ageTicks / 20.0F > current.animationLength()) {
				iterator.remove();
			}
		}
	}

	private static void extractRenderState(ExtractLevelRenderStateEvent event) {
		// Reset first on every frame, so an early return never leaves the previous frame's bursts
		// to be submitted again.
		event.getRenderState().setRenderData(RENDER_FRAMES, null);
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty() || data == null) {
			return;
		}
		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<ParrySparksRenderer.BurstFrame> frames = new ArrayList<>(ACTIVE.size());
		for (ActiveBurst burst : ACTIVE) {
			// The culling box is a cube reaching 2 × scale blocks from the origin on every side.
			float radius = 2.0F * burst.scale;
			if (!event.getFrustum().isVisible(new AABB(burst.origin, burst.origin).inflate(radius))) {
				continue;
			}
			float time = (burst.ageTicks + partialTick) / 20.0F;
			// A true result means the katana effect drew these sparks, so the built-in geometry is
			// skipped for that burst.
			if (KatanaMeleeVfxClient.drawParrySparks(
					burst.origin, burst.yawDegrees, burst.scale, time)) {
				continue;
			}
			// The partial tick can push the time past the animation end before the next tick
			// removes the burst; such frames are skipped.
			if (time <= data.animationLength()) {
				frames.add(ParrySparksRenderer.prepare(
						data, burst.origin, burst.yawDegrees, burst.scale, time));
			}
		}
		if (!frames.isEmpty()) {
			event.getRenderState().setRenderData(RENDER_FRAMES, List.copyOf(frames));
		}
	}

	private static void submitGeometry(SubmitCustomGeometryEvent event) {
		List<ParrySparksRenderer.BurstFrame> frames =
				event.getLevelRenderState().getRenderData(RENDER_FRAMES);
		if (frames == null || frames.isEmpty()) {
			return;
		}
		// The camera position goes to the renderer with each frame, alongside the pose stack.
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		for (ParrySparksRenderer.BurstFrame frame : frames) {
			ParrySparksRenderer.submit(
					event.getSubmitNodeCollector(), event.getPoseStack(), camera, frame);
		}
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		if (activeLevel != level) {
			clear();
			activeLevel = level;
		}
	}

	/**
	 * Also forgets the active level, so the next ensureLevel call adopts whatever level it is
	 * given.
	 */
	private static void clear() {
		ACTIVE.clear();
		activeLevel = null;
		admissionTick = Long.MIN_VALUE;
		admittedThisTick = 0;
	}

	/**
	 * Origin, yaw and scale are fixed at admission; only the tick age changes, and it is advanced
	 * by onClientTick.
	 */
	private static final class ActiveBurst {
		private final Vec3 origin;
		private final float yawDegrees;
		private final float scale;
		private int ageTicks;

		private ActiveBurst(Vec3 origin, float yawDegrees, float scale) {
			this.origin = origin;
			this.yawDegrees = yawDegrees;
			this.scale = scale;
		}
	}
}
