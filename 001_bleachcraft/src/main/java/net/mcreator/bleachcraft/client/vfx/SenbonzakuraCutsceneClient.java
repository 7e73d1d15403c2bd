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
 * Client side of the authored release cutscenes (Senbonzakura Bankai by default): a fixed camera rig around the
 * caster's feet, a screen overlay (vignette, wash, flares, smoke veil, caption), an FOV override, a hand-back to the
 * player's own view and an input freeze while the camera is owned.
 */
public final class SenbonzakuraCutsceneClient {
	static final String ID = "senbonzakura_bankai";
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_cutscene");
	private static final Identifier VIGNETTE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/cutscene/vignette.png");
	private static final int VIGNETTE_SIZE = 256;
	private static final Identifier VEIL = Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/cutscene/smoke_veil.png");
	private static final int VEIL_SIZE = 256;

	private static boolean registered;
	private static Run run;

	private SenbonzakuraCutsceneClient() {}

	/** Per-run state: the pivot frame fixed at start, plus the camera values refreshed every frame. */
	private static final class Run {
		final long startTick;
		final Vec3 feet;
		final Vec3 right; // local +X: the caster's right
		final Vec3 behind; // local +Z: behind the caster
		final float yaw;
		final float pitch;
		final CameraType saved;
		int washRgb = -1; // resolved wash tint; -1 = cutscene default
		int watched = -1; // entity id of the watched NPC; -1 = self-cast
		final ClientLevel level = Minecraft.getInstance().level;
		final long startedMs = System.currentTimeMillis(); // wall clock, for the stall timeout

		Vec3 eye = Vec3.ZERO;
		Vec3 at = Vec3.ZERO;
		double fov = 70.0;

		/** Set once the hand-back phase has been entered. */
		boolean handingBack;

		double[] localEye = new double[3]; // camera eye in cutscene-local coordinates (used by fogShift)

		Run(long startTick, Vec3 feet, float casterYaw, float yaw, float pitch, CameraType saved) {
			this.startTick = startTick;
			this.feet = feet;

			// Build the horizontal local axes from the caster's yaw.
			double r = Math.toRadians(casterYaw);
			double s = Math.sin(r);
			double c = Math.cos(r);
			// Yaw 0 gives right = (-1, 0, 0) and behind = (0, 0, -1); yaw 90 gives right = (0, 0,
			// -1) and behind = (1, 0, 0), so local axes turn with the caster.
			right = new Vec3(-c, 0.0, -s);
			behind = new Vec3(s, 0.0, -c);

			this.yaw = yaw;
			this.pitch = pitch;
			this.saved = saved;
		}

		/** Seconds elapsed since the start tick. */
		double seconds(double now) {
			// Twenty ticks per second, so a start tick 30 ticks back gives 1.5 s; a start tick in
			// the future gives a negative value, which every phase check treats as not yet
			// playing.
			return (now - startTick) / 20.0;
		}

		/** Cutscene-local coordinates to world coordinates. */
		Vec3 world(double[] local) {
			// Local index 0 runs along the caster's right, 1 is straight up and 2 runs behind, all
			// measured from the feet.
			return feet.add(right.scale(local[0])).add(0.0, local[1], 0.0).add(behind.scale(local[2]));
		}
	}

