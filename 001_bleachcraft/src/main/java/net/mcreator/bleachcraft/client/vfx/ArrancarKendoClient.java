/*
 * Keeps the client-side state for Arrancar Kendo effects and draws it. Network payloads passed to
 * accept add to or change four static stores: timed animation tracks (marks), one planted item
 * copy per caster, ghost blades, and light-mode windows. All times are in game ticks plus the
 * partial tick. Each client tick drops expired entries. Each frame, extract builds Geo render
 * states per part and item states for plants into the level render state, and submit draws them.
 * All state belongs to one client level and is cleared on a level change, on logout or after a
 * resource reload. register must run once to wire the listeners.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.network.ArrancarKendoPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of the Arrancar Kendo effects: animated object tracks, planted
 * swords, ghost blades and the blade light mode, all kept as short-lived
 * render tracks fed by {@link ArrancarKendoPayload}.
 */
public final class ArrancarKendoClient {

	/**
	 * Cap on stored marks; add drops the oldest when the list is full, so a 97th mark evicts the
	 * first.
	 */
	private static final int MAX_ACTIVE = 96;
	// Height above the caster's feet where anchored objects start.
	static final double TETHER_FROM_Y = 1.0625;
	// Model length of an anchored object in blocks; its z scale stretches it to the span.
	static final double TETHER_LENGTH = 1.0;
	// Longest hold in seconds a packet may request.
	private static final float MAX_HOLD = 60;
	// Scale of a planted sword.
	static final float PLANT_SCALE = 1f;
	static final float PLANT_TIP_PX = 31f;
	static final float PLANT_SINK_PX = 5f;
	// Fade time in seconds of the light mode.
	static final float MODE_FADE = 0.3f;
	// Colour and glow strength of the light mode on the held blade.
	static final int FILO_RGB = 0xFF5A6E;
	/**
	 * bladeLight multiplies modeAlpha by this, so a fully faded-in light mode gives round(0.85 *
	 * 255) = 217 in the glow byte.
	 */
	static final float FILO_GLOW = 0.85f;
	// Blade colour range of the Dia de la Luna charge, from low to full charge.
	static final int DIA_RGB_LOW = 0xF4EEDF;
	static final int DIA_RGB_HIGH = 0xFFFFFF;
	// Ticks the held blade line is kept wanted past a mark's start.
	static final double BLADE_WANT_TICKS = 10.0;

