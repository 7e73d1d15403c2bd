package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.cutscene.ReleaseCaption;
import net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.kido.KidoCinematicCamera;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.NpcReleaseCutscenePayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client playback of authored release cutscenes ({@code senbonzakura_bankai}
 * by default), driven by the {@link AuthoredCutscene} document.
 *
 * <p>While a run is active this class drives the camera, the FOV, the screen
 * grade (vignette, wash, flares, veil and captions), hides the HUD and
 * freezes the local player's movement and interaction. A run is either the
 * local player's own cutscene or one watched on a nearby NPC.
 */
public final class SenbonzakuraCutsceneClient {

	private SenbonzakuraCutsceneClient() {
	}

	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_cutscene");
	private static final Identifier VIGNETTE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/cutscene/vignette.png");
	private static final int VIGNETTE_SIZE = 256;

	/** The default cutscene document id. */
	static final String ID = "senbonzakura_bankai";

	private static boolean registered;

	/** The cutscene document this run plays; set by {@link #start}. */
	static AuthoredCutscene data() {
		return AuthoredCutscene.get(playing);
	}

	/** One playback: the captured caster frame, the viewer's look and the
	 *  camera type to restore afterwards. */
	private static final class Run {
		final long startTick;
		final Vec3 feet;
		/** Basis vectors: the authored frame rotated to the caster yaw. */
		final Vec3 right, behind;
		final float yaw, pitch;
		final CameraType saved;
		/** Wash colour override, or {@code -1} to use the document's colour. */
		int washRgb = -1;
		/** Entity id of the watched NPC, or {@code -1} when the run is not
		 *  watching an NPC. */
		int watched = -1;
		/** The level the run started in; {@link #tick} ends the run as soon
		 *  as the client is in a different one. */
		final ClientLevel level = Minecraft.getInstance().level;
		/** Wall-clock start, so a run can never outlast its length plus a
		 *  margin regardless of tick timing. */
		final long startedMs = System.currentTimeMillis();
		boolean handingBack;
		/** Cached world-space shot camera for the GUI grade. */
		Vec3 eye = Vec3.ZERO, at = Vec3.ZERO;
		double fov = 70.0;
		/** Authored (local) eye position, the input for the fog shift. */
		double[] localEye = new double[3];

		Run(long startTick, Vec3 feet, float casterYaw, float yaw, float pitch, CameraType saved) {
			this.startTick = startTick;
			this.feet = feet;
			double r = Math.toRadians(casterYaw);
			double s = Math.sin(r), c = Math.cos(r);
			// localToWorld from AuthoredCutscene: rx=(-c,0,-s) ry=(0,1,0) rz=(s,0,-c)
			this.right = new Vec3(-c, 0.0, -s);
			this.behind = new Vec3(s, 0.0, -c);
			this.yaw = yaw;
			this.pitch = pitch;
			this.saved = saved;
		}

		/** Cutscene-local time in (fractional) seconds at a game-time tick. */
		double seconds(double now) {
			// Game time runs at 20 ticks per second, so 30 ticks after the start is 1.5 s.
			return (now - startTick) / 20.0;
		}

		/** Authored local point → world, around the captured caster frame. */
		Vec3 world(double[] p) {
			// Height is not rotated: the authored y is added straight to the caster's feet.
			return feet.add(right.scale(p[0])).add(0.0, p[1], 0.0).add(behind.scale(p[2]));
		}
	}

