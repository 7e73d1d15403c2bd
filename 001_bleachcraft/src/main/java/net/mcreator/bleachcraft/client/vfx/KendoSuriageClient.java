package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.KendoSuriagePayload;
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
 * Client side of the Suriage marks: keeps the active marks, extracts one render state list per part into the level render state and
 * submits them through {@link SubmitCustomGeometryEvent}. One renderer and one {@code <animation>_frames} key per part.
 * <p>
 * Also holds the local player's input lock while a stance or parry is running.
 */
public final class KendoSuriageClient {

	/** Full length of the flash model in blocks. */
	static final double FLASH_BLOCKS = 24D;

	/** Seconds the flash holds its first pose before skipping ahead. */
	static final double FLASH_HOLD = 0.04D;

	/** Speed of the flash stroke, used to skip the part of the stroke a shorter stab doesn't cover. */
	static final double FLASH_BLOCKS_PER_SECOND = 160D;

	/** Height above the far end at which the flash line is drawn. */
	static final double LINE_HEIGHT = 0.94D;
	/** How far above the target's head the break mark sits. */
	static final double BREAK_ABOVE_HEAD = 0.45D;

	private static final Input NO_KEYS = new Input(false, false, false, false, false, false, false);
	/**
	 * Cap on live marks; adding one more when full drops the oldest, so a flood of payloads can't
	 * grow the list without bound.
	 */
	private static final int MAX_ACTIVE = 32;
	private static final Map<KendoSuriageRenderer.Part, KendoSuriageRenderer> RENDERERS = new EnumMap<>(KendoSuriageRenderer.Part.class);
	private static final Map<KendoSuriageRenderer.Part, ContextKey<List<GeoRenderState>>> FRAMES = new EnumMap<>(KendoSuriageRenderer.Part.class);
	private static final List<Mark> ACTIVE = new ArrayList<>();

