package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiRenderer.Frame;
import net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiRenderer.Part;
import net.mcreator.bleachcraft.network.KendoUchiotoshiPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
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

/**
 * Client side of the uchiotoshi: plays the flipbook marks the server sends (tell, sweep, launch, hold
 * and leap) and holds the local caster's input while the server says so.
 *
 * <p>Each mark ages by game time plus partial tick; marks that follow an entity move with it, and
 * each part's render states are handed over under their own render-data key.
 */
public final class KendoUchiotoshiClient {
	/** No movement: {@code Input} is a record, so this is the vanilla idle state. */
	private static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);

	/**
	 * At this cap the oldest mark, the first in the list, is dropped to make room.
	 */
	private static final int MAX_ACTIVE = 32;
	static final float RELEASE_FADE_SECONDS = 0.20f;

	private static final Map<Part, KendoUchiotoshiRenderer> RENDERERS = new EnumMap<>(Part.class);
	private static final Map<Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(Part.class);

	static {
		for (Part part : Part.values()) {
			RENDERERS.put(part, new KendoUchiotoshiRenderer(part));
			// One key per part, so each renderer only draws its own states.
			FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
		}
	}

	static final class Mark {
		final Part part;
		final int casterId;
		final int targetId;
		final Follow follow;
		Vec3 origin;
		final Vec3 direction;
		final double startTick;
		final KendoUchiotoshiObject object;
		/** The game time a hold let go, or a negative number while it still stands; only holds read it. */
		double releasedAt = -1.0;
		boolean done;

		Mark(Part part, int casterId, int targetId, Follow follow, Vec3 origin, Vec3 direction, double startTick) {
			this.part = part;
			this.casterId = casterId;
			this.targetId = targetId;
			this.follow = follow;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			this.object = new KendoUchiotoshiObject(part);
		}
	}

	/** Which entity a live mark rides; {@link #NONE} keeps the origin the packet gave (a fixed point). */
	enum Follow {
		NONE, CASTER, TARGET
	}

	private static final List<Mark> ACTIVE = new ArrayList<>();

	private static ClientLevel activeLevel;

	private static double heldUntil = Double.NEGATIVE_INFINITY;

	private static boolean registered;

	private KendoUchiotoshiClient() {
	}

	/** Registers the reload listener and the game-bus listeners, once. */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;

		modBus.addListener(KendoUchiotoshiClient::reload);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::tick);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::extract);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::submit);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::logout);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::onMovementInput);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::onMouseButton);
		NeoForge.EVENT_BUS.addListener(KendoUchiotoshiClient::onInteraction);
	}

	/** Handles one server packet: starts, ends or releases marks and sets the local input hold. */
	public static void accept(KendoUchiotoshiPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null)
			return;
		ensureLevel(level);

		// The partial tick is included so packet times share a clock with extract, which ages
		// marks the same way.
		double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		boolean self = mc.player != null && mc.player.getId() == id;
		Vec3 facing = flat(payload.direction());

		// Packet kinds: 0 tell, 1 sweep, 2 launch, 3 hold, 4 leap, 5 release, 6 cancel tell, 7 end
		// input hold.
		switch (payload.kind()) {
			case 0 -> {
				// Others see the tell on the target; the caster's own input is held for the given ticks.
				if (!self)
					add(new Mark(Part.TELL, id, payload.targetId(), Follow.TARGET, payload.from(), facing, now));
				if (self)
					heldUntil = now + payload.ticks();
			}
			case 1 -> add(new Mark(Part.SWEEP, id, -1, Follow.CASTER, payload.from(), facing, now));
			case 2 -> add(new Mark(Part.LAUNCH, id, payload.targetId(), Follow.NONE, payload.from(), facing, now));
			case 3 -> {
				end(id, payload.targetId(), Part.TELL); // the tell gives way to the hold
				// This start time lies in the future. Extract skips negative ages, so the hold
				// stays hidden for liftTicks after the packet.
				add(new Mark(Part.HOLD, id, payload.targetId(), Follow.TARGET, payload.from(), facing, now + liftTicks()));
			}
			case 4 -> {
				add(new Mark(Part.LEAP, id, -1, Follow.NONE, payload.from(), facing, now));
				if (self)
					heldUntil = Math.max(heldUntil, now + payload.ticks());
			}
			case 5 -> {
				// This releases every standing hold on the target, whatever its caster. Holds
				// already released keep their first release time, so their fade is not restarted.
				for (Mark mark : ACTIVE)
					if (mark.part == Part.HOLD && mark.targetId == payload.targetId() && mark.releasedAt < 0)
						mark.releasedAt = now;
			}
			case 6 -> {
				end(id, -1, Part.TELL);
				if (self)
					heldUntil = Double.NEGATIVE_INFINITY;
			}
			case 7 -> {
				if (self)
					heldUntil = Double.NEGATIVE_INFINITY;
			}
			default -> { // unknown kinds are ignored, not marked
			}
		}
	}

	/** Ticks by which the hold mark starts after its packet arrives. */
	static int liftTicks() {
		return 5;
	}

	/** Ends the packet's own marks (matched by caster, and target when given); other casters' stand. */
	private static void end(int casterId, int targetId, Part part) {
		for (Mark mark : ACTIVE)
			if (mark.casterId == casterId && mark.part == part && (targetId < 0 || mark.targetId == targetId))
				mark.done = true;
	}

	private static void add(Mark mark) {
		// With more marks than this, the oldest is evicted.
		if (ACTIVE.size() >= MAX_ACTIVE)
			ACTIVE.removeFirst();
		ACTIVE.add(mark);
	}

	static Vec3 flat(Vec3 dir) {
		Vec3 f = dir == null ? Vec3.ZERO : new Vec3(dir.x, 0, dir.z);
		return f.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : f.normalize();
	}

	/** Whether the local player's input is currently held. */
	public static boolean holdingInput() {
		Minecraft mc = Minecraft.getInstance();
		// Compared against whole game ticks without the partial tick, so a hold ends on a tick
		// boundary.
		return mc.level != null && mc.level.getGameTime() < heldUntil;
	}

	/** Clears every movement key while input is held. */
	private static void onMovementInput(MovementInputUpdateEvent event) {
		if (!holdingInput())
			return;
		ClientInput input = event.getInput();
		if (input != null)
			input.keyPresses = NO_KEYS;
	}

	/** Cancels mouse buttons while input is held and no screen is open. */
	private static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (holdingInput() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	/** Cancels interaction keys and the hand swing they would fire while input is held. */
	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!holdingInput())
			return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_uchiotoshi"), new SimplePreparableReloadListener<Boolean>() {
			@Override
			protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
				return Boolean.TRUE;
			}

			@Override
			protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
				clear(); // drop every mark on resource reload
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
		double now = mc.level.getGameTime();
		// This is a backstop for marks never drawn. It gives one second past the clip length,
		// because extract already marks played-out clips as done.
		ACTIVE.removeIf(mark -> mark.done || now - mark.startTick > (mark.part.seconds + 1.0) * 20.0);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Unset every part's slot first so states from a previous frame are never submitted again.
		for (ContextKey<List<GeoRenderState>> key : FRAMES.values())
			event.getRenderState().setRenderData(key, null);

		// Marks belong to activeLevel only. With another level or no marks, every slot stays
		// unset.
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
			return;

		float tick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + tick;
		// States grouped per part, each part under its own key.
		Map<Part, List<GeoRenderState>> frames = new EnumMap<>(Part.class);

		for (Mark mark : ACTIVE) {
			if (mark.done)
				continue;

			// Age is in seconds. It is negative while a delayed hold has not yet started.
			float age = (float) ((now - mark.startTick) / 20.0);
			if (age >= mark.part.seconds) {
				mark.done = true; // the clip has run out
				continue;
			}
			if (age < 0)
				continue;

			// Only released holds fade out.
			float fade = mark.releasedAt < 0 ? 1f
					: KendoUchiotoshiRenderer.releaseAlpha((float) ((now - mark.releasedAt) / 20.0), RELEASE_FADE_SECONDS);
			if (fade <= 0f) {
				mark.done = true;
				continue;
			}

			Entity rider = switch (mark.follow) {
				case CASTER -> event.getLevel().getEntity(mark.casterId);
				case TARGET -> event.getLevel().getEntity(mark.targetId);
				case NONE -> null;
			};
			// If the rider is missing or dead, the mark keeps the last origin it was given.
			if (rider != null && rider.isAlive())
				mark.origin = rider.getPosition(tick);

			// A point box widened 5 blocks each way stands in for the effect's reach when culling.
			if (!event.getFrustum().isVisible(new AABB(mark.origin, mark.origin).inflate(5.0)))
				continue;

			Frame frame = new Frame(mark.origin, mark.direction, age, fade);
			KendoUchiotoshiRenderer renderer = RENDERERS.get(mark.part);
			frames.computeIfAbsent(mark.part, part -> new ArrayList<>()).add(
					renderer.fillRenderState(mark.object, frame, renderer.createRenderState(mark.object, frame), 0f));
		}

		// Immutable copies go into the render state, so later changes to the working lists cannot
		// reach submitted frames.
		frames.forEach((part, list) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		for (Part part : Part.values()) {
			List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES.get(part));
			if (frames == null)
				continue;
			for (GeoRenderState state : frames)
				RENDERERS.get(part).performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(),
						event.getLevelRenderState().cameraRenderState);
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Switching level drops all marks and the input hold, because entity ids from the old level
	 * mean nothing in the new one.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		activeLevel = null;
		heldUntil = Double.NEGATIVE_INFINITY;
	}
}
