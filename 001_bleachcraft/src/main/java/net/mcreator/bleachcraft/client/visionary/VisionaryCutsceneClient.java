package net.mcreator.bleachcraft.client.visionary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.visionary.VisionaryTimelines;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side driver of the Visionary cutscene: it loads the timeline data, owns the camera during
 * a run, blocks player input and draws the overlays. All state is static, so only one run exists
 * at a time.
 */
public final class VisionaryCutsceneClient {
	private VisionaryCutsceneClient() {
	}

	/** The cutscene data (camera spline, flashes, washes, shake, letterbox curve) lives here. */
	public static final String RESOURCE = "/assets/bleachcraft/cutscenes/visionary_limitless.json";

	/** Id of the cutscene's own GUI layer; every other layer is hidden while the camera runs. */
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "visionary_cutscene");

	/** Ticks before the start at which the camera already counts as active. */
	private static final double EARLY_TICKS = 5.0;

	/** Colour of the flash overlay. */
	private static final int FLASH_RGB = 0xFFFAF4;

	/** 256² vignette texture for the colour rims. */
	private static final Identifier RIM_VIGNETTE = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/gui/cutscene/visionary_rim.png");
	private static final int RIM_SIZE = 256;

	/**
	 * Volatile, so the unsynchronised fast path in data() sees a fully parsed object once another
	 * thread publishes it.
	 */
	private static volatile Data data;
	/**
	 * Written only inside the synchronized block. Once set, data() returns null for the rest of
	 * the client session and never retries the load.
	 */
	private static boolean loadFailed;

	/** Data is loaded ONCE per client: a bad file only disables the cutscene camera. */
	static Data data() {
		// Double-checked load: the fast path skips the lock once the data is loaded or loading has
		// failed.
		Data d = data;
		if (d != null || loadFailed)
			return d;
		synchronized (VisionaryCutsceneClient.class) {
			if (data != null || loadFailed)
				return data;
			try (InputStream in = VisionaryCutsceneClient.class.getResourceAsStream(RESOURCE)) {
				if (in == null)
					throw new IllegalStateException("missing " + RESOURCE);
				// Any parse error lands in the catch below, including a missing array, a short
				// vector or a non-object root, and leaves data null.
				data = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
			} catch (Exception failure) {
				loadFailed = true;
				BleachcraftMod.LOGGER.warn("Visionary cutscene data unavailable; the cutscene camera is off: {}", failure.toString());
			}
			return data;
		}
	}

	/**
	 * Needs at least three numeric entries. Extra entries are ignored and fewer throw, which fails
	 * the whole load.
	 */
	private static double[] vec(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() };
	}

	/**
	 * Missing, JSON null, array or object values all give the fallback. A non-numeric string still
	 * throws.
	 */
	private static double num(JsonObject o, String key, double fallback) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? fallback : e.getAsDouble();
	}

	static Data parse(JsonObject root) {
		Data d = new Data();
		// The default of 226 ticks matches Data.length. Both feed handBackStart(), which gives 226
		// - 14 = 212.
		d.length = (int) num(root, "length_ticks", 226);
		if (root.has("letterbox")) {
			JsonObject lb = root.getAsJsonObject("letterbox");
			d.lbShare = num(lb, "share", d.lbShare);
			// "in" and "out" are [start, end] pairs in seconds, not ticks, because letterboxAt is
			// called with tick / 20.
			if (lb.has("in")) {
				JsonArray in = lb.getAsJsonArray("in");
				d.lbIn0 = in.get(0).getAsDouble();
				d.lbIn1 = in.get(1).getAsDouble();
			}
			if (lb.has("out")) {
				JsonArray out = lb.getAsJsonArray("out");
				d.lbOut0 = out.get(0).getAsDouble();
				d.lbOut1 = out.get(1).getAsDouble();
			}
		}
		if (root.has("hand_back"))
			d.handBack = (int) num(root.getAsJsonObject("hand_back"), "ease", 14);

		// "camera" is required. Keys inside each move must be sorted by ascending tick, because
		// hermite and Move.first/last assume that order.
		for (JsonElement me : root.getAsJsonArray("camera")) {
			JsonObject m = me.getAsJsonObject();
			List<Key> keys = new ArrayList<>();
			for (JsonElement ke : m.getAsJsonArray("keys")) {
				JsonObject k = ke.getAsJsonObject();
				keys.add(new Key(num(k, "tick", 0),
						vec(k.get("eye")), vec(k.get("at")), num(k, "fov", 70)));
			}
			// A move with no keys is dropped. A kept move must still have an "id" string, or the
			// load fails.
			if (!keys.isEmpty())
				d.moves.add(new Move(m.get("id").getAsString(), keys.toArray(Key[]::new)));
		}
		// cutCamera indexes moves.get(0) and needs at least one move.
		if (d.moves.isEmpty())
			throw new IllegalStateException("no camera moves");

		if (root.has("flashes"))
			for (JsonElement fe : root.getAsJsonArray("flashes")) {
				JsonObject f = fe.getAsJsonObject();
				d.flashes.add(new Flash(num(f, "tick", 0), num(f, "peak", 0.5), num(f, "hold", 0.0), num(f, "fade", 6.0)));
			}
		if (root.has("washes"))
			for (JsonElement we : root.getAsJsonArray("washes")) {
				JsonObject w = we.getAsJsonObject();
				d.washes.add(new Wash(num(w, "from", 0), num(w, "to", 0),
						(int) num(w, "color", 0), num(w, "alpha", 0), w.has("rim") ? (int) num(w, "rim", 0) : -1));
			}
		if (root.has("shake"))
			for (JsonElement se : root.getAsJsonArray("shake")) {
				JsonObject s = se.getAsJsonObject();
				JsonElement i = s.get("intensity"); // scalar OR [start,end] ramp
				boolean ramp = i != null && i.isJsonArray();
				// A scalar gives a flat window with i0 == i1. An array is read as [start, end] and
				// forces the non-decaying envelope in shakeAt.
				double i0 = ramp ? i.getAsJsonArray().get(0).getAsDouble() : num(s, "intensity", 0);
				double i1 = ramp ? i.getAsJsonArray().get(1).getAsDouble() : i0;
				d.shakes.add(new Shake(num(s, "from", 0), num(s, "to", 0), i0, i1, ramp));
			}
		if (root.has("events"))
			for (JsonElement ee : root.getAsJsonArray("events")) {
				JsonObject e = ee.getAsJsonObject();
				// Only "shake" events are used and other types are skipped. The duration is
				// floored at 1 tick, so the division in shakeAt never uses zero.
				if (e.has("type") && "shake".equals(e.get("type").getAsString()))
					d.shakeEvents.add(new ShakeEvent(num(e, "tick", 0), Math.max(1, num(e, "ticks", 1)), num(e, "intensity", 0)));
			}
		return d;
	}

	// ============================ curve math ============================

	/** Hermite smoothstep, clamped to [0,1]. */
	static double smooth(double u) {
		// Example: smooth(0.5) = 0.25 * 2 = 0.5, and smooth(0.25) = 0.0625 * 2.5 = 0.15625.
		double x = Math.max(0, Math.min(1, u));
		return x * x * (3 - 2 * x);
	}

	/** Cubic Hermite spline through the key channel (0 = eye xyz, 1 = at xyz, 2 = fov). */
	private static double[] hermite(Key[] keys, double t, int which) {
		int n = keys.length;
		if (n == 1)
			return get(keys[0], which).clone();
		int i = 0;
		// Finds the segment [i, i+1] that contains t. Ticks before the first key use segment 0 and
		// ticks past the last key use the final segment, with u clamped so the value holds at the
		// end key.
		while (i < n - 2 && t >= keys[i + 1].tick)
			i++;
		Key a = keys[i];
		Key b = keys[i + 1];
		double h = b.tick - a.tick;
		// Keys that share a tick (h <= 0) snap to the later key instead of dividing by zero.
		double u = h <= 0 ? 1 : Math.max(0, Math.min(1, (t - a.tick) / h));
		// The tangents are in units per tick, so the Hermite basis scales them by h, the segment
		// length in ticks.
		double[] ma = tangent(keys, i, which);
		double[] mb = tangent(keys, i + 1, which);
		double[] pa = get(a, which);
		double[] pb = get(b, which);
		double h00 = 2 * u * u * u - 3 * u * u + 1;
		double h10 = u * u * u - 2 * u * u + u;
		double h01 = -2 * u * u * u + 3 * u * u;
		double h11 = u * u * u - u * u;
		double[] out = new double[pa.length];
		for (int k = 0; k < out.length; k++)
			out[k] = h00 * pa[k] + h10 * h * ma[k] + h01 * pb[k] + h11 * h * mb[k];
		return out;
	}

	/**
	 * Central difference over the neighbouring keys, one-sided at the ends. Example: with ticks 0,
	 * 10, 20 and eye x at 0, 5, 20, the tangent at the middle key is (20 - 0) / 20 = 1 per tick.
	 */
	private static double[] tangent(Key[] keys, int j, int which) {
		int n = keys.length;
		Key p = keys[Math.max(0, j - 1)];
		Key q = keys[Math.min(n - 1, j + 1)];
		double[] gp = get(p, which);
		double[] gq = get(q, which);
		double dt = q.tick - p.tick;
		double[] out = new double[gp.length];
		for (int k = 0; k < out.length; k++)
			out[k] = dt == 0 ? 0 : (gq[k] - gp[k]) / dt;
		return out;
	}

	private static double[] get(Key key, int which) {
		// fov is wrapped in a one-element array so all three channels share the same spline code.
		return which == 0 ? key.eye : which == 1 ? key.at : new double[] { key.fov };
	}

	/** {eyeX,eyeY,eyeZ, atX,atY,atZ, fov} of the spline at this cutscene tick. */
	static double[] cutCamera(Data d, double tick) {
		Move m = null;
		for (Move x : d.moves) {
			// Each move covers the half-open range [first, last). The final tick of a move
			// therefore falls to the next move, or to the fallback below.
			if (tick >= x.first() && tick < x.last()) {
				m = x;
				break;
			}
		}
		if (m == null)
			m = tick < d.moves.get(0).first() ? d.moves.get(0) : d.moves.get(d.moves.size() - 1);
		double tt = Math.max(m.first(), Math.min(m.last(), tick));
		double[] eye = hermite(m.keys, tt, 0);
		double[] at = hermite(m.keys, tt, 1);
		double[] fov = hermite(m.keys, tt, 2);
		return new double[] { eye[0], eye[1], eye[2], at[0], at[1], at[2], fov[0] };
	}

	/** Flash overlay alpha at the cutscene tick. */
	static double flashAt(Data d, double tick) {
		double a = 0;
		for (Flash f : d.flashes) {
			// Each flash eases in over the 3 ticks before its tick, holds at full strength, then
			// eases out over fade ticks. Overlapping flashes take the maximum, not the sum.
			double rise = 3;
			double age = tick - f.tick();
			double k = 0;
			if (age >= -rise && age < 0)
				k = smooth((age + rise) / rise);
			else if (age >= 0 && age < f.hold())
				k = 1;
			else if (age >= f.hold() && age < f.hold() + f.fade())
				k = 1 - smooth((age - f.hold()) / f.fade());
			// Example: with peak 0.5, hold 0 and fade 6, the alpha three ticks after the flash
			// tick is 0.5 * (1 - smooth(0.5)) = 0.25.
			a = Math.max(a, k * f.peak());
		}
		return a;
	}

	/** Letterbox share of the screen height at the given cutscene seconds. */
	static double letterboxAt(Data d, double seconds) {
		// The ease-in is tested first, so if lbIn1 > lbOut0 the ease-in wins over the ease-out.
		// Past lbOut1 the smoothstep clamps the share to 0.
		if (seconds < d.lbIn1)
			return d.lbShare * smooth((seconds - d.lbIn0) / Math.max(1e-6, d.lbIn1 - d.lbIn0));
		if (seconds >= d.lbOut0)
			return d.lbShare * (1 - smooth((seconds - d.lbOut0) / Math.max(1e-6, d.lbOut1 - d.lbOut0)));
		return d.lbShare;
	}

	/** Camera shake angle (degrees) at the cutscene tick: short plain windows decay, event bursts fall off fast. */
	static double shakeAt(Data d, double tick) {
		double a = 0;
		for (Shake s : d.shakes) {
			if (tick < s.from() || tick >= s.to())
				continue;
			// u is the window progress in [0, 1). The 1e-6 floor guards against empty windows,
			// which the range check above already skips.
			double u = (tick - s.from()) / Math.max(1e-6, s.to() - s.from());
			double i = s.i0() + (s.i1() - s.i0()) * u; // ramping windows interpolate i0 -> i1
			// The envelope rises over the first 2 ticks. Plain windows of 20 ticks or less then
			// fade linearly to zero, while ramps and longer windows keep full strength.
			double env = Math.min(1, (tick - s.from()) / 2.0) * (s.ramp() || s.to() - s.from() > 20 ? 1 : 1 - u);
			// Example: a plain 10-tick window of intensity 4 at 5 ticks in gives u = 0.5 and env =
			// 1 * 0.5, so the angle is 4 * 0.9 * 0.5 = 1.8 degrees.
			a = Math.max(a, i * 0.9 * env);
		}
		for (ShakeEvent e : d.shakeEvents) {
			double age = tick - e.tick();
			if (age >= 0 && age < e.ticks())
				a = Math.max(a, e.intensity() * 0.7 * Math.pow(1 - age / e.ticks(), 2));
		}
		return a;
	}

	// ============================ the running cutscene ============================

	private static final class Run {
		/**
		 * For a watched run this holds the watched entity's id, not the local player's.
		 */
		final int casterId;
		final net.minecraft.world.phys.Vec3 anchor;
		final float yaw;
		final long startTick;
		final float lookYaw, lookPitch;
		final CameraType saved;
		final net.minecraft.client.multiplayer.ClientLevel level;
		/**
		 * Wall-clock start time for the backstop in tick(), which still fires when game time stops
		 * advancing.
		 */
		final long startedMs = System.currentTimeMillis();
		/**
		 * Vertical offset of the impact point relative to the anchor, clamped to ±512 by the
		 * callers.
		 */
		final double drop;
		final net.minecraft.world.phys.Vec3 shift;
		/** True when the viewer WATCHES someone else's cutscene. */
		final boolean watched;
		/** Cutscene tick where the hand-back eases begin / end. */
		final int handStart, end;

		Run(int casterId, net.minecraft.world.phys.Vec3 anchor, float yaw, long startTick,
				float lookYaw, float lookPitch, CameraType saved,
				net.minecraft.client.multiplayer.ClientLevel level, double drop, net.minecraft.world.phys.Vec3 shift,
				boolean watched, int handStart, int end) {
			this.casterId = casterId;
			this.anchor = anchor;
			this.yaw = yaw;
			this.startTick = startTick;
			this.lookYaw = lookYaw;
			this.lookPitch = lookPitch;
			this.saved = saved;
			this.level = level;
			this.drop = drop;
			this.shift = shift == null ? net.minecraft.world.phys.Vec3.ZERO : shift;
			this.watched = watched;
			this.handStart = handStart;
			this.end = end;
		}

		/** World position of a cutscene-frame point; points at z <= -30 also get the impact shift,
		 *  with the vertical drop fading out towards y = 560. */
		net.minecraft.world.phys.Vec3 world(double x, double y, double z) {
			net.minecraft.world.phys.Vec3 world = VisionaryTimelines.toWorld(anchor, yaw, new net.minecraft.world.phys.Vec3(x, y, z));
			// Only the far part of the scene (frame z <= -30) moves with the impact. The reference
			// check against ZERO skips the work when no shift was given.
			if ((drop != 0 || shift != net.minecraft.world.phys.Vec3.ZERO) && z <= -30) {
				// The drop fades linearly with frame height. At y = 0 the full drop applies, at y
				// = 280 half, and from y = 560 upward none.
				world = world.add(shift.x, drop * Math.clamp(1 - y / 560, 0, 1), shift.z);
			}
			return world;
		}
	}

	public static void register(IEventBus modBus) {
		// Guards against adding every listener twice if register is called again.
		if (registered)
			return;
		registered = true;
		if (modBus != null)
			modBus.addListener(VisionaryCutsceneClient::registerLayer);
		NeoForge.EVENT_BUS.addListener(VisionaryCutsceneClient::tick);
		NeoForge.EVENT_BUS.addListener(VisionaryCutsceneClient::fov);
		NeoForge.EVENT_BUS.addListener(VisionaryCutsceneClient::hideHud);
		// New world / server → no half-run state survives.
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> {
			stop();
			// The space pass is cleared together with the run, so no half-run state survives into
			// a new world or server.
			VisionarySpacePass.clear();
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VisionaryCutsceneClient::freezeMovement);
		// Use/attack keys do nothing while the cutscene camera runs.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VisionaryCutsceneClient::freezeInteraction);
		// The mouse wheel does nothing while the cutscene camera runs.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VisionaryCutsceneClient::freezeScroll);
		NeoForge.EVENT_BUS.addListener(VisionaryCutsceneClient::hideViewer);
		VisionarySpacePass.register();
	}

	/** Starts the cutscene for the local caster, with the impact at the anchor. */
	public static void start(int casterId, net.minecraft.world.phys.Vec3 anchorFeet, float yaw, long startTick) {
		start(casterId, anchorFeet, yaw, startTick, anchorFeet);
	}

	/** Starts the cutscene for the local caster with an explicit impact centre for the shift. */
	public static void start(int casterId, net.minecraft.world.phys.Vec3 anchorFeet, float yaw, long startTick,
			net.minecraft.world.phys.Vec3 impact) {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.player == null || mc.level == null || anchorFeet == null)
			return;
		Data d = data();
		if (mc.player.getId() != casterId || d == null)
			return; // only ever run the cutscene in the caster's OWN view
		// A run already in progress keeps the camera type it saved.
		CameraType saved = run != null ? run.saved : mc.options.getCameraType();
		run = new Run(casterId, anchorFeet, yaw, startTick, mc.player.getYRot(), mc.player.getXRot(),
				saved, mc.level,
				impact == null ? 0.0 : Math.clamp(impact.y - anchorFeet.y, -512.0, 512.0),
				VisionaryTimelines.cutsceneImpactShift(anchorFeet, yaw, impact),
				false, d.handBackStart(), d.length);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** Watch entry: lets the local player view another entity's cutscene.
	 *  @param handBackTick cutscene tick at which the hand-back starts; 0 or less uses the data's own. */
	public static void watch(int npcId, net.minecraft.world.phys.Vec3 anchorFeet, float yaw, long startTick,
			net.minecraft.world.phys.Vec3 impact, int handBackTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.player == null || mc.level == null || anchorFeet == null)
			return;
		if (mc.player.getId() == npcId)
			return; // the local caster goes through start instead
		Data d = data();
		// A watch never replaces a running cutscene of this class or takes the camera from any
		// other cutscene client.
		if (d == null || run != null || anotherCutscene())
			return; // two cutscenes must not fight over one camera
		if (!(mc.level.getEntity(npcId) instanceof LivingEntity npc) || !npc.isAlive())
			return;
		// The hand-back never starts later than the data's own hand-back start.
		int handStart = handBackTick > 0 ? Math.min(handBackTick, d.handBackStart()) : d.handBackStart();
		// Example: with handBackTick 150 and the data's start at 212, handStart is 150 and the run
		// ends at 150 + 14 = 164.
		int end = handStart + d.handBack;
		// A late watch request for a cutscene already past its end is ignored, instead of flashing
		// one frame.
		if (mc.level.getGameTime() - startTick >= end)
			return; // the cutscene is already over
		run = new Run(npcId, anchorFeet, yaw, startTick, mc.player.getYRot(), mc.player.getXRot(),
				mc.options.getCameraType(), mc.level,
				impact == null ? 0.0 : Math.clamp(impact.y - anchorFeet.y, -512.0, 512.0),
				VisionaryTimelines.cutsceneImpactShift(anchorFeet, yaw, impact), true, handStart, end);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** True while another client cutscene owns the camera. */
	private static boolean anotherCutscene() {
		return VollstandigCutsceneClient.cameraActive() || net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient.ownsCamera() || net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient.cameraActive() || net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient.active() || net.mcreator.bleachcraft.client.maiden.MaidenCameraClient.active() || net.mcreator.bleachcraft.client.kido.KidoCinematicCamera.active();
	}

	/** Ends the run only if it belongs to this caster. */
	public static void stop(int casterId) {
		Run r = run;
		if (r == null || r.casterId != casterId)
			return;
		stop();
	}

	public static void stop() {
		Run r = run;
		// run is cleared before the camera type is restored, so cameraActive() is already false
		// for anything the restore triggers.
		run = null;
		if (r == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc == null || mc.options == null)
			return;
		mc.options.setCameraType(r.saved);
	}

	/** Hides the viewer's own body (and its shadow) while watching someone else's cutscene. */
	private static void hideViewer(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?, ?> event) {
		Run r = run;
		if (r == null || !r.watched)
			return;
		if (!(event.getRenderState() instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar))
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && avatar.id == mc.player.getId()
				&& (cameraActive() || r.saved.isFirstPerson())) {
			event.setCanceled(true);
			avatar.shadowRadius = 0;
			// Cancelling the render alone would leave the shadow drawn, so both shadow fields are
			// emptied as well.
			avatar.shadowPieces.clear();
		}
	}

	private static boolean registered;

	private static double now(float partial) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? 0.0 : mc.level.getGameTime() + partial;
	}

	private static double tickAt(float partial) {
		// Clamped at 0, so the early window before the start shows the first frame of the spline.
		return Math.max(0, now(partial) - run.startTick);
	}

	/** True while the cutscene camera owns the view. */
	public static boolean cameraActive() {
		Run r = run;
		// The raw field is read so that checking activity never triggers a disk load from render
		// or input code.
		Data d = data; // raw field — never triggers a load
		Minecraft mc = Minecraft.getInstance();
		if (r == null || d == null || mc == null || mc.level == null)
			return false;
		double t = mc.level.getGameTime() - r.startTick;
		// Active from 5 ticks before startTick until r.end, a half-open range in whole game ticks
		// without the partial tick.
		return t >= -EARLY_TICKS && t < r.end;
	}

	/** Holds the player's look at the angles saved when the run began. */
	private static void holdLook(Player player) {
		player.setYRot(run.lookYaw);
		player.setXRot(run.lookPitch);
		player.yRotO = run.lookYaw;
		player.xRotO = run.lookPitch;
		player.setYHeadRot(run.lookYaw);
		player.yHeadRotO = run.lookYaw;
	}

	/** {eye x,y,z, target x,y,z} of the frame to show, or null when the vanilla view owns it. */
	public static double[] camera(float partial) {
		if (!cameraActive())
			return null;
		Minecraft mc = Minecraft.getInstance();
		Data d = data;
		Run r = run;
		double tick = tickAt(partial);
		if (mc.player != null)
			holdLook(mc.player);
		int handStart = r.handStart;
		if (tick < handStart || mc.player == null) {
			// The spline is used until handStart, and also afterwards when there is no player to
			// hand back to, frozen at handStart.
			double[] c = cutCamera(d, Math.min(tick, handStart));
			net.minecraft.world.phys.Vec3 eye = r.world(c[0], c[1], c[2]);
			net.minecraft.world.phys.Vec3 at = r.world(c[3], c[4], c[5]);
			net.minecraft.world.phys.Vec3 dir = at.subtract(eye);
			// The original distance to the target is kept so the shaken aim point stays at the
			// same range. The 1e-3 floor avoids a zero-length aim.
			double length = Math.max(1e-3, dir.length());
			double yaw = Math.toDegrees(Math.atan2(-dir.x, dir.z));
			double pitch = Math.toDegrees(Math.atan2(-dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)));
			double a = shakeAt(d, tick);
			if (a > 0) {
				// The phase runs at 31 radians per second of cutscene. Yaw and pitch use different
				// frequencies (1.3, 1.7) and a phase offset, so the shake does not move along one
				// line.
				double w = (tick / 20.0) * 31.0;
				yaw += Math.sin(w * 1.3) * a;
				pitch += Math.sin(w * 1.7 + 1.0) * a;
			}
			net.minecraft.world.phys.Vec3 look = direction(yaw, pitch);
			net.minecraft.world.phys.Vec3 aim = eye.add(look.scale(length));
			return new double[] { eye.x, eye.y, eye.z, aim.x, aim.y, aim.z };
		}
		// Hand-back: the camera eases from the spline frame at handStart to the player's own eye
		// and saved look over handBack ticks.
		double[] c = cutCamera(d, handStart);
		net.minecraft.world.phys.Vec3 from = r.world(c[0], c[1], c[2]);
		net.minecraft.world.phys.Vec3 fromAt = r.world(c[3], c[4], c[5]);
		net.minecraft.world.phys.Vec3 fd = fromAt.subtract(from);
		float fromYaw = (float) Math.toDegrees(Math.atan2(-fd.x, fd.z));
		float fromPitch = (float) Math.toDegrees(Math.atan2(-fd.y, Math.sqrt(fd.x * fd.x + fd.z * fd.z)));
		net.minecraft.world.phys.Vec3 to = mc.player.getEyePosition(partial);
		double k = smooth((tick - handStart) / Math.max(1, d.handBack));
		// rotLerp takes the short way around the circle, so the yaw does not spin through 360
		// degrees.
		float yaw = Mth.rotLerp((float) k, fromYaw, r.lookYaw);
		// The pitch is clamped to ±89 degrees, which keeps the look vector away from straight up
		// or down.
		float pitch = Mth.lerp((float) k, fromPitch, Mth.clamp(r.lookPitch, -89.0F, 89.0F));
		net.minecraft.world.phys.Vec3 eye = from.lerp(to, k);
		net.minecraft.world.phys.Vec3 aim = eye.add(direction(yaw, pitch).scale(10));
		return new double[] { eye.x, eye.y, eye.z, aim.x, aim.y, aim.z };
	}

	/** Look direction with vanilla's angle convention (yaw 0 = +Z, pitch 0 = horizon). */
	private static net.minecraft.world.phys.Vec3 direction(double yawDeg, double pitchDeg) {
		double y = Math.toRadians(yawDeg);
		// The pitch is clamped to ±89 degrees so the vector never points straight up or down.
		double p = Math.toRadians(Mth.clamp(pitchDeg, -89.0, 89.0));
		return new net.minecraft.world.phys.Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
	}

	/** Field of view from the spline, eased back to the vanilla value during hand-back. */
	private static void fov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
		if (!cameraActive())
			return;
		Data d = data;
		double tick = tickAt((float) event.getPartialTick());
		int handStart = run.handStart;
		if (tick < handStart)
			event.setFOV((float) cutCamera(d, tick)[6]);
		else {
			double k = smooth((tick - handStart) / Math.max(1, d.handBack));
			double from = cutCamera(d, handStart)[6];
			// Blends from the spline's FOV at handStart to the FOV computed by everything else for
			// this event, reaching it at k = 1.
			event.setFOV((float) (from + (event.getFOV() - from) * k));
		}
	}

	private static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		Run r = run;
		if (r == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		Data d = data;
		// Left worlds, level changes or a dead player end the run.
		if (d == null || mc.level == null || mc.player == null || mc.level != r.level
				|| mc.player.isDeadOrDying() || mc.player.isRemoved()) {
			stop();
			return;
		}
		double t = mc.level.getGameTime() - r.startTick;
		// Example: end 226 gives 226 * 50 + 5000 = 16300 ms before the backstop stops the run.
		long limitMs = r.end * 50L + 5000L;
		// A start more than 40 ticks ahead also ends the run, beyond the 5-tick early window.
		if (t >= r.end || t < -40 || System.currentTimeMillis() - r.startedMs > limitMs) {
			stop(); // the run is over, or its start lies too far ahead;
			// a wall-clock backstop closes it even when server ticks stall
			return;
		}
		if (r.watched && !(mc.level.getEntity(r.casterId) instanceof LivingEntity npc && npc.isAlive())) {
			stop(); // the watched entity is gone mid-cutscene
			return;
		}
		holdLook(mc.player);
		if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK)
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); // F5 must not change the shot
	}

	/** Zeroes movement input while the cutscene camera runs. */
	private static void freezeMovement(net.neoforged.neoforge.client.event.MovementInputUpdateEvent event) {
		if (!cameraActive())
			return;
		// Both the key state and the move vector are cleared; the second call handles the move
		// vector.
		event.getInput().keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
		net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	/** Eats the use/attack keys for the cutscene's duration (an open screen, e.g. chat, keeps control). */
	private static void freezeInteraction(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
		if (cameraActive() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Eats the wheel for the cutscene's duration (an open screen keeps control). */
	private static void freezeScroll(net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent event) {
		if (cameraActive() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		if (cameraActive() && !LAYER_ID.equals(event.getName()))
			event.setCanceled(true); // only the cutscene layer draws while the camera runs
	}

	/** Registered above all other layers. */
	private static void registerLayer(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER_ID, VisionaryCutsceneClient::renderLayer);
	}

	private static int argb(double alpha, int rgb) {
		// Example: alpha 0.5 becomes round(127.5) = 128 in the top byte. Any bits above 24 in rgb
		// are dropped.
		int a = (int) Math.round(Math.clamp(alpha, 0, 1) * 255.0);
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta) {
		if (!cameraActive())
			return;
		Data d = data;
		double tick = tickAt(delta.getGameTimeDeltaPartialTick(false));
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		for (Wash ws : d.washes) {
			// Each wash eases in over the 4 ticks after from and eases out over the 4 ticks before
			// to. Example: from 10 to 30 at tick 28 gives min(1, 1 - smooth(0.5)) = 0.5.
			double k = Math.min(smooth((tick - ws.from()) / 4.0), 1 - smooth((tick - ws.to() + 4.0) / 4.0));
			if (k <= 0)
				continue;
			graphics.fill(0, 0, w, h, argb(ws.alpha() * k, ws.color()));
			if (ws.rim() >= 0) // optional coloured vignette rim
				graphics.blit(RenderPipelines.GUI_TEXTURED, RIM_VIGNETTE, 0, 0, 0, 0, w, h,
						RIM_SIZE, RIM_SIZE, RIM_SIZE, RIM_SIZE, argb(0.85 * k, ws.rim()));
		}
		double flash = flashAt(d, tick);
		// Near-zero flash alphas are skipped rather than filling the screen with a 0 or 1 alpha
		// byte.
		if (flash > 0.002)
			graphics.fill(0, 0, w, h, argb(flash, FLASH_RGB));
		double box = letterboxAt(d, tick / 20.0);
		// A run that hands back earlier than the data's own hand-back eases the bars out with the camera.
		Run r = run;
		if (r != null && r.handStart < d.handBackStart()) {
			// Example: at handStart + 7 with handBack 14, the bars shrink to half their height.
			box *= 1 - smooth((tick - r.handStart) / Math.max(1, d.handBack));
		}
		// box is a share of the screen height. Example: 0.12 on a 240-pixel GUI gives 29-pixel
		// bars at top and bottom.
		int bar = (int) Math.round(box * h);
		if (bar > 0) {
			graphics.fill(0, 0, w, bar, 0xFF000000);
			graphics.fill(0, h - bar, w, h, 0xFF000000);
		}
	}

	record Move(String id, Key[] keys) {
		double first() {
			return keys[0].tick;
		}

		double last() {
			return keys[keys.length - 1].tick;
		}
	}

	record Key(double tick, double[] eye, double[] at, double fov) {
	}

	record Flash(double tick, double peak, double hold, double fade) {
	}

	record Wash(double from, double to, int color, double alpha, int rim) {
	}

	record Shake(double from, double to, double i0, double i1, boolean ramp) {
	}

	record ShakeEvent(double tick, double ticks, double intensity) {
	}

	static final class Data {
		int length = 226;
		double lbShare = 0.12;
		/**
		 * Letterbox times in seconds. An out ending at 11.3 s equals the default length of 226
		 * ticks.
		 */
		double lbIn0 = 0.0, lbIn1 = 0.35, lbOut0 = 10.9, lbOut1 = 11.3;
		int handBack = 14;
		final java.util.List<Move> moves = new java.util.ArrayList<>();
		final java.util.List<Flash> flashes = new java.util.ArrayList<>();
		final java.util.List<Wash> washes = new java.util.ArrayList<>();
		final java.util.List<Shake> shakes = new java.util.ArrayList<>();
		final java.util.List<ShakeEvent> shakeEvents = new java.util.ArrayList<>();

		int handBackStart() {
			// Floored at 0, so a handBack longer than the cutscene starts the hand-back at tick 0.
			return Math.max(0, length - handBack);
		}
	}

	private static Run run;
}
