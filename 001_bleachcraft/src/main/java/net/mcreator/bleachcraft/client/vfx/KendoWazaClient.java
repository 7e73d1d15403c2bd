/*
 * Keeps a bounded, static list of client-only effect marks built from server payloads and draws
 * them as GeckoLib geometry. accept turns each payload into marks in ACTIVE, tick prunes finished
 * or expired ones, extract works out each live mark's time, position, facing and alpha and stores
 * one list of render states per part under its FRAMES key, and submit reads those lists back and
 * runs each part's renderer. All marks belong to activeLevel: a level change, logout, resource
 * reload or missing level clears them together with the input windows. While keysUntil or
 * clicksUntil lies ahead of game time, movement keys are blanked and clicks and interaction keys
 * are cancelled.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.network.KendoWazaPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
 * Client registry for transient waza effects. All client listeners are
 * installed by {@link #register}; active marks are turned into render states
 * each frame and submitted as custom geometry.
 */
public final class KendoWazaClient {
	/**
	 * Cap on ACTIVE; once it is reached, add evicts one mark before appending the new one.
	 */
	private static final int MAX_ACTIVE = 48;
	/**
	 * One renderer and one context key per part, filled in the static block; extract writes and
	 * submit reads a part's states under the same key.
	 */
	private static final Map<KendoWazaRenderer.Part, KendoWazaRenderer> RENDERERS =
		new EnumMap<>(KendoWazaRenderer.Part.class);
	private static final Map<KendoWazaRenderer.Part, ContextKey<List<GeoRenderState>>> FRAMES =
		new EnumMap<>(KendoWazaRenderer.Part.class);
	private static final List<Mark> ACTIVE = new ArrayList<>();
	/**
	 * Input with all seven flags false, swapped in for the player's key presses while movement is
	 * held.
	 */
	private static final Input NO_KEYS =
		new Input(false, false, false, false, false, false, false);
	private static ClientLevel activeLevel;
	/**
	 * Game time in ticks until which movement keys and clicks stay suppressed; negative infinity
	 * means no window is open.
	 */
	private static double keysUntil = Double.NEGATIVE_INFINITY;
	private static double clicksUntil = Double.NEGATIVE_INFINITY;
	private static boolean registered;

	static {
		for (var part : KendoWazaRenderer.Part.values()) {
			RENDERERS.put(part, new KendoWazaRenderer(part));
			FRAMES.put(
				part,
				new ContextKey<List<GeoRenderState>>(
					Identifier.fromNamespaceAndPath(
						"bleachcraft",
						part.animation + "_frames"
					)
				)
			);
		}
	}

	private KendoWazaClient() {
	}

