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

import org.jspecify.annotations.Nullable;

/**
 * Client side of the authored release cutscenes (Senbonzakura Bankai by default). The camera
 * follows the authored path relative to the caster, then hands back to normal play. Movement,
 * interaction, scrolling and the HUD are frozen while the cutscene owns the camera.
 */
public final class SenbonzakuraCutsceneClient {
	static final String ID = "senbonzakura_bankai";

	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "senbonzakura_cutscene");

	private static final Identifier VIGNETTE = Identifier
			.fromNamespaceAndPath("bleachcraft", "textures/gui/cutscene/vignette.png");
	private static final int VIGNETTE_SIZE = 256;

	private static boolean registered;
	private static Run run;

	private SenbonzakuraCutsceneClient() {
	}

	private static final class Run {
		final long startTick;
		final Vec3 feet;
		final Vec3 right, behind;
		final float yaw, pitch;
		final CameraType saved;
		/** Wash hue this run was started with, -1 = data default. */
		int washRgb = -1;
		/** Entity id this run is watching rather than owning, else -1. */
		int watched = -1;
		/**
		 * The level is captured so tick() can tell when the run has outlived its level.
		 */
		final ClientLevel level = Minecraft.getInstance().level;
		final long startedMs = System.currentTimeMillis();
		boolean handingBack;
		Vec3 eye = Vec3.ZERO, at = Vec3.ZERO;
		double fov = 70;
		double[] localEye = new double[]{0, 0, 0};

		Run(long startTick, Vec3 feet, float casterYaw, float yaw, float pitch, CameraType saved) {
			this.startTick = startTick;
			this.feet = feet;
			double r = Math.toRadians(casterYaw);
			double s = Math.sin(r), c = Math.cos(r);
			// Unit side and back vectors from the caster's yaw. At yaw 0, s=0 and c=1, so
			// right=(-1,0,0) and behind=(0,0,-1). Up is always world Y and never rotates.
			this.right = new Vec3(-c, 0, -s); // camera right at yaw
			this.behind = new Vec3(s, 0, -c); // reversed view direction at yaw
			this.yaw = yaw;
			this.pitch = pitch;
			this.saved = saved;
		}

		double seconds(double now) {
			// Ticks to seconds at 20 ticks per second, counting partial ticks. 30 ticks after
			// start gives 1.5. The result is negative before the start tick.
			return (now - startTick) / 20.0;
		}

		/** Cutscene-local (right, up, behind) → world. */
		Vec3 world(double[] p) {
			return feet.add(right.scale(p[0])).add(0, p[1], 0).add(behind.scale(p[2]));
		}
	}

	public static void register(IEventBus modBus) {
		// Registering twice would add every listener twice.
		if (registered)
			return;
		registered = true;
		modBus.addListener(SenbonzakuraCutsceneClient::registerLayer);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::tick);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::fov);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideHud);
		NeoForge.EVENT_BUS.addListener(SenbonzakuraCutsceneClient::hideViewer);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> end());
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeInteraction);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SenbonzakuraCutsceneClient::freezeScroll);
	}

	/** Which authored cutscene is currently playing — all the timing helpers read it. */
	private static String playing = ID;

	static AuthoredCutscene data() {
		return AuthoredCutscene.get(playing);
	}

	/** An NPC release heard but not yet seen — starts as soon as the NPC's entity streams in. */
	private static @Nullable NpcReleaseCutscenePayload pending;
	private static long pendingSince;
	private static final int PENDING_TICKS = 40;

	/** Starts the Senbonzakura Bankai cutscene. */
	static void start(long startTick, Vec3 feet, float casterYaw) {
		start(ID, startTick, feet, casterYaw);
	}

	/** Plays the named authored cutscene. */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw) {
		start(id, startTick, feet, casterYaw, -1);
	}

	/** As {@link #start(String, long, Vec3, float)} with a fixed wash hue (RGB); -1 = data default. */
	public static void start(String id, long startTick, Vec3 feet, float casterYaw, int washRgb) {
		var mc = Minecraft.getInstance();
		playing = id;
		if (mc.player == null)
			return;
		// Restarting a run already in view keeps the original saved camera type, so there is
		// still something to hand back to.
		CameraType saved = run != null ? run.saved : mc.options.getCameraType();
		run = new Run(startTick, feet, casterYaw, mc.player.getYRot(), mc.player.getXRot(), saved);
		run.washRgb = washRgb;
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	static void cancel() {
		// Only a run this player owns is cancelled. A watched NPC release ends only through
		// accept() or tick().
		if (run != null && run.watched < 0)
			end();
	}

	/** Cancel only the run started under {@code id}. */
	public static void cancel(String id) {
		if (run != null && run.watched < 0 && playing.equals(id))
			end();
	}

	/** Handles an NPC release cutscene broadcast: watch it now, or once the NPC streams in. */
	public static void accept(NpcReleaseCutscenePayload payload) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		// Kind 1 ends the release: drop a pending one and stop watching that NPC.
		if (payload.kind() == 1) {
			if (pending != null && pending.npcId() == payload.npcId())
				pending = null;
			if (run != null && run.watched == payload.npcId())
				end();
			return;
		}
		if (payload.cutscene().isEmpty())
			return;
		if (mc.level.getEntity(payload.npcId()) instanceof LivingEntity npc) {
			if (!npc.isAlive())
				return;
			watch(payload.cutscene(), payload.tick(), payload.origin(), payload.yaw(), npc);
		} else {
			// Only one release can wait. A newer payload replaces the older one, and the wait
			// restarts.
			pending = payload;
			pendingSince = mc.level.getGameTime();
		}
	}

	private static void retryPending(Minecraft mc) {
		if (pending == null)
			return;
		// A pending payload waits at most 40 ticks, 2 seconds of game time, for the NPC to stream
		// in.
		if (mc.level == null || mc.player == null || mc.level.getGameTime() - pendingSince > PENDING_TICKS) {
			pending = null;
			return;
		}
		if (mc.level.getEntity(pending.npcId()) instanceof LivingEntity npc) {
			var p = pending;
			// Cleared before watch() so one payload starts at most one run, even if watch()
			// refuses.
			pending = null;
			if (npc.isAlive())
				watch(p.cutscene(), p.tick(), p.origin(), p.yaw(), npc);
		}
	}

	/** Plays an NPC's release cutscene for this player, unless another camera is already running. */
	private static void watch(String id, long startTick, Vec3 feet, float npcYaw, LivingEntity npc) {
		var mc = Minecraft.getInstance();
		// An existing run, owned or watched, is never replaced by a watch.
		if (run != null || anotherCutscene())
			return;
		AuthoredCutscene data;
		try {
			data = AuthoredCutscene.get(id);
		} catch (RuntimeException missing) {
			BleachcraftMod.LOGGER.warn("No release cutscene {} to watch on NPC {}", id, npc.getId(), missing);
			return;
		}
		// A late watcher joins mid-path by game time, but never once the whole path is over.
		if ((mc.level.getGameTime() - startTick) / 20.0 >= data.length)
			return; // the release already finished — nothing left to watch
		playing = id;
		run = new Run(startTick, feet, npcYaw, mc.player.getYRot(), mc.player.getXRot(), mc.options.getCameraType());
		run.watched = npc.getId();
		run.washRgb = npcWash(npc);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	private static boolean anotherCutscene() {
		return VollstandigCutsceneClient.cameraActive()
				|| VisionaryCutsceneClient.cameraActive()
				|| HassheinCutsceneClient.cameraActive()
				|| TutorialCameraClient.active()
				|| MaidenCameraClient.active()
				|| KidoCinematicCamera.active();
	}

	private static int npcWash(Entity npc) {
		try {
			var shown = HumanoidNpcPuppets.resolve(npc, npc.getId());
			if (shown instanceof LivingEntity le)
				return data().washColourFor(AppearanceVariables.get(le).getReiatsuVisualProfile()
						.primaryColor().rgb() & 0xFFFFFF);
		} catch (RuntimeException e) {
			// appearance data not available yet — fall back to the data default
		}
		return -1;
	}

	/** While watching an NPC, hide the local player, shadow included. */
	private static void hideViewer(RenderLivingEvent.Pre<?, ?, ?> event) {
		if (run == null || run.watched < 0)
			return;
		if (event.getRenderState() instanceof AvatarRenderState avatar) {
			var mc = Minecraft.getInstance();
			// During hand-back the local player stays hidden only for a first-person watcher. That
			// camera swings back into the player's own eye.
			if (mc.player != null && avatar.id == mc.player.getId() && (cutsceneActive() || run.saved.isFirstPerson())) {
				event.setCanceled(true);
				// Cancelling the render alone would still leave the shadow drawn, so it is cleared
				// as well.
				avatar.shadowRadius = 0;
				avatar.shadowPieces.clear();
			}
		}
	}

	private static void end() {
		var mc = Minecraft.getInstance();
		// The options object may be null during shutdown, so the camera type is restored only when
		// both exist.
		if (run != null && mc.options != null)
			mc.options.setCameraType(run.saved);
		run = null;
	}

	private static double now(float partialTick) {
		var mc = Minecraft.getInstance(); // level game time + partial tick
		return mc.level == null ? 0 : mc.level.getGameTime() + partialTick;
	}

	/** True while the authored camera path is playing. */
	public static boolean cutsceneActive() {
		if (run == null || Minecraft.getInstance().level == null)
			return false;
		double s = run.seconds(now(0));
		return s >= 0 && s < data().length;
	}

	/** The camera is still owned by a playing or handing-back run. */
	public static boolean ownsCamera() {
		// Also true before the start tick and through the hand-back, so input and the HUD stay
		// frozen for the whole run.
		return run != null && Minecraft.getInstance().level != null;
	}

	/** Pins the player's rotation to the look saved when the run started. */
	private static void holdLook(Player player) {
		player.setYRot(run.yaw);
		player.setXRot(run.pitch);
		player.yRotO = run.yaw;
		player.xRotO = run.pitch;
		player.setYHeadRot(run.yaw);
		player.yHeadRotO = run.yaw;
	}

	/** Driven authored camera for the cinematic perspective; null once handed back (or inactive). */
	public static double[] camera(float partialTick) {
		var mc = Minecraft.getInstance();
		if (run == null || mc.level == null)
			return null;
		AuthoredCutscene data = data();
		double s = run.seconds(now(partialTick));
		if (s < 0 || s >= data.length)
			return null;
		if (mc.player != null)
			holdLook(mc.player);
		AuthoredCutscene.Camera c = data.cameraAt(s);
		// These fields are read later by project() and fogShift(). They only hold the current pose
		// if this runs before the GUI layer in the same frame.
		run.localEye = c.eye();
		run.eye = run.world(c.eye());
		run.at = run.world(c.at());
		run.fov = c.fov();
		return new double[]{run.eye.x, run.eye.y, run.eye.z, run.at.x, run.at.y, run.at.z};
	}

	/** Hand-back pose: from the path's end position back to where the native camera sits.
	 *  Returns {eyeX,Y,Z,yaw,pitch} or null. */
	public static double[] handBack(float partialTick, Vec3 nativePos, float nativeYaw, float nativePitch) {
		var mc = Minecraft.getInstance();
		if (run == null || mc.level == null || mc.player == null)
			return null;
		AuthoredCutscene data = data();
		double s = run.seconds(now(partialTick));
		// Hand-back progress from 0 to 1. With length 8, handBack 1.5 and s 8.75, u is 0.5.
		// Outside [0, 1) there is no hand-back pose.
		double u = (s - data.length) / data.handBack;
		if (u < 0 || u >= 1)
			return null;
		holdLook(mc.player);
		// The path's own end pose in world space.
		AuthoredCutscene.Camera last = data.cameraAt(data.length);
		Vec3 from = run.world(last.eye());
		Vec3 at = run.world(last.at());
		Vec3 d = at.subtract(from);
		// Yaw and pitch of the path's final look, in Minecraft's convention where yaw 0 faces +Z.
		// This lets rotLerp below start exactly where the path stopped.
		float fromYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float fromPitch = (float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		// A first-person watcher returns to their own eye and the held look.
		Vec3 to = nativePos;
		float toYaw = nativeYaw, toPitch = nativePitch;
		if (run.saved.isFirstPerson()) {
			to = mc.player.getEyePosition(partialTick);
			toYaw = run.yaw;
			toPitch = run.pitch;
		}
		double k = AuthoredCutscene.smoothstep(u);
		run.fov = last.fov();
		Vec3 p = data.handBackSwing ? swing(from, to, k) : from.lerp(to, k);
		return new double[]{p.x, p.y, p.z,
				Mth.rotLerp((float) k, fromYaw, toYaw),
				Mth.lerp((float) k, fromPitch, Mth.clamp(toPitch, -89, 89))};
	}

	/** The shorter sweep around the caster with radius and height interpolated, instead of
	 *  one straight line. */
	private static Vec3 swing(Vec3 from, Vec3 to, double k) {
		Vec3 c = run.feet;
		double ax = from.x - c.x, az = from.z - c.z;
		double bx = to.x - c.x, bz = to.z - c.z;
		// Wrapping da into [-π, π] takes the shorter arc. From 170° to -170°, da goes from -340°
		// to +20°, not a near-full circle.
		double a0 = Math.atan2(ax, az), a1 = Math.atan2(bx, bz), da = a1 - a0;
		while (da > Math.PI) da -= 2 * Math.PI;
		while (da < -Math.PI) da += 2 * Math.PI;
		double a = a0 + da * k;
		double r = Math.hypot(ax, az) + (Math.hypot(bx, bz) - Math.hypot(ax, az)) * k;
		return new Vec3(c.x + Math.sin(a) * r, from.y + (to.y - from.y) * k, c.z + Math.cos(a) * r);
	}

	/** Fog shift authored by the Senbonzakura cutscene at the current camera position, else 0. */
	static double fogShift() {
		return cutsceneActive() && ID.equals(playing) ? data().fogShift(run.localEye) : 0;
	}

	private static void fov(ViewportEvent.ComputeFov event) {
		if (run == null)
			return;
		AuthoredCutscene data = data();
		double s = run.seconds(now((float) event.getPartialTick()));
		if (s < 0)
			return;
		if (s < data.length)
			event.setFOV((float) data.cameraAt(s).fov());
		else if (s < data.length + data.handBack) {
			double k = AuthoredCutscene.smoothstep((s - data.length) / data.handBack);
			// Blends from the path's last FOV toward the FOV the game would otherwise use,
			// matching the position hand-back.
			event.setFOV((float) (data.cameraAt(data.length).fov() + (event.getFOV() - data.cameraAt(data.length).fov()) * k));
		}
	}

	private static void tick(ClientTickEvent.Post event) {
		var mc = Minecraft.getInstance();
		retryPending(mc);
		if (run == null)
			return;
		if (mc.level == null || mc.player == null) {
			end();
			return;
		}
		// A run belongs to one level at one time: a changed level, a clock that jumped back or a
		// run far past its length means the camera belongs to nothing anymore — release it.
		AuthoredCutscene data = data();
		double s = run.seconds(mc.level.getGameTime());
		long limitMs = (long) ((data.length + data.handBack) * 1000) + 5000;
		// Comparing by identity catches a level swap even when the new level's clock is close.
		// With length 10 and handBack 2, the wall-clock limit is 17000 ms.
		if (mc.level != run.level || s < -1 || System.currentTimeMillis() - run.startedMs > limitMs) {
			end();
			return;
		}
		if (run.watched >= 0) {
			if (!(mc.level.getEntity(run.watched) instanceof LivingEntity npc)
					|| !npc.isAlive() || !mc.player.isAlive()) {
				end(); // NPC unloaded or died, or the player died
				return;
			}
			// Refreshed every tick because the NPC's appearance data may arrive after the watch
			// starts.
			run.washRgb = npcWash(npc);
		}
		holdLook(mc.player);
		if (s >= data.length + data.handBack) {
			end();
			return;
		}
		if (s >= data.length) {
			if (!run.handingBack) {
				run.handingBack = true;
				// A third-person watcher gets their own camera type back at once.
				if (!run.saved.isFirstPerson())
					mc.options.setCameraType(run.saved);
			}
			// A first-person watcher stays in third person until the hand-back ends.
			if (run.saved.isFirstPerson())
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		} else {
			// Reapplied every tick so the perspective key cannot leave third person while the path
			// plays.
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}
	}

	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (!ownsCamera())
			return;
		// Highest priority lets the freeze apply before normal-priority listeners read the input.
		event.getInput().keyPresses = Input.EMPTY;
		// Clearing the keys is not enough: the move vector is zeroed as well.
		LichtSchildRushClient.zeroMoveVector(event.getInput());
	}

	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// With a screen open, keys and scrolling go to the screen as usual.
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Scrolling would switch hotbar slots during the cutscene. */
	private static void freezeScroll(InputEvent.MouseScrollingEvent event) {
		if (ownsCamera() && Minecraft.getInstance().gui.screen() == null)
			event.setCanceled(true);
	}

	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		// Every GUI layer except this cutscene's own is hidden.
		if (ownsCamera() && !LAYER_ID.equals(event.getName()))
			event.setCanceled(true);
	}

	private static void registerLayer(RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER_ID, SenbonzakuraCutsceneClient::renderLayer);
	}

	private static int argb(double alpha, int rgb) {
		// The alpha is clamped, then scaled to a byte. 0.5 gives 128 in the top byte.
		return ((int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0) << 24) | (rgb & 0xFFFFFF);
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (!cutsceneActive())
			return;
		var mc = Minecraft.getInstance();
		AuthoredCutscene data = data();
		double s = run.seconds(now(delta.getGameTimeDeltaPartialTick(false)));
		int w = graphics.guiWidth(), h = graphics.guiHeight();
		double vig = data.vignetteAt(s);
		if (vig > 0.005)
			graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, w, h, VIGNETTE_SIZE, VIGNETTE_SIZE,
					VIGNETTE_SIZE, VIGNETTE_SIZE, argb(vig, 0xFFFFFF));
		double wash = data.washAt(s);
		if (wash > 0.003)
			graphics.fill(0, 0, w, h, argb(wash * 0.8, run.washRgb >= 0 ? run.washRgb : data.washColour));
		// Authored lens flares
		for (AuthoredCutscene.FlareAt f : data.flaresAt(s)) {
			double[] sp = project(run.world(f.point()), w, h);
			if (sp == null)
				continue;
			drawFlare(graphics, sp[0], sp[1], f.len() * w, f.strength(), h);
		}
		// Screen effects from the "fx" section: under the veil, the smoke veil, then over it.
		JsonObject fx = data.section("fx");
		if (fx != null)
			ScreenReleaseFx.drawUnderVeil(graphics, fx, s);
		if (fx != null && fx.has("veil")) {
			// Veil keys are in ticks, so seconds are converted back.
			double k = veilAt(fx.getAsJsonArray("veil"), s * 20.0);
			if (k > 0.005) {
				int[] shade = ScreenSmokeVeil.releaseShade(fx);
				ScreenSmokeVeil.draw(graphics, k, s, shade[0], shade[1], 1.0);
			}
		}
		if (fx != null)
			ScreenReleaseFx.drawOverVeil(graphics, fx, s);
		// Cutscenes with a caption style draw their own captions;
		// all other cutscenes keep the shared subtitle.
		if (data.captionStyle != null) {
			ReleaseCaption.draw(graphics, mc, data, s, w, h,
					data.palette >= 0 ? data.palette : run.washRgb >= 0 ? run.washRgb : data.washColour);
			return;
		}
		AuthoredCutscene.CaptionAt cap = data.captionAt(s);
		if (cap != null && cap.alpha() > 0.01) {
			// One font texel is 4.5% of screen height over 16. At h=480 that is 1.35, and it never
			// goes below 1.
			float texel = Math.max(1f, h * 0.045f / 16f);
			float top = (float) (h * data.captionY - 4 * texel);
			int drop = Math.max(1, Math.round(texel));
			// The dark copy is drawn first, one texel lower, as a drop shadow under the white
			// text.
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2f, top + drop, texel, texel, argb(0.85 * cap.alpha(), 0x282828));
			CharacterSelectType.drawCentered(graphics, mc.font, cap.text(), w / 2f, top, texel, texel, argb(cap.alpha(), 0xFFFFFF));
		}
	}

	/** Smoothstepped key curve over tick time (authored [tick, value] keys). */
	private static double veilAt(JsonArray keys, double T) {
		if (keys.isEmpty())
			return 0;
		double t0 = keys.get(0).getAsJsonArray().get(0).getAsDouble();
		double v0 = keys.get(0).getAsJsonArray().get(1).getAsDouble();
		// Before the first key the first value holds. After the last key the last value holds.
		// Keys are assumed in ascending tick order.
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

	/** World → screen for the cinematic camera. */
	private static double[] project(Vec3 p, int w, int h) {
		// A degenerate cross product means the camera looks straight up or down, so the screen
		// basis is undefined and nothing is drawn.
		Vec3 f = run.at.subtract(run.eye).normalize();
		Vec3 r = f.cross(new Vec3(0, 1, 0));
		if (r.lengthSqr() < 1.0E-9)
			return null;
		r = r.normalize();
		Vec3 u = r.cross(f);
		Vec3 v = p.subtract(run.eye);
		double z = v.dot(f);
		// Points behind the camera or closer than 0.05 blocks are skipped. This avoids mirrored or
		// exploding screen coordinates.
		if (z < 0.05)
			return null;
		double tan = Math.tan(Math.toRadians(run.fov) / 2);
		double aspect = (double) w / Math.max(1, h);
		// run.fov is treated as vertical, so x is divided by the aspect ratio. Both axes are then
		// in [-1, 1] for on-screen points.
		double x = v.dot(r) / (z * tan * aspect);
		double y = v.dot(u) / (z * tan);
		// Y is flipped because GUI y grows downward.
		return new double[]{(x + 1) / 2 * w, (1 - y) / 2 * h};
	}

	private static void drawFlare(GuiGraphicsExtractor graphics, double x, double y, double half, double k, int h) {
		int steps = 24;
		// There are two mirrored streaks, a wide one at 30% and a thin one at 85%. At h=480 they
		// are 11 and 3 pixels thick.
		for (int[] band : new int[][]{{Math.max(2, Math.round(h * 0.022f)), 30}, {Math.max(1, Math.round(h * 0.006f)), 85}}) {
			int thick = band[0];
			double a = band[1] / 100.0;
			for (int i = 0; i < steps; i++) {
				double d0 = half * i / steps, d1 = half * (i + 1) / steps;
				// Each of the 24 segments fades linearly toward the streak's tip.
				double fall = 1 - (i + 0.5) / steps;
				int col = argb(a * k * fall, 0xFFECF6);
				int top = (int) Math.round(y - thick / 2.0), bottom = top + thick;
				graphics.fill((int) Math.round(x + d0), top, (int) Math.round(x + d1), bottom, col);
				graphics.fill((int) Math.round(x - d1), top, (int) Math.round(x - d0), bottom, col);
			}
		}
		int rings = 6;
		double core = h * 0.05;
		for (int i = 0; i < rings; i++) {
			double rr = core * (1 - (double) i / rings);
			// The six shrinking rectangles overlap, so alpha builds up toward the core. The inner
			// two are white.
			int col = argb(k / rings * 1.2, i < rings - 2 ? 0xFF8CC8 : 0xFFFFFF);
			graphics.fill((int) Math.round(x - rr), (int) Math.round(y - rr * 0.6),
					(int) Math.round(x + rr), (int) Math.round(y + rr * 0.6), col);
		}
	}

}