	static {
		for (KendoSuriageRenderer.Part part : KendoSuriageRenderer.Part.values()) {
			RENDERERS.put(part, new KendoSuriageRenderer(part));
			FRAMES.put(part, new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
		}
	}

	private static ClientLevel activeLevel;
	private static double heldUntil = Double.NEGATIVE_INFINITY;
	private static boolean registered;

	private KendoSuriageClient() {
	}

	public static void register(IEventBus modBus) {
		// Guard so a second call doesn't add every listener twice.
		if (registered)
			return;
		registered = true;
		modBus.addListener(KendoSuriageClient::reload);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::tick);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::extract);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::submit);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::logout);
		// Input lock while holdingInput(): movement, mouse buttons and interaction keys.
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::onMovementInput);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::onMouseButton);
		NeoForge.EVENT_BUS.addListener(KendoSuriageClient::onInteraction);
	}

	/** Starts or ends marks for a received payload, and sets the input lock when it concerns the local player. */
	public static void accept(KendoSuriagePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null)
			return;
		ensureLevel(level);
		// Start time in partial game ticks, the same clock extract() uses, so a mark begins at its
		// first frame's age instead of jumping by up to a tick.
		double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		// Only payloads about the local player touch the input lock; others just draw marks.
		boolean self = mc.player != null && mc.player.getId() == id;
		switch (payload.kind()) {
			case 0 -> {
				add(new Mark(KendoSuriageRenderer.Part.STANCE, id, payload.from(), flat(payload.direction()), now));
				if (self)
					heldUntil = now + payload.ticks();
			}
			case 1 -> {
				// A parry replaces the stance, so the stance mark is ended before the parry mark
				// is added.
				endStance(id);
				add(new Mark(KendoSuriageRenderer.Part.PARRY, id, payload.from(), flat(payload.direction()), now));
				if (self)
					heldUntil = now + payload.ticks();
			}
			case 2 -> {
				Vec3 delta = payload.to().subtract(payload.from());
				Vec3 path = new Vec3(delta.x, 0, delta.z);
				double length = path.length();
				if (length < 0.001D)
					return; // no horizontal distance, nothing to draw
				// Anchored at line height over the far end, pointing along the horizontal path.
				Mark flash = new Mark(KendoSuriageRenderer.Part.FLASH, id, payload.to().add(0, LINE_HEIGHT, 0), path.scale(1D / length), now);
				flash.length = length;
				add(flash);
			}
			case 3 -> add(new Mark(KendoSuriageRenderer.Part.SLASH, id, payload.from(), flat(payload.direction()), now));
			case 4 -> {
				// Follows the target entity every frame.
				Mark mark = new Mark(KendoSuriageRenderer.Part.BREAK, payload.target(), payload.from(), new Vec3(0, 0, 1), now);
				mark.follows = true;
				add(mark);
			}
			case 5 -> {
				// Kind 5 ends the stance and releases the lock at once, whatever time remained.
				endStance(id);
				if (self)
					heldUntil = Double.NEGATIVE_INFINITY;
			}
			default -> {
			}
		}
	}

	/** Ends any running stance mark of the given entity. */
	private static void endStance(int entityId) {
		for (Mark mark : ACTIVE) {
			if (mark.entityId == entityId && mark.part == KendoSuriageRenderer.Part.STANCE)
				mark.done = true;
		}
	}

	private static void add(Mark mark) {
		if (ACTIVE.size() >= MAX_ACTIVE)
			ACTIVE.removeFirst();
		ACTIVE.add(mark);
	}

	static Vec3 flat(Vec3 v) {
		// A missing or vertical direction falls back to +Z so orientation always gets a unit
		// horizontal vector.
		Vec3 f = v == null ? Vec3.ZERO : new Vec3(v.x, 0, v.z);
		return f.lengthSqr() < 1.0E-8D ? new Vec3(0, 0, 1) : f.normalize();
	}

	/**
	 * Animation time for the flash: after the hold, skips the part of the stroke that a stab shorter than {@link #FLASH_BLOCKS} doesn't
	 * cover.
	 */
	static double flashClock(double elapsed, double length) {
		// Example: a 12 block stab at 0.1 s gives 0.04 + 12/160 + 0.06 = 0.175 s, skipping 0.075 s
		// of the 24 block stroke. Lengths outside 0..24 are clamped, so a longer stab skips
		// nothing.
		return elapsed < FLASH_HOLD
				? elapsed
				: FLASH_HOLD + (FLASH_BLOCKS - Math.clamp(length, 0, FLASH_BLOCKS)) / FLASH_BLOCKS_PER_SECOND + (elapsed - FLASH_HOLD);
	}

	/** Whether the local player's input is currently locked. */
	public static boolean holdingInput() {
		Minecraft mc = Minecraft.getInstance();
		// Compared against whole game ticks, while heldUntil was set from partial time, so the
		// lock may end up to a tick early.
		return mc.level != null && mc.level.getGameTime() < heldUntil;
	}

	/** Clears all movement keys while the input is locked. */
	private static void onMovementInput(MovementInputUpdateEvent event) {
		if (!holdingInput())
			return;
		ClientInput input = event.getInput();
		if (input != null)
			input.keyPresses = NO_KEYS;
	}

	/** Cancels mouse clicks in the world while locked; with a screen open the click goes through. */
	private static void onMouseButton(InputEvent.MouseButton.Pre event) {
		if (holdingInput() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	/** Blocks attack, use and pick keys while locked, without swinging the hand. */
	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!holdingInput())
			return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * Reloading resources swaps models and animations under live marks, so they are all dropped.
	 */
	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "kendo_suriage"), new SimplePreparableReloadListener<Boolean>() {
			protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
				return Boolean.TRUE;
			}

			protected void apply(Boolean value, ResourceManager manager, ProfilerFiller profiler) {
				clear();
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
		// Backstop for marks never drawn (off screen, so extract() never marks them done): dropped
		// one second after their animation length, e.g. a 2 s stance after 60 ticks.
		ACTIVE.removeIf(mark -> mark.done || now - mark.startTick > (mark.part.seconds + 1D) * 20D);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		for (ContextKey<List<GeoRenderState>> key : FRAMES.values()) {
			event.getRenderState().setRenderData(key, null);
		}
		// Every key is nulled first so a frame with no marks, or another level, never reuses the
		// previous frame's lists.
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty())
			return;
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;
		Map<KendoSuriageRenderer.Part, List<GeoRenderState>> frames = new EnumMap<>(KendoSuriageRenderer.Part.class);
		for (Mark mark : ACTIVE) {
			if (mark.done)
				continue;
			double elapsed = (now - mark.startTick) / 20D;
			float seconds = (float) (mark.part == KendoSuriageRenderer.Part.FLASH ? flashClock(elapsed, mark.length) : elapsed);
			// A mark is finished by its own clock, not by the tick cleanup; for the flash that is
			// the skipped-ahead clock, so a short stab ends sooner.
			if (seconds >= mark.part.seconds) {
				mark.done = true;
				continue;
			}
			Vec3 origin = mark.origin;
			if (mark.follows) {
				Entity target = event.getLevel().getEntity(mark.entityId);
				if (target == null || !target.isAlive()) {
					mark.done = true;
					continue;
				}
				// A follower takes the entity's interpolated position each frame; the payload's
				// origin is kept only for the record and never drawn for it.
				origin = target.getPosition(partial).add(0, target.getBbHeight() + BREAK_ABOVE_HEAD, 0);
			}

			// The flash is culled by the whole stretch it covers, every other mark by a box around its origin.
			AABB box = mark.part == KendoSuriageRenderer.Part.FLASH
					? new AABB(origin, origin.subtract(mark.direction.scale(Math.min(mark.length, FLASH_BLOCKS)))).inflate(1)
					: new AABB(origin, origin).inflate(3);
			if (!event.getFrustum().isVisible(box))
				continue;
			KendoSuriageRenderer.Frame frame = new KendoSuriageRenderer.Frame(origin, mark.direction, seconds, mark.length);
			KendoSuriageRenderer renderer = RENDERERS.get(mark.part);
			frames.computeIfAbsent(mark.part, p -> new ArrayList<>()).add(
					renderer.fillRenderState(mark.object, frame, renderer.createRenderState(mark.object, frame), 0f));
		}
		// Copied so the render state holds a list that later changes to the working map can't
		// reach.
		frames.forEach((part, list) -> event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		for (KendoSuriageRenderer.Part part : KendoSuriageRenderer.Part.values()) {
			// Null means no mark of that part survived this frame's extract.
			List<GeoRenderState> frames = event.getLevelRenderState().getRenderData(FRAMES.get(part));
			if (frames == null)
				continue;
			for (GeoRenderState state : frames) {
				RENDERERS.get(part).performRenderPass(state, event.getPoseStack(), event.getSubmitNodeCollector(), event.getLevelRenderState().cameraRenderState);
			}
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		// Compared by identity, so a new ClientLevel instance after a dimension change or rejoin
		// always clears.
		if (level != activeLevel) {
			// Marks from another level would start somewhere the camera is not.
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		// clear() also forgets the level, so the next ensureLevel() adopts whatever level is
		// current.
		activeLevel = null;
		heldUntil = Double.NEGATIVE_INFINITY;
	}

	/** One running mark: its part, start time, placement and animation instance. */
	static final class Mark {
		final KendoSuriageRenderer.Part part;
		final int entityId;
		final Vec3 origin;
		final Vec3 direction;
		final double startTick;
		final KendoSuriageObject object;
		/**
		 * Flash only: horizontal length of the stab in blocks. Unused by the other parts.
		 */
		double length;
		/**
		 * Re-anchors the mark above the entity {@link #entityId} every frame.
		 */
		boolean follows;
		boolean done;

		Mark(KendoSuriageRenderer.Part part, int entityId, Vec3 origin, Vec3 direction, double startTick) {
			this.part = part;
			this.entityId = entityId;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			this.object = new KendoSuriageObject(part);
		}
	}
}
