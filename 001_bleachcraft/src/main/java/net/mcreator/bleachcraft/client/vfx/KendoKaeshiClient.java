package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.KendoKaeshiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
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
 * Client side of the Kendo Kaeshi mark: a windup effect that follows its caster until it is cut,
 * a vanish effect at the pre-blink spot and an arrive effect at the destination. Marks arrive via
 * {@link KendoKaeshiPayload}; an active windup also seals its caster (see {@link #seal(int)}).
 * Cosmetic only.
 */
public final class KendoKaeshiClient {

	/** Cap on live marks; the oldest is dropped beyond it. */
	private static final int MAX_ACTIVE = 24;

	/** How long (ticks) an active windup seals its caster. */
	static final double SEAL_TICKS = 9;
	/** Ticks the seal may still last after the windup is interrupted. */
	static final double SEAL_CUT_TICKS = 2;

	/** Seconds over which an interrupted windup fades out instead of disappearing at once. */
	static final float CUT_FADE_SECONDS = 0.10f;

	/**
	 * One renderer and one render-data key per part, built once so extract and submit can look
	 * them up by part without allocating.
	 */
	private static final Map<KendoKaeshiRenderer.Part, KendoKaeshiRenderer> RENDERERS = new EnumMap<>(KendoKaeshiRenderer.Part.class);
	private static final Map<KendoKaeshiRenderer.Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(KendoKaeshiRenderer.Part.class);
	static {
		for (KendoKaeshiRenderer.Part part : KendoKaeshiRenderer.Part.values()) {
			RENDERERS.put(part, new KendoKaeshiRenderer(part));
			FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
		}
	}

	/**
	 * Insertion order is age order, which add relies on to drop the oldest mark first.
	 */
	private static final List<Mark> ACTIVE = new ArrayList<>();
	/** caster id -> [start, end] tick window of an active windup, during which that caster is sealed. */
	private static final Map<Integer, double[]> SEALS = new HashMap<>();
	/**
	 * The level the marks and seals belong to; any other level seen clears both so nothing carries
	 * across worlds.
	 */
	private static ClientLevel activeLevel;

	/** One in-flight effect; only the windup follows its caster. */
	static final class Mark {
		final KendoKaeshiRenderer.Part part;
		final int casterId;
		final boolean follows;
		Vec3 origin;
		final Vec3 direction;
		final double startTick;
		final KendoKaeshiObject object;
		double cutAt = -1;
		boolean done;

		Mark(KendoKaeshiRenderer.Part part, int casterId, boolean follows, Vec3 origin,
				Vec3 direction, double startTick) {
			this.part = part;
			this.casterId = casterId;
			this.follows = follows;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			this.object = new KendoKaeshiObject(part);
		}
	}

	private static boolean registered;

	private KendoKaeshiClient() {
	}

	/**
	 * Guarded so a second call does not register every listener twice.
	 */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;

		modBus.addListener(KendoKaeshiClient::reload);
		NeoForge.EVENT_BUS.addListener(KendoKaeshiClient::tick);
		NeoForge.EVENT_BUS.addListener(KendoKaeshiClient::extract);
		NeoForge.EVENT_BUS.addListener(KendoKaeshiClient::submit);
		NeoForge.EVENT_BUS.addListener(KendoKaeshiClient::logout);
	}

	// ---- inbound from the payload bridge ----

	public static void accept(KendoKaeshiPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null) {
			return;
		}
		ensureLevel(level);
		// Times are in fractional game ticks, so a mark started between ticks lines up with the
		// interpolated render time.
		double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		// The direction is flattened once here; every mark of this payload shares it.
		Vec3 dir = flat(payload.direction());
		switch (payload.kind()) {
			// Kinds: 0 windup starts and seals, 1 blink ends the windup and leaves a vanish, 2
			// arrive, 3 interrupt. Unknown kinds are ignored.
			case 0 -> {
				add(new Mark(KendoKaeshiRenderer.Part.WINDUP, id, true, payload.from(), dir, now));
				// A new windup replaces any earlier seal window for the same caster.
				SEALS.put(id, new double[]{now, now + SEAL_TICKS});
			}
			case 1 -> {
				end(id, KendoKaeshiRenderer.Part.WINDUP);
				// the vanish effect at the pre-blink spot
				add(new Mark(KendoKaeshiRenderer.Part.VANISH, id, false, payload.from(), dir, now));
			}
			case 2 ->
				add(new Mark(KendoKaeshiRenderer.Part.ARRIVE, id, false, payload.from(), dir, now));
			case 3 -> {
				// interrupted: the windup fades out and the seal is shortened
				for (Mark mark : ACTIVE) {
					// Only the first cut counts, so a repeated interrupt does not restart the
					// fade.
					if (mark.casterId == id && mark.part == KendoKaeshiRenderer.Part.WINDUP && mark.cutAt < 0) {
						mark.cutAt = now;
					}
				}
				double[] window = SEALS.get(id);
				if (window != null) {
					// Only ever shortens the window: a cut 1 tick after start gives min(start+9,
					// start+1+2) = start+3.
					window[1] = Math.min(window[1], now + SEAL_CUT_TICKS);
				}
			}
			default -> {
			}
		}
	}

	/** [windupStartTick, sealEndTick] while this entity is sealed, else null. */
	public static double[] seal(int entityId) {
		double[] window = SEALS.get(entityId);
		Minecraft mc = Minecraft.getInstance();
		if (window == null || mc.level == null) {
			return null;
		}
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		return now < window[1] ? window : null;
	}

	private static void end(int casterId, KendoKaeshiRenderer.Part part) {
		for (Mark mark : ACTIVE) {
			if (mark.casterId == casterId && mark.part == part) {
				mark.done = true;
			}
		}
	}

	private static void add(Mark mark) {
		// With 24 live marks, the 25th evicts the oldest before being appended.
		if (ACTIVE.size() >= MAX_ACTIVE) {
			ACTIVE.removeFirst(); // shed the oldest so a spam burst never floods the queue
		}
		ACTIVE.add(mark);
	}

	/**
	 * Drops the vertical part and normalizes; a null or near-vertical vector falls back to +Z so
	 * orientation never sees a zero vector.
	 */
	static Vec3 flat(Vec3 v) {
		Vec3 d = v == null ? Vec3.ZERO : new Vec3(v.x, 0, v.z);
		return d.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : d.normalize();
	}

	/**
	 * Every resource reload clears all marks and seals, since models and animations may have
	 * changed under them.
	 */
	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_kaeshi"),
				new SimplePreparableReloadListener<Boolean>() {
					@Override
					protected Boolean prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
						return Boolean.TRUE;
					}

					@Override
					protected void apply(Boolean unused, ResourceManager resourceManager, ProfilerFiller profiler) {
						KendoKaeshiClient.clear();
					}
				});
	}

	// ---- world -> render ----

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		// Whole ticks are enough here; removal only needs to be roughly on time.
		double now = mc.level.getGameTime();
		// Backstop for marks extract never saw, for example off-screen: a windup (0.32 s) is
		// dropped about 26 ticks after start.
		ACTIVE.removeIf(mark -> mark.done || now - mark.startTick > (mark.part.seconds + 1.0) * 20.0);
		// drop seals whose window has long passed
		SEALS.values().removeIf(window -> now > window[1] + 1.0);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		for (ContextKey<List<GeoRenderState>> key : FRAMES.values()) {
			// Reset every key first so a part with no marks this frame does not submit last
			// frame's states.
			event.getRenderState().setRenderData(key, null);
		}
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) {
			return;
		}

		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partialTick;
		Map<KendoKaeshiRenderer.Part, List<GeoRenderState>> frames = new EnumMap<>(KendoKaeshiRenderer.Part.class);
		for (Mark mark : ACTIVE) {
			if (mark.done) {
				continue;
			}
			// Converts ticks to seconds at 20 ticks per second, matching Part.seconds.
			float seconds = (float) ((now - mark.startTick) / 20.0);
			if (seconds >= mark.part.seconds) {
				mark.done = true;
				continue;
			}
			float fade = 1.0f;
			if (mark.cutAt >= 0) {
				// smoothstep the alpha down over the cut window; the mark is dropped once fully faded
				float u = (float) Math.clamp((now - mark.cutAt) / 20.0 / CUT_FADE_SECONDS, 0.0, 1.0);
				fade = 1.0f - u * u * (3.0f - 2.0f * u);
				if (fade <= 0.0f) {
					mark.done = true;
					continue;
				}
			}
			if (mark.follows) {
				// the windup rides its caster
				Entity caster = event.getLevel().getEntity(mark.casterId);
				// If the caster is gone or dead the windup stays at its last known position.
				if (caster != null && caster.isAlive()) {
					mark.origin = caster.getPosition(partialTick);
				}
			}
			// A 4-block margin around the origin keeps marks whose geometry extends past the point
			// from being culled early.
			if (!event.getFrustum().isVisible(new AABB(mark.origin, mark.origin).inflate(4.0))) {
				continue;
			}
			KendoKaeshiRenderer.Frame frame = new KendoKaeshiRenderer.Frame(mark.origin, mark.direction, seconds, fade);
			KendoKaeshiRenderer renderer = RENDERERS.get(mark.part);
			GeoRenderState state = renderer.createRenderState(mark.object, frame);
			frames.computeIfAbsent(mark.part, part -> new ArrayList<>())
					.add(renderer.fillRenderState(mark.object, frame, state, 0.0f));
		}
		// A copy is stored so the render state never shares the list built here.
		frames.forEach((part, states) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(states)));
	}

	/**
	 * Draws what extract stored; a null list means that part has nothing this frame.
	 */
	private static void submit(SubmitCustomGeometryEvent event) {
		for (KendoKaeshiRenderer.Part part : KendoKaeshiRenderer.Part.values()) {
			List<GeoRenderState> states = event.getLevelRenderState().getRenderData(FRAMES.get(part));
			if (states == null) {
				continue;
			}
			for (GeoRenderState state : states) {
				RENDERERS.get(part).performRenderPass(state, event.getPoseStack(),
						event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
			}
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
		SEALS.clear();
		activeLevel = null;
	}
}