	public static void register(IEventBus modBus) {
		// Guards against adding the listeners twice, which would double every cancellation and
		// tick.
		if (registered) {
			return;
		}
		registered = true;
		modBus.addListener(SenbonzakuraCutsceneClient::registerLayer);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::tick);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::fov);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideHud);
		// Hide the local player's own avatar while watching an NPC's cutscene.
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideViewer);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> end());
		// The player stands still while the cutscene owns the camera: cancel
		// hand presses and scrolling and zero the move vector.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeInteraction);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeScroll);
	}

	private static Run run;

	/** Begin playback. {@code feet} is the caster's position at the release
	 *  origin, {@code casterYaw} the caster facing (degrees, Minecraft convention). */
	static void start(long startTick, Vec3 feet, float casterYaw) {
		start(ID, startTick, feet, casterYaw);
	}

	// Which cutscene document this run plays. Defaults to the bankai's.
	private static String playing = ID;

	/**
	 * Begin playback of the named cutscene document with the document's own
	 * wash colour.
	 */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw) {
		start(id, startTick, feet, casterYaw, -1);
	}

	/** Begin playback of the named cutscene document; a negative
	 *  {@code washRgb} keeps the document's wash colour. */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw, int washRgb) {
		Minecraft mc = Minecraft.getInstance();
		// The document id is set before the player check, so data() follows the new id even when
		// no run is created.
		playing = id;
		if (mc.player == null) {
			return;
		}
		// A restart during a run keeps the first run's saved camera type, so the view restored at
		// the end is the one from before any cutscene, not the forced third person.
		CameraType saved = run != null ? run.saved : mc.options.getCameraType();
		run = new Run(startTick, feet, casterYaw, mc.player.getYRot(), mc.player.getXRot(), saved);
		run.washRgb = washRgb;
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** Ends the running cutscene, unless it is one watched on an NPC. */
	static void cancel() {
		if (run != null && run.watched < 0) {
			end();
		}
	}

	/** Like {@link #cancel()}, but only when the named cutscene is the one playing. */
	public static void cancel(String id) {
		if (run != null && run.watched < 0 && playing.equals(id)) {
			end();
		}
	}

	/**
	 * Apply a release-cutscene packet for an NPC near the local client: kind
	 * {@code 1} ends the run watching that NPC, otherwise the named cutscene
	 * starts being watched on the NPC if it is loaded and alive.
	 */
	public static void accept(NpcReleaseCutscenePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			return;
		}
		// The server cancelled this NPC's performance — end the run only if
		// it is watching this NPC.
		if (payload.kind() == 1) {
			if (run != null && run.watched == payload.npcId()) {
				end();
			}
			return;
		}
		boolean hasDoc = !payload.cutscene().isEmpty();
		if (!hasDoc || !(mc.level.getEntity(payload.npcId()) instanceof LivingEntity subject) || !subject.isAlive()) {
			return;
		}
		watch(payload.cutscene(), payload.tick(), payload.origin(), payload.yaw(), subject);
	}

	/**
	 * Start watching a cutscene the subject is performing, unless a run is
	 * already in flight, another cutscene camera is active, the document is
	 * missing or the cutscene has already finished.
	 */
	private static void watch(String id, long startTick, Vec3 feet, float npcYaw, LivingEntity subject) {
		Minecraft mc = Minecraft.getInstance();
		if (run != null) {
			return; // a cutscene is already in flight; the camera is spoken for
		}
		if (anotherCutscene()) {
			return; // something else owns the camera; do not steal it
		}

		AuthoredCutscene data;
		try {
			data = AuthoredCutscene.get(id);
		} catch (RuntimeException missing) {
			BleachcraftMod.LOGGER.warn("No release cutscene {} to watch on NPC {}", id, subject.getId(), missing);
			return;
		}
		long elapsedTicks = mc.level.getGameTime() - startTick;
		// Example: a packet whose start tick is 400 ticks back is 20 seconds old; a 15-second
		// document is skipped, a 25-second one starts 20 seconds in.
		if (elapsedTicks / 20.0 >= data.length) {
			return; // a late joiner past the whole cutscene would see nothing new
		}

		playing = id;
		// Unlike start, a watch only begins when no run exists, so the current camera type is
		// always the pre-cutscene one.
		run = new Run(startTick, feet, npcYaw, mc.player.getYRot(), mc.player.getXRot(), mc.options.getCameraType());
		run.watched = subject.getId();
		run.washRgb = npcWash(subject);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** Another client-owned cutscene camera is playing. */
	private static boolean anotherCutscene() {
		return VollstandigCutsceneClient.cameraActive()
				|| VisionaryCutsceneClient.cameraActive()
				|| HassheinCutsceneClient.cameraActive()
				|| TutorialCameraClient.active()
				|| MaidenCameraClient.active()
				|| KidoCinematicCamera.active();
	}

	/** The wash colour for a watched subject, or {@code -1} when it can't be resolved. */
	private static int npcWash(Entity subject) {
		try {
			// Any failure while resolving the colour falls back to -1, which makes the document
			// colour apply.
			Entity shown = HumanoidNpcPuppets.resolve(subject, subject.getId());
			if (!(shown instanceof LivingEntity npc)) {
				return -1;
			}
			// The document maps the shown entity's reiatsu colour to its wash colour.
			return data().washColourFor(
					AppearanceVariables.get(shown).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Don't draw the local player, or their shadow, while they watch an
	 *  NPC's cutscene (or for the whole run when they started in first person). */
	private static void hideViewer(RenderLivingEvent.Pre<?, ?, ?> event) {
		if (run == null || run.watched < 0) {
			return; // only a watched NPC run hides the viewer
		}
		if (!(event.getRenderState() instanceof AvatarRenderState avatar)) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || avatar.id != mc.player.getId()) {
			return;
		}
		// Past the authored cutscene the avatar stays hidden only for a viewer who started in
		// first person, whose hand-back ends at their own eye.
		if (!cutsceneActive() && !run.saved.isFirstPerson()) {
			return;
		}
		event.setCanceled(true);
		avatar.shadowRadius = 0.0F;
		avatar.shadowPieces.clear();
	}

	private static void end() {
		Minecraft mc = Minecraft.getInstance();
		if (run != null && mc.options != null) {
			mc.options.setCameraType(run.saved);
		}
		run = null;
	}

	/** Smooth floating game time for GUI animation. */
	private static double now(float partial) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? 0 : mc.level.getGameTime() + partial;
	}

	/** Whether a run exists and the current time lies inside the authored
	 *  cutscene (the hand-back excluded). */
	public static boolean cutsceneActive() {
		if (run == null || Minecraft.getInstance().level == null) {
			return false;
		}
		double s = run.seconds(now(0));
		return s >= 0 && s < data().length;
	}

	/** Whether a run exists while a level is loaded; the input freezes and
	 *  HUD hiding follow this. */
	public static boolean ownsCamera() {
		return run != null && Minecraft.getInstance().level != null;
	}

	/** Hold the captured look on the local player. */
	private static void holdLook(Player player) {
		player.setYRot(run.yaw);
		player.setXRot(run.pitch);
		player.yRotO = run.yaw;
		player.xRotO = run.pitch;
		player.setYHeadRot(run.yaw);
		player.yHeadRotO = run.yaw;
	}

	/** The cutscene camera: {@code {ex, ey, ez, ax, ay, az}} world-space,
	 *  or {@code null} when the cutscene isn't playing. */
	public static double[] camera(float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null || mc.level == null) {
			return null;
		}
		AuthoredCutscene data = data();
		double s = run.seconds(now(partial));
		if (s < 0 || s >= data.length) {
			return null;
		}
		if (mc.player != null) {
			holdLook(mc.player);
		}
		AuthoredCutscene.Camera c = data.cameraAt(s);
		run.localEye = c.eye();
		run.eye = run.world(c.eye());
		run.at = run.world(c.at());
		run.fov = c.fov();
		return new double[]{run.eye.x, run.eye.y, run.eye.z, run.at.x, run.at.y, run.at.z};
	}

	/** The end-of-cutscene hand-back: {@code {x, y, z, yaw, pitch}} easing from
	 *  the last authored camera to the native one over
	 *  {@link AuthoredCutscene#handBack}, or {@code null} outside it. */
	public static double[] handBack(float partial, Vec3 nativePos, float nativeYaw, float nativePitch) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null || mc.level == null || mc.player == null) {
			return null;
		}
		AuthoredCutscene data = data();
		double s = run.seconds(now(partial));
		// k runs from 0 at the end of the authored cutscene to 1 at the end of the hand-back; a
		// zero handBack gives an infinite or NaN k, which falls outside [0, 1) and returns null.
		double k = (s - data.length) / data.handBack;
		if (k < 0 || k >= 1) {
			return null;
		}
		holdLook(mc.player);

		// Start from the last authored camera and its viewing direction.
		AuthoredCutscene.Camera last = data.cameraAt(data.length);
		Vec3 from = run.world(last.eye());
		Vec3 at = run.world(last.at());
		Vec3 d = at.subtract(from);
		// Yaw and pitch of the last shot, in Minecraft's convention where yaw 0 faces +Z and a
		// positive pitch looks down.
		float fromYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float fromPitch = (float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		Vec3 to = nativePos;
		float toYaw = nativeYaw, toPitch = nativePitch;
		// A first-person viewer eases to their own eye and the captured look, not the native
		// third-person camera.
		if (run.saved.isFirstPerson()) {
			to = mc.player.getEyePosition(partial);
			toYaw = run.yaw;
			toPitch = run.pitch;
		}
		double e = AuthoredCutscene.smoothstep(k);
		run.fov = last.fov();
		Vec3 p = data.handBackSwing ? swing(from, to, e) : from.lerp(to, e);
		return new double[]{
				p.x, p.y, p.z,
				Mth.rotLerp((float) e, fromYaw, toYaw),
				Mth.lerp((float) e, fromPitch, Mth.clamp(toPitch, -89.0f, 89.0f))
		};
	}

	/** Move {@code from → to} along an arc around the caster's feet, taking
	 *  the shorter way round and interpolating radius and height linearly. */
	private static Vec3 swing(Vec3 from, Vec3 to, double e) {
		Vec3 c = run.feet;
		double ax = from.x - c.x, az = from.z - c.z;
		double bx = to.x - c.x, bz = to.z - c.z;
		// Angles are measured with atan2(x, z) to match the sin/cos used to rebuild the point
		// below.
		double a0 = Math.atan2(ax, az), a1 = Math.atan2(bx, bz);
		// Wrapped into [-π, π] so the arc takes the shorter way round; e.g. from 170° to -170° it
		// turns 20°, not 340°.
		double da = a1 - a0;
		while (da > Math.PI) da -= 2 * Math.PI;
		while (da < -Math.PI) da += 2 * Math.PI;
		double a = a0 + da * e;
		// Radius is lerped separately, so a swing between different distances spirals in or out
		// instead of jumping.
		double r = Math.hypot(ax, az) + (Math.hypot(bx, bz) - Math.hypot(ax, az)) * e;
		return new Vec3(
				c.x + Math.sin(a) * r,
				from.y + (to.y - from.y) * e,
				c.z + Math.cos(a) * r);
	}

	/** The document's fog shift at the current authored eye while the bankai
	 *  cutscene plays; {@code 0} otherwise. */
	static double fogShift() {
		return cutsceneActive() && ID.equals(playing) ? data().fogShift(run.localEye) : 0.0;
	}

	/** The authored FOV during the cutscene, then eased from the last
	 *  authored FOV back to the incoming FOV over the hand-back. */
	private static void fov(ViewportEvent.ComputeFov event) {
		if (run == null) {
			return;
		}
		AuthoredCutscene data = data();
		double s = run.seconds(now((float) event.getPartialTick()));
		// Before the start tick the normal FOV is left alone; after the hand-back too, since
		// neither branch matches.
		if (s < 0) {
			return;
		}
		if (s < data.length) {
			event.setFOV((float) data.cameraAt(s).fov());
		} else if (s < data.length + data.handBack) {
			double k = AuthoredCutscene.smoothstep((s - data.length) / data.handBack);
			event.setFOV((float) (data.cameraAt(data.length).fov()
					+ (event.getFOV() - data.cameraAt(data.length).fov()) * k));
		}
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null) {
			return;
		}
		if (mc.level == null || mc.player == null) {
			end();
			return;
		}
		AuthoredCutscene data = data();
		double s = run.seconds(mc.level.getGameTime());
		// End the run if the level changed, the clock went backwards, or the
		// wall clock ran past the cutscene plus a margin.
		long limitMs = (long) ((data.length + data.handBack) * 1000.0) + 5000L;
		// A start tick up to one second in the future is tolerated; anything earlier than that
		// ends the run.
		if (mc.level != run.level || s < -1.0 || System.currentTimeMillis() - run.startedMs > limitMs) {
			end();
			return;
		}
		if (run.watched >= 0) {
			// End the watch as soon as the NPC or the viewer is gone, and keep
			// the wash following the NPC's colour.
			if (!(mc.level.getEntity(run.watched) instanceof LivingEntity subject)
					|| !subject.isAlive() || !mc.player.isAlive()) {
				end();
				return;
			}
			run.washRgb = npcWash(subject);
		}
		holdLook(mc.player);
		if (s >= data.length + data.handBack) {
			end();
		} else if (s >= data.length) {
			// The saved third-person view is restored only once, on the first tick of the
			// hand-back; the eased camera then blends toward it.
			if (!run.handingBack) {
				run.handingBack = true;
				if (!run.saved.isFirstPerson()) {
					mc.options.setCameraType(run.saved);
				}
			}
			// A first-person viewer stays in third person until the hand-back ends.
			if (run.saved.isFirstPerson()) {
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
		} else {
			// Set every tick so a mode change made during the cutscene cannot take hold.
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}
	}

	// ── Player freeze ─────────────────────────────────────────────

	/** Clear the key presses and the move vector while the camera is owned. */
	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (!ownsCamera()) {
			return;
		}
		event.getInput().keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	/** Cancel attack/use (without a hand swing) while the camera is owned
	 *  and no screen is open. */
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Cancel mouse scrolling while the camera is owned and no screen is open. */
	private static void freezeScroll(InputEvent.MouseScrollingEvent event) {
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null) {
			event.setCanceled(true);
		}
	}

	// ── Screen-space layers, drawn while the cutscene is live ─────

	/** Hide every GUI layer except this cutscene's own while the camera is owned. */
	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		// Only layers are cancelled, so the cutscene's own layer keeps drawing while everything
		// else is hidden.
		if (ownsCamera() && !LAYER_ID.equals(event.getName())) {
			event.setCanceled(true);
		}
	}

	private static void registerLayer(RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER_ID, SenbonzakuraCutsceneClient::renderLayer);
	}

	private static int argb(double alpha, int rgb) {
		// Alpha is clamped to [0, 1] first, so an overshooting curve can't wrap into the colour
		// bits; e.g. 0.5 over white gives 0x80FFFFFF.
		return (int) Math.round(Math.clamp(alpha, 0, 1) * 255) << 24 | (rgb & 0xFFFFFF);
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (!cutsceneActive()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		AuthoredCutscene data = data();
		double s = run.seconds(now(delta.getGameTimeDeltaPartialTick(false)));
		int w = graphics.guiWidth(), h = graphics.guiHeight();

		// 0 · vignette, timed by the document.
		double vig = data.vignetteAt(s);
		if (vig > 0.005) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0,
					0, 0, w, h, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE,
					argb(vig, 0xFFFFFF));
		}

		// A. colour wash over the whole screen.
		double wash = data.washAt(s);
		if (wash > 0.003) {
			// Run's own colour if set, otherwise the document's; capped at 0.8
			// so the scene stays visible.
			graphics.fill(0, 0, w, h, argb(wash * 0.8,
					run.washRgb >= 0 ? run.washRgb : data.washColour));
		}

		// B. flares, projected through the shot camera.
		for (AuthoredCutscene.FlareAt f : data.flaresAt(s)) {
			double[] sp = project(run.world(f.point()), w, h);
			if (sp == null) {
				continue;
			}
			drawFlare(graphics, sp[0], sp[1], f.len() * w, f.strength(), h);
		}

		// B′. smoke veil, keyed by the document's fx.veil track (in ticks).
		JsonObject fx = data.section("fx");
		if (fx != null && fx.has("veil")) {
			// The veil track is keyed in ticks, so seconds are scaled by 20 before the lookup.
			double k = veilAt(fx.getAsJsonArray("veil"), s * 20.0);
			if (k > 0.005) {
				int[] shade = ScreenSmokeVeil.releaseShade(fx);
				ScreenSmokeVeil.draw(graphics, k, s, shade[0], shade[1], 1.0);
			}
		}

		// C. captions.
		if (data.captionStyle != null) {
			// Styled caption, tinted by the document palette, else the wash colour.
			int tint = data.palette >= 0 ? data.palette
					: run.washRgb >= 0 ? run.washRgb : data.washColour;
			ReleaseCaption.draw(graphics, mc, data, s, w, h, tint);
			// A styled caption replaces the plain one; the two never draw together.
			return;
		}
		AuthoredCutscene.CaptionAt cap = data.captionAt(s);
		if (cap != null && cap.alpha() > 0.01) {
			// Text scaled with the screen height, placed at {@code captionY},
			// with a dark drop shadow.
			float texel = Math.max(1.0F, h * 0.045F / 16.0F);
			float top = (float) (h * data.captionY - 4.0F * texel);
			int drop = Math.max(1, Math.round(texel));
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2.0F, top + drop, texel, texel,
					argb(0.85 * cap.alpha(), 0x282828));
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2.0F, top, texel, texel,
					argb(cap.alpha(), 0xFFFFFF));
		}
	}

	/** Walk of the {@code [tick, value]} veil keys, smoothstepped between keys
	 *  and held at both ends. */
	private static double veilAt(JsonArray keys, double T) {
		if (keys.isEmpty()) {
			return 0.0;
		}
		double t0 = keys.get(0).getAsJsonArray().get(0).getAsDouble();
		double v0 = keys.get(0).getAsJsonArray().get(1).getAsDouble();
		if (T <= t0) {
			return v0;
		}
		for (int i = 1; i < keys.size(); i++) {
			double t1 = keys.get(i).getAsJsonArray().get(0).getAsDouble();
			double v1 = keys.get(i).getAsJsonArray().get(1).getAsDouble();
			if (T <= t1) {
				// The gap is floored at 1e-6 so duplicate tick keys don't divide by zero.
				return v0 + (v1 - v0) * AuthoredCutscene.smoothstep((T - t0) / Math.max(1e-6, t1 - t0));
			}
			t0 = t1;
			v0 = v1;
		}
		return v0;
	}

	/**
	 * Project a world point through the cached shot camera to screen
	 * coordinates, or {@code null} when it is behind the camera or the view
	 * is vertical.
	 */
	private static double[] project(Vec3 p, int w, int h) {
		Vec3 f = run.at.subtract(run.eye).normalize();
		Vec3 r = f.cross(new Vec3(0, 1, 0));
		// A camera looking straight up or down has no horizontal right vector to project with.
		if (r.lengthSqr() < 1e-9) {
			return null;
		}
		r = r.normalize();
		Vec3 u = r.cross(f);
		Vec3 v = p.subtract(run.eye);
		double z = v.dot(f);
		// Points behind or almost on the eye plane are skipped so the divide by z stays bounded.
		if (z < 0.05) {
			return null;
		}
		double tan = Math.tan(Math.toRadians(run.fov) / 2.0);
		double aspect = (double) w / Math.max(1, h);
		double x = v.dot(r) / (z * tan * aspect);
		double y = v.dot(u) / (z * tan);
		// Normalized [-1, 1] coordinates mapped to pixels, with y flipped because screen rows grow
		// downward.
		return new double[]{(x + 1.0) / 2.0 * w, (1.0 - y) / 2.0 * h};
	}

	/**
	 * A horizontal lens flare at a screen point: two bands fading outward to
	 * {@code half} on both sides, plus a stack of core rectangles, all scaled
	 * by strength {@code k}.
	 */
	private static void drawFlare(GuiGraphicsExtractor graphics, double x, double y, double half, double k, int h) {
		int depths = 24;
		// Each band is {thickness in pixels, alpha in percent}: a wide faint band at 30% and a
		// thin bright line at 85%.
		for (int[] band : new int[][]{{Math.max(2, Math.round(h * 0.022F)), 30}, {Math.max(1, Math.round(h * 0.006F)), 85}}) {
			int thick = band[0];
			double a = band[1] / 100.0;
			for (int i = 0; i < depths; i++) {
				double d0 = half * i / depths;
				double d1 = half * (i + 1) / depths;
				// Each of the 24 steps fades linearly; the first is at 1 - 0.5/24 ≈ 0.98 and the
				// last at ≈ 0.02.
				double fall = 1.0 - (i + 0.5) / depths;
				int col = argb(a * k * fall, 0xFFECF6);
				int top = (int) Math.round(y - thick / 2.0), bottom = top + thick;
				graphics.fill((int) Math.round(x + d0), top, (int) Math.round(x + d1), bottom, col);
				graphics.fill((int) Math.round(x - d1), top, (int) Math.round(x - d0), bottom, col);
			}
		}
		int rings = 6;
		double core = h * 0.05;
		for (int i = 0; i < rings; i++) {
			double rr = core * (1.0 - i / (double) rings);
			// The four outer rectangles are pink and the two innermost white; their overlapping
			// alphas add up toward the centre.
			int col = argb(k / rings * 1.2, i < rings - 2 ? 0xFF8CC8 : 0xFFFFFF);
			graphics.fill((int) Math.round(x - rr), (int) Math.round(y - rr * 0.6),
					(int) Math.round(x + rr), (int) Math.round(y + rr * 0.6), col);
		}
	}
}
