package net.mcreator.bleachcraft.client.vollstandig;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingCutsceneStaff;
import net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.kido.KidoCinematicCamera;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.ExplodeImpactFrameClient;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.VollstandigCutscenePayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;

/**
 * Client side of the Vollstandig cutscene (see {@link VollstandigCutscene}): the camera, the Ginto puppets
 * rendered through {@link GintoVfxRenderer}, the impact frames fired through
 * {@link ExplodeImpactFrameClient}, and the GUI overlay with its burning caption.
 */
public final class VollstandigCutsceneClient {

	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "vollstandig_cutscene");
	private static final ContextKey<List<Submission>> FRAMES =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "vollstandig_frames"));

	/** runs anchored farther than this many blocks from the camera are not extracted. */
	private static final double RENDER_DISTANCE = 160.0;

	private static final float IMPACT_FRAME_RADIUS = 200.0F;
	private static final float IMPACT_FRAME_BLAST = 4.0F;
	/** share of the caster's palette tinted into the impact frames. */
	private static final float IMPACT_STAR_TINT_SHARE = 0.33F;
	/** seconds a beat may be reached late and still fire. */
	private static final double IMPACT_FRAME_FRESH = 0.15;

	// ----------------------------------------------------- the phased puppet descriptors, built once

	/** Phased descriptors by model name; the EXPLODE variants live here too, keyed with a {@code #E} suffix. */
	private static final java.util.Map<String, GintoModel> PHASED = new java.util.HashMap<>();

	/** One renderer per model, layer and descriptor. */
	private static final java.util.Map<String, GintoVfxRenderer> RENDERERS = new java.util.HashMap<>();

	/** One run per caster. */
	private static final java.util.Map<Integer, Run> RUNS = new java.util.LinkedHashMap<>();
	private static ClientLevel activeLevel;

	/** The run driving this client's camera, as caster or as spectator. */
	private static Run local;
	private static CameraType savedCamera;

	record Submission(GintoVfxRenderer renderer, GeoRenderState state, GalaxyStaff staff) {
		Submission(GintoVfxRenderer renderer, GeoRenderState state) {
			this(renderer, state, null);
		}
	}

	/** The immediate-mode galaxy draw submission for one staff beat. */
	record GalaxyStaff(
			GintoModel model,
			GintoVfxObject object,
			GintoVfxRenderer.Frame frame,
			float partial,
			DeathdealingCutsceneStaff.Owner owner,
			String key,
			String layer,
			float restScale) {
	}

	/** Schrift D runs draw their props through the galaxy staff path while the reiatsu shader is active. */
	private static boolean galaxyRun(Run run) {
		return "D".equals(run.schrift) && ReiatsuShaderClient.isActive();
	}

	private static float galaxyRestScale(String model) {
		return "vollstandig_heart".equals(model) ? 0.4F : 1.0F;
	}

	/** One D prop, anchored at the run and handed to the galaxy staff renderer. */
	private static void addGalaxy(List<Submission> out, Run run, GintoModel model, String clip,
			double seconds, boolean loop, Vec3 camera, GeckoMaterialLayers.Look look, float partial,
			ExtractLevelRenderStateEvent event, String layer) {
		GintoVfxObject object = run.objects.computeIfAbsent(model.name(), key -> new GintoVfxObject());
		GintoVfxRenderer.Frame frame = GintoVfxRenderer.Frame.world(
				clip, Math.max(0.0, seconds), loop, run.anchor, run.rotation,
				null, look, null, 15728880, run.anchor.distanceToSqr(camera));
		out.add(new Submission(null, null, new GalaxyStaff(
				model, object, frame, partial,
				DeathdealingCutsceneStaff.Owner.of(event.getLevel().getEntity(run.casterId)),
				layer + "|" + run.casterId, layer, galaxyRestScale(model.name()))));
	}

	/** One run: a fixed frame converting cutscene-local positions into the world, plus the caster's look. */
	static final class Run {
		final int casterId;
		final long startTick;
		final Vec3 anchor;
		final float yaw;
		final String schrift;
		final Vec3 forward;
		final Vec3 right;
		final Quaternionf rotation;
		final java.util.Map<String, GintoVfxObject> objects = new java.util.HashMap<>();
		final BitSet impactsPassed = new BitSet();
		GeckoMaterialLayers.Look look;
		/** whether this client only watches the run as a spectator rather than casting it. */
		boolean watched;
		/** the spectator's look, held for as long as he watches. */
		float heldYaw;
		float heldPitch;

		/**
		 * Forward is the unit vector the caster faces at this yaw, and right is forward turned a
		 * quarter turn; at yaw 0 forward is (0, 0, 1) and right is (-1, 0, 0).
		 */
		Run(VollstandigCutscenePayload p) {
			this.casterId = p.casterId();
			this.startTick = p.startTick();
			this.anchor = p.anchor();
			this.yaw = p.yaw();
			this.schrift = p.schrift();
			double r = Math.toRadians(yaw);
			this.forward = new Vec3(-Math.sin(r), 0.0, Math.cos(r));
			this.right = new Vec3(-forward.z, 0.0, forward.x);
			// The quaternion turns the models about Y so their local axes follow the run's facing
			// rather than the world axes.
			this.rotation = new Quaternionf().rotationY((float) Math.atan2(-forward.x, -forward.z));
		}

		double seconds(double now) {
			// Twenty ticks to the second: 30 ticks after startTick gives 1.5 s; before the start
			// the result is negative.
			return (now - startTick) / 20.0;
		}

		/** cutscene-local → world: {@code x} to the caster’s right, {@code y} up, {@code z} behind him. */
		Vec3 world(double x, double y, double z) {
			// Local z is negated along forward, so a positive z lands behind the caster, matching
			// the world frame the camera track is written in.
			return anchor.add(right.scale(x)).add(0.0, y, 0.0).add(forward.scale(-z));
		}
	}

	private VollstandigCutsceneClient() {
	}

	public static void register(IEventBus modBus) {
		modBus.addListener(VollstandigCutsceneClient::registerLayer);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::tick);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::extract);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::submit);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::fov);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::hideHud);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::logout);
		NeoForge.EVENT_BUS.addListener(VollstandigCutsceneClient::hideViewer);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VollstandigCutsceneClient::freezeMovement);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VollstandigCutsceneClient::freezeInteraction);
	}

	/**
	 * A cast reaches this client. START takes the caster's camera; WATCH lets a spectator follow the run
	 * over his own shoulder; STOP ends the run.
	 */
	public static void accept(VollstandigCutscenePayload payload) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || payload == null) {
			return;
		}
		ensureLevel(mc.level);
		Run running = RUNS.get(payload.casterId());
		boolean watch = payload.phase() == VollstandigCutscenePayload.Phase.WATCH;
		// A START or WATCH repeated for the same run is not a new run; it keeps the existing run,
		// its passed impact frames and its objects, and only arms a spectator who has no camera
		// yet.
		if ((payload.phase() == VollstandigCutscenePayload.Phase.START || watch)
				&& running != null && running.startTick == payload.startTick()) {
			if (watch && local == null) {
				watch(mc, running);
			}
			return;
		}
		// Any other payload for this caster replaces its run, so a local camera tied to the old
		// run is released first.
		Run old = RUNS.remove(payload.casterId());
		if (old != null && old == local) {
			endLocal(mc);
		}
		if (payload.phase() == VollstandigCutscenePayload.Phase.STOP) {
			AbilityFacingHold.release(payload.casterId());
			return;
		}
		VollstandigCutscene data = VollstandigCutscene.get();
		Run run = new Run(payload);
		run.look = look(mc.level, run.casterId);
		RUNS.put(run.casterId, run);
		// The caster's facing is held until the cutscene's length in ticks has elapsed from the
		// start, e.g. 6.5 s holds until startTick + 130.
		AbilityFacingHold.hold(run.casterId, run.yaw, 0.0F, run.startTick + Math.round(data.length * 20.0));
		if (mc.player != null && mc.player.getId() == run.casterId) {
			// A run this client casts always takes the camera, even from a run it was watching.
			if (local != null) {
				endLocal(mc);
			}
			local = run;
			// The camera type from before the first cutscene is kept, so chained runs restore the
			// player's own choice and not the forced third person.
			if (savedCamera == null) {
				savedCamera = mc.options.getCameraType();
			}
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		} else if (watch && local == null) {
			watch(mc, run);
		}
	}

	/** Arms a WATCH spectator: the player is frozen on his facing and the camera follows the run. */
	private static void watch(Minecraft mc, Run run) {
		// A spectator never takes the camera while another cutscene owns it, nor joins a run whose
		// caster is gone or whose length has passed.
		if (mc.player == null || mc.level == null || anotherCutscene()) {
			return;
		}
		if (!(mc.level.getEntity(run.casterId) instanceof LivingEntity caster) || !caster.isAlive()) {
			return;
		}
		if (run.seconds(mc.level.getGameTime()) >= VollstandigCutscene.get().length) {
			return;
		}
		run.watched = true;
		run.heldYaw = mc.player.getYRot();
		run.heldPitch = mc.player.getXRot();
		local = run;
		if (savedCamera == null) {
			savedCamera = mc.options.getCameraType();
		}
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/** Another cutscene owns the camera right now. */
	private static boolean anotherCutscene() {
		return SenbonzakuraCutsceneClient.ownsCamera()
				|| VisionaryCutsceneClient.cameraActive()
				|| HassheinCutsceneClient.cameraActive()
				|| TutorialCameraClient.active()
				|| MaidenCameraClient.active()
				|| KidoCinematicCamera.active();
	}

	/** Keeps the spectator's body on the look he had when he started watching. */
	private static void holdLook(Player player, Run run) {
		player.setYRot(run.heldYaw);
		player.setXRot(run.heldPitch);
		// The previous-tick rotations are set too, so interpolation between ticks cannot swing the
		// body away from the held look.
		player.yRotO = run.heldYaw;
		player.xRotO = run.heldPitch;
		player.setYHeadRot(run.heldYaw);
		player.yHeadRotO = run.heldYaw;
	}

	/** Hides the watching player's own body and shadow while the cutscene camera is active. */
	private static void hideViewer(RenderLivingEvent.Pre<?, ?, ?> event) {
		if (local == null || !local.watched) {
			return;
		}
		if (!(event.getRenderState() instanceof AvatarRenderState avatar) || !cameraActive()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || avatar.id != mc.player.getId()) {
			return;
		}
		event.setCanceled(true);
		// Cancelling alone still leaves the shadow drawn, so it is emptied on the render state as
		// well.
		avatar.shadowRadius = 0.0F;
		avatar.shadowPieces.clear();
	}

	/** The caster's reiatsu colour and profile, or a default look when he cannot be resolved. */
	static GeckoMaterialLayers.Look look(ClientLevel level, int casterId) {
		return look(level, casterId, null);
	}

	/** The look of the caster, read from {@code known} when the caller already holds it. */
	static GeckoMaterialLayers.Look look(ClientLevel level, int casterId, Entity known) {
		Entity caster = known != null ? known : HumanoidNpcPuppets.resolve(level.getEntity(casterId), casterId);
		if (caster instanceof LivingEntity living) {
			AppearanceVariables appearance = AppearanceVariables.get(living);
			return new GeckoMaterialLayers.Look(
					appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF,
					0xFFFFFF, 1.0F, 0.35F, ReiatsuProfileSnapshot.capture(appearance));
		}
		return new GeckoMaterialLayers.Look(0x00BFFF, 0xFFFFFF, 1.0F, 0.35F, ReiatsuProfileSnapshot.capture(null));
	}

	private static double now(Minecraft mc, float partial) {
		return mc.level == null ? 0.0 : mc.level.getGameTime() + partial;
	}

	// --------------------------------------------------------------------------------- the camera

	/** True while the local run is inside the cutscene's length. */
	public static boolean cameraActive() {
		Minecraft mc = Minecraft.getInstance();
		if (local == null || mc.level == null) {
			return false;
		}
		double s = local.seconds(mc.level.getGameTime());
		// Inactive before the start tick as well as after the length, so a run received early does
		// not move the camera yet.
		return s >= 0.0 && s < VollstandigCutscene.get().length;
	}

	/** The shot in the world frame as eye and target positions, or null when the camera is inactive. */
	public static double[] camera(float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (!cameraActive()) {
			return null;
		}
		VollstandigCutscene data = VollstandigCutscene.get();
		if (local.watched && mc.player != null) {
			holdLook(mc.player, local);
		}
		double now = now(mc, partial);
		double s = local.seconds(now);
		double[] c = data.cameraAt(s);
		Vec3 eye = local.world(c[0], c[1], c[2]);
		Vec3 at = local.world(c[3], c[4], c[5]);
		// shake from the track plus a kick per caption word
		String cap = data.caption(local.schrift);
		// The kick grows with the number of words in this schrift's caption; a null or blank
		// caption counts as no words.
		double shake = data.shakeAt(s) + data.kickAt(s, cap == null || cap.isBlank() ? 0 : cap.trim().split(" +").length);
		if (shake > 0.0) {
			// Three sines at unlike rates and phases keep the shake from tracing a straight line.
			eye = eye.add(
					Math.sin(now * 1.9) * shake,
					Math.sin(now * 2.3 + 1.0) * shake,
					Math.sin(now * 1.7 + 2.0) * shake);
		}
		return new double[] { eye.x, eye.y, eye.z, at.x, at.y, at.z };
	}

	private static void fov(ViewportEvent.ComputeFov event) {
		if (!cameraActive()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		double s = local.seconds(now(mc, (float) event.getPartialTick()));
		// Index 6 of the camera sample is the field of view; 0 to 5 are the eye and target in
		// local space.
		event.setFOV((float) VollstandigCutscene.get().cameraAt(s)[6]);
	}

	// ------------------------------------------------------------------------- the run, and its death

	private static void endLocal(Minecraft mc) {
		local = null;
		// The stored camera type is cleared after restoring, so the next run saves afresh.
		if (savedCamera != null) {
			mc.options.setCameraType(savedCamera);
		}
		savedCamera = null;
	}

	/** No movement input while the cutscene camera is active. */
	private static void freezeMovement(MovementInputUpdateEvent event) {
		if (cameraActive()) {
			event.getInput().keyPresses = Input.EMPTY;
			LichtSchildRushClient.zeroMoveVector(event.getInput());
		}
	}

	/** No attacks or item use while the cutscene camera is active and no screen is open. */
	private static void freezeInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// With a screen open its own key handling is left alone.
		if (cameraActive() && Minecraft.getInstance().gui.screen() == null) {
			event.setSwingHand(false);
			event.setCanceled(true);
		}
	}

	/** Every GUI layer but the cutscene's own is hidden while the camera is active. */
	private static void hideHud(RenderGuiLayerEvent.Pre event) {
		if (cameraActive() && !LAYER_ID.equals(event.getName())) {
			event.setCanceled(true);
		}
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		double now = mc.level.getGameTime();
		VollstandigCutscene data = VollstandigCutscene.get();
		if (local != null && local.seconds(now) >= data.length) {
			endLocal(mc);
		}
		// a spectator stops watching once he or the caster is gone
		if (local != null && local.watched) {
			if (mc.player == null || !mc.player.isAlive()
					|| !(mc.level.getEntity(local.casterId) instanceof LivingEntity caster) || !caster.isAlive()) {
				endLocal(mc);
			} else {
				holdLook(mc.player, local);
				// Reapplied every tick so the spectator cannot switch the camera out of third
				// person while watching.
				mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			}
		}
		for (Iterator<Run> it = RUNS.values().iterator(); it.hasNext();) {
			Run run = it.next();
			double s = run.seconds(now);
			// A run lives until shortly after its effects end; one more than 40 s in the future is
			// taken as stale and dropped too.
			if (s > data.vfxEnd() + 0.2 || s < -40.0) {
				it.remove();
				continue;
			}
			impactFrames(run, s, data);
		}
	}

	/** Fires each impact frame once, when the run reaches it, unless it was reached too late. */
	private static void impactFrames(Run run, double s, VollstandigCutscene data) {
		for (int i = 0; i < data.impactFrames.size(); i++) {
			VollstandigCutscene.ImpactFrame f = data.impactFrames.get(i);
			// The small tolerance lets a beat fire on the tick that lands on its time despite
			// rounding.
			if (run.impactsPassed.get(i) || s < f.t() - 1.0e-6) {
				continue;
			}
			// The beat is marked passed before the freshness test, so one reached late is skipped
			// for good and never fires afterwards.
			run.impactsPassed.set(i);
			// At 20 ticks a second a beat is checked at least every 0.05 s, so 0.15 s only drops
			// beats reached after a stall or a late join.
			if (s - f.t() > IMPACT_FRAME_FRESH) {
				continue;
			}
			try {
				ExplodeImpactFrameClient.trigger(run.anchor, IMPACT_FRAME_RADIUS, f.frames(), f.alternate(),
						IMPACT_FRAME_BLAST, (float) f.intensity(), f.invertMask(),
						run.look != null ? run.look.palette() : 0xFFFFFF,
						run.look != null ? IMPACT_STAR_TINT_SHARE : 0.0F);
			} catch (RuntimeException | LinkageError failure) {
				// a failed impact frame must not take the cutscene with it
				BleachcraftMod.LOGGER.warn("Vollstandig impact frame failed", failure);
			}
		}
	}

	private static void ensureLevel(ClientLevel level) {
		// A level change drops every run, since entity ids from the old level mean nothing in the
		// new one.
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	static void clear() {
		Minecraft mc = Minecraft.getInstance();
		if (local != null) {
			endLocal(mc);
		}
		RUNS.clear();
		VollstandigWingsClient.clear();
		activeLevel = null;
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/** The schrift of the run {@code casterId} is playing, or null. */
	public static String schriftOf(int casterId) {
		Run run = RUNS.get(casterId);
		return run == null ? null : run.schrift;
	}

	/** The start tick of the run {@code casterId} is playing; -1 when that caster has no run. */
	public static long startTickOf(int casterId) {
		Run run = RUNS.get(casterId);
		return run == null ? -1L : run.startTick;
	}

	// ------------------------------------------------------------------------------------- model plumb

	static GintoModel phasedModel(String name) {
		return PHASED.computeIfAbsent(name, key -> GintoModel
				.of(key, null, GeckoMaterialLayers.Mode.REIATSU, java.util.Map.of(),
						Set.of(GeckoMaterialLayers.Mode.REIATSU))
				.withReiatsuMask(key + "_reiatsu_mask")
				.withReiatsuDescriptor(ReiatsuShaderDescriptor.vollstandigVfx()));
	}

	/**
	 * The Explode phased descriptor — {@link #phasedModel} with the {@link ReiatsuReduxRouting#EXPLODE_VFX}
	 * descriptor. Cached, so the same name always yields the same descriptor.
	 */
	static GintoModel explodeModel(String name) {
		// The #E suffix keeps Explode variants apart from the plain phased model of the same name
		// in the shared map.
		GintoModel cached = PHASED.get(name + "#E");
		if (cached != null) {
			return cached;
		}
		GintoModel made = phasedModel(name).withReiatsuDescriptor(ReiatsuReduxRouting.EXPLODE_VFX);
		PHASED.put(name + "#E", made);
		return made;
	}

	static GintoVfxRenderer renderer(GintoModel model, GeckoMaterialLayers.Mode layer) {
		// The descriptor's hash is part of the key, so the plain and Explode forms of one model
		// get separate renderers.
		return RENDERERS.computeIfAbsent(model.name() + "#" + layer.name() + "#"
				+ Integer.toHexString(model.reiatsuDescriptor().hashCode()), key -> new GintoVfxRenderer(model, layer));
	}

	// ------------------------------------------------------------------------------------ extraction

	private static void extract(ExtractLevelRenderStateEvent event) {
		// Cleared first, so a frame with no runs never draws a previous frame's submissions.
		event.getRenderState().setRenderData(FRAMES, null);
		if (event.getLevel() != activeLevel || RUNS.isEmpty()) {
			return;
		}
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = event.getLevel().getGameTime() + partial;
		Vec3 camera = event.getCamera().position();
		VollstandigCutscene data = VollstandigCutscene.get();
		List<Submission> out = new ArrayList<>();
		for (Run run : RUNS.values()) {
			double s = run.seconds(now);
			// A run is culled when its anchor is over 160 blocks away or its box, 8 blocks wide
			// each way and 40 high each way, is outside the frustum.
			if (run.anchor.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE
					|| event.getFrustum() != null && !event.getFrustum()
							.isVisible(new AABB(run.anchor, run.anchor).inflate(8.0, 40.0, 8.0))) {
				continue;
			}
			// the props are lit with the caster's palette mixed into white
			GeckoMaterialLayers.Look lit = new GeckoMaterialLayers.Look(run.look.palette(),
					GeckoMaterialLayers.mix(0xFFFFFF, run.look.palette(), (float) data.litTint),
					1.0F, run.look.glassGlow(), run.look.profile());
			for (java.util.Map.Entry<String, VollstandigCutscene.Phased> e : data.phased.entrySet()) {
				Object[] pick = e.getValue().pick(s);
				if (pick == null) {
					continue;
				}
				if (galaxyRun(run)) {
					// The pick holds the clip name, the clip time in seconds and whether it loops;
					// the staff pick adds a hide flag at index 3.
					addGalaxy(out, run, phasedModel(e.getValue().model()), (String) pick[0], (Double) pick[1],
							(Boolean) pick[2], camera, lit, partial, event, e.getKey());
					continue;
				}
				// Schrift E props use the EXPLODE descriptor; every other schrift keeps the shared one.
				GintoModel propModel = "E".equals(run.schrift) ? explodeModel(e.getValue().model())
						: phasedModel(e.getValue().model());
				add(out, run, propModel, (String) pick[0],
						(Double) pick[1], (Boolean) pick[2], camera, lit, partial);
			}
			VollstandigCutscene.Section section = data.section(run.schrift);
			VollstandigCutscene.Staff staff = section == null ? null : section.staff();
			Object[] staffPick = staff == null ? null : staff.pick(s);
			// Index 3 true means the staff is hidden at this moment.
			if (staffPick != null && !(Boolean) staffPick[3]) {
				GintoModel staffModel = phasedModel(staff.model());
				if (DeathdealingCutsceneStaff.handles(staffModel)
						&& ReiatsuShaderClient.isActive()) {
					GintoVfxObject object = run.objects.computeIfAbsent(staffModel.name(), key -> new GintoVfxObject());
					GintoVfxRenderer.Frame frame = GintoVfxRenderer.Frame.world(
							(String) staffPick[0], Math.max(0.0, (Double) staffPick[1]),
							(Boolean) staffPick[2], run.anchor, run.rotation, null, run.look,
							null, 15728880, run.anchor.distanceToSqr(camera));
					out.add(new Submission(null, null, new GalaxyStaff(
							staffModel, object, frame, partial,
							DeathdealingCutsceneStaff.Owner.of(event.getLevel().getEntity(run.casterId)),
							"world|" + run.casterId, "staff", 1.0F)));
				} else {
					add(out, run, staffModel, (String) staffPick[0],
							(Double) staffPick[1], (Boolean) staffPick[2], camera, run.look, partial);
				}
			}
		}
		if (!out.isEmpty()) {
			// Stored as an unmodifiable copy, so the submit pass sees the list exactly as
			// extracted.
			event.getRenderState().setRenderData(FRAMES, List.copyOf(out));
		}
	}

	private static void add(List<Submission> out, Run run, GintoModel model, String clip, double seconds,
			boolean loop, Vec3 camera, GeckoMaterialLayers.Look look, float partial) {
		GintoVfxObject object = run.objects.computeIfAbsent(model.name(), key -> new GintoVfxObject());
		GintoVfxRenderer.Frame frame = GintoVfxRenderer.Frame.world(
				clip, Math.max(0.0, seconds), loop, run.anchor, run.rotation,
				null, look, null, 15728880, run.anchor.distanceToSqr(camera));
		// One submission per material layer of the model, each through its own cached renderer.
		for (GeckoMaterialLayers.Mode layer : model.layers()) {
			GintoVfxRenderer renderer = renderer(model, layer);
			GeoRenderState state = renderer.fillRenderState(object, frame,
					renderer.createRenderState(object, frame), partial);
			out.add(new Submission(renderer, state));
		}
	}

	private static void submit(SubmitCustomGeometryEvent event) {
		List<Submission> frames = event.getLevelRenderState().getRenderData(FRAMES);
		if (frames == null) {
			return;
		}
		CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
		PoseStack pose = event.getPoseStack();
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		for (Submission s : frames) {
			if (s.staff() != null) {
				VollstandigCutsceneClient.GalaxyStaff g = s.staff();
				DeathdealingCutsceneStaff.renderModel(g.model(), g.object(), g.frame(),
						g.partial(), g.owner(), g.key(), g.layer(), g.restScale(),
						pose, collector, cameraState);
				continue;
			}
			s.renderer().performRenderPass(s.state(), pose, collector, cameraState);
		}
	}

	// ------------------------------------------------------------------------------------ the layer

	private static void registerLayer(RegisterGuiLayersEvent event) {
		event.registerAboveAll(LAYER_ID, VollstandigCutsceneClient::renderLayer);
	}

	private static int argb(double alpha, int rgb) {
		// Alpha is clamped to 0..1 before scaling, so an overshooting curve cannot wrap into the
		// colour bits; 0.5 gives 128 in the top byte.
		return ((int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0)) << 24 | (rgb & 0xFFFFFF);
	}

	/** The screen overlay: light washes, vignette, bursts, flashes, letterbox bars and the caption. */
	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (!cameraActive()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		VollstandigCutscene data = VollstandigCutscene.get();
		double s = local.seconds(now(mc, delta.getGameTimeDeltaPartialTick(false)));
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		int palette = local.look.palette();

		// a dark wash and a palette wash over the world
		double[] light = data.lightAt(s);
		if (light[0] > 0.01) {
			graphics.fill(0, 0, w, h, argb(0.32 * light[0], 0x080C1C));
		}
		if (light[1] > 0.01) {
			graphics.fill(0, 0, w, h, argb(0.07 * light[1], palette));
		}
		double vig = data.vignetteAt(s);
		if (vig > 0.01) {
			graphics.blit(RenderPipelines.GUI_TEXTURED, vignetteTexture(data), 0, 0, 0.0F, 0.0F,
					w, h, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE, VIGNETTE_SIZE, argb(data.vignetteStrength * vig, 0x000000));
		}

		// the bursts: 90 radial strokes each, angles on a golden-angle spiral
		for (VollstandigCutscene.Burst b : data.bursts) {
			double age = s - b.t();
			if (age < 0.0 || age > b.len()) {
				continue;
			}
			double k = age / b.len();
			// The burst fades in over the first 18% of its length, then decays as (1 - k)^1.5,
			// peaking at 0.85.
			double a = Math.min(1.0, k / 0.18) * Math.pow(1.0 - k, 1.5) * 0.85;
			int col = GeckoMaterialLayers.mix(palette, 0xFFFFFF, (float) b.white());
			Matrix3x2fStack pose = graphics.pose();
			for (int i = 0; i < 90; i++) {
				// 137.508 degrees is the golden angle, which spreads the 90 strokes evenly round
				// the centre without visible rows.
				double ang = Math.toRadians(i * 137.508);
				double r0 = (0.05 + 0.25 * (i * 0.618 % 1.0)) * w * (0.4 + k);
				double len = (0.25 + 0.5 * (i * 0.377 % 1.0)) * w * (0.6 + k);
				float thick = (float) Math.max(1.0, w * 0.004 * (1.0 - k));
				pose.pushMatrix();
				pose.translate(w / 2.0F, h / 2.0F);
				pose.rotate((float) ang);
				graphics.fill((int) Math.round(r0), (int) Math.floor(-thick / 2.0F),
						(int) Math.round(r0 + len), (int) Math.ceil(thick / 2.0F), argb(a * (0.3 + 0.7 * (i * 0.291 % 1.0)), col));
				pose.popMatrix();
			}
		}

		double[] flash = data.flashAt(s);
		if (flash[0] > 0.002) {
			graphics.fill(0, 0, w, h, argb(flash[0], GeckoMaterialLayers.mix(palette, 0xFFFFFF, (float) flash[1])));
		}

		int bar = (int) Math.round(data.letterboxAt(s) * h);
		if (bar > 0) {
			graphics.fill(0, 0, w, bar, 0xFF000000);
			graphics.fill(0, h - bar, w, h, 0xFF000000);
		}

		if (s > data.captionFrom && s < data.captionTo) {
			drawCaption(graphics, mc, data, data.caption(local.schrift), s, w, h, palette);
		}
	}

	private static final int VIGNETTE_SIZE = 256;
	private static Identifier vignetteTexture;

	private static Identifier vignetteTexture(VollstandigCutscene data) {
		// The texture id is resolved once; an unparsable configured id falls back to the mod's own
		// vignette.
		if (vignetteTexture == null) {
			Identifier parsed = Identifier.tryParse(data.vignetteTexture);
			vignetteTexture = parsed != null ? parsed
					: Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/cutscene/vollstandig_vignette.png");
		}
		return vignetteTexture;
	}

	// a stable pseudo-random value in [0, 1) for an index and a channel
	private static double seeded(int i, int k) {
		double x = Math.sin(i * 127.1 + k * 311.7) * 43758.5453;
		// Keeping only the fraction gives a value in [0, 1) that is the same for the same index
		// and channel every frame.
		return x - Math.floor(x);
	}

	private static final String[] FONT_ROWS = {
			" !\"#$%&'()*+,-./",
			"0123456789:;<=>?",
			"@ABCDEFGHIJKLMNO",
			"PQRSTUVWXYZ[\\]^_",
			"`abcdefghijklmno",
			"pqrstuvwxyz{|}~"
	};
	private static final int CELL_W = 17;
	private static final int CELL_H = 16;
	private static boolean[] fontMask;
	private static int fontW;
	private static boolean fontLoaded;

	/** The pixels of bleachcraft's upheaval font sheet with alpha of at least 128; loaded once, null if unreadable. */
	private static boolean[] fontMask() {
		if (fontLoaded) {
			return fontMask;
		}
		// Marked loaded before reading, so an unreadable sheet is tried only once and stays null.
		fontLoaded = true;
		Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", "textures/font/upheaval.png");
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(id);
				NativeImage image = NativeImage.read(in)) {
			fontW = image.getWidth();
			boolean[] mask = new boolean[fontW * image.getHeight()];
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < fontW; x++) {
					// A pixel counts as ink when its alpha is 128 or more.
					mask[y * fontW + x] = (image.getPixel(x, y) >>> 24) >= 128;
				}
			}
			fontMask = mask;
		} catch (Exception ex) {
			BleachcraftMod.LOGGER.warn("Could not read {}; the Vollstandig caption burns without its dissolve.", id, ex);
		}
		return fontMask;
	}

	// value noise for the burn: a hashed lattice, smoothly interpolated
	private static double burnHash(double x, double y, double seed) {
		double v = Math.sin(x * 127.1 + y * 311.7 + seed * 74.7) * 43758.5453;
		return v - Math.floor(v);
	}

	private static double burnNoise(double x, double y, double seed) {
		double xi = Math.floor(x);
		double yi = Math.floor(y);
		double fx = x - xi;
		double fy = y - yi;
		// Smoothstep weights give the noise continuous slope across lattice cells.
		double ux = fx * fx * (3.0 - 2.0 * fx);
		double uy = fy * fy * (3.0 - 2.0 * fy);
		double a = burnHash(xi, yi, seed);
		double b = burnHash(xi + 1.0, yi, seed);
		double c = burnHash(xi, yi + 1.0, seed);
		double d = burnHash(xi + 1.0, yi + 1.0, seed);
		double top = a + (b - a) * ux;
		double bottom = c + (d - c) * ux;
		return top + (bottom - top) * uy;
	}

	/**
	 * One word drawn pixel by pixel from the font mask and dissolved by noise biased along the reading
	 * direction: a shadow pass, then the glyphs with a palette-tinted burning edge.
	 */
	private static void drawBurning(GuiGraphicsExtractor graphics, Font font, String word, float left, float top,
			float texel, float tracking, float drop, double f, VollstandigCutscene.CaptionOut O, int seed, int palette) {
		boolean[] mask = fontMask();
		if (mask == null) {
			return;
		}
		float ww = CharacterSelectType.width(font, word, texel, tracking);
		double edge = O.edge();
		// The threshold runs from 0 to 1 + edge, so at f = 1 every pixel, noise and bias at most
		// 1, falls below thr - edge and is burnt.
		double thr = f * (1.0 + edge);
		int pr = (palette >> 16) & 0xFF;
		int pg = (palette >> 8) & 0xFF;
		int pb = palette & 0xFF;
		Matrix3x2fStack pose = graphics.pose();
		for (int pass = 0; pass < 2; pass++) {
			pose.pushMatrix();
			float f1 = pass == 0 ? drop : 0.0F;
			try {
				pose.translate(left, top + f1);
				pose.scale(texel, texel);
				float cursor = 0.0F;
				for (int ci = 0; ci < word.length(); ci++) {
					char ch = word.charAt(ci);
					// a character missing from the sheet draws nothing but still advances the cursor
					int row = -1;
					int col = -1;
					for (int r = 0; r < FONT_ROWS.length && row < 0; r++) {
						int k = FONT_ROWS[r].indexOf(ch);
						if (k >= 0) {
							row = r;
							col = k;
						}
					}
					if (row >= 0) {
						int gx0 = Math.round(cursor);
						for (int gy = 0; gy < CELL_H; gy++) {
							for (int gx = 0; gx < CELL_W; gx++) {
								// The glyph cell sits at row * 16 rows down and col * 17 pixels
								// across in the sheet; this assumes the sheet holds those cells.
								if (!mask[(row * CELL_H + gy) * fontW + col * CELL_W + gx]) {
									continue;
								}
								int tx = gx0 + gx;
								double xn = ww > 0.0F ? (tx + 0.5) * texel / ww : 0.0;
								double bias = O.rightToLeft() ? 1.0 - xn : xn;
								// Half noise, half position along the word, so the burn sweeps
								// across in reading order with a ragged front.
								double n = 0.5 * burnNoise(tx * 0.5, gy * 0.5, seed) + 0.5 * bias;
								if (n < thr - edge) {
									continue; // burnt away
								}
								int colour;
								if (pass == 0) {
									colour = argb(0.9, palette); // the shadow
								} else if (n < thr) {
									// k is 0 at the unburnt side of the edge band and 1 where it
									// meets the burnt part, fading white into the palette.
									double k = (thr - n) / edge;
									int r = (int) (255.0 * (1.0 - k) + pr * k);
									int g = (int) (255.0 * (1.0 - k) + pg * k);
									int bl = (int) (255.0 * (1.0 - k) + pb * k);
									colour = 0xFF000000 | r << 16 | g << 8 | bl; // the burning edge
								} else {
									colour = 0xFFFFECEE; // unburnt glyph
								}
								graphics.fill(tx, gy, tx + 1, gy + 1, colour);
							}
						}
					}
					// The advance is divided by texel because the pose is already scaled by texel.
					cursor += (CharacterSelectType.advance(font, ch, texel) + tracking) / texel;
				}
			} finally {
				pose.popMatrix();
			}
		}
	}

	/**
	 * The caption, word by word: each word scales in, lands with a squash, flash and jolt, then burns away
	 * shedding embers; wisps rise as the line leaves.
	 */
	private static void drawCaption(GuiGraphicsExtractor graphics, Minecraft mc, VollstandigCutscene data, String text,
			double s, int w, int h, int palette) {
		if (text == null) {
			return;
		}
		String[] words = text.trim().split(" +");
		if (words.length == 0 || words[0].isEmpty()) {
			return;
		}
		VollstandigCutscene.CaptionWords W = data.captionWords;
		VollstandigCutscene.CaptionOut O = data.captionOutFx;
		Font font = mc.font;
		// Glyphs are 16 texels high and fill 4.5% of screen height, never smaller than one GUI
		// pixel per texel.
		float texel = Math.max(1.0F, h * 0.045F / 16.0F);
		float tracking = texel;
		float fh = 16.0F * texel;
		// px is one physical pixel in GUI units, so jolts, embers and wisps keep their size at any
		// GUI scale.
		float px = 1.0F / (float) Math.max(1.0, mc.getWindow().getGuiScale());
		float gap = CharacterSelectType.advance(font, ' ', texel) + 2.0F * tracking;
		float[] widths = new float[words.length];
		float total = gap * (words.length - 1);
		for (int i = 0; i < words.length; i++) {
			widths[i] = CharacterSelectType.width(font, words[i], texel, tracking);
			total += widths[i];
		}
		double v = Math.clamp((s - O.at()) / O.len(), 0.0, 1.0);
		float rise = (float) (O.riseEm() * fh * (1.0 - Math.pow(1.0 - v, 3.0)));
		float top = (float) (h * (1.0 - data.letterboxShare) - h * 0.07 - 8.0F * texel);
		float cy = top + fh / 2.0F - rise;
		float drop = Math.max(1, Math.round(texel)); // shadow offset, at least one pixel
		Matrix3x2fStack pose = graphics.pose();
		float x = w / 2.0F - total / 2.0F;
		for (int i = 0; i < words.length; i++) {
			float ww = widths[i];
			float left = x;
			float cx = x + ww / 2.0F;
			x += ww + gap;
			double ti = data.wordStart(i);
			double win = data.wordIn(i);
			double u = (s - ti) / win;
			if (u <= 0.0) {
				continue;
			}
			double ue = Math.min(1.0, u);
			// A cubic ease in from the starting scale.
			double e = ue * ue * ue;
			double sx = W.scaleFrom() + (1.0 - W.scaleFrom()) * e;
			double sy = sx;
			double flash = 0.0;
			double jx = 0.0;
			double jy = 0.0;
			double alpha = Math.min(1.0, u * 2.5);
			// After the scale-in a word lands for W.impact seconds: wider and flatter, with a
			// flash and a jolt in a seeded direction, all fading as k reaches 1.
			double k = (s - ti - win) / W.impact();
			if (k >= 0.0 && k < 1.0) {
				sx = 1.0 + (1.0 - k) * (1.0 - W.squash()) * 0.6;
				sy = 1.0 - (1.0 - k) * (1.0 - W.squash());
				flash = W.flash() * (1.0 - k);
				double a = seeded(i, 1) * Math.PI * 2.0;
				jx = Math.cos(a) * W.joltPx() * (1.0 - k) * px;
				jy = Math.sin(a) * W.joltPx() * (1.0 - k) * px;
			}
			int order = O.lastFirst() ? words.length - 1 - i : i;
			// Words burn one after another, staggered by burnStagger, in reverse when lastFirst is
			// set.
			double bu = Math.clamp((s - O.at() - order * O.burnStagger()) / O.burn(), 0.0, 1.0);
			double f = bu;
			if (f >= 1.0 || alpha < 0.004) {
				continue;
			}
			pose.pushMatrix();
			try {
				pose.translate((float) (cx + jx), (float) (cy + jy));
				pose.scale((float) sx, (float) sy);
				float wordTop = -fh / 2.0F;
				// An unburnt word is drawn with the font as a whole; only a burning word goes
				// pixel by pixel.
				if (f <= 0.0) {
					CharacterSelectType.drawCentered(graphics, font, words[i], 0.0F, wordTop + drop, texel, tracking,
							argb(0.9 * alpha, palette)); // the shadow
					CharacterSelectType.drawCentered(graphics, font, words[i], 0.0F, wordTop, texel, tracking,
							argb(alpha, 0xFFECEE));
					if (flash > 0.0) {
						CharacterSelectType.drawCentered(graphics, font, words[i], 0.0F, wordTop, texel, tracking,
								argb(flash * alpha, 0xFFFFFF)); // the landing flash
					}
				} else {
					drawBurning(graphics, font, words[i], -ww / 2.0F, wordTop, texel, tracking, drop, f, O, i,
							palette);
				}
			} finally {
				pose.popMatrix();
			}
			// embers rise only while the word burns
			if (f > 0.0) {
				for (int n = 0; n < O.embers(); n++) {
					// id spaces each word's embers apart so no two words share seeds.
					int id = i * 31 + n;
					double born = seeded(id, 3);
					// Each ember is born at a seeded point of the burn and lives for 0.45 of the
					// burn's progress.
					double age = (f - born) / 0.45;
					if (age < 0.0 || age > 1.0) {
						continue;
					}
					boolean rtl = O.rightToLeft();
					float drift = (float) (age * fh * (0.2 + 0.6 * seeded(id, 5)));
					float ex = rtl ? (float) (left + ww * (1.0 - born)) - drift : (float) (left + ww * born) + drift;
					float ey = (float) (cy + fh * (seeded(id, 7) - 0.5) * 0.9 - age * fh * (0.6 + 0.9 * seeded(id, 9)));
					float sz = (float) (O.emberMin() + Math.round(seeded(id, 11) * (O.emberMax() - O.emberMin()))) * px;
					// about a third of the embers are white, the rest take the palette
					int col = seeded(id, 13) < 0.35 ? argb(1.0 - age, 0xFFFFFF) : argb(1.0 - age, palette);
					pose.pushMatrix();
					try {
						pose.translate(ex, ey);
						pose.scale(sz, sz);
						graphics.fill(0, 0, 1, 1, col);
					} finally {
						pose.popMatrix();
					}
				}
			}
		}
		// wisps: thin palette strokes rising and fading as the line leaves
		if (v > 0.0) {
			int col = argb(1.0 - v, palette);
			for (int n = 0; n < O.wisps(); n++) {
				float wx = w / 2.0F - total / 2.0F + (float) seeded(n, 7) * total;
				float len = (float) (4.0 + 6.0 * seeded(n, 9));
				float wy = (float) (cy - fh * 0.3 - seeded(n, 11) * fh * 0.4 - v * fh * 1.5 * (0.5 + seeded(n, 13)));
				pose.pushMatrix();
				try {
					pose.translate(wx, wy);
					pose.scale(px, px);
					graphics.fill(0, -Math.round(len), 1, 0, col);
				} finally {
					pose.popMatrix();
				}
			}
		}
	}
}