	/** Registers the listeners once. */
	public static void register(IEventBus modBus) {
		// Guards against double registration, which would fire every listener twice per event.
		if (registered)
			return;
		registered = true;
		modBus.addListener(SenbonzakuraCutsceneClient::registerLayer);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::tick);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::fov);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideHud);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideViewer);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> end());
		// The freeze listeners run at highest priority so input is cleared before other listeners
		// see it.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeInteraction);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeScroll);
	}

	// ===== DATA =====
	private static String playing = ID;

	static AuthoredCutscene data() {
		return AuthoredCutscene.get(playing);
	}

	/** Begins the default self-cast cutscene. */
	static void start(long startTick, Vec3 feet, float casterYaw) {
		start(ID, startTick, feet, casterYaw);
	}

	/** Begins the named self-cast cutscene with the authored wash colour. */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw) {
		start(id, startTick, feet, casterYaw, -1);
	}

	/** Begins the named self-cast cutscene tinted by the given wash colour (-1 = authored colour). */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw, int washRgb) {
		Minecraft mc = Minecraft.getInstance();
		// Set even when there is no player, so data() reflects the requested id from here on.
		playing = id;
		if (mc.player == null)
			return;
		// A running cutscene already holds the real camera type; re-saving here would capture its third person.
		CameraType saved = run != null ? run.saved : mc.options.getCameraType();
		run = new Run(startTick, feet, casterYaw, mc.player.getYRot(), mc.player.getXRot(), saved);
		run.washRgb = washRgb;
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** Ends a self-cast run; a watched NPC run is left alone. */
	static void cancel() {
		if (run != null && run.watched < 0)
			end();
	}

	/** Ends a self-cast run only if it is playing the given id. */
	public static void cancel(String id) {
		// Only a self-cast run of the same id is stopped, so a later cutscene is not cut short by
		// a stale cancel.
		if (run != null && run.watched < 0 && playing.equals(id))
			end();
	}

	/** Handles a server message about an NPC's release cutscene. */
	public static void accept(NpcReleaseCutscenePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		// kind 1 = the NPC's cutscene ended early.
		if (payload.kind() == 1) {
			if (run != null && run.watched == payload.npcId())
				end();
			return;
		}
		// An empty cutscene id is ignored rather than looked up.
		if (payload.cutscene().isEmpty())
			return;
		if (mc.level.getEntity(payload.npcId()) instanceof LivingEntity npc && npc.isAlive())
			watch(payload.cutscene(), payload.tick(), payload.origin(), payload.yaw(), npc);
	}

	private static void watch(String id, long startTick, Vec3 feet, float npcYaw, LivingEntity npc) {
		Minecraft mc = Minecraft.getInstance();
		// A watched NPC run never replaces a running cutscene or another camera owner.
		if (run != null || anotherCutscene())
			return;
		// Look the cutscene up before touching playing/run, so an unknown id changes nothing.
		try {
			AuthoredCutscene data = AuthoredCutscene.get(id);
			// A cutscene already past its authored length by the time the message arrives is not
			// started.
			if ((mc.level.getGameTime() - startTick) / 20.0 >= data.length)
				return;
		} catch (RuntimeException missing) {
			BleachcraftMod.LOGGER.warn("No release cutscene {} to watch on NPC {}", id, npc.getId(), missing);
			return;
		}
		playing = id;
		// Unlike start(), the current camera type is saved directly, since the guard above ensures
		// no run holds it.
		run = new Run(startTick, feet, npcYaw, mc.player.getYRot(), mc.player.getXRot(), mc.options.getCameraType());
		run.watched = npc.getId();
		run.washRgb = npcWash(npc);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** True while another cutscene or cinematic camera owns the local view. */
	private static boolean anotherCutscene() {
		return VollstandigCutsceneClient.cameraActive()
				|| VisionaryCutsceneClient.cameraActive()
				|| HassheinCutsceneClient.cameraActive()
				|| TutorialCameraClient.active()
				|| MaidenCameraClient.active()
				|| KidoCinematicCamera.active();
	}

	/** Wash colour for a watched NPC, from its shown puppet's reiatsu primary colour; -1 when unavailable. */
	private static int npcWash(Entity npc) {
		try {
			if (HumanoidNpcPuppets.resolve(npc, npc.getId()) instanceof LivingEntity shown) {
				int colour = AppearanceVariables.get(shown)
						.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
				return data().washColourFor(colour);
			}
		} catch (RuntimeException ignored) {
			// fall back to the authored colour
		}
		return -1;
	}

	/** While watching an NPC's cutscene, hides the local player's own body and its shadow. */
	private static void hideViewer(RenderLivingEvent.Pre<?, ?, ?> event) {
		if (run == null || run.watched < 0 || !(event.getRenderState() instanceof AvatarRenderState avatar))
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || avatar.id != mc.player.getId())
			return;
		// The local body stays hidden during the hand-back only when returning to first person,
		// where it would otherwise block the incoming view.
		if (cutsceneActive() || run.saved.isFirstPerson()) {
			event.setCanceled(true);
			avatar.shadowRadius = 0.0F;
			avatar.shadowPieces.clear();
		}
	}

	private static void end() {
		Minecraft mc = Minecraft.getInstance();
		// Restores the camera type saved at start; the run is cleared even when options are not
		// available.
		if (run != null && mc.options != null)
			mc.options.setCameraType(run.saved);
		run = null;
	}

	/** Current game time plus the partial tick; 0 without a level. */
	private static double now(float partial) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? 0.0 : mc.level.getGameTime() + partial;
	}

	// ===== PUBLIC QUERIES / HOOKS =====
	/** True while the authored part of the cutscene is playing. */
	public static boolean cutsceneActive() {
		if (run == null || Minecraft.getInstance().level == null)
			return false;
		double s = run.seconds(now(0.0F));
		// Start tick is inclusive and length exclusive; the hand-back phase counts as inactive
		// here.
		return s >= 0.0 && s < data().length;
	}

	/** True while a run exists, including the hand-back phase. */
	public static boolean ownsCamera() {
		return run != null && Minecraft.getInstance().level != null;
	}

	/** Pins the player's look to the rotation saved at start. */
	private static void holdLook(Player player) {
		// Both current and previous rotations are set so interpolation between ticks cannot show
		// movement.
		player.setYRot(run.yaw);
		player.setXRot(run.pitch);
		player.yRotO = run.yaw;
		player.xRotO = run.pitch;
		player.setYHeadRot(run.yaw);
		player.yHeadRotO = run.yaw;
	}

	/** Camera eye and look-at point in world space for this frame, or null outside the authored part. */
	public static double[] camera(float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null || mc.level == null)
			return null;
		AuthoredCutscene data = data();
		double s = run.seconds(now(partial));
		// Outside [0, length) this returns null, so callers fall through to the hand-back or the
		// normal camera.
		if (s < 0.0 || s >= data.length)
			return null;
		if (mc.player != null)
			holdLook(mc.player);
		AuthoredCutscene.Camera c = data.cameraAt(s);
		// Stored in local form so fogShift can read the seat without converting back.
		run.localEye = c.eye();
		run.eye = run.world(c.eye());
		run.at = run.world(c.at());
		run.fov = c.fov();
		return new double[]{run.eye.x, run.eye.y, run.eye.z, run.at.x, run.at.y, run.at.z};
	}

	/**
	 * Eased move from the cutscene's last camera to the player's own view: position, yaw and pitch.
	 * Returns null outside the hand-back phase.
	 */
	public static double[] handBack(float partial, Vec3 nativePos, float nativeYaw, float nativePitch) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null || mc.level == null || mc.player == null)
			return null;
		AuthoredCutscene data = data();
		double s = run.seconds(now(partial));
		// u runs from 0 at the end of the authored part to 1 once the hand-back length has passed;
		// e.g. length 6 s, handBack 2 s, s 7 s gives u 0.5.
		double u = (s - data.length) / data.handBack;
		if (u < 0.0 || u >= 1.0)
			return null;
		holdLook(mc.player);

		AuthoredCutscene.Camera last = data.cameraAt(data.length);
		Vec3 from = run.world(last.eye());
		Vec3 at = run.world(last.at());
		Vec3 d = at.subtract(from);
		// Minecraft yaw from a direction: looking along +Z is 0 and along -X is 90 degrees.
		float fromYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float fromPitch = (float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		Vec3 to = nativePos;
		float toYaw = nativeYaw;
		float toPitch = nativePitch;
		if (run.saved.isFirstPerson()) {
			// Returning to first person: aim for the player's eyes and the held look.
			to = mc.player.getEyePosition(partial);
			toYaw = run.yaw;
			toPitch = run.pitch;
		}
		double k = AuthoredCutscene.smoothstep(u);
		run.fov = last.fov();
		Vec3 eye = data.handBackSwing ? swing(from, to, k) : from.lerp(to, k);
		return new double[]{eye.x, eye.y, eye.z,
				Mth.rotLerp((float) k, fromYaw, toYaw),
				Mth.lerp((float) k, fromPitch, Mth.clamp(toPitch, -89.0F, 89.0F))};
	}

	/** Fog shift for the default cutscene at the current camera seat; 0 otherwise. */
	static double fogShift() {
		return cutsceneActive() && ID.equals(playing) ? data().fogShift(run.localEye) : 0.0;
	}

	/** Moves along an arc around the caster's feet, interpolating angle, radius and height. */
	private static Vec3 swing(Vec3 from, Vec3 to, double k) {
		Vec3 c = run.feet;
		double ax = from.x - c.x, az = from.z - c.z;
		double bx = to.x - c.x, bz = to.z - c.z;
		double a0 = Math.atan2(ax, az), a1 = Math.atan2(bx, bz);
		// Wrapped into [-PI, PI] so the arc takes the shorter way round the feet.
		double da = a1 - a0;
		while (da > Math.PI) da -= 2 * Math.PI;
		while (da < -Math.PI) da += 2 * Math.PI;
		double a = a0 + da * k;
		// Radius and height are interpolated linearly while the angle follows the arc, so the path
		// bends around the caster instead of cutting through.
		double r = Math.hypot(ax, az) + (Math.hypot(bx, bz) - Math.hypot(ax, az)) * k;
		return new Vec3(c.x + Math.sin(a) * r, from.y + (to.y - from.y) * k, c.z + Math.cos(a) * r);
	}

	/** Authored FOV during the cutscene, eased back to the normal FOV during the hand-back. */
	private static void fov(ViewportEvent.ComputeFov event) {
		if (run == null)
			return;
		AuthoredCutscene data = data();
		double s = run.seconds(now((float) event.getPartialTick()));
		if (s < 0.0)
			return;
		if (s < data.length) {
			event.setFOV((float) data.cameraAt(s).fov());
		} else if (s < data.length + data.handBack) {
			double k = AuthoredCutscene.smoothstep((s - data.length) / data.handBack);
			// Blends from the last authored FOV toward the FOV computed by the normal view,
			// reaching it at k = 1.
			event.setFOV((float) (data.cameraAt(data.length).fov() + (event.getFOV() - data.cameraAt(data.length).fov()) * k));
		}
	}

	/**
	 * Per-tick upkeep: ends the run when the world changes, the player or watched NPC is gone, or it overruns,
	 * holds the look, and keeps the camera type right for each phase.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (run == null)
			return;
		if (mc.level == null || mc.player == null) {
			end();
			return;
		}
		AuthoredCutscene data = data();
		double s = run.seconds(mc.level.getGameTime());
		// Wall-clock limit so a stalled game clock cannot hold the camera forever; e.g. 6 s plus 2
		// s hand-back gives 13000 ms.
		long limitMs = (long) ((data.length + data.handBack) * 1000.0) + 5000L; // cutscene + hand-back + 5 s margin
		// Ends on a changed level, a start more than a second in the future, or a timeout.
		if (mc.level != run.level || s < -1.0 || System.currentTimeMillis() - run.startedMs > limitMs) {
			end();
			return;
		}
		if (run.watched >= 0) {
			if (!(mc.level.getEntity(run.watched) instanceof LivingEntity npc) || !npc.isAlive() || !mc.player.isAlive()) {
				end();
				return;
			}
			// Refreshed every tick so the wash follows changes to the NPC's shown appearance.
			run.washRgb = npcWash(npc);
		}
		holdLook(mc.player);
		if (s >= data.length + data.handBack) {
			end();
		} else if (s >= data.length) {
			if (!run.handingBack) {
				run.handingBack = true;
				// Third-person saves get their camera type back at hand-back start.
				if (!run.saved.isFirstPerson())
					mc.options.setCameraType(run.saved);
			}
			// First-person saves stay in third person for the whole hand-back, so the eased camera
			// path stays visible; end() puts first person back.
			if (run.saved.isFirstPerson())
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		} else {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}
	}

	// ===== INTERNAL SYSTEMS (input freeze) =====
	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (!ownsCamera())
			return;
		event.getInput().keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	/** Blocks attack/use/pick keys in-world while the camera is owned. */
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// Only in-world input is blocked; open screens keep their clicks and scrolling.
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Blocks in-world mouse scrolling (hotbar slot changes) while the camera is owned. */
	private static void freezeScroll(InputEvent.MouseScrollingEvent event) {
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	/** Hides every HUD layer except this overlay while the camera is owned. */
	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		if (ownsCamera() && !LAYER_ID.equals(event.getName()))
			event.setCanceled(true);
	}

	// ===== RENDER =====
	private static void registerLayer(RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER_ID, SenbonzakuraCutsceneClient::renderLayer);
	}

	private static int argb(double alpha, int rgb) {
		// Alpha is clamped to [0, 1] before scaling, e.g. 0.5 becomes 128 in the top byte.
		return (int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0) << 24 | rgb & 0xFFFFFF;
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (!cutsceneActive())
			return;
		Minecraft mc = Minecraft.getInstance();
		AuthoredCutscene data = data();
		double s = run.seconds(now(delta.getGameTimeDeltaPartialTick(false)));
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();

		// Vignette.
		double vig = data.vignetteAt(s);
		if (vig > 0.005)
			graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0.0F, 0.0F,
					w, h, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE, argb(vig, 0xFFFFFF));

		// Full-screen colour wash: the run's resolved colour, else the authored one.
		double wash = data.washAt(s);
		if (wash > 0.003)
			graphics.fill(0, 0, w, h, argb(wash * 0.8, run.washRgb >= 0 ? run.washRgb : data.washColour));

		// Flares at their projected screen positions.
		for (AuthoredCutscene.FlareAt f : data.flaresAt(s)) {
			double[] sp = project(run.world(f.point()), w, h);
			if (sp == null)
				continue;
			drawFlare(graphics, sp[0], sp[1], f.len() * w, f.strength(), h);
		}

		// Optional smoke veil from the "fx" section.
		JsonObject fx = data.section("fx");
		if (fx != null && fx.has("veil")) {
			// Veil keys are in ticks, so the time in seconds is scaled by 20.
			double k = veilAt(fx.getAsJsonArray("veil"), s * 20.0);
			if (k > 0.005) {
				// Two drifting smoke texture layers, then a flat smoke fill once the veil is thick.
				int smoke = 0xD2D6DC;
				for (int layer = 0; layer < 2; layer++) {
					int u = (int) Math.round(64.0 + 60.0 * Math.sin(s * (0.35 + 0.2 * layer) + layer * 2.1));
					int v = (int) Math.round(64.0 + 60.0 * Math.cos(s * (0.27 + 0.15 * layer) + layer * 1.3));
					graphics.blit(RenderPipelines.GUI_TEXTURED, VEIL,
							-w / 8, -h / 8, u, v, w + w / 4, h + h / 4, 128, 128, VEIL_SIZE, VEIL_SIZE, argb(Math.min(1.0, k * 1.6), 0xFFFFFF));
				}
				// The flat fill starts at veil 0.55 and is full at 1.0.
				double fill = AuthoredCutscene.smoothstep((k - 0.55) / 0.45);
				if (fill > 0.003)
					graphics.fill(0, 0, w, h, argb(fill, smoke));
			}
		}
		// Styled captions are drawn by ReleaseCaption; otherwise the plain centred caption line.
		if (data.captionStyle != null) {
			// An authored palette overrides the wash tint; the method returns here so the plain
			// caption is not drawn as well.
			ReleaseCaption.draw(graphics, mc, data, s, w, h, data.palette >= 0 ? data.palette
					: run.washRgb >= 0 ? run.washRgb : data.washColour);
			return;
		}
		AuthoredCutscene.CaptionAt cap = data.captionAt(s);
		if (cap != null && cap.alpha() > 0.01) {
			float texel = Math.max(1.0F, h * 0.045F / 16.0F); // scale from screen height, at least 1
			float top = (float) (h * data.captionY - 4.0F * texel);
			int drop = Math.max(1, Math.round(texel));
			// Shadow first, then the text.
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2.0F, top + drop, texel, texel, argb(0.85 * cap.alpha(), 0x282828));
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2.0F, top, texel, texel, argb(cap.alpha(), 0xFFFFFF));
		}
	}

	/** Smoothstep-eased keyframes [tick, value], clamped at both ends. */
	private static double veilAt(JsonArray keys, double T) {
		if (keys.isEmpty())
			return 0.0;
		double t0 = keys.get(0).getAsJsonArray().get(0).getAsDouble();
		double v0 = keys.get(0).getAsJsonArray().get(1).getAsDouble();
		if (T <= t0)
			return v0;
		for (int i = 1; i < keys.size(); i++) {
			double t1 = keys.get(i).getAsJsonArray().get(0).getAsDouble();
			double v1 = keys.get(i).getAsJsonArray().get(1).getAsDouble();
			if (T <= t1)
				return v0 + (v1 - v0) * AuthoredCutscene.smoothstep((T - t0) / Math.max(1e-6, t1 - t0));
			t0 = t1;
			v0 = v1;
		}
		return v0;
	}

	/** World point to GUI pixels using the run's camera. Null when behind the camera or looking straight up/down. */
	private static double[] project(Vec3 p, int w, int h) {
		Vec3 f = run.at.subtract(run.eye).normalize();
		Vec3 r = f.cross(new Vec3(0.0, 1.0, 0.0));
		if (r.lengthSqr() < 1e-9)
			return null;
		r = r.normalize();
		Vec3 u = r.cross(f);
		Vec3 v = p.subtract(run.eye);
		double z = v.dot(f);
		// Points closer than 0.05 along the view axis or behind it are not drawn.
		if (z < 0.05)
			return null;
		double tan = Math.tan(Math.toRadians(run.fov) / 2.0);
		double aspect = (double) w / Math.max(1, h);
		double x = v.dot(r) / (z * tan * aspect);
		double y = v.dot(u) / (z * tan);
		// Normalised coordinates in [-1, 1] map to pixels with y flipped, so +1 is the top of the
		// screen.
		return new double[]{(x + 1.0) / 2.0 * w, (1.0 - y) / 2.0 * h};
	}

	private static void drawFlare(GuiGraphicsExtractor graphics, double x, double y, double half, double k, int h) {
		int steps = 24;
		// Two horizontal streaks fading outward: a thick faint one under a thin bright one.
		// Thicknesses are fractions of screen height.
		for (int[] band : new int[][]{{Math.max(2, Math.round(h * 0.022F)), 30}, {Math.max(1, Math.round(h * 0.006F)), 85}}) {
			int thick = band[0];
			double a = band[1] / 100.0;
			for (int i = 0; i < steps; i++) {
				double d0 = half * i / steps;
				double d1 = half * (i + 1) / steps;
				double fall = 1.0 - (i + 0.5) / steps;
				int col = argb(a * k * fall, 0xFFECF6);
				int top = (int) Math.round(y - thick / 2.0);
				int bottom = top + thick;
				graphics.fill((int) Math.round(x + d0), top, (int) Math.round(x + d1), bottom, col);
				graphics.fill((int) Math.round(x - d1), top, (int) Math.round(x - d0), bottom, col);
			}
		}
		// Core: stacked shrinking boxes that build up a soft centre glow.
		int rings = 6;
		double core = h * 0.05;
		for (int i = 0; i < rings; i++) {
			double rr = core * (1.0 - (double) i / rings);
			// The outer four boxes are tinted and the two innermost are white.
			int col = argb(k / rings * 1.2, i < rings - 2 ? 0xFF8CC8 : 0xFFFFFF);
			graphics.fill((int) Math.round(x - rr), (int) Math.round(y - rr * 0.6), (int) Math.round(x + rr), (int) Math.round(y + rr * 0.6), col);
		}
	}
}