	/** Install client listeners once. */
	public static void register(IEventBus modBus) {
		// Without this guard a second call would add every listener again and each event would run
		// twice.
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(KendoWazaClient::reload);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::tick);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::extract);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::submit);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::logout);
		// Movement keys and clicks are suppressed while their windows are open.
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::onMovementInput);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::onMouseButton);
		NeoForge.EVENT_BUS.addListener(KendoWazaClient::onInteraction);
	}

	/** Decode a server payload into bounded client-only marks. */
	public static void accept(KendoWazaPayload payload) {
		var minecraft = Minecraft.getInstance();
		var level = minecraft.level;
		if (level == null || payload == null) {
			return;
		}
		ensureLevel(level);
		// Includes the partial tick, so marks can start between whole ticks.
		double now = level.getGameTime()
			+ minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int id = payload.entityId();
		Vec3 facing = flat(payload.direction());
		// Kind 0 adds an activation plus a delayed aura, 1 adds a hit, 2 adds a drain tether, 3
		// ends the caster's aura and 4 resumes an aura; any other kind is ignored.
		switch (payload.kind()) {
			case 0 -> {
				// A new activation replaces any running aura of this caster.
				endAura(id, now);
				add(new Mark(
					KendoWazaRenderer.Part.ACTIVATE,
					id,
					payload.from(),
					facing,
					now
				));
				// The aura's start is pushed back 0.58 s, which is 11.6 ticks, but untilTick
				// counts from receipt; with 200 ticks that gives (200 - 11.6) / 20 = 9.42 s of
				// aura in extract.
				var aura = new Mark(
					KendoWazaRenderer.Part.AURA,
					id,
					payload.from(),
					facing,
					// The aura starts once the activation has played.
					now + 0.58F * 20.0D
				);
				aura.untilTick = now + payload.ticks();
				add(aura);
				if (
					minecraft.player != null && minecraft.player.getId() == id
				) {
					// The local caster's keys and clicks are held briefly.
					keysUntil = now + 18.0D;
					// Clicks are held for 13 ticks (0.65 s) and movement for 18 ticks (0.9 s).
					clicksUntil = now + 13.0D;
				}
			}
			case 1 -> add(new Mark(
				KendoWazaRenderer.Part.HIT,
				id,
				payload.from(),
				facing,
				now
			));
			case 2 -> {
				// The drain faces opposite the payload direction.
				var mark = new Mark(
					KendoWazaRenderer.Part.DRAIN,
					id,
					payload.from(),
					facing.scale(-1.0D),
					now
				);
				// wound is the offset from the victim's position to the payload point, so the
				// tether end follows the victim; if the victim is not loaded it stays null and
				// extract aims at the mark's origin.
				mark.targetId = payload.targetId();
				var victim = level.getEntity(mark.targetId);
				if (victim != null) {
					mark.wound = payload.from().subtract(
						victim.position()
					);
				}
				add(mark);
			}
			// Closing both windows at once releases the local caster's input early.
			case 3 -> {
				endAura(id, now);
				if (minecraft.player != null && minecraft.player.getId() == id) {
					clicksUntil = Double.NEGATIVE_INFINITY;
					keysUntil = Double.NEGATIVE_INFINITY;
				}
			}
			case 4 -> {
				// Resume a running aura, backdated by the ticks already spent.
				endAura(id, now);
				// The aura is treated as 600 ticks long: with 200 ticks left, elapsed is 400, so
				// startTick becomes now - 400 + 11.6 and the two-second loop picks up mid-cycle,
				// while untilTick is still now + 200.
				double elapsed = Math.max(
					0,
					600 - payload.ticks()
				);
				var aura = new Mark(
					KendoWazaRenderer.Part.AURA,
					id,
					payload.from(),
					facing,
					now - elapsed
						+ 0.58F * 20.0D
				);
				aura.untilTick = now + payload.ticks();
				add(aura);
			}
			default -> {
			}
		}
	}

	/**
	 * Only shortens untilTick, never extends it; the aura then fades through its 0.3 s grace in
	 * extract.
	 */
	private static void endAura(int casterId, double now) {
		for (var mark : ACTIVE) {
			if (mark.casterId == casterId && mark.part == KendoWazaRenderer.Part.AURA) {
				mark.untilTick = Math.min(mark.untilTick, now);
			}
		}
	}

	/**
	 * Evicts the oldest non-aura mark; if every mark is an aura, drop stays 0 and the oldest aura
	 * goes.
	 */
	private static void add(Mark mark) {
		if (ACTIVE.size() >= MAX_ACTIVE) {
			int drop = 0;
			for (int i = 0; i < ACTIVE.size(); i++) {
				if (ACTIVE.get(i).part != KendoWazaRenderer.Part.AURA) {
					drop = i;
					break;
				}
			}
			ACTIVE.remove(drop);
		}
		ACTIVE.add(mark);
	}

	/**
	 * A null or near-vertical direction (squared horizontal length below 1e-8) falls back to +Z;
	 * otherwise the result is a horizontal unit vector.
	 */
	static Vec3 flat(Vec3 direction) {
		Vec3 flat = direction == null
			? Vec3.ZERO
			: new Vec3(direction.x, 0.0D, direction.z);
		return flat.lengthSqr() < 1.0E-8D
			? new Vec3(0.0D, 0.0D, 1.0D)
			: flat.normalize();
	}

	/** True while movement keys are suppressed. */
	public static boolean holdingInput() {
		return before(keysUntil);
	}

	/**
	 * Compares against whole game ticks with no partial tick, and is false while there is no
	 * level.
	 */
	private static boolean before(double tick) {
		var level = Minecraft.getInstance().level;
		return level != null && level.getGameTime() < tick;
	}

	private static void onMovementInput(MovementInputUpdateEvent event) {
		if (!holdingInput()) {
			return;
		}
		ClientInput input = event.getInput();
		if (input != null) {
			input.keyPresses = NO_KEYS;
		}
	}

	private static void onMouseButton(InputEvent.MouseButton.Pre event) {
		// Clicks still pass while a screen is open, so menus keep working during the window.
		if (!before(clicksUntil) || Minecraft.getInstance().gui.screen() != null) {
			return;
		}
		// Block clicks while no screen is open.
		event.setCanceled(true);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (!before(clicksUntil)) {
			return;
		}
		// Cancels the interaction and also stops the arm swing.
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	/**
	 * prepare does no work; apply clears every mark and input window after each client resource
	 * reload.
	 */
	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(
			Identifier.fromNamespaceAndPath("bleachcraft", "kendo_waza"),
			new SimplePreparableReloadListener<Boolean>() {
				@Override
				protected Boolean prepare(
					ResourceManager resources,
					ProfilerFiller profiler
				) {
					return Boolean.TRUE;
				}

				@Override
				protected void apply(
					Boolean prepared,
					ResourceManager resources,
					ProfilerFiller profiler
				) {
					clear();
				}
			}
		);
	}

	private static void tick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			clear();
			return;
		}
		ensureLevel(minecraft.level);
		double now = minecraft.level.getGameTime();
		// Backstop for marks that extract never flags done, such as an activation whose caster is
		// gone, which is skipped before the length check; they go 20 ticks after lastTick.
		ACTIVE.removeIf(mark -> mark.done || now > mark.lastTick() + 20.0D);
	}

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Each part's key is reset to null first, so lists from an earlier frame are not submitted
		// when the level differs or nothing is active.
		for (var key : FRAMES.values()) {
			event.getRenderState().setRenderData(key, null);
		}
		if (event.getLevel() != activeLevel || ACTIVE.isEmpty()) {
			return;
		}
		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partialTick;
		Map<KendoWazaRenderer.Part, List<GeoRenderState>> frames =
			new EnumMap<>(KendoWazaRenderer.Part.class);
		for (var mark : ACTIVE) {
			if (mark.done) {
				continue;
			}
			float seconds = (float) ((now - mark.startTick) / 20.0D);
			// Negative until a delayed aura starts, so it draws nothing yet.
			if (seconds < 0.0F) {
				continue;
			}
			float alpha = 1.0F;
			float reach = 0.0F;
			float rise = 0.0F;
			Vec3 origin = mark.origin;
			Vec3 direction = mark.direction;
			Entity caster = event.getLevel().getEntity(mark.casterId);
			if (mark.part == KendoWazaRenderer.Part.ACTIVATE) {
				if (caster == null || !caster.isAlive()) {
					continue;
				}
				// Activation follows the caster's interpolated position and body facing instead of
				// the stored origin.
				origin = caster.getPosition(partialTick);
				if (caster instanceof LivingEntity living) {
					direction = bodyFacing(living, partialTick);
				}
			} else if (mark.part == KendoWazaRenderer.Part.DRAIN) {
				var victim = event.getLevel().getEntity(mark.targetId);
				Vec3 woundPoint = victim == null || mark.wound == null
					|| !victim.isAlive()
					? null
					: victim.getPosition(partialTick).add(mark.wound);
				// Without a living caster the last tether is kept.
				if (caster != null && caster.isAlive()) {
					Vec3 from = caster.getPosition(partialTick);
					Vec3 to = woundPoint != null ? woundPoint : mark.origin;
					float[] tether =
						KendoWazaRenderer.tether(from, to);
					// A null tether ends the drain for good.
					if (tether == null) {
						mark.done = true;
						continue;
					}
					mark.held = new KendoWazaRenderer.Frame(
						from,
						flat(to.subtract(from)),
						0.0F,
						1.0F,
						tether[0],
						tether[1]
					);
				}
				// Still null when the caster has not been seen alive since the mark was made, so
				// nothing is drawn.
				if (mark.held == null) {
					continue;
				}
				origin = mark.held.origin();
				direction = mark.held.direction();
				reach = mark.held.reach();
				rise = mark.held.rise();
			} else if (mark.part == KendoWazaRenderer.Part.AURA) {
				// A dead caster ends the aura now; a caster that is merely not loaded does not.
				if (caster != null && !caster.isAlive()) {
					mark.untilTick = Math.min(mark.untilTick, now);
				}
				float duration =
					(float) ((mark.untilTick - mark.startTick) / 20.0D);
				alpha = KendoWazaRenderer.auraAlpha(seconds, duration);
				// Done 0.3 s after the aura's duration, matching the grace in lastTick; alpha uses
				// the unwrapped time.
				if (seconds > duration + 0.3F) {
					mark.done = true;
					continue;
				}
				if (caster == null) {
					continue;
				}
				origin = caster.getPosition(partialTick);
				// The aura loops every 2 s, and each new loop gets a fresh object so GeckoLib
				// restarts the animation; 5.3 s gives loop 2 and a local time of 1.3 s.
				int loop = (int) Math.floor(seconds / 2.0F);
				if (loop != mark.loop) {
					mark.loop = loop;
					mark.object = new KendoWazaObject(mark.part);
				}
				seconds -= loop * 2.0F;
			}
			// Every non-aura mark ends once its part's length has played.
			if (mark.part != KendoWazaRenderer.Part.AURA
				&& seconds >= mark.part.seconds) {
				mark.done = true;
				continue;
			}
			// Culls against a box inflated 4 blocks around the origin, and skips marks with no
			// opacity.
			if (alpha <= 0.0F || !event.getFrustum().isVisible(
				new AABB(origin, origin).inflate(4.0D)
			)) {
				continue;
			}
			var frame = new KendoWazaRenderer.Frame(
				origin,
				direction,
				seconds,
				alpha,
				reach,
				rise
			);
			var renderer = RENDERERS.get(mark.part);
			// Render states are filled here during extraction and grouped by part for submit.
			frames.computeIfAbsent(mark.part, part -> new ArrayList<>()).add(
				renderer.fillRenderState(
					mark.object,
					frame,
					renderer.createRenderState(mark.object, frame),
					0.0F
				)
			);
		}
		frames.forEach(
			(part, states) -> event.getRenderState().setRenderData(
				FRAMES.get(part),
				List.copyOf(states)
			)
		);
	}

	private static Vec3 bodyFacing(
		LivingEntity living,
		float partialTick
	) {
		// Horizontal facing from the interpolated body yaw.
		float yaw = Mth.rotLerp(
			partialTick,
			living.yBodyRotO,
			living.yBodyRot
		) * ((float) Math.PI / 180.0F);
		// Yaw 0 gives (0, 0, 1) and yaw 90 degrees gives (-1, 0, 0).
		return new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		// Parts are drawn in enum order; parts with no list this frame are skipped.
		for (var part : KendoWazaRenderer.Part.values()) {
			List<GeoRenderState> frames = event.getLevelRenderState()
				.getRenderData(FRAMES.get(part));
			if (frames == null) {
				continue;
			}
			for (var frame : frames) {
				RENDERERS.get(part).performRenderPass(
					frame,
					event.getPoseStack(),
					event.getSubmitNodeCollector(),
					event.getLevelRenderState().cameraRenderState
				);
			}
		}
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		// Comparing by identity means a new ClientLevel instance clears all marks even for the
		// same world.
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	private static void clear() {
		ACTIVE.clear();
		// Leaving activeLevel null lets the next ensureLevel adopt whichever level is current.
		activeLevel = null;
		clicksUntil = Double.NEGATIVE_INFINITY;
		keysUntil = Double.NEGATIVE_INFINITY;
	}

	/**
	 * One running effect: the final fields are fixed at creation, while accept and extract update
	 * the rest.
	 */
	static final class Mark {
		final KendoWazaRenderer.Part part;
		final int casterId;
		final Vec3 origin;
		final Vec3 direction;
		final double startTick;
		KendoWazaObject object;
		/**
		 * Infinite for every mark except an aura, whose end is set by accept, endAura or extract.
		 */
		double untilTick = Double.POSITIVE_INFINITY;
		int loop;
		/**
		 * -1 until a drain payload sets the target.
		 */
		int targetId = -1;
		Vec3 wound;
		KendoWazaRenderer.Frame held;
		boolean done;

		Mark(
			KendoWazaRenderer.Part part,
			int casterId,
			Vec3 origin,
			Vec3 direction,
			double startTick
		) {
			this.part = part;
			this.casterId = casterId;
			this.origin = origin;
			this.direction = direction;
			this.startTick = startTick;
			this.object = new KendoWazaObject(part);
		}

		/**
		 * An aura lasts until 6 ticks after untilTick; any other part lasts its length in ticks,
		 * e.g. 0.5 s gives startTick + 10.
		 */
		double lastTick() {
			return part == KendoWazaRenderer.Part.AURA
				? untilTick + 0.3F * 20.0D
				: startTick + part.seconds * 20.0D;
		}
	}
}