	/**
	 * One renderer per part, built in the static block and looked up by part in both extract and
	 * submit.
	 */
	private static final Map<ArrancarKendoPart, ArrancarKendoRenderer> RENDERERS =
			new EnumMap<>(ArrancarKendoPart.class);
	/**
	 * Per-part context keys: extract stores each part's frame list under its key and submit reads
	 * it back.
	 */
	private static final Map<ArrancarKendoPart, ContextKey<List<GeoRenderState>>> FRAMES =
			new EnumMap<>(ArrancarKendoPart.class);
	/**
	 * Key for the planted item frames; extract resets it to null before refilling it.
	 */
	private static final ContextKey<List<PlantFrame>> PLANT_FRAMES = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_kendo_planted_frames")
	);
	/**
	 * Marks kept in insertion order, oldest first, which is what lets add evict the oldest.
	 */
	private static final List<Mark> ACTIVE = new ArrayList<>();
	/**
	 * At most one plant per caster id; a new plant replaces the previous one.
	 */
	private static final Map<Integer, Plant> PLANTS = new HashMap<>();
	private static final List<Ghost> GHOSTS = new ArrayList<>();
	/**
	 * Light mode per caster as {start tick, end tick}; a stop payload can lower the end.
	 */
	private static final Map<Integer, double[]> MODES = new HashMap<>();
	/**
	 * Level the stored state belongs to; extract draws nothing for any other level.
	 */
	private static ClientLevel activeLevel;
	/**
	 * Set on the first register call so repeated calls add no duplicate listeners.
	 */
	private static boolean registered;

	static {
		// Every part gets its renderer and its frame key up front, so later lookups by part never
		// return null.
		for (ArrancarKendoPart part : ArrancarKendoPart.values()) {
			RENDERERS.put(part, new ArrancarKendoRenderer(part));
			FRAMES.put(part, new ContextKey<>(
					Identifier.fromNamespaceAndPath("bleachcraft", part.animation + "_frames")));
		}
	}

	private ArrancarKendoClient() {
	}

	public static void register(IEventBus modBus) {
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(ArrancarKendoClient::reload);
		NeoForge.EVENT_BUS.addListener(ArrancarKendoClient::tick);
		NeoForge.EVENT_BUS.addListener(ArrancarKendoClient::extract);
		NeoForge.EVENT_BUS.addListener(ArrancarKendoClient::submit);
		// Logging out drops all tracks, plants, ghosts and modes.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
		ArrancarKendoGhosts.register();
	}

	/**
	 * Which entity, if any, a mark's origin tracks each frame.
	 */
	enum Follow { NONE, CASTER, TARGET }

	/**
	 * Applies one payload by its kind. Seconds from the payload are turned into ticks at 20 per
	 * tick-second, counted from the current interpolated game time. A null payload, no level or an
	 * unknown kind changes nothing.
	 */
	public static void accept(ArrancarKendoPayload payload) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || payload == null) {
			return;
		}
		// A payload for a new level wipes the old level's state before anything is added.
		ensureLevel(level);
		double now = level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		int caster = payload.casterId();
		switch (payload.kind()) {
			case 0 -> {
				// Track. Flag bits: 1 mirror x, 2 follow caster, 4 follow target,
				// 8 face camera, 16 use anchor.
				ArrancarKendoPart part = ArrancarKendoPart.byOrdinal(payload.part());
				int flags = payload.flags();
				// The target bit wins when both follow bits are set, e.g. flags 6 gives TARGET.
				Follow follow = (flags & 4) != 0 ? Follow.TARGET
						: (flags & 2) != 0 ? Follow.CASTER
						: Follow.NONE;
				// A delay of 0.5 seconds starts the mark 10 ticks after now.
				double start = now + payload.delay() * 20.0;
				// A hold of zero or less means the 60 second maximum; a hold of 90 is cut to 60,
				// giving until = start + 1200 ticks.
				float hold = payload.hold() > 0 ? Math.min(payload.hold(), MAX_HOLD) : MAX_HOLD;
				add(new Mark(part, caster, payload.targetId(), follow, payload.origin(),
						payload.yaw(), payload.roll(),
						(flags & 1) != 0, payload.scale(),
						(flags & 8) != 0,
						(flags & 0x10) != 0
								? payload.anchor() : null, start, start + hold * 20.0));
				// Keep the held blade line shown for blade-anchored parts.
				if (part.bladeAnchor() != null) {
					// Covers the delay before the mark starts; once it renders, extract renews the
					// want every frame.
					HeldBladeLine.want(caster, start + BLADE_WANT_TICKS);
				}
			}
			case 1 -> {
				// Release
				for (Mark mark : ACTIVE) {
					if (mark.casterId != caster) {
						continue;
					}
					// A negative part releases every looping mark of the caster; otherwise only
					// marks of that exact part match.
					boolean match = payload.part() < 0
							? mark.part.loop
							: mark.part.ordinal() == payload.part();
					if (!match) {
						continue;
					}
					if (mark.part.loop) {
						// Pull the loop's end to now so it fades out.
						mark.until = Math.min(mark.until, now);
					} else {
						// Non-looping marks stop at once; extract skips done marks and the next
						// tick removes them.
						mark.done = true;
					}
				}
			}
			case 2 -> {
				// Jump the first pending matching mark to the given clip time.
				for (Mark mark : ACTIVE) {
					// Each matching mark that is still running and has not jumped gets the jump,
					// so a mark jumps at most once.
					if (mark.casterId != caster
							|| mark.part.ordinal() != payload.part()
							|| mark.done || mark.jumpAt != null) {
						continue;
					}
					// A jump sent before the mark starts takes effect at its start, e.g. start at
					// now + 10 gives jumpAt = now + 10.
					mark.jumpAt = Math.max(now, mark.start);
					mark.jumpTo = payload.value();
				}
			}
			case 3 -> {
				// Reel anchored marks back in over the given seconds.
				for (Mark mark : ACTIVE) {
					if (mark.casterId == caster && mark.anchor != null
							&& mark.reelAt == null) {
						mark.reelAt = now;
						// The 0.001 tick floor keeps extract's division finite; a value of 0 makes
						// the reel all but instant.
						mark.reelTicks = Math.max(0.001d, payload.value() * 20.0);
					}
				}
			}
			case 4 -> {
				// Plant a copy of the caster's current main-hand item.
				Entity entity = level.getEntity(caster);
				// A non-living or missing caster counts as an empty hand.
				ItemStack held = entity instanceof LivingEntity living
						? living.getMainHandItem().copy() : ItemStack.EMPTY;
				// An empty hand removes the caster's existing plant instead of planting.
				if (held.isEmpty()) {
					PLANTS.remove(caster);
					break;
				}
				// The hold is clamped to 0.05 to 60 seconds, i.e. 1 to 1200 ticks.
				PLANTS.put(caster, new Plant(payload.origin(), payload.yaw(), held,
						now, now + Math.min(Math.max(payload.hold(), 0.05f), MAX_HOLD) * 20.0));
			}
			case 5 ->
					PLANTS.remove(caster);
			case 6 -> {
				double start = now + payload.delay() * 20.0;
				GHOSTS.add(new Ghost(caster, payload.origin(), payload.yaw(), payload.value(),
						start, start + payload.hold() * 20.0));
				// At most 32 ghosts are kept; the oldest goes first.
				if (GHOSTS.size() > 32) {
					GHOSTS.removeFirst();
				}
			}
			case 7 -> {
				// Light mode
				if (payload.hold() <= 0) {
					// A stop only shortens a running mode.
					double[] mode = MODES.get(caster);
					// A stop pulls the end down to now so modeAlpha fades out over MODE_FADE; with
					// no running mode it does nothing.
					if (mode != null) mode[1] = Math.min(mode[1], now);
				} else {
					// A new hold replaces any running mode and fades in again from now.
					MODES.put(caster, new double[] {now, now + payload.hold() * 20.0});
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Packed blade light of the entity: the glow as the top byte, the colour
	 * in the low 24 bits, or 0 when nothing glows.
	 */
	public static long bladeLight(int entityId) {
		// Light mode strength, 0 when the caster has none.
		float filo = modeAlpha(entityId) * FILO_GLOW;
		// Dia de la Luna charge marks light the blade by their clip time.
		float dia = 0f;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null) {
			double now = mc.level.getGameTime()
					+ mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
			for (Mark mark : ACTIVE) {
				if (mark.casterId == entityId && !mark.done
						&& mark.part == ArrancarKendoPart.DIA_DE_LA_LUNA_CHARGE) {
					// The strongest charge mark wins when several run at once.
					dia = Math.max(dia, ArrancarKendoPart.diaSteel(mark.clipAt(now)));
				}
			}
		}
		if (filo <= 0f && dia <= 0f) return 0;
		float glow = Math.max(filo, dia);
		// The stronger source picks the colour.
		int rgb = filo >= dia ? FILO_RGB : mix(DIA_RGB_LOW, DIA_RGB_HIGH, dia);
		// For example a glow of 0.85 becomes 217 (0xD9) in bits 24 to 31, giving 0xD9FF5A6E with
		// the light mode colour below.
		return ((long) (Math.round(Math.min(1f, glow) * 255f) & 0xFF) << 24) | (rgb & 0xFFFFFF);
	}

	// Linear blend of two RGB colours.
	static int mix(int from, int to, float u) {
		// Each channel is blended on its own and rounded; u = 0.5 between 0xF4 and 0xFF gives
		// round(249.5) = 250.
		int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * u);
		int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * u);
		int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * u);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Fade-in and fade-out strength of the entity's light mode, 0 when it has none.
	 */
	public static float modeAlpha(int entityId) {
		double[] mode = MODES.get(entityId);
		Minecraft mc = Minecraft.getInstance();
		if (mode == null || mc.level == null) {
			return 0f;
		}
		double now = mc.level.getGameTime()
				+ mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// in ramps up from the start and out ramps down after the end; 3 ticks after start gives 3
		// / 20 / 0.3 = 0.5, and out stays 1 while now is before the end because negative values
		// clamp to 0.
		float in = smooth((float) ((now - mode[0]) / 20 / MODE_FADE));
		float out = 1f - smooth((float) ((now - mode[1]) / 20 / MODE_FADE));
		return in * out;
	}

	/**
	 * Whether the entity has a planted sword whose hold has not ended.
	 */
	public static boolean estocadaPlanted(int entityId) {
		Plant plant = PLANTS.get(entityId);
		Minecraft mc = Minecraft.getInstance();
		// Uses whole-tick game time, so the plant still counts during the tick equal to until.
		return plant != null && mc.level != null
				&& mc.level.getGameTime() <= plant.until;
	}

	private static void add(Mark mark) {
		// Evicts the oldest mark, whether or not it has finished.
		if (ACTIVE.size() >= MAX_ACTIVE) {
			ACTIVE.removeFirst();
		}
		ACTIVE.add(mark);
	}

	/**
	 * smooth(0.25) = 0.0625 * 2.5 = 0.15625; inputs below 0 give 0 and above 1 give 1.
	 */
	static float smooth(float u) {
		// Smoothstep of u clamped to [0, 1].
		float c = Math.clamp(u, 0f, 1f);
		return c * c * (3f - 2f * c);
	}

	/**
	 * Yaw in degrees to a horizontal unit vector: yaw 0 gives +Z and yaw 90 gives -X.
	 */
	static Vec3 direction(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0, Math.cos(r));
	}

	/**
	 * The listener loads nothing; its apply step only clears all tracks after each resource
	 * reload.
	 */
	private static void reload(AddClientReloadListenersEvent event) {
		event.addListener(
				Identifier.fromNamespaceAndPath("bleachcraft", "arrancar_kendo"),
				new SimplePreparableReloadListener<Boolean>() {
					@Override
					protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) {
						return Boolean.TRUE;
					}

					@Override
					protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
						ArrancarKendoClient.clear();
					}
				}
		);
	}

	/**
	 * With no level everything is cleared; otherwise entries are pruned against whole-tick game
	 * time.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		double now = mc.level.getGameTime();
		ACTIVE.removeIf(mark -> mark.done || mark.expired(now));
		PLANTS.values().removeIf(p -> now > p.until);
		// Keep ghosts through their fade plus one tick of slack.
		GHOSTS.removeIf(g -> now > g.until + 6.4f + 1.0);
		// A light mode is kept until its fade-out is over, MODE_FADE * 20 = 6 ticks past its end.
		MODES.values().removeIf(m -> now > m[1] + MODE_FADE * 20.0);
	}

	/**
	 * Builds this frame's render data from the stored marks and plants.
	 */
	private static void extract(ExtractLevelRenderStateEvent event) {
		for (ContextKey<List<GeoRenderState>> key : FRAMES.values()) {
			// Clearing every key first means submit finds null for any part without frames this
			// frame.
			event.getRenderState().setRenderData(key, null);
		}
		event.getRenderState().setRenderData(PLANT_FRAMES, null);
		// Ghosts and modes are not checked here; only marks and plants produce data in this
		// method.
		if (event.getLevel() != activeLevel || (ACTIVE.isEmpty() && PLANTS.isEmpty())) {
			return;
		}
		ClientLevel level = event.getLevel();
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = level.getGameTime() + partial;
		Map<ArrancarKendoPart, List<GeoRenderState>> frames = new EnumMap<>(ArrancarKendoPart.class);
		for (Mark mark : ACTIVE) {
			if (mark.done || now < mark.start) {
				continue;
			}
			float alpha;
			float clip;
			if (mark.part.loop) {
				// Seconds since start; a loop ends once it passes its hold plus the part's
				// fade-out.
				float local = (float) ((now - mark.start) / 20);
				if (local >= (mark.until - mark.start) / 20 + mark.part.fadeOut) {
					mark.done = true;
					continue;
				}
				// Each new cycle gets a fresh object so the animation restarts; with 2 second
				// cycles, local 5.3 gives loop 2 and clip 1.3.
				int loop = (int) Math.floor(local / mark.part.seconds);
				if (loop != mark.loopIndex) {
					mark.loopIndex = loop;
					mark.object = new ArrancarKendoObject(mark.part);
				}
				clip = local - loop * mark.part.seconds;
				float fadeIn = mark.part.fadeIn > 0f
						? smooth(local / mark.part.fadeIn) : 1f;
				// Stays 1 until now passes until, then falls to 0 over part.fadeOut seconds.
				float fadeOut = 1f - smooth((float) ((now - mark.until) / 20)
						/ Math.max(0.001f, mark.part.fadeOut));
				alpha = fadeIn * fadeOut;
			} else {
				clip = mark.clipAt(now);
				if (clip >= mark.part.seconds) {
					mark.done = true;
					continue;
				}
				alpha = mark.part.fade(clip);
			}
			if (alpha <= 0f || clip < 0f) {
				continue;
			}
			Entity entity = switch (mark.follow) {
				case NONE -> null;
				case CASTER -> level.getEntity(mark.casterId);
				case TARGET -> level.getEntity(mark.targetId);
			};
			// A dead or missing followed entity leaves the origin where it was last seen.
			if (entity != null && entity.isAlive()) {
				mark.origin = entity.getPosition(partial);
			}
			Vec3 origin = mark.origin;
			Vector3f scale = new Vector3f(mark.mirrorX ? -mark.scale : mark.scale, mark.scale, mark.scale);
			Quaternionf turn;
			if (mark.anchor != null) {
				// Anchored marks stretch from the caster to the anchor; a reel
				// slides the start toward the anchor.
				Entity caster = level.getEntity(mark.casterId);
				// The tether starts 1.0625 blocks above the caster's feet, or at the mark origin
				// if the caster is not loaded.
				Vec3 from = caster != null ? caster.getPosition(partial).add(0, TETHER_FROM_Y, 0) : mark.origin;
				if (mark.reelAt != null) {
					// With reelTicks 20, ten ticks into the reel the start sits halfway to the
					// anchor.
					from = from.lerp(mark.anchor, Math.clamp(
							(now - mark.reelAt) / mark.reelTicks, 0, 1));
				}
				Vec3 span = mark.anchor.subtract(from);
				double length = span.length();
				origin = from;
				// A near-zero span falls back to the yaw direction rather than normalising a zero
				// vector.
				turn = KendoSlashRenderer.orientation(length > 1.0E-4 ? span.scale(1 / length)
						: direction(mark.yaw), 0f);
				// The model is one block long, so the z scale is the span length; a 6 block span
				// gives z scale 6.
				scale.z = (float) Math.max(0.001, length / TETHER_LENGTH);
			} else {
				turn = KendoSlashRenderer.orientation(direction(mark.yaw), mark.roll);
			}
			// Blade-anchored parts are skipped for the local player in first
			// person and fitted to the held blade otherwise.
			BladeFit blade = null;
			if (mark.part.bladeAnchor() != null) {
				Entity caster = level.getEntity(mark.casterId);
				Minecraft mc = Minecraft.getInstance();
				if (caster != null && caster == mc.getCameraEntity()
						&& mc.options.getCameraType().isFirstPerson()) {
					continue;
				}
				// Renewed every rendered frame, so the held blade line stays wanted 10 ticks past
				// the last frame.
				HeldBladeLine.want(mark.casterId, now + BLADE_WANT_TICKS);
				if (caster != null) {
					// The fit is kept on the mark and reused across frames.
					if (mark.fit == null) {
						mark.fit = new BladeFit();
					}
					blade = mark.fit.at(HeldBladeLine.body(caster, partial),
							HeldBladeLine.measured(caster, partial), now);
				}
			}
			// Cull against the box spanning origin and anchor.
			if (!event.getFrustum().isVisible(new AABB(origin, mark.anchor != null ? mark.anchor : origin)
					.inflate(8))) {
				continue;
			}
			ArrancarKendoRenderer.Frame frame = new ArrancarKendoRenderer.Frame(
					origin, turn, scale, mark.faceCamera, clip, alpha, blade);
			ArrancarKendoRenderer renderer = RENDERERS.get(mark.part);
			// Frames are grouped by part so submit can draw each part's list with its own
			// renderer.
			frames.computeIfAbsent(mark.part, p -> new ArrayList<>()).add(
					renderer.fillRenderState(mark.object, frame,
							renderer.createRenderState(mark.object, frame), 0f));
		}
		frames.forEach((part, list) ->
				event.getRenderState().setRenderData(FRAMES.get(part), List.copyOf(list)));
		if (!PLANTS.isEmpty()) {
			List<PlantFrame> plants = new ArrayList<>();
			ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
			for (Map.Entry<Integer, Plant> e : PLANTS.entrySet()) {
				Plant p = e.getValue();
				// Plants outside their time window or the view are skipped.
				if (now < p.start || now > p.until
						|| !event.getFrustum().isVisible(new AABB(p.origin, p.origin).inflate(3))) {
					continue;
				}
				ItemStackRenderState state = new ItemStackRenderState();
				resolver.updateForNonLiving(state, p.stack, ItemDisplayContext.NONE, level.getEntity(e.getKey()));
				// Items that resolve to no model are not drawn.
				if (!state.isEmpty()) {
					plants.add(new PlantFrame(p.origin, p.yaw, state));
				}
			}
			if (!plants.isEmpty()) {
				event.getRenderState().setRenderData(PLANT_FRAMES, List.copyOf(plants));
			}
		}
	}

	/**
	 * Draws the frames extract stored: each part's Geo states, then the planted items.
	 */
	private static void submit(SubmitCustomGeometryEvent event) {
		LevelRenderState levelState = event.getLevelRenderState();
		for (ArrancarKendoPart part : ArrancarKendoPart.values()) {
			List<GeoRenderState> frames = levelState.getRenderData(FRAMES.get(part));
			if (frames == null) {
				continue;
			}
			for (GeoRenderState state : frames) {
				RENDERERS.get(part).performRenderPass(state, event.getPoseStack(),
						event.getSubmitNodeCollector(), levelState.cameraRenderState);
			}
		}
		List<PlantFrame> plants = levelState.getRenderData(PLANT_FRAMES);
		// Plants need the camera position, since they are drawn relative to it.
		if (plants == null || levelState.cameraRenderState == null) {
			return;
		}
		Vec3 camera = levelState.cameraRenderState.pos;
		PoseStack stack = event.getPoseStack();
		for (PlantFrame p : plants) {
			stack.pushPose();
			// Lift the item above the plant origin and turn it blade-down.
			stack.translate(p.origin.x - camera.x, p.origin.y - camera.y + 1.625,
					p.origin.z - camera.z);
			stack.mulPose(Axis.YP.rotationDegrees(-p.yaw));
			stack.mulPose(Axis.ZP.rotationDegrees(180f));
			stack.scale(PLANT_SCALE, PLANT_SCALE, PLANT_SCALE);
			// 0x00F000F0 is full block and sky light, so the planted item is drawn at full
			// brightness.
			p.item.submit(stack, event.getSubmitNodeCollector(), 0x00F000F0,
					OverlayTexture.NO_OVERLAY, 0);
			stack.popPose();
		}
	}

	/** The entity's drawn blade: main hand, the drawn client weapon slot, or the server's drawn-weapon record. */
	static ItemStack drawnSword(Entity entity) {
		if (entity instanceof LivingEntity living) {
			ItemStack held = living.getMainHandItem();
			if (held.isEmpty() && WeaponSlotClientState.isDrawn(entity.getId())) {
				held = WeaponSlotClientState.getWeapon(entity.getId());
			}
			if (held.isEmpty()) {
				held = WeaponDrawStateManager.getDrawnWeapon(entity.getUUID());
			}
			// Callers get a copy, so changes to it do not reach the held or stored stack.
			return held.copy();
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Returns the live list itself, not a copy.
	 */
	static List<Ghost> ghosts() {
		return GHOSTS;
	}

	/**
	 * Adopts the given level, wiping state first when it differs from the current one.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	/**
	 * Also resets activeLevel, so the next accept or tick adopts whatever level is current.
	 */
	private static void clear() {
		ACTIVE.clear();
		PLANTS.clear();
		GHOSTS.clear();
		MODES.clear();
		HeldBladeLine.clear();
		activeLevel = null;
	}

	/** Debug line listing the live tracks. */
	public static String debugSummary() {
		// Finished marks still waiting for removal are left out of the list.
		StringBuilder marks = new StringBuilder();
		for (Mark m : ACTIVE) {
			if (!m.done) {
				marks.append(marks.isEmpty() ? "" : ",").append(m.part);
			}
		}
		return "marks [" + marks + "] plants " + PLANTS.size()
				+ " ghosts " + GHOSTS.size()
				+ " modes " + MODES.size()
				+ (GHOSTS.isEmpty() ? "" : " | " + ArrancarKendoGhosts.debug())
				+ (ArrancarKendoRenderer.lastCarry.isEmpty()
						? "" : " | " + ArrancarKendoRenderer.lastCarry);
	}

	/**
	 * Mutable state of one track; accept changes its timing fields and extract updates its origin,
	 * loop object, fit and done flag.
	 */
	static final class Mark {
		final ArrancarKendoPart part;
		final int casterId;
		final int targetId;
		final Follow follow;
		Vec3 origin;
		final float yaw;
		final float roll;
		final float scale;
		final boolean mirrorX;
		final boolean faceCamera;
		final Vec3 anchor;
		final double start;
		/**
		 * Not final because a release can pull it down to now.
		 */
		double until;
		/**
		 * Null means no jump; otherwise the clip switches to jumpTo at this tick.
		 */
		Double jumpAt;
		float jumpTo;
		/**
		 * Null means no reel; otherwise the tether start slides toward the anchor from this tick.
		 */
		Double reelAt;
		double reelTicks;
		/**
		 * Starts at 0, so the object made in the constructor serves the first loop.
		 */
		int loopIndex;
		ArrancarKendoObject object;
		BladeFit fit;
		boolean done;

		Mark(ArrancarKendoPart part, int casterId, int targetId, Follow follow, Vec3 origin, float yaw,
				float roll, boolean mirrorX, float scale, boolean faceCamera, Vec3 anchor,
				double start, double until) {
			this.part = part;
			this.casterId = casterId;
			this.targetId = targetId;
			this.follow = follow;
			this.origin = origin;
			this.yaw = yaw;
			this.roll = roll;
			this.mirrorX = mirrorX;
			this.scale = scale;
			this.faceCamera = faceCamera;
			this.anchor = anchor;
			this.start = start;
			this.until = until;
			this.object = new ArrancarKendoObject(part);
		}

		/**
		 * Returns NaN before the start. After a jump the clip runs on in real time from jumpTo,
		 * e.g. jumpTo 1.5 gives 2.0 ten ticks after jumpAt.
		 */
		float clipAt(double now) {
			float local = (float) ((now - start) / 20);
			if (local < 0f) {
				return Float.NaN;
			}
			return jumpAt != null && now >= jumpAt
					? jumpTo + (float) ((now - jumpAt) / 20)
					: part.clipTime(local);
		}

		/**
		 * Loops live through their hold plus fade-out; other parts get three times their length
		 * plus 6 seconds; one more second is added as slack. A 2 second part expires more than 260
		 * ticks after its start.
		 */
		boolean expired(double now) {
			double life = part.loop
					? (until - start) / 20 + part.fadeOut
					: part.seconds * 3f + 6f;
			return now - start > (life + 1) * 20;
		}
	}

	/**
	 * A planted item copy with its place, facing and tick window.
	 */
	record Plant(Vec3 origin, float yaw, ItemStack stack, double start, double until) {
	}

	record PlantFrame(Vec3 origin, float yaw, ItemStackRenderState item) {
	}

	/**
	 * Ghost blade left by the caster, timed by its clip and its start and end ticks.
	 */
	record Ghost(int casterId, Vec3 origin, float yaw, float clip, double start, double until) {
	}
}
