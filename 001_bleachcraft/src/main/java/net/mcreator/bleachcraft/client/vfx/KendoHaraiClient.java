/*
 * Shows the harai effect on the client from network payloads and briefly locks the local player's
 * input. accept turns each payload into a Mark in a list capped at 32 entries. tick removes
 * finished or expired marks. extract builds one GeckoLib render state per visible mark, grouped by
 * Part under a per-part context key, and submit draws those lists in the same frame. The mark
 * list, the level the marks belong to and the input-hold deadline are shared static state, reset
 * together by clear on resource reload, logout, a missing level or a change of level.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.KendoHaraiRenderer.Frame;
import net.mcreator.bleachcraft.client.vfx.KendoHaraiRenderer.Part;
import net.mcreator.bleachcraft.network.KendoHaraiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class KendoHaraiClient {
	/**
	 * Every key flag is false; it replaces the player's key presses while input is held.
	 */
	private static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);
	/**
	 * When the list is full, add drops the oldest mark, so the 33rd mark pushes out the first.
	 */
	private static final int MAX_ACTIVE = 32;
	private static final Map<Part, KendoHaraiRenderer> RENDERERS = new EnumMap<>(Part.class);
	/**
	 * One renderer and one context key per Part, built in the static block; the key path is the
	 * animation name plus "_frames", for example kendo_harai_mark_frames.
	 */
	private static final Map<Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(Part.class);
	private static final List<Mark> ACTIVE = new ArrayList<>();

	/**
	 * Marks belong to this level; any other ClientLevel instance clears them first.
	 */
	private static ClientLevel activeLevel;
	/**
	 * Game time in ticks, possibly fractional, before which local input is suppressed; negative
	 * infinity means no hold.
	 */
	private static double heldUntil = Double.NEGATIVE_INFINITY;
	/**
	 * Makes register idempotent so listeners are never added twice.
	 */
	private static boolean registered;

	static {
		for (Part part : Part.values()) {
			RENDERERS.put(part, new KendoHaraiRenderer(part));
			FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft",
					part.animation + "_frames")));
		}
	}

	private KendoHaraiClient() {
	}

	/**
	 * The reload listener goes on the given mod bus and all other listeners on the game bus.
	 */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		modBus.addListener(KendoHaraiClient::reload);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::tick);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::extract);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::submit);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::logout);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::onMovementInput);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::onMouseButton);
		NeoForge.EVENT_BUS.addListener(KendoHaraiClient::onInteraction);
	}

	/**
	 * Kinds 0 to 4 add a VANISH, ARRIVE, MARK, SLAM or IMPACT mark; kind 5 ends that entity's MARK
	 * and SLAM marks; other kinds, a null payload or no level do nothing.
	 */
	public static void accept(KendoHaraiPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null)
			return;
		ensureLevel(level);
		// The start time includes the partial tick, so game time 100 at partial 0.4 gives 100.4.
		double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		// Only payloads about the local player change the input hold.
		boolean self = mc.player != null && mc.player.getId() == id;
		Vec3 facing = flat(payload.direction());

		switch (payload.kind()) {
			case 0 -> add(new Mark(Part.VANISH, id, payload.from(), facing, now));
			case 1 -> {
				add(new Mark(Part.ARRIVE, id, payload.from(), facing, now));
				if (self)
					heldUntil = now + payload.ticks();
			}
			case 2 -> add(new Mark(Part.MARK, id, payload.from(), facing, now));
			case 3 -> add(new Mark(Part.SLAM, id, payload.from(), facing, now));
			case 4 -> add(new Mark(Part.IMPACT, id, payload.from(), facing, now));
			case 5 -> {
				// Kind 5 only flags the marks; extract then skips them and the next tick removes
				// them.
				end(id, Part.MARK);
				end(id, Part.SLAM);
				if (self)
					heldUntil = Double.NEGATIVE_INFINITY;
			}
			default -> {
			}
		}
	}

	/**
	 * Flags every matching mark, and does nothing if none match.
	 */
	private static void end(int entityId, Part part) {
		for (Mark mark : ACTIVE)
			if (mark.entityId == entityId && mark.part == part)
				mark.done = true;
	}

	private static void add(Mark mark) {
		if (ACTIVE.size() >= MAX_ACTIVE)
			ACTIVE.removeFirst();
		ACTIVE.add(mark);
	}

	/**
	 * Drops the vertical part and normalizes, so (3, 5, 4) becomes (0.6, 0, 0.8); a null, vertical
	 * or near-zero vector falls back to +Z.
	 */
	static Vec3 flat(Vec3 v) {
		Vec3 f = v == null ? Vec3.ZERO : new Vec3(v.x, 0.0, v.z);
		return f.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
	}

	public static boolean holdingInput() {
		Minecraft mc = Minecraft.getInstance();
		// Compares whole game time, so the hold is false with no level and after clear.
		return mc.level != null && mc.level.getGameTime() < heldUntil;
	}

	private static void onMovementInput(MovementInputUpdateEvent event) {
		if (!holdingInput())
			return;
		ClientInput input = event.getInput();
		if (input != null)
			input.keyPresses = NO_KEYS;
	}

	/**
	 * Mouse buttons are only blocked with no screen open, so menus stay usable.
	 */
	private static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (holdingInput() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!holdingInput())
			return;
		// Interaction keys are cancelled without an arm swing.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * After every client resource reload, apply drops all marks and resets the hold; the prepared
	 * value is unused.
	 */
	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_harai"),
				new SimplePreparableReloadListener<Boolean>() {
					@Override
					protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
						return true;
					}

					@Override
					protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
						clear();
					}
				});
	}

	/**
	 * Having no level clears everything, so nothing carries over into the next world.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		double now = mc.level.getGameTime();
		// A mark stays at most its part's length plus one second, so a MARK (0.7 s) is gone once
		// it is older than 34 ticks.
		ACTIVE.removeIf(mark -> mark.done || now - mark.startTick > (mark.part.seconds + 1.0) * 20.0);
	}

	/**
	 * Every key is nulled first so that lists from an earlier frame are never drawn again.
	 */
	private static void extract(ExtractLevelRenderStateEvent event) {
		for (ContextKey<List<GeoRenderState>> key : FRAMES.values())
			event.getRenderState().setRenderData(key, null);
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
			return;

		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;
		Map<Part, List<GeoRenderState>> frames = new EnumMap<>(Part.class);
		for (Mark mark : ACTIVE) {
			if (mark.done)
				continue;
			// Start 100.4 and now 107.4 give 0.35 s, which ends a VANISH mark below.
			float seconds = (float) ((now - mark.startTick) / 20.0);
			if (seconds >= mark.part.seconds) {
				mark.done = true;
				continue;
			}
			// Frustum cull on a box around the mark's origin.
			if (!event.getFrustum().isVisible(new AABB(mark.origin, mark.origin).inflate(4.0)))
				continue;
			// The render state is built fresh every frame from the mark's own animatable object,
			// so each mark has its own animation cache.
			Frame frame = new Frame(mark.origin, mark.direction, seconds);
			KendoHaraiRenderer renderer = RENDERERS.get(mark.part);
			frames.computeIfAbsent(mark.part, p -> new ArrayList<>())
					.add(renderer.fillRenderState(mark.object, frame, renderer.createRenderState(mark.object, frame), 0.0f));
		}
		// Parts with no visible mark keep the null set above, which submit skips.
		frames.forEach((part, list) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		for (Part part : Part.values()) {
			// Lists are drawn in Part declaration order, then in mark order.
			List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES.get(part));
			if (frames == null)
				continue;
			for (GeoRenderState state : frames) {
				RENDERERS.get(part).performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(),
						event.getLevelRenderState().cameraRenderState);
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

	/**
	 * Resets all three pieces of shared state; listener registration is left as is.
	 */
	private static void clear() {
		ACTIVE.clear();
		activeLevel = null;
		heldUntil = Double.NEGATIVE_INFINITY;
	}

	/**
	 * One effect instance; every field except done is fixed when the mark is created.
	 */
	final static class Mark {
		final Part part;
		final int entityId;
		final Vec3 origin;
		final Vec3 direction;
		final double startTick;
		final KendoHaraiObject object;
		/**
		 * Set by end or by extract when the lifetime has passed; tick then removes the mark.
		 */
		boolean done;

		Mark(Part part, int entityId, Vec3 origin, Vec3 direction, double startTick) {
			this.part = part;
			this.entityId = entityId;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			this.object = new KendoHaraiObject(part);
		}
	}
}
