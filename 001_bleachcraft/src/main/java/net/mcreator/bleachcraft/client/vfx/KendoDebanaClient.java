package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.KendoDebanaPayload;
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
 * Client-side registry of live Debana effect marks: payloads add marks, the tick sweeps them,
 * extract builds render states and submit draws them. Also holds the local player's input while
 * their own charge or pierce runs.
 */
public final class KendoDebanaClient {
	private KendoDebanaClient() {}

	/**
	 * Cap on live marks; when full, the oldest mark is evicted before a new one is added.
	 */
	private static final int MAX_ACTIVE = 32;

	private static final Map<KendoDebanaRenderer.Part, KendoDebanaRenderer> RENDERERS = new EnumMap<>(KendoDebanaRenderer.Part.class);
	/**
	 * One render-data key per part, so extract and submit exchange per-part state lists through
	 * the level render state.
	 */
	private static final Map<KendoDebanaRenderer.Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(KendoDebanaRenderer.Part.class);
	private static final List<Mark> ACTIVE = new ArrayList<>();
	private static ClientLevel activeLevel;
	private static boolean registered;

	// Game time until which the local player's input stays held.
	private static double heldUntil = Double.NEGATIVE_INFINITY;

	// Input with every key released, swapped in while the input is held.
	private static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);

	static {
		for (var part : KendoDebanaRenderer.Part.values()) {
			RENDERERS.put(part, new KendoDebanaRenderer(part));
			FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
		}
	}

	/**
	 * Idempotent: a second call returns early, so listeners are never added twice.
	 */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		modBus.addListener(KendoDebanaClient::reload);
		var game = NeoForge.EVENT_BUS;
		game.addListener(KendoDebanaClient::tick);
		game.addListener(KendoDebanaClient::extract);
		game.addListener(KendoDebanaClient::submit);
		game.addListener(KendoDebanaClient::logout);
		game.addListener(KendoDebanaClient::onMovementInput);
		game.addListener(KendoDebanaClient::onMouseButton);
		game.addListener(KendoDebanaClient::onInteraction);
	}

	public static void accept(KendoDebanaPayload payload) {
		var client = Minecraft.getInstance();
		ClientLevel level = client.level;
		if (level == null || payload == null)
			return;
		ensureLevel(level);
		// Fractional game time, so the mark's age starts in step with the partial tick used by
		// extract.
		double now = level.getGameTime() + client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		boolean self = client.player != null && client.player.getId() == id;
		// Flatten once at ingest; the renderers get a unit direction the instant the mark exists.
		Vec3 facing = flat(payload.direction());
		// Unknown kinds are ignored. Kind 5 ends the charge instead of adding a mark.
		switch (payload.kind()) {
			case 0 -> {
				add(new Mark(KendoDebanaRenderer.Part.CHARGE, id, payload.from(), facing, now));
				if (self) {
					// The charge holds the local player's input for the payload's tick count.
					heldUntil = now + payload.ticks();
				}
			}
			case 1 -> add(new Mark(KendoDebanaRenderer.Part.SLASH, id, payload.from(), facing, now));
			case 2 -> {
				add(new Mark(KendoDebanaRenderer.Part.PIERCE, id, payload.from(), facing, now));
				if (self) {
					// Pierce only extends the hold, never shortens one already running from the
					// charge.
					heldUntil = Math.max(heldUntil, now + payload.ticks());
				}
			}
			case 3 -> {
				// Target id is set before add, so the first extract already sees the target.
				var mark = new Mark(KendoDebanaRenderer.Part.DRAIN, id, payload.from(), facing, now);
				mark.targetId = payload.targetId();
				add(mark);
			}
			case 4 -> add(new Mark(KendoDebanaRenderer.Part.ABSORB, id, payload.from(), facing, now));
			case 5 -> {
				// Ending a charge only flags it; the tick sweep removes it, and extract skips it
				// at once.
				end(id, KendoDebanaRenderer.Part.CHARGE);
				if (self) {
					heldUntil = Double.NEGATIVE_INFINITY;
				}
			}
			default -> {
			}
		}
	}

	// Marks every active mark of the given entity and part as finished.
	private static void end(int entityId, KendoDebanaRenderer.Part part) {
		for (var m : ACTIVE) {
			if (m.entityId == entityId && m.part == part) {
				m.done = true;
			}
		}
	}

	private static void add(Mark mark) {
		// Oldest-first eviction: ACTIVE keeps insertion order, so index 0 is the oldest mark.
		if (ACTIVE.size() >= MAX_ACTIVE) {
			ACTIVE.removeFirst();
		}
		ACTIVE.add(mark);
	}

	// Horizontal unit vector; a missing or vertical direction falls back to +Z.
	static Vec3 flat(Vec3 v) {
		// Dropping y before normalising keeps effects upright; e.g. (3, 5, 4) becomes (0.6, 0,
		// 0.8).
		Vec3 f = v == null ? Vec3.ZERO : new Vec3(v.x, 0.0, v.z);
		return f.lengthSqr() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
	}

	/**
	 * True while the local player's input is held by their own Debana cast.
	 */
	public static boolean holdingInput() {
		var mc = Minecraft.getInstance();
		// Compares against whole game ticks, while heldUntil was set from fractional time, so a
		// hold may end up to one tick later than its nominal count.
		return mc.level != null && mc.level.getGameTime() < heldUntil;
	}

	/**
	 * Releases every movement key while the input is held.
	 */
	private static void onMovementInput(MovementInputUpdateEvent event) {
		if (!holdingInput())
			return;
		ClientInput input = event.getInput();
		if (input == null)
			return;
		input.keyPresses = NO_KEYS;
	}

	/** Swallows mouse clicks while the input is held, unless a screen is open. */
	private static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (!holdingInput())
			return;
		var mc = Minecraft.getInstance();
		// Clicks pass through while a screen is open so menus stay usable during a hold.
		if (mc.gui.screen() != null)
			return;
		event.setCanceled(true);
	}

	/**
	 * Cancels interaction key mappings and their arm swing while the input is held.
	 */
	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!holdingInput())
			return;
		// Swing is turned off as well so the arm does not animate for a cancelled action.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_debana"), new SimplePreparableReloadListener<Boolean>() {
			@Override
			protected Boolean prepare(ResourceManager resources, ProfilerFiller profiler) {
				return true;
			}

			@Override
			protected void apply(Boolean ready, ResourceManager resources, ProfilerFiller profiler) {
				// A resource reload drops every mark, since their objects were built against the
				// previous model and animation data.
				clear();
			}
		});
	}

	// Ages out finished marks and clears on level change.
	private static void tick(ClientTickEvent.Post event) {
		var mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		// Switching level clears marks and any input hold from the old one.
		ensureLevel(mc.level);
		double now = mc.level.getGameTime();
		// Sweep anything past its life window so a missed payload cannot strand a mark.
		ACTIVE.removeIf(m -> m.done || now - m.startTick > (m.part.seconds + 1.0) * 20.0);
	}

	// Builds the render states of the active marks for the submit pass of the same frame.
	private static void extract(ExtractLevelRenderStateEvent event) {
		// Keys are reset first so submit never draws states left from a previous frame when this
		// one returns early.
		for (var key : FRAMES.values()) {
			event.getRenderState().setRenderData(key, null);
		}
		// A level not yet adopted by ensureLevel renders nothing, as its marks would belong to
		// another level.
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
			return;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;

		var frames = new EnumMap<KendoDebanaRenderer.Part, List<GeoRenderState>>(KendoDebanaRenderer.Part.class);
		for (Mark m : ACTIVE) {
			if (m.done)
				continue;
			float seconds = (float) ((now - m.startTick) / 20.0);
			if (seconds >= m.part.seconds) {
				// Flagged here so the next tick sweep drops it without waiting for the grace
				// second.
				m.done = true;
				continue;
			}
			Vec3 origin = m.origin;
			Vec3 dir = m.direction;
			float reach = 0f;
			float rise = 0f;
			if (m.part == KendoDebanaRenderer.Part.ABSORB) {
				// Follow the live caster; fall back to the payload origin if it is not loaded.
				Entity center = event.getLevel().getEntity(m.entityId);
				if (center != null) {
					origin = center.getPosition(partial);
				}
			} else if (m.part == KendoDebanaRenderer.Part.DRAIN) {
				// Re-aim at the live target every frame; the last live frame is kept once either side is gone.
				Entity shooter = event.getLevel().getEntity(m.entityId);
				Entity target = event.getLevel().getEntity(m.targetId);
				if (shooter != null && target != null && target.isAlive()) {
					Vec3 root = shooter.getPosition(partial);
					Vec3 to = target.getPosition(partial);
					float[] span = KendoDebanaRenderer.tether(root, to);
					// Tether length is checked every frame; crossing the maximum ends the drain
					// for good.
					if (span == null) { // target out of tether range: the tether breaks
						m.done = true;
						continue;
					}
					// Reach is left zero in the stored frame's time field; the real age is set
					// when the render frame is built below.
					m.held = new KendoDebanaRenderer.Frame(root, flat(to.subtract(root)), 0.0F, span[0], span[1]);
				}
				if (m.held != null) {
					origin = m.held.origin();
					dir = m.held.direction();
					reach = m.held.reach();
					rise = m.held.rise();
				}
			}

			// Culls by a 4-block box around the origin only; a long effect whose origin is off
			// screen is skipped entirely.
			if (!event.getFrustum().isVisible(new AABB(origin, origin).inflate(4.0)))
				continue;
			var frame = new KendoDebanaRenderer.Frame(origin, dir, seconds, reach, rise);
			var renderer = RENDERERS.get(m.part);
			frames.computeIfAbsent(m.part, p -> new ArrayList<>())
					.add(renderer.fillRenderState(m.object, frame, renderer.createRenderState(m.object, frame), 0f));
		}
		// Copied lists are handed to the render state so later changes to the working map cannot
		// reach submit.
		frames.forEach((part, list) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
	}

	// Renders the states collected in extract.
	private static void submit(SubmitCustomGeometryEvent event) {
		for (var part : KendoDebanaRenderer.Part.values()) {
			List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES.get(part));
			// Null means the part had no visible marks this frame.
			if (frames == null)
				continue;
			for (var pass : frames) {
				RENDERERS.get(part).performRenderPass(pass, event.getPoseStack(), event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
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
		// Clearing resets the level too, so the next ensureLevel or accept adopts the current
		// level afresh.
		activeLevel = null;
		heldUntil = Double.NEGATIVE_INFINITY;
	}

	static final class Mark {
		final KendoDebanaRenderer.Part part;
		final int entityId;
		final Vec3 origin;
		final Vec3 direction;

		final double startTick;
		final KendoDebanaObject object;
		boolean done;
		// Target entity of a drain mark (-1 = none).
		int targetId = -1;
		// Last live drain frame, reused once the caster or target is gone.
		KendoDebanaRenderer.Frame held;

		Mark(KendoDebanaRenderer.Part part, int entityId, Vec3 origin, Vec3 direction, double startTick) {
			this.part = part;
			this.entityId = entityId;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			// Each mark owns its own animatable, so its animation clock is independent of other
			// marks of the same part.
			this.object = new KendoDebanaObject(part);
		}
	}
}
