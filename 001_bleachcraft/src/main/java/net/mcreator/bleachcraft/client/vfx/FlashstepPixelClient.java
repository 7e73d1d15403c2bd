/*
 * Plays the flashstep blitz effect on the client. Each accepted packet becomes an ActiveBlitz
 * stamped with its start tick. The client tick drops blitzes whose departure and arrival clips
 * have both finished, using clip lengths from the reloaded data. Each frame, the extract step
 * turns the live blitzes into departure frames at the start point and arrival frames at the end
 * point, culled against the frustum, and stores them in the level render state, which the submit
 * step draws. The list, the level it belongs to and the loaded data are shared state, reset
 * together on a level change, logout or resource reload.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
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

public final class FlashstepPixelClient {
	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/flashstep_pixel.png");
	public static final Identifier GEOMETRY = Identifier.fromNamespaceAndPath("bleachcraft", "geo/flashstep_pixel.geo.json");
	public static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("bleachcraft", "animations/flashstep_pixel.animation.json");
	private static final Identifier RELOAD_LISTENER = Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_pixel");
	private static final ContextKey<List<FlashstepPixelRenderer.EffectFrame>> RENDER_FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "flashstep_pixel_frames"));
	/**
	 * Two caps bound the work: at most 8 new blitzes per game tick and 64 alive at once; packets
	 * over either cap are dropped rather than queued.
	 */
	private static final int MAX_BLITZES_PER_TICK = 8;
	private static final int MAX_ACTIVE_BLITZES = 64;
	private static final double CULL_RADIUS = 8.0;
	private static final List<ActiveBlitz> ACTIVE = new ArrayList<>();
	/**
	 * Readers copy this into a local once, so a reload that swaps it mid-method cannot mix two
	 * data sets within one pass.
	 */
	private static volatile FlashstepPixelData data;
	private static ClientLevel activeLevel;
	/**
	 * Long.MIN_VALUE never equals a real game time, so the first accepted packet always resets the
	 * per-tick counter.
	 */
	private static long admissionTick = Long.MIN_VALUE;
	private static int admittedThisTick;
	private static boolean registered;

	private FlashstepPixelClient() {
	}

	public static void register(IEventBus modBus) {
		// Guards against adding every listener twice if registration is called again.
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(FlashstepPixelClient::registerReloadListener);
		NeoForge.EVENT_BUS.addListener(FlashstepPixelClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(FlashstepPixelClient::extractRenderState);
		NeoForge.EVENT_BUS.addListener(FlashstepPixelClient::submitGeometry);
		NeoForge.EVENT_BUS.addListener(FlashstepPixelClient::onLogout);
	}

	public static void accept(FlashstepBlitzPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// Until the first resource reload has set the data, packets are ignored, since there are
		// no clips to play.
		if (level == null || minecraft.isPaused() || payload == null || data == null) {
			return;
		}
		Vec3 from = payload.from();
		Vec3 to = payload.to();
		if (!from.isFinite() || !to.isFinite()) {
			return;
		}
		ensureLevel(level);
		long gameTime = level.getGameTime();
		// The counter belongs to one game tick; for example, the ninth packet arriving in the same
		// tick is refused, and the next tick starts again at zero.
		if (admissionTick != gameTime) {
			admissionTick = gameTime;
			admittedThisTick = 0;
		}
		if (admittedThisTick >= MAX_BLITZES_PER_TICK || ACTIVE.size() >= MAX_ACTIVE_BLITZES) {
			return;
		}
		admittedThisTick++;
		// Adding the partial tick makes the start fractional, so an effect begins at the exact
		// render moment rather than snapping to the tick boundary.
		double startTick = level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		ACTIVE.add(new ActiveBlitz(from, to, to.subtract(from), payload.durationTicks(), startTick, payload.hirenkyaku()));
	}

	private static void registerReloadListener(AddClientReloadListenersEvent event) {
		event.addListener(RELOAD_LISTENER, new SimplePreparableReloadListener<FlashstepPixelData>() {
			@Override
			protected FlashstepPixelData prepare(ResourceManager resources, ProfilerFiller profiler) {
				try {
					return FlashstepPixelData.load(resources);
				} catch (IOException exception) {
					throw new IllegalStateException("Could not load flashstep pixel VFX", exception);
				}
			}

			@Override
			protected void apply(FlashstepPixelData prepared, ResourceManager resources, ProfilerFiller profiler) {
				// Replacing the data also drops every live blitz, so none keeps timing against
				// clips that no longer exist.
				data = prepared;
				clear();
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
		if (minecraft.isPaused() || ACTIVE.isEmpty()) {
			return;
		}
		FlashstepPixelData current = data;
		if (current == null) {
			clear();
			return;
		}
		// Clip lengths are in seconds; multiplying by 20 gives game ticks to compare with ages.
		float departureTicks = current.clip("flashstep_departure").length() * 20.0F;
		float arrivalTicks = current.clip("flashstep_arrival").length() * 20.0F;
		double now = minecraft.level.getGameTime();
		Iterator<ActiveBlitz> iterator = ACTIVE.iterator();
		while (iterator.hasNext()) {
			ActiveBlitz blitz = iterator.next();
			double age = Math.max(0.0, now - blitz.startTick);
			// A blitz is removed only when both phases are over. With a 10-tick departure, a
			// 15-tick arrival and a duration of 6, removal happens once the age exceeds 21 ticks.
			if (age > departureTicks && age - blitz.durationTicks > arrivalTicks) {
				iterator.remove();
			}
		}
	}

	private static void extractRenderState(ExtractLevelRenderStateEvent event) {
		// Cleared first on every frame, so the submit step never draws frames left from an earlier
		// frame when there is nothing to show now.
		event.getRenderState().setRenderData(RENDER_FRAMES, null);
		FlashstepPixelData current = data;
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty() || current == null) {
			return;
		}
		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partialTick;
		List<FlashstepPixelRenderer.EffectFrame> frames = new ArrayList<>(ACTIVE.size() * 2);
		for (ActiveBlitz blitz : ACTIVE) {
			float age = (float) Math.max(0.0, now - blitz.startTick);
			float departureTime = age / 20.0F;
			if (departureTime <= current.clip("flashstep_departure").length()
					&& event.getFrustum().isVisible(new AABB(blitz.from, blitz.from).inflate(CULL_RADIUS))) {
				frames.add(FlashstepPixelRenderer.prepare(current, "flashstep_departure", blitz.from, blitz.direction, departureTime, blitz.ringOnly));
			}
			// The arrival clip starts durationTicks after the departure. A negative arrival age
			// means it has not begun, so that frame is skipped.
			float arrivalAge = age - blitz.durationTicks;
			float arrivalTime = arrivalAge / 20.0F;
			if (arrivalAge >= 0.0F && arrivalTime <= current.clip("flashstep_arrival").length()
					&& event.getFrustum().isVisible(new AABB(blitz.to, blitz.to).inflate(CULL_RADIUS))) {
				frames.add(FlashstepPixelRenderer.prepare(current, "flashstep_arrival", blitz.to, blitz.direction, arrivalTime, blitz.ringOnly));
			}
		}
		if (!frames.isEmpty()) {
			// Stores an unmodifiable copy, so the render state holds a snapshot independent of the
			// working list.
			event.getRenderState().setRenderData(RENDER_FRAMES, List.copyOf(frames));
		}
	}

	private static void submitGeometry(SubmitCustomGeometryEvent event) {
		List<FlashstepPixelRenderer.EffectFrame> frames = event.getLevelRenderState().getRenderData(RENDER_FRAMES);
		if (frames == null || frames.isEmpty()) {
			return;
		}
		Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
		for (FlashstepPixelRenderer.EffectFrame frame : frames) {
			FlashstepPixelRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(), camera, frame);
		}
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		// Entering a different level discards every blitz from the previous one before adopting
		// the new level.
		if (activeLevel != level) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		// Setting the level to null makes the next ensureLevel adopt whatever level is current.
		activeLevel = null;
		admissionTick = Long.MIN_VALUE;
		admittedThisTick = 0;
	}

	private static final class ActiveBlitz {
		private final Vec3 from;
		private final Vec3 to;
		/**
		 * Holds the unnormalised vector from the start point to the end point, as computed in
		 * accept.
		 */
		private final Vec3 direction;
		private final int durationTicks;
		private final double startTick;
		private final boolean ringOnly;

		private ActiveBlitz(Vec3 from, Vec3 to, Vec3 direction, int durationTicks, double startTick, boolean ringOnly) {
			this.from = from;
			this.to = to;
			this.direction = direction;
			this.durationTicks = durationTicks;
			this.startTick = startTick;
			this.ringOnly = ringOnly;
		}
	}
}
